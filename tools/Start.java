// tools/start's runner: plays the Android host (Robolectric) for the app and nothing more.
// It lays down app data as a device holds it, creates the manifest's content providers, starts an
// activity as a launcher does, lets the main looper run (starting the app's activities that the app
// starts), prints the screen's visible texts and writes a PNG of the window.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import adserver.AdServer;
import com.elviza.android.ads.HttpMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs as a single JUnit test whose inputs come from the file named by the start.args system
 * property, with relative paths resolved against start.cwd. Every option is applied before the
 * launch, so copied preferences, seeded databases and the ad server's URL are already in place
 * when the app first reads them. After the launch, a wall-clock loop alternates 50 ms of
 * main-looper time with 50 ms of sleep. The report covers only the first activity's window and the
 * newest dialog that is still showing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        List<String> args = Files.readAllLines(Paths.get(System.getProperty("start.args")));
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String activity = null;
        double seconds = 2;
        AdServer adServer = null;
        // Each line is one argument, and an option that takes a value consumes the next line
        // through ++i. So the lines --seconds, 40, apiKey=abc, MainActivity set 40 s, add the
        // extra apiKey and pick MainActivity; blank lines are skipped.
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (a.isEmpty()) {
                continue;
            }
            if (a.equals("--prefs")) {
                File src = file(args.get(++i));
                // The copy lands in the data folder's shared_prefs, where Android keeps a
                // context's preferences as name.xml. Files.copy is called without
                // REPLACE_EXISTING, so a second file of the same name throws
                // FileAlreadyExistsException.
                File dir = new File(ctx.getDataDir(), "shared_prefs");
                dir.mkdirs();
                Files.copy(src.toPath(), new File(dir, src.getName()).toPath());
            } else if (a.equals("--sql")) {
                // The value is split at the first '=' only: app.db=seed.sql opens or creates
                // app.db and runs seed.sql.
                String[] dbAndFile = args.get(++i).split("=", 2);
                SQLiteDatabase db = ctx.openOrCreateDatabase(dbAndFile[0], 0, null);
                String sql = new String(Files.readAllBytes(file(dbAndFile[1]).toPath()), StandardCharsets.UTF_8);
                // execSQL takes one statement at a time, so the script is cut at each ';', and the
                // blank piece after a final ';' is skipped.
                for (String statement : sql.split(";")) {
                    if (!statement.trim().isEmpty()) {
                        db.execSQL(statement);
                    }
                }
                db.close();
            } else if (a.equals("--adserver")) {
                adServer = new AdServer(0, file(args.get(++i)).getPath());
                System.setProperty(HttpMessage.BASE_URL_PROPERTY, adServer.baseUrl());
            } else if (a.equals("--seconds")) {
                seconds = Double.parseDouble(args.get(++i));
            } else if (a.contains("=")) {
                String[] kv = a.split("=", 2);
                intent.putExtra(kv[0], kv[1]);
            } else {
                // A name without a dot is taken to be in the app's package, while
                // example.AdsExample is used as it stands; a later bare argument replaces an
                // earlier one.
                activity = a.contains(".") ? a : ctx.getPackageName() + "." + a;
            }
        }
        // A device creates the manifest's content providers when the process starts, before any activity.
        for (ProviderInfo provider : ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                    provider.authority);
        }
        // Robolectric decodes no media: every source the app plays lasts as long as the own ads'.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AdServer.AD_SECONDS * 1000, 0));
        if (activity == null) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(ctx.getPackageName());
            activity = ctx.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        }
        intent.setClassName(ctx, activity);
        // A device runs the launch (create to resume) and the first layout before any task that
        // onCreate posted; Robolectric idles in between, so AsyncTasks wait for the launch here.
        PausedExecutorService launch = new PausedExecutorService();
        // Only AsyncTasks executed during setup are held. The override is cleared before runAll,
        // which runs them in queued order, so any task they or later code start uses the normal
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(launch);
        Activity screen = Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent)
                .setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        launch.runAll();
        // Sets a wall-clock deadline: the default 2 s gives 2000 ms. Each round sleeps 50 ms, so
        // there are at most 40 rounds and the looper's clock moves at most about 2 s.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            // One started intent is taken per round, so several activities started together launch
            // over successive rounds. An intent that no activity of the app resolves is only
            // printed, and launched activities are not kept for the report.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("== started " + started);
                if (ctx.getPackageManager().resolveActivity(started, 0) != null) {
                    Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup();
                }
            }
        }
        System.out.println("== " + activity + (screen.isFinishing() ? " (finished)" : ""));
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogRoot = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogRoot != null) {
            System.out.println("== dialog");
            printTexts(dialogRoot);
        }
        // createBitmap rejects a zero width or height, so a window that was never laid out still
        // gives a 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialogRoot != null) {
            // Centres the dialog on the window: a 1080x1920 window and a 1000x600 dialog give an
            // offset of (40, 660).
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f,
                    (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        File png = new File("target/start-" + activity.substring(activity.lastIndexOf('.') + 1) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png.getAbsolutePath());
        if (adServer != null) {
            adServer.stop();
        }
    }

    /**
     * Paths are resolved against start.cwd rather than the test's working directory. With
     * start.cwd unset, File's null parent leaves the path relative to the working directory.
     */
    private static File file(String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(System.getProperty("start.cwd"), path);
    }

    /**
     * Walks the tree depth-first in child order. isShown is false when the view or any ancestor is
     * hidden, so a hidden group's whole subtree is skipped; Buttons are TextViews, so their labels
     * print too.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
