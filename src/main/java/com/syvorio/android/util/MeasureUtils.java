package com.syvorio.android.util;

import android.content.res.Resources;

public class MeasureUtils {
	/**
	 * The dp value in pixels at the display's density, rounded.
	 */
	public static int dp2px(Resources resources, int dp) {
		return Math.round(dp * resources.getDisplayMetrics().density);
	}
}
