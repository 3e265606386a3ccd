/*
 * Holds outgoing chat messages in an unbounded blocking queue, each entry an Object array, so that
 * callers hand them to the OutChatMsgQueueHandler thread.
 */
package com.ixdera.chatMessage;

import java.util.concurrent.LinkedBlockingQueue;

public class OutChatMsgQueue {
	public static LinkedBlockingQueue<Object[]> chatMsgQueue = new LinkedBlockingQueue<Object[]>();
	
	//0 to	1 msg 2 time 3 path 4 handler
	public static void putToMsgQueue(String to,String msg,String time,String path,OutChatMsgQueueHandler.OutMsgHandler outMsgHandler){
		Object[] objects = {to,msg,time,path,outMsgHandler};
		try {
			chatMsgQueue.put(objects);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks until an entry exists; returns null if interrupted while waiting.
	 */
	public static Object[] takeFromMsgQueue(){
		Object[] entry = null;
		try {
			entry = chatMsgQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return entry;		
	}
}
