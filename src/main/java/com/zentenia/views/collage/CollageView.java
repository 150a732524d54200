/*
 * Renders a collage of picture tiles inside a centred area whose size is the view's width and
 * height scaled by hRatio and vRatio. onDraw paints a border frame with optional rounded clipping,
 * then each tile's bitmap with rotation, mirroring and an optional zoom-cache bitmap, then framing
 * dimming and line arrows. Touches are bound per pointer id to a manipulator: the layout
 * manipulator in framing mode, otherwise the manipulator of the tile under the down point.
 * setCallbacksHandler should precede setLayout, because each tile manipulator receives the handler
 * only at setLayout time. Ratio setters take effect only at the next sizeChanged.
 */
package com.zentenia.views.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.smsbackupandroid.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collage View Implementation
 */
public class CollageView extends ImageView
{
	//
	// Drawing and Interaction Modes
	//
	public static final int MODE_UNDEFINED	= -1;
	/**
	 * Of these modes, onDraw only tests MODE_EFFECTS, which switches the empty-frame colour of
	 * tiles that have a bitmap.
	 */
	public static final int MODE_SELECT     =  0;
	public static final int MODE_TRANSFORM  =  1;
	public static final int MODE_EFFECTS    =  2;
	
	/**
	 * Stays MODE_UNDEFINED until setCurrentMode is called.
	 */
	private int mode = MODE_UNDEFINED;
	/**
	 * When true, touch-downs go to the layout manipulator, the whole area is dimmed, line arrows
	 * are drawn and the active-tile outline is hidden.
	 */
	private boolean framing = false;
	
	//
	// Selected Collage layout
	//
	private DipticClassicLayout layoutData = null;
	
	//
	// Callbacks handler
	//
	public interface DipticCallbacks
	{
		/**
		 * Load content of tiles that have no content set yet under current width an height
		 */
		void loadTilesContent();
		
		/**
		 * Handler for event of tap on tile
		 */
		void onTileTap(ClassicLayoutTile tile); 
		
		/**
		 * Handler for notification about any activity on a certain tile
		 * like setting new bitmap on it, dragging or applying new effect. 
		 * User may leave current effects editor if any.
		 */
		void notifyTileActivity();
	};
	
	/**
	 * Copied into each tile manipulator by setLayout, so replacing it later does not reach
	 * manipulators that already exist.
	 */
	private DipticCallbacks cbHandler = null; 
	
	
	
	/**
	 * Icon drawn inside the top-right corner of the active tile, placed by onDraw.
	 */
	private Drawable addPhoto;
	
	/**
	 * Various paints we use to draw tiles
	 */
	private Paint paint = new Paint();
	/**
	 * Kept apart from paint so the active outline (red, 8 px stroke) does not disturb the fill
	 * colours and per-tile colour filters set on paint.
	 */
	private Paint paintActive = new Paint();
	
	/**
	 * Dimensions we use when not manipulating
	 */
	private float dipticWidth;
	/**
	 * dipticWidth and dipticHeight are the collage area in pixels, and the paddings centre it in
	 * the view. Example: a 1000 px wide view with hRatio 3/4 gives dipticWidth 750 and hPadding
	 * 125.
	 */
	private float dipticHeight;
	private float hPadding;
	private float vPadding;
	
	/**
	 * Dimension we use to estimate sizes.
	 * All the parameters are in screen pixels.
	 */
	private float frameWidthPx;
	
	
	
	
	
	/**
	 * src and dst are reused on every draw and filled by ClassicTileManipulator's area helpers.
	 */
	private Rect src = new Rect();
	private Rect dst = new Rect();
	
	//
	// Arrows we use for line manipulation/drawing
	//
	private Drawable hArrow;
	/**
	 * drawLineArrows uses hArrow for lines whose rule is DIRC_VERTICAL and vArrow for all other
	 * lines.
	 */
	private Drawable vArrow;
	
		
	/**
	 * Vector paths we use for figures and clippings
	 */
 
	private PointF p1 = new PointF();
	/**
	 * Scratch points that onDraw uses for zoom-cache corners mapped to screen coordinates;
	 * drawLineArrows declares its own locals with the same names.
	 */
	private PointF p2 = new PointF();
	
	/**
	 * The oval is reused by makeClipping for each corner arc. The three paths hold the outer
	 * rounded area, the area inset by the frame, and the clip of the tile being drawn.
	 */
	RectF oval = new RectF();
	Path outerClipping = new Path();
	Path innerClipping = new Path();
	Path tileClipping = new Path();
	
	//
	// Touch events support (for multitouch)
	//
	public interface TouchEventHandler
	{
		/**
		 * Callers in this view pass the pointer index within the event, not the pointer id, plus
		 * the current collage geometry.
		 */
		void onTouchEvent(MotionEvent event, int pointer, float hPadding, float vPadding, float dipticWidth, float dipticHeight);
	}
	/**
	 * Maps a pointer id to the handler chosen at its down event. The entry is removed on up or
	 * cancel, so later moves of that pointer are ignored.
	 */
	HashMap<Integer, TouchEventHandler> manipulators = new HashMap<Integer, CollageView.TouchEventHandler>(); 
	/**
	 * Built in setLayout; touch-downs in framing mode use it and require it to be set.
	 */
	private ClassicLayoutManipulator layoutManipulator = null;
	
	//
	// Border Effects
	//
	private BorderEffectsParams borderEffects = null;
	/**
	 * Both colours are derived in the constructors from the border colour of borderEffects.
	 */
	int borderColor;
	int backgroundColor;
	
