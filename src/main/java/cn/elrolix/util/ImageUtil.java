/*
 * Bitmap helpers: picking a power-of-two decode sample size from an image's bounds, and masking a
 * bitmap to rounded corners.
 */
package cn.elrolix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageUtil {
	private static ImageUtil imageUtil;

	/**
	 * Creates one shared instance on the first call and returns it afterwards.
	 */
	public static ImageUtil getImageUtil() {
		if (imageUtil == null) {
			imageUtil = new ImageUtil();
		}
		return imageUtil;
	}

	/**
	 * 按图片尺寸(options.outWidth/outHeight)算inSampleSize（2的幂）：解码后像素数不超过maxNumOfPixels；
	 * maxNumOfPixels为-1时，短边不小于minSideLength；两者都为-1时为1
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int sampleSize = 1;
		if (maxNumOfPixels != -1) {
			// Example: 3264×2448 with a maximum of 384000 pixels gives ceil(sqrt(20.81)) = 5,
			// doubled 1, 2, 4, 8, so the sample size is 8 and the decoded image is 408×306.
			int size = (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
			while (sampleSize < size) {
				sampleSize <<= 1;
			}
		} else if (minSideLength != -1) {
			double size = Math.min(w, h) / minSideLength;
			// Stops at the largest power of two that keeps the short side at least minSideLength.
			// Example: short side 2448 with a minimum of 480 gives a ratio of 5.1, so 4, and the
			// short side becomes 612.
			while (sampleSize * 2 <= size) {
				sampleSize <<= 1;
			}
		}
		return sampleSize;
	}

	// 圆角图片
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// The rounded rectangle drawn first is the destination; SRC_IN then keeps bitmap pixels
		// only where it is opaque, leaving the corners transparent. The paint color only marks
		// that area.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
