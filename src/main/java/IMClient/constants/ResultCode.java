/*
 * Result codes are strings, so a reply's code is compared as text, e.g. "100".equals(code).
 */
package IMClient.constants;

public class ResultCode {
    public static final String successful = "100";
    public static final String error = "400";
    public static final String user_exit = "108";
    public static final String noResponse = "206";
}
