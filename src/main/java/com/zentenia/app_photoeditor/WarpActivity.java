/*
 * Runs a warp-editing screen for one image. initData takes the image path from the launching
 * intent, or from the last path saved in preferences. A screen-sized thumbnail goes into WarpView
 * on the first window focus, and the tool buttons switch the view's mode. On "next", a background
 * task decodes the source file again, hands it to WarpView.recalcAndDraw, writes the view's warp
 * bitmap as a PNG and forwards that file to ChooseProcessingActivity. Unity Ads setup, an
 * interstitial load that shows the ad once loaded, and a 320x50 banner run unless a resource flag,
 * the package name or a stored purchase flag hides ads. The shared originalFileNames list is
 * filled by initData, and the preview, persistence and save steps read only its first entry.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixvoro.photo.app.funnyphoto.R;
import com.smsbackupandroid.lib.SettingsHelper;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;
import com.zentenia.core.Utils;
import com.zentenia.realtime.RealTimeCameraPreview;
import com.zentenia.ui.BaseActivity;
import com.zentenia.views.WarpView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WarpActivity extends BaseActivity implements IUnityAdsInitializationListener {
    /**
     * Intent extra key holding a Parcelable array of Uri. initData reads it, and SaveTask writes
     * it again when it forwards the saved file to the next screen.
     */
    public static final String INTENT_PARAM_URIS = "uris";

    /**
     * Filesystem paths resolved from the incoming URIs. It is cleared and refilled by each
     * initData call.
     */
    private ArrayList<String> originalFileNames = new ArrayList<String>();
    private WarpView warpView;

    /**
     * Bitmap currently shown in the preview. createAndConfigurePreview recycles it before decoding
     * a replacement.
     */
    public Bitmap mBitmap;

    /**
     * Makes the preview load only on the first focus gain, when the view normally has a measured
     * size. Later focus changes, such as a returning ad or dialog, do not reload it.
     */
    private boolean firstStart = true;

    private ProgressBar bar;
    private ImageView imgLockScreen;

    private ImageView back;
    private ImageView next;
    private ImageView restore;
    private ImageView grid;
    private ImageView toolPull;
    private ImageView toolPush;
    private ImageView toolMove;
    private ImageView toolEraser;
    /**
     * Copied from the "start_from_camera" extra. It picks the back-navigation target and is passed
     * on to the next screen after saving.
     */
    private boolean returnToCameraActivity = false;



    /**
     * The initialization result is not used. The interstitial load in initViews is requested
     * without waiting for this callback.
     */
    @Override
    public void onInitializationComplete() {
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
    }


    private BannerView banner;

    /**
     * The banner is added to the container at once, before loading finishes. Load results go to
     * the listener the caller set on the view.
     */
    public void loadBannerAd(BannerView bannerView, RelativeLayout layout) {
        bannerView.load();
        layout.addView(bannerView);
    }

    /**
     * Purchases are booleans stored through SettingsHelper under the product id, and the default
     * is false when nothing is stored.
     */
    public static boolean isItemPurchased(Context holder, String productId) {
        return SettingsHelper.getBoolean(holder, productId, false);
    }

    /**
     * Checked in order: show_ads resource false, package name containing "full", then the stored
     * "remove_ads" purchase. Any one of them hides ads.
     */
    public static boolean isAdsHidden(Context holder) {
        if (!holder.getResources().getBoolean(R.bool.show_ads)) {
            return true;
        }
        if (holder.getPackageName().contains("full")) {
            return true;
        }
        return isItemPurchased(holder, "remove_ads");
    }

    /**
     * Shows the interstitial as soon as it finishes loading. isAdsHidden is checked again at that
     * moment, so a purchase made meanwhile suppresses the ad. Failed loads are ignored.
     */
    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        public void onUnityAdsAdLoaded(String placementId) {
            if(!isAdsHidden(self())){
                UnityAds.show(WarpActivity.this, placementId, new UnityAdsShowOptions(), showListener);
            }
        }
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        }
    };

    /**
     * Every show callback is empty, so nothing on this screen waits for the ad to finish or
     * depends on its outcome.
     */
    private IUnityAdsShowListener showListener = new IUnityAdsShowListener() {

        public void onUnityAdsShowStart(String placementId) {
        }
        public void onUnityAdsShowClick(String placementId) {

        }

        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        }

        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        }
    };
    /**
     * Only requests a load, and loadListener does the showing. Any Throwable from the SDK is
     * swallowed so screen setup in initViews still completes.
     */
    public void displayInterstitialAd(String placementId) {
        try {
            UnityAds.load(placementId, loadListener);
        } catch (Throwable e) {
        }
    }

    /**
     * Only logs banner events; layout and editing do not react to them.
     */
    private BannerView.IListener bannerListener = new BannerView.IListener() {
        public void onBannerLoaded(BannerView bannerAdView) {
            Log.v("UnityAdsBanner", "onBannerLoaded: " + bannerAdView.getPlacementId());
        }

        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
            Log.e("UnityAdsBanner", "Unity Ads failed to load banner for " + bannerAdView.getPlacementId() + " with error: [" + errorInfo.errorCode + "] " + errorInfo.errorMessage);
        }

        public void onBannerClick(BannerView bannerAdView) {
            Log.v("UnityAdsBanner", "onBannerClick: " + bannerAdView.getPlacementId());
        }

        public void onBannerLeftApplication(BannerView bannerAdView) {
            Log.v("UnityAdsBanner", "onBannerLeftApplication: " + bannerAdView.getPlacementId());
        }
    };



    /**
     * All three layout hooks return the same layout, so the views and ids are the same in either
     * orientation.
     */
    @Override
    protected int getRootLayout() {
        return R.layout.activity_warp;
    }

    @Override
    protected int getPortraitLayout() {
        return R.layout.activity_warp;
    }

    @Override
    protected int getLandscapeLayout() {
        return R.layout.activity_warp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must fill originalFileNames before the first focus change, because
        // onWindowFocusChanged reads index 0.
        initViews();
        initData(getIntent());
        // When ads are hidden, no banner is created and the banner field stays null.
        if(!isAdsHidden(self())){
            banner = new BannerView(self(),"Banner_Android",new UnityBannerSize(320, 50));
            banner.setListener(bannerListener);

            RelativeLayout adViewContainer = findViewById(R.id.adViewContainer);
            loadBannerAd(banner, adViewContainer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws now, and WaitTask triggers a second redraw about one second later.
        warpView.invalidate();
        new WaitTask().execute();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the path list from the new intent. The preview is rebuilt only while firstStart
        // is true, so after the first focus change a new intent changes the path SaveTask reads
        // but not the shown image.
        initData(intent);
        super.onNewIntent(intent);
    }



    private void initViews() {

        back = findViewById(R.id.activity_document_touch_back);
        next = findViewById(R.id.activity_document_touch_next);

        restore = findViewById(R.id.restore);
        grid = findViewById(R.id.grid);
        toolPull = findViewById(R.id.toolPull);
        toolPush = findViewById(R.id.toolPush);
        toolMove = findViewById(R.id.toolMove);
        toolEraser = findViewById(R.id.toolEraser);
        imgLockScreen = findViewById(R.id.imgLockScreen);
        bar = findViewById(R.id.activity_document_touch_bar);
        warpView = findViewById(R.id.warpView);

        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.restore();
            }
        });
        grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.toggleGrid();
            }
        });
        // Modes: 0 pull, 1 push, 2 move, 3 eraser
        toolPull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tool handler sets its mode number and resets all four icons, so exactly one
                // tool shows its "on" drawable.
                warpView.setMode(0);
                toolPull.setImageResource(R.drawable.tool_pull_on);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);
            }

        });
        toolPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.setMode(1);
                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_on);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);
            }
        });
        toolMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.setMode(2);
                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_on);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);
            }
        });
        toolEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.setMode(3);
                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_on);
            }
        });

        isAdsHidden(self());

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button always goes to the camera preview, unlike onBackPressed, which
                // checks returnToCameraActivity.
                Intent intent = new Intent(self(), RealTimeCameraPreview.class);
                startActivity(intent);
                finish();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving runs in SaveTask off the UI thread. The screen is locked in onPreExecute
                // until the task ends.
                new SaveTask().execute();
            }
        });

        //Open ads
        UnityAds.initialize(this, getString(R.string.adUnityGameId), getResources().getBoolean(R.bool.test_unity_ads), this);
        // The "video" load is requested right after initialize, in the same setup pass.
        displayInterstitialAd("video");
    }

    private void initData(Intent intent) {

        // Clearing first keeps repeated calls from onCreate and onNewIntent from piling up paths.
        originalFileNames.clear();
        Parcelable[] uris = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);
        returnToCameraActivity = intent.getBooleanExtra("start_from_camera", false);

        if (uris != null) {
            String[] projection = {MediaStore.Images.Media.DATA};

            for (Parcelable parcelable : uris) {
                Uri uri = (Uri) parcelable;

                // Content URIs resolve to a file path through the DATA column. When the query
                // returns no cursor or no row, the URI's own path is used as a file path.
                Cursor cursor = managedQuery(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    originalFileNames.add(cursor.getString(columnIndex));
                } else {
                    originalFileNames.add(uri.getPath());
                }
            }

            SharedPreferences prefs = getSharedPreferences("Warp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Only the first path is persisted, under key "originalFileNames" in the private
            // "Warp" preferences. commit writes synchronously, and the uris array must hold at
            // least one entry since index 0 is read.
            editor.putString("originalFileNames", originalFileNames.get(0));
            editor.commit();
        }
        else {

            SharedPreferences prefs = getSharedPreferences("Warp", MODE_PRIVATE);
            // Without a URIs extra, the last persisted path is restored. If none was ever stored,
            // the list receives an empty string.
            originalFileNames.add(prefs.getString("originalFileNames", ""));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Building the preview here rather than in onCreate lets warpView report its laid-out
        // size.
        if (firstStart) {
            createAndConfigurePreview(originalFileNames.get(0));
            firstStart = false;
        }
    }

    @Override
    public void onBackPressed() {
        // The "start_from_camera" flag decides the back target: the camera preview, or whichever
        // home class SplashActivity returns.
        if(returnToCameraActivity){
            startActivity(new Intent(this, RealTimeCameraPreview.class));
        }
        else{
            startActivity(new Intent(this, SplashActivity.getHomeScreenClass(getApplicationContext())));
        }
        finish();
    }

    @Override
    protected boolean isFullVersion() {
        // Uses the same package-name test that isAdsHidden applies.
        return getPackageName().contains("full");
    }

    /**
     * Sleeps one second on a background thread, then invalidates warpView on the UI thread. The
     * null check covers the view field not yet being set.
     */
    public class WaitTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (warpView != null) {
                warpView.invalidate();
            }
        }
    }

    public int getProcImageViewHeight() {
        // The full display height is only a fallback size for thumbnail decoding, used when
        // warpView has no laid-out height yet.
        return getWindowManager().getDefaultDisplay().getHeight();
    }

    public int getProcImageViewWidth() {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    private void createAndConfigurePreview(String filename) {

        try {
            Bitmap oldBitmap = mBitmap;

            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }

            // Zero size means the view is not laid out yet. For example, width 1080 and height 0
            // request a thumbnail of 1080 by the display height.
            int width = warpView.getWidth();
            int height = warpView.getHeight();

            mBitmap = Utils.getThumbnailFromPath(filename, (width > 0 ? width : getProcImageViewWidth()),
                    (height > 0 ? height : getProcImageViewHeight()));

            // Exceptions from decoding or handing over the bitmap are printed, and the screen
            // stays open.
            warpView.setWarpBitmap(mBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void lockScreen() {
        // The progress bar and overlay image cover the editor while saving. unlockScreen hides
        // them with INVISIBLE.
        bar.setVisibility(View.VISIBLE);
        imgLockScreen.setVisibility(View.VISIBLE);
    }

    private void unlockScreen() {
        bar.setVisibility(View.INVISIBLE);
        imgLockScreen.setVisibility(View.INVISIBLE);
    }

    public class SaveTask extends AsyncTask<Void, Integer, Void> {
        /**
         * The output path is computed once, when the task object is constructed on the caller's
         * thread. It is a png name inside the photoFolder string resource.
         */
        String outputPath = Utils.getFullFileName(getApplicationContext(),
                getApplicationContext().getString(R.string.photoFolder), "png");
        /**
         * Set only after the PNG was written and the stream closed without an exception.
         * onPostExecute uses it to decide whether to move on.
         */
        boolean saved = false;

        @Override
        protected void onPreExecute() {
            lockScreen();
        }

        @Override
        protected Void doInBackground(Void... params) {

            String sourceFile = originalFileNames.get(0);

            try {

                // Decodes the source at its stored size rather than the screen-sized thumbnail, so
                // the saved output follows the original file's dimensions.
                Bitmap bitmap = BitmapFactory.decodeFile(sourceFile);

                warpView.recalcAndDraw(bitmap);

                OutputStream out = new FileOutputStream(outputPath);
                try {
                    // PNG is lossless, so the quality value of 100 does not reduce image data.
                    warpView.getWarpBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    // Closing in finally releases the file even when compress or flush throws. The
                    // exception then skips setting saved.
                    out.close();
                }
                saved = true;
                // Bitmaps are released only after the stream is closed. IO errors are only logged,
                // and onPostExecute then leaves this screen open.
                warpView.disposeBitmaps();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            unlockScreen();
            if (!saved) {
                return;
            }

            // On success, the output path goes on as a one-element Uri array under the same extra
            // key, together with the camera flag, and this screen finishes.
            Intent intent = new Intent(self(), ChooseProcessingActivity.class);
            List<Uri> uriList = new ArrayList<Uri>();
            uriList.add(Uri.parse(outputPath));
            intent.putExtra(INTENT_PARAM_URIS,
                    uriList.toArray(new Uri[uriList.size()]));
            intent.putExtra("start_from_camera", returnToCameraActivity);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onCancelled() {
            // Unlocks the screen on cancellation, because onPostExecute is not called for a
            // cancelled task.
            unlockScreen();
            super.onCancelled();
        }
    }

    /**
     * Lets anonymous listeners and inner tasks obtain the activity, where plain this would refer
     * to the inner object.
     */
    public Activity self() {
        return this;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Releases WarpView's bitmaps when the activity goes away. Any Throwable is swallowed
            // so destruction always completes.
            warpView.disposeBitmaps();
        }
        catch (Throwable e) {

        }
    }
}
