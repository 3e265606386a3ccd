/*
 * Routes one incoming JSON message to its handler by the "type" field. Chat messages, friend
 * requests, invites and "holeGet" requests each go to their own manager, file-transfer messages
 * are accepted and ignored, and unknown types are only reported on standard error. A missing type
 * field, or a handler failure, throws JSONException or IOException to the caller.
 */
package IMClient.MsgDispatcher;

import IMClient.constants.Types;
import IMClient.managers.AccountManager;
import IMClient.udp.core.UdpHandler;

import com.ixdera.chatMessage.MessageManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpHandler {

    public static void handle(JSONObject jsonObject) throws JSONException, IOException {
        String type = jsonObject.getString(Types.type);
        switch (type) {
            case Types.Chat.sendMessage:
                MessageManager.handle(jsonObject);
                break;
            case Types.fileTransfer:
                break;
            case Types.Account.sendAddFriend:
                AccountManager.receiveFriends(jsonObject);
                break;
            case Types.Account.sendInvite:
                AccountManager.receiveInvite(jsonObject);
                break;
            case "holeGet":
                UdpHandler.serverRequestHole(jsonObject);
                break;
            default:
                System.err.println("不符合的消息，类型为:" + type);
                break;
        }


    }
}
