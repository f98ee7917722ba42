/*
 * Drives MainActivity's Download screen against a POS server that startPos runs inside the test,
 * and checks what ends up in the order database pkopitiam_order_db. The first test downloads
 * through setUpFromPos, then checks the stored settings, the row count of each master table and
 * the joins from the assignment tables to local ids, and finally logs in as a downloaded user. The
 * other two tests cause failures: no server at the address, an insert trigger that aborts on one
 * product, and a server that hangs up. Each failure's dialog message is read through
 * failedDownload, and the tests check that the stored rows are unchanged.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J6: the master data comes from the POS stand-in's data file into the device's tables
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {

    /**
     * Returns the first column of the first row as a string. The query must return at least one
     * row: the result of moveToFirst is not checked, and getString on an empty cursor throws.
     */
    String first(String sql) {
        Cursor c = db("pkopitiam_order_db").rawQuery(sql, null);
        c.moveToFirst();
        return c.getString(0);
    }

    @Test
    public void theDownloadFillsTheTablesAndItsUsersCanLogIn() throws Exception {
        startPos();
        // The POS server has to be running before setUpFromPos downloads from it, so startPos
        // comes first.
        setUpFromPos((MainActivity) startApp());

        assertEquals("Kopitiam Sri Murni", setting("set_company_name"));
        assertEquals("TABLE_SERVICE", setting("set_operation_mode"));
        assertEquals("ITEM", setting("set_service_charge_computation"));
        // These counts are the row counts of the POS data that startPos serves, so changing that
        // data changes them.
        assertEquals(2, count("pkopitiam_order_db", "t_floor"));
        assertEquals(7, count("pkopitiam_order_db", "t_table"));
        assertEquals(3, count("pkopitiam_order_db", "t_category"));
        assertEquals(3, count("pkopitiam_order_db", "t_addon"));
        assertEquals(3, count("pkopitiam_order_db", "t_instruction"));
        assertEquals(1, count("pkopitiam_order_db", "t_gst"));
        assertEquals(1, count("pkopitiam_order_db", "t_printer"));
        assertEquals(2, count("pkopitiam_order_db", "t_user"));
        assertEquals("ADD_TO_QUANTITY", first("select pdt_quick_mode_method from t_product where pdt_code = 'C100'"));
        assertEquals("2", first("select pdt_decimal_quantity from t_product where pdt_code = 'KUEH'"));
        // the assignments point at the local ids of the same download
        assertEquals("EGG,AYAM", first("select group_concat(add_code) from t_addon_assignment, t_addon, t_product " +
                "where asg_addon_id = add_id and asg_product_id = pdt_id and pdt_code = 'NL01'"));
        // group_concat joins the codes with commas in the order the join returns the rows, and the
        // expected strings rely on that order.
        assertEquals("LS,TAPAU", first("select group_concat(ins_code) from t_instruction_assignment, t_instruction, t_product " +
                "where asgi_instruction_id = ins_id and asgi_product_id = pdt_id and pdt_code = 'NL01'"));

        // After the download, startApp lands on the login screen rather than MainActivity, and the
        // downloaded user mei with password 5678 must be accepted.
        Activity login = startApp();
        assertEquals(login.class, login.getClass());
        ((EditText) login.findViewById(R.id.txt_user_name)).setText("mei");
        ((EditText) login.findViewById(R.id.txt_password)).setText("5678");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class, follow(login).getClass());
        // The active user's full name comes from the downloaded t_user row, not from anything
        // typed.
        assertEquals("Tan Mei Ling", first("select aur_full_name from t_user_active"));
    }

    // taps Download and waits for its failure dialog; returns the message
    String failedDownload(MainActivity main) throws Exception {
        // The dialog shown before the tap is kept so the wait below accepts only a newer dialog
        // titled Fail to Download. Without it, the dialog from an earlier failure in the same test
        // would match at once.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // show switches MainActivity to the Download fragment, and button_sync starts the
        // download. Its result arrives later, which is why waitFor polls for it.
        show(main, DOWNLOAD).getView().findViewById(R.id.button_sync).performClick();
        waitFor("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && "Fail to Download".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withoutAPosServerTheDownloadFails() throws Exception {
        MainActivity main = (MainActivity) startApp();
        db("pkopitiam_order_db").execSQL("update t_setting set set_server_address = '127.0.0.1'");
        String message = failedDownload(main);
        assertTrue(message, message.startsWith("Connection Problem"));
        // On a fresh database, a failed download leaves t_product empty.
        assertEquals(0, count("pkopitiam_order_db", "t_product"));
    }

    @Test
    public void aDownloadThatFailsPartWayKeepsTheDataItHad() throws Exception {
        startPos();
        MainActivity main = (MainActivity) startApp();
        setUpFromPos(main);

        // the device cannot store one product: the user is told, and none of the new data replaces the old
        db("pkopitiam_order_db").execSQL("create trigger t_no_teh before insert on t_product when new.pdt_code = 'TEH' "
                + "begin select raise(abort, 'disk I/O error'); end");
        // The trigger makes SQLite abort the insert of TEH with the given error text, and the app
        // reports this as a store failure.
        String message = failedDownload(main);
        assertTrue(message, message.startsWith("Fail to Store the Data"));
        // The 10 products and the single TEH row from the first download are still there after the
        // failed second one.
        assertEquals(10, count("pkopitiam_order_db", "t_product"));
        assertEquals(1, count("pkopitiam_order_db", "t_product where pdt_code = 'TEH'"));

        // a POS that hangs up without a reply
        pos.stop();
        // pos.stop comes first so the silent server can start. The download must then report a
        // connection problem, not a store failure.
        startSilentPos(8866, true);
        message = failedDownload(main);
        assertTrue(message, message.startsWith("Connection Problem"));
    }
}
