/*
 * Clicks each entry of MainActivity's navigation drawer in turn and checks that it shows the
 * expected fragment in content_frame, with its view built and the title set to the entry's text.
 * The screens array gives the expected fragment for each drawer position and must be as long as
 * the drawer. A null marks the entry that starts form_checkout as a new activity instead of
 * showing a fragment.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void everyDrawerEntryShowsItsScreen() {
        MainActivity main = (MainActivity) startApp();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        Class<?>[] screens = {f_order.class, f_plan.class, null, f_transaction.class, f_stock_count.class,
                f_stock_transaction.class, f_balance_display.class, f_download.class, f_backup.class, f_setting.class, f_about.class};
        assertEquals(screens.length, drawer.getCount());

        for (int position = 0; position < screens.length; position++) {
            drawer.performItemClick(null, position, position);
            // Idling the main looper lets the fragment change queued by the click finish before
            // findFragmentById reads it.
            shadowOf(Looper.getMainLooper()).idle();
            if (screens[position] == null) {
                assertEquals(form_checkout.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
                continue;
            }
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(screens[position], shown.getClass());
            assertNotNull(shown.getView());
            assertEquals(drawer.getItemAtPosition(position), main.getTitle());
        }
    }
}
