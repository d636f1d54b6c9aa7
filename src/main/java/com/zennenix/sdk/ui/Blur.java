/*
 * Blurs a bitmap with two box-blur passes, first along rows and then along columns, on a mutable
 * ARGB_8888 copy, leaving the source bitmap as it is.
 */
package com.zennenix.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;

public class Blur {

	public static Bitmap fastblur(Context context, Bitmap source, int radius) {
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] pass = new int[w * h];
		// Row pass: lines are rows of length w whose neighbours are one index apart. The next call
		// swaps the roles, so columns of length h step w apart.
		boxBlur(pixels, pass, w, h, radius, 1, w);
		boxBlur(pass, pixels, h, w, radius, w, 1);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// Averages each pixel with its neighbours within radius along lines of length len: step
	// moves along a line, lineStep to the next line; edges repeat the border pixel.
	private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		// Each output is the integer mean of 2*radius+1 samples; radius 0 gives div 1 and copies
		// the pixels unchanged.
		int div = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[start + clamp(i, len) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			// Sliding window: each sum is written first, then the sample entering on the right is
			// added and the one leaving on the left is taken away. With radius 1 and red values 0,
			// 0, 255, pixel 0 gets 0/3 = 0, and adding 255 gives pixel 1 the value 85. The in and
			// out arrays must be different.
			for (int i = 0; i < len; i++) {
				out[start + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int add = in[start + clamp(i + radius + 1, len) * step];
				int sub = in[start + clamp(i - radius, len) * step];
				a += (add >>> 24) - (sub >>> 24);
				r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
				b += (add & 0xff) - (sub & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
