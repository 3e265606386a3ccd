/*
 * Static fields hold one user's details and their invite and friend arrays. They start null and
 * are read and written directly, with no accessors or locking.
 */
package IMClient.core;

import org.json.JSONArray;

public class UserData {

	public static String user_id = null;
	public static String user_pwd = null;
	public static String presence = null;
	public static String user_age = null;
	public static String user_sex = null;
	public static String user_province = null;
	public static String thumbnail = null;
	public static String gameId = null;
	public static String server = null;
	public static String instruction = null;

	public static JSONArray invites;
	public static JSONArray friends;
	
}
