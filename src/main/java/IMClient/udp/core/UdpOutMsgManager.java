/*
 * Sends the server a hole-punch lookup for a peer and blocks the calling thread until the reply
 * arrives or the wait ends. The handler is registered in MsgSelector.handlers under its hash code
 * before sending. The reply is read from MsgSelector.udpResponses and passed to the handler, or
 * null is passed if there is none. Both map entries are removed afterwards.
 */
package IMClient.udp.core;

import IMClient.UserHandler.Handler;
import IMClient.core.MsgSelector;
import IMClient.core.UserData;
import IMClient.udp.constants.UdpKeys;
import IMClient.udp.constants.UdpTypes;

import com.ixdera.Util.LogUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpOutMsgManager {

    public static void holeAndGetAddress(String acquireId, Handler handler,
                                         int second) throws JSONException, IOException {
        int handlerHashCode = handler.hashCode();
        JSONObject requestJson = new JSONObject();
        requestJson.put(UdpTypes.type, UdpTypes.udpHoleAndGetAddress);
        requestJson.put(UdpKeys.user_id, UserData.user_id);
        requestJson.put(UdpKeys.hole_id, acquireId);
        requestJson.put(UdpKeys.hashCode, handlerHashCode);

        // Registered before the send, so a reply that arrives quickly still finds the handler.
        MsgSelector.handlers.put(handler.hashCode(), handler);

        LogUtil.logi("-----------------------------");
        UdpSendDataHelper.sendMessageToServer(UdpClient.datagramSocket, requestJson.toString());

        synchronized (handler) {
            try {
                LogUtil.logi("second:" + second);
                // second is in milliseconds, and 0 waits until notified.
                handler.wait(second);
                JSONObject jsonObject = MsgSelector.udpResponses.get(handlerHashCode);
                LogUtil.logi("jsonObject:" + jsonObject);

                // The null check is needed because no placeholder is stored in udpResponses here.
                if (jsonObject == null || jsonObject.length() == 0) {
                    LogUtil.logi("请求超时，或者消息丢失");
                    handler.handle(null, null);
                } else {
                    handler.handle(jsonObject, null);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // The entries are cleared even after an interrupt, so a later reply with this hash
                // code finds nothing.
                MsgSelector.udpResponses.remove(handlerHashCode);
                MsgSelector.handlers.remove(handlerHashCode);
            }
        }
    }
}
