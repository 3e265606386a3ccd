/*
 * Builds IM requests as JSON objects and puts each one on OutMsgQueue, the queue for outgoing
 * messages. search and setScore both derive a numeric score from server, rank, level and sex
 * through getScore, which combines ScoreTable values. search also registers its handler in
 * MsgSelector.handlers under the hashCode it sends as "hc", so the reply can be routed back. The
 * other requests carry no handler.
 */
package IMClient.managers;

import IMClient.UserHandler.Handler;
import IMClient.core.MsgSelector;
import IMClient.core.UserData;
import IMClient.queue.OutMsgQueue;

import com.ixdera.Util.LogUtil;
import com.ixdera.Util.ScoreTable;
import com.ixdera.application.UsersInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM 服务器请求相关的逻辑
 */
public class RequestManager {

    /**
     * 从服务器拉取搜索结果
     */
    public static void search(String server, String rank, String level, String sex, String offset, Handler handler) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "search");
        jsonObject.put("u_id", UserData.user_id);
        // The score is sent as a string here, while setScore sends the same kind of value as an
        // int.
        String score = String.valueOf(getScore(server, rank, level, sex));
        jsonObject.put("score", score);
        jsonObject.put("offset", offset);
        jsonObject.put("hc", handler.hashCode());

        //把handler放在此处
        MsgSelector.handlers.put(handler.hashCode(), handler);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * A level starting with "30" selects the rank branch. A one-character level, or one starting
     * with '1', uses the 0–19 table. '2' uses the 20–30 table. Any other first character yields 0,
     * and an empty level throws.
     */
    private static int getScore(String server, String rank, String level, String sex) {
        LogUtil.logi(server + "  " + rank + "  " + level + "  " + sex);
        int score = 0;
        // Any level beginning with "30" matches this check, so "300" also takes the rank branch.
        // The single character "3" does not; it falls to the length-1 check and uses the 0–19
        // table.
        if (level.startsWith("30")) {
            // A rank of "无", "" or the text "null" counts as no rank. The score is then a
            // sex-specific base plus the server's single-server score.
            if(rank.equals("无") || rank.equals("") || rank.equals("null")) {
                // A sex other than "男" or "女" matches neither branch and leaves the score at 0.
                if(sex.equals("男")) {
                    score = ScoreTable.get30NoRankManScore() + ScoreTable.getServerScoreOnlyOne(server);
                }
                else if(sex.equals("女")) {
                    score = ScoreTable.get30NoRankWomanScore() + ScoreTable.getServerScoreOnlyOne(server);
                }
            }
            else {
                // With a real rank, the score is the sum of three independent table lookups.
                int rankScore = ScoreTable.getRankScore(rank);
                int serverScore = ScoreTable.getServerScore(server);
                int sexScore = ScoreTable.getSexScore(sex);
                score = rankScore + serverScore + sexScore;
            }
        }
        else if (level.length() == 1 || level.substring(0, 1).equals("1")) {
            if(sex.equals("男")) {
                score = ScoreTable.get0To19LevelManScore() + ScoreTable.getServerScoreOnlyOne(server);
            }
            else if(sex.equals("女")) {
                score = ScoreTable.get0To19LevelWomanScore() + ScoreTable.getServerScoreOnlyOne(server);
            }
        }
        else if (level.substring(0, 1).equals("2")) {
            if(sex.equals("男")) {
                score = ScoreTable.get20To30LevelManScore() + ScoreTable.getServerScoreOnlyOne(server);
            }
            else if(sex.equals("女")) {
                score = ScoreTable.get20To30LevelWomanScore() + ScoreTable.getServerScoreOnlyOne(server);
            }
        }
        return score;
    }

    /**
     * 向服务器设置游戏、服务器信息
     *
     * @param gameId 游戏ID
     * @param server 服务器
     */

    public static void setGameInfo(String gameId, String server) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "setGameInfo");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("server", server);
        jsonObject.put("gameId", gameId);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    public static void setopenOrCloseInvite(boolean set) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "openOrCloseInvite");
        jsonObject.put("u_id", UserData.user_id);
        // The flag travels as the string "true" or "false", not as a JSON boolean.
        String  openOrCloseInvite = "";
        if(set)
            openOrCloseInvite = "true";
        else
            openOrCloseInvite = "false";
        jsonObject.put("openOrCloseInvite", openOrCloseInvite);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * 发送添加好友请求
     *
     * @param user_id 目标用户ID
     */

    public static void sendAddFriends(String user_id) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "sendAddFriend");
        jsonObject.put("u_id", UserData.user_id);
        // The friend list is sent as the string form of UserData.friends, not as a nested JSON
        // value.
        jsonObject.put("friends", UserData.friends.toString());
        jsonObject.put("to", user_id);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * 同步朋友列表至服务器
     */

    public static void setFriends() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "setFriends");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("friends", UserData.friends.toString());

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * 向选中用户发出邀请
     */

    public static void sendInvite(String user_id) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "sendInvite");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("to", user_id);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * 接受或拒绝用户的邀请
     */

    public static void setInvite(String value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "setInvite");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("value", value);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    public static void setScore(String user_id) throws JSONException {
        // An id missing from user_infos leaves userInfo null, and the next line then throws.
        JSONObject userInfo = UsersInformation.user_infos.get(user_id);
        String level = userInfo.getString("level");
        String rank = "";
        // Rank is read only when level equals "30" exactly. A level such as "300" passes "" as the
        // rank, which getScore treats as no rank.
        if (level.equals("30")) {
            rank = userInfo.getString("rank");
        }
        String sex = userInfo.getString("u_sex");
        String server = userInfo.getString("server");
        int score = getScore(server,rank,level,sex);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type","setScore");
        // The request carries the local user's id, while the score is computed from the profile of
        // the user_id argument.
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("score",score);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }
}
