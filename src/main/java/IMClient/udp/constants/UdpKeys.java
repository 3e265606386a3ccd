/*
 * Names the JSON keys used in UDP messages: top-level keys for the sender, the hole target, an
 * address, a result and a hash code, plus nested groups of keys for file transfer, chat and video
 * fields.
 */
package IMClient.udp.constants;

public class UdpKeys {
    
    public static final String user_id = "u_id";//用户的id
    public static final String hole_id = "hole_id";//用户的id
    public static final String hostname = "hostname";
    public static final String port = "port";
    public static final String result = "result";

    /**
     * Holds a waiting Handler's hash code, so that a server reply can be matched back to that
     * handler through MsgSelector's maps.
     */
    public static final String hashCode = "hc";
    public static final String size = "s";

    public class FileTransfer {
        public static final String count = "count";
        public static final String eachSize = "eachSize";
        public static final String index = "index";
    }

    public class Chat {
        public static final String msg = "msg";
        public static final String to = "to";// 发送给谁
        public static final String infoCode = "infoCode";
        public static final String time = "time";
    }

    public class Video {
        public static final String callType = "callType";
        public static final String width = "w";
        public static final String height = "h";
        public static final String agree = "agree";// 是否同意
    }

}
