package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// What the tests share: the device id, starting the app from its launcher, following the screens it opens,
// and waiting for the AsyncTasks that talk to the servers.
public abstract class AppTest {
    static final String DEVICE_ID = "a1b2c3d4e5f60718";

    Context context;

    @Before
    public void setDeviceId() {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    // SplashScreen as the launcher starts it; returns the screen it opens after its 3 s
    Activity startApp() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return follow(splash);
    }

    // the activity that `from` started last, created and resumed
    Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started by " + from.getClass().getSimpleName(), intent != null);
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // runs the main looper until the condition holds (background tasks post their results to it)
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    SQLiteDatabase db(String name) {
        return context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    String setting(String column) {
        Cursor c = db("pkopitiam_order_db").rawQuery("select " + column + " from t_setting", null);
        c.moveToFirst();
        return c.getString(0);
    }

    int count(String database, String table) {
        Cursor c = db(database).rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        return c.getInt(0);
    }
}
