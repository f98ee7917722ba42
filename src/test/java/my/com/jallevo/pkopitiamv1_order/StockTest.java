/*
 * Tests the stock count, stock balance and stock movement screens against the POS on port 8866.
 * downloaded starts the POS and the app and loads its data, and the helpers tap list rows, type
 * into the count dialog, pull lists down to refresh and ask the POS for a balance directly over a
 * socket. Several tests change local tables by SQL first, so the values they then see can only
 * have come from the POS.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J11 stock count, J12 stock balance, J13 stock movements, against the POS stand-in's balances
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StockTest extends AppTest {

    /**
     * The POS is started before the app so that setUpFromPos can load from it. The field main is
     * set here and later tests reuse it.
     */
    MainActivity downloaded() throws Exception {
        startPos();
        main = (MainActivity) startApp();
        setUpFromPos(main);
        return main;
    }

    // the first tab ("All") of a tab screen
    View allTab(Fragment screen) {
        // Child fragment 0 is taken as the All page, so this relies on the pages being added in
        // tab order.
        return screen.getChildFragmentManager().getFragments().get(0).getView();
    }

    List<String> rows(ListView list, String key) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each value is turned into text with toString; a row missing the key throws a
            // NullPointerException here.
            rows.add(((Map<?, ?>) list.getAdapter().getItem(i)).get(key).toString());
        }
        return rows;
    }

    void tap(ListView list, int position) {
        // The position is passed as the row id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    // taps the product and waits for the count dialog, opened once its balance came from the stand-in
    Dialog count(ListView list, int position) throws Exception {
        tap(list, position);
        waitFor("the count dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.product_current_balance) != null);
        return ShadowDialog.getLatestDialog();
    }

    // types into a field of the count dialog, as a user does: focus first
    void type(Dialog dialog, int field, String text) {
        EditText edit = (EditText) dialog.findViewById(field);
        edit.requestFocus();
        edit.setText(text);
    }

    String text(Dialog dialog, int field) {
        return ((TextView) dialog.findViewById(field)).getText().toString();
    }

    // the balance the POS stand-in holds now
    String posBalance(String code) throws Exception {
        // One line of XML with the GET_PRODUCT_BALANCE action is sent and one line of reply is
        // read, which the tests search for a "b" field. The try-with-resources closes the socket
        // after each query.
        try (Socket s = new Socket("127.0.0.1", 8866)) {
            new PrintWriter(s.getOutputStream(), true).println("<query><device_id>" + DEVICE_ID
                    + "</device_id><action>GET_PRODUCT_BALANCE</action><value>" + code + "</value></query>");
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    // pulls the list down with a finger until the layout refreshes, and waits until it is done
    void pull(SwipeRefreshLayout layout) throws Exception {
        // Real measure and layout passes are turned on for the drag, and turned off again in
        // finally so other tests keep the default.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            long t = SystemClock.uptimeMillis();
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            // The finger starts at y 100 and moves in 40-pixel steps from 140 to 900, twenty moves
            // in all, before being lifted at 900. That is an 800-pixel pull.
            for (int y = 140; y <= 900; y += 40) {
                layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
            // The refresh must already have started when the finger lifts; the wait then covers
            // the reload itself.
            assertTrue(layout.isRefreshing());
            waitFor("the refresh", () -> !layout.isRefreshing());
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void aCountIsPostedToThePosAndKeptAsAMovement() throws Exception {
        Fragment screen = show(downloaded(), STOCK_COUNT);
        TabLayout tabs = (TabLayout) screen.getView().findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        // Four tabs: All at 0 and three categories, with Rice & Noodles at 2.
        assertEquals("Rice & Noodles", tabs.getTabAt(2).getText().toString());
        View page = allTab(screen);
        ListView list = (ListView) page.findViewById(R.id.productList);
        assertEquals("[C100, NL01, CPUF, KUEH]", rows(list, "code").toString());
        ((SearchView) page.findViewById(R.id.productSearch)).setQuery("puff", true);
        // After searching "puff" only CPUF is left, so row 0 below is Curry Puff.
        assertEquals("[CPUF]", rows(list, "code").toString());

        // The local balance is set to 0, so the 40.0 the dialog shows can only have come from the
        // POS.
        db("pkopitiam_order_db").execSQL("update t_product set pdt_balance = 0 where pdt_code = 'CPUF'");   // stale
        Dialog dialog = count(list, 0);
        assertEquals("Curry Puff", text(dialog, R.id.textView_product_text));
        assertEquals("40.0", text(dialog, R.id.product_current_balance));
        type(dialog, R.id.product_quantity, "37");
        // Counting 37 against a balance of 40 records a loss of 3, explained as "3 burnt".
        type(dialog, R.id.adjustment_description, "3 burnt");
        dialog.findViewById(R.id.button_confirm).performClick();
        waitFor("the posting", () -> "Posted to PKopitiam Server".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(posBalance("CPUF"), posBalance("CPUF").contains("\"b\":\"37\""));
        // After posting, the list again holds all four products, with CPUF now at 37.0.
        assertEquals("[48.0, 30.0, 37.0, 4.5]", rows(list, "balance").toString());
        Cursor c = db("pkopitiam_order_transaction_db").rawQuery("select tra_product_code, "
                + "tra_balance_before, tra_quantity_plus, tra_quantity_minus, tra_balance_after, tra_description, tra_status "
                + "from t_stock_transaction", null);
        assertTrue(c.moveToFirst());
        // The movement row reads before 40, plus 0, minus 3, after 37 (40 + 0 − 3 = 37), with
        // status POSTED.
        assertEquals("CPUF 40 0 3 37 3 burnt POSTED", c.getString(0) + " " + c.getString(1) + " " + c.getString(2)
                + " " + c.getString(3) + " " + c.getString(4) + " " + c.getString(5) + " " + c.getString(6));

        // pulling the list down reloads it
        db("pkopitiam_order_db").execSQL("update t_product set pdt_balance = 12 where pdt_code = 'C100'");
        // C100 was changed only in the local table, and the pull shows 12.0. The count list
        // therefore reloads from t_product, unlike the balance screen's pull tested below.
        pull((SwipeRefreshLayout) page.findViewById(R.id.product_swipe_refresh_layout));
        assertEquals("[12.0, 30.0, 37.0, 4.5]", rows(list, "balance").toString());
    }

    @Test
    public void theCountDialogLinksItsQuantitiesAndPostsOnlyAChange() throws Exception {
        Dialog dialog = count((ListView) allTab(show(downloaded(), STOCK_COUNT)).findViewById(R.id.productList), 0);
        // Worked against a balance of 48. A count of 45 gives minus 3.0; 50.5 gives add 2.5. Add 5
        // gives a count of 53.0 (48 + 5) and minus 2 gives 46.0 (48 − 2). In each case the
        // opposite field reads 0.
        assertEquals("48.0", text(dialog, R.id.product_current_balance));
        type(dialog, R.id.product_quantity, "45");
        assertEquals("0 3.0", text(dialog, R.id.product_add_quantity) + " " + text(dialog, R.id.product_minus_quantity));
        type(dialog, R.id.product_quantity, "50.5");
        assertEquals("2.5 0", text(dialog, R.id.product_add_quantity) + " " + text(dialog, R.id.product_minus_quantity));
        type(dialog, R.id.product_add_quantity, "5");
        assertEquals("53.0 0", text(dialog, R.id.product_quantity) + " " + text(dialog, R.id.product_minus_quantity));
        type(dialog, R.id.product_minus_quantity, "2");
        assertEquals("46.0 0", text(dialog, R.id.product_quantity) + " " + text(dialog, R.id.product_add_quantity));

        // counted the same as the balance: nothing is posted
        type(dialog, R.id.product_quantity, "48");
        // The count equals the balance of 48, so confirming closes the dialog and posts nothing.
        // There is no movement row and the POS balance stays at 48.
        dialog.findViewById(R.id.button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, count("pkopitiam_order_transaction_db", "t_stock_transaction"));
        assertFalse("Posted to PKopitiam Server".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(posBalance("C100"), posBalance("C100").contains("\"b\":\"48\""));
    }

    @Test
    public void aQuantityThatIsNoNumberYetPostsNothing() throws Exception {
        Dialog dialog = count((ListView) allTab(show(downloaded(), STOCK_COUNT)).findViewById(R.id.productList), 0);
        for (int field : new int[] {R.id.product_add_quantity, R.id.product_minus_quantity, R.id.product_quantity}) {
            // A lone "." in every field, then an empty count, leaves add and minus at "0 0".
            // Confirming then closes the dialog without posting.
            type(dialog, field, ".");
        }
        type(dialog, R.id.product_quantity, "");
        assertEquals("0 0", text(dialog, R.id.product_add_quantity) + " " + text(dialog, R.id.product_minus_quantity));
        dialog.findViewById(R.id.button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, count("pkopitiam_order_transaction_db", "t_stock_transaction"));
        assertTrue(posBalance("C100"), posBalance("C100").contains("\"b\":\"48\""));
    }

    // the screen's view made again on the same fragment, as when it comes back from the back stack
    @Test
    public void theTabScreensShowEachCategoryOnceWhenTheirViewIsMadeAgain() throws Exception {
        downloaded();
        for (int entry : new int[] {STOCK_COUNT, STOCK_TRANSACTIONS, STOCK_BALANCE}) {
            Fragment screen = show(main, entry);
            // Detaching and attaching with commitNow makes the fragment build its view again. The
            // tab count must stay 4, so a second build must not add the category tabs again.
            screen.getFragmentManager().beginTransaction().detach(screen).commitNow();
            screen.getFragmentManager().beginTransaction().attach(screen).commitNow();
            idle();
            assertEquals(4, ((TabLayout) screen.getView().findViewById(R.id.tabs)).getTabCount());
        }
    }

    // the system makes the pages again with their no-arg constructor, e.g. on rotation
    @Test
    public void theTabPagesListTheirProductsWhenTheActivityIsRecreated() throws Exception {
        downloaded();
        for (int entry : new int[] {STOCK_COUNT, STOCK_TRANSACTIONS, STOCK_BALANCE}) {
            show(main, entry);
            // screen on this line is an inherited field, not the local declared below. Its
            // recreate() rebuilds the activity, and main is reassigned so that the next entry is
            // shown on the new activity.
            main = (MainActivity) screen.recreate().get();
            idle();
            Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals("[C100, NL01, CPUF, KUEH]", rows((ListView) allTab(screen).findViewById(R.id.productList), "code").toString());
        }
    }

    @Test
    public void aBalanceThatFailsDoesNotOpenTheCount() throws Exception {
        Fragment screen = show(downloaded(), STOCK_COUNT);
        // the device cannot store the balance it received
        db("pkopitiam_order_db").execSQL("create trigger t_no_balance before update of pdt_balance on t_product "
                + "begin select raise(abort, 'disk I/O error'); end");
        tap((ListView) allTab(screen).findViewById(R.id.productList), 0);
        waitFor("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && "Fail to Get Balance Info".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // None of the dialogs shown is the count dialog, which is the only one with
        // product_current_balance.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNull(shown.findViewById(R.id.product_current_balance));
        }
    }

    @Test
    public void aPosThatHangsUpFailsTheBalance() throws Exception {
        Fragment screen = show(downloaded(), STOCK_COUNT);
        pos.stop();
        // A server is put on the POS port in place of the stopped one, and the balance request to
        // it is expected to fail with a connection problem.
        startSilentPos(8866, true);
        tap((ListView) allTab(screen).findViewById(R.id.productList), 0);
        waitFor("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && "Fail to Get Balance Info".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Connection Problem"));
    }

    @Test
    public void pullingTheBalanceListFetchesAllBalancesFromThePos() throws Exception {
        Fragment screen = show(downloaded(), STOCK_BALANCE);
        // All local balances are zeroed, so the values after the pull come from the POS. CPUF
        // reads 40.0, its POS balance, since nothing is counted in this test.
        db("pkopitiam_order_db").execSQL("update t_product set pdt_balance = 0");
        View page = allTab(screen);
        pull((SwipeRefreshLayout) page.findViewById(R.id.product_swipe_refresh_layout));
        ListView list = (ListView) page.findViewById(R.id.productList);
        assertEquals("[C100, NL01, CPUF, KUEH]", rows(list, "code").toString());
        assertEquals("[48.0, 30.0, 40.0, 4.5]", rows(list, "balance").toString());
    }

    @Test
    public void aProductsMovementsAreListedBetweenTheChosenDates() throws Exception {
        Fragment screen = show(downloaded(), STOCK_TRANSACTIONS);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        String today = format.format(day.getTime());
        // Calendar is lenient, so day 0 rolls back one day; in March, for example, this gives the
        // last day of February.
        day.set(Calendar.DAY_OF_MONTH, 0);   // the last day of last month
        String lastMonth = format.format(day.getTime());
        // Three movements: C100 on last month's last day, C100 today and NL01 today. Each
        // description is the code followed by the date, which identifies the row in the asserts.
        for (String[] row : new String[][] {{lastMonth, "C100", "4"}, {today, "C100", "4"}, {today, "NL01", "5"}}) {
            db("pkopitiam_order_transaction_db").execSQL("insert into t_stock_transaction (tra_date, tra_description, "
                    + "tra_product_id, tra_product_code, tra_status, created_date) values (?, ?, ?, ?, 'POSTED', ?)",
                    new Object[] {row[0], row[1] + " " + row[0], row[2], row[1], row[0] + " 10:00:00"});
        }
        // Row 0 is C100, the "100 Plus (can)" product.
        tap((ListView) allTab(screen).findViewById(R.id.productList), 0);
        Activity detail = follow(main);
        assertEquals("100 Plus (can)", ((TextView) detail.findViewById(R.id.txt_product_name)).getText().toString());
        ListView items = (ListView) detail.findViewById(R.id.itemList);
        // this month by default
        assertEquals(today.substring(0, 8) + "01", ((TextView) detail.findViewById(R.id.txt_selected_date_start)).getText().toString());
        assertEquals("[C100 " + today + "]", rows(items, "desc").toString());

        pick(detail, R.id.btn_choose_date_start, day);
        // Moving the start back to last month's last day brings in the older C100 row. NL01's row
        // never shows, because it belongs to another product.
        assertEquals("[C100 " + lastMonth + ", C100 " + today + "]", rows(items, "desc").toString());
        pick(detail, R.id.btn_choose_date_end, day);
        // With the end date set to that same day, today's row drops out and only last month's
        // remains.
        assertEquals("[C100 " + lastMonth + "]", rows(items, "desc").toString());
        assertEquals(lastMonth, ((TextView) detail.findViewById(R.id.txt_selected_date_end)).getText().toString());
    }

    void pick(Activity screen, int button, Calendar date) {
        screen.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at 0, as DatePickerDialog expects, so the fields are passed
        // unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is run so the date listener runs and the list is reloaded before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
