package IMClient.util;

import IMClient.core.UserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 将各种请求以及消息打包成Json字符串，（在没有二次封装之前）的工具类
 */
public class RequestJsonMaker {

	/**
	 * 将注册的信息封装成Json串
	 * 
	 * @param userdata
	 *            用户数据（取其中的用户名、密码和性别）
	 * @return Json字符串
	 * @throws JSONException
	 */
	public static JSONObject register(UserData userdata) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", "register");
		jsonObject.put("u_id", UserData.user_id);
		jsonObject.put("u_pwd", UserData.user_pwd);
		jsonObject.put("u_sex", UserData.user_sex);
		return jsonObject;
	}

	/**
	 * 将登录的信息封装成Json串
	 * 
	 * @param user_id
	 *            用户名
	 * @param user_pwd
	 *            密码
	 * @return Json字符串
	 * @throws JSONException
	 */
	public static JSONObject login(String user_id, String user_pwd) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", "login");
		jsonObject.put("u_id", user_id);
		jsonObject.put("u_pwd", user_pwd);
		return jsonObject;
	}

	/**
	 * 将发送私聊(单聊)信息封装成Json串
	 * 
	 * @param user_id
	 *            发送者用户名
	 * @param to
	 *            接收者用户名
	 * @param msg
	 *            内容
	 * @param time
	 *            时间
	 * @return Json字符串
	 * @throws JSONException
	 */
	public static JSONObject sendSingleChatMsg(String user_id, String to, String msg, String time)
			throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", "sendMessage");
		jsonObject.put("u_id", user_id);
		jsonObject.put("to", to);
		jsonObject.put("msg", msg);
		jsonObject.put("time", time);
		return jsonObject;
	}

}
