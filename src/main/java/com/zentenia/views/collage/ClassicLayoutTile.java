/*
 * Represents one cell of a collage layout. It holds the cell's rectangle in layout units and on
 * screen, the picture placed in it, and the picture's pan offsets, zoom, quarter-turn angle and
 * mirror flags. getScreenCoordinates and getRawPictureCoordinates move points between raw picture
 * pixels and tile-local screen positions. rotate90 and the mirror toggles use them to keep the
 * picture point at the tile's center in place while the orientation changes. saveTransformation
 * and restoreTransformation snapshot these values and rebuild them when the layout is rescaled,
 * and assignBitmap installs a new bitmap under the spin lock, either fitting it to cover the cell
 * or reusing a recorded zoom and center.
 */
package com.zentenia.views.collage;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class ClassicLayoutTile {
	/**
	 * True while some thread holds the tile through lock(); assignBitmap holds it for its whole
	 * body.
	 */
	AtomicBoolean locked = new AtomicBoolean(false);
	private int id;
	/**
	 * Line indices default to -1 until a setter assigns one; this class only stores and returns
	 * them.
	 */
	private int topLine = -1;
	private int bottomLine = -1;
	private int leftLine = -1;
	private int rightLine = -1;
	/**
	 * bounds is in layout units and screenBounds is its on-screen rectangle; screenBounds starts
	 * empty, so screen width and height read 0 until it is set.
	 */
	private RectF bounds = new RectF();
	private RectF screenBounds = new RectF(0, 0, 0, 0);
	private DipticPicture picture = new DipticPicture();
	private float offsetX = 0f;
	private float offsetY = 0f;
	private float zoom;
	private float lastZoom;
	private float lastCenterX;
	private float lastCenterY;
	private boolean mirrorH = false;
	private boolean mirrorV = false;
	private int angle = 0;
	/**
	 * The save fields hold the snapshot taken by saveTransformation, with saveZoom kept as zoom
	 * multiplied by preZoom.
	 */
	private float saveOffsetX = 0;
	private float saveOffsetY = 0;
	private float saveZoom = 0;
	private float saveLargestSide = 0;
	private boolean saveMirrorH = false;
	private boolean saveMirrorV = false;
	private int saveAngle = 0;
	private RectF saveBounds = new RectF();

	public ClassicLayoutTile(int id) {
		this.id = id;
	}

	// Spins until the tile lock is acquired.
	public boolean lock() {
		// Busy-waits rather than blocking, so it only ever returns true; pair it with unlock in a
		// finally block as assignBitmap does.
		while (!locked.compareAndSet(false, true)) {
		}
		return true;
	}

	public void unlock() {
		// Unlocking a tile that is not locked only logs; the flag is cleared either way.
		if (!locked.get()) {
			Log.e("TILE", "Attempt to unlock not locked tile");
		}
		locked.set(false);
	}

	public void saveTransformation() {
		saveOffsetX = offsetX;
		saveOffsetY = offsetY;
		saveZoom = zoom * picture.preZoom;
		// Keeping the larger screen side lets restoreTransformation scale zoom by how much the
		// tile grew or shrank.
		saveLargestSide = Math.max(getScreenWidth(), getScreenHeight());
		saveMirrorH = mirrorH;
		saveMirrorV = mirrorV;
		saveAngle = angle;
		saveBounds.set(bounds);
	}

	public void restoreTransformation(float sx, float sy, float tx, float ty) {
		offsetX = saveOffsetX;
		offsetY = saveOffsetY;
		mirrorH = saveMirrorH;
		mirrorV = saveMirrorV;
		angle = saveAngle;
		bounds.set(saveBounds);
		// Rebuilds screen bounds from the restored layout bounds using scale sx, sy and
		// translation tx, ty.
		screenBounds.set(bounds.left * sx + tx, bounds.top * sy + ty, tx + bounds.right * sx, ty + bounds.bottom * sy);
		// Example: saveLargestSide 600 and restored bounds 100 by 50 with sx = sy = 8 give
		// max(800, 400) / 600 ≈ 1.33, so the picture grows with the tile.
		float scale = Math.max((bounds.right - bounds.left) * sx, (bounds.bottom - bounds.top) * sy) / saveLargestSide;
		// Dividing by the current preZoom makes zoom × preZoom equal the saved effective scale
		// times scale, even if preZoom changed after the save.
		zoom = saveZoom / picture.preZoom * scale;
		if (null != manipulator) {
			manipulator.fixateTile();
		}
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public void resetMirrors() {
		mirrorH = false;
		mirrorV = false;
	}

	public void resetPicturePath() {
		picture.picturePath = null;
	}

	public void clear() {
		manipulator.shutdown();
		picture.clear();
	}

	public void rotate90() {
		// Records the raw picture point now at the tile center before the orientation changes.
		getOrigCenterPoint();
		// angle counts quarter turns and wraps from 3 back to 0.
		angle = (angle + 1) % 4;
		// A quarter turn exchanges the screen axes, so the two mirror flags are swapped to follow
		// them.
		boolean tmp = mirrorH;
		mirrorH = mirrorV;
		mirrorV = tmp;
		panToOrigCenter();
	}

	public void mirrorHorizontally() {
		getOrigCenterPoint();
		mirrorH = !mirrorH;
		panToOrigCenter();
	}

	public void setHMirror(boolean value) {
		mirrorH = value;
	}

	public void setVMirror(boolean value) {
		mirrorV = value;
	}

	public void mirrorVertically() {
		getOrigCenterPoint();
		mirrorV = !mirrorV;
		panToOrigCenter();
	}

	/**
	 * Scratch point shared by getOrigCenterPoint and panToOrigCenter; the first must fill it
	 * before the second reads it.
	 */
	private PointF centerOrig = new PointF();

	private void getOrigCenterPoint() {
		centerOrig.x = getScreenWidth() / 2.0f;
		centerOrig.y = getScreenHeight() / 2.0f;
		getRawPictureCoordinates(centerOrig, offsetX, offsetY, zoom);
	}

	private void panToOrigCenter() {
		// Maps the saved raw point through the new orientation; its distance from the tile center
		// is how far the picture must pan back.
		getScreenCoordinates(centerOrig, offsetX, offsetY, zoom);
		float shiftX = centerOrig.x - getScreenWidth() / 2.0f;
		float shiftY = centerOrig.y - getScreenHeight() / 2.0f;
		// Moves through the manipulator rather than setting the offsets directly, then fixates the
		// result.
		manipulator.moveTile(offsetX - shiftX, offsetY - shiftY);
		manipulator.fixateTile();
	}

	public boolean mirroredHorizontally() {
		return mirrorH;
	}

	public boolean mirroredVertically() {
		return mirrorV;
	}

	public int getAngle() {
		return angle;
	}

	public void setBounds(float left, float top, float right, float bottom) {
		bounds.left = left;
		bounds.top = top;
		bounds.right = right;
		bounds.bottom = bottom;
	}

	public void setScreenBounds(float left, float top, float right, float bottom) {
		screenBounds.left = left;
		screenBounds.top = top;
		screenBounds.right = right;
		screenBounds.bottom = bottom;
	}

	public void setXOffset(float x) {
		offsetX = x;
	}

	public void setYOffset(float y) {
		offsetY = y;
	}

	public void setOffsets(float x, float y) {
		offsetX = x;
		offsetY = y;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public void setLastZoom(float z) {
		lastZoom = z;
	}

	public float getLastZoom() {
		return lastZoom;
	}

	public void setSaveZoom(float z) {
		saveZoom = z;
	}

	public void setLastCenter(float x, float y) {
		lastCenterX = x;
		lastCenterY = y;
	}

	public float getSaveLargestSide() {
		return saveLargestSide;
	}

	public void setSaveLargestSide(float saveLargestSide) {
		this.saveLargestSide = saveLargestSide;
	}

	private boolean selected = false;
	private boolean active = false;
	public boolean resetTransformations;
	public int imagePicked = 0;

	public void markSelected(boolean isSelected) {
		selected = isSelected;
	}

	public void setActive(boolean isActive) {
		active = isActive;
	}

	public boolean isActive() {
		return active;
	}

	public void setPictureFile(String picturePath, boolean resetTransformation) {
		picture.setPictureFile(picturePath);
		resetTransformations = resetTransformation;
	}

	public void assignBitmap(TileBitmapData tileBitmapData, boolean resetTransformation, float newLayoutLargestSide) {
		// Holds the tile lock for the whole reassignment and releases it however the body ends.
		lock();
		try {
			// Only a different bitmap clears the old picture and shuts down the manipulator;
			// assigning the same bitmap again keeps them.
			if (tileBitmapData.mBitmap != getPicture().picture) {
				clear();
			}
			getPicture().setPictureFile(tileBitmapData.path);
			getPicture().setBitmap(tileBitmapData);
			float w = getScreenWidth();
			float h = getScreenHeight();
			// A tile not yet laid out on screen has zero size, so the bounds recorded in the
			// bitmap data are used for the fit and copied into screenBounds.
			if (0 == w || 0 == h) {
				w = tileBitmapData.origTileScreenBounds.right - tileBitmapData.origTileScreenBounds.left;
				h = tileBitmapData.origTileScreenBounds.bottom - tileBitmapData.origTileScreenBounds.top;
				screenBounds.set(tileBitmapData.origTileScreenBounds);
			}
			if (resetTransformation) {
				// The default angle is set before reading the work dimensions, so they already
				// reflect the rotation.
				setAngle(tileBitmapData.defaultAngle);
				manipulator.getEffectsParams().reset();
				resetMirrors();
				float prW = getWorkPictureWidth();
				float prH = getWorkPictureHeight();
				// Fit the picture so it covers the tile, centered on the longer axis
				if (prW / w < prH / h) {
					// Example: a 400×300 tile and an 800×1200 picture give 2 < 4, so zoom 0.5 fits
					// the width and the 600-high picture is shifted up 150 to center it.
					zoom = w / prW;
					offsetX = 0;
					offsetY = -(prH * zoom - h) / 2.0f;
				} else {
					zoom = h / prH;
					offsetY = 0;
					offsetX = -(prW * zoom - w) / 2;
				}
			} else {
				// Chosen so that zoom × preZoom equals origTileZoom; a positive
				// newLayoutLargestSide rescales it, for example 1200 over an original 600 doubles
				// it.
				zoom = tileBitmapData.origTileZoom / picture.preZoom;
				if (newLayoutLargestSide > 0) {
					zoom = zoom * (newLayoutLargestSide / tileBitmapData.origLayoutLargestSide);
				}
				// Projects the last center at zero offset; the offsets then move that point to the
				// tile center.
				PointF c = new PointF(lastCenterX, lastCenterY);
				getScreenCoordinates(c, 0, 0, zoom);
				offsetX = w / 2 - c.x;
				offsetY = h / 2 - c.y;
			}
		} finally {
			unlock();
		}
	}

	public void setTopLine(int line) {
		topLine = line;
	}

	public void setBottomLine(int line) {
		bottomLine = line;
	}

	public void setLeftLine(int line) {
		leftLine = line;
	}

	public void setRightLine(int line) {
		rightLine = line;
	}

	public int getId() {
		return id;
	}

	public DipticPicture getPicture() {
		return picture;
	}

	public RectF getBounds() {
		return bounds;
	}

	public RectF getSaveBounds() {
		return saveBounds;
	}

	public int getTopLine() {
		return topLine;
	}

	public int getBottomLine() {
		return bottomLine;
	}

	public int getLeftLine() {
		return leftLine;
	}

	public int getRightLine() {
		return rightLine;
	}

	public RectF getScreenBounds() {
		return screenBounds;
	}

	public float getZoom() {
		return zoom;
	}

	public float getSaveZoom() {
		return saveZoom;
	}

	public float getXOffset() {
		return offsetX;
	}

	public float getYOffset() {
		return offsetY;
	}

	public float getWidth() {
		return bounds.right - bounds.left;
	}

	public float getHeight() {
		return bounds.bottom - bounds.top;

	}

	public float getScreenWidth() {
		return screenBounds.right - screenBounds.left;
	}

	public float getScreenHeight() {
		return screenBounds.bottom - screenBounds.top;
	}

	public PhotoEffectsParams getPhotoEffects() {
		return manipulator.getEffectsParams();
	}

	public boolean isSelected() {
		return selected;
	}

	public float getWorkPictureScreenWidth() {
		// Odd angles are quarter turns, so width and height swap; an 800×600 bitmap at angle 1 is
		// 600 × zoom wide. These getters read picture.picture, so a bitmap must already be
		// assigned.
		return ((angle & 0x1) == 0 ? (float) picture.picture.getWidth() : (float) picture.picture.getHeight()) * zoom;
	}

	public float getWorkPictureScreenHeight() {
		return ((angle & 0x1) == 0 ? (float) picture.picture.getHeight() : (float) picture.picture.getWidth()) * zoom;
	}

	public int getWorkPictureWidth() {
		return ((angle & 0x1) == 0 ? picture.picture.getWidth() : picture.picture.getHeight());
	}

	public int getWorkPictureHeight() {
		return ((angle & 0x1) == 0 ? picture.picture.getHeight() : picture.picture.getWidth());
	}

	public int getZoomCacheWidth() {
		// Applies the same axis swap to the zoom cache bitmap.
		return ((angle & 0x1) == 0 ? picture.getZoomCache().bitmap.getWidth() : picture.getZoomCache().bitmap.getHeight());
	}

	public int getZoomCacheHeight() {
		return ((angle & 0x1) == 0 ? picture.getZoomCache().bitmap.getHeight() : picture.getZoomCache().bitmap.getWidth());
	}

	// Converts raw picture coordinates to screen coordinates, applying rotation, mirroring, zoom and offset.
	public void getScreenCoordinates(PointF c, float oX, float oY, float z) {
		float pictureWidth;
		float pictureHeight;
		// Each case maps the point into the rotated frame, whose width and height swap for angles
		// 1 and 3; any other angle value is treated as 0.
		switch (angle) {
		case 1:
			pictureWidth = picture.rawHeight;
			pictureHeight = picture.rawWidth;
			float t = c.x;
			c.x = picture.rawHeight - c.y;
			c.y = t;
			break;
		case 2:
			pictureWidth = picture.rawWidth;
			pictureHeight = picture.rawHeight;
			c.x = picture.rawWidth - c.x;
			c.y = picture.rawHeight - c.y;
			break;
		case 3:
			pictureWidth = picture.rawHeight;
			pictureHeight = picture.rawWidth;
			float ti = c.x;
			c.x = c.y;
			c.y = picture.rawWidth - ti;
			break;
		default:
			pictureWidth = picture.rawWidth;
			pictureHeight = picture.rawHeight;
			break;
		}
		// Mirroring happens after rotation and flips across the rotated picture's size.
		if (mirrorH) {
			c.x = pictureWidth - c.x;
		}
		if (mirrorV) {
			c.y = pictureHeight - c.y;
		}
		// preZoom and z together give the screen scale; the offset is added afterwards to place
		// the point in the tile.
		c.x = c.x * picture.preZoom * z;
		c.y = c.y * picture.preZoom * z;
		c.x += oX;
		c.y += oY;
	}

	// Inverse of getScreenCoordinates: maps screen coordinates back to raw picture coordinates.
	public void getRawPictureCoordinates(PointF c, float oX, float oY, float z) {
		// Undoes the steps in reverse order: offset first, then scale, then rotation and mirroring
		// together.
		c.x = -oX + c.x;
		c.y = -oY + c.y;
		c.x = c.x / (picture.preZoom * z);
		c.y = c.y / (picture.preZoom * z);
		// Each case folds the mirror flags into the inverse rotation, so a mirrored axis adds or
		// drops the flip against rawWidth or rawHeight.
		switch (angle) {
		case 1:
			float t = c.x;
			if (mirrorV) {
				c.x = picture.rawWidth - c.y;
			} else {
				c.x = c.y;
			}
			if (mirrorH) {
				c.y = t;
			} else {
				c.y = picture.rawHeight - t;
			}
			break;
		case 2:
			if (!mirrorH) {
				c.x = picture.rawWidth - c.x;
			}
			if (!mirrorV) {
				c.y = picture.rawHeight - c.y;
			}
			break;
		case 3:
			float ti = c.x;
			if (mirrorV) {
				c.x = c.y;
			} else {
				c.x = picture.rawWidth - c.y;
			}
			if (mirrorH) {
				c.y = picture.rawHeight - ti;
			} else {
				c.y = ti;
			}
			break;
		default:
			if (mirrorH) {
				c.x = picture.rawWidth - c.x;
			}
			if (mirrorV) {
				c.y = picture.rawHeight - c.y;
			}
			break;
		}
	}

	public float origOffsetX, origOffsetY, origZoom;
	public RectF origBounds = new RectF();
	public int origDataUsage = 0;

	/**
	 * Set from outside this class; restoreTransformation skips it when null, while clear,
	 * panToOrigCenter, getPhotoEffects and the resetting branch of assignBitmap expect it to be
	 * set.
	 */
	public ClassicTileManipulator manipulator = null;
}
