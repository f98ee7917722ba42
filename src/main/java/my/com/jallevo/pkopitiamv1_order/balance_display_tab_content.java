/*
 * Shows the stock balances of inventory-tracked products from the local SQLite database as a list,
 * filtered by category code and by a search word. display_product builds the query, reads the rows
 * into maps and rebinds a SimpleAdapter; it runs when the view is created, on resume, when the
 * search view closes or submits, and after a pull-to-refresh. A pull-to-refresh first runs
 * download_product_balance for "ALL" products, which rewrites pdt_balance in the same database,
 * and its callback then redraws the list. The database handle opened in onCreateView is shared by
 * all these paths and closed when the view or fragment is destroyed.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class balance_display_tab_content extends Fragment {

    /**
     * Category code used to filter the list; the value "ALL" turns the category filter off in
     * display_product.
     */
    String selected_category="";

    SQLiteDatabase posDB;

    ListView productList;
    SwipeRefreshLayout ProductSwipeRefreshLayout;
    Toast toast;
    Context this_context;
    download_product_balance myDownload_Product_Balance;

    public balance_display_tab_content(){}
    /**
     * Stores the category in the argument Bundle as well as in the field, so onCreateView can
     * restore it when the fragment is rebuilt through the empty constructor.
     */
    public balance_display_tab_content(Context context, String cat_code){
        this.selected_category = cat_code;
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

        View view = inflater.inflate(R.layout.tab_balance_display, null);
        // Arguments take precedence over the field, so a recreated fragment still shows the
        // category it was built for.
        if (getArguments() != null) selected_category = getArguments().getString("selected_category");
        // The handle stays open for the view's lifetime and every display_product call reads
        // through it, so it must be opened before the first display_product call below.
        posDB =  getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " ,null);
        if (cursor_setting != null) {
            cursor_setting.moveToFirst();
        }

        cursor_setting.close();

        productList = (ListView) view.findViewById(R.id.productList);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        };
        productList.setOnItemClickListener(itemClickListener);
        display_product(selected_category,"");

        ProductSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.product_swipe_refresh_layout);

        ProductSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Re-downloads balances for every product by passing "ALL" as the code;
                        // processFinish is called on success and on failure, so the list is
                        // refreshed either way.
                        new download_product_balance(getContext(),"ALL", new download_product_balance.AsynResponse(){
                            @Override
                            public void processFinish(Boolean output){
                            refresh_product();

                            }
                        }).execute();

                    }
                }
        );

        SearchView searchView = (SearchView) view.findViewById(R.id.productSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // show the full list of the current category again
                display_product(selected_category,"");

                return false;
            }
        });


        // The search runs only on submit; typing alone does not filter the list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String search_word) {
                display_product(selected_category,search_word);
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // onDestroyView closes the handle, and onCreateView opens it again if the view is rebuilt.
        if(posDB.isOpen())
            posDB.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onDestroyView normally runs first and has already closed the database, so the isOpen
        // check makes this a no-op then.
        if(posDB.isOpen())
            posDB.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on resume so balances changed while the fragment was hidden are shown; the
        // search word is reset to empty.
        display_product(selected_category,"");
    }

    /**
     * Builds the SELECT with ? placeholders and a matching argument list, so category and search
     * text are bound values rather than SQL text. For category "DRK" and search word "tea" both
     * extra clauses are added and the arguments are ["DRK", "%tea%", "%tea%", "%tea%"], in
     * placeholder order. An empty search word gives the pattern "%%", which matches any non-null
     * name, code or barcode, so the whole category is listed.
     */
    public void display_product(String category, String search_word ) {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        String query =  " SELECT * FROM t_product    where pdt_inventory_tracking ='YES'  ";
        ArrayList<String> query_args = new ArrayList<String>();

        if (!category.equals("ALL")){
            query = query +  " and  pdt_category_code =  ?  " ;
            query_args.add(category);
        }

        if (search_word != null){
            query = query + " and  (   pdt_name like ?  or pdt_code like ?    or pdt_barcode like ?    )  " ;
            String search_pattern = "%" + search_word + "%";
            query_args.add(search_pattern);
            query_args.add(search_pattern);
            query_args.add(search_pattern);
        }

        Cursor c = posDB.rawQuery( query, query_args.toArray(new String[0]));

        if (c != null && c.getCount() > 0 ) {

            // Column indexes are looked up once per query and reused for every row.
            int Column1 = c.getColumnIndex("pdt_code");
            int Column2 = c.getColumnIndex("pdt_name");
            int Column3 = c.getColumnIndex("pdt_balance");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column5 = c.getColumnIndex("pdt_barcode");
            int Column6 = c.getColumnIndex("pdt_id");

            // Check if our result was valid.

            c.moveToFirst();
            if (c != null ) {
                // Loop through all Results
                do {

                    String pdt_code = c.getString(Column1);
                    String pdt_name = c.getString(Column2);
                    Log.d("BalanceDisplay","Pdt Code:" + pdt_code);
                    // The balance is read as a float and turned into text, so a stored 5 shows as
                    // "5.0".
                    String pdt_balance = String.valueOf(c.getFloat(Column3));
                    String pdt_uom = c.getString(Column4);
                    String pdt_barcode = c.getString(Column5);
                    String pdt_id = c.getString(Column6);

                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("balance", pdt_balance);
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);

                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();

        SimpleAdapter productListAdapter;
        // The from-keys and to-view ids are paired by position, so "id" fills list_pdt_id, "code"
        // fills list_pdt_code, and so on. Each call builds a new adapter that replaces the
        // previous list.
        productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_product_balance,
                new String[]{"id","code","name","balance","uom","barcode"},
                new int[]{R.id.list_pdt_id,R.id.list_pdt_code,R.id.list_pdt_name,R.id.list_pdt_balance,R.id.list_pdt_uom,R.id.list_pdt_barcode});

        productList.setAdapter(productListAdapter);


    }
    /**
     * Acts only while the pull-to-refresh spinner is showing, then hides it; if the spinner is
     * already off, the call does nothing.
     */
    private void refresh_product() {

        if (ProductSwipeRefreshLayout.isRefreshing()) {
            display_product(selected_category,"");
            ProductSwipeRefreshLayout.setRefreshing(false);
        }
    }

}
