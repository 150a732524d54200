/*
 * Holds one collage picture: a downscaled bitmap, raw size, EXIF turn count, the bitmap-to-raw
 * ratio preZoom and an optional sharper zoom cache. loadFile or setBitmap fill these; loadCache
 * debounces cache loads on a Handler, decodes on a new thread and installs only a successful
 * result.
 */
package com.zentenia.views.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.view.View;

import java.io.IOException;

public class DipticPicture {
	/**
	 * The picture bitmap. Scaled to the maximum resolution needed on screen.
	 */
	Bitmap picture = null;
	
	/**
	 * Height and width of raw picture (NON-PRESCALED)
	 */
	int rawHeight = 0, rawWidth = 0;
	
	/**
	 * Default reverse angle - the number of times we should rotate picture right to make it level 
	 */
	int defaultAngle = 0;
	
	/**
	 * Ratio of the loaded bitmap width to the raw picture width
	 */
	public float preZoom = 1f;
	
	/**
	 * Replaced from a background worker and released by clear.
	 */
	ZoomCache zoomCache = null;
	
	/**
	 * Full path to picture file
	 */
	public String picturePath = null;
	
	public void setPictureFile(String picturePath){
		this.picturePath = picturePath;
	}

	/**
	 * Forgets the path too, so setPictureFile must precede another loadFile.
	 */
	public synchronized void clear(){
		if(null != picture){
			picture.recycle();
			picture = null;
		}

		if(null != zoomCache){
			if(null != zoomCache.bitmap){
				zoomCache.bitmap.recycle();
				zoomCache.bitmap = null;
			}
			zoomCache = null;
		}
		picturePath = null;
	}

	/**
	 * Reads the EXIF orientation and decodes the picture subsampled to the given screen size
	 * @throws IOException 
	 */
	public void loadFile(int screenWidth, int screenHeight) throws IOException{
		if(null == picturePath){
			throw new IOException("No picture file assigned to tile");
		}
		ExifInterface exif = new ExifInterface(picturePath);
		int exifAngle = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		// Quarter turns right: 90 is 1, 180 is 2, 270 is 3; other orientations count as 0.
		switch(exifAngle){
			case ExifInterface.ORIENTATION_ROTATE_90:
				defaultAngle = 1;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				defaultAngle = 2;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				defaultAngle = 3;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			default:
				defaultAngle = 0;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(
				picturePath,
				options);
		rawWidth = options.outWidth;
		rawHeight = options.outHeight;
		if(rawWidth <= 0 || rawHeight <= 0){
			throw new IOException("Could not decode image data");
		}
		options.inJustDecodeBounds = false;
		// Sample size is the smaller per-axis raw-to-screen ratio, at least 1. Example: 4000 by
		// 3000 on 1000 by 1000 gives 4 and 3, so 3.
		int widthScaleSize = (int) ((float)rawWidth / (float)screenWidth);
		if(0 == widthScaleSize){
			widthScaleSize = 1;
		}
		int heightScaleSize = (int) ((float)rawHeight / (float)screenHeight);
		if(0 == heightScaleSize){
			heightScaleSize = 1;
		}
		options.inSampleSize = heightScaleSize < widthScaleSize ? heightScaleSize : widthScaleSize;
		picture = BitmapFactory.decodeFile(picturePath, options);
		if(null == picture){
			throw new IOException("Could not decode image data");
		}
		// Example: raw width 4000 decoded to 2000 gives 0.5.
		preZoom = (float) picture.getWidth() / (float) rawWidth;
	}
	
	public void setBitmap(TileBitmapData bitmapData){
		if(null != picture && picture != bitmapData.mBitmap){
			picture.recycle();
		}
		picture = bitmapData.mBitmap;
		defaultAngle = bitmapData.defaultAngle;
		rawWidth = bitmapData.rawWidth;
		rawHeight = bitmapData.rawHeight;
		preZoom = bitmapData.preZoom;
	}

	public void loadCache(Handler hCache, float zoom, RectF zoomCacheArea, View view){
		// Each call cancels the pending one, so only the last request within 750 ms runs.
		hCache.removeCallbacksAndMessages(null);
		hCache.postDelayed(new CacheLoader(preZoom, zoom, zoomCacheArea, view), 750);
	}
	
	private class CacheLoader implements Runnable {
		ZoomCache zoomCache;
		View view;
		
		public CacheLoader(float preZoom, float zoom, RectF bounds, View view){
			zoomCache = ZoomCacheFactory.getZoomCacheInstance(
				preZoom, 
				zoom, 
				bounds);
			this.view = view;
		}

		@Override
		public void run() {
			new Thread(new CacheLoaderWorker(zoomCache, view)).start();
		}
	}
	
	private class CacheLoaderWorker implements Runnable {
		private ZoomCache zoomCache;
		View view;
		
		public CacheLoaderWorker(ZoomCache zoomCache, View view){
			this.zoomCache = zoomCache;
			this.view = view;
		}

		@Override
		public void run() {
			this.zoomCache.loadCache(picturePath);
			// A failed load keeps the old cache; postInvalidate may be called from this worker
			// thread.
			if(zoomCache.bitmap != null){
				DipticPicture.this.zoomCache = zoomCache;
			}
			view.postInvalidate();
		}
	}

	public int getDefaultAngle(){
		return defaultAngle;
	}
	
	public Bitmap getData(){
		return picture;
	}

	public ZoomCache getZoomCache() {
		return zoomCache;
	}
}
