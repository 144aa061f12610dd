/*
 * Drives the app once under Robolectric on a fixed 360×640 dp screen with native graphics, so real
 * drawing reaches the saved images. The test seeds the database and builds the launcher activity.
 * It advances the main looper so the splash can move on, then builds whichever activity the splash
 * started and captures it together with the latest dialog. The helper start turns an explicit
 * intent into a fully set-up activity. The helper show prints the visible texts through printTexts
 * and renders the window to a PNG.
 */
package com.MB.pic4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

/**
 * The host's start, not a test (README: mvn -B test -Dtest=StartApp): fills the database replacement
 * from stubs/sample-data.json, launches the manifest's launcher activity, lets the splash run through to
 * the main menu, prints the visible texts of the menu and of the sign-in dialog, saves a PNG of each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Replaces the whole root with the parsed file; the path is relative to the working
        // directory.
        FirebaseDatabase.getInstance().getReference()
                .setValue(new ObjectMapper().readValue(new File("stubs/sample-data.json"), Map.class));

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = start(launch);
        // Advances the paused main looper's clock by 15 seconds and runs every delayed post due in
        // that time, so delayed work posted by the splash can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        // Robolectric records the splash's startActivity rather than performing it, so the
        // recorded intent is built here; it is null if the splash started nothing.
        Activity menu = start(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show("main menu", menu.getWindow().getDecorView(), "target/main-menu.png");
        Dialog signIn = ShadowDialog.getLatestDialog();
        show("sign-in dialog", signIn.getWindow().getDecorView(), "target/sign-in-dialog.png");
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component, as an explicit or launcher intent does.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void show(String name, View root, String png) throws Exception {
        System.out.println("== " + name + " ==");
        printTexts(root);
        // Uses the laid-out size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        view.clearAnimation(); // the host draws no frames, so a fade-in would stay at its first one
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
