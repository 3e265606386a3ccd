/*
 * Turns profile choices into integer scores. Server and rank scores come from an item's position
 * in LOLUtil's lists once the blank padding is removed. Sex and level scores are fixed numbers.
 */
package com.ixdera.Util;

import java.util.List;

public class ScoreTable {

	/**
	 * The index is zero-based, so 祖安 at index 1 scores 1*7+1 = 8. A name that is not found keeps
	 * index 0 and scores 1, the same as the first server.
	 */
	public static int getServerScore(String server) {
		List<String> allServers = LOLUtil.getAllLOLServer();
		// The list is built new on each call, so removing the padding changes nothing shared.
		allServers.remove(allServers.size()-1);
		allServers.remove(0);
		int index = 0;
		for(int i=0; i<allServers.size(); i++) {
			if(server.equals(allServers.get(i))) {
				index = i;
				break;
			}
		}
		return index*7+1;
	}
	
	/**
	 * Returns 1 to 27, and also 1 for an unknown name.
	 */
	public static int getServerScoreOnlyOne(String server) {
		List<String> allServers = LOLUtil.getAllLOLServer();
		allServers.remove(allServers.size()-1);
		allServers.remove(0);
		int index = 0;
		for(int i=0; i<allServers.size(); i++) {
			if(server.equals(allServers.get(i))) {
				index = i;
				break;
			}
		}
		return index+1;
	}
	
	public static int getSexScore(String sex) {
		if(sex.equals("男"))
			return 0;
		else if(sex.equals("女"))
			return 211;
		return 0;
	}
	
	/**
	 * Scores 0 for 黄铜 up to 6 for 最强王者. Unmatched strings also score 0.
	 */
	public static int getRankScore(String rank) {
		List<String> rankList = LOLUtil.getAllRanksActual();
		rankList.remove(rankList.size()-1);
		rankList.remove(0);
		int index = 0;
		for(int i=0; i<rankList.size(); i++) {
			if(rank.equals(rankList.get(i))) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	public static int  get20To30LevelManScore() {
		return 421;
	}
	public static int  get20To30LevelWomanScore() {
		return 451;
	}
	public static int  get0To19LevelManScore() {
		return 481;
	}
	public static int  get0To19LevelWomanScore() {
		return 511;
	}
	public static int  get30NoRankManScore() {
		return 541;
	}
	public static int  get30NoRankWomanScore() {
		return 571;
	}
}
