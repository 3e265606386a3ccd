/*
 * Reports whether a string contains a fixed bracketed marker literal anywhere in it, using find
 * rather than a whole-string match.
 */
package com.ixdera.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

	public static boolean isPicture(String string) {
		Pattern pattern = Pattern
				.compile("[\\[][t][h][i][s][ ][i][s][ ][a][ ][p][i][c][t][u][r][e][ ][1][9][9][4][-][0][1][-][1][7][\\]]");
		Matcher matcher = pattern.matcher(string);
		return matcher.find();
	}
}
