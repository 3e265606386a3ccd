/*
 * Static holders for reply data passed between parts of the client. Most fields are read and
 * written through plain accessors. getResponse and getSearchAgeResult instead read and reset: they
 * return the current value and put an empty string or empty array in its place. All fields start
 * null except noResponse.
 */
package IMClient.core;

import java.util.List;

import org.json.JSONArray;

public class ResponseInfo {

	public static String groupsAndEntris = null;
	/**
	 * Fixed message text, used as the default for a request that got no reply.
	 */
	public static String noResponse = "request timeout,remote server not response";
	public static String singleChatResponse = null;
	
	/*离线消息暂时存放于此*/
	public static JSONArray offline_msg = null;
	
	public static JSONArray getOffline_msg() {
		return offline_msg;
	}

	public static void setOffline_msg(JSONArray offline_msg) {
		ResponseInfo.offline_msg = offline_msg;
	}

	public static List<String> entries = null;
	
	
	public static List<String> getEntries() {
		return entries;
	}

	public static void setEntries(List<String> entries) {
		ResponseInfo.entries = entries;
	}

	public static String getNoResponse() {
		return noResponse;
	}

	public static void setNoResponse(String noResponse) {
		ResponseInfo.noResponse = noResponse;
	}

	public static String getSingleChat() {
		return singleChatResponse;
	}

	public static void setSingleChat(String singleChat) {
		singleChatResponse = singleChat;
	}

	public static String response = null;

	/**
	 * 获取response,获取后清空
	 * 
	 * @return String
	 */
	public static String getResponse() {
		// After one read the field holds "" rather than null, so a second read without a new set
		// returns "".
		String temp = response;
		setResponse("");
		return temp;
	}

	/**
	 * 设置响应
	 * 
	 * @param response
	 */
	public static void setResponse(String response) {
		ResponseInfo.response = response;
	}
	
	public static void setGroupsAndEntris(String groupsAndEntrisJson){
		groupsAndEntris = groupsAndEntrisJson;
	}
	
	public static String getGroupsAndEntris(){
		return groupsAndEntris;
	}
	
	public static JSONArray searchAgeResult = null;

	public static JSONArray getSearchAgeResult() {
		// Same read-and-reset rule as getResponse; a later read returns an empty array, not null.
		JSONArray temp = searchAgeResult;
		setSearchAgeResult(new JSONArray());
		return temp;
	}

	public static void setSearchAgeResult(JSONArray searchAgeResult) {
		ResponseInfo.searchAgeResult = searchAgeResult;
	}
	
	
}
