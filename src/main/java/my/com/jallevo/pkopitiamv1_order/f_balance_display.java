/*
 * Fragment that shows a tabbed ViewPager with an "All" tab followed by one tab per t_category row
 * in cat_sorting order. Each page is a balance_display_tab_content built with that tab's category
 * code. onCreateView opens both databases, rebuilds mytablist from the categories and sets the
 * static int_items to its size for the adapter's getCount. It then installs the adapter on the
 * child fragment manager and posts the tab hookup. The adapter reads mytablist by position for
 * page fragments, codes and titles, and open database handles are closed in onDestroyView.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class f_balance_display extends Fragment {
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Static, so one count is shared by every instance of this class and is overwritten on each
     * onCreateView.
     */
    public static int int_items = 0;
    MyAdapter viewPagerAdapter;
    int total_product_show = 0;
    ArrayList<HashMap<String,String>> mytablist = new ArrayList<>();
    HashMap<String,String> map = new HashMap<>();
    String print_page_category = "";
    String device_type = "";
    String email_to ="";
    public static Fragment newInstance(Context context) {
        f_balance_display f = new f_balance_display();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_order_transaction_db", Context.MODE_PRIVATE, null);
        View view = inflater.inflate(R.layout.f_balance_display, null);

//        get  t_setting START
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        if(c_setting != null) {
            c_setting.moveToFirst();
        }
        c_setting.close();
        //get t_setting END
//        get t_category START
        Cursor c = posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  ", null);
        // Rebuilt on each view creation so tabs are not duplicated. The "ALL" entry is added
        // first, so position 0 is the All tab and categories start at position 1.
        mytablist = new ArrayList<>();
        map = new HashMap<>();
        map.put("code", "ALL");
        map.put("name", "All");
        mytablist.add(map);
        // An empty t_category leaves only the All tab.
        if ( (c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
            if (c != null) {
                // Reads every row from the first, each into a new map so list entries do not share
                // state.
                do {
                    //add List of Tab
                    map = new HashMap<>();
                    map.put("code", c.getString(c.getColumnIndex("cat_code")));
                    map.put("name", c.getString(c.getColumnIndex("cat_name")));
                    mytablist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();
        //get t_category END
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        //Set number of tabs
        int_items =  mytablist.size() ;

        /**
         *Set an Apater for the View Pager
         */
        viewPagerAdapter = new MyAdapter (getChildFragmentManager());
        // With three categories int_items is 4, giving pages All followed by the categories in
        // sort order. The child fragment manager nests these pages inside this fragment.
        viewPager.setAdapter(viewPagerAdapter);

        //update viewpage --info
        viewPager.setOffscreenPageLimit(2);

        // attach the tabs to the pager once the layout has been posted
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // setupWithViewPager builds the tabs from the adapter's getPageTitle, so mytablist
                // and int_items must already be set.
                tabLayout.setupWithViewPager(viewPager);

            }
        });
        ImageButton btn_sync = (ImageButton)view.findViewById(R.id.btn_sync);
        btn_sync.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                          }
                                      }
        );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each handle is closed only if it is still open.
        if(posDB.isOpen())
            posDB.close();
        if(tranDB.isOpen())
            tranDB.close();
    }

    /**
     * Rounds to at most two decimals by formatting with #.## and parsing back, so 7.129 becomes
     * 7.13.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }
    /**
     * Pager adapter that maps each position straight to the same index in the outer mytablist.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter (FragmentManager fm) {
            super(fm);
        }

        /**
         * Return fragment with respect to Position .
         */

        @Override
        public Fragment getItem(int position)
        {
            // FragmentPagerAdapter calls this only when no fragment for the position exists yet in
            // the child manager; position 0 passes the code "ALL".
            HashMap<String,String> tmpData = mytablist.get(position);
            Fragment balance_display_tab_content_fragment = new balance_display_tab_content(getContext(), tmpData.get("code"));
            return balance_display_tab_content_fragment;
        }

        /**
         * This method returns the number of Tabs .
         *
         */

        @Override
        public int getCount() {

            // Reads the static count set in onCreateView.
            return int_items;

        }

        /**
         * This method returns the category code of the tab at the position.
         *
         */
        public String getPageCode(int position) {
            // Returns the tab's category code, for example "ALL" for position 0.
            return mytablist.get(position).get("code");
        }
        @Override
        public String getPageTitle(int position) {
            return mytablist.get(position).get("name");
        }
    }
}
