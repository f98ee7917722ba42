/*
 * Saves settings from the settings screen and checks them in t_setting through setting(). It then
 * checks that the order screen follows them: category tabs hidden, a category panel shown and a
 * 3-column product grid. Finally it opens the settings screen again and checks that it reads back
 * what was saved.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

// J5: the settings a user saves are in t_setting and the screens that read them follow them
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    @Test
    public void savedSettingsAreStoredAndUsed() throws Exception {
        MainActivity main = (MainActivity) startApp();
        View settings = show(main, SETTINGS).getView();
        // On a fresh install the folder path reads /storage.
        assertEquals("/storage", ((EditText) settings.findViewById(R.id.txt_folder_path)).getText().toString());
        ((EditText) settings.findViewById(R.id.txt_server_address)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.txt_grid_column_count)).setText("3");
        ((Spinner) settings.findViewById(R.id.spinner_order_category_mode)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.chk_quick_mode)).setChecked(true);
        // One click stores every field of the screen. Fields the test did not touch keep their
        // defaults, as set_use_big_product_code shows with "NO".
        settings.findViewById(R.id.btn_save_setting).performClick();

        assertEquals("127.0.0.1", setting("set_server_address"));
        // Spinner position 1 is stored as the text "GRID", not as its index.
        assertEquals("GRID", setting("set_order_category_mode"));
        assertEquals("YES", setting("set_quick_mode"));
        assertEquals("3", setting("set_grid_column_count"));
        assertEquals("NO", setting("set_use_big_product_code"));

        // the order screen now shows the category grid instead of the category tabs
        Fragment order = show(main, ORDER);
        assertEquals(View.GONE, order.getView().findViewById(R.id.category_tabs).getVisibility());
        // The first child fragment is the first category page of the order screen.
        View page = order.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.category_panel).getVisibility());
        assertEquals(3, ((GridView) page.findViewById(R.id.gridView_product)).getNumColumns());

        // and the settings screen shows what was saved
        settings = show(main, SETTINGS).getView();
        assertEquals("127.0.0.1", ((EditText) settings.findViewById(R.id.txt_server_address)).getText().toString());
        // The spinner's items are the stored strings themselves, so the selected item compares
        // equal to "GRID".
        assertEquals("GRID", ((Spinner) settings.findViewById(R.id.spinner_order_category_mode)).getSelectedItem());
    }
}
