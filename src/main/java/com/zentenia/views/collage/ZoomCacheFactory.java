/*
 * Returns a ZoomCacheV10 on API level 10 or higher and a plain ZoomCache on older devices.
 */
package com.zentenia.views.collage;

import android.graphics.RectF;
import android.os.Build;

public class ZoomCacheFactory {
	public static ZoomCache getZoomCacheInstance(float startZoom, float stopZoom, RectF size) {
		if (Build.VERSION.SDK_INT >= 10) {
			return new ZoomCacheV10(startZoom, stopZoom, size);
		} else {
			return new ZoomCache(startZoom, stopZoom, size); 
		}
	}
}
