/*
 * Reads streams into memory. One method drains an InputStream into a String. The other downloads a
 * URL into a byte buffer, tells an optional DownloadMonitor the progress after each chunk, then
 * hands the bytes to FileUtil.writeFile. Both methods catch IOException and print it instead of
 * throwing.
 */
package com.ixdera.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamUtil {

	public static String getInputStreamContent(InputStream is) {
		try {
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			while((len = bis.read(buffer)) != -1)
				baos.write(buffer, 0, len);
			// The bytes are decoded with the platform default charset. On IOException the method
			// returns null.
			String s = new String(baos.toByteArray());
			is.close();
			return s;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean downloadFile(String urlSite, String path, DownloadMonitor downloadMonitor) {
		try {
			URL url = new URL(urlSite);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int downloadSize = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// getContentLength returns -1 when the server sends no length, so the monitor's total
			// can be -1.
			int total = conn.getContentLength();
			while((len = bis.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
				downloadSize += len; 
				LogUtil.logi("downloadSize:"+downloadSize);
				if(downloadMonitor != null)
					downloadMonitor.downlaod(total, downloadSize, false, "请重新下载");
			}
			FileUtil.writeFile(baos, path);
			is.close();
			bis.close();
			baos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// On failure the monitor gets zero sizes with error set, and the method returns false.
			if(downloadMonitor != null) 
				downloadMonitor.downlaod(0, 0, true, "请重新下载");
			return false;
		}
	}
	
	public static interface DownloadMonitor {
		public void downlaod(int totalSize, int downloadSize, boolean error, String errorMsg);
	}
}
