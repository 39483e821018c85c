/*
 * Reports a small screen when either display dimension, converted from pixels to
 * density-independent pixels, is under 360 dp; for example 1080 px at density 3.0 gives exactly
 * 360 and is not small.
 */
package com.veldetia.smpl.support;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenSizeUtil {
	
	private static int minDimensionDp = 360;
	
	public static boolean isSmallScreen(Context context) {
		
		final DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
		final float widthDp = metrics.widthPixels / metrics.density;
		final float heightDp = metrics.heightPixels / metrics.density;
		
		return (widthDp < minDimensionDp) || (heightDp < minDimensionDp);
	}
}
