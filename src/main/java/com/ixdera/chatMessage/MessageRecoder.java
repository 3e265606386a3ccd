/*
 * Keeps chat history on disk as one file per chat partner, each message stored as a fixed
 * 1024-byte record. The run loop drains WriteMessageQueue and appends each message to its
 * partner's file. read fetches a range of records by index. readMessages pages backward from the
 * end of the file and remembers its position per partner in static maps, so successive calls
 * return older and older batches.
 */
package com.ixdera.chatMessage;

import IMClient.core.Client;
import IMClient.core.UserData;

import com.ixdera.Util.LogUtil;
import com.ixdera.application.AppManager;
import com.ixdera.application.ClientByteBufferManager;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageRecoder extends Thread {

	private static String cachePath;	//主路径，路径/msg/
	private static String suffix = "_msg";
	/**
	 * Per chat id, the record index where the next backward page ends; records before it have not
	 * been returned yet.
	 */
	private static Map<String,Integer> pointers = new HashMap<String, Integer>();//文件指标,用于读取消息时的指向指针
	/**
	 * A chat id with no entry here is on its first readMessages call, so its pointer is derived
	 * from the file length instead of taken from pointers.
	 */
	private static Map<String,Boolean> firstLoadMsg = new HashMap<String, Boolean>();//判断是否为第一次加载
	public static int readedMessages = 3;
	
	//每条消息最多写入1KB,粗略按照1K写，实际不一定，计算方式还不准
	//在接收线程中有实现存入队列中的写入工作  WriteMessageQueue
	public void run(){
		cachePath = AppManager.cacheDir+File.separator+"msg"+File.separator;
		boolean ret = initFile(cachePath);
		LogUtil.logi("初始化写出聊天记录文件路径:"+cachePath+"    成功与否:"+ret);
		// Blocks on WriteMessageQueue; an exception while handling one message is printed and the
		// loop moves on to the next.
		while(true){
			JSONObject jsonObject = WriteMessageQueue.takeFromMsgQueue();
			try {
				String chat_id;
				// Files are keyed by the other party: an outgoing message (u_id equals the own id)
				// goes under "to", an incoming one under u_id.
				if(jsonObject.getString("u_id").equals(UserData.user_id)){
					chat_id = jsonObject.getString("to");
				}else{
					chat_id = jsonObject.getString("u_id");
				}
				if(!isFileNameComponent(chat_id)){
					LogUtil.logi("聊天对象id无效,不写出消息:"+chat_id);
					continue;
				}
				String path = PicturesCacheManager.getChatMsgPath(chat_id);
				writeToFile(jsonObject.toString(),path);
				LogUtil.logi("写出消息到文件:"+jsonObject.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean initFile(String path){
		File file = new File(path);		
		// Returns true if the directory exists, otherwise whether mkdirs created it.
		return file.exists()?true:file.mkdirs();
	}
	
	private static boolean isFileNameComponent(String name){
		// Accepts only a non-empty single name with no directory part; for example "a/b" yields
		// getName "b", which differs, so it is rejected, as are "." and "..".
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}
	
	
	private void writeToFile(String content,String path) throws Exception{
		// Every message fills exactly one 1024-byte record, so record i starts at byte i*1024,
		// which read and readMessages depend on.
		RandomAccessFile randomAccessFile = new RandomAccessFile(path, "rw");
		FileChannel fileChannel = randomAccessFile.getChannel();
		ByteBuffer byteBuffer = ClientByteBufferManager.getByteBufferOneK();
		byteBuffer.put(content.getBytes(Client.charsetName));
		// Position 0 and limit 1024 make the whole buffer be written, including bytes past the
		// content, keeping each record the same length.
		byteBuffer.position(0);
		byteBuffer.limit(1024);			
		// The RandomAccessFile and its channel share one position, so seeking to the current size
		// makes the write append after the last record.
		randomAccessFile.seek(fileChannel.size());
		while(byteBuffer.hasRemaining()){
			LogUtil.logi("正在写出文件");
			fileChannel.write(byteBuffer);
		}
		ClientByteBufferManager.releaseByteBufferOneK(byteBuffer);
		randomAccessFile.close();
		fileChannel.close();
	}
	
	//读取对应Id用户的历史消息 从start条开始 到end条结束  包含 start条和end条
	public JSONArray read(String user_id,int start,int end) throws Exception{
		JSONArray result = new JSONArray();
		int oneK = 1024;
		RandomAccessFile randomAccessFile = new RandomAccessFile(PicturesCacheManager.getChatMsgPath(user_id), "r");
		// start and end are record indexes; for example start=2, end=4 seeks to byte 2048 and
		// reads 3 records in file order.
		int startPosition = start * oneK;
		randomAccessFile.seek(startPosition);				//此时指针指向需要读取的开始处
		int bufferSize = end-start+1;
		randomAccessFile.seek(startPosition);				//设置指针指向需要读取的开始处
		FileChannel fileChannel = randomAccessFile.getChannel();
		List<ByteBuffer> byteBuffers = new ArrayList<ByteBuffer>();
		for(int i=0;i<bufferSize;i++){
			byteBuffers.add(ClientByteBufferManager.getByteBufferOneK());
		}
		for(int i=0;i<bufferSize;i++){
			ByteBuffer byteBuffer = byteBuffers.get(i);	
			while(byteBuffer.hasRemaining()){
				fileChannel.read(byteBuffer);
			}
			// The full 1K array, not just the written content, is handed to the JSON parser.
			String json = new String(byteBuffer.array());
			JSONObject jsonObject = new JSONObject(json);
			result.put(jsonObject);
		}
		return result;
	}
	
	
	
	//读取对用Id用户历史消息,会记录当前的指针,供下次读取记录读取
	public static JSONArray readMessages(String user_id,int eachReadCount) throws Exception {
		// Returns up to eachReadCount records ending at the saved pointer, oldest first, and
		// returns null once the pointer has reached 0.
		JSONArray result = new JSONArray();
		int oneK = 1024;
		Boolean first = firstLoadMsg.get(user_id);
		RandomAccessFile randomAccessFile = new RandomAccessFile(PicturesCacheManager.getChatMsgPath(user_id), "r");
		FileChannel fileChannel = randomAccessFile.getChannel();		
		Integer pointer = 0;					//指向消息文件的尾部
		int bufferSize = 0 ;				//读取缓冲区的大小
		// Record count from file length; for example a 51200-byte file holds 50 messages.
		int msgCount = (int)randomAccessFile.length()/oneK;	//消息数量
		if(first==null){				//如果是第一次加载
			List<JSONObject> user_chat_msg = UsersInformation.user_chat_msg.get(user_id);
			if(user_chat_msg==null){
				pointer = msgCount;
			}else{
				// Messages already in the in-memory list are treated as the file's last records
				// and skipped; for example, 50 records with 10 loaded gives pointer 40.
				pointer = msgCount - user_chat_msg.size();
			}			
			firstLoadMsg.put(user_id, false);
		}else{
			pointer = pointers.get(user_id);
		}
		LogUtil.logi("pointer:"+pointer);
		if(pointer==0){
			LogUtil.logi("聊天记录已经全部读取...");
			result = null;
			randomAccessFile.close();
		}else {
			
			// Trace with pointer 40 and eachReadCount 15: it reads records 25–39 and leaves
			// pointer at 25, then 10–24 leaving 10. The next call takes this branch, reads 0–9 and
			// sets pointer to 0, so the call after that returns null.
			if(pointer-eachReadCount<=0){
				LogUtil.logi("point - eachReadCount <= 0");
				bufferSize = pointer;
				pointer = 0;
				randomAccessFile.seek(0);	//设置指针指向需要读取的开始处
			}else if (pointer-eachReadCount>0) {
				LogUtil.logi("point - eachReadCount > 0");
				bufferSize = eachReadCount;
				int seekPosition = (pointer-eachReadCount)*oneK;
				randomAccessFile.seek(seekPosition);
				pointer = pointer-eachReadCount;
			}
			LogUtil.logi("可以读取 "+bufferSize+" 条聊天记录");
			List<ByteBuffer> byteBuffers = new ArrayList<ByteBuffer>();
			for(int i=0;i<bufferSize;i++){
				byteBuffers.add(ClientByteBufferManager.getByteBufferOneK());
			}
			for(int i=0;i<bufferSize;i++){
				ByteBuffer byteBuffer = byteBuffers.get(i);	
				while(byteBuffer.hasRemaining()){
					fileChannel.read(byteBuffer);
				}
				String json = new String(byteBuffer.array());
				LogUtil.logi("json:"+json);
				JSONObject jsonObject = new JSONObject(json);
				result.put(jsonObject);	
				
			}
			// Saved so the next call continues below this batch.
			pointers.put(user_id, pointer);
			for(int i=0;i<bufferSize;i++){
				ClientByteBufferManager.releaseByteBufferOneK(byteBuffers.get(i));				
			}
			randomAccessFile.close();
			fileChannel.close();
		}
		return result;
	}
}
