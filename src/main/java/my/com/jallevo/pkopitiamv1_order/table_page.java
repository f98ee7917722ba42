/*
 * Shows the name of the chosen table and one tab per row of t_category, each tab holding a
 * product_tab_content built for that category code. onCreate reads the categories into mytablist,
 * sizes the pager from that list and attaches the tab strip after layout. The adapter then looks
 * up codes and titles by tab position in the same list, so the list must be filled before the
 * adapter is set.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class table_page extends AppCompatActivity {

    TextView textView_table_name;
    SQLiteDatabase posDB;

    //tabs
    public static TabLayout tabLayout_category;
    public static ViewPager viewPager_product;
    public static int int_items = 0;
    final Context context = this;

    String selected_table_name;
    /**
     * Entry i of this list backs tab i: its "code" is passed to that tab's fragment and its "name"
     * becomes the tab title.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.table_page);

        posDB = openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        textView_table_name = (TextView) findViewById(R.id.textView_table_name);


        //get passed table name
        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
            selected_table_name = extras.getString("table_name");
            textView_table_name.setText(selected_table_name);

        }

        //create tabs

        //populate category tablist
        map = new HashMap<String, String>();
        String query = "SELECT * FROM t_category  " ;
        Cursor c = posDB.rawQuery(query,null);
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst())
            {
                do {
                    map = new HashMap<String, String>();

                    map.put("code", c.getString(c.getColumnIndex("cat_code")));
                    map.put("name", c.getString(c.getColumnIndex("cat_name")));

                    mytablist.add(map);
                   }while (c.moveToNext());

            }
        }
        c.close();

        tabLayout_category = (TabLayout) findViewById(R.id.category_tabs);
        viewPager_product = (ViewPager) findViewById(R.id.product_viewpager);

        //set number of tab
        int_items = mytablist.size();
        viewPager_product.setAdapter(new MyAdapter(getSupportFragmentManager()));
        // An offscreen limit equal to the tab count keeps every category fragment alive once it
        // has been created.
        viewPager_product.setOffscreenPageLimit(int_items);

        //show tab
        tabLayout_category.post(new Runnable() {
            @Override
            public void run() {
                // Posting delays linking the tabs until after onCreate returns, when the pager and
                // its adapter are already in place.
                tabLayout_category.setupWithViewPager(viewPager_product);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        posDB.close();
    }


    //adapter for tab content
    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * Return fragment with respect to Position .
         */
        @Override
        public Fragment getItem(int position) {

            // The pager calls getItem only for a position that has no fragment yet; the new
            // fragment gets the application context and that tab's category code.
            HashMap<String, String> tmpData = mytablist.get(position);

            return new product_tab_content(getApplicationContext(),tmpData.get("code"));
        }

        @Override
        public int getCount() {
            return int_items;
        }

        /**
         * This method returns the title of the tab according to the position.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            return mytablist.get(position).get("name");
        }
    }

    public static boolean isNumeric(String str)
    {
        try
        {
            // Returns true when Double.parseDouble accepts the text, as with "12.5" or "1e3";
            // "abc" returns false.
            Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Two-decimal rounding by a format and parse round trip: 7.456 becomes 7.46.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


}
