package com.alibaba.easytest.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * Bitmaps for the app lists (icons), the feedback preview and screenshots.
 */
public class BitmapUtil {

	/** The preview size a picture is brought down to (the longer side, the shorter side). */
	private static final int PREVIEW_LONG = 800;
	private static final int PREVIEW_SHORT = 480;

	/** Decodes a picture file (such as a screenshot); null when it is not a picture. */
	public static Bitmap convertToBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * A smaller copy for showing: re-encoded as JPEG and decoded at a power-of-two step down until
	 * it fits 800x480 (either way round).
	 */
	public static Bitmap comp(Bitmap image) {
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		byte[] jpeg = out.toByteArray();
		int longSide = Math.max(image.getWidth(), image.getHeight());
		int shortSide = Math.min(image.getWidth(), image.getHeight());
		int sample = 1;
		while (longSide / sample > PREVIEW_LONG || shortSide / sample > PREVIEW_SHORT) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
	}

	/** Draws any drawable (bitmap, adaptive or vector icon ...) into a bitmap of its own size. */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
