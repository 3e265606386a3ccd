/*
 * Keeps a process-wide, unbounded FIFO of thumbnail requests, each an Object array holding a
 * JSONArray of user ids and then the Handler to notify; GetThumbnailQueueHandler takes them.
 */
package com.ixdera.queue;

import IMClient.UserHandler.Handler;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

public class GetThumbnailQueue {

    public static LinkedBlockingQueue<Object[]> requestQueue = new LinkedBlockingQueue<Object[]>();

    public static void putToMsgQueue(JSONArray user_ids, Handler handler){
        Object[] objects = new Object[]{
                user_ids,
                handler
        };
        try {
            requestQueue.put(objects);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until a request is queued, and returns null if interrupted.
     */
    public static Object[] takeFromMsgQueue(){
        Object[] entry = null;
        try {
            entry = requestQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return entry;
    }
}
