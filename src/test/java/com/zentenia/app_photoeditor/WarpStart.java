package com.zentenia.app_photoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (see README), not a test: Robolectric hosts the warp screen, launched as the app
 * launches it on the photo named by -Dphoto, and what the screen shows is written to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarpStart {

    @Test
    public void start() throws IOException {
        // -Dphoto is required. Without it getProperty returns null and new File throws.
        Uri photo = Uri.fromFile(new File(System.getProperty("photo")).getAbsoluteFile());
        Intent intent = new Intent().putExtra(WarpActivity.INTENT_PARAM_URIS, new Uri[]{photo});
        // Launched as in the tests: set up, then given window focus.
        WarpActivity activity = Robolectric.buildActivity(WarpActivity.class, intent)
                .setup().windowFocusChanged(true).get();

        // The decor view captures the whole window, not just the warp view.
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // Relative to the working directory. target must already exist there, or opening the
        // stream throws.
        File png = new File("target/warp-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Warp screen: " + png);
    }
}
