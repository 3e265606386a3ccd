/*
 * File copy, delete, read and write helpers. Copy, read and string write all move data through one
 * pooled ByteBuffer taken from ByteBufferManager and returned in a finally block, so each whole
 * file must fit in that buffer. I/O errors are printed and swallowed rather than thrown. Callers
 * cannot tell failure from success except through copyFile's listener, which is called only after
 * a finished copy.
 */
package com.ixdera.Util;

import IMClient.UserHandler.Handler;
import IMClient.core.ByteBufferManager;
import IMClient.core.Client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtil {
	
	public static  void copyFile(File from,File to,Handler listen) {
		ByteBuffer buffer = ByteBufferManager.getByteBuffer2M();
		try {
			//保证目标文件覆盖原有
			FileUtil.deleteFile(to.getPath());
			RandomAccessFile fromRandom = new RandomAccessFile(from, "r");
			FileChannel fromChannel = fromRandom.getChannel();
			RandomAccessFile toRandom = new RandomAccessFile(to, "rw");
			FileChannel toChannel = toRandom.getChannel();
			int size = (int)fromChannel.size();
			// The whole source is read in one pass by setting limit to the file size. This throws
			// IllegalArgumentException if the size exceeds the buffer's capacity.
			buffer.limit((int) fromChannel.size());
			while (buffer.hasRemaining()) {
				fromChannel.read(buffer);
			}
			// flip sets limit to the bytes read and position to 0, so the same bytes are written
			// out.
			buffer.flip();
			while (buffer.hasRemaining()) {
				toChannel.write(buffer);
			}
			fromRandom.close();
			toRandom.close();
			toChannel.close();
			fromChannel.close();
			if (listen != null) {
				listen.handle(null, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			ByteBufferManager.releaseByteBuffer2M(buffer);
		}
	}
	
	/**
	 * 删除文件
	 * @param path
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			// The result of delete is ignored, and a missing file is a no-op.
			file.delete();
		}
	}
	
	/**
	 * 读文件，返回String
	 * @param path
	 * @return
	 */
	public static String readFile(String path) {
		ByteBuffer buffer = ByteBufferManager.getByteBuffer2M();
		int size = 0;
		String content = null;
		RandomAccessFile from = null;
		File file = new File(path);
		try {
			// A missing file leaves size at 0, so an empty string is returned rather than null.
			if (file.exists()) {
				from = new RandomAccessFile(path, "r");
				FileChannel fromChannel = from.getChannel();
				size = (int)fromChannel.size();
				buffer.limit((int)fromChannel.size());
				while (buffer.hasRemaining()) {
					fromChannel.read(buffer);
				}
				from.close();
				fromChannel.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			// Bytes are decoded with the platform default charset, while writeFile(String, String)
			// encodes with Client.charsetName.
			content = new String(buffer.array(),0,size);
			ByteBufferManager.releaseByteBuffer2M(buffer);
		}
		return content;
	}
	
	/**
	 * 向指定文件写入指定字符串
	 * @param contant
	 * @param path
	 */
	public static void writeFile(String contant,String path){
		ByteBuffer buffer = ByteBufferManager.getByteBuffer2M();
		RandomAccessFile to = null;
		FileChannel toChannel = null;;
		try {
			to = new RandomAccessFile(path, "rw");
			toChannel = to.getChannel();
			byte[] message = contant.getBytes(Client.charsetName);
			int size = message.length;
			buffer.put(message);
			// position and limit are set by hand so that exactly the message's bytes are written.
			buffer.position(0);
			buffer.limit(size);
			while (buffer.hasRemaining()) {
				toChannel.write(buffer);
			}
			// Cuts off the rest of a longer earlier file; writing 40 bytes over a 100-byte file
			// leaves 40.
			toChannel.truncate(size);
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if (to != null) to.close();
				if (toChannel != null) toChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ByteBufferManager.releaseByteBuffer2M(buffer);
		}
	}
	
	/**
	 * 将byte数组写入文件
	 * @param data
	 * @param path
	 */
	public static void writeFile(ByteArrayOutputStream data,String path) {
		FileOutputStream fos = null;
		try {
			byte[] buffer = data.toByteArray();
			// FileOutputStream truncates an existing file, so this overload needs no truncate
			// step.
			fos = new FileOutputStream(new File(path));
			fos.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
