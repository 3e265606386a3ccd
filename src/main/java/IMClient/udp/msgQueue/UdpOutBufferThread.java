/*
 * Sends queued UDP payloads from a background thread. put bundles a byte array, the sending socket
 * and the destination into one entry of a static queue shared by every instance. run blocks on
 * that queue, copies each payload into a pooled buffer, sends it, and returns the buffer in the
 * finally block.
 */
package IMClient.udp.msgQueue;

import IMClient.udp.core.UdpByteBufferMananger;

import com.ixdera.Util.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * UdpOutBufferThread负责监听队列，发送每一个引用至服务器
 *
 */
public class UdpOutBufferThread extends Thread {
	private static LinkedBlockingQueue<Object[]> outBufferQueue = new LinkedBlockingQueue<Object[]>();

	public static void put(byte[] bytes, DatagramSocket srcSocket, InetSocketAddress toAddress) {
		
		Object[] objects = new Object[3];
		objects[0] = bytes;
		objects[1] = srcSocket;
		objects[2] = toAddress;
		
		try {
			// The queue has no set bound, so put never waits for space; if the calling thread is
			// interrupted, the message is not queued.
			outBufferQueue.put(objects);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		byte[] data = new byte[1024];
		// One packet object serves every send; each pass replaces its data and its destination.
		DatagramPacket datagramPacket = new DatagramPacket(data, 0, data.length);
		while (true) {
			ByteBuffer byteBuffer = null;
			try {
				Object[] objects = outBufferQueue.take();
				byteBuffer = UdpByteBufferMananger.getByteBufferOneK();
				byte[] bytes = (byte[]) objects[0];
				DatagramSocket srcSocket = (DatagramSocket) objects[1];
				InetSocketAddress toAddress = (InetSocketAddress) objects[2];

				byteBuffer.put(bytes);
				datagramPacket.setData(byteBuffer.array()); // 为其根据输出流刷新重置内部输出数组。
				datagramPacket.setSocketAddress(toAddress); // 设置这个buffer的目标
				srcSocket.send(datagramPacket);
				LogUtil.logi("UDP写出消息成功:" + new String(byteBuffer.array()));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				UdpByteBufferMananger.releaseByteBufferOneK(byteBuffer);
			}
		}
	}
}
