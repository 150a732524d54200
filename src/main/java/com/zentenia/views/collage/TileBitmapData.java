/*
 * Carries one tile's picture state from setup through decoding: a snapshot of the tile's id,
 * bounds and zoom, the target decode size, and the fields ImageLoadTask fills in later.
 */
package com.zentenia.views.collage;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;

public class TileBitmapData {
	int tileId;
	RectF origTileScreenBounds;
	float origTileZoom;
	float origLayoutLargestSide;
	String path;
	int normWidth;
	int normHeight;
	int rawWidth;
	int rawHeight;
	int defaultAngle;
	float preZoom;
	Bitmap mBitmap;
	
	public TileBitmapData(ClassicLayoutTile tile, float boundsW) {
		int sdkVersion = Build.VERSION.SDK_INT;
		// On API 10 and up, k is 1.5 when both tile dimensions are at most 0.9, else 1; below
		// that, 2.0 when either is at most 0.9, else 1.5. Example: a screen width of 400 with k
		// 1.5 gives normWidth 600.
		float k = (sdkVersion >= 10) ? ((tile.getWidth() <= 0.9 && tile.getHeight() <= 0.9) ? 1.5f : 1f) : ((tile.getWidth() <= 0.9 || tile.getHeight() <= 0.9) ? 2.0f : 1.5f);
		this.tileId = tile.getId();
		// Copied, so later changes to the tile's bounds do not alter the snapshot.
		this.origTileScreenBounds = new RectF(tile.getScreenBounds());
		this.origTileZoom = tile.getLastZoom();
		this.origLayoutLargestSide = boundsW;
		this.path = tile.getPicture().picturePath;
		this.normWidth = (int)(tile.getScreenWidth() * k);
		this.normHeight = (int)(tile.getScreenHeight() * k);
		this.rawWidth = 0;
		this.rawHeight = 0;
		this.defaultAngle = 0;
		this.preZoom = 0f;
		this.mBitmap = null;
	}
}
