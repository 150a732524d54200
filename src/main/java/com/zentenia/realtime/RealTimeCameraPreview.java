package com.zentenia.realtime;

import android.app.Activity;

/**
 * Placeholder: the camera screen lies outside this code (the camera is a device). It exists so
 * the warp screen can open it.
 */
public class RealTimeCameraPreview extends Activity {
}
