/*
 * Checks the circle gates view's drawn states. When shown it is fully black; close starts a hole
 * as wide as the view and shrinks it over time; open and hide clear it. Each state is read by
 * drawing the 100 x 100 view and sampling a corner at (2, 2) and the centre at (50, 50).
 */
package com.zentenia.controlls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleGatesAnimatorTest {

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void showClosesCloseShrinksAHoleOpenClearsAndHideReopens() throws InterruptedException {
        CircleGatesAnimator gates = new CircleGatesAnimator(RuntimeEnvironment.getApplication());
        // Without a layout the view has no size and would draw nothing into the 100 x 100 bitmap.
        gates.layout(0, 0, 100, 100);

        gates.show();
        assertEquals(View.VISIBLE, gates.getVisibility());
        assertTrue(gates.isGatesClosed());
        assertEquals(Color.BLACK, drawn(gates).getPixel(50, 50));

        // The hole starts as wide as the view, then shrinks: the corners close first.
        gates.close();
        assertFalse(gates.isGatesClosed());
        Bitmap start = drawn(gates);
        assertEquals(Color.TRANSPARENT, start.getPixel(2, 2));
        assertEquals(Color.TRANSPARENT, start.getPixel(50, 50));
        // The timings use real time. At 350 ms the corners are black while the centre is still
        // clear; by 750 ms the hole has closed.
        Thread.sleep(350);
        Bitmap middle = drawn(gates);
        assertEquals(Color.BLACK, middle.getPixel(2, 2));
        assertEquals(Color.TRANSPARENT, middle.getPixel(50, 50));
        Thread.sleep(400);
        drawn(gates);
        assertTrue(gates.isGatesClosed());
        assertEquals(Color.BLACK, drawn(gates).getPixel(50, 50));

        gates.open();
        assertFalse(gates.isGatesClosed());
        assertEquals(Color.TRANSPARENT, drawn(gates).getPixel(2, 2));

        gates.show();
        // hide makes the view invisible, clears the closed state left by show, and leaves nothing
        // drawn.
        gates.hide();
        assertEquals(View.INVISIBLE, gates.getVisibility());
        assertFalse(gates.isGatesClosed());
        assertEquals(Color.TRANSPARENT, drawn(gates).getPixel(50, 50));
    }
}