	private Context context;
	
	//
	// Supported width/height ratios
	//
    public static final float[] hRatios = { 1f,    1f,     1f,       1f,      3f/ 4f,  9f/16f, 1f/2f };
    public static final float[] vRatios = { 1f/2f, 9f/16f, 3f /4f,   1f,      1f,      1f,     1f    };
	
	//
	// Current dimensions of CollageView
	// changed upon various transformations 
	//
    private float   hRatio;
    /**
     * Float fields default to 0, so until a ratio setter runs, sizeChanged yields a zero-sized
     * collage area.
     */
    private float   vRatio;

	/**
	 * Sets default border effects and their colours, then loads the frame width and drawables,
	 * which need resources and so come after super.
	 */
	public CollageView(Context context)
	{
		super(context);
		
		this.context   = context;
		
		borderEffects  = new BorderEffectsParams(2, new HSL(0, 50, 100), false, false, 50, new HSL(0, 0, 0));
		borderColor    = hsl2rgb(borderEffects.getBorderColor());
		backgroundColor= hsl2rgb(borderEffects.getBorderColor());
		
		initDimensions();
	}
	
	/**
	 * Inflation constructor; it does the same setup as the single-argument one.
	 */
	public CollageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context   = context;
		
		borderEffects    = new BorderEffectsParams(2, new HSL(0, 50, 100), false, false, 50, new HSL(0, 0, 0));
		borderColor      = hsl2rgb(borderEffects.getBorderColor());
		backgroundColor  = hsl2rgb(borderEffects.getBorderColor());
		
