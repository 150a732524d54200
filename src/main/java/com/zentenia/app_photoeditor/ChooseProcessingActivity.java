package com.zentenia.app_photoeditor;

import android.app.Activity;

/**
 * Placeholder: the processing chooser lies outside this code. It exists so the warp screen can
 * open it with the saved photo.
 */
public class ChooseProcessingActivity extends Activity {
}
