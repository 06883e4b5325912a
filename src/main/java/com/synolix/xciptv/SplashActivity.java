/*
 * Shows the activity_splash layout, then passes this activity to RTXdialog.ShowInfo; the class
 * adds no other behaviour.
 */
package com.synolix.xciptv;

import android.app.Activity;
import android.os.Bundle;

import com.pelvivik.RTXdialog;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        RTXdialog.ShowInfo(this);
    }
}
