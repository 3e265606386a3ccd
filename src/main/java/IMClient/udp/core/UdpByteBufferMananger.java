/*
 * Keeps fixed pools of preallocated heap ByteBuffers in three sizes, each pool held in its own
 * blocking queue and filled once when the class loads. A get method takes a buffer from its pool
 * and clears it, and it blocks while every buffer of that size is out. A release method clears the
 * buffer and puts it back. Each buffer must go back to the pool it came from, because a buffer
 * that is never returned shrinks its pool for good.
 */
package IMClient.udp.core;

import com.ixdera.Util.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class UdpByteBufferMananger {

    /**
     * Buffer sizes in bytes: 1024, 70 * 1024 = 71680, and 128.
     */
    public static int oneK = 1024;
    public static int seventyK = 1024 * 70;
    public static int byte128 = 128;

    /**
     * How many buffers each pool starts with: ten of 1 KB, three of 70 KB and two of 128 bytes.
     */
    public static int maxBufferSize_1K = 10;
    public static int maxBufferSize_70K = 3;
    public static int maxBufferSize_128 = 2;

    public static LinkedBlockingQueue<ByteBuffer> byteBufferQueue_1K
            = new LinkedBlockingQueue<ByteBuffer>();
    public static LinkedBlockingQueue<ByteBuffer> byteBufferQueue_70K
            = new LinkedBlockingQueue<ByteBuffer>();

    public static LinkedBlockingQueue<ByteBuffer> byteBufferQueue_128byte
            = new LinkedBlockingQueue<ByteBuffer>();

    static {

        // The pools are filled in the static initializer, so they are ready before any get call
        // runs.
        for (int i = 0; i < maxBufferSize_1K; i++) {
            try {//将ByteBuffer放入列表中
                byteBufferQueue_1K.put(ByteBuffer.allocate(oneK));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < maxBufferSize_70K; i++) {
            try {//将ByteBuffer放入列表中
                byteBufferQueue_70K.put(ByteBuffer.allocate(seventyK));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < maxBufferSize_128; i++) {
            try {//将ByteBuffer放入列表中
                byteBufferQueue_128byte.put(ByteBuffer.allocate(byte128));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取1K的缓冲区
     */
    public static ByteBuffer getByteBufferOneK() {

        ByteBuffer byteBuffer = null;

        try {
            // Blocks while all ten 1 KB buffers are held by other callers, until one of them is
            // released.
            byteBuffer = byteBufferQueue_1K.take();
            // clear resets position to 0 and limit to capacity so that earlier use does not limit
            // this one; the bytes themselves are not zeroed.
            byteBuffer.clear();
            LogUtil.logi("取出来1K");
        } catch (InterruptedException e) {
            System.err.println("取出ByteBuffer出现错误");
            e.printStackTrace();

        }
        // Null is returned only when the wait is interrupted.
        return byteBuffer;
    }

    /**
     * 回收1K的缓冲区
     *
     * @param byteBuffer
     */
    public static void releaseByteBufferOneK(ByteBuffer byteBuffer) {

        try {
            // The queue does not check the size, so a buffer from another pool or a new one would
            // join this pool; a null buffer throws NullPointerException here.
            byteBuffer.clear();
            byteBufferQueue_1K.put(byteBuffer);
        } catch (InterruptedException e) {
            System.err.println("放回ByteBuffer出现错误");
            e.printStackTrace();
        }
        LogUtil.logi("udp byteBufferQueue_1K.size():" + byteBufferQueue_1K.size());
    }

    /**
     * 获取70K的缓冲区
     */
    public static ByteBuffer getByteBuffer70K() {

        ByteBuffer byteBuffer = null;

        try {
            // Blocks while all three 70 KB buffers are out.
            byteBuffer = byteBufferQueue_70K.take();
            byteBuffer.clear();
        } catch (InterruptedException e) {
            System.err.println("取出ByteBuffer出现错误");
            e.printStackTrace();

        }
        return byteBuffer;
    }

    public static void releaseByteBuffer70K(ByteBuffer byteBuffer) {

        try {
            byteBuffer.clear();
            // Must be a buffer from getByteBuffer70K to keep the pool at its 70 KB size.
            byteBufferQueue_70K.put(byteBuffer);
        } catch (InterruptedException e) {
            System.err.println("放回ByteBuffer出现错误");
            e.printStackTrace();
        }
        LogUtil.logi("udp byteBufferQueue_70K.size():" + byteBufferQueue_70K.size());
    }

    /**
     * 获取128字节的缓冲区
     */
    public static ByteBuffer getByteBuffer128byte() {

        ByteBuffer byteBuffer = null;

        try {
            // Only two 128-byte buffers exist, so a third caller waits until one is released.
            byteBuffer = byteBufferQueue_128byte.take();
            byteBuffer.clear();
        } catch (InterruptedException e) {
            System.err.println("取出ByteBuffer出现错误");
            e.printStackTrace();

        }
        return byteBuffer;
    }

    public static void releaseByteBuffer128byte(ByteBuffer byteBuffer) {

        try {
            byteBuffer.clear();
            // Must be a buffer from getByteBuffer128byte.
            byteBufferQueue_128byte.put(byteBuffer);
        } catch (InterruptedException e) {
            System.err.println("放回ByteBuffer出现错误");
            e.printStackTrace();
        }
        LogUtil.logi("udp byteBufferQueue_128byte.size():" + byteBufferQueue_128byte.size());
    }


}
