/*
 * Exercises the order screen f_order against a POS server run by the test, using helpers such as
 * openOrder, pickTable, tapProduct, addProduct and send, which keep the fragment in the order and
 * main fields. Items are added through the quantity dialog or quick mode and read back from
 * t_cart, whose computed columns are checked against worked totals. A successful send must empty
 * the cart tables. The failure paths are no table, an empty cart, no server, a product code the
 * POS refuses, and a server that hangs up or does not answer; in these the cart stays. The last
 * test rebuilds the screen the way the system does.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J7: taking an order on the order screen and sending it to the POS stand-in
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppTest {

    /**
     * Reads a TextView of the current order fragment, so order must already be set by openOrder or
     * show.
     */
    String text(int id) {
        return ((TextView) order.getView().findViewById(id)).getText().toString();
    }

    // the row of a list in a dialog whose `key` is `value`, as the list shows it
    View row(ListView list, String key, String value) {
        // Each adapter item is a Map. The first item whose entry under key equals value is
        // inflated through getView with no recycled view, so taps on its buttons reach the
        // adapter's own listeners.
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (value.equals(((Map<?, ?>) rows.getItem(i)).get(key))) {
                return rows.getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + value);
    }

    void assertCart(double expected, String column, String code) {
        // Reads one column of a product's cart line. If the code has several lines only the first
        // row returned is checked; if it has none, getDouble throws.
        Cursor c = db("pkopitiam_order_db").rawQuery("select " + column + " from t_cart where crt_product_code = ?", new String[] {code});
        c.moveToFirst();
        // The 0.0001 tolerance absorbs floating-point error in the stored amounts.
        assertEquals(column + " of " + code, expected, c.getDouble(0), 0.0001);
    }

    String snackbar() {
        return ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void anOrderIsTakenAndSentToThePos() throws Exception {
        openOrder();
        pickTable("A1");
        assertEquals("A1", text(R.id.textView_table_name));
        order.getView().findViewById(R.id.btn_select_pax).performClick();
        // On the pax dialog, button_2 keys in 2 and confirm applies it.
        dialog().findViewById(R.id.button_2).performClick();
        dialog().findViewById(R.id.button_confirm).performClick();

        // two plates with a fried egg, less spicy, a remark and the service charge
        tapProduct("NL01");
        AlertDialog quantity = dialog();
        quantity.findViewById(R.id.button_2).performClick();
        // Each row is found by its displayed name, and each tap on plus adds one of that addon or
        // instruction.
        row((ListView) quantity.findViewById(R.id.listView_addon), "name", "Fried Egg").findViewById(R.id.button_plus).performClick();
        row((ListView) quantity.findViewById(R.id.listView_instruction), "name", "Less spicy").findViewById(R.id.button_plus).performClick();
        ((EditText) quantity.findViewById(R.id.product_remark)).setText("no cucumber");
        ((CheckBox) quantity.findViewById(R.id.service_charge_check)).setChecked(true);
        quantity.findViewById(R.id.button_confirm).performClick();
        addProduct("KOPI", null);
        // The status counts cart lines, NL01 and KOPI, not plates.
        assertEquals("Total 2 item(s) ", text(R.id.textView_status));

        // 2 x 5.50 + 1.00 egg = 12.00, tax exclusive 6 % = 0.72, service charge 10 % (not taxed) = 1.20
        assertCart(2.0, "crt_quantity", "NL01");
        assertCart(1.0, "crt_total_addon", "NL01");
        assertCart(0.72, "crt_gst_amount", "NL01");
        assertCart(1.2, "crt_total_service_charge", "NL01");
        // 12.00 + 0.72 tax + 1.20 service charge = 13.92, so the line total carries both on top of
        // the price.
        assertCart(13.92, "crt_total_amount", "NL01");
        // 1.60 tax inclusive: 0.09 of it is tax
        assertCart(0.09, "crt_gst_amount", "KOPI");
        // With tax inclusive the price is split rather than raised: 1.60 × 6 / 106 = 0.0906, which
        // rounds to 0.09, and 1.60 − 0.09 = 1.51.
        assertCart(1.51, "crt_total_before_gst", "KOPI");
        assertCart(1.6, "crt_total_amount", "KOPI");

        // the cart view shows both lines; a long press deletes one
        order.getView().findViewById(R.id.btn_view_order).performClick();
        ListView lines = (ListView) dialog().findViewById(R.id.listView_cart);
        assertEquals(2, lines.getCount());
        // The other column lists addons after " + ", instructions after " * ", and the remark
        // after a blank line.
        assertEquals(" + Fried Egg\n * Less spicy\n\nno cucumber", ((Map<?, ?>) lines.getItemAtPosition(0)).get("other"));
        // The long-press listener is called directly with KOPI's row at position 1. The positive
        // button of the dialog that follows deletes the line, and idle lets the list refresh.
        lines.getOnItemLongClickListener().onItemLongClick(lines, row(lines, "name", "KOPI"), 1, 1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, lines.getCount());
        assertEquals(1, count("pkopitiam_order_db", "t_cart"));

        send(R.id.button_send);
        // This is the test's first order, so the POS numbers it 1.
        assertEquals("Order has been sent with #1", snackbar());
        // After a send the cart tables are empty. t_cart_table may keep a row, but only with its
        // table and pax blank.
        for (String table : new String[] {"t_cart", "t_cart_addon", "t_cart_instruction", "t_cart_table where ctb_table <> '' or ctb_no_of_pax <> ''"}) {
            assertEquals(0, count("pkopitiam_order_db", table));
        }
        // the POS keeps the order: its table is taken now
        pickTable("A2");
        // A1 now carries a badge count of 1 for the order just sent.
        assertEquals(1, count("pkopitiam_order_db", "t_table where tbl_badge_count = 1 and tbl_name = 'A1'"));
    }

    @Test
    public void inOrderProcessingTheTableIsTypedAndTheOrderCanGoFirst() throws Exception {
        openOrder();
        // The mode is changed in the database, and the fragment is shown again so it reads the new
        // setting.
        db("pkopitiam_order_db").execSQL("update t_setting set set_operation_mode = 'ORDER_PROCESSING'");
        order = (f_order) show(main, ORDER);
        order.getView().findViewById(R.id.btn_select_table).performClick();
        // In this mode the table is keyed in: 1 then 2 gives table 12.
        dialog().findViewById(R.id.button_1).performClick();
        dialog().findViewById(R.id.button_2).performClick();
        dialog().findViewById(R.id.button_confirm).performClick();
        assertEquals("12", text(R.id.textView_table_name));

        addProduct("TEH", null);
        // The priority send button leads to the same confirmation as the normal one.
        send(R.id.button_send_priority);
        assertEquals("Order has been sent with #1", snackbar());
    }

    @Test
    public void theCategoryGridQuickModeAndSearch() throws Exception {
        openOrder();
        // The order settings are changed and saved through the Settings screen: position 1 of the
        // category mode spinner, plus quick mode. Order is then shown again so it picks them up.
        View settings = show(main, SETTINGS).getView();
        ((android.widget.Spinner) settings.findViewById(R.id.spinner_order_category_mode)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.chk_quick_mode)).setChecked(true);
        settings.findViewById(R.id.btn_save_setting).performClick();
        order = (f_order) show(main, ORDER);

        // the grid lists the categories first; a category opens its products
        View page = order.getChildFragmentManager().getFragments().get(0).getView();
        GridView grid = (GridView) page.findViewById(R.id.gridView_product);
        // The three grid items are the three downloaded categories; clicking the first one shows
        // Drinks as its header.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("Drinks", ((TextView) page.findViewById(R.id.category_text)).getText().toString());

        // quick mode adds at once: a repeated ADD_TO_QUANTITY product adds to its line, another product gets a new line
        tapProduct("C100");
        tapProduct("C100");
        tapProduct("KOPI");
        tapProduct("KOPI");
        // C100 tapped twice makes one line of quantity 2, because its quick mode method is
        // ADD_TO_QUANTITY. KOPI tapped twice makes two lines of 1, so there are 3 lines in all,
        // and C100's two units total 5.00.
        assertEquals(3, count("pkopitiam_order_db", "t_cart"));
        assertCart(2.0, "crt_quantity", "C100");
        assertCart(5.0, "crt_total_amount", "C100");
        assertEquals(2, count("pkopitiam_order_db", "t_cart where crt_product_code = 'KOPI' and crt_quantity = 1"));

        page.findViewById(R.id.category_back_button).performClick();
        // Back returns the grid to the three categories.
        assertEquals(3, grid.getAdapter().getCount());
        ((SearchView) page.findViewById(R.id.productSearch)).setQuery("mee", true);
        // Submitting the query mee leaves one product, MGR.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("MGR", ((Map<?, ?>) grid.getAdapter().getItem(0)).get("code"));
    }

    @Test
    public void aQuantityKeepsToItsProductsDecimals() throws Exception {
        openOrder();
        tapProduct("KUEH");
        AlertDialog quantity = dialog();
        quantity.findViewById(R.id.button_confirm).performClick();
        // Confirming with the quantity field empty is refused.
        assertEquals("Quantity not specify", ShadowToast.getTextOfLatestToast());
        ((EditText) quantity.findViewById(R.id.product_quantity)).setText("1.255");
        quantity.findViewById(R.id.button_confirm).performClick();
        // KUEH allows 2 decimals (pdt_decimal_quantity), so 1.255 with three is refused, and
        // nothing reaches the cart.
        assertEquals("Quantity cannot more than 2 decimal number", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("pkopitiam_order_db", "t_cart"));

        ((EditText) quantity.findViewById(R.id.product_quantity)).setText(".25");
        quantity.findViewById(R.id.button_confirm).performClick();
        // A leading point is accepted: .25 is stored as 0.25.
        assertCart(0.25, "crt_quantity", "KUEH");
    }

    @Test
    public void withTaxOnTheHeaderTheOrderTotalIsTaxedAndRounded() throws Exception {
        openOrder();
        // With HEADER, the lines carry no tax: NL01 shows 0 tax and its bare 5.50, and the tax is
        // applied to the order total instead.
        db("pkopitiam_order_db").execSQL("update t_setting set set_gst_computation = 'HEADER'");
        order = (f_order) show(main, ORDER);
        pickTable("A2");
        addProduct("NL01", null);
        addProduct("KOPI", null);
        assertCart(0.0, "crt_gst_amount", "NL01");
        assertCart(5.5, "crt_total_amount", "NL01");
        send(R.id.button_send);

        // (5.50 + 1.60) + 6 % = 7.526, rounded to 7.55
        f_plan plan = (f_plan) show(main, TABLE_PLAN);
        // finished waits for the plan's table status load before a table is tapped.
        finished("the table status", plan.myDownload_Table_Status);
        tapTable(plan.getView().findViewById(R.id.frameLayoutParent), "A2");
        final TextView total = (TextView) plan.getView().findViewById(R.id.textView_total_amount);
        // The total arrives from a background load, so it is polled. It is rounded to the nearest
        // 0.05: 7.526 is 0.024 from 7.55 and 0.026 from 7.50.
        waitFor("the order info", () -> "7.55".equals(total.getText().toString()));
    }

    @Test
    public void theSendErrorPaths() throws Exception {
        openOrder();
        order.getView().findViewById(R.id.fab_send).performClick();
        // Sending with no table picked is refused first, before anything else is checked.
        assertEquals("Table not Selected", ShadowToast.getTextOfLatestToast());
        // The dialog now open is a table plan, and A3 is tapped in it.
        tapTable(dialog().findViewById(R.id.frameLayoutParent), "A3");
        order.getView().findViewById(R.id.btn_send).performClick();
        // Once a table is picked, an empty cart is the next refusal.
        assertEquals("Nothing to Send", ShadowToast.getTextOfLatestToast());

        // no POS server: the send buttons are gone
        addProduct("KOPI", null);
        pos.stop();
        order.getView().findViewById(R.id.fab_send).performClick();
        // With the POS stopped, the send dialog reports the missing server and hides its send
        // button; close dismisses it.
        assertEquals("Cannot find PKopitiam Server. Please try again later.", ((TextView) dialog().findViewById(R.id.textView_prompt_text)).getText().toString());
        assertEquals(View.GONE, dialog().findViewById(R.id.button_send).getVisibility());
        dialog().findViewById(R.id.button_close).performClick();

        // a product the POS no longer knows: its refusal is shown and the cart stays
        startPos();
        // Renaming the local code gives the newly added line the code KOPI-OLD, which the POS does
        // not know. The refusal names it, and the line kept from the earlier failed send stays
        // too, hence 2.
        db("pkopitiam_order_db").execSQL("update t_product set pdt_code = 'KOPI-OLD' where pdt_code = 'KOPI'");
        addProduct("KOPI", null);
        send(R.id.button_send);
        AlertDialog refused = dialog();
        assertEquals("Fail to Send", shadowOf(refused).getTitle().toString());
        String message = ((TextView) refused.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("KOPI-OLD"));
        assertEquals(2, count("pkopitiam_order_db", "t_cart"));
    }

    @Test
    public void aPosThatGivesNoAnswer() throws Exception {
        openOrder();
        pos.stop();
        // the table status: the POS hangs up
        startSilentPos(8866, true);
        order.getView().findViewById(R.id.btn_select_table).performClick();
        // finished waits for the table status load before the failure toast is read. The table
        // dialog stays usable, and A1 is picked from it.
        finished("the table status", order.myDownload_Table_Status);
        assertEquals("Fail to Refresh Table Status", ShadowToast.getTextOfLatestToast());
        tapTable(dialog().findViewById(R.id.frameLayoutParent), "A1");

        // the order: the POS takes it and does not answer in time
        startSilentPos(6688, false);
        addProduct("KOPI", null);
        send(R.id.button_send);
        AlertDialog failed = dialog();
        assertEquals("Fail to Send", shadowOf(failed).getTitle().toString());
        String message = ((TextView) failed.findViewById(android.R.id.message)).getText().toString();
        // The POS accepts the connection but does not answer, so the send times out and the cart
        // line is kept.
        assertTrue(message, message.startsWith("Taking too long to connect."));
        assertEquals(1, count("pkopitiam_order_db", "t_cart"));
    }

    // the order screen rebuilt as the system does it: its view again (detached and attached), then the whole
    // activity recreated, which brings the category pages back through their empty constructor
    @Test
    public void theOrderScreenIsRebuiltWithItsTabsAndProducts() throws Exception {
        openOrder();

        // Detaching and attaching with commitNow destroys and rebuilds the fragment's view at
        // once. idle then lets posted work fill the tabs, one per downloaded category.
        order.getFragmentManager().beginTransaction().detach(order).commitNow();
        order.getFragmentManager().beginTransaction().attach(order).commitNow();
        idle();
        assertEquals(3, ((TabLayout) order.getView().findViewById(R.id.category_tabs)).getTabCount());

        // recreate yields a new MainActivity. order is pointed at the restored fragment, and
        // adding a product checks that the restored category pages still work.
        main = (MainActivity) screen.recreate().get();
        order = (f_order) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        addProduct("KOPI", null);
        assertCart(1.6, "crt_total_amount", "KOPI");
    }
}
