/*
 * Shows a settings screen with five panels: app details, account, player choice, parental control
 * and video resize. Only one panel is visible at a time, and the matching menu button switches
 * between them. onCreate finds every view, attaches the listeners, and fills the panels from one
 * private preferences file and from the user returned by DatabaseHandler.GetUser. Each setting
 * change is written to the preferences and also copied into a static Config field, so code that
 * reads Config sees it at once. Sign-out removes the cached app and account keys and the database
 * rows, then restarts at SplashActivity.
 */
package com.synolix.xciptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SettingsActivity extends Activity {
    /**
     * The activity itself, captured at construction; it is used to open the preferences, the
     * database and the dialogs.
     */
    Context context = this;
    TextView txt_app_exp_set, txt_username_set, txt_msg_set, txt_istrial_set, txt_max_conn_set, txt_exp_acc_set, txt_acc_status_set,
            txt_appname_set, txt_app_ver_set, txt_app_lic_set, txt_cid_set, txt_app_status_set, txt_which_player_selected, txt_sup_details_set, txt_pc_st;
    Button btn_app_set, btn_acc_set, btn_change_player, btn_video_set, btn_parental_ctl_set, btn_signout_set, btn_fill_set, btn_fit_set, btn_height_set,
            btn_width_set, btn_zoom_set, btn_player_one, btn_player_two, btn_change_pc_pass_ct;

    EditText ed_pc_cpass_st, ed_pc_npass_st;

    FrameLayout layout_app_details_set, layout_account_set, layout_change_player, layout_video_set, layout_parental_control;
    /**
     * Opened in onCreate before anything reads it. Every preference read and write in this class
     * goes through this one file.
     */
    SharedPreferences sf;
    DatabaseHandler db;

    /**
     * Read once in onCreate; only its username is displayed.
     */
    User getUser;

    private static final int RC_WRITE = 123;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so that the inflated layout is measured with the forced font
        // scale rather than the system font size.
        adjustFontScale(getResources().getConfiguration());

        setContentView(R.layout.activity_settings);

        sf = context.getSharedPreferences("com.synolix.xciptv", Context.MODE_PRIVATE);
        db = new DatabaseHandler(context);

        // Must run before the account panel is filled near the end of onCreate, which dereferences
        // it for the username.
        getUser = db.GetUser();

        txt_sup_details_set = findViewById(R.id.txt_sup_details_set);
        txt_username_set = findViewById(R.id.txt_username_set);
        txt_msg_set = findViewById(R.id.txt_msg_set);
        txt_istrial_set = findViewById(R.id.txt_istrial_set);
        txt_max_conn_set = findViewById(R.id.txt_max_conn_set);
        txt_exp_acc_set = findViewById(R.id.txt_exp_acc_set);
        txt_acc_status_set = findViewById(R.id.txt_acc_status_set);
        txt_appname_set = findViewById(R.id.txt_appname_set);
        txt_app_ver_set = findViewById(R.id.txt_app_ver_set);
        txt_app_lic_set = findViewById(R.id.txt_app_lic_set);
        txt_cid_set = findViewById(R.id.txt_cid_set);
        txt_app_exp_set = findViewById(R.id.txt_app_exp_set);
        txt_app_status_set = findViewById(R.id.txt_app_status_set);
        txt_which_player_selected = findViewById(R.id.txt_which_player_selected);

        layout_app_details_set = findViewById(R.id.layout_app_details_set);
        layout_account_set = findViewById(R.id.layout_account_set);
        layout_change_player = findViewById(R.id.layout_change_player);
        layout_parental_control = findViewById(R.id.layout_parental_control);
        layout_video_set = findViewById(R.id.layout_video_set);

        btn_app_set = findViewById(R.id.btn_app_set);
        btn_acc_set = findViewById(R.id.btn_acc_set);
        btn_parental_ctl_set = findViewById(R.id.btn_parental_ctl_set);
        btn_change_player = findViewById(R.id.btn_change_player);
        btn_signout_set = findViewById(R.id.btn_signout_set);
        btn_video_set = findViewById(R.id.btn_video_set);

        btn_fill_set = findViewById(R.id.btn_fill_set);
        btn_fit_set = findViewById(R.id.btn_fit_set);
        btn_height_set = findViewById(R.id.btn_height_set);
        btn_width_set = findViewById(R.id.btn_width_set);
        btn_zoom_set = findViewById(R.id.btn_zoom_set);
        btn_player_one = findViewById(R.id.btn_player_one);
        btn_player_two = findViewById(R.id.btn_player_two);
        btn_change_pc_pass_ct = findViewById(R.id.btn_change_pc_pass_ct);

        ed_pc_cpass_st = findViewById(R.id.ed_pc_cpass_st);
        ed_pc_npass_st = findViewById(R.id.ed_pc_npass_st);
        txt_pc_st = findViewById(R.id.txt_pc_st);

        if (sf.contains("parental_contorl")) {//Search for parental control
            Config.PARENTAL_CONTROL = sf.getString("parental_contorl", null);
            //set the password check text to invisible
            txt_pc_st.setVisibility(View.GONE);
        } else {
            // With no saved code, Config.PARENTAL_CONTROL holds a built-in default only in memory.
            // Nothing is written to preferences until the user changes the code.
            Config.PARENTAL_CONTROL = "0000";
        }

        // Shows the app-details panel first, which matches the focus given to btn_app_set at the
        // end of onCreate.
        ShowAppLayout();

        /////////////////get version of App/////////////////
        txt_app_ver_set = findViewById(R.id.txt_app_ver_set);
        // Failing to look up the version name is only logged, and the label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            txt_app_ver_set.setText("XCIPTV (" + version + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each panel button makes itself focusable in touch mode and requests focus before
        // switching panels. This keeps the clicked entry focused after a touch as well as under
        // key navigation.
        btn_app_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                btn_app_set.setFocusableInTouchMode(true);
                btn_app_set.requestFocus();

                ShowAppLayout();
            }
        });

        btn_acc_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                btn_acc_set.setFocusableInTouchMode(true);
                btn_acc_set.requestFocus();
                ShowUserLayout();
            }
        });

        btn_parental_ctl_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                btn_parental_ctl_set.setFocusableInTouchMode(true);
                btn_parental_ctl_set.requestFocus();
                ShowParentalControlLayout();
            }
        });

        // This button opens layout_change_player, through ShowSupportLayout.
        btn_change_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                btn_change_player.setFocusableInTouchMode(true);
                btn_change_player.requestFocus();

                ShowSupportLayout();
            }
        });

        // Only opens a confirmation dialog; nothing is cleared unless the user answers YES.
        btn_signout_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                btn_signout_set.setFocusableInTouchMode(true);
                btn_signout_set.requestFocus();
                logOut();

            }
        });

        btn_video_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                btn_video_set.setFocusableInTouchMode(true);
                btn_video_set.requestFocus();

                ShowViewLayout();
            }
        });

        // The checks run in order (current code empty, new code empty, current code wrong), and
        // only the first failing check is reported. The comparison is exact and case-sensitive:
        // with a stored code of "1234", the input "1234 " with a trailing space is rejected.
        btn_change_pc_pass_ct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                //check the current password field if its empty
                if (TextUtils.isEmpty(ed_pc_cpass_st.getText().toString())) {
                    ed_pc_cpass_st.setError("Current Password is Empty");
                } else if (TextUtils.isEmpty(ed_pc_npass_st.getText().toString())) {//check if field for new password is empty
                    ed_pc_npass_st.setError("New Password is Empty");
                } else if (ed_pc_cpass_st.getText().toString().equals(Config.PARENTAL_CONTROL)) {//check if the current password matches
                    //open the shared prefrences and save the currentPass to newPass
                    SharedPreferences.Editor editor = sf.edit();
                    editor.putString("parental_contorl", ed_pc_npass_st.getText().toString());
                    editor.apply();
                    editor.commit();
                    //hide the invalid text
                    txt_pc_st.setVisibility(View.GONE);
                    //set the new password to global password
                    Config.PARENTAL_CONTROL = ed_pc_npass_st.getText().toString();

                    //show "Success" alert
                    alertview("Parental Control", "Password has been changed successfully!");

                } else {
                    //show "Not matched alert"
                    alertview("Parental Control", "Current password is incorrect!");
                }
            }
        });

        // FILL is the default when nothing is stored. A stored value matching none of the five
        // names marks no button.
        String video_resize_mode = "RESIZE_MODE_FILL";
        if (sf.contains("video_resize")) {
            video_resize_mode = sf.getString("video_resize", null);
        }
        if (video_resize_mode.equals("RESIZE_MODE_FILL")) {
            updateVideoResizeButtons("FILL");

        } else if (video_resize_mode.equals("RESIZE_MODE_FIT")) {
            updateVideoResizeButtons("FIT");

        } else if (video_resize_mode.equals("RESIZE_MODE_FIXED_WIDTH")) {
            updateVideoResizeButtons("WIDTH");

        } else if (video_resize_mode.equals("RESIZE_MODE_FIXED_HEIGHT")) {
            updateVideoResizeButtons("HEIGHT");

        } else if (video_resize_mode.equals("RESIZE_MODE_ZOOM")) {
            updateVideoResizeButtons("ZOOM");

        }

        btn_fill_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Config.IJK_PLAYER_AS_RATIO = 3;
                SharedPreferences.Editor editor = sf.edit();
                editor.putString("video_resize", "RESIZE_MODE_FILL");
                editor.apply();
                editor.commit();
                alertview("Video Resize Mode", "Video Resize mode has been set to FILL");
                updateVideoResizeButtons("FILL");
            }
        });

        btn_fit_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Config.IJK_PLAYER_AS_RATIO = 0;
                SharedPreferences.Editor editor = sf.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIT");
                editor.apply();
                editor.commit();
                alertview("Video Resize Mode", "Video Resize mode has been set to FIT");
                updateVideoResizeButtons("FIT");
            }
        });

        btn_width_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Config.IJK_PLAYER_AS_RATIO = 4; //width
                SharedPreferences.Editor editor = sf.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIXED_WIDTH"); //width
                editor.apply();
                editor.commit();
                alertview("Video Resize Mode", "Video Resize mode has been set to WIDTH");
                updateVideoResizeButtons("WIDTH");
            }
        });

        btn_height_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Config.IJK_PLAYER_AS_RATIO = 5; //height
                SharedPreferences.Editor editor = sf.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIXED_HEIGHT"); //height
                editor.apply();
                editor.commit();
                alertview("Video Resize Mode", "Video Resize mode has been set to HEIGHT");
                updateVideoResizeButtons("HEIGHT");
            }
        });

        btn_zoom_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Config.IJK_PLAYER_AS_RATIO = 1; //zoom
                SharedPreferences.Editor editor = sf.edit();
                editor.putString("video_resize", "RESIZE_MODE_ZOOM"); //zoom
                editor.apply();
                editor.commit();
                alertview("Video Resize Mode", "Video Resize mode has been set to ZOOM");
                updateVideoResizeButtons("ZOOM");
            }
        });


        //Player Button
        btn_player_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                SharedPreferences.Editor editor = sf.edit();
                // The choice is saved and set in Config.WHICH_PLAYER, which the initial state
                // further down is read from.
                Config.WHICH_PLAYER = "EXO";
                editor.putString("whichplayer", "EXO");
                editor.apply();
                editor.commit();
                alertview("Default Player", "Default Player has been changed to Player One.");
                txt_which_player_selected.setText("Player One is your Default Player");
                btn_player_two.setAlpha(1.0f);
                btn_player_one.setAlpha(0.7f);
            }
        });

        btn_player_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                SharedPreferences.Editor editor = sf.edit();
                Config.WHICH_PLAYER = "IJK";
                editor.putString("whichplayer", "IJK");
                editor.apply();
                editor.commit();
                alertview("Default Player!", "Default Player has been changed to Player Two.");
                txt_which_player_selected.setText("Player Two is your Default Player");
                btn_player_two.setAlpha(0.7f);
                btn_player_one.setAlpha(1.0f);
            }
        });

        // Any value of Config.WHICH_PLAYER other than "IJK", including one never set by these
        // buttons, shows Player One as selected.
        if (Config.WHICH_PLAYER.equals("IJK")) {
            txt_which_player_selected.setText("Player Two is your Default Player");
            btn_player_two.setAlpha(0.7f);
            btn_player_one.setAlpha(1.0f);
        } else {
            txt_which_player_selected.setText("Player One is your Default Player");
            btn_player_two.setAlpha(1.0f);
            btn_player_one.setAlpha(0.7f);
        }

        //load data to app information

        txt_sup_details_set.setText(sf.getString("support_email",null) + "  " + sf.getString("support_phone",null));
        // Expects "appname", "appkey", "customerid", "expire" and "status_app" to be present in
        // preferences.
        txt_appname_set.setText(sf.getString("appname", null).toUpperCase());

        /////////////////Get app key last 12 digits///////////////////
        String app_last_12 = sf.getString("appkey", null).toUpperCase();
        int length = app_last_12.length();
        // Keeps the last 12 characters, which follow a "****" mask. A 20-character key shows
        // "****" plus characters 9 to 20. The key must be at least 12 characters long for
        // substring to succeed.
        String last4Digits = app_last_12.substring(app_last_12.length() - 12);

        txt_app_lic_set.setText("****" + last4Digits);
        txt_cid_set.setText(sf.getString("customerid", null).toUpperCase());
        txt_app_exp_set.setText(sf.getString("expire", null));
        txt_app_status_set.setText(sf.getString("status_app", null));


        Log.d("XCIPTV_TAG", sf.getString("expire", null));

        //Load data on account information
        txt_username_set.setText(getUser.getUsername().toUpperCase());

        // An empty stored message is shown as "No Messages"; any other message is shown in upper
        // case.
        if (sf.getString("message", null).toUpperCase().equals("")) {
            txt_msg_set.setText("No Messages");
        } else {
            txt_msg_set.setText(sf.getString("message", null).toUpperCase());
        }

        // The value "0" is shown as a sentence; any other value is shown as the raw stored text in
        // upper case.
        if (sf.getString("is_trial", null).toUpperCase().equals("0")) {
            txt_istrial_set.setText("This is not Trial Account.");
        } else {
            txt_istrial_set.setText(sf.getString("is_trial", null).toUpperCase());
        }

        // A stored connection limit of "0" is shown as unlimited.
        if (sf.getString("max_connections", null).toUpperCase().equals("0")) {
            txt_max_conn_set.setText("Unlimited Connections");
        } else {
            txt_max_conn_set.setText(sf.getString("max_connections", null).toUpperCase());
        }

        // Because the value is upper-cased first, "null" in any letter case means no expiry. Any
        // other value is passed to Config.convertUnixTime as a Unix timestamp string.
        if (sf.getString("exp_date", null).toUpperCase().equals("NULL")) {
            txt_exp_acc_set.setText("No Expiration");
        } else {
            String dateString = Config.convertUnixTime(sf.getString("exp_date", null));
            txt_exp_acc_set.setText(String.valueOf(dateString));
        }

        txt_acc_status_set.setText(sf.getString("status_acc", null).toUpperCase());

        //set the default button when activity loaded
        btn_app_set.setFocusableInTouchMode(true);
        btn_app_set.requestFocus();

    }

    /**
     * Each Show method sets exactly one of the five panels to VISIBLE and the other four to GONE.
     * Adding a panel means updating all five methods and adding one more.
     */
    private void ShowAppLayout() {
        layout_app_details_set.setVisibility(View.VISIBLE);
        layout_account_set.setVisibility(View.GONE);
        layout_change_player.setVisibility(View.GONE);
        layout_parental_control.setVisibility(View.GONE);
        layout_video_set.setVisibility(View.GONE);

    }

    private void ShowUserLayout() {
        layout_app_details_set.setVisibility(View.GONE);
        layout_account_set.setVisibility(View.VISIBLE);
        layout_change_player.setVisibility(View.GONE);
        layout_parental_control.setVisibility(View.GONE);
        layout_video_set.setVisibility(View.GONE);

    }

    private void ShowSupportLayout() {
        layout_app_details_set.setVisibility(View.GONE);
        layout_account_set.setVisibility(View.GONE);
        layout_change_player.setVisibility(View.VISIBLE);
        layout_parental_control.setVisibility(View.GONE);
        layout_video_set.setVisibility(View.GONE);

    }

    private void ShowParentalControlLayout() {
        layout_app_details_set.setVisibility(View.GONE);
        layout_account_set.setVisibility(View.GONE);
        layout_change_player.setVisibility(View.GONE);
        layout_parental_control.setVisibility(View.VISIBLE);
        layout_video_set.setVisibility(View.GONE);

    }

    private void ShowViewLayout() {
        layout_app_details_set.setVisibility(View.GONE);
        layout_account_set.setVisibility(View.GONE);
        layout_change_player.setVisibility(View.GONE);
        layout_parental_control.setVisibility(View.GONE);
        layout_video_set.setVisibility(View.VISIBLE);

    }

    /**
     * YES removes the cached login, portal, app and account keys. It keeps "parental_contorl",
     * "video_resize" and "whichplayer", so those settings survive sign-out.
     */
    private void logOut() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Confirmation!");
        alertDialogBuilder.setMessage("Are you sure?");
        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = sf.edit();
                editor.remove("streamUrl");
                editor.remove("streamFormat");
                editor.remove("timezone");
                editor.remove("message");
                editor.remove("is_trial");
                editor.remove("max_connections");
                editor.remove("exp_date");
                editor.remove("status_acc");
                editor.remove("appname");
                editor.remove("appkey");
                editor.remove("customerid");
                editor.remove("expire");
                editor.remove("status_app");
                editor.remove("support_email");
                editor.remove("support_phone");
                editor.remove("portal");
                editor.remove("portal2");
                editor.remove("portal3");

                // apply writes to disk in the background; the in-memory preferences are already
                // cleared before SplashActivity starts.
                editor.apply();
                dialog.dismiss();

                // Clears the database after the preferences, so the next screen finds neither the
                // user record nor the cached account keys.
                db.DeleteAll();
                Intent myIntent = new Intent(SettingsActivity.this, SplashActivity.class);
                startActivity(myIntent);
                // Removes this screen from the back stack, so Back from the splash screen cannot
                // return to the signed-out settings.
                finish();
            }
        });

        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Prefixes the selected mode's label with "* " and resets the other four labels. A type
     * outside the five names changes nothing.
     */
    private void updateVideoResizeButtons( String type ) {
        if (type.equals("FILL")) {
            btn_fill_set.setText("* FILL");
            btn_fit_set.setText("FIT");
            btn_height_set.setText("HEIGHT");
            btn_width_set.setText("WIDTH");
            btn_zoom_set.setText("ZOOM");
        } else if (type.equals("FIT")) {
            btn_fill_set.setText("FILL");
            btn_fit_set.setText("* FIT");
            btn_height_set.setText("HEIGHT");
            btn_width_set.setText("WIDTH");
            btn_zoom_set.setText("ZOOM");
        } else if (type.equals("HEIGHT")) {
            btn_fill_set.setText("FILL");
            btn_fit_set.setText("FIT");
            btn_height_set.setText("* HEIGHT");
            btn_width_set.setText("WIDTH");
            btn_zoom_set.setText("ZOOM");
        } else if (type.equals("WIDTH")) {
            btn_fill_set.setText("FILL");
            btn_fit_set.setText("FIT");
            btn_height_set.setText("HEIGHT");
            btn_width_set.setText("* WIDTH");
            btn_zoom_set.setText("ZOOM");
        } else if (type.equals("ZOOM")) {
            btn_fill_set.setText("FILL");
            btn_fit_set.setText("FIT");
            btn_height_set.setText("HEIGHT");
            btn_width_set.setText("WIDTH");
            btn_zoom_set.setText("* ZOOM");
        }
    }

    //alert
    private void alertview( String title, String msg ) {
        // Shows a dialog with a single OK button and does not block. Callers continue at once; for
        // example, the resize buttons re-mark their labels while the alert is still open.
        AlertDialog ad = new AlertDialog.Builder(context).create();
        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Forces fontScale to 1.0 and sets scaledDensity equal to density, so sp units size like dp.
     * At density 2.0, scaledDensity becomes 2.0 whatever the user's font setting. The passed
     * Configuration is modified in place.
     */
    public void adjustFontScale( Configuration configuration ) {
        configuration.fontScale = (float) 1.0;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Refreshes the metrics from the default display before scaledDensity is overwritten, so
        // density reflects the current screen.
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }
}
