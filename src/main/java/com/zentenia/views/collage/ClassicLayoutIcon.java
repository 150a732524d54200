/*
 * Renders a square preview bitmap of a collage layout: a framed rectangle with a gradient
 * background, soft shadows and the layout's dividing lines. The constructor loads a nine-patch
 * shadow and builds four gradient drawables once; drawBitmap then reuses them together with a
 * shared Paint and two scratch Rects on every call. Drawing goes back to front: outer shadow,
 * background, top shadow, line shadows, line strokes, and the outer frame last so it sits on top.
 * Because the scratch state is shared, calls to drawBitmap on one instance must not overlap.
 */
package com.zentenia.views.collage;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;

import com.smsbackupandroid.lib.R;

import java.util.ArrayList;

/**
 * Collage layout icon painter.
 */
public class ClassicLayoutIcon {
    /**
     * Used in both the constructor and drawBitmap to resolve colors and drawables.
     */
    private Context context;
    private Paint paint = new Paint();

    /**
     * May be null, in which case only the empty framed rectangle is drawn.
     */
    private DipticClassicLayout dipticLayout = null;

    /**
     * Scratch rectangle that drawBitmap reassigns before each drawable it positions.
     */
    private Rect gradientBounds = new Rect();
    /**
     * First receives the nine-patch padding, then is turned into the outer bounds of the shadow.
     */
    private Rect npdBounds = new Rect();
    private NinePatchDrawable npd = null;

    private GradientDrawable backgroundGradient;
    private GradientDrawable shadowGradientH;
    private GradientDrawable shadowGradientVR;
    private GradientDrawable shadowGradientVL;

    /**
     * Icon constructor.
     *
     * @param context context
     * @param layout {@link com.zentenia.views.collage.DipticClassicLayout collage layout class instance}
     */
    public ClassicLayoutIcon(final Context context, final DipticClassicLayout layout) {
        // Assigned before initGraphics runs, because that method resolves its colors through this
        // context.
        this.context = context;
        dipticLayout = layout;

        // The resource must be a nine-patch; any other drawable type makes this cast throw.
        npd = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.collage_shadow);

