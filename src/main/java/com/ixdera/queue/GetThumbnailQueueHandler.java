/*
 * Runs as an endless worker that takes thumbnail requests from GetThumbnailQueue and resolves each
 * user id. If UsersInformation already reports a thumbnail for an id, the request's Handler is
 * answered at once with a JSON object holding only u_id. The remaining ids go to
 * FileManager.download with the same Handler, in groups of at most five.
 */
package com.ixdera.queue;

import IMClient.UserHandler.Handler;
import IMClient.managers.FileManager;

import com.ixdera.Util.LogUtil;
import com.ixdera.application.UsersInformation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetThumbnailQueueHandler extends Thread{

    /**
     * Holds ids already handed to a download. This class only adds entries, so a user whose
     * thumbnail is missing is requested only once here, even if asked for again.
     */
    public static Map<String, Boolean> hasDownload = new HashMap<>();

    @Override
    public void run(){
        LogUtil.logi("下载用户头像线程开启...");
        while(true){
            try {
                Object[] objects = GetThumbnailQueue.takeFromMsgQueue();
                JSONArray user_ids = (JSONArray) objects[0];
                Handler handler = (Handler) objects[1];
                LogUtil.logi("需要获取头像的用户:" + user_ids);
                JSONArray need = new JSONArray();
                for(int i = 0; i < user_ids.length(); i ++){
                    String user_id = user_ids.getString(i);
                    boolean exist = UsersInformation.thumbnailExist(user_id);
                    if(exist){
                        JSONObject jsonObject = getResponseJson(user_id);
                        handler.handle(jsonObject, null);
                    }else{
                        if(hasDownload.get(user_id) == null) {
                            need.put(user_id);
                            hasDownload.put(user_id, true);
                        }
                    }
                }
                if(need.length() > 0) {
                    /*
                     * 每次最多下载5个用户头像。
                     */
                    if(need.length() > 5){
                        // Cuts need into slices of five, so 12 ids give download calls of 5, 5 and
                        // 2 ids.
                        int pointer = 0;
                        while(pointer < need.length()){
                            JSONArray jsonArray = new JSONArray();
                            int i = 0;
                            while(i < 5 && pointer <= need.length() - 1){
                                jsonArray.put(need.get(pointer));
                                i ++;
                                pointer ++;
                            }
                            FileManager.download(jsonArray, handler);
                        }
                    }else {
                        FileManager.download(need, handler);
                    }
                }


            } catch (JSONException e) {
                // A bad entry drops the rest of that request, including its downloads, but the
                // loop goes on to the next request.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the reply sent for a thumbnail that already exists: an object with only u_id set.
     */
    private static JSONObject getResponseJson(String user_id) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("u_id", user_id);
        return jsonObject;
    }
}
