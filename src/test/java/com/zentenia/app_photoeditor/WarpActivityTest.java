/*
 * Drives the warp screen under Robolectric with native graphics. Each test launches it on a
 * generated photo, works its buttons and touch, and judges the result by drawing the warp view
 * into a bitmap and counting its dark pixels and their centroid. The photo is a white 800 x 700
 * image with a 120 x 120 square in the middle, so the square growing, shrinking or shifting shows
 * how the mesh was moved. Saving, leaving and the ad banner are checked through the intents
 * started, the file written and the stored preferences.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.robolectric.RuntimeEnvironment;

import com.ixvoro.photo.app.funnyphoto.R;
import com.unity3d.services.banners.BannerView;
import com.zentenia.billing.v3.CommonActivity;
import com.zentenia.realtime.RealTimeCameraPreview;
import com.zentenia.views.WarpView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarpActivityTest {
    private static final int PHOTO_WIDTH = 800;
    private static final int PHOTO_HEIGHT = 700;

    private Context context;
    private File photo;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The photo is written again before each test, so every test starts from a black square.
        photo = writePhoto("photo.png", Color.BLACK);
    }

    /** A white photo with a 120 x 120 square of the given colour in its centre; the screen shows it subsampled. */
    private File writePhoto(String name, int squareColor) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(PHOTO_WIDTH, PHOTO_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // For 800 x 700 the clip spans x 340..460 and y 290..410, a square centred on (400, 350).
        canvas.clipRect(PHOTO_WIDTH / 2 - 60, PHOTO_HEIGHT / 2 - 60, PHOTO_WIDTH / 2 + 60, PHOTO_HEIGHT / 2 + 60);
        canvas.drawColor(squareColor);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the square's edges stay exactly black and white in the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Intent intentWith(Uri uri) {
        // The screen reads its photo from an array of Uris under this key; only one Uri is given
        // here.
        return new Intent().putExtra(WarpActivity.INTENT_PARAM_URIS, new Uri[]{uri});
    }

    /** Starts the screen as the system does: created, resumed, visible, then focused. */
    private static WarpActivity launch(Intent intent) {
        ActivityController<WarpActivity> controller = Robolectric.buildActivity(WarpActivity.class, intent);
        return controller.setup().windowFocusChanged(true).get();
    }

    private static WarpView warpView(WarpActivity activity) {
        return activity.findViewById(R.id.warpView);
    }

    /** What the warp view shows. */
    private static Bitmap drawn(WarpView view) {
        // The bitmap is sized to the view, so its pixel coordinates match the touch coordinates
        // that drag uses.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean isDark(int pixel) {
        // Alpha above 200 rules out the transparent margins around the fitted photo. Channels
        // under 100 count near-black pixels, including filtered edge pixels that stay mostly
        // black.
        return Color.alpha(pixel) > 200 && Color.red(pixel) < 100 && Color.green(pixel) < 100
                && Color.blue(pixel) < 100;
    }

    /** Count, x sum and y sum of the dark pixels. */
    private static long[] darkPixels(Bitmap bitmap) {
        long[] result = new long[3];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (isDark(bitmap.getPixel(x, y))) {
                    // Dividing the sums by the count gives the centroid. For example, sums of
                    // 40000 and 35000 over 100 pixels put it at (400, 350).
                    result[0]++;
                    result[1] += x;
                    result[2] += y;
                }
            }
        }
        return result;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are equal and meta state is 0. The event is recycled after
        // dispatch because obtain draws from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Puts a finger on the view's centre, moves it steps times by dx, and lifts it. */
    private static void drag(View view, int steps, float dx) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // In WarpView, down only records the finger's place. Each later ACTION_MOVE warps from
        // that place to the new one, so with dx = 0 every step still warps once at the centre.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 0; i < steps; i++) {
            x += dx;
            touch(view, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static int imageResource(WarpActivity activity, int id) {
        // Reads the drawable resource that the tool's icon was built from, to tell the on icon
        // from the off icon.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void idleUntilNextActivity(WarpActivity activity) throws InterruptedException {
        // Waits at most 20 seconds. If no activity starts, the test fails later on the null intent
        // instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            // Idling runs the work posted to the main looper. The short sleep between idles lets
            // work running off the main looper progress before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void opensThePhotoFromUrisAndReopensTheStoredOneWithoutThem() throws IOException {
        long[] shown = darkPixels(drawn(warpView(launch(intentWith(Uri.fromFile(photo))))));
        // More than 1000 dark pixels shows that the photo was decoded and drawn.
        assertTrue(shown[0] > 1000);

        // The square sits in the middle of what is shown.
        WarpView reopened = warpView(launch(new Intent()));
        long[] again = darkPixels(drawn(reopened));
        assertEquals(shown[0], again[0]);
        // The tolerance is 2 pixels. The square's centroid lands on the view's centre because
        // WarpView fits and centres the bitmap.
        assertEquals(reopened.getWidth() / 2f, again[1] / (float) again[0], 2);
        assertEquals(reopened.getHeight() / 2f, again[2] / (float) again[0], 2);

        // A content Uri is resolved to its file through the media store's DATA column.
        File other = writePhoto("other.png", Color.WHITE);
        // The provider answers any query with one DATA row naming other.png, whose square is
        // white, so that photo is all white. A white centre therefore shows that this file was
        // loaded and not photo.png.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[]{other.getPath()});
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        });
        // The provider ignores the Uri, so the appended id can be any value.
        Uri content = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        WarpView resolved = warpView(launch(intentWith(content)));
        assertEquals(Color.WHITE, drawn(resolved).getPixel(resolved.getWidth() / 2, resolved.getHeight() / 2));

        // A photo that cannot be decoded leaves the screen open and empty.
        Bitmap empty = drawn(warpView(launch(intentWith(Uri.fromFile(new File(photo.getParent(), "gone.png"))))));
        assertTrue(empty.sameAs(Bitmap.createBitmap(empty.getWidth(), empty.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Indexes 0 to 3 line up across the three arrays and with warpWith's tool argument: pull,
     * push, move, eraser.
     */
    private static final int[] TOOLS = {R.id.toolPull, R.id.toolPush, R.id.toolMove, R.id.toolEraser};
    private static final int[] ICONS_ON = {R.drawable.tool_pull_on, R.drawable.tool_push_on,
            R.drawable.tool_move_on, R.drawable.tool_eraser_on};
    private static final int[] ICONS_OFF = {R.drawable.tool_pull_off, R.drawable.tool_push_off,
            R.drawable.tool_move_off, R.drawable.tool_eraser_off};

    /** Picks the tool on a new screen, checks that only its icon is on, and drags with it. */
    private WarpView warpWith(int tool, int steps, float dx) {
        WarpActivity activity = launch(intentWith(Uri.fromFile(photo)));
        // The click picks the tool. The loop then requires the on icon at that index and the off
        // icon at the other three.
        activity.findViewById(TOOLS[tool]).performClick();
        for (int i = 0; i < TOOLS.length; i++) {
            assertEquals(i == tool ? ICONS_ON[i] : ICONS_OFF[i], imageResource(activity, TOOLS[i]));
        }
        WarpView view = warpView(activity);
        drag(view, steps, dx);
        return view;
    }

    @Test
    public void eachToolReshapesThePhotoInItsOwnWayAndLightsItsIcon() {
        WarpActivity activity = launch(intentWith(Uri.fromFile(photo)));
        // No click has been made yet, so this checks that pull is the starting tool.
        assertEquals(R.drawable.tool_pull_on, imageResource(activity, R.id.toolPull));
        long[] before = darkPixels(drawn(warpView(activity)));
        // Pull is on from the start.
        drag(warpView(activity), 20, 0);
        // Twenty pull steps at the centre each take nearby points 15% (times k) toward the finger.
        // This squeezes the square's neighbourhood until fewer than half its dark pixels remain.
        assertTrue(darkPixels(drawn(warpView(activity)))[0] < before[0] * 0.5);

        // Pull draws the square in towards the finger, push drives it out.
        assertTrue(darkPixels(drawn(warpWith(0, 20, 0)))[0] < before[0] * 0.5);
        // Push moves points away from the finger and magnifies the centre. It gets 40 steps, until
        // the square covers more than 1.5 times as many pixels.
        assertTrue(darkPixels(drawn(warpWith(1, 40, 0)))[0] > before[0] * 1.5);

        // Move carries it along with the finger, to the right.
        long[] moved = darkPixels(drawn(warpWith(2, 10, 3)));
        assertEquals(before[0], moved[0], before[0] * 0.2);
        float shift = moved[1] / (float) moved[0] - before[1] / (float) before[0];
        // Points away from the finger get a k below 1 and move less. So the centroid shifts by
        // more than 8 pixels but by less than the 30-pixel drag.
        assertTrue(shift > 8 && shift < 30);
        // Horizontal drags leave the vertical centroid within 1 pixel.
        assertEquals(before[2] / (float) before[0], moved[2] / (float) moved[0], 1);

        // The eraser leaves an unwarped photo as it is.
        assertEquals(before[0], darkPixels(drawn(warpWith(3, 40, 0)))[0]);
    }

    @Test
    public void eraserBringsAWarpBack() {
        WarpActivity activity = launch(intentWith(Uri.fromFile(photo)));
        WarpView view = warpView(activity);
        long[] before = darkPixels(drawn(view));
        activity.findViewById(R.id.toolPush).performClick();
        drag(view, 40, 0);
        activity.findViewById(R.id.toolEraser).performClick();
        // Each eraser step moves points only 15% (times k) of the way back, so the drags repeat.
        // The one-pixel sideways drags shift the centre of reach, so points near its edge are
        // moved as well.
        for (int i = 0; i < 3; i++) {
            drag(view, 40, 0);
            drag(view, 20, 1);
            drag(view, 20, -1);
        }
        long[] erased = darkPixels(drawn(view));
        // The count must be within 5% of the original and the x centroid within 1 pixel.
        assertEquals(before[0], erased[0], before[0] * 0.05);
        assertEquals(before[1] / (float) before[0], erased[1] / (float) erased[0], 1);
    }

    @Test
    public void restoreUndoesTheWarpAndGridShowsAndHidesTheMesh() {
        WarpActivity activity = launch(intentWith(Uri.fromFile(photo)));
        WarpView view = warpView(activity);
        Bitmap before = drawn(view);
        drag(view, 20, 0);
        assertFalse(before.sameAs(drawn(view)));

        activity.findViewById(R.id.restore).performClick();
        // restore copies originalPoints back over points, so the picture matches exactly, not just
        // approximately.
        assertTrue(before.sameAs(drawn(view)));

        // The grid lines are drawn in a translucent white.
        activity.findViewById(R.id.grid).performClick();
        Bitmap grid = drawn(view);
        assertFalse(before.sameAs(grid));
        // The lines cross the black square.
        assertTrue(darkPixels(grid)[0] < darkPixels(before)[0]);

        activity.findViewById(R.id.grid).performClick();
        // A second click turns the grid off again, and the drawing again matches the unwarped one
        // exactly.
        assertTrue(before.sameAs(drawn(view)));
    }

    @Test
    public void saveWritesTheWarpedPhotoAtFullSizeAndOpensTheChooser() throws InterruptedException {
        // The start_from_camera flag is expected to travel on to the chooser.
        WarpActivity activity = launch(intentWith(Uri.fromFile(photo)).putExtra("start_from_camera", true));
        activity.findViewById(R.id.toolPush).performClick();
        drag(warpView(activity), 40, 0);

        activity.findViewById(R.id.activity_document_touch_next).performClick();
        // The lock screen is checked straight after the click, before the wait lets the save
        // finish.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgLockScreen).getVisibility());
        idleUntilNextActivity(activity);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseProcessingActivity.class.getName(), chooser.getComponent().getClassName());
        assertTrue(chooser.getBooleanExtra("start_from_camera", false));
        // The saved file comes back as the first Uri under the same key that the screen reads on
        // launch.
        String saved = ((Uri) chooser.getParcelableArrayExtra(WarpActivity.INTENT_PARAM_URIS)[0]).getPath();
        assertNotEquals(photo.getPath(), saved);
        assertTrue(saved.contains(context.getString(R.string.photoFolder)));
        assertTrue(activity.isFinishing());

        Bitmap written = BitmapFactory.decodeFile(saved);
        assertNotNull(written);
        // The file is 800 x 700 because recalcAndDraw renders on the full photo, with the mesh
        // scaled up from the shown copy.
        assertEquals(PHOTO_WIDTH, written.getWidth());
        assertEquals(PHOTO_HEIGHT, written.getHeight());
        // Pushed out from the centre, the 120 x 120 square has grown.
        assertTrue(darkPixels(written)[0] > 120 * 120 * 1.2);
        assertTrue(isDark(written.getPixel(PHOTO_WIDTH / 2, PHOTO_HEIGHT / 2)));
        // (10, 10) lies far outside the finger's reach around the centre, so it stays white.
        assertFalse(isDark(written.getPixel(10, 10)));
    }

    @Test
    public void backButtonAndSystemBackLeaveForTheCameraOrTheHomeScreen() {
        WarpActivity activity = launch(intentWith(Uri.fromFile(photo)));
        // The back button goes to the camera screen without the flag set.
        activity.findViewById(R.id.activity_document_touch_back).performClick();
        assertEquals(RealTimeCameraPreview.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = launch(intentWith(Uri.fromFile(photo)).putExtra("start_from_camera", true));
        // System back with the flag set returns to the camera screen.
        activity.onBackPressed();
        assertEquals(RealTimeCameraPreview.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = launch(intentWith(Uri.fromFile(photo)));
        activity.onBackPressed();
        // Without the flag, system back goes to the home screen class. In this code
        // getHomeScreenClass also returns the camera class.
        assertEquals(SplashActivity.getHomeScreenClass(context).getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerIsShownUnlessRemoveAdsIsStoredAsPurchased() {
        RelativeLayout container = launch(intentWith(Uri.fromFile(photo))).findViewById(R.id.adViewContainer);
        // With nothing stored, the container holds exactly one child, and it is a banner view.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof BannerView);
        assertFalse(WarpActivity.isAdsHidden(context));
        assertFalse(CommonActivity.isItemPurchased(context, "remove_ads"));

        // commit writes synchronously, so the reads right after it see the flag. Robolectric gives
        // each test fresh preferences, so other tests still see no purchase.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("remove_ads", true).commit();
        assertTrue(CommonActivity.isItemPurchased(context, "remove_ads"));
        assertTrue(WarpActivity.isAdsHidden(context));
        // A screen launched after the flag is stored adds no banner.
        container = launch(intentWith(Uri.fromFile(photo))).findViewById(R.id.adViewContainer);
        assertEquals(0, container.getChildCount());
    }
}
