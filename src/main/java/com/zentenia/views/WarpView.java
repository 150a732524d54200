package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a bitmap through a deformable mesh, fitted and centred in the view. A finger moves the
 * mesh points near it according to the mode: 0 pull, 1 push, 2 move, 3 eraser.
 */
public class WarpView extends View {
    private static final int MODE_PULL = 0;
    private static final int MODE_PUSH = 1;
    private static final int MODE_MOVE = 2;
    private static final int MODE_ERASER = 3;

    private static final int MESH_WIDTH = 24;
    private static final int MESH_HEIGHT = 24;
    /**
     * A mesh of 24 x 24 cells needs one more point per row and column: 25 x 25 = 625 points, or
     * 1250 floats.
     */
    private static final int POINT_COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
    /** Radius of the finger's reach, as a share of the bitmap's shorter side. */
    private static final float BRUSH_RADIUS = 0.2f;
    /** Share of the way to its target that a point under the finger goes on each move. */
    private static final float STRENGTH = 0.15f;

    /** Mesh points in the coordinates of the bitmap, as x, y pairs. */
    private final float[] originalPoints = new float[POINT_COUNT * 2];
    /**
     * These are the points as warped, in the same x, y layout as originalPoints, and both draw
     * calls read them directly.
     */
    private final float[] points = new float[POINT_COUNT * 2];

    private Bitmap bitmap;
    private Bitmap warpBitmap;
    private int mode = MODE_PULL;
    private boolean showGrid;
    private float lastX;
    private float lastY;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint gridPaint = new Paint();

    public WarpView(Context context) {
        this(context, null);
    }

    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(0xCCFFFFFF);
    }

    public void setWarpBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A null bitmap keeps the old originalPoints, so restore copies those back.
        if (bitmap != null) {
            for (int y = 0; y <= MESH_HEIGHT; y++) {
                for (int x = 0; x <= MESH_WIDTH; x++) {
                    int i = (y * (MESH_WIDTH + 1) + x) * 2;
                    // Evenly spaced. On a 400-wide bitmap the columns are 400 / 24, about 16.7,
                    // apart.
                    originalPoints[i] = (float) x * bitmap.getWidth() / MESH_WIDTH;
                    originalPoints[i + 1] = (float) y * bitmap.getHeight() / MESH_HEIGHT;
                }
            }
        }
        restore();
    }

    public Bitmap getWarpBitmap() {
        return warpBitmap;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Brings every mesh point back to where it started. */
    public void restore() {
        System.arraycopy(originalPoints, 0, points, 0, points.length);
        invalidate();
    }

    public void toggleGrid() {
        showGrid = !showGrid;
        invalidate();
    }

    /**
     * Renders source, the full-size photo, through the current mesh scaled to its size into the
     * bitmap that getWarpBitmap returns.
     */
    public void recalcAndDraw(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The mesh is in the display bitmap's coordinates, and scaling stretches it over the
        // full-size source. A 200-wide bitmap with an 800-wide source scales by 4. Requires
        // setWarpBitmap to have set a bitmap.
        canvas.scale((float) source.getWidth() / bitmap.getWidth(), (float) source.getHeight() / bitmap.getHeight());
        canvas.drawBitmapMesh(source, MESH_WIDTH, MESH_HEIGHT, points, 0, null, 0, bitmapPaint);
        warpBitmap = result;
    }

    /** Recycles the rendered bitmap, the one this view owns. */
    public void disposeBitmaps() {
        if (warpBitmap != null) {
            warpBitmap.recycle();
            warpBitmap = null;
        }
    }

    /** Maps the bitmap's coordinates to the view's, the bitmap fitted and centred. */
    private Matrix bitmapToView() {
        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio. A 400 x 350 bitmap in a 1000 x 1000 view scales by 2.5 to
        // 1000 x 875, offset 62.5 down.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled bitmap cannot be drawn, so onDraw returns before touching it.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        // The mesh and grid are drawn in bitmap coordinates; this matrix fits them into the view.
        canvas.concat(bitmapToView());
        canvas.drawBitmapMesh(bitmap, MESH_WIDTH, MESH_HEIGHT, points, 0, null, 0, bitmapPaint);
        if (showGrid) {
            for (int y = 0; y <= MESH_HEIGHT; y++) {
                for (int x = 0; x <= MESH_WIDTH; x++) {
                    int i = (y * (MESH_WIDTH + 1) + x) * 2;
                    if (x < MESH_WIDTH) {
                        // Line to the right-hand neighbour, whose pair is two floats on.
                        canvas.drawLine(points[i], points[i + 1], points[i + 2], points[i + 3], gridPaint);
                    }
                    if (y < MESH_HEIGHT) {
                        // The point below is one row further on: 25 pairs, 50 floats.
                        int below = i + (MESH_WIDTH + 1) * 2;
                        canvas.drawLine(points[i], points[i + 1], points[below], points[below + 1], gridPaint);
                    }
                }
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            // False without a bitmap, so the touch is not consumed.
            return false;
        }
        float[] finger = {event.getX(), event.getY()};
        Matrix viewToBitmap = new Matrix();
        // The inverse turns view touches into bitmap coordinates, the space the mesh points live
        // in.
        bitmapToView().invert(viewToBitmap);
        viewToBitmap.mapPoints(finger);
        // Only moves warp. Down and up just record the position, so the first move starts from the
        // touch-down point.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            warp(lastX, lastY, finger[0], finger[1]);
            invalidate();
        }
        lastX = finger[0];
        lastY = finger[1];
        return true;
    }

    /**
     * Moves each mesh point within reach of the finger, which went from (fromX, fromY) to
     * (fx, fy): most at the finger and not at all at the edge of its reach. Move reaches the
     * points around where the finger was and carries them along; the other tools work around
     * where it is.
     */
    private void warp(float fromX, float fromY, float fx, float fy) {
        // A 400 x 350 bitmap gives a radius of 0.2 * 350 = 70.
        float radius = BRUSH_RADIUS * Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Move centres on the previous position, so the points that were under the finger follow
        // it.
        float cx = mode == MODE_MOVE ? fromX : fx;
        float cy = mode == MODE_MOVE ? fromY : fy;
        for (int i = 0; i < points.length; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            float distance = (float) Math.hypot(x - cx, y - cy);
            if (distance >= radius) {
                continue;
            }
            // k falls from 1 at the centre to 0 at the radius. A point 35 away within a radius of
            // 70 gets 0.5.
            float k = 1 - distance / radius;
            switch (mode) {
                case MODE_PULL:
                    // Each move closes STRENGTH * k of the gap to the finger, at most 15% for a
                    // point right under it.
                    points[i] += (fx - x) * STRENGTH * k;
                    points[i + 1] += (fy - y) * STRENGTH * k;
                    break;
                case MODE_PUSH:
                    points[i] -= (fx - x) * STRENGTH * k;
                    points[i + 1] -= (fy - y) * STRENGTH * k;
                    break;
                case MODE_MOVE:
                    // No STRENGTH here: a point at the centre moves the whole finger step.
                    points[i] += (fx - fromX) * k;
                    points[i + 1] += (fy - fromY) * k;
                    break;
                case MODE_ERASER:
                    // The target is the point's starting place, so on an unwarped mesh every point
                    // stays where it is.
                    points[i] += (originalPoints[i] - x) * STRENGTH * k;
                    points[i + 1] += (originalPoints[i + 1] - y) * STRENGTH * k;
                    break;
            }
        }
    }
}
