package com.MB.pic4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;

/** What every test shares: a fresh app with the sounds known to the host, and the database at hand. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected Application app;
    private NetworkInfo network;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Process-wide state of the app's own classes outlives a test: a new process starts without it.
        Field instance = basedata.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        firstActivi.activeTasksByType.clear();
        firstActivi.taskDetailsCache.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Takes the network away, or gives back the one the host started with. */
    protected void online(boolean up) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (network == null) network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(up ? network : null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    protected static Object read(String path) {
        Task<DataSnapshot> task = FirebaseDatabase.getInstance().getReference(path).get();
        idle();
        return task.getResult().getValue();
    }

    /** A signed-in user "u1" with a PIN, in the database and in the app's prefs. */
    protected void signIn(String name, int points) {
        put("users/u1", Map.of("username", name, "points", points, "levelId", "0", "deviceType", "test", "pin", "1234"));
        app.getSharedPreferences(firstActivi.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(firstActivi.KEY_USER_ID, "u1").putString(firstActivi.KEY_USERNAME, name).commit();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected String pointsFile() {
        return String.join("|", earn_cla.readData(app));
    }

    protected static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }
}
