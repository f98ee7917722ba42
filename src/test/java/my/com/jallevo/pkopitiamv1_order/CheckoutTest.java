/*
 * Drives checkout end to end over the order database and the transaction database: a two-item cart
 * is built on the order screen, paid on the Checkout screen's payment tabs, and checked as an
 * invoice with its items, addon and payments, after which the cart tables must be empty. Further
 * tests cover refused payments, a recreated Checkout screen, and the Transactions list with its
 * search, date choice, invoice detail, PDF screen and voiding. Most tests start from openOrder, so
 * the master data comes from the test POS server, and checkoutACart gives a cart of 8.50.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// J14 checkout and payment, J15 the day's transactions, an invoice, voiding it and its PDF screen
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends AppTest {
    /**
     * POS is the order database holding carts, settings and payment modes; TRAN holds the
     * invoices.
     */
    static final String POS = "pkopitiam_order_db", TRAN = "pkopitiam_order_transaction_db";

    // on the order screen: Kopi, then Nasi Lemak with a fried egg, "less spicy" and a remark (8.49 with GST,
    // 8.50 rounded); then the Checkout entry of the drawer
    AppCompatActivity checkoutACart() throws Exception {
        // Kopi needs only the confirm tap; Nasi Lemak's dialog is opened without confirming so its
        // addon and instruction lists can be set first.
        addProduct("KOPI", null);
        tapProduct("NL01");
        AlertDialog dialog = dialog();
        // The plus button of the first row of each list is tapped once; the invoice check later
        // finds that addon stored as EGG.
        for (int list : new int[] {R.id.listView_addon, R.id.listView_instruction}) {
            ListView rows = (ListView) dialog.findViewById(list);
            rows.getAdapter().getView(0, null, rows).findViewById(R.id.button_plus).performClick();
        }
        ((EditText) dialog.findViewById(R.id.product_remark)).setText("no sambal");
        dialog.findViewById(R.id.button_confirm).performClick();
        // Picking Checkout in the drawer starts a separate activity, which follow builds and
        // resumes.
        show(main, CHECKOUT);
        AppCompatActivity checkout = (AppCompatActivity) follow(main);
        idle();
        // 1.6 for Kopi plus 6.89 for Nasi Lemak gives 8.49, shown rounded to 8.50.
        assertEquals("8.50", text(checkout, R.id.txt_total_amount_rounded));
        return checkout;
    }

    // the amount field of a payment tab
    EditText amount(AppCompatActivity checkout, String code) {
        // Every fragment of the Checkout screen is taken to be a payment tab, matched on the code
        // it read from its arguments.
        for (Fragment tab : checkout.getSupportFragmentManager().getFragments()) {
            if (((payment_tab_content) tab).payment_code.equals(code)) {
                return (EditText) tab.getView().findViewById(R.id.payment_tab_amount);
            }
        }
        throw new AssertionError("no tab " + code);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Returns column 0 of the first row; the queries below use group_concat so several rows come
     * back as one comma-joined text.
     */
    String first(String database, String sql) {
        Cursor c = db(database).rawQuery(sql, null);
        c.moveToFirst();
        return c.getString(0);
    }

    @Test
    public void aCartPaidInCashBecomesAnInvoice() throws Exception {
        openOrder();
        AppCompatActivity checkout = checkoutACart();
        EditText cash = amount(checkout, "CASH");
        // The tab saves on each text change, so setting 10 leaves one CASH row of 10.0 in
        // t_cart_payment before paying.
        cash.setText("10");
        assertEquals("CASH 10.0", first(POS, "select group_concat(ctp_code || ' ' || ctp_amount) from t_cart_payment"));
        assertEquals("10.00", text(checkout, R.id.payment_amount));
        checkout.findViewById(R.id.btn_payment).performClick();

        assertEquals("Payment Success with doc#10000", ShadowToast.getTextOfLatestToast());
        // 10.00 paid on a rounded 8.50 leaves 1.50 change, and the used number 10000 moves the
        // next order number on to 10001.
        assertEquals("1.50", text(checkout, R.id.change_amount));
        assertFalse(cash.isEnabled());
        assertEquals("10001", setting("set_next_order_no"));
        // The header keeps the unrounded 8.49 next to the rounded 8.5.
        assertEquals("10000 8.49 8.5 10.0 1.5 POSTED", first(TRAN, "select ivh_doc_no || ' ' || round(ivh_total_amount, 2) || ' ' || " +
                "ivh_total_amount_rounded || ' ' || ivh_payment_amount || ' ' || ivh_change_amount || ' ' || ivh_status from t_invoice_header"));
        assertEquals("KOPI 1.0 1.6 ,NL01 1.0 6.89 no sambal", first(TRAN, "select group_concat(ivi_product_code || ' ' || ivi_quantity || ' ' || " +
                "ivi_total_amount || ' ' || ivi_serial_no || ivi_remark) from t_invoice_item where ivi_doc_no = '10000'"));
        assertEquals("EGG 1.0 NL01", first(TRAN, "select ivd_addon_code || ' ' || ivd_total_amount || ' ' || ivi_product_code " +
                "from t_invoice_item_addon, t_invoice_item where ivd_ivi_id = ivi_id"));
        assertEquals("CASH 10.0 1.5", first(TRAN, "select group_concat(ivp_payment_code || ' ' || ivp_amount || ' ' || ivp_change) " +
                "from t_invoice_payment where ivp_doc_no = '10000'"));
        // A posted payment empties all four cart tables.
        for (String cart : new String[] {"t_cart", "t_cart_addon", "t_cart_instruction", "t_cart_payment"}) {
            assertEquals(cart, 0, count(POS, cart));
        }
    }

    // a fresh device (no master data, so no GST mode) with an empty cart: Checkout opens at zero and takes no payment
    @Test
    public void anEmptyCheckoutOpensAndTakesNoPayment() throws Exception {
        main = (MainActivity) startApp();
        show(main, CHECKOUT);
        Activity checkout = follow(main);
        assertEquals("0.00", text(checkout, R.id.txt_total_amount_rounded));
        // With nothing to pay, the payment button gives the same refusal as a short payment.
        checkout.findViewById(R.id.btn_payment).performClick();
        assertEquals("Invalid Payment Amount", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortOrChangeWithoutCashIsRefusedAndTheNextNumberIsTaken() throws Exception {
        openOrder();
        // A second payment mode added straight into the database gives Checkout a second tab,
        // after Cash.
        db(POS).execSQL("insert into t_payment_mode (pym_code, pym_name) values ('VISA', 'Visa Card')");
        AppCompatActivity checkout = checkoutACart();
        TabLayout tabs = (TabLayout) checkout.findViewById(R.id.tabs);
        assertEquals("Cash, Visa Card", tabs.getTabAt(0).getText() + ", " + tabs.getTabAt(1).getText());
        EditText cash = amount(checkout, "CASH"), visa = amount(checkout, "VISA");
        View pay = checkout.findViewById(R.id.btn_payment);
        // 8.45 in cash is short of 8.50, so it is refused.
        cash.setText("8.45");
        pay.performClick();
        assertEquals("Invalid Payment Amount", ShadowToast.getTextOfLatestToast());
        cash.setText("");
        // 20 on Visa alone would need 11.50 change, which is refused because no cash is paid;
        // neither refusal writes an invoice.
        visa.setText("20");
        pay.performClick();
        assertTrue(ShadowToast.showedToast("Change only allowed when you are using Cash mode"));
        assertEquals(0, count(TRAN, "t_invoice_header"));

        // Setting the next number by hand shows that payment takes whatever t_setting holds and
        // then adds one.
        db(POS).execSQL("update t_setting set set_next_order_no = 10041");
        // 3.50 cash plus 5 on Visa is exactly 8.50, so each payment row records zero change.
        cash.setText("3.50");
        visa.setText("5");
        assertEquals("8.50", text(checkout, R.id.payment_amount));
        pay.performClick();
        assertEquals("Payment Success with doc#10041", ShadowToast.getTextOfLatestToast());
        assertEquals("10042", setting("set_next_order_no"));
        assertEquals("CASH 3.5 0.0,VISA 5.0 0.0", first(TRAN, "select group_concat(ivp_payment_code || ' ' || ivp_amount || ' ' || ivp_change) " +
                "from t_invoice_payment where ivp_doc_no = '10041'"));
    }

    // the system recreates the screen (rotation, process restore): each tab keeps its payment code
    @Test
    public void aRecreatedCheckoutKeepsEachTabsPayment() throws Exception {
        openOrder();
        db(POS).execSQL("insert into t_payment_mode (pym_code, pym_name) values ('VISA', 'Visa Card')");
        amount(checkoutACart(), "VISA").setText("5");
        // recreate rebuilds the activity and its tab fragments as the system would; each tab must
        // get its code back from its arguments, not from the constructor that took it.
        AppCompatActivity checkout = (AppCompatActivity) screen.recreate().get();
        idle();
        assertEquals("5", amount(checkout, "VISA").getText().toString());
        amount(checkout, "CASH").setText("3.50");
        // Both tabs' amounts end up in t_cart_payment, and together they cover the 8.50.
        assertEquals("VISA 5.0,CASH 3.5", first(POS, "select group_concat(ctp_code || ' ' || ctp_amount) from t_cart_payment"));
        assertEquals("8.50", text(checkout, R.id.payment_amount));
    }

    @Test
    public void theInvoiceIsListedWithTheDaysTotalAndCanBeVoided() throws Exception {
        openOrder();
        AppCompatActivity checkout = checkoutACart();
        // Paying exactly 8.50 in cash posts the invoice with no change.
        amount(checkout, "CASH").setText("8.50");
        checkout.findViewById(R.id.btn_payment).performClick();

        View transactions = show(main, TRANSACTIONS).getView();
        ListView list = (ListView) transactions.findViewById(R.id.transactionList);
        assertEquals("8.50", text(transactions, R.id.txt_total_amount));
        assertEquals(1, list.getCount());
        SearchView search = (SearchView) transactions.findViewById(R.id.transactionSearch);
        // A query matching no document number empties the list; 10000 brings the invoice back.
        search.setQuery("99999", true);
        assertEquals(0, list.getCount());
        search.setQuery("10000", true);
        assertEquals(1, list.getCount());
        transactions.findViewById(R.id.btn_choose_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String today = text(transactions, R.id.txt_selected_date);
        // Moving to another day shows an empty list and a 0.00 total, with the chosen date in the
        // label.
        picker.updateDate(2020, 0, 31);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2020-01-31 0.00 0", text(transactions, R.id.txt_selected_date) + " " + text(transactions, R.id.txt_total_amount) + " " + list.getCount());

        // the invoice of today, from the list
        transactions = show(main, TRANSACTIONS).getView();
        list = (ListView) transactions.findViewById(R.id.transactionList);
        // Opening Transactions again starts from today's date, captured before the picker changed
        // it.
        assertEquals(today, text(transactions, R.id.txt_selected_date));
        // Tapping the list row opens the invoice detail as its own activity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity detail = follow(main);
        assertEquals("10000 POSTED 8.50", text(detail, R.id.txt_ivh_doc_no) + " " + text(detail, R.id.txt_ivh_status) + " " +
                text(detail, R.id.txt_ivh_total_rounded));
        assertEquals("(CASH) 8.50\n", text(detail, R.id.txt_ivh_payment_mode));
        ListView lines = (ListView) detail.findViewById(R.id.itemList);
        assertEquals(2, lines.getCount());
        View kopi = lines.getAdapter().getView(0, null, lines);
        assertEquals("KOPI Kopi", text(kopi, R.id.list_pdt_code) + " " + text(kopi, R.id.list_pdt_name));

        // its PDF screen draws the invoice; Robolectric has no PdfDocument to write it to a file
        detail.findViewById(R.id.btn_pdf).performClick();
        Activity pdf = follow(detail);
        // The PDF screen lays the invoice out as a table whose second row holds Nasi Lemak with
        // its remark and addon on separate lines.
        TableLayout items = (TableLayout) pdf.findViewById(R.id.item_table);
        assertEquals("Kopitiam Sri Murni 10000", text(pdf, R.id.txt_company_name) + " " + text(pdf, R.id.txt_ivh_invoice_no));
        assertEquals(4, items.getChildCount());
        TextView product = (TextView) ((ViewGroup) ((TableRow) items.getChildAt(1)).getChildAt(0)).getChildAt(0);
        assertEquals("Nasi Lemak\nRemark: no sambal\nAddon: Fried Egg x 1 PC", product.getText().toString());

        // voided: REJECTED, still listed, out of the day's total
        detail.findViewById(R.id.btn_transaction_delete).performClick();
        // Confirming the void dialog marks the invoice REJECTED, and the detail screen then starts
        // another screen showing that status, which follow picks up.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("REJECTED", text(follow(detail), R.id.txt_ivh_status));
        transactions = show(main, TRANSACTIONS).getView();
        list = (ListView) transactions.findViewById(R.id.transactionList);
        assertEquals("0.00", text(transactions, R.id.txt_total_amount));
        assertEquals("REJECTED", text(list.getAdapter().getView(0, null, list), R.id.list_inv_status));
    }
}
