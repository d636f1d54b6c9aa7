/*
 * Reads the display's width and height in pixels from the context's resources on every call, with
 * nothing cached.
 */
package com.zennenix.sdk.util;

import android.content.Context;

public class ImageUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
