/*
 * Frames strings over a TCP SocketChannel as a fixed header of ByteBufferManager.instructionSize
 * bytes, followed by the body in Client.charsetName. The header holds a JSON array whose first
 * element is the body length in bytes. writeContent builds that frame and readContent parses it,
 * while writeBuffer and readBuffer move raw bytes. All four methods are synchronized statics and
 * share one class lock across every channel, and I/O failures call
 * ReConnectionManager.reconnectToServer.
 */
package IMClient.util;

import IMClient.UserHandler.Handler;
import IMClient.core.ByteBufferManager;
import IMClient.core.Client;

import com.ixdera.Util.LogUtil;
import com.ixdera.application.ReConnectionManager;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 这个工具类是TCP读取指令的另一层封装， 主要负责从 SocketChannel中读取字符串或数据
 */
public class SocketChannelHelper {

	/**
	 * Caps the read calls spent filling the header; calls that return 0, or -1 on a closed stream,
	 * also count, so either case ends in the close result.
	 */
	static int maxReadTimes = 200;

	/**
	 * 返回为null代表读取数据异常，"close"代表已重打开连接
	 * 
	 * @param socketChannel
	 *            TCP连接通道
	 */
	public synchronized static String readContent(SocketChannel socketChannel) {
		ByteBuffer buffer = ByteBufferManager.getByteBuffer2M();
		((Buffer) buffer).limit(ByteBufferManager.instructionSize); // 先读指令头
		String json = null;
		try {
			int readedCount = 0;
			while (buffer.hasRemaining()) {
				if (readedCount < maxReadTimes) {
					LogUtil.logi("readedCount:" + readedCount);
					socketChannel.read(buffer);
					readedCount++;
				} else {
					json = "close";
					ReConnectionManager.reconnectToServer(socketChannel, null);
					return json;
				}
			}

			// For example, a header array starting with 57 gives a body length of 57 bytes.
			json = new String(buffer.array(), 0, ByteBufferManager.instructionSize, Client.charsetName);
			// 得到指令
			int strSize = new JSONArray(json).getInt(0); // 得到字符串长度
			// Stops limit from throwing on an oversized length; the JSONException sends the case
			// down the reconnect path.
			if (strSize < 0 || strSize > buffer.capacity()) {
				throw new JSONException("invalid content length: " + strSize);
			}
			// 重新调整缓冲区大小
			((Buffer) buffer).position(0);
			((Buffer) buffer).limit(strSize); // 紧接着的读取的数据是指令内容。
			// 开始读取指令
			while (buffer.hasRemaining()) {
				if (socketChannel.read(buffer) == -1)
					throw new IOException("连接已关闭");
			}
			// 读取数据操作完毕 开始转码------------------------------------
			json = new String(buffer.array(), 0, strSize, Client.charsetName);

		} catch (JSONException e) {
			/**
			 * 当以前有Socket关闭调的Channel进行读写， 将会发生异常，或是接收消息空值异常。
			 * **/
			json = null;
			// Both failure paths reconnect and return null, so callers must check for null as well
			// as for close.
			ReConnectionManager.reconnectToServer(socketChannel, null);
			System.err.println("发生IO异常，关闭连接");
			e.printStackTrace();
		} catch (IOException e) {
			json = null;
			ReConnectionManager.reconnectToServer(socketChannel, null);
			System.err.println("发生IO异常，关闭连接");
			e.printStackTrace();
		} finally {
			ByteBufferManager.releaseByteBuffer2M(buffer);
		}

		return json;
	}

	/**
	 * 把字符串转移到 socketChannel中 向外写数据(调用该方法的基本是客户端)
	 * 
	 * @param socketChannel
	 *            TCP连接通道
	 * @param str
	 *            需要写出字符串信息
	 */
	public synchronized static void writeContent(SocketChannel socketChannel, String str) {

		ByteBuffer buffer = ByteBufferManager.getByteBuffer2M();
		try {
			// The length counts encoded bytes, not characters, so multibyte text gives a header
			// value above str.length().
			byte[] byteArray = str.getBytes(Client.charsetName);
			// Client.sizeJsonArray is shared static state; the class lock keeps concurrent
			// writeContent calls from changing element 0 between put and toString.
			Client.sizeJsonArray.put(0, byteArray.length);
			buffer.put(Client.sizeJsonArray.toString().getBytes(Client.charsetName));
			((Buffer) buffer).position(ByteBufferManager.instructionSize); // 指针偏移，跳过指令头本身占用的字节
			buffer.put(str.getBytes(Client.charsetName)); // 将内容写入
			((Buffer) buffer).flip();
			// 将我们包含指令和数据的缓冲区写入channel
			while (buffer.hasRemaining()) {
				socketChannel.write(buffer);
			}
			LogUtil.logi("成功写出消息：" + str);
		} catch (JSONException e) {
			LogUtil.loge("写出消息失败：" + str);
			ReConnectionManager.reconnectToServer(socketChannel, str);
			e.printStackTrace();
		} catch (IOException e) {
			LogUtil.loge("写出消息失败：" + str);
			ReConnectionManager.reconnectToServer(socketChannel, str);
			
			e.printStackTrace();
		} finally {
			ByteBufferManager.releaseByteBuffer2M(buffer);
		}
	}

	/**
	 * 把复原好的缓冲区的数据发送
	 * 
	 * @param socketChannel
	 *            TCP连接通道
	 * @param buffer
	 *            需要写出字节信息
	 * @param handler
	 *            写出完成后的回调，可为null
	 */
	public synchronized static void writeBuffer(SocketChannel socketChannel, ByteBuffer buffer, Handler handler) {
		// 将我们包含指令和数据的缓冲区写入channel
		int writed = 0;
		try {
			while (buffer.hasRemaining()) {
				// Writes from the buffer's current position to its limit, so the caller must have
				// flipped the buffer first.
				writed += socketChannel.write(buffer);
			}
		} catch (IOException e) {
			ReConnectionManager.reconnectToServer(socketChannel, null);
			e.printStackTrace();
		}
		LogUtil.logi("总共写出的总字节数:" + writed);
		// The handler runs even after a failed write that requested a reconnect.
		if (handler != null) {
			handler.handle(null, null);
		}
	}

	/**
	 * 把socketChannel中的字节读出来放到缓冲区中
	 * 
	 * @param buffer
	 *            需要把数据放到的目标缓冲区
	 * @param socketChannel
	 *            TCP连接通道
	 * @param byteSize
	 *            需要读取的字节数量
	 * 
	 */
	public synchronized static ByteBuffer readBuffer(ByteBuffer buffer, SocketChannel socketChannel, int byteSize) {

		try {
			// 复原缓冲区的状态，将posit=0以及设置limit为需要接收数据长度,只读byteSize个字节，不然会去读SocketChannel中的其它的指令
			((Buffer) buffer).position(0);
			((Buffer) buffer).limit(byteSize);
			// 将buffer在此读出
			while (buffer.hasRemaining()) {
				if (socketChannel.read(buffer) == -1)
					throw new IOException("连接已关闭");
			}
		} catch (IOException e) {
			ReConnectionManager.reconnectToServer(socketChannel, null);
			e.printStackTrace();
		}
		// Position now equals the number of bytes read, so the caller flips before using them;
		// after a failure the buffer holds only what arrived first.
		return buffer;
	}

}
