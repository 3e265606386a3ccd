/*
 * Lists the values of the "type" key that mark what a UDP message is: registration, the
 * hole-punching steps, results, and the categories for file fragments, chat pictures and chat
 * messages.
 */
package IMClient.udp.constants;

public class UdpTypes {
    public static final String type = "type";
    public static final String udpRegister = "udpRegister";// 请求udp注册
    public static final String udpResponse = "udpResponse";// 服务器响应
    public static final String udpHoleAndGetAddress = "holeGet";
    /**
     * A packet of this type goes straight from one peer to another, and the receiver records the
     * sender's source address.
     */
    public static final String hole = "hole";
    public static final String udpHasHole = "udpHasHole";//打洞客户端和服务器返回
    public static final String udpResult = "udpResult";

    //udp消息类别
    public static final String fileFragment = "fileFragment";
    public static final String chatPicture = "chatPicture";
    public static final String chatMessage = "chatMessage";

}
