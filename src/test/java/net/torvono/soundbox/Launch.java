/*
 * Resolves the app's launcher activity from the package manager the way a home screen would and
 * drives it to the resumed, visible state. The screen test then renders the decor view into a
 * bitmap and writes a PNG. MainActivityTest uses start() for every launch and relaunch. Native
 * graphics mode is what lets the canvas draw real pixels rather than empty ones.
 */
package net.torvono.soundbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on Robolectric, its Android host here: resolves the launcher activity from the
 * manifest, starts it as the launcher would and draws its window to target/screen.png.
 * Run with {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * The package filter limits the query to this app's own activities.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("net.torvono.soundbox");

    /** Starts the launcher activity through create, start and resume, and shows its window. */
    static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        // If the manifest declares no launcher activity, get(0) throws IndexOutOfBoundsException;
        // if it declares several, the first match wins.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(LAUNCHER, 0).get(0);
        Class<? extends Activity> activity =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // Passing the same intent means the activity's getIntent() sees what a launcher would
        // send.
        return Robolectric.buildActivity(activity, LAUNCHER).setup();
    }

    @Test
    public void screen() throws Exception {
        View window = start().get().getWindow().getDecorView();
        // setup() has already laid the window out; a zero width or height here would make
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or the stream throws FileNotFoundException.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
