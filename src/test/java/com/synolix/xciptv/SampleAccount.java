/*
 * Signs tests in by copying the sample preferences into shared_prefs and adding a user row with
 * the given server; call it before building any activity.
 */
package com.synolix.xciptv;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;

// Lays down the sample account (stubs/sample) as the sign-in step leaves it, with the given server.
final class SampleAccount {

    static void signIn(String server) throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getDataDir(), "shared_prefs");
        dir.mkdirs();
        // Files.copy without options throws if the target already exists, so this runs once per
        // fresh app data folder.
        Files.copy(Paths.get("stubs/sample/com.synolix.xciptv.xml"), new File(dir, "com.synolix.xciptv.xml").toPath());
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            db.getWritableDatabase().execSQL("INSERT INTO user VALUES (?, ?, ?)", new Object[]{"sample", "sample123", server});
        }
    }
}
