/*
 * Runs a thread that loops forever, receiving datagrams on UdpClient.datagramSocket into one
 * 1024-byte array and passing each to readProcess. readProcess parses a JSON header from the first
 * 200 bytes, stores the sender's address under its u_id, and dispatches on the header's type. For
 * chat messages it sends an acknowledgement, drops a resend from the same sender, and passes the
 * body bytes from offset 200 on to MessageManager. For file fragments it appends each into a
 * per-hc 70K buffer and acknowledges it; on the last index it writes the buffer to a file and
 * hands MessageManager a message naming the path. Both acknowledgement builders modify the one
 * static hasReceiveJson.
 */
package IMClient.udp.core;

import IMClient.core.Client;
import IMClient.core.UserData;
import IMClient.util.DataUtil;

import com.ixdera.Util.FileUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.chatMessage.MessageManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收UDP数据报的线程，按消息类型分发处理
 */
public class UdpSelector extends Thread {
	// 回复UDP收到包结果的json
	private static JSONObject hasReceiveJson = new JSONObject();
	private Map<String, Integer> chatPicHashcode = new HashMap<String, Integer>();
	// 记录发送过来的图片数据
	private Map<Integer, ByteBuffer> chatPicBuffer = new HashMap<Integer, ByteBuffer>();
	// 记录每张图片hashcode对应的当前片段索引
	private Map<Integer, Integer> chatPicCurrentIndex = new HashMap<Integer, Integer>();
	private Map<Integer, String> chatPicTimes = new HashMap<Integer, String>();
	// 记录上次发过来的信息的信息码，判断同一条信息重发情况
	private Map<String, String> infoCodeMap = new HashMap<String, String>();
	private int picIndex = 0;
	static {
		// Seeds the shared reply object with this client's id and type when the class loads; both
		// reply builders set u_id again before each use.
		try {
			hasReceiveJson.put("u_id", UserData.user_id);
			hasReceiveJson.put("type", "udpResult");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		// One array backs the packet for every receive, so each datagram overwrites the last.
		// readProcess runs on this same thread, which keeps the data intact until it returns.
		byte[] byte1024 = new byte[1024];
		DatagramPacket datagramPacket = new DatagramPacket(byte1024, 0,
				1024);
		while (true) {
			try {
				// Blocks until a datagram arrives; an IOException is printed and the loop keeps
				// receiving.
				UdpClient.datagramSocket.receive(datagramPacket);
				InetSocketAddress inetSocketAddress = (InetSocketAddress) datagramPacket
						.getSocketAddress();
				// getData returns the whole backing array rather than just the received length, so
				// parsing depends only on the header's offsets and sizes.
				byte[] data = datagramPacket.getData();
				readProcess(data, inetSocketAddress);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void readProcess(byte[] data, InetSocketAddress inetSocketAddress) {
		JSONObject jsonObject = null;
		try {
			// Only bytes 0–199 are decoded as the header, using the platform default charset;
			// payload bytes always start at offset 200.
			String content = new String(data, 0, 200);
			jsonObject = new JSONObject(content);
			String u_id = jsonObject.getString("u_id");
			// Every valid packet refreshes this sender's address, so later sends to this u_id go
			// to wherever it last sent from.
			UdpClient.udpAddress.put(u_id, inetSocketAddress);
			LogUtil.logi("UDP " + inetSocketAddress + "  发来消息:" + jsonObject);
			String type = jsonObject.getString("type");
			LogUtil.loge("udpType:" + type);
			switch (type) {
			case "chatMessage":
				LogUtil.logi("udp 有聊天信息到来：" + jsonObject);
				// 获取信息码，判断是否是上一次发来的信息
				String infoCode = jsonObject.getString("infoCode");
				// hc is the sender's hash of its header, echoed back in the acknowledgement so the
				// sender can match it.
				int chatHashcode = jsonObject.getInt("hc");
				String lastInfoCode = infoCodeMap.get(u_id);
				// 同一条信息重复到达时不再处理
				if (lastInfoCode != null && lastInfoCode.equals(infoCode)) {
					LogUtil.logi("信息重复发送了，不处理:" + jsonObject);
					return;
				}
			
				JSONObject chatResponseJson = null;
				try {
					chatResponseJson =getChatResponseJson(chatHashcode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//先回传信息，之后处理信息
				UdpSendDataHelper.sendMessage(chatResponseJson.toString(),null,UdpClient.datagramSocket,inetSocketAddress);
				String msgSize = jsonObject.getString("s");
				// s is the body length in bytes; for example, s of "12" decodes bytes 200–211 as
				// the text.
				String msg = new String(data, 200, Integer.valueOf(msgSize));
				jsonObject.put("msg", msg);
				MessageManager.handle(jsonObject);
				infoCodeMap.put(u_id, infoCode);
				break;
			case "fileFragment":
				int identifier = jsonObject.getInt("hc"); // 哈希值和图片一一对应
				int index = jsonObject.getInt("index");
				int eachSize = jsonObject.getInt("eachSize");
				int count = jsonObject.getInt("count");
				String from = jsonObject.getString("u_id");

				// 对同一个文件可能重复收到片段进行处理
				ByteBuffer byteBuffer70k = chatPicBuffer.get(identifier);
				Integer lastIndex = chatPicCurrentIndex.get(identifier);
				// Only the most recent index per hc is remembered, so just a repeat of the latest
				// fragment is caught; it is acknowledged again, because the sender may have missed
				// the first acknowledgement.
				if (lastIndex != null && index == lastIndex) {
					//重复的片段只回复确认消息
					LogUtil.logi("重复的图片片段，发送反馈消息，不做其他处理");
					sendHasReceiveFragMsg(from, index, identifier,
							inetSocketAddress);
					return;
				}

				// 首个片段获取70K的缓冲区
				if (index == 0) {
					// Index 0 starts a fresh 70K buffer for this hc; later fragments are appended
					// at the buffer's position, so their order follows arrival order.
					byteBuffer70k = UdpByteBufferMananger
							.getByteBuffer70K();
					chatPicBuffer.put(identifier, byteBuffer70k);
				}
				// Copies eachSize payload bytes, ignoring any filler past that size in the
				// 824-byte data area.
				byteBuffer70k.put(data, 200, eachSize);
				// 记录该文件目前的currentIndex
				chatPicCurrentIndex.put(identifier, index);
				// 每个数据片段到来都回复确认
				sendHasReceiveFragMsg(from, index, identifier, inetSocketAddress);
				if (index == count - 1) {
					LogUtil.logi("接收图片完成，最后一个片段索引:" + index);
					// Flips the buffer to read mode, which writeToFileChannle requires.
					byteBuffer70k.flip();
					//写出文件
					String time = DataUtil.getCurrentTime("MM月dd日 HH时mm分ss秒");
					String outPath = PicturesCacheManager.getChatPicPath(from,time);
					writeToFileChannle(outPath, byteBuffer70k);

					// 组成一个json，交给MessageManager处理
					JSONObject msgJson = new JSONObject();
					msgJson.put("u_id", from);
					// The text carries the saved path between "---" markers rather than image
					// bytes.
					msgJson.put("msg", "---" + outPath + "---");
					msgJson.put("time", time);
					msgJson.put("to", UserData.user_id);
					MessageManager.handle(msgJson);
				}
				break;
			default:
				UdpInMsgMannager.handle(jsonObject,inetSocketAddress);
				break;
			}
		} catch (IOException e) {
			LogUtil.loge("udp 发生IO异常");
			e.printStackTrace();
		} catch (JSONException e) {
			LogUtil.loge("udp Json格式错误:" + jsonObject);
			e.printStackTrace();
		} catch (Exception e) {
			LogUtil.loge("udp 其他异常");
			e.printStackTrace();
		}
	}

	// 发送收到图片片段确认消息,参数:片段的来源，片段索引，对应图片哈希值
	private void sendHasReceiveFragMsg(String to, int index, int hashCode,
			InetSocketAddress inetSocketAddress) {
		ByteBuffer byteBuffer =null;
		try {
			// Mutates the shared static reply; keys set by earlier calls, such as to and index,
			// stay in it unless overwritten here.
			hasReceiveJson.put("result", "fileTransfer");
			hasReceiveJson.put("u_id", UserData.user_id);
			hasReceiveJson.put("to", to);
			hasReceiveJson.put("hc", hashCode);
			hasReceiveJson.put("index", index);
			//直接包装在buffer中
			byteBuffer = UdpByteBufferMananger
					.getByteBufferOneK();
			byteBuffer.put(hasReceiveJson.toString().getBytes(
					Client.charsetName));
			// Passes the full backing array, not just the written bytes.
			UdpSendDataHelper.sendByte(byteBuffer.array(),UdpClient.datagramSocket,inetSocketAddress);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		finally{
			UdpByteBufferMananger.releaseByteBufferOneK(byteBuffer);
		}
	}

	/**
	 * Returns the shared object itself, so the caller must serialize it before another reply
	 * changes it.
	 */
	private static JSONObject getChatResponseJson(int identifier) throws JSONException{
		hasReceiveJson.put("result", "chatMsg");
		hasReceiveJson.put("u_id", UserData.user_id);
		hasReceiveJson.put("hc", identifier);
		return hasReceiveJson;
	}


	/**
	 * 写ByteBuffer的数据到指定路径文件中
	 * 
	 * @param fileSavePath
	 * @param byteBuffer
	 *            写出的Buffer需要切换为读模式
	 */
	public static void writeToFileChannle(String fileSavePath,
			ByteBuffer byteBuffer) {
		try {
			// Removes any existing file so no old bytes remain past the new content.
			FileUtil.deleteFile(fileSavePath);
			RandomAccessFile file = new RandomAccessFile(fileSavePath, "rw");
			FileChannel outChannel = file.getChannel();
			int total = 0;
			// write may store only part of the buffer, so it loops until nothing remains; total
			// sums the bytes written.
			while(byteBuffer.hasRemaining()){
				total +=outChannel.write(byteBuffer);
			}
			// force(true) flushes both file content and metadata to the device before closing.
			outChannel.force(true);
			file.close();
			outChannel.close();
			LogUtil.logi("写出到文件的总字节数:"+total);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// The buffer goes back to the pool even when writing fails, so callers must not use it
			// after this call.
			UdpByteBufferMananger.releaseByteBuffer70K(byteBuffer);
		}
	
	}
}
