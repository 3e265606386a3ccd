/*
 * Builds new string lists of picker choices: numeric ranges with an optional suffix, sex, salary
 * bands, education levels, and minimum education for a mate. Each list has an empty string at its
 * start and end.
 */
package com.ixdera.Util;

import java.util.ArrayList;
import java.util.List;

public class PickerUtil {

	/**
	 * Numbers run from from (inclusive) to after (exclusive). For example, getList(18, 21, "岁")
	 * gives "", "18岁", "19岁", "20岁", "". If from is not below after, only the two blanks come
	 * back, and a null suffix leaves bare numbers.
	 */
	public static List<String> getList(int from, int after, String suffix) {
		List<String> result = new ArrayList<String>();
		result.add("");
		for(int i=from; i<after; i++) {
			String temp = String.valueOf(i);
			if(suffix !=null)
				temp += suffix;
			result.add(temp);
		}
		result.add("");
		return result;
	}
	
	public static List<String> getSex() {
		List<String> result = new ArrayList<String>();
		result.add("");
		result.add("男");
		result.add("女");
		result.add("");
		return result;
	}
	
	public static List<String> getSalary() {
		List<String> result = new ArrayList<String>();
		result.add("");
		result.add("1000元以下");
		result.add("1000元-2000元");
		result.add("2000元-4000元");
		result.add("4000元-6000元");
		result.add("6000元-8000元");
		result.add("8000元-10000元");
		result.add("10000元-20000元");
		result.add("20000元-30000元");
		result.add("30000元以上");
		result.add("");
		return result;
	}
	
	public static List<String> getDegreeList() {
		List<String> result = new ArrayList<String>();
		result.add("");
		result.add("小学");
		result.add("初中");
		result.add("高中");	
		result.add("专科");	
		result.add("本科");	
		result.add("硕士");	
		result.add("博士");
		result.add("博士后");
		result.add("");
		return result;
	}
	
	public static List<String> getMateDegreeList() {
		List<String> result = new ArrayList<String>();
		result.add("");
		result.add("小学以上");
		result.add("初中以上");
		result.add("高中以上");	
		result.add("专科以上");	
		result.add("本科以上");	
		result.add("硕士以上");	
		result.add("博士以上");
		result.add("博士后");
		result.add("");
		return result;
	}
}
