package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// What the tests share: the device id, starting the app from its launcher, following the screens it opens,
// waiting for the AsyncTasks that talk to the servers, and the stand-ins of stubs/ for those servers.
public abstract class AppTest {
    /**
     * The About screen must show exactly this id, as text and as a QR code.
     */
    static final String DEVICE_ID = "a1b2c3d4e5f60718";
    // MainActivity's drawer entries
    static final int ORDER = 0, TABLE_PLAN = 1, CHECKOUT = 2, TRANSACTIONS = 3, STOCK_COUNT = 4, STOCK_TRANSACTIONS = 5,
            STOCK_BALANCE = 6, DOWNLOAD = 7, BACKUP = 8, SETTINGS = 9, ABOUT = 10;

    Context context;
    standin.PosServer pos;
    standin.LicenceServer licence;
    MainActivity main;
    f_order order;

    @Before
    public void setDeviceId() {
        // Set before each test so the app reads this id from Settings.Secure.
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /**
     * Holds the server and accepted sockets of startSilentPos. It is copy-on-write because the
     * accept thread adds to it while the test thread may be closing them.
     */
    final List<Closeable> silent = new CopyOnWriteArrayList<>();

    @After
    public void stopStandIns() throws IOException {
        if (pos != null) pos.stop();
        if (licence != null) licence.stop();
        for (Closeable c : silent) c.close();
    }

    void startPos() throws Exception {
        pos = new standin.PosServer(new File("stubs/master_data.json"));
        pos.start();
    }

    // a POS port that reads each request and never answers: it hangs up at once, or holds the line until the test ends
    void startSilentPos(int port, final boolean hangUp) throws IOException {
        final ServerSocket server = new ServerSocket();
        // Lets a port closed by an earlier test be bound again without waiting out TIME_WAIT.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        silent.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    silent.add(s);
                    // Reads the first request line before hanging up or holding, so the client's
                    // write goes through and only the answer is missing.
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    if (hangUp) s.close();
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }
        });
        // As a daemon, a thread blocked in accept cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    void startLicence() throws Exception {
        licence = new standin.LicenceServer();
        licence.start();
    }

    // SplashScreen as the launcher starts it; returns the screen it opens after its 3 s
    Activity startApp() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Advances the looper clock by 3 s so the splash's delayed start of its next screen runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return follow(splash);
    }

    // the controller of the screen that follow() opened last, to recreate it as the system does
    ActivityController<? extends Activity> screen;

    // the activity that `from` started last, created and resumed
    Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started by " + from.getClass().getSimpleName(), intent != null);
        try {
            // Takes the class from the intent's component, so any screen can be followed without
            // naming it here.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The controller is kept in screen so a test can recreate this activity later.
            screen = Robolectric.buildActivity(cls, intent).setup();
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // a screen of MainActivity, chosen in its drawer
    Fragment show(MainActivity main, int entry) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The view is null and the position doubles as the id, so the drawer's listener must work
        // from the position alone.
        drawer.performItemClick(null, entry, entry);
        // Idles so the fragment transaction commits before the content frame is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    // points the device at the POS stand-in through the Settings screen, then downloads the master data
    void setUpFromPos(MainActivity main) throws Exception {
        Fragment settings = show(main, SETTINGS);
        ((EditText) settings.getView().findViewById(R.id.txt_server_address)).setText("127.0.0.1");
        settings.getView().findViewById(R.id.btn_save_setting).performClick();
        show(main, DOWNLOAD).getView().findViewById(R.id.button_sync).performClick();
        // The end of the download is only visible through its toast text.
        waitFor("the download", () -> "Download Completed".equals(ShadowToast.getTextOfLatestToast()));
        // The stubs/ master data holds 10 products.
        assertEquals(10, count("pkopitiam_order_db", "t_product"));
    }

    // the order screen, with the master data downloaded from the POS stand-in
    f_order openOrder() throws Exception {
        startPos();
        main = (MainActivity) startApp();
        setUpFromPos(main);
        order = (f_order) show(main, ORDER);
        return order;
    }

    // sends the cart to the POS stand-in through the send dialog, once the snackbar of the last product added has run out:
    // the support library holds a waiting snackbar only weakly, so the reply's one could be collected before it shows
    void send(int button) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        order.getView().findViewById(R.id.fab_send).performClick();
        dialog().findViewById(button).performClick();
        // The send is complete once order.MySendData has finished.
        finished("the order", order.MySendData);
    }

    void finished(String what, final AsyncTask<?, ?, ?> task) throws Exception {
        waitFor(what, () -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // taps a table of a floor plan (its frameLayoutParent) by its name
    void tapTable(View tables, String name) {
        idle();
        ViewGroup plan = (ViewGroup) tables;
        // Starts at 1 because each name label at i is paired with the clickable table view just
        // before it, at i - 1.
        for (int i = 1; i < plan.getChildCount(); i++) {
            View v = plan.getChildAt(i);
            if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
                plan.getChildAt(i - 1).performClick();
                return;
            }
        }
        throw new AssertionError("no table " + name);
    }

    // picks the table on the order screen's floor plan dialog (TABLE_SERVICE mode)
    void pickTable(String name) throws Exception {
        order.getView().findViewById(R.id.btn_select_table).performClick();
        finished("the table status", order.myDownload_Table_Status);
        tapTable(dialog().findViewById(R.id.frameLayoutParent), name);
    }

    // taps a product in the grid of the category page that lists it, once that page has filled its grid
    void tapProduct(final String code) throws Exception {
        waitFor("product " + code, () -> {
            for (Fragment page : order.getChildFragmentManager().getFragments()) {
                GridView grid = (GridView) page.getView().findViewById(R.id.gridView_product);
                ListAdapter adapter = grid.getAdapter();
                // The adapter stays null until the page fills its grid. The check then returns
                // false and waitFor tries again.
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    if (code.equals(((Map<?, ?>) adapter.getItem(i)).get("code"))) {
                        // performItemClick returns true only when a listener handled the click,
                        // which ends the wait.
                        return grid.performItemClick(adapter.getView(i, null, grid), i, i);
                    }
                }
            }
            return false;
        });
    }

    void addProduct(String code, String quantity) throws Exception {
        tapProduct(code);
        // A null quantity keeps the dialog's default.
        if (quantity != null) {
            ((EditText) dialog().findViewById(R.id.product_quantity)).setText(quantity);
        }
        dialog().findViewById(R.id.button_confirm).performClick();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the main looper until the condition holds (background tasks post their results to it)
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Up to 20 s in total, checking every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idles before each check, because background results posted to the main looper only
            // run when it is idled.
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

    /**
     * Reads the column from the first row of t_setting.
     */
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
