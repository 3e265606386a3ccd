/*
 * Converts dp and sp sizes to whole pixels using the display's density and font-scaled density.
 */
package com.ixdera.Util;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp转像素
	 */
	public static int dp2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5
		// + 0.5 = 5.0, which casts to 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * sp转像素
	 */
	public static int sp2px(Context context, float sp) {
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}
}
