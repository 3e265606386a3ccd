/*
 * Sends UDP datagrams whose first 200 bytes hold a JSON header, with the payload after them.
 * sendMessage and sendByte queue byte arrays with UdpOutBufferThread, which is submitted to
 * Client.threadPool when the class loads. sendChatMessage, sendFile and sendMessageToServer
 * instead send straight away through one shared DatagramPacket. Chat messages and file fragments
 * are sent, then the thread waits up to 2 s on the header or file object and checks msgSignal or
 * sendFileIndex for a result. It resends once, and after a second miss marks the peer offline,
 * clears its UDP address and falls back to ChatManager. The public senders are static
 * synchronized, so one send blocks the others, including during those waits.
 */
package IMClient.udp.core;

import IMClient.core.ByteBufferManager;
import IMClient.core.Client;
import IMClient.core.UserData;
import IMClient.exception.IntructionTooLongException;
import IMClient.fileTransfer.FileTransferHelper;
import IMClient.managers.ChatManager;
import IMClient.udp.msgQueue.UdpOutBufferThread;

import com.ixdera.Util.LogUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UDP发送数据的辅助类：发送处理结果、聊天文字信息和图片信息。
 * 每个UDP包前200字节为json格式的头信息，数据内容跟在200字节后。
 */
public class UdpSendDataHelper {
	// 反复使用的发送包
	private static DatagramPacket datagramPacket = null;
	// 发送中的图片文件对应的片段索引
	protected static Map<RandomAccessFile, Integer> sendFileIndex = new HashMap<RandomAccessFile, Integer>();
	// 图片文件标识对应的图片文件
	protected static Map<Integer, RandomAccessFile> randomAccessFileMap = new HashMap<Integer, RandomAccessFile>();
	// 聊天信息hashcode对应的指令json
	protected static Map<Integer, JSONObject> msgMap = new HashMap<Integer, JSONObject>();
	// 聊天信息hashcode对应的反馈结果
	protected static Map<Integer, Boolean> msgSignal = new HashMap<Integer, Boolean>();
	//udp单线程发送消息队列
	private static UdpOutBufferThread outBufferThread = new UdpOutBufferThread();
	static {
		// Starts the queued-send thread once, on first use of this class.
		Client.threadPool.submit(outBufferThread);
		// 准备用来反复使用的包
		byte[] data = new byte[1024];
		// The packet is reused by the direct senders; setData replaces its array on each send.
		datagramPacket = new DatagramPacket(data, 0, 1024);
	}
	
	/**
	 * 将json指令和内容组包后交给UdpOutBufferThread发送
	 * @param instruction
	 *            json指令，直接发
	 * @param content
	 *            数据内容，可为null
	 * @param srcSocket
	 * @param toAddress
	 */
	public static synchronized void sendMessage(String instruction,
			String content, DatagramSocket srcSocket, InetSocketAddress toAddress) {
		// 仅仅为了存储合并数据，使用byte[]才进行转换
		ByteBuffer byteBuffer = UdpByteBufferMananger.getByteBufferOneK();
		try {
			// The instruction must fit in 200 bytes, because the content is written from position
			// 200 and would overwrite any header bytes past that point.
			byteBuffer.put(instruction.getBytes(Client.charsetName));
			// 数据内容放在第200字节之后
			byteBuffer.position(200);
			if (content != null) {
				byteBuffer.put(content.getBytes(Client.charsetName));
			}
			// Queues the whole 1K backing array, so the datagram carries the header, the content
			// and any bytes in between.
			UdpOutBufferThread.put(byteBuffer.array(),srcSocket,toAddress);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}finally{
			UdpByteBufferMananger.releaseByteBufferOneK(byteBuffer);
		}
	}
	

