/*
 * Builds JSON requests tagged by "type" for exchange posts and their comments and queues them on
 * OutMsgQueue. Calls that take a Handler store it in MsgSelector.handlers under its hashCode
 * before queueing and send that code as "hc", so the reply can be routed back to it. A second
 * handler with an equal hash code replaces the first. submitComment and deleteExchange take no
 * handler and get no routed reply. Only getMyExchange and deleteExchange send the logged-in id
 * from UserData.
 */
package IMClient.managers;

import IMClient.UserHandler.Handler;
import IMClient.core.MsgSelector;
import IMClient.core.UserData;
import IMClient.queue.OutMsgQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeManager {
    /**
     * offset is sent as given for the server to page through results of the kind named by what.
     */
    public static void getExchange(int offset, String what, Handler handler) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "getExchange");
        jsonObject.put("what", what);
        jsonObject.put("offset", offset);
        jsonObject.put("hc", handler.hashCode());
        MsgSelector.handlers.put(handler.hashCode(), handler);
        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * The target user goes in "to" and the comment is nested as a JSON object under "value". No
     * sender id is included.
     */
    public static void submitComment(String user_id, String key, JSONObject text) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "submitExComment");
        jsonObject.put("to", user_id);
        jsonObject.put("key", key);
        jsonObject.put("value", text);
        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * The field argument is sent under the key "member".
     */
    public static void getComments(String user_id, String field, Handler handler) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "getExComment");
        jsonObject.put("to", user_id);
        jsonObject.put("member", field);
        jsonObject.put("hc", handler.hashCode());
        MsgSelector.handlers.put(handler.hashCode(), handler);
        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    public static void getMyExchange(Handler handler) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "getMyEx");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("hc", handler.hashCode());
        MsgSelector.handlers.put(handler.hashCode(), handler);
        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * The post is identified by key and what, scoped to the logged-in user's id.
     */
    public static void deleteExchange(String key, String what) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "deleteEx");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("key", key);
        jsonObject.put("what", what);
        OutMsgQueue.putToMsgQueue(jsonObject);
    }
}
