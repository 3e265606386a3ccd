/*
 * Runs a thread that loops on the client selector, reads one JSON message from each readable
 * channel and routes it by its "type" field. Replies of type "response", "getOfflineMsg" and
 * "getPrimaryInfo" are matched through their "hc" value to a Handler in the shared handlers map,
 * which is called once and then removed. A "udpResponse" reply is stored in udpResponses and wakes
 * any thread waiting on that handler's monitor. Other types go to file, chat-picture or default
 * TCP handling.
 */
package IMClient.core;

import IMClient.MsgDispatcher.TcpHandler;
import IMClient.UserHandler.Handler;
import IMClient.fileTransfer.FileTransferHelper;
import IMClient.managers.ChatManager;
import IMClient.managers.FileManager;
import IMClient.util.SocketChannelHelper;

import com.ixdera.Util.LogUtil;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgSelector extends Thread {
	
	/**
	 * Keyed by the "hc" value a reply carries; invokeMethod removes an entry after calling it,
	 * while notifyUdp leaves it in place.
	 */
	public static ConcurrentHashMap<Integer, Handler> handlers = new ConcurrentHashMap<Integer, Handler>();
	/**
	 * Filled by notifyUdp before notifyAll, so a thread waiting on the same handler finds the
	 * reply when it wakes; nothing here removes entries.
	 */
	public static ConcurrentHashMap<Integer, JSONObject> udpResponses = new ConcurrentHashMap<Integer, JSONObject>();
	
	/**
	 * Counts consecutive empty selects and is reset by any non-empty one; the check runs before
	 * the increment, so the loop ends on the 102nd empty select in a row.
	 */
	static int total = 0;
	
	@Override
	public void run() {
		LogUtil.logi("消息监听线程开启");
		while (true) {
			try {
				if (Client.selector.select() > 0) {
					total = 0;

					// 获取到达消息通道的 key 事件
					Set<SelectionKey> selectedKeys = Client.selector.selectedKeys();
					Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
					// 清除,防止重复读取消息
					while (keyIterator.hasNext()) {
						SelectionKey key = keyIterator.next();
						keyIterator.remove();
						// Only read readiness is acted on; a key ready for anything else is still
						// dropped from the selected set.
						if (key.isReadable())
						{
							LogUtil.logi("可读...");
							readProcess(key);
						}
					}
				} else {
					// 空轮询次数过多时结束线程
					if(total > 100){
						break;
					}
					LogUtil.logi("selector 's len is less then zero...");
					total++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private void invokeMethod(int hashCode,JSONObject responseObj,SocketChannel socketChannel){
		Handler handler = handlers.get(hashCode);
		handler.handle(responseObj,socketChannel);
		//删除handler
		handlers.remove(hashCode);
	}
	
	
	private void notifyUdp(int hashCode,JSONObject responseObj){
		Handler handler = handlers.get(hashCode);
		if(handler != null){
			// Storing the reply and notifying under the handler's own lock lets a thread that
			// waits on that handler see the reply when it wakes.
			synchronized(handler){
				udpResponses.put(hashCode,responseObj);
				handler.notifyAll();
			}
		}
	}
	
	/*
	 * 处理读取到的信息事件处理
	 * */
	public void readProcess(SelectionKey key) throws JSONException, IOException {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		

		String jsonStr = SocketChannelHelper.readContent(socketChannel);
	
		// The sentinel "close" marks a closed connection, and nothing more is parsed for this
		// event.
		if(jsonStr.equals("close")){
			LogUtil.logi("该连接已经被关闭...");
			return;
		}
		
		LogUtil.logi("-----:" + jsonStr);

		JSONObject jsonObject = new JSONObject(jsonStr);

		// If "type" is missing, it stays empty and the message falls through to the default
		// branch.
		String type = "";
		try {
			type = jsonObject.getString("type");
		} catch (JSONException e) {
			LogUtil.logi("jsonObject:" + jsonObject);
			e.printStackTrace();
			
		}
		

		LogUtil.loge("type:" + type);
		LogUtil.logi("content:" + jsonObject);

		JSONObject responseObj = null;
		int hashCode;
		switch (type) {
		case "response":
			hashCode = jsonObject.getInt("hc");
			invokeMethod(hashCode,jsonObject,socketChannel);
			break;
		case "getOfflineMsg":
			responseObj = getOfflineProcess(jsonObject);
			hashCode = jsonObject.getInt("hc");
			invokeMethod(hashCode,responseObj,socketChannel);
			break;
		case "fileTransfer":
			FileManager.fileTransferProcess(jsonObject,socketChannel);
			break;
		case "udpResponse":
			int udpHashCode = jsonObject.getInt("hc");
			notifyUdp(udpHashCode,jsonObject);
			break;
		case "sendChatPic":
			ChatManager.receivePicMessage(socketChannel,jsonObject);
			break;
		case "getPrimaryInfo":
			// PrimaryInfoProcess returns the object it receives, so the handler gets the same data
			// whichever variable is passed.
			responseObj = PrimaryInfoProcess(jsonObject);
			hashCode = jsonObject.getInt("hc");
			invokeMethod(hashCode,jsonObject,socketChannel);
			break;
		default:
			TcpHandler.handle(jsonObject);
			break;
		}

	}

	
	/**
	 * Caches each user object listed in "user_ids", taken from the key of the same name; ids
	 * already cached keep their old value. For example, with ids ["a","b"] and "a" already cached,
	 * only "b" is stored.
	 */
	private JSONObject PrimaryInfoProcess(JSONObject jsonObject) throws JSONException, IOException {
		
		LogUtil.logi("有用户基本消息来了:"+jsonObject.toString());
		JSONArray user_ids = jsonObject.getJSONArray("user_ids");
		for (int i = 0; i < user_ids.length(); i++) {
			String user_id = user_ids.getString(i);
			if(UsersInformation.user_infos.get(user_id) == null){
				JSONObject userInfo = jsonObject.getJSONObject(user_id);
				UsersInformation.user_infos.put(user_id, userInfo);
			}
		}
	
		return jsonObject;
	}


	/*离线消息处理*/
	private JSONObject getOfflineProcess(JSONObject jsonObject){
		// The 2M buffer is handed back in finally; readBuffer may return a different buffer, so
		// the variable is reassigned and the last one is released.
		ByteBuffer byteBuffer = ByteBufferManager.getByteBuffer2M();
		JSONObject resultJson = null;
		try {
			LogUtil.logi("离校消息说明的json:" + jsonObject);

			resultJson = new JSONObject();
			LogUtil.logi("接收离线消息");
			String hasPic = jsonObject.getString("hasPic");
			boolean hasPicFiles = false;
			JSONArray fileNames = null;
			JSONArray fileSizes = null;
			// "hasPic" is compared as the string "true", not read as a boolean.
			if (hasPic.equals("true")) {
				fileNames = jsonObject.getJSONArray("fileName");
				fileSizes = jsonObject.getJSONArray("fileSizes");
				hasPicFiles = true;
			}
			JSONArray offlineMsg = jsonObject.getJSONArray("offline");
			LogUtil.logi("离线消息:"+ offlineMsg);
			
			resultJson.put("offline", offlineMsg);
			
			if(hasPicFiles){
				//先读,再写入
				//1 读
				
				for(int i = 0 ; i < fileNames.length() ; i++){
					String fileName = fileNames.getString(i);
					// Names are split on "_" into user id, insert index and time; "u1_3_t9" gives
					// user u1, index 3, time t9.
					String[] strings = fileName.split("_");
					
					String user_id = strings[0];
					String time = strings[2];
					
					//从通道中读取图片数据并写入文件
					byteBuffer = SocketChannelHelper.readBuffer(byteBuffer, Client.socketChannel, Integer.valueOf(fileSizes.getString(i)));
					byteBuffer.flip();
					
					if (!isPathSegment(user_id) || !isPathSegment(time)) {
						LogUtil.logi("图片文件名无效:" + fileName);
						continue;
					}
					
					String chatPicPath = PicturesCacheManager.getChatPicPath(user_id,time);
					FileTransferHelper.writeToFileChannel(chatPicPath,byteBuffer);
					
				}
				
				// The second pass skips the same names as the first, so no placeholder points at a
				// file that was not written.
				for(int i = 0 ; i < fileNames.length(); i++){ 
					
					String fileName = fileNames.getString(i);
					String[] strings = fileName.split("_");
					
					String user_id = strings[0];
					String index = strings[1];
					String time = strings[2];
					
					if (!isPathSegment(user_id) || !isPathSegment(time)) {
						continue;
					}
					
					JSONObject tempJson = new JSONObject();
					tempJson.put("u_id", user_id);
					tempJson.put("msg", "---"+PicturesCacheManager.getChatPicPath(user_id, time)+"---");
					tempJson.put("time", time);
					
					LogUtil.logi("一条离线聊天图片记:"+tempJson);
					
					// Each insert rebuilds the array, so a later index counts the placeholders
					// already inserted.
					offlineMsg = insertToOfflineMsg(tempJson,offlineMsg,index);
				}
			}
			
			resultJson.put("result", offlineMsg);
			LogUtil.logi("经过处理后的离线消息:" + offlineMsg);
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		} finally{
			// 此时该释放容器了(2M)
			ByteBufferManager.releaseByteBuffer2M(byteBuffer);
		}
		return resultJson;
	}
	

	/**
	 * Rejects any part that would change the directory of the cache path.
	 */
	private static boolean isPathSegment(String name) {
		return !name.contains("/") && !name.contains("\\")
				&& !name.equals(".") && !name.equals("..");
	}

	/**
	 * @param tempJson 「一条」聊天图片记录
	 * @param jsonArray 「全部」离线信息记录 
	 * @param index 插入位置
	 */
	private JSONArray insertToOfflineMsg(JSONObject tempJson,
			JSONArray jsonArray,String index) throws JSONException {
		
		// Copies the first index entries, then tempJson, then the rest; [A,B,C] with index "1"
		// gives [A,T,B,C]. An empty array always gives [T], whatever the index.
		JSONArray result = new JSONArray();
		if (jsonArray.length() == 0) {
			result.put(tempJson);
		} else {
			
			int insertIndex = Integer.valueOf(index);
			
			for (int i = 0; i < insertIndex; i++) {
				result.put(jsonArray.getJSONObject(i));
			}
			
			result.put(tempJson);
			
			LogUtil.logi("jsonArray:"+jsonArray);
			for (int i = insertIndex; i < jsonArray.length(); i++) {
				LogUtil.logi("result.put(jsonArray.getJSONObject(i):"+jsonArray.getJSONObject(i));
				result.put(jsonArray.getJSONObject(i));
			}
		}
		
		return result;
	}
	
}
