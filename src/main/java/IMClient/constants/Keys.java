/*
 * Holds the JSON field names that client messages are built and read with, grouped into nested
 * classes for user data, files, chat, app version, search, game statistics and requirements.
 * Several keys are abbreviated on the wire ("hc", "s", "u_id", "vc"), so changing any value
 * changes the message format the other side has to read.
 */
package IMClient.constants;

public class Keys {
    public static final String user_ids = "user_ids";
    /**
     * LDFConnection puts handler.hashCode() under this key in each request and registers the
     * handler in MsgSelector.handlers under the same integer, which ties a request to the handler
     * for its reply.
     */
    public static final String hashCode = "hc";
    public static final String result = "result";
    public static final String size = "s";
    public static final String to = "to";
    public static final String index = "index";
    public static final String time = "time";
    public static final String notification = "notification";
    public static final String value = "value";
    public static final String answeredText = "answeredText";
    public static final String version = "version";
    /**
     * Keys.File.fileTransferType holds the same string, so either constant names the same field.
     */
    public static final String fileTransferType = "fileTransferType";

    /**
     * UserData and Requirement are static nested classes, while File, Chat, App, Search and Game
     * are inner classes; the difference doesn't matter here because their compile-time constants
     * are read through the class name.
     */
    public static class UserData {
        /**
         * LDFConnection.getUserPrimaryInfo sends the requesting user's own id under "u_id".
         */
        public static final String user_id = "u_id";
        public static final String user_pwd = "u_pwd";
        public static final String user_sex = "u_sex";
        public static final String thumbnail = "thumbnail";
        public static final String invites = "invites";
        public static final String friends = "friends";
        public static final String gameId = "gameId";
        public static final String server = "server";
        public static final String openOrCloseInvite = "openOrCloseInvite";
        public static final String instruction = "instruction";
        public static final String login_info = "login_info";
    }

    /**
     * Field names for file transfer; the allowed values of imageType and fileTransferType are in
     * Values.imageType and Values.FileTransferType.
     */
    public class File {
        public static final String fileName = "fileName";
        public static final String fileSizes = "fileSizes";
        public static final String imageType = "imageType";
        public static final String fileTransferType = "fileTransferType";
    }

    public class Chat {
        public static final String msg = "msg";
        public static final String offline = "offline";
        public static final String hasPic = "hasPic";
    }

    public class App {
        /**
         * Same "vc" string as Types.versionCheck, so one literal serves both as a key and as a
         * message type.
         */
        public static final String versionCheck = "vc";
        public static final String versionCode = "versionCode";
        public static final String versionName = "versionName";
        public static final String downloadSite = "downloadSite";
    }

    public class Search {
        public static final String score = "score";
        public static final String offset = "offset";
    }

    /**
     * The computer, luandou and match groups, and the rank group, each follow one
     * Total/Victories/Defeats/VictoryRate/UpdateTime pattern; the historyRank group has no
     * update-time key, and its rate key ends in "Rate".
     */
    public class Game {
        public static final String gameIcon = "gameIcon";
        public static final String historyRankTotal = "historyRankTotal";
        public static final String historyRankVictories = "historyRankVictories";
        public static final String historyRankDefeats = "historyRankDefeats";
        public static final String historyRankRate = "historyRankRate";

        public static final String rank = "rank";
        public static final String rankTotal = "rankTotal";
        public static final String rankVictories = "rankVictories";
        public static final String rankDefeats = "rankDefeats";
        public static final String rankVictoryRate = "rankVictoryRate";
        public static final String rankUpdateTime = "rankUpdateTime";
        public static final String rankDetail = "rankDetail";
        public static final String rankVictoryScore = "rankVictoryScore";

        public static final String level = "level";

        public static final String computerTotal = "computerTotal";
        public static final String computerVictories = "computerVictories";
        public static final String computerDefeats = "computerDefeats";
        public static final String computerVictoryRate = "computerVictoryRate";
        public static final String computerUpdateTime = "computerUpdateTime";

        public static final String luandouTotal = "luandouTotal";
        public static final String luandouVictories = "luandouVictories";
        public static final String luandouDefeats = "luandouDefeats";
        public static final String luandouVictoryRate = "luandouVictoryRate";
        public static final String luandouUpdateTime = "luandouUpdateTime";

        public static final String matchTotal = "matchTotal";
        public static final String matchVictories = "matchVictories";
        public static final String matchDefeats = "matchDefeats";
        public static final String matchVictoryRate = "matchVictoryRate";
        public static final String matchUpdateTime = "matchUpdateTime";

        public static final String freHeros = "freHeros";
        public static final String freHerosSite = "freHerosSite";
    }

    /**
     * The rank and score keys hold the same strings as Keys.Game.rank and Keys.Search.score, so
     * they name the same JSON fields.
     */
    public static class Requirement {
        public static final String key = "key";
        public static final String what = "what";
        public static final String match = "match";
        public static final String rank = "rank";
        public static final String score = "score";
        public static final String member = "member";
        public static final String baishi = "baishi";
        public static final String shoutu = "shoutu";
        public static final String other = "other";
        public static final String commentCount = "commentCount";

        public static final String dailian_has = "dailian_has";
        public static final String dailian_no = "dailian_no";
    }
}
