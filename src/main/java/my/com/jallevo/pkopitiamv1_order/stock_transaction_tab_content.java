/*
 * Lists the inventory-tracked products of one category so the user can pick one and open its stock
 * history. onCreateView opens the main database, wires up the list, the search box and
 * pull-to-refresh, and draws the list. display_product is the single loader; it runs again on
 * resume, refresh, search submit and search close, and each run rebuilds the adapter from a fresh
 * query. Tapping a row reads the product id from that row's view and starts
 * stock_transaction_detail with it. The category code is kept in the fragment arguments so it
 * survives recreation by the framework.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class stock_transaction_tab_content extends Fragment {

    ListView productList;
    SwipeRefreshLayout ProductSwipeRefreshLayout;

    SQLiteDatabase posDB;
    Toast toast;

    /**
     * Category code filter; the value "ALL" turns the category filter off.
     */
    String selected_category = "";
    Context this_context;

    //constructor
    public stock_transaction_tab_content() {
    }

    /**
     * Stores the category both in the field and in the arguments bundle. When the framework
     * recreates the fragment it uses the empty constructor, and onCreateView then restores the
     * code from the arguments.
     */
    public stock_transaction_tab_content(Context context, String cat_code) {
        selected_category = cat_code;
        this_context = context;
        Bundle args = new Bundle();
        args.putString("selected_category", cat_code);
        setArguments(args);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_stock_transaction, null);
        // Reading the arguments here covers both construction paths, so selected_category is set
        // before the first load.
        if (getArguments() != null) selected_category = getArguments().getString("selected_category");

        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);

        Cursor cursor = posDB.rawQuery("select * from t_setting " , null);
        if (cursor != null  ) {
            cursor.moveToFirst();
        }
        cursor.close();

        productList = (ListView) view.findViewById(R.id.productList);

        //set onItemClickListener list_product_detail
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The product id comes from the row's list_pdt_id view, which the adapter fills
                // from the "id" key; that mapping must stay in place for a tap to open the right
                // product.
                final TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                String pdt_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), stock_transaction_detail.class);
                act_open_entry.putExtra("ProductID",pdt_id_selected.toString());
                startActivity(act_open_entry);


            }
        };

        productList.setOnItemClickListener(itemClickListener);


        //display products
        display_product(selected_category,"");






        //swipe pull to refresh
        ProductSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.product_swipe_refresh_layout);
        ProductSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_product();
            }
        });

        //search on close listener
        SearchView searchView = (SearchView) view.findViewById(R.id.productSearch);

        //if cancel search, show whole list
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            // Closing the search reloads the full category list; returning false lets the
            // SearchView carry out its default close behaviour.
            @Override
            public boolean onClose() {
                display_product(selected_category,"");
                return false;
            }
        });

        //on search query text changes
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Filtering happens only on submit; typing alone changes nothing, because
            // onQueryTextChange returns false without reloading.
            @Override
            public boolean onQueryTextSubmit(String query) {
                //filter product lists
                display_product(selected_category,query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both onDestroyView and onDestroy can run; the isOpen check keeps the later call from
        // closing a handle that is already closed.
        if (posDB.isOpen())
        {
            posDB.close();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen())
        {
            posDB.close();
        }
    }

    @Override
    public void onResume() {
        // Reloading with an empty search word means that coming back from the detail screen shows
        // the whole category again and drops any earlier search.
        super.onResume();

        //display products
        display_product(selected_category,"");

    }


    /**
     * Builds the SQL clause by clause with ? placeholders and a parallel argument list, so the
     * clauses must be appended in the same order their arguments are added.
     */
    public  void display_product(String category,String search_word)
    {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        String pdt_code = "";
        String pdt_name = "";
        String pdt_balance = "";
        String pdt_uom = "";
        String pdt_barcode = "";
        String pdt_id = "";




        //filter product list
        ArrayList<String> query_args = new ArrayList<String>();
        String query = " SELECT * FROM t_product   " +
                " where pdt_inventory_tracking ='YES'  " ;

        //filter category
        if (!category.equals("ALL"))
        {
            query += " and  pdt_category_code =  ?  ";
            query_args.add(category);
        }

        //filter search word
        if (search_word !=null)
        {
            // The three placeholders each need the same pattern: "tea" becomes "%tea%" and matches
            // anywhere in the text, while an empty word gives "%%", which matches any non-null
            // name, code or barcode.
            query += " and  (" +
                    "   pdt_name like ? " +
                    " or pdt_code like ? " +
                    "   " +
                    " or pdt_barcode like ? " +
                    "   " +
                    ")  ";
            query_args.add("%" + search_word + "%");
            query_args.add("%" + search_word + "%");
            query_args.add("%" + search_word + "%");
        }

        Cursor c =  posDB.rawQuery(query, query_args.toArray(new String[0]));

        if (c != null && c.getCount() > 0) {
            //cursor
            final int Column1 = c.getColumnIndex("pdt_code");
            final int Column2 = c.getColumnIndex("pdt_name");
            final int Column3 = c.getColumnIndex("pdt_balance");
            final int Column4 = c.getColumnIndex("pdt_uom");
            final int Column5 = c.getColumnIndex("pdt_barcode");
            final int Column6 = c.getColumnIndex("pdt_id");

            if (c.moveToFirst())
            {
                do {
                    pdt_code = c.getString(Column1);
                    pdt_name = c.getString(Column2);
                    // Balance is read as a float and turned into text, so a stored 5 shows as
                    // "5.0".
                    pdt_balance = String.valueOf(c.getFloat(Column3));
                    pdt_uom =  c.getString(Column4);
                    pdt_barcode = c.getString(Column5);
                    pdt_id = c.getString(Column6);


                    map = new HashMap<String, String>();

                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("balance", pdt_balance);
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);

                    mylist.add(map);
                }while (c.moveToNext());

            }
        }

        c.close();

        // The "id" key feeds list_pdt_id, the view that the click handler reads.
        SimpleAdapter productListAdapter = new SimpleAdapter(
                this.getActivity(),
                mylist,
                R.layout.row_product_stock_transaction,
                new String[] {"id", "code", "name","balance","uom","barcode" },
                new int[] {
                        R.id.list_pdt_id,
                        R.id.list_pdt_code,
                        R.id.list_pdt_name,
                        R.id.list_pdt_balance,
                        R.id.list_pdt_uom,
                        R.id.list_pdt_barcode
                }
        );

        productList.setAdapter(productListAdapter);

    }




    //pull down to refresh -- swipe refresh
    private void refresh_product()
    {

        // Reloads only while the refresh spinner is showing, then hides the spinner so the pull
        // gesture completes.
        if (ProductSwipeRefreshLayout.isRefreshing())
        {
            display_product(selected_category,"");
            ProductSwipeRefreshLayout.setRefreshing(false);
        }

    }




}
