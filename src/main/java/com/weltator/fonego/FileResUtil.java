/*
 * Classifies file paths as archive, image, audio or video by finding a known extension in the
 * name, and decodes images into bitmaps scaled down to save memory. The file decoder reads only
 * the image bounds first, then picks a sample size from half the screen size before decoding
 * pixels. The stream decoder buffers the whole stream into bytes and always decodes at half size.
 */
package com.weltator.fonego;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FileResUtil {
	
	/**
	 * Extensions match anywhere after the first character, so "a.zip.txt" counts as an archive
	 * while a bare ".zip" does not.
	 */
	private static final String EXTEND_ZIP = ".zip";
	private static final String EXTEND_RAR = ".rar";
	private static final String EXTEND_APK = ".apk";
	private static final String EXTEND_GIF = ".gif";
	private static final String EXTEND_WEBP = ".webp";
	private static final String EXTEND_PNG = ".png";
	private static final String EXTEND_JPEG = ".jpeg";
	private static final String EXTEND_JPG = ".jpg";
	private static final String EXTEND_MP3 = ".mp3";
	private static final String EXTEND_MP4 = ".mp4";
	
	/**
	 * Determine if a compressed file
	 * @param fileName File path
	 * @return Return true if is a compressed file
	 */
	public static boolean isZipFile(String fileName) {
		
		boolean result = false;
		
		if(TextUtils.isEmpty(fileName)) {
			return result;
		}
		
		if(fileName.lastIndexOf(EXTEND_ZIP) > 0) {
			result = true;
		}else if(fileName.lastIndexOf(EXTEND_RAR) > 0) {
			result = true;
		}else if(fileName.lastIndexOf(EXTEND_APK) > 0) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Determine if a picture file
	 * @param fileName File path
	 * @return Return true if is a picture file
	 */
	public static boolean isJpgFile(String fileName, boolean isCheckBounds) {
		
		boolean result = false;
		
		if(TextUtils.isEmpty(fileName)) {
			return result;
		}
		
		// A file the decoder can read gets a real outWidth and counts as an image whatever its
		// name; otherwise outWidth stays -1 and the extension checks decide.
		if(isCheckBounds) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, opts);
			if(opts.outWidth != -1) {
				result = true;
			}else if(fileName.lastIndexOf(EXTEND_JPG) > 0) {
				result = true;
			}else if(fileName.lastIndexOf(EXTEND_JPEG) > 0) {
				result = true;
			}else if(fileName.lastIndexOf(EXTEND_PNG) > 0) {
				result = true;
			}else if(fileName.lastIndexOf(EXTEND_WEBP) > 0) {
				result = true;
			}else if(fileName.lastIndexOf(EXTEND_GIF) > 0) {
				result = true;
			}
		}else if(fileName.lastIndexOf(EXTEND_JPG) > 0) {
			result = true;
		}else if(fileName.lastIndexOf(EXTEND_JPEG) > 0) {
			result = true;
		}else if(fileName.lastIndexOf(EXTEND_PNG) > 0) {
			result = true;
		}else if(fileName.lastIndexOf(EXTEND_WEBP) > 0) {
			result = true;
		}else if(fileName.lastIndexOf(EXTEND_GIF) > 0) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Determine if a music file
	 * @param fileName File path
	 * @return Return true if is a music file
	 */
	public static boolean isMp3File(String fileName) {
		return !TextUtils.isEmpty(fileName) && fileName.lastIndexOf(EXTEND_MP3) > 0;
	}
	
	/**
	 * Determine if a movie file
	 * @param fileName File path
	 * @return Return true if is a movie file
	 */
	public static boolean isMp4File(String fileName) {
		return !TextUtils.isEmpty(fileName) && fileName.lastIndexOf(EXTEND_MP4) > 0;
	}
	
	/**
	 * Returns the larger rounded ratio of original to requested size, or 1 when the image already
	 * fits; e.g. 4000x3000 against 540x960 gives round(7.41)=7 and round(3.13)=3, so 7. A failed
	 * bounds decode leaves both dimensions at -1, giving 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		
		//getting the original dimensions
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if(width > reqWidth || height > reqHeight) {
			
			//ratios of the original to the requested height and width
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);
			
			//choosing the largest ratio as the inSampleSize
			inSampleSize = Math.max(widthRatio, heightRatio);
		}
		return inSampleSize;
	}
	
	public static Bitmap getCompressBitmapByFile(String path) {
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This pass only fills outWidth and outHeight without allocating pixels, so the sample
		// size is known before the real decode.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		
		opts.inSampleSize = calculateInSampleSize(opts, screenWidth()/2, screenHeight()/2);
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		// Bounds-only mode must be cleared, or the second decode would again return no bitmap.
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}
	
	public static Bitmap getBitmapByByte(byte[] datas) {
		// An empty array yields null without calling the decoder.
		if(datas.length > 0) {
			return BitmapFactory.decodeByteArray(datas, 0, datas.length);
		}
		return null;
	}
	
	public static Bitmap getCompressBitmapByStream(InputStream is) {
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		
		byte[] datas = new byte[0];
		// If reading fails, datas stays empty and both decodes below get zero bytes.
		try {
			datas = readStream(is);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		BitmapFactory.decodeByteArray(datas, 0, datas.length, opts);
		// Fixed at 2, halving width and height regardless of the bounds just read.
		opts.inSampleSize = 2;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(datas, 0, datas.length, opts);
	}
	
	private static byte[] readStream(InputStream is) throws Exception {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		try {
			// Copies in 1024-byte chunks until read returns -1; the caller's stream is closed in
			// finally and cannot be reused.
			while((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			baos.close();
		} finally {
			is.close();
		}
		return baos.toByteArray();
	}
	
	private static int screenWidth() {
		// Screen size comes from the display metrics of the context returned by
		// FoneApp.getContext().
		return FoneApp.getContext().getResources().getDisplayMetrics().widthPixels;
	}
	
	private static int screenHeight() {
		return FoneApp.getContext().getResources().getDisplayMetrics().heightPixels;
	}

}
