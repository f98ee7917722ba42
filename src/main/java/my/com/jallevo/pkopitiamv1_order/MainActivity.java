/*
 * Shows a navigation drawer whose list of titles picks the screen that fills the content frame.
 * Clicking a drawer row passes its position to select_screen, which builds the matching fragment
 * and swaps it in, or opens a separate checkout activity instead. The drawer toggle drives the
 * action bar home button, so it is synced after creation and told of configuration changes.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends AppCompatActivity {

    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;

    //one entry per screen, in the order of the drawer
    String[] menu_title = {"Order", "Table Plan", "Checkout", "Transactions", "Stock Count", "Stock Transactions",
            "Stock Balance", "Download", "Backup", "Settings", "About"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menu_title));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select_screen(position);
            }
        });

        // the same app_name string serves as both the open and the close description for
        // accessibility.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // only on first launch; after recreation the fragment manager restores the shown
            // fragment itself, and selecting again would replace it.
            select_screen(0);
        }
    }

    void select_screen(int position) {
        Fragment fragment;
        switch (position) {
            case 0: fragment = f_order.newInstance(this); break;
            case 1: fragment = f_plan.newInstance(this); break;
            // checkout opens as its own activity, so the checked row, title and content frame keep
            // the previous screen.
            case 2:
                mDrawerLayout.closeDrawer(mDrawerList);
                startActivity(new Intent(this, form_checkout.class));
                return;
            case 3: fragment = f_transaction.newInstance(this); break;
            case 4: fragment = f_stock_count.newInstance(this); break;
            case 5: fragment = f_stock_transaction.newInstance(this); break;
            case 6: fragment = f_balance_display.newInstance(this); break;
            case 7: fragment = f_download.newInstance(this); break;
            case 8: fragment = f_backup.newInstance(this); break;
            case 9: fragment = f_setting.newInstance(this); break;
            // position 10 lands here and shows About.
            default: fragment = f_about.newInstance(this); break;
        }

        //always a fresh screen: the tab screens fill their lists when their view is made
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        mDrawerList.setItemChecked(position, true);
        // the title is looked up by position, so menu_title must keep the same order as the switch
        // cases, e.g. position 1 gives "Table Plan".
        setTitle(menu_title[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState is called here so the toggle icon matches the drawer's open or closed state
        // after any restored state is applied.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the toggle consumes home button presses to open or close the drawer; any other item goes
        // to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