        initGraphics();
    }

    /**
     * Paints icon according to its dimensions.
     *
     * @param w width
     * @param h height
     * @return image
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public Bitmap drawBitmap(final int w, final int h) {
        // The bitmap is always square, so a non-square layout is centred along its shorter axis.
        final int size = Math.max(w, h);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        // Bitmap.setHasAlpha needs API 12, which is why the method is annotated for HONEYCOMB_MR1.
        bitmap.setHasAlpha(true);

        float layoutWidth = 0;
        float layoutHeight = 0;
        float xDraw = 0;
        float yDraw = 0;
        // Example: w=160, h=200 gives size 200, margin 25, layout 110x150, xDraw 20+25=45, yDraw
        // 25, leaving 45 px on each side horizontally.
        if (w < h) {
            final int margin = size / 8;
            layoutHeight = h - 2f * margin;
            layoutWidth = w - 2f * margin;
            xDraw = Math.abs((h - w) / 2) + margin;
            yDraw = margin;
        } else {
            final int margin = size / 8;
            layoutHeight = h - 2f * margin;
            layoutWidth = w - 2f * margin;
            xDraw = margin;
            yDraw = margin + Math.abs((h - w) / 2);
        }

        Canvas c = new Canvas(bitmap);

        // Integer division happens before widening, so a size of 200 gives a 5 px stroke and a
        // size under 40 gives 0.
        final float dipticFrameWidth = size / 40;

        // The background is inset by one pixel from the frame's top-left edge.
        gradientBounds.left = (int) xDraw + 1;
        gradientBounds.top = (int) yDraw + 1;
        gradientBounds.right = (int) (xDraw + layoutWidth);
        gradientBounds.bottom = (int) (yDraw + layoutHeight);
        npd.getPadding(npdBounds);

        // Growing the rectangle outward by the nine-patch padding makes the shadow's content area
        // line up with the background rectangle.
        npdBounds.left = gradientBounds.left - npdBounds.left;
        npdBounds.top = gradientBounds.top - npdBounds.top;
        npdBounds.right = gradientBounds.right + npdBounds.right;
        npdBounds.bottom = gradientBounds.bottom + npdBounds.bottom;

        // The shadow is drawn first so that the background drawn next covers its inner area.
        npd.setBounds(npdBounds);
        npd.draw(c);

        backgroundGradient.setBounds(gradientBounds);
        backgroundGradient.draw(c);

        // shadow along the top edge of the layout
        gradientBounds.left = (int) xDraw;
        gradientBounds.top = (int) yDraw;
        gradientBounds.right = (int) (xDraw + layoutWidth);
        gradientBounds.bottom = (int) (yDraw + 2f * dipticFrameWidth);

        shadowGradientH.setBounds(gradientBounds);
        shadowGradientH.draw(c);

        paint.setStyle(Paint.Style.STROKE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(dipticFrameWidth);

        // Line points are fractions of the layout, so each coordinate is scaled by the layout size
        // and shifted by the draw origin.
        if (dipticLayout != null) {
            final ArrayList<ClassicLayoutLine> lines = dipticLayout.getLines();
            final int lineCount = lines.size();
            ClassicLayoutLine line;

            // All shadows are drawn in this first pass, so no shadow can cover a stroke drawn in
            // the second pass.
            for (int i = 0; i < lineCount; i++) {
                line = lines.get(i);

                if (ClassicLayoutLine.DIRC_HORIZONTAL == line.getRule()) {

                    // A horizontal line casts a shadow that runs two frame widths downward from
                    // the line.
                    gradientBounds.left = (int) (xDraw + line.getFirstPoint().x * layoutWidth);
                    gradientBounds.top = (int) (yDraw + line.getFirstPoint().y * layoutHeight);
                    gradientBounds.right = (int) (xDraw + line.getLastPoint().x * layoutWidth);
                    gradientBounds.bottom = (int) (yDraw + line.getLastPoint().y * layoutHeight + 2f * dipticFrameWidth);

                    shadowGradientH.setBounds(gradientBounds);
                    shadowGradientH.draw(c);

                } else {

                    // A vertical line gets two shadows. The left one spans from two frame widths
                    // left of the line to one frame width right, and it fades in the opposite
                    // direction to the right one.
                    gradientBounds.left = (int) (xDraw + line.getFirstPoint().x * layoutWidth - 2f * dipticFrameWidth);
                    gradientBounds.top = (int) (yDraw + line.getFirstPoint().y * layoutHeight);
                    gradientBounds.right = (int) (xDraw + line.getLastPoint().x * layoutWidth + dipticFrameWidth);
                    gradientBounds.bottom = (int) (yDraw + line.getLastPoint().y * layoutHeight);

                    shadowGradientVL.setBounds(gradientBounds);
                    shadowGradientVL.draw(c);

                    gradientBounds.left = (int) (xDraw + line.getFirstPoint().x * layoutWidth);
                    gradientBounds.top = (int) (yDraw + line.getFirstPoint().y * layoutHeight);
                    gradientBounds.right = (int) (xDraw + line.getLastPoint().x * layoutWidth + 2f * dipticFrameWidth);
                    gradientBounds.bottom = (int) (yDraw + line.getLastPoint().y * layoutHeight);

                    shadowGradientVR.setBounds(gradientBounds);
                    shadowGradientVR.draw(c);
                }
            }

            for (int i = 0; i < lineCount; i++) {
                line = lines.get(i);
                paint.setColor(context.getResources().getColor(R.color.diptic_frame));
                c.drawLine(
                    xDraw + line.getFirstPoint().x * layoutWidth,
                    yDraw + line.getFirstPoint().y * layoutHeight,
                    xDraw + line.getLastPoint().x * layoutWidth,
                    yDraw + line.getLastPoint().y * layoutHeight,
                    paint);
            }
        }

        // The frame is stroked last with the same color, so it covers the ends of the divider
        // strokes and their shadows.
        paint.setColor(context.getResources().getColor(R.color.diptic_frame));

        c.drawRect(
                xDraw, yDraw,
                xDraw + layoutWidth,
                yDraw + layoutHeight,
                paint);

        return bitmap;
    }

    /**
     * Creates and inits gradient caches.
     */
    private void initGraphics() {

        // Vertical fill from the top color down to the bottom color, stretched to the layout
        // rectangle on each draw.
        backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{
                context.getResources().getColor(R.color.layout_icon_top),
                context.getResources().getColor(R.color.layout_icon_bottom)});

        backgroundGradient.setShape(GradientDrawable.RECTANGLE);

        // All three shadow gradients share the same start and end colors and differ only in
        // direction: downward, rightward and leftward.
        shadowGradientH = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{
                context.getResources().getColor(R.color.layout_icon_gs),
                context.getResources().getColor(R.color.layout_icon_ge)});

        shadowGradientH.setShape(GradientDrawable.RECTANGLE);

        shadowGradientVR = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{
                    context.getResources().getColor(R.color.layout_icon_gs),
                    context.getResources().getColor(R.color.layout_icon_ge)});

        shadowGradientVR.setShape(GradientDrawable.RECTANGLE);

        shadowGradientVL = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{
                    context.getResources().getColor(R.color.layout_icon_gs),
                    context.getResources().getColor(R.color.layout_icon_ge)});

        shadowGradientVL.setShape(GradientDrawable.RECTANGLE);
    }
}
