/*
 * Starts the app under Robolectric as the launcher would and records what its first screen shows.
 * start installs the AndroidKeyStore provider, builds MainActivity from the package's launch
 * intent, runs the main looper past the intro, draws the decor view into a bitmap saved as a PNG,
 * and then walks the view tree with print.
 */
package com.taltevel.agentformuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is Virgo's host here. This does the host's part: it gives the device its
 * AndroidKeyStore (the stand-in), starts MainActivity from the launcher intent, lets the intro end,
 * writes the screen to target/virgo-start.png and prints what the screen shows.
 * Run: mvn -q test -Dtest=VirgoStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VirgoStart {

    @Test
    public void start() throws Exception {
        // Installed before the activity is created, so that any key store use during setup finds
        // the provider.
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the paused main looper 500 ms past the intro's duration, so that work posted for
        // the end of the intro has run before the screen is drawn.
        ShadowLooper.idleMainLooper(IntroState.DURATION_MS + 500, TimeUnit.MILLISECONDS);

        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/virgo-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Virgo " + BuildConfig.VERSION_NAME + " (" + launch.getComponent().getClassName()
            + ") shows, screen in target/virgo-start.png:");
        print(screen);
    }

    /**
     * Depth first in child order; a view that is not VISIBLE is skipped together with its whole
     * subtree, a web view is reported by its last loaded URL, a text view by its text on one line,
     * and a text view with no text prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println("  [halaman] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " "));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
