package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// The start command (see README): starts the stand-ins of stubs/, launches the app from SplashScreen with
// Robolectric as its host, lets the splash run its course, follows the screens it opens (typing a key on auth,
// as a user would, when the licence server refuses the device) and saves a screenshot of each under target/screens/.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Both servers must be listening before the splash starts, because its first calls go to
        // them.
        startPos();
        startLicence();
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        reached(splash);
        // This moves the main looper clock on by 3 s, so delayed steps the splash posted run
        // before follow() looks for the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity screen = follow(splash);
        reached(screen);
        // auth only appears when the licence server refuses the device; otherwise the first screen
        // after the splash is final.
        if (screen instanceof auth) {
            ((EditText) screen.findViewById(R.id.txt_license_key)).setText("MY-LICENCE-KEY");
            screen.findViewById(R.id.btn_activate).performClick();
            screen = follow(screen);
            reached(screen);
        }
    }

    static void reached(Activity screen) throws Exception {
        System.out.println("Reached screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        screenshot(screen.getWindow().getDecorView(), screen.getClass().getSimpleName());
    }

    /**
     * 720 x 1280 px is the configured 360dp x 640dp at xhdpi (2x). Without measure and layout the
     * decor view has no size and draws nothing.
     */
    static void screenshot(View view, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The file is named after the activity class, so reaching the same class twice overwrites
        // its screenshot.
        File file = new File("target/screens/" + name + ".png");
        // This creates target/screens on the first run; if the folder already exists, nothing
        // changes.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getPath());
    }
}
