/*
 * Formats date-times as strings from either the local clock or the Date header of a fixed web
 * server, using a SimpleDateFormat pattern the caller supplies.
 */
package IMClient.util;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUtil {
	
	/**
	 * 获取当前系统时间
	 * @param formater
	 * @return
	 */
	public static String getCurrentTime(String formater){
		SimpleDateFormat dateFormat=new SimpleDateFormat(formater);
		return dateFormat.format( new Date() );
	}
	
	//获得当前的网络时间	
	public static String getCurrentNetTime(String formater) {
		String date_str = null;
		try {
			URL url = new URL("http://www.ntsc.ac.cn");// 取得资源对象
			URLConnection uc = url.openConnection();// 生成连接对象
			uc.connect(); // 发出连接
			// This is milliseconds since 1970 from the HTTP Date header, or 0 if the server sent
			// none; any connection failure leaves the result null.
			long ld = uc.getDate(); // 取得网站日期时间
			date_str=getTimeFrom19700101(ld, formater);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date_str;
	}
		 
	public static String getTimeFrom19700101(Long time, String formater) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(formater);
		return dateFormat.format(Long.parseLong(String.valueOf(time)));
	}
}
