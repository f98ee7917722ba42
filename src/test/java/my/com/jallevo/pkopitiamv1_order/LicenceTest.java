/*
 * Checks the licence screens with a licence server started by startLicence. Each test stores a
 * client key, starts that server and restarts the app; the start then ends on the auth screen with
 * the stored key cleared. From there, activating a typed key stores it and opens MainActivity.
 * Asking for a trial opens form_register_trial: its submit shows the server's refusal in a toast
 * and keeps the form, or shows a connectivity message when there is no active network.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J1 with the licence stand-in (which always refuses), J2 activating a key, J3 asking for a trial
@RunWith(RobolectricTestRunner.class)
public class LicenceTest extends AppTest {

    /**
     * Writes OLD-KEY only after a first start, then starts the licence server, so the second start
     * has a key to check. The activity it returns is the auth screen that the tests carry on from.
     */
    Activity blockedStart() throws Exception {
        startApp();
        db("pkopitiam_order_db").execSQL("update t_setting set set_client_key = 'OLD-KEY'");
        startLicence();
        return startApp();
    }

    @Test
    public void aBlockedDeviceEndsOnAuthOnly() throws Exception {
        startApp();
        db("pkopitiam_order_db").execSQL("update t_setting set set_client_key = 'OLD-KEY'");
        startLicence();
        // SplashScreen is built directly so the test controls time: idling the main looper for
        // five seconds lets the splash's posted work run through to its next screen.
        Activity splash = org.robolectric.Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Exactly one activity is started. Once auth is taken, the second getNextStartedActivity
        // is null, so nothing else such as MainActivity followed.
        assertEquals(auth.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The refused key is wiped to an empty string, not kept.
        assertEquals("", setting("set_client_key"));
    }

    @Test
    public void aTypedKeyIsStoredAndOpensTheMainScreen() throws Exception {
        Activity auth = blockedStart();
        ((EditText) auth.findViewById(R.id.txt_license_key)).setText("KEY-4711");
        auth.findViewById(R.id.btn_activate).performClick();

        // follow returns the activity that auth started. The typed key is saved both as the client
        // key and as the special password.
        assertEquals(MainActivity.class, follow(auth).getClass());
        assertEquals("KEY-4711", setting("set_client_key"));
        assertEquals("KEY-4711", setting("set_special_password"));
    }

    @Test
    public void theTrialIsRefusedWithTheServersMessageAndTheFormStays() throws Exception {
        Activity auth = blockedStart();
        auth.findViewById(R.id.btn_trial).performClick();
        Activity form = follow(auth);
        assertEquals(form_register_trial.class, form.getClass());
        ((EditText) form.findViewById(R.id.trial_company_name)).setText("Kedai Ah Seng");
        ((EditText) form.findViewById(R.id.trial_company_address)).setText("12 Jalan Besar");
        ((EditText) form.findViewById(R.id.trial_contact_no)).setText("012-3456789");
        ((EditText) form.findViewById(R.id.trial_email)).setText("ahseng@example.com");
        // Submits the trial form with all four fields filled.
        form.findViewById(R.id.btn_register).performClick();

        String message = ShadowToast.getTextOfLatestToast();
        // The toast carries the refusal text and repeats each value the user typed; the loop below
        // checks them one by one.
        assertTrue(message, message.startsWith("The trial cannot be activated here"));
        for (String field : new String[] {"Kedai Ah Seng", "12 Jalan Besar", "012-3456789", "ahseng@example.com"}) {
            assertTrue(message, message.contains(field));
        }
        // The form neither finishes nor starts another activity, and no key is stored, so the user
        // can correct the form and resend.
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals("", setting("set_client_key"));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network removed, the same button yields the connectivity toast instead
        // of the server's refusal.
        shadowOf(cm).setActiveNetworkInfo(null);
        form.findViewById(R.id.btn_register).performClick();
        assertEquals("Please check your Internet connection.", ShadowToast.getTextOfLatestToast());
    }
}
