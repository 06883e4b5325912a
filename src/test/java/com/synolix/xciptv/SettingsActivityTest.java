/*
 * Robolectric tests for SettingsActivity. Before each test the sample account is signed in and the
 * app's named preferences are opened, so a test can build the screen, click its buttons by id and
 * check the shown texts, the latest alert's message and what was stored. Opening the screen a
 * second time within a test checks that a stored choice is read back. Sign-out goes through its
 * confirmation dialog and the main looper before its effects are checked.
 */
package com.synolix.xciptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The preferences file the sample account is copied into; tests read it back to see what the
     * screen saved.
     */
    private SharedPreferences sf;

    @Before
    public void signIn() throws Exception {
        SampleAccount.signIn("http://127.0.0.1:8090");
        sf = RuntimeEnvironment.getApplication().getSharedPreferences("com.synolix.xciptv", Context.MODE_PRIVATE);
    }

    private static SettingsActivity open() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // clicks and isShown work on it.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(SettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String alert() {
        // Message of the last AlertDialog shown in this test; throws if none has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void showsTheStoredAccount() {
        SettingsActivity screen = open();
        assertEquals("XCIPTV", text(screen, R.id.txt_appname_set));
        // Expected texts come from the sample preferences and user row that SampleAccount lays
        // down.
        assertEquals("****2A-9C1D-77B3", text(screen, R.id.txt_app_lic_set));

        screen.findViewById(R.id.btn_acc_set).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.layout_app_details_set).getVisibility());
        assertTrue(screen.findViewById(R.id.layout_account_set).isShown());
        assertEquals("SAMPLE", text(screen, R.id.txt_username_set));
        assertEquals("No Messages", text(screen, R.id.txt_msg_set));
        assertEquals("2", text(screen, R.id.txt_max_conn_set));
        assertEquals("2031-01-01", text(screen, R.id.txt_exp_acc_set));
    }

    @Test
    public void changesTheParentalPasswordOnlyWithTheCurrentOne() {
        SettingsActivity screen = open();
        screen.findViewById(R.id.btn_parental_ctl_set).performClick();
        ((EditText) screen.findViewById(R.id.ed_pc_cpass_st)).setText("1234");
        ((EditText) screen.findViewById(R.id.ed_pc_npass_st)).setText("4321");
        screen.findViewById(R.id.btn_change_pc_pass_ct).performClick();
        // A wrong current password stores nothing. The key is still absent here and 0000 passes
        // next, so 0000 counts as the current password while none is stored.
        assertEquals("Current password is incorrect!", alert());
        assertFalse(sf.contains("parental_contorl"));

        ((EditText) screen.findViewById(R.id.ed_pc_cpass_st)).setText("0000");
        screen.findViewById(R.id.btn_change_pc_pass_ct).performClick();
        assertEquals("Password has been changed successfully!", alert());
        assertEquals("4321", sf.getString("parental_contorl", null));

        // A fresh screen must read the stored 4321, so the old 0000 now fails.
        screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.txt_pc_st).getVisibility());
        ((EditText) screen.findViewById(R.id.ed_pc_cpass_st)).setText("0000");
        ((EditText) screen.findViewById(R.id.ed_pc_npass_st)).setText("1111");
        screen.findViewById(R.id.btn_change_pc_pass_ct).performClick();
        assertEquals("Current password is incorrect!", alert());
    }

    @Test
    public void storesTheResizeModeAndThePlayer() {
        SettingsActivity screen = open();
        screen.findViewById(R.id.btn_zoom_set).performClick();
        assertEquals(1, Config.IJK_PLAYER_AS_RATIO);
        assertEquals("RESIZE_MODE_ZOOM", sf.getString("video_resize", null));
        screen.findViewById(R.id.btn_player_two).performClick();
        assertEquals("IJK", sf.getString("whichplayer", null));
        assertEquals("Player Two is your Default Player", text(screen, R.id.txt_which_player_selected));

        screen = open();
        // On reopening, the stored mode's button carries a "* " prefix and the other buttons keep
        // their plain labels.
        assertEquals("* ZOOM", text(screen, R.id.btn_zoom_set));
        assertEquals("FILL", text(screen, R.id.btn_fill_set));
        assertEquals("Player Two is your Default Player", text(screen, R.id.txt_which_player_selected));
    }

    @Test
    public void signOutClearsTheAccountAndReturnsToTheStart() {
        SettingsActivity screen = open();
        screen.findViewById(R.id.btn_signout_set).performClick();
        Button yes = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        yes.performClick();
        // The dialog hands its button click to the main looper, so idling the looper runs the
        // sign-out before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(sf.contains("appname"));
        assertFalse(sf.contains("exp_date"));
        // GetUser gives null here once sign-out has removed the stored user.
        assertNull(new DatabaseHandler(screen).GetUser());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
