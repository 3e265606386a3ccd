/*
 * Holds outgoing JSON messages in one shared unbounded blocking queue: putToMsgQueue adds at the
 * tail, and takeFromMsgQueue blocks until a message is at the head.
 */
package IMClient.queue;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class OutMsgQueue {

    public static LinkedBlockingQueue<JSONObject> outMsgQueue = new LinkedBlockingQueue<JSONObject>();

    public static void putToMsgQueue(JSONObject jsonObject) {
        try {
            OutMsgQueue.outMsgQueue.put(jsonObject);
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }

    public static JSONObject takeFromMsgQueue() {
        JSONObject jsonObject = null;
        try {
            jsonObject = outMsgQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Null comes back only when the waiting thread is interrupted before a message arrives.
        return jsonObject;
    }
}
