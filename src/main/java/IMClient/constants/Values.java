/*
 * Allowed values for particular fields: yes/no answers, the hole invoke value and hole types,
 * image types for Keys.File.imageType, file transfer modes for fileTransferType, and
 * online/offline search types.
 */
package IMClient.constants;

public class Values {
    public class IsAgree {
        public static final String yes = "yes";
        public static final String no = "no";
    }

    public class Invoke {
        public static final String hole = "hole";
    }

    public class holeType {
        /**
         * Same string as Types.fileTransfer.
         */
        public static final String fileTransfer = "fileTransfer";
        public static final String msg = "msg";
    }

    public class imageType {
        public static final String thumbnail = "thumbnail";
        public static final String picture = "picture";
    }

    public class FileTransferType {
        public static final String agreeFileTransfer = "agreeFileTransfer";
        public static final String user2user = "user2user";
        public static final String download = "download";
        public static final String upload = "upload";
    }

    public class SearchType {
        public static final String online = "online";
        public static final String offline = "offline";
    }

}
