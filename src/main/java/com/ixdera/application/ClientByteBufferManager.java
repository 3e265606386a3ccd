/*
 * Keeps a static pool of reusable 1 KB heap ByteBuffers. The static block fills the queue with ten
 * buffers, getByteBufferOneK takes one and blocks while none is left, and releaseByteBufferOneK
 * clears a buffer and puts it back.
 */
package com.ixdera.application;

import com.ixdera.Util.LogUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 1K ByteBuffer缓冲池
 */

public class ClientByteBufferManager {
	
	/**缓冲大小*/
	public static int oneK = 1024;
	
	/**缓冲池最大容量*/
	public static int maxBufferSize_1K = 10;
	public static LinkedBlockingQueue<ByteBuffer> byteBufferQueue_1K = new LinkedBlockingQueue<ByteBuffer>();
	static {
		for(int i=0; i<maxBufferSize_1K; i++)
			try {
				byteBufferQueue_1K.put(ByteBuffer.allocate(oneK));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}
	/**
	 * 从缓存池中拿出1K的缓存
	 */
	public static ByteBuffer getByteBufferOneK(){
		ByteBuffer result = null;
		try {
			// take blocks the caller until some buffer is released; if the thread is interrupted
			// while waiting, the method returns null.
			result = byteBufferQueue_1K.take();
			result.clear();
		} catch (InterruptedException e) {
			System.err.println("取出ByteBuffer出现错误");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 重新放回缓冲池
	 * @param buffer
	 */
	public static void releaseByteBufferOneK(ByteBuffer buffer) {
		try {
			buffer.clear();
			// The queue has no capacity limit, so putting back a buffer that did not come from the
			// pool grows the pool past ten.
			byteBufferQueue_1K.put(buffer);
		} catch (InterruptedException e) {
			System.err.println("放回ByteBuffer出现错误");
			e.printStackTrace();
		}
		LogUtil.logi("byteBufferQueue_1K.size():"+byteBufferQueue_1K.size());
	}
}
