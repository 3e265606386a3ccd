/*
 * Carries every chat message, incoming and outgoing, through an unbounded blocking queue to the
 * MessageRecoder thread, which appends each one to disk.
 */
package com.ixdera.chatMessage;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class WriteMessageQueue {
	public static LinkedBlockingQueue<JSONObject> chatMsgQueue = new LinkedBlockingQueue<JSONObject>();
	
	public static void putToMsgQueue(JSONObject jsonObject){
		try {
			chatMsgQueue.put(jsonObject);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks until a message is queued; returns null if interrupted while waiting.
	 */
	public static JSONObject takeFromMsgQueue(){
		JSONObject message = null;
		try {
			message = chatMsgQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return message;		
	}
}
