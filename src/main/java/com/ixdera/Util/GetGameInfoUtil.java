/*
 * Fetches a player's profile HTML page and a rank JSON document over HTTP with Jsoup. It copies
 * the parsed statistics into the shared UsersInformation.user_infos entry for a user, then passes
 * that entry to a Handler. initUserInfo runs the work on Client.threadPool; the NoThread variants
 * run it on the caller's thread, with a 6000 ms timeout unless one is given. getInfo is a console
 * version that prints the same table cells. initInfo always stores the basic fields, then adds
 * whatever page sections it can parse.
 */
package com.ixdera.Util;

import IMClient.UserHandler.Handler;
import IMClient.core.Client;

import com.ixdera.application.UsersInformation;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class GetGameInfoUtil {
	private static void main(String[] args) throws IOException, JSONException {

		String server = "艾欧尼亚";
		String gameId = "ExamplePlayer";
		getInfo(server, gameId);
	}

	/**
	 * Reads the same selectors as initInfo but prints the cells instead of storing them, and it
	 * throws on any missing cell.
	 */
	private static void getInfo(String server, String gameId)  throws IOException,
			JSONException {
		String uri = "http://lolbox.duowan.com/playerDetail.php?serverName="
				+ server + "&playerName=" + gameId;
		Document document = Jsoup.connect(uri).get();
		Elements freHeros = document.select("li[champion-name-ch]");
		for (int i = 0; i < freHeros.size(); i++) {
		}
		Elements freHeroIcons = document.select("li[champion-name-ch]>a>img");
		for (int i = 0; i < freHeroIcons.size(); i++) {
		}

		// In rows 2–4 of the visible table, cells 1 to 5 hold total, win rate, wins, losses and
		// update time; cell 0 is not read.
		Elements match = document
				.select("div[class=mod-tabs-content]>table>tbody>tr:nth-child(2)>td");
		System.out.println("总场次:" + match.get(1).text());
		System.out.println("胜率:" + match.get(2).text());
		System.out.println("胜场:" + match.get(3).text());
		System.out.println("负场:" + match.get(4).text());
		System.out.println("更新时间:" + match.get(5).text());
		

		Elements computer = document
				.select("div[class=mod-tabs-content]>table>tbody>tr:nth-child(3)>td");
		System.out.println("总场次:" + computer.get(1).text());
		System.out.println("胜率:" + computer.get(2).text());
		System.out.println("胜场:" + computer.get(3).text());
		System.out.println("负场:" + computer.get(4).text());
		System.out.println("更新时间:" + computer.get(5).text());

		Elements luandou = document
				.select("div[class=mod-tabs-content]>table>tbody>tr:nth-child(4)>td");
		System.out.println("总场次:" + luandou.get(1).text());
		System.out.println("胜率:" + luandou.get(2).text());
		System.out.println("胜场:" + luandou.get(3).text());
		System.out.println("负场:" + luandou.get(4).text());
		System.out.println("更新时间:" + luandou.get(5).text());

		String rankUri = "http://lolbox.duowan.com/ajaxGetWarzone.php?serverName=电信一&playerName="
				+ gameId;
		Document rankDocument = Jsoup.connect(rankUri).get();
		final JSONObject jsonObject = new JSONObject(rankDocument.body().text());
		System.out.println(jsonObject.toString());
		
		// 排位赛
		Elements rankInfo = document
				.select("div[class=mod-tabs-content hide]>table>tbody>tr:nth-child(2)>td");
		System.out.println("总场次:" + rankInfo.get(3).text());
		System.out.println("胜率:" + rankInfo.get(4).text());
		System.out.println("胜场:" + rankInfo.get(5).text());
		System.out.println("负场:" + rankInfo.get(6).text());
		System.out.println("更新时间:" + rankInfo.get(7).text());

		// 历史最高分
		Elements rankHistoryInfo = document
				.select("div[class=mod-tabs-content hide]>table>tbody>tr:nth-child(3)>td");
		for (int i = 0; i < rankHistoryInfo.size(); i++) {
			System.out.println(rankHistoryInfo.get(i).text());
		}
		System.out.println("总场次:" + rankHistoryInfo.get(3).text());
		System.out.println("胜率:" + rankHistoryInfo.get(4).text());
		System.out.println("胜场:" + rankHistoryInfo.get(5).text());
		System.out.println("负场:" + rankHistoryInfo.get(6).text());

		Elements level = document.select("div[class=intro]>div>em");
		System.out.println(level.get(0).text());
		
		Elements userIcon = document.select("div[class=intro]>div>a>img");
		System.out.println(userIcon.get(0).attr("src"));
	}

	/**
	 * Submits the work to the shared Client.threadPool with a 6000 ms timeout. The handler is
	 * called on a pool thread, or not at all if a fetch or the base JSON fails.
	 */
	public static void initUserInfo(final String user_id,
			final JSONObject infoJson, final Handler handler) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				initInfo(infoJson, user_id, handler, 6000);
			}
		};
		Client.threadPool.submit(thread);
	}
	
	/**
	 * Runs on the calling thread, so it blocks for up to two network fetches of 6000 ms each.
	 */
	public static void initUserInfoNoThread(final String user_id,
			final JSONObject infoJson, final Handler handler) {
		initInfo(infoJson, user_id, handler, 6000);
	}
	
	/**
	 * timout is in milliseconds and applies to each of the two fetches separately.
	 */
	public static void initUserInfoNoThread(final String user_id,
			final JSONObject infoJson, final Handler handler,int timout) {
		initInfo(infoJson, user_id, handler, timout);
	}

	/**
	 * The four required fields are read first. Any missing one throws JSONException into the outer
	 * catch, and the handler is then not called.
	 */
	private static void initInfo(final JSONObject infoJson, String user_id,
			final Handler handler,int timout) {
		try {
			String server = infoJson.getString("server");
			String gameId = infoJson.getString("gameId");
			String sex = infoJson.getString("u_sex");
			String thumbnail = infoJson.getString("thumbnail");
			// The cached entry is updated in place, and a new one is registered before any network
			// call. The basic fields therefore stay stored even if a later fetch fails.
			JSONObject allInfo = UsersInformation.user_infos.get(user_id);
			if(allInfo==null){
				allInfo = new JSONObject();
				UsersInformation.user_infos.put(user_id, allInfo);
			}
			allInfo.put("u_id", user_id);
			allInfo.put("u_sex", sex);
			allInfo.put("server", server);
			allInfo.put("gameId", gameId);
			allInfo.put("thumbnail", thumbnail);
			if(!infoJson.isNull("instruction"))
			allInfo.put("instruction", infoJson.getString("instruction"));

			// Server and player name are UTF-8 URL-encoded because they may contain non-ASCII
			// text.
			String uri = "http://lolbox.duowan.com/playerDetail.php?serverName="
					+ URLEncoder.encode(server,"UTF-8") + "&playerName=" + URLEncoder.encode(gameId,"UTF-8");
			Document document=null;
			// A timeout here is logged and, like other IO errors, reaches the outer catch, where
			// the handler is never called.
			try {
				document = Jsoup.connect(uri).timeout(timout).get();
			} catch (SocketTimeoutException so) {
				LogUtil.logi("uri333:"+uri);
				so.printStackTrace();
				throw so;
			}

			
			// The rank endpoint gets the server value after it is mapped through LOLUtil.areas.
			// Both documents are fetched before any parsing, so either failure aborts the whole
			// update.
			String rankUri = "http://lolbox.duowan.com/ajaxGetWarzone.php?serverName="
					+ URLEncoder.encode(LOLUtil.areas.get(server),"UTF-8") + "&playerName=" + URLEncoder.encode(gameId,"UTF-8");
			Document rankDocument = Jsoup.connect(rankUri).timeout(timout).get();
			
			// The attribute values and the icon sources are kept in two arrays, "freHeros" and
			// "freHerosSite", each in page order.
			Elements freHeros = document.select("li[champion-name-ch]");
			JSONArray freHerosArray = new JSONArray();
			LogUtil.logi("freHeros.size():"+freHeros.size());
			for (int i = 0; i < freHeros.size(); i++) {
				freHerosArray.put(freHeros.get(i).attr("champion-name-ch"));
				LogUtil.logi(freHeros.get(i).attr("champion-name-ch"));
			}
			allInfo.put("freHeros", freHerosArray);

			JSONArray freHerosArraySite = new JSONArray();
			Elements freHeroIcons = document.select("li[champion-name-ch]>a>img");
			for (int i = 0; i < freHeroIcons.size(); i++) {
				LogUtil.logi(freHeroIcons.get(i).attr("src"));
				freHerosArraySite.put(freHeroIcons.get(i).attr("src"));
			}
			allInfo.put("freHerosSite", freHerosArraySite);

			Elements match = document
					.select("div[class=mod-tabs-content]>table>tbody>tr:nth-child(2)>td");
			// The inner catch keeps a short row from aborting the update. With 4 cells, total, win
			// rate and wins are stored, get(4) throws, and losses and update time are left unset.
			if(match.size()>0){
				try{
					allInfo.put("matchTotal", match.get(1).text());
					allInfo.put("matchVictoryRate", match.get(2).text());
					allInfo.put("matchVictories", match.get(3).text());
					allInfo.put("matchDefeats", match.get(4).text());
					allInfo.put("matchUpdateTime", match.get(5).text());
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			Elements computer = document
					.select("div[class=mod-tabs-content]>table>tbody>tr:nth-child(3)>td");
			if(computer.size()>0){
				try{
					allInfo.put("computerTotal", computer.get(1).text());
					allInfo.put("computerVictoryRate", computer.get(2).text());
					allInfo.put("computerVictories", computer.get(3).text());
					allInfo.put("computerDefeats", computer.get(4).text());
					allInfo.put("computerUpdateTime", computer.get(5).text());
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			Elements luandou = document
					.select("div[class=mod-tabs-content]>table>tbody>tr:nth-child(4)>td");
			if(luandou.size()>0){
				try{
					allInfo.put("luandouTotal", luandou.get(1).text());
					allInfo.put("luandouVictoryRate", luandou.get(2).text());
					allInfo.put("luandouVictories", luandou.get(3).text());
					allInfo.put("luandouDefeats", luandou.get(4).text());
					allInfo.put("luandouUpdateTime", luandou.get(5).text());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// The level decides the next path. With no level element, the level is stored as ""
			// and the handler gets the partial entry right away, without the icon or rank keys.
			String slevel = "";
			Elements level = document.select("div[class=intro]>div>em");
			if(level.size()>0){
				try{
					slevel = level.get(0).text();
					allInfo.put("level",slevel );
				}catch(Exception e){
					allInfo.put("level",slevel );
					e.printStackTrace();
					LogUtil.loge("----此帐号没有等级:" + gameId);
					if (handler != null) {
						handler.handle(allInfo, null);
					}
					return;
				}
			}else{
				allInfo.put("level",slevel );
				LogUtil.loge("此帐号没有等级:"+gameId);
				if (handler != null) {
					handler.handle(allInfo, null);
				}
				return;
			}
			
			Elements userIcon = document.select("div[class=intro]>div>a>img");
			// When no icon is found, any earlier "gameIcon" in the reused entry is left unchanged.
			if(userIcon.size()>0){
				allInfo.put("gameIcon", userIcon.get(0).attr("src"));
			}
			
			// 排位赛
			Elements rankInfo = document
					.select("div[class=mod-tabs-content hide]>table>tbody>tr:nth-child(2)>td");
			// These three rank keys are reset to "" first, so they exist even when the level is
			// not "30" or the rank JSON lacks them.
			allInfo.put("rank", "");
			allInfo.put("rankDetail", "");
			allInfo.put("rankVictoryScore", "");
			// Rank data is parsed only when the level text is exactly "30"; any other value skips
			// the whole block.
			if(slevel.equals("30")){
				if(rankInfo.size()>0){
					try{
						allInfo.put("rankTotal", getFinalString(rankInfo.get(3).text()));
						allInfo.put("rankVictoryRate", getFinalString(rankInfo.get(4).text()));
						allInfo.put("rankVictories", getFinalString(rankInfo.get(5).text()));
						allInfo.put("rankDefeats", getFinalString(rankInfo.get(6).text()));
						allInfo.put("rankUpdateTime", getFinalString(rankInfo.get(7).text()));
					}catch(Exception e){
						e.printStackTrace();
					}
					// This constructor is outside the inner try. A body that is not a JSON object
					// throws here into the outer catch, and the handler is then not called.
					final JSONObject rankJson = new JSONObject(rankDocument.body().text());
					try{
						String rank = rankJson.getString("tier");
						// org.json returns the text "null" for a JSON null. The check keeps the ""
						// default in that case.
						if(!rank.equals("null")){
							allInfo.put("rank", rank);
						}
						// For these two tier values "rankDetail" stays "". For other tiers it
						// takes the "rank" field unless that is null.
						if(rank.equals("超凡大师")||rank.equals("最强王者")){
							allInfo.put("rankDetail", "");
						}else{
							if(!rankJson.getString("rank").equals("null"))
							allInfo.put("rankDetail", rankJson.getString("rank"));
						}
						// "league_points" is stored as a string. If it is missing, the
						// JSONException is caught here, and the earlier rank and detail values are
						// kept.
						allInfo.put("rankVictoryScore", rankJson.getString("league_points"));
					}catch(JSONException e){
						e.printStackTrace();
					}
				}else{
					// With no hidden-table row, the five rank statistic keys are set to "" so they
					// exist, as the three keys above do.
					allInfo.put("rankTotal","");
					allInfo.put("rankVictoryRate","");
					allInfo.put("rankVictories","");
					allInfo.put("rankDefeats","");
					allInfo.put("rankUpdateTime","");
				}
			}
			
			// The full entry is passed with a null SocketChannel.
			if (handler != null) {
				handler.handle(allInfo, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Maps null to "" so a missing value is stored as an empty string instead of putting null into
	 * the JSON.
	 */
	private static String getFinalString(String origin){
		if(origin==null){
			return "";
		}else{
			return origin;
		}
	}
}
