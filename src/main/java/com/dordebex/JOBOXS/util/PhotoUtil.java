/*
 * Loads, shrinks, straightens, encodes and saves photos, and builds Universal Image Loader display
 * options. getSmallBitmap is the shared loader: bitmapToString and PhotoCut both go through it, so
 * uploads and crops see the same capped, upright image. The two options builders differ only in
 * the circle displayer; both cache in memory and on disk and follow EXIF orientation.
 */
package com.dordebex.JOBOXS.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUtil {

	/**解码后图片长边的上限(像素)*/
	private static final int MAX_SIDE = 1280;

	/**圆形显示，resId为加载中、无地址和失败时显示的图片*/
	public static DisplayImageOptions getCircleOptions(int resId) {
		return new DisplayImageOptions.Builder().showImageOnLoading(resId)
				.showImageForEmptyUri(resId).showImageOnFail(resId)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new CircleBitmapDisplayer()).build();
	}

	/**普通显示，resId可以是图片或颜色*/
	public static DisplayImageOptions getNormalOptions(int resId) {
		return new DisplayImageOptions.Builder().showImageOnLoading(resId)
				.showImageForEmptyUri(resId).showImageOnFail(resId)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
	}

	/**
	 * 读取图片文件，缩小后按拍摄方向转正，失败返回null
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int sampleSize = 1;
		// Doubling until the long side fits: for a 4000x3000 photo, 4000 and then 2000 are too big
		// and 1000 fits, so sampleSize is 4 and the decode is about 1000x750. If the size read
		// fails, outWidth and outHeight are -1, sampleSize stays 1 and the decode below returns
		// null.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return null;
		}
		int degree = 0;
		// A read error leaves degree at 0 and returns the image as decoded; mirrored and other
		// orientations are also returned unrotated.
		try {
			switch (new ExifInterface(filePath).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			// filter true smooths the rotated pixels; the unrotated source is recycled because
			// only the rotated copy is returned.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			bitmap = rotated;
		}
		return bitmap;
	}

	/**图片文件转成JPEG的Base64字符串(不换行)，用于上传*/
	public static String bitmapToString(String filePath) throws IOException {
		Bitmap bitmap = getSmallBitmap(filePath);
		if (bitmap == null) {
			throw new IOException("无法读取图片: " + filePath);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		// Recycled right after compressing, since only the bytes are needed from here on.
		bitmap.recycle();
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * 把图片以JPEG保存为dir下的fileName，目录不存在时先创建；overwrite为false时不覆盖已有文件
	 */
	public static boolean saveBitmap(String dir, String fileName, Bitmap bitmap, boolean overwrite) {
		File destDir = new File(dir);
		if (!destDir.exists()) {
			// If the directory still cannot be created, opening the stream below throws
			// FileNotFoundException, which is caught and returns false.
			destDir.mkdirs();
		}
		File file = new File(destDir, fileName);
		// With overwrite false an existing file is left untouched; the caller gets the same false
		// as for a failed write.
		if (file.exists() && !overwrite) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			// The result reflects only whether writing and closing the stream threw an
			// IOException.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the DATA column of the first row the provider returns for the URI; any further rows
	 * are ignored, and a row without a value gives null.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		String res = null;
		// Returns null when the query gives no row.
		if (cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}
}