		initDimensions();
	}		
	
	//
	// Properties
	//
	
	/**
	 * Set handler of callbacks
	 * 
	 * @param handler - handler of callbacks
	 */
	public void setCallbacksHandler(DipticCallbacks handler)
	{
		// Takes effect for tile manipulators only at the next setLayout.
		cbHandler = handler;
	}
	
	/**
	 * Set new Layout: new set of tiles we work with
	 * 
	 * @param layout - tiles layout we use
	 */
	public void setLayout(DipticClassicLayout layout)
	{
		// Each tile gets a fresh ClassicTileManipulator built with the current callbacks handler.
		// detachManipulators is what shuts manipulators down, and this method does not call it.
		layoutData = layout;
		
	  	for (int i = 0; i < layoutData.getTiles().size(); i++)
	  	{
	  		ClassicLayoutTile tile = layoutData.getTiles().get(i);
	  		
	  		tile.manipulator = new ClassicTileManipulator(tile, this, cbHandler);
	  	}
	  	
		// The layout manipulator receives the frame width in pixels from initDimensions.
		layoutManipulator = new ClassicLayoutManipulator(layoutData, frameWidthPx, this);
	}
	
	/**
	 * Detach manipulators attached to tiles
	 */
	public void detachManipulators()
	{
	  	// Needs a layout whose tiles all have manipulators. Afterwards each tile.manipulator is
	  	// null, and onDraw reads it for tiles with a bitmap, so setLayout should run again before
	  	// such tiles are drawn or touched.
	  	for (int i = 0; i < layoutData.getTiles().size(); i++)
	  	{
	  		ClassicLayoutTile tile = layoutData.getTiles().get(i);
	  		
	  		tile.manipulator.shutdown();
	  		tile.manipulator = null;
	  	}
	}
	
	/**
	 * Clear all tiles
	 */
	public void clear()
	{
  		// Clears every tile, then requests a redraw.
  		for (ClassicLayoutTile tile : layoutData.getTiles())
  			tile.clear();
  		
  		invalidate();
	}
	
	/**
	 * Get effects/borders parameters that were set
	 * 
	 * @return effects/border setup parameters that were set
	 */
	public BorderEffectsParams getBorderEffects()
	{
		return borderEffects;
	}
	
	/**
	 * Get layout data
	 * 
	 * @return layout data we use
	 */
	public DipticClassicLayout getLayout()
	{
		return layoutData;
	}
	
	/**
	 * Get current width measure
	 * 
	 * @return current width measure
	 */
	public float getDipticWidth()
	{
		return dipticWidth;
	}

	/**
	 * Get current height measure
	 * 
	 * @return current height measure
	 */
	public float getDipticHeight()
	{
		return dipticHeight;
	}
	
	/**
	 * Setup current drawing/interaction mode
	 * 
	 * @param newMode - drawing mode to be set on later drawing/interactions, see constants
	 */
	public void setCurrentMode(int newMode)
	{
		// Redraws only when the mode actually changes; the new value is stored after invalidate is
		// queued, so it is in place before onDraw runs.
		if (mode != newMode)
			invalidate();
		
		mode = newMode;
	}
	
	/**
	 * Setup framing mode
	 * 
	 * @param newFraming - if true use framing mode, normal mode otherwise
	 */
	public void setFraming(boolean newFraming)
	{
		// No redraw is requested here; the caller must invalidate for the dimming and arrows to
		// change.
		framing = newFraming;
	}
	
	
	/**
	 * Ratios below 1 keep full width and scale the height; otherwise the height stays full and the
	 * width is divided by the ratio. Example: 0.5 gives hRatio 1 and vRatio 0.5, while 2 gives
	 * hRatio 0.5 and vRatio 1.
	 */
	public void setRatio(float ratio)
	{
		if (ratio < 1)
		{
			hRatio = 1f;
			vRatio = ratio;
		} else
		{
			hRatio = 1f/ratio;
			vRatio = 1f;
		}
	}
	
	/**
	 * idx must be from 0 to 6, the length of the paired ratio tables.
	 */
	public void setRatioIdx(int idx)
	{
		hRatio = hRatios[idx];
		vRatio = vRatios[idx];
	}
	
	/**
	 * Get current drawing/interaction mode
	 * 
	 * @return one of drawing/interaction modes, see constants
	 */
	public int getCurrentMode()
	{
		return mode;
	}
	
	/**
	 * Get framing mode
	 * 
	 * @return true if framing mode is on, false - if normal mode is on
	 */
	public boolean isFraming()
	{
		return framing;
	}
	
	public float getHRatio()
	{
		return hRatio;
	}
	
	public float getVRatio()
	{
		return vRatio;
	}
	
	/*
	 * View Overrides
	 */
    @Override 
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) 
    { 
        // Passes the width spec as the height spec too, so the height is measured under the same
        // constraint as the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec); 
    }
    
    
	/**
	 * Recomputes the centred collage area from the view size and ratios, then resizes the layout.
	 * If any tile has a picture path without loaded data, it asks the handler to load content.
	 * Otherwise it rescales the existing bitmaps first, then resizes.
	 */
	public void sizeChanged()
	{
		dipticWidth  = getWidth()*hRatio;
		dipticHeight = getHeight()*vRatio;
		
		hPadding = (getWidth() -dipticWidth )/2;
		vPadding = (getHeight()-dipticHeight)/2;
		
		// Without a layout only the geometry is updated.
		if (null == layoutData)
			return;
		
		boolean reload = false;
		
  		int cnt = layoutData.getTiles().size();
  		for (int j = 0; j < cnt; j++)
  		{
  			ClassicLayoutTile tile = layoutData.getTiles().get(j);
  			
  			if (tile.getPicture().picturePath != null &&
  				tile.getPicture().getData() == null)
  			{
  				reload = true;
  				break;
  			}
  		}
  			
  		if (reload)
  		{
  			layoutData.setSize(hPadding, vPadding, dipticWidth, dipticHeight);
  			if (cbHandler != null)
  			cbHandler.loadTilesContent();
  		} else
  		{
  			// Must run before setSize, because updateTilesContent reads each tile's screen width
  			// as it stands and compares it with the new dipticWidth.
  			updateTilesContent();
  			layoutData.setSize(hPadding, vPadding, dipticWidth, dipticHeight);
  			fixateTiles();
  		}
	}
	
	@Override 
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{ 
		// sizeChanged reads getWidth and getHeight, which hold the new size once super has run.
		super.onSizeChanged(w, h, oldw, oldh);
		
		sizeChanged();
	}
	
	// Fixate tiles that have a picture path but no picture data yet
	public void fixateTiles()
	{
  		// Needs a layout. It fixates only tiles that have a picture path but no bitmap.
  		int cnt = layoutData.getTiles().size();
  		
  		for (int j = 0; j < cnt; j++)
  		{
  			ClassicLayoutTile tile = layoutData.getTiles().get(j);
  			
  			if (tile.getPicture().picturePath != null &&
  				  tile.getPicture().getData() == null)
  		  	{
  		  		tile.manipulator.fixateTile();
  		  	} 
  		}
	}
	
	// Update tiles content according to new parameters of layout (width/height changes)
	// it means recalculate zoom() and offsets.
	private void updateTilesContent()
	{
  		// The two formulas reduce to newZoom = (tile width fraction × new dipticWidth) / current
  		// screen width. Example: fraction 0.5, dipticWidth 800 and screen width 300 give 400/300 ≈
  		// 1.33, and both zoom and offsets are multiplied by it so the picture keeps its framing.
  		int cnt = layoutData.getTiles().size();
  		for (int j = 0; j < cnt; j++)
  		{
  			ClassicLayoutTile tile = layoutData.getTiles().get(j);
  			
  			Bitmap bitmap = tile.getPicture().getData();
  			
			if (bitmap != null)
			{
				// scale tile
				
				float 
				scale = tile.getScreenWidth()/(tile.getWorkPictureWidth()*tile.getZoom());
				
				float
				newZoom = (tile.getBounds().right-tile.getBounds().left)*dipticWidth/
				          (tile.getWorkPictureWidth()*tile.getZoom())/scale;
				
				tile.setZoom(tile.getZoom()*newZoom);
				
				tile.setOffsets(tile.getXOffset()*newZoom, tile.getYOffset()*newZoom);
			}
  		}
	}
	
	/*
	 * Main Diptic Drawing
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		// The frame width scales with the larger view side. Example: border width 2 on a 1600 px
		// side gives 4 px.
		super.onDraw(canvas);
		
		// Frame width calculation
		
		float frameWidth = borderEffects.getBorderWidth()*Math.max(getWidth(), getHeight())/800;
		float rounding;
		
		//
		// Prepare Clippings we may use further
		//
		
		canvas.clipRect(0, 0, getWidth(), getHeight(), Op.REPLACE);
		
		// With rounded outside corners, the background colour is painted under the area before
		// clipping to the rounded outer path, so the cut corners show that colour. The inner clip
		// then uses the same rounding inset by the frame width.
		if (borderEffects.isRoundedOutside())
		{
			paint.setColor(backgroundColor);
			paint.setStyle(Style.FILL);
			
			canvas.drawRect(hPadding, vPadding, hPadding+dipticWidth, vPadding+dipticHeight, paint);  // Background
			
			makeClipping(hPadding, vPadding, dipticWidth, dipticHeight, borderEffects.getRoundingDegree(), outerClipping);
			canvas.clipPath(outerClipping, Op.REPLACE);

		    rounding = borderEffects.getRoundingDegree();
		    makeClipping(hPadding+frameWidth, vPadding+frameWidth, dipticWidth-2*frameWidth, dipticHeight-2*frameWidth, rounding, innerClipping);	    
		} else
		{
			rounding = 0;
			makeClipping(hPadding+frameWidth, vPadding+frameWidth, dipticWidth-2*frameWidth, dipticHeight-2*frameWidth, rounding, innerClipping);
		}
		
		//
		// Background (border)
		//
		
		paint.setColor(borderColor);
		paint.setStyle(Style.FILL);
		
		// The whole area is filled with the border colour; tiles drawn over it leave the frame
		// visible around and between them.
		canvas.drawRect(hPadding, vPadding, hPadding+dipticWidth, vPadding+dipticHeight, paint);  // Background (border)
		
		//
		// Draw enabled tiles
		//
		
		canvas.clipPath(innerClipping, Op.REPLACE);
		
		// Saved so the per-tile effect filters can be cleared before the next tile and before the
		// dimming.
		ColorFilter addColorFilter = paint.getColorFilter();
		
		if (layoutData != null)
		{
  		for (int j = 0; j < layoutData.getTiles().size(); j++)
  		{
  			ClassicLayoutTile tile = layoutData.getTiles().get(j);
  			
  			// Paired with unlock at the end of this tile's iteration.
  			tile.lock();
  			
  			// Clip at the border area ant the inner rectangle

  			canvas.clipPath(innerClipping, Op.REPLACE);
  			
  			//
  			// reclip to shrink clipping area from inside
  			//
  			
  			float 
  			left  = (  0   == tile.getBounds().left  )?tile.getScreenBounds().left +frameWidth   :(tile.getScreenBounds().left +frameWidth/2);
  			
  			float 
  			top   = (  0   == tile.getBounds().top   )?tile.getScreenBounds().top  +frameWidth   :(tile.getScreenBounds().top  +frameWidth/2);
  			
  			float
  			right = (  1   == tile.getBounds().right )?tile.getScreenBounds().right-frameWidth   :(tile.getScreenBounds().right-frameWidth/2); 
  			
  			float 
  			bottom= (  1   == tile.getBounds().bottom)?tile.getScreenBounds().bottom-frameWidth  :(tile.getScreenBounds().bottom-frameWidth/2);
  			
  			// Tile corners are rounded only when inside rounding is enabled.
  			rounding = borderEffects.isRoundedInside()? borderEffects.getRoundingDegree():0;
  			
   			makeClipping(left, top, 
   					     right-left, bottom-top,
   					     rounding, tileClipping);
   			
   			canvas.clipPath(tileClipping);
   			
   			Bitmap bitmap = null;
   			
   			DipticPicture picture = tile.getPicture();
   			
   			if (picture != null)
   				bitmap = picture.getData();
   			
   			// Draw empty frame
   			
			paint.setColorFilter(addColorFilter);
			
			// Effects mode gives tiles that hold a bitmap a distinct empty-frame colour.
			if (bitmap != null && mode == MODE_EFFECTS)
				paint.setColor(getContext().getResources().getColor(R.color.diptic_effects_background));
			else
				paint.setColor(getContext().getResources().getColor(R.color.diptic_background)); 
   			paint.setStyle(Style.FILL);
   			
   			canvas.drawRect(tile.getScreenBounds(), paint);
   			
   			// Draw tile

   			if (bitmap != null)
   			{
		   		ZoomCache zoomCache = tile.getPicture().getZoomCache();
		   		
		   		float left1 = tile.getScreenBounds().left;
		   		float top1  = tile.getScreenBounds().top;
		   		
		   		// Sign factors for canvas.scale, where -1 mirrors that axis.
		   		float cx = 1;
		   		float cy = 1;
		   		
		   		if (tile.mirroredHorizontally()) cx = -1;
		   		if (tile.mirroredVertically())   cy = -1;
		   		
		   		// Saves the canvas so the rotation, mirroring and translation below are undone by
		   		// restore after this tile.
		   		canvas.save();
		   		
	   			// The angle counts quarter turns. Each case rotates about the origin, then
	   			// translates so the picture's working rectangle lands on the tile's screen
	   			// position; a value outside 0–3 applies no transform.
	   			switch (tile.getAngle())
	   			{
	   			case 0:
					if (tile.mirroredHorizontally() || tile.mirroredVertically())
					{
						// After scale(-1) flips x, translating by -left - workWidth maps local x 0
						// to left + workWidth and local x workWidth to left, so the mirrored
						// picture keeps the same screen span.
						if (tile.mirroredHorizontally()) left1 = -tile.getScreenBounds().left - tile.getWorkPictureScreenWidth();
						
						if (tile.mirroredVertically())   top1  = -tile.getScreenBounds().top - tile.getWorkPictureScreenHeight();
						
						canvas.scale(cx, cy);
					}
					canvas.translate(left1, top1);   // Translate rectangle to the working position
					break;
					
				case 3: // 270 degrees
					
					float 
					rx = -tile.getWorkPictureScreenHeight() - tile.getScreenBounds().top;
					
					float 
					ry = tile.getScreenBounds().left;
					
					if (tile.mirroredHorizontally()) ry = -tile.getWorkPictureScreenWidth()   - 
								  tile.getScreenBounds().left;
					
					if (tile.mirroredVertically())   rx = tile.getScreenBounds().top;
					
					
						// After a quarter turn the canvas axes are swapped, so the mirror factors
						// are applied as (cy, cx).
						canvas.rotate(270, 0, 0);
						
						if (tile.mirroredHorizontally() || tile.mirroredVertically())
							canvas.scale(cy, cx);
						
						canvas.translate(rx, ry);   // Translate rectangle to the working position
					break;
					
				case 2: // 180 degrees
						
						float 
						rx1 = -tile.getWorkPictureScreenWidth()   - 
								  tile.getScreenBounds().left;
						float 
						ry1 = -tile.getWorkPictureScreenHeight()  - 
								  tile.getScreenBounds().top;

						if (tile.mirroredHorizontally()) rx1 = tile.getScreenBounds().left;
						if (tile.mirroredVertically())   ry1 = tile.getScreenBounds().top;
						
						canvas.rotate(180, 0, 0);
						
						if (tile.mirroredHorizontally() || tile.mirroredVertically())
							canvas.scale(cx, cy);
						
						canvas.translate(rx1, ry1);   // Translate rectangle to the working position
						break;
						
				case 1: // 90 degrees
						
						float 
						rx2 = tile.getScreenBounds().top;
						float 
						ry2 = -tile.getWorkPictureScreenWidth()  - 
								   tile.getScreenBounds().left;
						
						if (tile.mirroredHorizontally()) ry2 = tile.getScreenBounds().left;
						if (tile.mirroredVertically())   rx2 = -tile.getWorkPictureScreenHeight()  - 
								   tile.getScreenBounds().top;
						
						canvas.rotate(90, 0, 0);
						
						if (tile.mirroredHorizontally() || tile.mirroredVertically())
							canvas.scale(cy, cx);
						
						canvas.translate(rx2, ry2);   // Translate rectangle to the working position
						break;
	   			}
		   		
		   		//
		   		// need re-zoom cache?
		   		//
		   		boolean coveredByCache = false;
		   		
		   		// With zoom above 1 and a cache present, the cache bounds are mapped to screen
		   		// coordinates. The cache counts as covering only if its visible area reaches every
		   		// edge of the tile's screen bounds; then the full bitmap draw is skipped.
		   		if (tile.getZoom() > 1 && zoomCache != null)
		   		{
		   			p1.set(zoomCache.zoomCacheBounds.left,  zoomCache.zoomCacheBounds.top);
		   			p2.set(zoomCache.zoomCacheBounds.right, zoomCache.zoomCacheBounds.bottom);
		   			
		   			tile.getScreenCoordinates(p1, tile.getXOffset(), tile.getYOffset(), tile.getZoom());
		   			tile.getScreenCoordinates(p2, tile.getXOffset(), tile.getYOffset(), tile.getZoom());
			   		
		   			// Calculate coverage
		   			
		   			coveredByCache = true; 
		   			
			   		if (!ClassicTileManipulator.getVisibleArea(tile.getScreenBounds(), 
		   					 Math.min(p1.x, p2.x), 
		   					 Math.min(p1.y, p2.y),
		   					 tile.getZoomCacheWidth(), tile.getZoomCacheHeight(), 
		   					 tile.getZoom()*tile.getPicture().preZoom/zoomCache.cacheZoom, 
		   					 dst) ||
		   				dst.left > (int)tile.getScreenBounds().left || 
		   				dst.top  > (int)tile.getScreenBounds().top  ||
		   				dst.right < (int)tile.getScreenBounds().right ||
		   				dst.bottom< (int)tile.getScreenBounds().bottom)
		   			{
		   				coveredByCache = false;
		   			}
		   		}
		   		
		   		// Draw the Bitmap
		   		
		   		paint.setColorFilter(tile.manipulator.getEffectsParams().getColorFilter());
		   		
		   		// Fills src and dst for the full bitmap under the tile's offsets, zoom, angle and
		   		// mirroring; nothing is drawn when it returns false.
		   		if (ClassicTileManipulator.getDrawingAreas(tile.getScreenBounds(),
		   				tile.getXOffset(), tile.getYOffset(), 0, 0,
		   			    bitmap.getWidth(), bitmap.getHeight(), tile.getZoom(), tile.getAngle(), 
		   			    tile.mirroredHorizontally(), tile.mirroredVertically(), src, dst))
		   		{
			   			
			   			if (!coveredByCache)
			   				canvas.drawBitmap(bitmap, src, dst, paint);
			   			
			   			// When zoomed in, the cache bitmap is drawn over the full one, scaled by
			   			// zoom × preZoom / cacheZoom and placed at its bounds multiplied by zoom ×
			   			// preZoom.
			   			if (tile.getZoom() > 1 && zoomCache != null)
			   			{
			   				if (ClassicTileManipulator.getDrawingAreas(tile.getScreenBounds(),
			   						tile.getXOffset(),  tile.getYOffset(), 
			   						zoomCache.zoomCacheBounds.left *(tile.getZoom()*tile.getPicture().preZoom),
			   						zoomCache.zoomCacheBounds.top  *(tile.getZoom()*tile.getPicture().preZoom),
			   						zoomCache.bitmap.getWidth(), zoomCache.bitmap.getHeight(),  
			   						tile.getZoom()*tile.getPicture().preZoom/zoomCache.cacheZoom,
		   							tile.getAngle(), 
		   							tile.mirroredHorizontally(), tile.mirroredVertically(), 
		   							src, dst))
			   				{
			   					canvas.drawBitmap(zoomCache.bitmap, src, dst, paint);
			   				}
			   			}
		   			}
		   		
		   		// Undoes the rotation, mirroring and translation so the overlays below use screen
		   		// coordinates.
		   		canvas.restore();
   			}
  			
  			// Draw selected area differently
  			
  			if (tile.isSelected())
  			{
  				// A selected tile gets a dim fill over its whole screen bounds.
  				paint.setColor(getContext().getResources().getColor(R.color.diptic_tile_dim));
  				paint.setStyle(Style.FILL);
  				
  				canvas.drawRect(tile.getScreenBounds(), paint);
  				
  				paint.setColor(getContext().getResources().getColor(R.color.diptic_frame));
  				paint.setStyle(Style.STROKE);
  			}
  			
  	   		// The outline uses the same inset rule as the tile clip. Here an edge counts as outer
  	   		// when it matches the collage border in screen pixels, not when its fraction is 0 or
  	   		// 1.
  	   		if (tile.isActive() && !framing)
  	   		{
  	   			paintActive.setColor(Color.RED);
  	   			paintActive.setStyle(Style.STROKE);
  	   			paintActive.setStrokeWidth(8);
  	   			
  	   			RectF bounds = new RectF();
  	   			
  	   			RectF scrBounds = tile.getScreenBounds();
  	   			
  	   			// Show boundary rectangle around tile
  	   			
  	   			RectF border = new RectF(hPadding, vPadding, hPadding+dipticWidth, vPadding+dipticHeight);
  	   			
  	   			if (Math.abs(border.left-scrBounds.left) > 0)
  	   				bounds.left  = scrBounds.left  + frameWidth/2;
  	   			else
  	   				bounds.left  = scrBounds.left  + frameWidth;
  	   			
  	   			if (Math.abs(border.right-scrBounds.right) > 0)
  	   				bounds.right  =scrBounds.right -frameWidth/2;
  	   			else
  	   				bounds.right  =scrBounds.right -frameWidth;
  	   			
  	   			if (Math.abs(border.top-scrBounds.top) > 0)
  	   				bounds.top  = scrBounds.top+frameWidth/2;
  	   			else
  	   				bounds.top  = scrBounds.top+frameWidth;

  	   			if (Math.abs(border.bottom-scrBounds.bottom) > 0)
  	   				bounds.bottom = scrBounds.bottom-frameWidth/2;
  	   			else
  	   				bounds.bottom = scrBounds.bottom-frameWidth;
  	   			
  	   			// The icon's right edge sits frameWidth + 8 px inside the tile. Example: right
  	   			// 500, frameWidth 4 and intrinsic width 48 give a horizontal span of 440 to 488.
  	   			addPhoto.setBounds((int)(scrBounds.right-addPhoto.getIntrinsicWidth()-frameWidth-8), 
  	   					           (int)(scrBounds.top + frameWidth+8), 
  	   					           (int)(scrBounds.right -                frameWidth-8),
  	   					           (int)(scrBounds.top+addPhoto.getIntrinsicHeight()+frameWidth+8));
  				addPhoto.draw(canvas);
  	   			
  				canvas.drawRect(bounds, paintActive);
  	   		}
  	   		
    		// Releases the lock taken before this tile was drawn.
    		tile.unlock();
  		}
		}
  		
  		//
  		// Draw dimming and arrows
  		//
  		
		canvas.clipRect(0, 0, getWidth(), getHeight(), Op.REPLACE);
  		
		paint.setColorFilter(addColorFilter);
		
  		// In framing mode the whole collage area is dimmed, so the arrows stand out.
  		if (framing) // Dim the whole collage area
  		{
  			paint.setColor(getContext().getResources().getColor(R.color.diptic_tile_dim));
  			paint.setStyle(Style.FILL);
  			
			canvas.drawRect(hPadding, vPadding, hPadding+dipticWidth, vPadding+dipticHeight, paint);
  		}
  		
  		// Draw arrows
  		
  		if (framing && layoutData != null)
  		{
	  		ArrayList<ClassicLayoutLine> lines = layoutData.getLines();
	  		int cnt = lines.size();
	  		for (int j = 0; j < cnt; j++)
	  		{
	  			drawLineArrows(lines.get(j), canvas, paint);
	  			
	  		}
  		}
	}
	
	
	/*
	 * Utility method that creates clipping of rounded rectangle
	 */
	private void makeClipping(float left, float top, float width, float height, //rectangle parameters
		                      float r,                                          // rounding radius, [0-100]: 0 - no round, 100 - full circle corner 
			                  Path clip)                                        // path to fill
	{
		// Reset is needed because the same Path objects are reused on every draw.
		clip.reset();
		
		clip.moveTo(left+width*r/200, top);  // draw: top, right
		
		if (r < 100)
			clip.lineTo(left+width-width*r/200, top);
		
		if (r > 0)
		{
			oval.set(left+width-width*r/100, top, left+width, top+height*r/100);
		    clip.arcTo(oval, 270, 90);
		}
		
		if (r < 100)
			clip.lineTo(left+width, top+height-height*r/200);
		
		if (r > 0)
		{
		  	oval.set(left+width-width*r/100, top+height-height*r/100, left+width, top+height);
			clip.arcTo(oval, 0, 90);
		}
		
		if (r < 100)
			clip.lineTo(left+width*r/200, top+height);
		
		if (r > 0)
		{
		  	oval.set(left, top+height-height*r/100, left+width*r/100, top+height);
			clip.arcTo(oval, 90, 90);
		}
		
		if (r < 100)
			clip.lineTo(left, top+height*r/200);
		
		if (r > 0)
		{
		  oval.set(left, top, left+width*r/100, top+height*r/100);
		  clip.arcTo(oval, 180, 90);
		}
		
		clip.close();
	}
	
	/**
	 * Method to draw arrows of a line
	 * 
	 * @param line - line to draw arrows for
	 * @param canvas - canvas to draw in
	 * @param paint - paint to use
	 */
	private void drawLineArrows(ClassicLayoutLine line, Canvas canvas, Paint paint)
	{
		PointF p1 = line.getFirstPoint();
		PointF p2 = line.getLastPoint();
		
		// Find bound lines
		
		ArrayList<ClassicLayoutLine> boundLines = line.getBoundLines();
		
		int cnt = boundLines.size();
		for (int j = 0; j < cnt; j++)
		{
			ClassicLayoutLine bLine = boundLines.get(j);
			
			// A bound line whose first connection is this line is compared by its first point,
			// otherwise by its last. It replaces p2 when its coordinate differences from p1,
			// summed, are smaller.
			if (bLine.getConn1() == line.getId())
			{
				if ((bLine.getFirstPoint().x-p1.x+
					 bLine.getFirstPoint().y-p1.y) < (p2.x-p1.x + p2.y-p1.y))
				p2 = bLine.getFirstPoint();
			} else
				if ((bLine.getLastPoint() .x-p1.x+
					 bLine.getLastPoint() .y-p1.y) < (p2.x-p1.x + p2.y-p1.y))
				    p2 = bLine.getLastPoint();
		}
		
		float x = hPadding+dipticWidth *(p1.x+p2.x)/2;
		float y = vPadding+dipticHeight*(p1.y+p2.y)/2;

		// The arrow bounds are centred on the origin, so translating to the midpoint centres the
		// arrow there; the translation is reversed at the end instead of saving the canvas.
		canvas.translate(x, y);
		
  	    paint.setColor(getContext().getResources().getColor(R.color.arrow_fill));
		paint.setStyle(Style.FILL);
		
		if (ClassicLayoutLine.DIRC_VERTICAL == line.getRule())
		{
			int w = hArrow.getIntrinsicWidth();
			int h = hArrow.getIntrinsicHeight();
			
			hArrow.setBounds(-w/2, -h/2, w/2, h/2);
			hArrow.draw(canvas);
		} else
		{
			int w = vArrow.getIntrinsicWidth();
			int h = vArrow.getIntrinsicHeight();
			
			vArrow.setBounds(-w/2, -h/2, w/2, h/2);
			vArrow.draw(canvas);
		}
		
		paint.setStyle(Style.STROKE);
  	    paint.setColor(getContext().getResources().getColor(R.color.arrow_stroke));
  	    paint.setStrokeWidth(frameWidthPx/3f);
  	    
		if (ClassicLayoutLine.DIRC_VERTICAL == line.getRule())
		{
			int w = hArrow.getIntrinsicWidth();
			int h = hArrow.getIntrinsicHeight();
			
			hArrow.setBounds(-w/2, -h/2, w/2, h/2);
			hArrow.draw(canvas);
		} else
		{
			int w = vArrow.getIntrinsicWidth();
			int h = vArrow.getIntrinsicHeight();
			
			vArrow.setBounds(-w/2, -h/2, w/2, h/2);
			vArrow.draw(canvas);
		}
		
  		paint.setColor(getContext().getResources().getColor(R.color.diptic_frame));
  		paint.setStrokeWidth(frameWidthPx);
  		
		canvas.translate(-x, -y);
	}
	
	/*
	 * Initialization 
	 */
	private void initDimensions()
	{
    	// Get various dimensions in pixels
    	
    	frameWidthPx   = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getContext().getResources().getDisplayMetrics());
		
    	// Setup arrows
    	
    	hArrow = getResources().getDrawable(R.drawable.collage_view_arrow_horizontal);
    	vArrow = getResources().getDrawable(R.drawable.collage_view_arrow);
    	
    	addPhoto = getResources().getDrawable(R.drawable.collage_view_add_photo);
	}
	
	/*
	 * Touch events handling
	 */
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int  action  = event.getActionMasked();
		int  index   = 0;
		int  pointer = MotionEvent.INVALID_POINTER_ID;
		
		TouchEventHandler currentManipulator = null;
		
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			
			// Detect current manipulator
			
			index   = event.getActionIndex();
			pointer = event.getPointerId(index);
			
			//
			// 1. Search for tile for which this event applies
			//
			
			if (framing)  // Detect framing/de-framing mode is on
			{
				manipulators.put(pointer, layoutManipulator);
				layoutManipulator.onTouchEvent(event, index, hPadding, vPadding, dipticWidth, dipticHeight);
				
				return true;
			}
			
			ClassicLayoutTile tile = null;
					
	  		// Edges are inclusive, so a point on a shared edge goes to the tile that comes first
	  		// in the list. A down outside every tile is consumed but binds nothing. This path
	  		// needs a layout to be set.
	  		for (int j = 0; j < layoutData.getTiles().size(); j++)
	  		{
	  			ClassicLayoutTile currTile = layoutData.getTiles().get(j);
	  			
	  			if (
	  				event.getX(index) >= currTile.getScreenBounds().left &&
	  				event.getX(index) <= currTile.getScreenBounds().right &&
	  				event.getY(index) >= currTile.getScreenBounds().top  &&
	  				event.getY(index) <= currTile.getScreenBounds().bottom
	  				)
	  			{
	  				tile = currTile;
	  				break;
	  			}
	  		}
			
	  		if (null == tile)
	  			return true;
			
			manipulators.put(pointer, tile.manipulator);
			tile.manipulator.onTouchEvent(event, index, hPadding, vPadding, dipticWidth, dipticHeight);
			
			return true;
			
		case MotionEvent.ACTION_MOVE:
			
			// Handle movement
			
			int cnt = event.getPointerCount();
			
			// Each pointer is forwarded to its own bound manipulator with its index in this event.
			// A redraw follows every move.
			for (index = 0; index < cnt; index++)
			{
				pointer = event.getPointerId(index);
				currentManipulator = manipulators.get(pointer);
				
				if (null != currentManipulator)
					currentManipulator.onTouchEvent(event, index, hPadding, vPadding, dipticWidth, dipticHeight);
				
			}
			
			invalidate();
			
			return true;
			
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			
			index   = event.getActionIndex();
			pointer = event.getPointerId(index);
			currentManipulator = manipulators.get(pointer);
			
			if (currentManipulator != null)
			{
				// The manipulator sees the up event before its binding is removed.
				currentManipulator.onTouchEvent(event, index, hPadding, vPadding, dipticWidth, dipticHeight);
				
				// The pointer's binding is dropped on up.
				manipulators.remove(pointer);
			}
			
			return true;
			
		case MotionEvent.ACTION_CANCEL:
			
			// A cancelled gesture ends every pointer at once: each one's manipulator is told and
			// its binding dropped.
			for (index = 0; index < event.getPointerCount(); index++)
			{
				currentManipulator = manipulators.remove(event.getPointerId(index));
				
				if (null != currentManipulator)
					currentManipulator.onTouchEvent(event, index, hPadding, vPadding, dipticWidth, dipticHeight);
			}
		}
		
		return true;
	}
	
	/**
	 * Get color that can be used for background rendering
	 * 
	 * @return color in RGB form that is used for background rendering
	 */
	public int getBackgroundColor()
	{
		return backgroundColor;
	}
	
	/**
	 * Get color that can be used for border rendering
	 * 
	 * @return color in RGB form that is used for border rendering
	 */
	public int getBorderColor()
	{
		return borderColor;
	}
	
	/**
	 * Method to store everything needed for restoration of current 
	 */
	public void backupState()
	{
		// Delegates to the layout; a layout must be set.
		layoutData.backupState();
	}
	
	/**
	 * Method to restore everything needed for restoration of current 
	 */
	public void restoreState()
	{
		// Restores the layout at the current collage size, then redraws.
		layoutData.restoreState(getDipticWidth(), getDipticHeight());
		
		invalidate();
	}
	
	//
	// Conversion routines
	//
	private int hsl2rgb(HSL hsl)
	{
    	int   hue = hsl.getHue();
    	int   luminosity  = hsl.getLuminosity();
    	int   saturation  = hsl.getSaturation();
    	    		
    	float h   = hue/100f;
    	float l   = luminosity/100f;
    	float s   = saturation/100f;
    	
    	float q1 = 0; 
    	float q2 = 0;
    	
		// q2 is the upper channel level and q1 the lower one; every channel ends up between them.
		if( l < 0.5 ) q2 = l * ( 1 + s );
		else          q2 = ( l + s ) - ( s * l );
		q1 = 2 * l - q2;
		
		// Red, green and blue sample the hue a third of the circle apart.
		float tB = h - 1f / 3f;
		float tR = h + 1f / 3f;
		float tG = h;
		float R=0;
		float G=0;
		float B=0;
		
		// Wraps the shifted hues back into 0–1.
		if (tB < 0) tB += 1;
		if (tG < 0) tG += 1;
		if (tR < 0) tR += 1;
		
		if (tB > 1f) tB -= 1;
		if (tG > 1f) tG -= 1;
		if (tR > 1f) tR -= 1;
    	
    	// Each channel ramps up from q1 over the first sixth, holds at q2 until one half, ramps
    	// down until two thirds, then stays at q1.
    	if (tR < 1f / 6f)
    		R = q1 + ( q2 - q1 ) * 6 * tR;
    	else if (tR < 1f / 2f )
    		R = q2;
    	else if (tR < 2f / 3f )
    		R = q1 + (q2 - q1) * (2f / 3f - tR ) * 6;
    	else
    		R = q1;
		
    	if (tG < 1f / 6f)
    		G = q1 + ( q2 - q1 ) * 6 * tG;
    	else if (tG < 1f / 2f )
    		G = q2;
    	else if (tG < 2f / 3f )
    		G = q1 + (q2 - q1) * (2f / 3f - tG ) * 6;
    	else
    		G = q1;
    	
    	if (tB < 1f / 6f)
    		B = q1 + ( q2 - q1 ) * 6 * tB;
    	else if (tB < 1f / 2f )
    		B = q2;
    	else if (tB < 2f / 3f )
    		B = q1 + (q2 - q1) * (2f / 3f - tB ) * 6;
    	else
    		B = q1;
		
    	// Scales the 0–1 channels to 0–255 with rounding.
    	return Color.rgb(Math.round(R*255), Math.round(G*255), Math.round(B*255));
	}
}
