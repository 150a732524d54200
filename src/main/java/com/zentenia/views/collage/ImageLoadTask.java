/*
 * Copies one picture into a working file on a background thread, reads its EXIF orientation and
 * decodes a downsampled bitmap sized for the tile, then reports the result to a listener on the UI
 * thread. setTaskData must run before execute, because doInBackground ignores its arguments and
 * works only from the fields that setTaskData sets. The copy step, moveFile, looks at the source
 * string to choose between a content-resolver stream, a URL connection and a local channel copy.
 * Results travel in a TileBitmapData. Failures are recorded in errorMessage or outOfMemory, and
 * onPostExecute turns them into onBitmapLoadError.
 */
package com.zentenia.views.collage;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;

public class ImageLoadTask extends AsyncTask<String, Void, Void> {

	/**
	 * Called from onPostExecute, at most one of the two per run.
	 */
	public static interface OnCompleteListener {
		public void onBitmapReady(ClassicLayoutTile tile, TileBitmapData tbd);
		public void onBitmapLoadError(String picturePath, boolean outOfMemoryError, String errorMessage);
	}
	
	/**
	 * Set on the background thread and read in onPostExecute; non-null means the load failed with
	 * an IOException message.
	 */
	private String errorMessage = null;
	private TileBitmapData tbd;
	private ClassicLayoutTile tile;
	String srcPath;
	String workFilePath;
	boolean unlinkSrc;
	ContentResolver contentResolver;
	/**
	 * Set when decoding runs out of memory; errorMessage then stays null, so the listener receives
	 * a null message.
	 */
	private boolean outOfMemory;
	
	OnCompleteListener listener = null;
	
	public void setTaskData(ClassicLayoutTile tile, float boundsW, String srcPath, String workFilePath, boolean unlinkSrc, ContentResolver contentResolver) {
		// The TileBitmapData is built here, so it captures the tile's bounds, zoom and target
		// decode size when the task is set up, not when it runs.
		this.tbd = new TileBitmapData(tile, boundsW);
		this.tile = tile;
		this.srcPath = srcPath;
		this.workFilePath = workFilePath;
		this.unlinkSrc = unlinkSrc;
		this.contentResolver = contentResolver;
	}
	
	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			// Move the image to a working dir
			moveFile(srcPath, workFilePath, unlinkSrc, contentResolver);
			// The data points at the working file only after a successful copy; if the copy
			// throws, tbd.path keeps the tile's own picture path, and the error callback reports
			// that path.
			tbd.path = workFilePath;

			// Scan original image exif attrs to determine its orientation
			ExifInterface exif = new ExifInterface(tbd.path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Stores the rotation as quarter turns: 90 becomes 1, 180 becomes 2, 270 becomes 3,
			// and mirrored or unknown orientations fall to 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				tbd.defaultAngle = 1;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				tbd.defaultAngle = 2;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				tbd.defaultAngle = 3;
				break;
			default:
				tbd.defaultAngle = 0;
				break;
			}

