/*
 * Shows a tab strip with one leading "All" tab followed by one tab per category read from
 * t_category in cat_sorting order. onCreateView opens both databases, builds mytablist from the
 * category rows and sets int_items to the tab count. It then hooks the ViewPager to MyAdapter,
 * which looks up each page's code and title in mytablist by position. Each page is a
 * stock_transaction_tab_content built with that tab's code, and both databases are closed again in
 * onDestroyView.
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class f_stock_transaction  extends Fragment {

    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Static, so every instance shares it; it must be set to the size of mytablist before the
     * adapter is attached, because getCount returns it.
     */
    public static int int_items = 0;
    MyAdapter viewPagerAdapter;

    SQLiteDatabase tranDB;
    SQLiteDatabase posDB;
    /**
     * Each entry holds a "code" and a "name", and its list index equals the tab position used by
     * MyAdapter.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();


    String device_type = "";
    String email_to = "";



    /**
     * The context argument is not used; a new fragment with no arguments is returned.
     */
    public static Fragment newInstance(Context context) {
        f_stock_transaction f = new f_stock_transaction();
        return f;
    }
    //Override method of this class
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Declare sqlite db
        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        // Both databases are reopened on every view creation and closed in onDestroyView, so they
        // stay valid only while the view exists.
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_order_transaction_db", Context.MODE_PRIVATE, null);

        //Set view follow fragment file
        View view = inflater.inflate(R.layout.f_stock_transaction, null);


        //get setting data from sqlite db
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        if (c_setting != null) {
            c_setting.moveToFirst();//read only first data
        }
        c_setting.close();


        //declare sqlite query
        Cursor c = posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  ", null);

        //Produce category tab
        mytablist = new ArrayList<HashMap<String, String>>();
        map = new HashMap<String, String>();
        // The "ALL" entry is added first, so it is always tab 0 and the real categories start at
        // position 1.
        map.put("code", "ALL");
        map.put("name", "All");
        mytablist.add(map);

        if (c != null  &&  c.getCount()>0) {



            c.moveToFirst();
            if (c != null) {
                // Loopthrough records
                do {
                    // A new map is needed for each row; reusing one map would make every list
                    // entry the same object holding the last row's values.
                    map = new HashMap<String, String>();
                    map.put("code", c.getString(c.getColumnIndex("cat_code")) );
                    map.put("name", c.getString(c.getColumnIndex("cat_name")) );
                    mytablist.add(map);

                } while (c.moveToNext());//read data one by one and continue loop till the end
            }
        }
        c.close();

        // Initiate tab UI
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // Set number of tab
        int_items = mytablist.size();

        // Initiate tab process
        viewPagerAdapter = new MyAdapter(getChildFragmentManager());

        // Assiging the Sort View Pager Adapter
        viewPager.setAdapter(viewPagerAdapter);

        // Set how many pages are kept loaded on each side
        viewPager.setOffscreenPageLimit(2);


        // The call is posted so that setupWithViewPager runs on the UI thread after the current
        // pass. It then creates the tabs from the adapter's page titles.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        return view;
    }


    //Override method of this class
    @Override
    public void onResume() {
        super.onResume();
    }

    //Override method of this class
    @Override
    public void onPause() {
        super.onPause();
    }

    //Override method of this class
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each database is closed only if it is still open.
        if(posDB.isOpen()){posDB.close();}
        if(tranDB.isOpen()){tranDB.close();}

    }


    //Declare tab content display process
    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {

            HashMap<String, String> tmpData = mytablist.get(position);
            // The tab's category code, such as "ALL" for tab 0, is passed so that the page can
            // choose which data to show.
            return new stock_transaction_tab_content(getContext(), tmpData.get("code"));
        }
        @Override
        public int getCount() {
            return int_items;
        }
        public String getPageCode(int position) {
            // Returns the same "code" that getItem hands to the page at this position.
            return mytablist.get(position).get("code") ;
        }
        @Override
        public String getPageTitle(int position) {
            return mytablist.get(position).get("name") ;
        }
    }


    /**
     * Formats to at most two decimals and parses back, so 3.14159 gives "3.14" and then 3.14, and
     * 2.5 stays 2.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }






}
