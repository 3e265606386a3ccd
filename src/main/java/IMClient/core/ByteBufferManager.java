/*
 * Pools a fixed number of reusable 2 MiB heap ByteBuffers in a blocking queue, which the static
 * initializer fills once. getByteBuffer2M blocks until a buffer is free, so every caller must hand
 * its buffer back through releaseByteBuffer2M, or later callers wait for good. If the wait is
 * interrupted, getByteBuffer2M returns null.
 */
package IMClient.core;

import com.ixdera.Util.LogUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class ByteBufferManager {
    public static int instructionSize = 10;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes per buffer.
     */
    public static int twoM = 2 * 1024 * 1024;
    //manage 2M ByteBuffer
    public static LinkedBlockingQueue<ByteBuffer> byteBufferQueue_twoM = new LinkedBlockingQueue<>();
    /**
     * Only two buffers exist, so a third concurrent getByteBuffer2M call blocks until one is
     * released.
     */
    public static int maxBufferSize_twoM = 2;

    static {
        for (int i = 0; i < maxBufferSize_twoM; i++) {
            try {
                byteBufferQueue_twoM.put(ByteBuffer.allocate(twoM));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static ByteBuffer getByteBuffer2M() {
        LogUtil.logi("byteBufferQueue_2M.size(),before get:" + byteBufferQueue_twoM.size());
        ByteBuffer byteBuffer = null;
        try {
            byteBuffer = byteBufferQueue_twoM.take();
            // clear resets position to 0 and limit to capacity, so the previous user's position
            // and limit don't carry over.
            byteBuffer.clear();
        } catch (InterruptedException e) {
            System.err.println("取出ByteBuffer出现错误");
            e.printStackTrace();
            byteBuffer = null;
        }
        return byteBuffer;
    }

    public static void releaseByteBuffer2M(ByteBuffer byteBuffer) {
        try {
            byteBuffer.clear();
            byteBuffer.limit(twoM);
            byteBufferQueue_twoM.put(byteBuffer);
        } catch (InterruptedException e) {
            System.err.println("放回ByteBuffer出现错误");
            e.printStackTrace();
        }
        LogUtil.logi("byteBufferQueue_2M.size():" + byteBufferQueue_twoM.size());
    }
}
