/*
 * Runs as a thread that takes each outgoing message from OutChatMsgQueue. Entries with a path are
 * treated as pictures and the rest as text. For each, it builds the message JSON, stores it,
 * refreshes the main list and queues it for disk writing. It then submits the network send to
 * Client.threadPool and calls the entry's callback.
 */
package com.ixdera.chatMessage;

import IMClient.core.Client;
import IMClient.core.UserData;
import IMClient.managers.ChatManager;
import IMClient.util.RequestJsonMaker;

import com.ixdera.Util.GenericUtil;
import com.ixdera.activity.APPEntryActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OutChatMsgQueueHandler extends Thread{
	public interface OutMsgHandler{
		public void handler();
	}
	public void run() {
		while(true){
			try {
				Object[] objects = OutChatMsgQueue.takeFromMsgQueue();
				final String to = (String) objects[0];
				final String msg = (String) objects[1];
				final String time = (String) objects[2];
				final String path = (String) objects[3];
				OutMsgHandler handler = (OutMsgHandler) objects[4];
				// Storing, refreshing the list and queuing for disk all happen before the send, so
				// the message appears locally whether or not sending later succeeds.
				if(path!=null){//发送图片
					//先放入json中
					JSONObject jsonObject = getSendPicJson(to, time, path);
					//加入数据库
					GenericUtil.addJsonObjectToUserMsg(APPEntryActivity.applicationContext,jsonObject,null);
					//通知界面
					GenericUtil.updateMainPage2Adater(to);
					//置入写文件队列中			
					WriteMessageQueue.putToMsgQueue(jsonObject);
					//发送给服务器
					Thread sendPicMsgThread = new Thread(){
						@Override
						public void run() {
							try {
								ChatManager.sendPicMessage(to, time, path);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					};
					// The send runs on Client.threadPool, so this loop never waits on the network
					// before taking the next entry.
					Client.threadPool.submit(sendPicMsgThread);
				}else{
					JSONObject jsonObject = RequestJsonMaker.sendSingleChatMsg(UserData.user_id,to,msg,time);
					//先放入数据库
					GenericUtil.addJsonObjectToUserMsg(APPEntryActivity.applicationContext,jsonObject,null);
					//通知界面
					GenericUtil.updateMainPage2Adater(to);				
					//置入写文件队列中			
					WriteMessageQueue.putToMsgQueue(jsonObject);	
					//发送给服务器
					Thread sendMsgThread = new Thread(){
						@Override
						public void run() {
							try {
								ChatManager.sendMessage(to, msg, time);								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
					Client.threadPool.submit(sendMsgThread);
				}
				// The callback runs right after the send is submitted, not after the server
				// receives it.
				if(handler!=null){
					handler.handler();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSONException ends the loop, so this thread stops taking any further outgoing
				// messages.
				break;
			}
		}

	}
	
	
	 //用于创建保存到文件中的Json段  发送 消息
	public JSONObject getSendPicJson(String id,String time,String path) throws JSONException{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("u_id", UserData.user_id);
		// The path is stored in msg wrapped in three dashes on each side; for example, path p
		// gives "---p---".
		jsonObject.put("msg", "---"+path+"---");
		jsonObject.put("time", time);
		jsonObject.put("to", id);
		return jsonObject;
	}
}
