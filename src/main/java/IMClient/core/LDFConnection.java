/*
 * Connects to the server's main and file ports and queues requests. Each request method builds a
 * JSON message, tags it with the handler's hashCode under "hc" and registers the handler in
 * MsgSelector.handlers under that integer. It then puts the message on OutMsgQueue for
 * OutMsgQueueHandler to send. Registering before queuing means the handler is stored before the
 * request can go out, and reusing one handler object replaces its earlier map entry.
 */
package IMClient.core;

import IMClient.UserHandler.Handler;
import IMClient.constants.Keys;
import IMClient.constants.Types;
import IMClient.queue.OutMsgQueue;
import IMClient.util.RequestJsonMaker;

import com.ixdera.Util.Constants;

import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDFConnection {

    public static boolean getConnection() {
        try {
            // The same host is used twice: element 0 is the main port and element 1 the file port,
            // which is how Client.connect picks socketChannel and fileSocketChannel.
            String[] hosts = {Constants.hostName, Constants.hostName};
            int[] ports = {Constants.port, Constants.filePort};
            // Client.connect overwrites these array slots with newly opened channels and sets
            // Client's static fields itself, so the values passed in here are not reused.
            SocketChannel[] socketChannels = {Client.socketChannel, Client.fileSocketChannel};
            //建立连接
            if (Client.connect(hosts, ports, socketChannels)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("LDFConnection连接异常");
        }
        // Reached when connect returns false or throws; the exception is only printed.
        return false;
    }

    public static void register(UserData user, Handler handler) throws JSONException {
        JSONObject jsonWrite = RequestJsonMaker.register(user);
        jsonWrite.put(Keys.hashCode, handler.hashCode());

        MsgSelector.handlers.put(handler.hashCode(), handler);
        OutMsgQueue.putToMsgQueue(jsonWrite);
    }

    public static void login(String user_id, String user_pwd, Handler handler) throws JSONException {
        JSONObject jsonWrite = RequestJsonMaker.login(user_id, user_pwd);
        jsonWrite.put(Keys.hashCode, handler.hashCode());

        MsgSelector.handlers.put(handler.hashCode(), handler);
        OutMsgQueue.putToMsgQueue(jsonWrite);
    }

    //获取用户基本信息
    public static void getUserPrimaryInfo(JSONArray jUser_ids, Handler handler) throws JSONException {
        JSONObject jsonWrite = new JSONObject();
        jsonWrite.put(Types.type, Types.getPrimaryInfo);
        // The sender's own id from the static UserData.user_id goes under "u_id", and the ids
        // being asked about go under "user_ids".
        jsonWrite.put(Keys.UserData.user_id, UserData.user_id);
        jsonWrite.put(Keys.user_ids, jUser_ids);
        jsonWrite.put(Keys.hashCode, handler.hashCode());

        MsgSelector.handlers.put(handler.hashCode(), handler);
        OutMsgQueue.putToMsgQueue(jsonWrite);
    }
}
