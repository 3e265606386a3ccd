/*
 * Lists values of the result key; fileTransfer and chatMsg mark acknowledgements, while hasHole
 * and noAddress answer a hole-punching lookup.
 */
package IMClient.udp.constants;

public class UdpValues {
    
    public class Result {
        public static final String fileTransfer = "fileTransfer";
        public static final String chatMsg = "chatMsg";

        public static final String failed = "failed";
        public static final String successful = "successful";
        public static final String  hasHole= "hasHole";
        public static final String  noAddress= "noAddress";
    }

}
