/*
 * Holds fixed lookup data for server and rank choices: a static map from each server name to a
 * network-and-number label, plus methods that build new lists of servers, ranks, levels and
 * request types. Most lists have an empty string at both ends. ScoreTable strips that padding and
 * scores each entry by its position, so the order of items here feeds straight into computed
 * scores.
 */
package com.ixdera.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LOLUtil {

	/**
	 * The static block below fills this with 27 entries. The keys are the same server names that
	 * getAllLOLServer returns, in the same order. The field is public and non-final, so other code
	 * can change or replace it.
	 */
	public static Map<String,String> areas = new HashMap<String,String>();
	static {
		areas.put("艾欧尼亚", "电信一");
		areas.put("祖安", "电信二");
		areas.put("诺克萨斯", "电信三");
		areas.put("班德尔城", "电信四");
		areas.put("皮尔特沃夫", "电信五");
		areas.put("战争学院", "电信六");
		areas.put("巨神峰", "电信七");
		areas.put("雷瑟守备", "电信八");
		areas.put("裁决之地", "电信九");
		areas.put("黑色玫瑰", "电信十");
		areas.put("暗影岛", "电信十一");
		areas.put("钢铁烈阳", "电信十二");
		areas.put("均衡教派", "电信十三");
		areas.put("水晶之痕", "电信十四");
		areas.put("影流", "电信十五");
		areas.put("守望之海", "电信十六");
		areas.put("征服之海", "电信十七");
		areas.put("卡拉曼达", "电信十八");
		areas.put("皮城警备", "电信十九");
		areas.put("比尔吉沃特", "网通一");
		areas.put("德玛西亚", "网通二");
		areas.put("弗雷尔卓德", "网通三");
		areas.put("无畏先锋", "网通四");
		areas.put("恕瑞玛", "网通五");
		areas.put("扭曲丛林", "网通六");
		areas.put("巨龙之巢", "网通七");
		areas.put("教育网专区", "教育一");
	}
	
	
	
	
	/**
	 * Short tier labels. The top two are shorter than the matching entries in getAllRanks.
	 */
	public static class RanKLevel {
		public static final String huangtong = "黄铜";
		public static final String baiying = "白银";
		public static final String huangjin = "黄金";
		public static final String bojing = "铂金";
		public static final String zuanshi = "钻石";
		public static final String dashi = "超凡";
		public static final String wangzhe = "最强";
	}
	
	/**
	 * Each call returns a new 29-element list: an empty string, the 27 server names, then another
	 * empty string. ScoreTable drops the padding and uses each name's index, so inserting or
	 * reordering names changes server scores.
	 */
	public static List<String> getAllLOLServer() {
		List<String> result = new ArrayList<String>();
		result.add("");
		result.add("艾欧尼亚");
		result.add("祖安");
		result.add("诺克萨斯");
		result.add("班德尔城");
		result.add("皮尔特沃夫");
		result.add("战争学院");
		result.add("巨神峰");
		result.add("雷瑟守备");
		result.add("裁决之地");
		result.add("黑色玫瑰");
		result.add("暗影岛");
		result.add("钢铁烈阳");
		result.add("均衡教派");
		result.add("水晶之痕");
		result.add("影流");
		result.add("守望之海");
		result.add("征服之海");
		result.add("卡拉曼达");
		result.add("皮城警备");
		result.add("比尔吉沃特");
		result.add("德玛西亚");
		result.add("弗雷尔卓德");
		result.add("无畏先锋");
		result.add("恕瑞玛");
		result.add("扭曲丛林");
		result.add("巨龙之巢");
		result.add("教育网专区");
		result.add("");

		return result;

	}
	
	/**
	 * Differs from getAllRanksActual only by the extra entry right after the leading blank.
	 */
	public static List<String> getAllRanks() {
		List<String> result = new ArrayList<String>();
		result.add("");
		result.add("无");
		result.add("黄铜");
		result.add("白银");
		result.add("黄金");
		result.add("铂金");
		result.add("钻石");
		result.add("超凡大师");
		result.add("最强王者");	
		result.add("");
		return result;

	}
	
	public static List<String> getAllRanksActual() {
		List<String> result = new ArrayList<String>();
		result.add("");
		result.add("黄铜");
		result.add("白银");
		result.add("黄金");
		result.add("铂金");
		result.add("钻石");
		result.add("超凡大师");
		result.add("最强王者");	
		result.add("");
		return result;

	}
	
	public static List<String> getAllLevel() {
		List<String> result = new ArrayList<String>();
		result.add("");	
		result.add("1-19级");
		result.add("20-29级");
		result.add("30级");
		result.add("");
		return result;

	}
	
	/**
	 * Unlike the other lists, this one has no blank padding, so its seven types start at index 0.
	 */
	public static List<String> allRequirementType() {
		List<String> result = new ArrayList<String>();	
		result.add("匹配开黑");
		result.add("排位开黑");
		result.add("有偿代练");
		result.add("无偿代练");
		result.add("我要收徒");
		result.add("我要拜师");
		result.add("其他");
		return result;

	}
}
