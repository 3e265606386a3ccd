/*
 * Values of the "type" field, each naming a kind of message. OutMsgQueueHandler and TcpHandler
 * switch on these strings to choose a channel or a handler, which works because they are
 * compile-time constants. Changing a value changes which branch a message reaches.
 */
package IMClient.constants;

public class Types {
    /**
     * This is the key, not a kind: every message carries its kind under "type".
     */
    public static final String type = "type";
    public static final String register = "register";
    public static final String login = "login";
    public static final String getPrimaryInfo = "getPrimaryInfo";
    public static final String downloadRequirePic = "downloadRequirePic";
    /**
     * OutMsgQueueHandler writes messages of this type only to the file channel, and TcpHandler
     * ignores them when they arrive.
     */
    public static final String fileTransfer = "fileTransfer";
    /**
     * Same "vc" literal as Keys.App.versionCheck.
     */
    public static final String versionCheck = "vc";
    public static final String response = "response";
    public static final String search = "search";
    public static final String getRequirement = "getRequirement";
    public static final String getMyRequirement = "getMyRequirement";
    public static final String getComment = "getComment";
    public static final String releaseRequire = "releaseRequire";
    public static final String submitComment = "submitComment";
    public static final String deleteRequirement = "deleteRequirement";
    public static final String setGameInfo = "setGameInfo";
    public static final String setScore = "setScore";

    public static class Account {
        public static final String setFriends = "setFriends";
        public static final String setInvite = "setInvite";
        public static final String sendInvite = "sendInvite";
        public static final String sendAddFriend = "sendAddFriend";
        public static final String setUserData = "setUserData";
        public static final String alterPwd = "alterPwd";
        public static final String openOrCloseInvite = "openOrCloseInvite";
        public static final String instruction = "instruction";
        /**
         * Written to both the main and the file channel, so each connection receives it.
         */
        public static final String close = "close";
    }

    public static class Chat {
        /**
         * TcpHandler passes received messages of this type to MessageManager.handle.
         */
        public static final String sendMessage = "sendMessage";
        public static final String getOfflineMsg = "getOfflineMsg";
        public static final String sendChatPic = "sendChatPic";
    }

    public static class Exchange {
        public static final String getMyEx="getMyEx";
        public static final String getExchange = "getExchange";
        public static final String releaseExchange = "releaseExchange";
        public static final String getExComment = "getExComment";
        public static final String submitExComment = "submitExComment";
        public static final String deleteEx = "deleteEx";
    }

}
