/*
 * Base screen that sets the layout given by getRootLayout in onCreate; subclasses supply the root,
 * portrait and landscape layout ids and a full-version flag.
 */
package com.zentenia.ui;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getRootLayout());
    }

    protected abstract int getRootLayout();

    protected abstract int getPortraitLayout();

    protected abstract int getLandscapeLayout();

    protected abstract boolean isFullVersion();
}
