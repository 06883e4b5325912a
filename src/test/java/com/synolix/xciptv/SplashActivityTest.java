/*
 * Robolectric tests of the dialog that SplashActivity shows on launch. The first test stores
 * show_dev_message as on in the default preferences before RTXdialog loads. It then starts the
 * splash from the launcher intent, finds the dialog's buttons by their text and follows one of
 * them to a view intent. The second test sets RTXdialog.status directly and expects no dialog.
 */
package com.synolix.xciptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvivik.RTXdialog;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// RTXdialog reads its preference once, when its class loads: the first test here loads it.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SplashActivityTest {

    /**
     * Depth-first search of the view tree for a Button whose text equals the given text exactly;
     * gives null if there is none.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void a_launcherStartsAndShowsTheDevMessageWhenOn() {
        Context ctx = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is in place before the splash screen reads it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("show_dev_message", "on").commit();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertTrue(button(root, ctx.getString(R.string.rtx_later)) != null);
        button(root, ctx.getString(R.string.pake_teligram)).performClick();

        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/ExampleDev", view.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void b_anotherValueShowsNothing() {
        // The preference is no longer read once the class has loaded, so the value is set on the
        // field instead.
        RTXdialog.status = "ON";
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric clears its dialog record between tests, so null means this test showed no
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(splash.isFinishing());
    }
}
