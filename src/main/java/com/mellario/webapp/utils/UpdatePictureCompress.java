/*
 * Resolves a picked picture Uri to a file path, re-encodes the picture as a reduced JPEG in the
 * cache dir for upload, and deletes those copies later. getPath handles document Uris by authority
 * and hands every other Uri to getRealPathFromURI; both end in queryData, which reads the
 * MediaStore DATA column. Failures are never thrown: they return the string "error", which callers
 * must compare against. FilePathToUri writes the upload_ copies that delTempFile removes, so the
 * prefix ties the two together.
 */
package com.mellario.webapp.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Turns a picked picture into a file path, compresses it into a temp file for upload, and
 * deletes those temp files.
 */
public class UpdatePictureCompress {

	/**
	 * Shared by FilePathToUri and delTempFile, so changing it also changes which files are
	 * deleted.
	 */
	static final String TEMP_PREFIX = "upload_";
	/**
	 * Longest side in pixels that a decoded picture may keep before it is subsampled.
	 */
	static final int MAX_SIDE = 1024;

	/** Path of a document Uri, "error" when it has none. */
	public static String getPath(Context context, Uri uri) {
		try {
			if (DocumentsContract.isDocumentUri(context, uri)) {
				// A document id has the form type:value; ids without a colon make split[1] throw,
				// and the catch below turns that into "error".
				String[] split = DocumentsContract.getDocumentId(uri).split(":");
				String authority = uri.getAuthority();
				if ("com.android.externalstorage.documents".equals(authority)) {
					// Only the primary volume maps to a path; any other volume reaches the "error"
					// return below.
					if ("primary".equalsIgnoreCase(split[0]))
						return Environment.getExternalStorageDirectory() + "/" + split[1];
				} else if ("com.android.providers.media.documents".equals(authority)) {
					return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
				} else if ("com.android.providers.downloads.documents".equals(authority)) {
					// A non-numeric download id throws NumberFormatException, which the catch
					// turns into "error".
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(split[0]));
					return queryData(context, contentUri, null, null);
				}
				return "error";
			}
		} catch (Exception e) {
			return "error";
		}
		return getRealPathFromURI(uri, context);
	}

	/** Path of a content or file Uri, "error" when it has none. */
	public static String getRealPathFromURI(Uri uri, Context context) {
		if (null == uri)
			return "error";
		// File Uris already carry the path; anything else is looked up through the content
		// resolver.
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		return queryData(context, uri, null, null);
	}

	/**
	 * Reads only the DATA column of the first matching row. A missing row, a null value, or any
	 * exception all give "error", and the cursor is closed in every case.
	 */
	static String queryData(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
			if (null != cursor && cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				if (null != path)
					return path;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return "error";
	}

	/** Compresses the picture at path into a temp JPEG and returns its Uri. */
	public static Uri FilePathToUri(String path, Context context) {
		// The first decode reads only the dimensions, so the full bitmap is never loaded at its
		// original size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample doubles until both sides fit. For 3000x2000: 2 gives 1500, still over 1024,
		// so 4 gives 750x500 and the loop stops. An unreadable file reports negative sizes, so the
		// sample stays 1.
		while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE)
			sample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// If the picture cannot be decoded, the original path is returned as the Uri,
		// uncompressed.
		if (null == bitmap)
			return Uri.fromFile(new File(path));
		// The timestamp keeps names unique between calls, and the prefix marks the file for
		// delTempFile.
		File temp = new File(context.getCacheDir(), TEMP_PREFIX + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(temp);
			// JPEG at quality 80, whatever the source format.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// On a write failure the caller gets the original file rather than a partial copy.
			return Uri.fromFile(new File(path));
		} finally {
			// Runs on both the success and the failure path, so the bitmap's memory is released
			// before returning.
			bitmap.recycle();
		}
		return Uri.fromFile(temp);
	}

	public static void delTempFile(Context context) {
		// listFiles returns null if the cache dir cannot be listed, in which case nothing is
		// deleted.
		File[] files = context.getCacheDir().listFiles();
		if (null == files)
			return;
		for (File f : files) {
			// Only names starting with TEMP_PREFIX are removed, so other cache files, such as
			// camera_ shots, stay.
			if (f.getName().startsWith(TEMP_PREFIX))
				f.delete();
		}
	}
}