	/**
	 * 发送聊天信息，两次UDP发送都没有收到反馈后改走TCP发送
	 */
	public synchronized static void sendChatMessage(String to, String msg,
			String time) {
		ByteBuffer byteBuffer = UdpByteBufferMananger.getByteBufferOneK();
		// The address may be null if an earlier fallback cleared this peer.
		InetSocketAddress inetSocketAddress = UdpClient.udpAddress.get(to);
		try {
			JSONObject instruction = getSendSingleChatMsg(to, msg, time,
					getInfoCode(time));
			// The hash is taken before hc is added, so hc is the hash of the header without
			// itself. The receiver echoes it back, and the hash keys both msgMap and msgSignal.
			int hashCode = instruction.hashCode();
			instruction.put("hc", hashCode);
			LogUtil.logi("UDP向" + inetSocketAddress + "发送数据:" + instruction
					+ " msg:" + msg);
			byteBuffer.put(instruction.toString().getBytes(Client.charsetName));
			byteBuffer.position(200);
			// A body over 1024 − 200 = 824 bytes overflows the buffer and goes to the
			// BufferOverflowException handler, which sends the message over TCP.
			byteBuffer.put(msg.getBytes(Client.charsetName));
			msgMap.put(hashCode, instruction);
			datagramPacket.setData(byteBuffer.array());
			datagramPacket.setSocketAddress(inetSocketAddress);
			UdpClient.datagramSocket.send(datagramPacket);
			// 对应的收到处理结果唤醒instruction并做相应处理
			synchronized (instruction) {
				try {
					// Ends on notify or after 2 s; either way success means only that msgSignal
					// has an entry for this hash.
					instruction.wait(2000);
					Boolean result = msgSignal.get(hashCode);
					if (result != null) {
						LogUtil.logi("UDP发送消息成功");
						return;
					}
					// 第二次发送，还是直接在udpSocket中发
					LogUtil.logi("UDP发送第一次发送消息消息失败，再次从UDP发送消息");
					UdpClient.datagramSocket.send(datagramPacket);
		
					// Re-entering the same monitor is allowed, so this nested block just repeats
					// the wait.
					synchronized (instruction) {
						instruction.wait(2000);
						Boolean result2 = msgSignal.get(hashCode);
						if (result2 != null) {
							LogUtil.logi("UDP第二次发送消息成功");
						} else {
							// 第二次发送失败后，走TCP通道传
							LogUtil.logi("UDP发送第二次发送消息消息失败，从TCP转发");
							// Marks the peer offline and clears its address, so later UDP sends to
							// it find no address.
							UdpClient.online.put(to, false);
							UdpClient.udpAddress.put(to, null);
							ChatManager.sendMessage(to, msg, time);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}catch(BufferOverflowException e){
			// 超出一个UDP包的信息从TCP转发
			try {
				ChatManager.sendMessageByTcp(to, msg, time);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}catch(JSONException|IOException e){
			e.printStackTrace();
		}finally{
			UdpByteBufferMananger.releaseByteBufferOneK(byteBuffer);
		}
	}

	// 取时间字符串的后半段作为信息码，用来判断是否是同一条信息
	private static String getInfoCode(String time) {
		// Takes the second half of the time string; for example, a 10-character time yields its
		// last 5 characters.
		return time.substring(time.length() / 2, time.length());
	}

	/**
	 * 发送图片消息到对端
	 * 
	 * @param path
	 *            文件路径
	 */
	public synchronized static void sendFile(String to, String time, String path) {
		InetSocketAddress inetSocketAddress = UdpClient.udpAddress.get(to);
		LogUtil.logi("发送图片");
		ByteBuffer fileBuffer = ByteBufferManager.getByteBuffer2M();
		ByteBuffer tempBuffer1024 = UdpByteBufferMananger.getByteBufferOneK();
		try {
			RandomAccessFile randomAccessFile = new RandomAccessFile(path, "r");
			FileChannel fileChannel = randomAccessFile.getChannel();
			int fileSize = (int) randomAccessFile.length();
			// 824 is 1024 minus the 200-byte header; for example, 2000 bytes give count 3, with
			// fragments of 824, 824 and 352. A size that is an exact multiple of 824 ends with a
			// fragment of size 0.
			int count = fileSize / 824 + 1;
			// The file object's hash is used as hc for every fragment; the receiver keys its
			// reassembly buffer by this value.
			int identifier = randomAccessFile.hashCode();
			randomAccessFileMap.put(identifier, randomAccessFile);
			fileBuffer = FileTransferHelper.getReadFileByteBuffers(fileBuffer,
					fileChannel);
			// 利用数组一次性读取文件数据
			byte[] fileBuffers = fileBuffer.array();
			int instructionSize = 200;
			int orginEachSize = 1024 - instructionSize;
			byte[] bytes824 = new byte[orginEachSize];
			int pointer = 0;
			for (int i = 0; i < count; i++) {
				int currentIndex = i;
				int eachSize = orginEachSize;
				if (i == count - 1) {
					// The last fragment carries whatever remains after count − 1 full fragments.
					eachSize = fileSize - (count - 1) * bytes824.length;
				}
				JSONObject tempJson = getEachJson(identifier, eachSize, i,
						count);
				LogUtil.logi("发送文件的第 " + i + " 块,json信息为:" + tempJson);
				System.arraycopy(fileBuffers, pointer, bytes824, 0, eachSize);
				tempBuffer1024.clear();
				tempBuffer1024.put(tempJson.toString()
						.getBytes(Client.charsetName));
				tempBuffer1024.position(200);
				// Puts all 824 bytes, so a short last fragment carries leftover bytes from the
				// previous one past eachSize, which the receiver does not read.
				tempBuffer1024.put(bytes824);
				datagramPacket.setData(tempBuffer1024.array());
				datagramPacket.setSocketAddress(inetSocketAddress);
				UdpClient.datagramSocket.send(datagramPacket);
				synchronized (randomAccessFile) {
					try {
							randomAccessFile.wait(2000);
							Integer index = sendFileIndex.get(randomAccessFile);
							// Resends when sendFileIndex has no entry for this file or still holds
							// the current index; any other value counts as acknowledged.
							if (index == null || index == currentIndex) {
							LogUtil.loge("发送第"+i+"条图片数据第一次失败，再次从UDP发送");
							UdpClient.datagramSocket.send(datagramPacket);
							synchronized (randomAccessFile) {
								randomAccessFile.wait(2000);
								index = sendFileIndex.get(randomAccessFile);
								if (index == null || index == currentIndex) {
									LogUtil.loge("发送第"+i+"条图片数据第二次失败，从TCP转发");
									UdpClient.online.put(to, false);
									// 发送失败置UDP对端地址为null
									UdpClient.udpAddress.put(to, null);
									// 通过现有TCP通道再次发送图片消息
									ChatManager.sendPicMessage(to, time, path);
									return;
								}
							}
							
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Moves on only after the fragment is acknowledged, so fragments go out strictly
				// one at a time.
				pointer += eachSize;
				if (i == count - 1) {
					LogUtil.logi("所有图片片段发送完毕,最后一块索引:" + i);
				}
			}
			// 关流
			randomAccessFile.close();
			fileChannel.close();
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		} finally {
			// Both pooled buffers are released even when sending ends early or fails.
			ByteBufferManager.releaseByteBuffer2M(fileBuffer);
			UdpByteBufferMananger.releaseByteBufferOneK(tempBuffer1024);
		}
	}
	

	// eachSize为文件包的大小,count为文件包数量
	private static JSONObject getEachJson(int hashcode, int eachSize,
			int index, int count) throws JSONException, IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", "fileFragment");
		jsonObject.put("u_id", UserData.user_id);
		jsonObject.put("hc", hashcode);
		jsonObject.put("index", index);
		jsonObject.put("count", count);
		jsonObject.put("eachSize", eachSize);
		// Rejects a header larger than 200 bytes, since the payload starts at offset 200.
		if (jsonObject.toString().getBytes(Client.charsetName).length > 200) {
			throw new IntructionTooLongException("发送的UDP消息过长");
		}
		return jsonObject;
	}

	// 组装聊天信息的头部json，头部不超过200字节
	private static JSONObject getSendSingleChatMsg(String to, String msg,
			String time, String infoCode) throws JSONException,
			IntructionTooLongException, UnsupportedEncodingException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", "chatMessage");
		jsonObject.put("u_id", UserData.user_id);
		jsonObject.put("to", to);
		// s is the body length in Client.charsetName bytes, which the receiver uses to know how
		// many bytes to read from offset 200.
		jsonObject.put("s", String.valueOf(msg.getBytes(Client.charsetName).length));
		jsonObject.put("time", time);
		jsonObject.put("infoCode", infoCode);
		if (jsonObject.toString().getBytes(Client.charsetName).length > 200) {
			throw new IntructionTooLongException("发送给客户端的消息大于200个字节");
		}
		return jsonObject;
	}

	/**
	 * 
	 * @param datagramSocket
	 *            表明数据从哪个socket发出
	 * @param inetSocketAddress
	 * 			该地址为发送目标地址
	 */
	public static synchronized void sendByte(byte[] bytes, DatagramSocket datagramSocket,
			InetSocketAddress inetSocketAddress) {
		// Only queues the bytes; the socket send happens on UdpOutBufferThread.
		UdpOutBufferThread.put(bytes, datagramSocket,
				inetSocketAddress);
	}

	/**
	 * 向服务器发送信息，缓冲区大小为128个字节
	 * @param datagramSocket
	 * @param content
	 */
	public static synchronized void sendMessageToServer(
			DatagramSocket datagramSocket, String content) {
		ByteBuffer byteBuffer128 = UdpByteBufferMananger
					.getByteBuffer128byte();
		try {
			LogUtil.logi("UDP向服务器发送数据:" + content);
			byte[] bytes = content.getBytes(Client.charsetName);
			// Server messages are limited to 128 bytes instead of using the 200-byte header
			// layout.
			if (bytes.length > 128) {
				throw new IntructionTooLongException("发送给服务器的信息大于128个字节");
			}
			byteBuffer128.put(bytes);
			byteBuffer128.position(0);
			byteBuffer128.limit(128);
			// setData uses the whole backing array, so the datagram length is that array's length
			// rather than the content's.
			datagramPacket.setData(byteBuffer128.array());
			datagramPacket.setSocketAddress(UdpClient.serverUdpAddress);
			datagramSocket.send(datagramPacket);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			UdpByteBufferMananger.releaseByteBuffer128byte(byteBuffer128);
		}
	}

}
