/*
 * Turns text into QR code bitmaps with ZXing. encode builds the module matrix from UTF-8 text with
 * a one-module margin and the chosen error correction level. toBitmap paints each module black or
 * white into an ARGB bitmap, and the icon variant then draws its icon over the centre.
 */
package com.lanbetra.xikou.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码图片
 */
public class EncodingHandler {
	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xffffffff;

	/** A square QR code of the text, size pixels wide. */
	public static Bitmap createQRCode(String str, int size) throws WriterException {
		// The lowest correction level, L, leaves the most room for data.
		return toBitmap(encode(str, size, ErrorCorrectionLevel.L));
	}

	/**
	 * A square QR code of the text with the icon drawn in its middle, a fifth of its width; the
	 * highest error correction keeps the covered modules readable.
	 */
	public static Bitmap createQRCodeWithIcon(String str, int size, Bitmap icon) throws WriterException {
		Bitmap bitmap = toBitmap(encode(str, size, ErrorCorrectionLevel.H));
		int side = size / 5;
		// For size 500 the icon side is 100, and its square spans 200 to 300 on both axes.
		int left = (size - side) / 2;
		Canvas canvas = new Canvas(bitmap);
		// A null source rectangle draws the whole icon, scaled into the square.
		canvas.drawBitmap(icon, null, new Rect(left, left, left + side, left + side), null);
		return bitmap;
	}

	private static BitMatrix encode(String str, int size, ErrorCorrectionLevel level) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, level);
		hints.put(EncodeHintType.MARGIN, 1);
		return new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, size, size, hints);
	}

	private static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major layout, index y * width + x, which is the order setPixels reads with a
				// stride of width.
				pixels[y * width + x] = matrix.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
