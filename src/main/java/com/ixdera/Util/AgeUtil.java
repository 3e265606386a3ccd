/*
 * Converts between yyyyMMdd birthday strings and ages, reading year, month and day from the first
 * eight characters of both the birthday and the current time.
 */
package com.ixdera.Util;

import com.ixdera.application.AppManager;

public class AgeUtil {

	public static int convertBirthday2Age(String birthday) {
		int birth_year = Integer.valueOf(birthday.substring(0, 4));
		int birth_month = Integer.valueOf(birthday.substring(4, 6));
		int birth_day = Integer.valueOf(birthday.substring(6, 8));

		String currentTime = AppManager.currentTime;
		int current_year = Integer.valueOf(currentTime.substring(0, 4));
		int current_month = Integer.valueOf(currentTime.substring(4, 6));
		int current_day = Integer.valueOf(currentTime.substring(6, 8));

		int age = current_year - birth_year;

		// 今年的生日还没到则减一岁
		if (current_month < birth_month || (current_month == birth_month && current_day < birth_day)) {
			// For example, a birthday later in the current month than today turns a year
			// difference of 30 into 29.
			age--;
		}
		return age;

	}

	/**
	 * Returns the current year minus age minus one, followed by the month and day digits of
	 * currentTime.
	 */
	public static String getAgeMinBirthday(String currentTime, int age) {
		int currentYear = Integer.valueOf(currentTime.substring(0, 4));
		String currentMonth = currentTime.substring(4, 8);
		return String.valueOf(currentYear - age - 1) + currentMonth;

	}

	/**
	 * The fixed 1232 suffix compares, as a string, above every real month-day, so the result sorts
	 * after all dates of that year.
	 */
	public static String getAgeMaxDate(String currentTime, int age) {
		int currentYear = Integer.valueOf(currentTime.substring(0, 4));
		String currentMonth = currentTime.substring(4, 8);
		return String.valueOf(currentYear - age - 1) + "1232";

	}

	public static String getAgeMaxBirthday(String currentTime, int age) {
		int currentYear = Integer.valueOf(currentTime.substring(0, 4));
		String currentMonth = currentTime.substring(4, 8);
		return String.valueOf(currentYear - age) + currentMonth;

	}

}
