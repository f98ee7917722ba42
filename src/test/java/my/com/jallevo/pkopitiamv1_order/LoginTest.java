/*
 * Checks the login screen against a user inserted straight into t_user. openLogin seeds the user
 * ali with password 1234 and restarts the app, expecting the login screen; logIn fills both fields
 * and taps the button. A correct login copies the user's name, group and order-app rights into
 * t_user_active and opens MainActivity. A wrong or empty entry leaves both the screen and that
 * table as they were.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    Activity openLogin() {
        startApp();
        // Each call inserts another ali row. The second openLogin in the first test therefore
        // leaves two matching rows, and the login must still produce only one active user.
        db("pkopitiam_order_db").execSQL("insert into t_user (usr_full_name, usr_name, usr_password, usr_group, usr_orderapp_order, usr_orderapp_inventory) " +
                "values ('Ali bin Ahmad', 'ali', '1234', 'ADMIN', 'YES', 'NO')");
        Activity screen = startApp();
        assertEquals(login.class, screen.getClass());
        return screen;
    }

    void logIn(Activity screen, String name, String password) {
        ((EditText) screen.findViewById(R.id.txt_user_name)).setText(name);
        ((EditText) screen.findViewById(R.id.txt_password)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void theRightPasswordMakesTheUserActiveAndOpensTheMainScreen() {
        Activity screen = openLogin();
        logIn(screen, "ali", "1234");

        assertEquals(MainActivity.class, follow(screen).getClass());
        // t_user_active holds the logged-in user's t_user columns under an aur_ prefix, and
        // exactly one row is expected.
        Cursor c = db("pkopitiam_order_db").rawQuery("select * from t_user_active", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("ali", c.getString(c.getColumnIndex("aur_name")));
        assertEquals("Ali bin Ahmad", c.getString(c.getColumnIndex("aur_full_name")));
        assertEquals("ADMIN", c.getString(c.getColumnIndex("aur_group")));
        assertEquals("YES", c.getString(c.getColumnIndex("aur_orderapp_order")));
        assertEquals("NO", c.getString(c.getColumnIndex("aur_orderapp_inventory")));

        // a second login replaces the active user instead of adding one
        logIn(openLogin(), "ali", "1234");
        // This holds even though t_user now has two ali rows.
        assertEquals(1, count("pkopitiam_order_db", "t_user_active"));
    }

    @Test
    public void aWrongOrEmptyEntryStaysOnLogin() {
        Activity screen = openLogin();
        logIn(screen, "ali", "9999");
        // The wrong password's toast is checked before the empty entry, whose own message is not
        // checked.
        assertEquals("Invalid User Name or Password", ShadowToast.getTextOfLatestToast());
        logIn(screen, "", "");

        // After both attempts the screen is still open, nothing was started and no user is active.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, count("pkopitiam_order_db", "t_user_active"));
    }
}
