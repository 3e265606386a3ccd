/*
 * Builds requirement and comment requests as JSON objects and queues each one on OutMsgQueue. The
 * three fetch methods register their handler in MsgSelector.handlers under handler.hashCode(), the
 * same number they send as "hc", so the reply can be routed back to it. submitComment and
 * deleteRequirement send without a handler. Only getMyRequirement and deleteRequirement include
 * the local user's id.
 */
package IMClient.managers;

import IMClient.UserHandler.Handler;
import IMClient.core.MsgSelector;
import IMClient.core.UserData;
import IMClient.queue.OutMsgQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 需求相关业务逻辑处理
 */
public class RequirementManager {

    /**
     * 获取大家的需求
     *
     * @param offset  从第几条开始获取
     * @param what    何种需求
     * @param handler 处理请求
     */

    public static void getRequirement(int offset, String what, Handler handler) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "getRequirement");
        jsonObject.put("what", what);
        jsonObject.put("offset", offset);
        // offset is the index of the first entry to fetch and goes out as a JSON number. A handler
        // with an equal hashCode already in the map is replaced.
        jsonObject.put("hc", handler.hashCode());

        MsgSelector.handlers.put(handler.hashCode(), handler);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * 向指定用户提交自己的评论
     *
     * @param member_id 该评论所属的用户
     * @param key       评论所属某条需求
     * @param values    评论内容
     */
    public static void submitComment(String member_id, String key, JSONObject values) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "submitComment");
        jsonObject.put("to", member_id);
        jsonObject.put("key", key);
        // The comment content is nested as a JSON object under "value", and member_id goes under
        // "to".
        jsonObject.put("value", values);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * @param member_id 获取用户的member_id
     * @param handler   返回消息处理
     */
    public static void getComments(String member_id, String rKey, Handler handler) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "getComment");
        jsonObject.put("to", member_id);
        // rKey is sent under the key "member", and member_id goes under "to".
        jsonObject.put("member", rKey);
        jsonObject.put("hc", handler.hashCode());

        MsgSelector.handlers.put(handler.hashCode(), handler);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * 获取自己发布的需求
     */
    public static void getMyRequirement(Handler handler) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "getMyRequirement");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("hc", handler.hashCode());

        MsgSelector.handlers.put(handler.hashCode(), handler);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * 删除用户的指定需求
     *
     * @param key  需要删除的key
     * @param what 需要删除的哪一项
     */

    public static void deleteRequirement(String key, String what) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "deleteRequirement");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("key", key);
        jsonObject.put("what", what);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }
}
