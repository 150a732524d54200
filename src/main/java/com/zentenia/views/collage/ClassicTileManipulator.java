/*
 * Turns touch events on one collage tile into panning, pinch zooming and tap detection, then
 * settles the tile back into a covering position. onTouchEvent keeps a tracker per pointer id in
 * insertion order, and moves feed manipulateTile, which pans with one finger or pinches with the
 * first two through moveTile and zoomTile. When the last finger lifts, fixateTile computes a zoom
 * and offsets that fill the tile, asks recheckZoomCache whether a sharper cache is needed, and
 * animates there on a new thread. A tap flag, cleared by movement, a second finger, a cancel or
 * holding too long, decides whether onTileTap fires.
 */
package com.zentenia.views.collage;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClassicTileManipulator implements CollageView.TouchEventHandler {
	private ClassicLayoutTile tile = null;
	private View view = null;
	/**
	 * Time of the first finger down, compared with TAP_MAX_TIME when the last finger lifts.
	 */
	private long tapStartTime = 0;
	/**
	 * True while the gesture can still count as a tap; resetTap clears it.
	 */
	private boolean tap = true;
	/**
	 * Tile offsets when the current pan or pinch segment began; positions are recomputed from
	 * these plus finger travel, not accumulated move by move.
	 */
	private float origOffsetX = 0, origOffsetY = 0; 
	/**
	 * Pinch midpoint relative to the tile's top-left when the pinch segment began.
	 */
	private float origZoomCenterX = 0, origZoomCenterY = 0;
	/**
	 * Tile zoom at pinch start; the finger distance ratio multiplies it.
	 */
	private float origZoom = 1f;
	private CollageView.DipticCallbacks cbHandler = null;
	public static final float TILE_MAX_ZOOM = 40;
	/**
	 * Thread running the animator; interrupted when a finger lands or on shutdown so a settle
	 * animation doesn't fight the user.
	 */
	private Thread animation;
	private static final float tapMaxDistance = 8f;//TODO: should depend on screen density
	public static final int TILE_ANIMATION_TIME = 220;

	private TileAnimator animator;
	
	/* DIM MANAGEMENT */
	private Undimmer undimmer = new Undimmer();
	/**
	 * Carries the delayed zoom cache loads posted by DipticPicture.loadCache; cleared on every
	 * manipulation so a load only runs once the tile rests. Like hDim it binds to the Looper of
	 * the thread that constructs this object.
	 */
	private Handler hCache = new Handler();
	private Handler hDim = new Handler();
	public static final long DIM_TIME = 500;
	

	
	/**
	 * A gesture lasting longer than this from first down to last up is no tap.
	 */
	public static final long TAP_MAX_TIME = 400;
	
	public boolean isTap(){
		return tap;
	}
	
	/**
	 * Drops the highlight and any pending undim, and stops a running settle animation.
	 */
	public void shutdown(){
		if(tile.isSelected()){
			tile.markSelected(false);
		}
		hDim.removeCallbacks(undimmer);
		if(animator.isActive()){
			animation.interrupt();
		}
	}
	
	private class Undimmer implements Runnable {

		@Override
		public void run() {
			tile.markSelected(false);
			view.invalidate();
		}
		
	}
	
	/**
	 * Highlights the tile now and lets undimmer remove the highlight after DIM_TIME.
	 */
	public void selectTile(){
		tile.markSelected(true);
		view.invalidate();
		hDim.postDelayed(undimmer, DIM_TIME);
	}
	/**
	 * Cancels the pending undim so it can't fire after the highlight is already gone.
	 */
	public void unSelectTile(){
		hDim.removeCallbacks(undimmer);
		tile.markSelected(false);
		view.invalidate();
	}
	
	/**
	 * Pointer position relative to the tile's screen top-left: x,y follow the finger, hotX,hotY
	 * hold where it was when the current segment began, so travel is x minus hotX.
	 */
	private class MotionEventTracker {
		public float x = 0, y = 0;
		public float hotX = 0, hotY = 0;
		public MotionEventTracker(float x, float y, float hotX, float hotY){
			this.x = x;
			this.y = y;
			this.hotX = hotX;
			this.hotY = hotY;
		}
		public void setPosition(float x, float y){
			this.x = x;
			this.y = y;
		}
		public void updateHotPosition(){
			this.hotX = this.x;
			this.hotY = this.y;
		}
	}

	
	public ClassicTileManipulator(ClassicLayoutTile tile, View collageView, CollageView.DipticCallbacks handler){
		this.tile = tile;
		this.view = collageView;
		this.cbHandler = handler;
		animator = new TileAnimator(this.tile, this.view);
		animator.setDuration(ClassicTileManipulator.TILE_ANIMATION_TIME);
	}
	
	/**
	 * Keyed by pointer id; insertion order makes the first two entries the two earliest fingers
	 * still down, which are the ones a pinch uses.
	 */
	LinkedHashMap<Integer, MotionEventTracker> trackers = new LinkedHashMap<Integer, ClassicTileManipulator.MotionEventTracker>(); 
	
	@Override
	public void onTouchEvent(MotionEvent event, int pointerIndex, float hPadding,
			float vPadding, float dipticWidth, float dipticHeight) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: 
			case MotionEvent.ACTION_POINTER_DOWN: {
				// new tracked pointer
				if(animator.isActive()){
					// Stopping the animation makes the tile's current offsets and zoom the base
					// for this gesture.
					animation.interrupt();
				}
				if(trackers.size() == 0) {
					tap = true;
					tapStartTime = System.currentTimeMillis();
				}

				// Only the first and second finger rebase the offsets; a third finger changes
				// nothing since pinch reads only the first two trackers.
				if(trackers.size() < 2){
					origOffsetX = tile.getXOffset();
					origOffsetY = tile.getYOffset();
				}
				
				// A second finger starts a pinch: no tap any more, the first finger is re-anchored
				// where it is, and midpoint and zoom are recorded. Example: fingers at 40,60 and
				// 160,100 in tile coordinates give a midpoint of 100,80.
				if(trackers.size() == 1){
					if(tap) resetTap();
					MotionEventTracker tracker = trackers.entrySet().iterator().next().getValue();
					tracker.updateHotPosition();
					origZoomCenterX = (tracker.hotX + event.getX(pointerIndex) - tile.getScreenBounds().left) / 2;
					origZoomCenterY = (tracker.hotY + event.getY(pointerIndex) - tile.getScreenBounds().top) / 2;
					origZoom = tile.getZoom();
				}
				
				// The anchor starts at the current position, so a new tracker has no travel yet.
				trackers.put(event.getPointerId(pointerIndex), new MotionEventTracker(event.getX(pointerIndex) - tile.getScreenBounds().left, event.getY(pointerIndex) - tile.getScreenBounds().top, event.getX(pointerIndex) - tile.getScreenBounds().left, event.getY(pointerIndex) - tile.getScreenBounds().top));
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int pid = event.getPointerId(pointerIndex);
				trackers.get(pid).setPosition(event.getX(pointerIndex) - tile.getScreenBounds().left, event.getY(pointerIndex) - tile.getScreenBounds().top);
				
				if(this.getTile() != null) {
					if(this.getTile().isActive()){
						manipulateTile();
					}
				}
	
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture is no tap; otherwise it ends as if the finger went up.
				tap = false;
			case MotionEvent.ACTION_POINTER_UP: 
			case MotionEvent.ACTION_UP: {
				// tracked pointer is up
				int pid = event.getPointerId(pointerIndex);
				trackers.remove(pid);
				
				// Last finger lifted: a tap held past TAP_MAX_TIME is dropped, then the tile
				// settles.
				if(trackers.size() == 0){
					if(tap){
						if(System.currentTimeMillis() - tapStartTime > TAP_MAX_TIME){
							resetTap();
						}
					}
					fixateTile();
				}
				else {
					// Fingers remain, so offsets are rebased and the remaining trackers
					// re-anchored to continue without a jump; with two left, the pinch restarts
					// from their midpoint and the current zoom.
					origOffsetX = tile.getXOffset();
					origOffsetY = tile.getYOffset();
					Iterator<Map.Entry<Integer, MotionEventTracker>> iterator = trackers.entrySet().iterator();
					MotionEventTracker tracker1 = iterator.next().getValue();
					tracker1.updateHotPosition();
					if(iterator.hasNext()){
						MotionEventTracker tracker2 = iterator.next().getValue();
						tracker2.updateHotPosition();
						origZoomCenterX = (tracker1.hotX + tracker2.hotX) / 2;
						origZoomCenterY = (tracker1.hotY + tracker2.hotY) / 2;
						origZoom = tile.getZoom();
					}
				}
				
				// The flag survives only without travel past tapMaxDistance, a second finger or a
				// cancel, and within TAP_MAX_TIME.
				if(isTap()){
					cbHandler.onTileTap(getTile());
				}

				break;
			}
		}		
	}
	
	public ClassicLayoutTile getTile(){
		return tile;
	}

	
	/**
	 * Sets fromArea to the whole bitmap and toArea to its screen rectangle: the offset is mirrored
	 * per flip flag, turned by angle quarter turns (values other than 1 to 3 act as 0), shifted by
	 * the screen offset, then spans width and height times zoom. Example: angle 1 with offsets
	 * 10,20 gives -10,20, swapped to 20,-10. Returns true in every case.
	 */
	public static boolean getDrawingAreas(RectF screenCoordinates, float offsetX, float offsetY, float offsetScreenX, float offsetScreenY, int width, int height, float zoom, int angle, boolean flipX, boolean flipY, Rect fromArea, Rect toArea){

		float pointYOffset = 0, pointXOffset = 0;
		float swap;
		//rotate and flip point to neutral position
		if(flipX){
			offsetX = -offsetX;
		}
		if(flipY){
			offsetY = -offsetY;
		}
		switch(angle){
			case 0:
			default:
				pointXOffset = offsetX;
				pointYOffset = offsetY;
				break;
			case 1:
				pointXOffset = -offsetX;
				pointYOffset = offsetY;
				swap = pointXOffset;
				pointXOffset = pointYOffset;
				pointYOffset = swap;
				break;
			case 2:
				pointXOffset = -offsetX;
				pointYOffset = -offsetY;
				break;
			case 3:
				pointXOffset = offsetX;
				pointYOffset = -offsetY;
				swap = pointXOffset;
				pointXOffset = pointYOffset;
				pointYOffset = swap;
				break;
		}
		
		pointXOffset += offsetScreenX;
		pointYOffset += offsetScreenY;
		
		fromArea.left = 0;
		fromArea.top = 0;
		fromArea.right = width;
		fromArea.bottom = height;
		
		toArea.left = (int) pointXOffset;
		toArea.top  = (int) pointYOffset;
		toArea.right =  (int) (pointXOffset + width * zoom);
		toArea.bottom = (int) (pointYOffset + height * zoom);		

		return true;
	}
	
	/**
	 * Writes to fromArea the part of screenCoordinates covered by a width by height picture scaled
	 * by zoom at offsetX,offsetY from the rectangle's top-left, or returns false if none is.
	 * Example: screen 0 to 100, offsetX 20, width 50, zoom 1 gives left 20, hSpace 30, right 70.
	 */
	public static boolean getVisibleArea(RectF screenCoordinates, float offsetX, float offsetY, int width, int height, float zoom, Rect fromArea){
		float realWidth = width * zoom;
		float realHeight = height * zoom;
		// The negative offset exceeds the whole scaled size, so the picture ends before the left
		// or top edge.
		if((int)(-offsetX / zoom) > width || (int)(-offsetY / zoom) > height){
			//not visible at all, it is beyond pictures borders!
			return false;
		}

		fromArea.left = (int) screenCoordinates.left;
		if(offsetX > 0f){ //real picture area
			fromArea.left += offsetX;
			if(fromArea.left > screenCoordinates.right){ //not visible!
				return false;
			}
		}

		fromArea.top = (int) screenCoordinates.top;
		if(offsetY > 0f){ //real picture area
			fromArea.top += offsetY;
			if(fromArea.top > screenCoordinates.bottom){ //not visible!
				return false;
			}
		}
		
		fromArea.right = (int) screenCoordinates.right;
		// Gap after the picture's far edge; only a positive gap pulls the right edge in.
		float hSpace = screenCoordinates.right - screenCoordinates.left - (realWidth + offsetX);
		if(hSpace > 0f){
			fromArea.right -= hSpace;
		}
		
		fromArea.bottom = (int) screenCoordinates.bottom;
		float vSpace = screenCoordinates.bottom - screenCoordinates.top - (realHeight + offsetY);
		if(vSpace > 0f){
			fromArea.bottom -= vSpace;
		}
		
		return true;
	}

	public View getView(){
		return view;
	}
	
	private PhotoEffectsParams effectsParams = new PhotoEffectsParams();
	
	public PhotoEffectsParams getEffectsParams(){
		return effectsParams;
	}

	
	/**
	 * Ends the tap candidate and tells the callbacks the tile is being worked on.
	 */
	private void resetTap(){
		tap = false;
		cbHandler.notifyTileActivity();
	}
	
	private void manipulateTile() {
		if(this.getTile().getPicture().getData() == null){
			return;
		}

		// A pending delayed cache load is cancelled while the tile moves; fixateTile schedules a
		// fresh one.
		hCache.removeCallbacksAndMessages(null);

		Iterator<Map.Entry<Integer, MotionEventTracker>> iterator = trackers.entrySet().iterator();
		MotionEventTracker tracker1 = iterator.next().getValue();
		if(!iterator.hasNext()){
			// 1 finger down - move event
			moveTile(origOffsetX + (tracker1.x - tracker1.hotX), origOffsetY + (tracker1.y - tracker1.hotY));
			// Travel beyond tapMaxDistance on either axis turns the gesture into a drag.
			if(tap && (Math.abs(tracker1.x - tracker1.hotX) > tapMaxDistance || Math.abs(tracker1.y - tracker1.hotY) > tapMaxDistance)){
				resetTap();
			}
		}
		else {
			// 2 finger down - pinch event
			//this is bit tricky... we have to meet few conditions:
			//1. zoom should be centered on the common center of two fingers;
			//2. the point that both fingers point at should keep its place on the screen 
			resetTap();
			MotionEventTracker tracker2 = iterator.next().getValue(); // get the second tracker
				
			
			// Factor is current over starting finger distance; fingers that started together use
			// the current distance (factor 1), and if both are zero the move is skipped to avoid
			// dividing by zero.
			float hotDistance = (float) Math.sqrt((tracker2.hotX - tracker1.hotX) * (tracker2.hotX - tracker1.hotX) + (tracker2.hotY - tracker1.hotY) * (tracker2.hotY - tracker1.hotY));
			float distance = (float) Math.sqrt((tracker2.x - tracker1.x) * (tracker2.x - tracker1.x) + (tracker2.y - tracker1.y) * (tracker2.y - tracker1.y));
				
			if(0f == hotDistance){
				hotDistance = distance;
			}
			if(0f == hotDistance){
				return;
			}
				
			
			float zoomCenterX = (tracker1.x + tracker2.x) / 2;
			float zoomCenterY = (tracker1.y + tracker2.y) / 2;
				
			float zoom = distance / hotDistance;
			float newZoom = zoomTile(origZoom * zoom);
			// The factor is recomputed from the clamped zoom so the offsets below match what was
			// applied.
			zoom = newZoom / origZoom;
				
			// The /origZoom and *origZoom cancel: offset is the new midpoint minus the start
			// midpoint's depth into the picture times the factor. Example: offset 0, midpoint 100,
			// fingers doubling apart around it give factor 2 and offset -100, keeping that content
			// at 100.
			float offsetX = zoomCenterX - (origZoomCenterX - origOffsetX) / origZoom * zoom * origZoom;
			float offsetY = zoomCenterY - (origZoomCenterY - origOffsetY) / origZoom * zoom * origZoom;
				
			moveTile(offsetX, offsetY);
		}
	}
	
	/**
	 * Clamps and applies a zoom: preZoom times zoom is capped at TILE_MAX_ZOOM, then the work
	 * picture must span 90% of tile width, then height, the last rule winning. Example: preZoom
	 * 0.5, request 100 gives 50 > 40, so 80. Without picture data nothing is set.
	 */
	private float zoomTile(float zoom) {
		if(this.getTile().getPicture().getData() == null){
			return zoom;
		}
		if(this.getTile().getPicture().preZoom * zoom > TILE_MAX_ZOOM) {
			zoom = TILE_MAX_ZOOM / this.getTile().getPicture().preZoom;
		}
		if(this.getTile().getWorkPictureWidth() * zoom < this.getTile().getScreenWidth() * 0.9f){
			zoom = this.getTile().getScreenWidth() * 0.9f / this.getTile().getWorkPictureWidth();
		}
		if(this.getTile().getWorkPictureHeight() * zoom < this.getTile().getScreenHeight() * 0.9f){
			zoom = this.getTile().getScreenHeight() * 0.9f / this.getTile().getWorkPictureHeight();
		}
		this.getTile().setZoom(zoom);
		return zoom;
	}

	/**
	 * Example: tile width 200 clamps offsetX 150 to 100; a 300 wide picture at zoom 1 and offsetX
	 * -250 ends at 50 and moves to -200. Does nothing without picture data.
	 */
	public void moveTile(float offsetX, float offsetY) {
		if(this.getTile().getPicture().getData() == null){
			return;
		}
		//if some of the edges are in the screen, keep the tile from leaving the collage area all together,
		//because that's the classic collage behaviour
		if(offsetX > this.getTile().getScreenWidth() / 2f){
			offsetX = this.getTile().getScreenWidth() / 2f;
		}
		if(offsetY > this.getTile().getScreenHeight() / 2f){
			offsetY = this.getTile().getScreenHeight() / 2f;
		}
		
		if(this.getTile().getWorkPictureWidth() * this.getTile().getZoom() + offsetX < this.getTile().getScreenWidth() / 2f) {
			offsetX = this.getTile().getScreenWidth() / 2f - this.getTile().getWorkPictureWidth() * this.getTile().getZoom();
		}
		if(this.getTile().getWorkPictureHeight() * this.getTile().getZoom() + offsetY < this.getTile().getScreenHeight() / 2f) {
			offsetY = this.getTile().getScreenHeight() / 2f - this.getTile().getWorkPictureHeight() * this.getTile().getZoom();
		}
		this.getTile().setOffsets(offsetX, offsetY);
	}


	/**
	 * Target zoom is the largest of the current zoom and those filling tile width and height; a
	 * positive offset snaps to 0 and a short far edge is pulled to the tile edge. Example: tile
	 * 200 wide, picture 100 wide at 1.5 covers 150, so zoom 2.
	 */
	public void fixateTile(){
		float targetXOffset = this.getTile().getXOffset(), targetYOffset = this.getTile().getYOffset();
		if(this.getTile().getPicture().getData() == null){
			return;
		}
		
		float targetZoom = this.getTile().getZoom();		
		if(this.getTile().getWorkPictureWidth() * targetZoom < this.getTile().getScreenWidth()){
			targetZoom = this.getTile().getScreenWidth() / this.getTile().getWorkPictureWidth();
		}
		if(this.getTile().getWorkPictureHeight() * targetZoom < this.getTile().getScreenHeight()){
			targetZoom = this.getTile().getScreenHeight() / this.getTile().getWorkPictureHeight();
		}

		if(this.getTile().getXOffset() > 0f){
			targetXOffset = 0f;
		}
		else if(this.getTile().getXOffset() + this.getTile().getWorkPictureWidth() * targetZoom < this.getTile().getScreenWidth()) {
			targetXOffset = this.getTile().getScreenWidth() - this.getTile().getWorkPictureWidth() * targetZoom;
		}
		
		if(this.getTile().getYOffset() > 0f){
			targetYOffset = 0f;
		}
		else if(this.getTile().getYOffset() + this.getTile().getWorkPictureHeight() * targetZoom < this.getTile().getScreenHeight()) {
			targetYOffset = this.getTile().getScreenHeight() - this.getTile().getWorkPictureHeight() * targetZoom;
		}
		
		// Only magnified views get a cache, checked against the state the animation ends in.
		if(targetZoom > 1f){
			recheckZoomCache(targetZoom, targetXOffset, targetYOffset);
		}
		
		// The zoom tolerance keeps float noise from starting an animation with no visible change.
		if(this.getTile().getXOffset() != targetXOffset || this.getTile().getYOffset() != targetYOffset || Math.abs(this.getTile().getZoom() - targetZoom) >= 0.001f){
			animator.setAnimation(this.getTile().getXOffset(), targetXOffset, this.getTile().getYOffset(), targetYOffset, this.getTile().getZoom(), targetZoom);
			animation = new Thread(animator);
			animation.start();
		}
	}
	
	private PointF p1 = new PointF(), p2 = new PointF();
	private Rect zoomedArea = new Rect();
	/**
	 * Reloads when there is no cache, when its zoom is below 0.999 and under preZoom times zoom,
	 * or when its region, mapped to the screen at the target state and scaled by that over the
	 * cache zoom, misses part of the tile bounds.
	 */
	private void recheckZoomCache(float zoom, float xOffset, float yOffset) {
		ZoomCache cache = this.getTile().getPicture().zoomCache;
		if(cache == null || (cache.cacheZoom < 0.999 && this.tile.getPicture().preZoom * zoom > cache.cacheZoom)){
			loadZoomCache(zoom, xOffset, yOffset);
		} else {
			// Corners may map in either order, so each axis takes the minimum.
			p1.set(cache.zoomCacheBounds.left, cache.zoomCacheBounds.top);
			p2.set(cache.zoomCacheBounds.right, cache.zoomCacheBounds.bottom);
			this.getTile().getScreenCoordinates(p1, xOffset, yOffset, zoom);
			this.getTile().getScreenCoordinates(p2, xOffset, yOffset, zoom);
			float startX = Math.min(p1.x, p2.x);
			float startY = Math.min(p1.y, p2.y);
			if(!getVisibleArea(this.getTile().getScreenBounds(), startX, startY, this.getTile().getZoomCacheWidth(), this.getTile().getZoomCacheHeight(), this.tile.getPicture().preZoom * zoom / cache.cacheZoom, zoomedArea)){
				//hopefully this will never happen. If it does, load zoom cache anyway
				loadZoomCache(zoom, xOffset, yOffset);
			}
			else {
				if(zoomedArea.left > (int)this.getTile().getScreenBounds().left
					|| zoomedArea.top > (int)this.getTile().getScreenBounds().top
					|| zoomedArea.right < (int)this.getTile().getScreenBounds().right
					|| zoomedArea.bottom < (int)this.getTile().getScreenBounds().bottom){
					// we have to reload the cache (includes first time picture zoom load)
					loadZoomCache(zoom, xOffset, yOffset);
				}				
			}
		}
	}
	
	/**
	 * Maps the tile's screen corners to raw coordinates and caches 1.5 times that span, capped at
	 * the raw size, starting a quarter of its own size before the visible start and pushed back
	 * inside at edges. Example: visible 1000 to 1400 gives width 600, region 850 to 1450.
	 */
	private void loadZoomCache(float zoom, float xOffset, float yOffset) {
		if(zoom < 1f){
			return;
		}
		
		// A zero effective zoom can't be mapped, so it is logged and skipped.
		if(0f == this.tile.getPicture().preZoom * zoom){
			Log.e("ZoomCache", "Illegal zero zoom value");
			return;
		}
		
		RectF newCacheArea = new RectF();

		float width, height;

		p1.set(0, 0);
		p2.set(this.getTile().getScreenWidth(), this.getTile().getScreenHeight());
		
		this.getTile().getRawPictureCoordinates(p1, xOffset, yOffset, zoom);
		this.getTile().getRawPictureCoordinates(p2, xOffset, yOffset, zoom);
		
		width = Math.abs(p1.x - p2.x) * 1.5f;
		height = Math.abs(p1.y - p2.y) * 1.5f;
		
		if(width > this.getTile().getPicture().rawWidth){
			width = this.getTile().getPicture().rawWidth;
		}
		if(height > this.getTile().getPicture().rawHeight){
			height = this.getTile().getPicture().rawHeight;
		}

		newCacheArea.left = Math.min(p1.x, p2.x) - width * 0.25f;
		newCacheArea.right = newCacheArea.left + width;
		if(newCacheArea.left < 0f){
			newCacheArea.left = 0f;
			newCacheArea.right = width;
		}else if(newCacheArea.right > this.getTile().getPicture().rawWidth){
			newCacheArea.right = this.getTile().getPicture().rawWidth;
			newCacheArea.left = newCacheArea.right - width;
		}
		newCacheArea.top = Math.min(p1.y, p2.y) - height * 0.25f;
		newCacheArea.bottom = newCacheArea.top + height;
		if(newCacheArea.top < 0f){
			newCacheArea.top = 0f;
			newCacheArea.bottom = height;
		}else if(newCacheArea.bottom > this.getTile().getPicture().rawHeight){
			newCacheArea.bottom = this.getTile().getPicture().rawHeight;
			newCacheArea.top = newCacheArea.bottom - height;
		}
		
		this.tile.getPicture().loadCache(hCache, zoom, newCacheArea, view);
	}
}
