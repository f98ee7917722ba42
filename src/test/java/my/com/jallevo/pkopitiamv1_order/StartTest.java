/*
 * Checks the first start. With no users it opens MainActivity and leaves one t_setting row and
 * empty tables in the order, transaction and archive databases. With a user already present, the
 * start opens login instead.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void freshInstallCreatesTheDatabasesAndOpensTheMainScreen() {
        Activity next = startApp();

        assertEquals(MainActivity.class, next.getClass());
        assertEquals(1, count("pkopitiam_order_db", "t_setting"));
        assertEquals("/storage", setting("set_folder_path"));
        for (String table : new String[] {"t_user", "t_user_active", "t_product", "t_cart", "t_cart_payment", "t_payment_mode"}) {
            assertEquals(0, count("pkopitiam_order_db", table));
        }
        for (String database : new String[] {"pkopitiam_order_transaction_db", "pkopitiam_order_archive_db"}) {
            for (String table : new String[] {"t_invoice_header", "t_invoice_item", "t_invoice_item_addon", "t_invoice_payment", "t_stock_transaction"}) {
                assertEquals(0, count(database, table));
            }
        }
    }

    @Test
    public void withUsersTheStartOpensLogin() {
        // IF NOT EXISTS lets the test make t_user before the app creates its databases, so the
        // user row is in place when startApp runs.
        db("pkopitiam_order_db").execSQL("CREATE TABLE IF NOT EXISTS t_user ( usr_id INTEGER PRIMARY KEY ASC, usr_name VARCHAR )");
        db("pkopitiam_order_db").execSQL("insert into t_user (usr_name) values ('ali')");

        assertEquals(login.class, startApp().getClass());
    }
}
