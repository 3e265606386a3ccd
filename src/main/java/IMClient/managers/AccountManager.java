/*
 * Builds account-related JSON requests tagged by "type" and queues them on OutMsgQueue, using the
 * logged-in id from the static UserData.user_id. Incoming friend and invite notices both go
 * through receive. It skips ids already held in the matching UserData list and appends new ones.
 * It then asks LDFConnection for that user's primary info and hands the result to
 * GetGameInfoUtil.initUserInfo. Only in that nested callback does it refresh the MainPage2 list
 * and show a notification, so the UI is updated after the list already holds the id.
 */
package IMClient.managers;

import IMClient.UserHandler.Handler;
import IMClient.core.LDFConnection;
import IMClient.core.UserData;
import IMClient.queue.OutMsgQueue;

import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.GetGameInfoUtil;
import com.ixdera.fragments.MainPage2;

import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
    /**
     * UserData fields are read at call time, so this sends whatever id and thumbnail are current
     * when it is called.
     */
    public static void setUserData() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "setUserData");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("thumbnail", UserData.thumbnail);
        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    public static void alterPwd(String user_id, String newPwd) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "alterPwd");
        // A null user_id means the change applies to the logged-in user.
        if (user_id == null)
            jsonObject.put("u_id", UserData.user_id);
        else
            jsonObject.put("u_id", user_id);
        jsonObject.put("u_pwd", newPwd);
        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    public static void close() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "close");
        jsonObject.put("u_id", UserData.user_id);
        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * The instruction text is sent as given, with no length check in this method.
     */
    public static void setInstruction(String instruction) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "instruction");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("instruction", instruction);
        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * Throws JSONException if the incoming object has no "u_id". The same type string picks the
     * list to check, the list to append to, and the UI callback.
     */
    private static void receive(JSONObject jsonObject, String type) throws JSONException {
        final String user_id = jsonObject.getString("u_id");
        boolean exist = false;

        switch (type) {
            case "friends":
                exist = GenericUtil.isExist(UserData.friends, user_id);
                break;
            case "invites":
                exist = GenericUtil.isExist(UserData.invites, user_id);
                break;
        }

        // A duplicate id is dropped entirely: no fetch, no list refresh and no notification.
        if (!exist) {
            switch (type) {
                case "friends":
                    UserData.friends.put(user_id);
                    break;
                case "invites":
                    UserData.invites.put(user_id);
                    break;
            }

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(user_id);
            // The id is wrapped in a one-element array for the lookup. The reply is then read by
            // that same id, so a reply without an entry for user_id throws JSONException, which is
            // printed below, and the UI is not refreshed.
            LDFConnection.getUserPrimaryInfo(jsonArray, new Handler() {
                @Override
                public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
                    try {
                        GetGameInfoUtil.initUserInfo(user_id, jsonObject.getJSONObject(user_id),
                                new Handler() {
                                    @Override
                                    public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
                                        // Runs only once initUserInfo calls back, after the id was
                                        // appended above, so the adapter sees the updated list.
                                        switch (type) {
                                            case "friends":
                                                MainPage2.updateFriendsAdapter(UserData.friends);
                                                GenericUtil.showNotificationStatus("同意您的邀请", user_id, 2);
                                                break;
                                            case "invites":
                                                MainPage2.updateInviteAdapter(UserData.invites);
                                                GenericUtil.showNotificationStatus("发来邀请", user_id, 3);
                                                break;
                                        }
                                    }
                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Handles an invite notice that the server pushes, using the invites list.
     */
    public static void receiveInvite(JSONObject jsonObject) throws JSONException {
        AccountManager.receive(jsonObject, "invites");
    }

    /**
     * Handles a notice that a friend was added, using the friends list.
     */
    public static void receiveFriends(JSONObject jsonObject) throws JSONException {
        AccountManager.receive(jsonObject, "friends");
    }
}
