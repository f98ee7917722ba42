/*
 * Drives the table floor plan screen. openPlanWithOrders places one order on A1 (NL01) and one on
 * A2 (KOPI) from the order screen, then shows the plan and waits for its table-status download.
 * The tests then tap tables through tap(), which waits until the order list gets a new adapter,
 * and read its rows with row(). The field plan must be set before planView or tap is used, because
 * both reach the screen through it.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J8 floor plan and open orders, J9 pro-forma bill, J10 change table
@RunWith(RobolectricTestRunner.class)
public class PlanTest extends AppTest {

    /**
     * Set by openPlanWithOrders or by a test itself; planView, tap and the later status-download
     * waits all read it, so calling them earlier gives a NullPointerException.
     */
    f_plan plan;

    /**
     * For each order the table is picked before the product is added and sent. The plan is shown
     * only after both sends, so its first status download already sees both orders.
     */
    f_plan openPlanWithOrders() throws Exception {
        openOrder();
        pickTable("A1");
        addProduct("NL01", null);
        send(R.id.button_send);
        pickTable("A2");
        addProduct("KOPI", null);
        send(R.id.button_send);
        plan = (f_plan) show(main, TABLE_PLAN);
        // The badge counts checked in t_table are read only after this download has finished.
        finished("the table status", plan.myDownload_Table_Status);
        return plan;
    }

    /**
     * Needs the plan's view to exist, so it can only run once show has put the fragment on screen.
     */
    View planView(int id) {
        return plan.getView().findViewById(id);
    }

    // taps a table on the plan and waits for its open orders
    ListAdapter tap(String table) throws Exception {
        // The current adapter is kept so the wait below can tell when the plan has set a new one.
        // This works because the plan replaces the adapter after a tap; it does not update the old
        // one.
        final ListAdapter before = ((ListView) planView(R.id.cartList)).getAdapter();
        tapTable(planView(R.id.frameLayoutParent), table);
        waitFor("the order info", () -> ((ListView) planView(R.id.cartList)).getAdapter() != before);
        return ((ListView) planView(R.id.cartList)).getAdapter();
    }

    /**
     * Each row of the order list is a Map keyed by column names such as "name" and
     * "order_no_display". Any other item type fails here with a ClassCastException.
     */
    String row(ListAdapter rows, int position, String key) {
        return (String) ((Map<?, ?>) rows.getItem(position)).get(key);
    }

    @Test
    public void thePlanShowsTheOpenOrdersOfTheSelectedTables() throws Exception {
        openPlanWithOrders();
        // Each of the two tables holds one order, so both carry a badge count of 1.
        assertEquals(2, count("pkopitiam_order_db", "t_table where tbl_badge_count = 1 and tbl_name in ('A1', 'A2')"));

        ListAdapter rows = tap("A1");
        assertEquals(1, rows.getCount());
        assertEquals("1", row(rows, 0, "order_no_display"));
        assertEquals("Nasi Lemak", row(rows, 0, "name"));
        assertEquals("A1", ((TextView) planView(R.id.textView_table_display)).getText().toString());
        // 5.85 is the total of A1's single Nasi Lemak. With A2 added below the total becomes 7.45,
        // so the Kopi adds 1.60.
        assertEquals("5.85", ((TextView) planView(R.id.textView_total_amount)).getText().toString());

        ((android.widget.Switch) planView(R.id.switch_selection)).setChecked(true);
        // With the selection switch on, A1 is tapped again so that after A2 the display reads
        // "A1,A2" and the list holds both orders.
        tap("A1");
        rows = tap("A2");
        assertEquals("A1,A2", ((TextView) planView(R.id.textView_table_display)).getText().toString());
        assertEquals(2, rows.getCount());
        assertEquals("7.45", ((TextView) planView(R.id.textView_total_amount)).getText().toString());
    }

    @Test
    public void theProFormaBillIsAskedForTheSelectedTables() throws Exception {
        openPlanWithOrders();
        planView(R.id.fab_print_proforma_invoice).performClick();
        // With no table tapped, the button only shows this toast.
        assertEquals("No table(s) selected", ShadowToast.getTextOfLatestToast());

        tap("A1");
        planView(R.id.fab_print_proforma_invoice).performClick();
        // The toast comes only after the request has gone out, so the test waits for it instead of
        // checking at once.
        waitFor("the pro-forma request", () -> "Request Sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anOrderMovesToAnotherTable() throws Exception {
        openPlanWithOrders();
        ListView orders = (ListView) planView(R.id.cartList);
        ListAdapter rows = tap("A1");
        // performItemClick needs a row view, so one is built from the adapter. The click starts
        // the order detail screen for a result.
        orders.performItemClick(rows.getView(0, null, orders), 0, 0);
        // The request is kept because the result is delivered back to main by hand with
        // receiveResult further down.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        final Activity detail = follow(main);
        assertEquals("1", ((TextView) detail.findViewById(R.id.textView_order_no)).getText().toString());
        assertEquals("A1", ((TextView) detail.findViewById(R.id.textView_table_no)).getText().toString());

        detail.findViewById(R.id.fab_change_table).performClick();
        // The change-table dialog has its own floor-plan layout, so the same tapTable helper picks
        // A3 inside it.
        tapTable(dialog().findViewById(R.id.frameLayoutParent), "A3");
        // The detail screen finishes itself once the change has been done.
        waitFor("the table change", () -> detail.isFinishing());
        assertEquals("Table changed to A3", ShadowToast.getTextOfLatestToast());

        // Handing the detail's result to main makes the plan load the table status again, and the
        // next line waits for that download before checking the badges.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        finished("the table status", plan.myDownload_Table_Status);
        assertEquals(0, count("pkopitiam_order_db", "t_table where tbl_badge_count > 0 and tbl_name = 'A1'"));
        assertEquals(1, count("pkopitiam_order_db", "t_table where tbl_badge_count > 0 and tbl_name = 'A3'"));
        // Once moved, the order is listed under A3 and its order_table column reads A3.
        assertEquals("A3", row(tap("A3"), 0, "order_table"));
    }

    @Test
    public void aPosThatHangsUpFailsTheOrderInfo() throws Exception {
        openOrder();
        plan = (f_plan) show(main, TABLE_PLAN);
        finished("the table status", plan.myDownload_Table_Status);
        pos.stop();
        // A server is put on the POS port 8866 in place of the stopped one, and the test expects a
        // connection failure when it is used.
        startSilentPos(8866, true);
        tapTable(planView(R.id.frameLayoutParent), "A1");
        // String.valueOf turns a null title into "null", so the condition stays false instead of
        // throwing while the dialog has no title yet.
        waitFor("the failure", () -> dialog() != null && "Fail to Get Order Info".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        String message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Connection Problem"));
    }

    // the plan is drawn again on each status download and each change of selection mode: no cursor of it stays open
    @Test
    public void redrawingThePlanLeavesNoCursorOpen() throws Exception {
        // An identity set, because each allocation Throwable stands for one opened resource
        // whatever its equals says. It is synchronized because CloseGuard may report opens and
        // closes from background threads.
        final Set<Throwable> open = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>()));
        // The previous tracker is restored in finally, so later tests keep the default tracking
        // even when the plan throws.
        CloseGuard.Tracker before = CloseGuard.getTracker();
        CloseGuard.setTracker(new CloseGuard.Tracker() {
            public void open(Throwable allocation) { open.add(allocation); }
            public void close(Throwable allocation) { open.remove(allocation); }
        });
        try {
            openPlanWithOrders();
            ((Switch) planView(R.id.switch_selection)).setChecked(true);
        } finally {
            CloseGuard.setTracker(before);
        }
        int left = 0;
        // The set is copied to an array first, since other threads may still change it while it is
        // walked. Only allocations whose stack passes through f_plan.render_floor_plan are
        // counted; cursors opened elsewhere are ignored.
        for (Throwable allocation : open.toArray(new Throwable[0])) {
            for (StackTraceElement e : allocation.getStackTrace()) {
                if (e.getClassName().equals(f_plan.class.getName()) && e.getMethodName().equals("render_floor_plan")) left++;
            }
        }
        assertEquals(0, left);
    }
}
