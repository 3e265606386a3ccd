/*
 * Handles one incoming chat message: it stores the message, updates the unread count and red dot,
 * and may post a system notification. It then makes sure the sender's profile is loaded before
 * refreshing the main chat list. Finally it hands the message to WriteMessageQueue for
 * MessageRecoder to append to disk, and passes it to the single registered listener. All state is
 * static and shared: the listener slot, the application context and the NotificationManager.
 */
package com.ixdera.chatMessage;

import IMClient.UserHandler.Handler;
import IMClient.core.LDFConnection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ixdera.R;
import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.GetGameInfoUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.activity.APPEntryActivity;
import com.ixdera.activity.ChatActivity;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.MainPage2;

import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
    /**
     * Only one listener is held; setMessageListener replaces any earlier one, and handle calls it
     * last, after the message is stored and queued for writing.
     */
    public static MessageListener messageListener;
    private static Context context = APPEntryActivity.applicationContext;
    public static String tickerText = "您有新的消息";
    /**
     * Both context and nManager are read from APPEntryActivity.applicationContext when this class
     * is first loaded, so that context must already be set before any MessageManager member is
     * used.
     */
    public static NotificationManager nManager = (NotificationManager) APPEntryActivity.applicationContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    public interface MessageListener {
        public void handlerMessage(JSONObject message,String user_id,String msg,String time);
    }
    /**
     * Expects string fields u_id, msg and time; if any is missing, the JSONException is printed
     * and none of the later steps run.
     */
    public static void handle(JSONObject message) {
        try {
            String from = message.getString("u_id");
            String msg = message.getString("msg");
            String time = message.getString("time");
            GenericUtil.addJsonObjectToUserMsg(context, message, null);
            LogUtil.logi(from + "发来消息:" + msg);
            // Unread counting and the red dot are skipped only when the chat screen is open and
            // showing this same sender; a message from anyone else still counts as unread.
            if(!(ChatActivity.on&&from.equals(ChatActivity.user_id))){
                UsersInformation.noSeeMsgCountPlus(from);
                MainPage2.setRedDot();
            }
            LogUtil.logi("notifiction'id:" + from);

            // A notification is suppressed only when the chat screen is open with current_id equal
            // to the sender; for example, chatting with A while B writes still notifies about B.
            if (ChatActivity.on) {
                if (!ChatActivity.current_id.equals(from)) {
                    showNotification(from);
                }
            } else {
                showNotification(from);
            }
            // A sender already in user_infos only refreshes the main list; an unknown sender first
            // has primary info requested, then passed to initUserInfo, and the list is refreshed
            // in that callback.
            JSONObject jsonObject = UsersInformation.user_infos.get(from);
            if (jsonObject != null) {
                GenericUtil.updateMainPage2Adater(from);
            } else {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(from);
                LDFConnection.getUserPrimaryInfo(jsonArray, new Handler() {
                    @Override
                    public void handle(JSONObject message, SocketChannel sc) {
                        JSONObject info = null;
                        try {
                            // If the reply has no entry keyed by the sender id, info stays null
                            // and is still passed to initUserInfo.
                            info = message.getJSONObject(from);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        GetGameInfoUtil.initUserInfo(from, info, new Handler() {
                            @Override
                            public void handle(JSONObject message, SocketChannel sc) {
                                try {
                                    GenericUtil.updateMainPage2Adater(from);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
            // MessageRecoder takes this message on its own thread and appends it to this sender's
            // chat file.
            WriteMessageQueue.putToMsgQueue(message);
            if (messageListener != null) {
                messageListener.handlerMessage(message,from,msg,time);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setMessageListener(MessageListener messageListener) {
        MessageManager.messageListener = messageListener;
    }
    /**
     * If the sender's info is not cached, the notification waits for the primary-info reply, then
     * is shown and the main list refreshed; a cached sender is notified at once.
     */
    private static void showNotification(final String user_id) {
        JSONObject jsonObject = UsersInformation.user_infos.get(user_id);
        if (jsonObject == null) {
            final JSONArray jsonArray = new JSONArray();
            jsonArray.put(user_id);
            try {
                LDFConnection.getUserPrimaryInfo(jsonArray, new Handler() {
                    @Override
                    public void handle(JSONObject message, SocketChannel sc) {
                        showNotificationActual(user_id);
                        try {
                            GenericUtil.updateMainPage2Adater(user_id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showNotificationActual(user_id);
        }
    }
    private static void showNotificationActual(final String user_id){
        Intent intent = new Intent(APPEntryActivity.applicationContext, ChatActivity.class);
        intent.putExtra("u_id", user_id);
        intent.putExtra("notification",1);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping the notification opens the chat of the latest sender.
        PendingIntent pIntent = PendingIntent.getActivity(APPEntryActivity.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(APPEntryActivity.applicationContext);
        String gameId = null;
        try {
            // If the cached info has no gameId, the JSONException is printed, gameId stays null,
            // and the text starts with "null".
            gameId = UsersInformation.user_infos.get(user_id).getString("gameId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Notification notification = mBuilder
                .setContentTitle("您有新的信息")
                .setContentText(gameId+" 发来信息")
                .setTicker(tickerText)
                .setSmallIcon(R.mipmap.kaihei128)
                .setContentIntent(pIntent).setDefaults(Notification.DEFAULT_ALL)
                .build();
        // The fixed id 1 makes each new message replace the previous notification rather than add
        // one per sender.
        nManager.notify(1, notification);
    }
}