			// Loads image into bitmap	    
			BitmapFactory.Options bfOpts = new BitmapFactory.Options();
			// The first pass reads only the dimensions without allocating pixels; a zero or
			// negative size means the file is not a decodable image.
			bfOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(tbd.path, bfOpts);
			tbd.rawWidth = bfOpts.outWidth;
			tbd.rawHeight = bfOpts.outHeight;
			if (tbd.rawWidth <= 0 || tbd.rawHeight <= 0) {
				throw new IOException("Could not decode image data");
			}
			bfOpts.inJustDecodeBounds = false;
			// Each ratio is truncated and floored at 1, and the smaller one is used so neither
			// side is sampled past its target. Example: raw 4000x3000 with target 1000x800 gives 4
			// and 3, so the sample size is 3.
			int widthScaleSize = (int) ((float)tbd.rawWidth / (float)tbd.normWidth);
			if (widthScaleSize == 0) widthScaleSize = 1;
			int heightScaleSize = (int) ((float)tbd.rawHeight / (float)tbd.normHeight);
			if (heightScaleSize == 0) heightScaleSize = 1;
			bfOpts.inSampleSize = widthScaleSize > heightScaleSize ? heightScaleSize : widthScaleSize;
			tbd.mBitmap = BitmapFactory.decodeFile(tbd.path, bfOpts);
			if (tbd.mBitmap == null) {
				throw new IOException("Could not decode image data");
			}
			// Records how much the decode shrank the image; in the example above, a
			// 1333-pixel-wide bitmap from a 4000-pixel original gives about 0.333.
			tbd.preZoom = (float)tbd.mBitmap.getWidth() / (float)tbd.rawWidth;
		} catch (IOException e) {
			errorMessage = e.getMessage();
		} catch (OutOfMemoryError e) {
			// Catching this lets the task still report through the listener instead of failing on
			// the background thread.
			outOfMemory = true;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		// Runs on the UI thread; an error takes priority over success, and with no listener the
		// result is dropped.
		if (errorMessage != null || outOfMemory) {
			if (listener != null) listener.onBitmapLoadError(tbd.path, outOfMemory, errorMessage);
		} else {
			if (listener != null) listener.onBitmapReady(tile, tbd);
		}
	}

	public static void getFileFromURI(String srcPath, String targetPath, ContentResolver resolver) throws IOException {
		Uri source = Uri.parse(srcPath);
		InputStream srcInputStream;

		// Read the source
		if (srcPath.startsWith("content://")) {
			// Source is a content stream
			srcInputStream = resolver.openInputStream(source);	    		
		} else {
			// Source is remote resource
			URL url;
			try {
				url = new URL(srcPath);
				URLConnection connection = url.openConnection();
				srcInputStream = connection.getInputStream();
			} catch (MalformedURLException ex) {
				return;	
			}
		}

		// Write the target
		String exceptionMessage = null;
		FileOutputStream outStream = null;
		try {
			int bytesRead = 0;
			byte[] buffer = new byte[4096];
			File outFile = new File(targetPath);
			// createNewFile leaves an existing file in place; FileOutputStream then truncates it.
			outFile.createNewFile();
			outStream = new FileOutputStream(outFile);
			while((bytesRead = srcInputStream.read(buffer)) > -1) {
				outStream.write(buffer, 0, bytesRead);
			}

		} catch (Throwable ex) {
			// Keeps the message, or the exception's text if it has no message, so it can be
			// rethrown after cleanup.
			exceptionMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		} finally {
			try {if (srcInputStream != null) srcInputStream.close();} catch(Throwable tt) {}
			try {if (outStream != null) outStream.close();} catch(Throwable tt) {}
		}

		if(exceptionMessage != null) throw new IOException(exceptionMessage);
	}

	public static void moveFile(String srcPath, String targetPath, boolean removeSource, ContentResolver resolver) throws IOException {
		boolean isHttp = false;
		try {
			new URL(srcPath);
			isHttp = true;
		} catch (MalformedURLException e) {
		}
		if (isHttp) {
			getFileFromURI(srcPath, targetPath, resolver);
		} else {
			if (srcPath.startsWith("content://")) {
				getFileFromURI(srcPath, targetPath, resolver);
				return;
			}
			String exceptionMessage = null;
			File src = new File(srcPath);
			File dest = new File(targetPath);
			FileInputStream fromStream = null;
			FileOutputStream toStream = null;
			FileChannel fromChannel = null;
			FileChannel toChannel = null;
			try {
				dest.createNewFile();
				fromStream = new FileInputStream(src);
				toStream = new FileOutputStream(dest);
				fromChannel = fromStream.getChannel();
				toChannel = toStream.getChannel();
				// Copies the whole file in one transfer starting at offset 0.
				fromChannel.transferTo(0, fromChannel.size(), toChannel);
			} catch (Throwable ex) {
				exceptionMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			} finally {
				// Each close is guarded separately so one failure cannot skip the others.
				try {if (fromStream != null) fromStream.close();} catch(Throwable tt) {}
				try {if (toStream != null) toStream.close();} catch(Throwable tt) {}
				try {if (fromChannel != null && fromChannel.isOpen()) fromChannel.close();} catch(Throwable tt) {}
				try {if (toChannel != null && toChannel.isOpen()) toChannel.close();} catch(Throwable tt) {}
			}
			// The source is deleted only once the copy is complete.
			if(removeSource && exceptionMessage == null) src.delete();
			if(exceptionMessage != null) throw new IOException(exceptionMessage);
		}
	}
}
