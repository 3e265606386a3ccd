/*
 * Holds shared client settings: server port numbers, a display pattern for timestamps, regular
 * expressions that recognise emoticon and picture markers in message text, result codes and a
 * thumbnail edge size.
 */
package com.ixdera.Util;

public class Constants {

	public static String hostName = "chat-host.example";
	
	public static int port = 6001;
	public static int filePort = 6008;
	public static int udpPort = 6002;
	
	/**
	 * 中国
	 */
	public final static String China = "China";
	
	/**
	 * Formats month, day, 24-hour hour, minute and second, each with a Chinese unit label.
	 */
	public final static String timeFormat = "MM月dd日 HH时mm分ss秒";
	/**
	 * 是否是表情
	 */
	public static final String IsEmocticon = "[\\[][-]{3}\\d{3}[-]{3}[\\]]";
	// 表情前缀
	public final static String EMO_GREP = "---";
	/**
	 * 是否是图片
	 */
	public final static String IsPicture = "[\\[][t][h][i][s][ ][i][s][ ][a][ ][p][i][c][t][u][r][e][ ][1][9][9][4][-][0][1][-][1][7][\\]]";

	/* 结果-成功 */
	public final static int SUCCESS = 1;
	/* 结果-失败 */
	public final static int FAIL = 0;
	
	/** 缩略图默认大小 30*30 */
	public static final int thumbnailSize = 30;
}
