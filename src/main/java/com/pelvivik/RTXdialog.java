/*
 * Shows a non-cancelable upsell dialog when a stored preference flag is on. ShowInfo checks the
 * flag, then hands fixed text and a link to showdialog, whose positive button opens the link and
 * whose negative button just closes the dialog.
 */
package com.pelvivik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gdacciaro.iOSDialog.iOSDialog;
import com.gdacciaro.iOSDialog.iOSDialogBuilder;
import com.gdacciaro.iOSDialog.iOSDialogClickListener;
import com.synolix.xciptv.R;

import rtx.sanoj.xchardcode.Prefs;

public class RTXdialog {

    /**
     * Read once when the class is first loaded, so later changes to the preference are not seen by
     * ShowInfo.
     */
    public static String status = Prefs.getString("show_dev_message","");
    public static void ShowInfo(Context context) {

        String tital = "Would you like to buy the pro version?";
        String message ="For the pro version, you get more facilities than the free version \n \n *.Unlimited DNS additions \n *.Unlimited DNS harcoding \n *.Ability to add and modify DNS through web panel \n *.Modifying and adding ads through the panel\n *.Ability to remotely update the app through the panel\n *.Adding the latest features you need\n \nAnd many more features are available to you through this. You can contact me via the button below to check out a demo before purchasing";
        String teliurl = "https://t.me/ExampleDev";

        // The match is exact and case-sensitive; any other value skips the dialog.
        if(status.equals("on")) {
            showdialog(context,tital,message,teliurl);
        }


    }


    /**
     * Cancelable is false, so the dialog only closes through one of its two buttons.
     */
    public static void showdialog(final Context context, String tital ,String  subtital, final String link) {
        new iOSDialogBuilder(context)
                .setTitle(tital)
                .setSubtitle(subtital)
                .setBoldPositiveLabel(true)
                .setCancelable(false)
                .setPositiveListener(context.getString(R.string.pake_teligram), new iOSDialogClickListener() {
                    @Override
                    public void onClick(iOSDialog dialog) {
                        // The link is viewed through an ACTION_VIEW intent, leaving the system to
                        // pick the app that opens it.
                        Uri uri = Uri.parse(link);
                        Intent in = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(in);
                        dialog.dismiss();
                    }

                })
                .setNegativeListener(context.getString(R.string.rtx_later), new iOSDialogClickListener() {
                    @Override
                    public void onClick(iOSDialog dialog) {
                        // Closing records nothing, so a later ShowInfo call shows the dialog
                        // again.
                        dialog.dismiss();
                    }

                })
                .build().show();
    }


}
