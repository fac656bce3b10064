/*
 * Screen and text measurement helpers in pixels.
 */
package cn.elrolix.util;

import android.content.Context;
import android.widget.TextView;

public class Util {
	// dp转像素
	public static int dipToPX(Context context, float dip) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel, e.g. 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5, not 4.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// 屏幕宽度（像素）
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	// 文字按TextView的字体排成一行时的宽度（像素）
	public static float getTextViewLength(TextView textView, String text) {
		return textView.getPaint().measureText(text);
	}
}
