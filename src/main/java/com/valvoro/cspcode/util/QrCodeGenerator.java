/*
 * Renders a string as a 500x500 black-and-white QR code bitmap, optionally with a logo scaled into
 * its center and then the whole code pasted onto a background image. createQrCode encodes the
 * string with ZXing, fills a pixel array and passes the result first through overlayCenter and
 * then through overlayAt. Both helpers draw onto a new ARGB_8888 bitmap rather than altering their
 * inputs.
 */
package com.valvoro.cspcode.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrCodeGenerator {

	private static Bitmap overlayCenter(final Bitmap bitmap, final Bitmap overlay, final float overlayScale) {
		if (bitmap == null)
			return null;
		if (overlay == null)
			return bitmap;

		float scale = overlayScale;
		// A scale outside 0 to 1 falls back to 0.2, so the logo then spans a fifth of each side.
		if (scale < 0.0f || scale > 1.0f) {
			scale = 0.2f;
		}

		final int srcWidth = bitmap.getWidth();
		final int srcHeight = bitmap.getHeight();
		final int overlayWidth = overlay.getWidth();
		final int overlayHeight = overlay.getHeight();
		final Bitmap result = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);
		int centerX = srcWidth / 2;
		int centerY = srcHeight / 2;
		// Scaling about the center maps the overlay's own width onto scale times the bitmap width:
		// a 500 px code, a 50 px logo and scale 0.2 give a factor of 2, so the logo is drawn 100
		// px wide and centered.
		canvas.scale(scale * srcWidth / overlayWidth, scale * srcHeight / overlayHeight, centerX, centerY);
		canvas.drawBitmap(overlay, centerX - overlayWidth/2, centerY - overlayHeight/2, null);
		return result;
	}

	private static Bitmap overlayAt(final Bitmap bitmap, final Bitmap overlay,final int overlayWidth,final int overlayHeight,final int x,final int y,final int overlayLineWidth) {
		if (bitmap == null)
			return null;
		if (overlay == null)
			return bitmap;

		final int srcWidth = bitmap.getWidth();
		final int srcHeight = bitmap.getHeight();
		final int overlayBitmapWidth = overlay.getWidth();
		// The overlay is resized so that its width becomes overlayLineWidth: a 500 px code with
		// overlayLineWidth 250 gives scale 0.5.
		float scale =overlayLineWidth*1.0f/overlayBitmapWidth;
		Matrix m = new Matrix();
		m.preScale(scale,scale);
		// the overlay is cropped as a square of its own width
		Bitmap scaledOverlay = Bitmap.createBitmap(overlay, 0, 0, overlayBitmapWidth, overlayBitmapWidth, m, false);
		final Bitmap result = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);
		// The scaled overlay's top-left corner lands at (x, y) on a copy of the first bitmap, so
		// the result keeps the background's size.
		canvas.drawBitmap(scaledOverlay, x,y, null);
		return result;
	}

	public static Bitmap createQrCode(final String codeStr,final Bitmap bmp,final Bitmap backgroundBmp,final float centerImageScale,final int overlayWidth, final int overlayHeight,int x,int y,int overlayLineWidth){
		if(TextUtils.isEmpty(codeStr))
			return  null;
		try {
			Hashtable<EncodeHintType,String> hints = new Hashtable<EncodeHintType,String>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// Level H keeps the code readable with roughly 30 percent of it obscured, which leaves
			// room for the center logo.
			hints.put(EncodeHintType.ERROR_CORRECTION, "H");

			// A margin of one module keeps the quiet zone around the code narrow.
			hints.put(EncodeHintType.MARGIN,"1");
			int width = 500;
			int height = 500;
			QRCodeWriter iWriter = new QRCodeWriter();
			BitMatrix bitMatrix = iWriter.encode(codeStr, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for(int i=0;i<height;i++){
				for (int j=0;j<width;j++){
					// BitMatrix.get takes (x, y), so j is the column and i the row in the
					// row-major pixel array.
					if (bitMatrix.get(j, i)) {
						pixels[i * width + j] = Color.BLACK;
					}else{
						pixels[i * width + j] = Color.WHITE;
					}
				}
			}
			Bitmap bitmap =Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			Bitmap bitmap2=bitmap;
			if(bmp!=null){
				bitmap2=overlayCenter(bitmap,bmp,centerImageScale);
			}
			if(backgroundBmp!=null)
				bitmap2=overlayAt(backgroundBmp,bitmap2,overlayWidth,overlayHeight,x,y,overlayLineWidth);
			return bitmap2;
		} catch (WriterException e) {
			e.printStackTrace();
		}
		// An encoding failure is printed and reported as null, the same result as an empty input
		// string.
		return null;
	}
}
