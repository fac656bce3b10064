/*
 * Shrinks a photo file into a JPEG copy, decoding it downsampled first and then scaling its short
 * side to 480.
 */
package cn.elrolix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUtil {
	/**
	 * 把src照片缩小保存为dir+name（JPEG）：短边大于480时缩到480，保持宽高比
	 */
	public static void createPhoto(String src, String dir, String name) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and allocates
		// no bitmap.
		BitmapFactory.decodeFile(src, options);
		options.inSampleSize = ImageUtil.computeSampleSize(options, -1, 480 * 800);
		options.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeFile(src, options);
		if (b == null) {
			throw new IOException("cannot decode " + src);
		}
		int w = b.getWidth();
		int h = b.getHeight();
		if (Math.min(w, h) > 480) {
			Bitmap s;
			if (w > h) {
				// Reached only when the short side is still above 480 after sampling, e.g. 640×560
				// is sampled at 1 and scaled to 548×480.
				s = Bitmap.createScaledBitmap(b, (int) ((float) w / h * 480f), 480, false);
			} else {
				s = Bitmap.createScaledBitmap(b, 480, (int) ((float) h / w * 480f), false);
			}
			// The original is recycled only after the scaled copy exists, and b then points at the
			// copy.
			b.recycle();
			b = s;
		}
		// name is appended directly to dir, so dir must end with a separator.
		FileUtil.createDirs(dir);
		FileOutputStream fos = new FileOutputStream(dir + name);
		b.compress(Bitmap.CompressFormat.JPEG, 75, fos);
		fos.flush();
		fos.close();
		b.recycle();
	}
}
