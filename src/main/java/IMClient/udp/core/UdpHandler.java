/*
 * Handles both sides of hole punching. serverRequestHole answers the server's request on behalf of
 * another user: it records that user's address, sends hole packets straight to it and reports
 * udpHasHole back to the server, echoing the requester's hash code. holeAndGetAddress sends a
 * lookup to the server. On a pool thread it registers the handler in MsgSelector's maps under its
 * hash code, waits up to three seconds on the handler's monitor, and passes the reply or null to
 * the handler.
 */
package IMClient.udp.core;

import IMClient.UserHandler.Handler;
import IMClient.core.Client;
import IMClient.core.MsgSelector;
import IMClient.core.UserData;
import IMClient.udp.constants.UdpKeys;
import IMClient.udp.constants.UdpTypes;

import com.ixdera.Util.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpHandler {
    public static final int holeType_normal = 0;// 普通打洞
    /**
     * With holeType_media neither switch below matches, so no request goes out, and the handler
     * gets null after the wait.
     */
    public static final int holeType_media = 1;// 音，视频时的打洞

    /**
     * 处理服务器请求此客户端发送信息
     *
     * @param jsonObject
     * @throws JSONException
     * @throws IOException
     */
    public static void serverRequestHole(JSONObject jsonObject) throws JSONException, IOException {

        // Each getter throws JSONException when its key is missing, and the exception passes to
        // the caller.
        String type = jsonObject.getString(UdpTypes.type);
        String hole_id = jsonObject.getString(UdpKeys.user_id);
        String hostname = jsonObject.getString(UdpKeys.hostname);
        // The hash code of the requester's handler, echoed in the reply so it can be matched to
        // the waiting handler.
        int identifier = jsonObject.getInt(UdpKeys.hashCode);
        int port = jsonObject.getInt(UdpKeys.port);

        JSONObject holeJson = new JSONObject();
        // The hole packet carries only this user's id; the receiver stores the packet's source
        // address under that id.
        holeJson.put(UdpTypes.type, UdpTypes.hole);
        holeJson.put(UdpKeys.user_id, UserData.user_id);
        JSONObject result = new JSONObject();
        result.put(UdpTypes.type, UdpTypes.udpHasHole);
        result.put(UdpKeys.user_id, UserData.user_id);
        result.put(UdpKeys.hole_id, hole_id);
        result.put(UdpKeys.hashCode, identifier);

        // Only udpHoleAndGetAddress is acted on; other types are parsed and then ignored.
        switch (type) {
            case UdpTypes.udpHoleAndGetAddress:
                UdpClient.udpAddress.put(hole_id, new InetSocketAddress(hostname, port));
                UdpClient.online.put(hole_id, true);
                // The hole packet is sent twice; one arrival is enough for the peer to record this
                // client's address.
                UdpSendDataHelper.sendByte(holeJson.toString().getBytes(Client.charsetName), UdpClient.datagramSocket, new InetSocketAddress(hostname, port));
                UdpSendDataHelper.sendByte(holeJson.toString().getBytes(Client.charsetName), UdpClient.datagramSocket, new InetSocketAddress(hostname, port));
                // The server is told once both hole packets have gone out.
                UdpSendDataHelper.sendMessageToServer(UdpClient.datagramSocket, result.toString());
                break;
        }

    }

    /**
     * 主动请求服务器返回地址，并且打洞
     *
     * @param castHole_id 需要打洞的对象
     * @param handler     需要处理的逻辑
     * @param holeType    类型
     * @throws JSONException
     * @throws IOException
     */
    public static void holeAndGetAddress(String castHole_id, Handler handler, int holeType) throws JSONException,
            IOException {

        JSONObject requestJson = new JSONObject();

        // 得到handler的hashCode，然后放到服务器需要处理的结果数据中
        switch (holeType) {
            case holeType_normal:
                requestJson.put(UdpTypes.type, UdpTypes.udpHoleAndGetAddress);
                break;
        }
        requestJson.put(UdpKeys.user_id, UserData.user_id);
        requestJson.put(UdpKeys.hole_id, castHole_id);
        // The hash code keys the MsgSelector maps, so two handlers with equal hash codes would
        // overwrite each other's entries.
        requestJson.put(UdpKeys.hashCode, handler.hashCode());
        final int holeType_final = holeType;

        Thread thread = new Thread() {
            public void run() {
                // Holding the handler's monitor is required for wait; whoever delivers the reply
                // must notify under the same monitor.
                synchronized (handler) {
                    int handlerHashCode = handler.hashCode();
                    try {
                        MsgSelector.handlers.put(handlerHashCode, handler);
                        // An empty placeholder; if it is still empty after the wait, no reply
                        // arrived.
                        MsgSelector.udpResponses.put(handlerHashCode, new JSONObject());

                        switch (holeType_final) {
                            case holeType_normal:
                                UdpSendDataHelper.sendMessageToServer(UdpClient.datagramSocket, requestJson.toString());
                                break;
                        }
                        // 等待服务器返回数据包
                        handler.wait(3000);

                        // wait ends on notify or after 3000 ms, and an empty object is then read
                        // as a timeout or a lost message.
                        JSONObject jsonObject = MsgSelector.udpResponses.get(handlerHashCode);
                        if (jsonObject.length() == 0) {
                            LogUtil.logi("请求超时，或者消息丢失");
                            // The handler runs while the handler's monitor is still held.
                            handler.handle(null, null);
                        } else {
                            handler.handle(jsonObject, null);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Both entries are removed, so a late reply finds no handler and the maps
                        // do not grow.
                        MsgSelector.udpResponses.remove(handlerHashCode);
                        MsgSelector.handlers.remove(handlerHashCode);
                    }
                }
            }
        };
        // Returns at once; the result reaches the caller only through the handler.
        Client.threadPool.submit(thread);

    }

}
