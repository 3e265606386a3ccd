/*
 * Keeps a process-wide, unbounded FIFO of picture requests, each an Object array holding the user
 * id and then the index, for a consumer to take in order.
 */
package com.ixdera.queue;

import java.util.concurrent.LinkedBlockingQueue;

public class GetPicrtureQueue {
    public static LinkedBlockingQueue<Object[]> requestQueue = new LinkedBlockingQueue<>();

    public static void putToMsgQueue(String user_id, String index){
        Object[] objects = new Object[]{
            user_id,
            index
        };
        try {
            requestQueue.put(objects);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until a request is queued, and returns null if interrupted while waiting.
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
