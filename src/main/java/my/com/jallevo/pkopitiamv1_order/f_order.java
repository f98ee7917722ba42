/*
 * Runs an order-taking screen on top of a local SQLite store (posDB). onCreateView reads
 * t_setting, builds one product page per active category or a single ALL page, and wires the
 * buttons for table, pax, cart view and sending. The cart lives in t_cart, with child rows in
 * t_cart_addon and t_cart_instruction keyed by crt_id, while the first t_cart_table row holds the
 * chosen table and pax; display_customer_info re-reads both into the header labels whenever they
 * change. A table is chosen either from a numeric keypad in ORDER_PROCESSING mode or from a floor
 * plan drawn with floor_plan_object and DrawView in TABLE_SERVICE mode, and both paths write
 * ctb_table. Sending first probes the server with a TCP connect, then send_order_now turns the
 * totals and every cart row into JSON for a send_order_data task, and clear_cart empties the cart;
 * onCreateView must run first because it opens posDB and binds the views the other methods use.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Extends Fragment class



public class f_order extends Fragment  implements product_tab_content.call_refresh_cart,product_tab_content.call_added_product
{

    /**
     * Static, so every f_order instance shares the same tab strip and pager references;
     * onCreateView rebinds them each time the view is inflated.
     */
    public static  TabLayout  tabLayout_category;
    public static ViewPager viewPager_product;
    /**
     * Page count that MyAdapter.getCount reports. It is static and is set from mytablist.size() in
     * onCreateView, so it must stay equal to mytablist's length or the pager will ask for a
     * position that does not exist.
     */
    public static int int_items = 0;

    /**
     * Badge showing the number of cart rows; display_customer_info hides it when the count is zero
     * and shows it otherwise.
     */
    TextView txt_count;
    TextView textView_table_name;
    TextView textView_status;
    RelativeLayout myRelativeLayout  ;

    /**
     * Created afresh and executed each time the TABLE_SERVICE floor-plan picker opens, and handed
     * this fragment as a constructor argument.
     */
    download_table_status myDownload_Table_Status;
    send_order_data MySendData;
    /**
     * Holds settings, categories, floors, tables and the cart tables; every query and write in
     * this class goes through it, so it must be opened in onCreateView before any other method
     * runs.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Mirrors ctb_table from the first t_cart_table row. An empty string means no table, and both
     * send buttons check for it before anything is sent.
     */
    String selected_table_name;
    /**
     * Number of rows in t_cart, recomputed from scratch by display_customer_info; the send buttons
     * refuse to send when it is zero.
     */
    int selected_total_item;
    /**
     * "SWIPE" gives one tab per active category; any other value collapses the pager to a single
     * ALL page with the tab strip hidden.
     */
    String set_order_category_mode;
    /**
     * Built in the send methods as "yyyy-MM-dd HH:mm:ss " with a trailing space, from the date and
     * time fields declared near the end of the class.
     */
    String this_time_stamp;

    /**
     * set_gst "YES" turns on the tax branches of the send methods; set_gst_computation "HEADER"
     * makes them recompute tax on the summed pre-tax total instead of summing each line's stored
     * tax.
     */
    String set_gst;
    String set_gst_computation;
    String set_quick_mode;


    /**
     * A whole-number rate: 6 means six percent, and the send methods divide it by 100 before
     * multiplying.
     */
    float set_gst_percentage = 0;
    /**
     * Starts as TABLE_SERVICE and is replaced by the t_setting value when a settings row exists.
     * select_table reacts only to ORDER_PROCESSING and TABLE_SERVICE, so any other value makes the
     * table button do nothing.
     */
    String set_operation_mode = "";
    /**
     * Factory for the hosting code. The context argument is not used and each call returns a new,
     * unconfigured fragment.
     */
    public static Fragment newInstance(Context context)
    {

        f_order f = new f_order() ;
        return f;
    }
    /**
     * Inflates the screen, loads settings, builds the category pager and attaches every button
     * listener. The order matters: the databases open first, then the settings load, then the
     * views bind, and only after that can display_customer_info and the pager setup run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View x =  inflater.inflate(R.layout.f_order,null);

        // Both databases are app-private files that are created on first use. posDB must be open
        // before the settings query just below and before display_customer_info.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        // Default kept when t_setting is empty. In that case the string settings such as set_gst
        // and set_order_category_mode keep their initial null.
        set_operation_mode  = "TABLE_SERVICE"  ;
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ",null);
        // Only the first settings row is read; any further rows are ignored.
        if  (cursor_setting != null && cursor_setting.moveToFirst())
        {

            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage")) + 0   ;
            set_quick_mode = cursor_setting.getString(cursor_setting.getColumnIndex("set_quick_mode"));
            set_operation_mode = cursor_setting.getString(cursor_setting.getColumnIndex("set_operation_mode"));

            set_order_category_mode = cursor_setting.getString(cursor_setting.getColumnIndex("set_order_category_mode"));

            // Host that send_order probes before it offers the send buttons.
            set_server_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_address"));

        }


        myRelativeLayout = (RelativeLayout) x.findViewById(R.id.f_order_relativeLayout) ;

        textView_table_name =  (TextView) x.findViewById(R.id.textView_table_name)  ;
        textView_status =  (TextView) x.findViewById(R.id.textView_status)  ;
        // Cleared before display_customer_info runs, so if t_cart_table has no row the header
        // stays blank and the send buttons treat the table as unchosen.
        selected_table_name = "" ;
        textView_table_name.setText(selected_table_name);
        selected_total_item = 0  ;
        textView_status.setText("");

        txt_count = (TextView)  x.findViewById(R.id.txt_count);

        tabLayout_category = (TabLayout) x.findViewById(R.id.category_tabs);
        viewPager_product = (ViewPager) x.findViewById(R.id.product_viewpager);

        // Fills the table label, status text and badge from the cart tables, so it has to come
        // after txt_count, textView_table_name and textView_status are bound.
        display_customer_info();

        // The page list is cleared because this method runs again whenever the view is recreated,
        // and without the clear the categories would be appended a second time.
        map =  new HashMap<>();
        mytablist.clear();

        // SWIPE mode: one page per ACTIVE category, in order of cat_sorting. Any other mode falls
        // to the single ALL page in the else branch.
        if  (set_order_category_mode.equals("SWIPE")   )
        {

            tabLayout_category.setVisibility(TabLayout.VISIBLE);

            // cat_sorting*1 makes SQLite compare the values as numbers, so values "9" and "10"
            // sort as 9 then 10 rather than "10" first as text would.
            Cursor c = posDB.rawQuery("SELECT * FROM t_category where cat_status = 'ACTIVE' order by cat_sorting*1  ",null);
            if  (c != null && c.getCount()>0 )
            {
                c.moveToFirst();

                if  (c != null){
                    do
                    {
                        // A fresh map is made per row because mytablist stores references. Reusing
                        // one map would leave every page holding the last category's code and
                        // name.
                        map = new HashMap<>();
                        map.put("code" , c.getString(c.getColumnIndex("cat_code"))) ;
                        map.put("name" , c.getString(c.getColumnIndex("cat_name"))) ;


                        mytablist.add(map);
                    } while (c.moveToNext());
                }

            }



        }
        else
        {

            // The single pseudo-category "ALL" is passed to product_tab_content as its category
            // code, and the tab strip is hidden because there is nothing to switch between.
            map = new HashMap<>();
            map.put("code" , "ALL") ;
            map.put("name" , "ALL") ;
            mytablist.add(map);

            tabLayout_category.setVisibility(TabLayout.GONE);
        }

        // Must be set before the adapter is attached, because getCount reads int_items rather than
        // mytablist.
        int_items = mytablist.size();



        // The child fragment manager ties the product pages to this fragment's lifecycle instead
        // of the activity's.
        viewPager_product.setAdapter(new MyAdapter(getChildFragmentManager()));

        // Keeps up to two pages on each side of the current page alive, so swiping back does not
        // rebuild their product lists.
        viewPager_product.setOffscreenPageLimit(2);
        // Posting defers the tab-to-pager link to the view's message queue, so it runs after
        // onCreateView returns and the adapter is already attached.
        tabLayout_category.post(new Runnable() {
            @Override
            public void run() {
                tabLayout_category.setupWithViewPager(viewPager_product);

            }
        });


        // The table button opens whichever picker set_operation_mode selects in select_table.
        ImageButton btn_select_table = (ImageButton) x.findViewById(R.id.btn_select_table);
        btn_select_table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                select_table();
            }
        });



        ImageButton btn_select_pax = (ImageButton) x.findViewById(R.id.btn_select_pax);
        btn_select_pax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                select_pax();
            }
        });


        ImageButton btn_view_order_item = (ImageButton) x.findViewById(R.id.btn_view_order);
        btn_view_order_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                show_order_item();
            }
        });



        // Send checks run in a fixed order: no table shows a toast and opens the table picker; no
        // cart rows shows "Nothing to Send"; no active network shows a network toast; only when
        // all three pass does send_order open its dialog.
        FloatingActionButton fab_send = (FloatingActionButton) x.findViewById(R.id.fab_send);
        fab_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if  ( selected_table_name.equals(""))
                {
                    Toast toast = Toast.makeText(getActivity(), "Table not Selected", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();

                    select_table();
                }
                else
                {
                    if  (selected_total_item > 0)
                    {
                        // isNetworkConnected only asks whether any network is active. Whether the
                        // order server itself can be reached is tested separately inside
                        // send_order.
                        if  ( !isNetworkConnected()   )
                        {
                            Toast.makeText(getActivity(), "Please check your network connection.", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            send_order();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(getActivity(), "Nothing to Send", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }
                }
            }
        });




        // Second send control with the same three checks as the floating button, so either one
        // leads into send_order under the same conditions.
        ImageButton btn_send = (ImageButton) x.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if  ( selected_table_name.equals(""))
                {
                    Toast toast = Toast.makeText(getActivity(), "Table not Selected", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();

                    select_table();
                }
                else
                {
                    if  (selected_total_item > 0)
                    {
                        if  ( !isNetworkConnected()   )
                        {
                            Toast.makeText(getActivity(), "Please check your network connection.", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            send_order();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(getActivity(), "Nothing to Send", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }
                }
            }
        });



        return x;
    }

    /**
     * Callback from product_tab_content when a product is added; shows a short snackbar reading
     * "<name> added" with a Dismiss action. It does not refresh the count, which refresh_cart
     * does.
     */
    @Override
    public void inform_product_added(String product_text)
    {
        final Snackbar snackbar = Snackbar.make(myRelativeLayout,product_text + " added", Snackbar.LENGTH_SHORT); //Snackbar.LENGTH_SHORT = 1500ms , Snackbar.LENGTH_LONG = 2750ms

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.parseColor("#16A085"));
        int this_color_text = Color.parseColor("#000000");
        // snackbar_text is the text view id inside the support library's Snackbar layout; looking
        // it up is what lets the message colour be changed.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(this_color_text);

        snackbar.setActionTextColor(Color.WHITE).setAction("Dismiss", new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();

    }

    /**
     * Set by the long-press handler in show_order_item and read later by the delete confirmation's
     * OK button. It is a field because that inner listener runs after the long-press method has
     * returned.
     */
    String crt_id_selected;



    /**
     * Callback from product_tab_content after the cart changes; re-reads the cart so the item
     * count and badge match t_cart.
     */
    @Override
    public void refresh_cart()
    {
        display_customer_info();
    }



    /**
     * Reads the first t_cart_table row into selected_table_name and the header label, then counts
     * t_cart rows into selected_total_item, the status text and the badge. With no t_cart_table
     * row, the table name and label keep their previous values.
     */
    public   void display_customer_info()
    {
        Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ",null);
        if  (cursor_this_table != null && cursor_this_table.moveToFirst())
        {
            selected_table_name  = cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table"))  ;

            // An empty ctb_table shows the "-Select Table-" prompt, while selected_table_name
            // stays "" so the send buttons still block.
            if  (    selected_table_name.equals("")  )
            {
                textView_table_name.setText("-Select Table-");
            }
            else
            {
                textView_table_name.setText(selected_table_name);
            }

        }


        // Reset before counting, so the result reflects only the current rows. Each row counts
        // once whatever its quantity: two rows with quantities 3 and 1 give a total of 2.
        selected_total_item = 0 ;
        Cursor c_cart = posDB.rawQuery("select * from t_cart ; ",null);
        if  (c_cart != null && c_cart.getCount()>0 )
        {
            c_cart.moveToFirst();

            if  (c_cart != null){
                do
                {
                    selected_total_item++   ;

                } while (c_cart.moveToNext());
            }

        }


        textView_status.setText("Total " + String.valueOf(selected_total_item) + " item(s) " );

        // Zero items hides the badge entirely; any positive count shows it with the number set
        // just below.
        if  (selected_total_item > 0)
        {
            txt_count.setVisibility( View.VISIBLE);
        }
        else
        {
            txt_count.setVisibility( View.GONE);
        }
        txt_count.setText(String.valueOf(selected_total_item));

    }


    /**
     * One map per pager page, with keys "code" and "name"; the list index equals the page position
     * that MyAdapter receives.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    /**
     * Scratch map shared by onCreateView and list_order_item. Each use assigns a new HashMap
     * before filling it, so entries already added to a list are not overwritten.
     */
    HashMap<String, String> map = new HashMap<>();

    /**
     * Creates one product_tab_content per category code. getCount returns int_items while getItem
     * and getPageTitle index mytablist, so the two must agree.
     */
    public class MyAdapter extends FragmentPagerAdapter
    {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {

            HashMap<String, String> tmpData = mytablist.get(position);
            // Each page receives its category code, which is "ALL" when category mode is not
            // SWIPE.
            return new product_tab_content(getContext(), tmpData.get("code"));
        }



        @Override
        public int getCount() {

            return int_items;

        }


        /**
         * The tab label is the category name stored in the same map as the code.
         */
        @Override
        public CharSequence getPageTitle(int position)
        {
            return mytablist.get(position).get("name") ;
        }
    }

// ---------------------------------------------------------------------------------


    public void  list_order_item(final ListView CartList)
    {

        // Builds one list row per t_cart item, showing id, product, quantity with unit, a text
        // block of add-ons, instructions and remark, and the amount, then sets a new adapter on
        // the given ListView. show_order_item calls it to fill the list and again after each
        // delete.
        ArrayList<HashMap<String, String>> mylist_cart = new ArrayList<HashMap<String, String>>();

        Cursor c_cart = posDB.rawQuery("select * from t_cart ; ",null);
        if  (c_cart != null && c_cart.getCount()>0 )
        {
            c_cart.moveToFirst();

            if  (c_cart != null){
                do
                {

                    // The crt_id is bound into the row's list_pdt_id view, where the long-press
                    // handler reads it back to know which item to delete.
                    String crt_id = c_cart.getString(c_cart.getColumnIndex("crt_id"))  ;
                    String crt_name = c_cart.getString(c_cart.getColumnIndex("crt_product_name"))   ;
                    String crt_code = c_cart.getString(c_cart.getColumnIndex("crt_product_code"))   ;
                    String crt_quantity = c_cart.getString(c_cart.getColumnIndex("crt_quantity"))   ;
                    String crt_uom = c_cart.getString(c_cart.getColumnIndex("crt_uom"))   ;
                    String crt_amount = c_cart.getString(c_cart.getColumnIndex("crt_total_amount"))   ;




                    map = new HashMap<>();
                    map.put("id" , crt_id ) ;
                    map.put("code" , crt_name ) ;
                    map.put("name" , crt_code) ;
                    // Quantity and unit are joined with a space, for example quantity "2" and unit
                    // "PLT" display as "2 PLT".
                    map.put("quantity" , crt_quantity + " " + crt_uom  ) ;


                    // Each add-on adds a line of the form " + name" ending in a newline; add-ons
                    // named A and B produce " + A\n + B\n".
                    String this_addon_name = "" ;
                    Cursor c_cart_addon = posDB.rawQuery("select * from t_cart_addon where crd_crt_id = ? ; ", new String[] { String.valueOf(crt_id) });
                    if  (c_cart_addon != null && c_cart_addon.getCount()>0 )
                    {
                        c_cart_addon.moveToFirst();

                        if  (c_cart_addon != null){
                            do
                            {
                                this_addon_name =  this_addon_name + " + " + c_cart_addon.getString(c_cart_addon.getColumnIndex("crd_addon_name")) + "\n" ;

                            } while (c_cart_addon.moveToNext());
                        }
                    }

                    // Instructions follow the same pattern with a " * " prefix and come after the
                    // add-on lines.
                    String this_instruction_name = "" ;
                    Cursor c_cart_instruction = posDB.rawQuery("select * from t_cart_instruction where  cri_crt_id = ? ; ", new String[] { String.valueOf(crt_id) });
                    if  (c_cart_instruction != null && c_cart_instruction.getCount()>0 )
                    {
                        c_cart_instruction.moveToFirst();

                        if  (c_cart_instruction != null){
                            do
                            {
                                this_instruction_name =  this_instruction_name + " * " + c_cart_instruction.getString(c_cart_instruction.getColumnIndex("cri_instruction_name")) + "\n" ;

                            } while (c_cart_instruction.moveToNext());
                        }
                    }

                    // The remark is appended after a blank line only when it is non-empty; an
                    // empty remark leaves just the add-on and instruction lines.
                    if  (  c_cart.getString(c_cart.getColumnIndex("crt_order_remark"))  .equals("") )
                    {
                        map.put("other" , this_addon_name  + this_instruction_name ) ;
                    }
                    else
                    {
                        map.put("other" , this_addon_name + this_instruction_name + "\n"  + c_cart.getString(c_cart.getColumnIndex("crt_order_remark"))   ) ;
                    }

                    // The stored total is parsed and shown with two decimals, so "12.5" displays
                    // as "12.50".
                    map.put("amount" ,   String.format("%.2f", Float.valueOf(crt_amount)) ) ;
                    mylist_cart.add(map);


                } while (c_cart.moveToNext());
            }
        }

        // The from-keys and to-view ids are matched by position: id goes to list_pdt_id, code to
        // list_pdt_code, and so on through other to list_other.
        final MyCartSelectionAdapter cartListAdapter =  new MyCartSelectionAdapter(getContext(), mylist_cart, R.layout.row_cart,
                new String[] { "id","code", "name","amount","quantity","other" }, new int[] { R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name,R.id.list_pdt_amount,R.id.list_pdt_quantity,R.id.list_other  });
        CartList.setAdapter(cartListAdapter);





    }

    /**
     * Thin SimpleAdapter subclass whose getView returns the parent's view unchanged; row binding
     * is entirely SimpleAdapter's key-to-view mapping.
     */
    public class MyCartSelectionAdapter extends SimpleAdapter {

        public MyCartSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);

            return view;
        }
    }



    /**
     * Opens a full-screen dialog listing the cart through list_order_item. A long press on a row
     * asks for confirmation and then deletes that item together with its add-ons and instructions.
     */
    public void  show_order_item()
    {


        final View promptView= LayoutInflater.from(getContext()).inflate(R.layout.prompt_show_order, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);

        TextView promptview_title1 = (TextView) promptView.findViewById(R.id.textView_title1);

        promptview_title1.setText("Ordered Item");


        Cursor cursor_order_item = posDB.rawQuery("select * from t_cart",null);
        if(cursor_order_item != null)
        {
            cursor_order_item.moveToFirst();
        }

        final ListView CartList = (ListView) promptView.findViewById(R.id.listView_cart);
        list_order_item(CartList);


        // The long-pressed row's id comes from the text of its list_pdt_id view rather than from
        // the adapter position.
        CartList.setOnItemLongClickListener
                (
                        new AdapterView.OnItemLongClickListener()
                        {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
                            {

                                TextView txt = (TextView)view.findViewById(R.id.list_pdt_id);
                                crt_id_selected = txt.getText().toString();

                                Log.d("long clicked","crt_id: " + crt_id_selected +", Pos: " + pos);

                                View promptPassword = LayoutInflater.from(getContext()).inflate(R.layout.prompt_delete_item, null);

                                AlertDialog ConfirmDeleteDialogBox = new AlertDialog.Builder(getContext())
                                        .setTitle("Delete Item")
                                        .setMessage("Delete this Item?")
                                        .setView(promptPassword)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {

                                                Dialog dlg = (Dialog) dialog;
                                                dlg.dismiss();



                                                // The item row and every add-on and instruction row
                                                // sharing its crt_id are deleted, so no child rows
                                                // are left pointing at an item that no longer
                                                // exists.
                                                posDB.execSQL("delete from  t_cart where crt_id = ?  ;", new Object[] { crt_id_selected });
                                                posDB.execSQL("delete from  t_cart_addon where crd_crt_id = ?  ;", new Object[] { crt_id_selected });
                                                posDB.execSQL("delete from  t_cart_instruction  where cri_crt_id = ?  ;", new Object[] { crt_id_selected });



                                                Log.d("long clicked", "YES");
                                                // The list is rebuilt from the database so the
                                                // deleted row disappears from the open dialog.
                                                list_order_item(CartList);
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                Log.d("long clicked", "CANCEL");
                                            }
                                        })
                                        .create();

                                // Show dialog
                                ConfirmDeleteDialogBox.show();

                                // AlertDialog creates its buttons only when it is shown, so the
                                // button colours can be set only after show().
                                ConfirmDeleteDialogBox.getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

                                ConfirmDeleteDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE)
                                        .setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));


                                // Returning true consumes the long press, so no ordinary item
                                // click fires after it.
                                return true;
                            }
                        }
                );

        AlertDialog.Builder builder1 =  alertDialogBuilder;


        // Not cancelable: back and outside touches are ignored, and only the close button, through
        // CustomListener_ShowOrder, dismisses the dialog.
        alertDialogBuilder.setCancelable(false);

        // create alert dialog
        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these two window flags lets the dialog take focus and show the soft keyboard.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        // The window's current attributes are copied first so that only the width and height
        // change to fill the screen.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener_ShowOrder(alertD,promptView));



    }






// -------------------------------------------------------------------------------

    String current_selected_pax = "" ;
    /**
     * Kept as a field so the digit listeners and the confirm handler all act on the same display
     * in the current pax dialog.
     */
    TextView plan_selected_pax_display ;
    /**
     * Shows a keypad dialog prefilled with the stored pax. Digit buttons append to the displayed
     * text, cancel clears it, and confirm saves it through CustomListener_PaxSelect, which then
     * refreshes the header.
     */
    public   void select_pax()
    {

        final View promptView= LayoutInflater.from(getContext()).inflate(R.layout.prompt_select_pax, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);

        TextView promptview_title1 = (TextView) promptView.findViewById(R.id.textView_title1);

        promptview_title1.setText("Select No. of Pax");

        plan_selected_pax_display = (TextView) promptView.findViewById(R.id.selected_pax);
        Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ",null);
        if  (cursor_this_table != null && cursor_this_table.moveToFirst())
        {
            // The prefill is the current ctb_no_of_pax, and digits append to it, so a stored "2"
            // followed by pressing 4 reads "24".
            plan_selected_pax_display .setText(  cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_no_of_pax"))) ;

            current_selected_pax = cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_no_of_pax")) ;
        }
        cursor_this_table.close();

        Button button_1 =   (Button) promptView.findViewById(R.id.button_1);
        Button button_2 =   (Button) promptView.findViewById(R.id.button_2);
        Button button_3 =   (Button) promptView.findViewById(R.id.button_3);
        Button button_4 =   (Button) promptView.findViewById(R.id.button_4);
        Button button_5 =   (Button) promptView.findViewById(R.id.button_5);
        Button button_6 =   (Button) promptView.findViewById(R.id.button_6);
        Button button_7 =   (Button) promptView.findViewById(R.id.button_7);
        Button button_8 =   (Button) promptView.findViewById(R.id.button_8);
        Button button_9 =   (Button) promptView.findViewById(R.id.button_9);
        Button button_0 =   (Button) promptView.findViewById(R.id.button_0);

        Button button_cancel =   (Button) promptView.findViewById(R.id.button_cancel);


        // Every digit button appends its digit with no length limit, so pressing 1 then 0 gives
        // "10"; current_selected_pax mirrors the text after each press.
        button_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pax = plan_selected_pax_display.getText().toString();
                plan_selected_pax_display.setText(current_pax + "1") ;

                current_selected_pax = plan_selected_pax_display.getText().toString();
            }
        });


        button_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pax = plan_selected_pax_display.getText().toString();
                plan_selected_pax_display.setText(current_pax + "2") ;

                current_selected_pax = plan_selected_pax_display.getText().toString();

            }
        });
        button_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pax = plan_selected_pax_display.getText().toString();
                plan_selected_pax_display.setText(current_pax + "3") ;

                current_selected_pax = plan_selected_pax_display.getText().toString();

            }
        });
        button_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pax = plan_selected_pax_display.getText().toString();
                plan_selected_pax_display.setText(current_pax + "4") ;

                current_selected_pax = plan_selected_pax_display.getText().toString();

            }
        });
        button_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pax = plan_selected_pax_display.getText().toString();
                plan_selected_pax_display.setText(current_pax + "5") ;

                current_selected_pax = plan_selected_pax_display.getText().toString();

            }
        });
        button_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pax = plan_selected_pax_display.getText().toString();
                plan_selected_pax_display.setText(current_pax + "6") ;

                current_selected_pax = plan_selected_pax_display.getText().toString();

            }
        });
        button_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pax = plan_selected_pax_display.getText().toString();
                plan_selected_pax_display.setText(current_pax + "7") ;

                current_selected_pax = plan_selected_pax_display.getText().toString();

            }
        });
        button_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pax = plan_selected_pax_display.getText().toString();
                plan_selected_pax_display.setText(current_pax + "8") ;

                current_selected_pax = plan_selected_pax_display.getText().toString();

            }
        });
        button_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pax = plan_selected_pax_display.getText().toString();
                plan_selected_pax_display.setText(current_pax + "9") ;

                current_selected_pax = plan_selected_pax_display.getText().toString();

            }
        });
        button_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pax = plan_selected_pax_display.getText().toString();
                plan_selected_pax_display.setText(current_pax + "0") ;

                current_selected_pax = plan_selected_pax_display.getText().toString();

            }
        });

        // Cancel only clears the entry and leaves the dialog open; close and confirm are the
        // buttons that end it.
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plan_selected_pax_display.setText("");
                current_selected_pax = plan_selected_pax_display.getText().toString();

            }
        });

        AlertDialog.Builder builder1 =  alertDialogBuilder;


        alertDialogBuilder.setCancelable(false);

        // create alert dialog
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();




        // Confirm and close share one listener class that switches on the clicked view's id.
        Button button_confirm = (Button) promptView.findViewById(R.id.button_confirm);
        button_confirm.setOnClickListener(new CustomListener_PaxSelect(alertD,promptView));

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener_PaxSelect(alertD,promptView));

    }




// -------------------------------------------------------------------------------



    TextView plan_selected_table_display ;
    /**
     * Chooses the table picker from set_operation_mode: a keypad dialog for ORDER_PROCESSING, or a
     * floor-plan dialog for TABLE_SERVICE that also starts download_table_status. Any other mode
     * opens nothing.
     */
    public   void select_table()
    {

        // Keypad path: works like select_pax but edits the table name and saves it through
        // CustomListener_TableSelect.
        if  (      set_operation_mode.equals("ORDER_PROCESSING")        )
        {
            final View promptView= LayoutInflater.from(getContext()).inflate(R.layout.prompt_select_table, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setView(promptView);

            TextView promptview_title1 = (TextView) promptView.findViewById(R.id.textView_title1);

            promptview_title1.setText("Select Table");

            plan_selected_table_display = (TextView) promptView.findViewById(R.id.selected_table);
            Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ",null);
            if  (cursor_this_table != null && cursor_this_table.moveToFirst())
            {
                plan_selected_table_display .setText(  cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table"))) ;

                // current_selected_table_name starts from the stored table so the keypad edits
                // that value.
                current_selected_table_name = cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table")) ;
            }
            cursor_this_table.close();

            Button button_1 =   (Button) promptView.findViewById(R.id.button_1);
            Button button_2 =   (Button) promptView.findViewById(R.id.button_2);
            Button button_3 =   (Button) promptView.findViewById(R.id.button_3);
            Button button_4 =   (Button) promptView.findViewById(R.id.button_4);
            Button button_5 =   (Button) promptView.findViewById(R.id.button_5);
            Button button_6 =   (Button) promptView.findViewById(R.id.button_6);
            Button button_7 =   (Button) promptView.findViewById(R.id.button_7);
            Button button_8 =   (Button) promptView.findViewById(R.id.button_8);
            Button button_9 =   (Button) promptView.findViewById(R.id.button_9);
            Button button_0 =   (Button) promptView.findViewById(R.id.button_0);

            Button button_cancel =   (Button) promptView.findViewById(R.id.button_cancel);


            // Each digit appends to the shown name, so pressing 1 then 2 gives "12", and
            // current_selected_table_name follows the display.
            button_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "1") ;

                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });


            button_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "2") ;

                    current_selected_table_name = plan_selected_table_display.getText().toString();

                }
            });
            button_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "3") ;

                    current_selected_table_name = plan_selected_table_display.getText().toString();

                }
            });
            button_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "4") ;

                    current_selected_table_name = plan_selected_table_display.getText().toString();

                }
            });
            button_5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "5") ;

                    current_selected_table_name = plan_selected_table_display.getText().toString();

                }
            });
            button_6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "6") ;

                    current_selected_table_name = plan_selected_table_display.getText().toString();

                }
            });
            button_7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "7") ;

                    current_selected_table_name = plan_selected_table_display.getText().toString();

                }
            });
            button_8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "8") ;

                    current_selected_table_name = plan_selected_table_display.getText().toString();

                }
            });
            button_9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "9") ;

                    current_selected_table_name = plan_selected_table_display.getText().toString();

                }
            });
            button_0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "0") ;

                    current_selected_table_name = plan_selected_table_display.getText().toString();

                }
            });

            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plan_selected_table_display.setText("");
                    current_selected_table_name = plan_selected_table_display.getText().toString();

                }
            });

            AlertDialog.Builder builder1 =  alertDialogBuilder;


            alertDialogBuilder.setCancelable(false);

            // create alert dialog
            final AlertDialog alertD = alertDialogBuilder.create();
            alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            alertD.show();




            // Confirm writes the displayed text into ctb_table and refreshes the header; close
            // cancels without saving.
            Button button_confirm = (Button) promptView.findViewById(R.id.button_confirm);
            button_confirm.setOnClickListener(new CustomListener_TableSelect(alertD,promptView));

            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new CustomListener_TableSelect(alertD,promptView));


        }


        // Floor-plan path. It is a separate if rather than an else, but the two mode strings
        // differ, so at most one branch runs per call.
        if  (      set_operation_mode.equals("TABLE_SERVICE")        )
        {

            final View promptView= LayoutInflater.from(getContext()).inflate(R.layout.prompt_select_table_with_plan, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setView(promptView);




            plan_selected_table_display = (TextView) promptView.findViewById(R.id.selected_table);

            // The floor is reset, then looked up from the stored table's tbl_floor so the picker
            // opens on the floor where that table sits.
            current_selected_floor = "";
            Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ",null);
            if  (cursor_this_table != null && cursor_this_table.moveToFirst())
            {
                current_selected_table_name = cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table"));

                plan_selected_table_display .setText(  cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table"))) ;

                // Lookup by table name. If no t_table row matches, the floor stays "" and the
                // first floor listed below is used instead.
                Cursor cursor_this_floor = posDB.rawQuery("select * from t_table where tbl_name = ?", new String[] { String.valueOf(current_selected_table_name) });
                if  (cursor_this_floor != null && cursor_this_floor.moveToFirst())
                {
                    current_selected_floor  = cursor_this_floor.getString(cursor_this_floor.getColumnIndex("tbl_floor"));
                }
                cursor_this_floor.close();

            }
            cursor_this_table.close();


            // Re-bound every time the picker opens; render_floor_plan and the floor_plan_object
            // methods draw into this container.
            frameLayoutParent = (FrameLayout) promptView.findViewById(R.id.frameLayoutParent);
            imageView_main = (ImageView) promptView.findViewById(R.id.imageView);
            Spinner floor_spinner = (Spinner) promptView.findViewById(R.id.floor_spinner);

            ArrayList<String> floor_list = new ArrayList<>();
            // Floors come in flr_sort_key order, and the first one becomes the default when no
            // floor was found for the stored table.
            Cursor c_floor = posDB.rawQuery("SELECT * FROM t_floor  order by flr_sort_key ;",null);
            if  (c_floor != null && c_floor.getCount()>0 )
            {
                c_floor.moveToFirst();

                if  (c_floor != null){
                    do
                    {
                        String floor_name = c_floor.getString(c_floor.getColumnIndex("flr_name"));


                        floor_list.add( floor_name);
                        if  (current_selected_floor.equals(""))
                        {
                            current_selected_floor = floor_name ;
                        }


                    } while (c_floor.moveToNext());
                }
            }
            // ArrayAdapter needs spinner_default's root to be a TextView, and that root must carry
            // the spinner_option_text id because onItemSelected looks it up.
            ArrayAdapter floor_list_Adapter = new ArrayAdapter  <> (getActivity(), R.layout.spinner_default, floor_list);
            floor_spinner.setAdapter(floor_list_Adapter);



            // An empty floor means t_floor has no rows; the spinner stays empty and no plan is
            // drawn.
            if  (current_selected_floor.equals(""))
            {

            }
            else
            {
                // Moves the spinner to the stored floor. A Spinner reports its selection to the
                // listener once it is laid out, so the plan is drawn in onItemSelected after the
                // dialog shows rather than here.
                SelectSpinnerItemByValue(floor_spinner,current_selected_floor);
            }




            floor_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
                {

                    // The floor name is taken from the selected row's label, which holds the same
                    // string as floor_list at that position.
                    TextView spinner_textview = (TextView) selectedItemView.findViewById(R.id.spinner_option_text);
                    String selected_floor = spinner_textview.getText().toString();

                    current_selected_floor  = selected_floor ;
                    // Redrawing replaces every table view for the new floor, and the invalidate
                    // asks the background image to repaint.
                    render_floor_plan(current_selected_floor);

                    imageView_main.invalidate();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView)
                {
                }

            });



            // Forces the dialog's view tree to draw in software rather than through hardware
            // acceleration.
            promptView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

             AlertDialog.Builder builder1 =  alertDialogBuilder;


            // Unlike the other dialogs, this one can be dismissed with back or an outside touch
            // without saving a table.
            alertDialogBuilder.setCancelable(true);

            // create alert dialog
             table_picker_alertD = alertDialogBuilder.create();
            // table_picker_alertD is a field so MyOnClickListener can dismiss the picker when a
            // table is tapped.
            table_picker_alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = table_picker_alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            // Here the full-screen size is applied after show(), whereas the other dialogs apply
            // it before showing.
            table_picker_alertD.show();
            window.setAttributes(lp);

            Button button_confirm = (Button) promptView.findViewById(R.id.button_confirm);
            button_confirm.setOnClickListener(new CustomListener_TableSelect(table_picker_alertD,promptView));

            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new CustomListener_TableSelect(table_picker_alertD,promptView));


            // A new download_table_status task is built with this fragment and started each time
            // the picker opens.
            myDownload_Table_Status = new download_table_status(getContext(),this);
            myDownload_Table_Status.execute();


        }
    }

    /**
     * Most recently created floor-plan picker; it stays null until a TABLE_SERVICE picker has been
     * opened once.
     */
    AlertDialog table_picker_alertD;

    //--

    public void   send_order()
    {

        // Opens the send dialog unless one is already showing. It first tries a TCP connect to
        // set_server_address on port 8866 with a 2500 ms timeout; if the connect fails it shows an
        // unreachable message and hides both send buttons, leaving only close.
        if    (  !poping_send_order_dialog  )
        {
            final View promptView= LayoutInflater.from(getContext()).inflate(R.layout.prompt_send_order, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setView(promptView);

            TextView promptview_title1 = (TextView) promptView.findViewById(R.id.textView_title1);

            TextView prompt_text = (TextView) promptView.findViewById(R.id.textView_prompt_text);


            promptview_title1.setText("Send Order");

            // The flag is set before the dialog exists, and the close and send branches of
            // CustomListener reset it. It stops a second tap from stacking another dialog.
            poping_send_order_dialog = true;


            Button button_confirm = (Button) promptView.findViewById(R.id.button_send);
            Button button_confirm_priority = (Button) promptView.findViewById(R.id.button_send_priority);
            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);


            // The socket is opened and closed only as a reachability probe. Any IOException, such
            // as refused, timed out or unresolved, is treated as unreachable.
            try
            {

                SocketAddress sockaddr = new InetSocketAddress(set_server_address, 8866);
                Socket sock = new Socket();
                int timeoutMs = 2500;

                sock.connect(sockaddr, timeoutMs);

                sock.close();
            }
            catch(IOException e)
            {
                // With both send buttons gone, close is the only way out, and it resets
                // poping_send_order_dialog.
                prompt_text.setText("Cannot find PKopitiam Server. Please try again later.");
                button_confirm.setEnabled(false);
                button_confirm.setVisibility(View.GONE);

                button_confirm_priority.setEnabled(false);
                button_confirm_priority.setVisibility(View.GONE);

            }


            AlertDialog.Builder builder1 =  alertDialogBuilder;



            // Must stay non-cancelable: dismissing with back would bypass CustomListener, leave
            // poping_send_order_dialog true, and send_order would never open again.
            alertDialogBuilder.setCancelable(false);





            // create alert dialog
            final AlertDialog alertD = alertDialogBuilder.create();
            alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            alertD.show();




            // One CustomListener type serves normal send, priority send and close, choosing its
            // action from the clicked view's id.
            button_confirm.setOnClickListener(new CustomListener(alertD,promptView));
            button_confirm_priority.setOnClickListener(new CustomListener(alertD,promptView));

            button_close.setOnClickListener(new CustomListener(alertD,promptView));


        }


    }


    /**
     * True while a send dialog is open; send_order tests it to avoid opening a second one.
     */
    boolean poping_send_order_dialog = false ;


    /**
     * Filled from t_setting in onCreateView and used by the reachability probe in send_order.
     */
    String  set_server_address= "" ;


    /**
     * Builds {data_info:[{device_id, action}], order_info:[header with user, priority, table, pax
     * and totals], order_item:[one object per cart row with item_addon and item_instruction
     * arrays]} and passes the string to a new send_order_data task. If a JSONException occurs,
     * jsonStr stays "" and the task is still started with it.
     */
    public void     send_order_now(String send_priority) throws InterruptedException, ExecutionException, TimeoutException   //send_order_now --json
    {
        String jsonStr = "";



        // ANDROID_ID identifies the sending device in both data_info and the order header.
        String android_id = Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);

        try {

            double before_gst_amount = 0;
            double gst_amount = 0;
            double total_amount = 0;
            double total_rounding = 0;
            double total_amount_rounded = 0;

            JSONObject json_data = new JSONObject();

            JSONObject json_send_object = new JSONObject();
            json_send_object.put("device_id", String.valueOf(android_id));
            json_send_object.put("action", String.valueOf("SEND_ORDER"));

            JSONArray jsonArray_send_rows = new JSONArray();
            jsonArray_send_rows.put(json_send_object);

            json_data.put("data_info", jsonArray_send_rows);

            JSONObject json_header_object = new JSONObject();
            json_header_object.put("device_id", String.valueOf(android_id));
            // user_name is written here and then overwritten below in both branches, with the
            // active user's aur_name or with "".
            json_header_object.put("user_name", String.valueOf("SEND_ORDER"));

            Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
            if (cursor_active != null && cursor_active.moveToFirst() ) {
                json_header_object.put("user_name", cursor_active.getString(cursor_active.getColumnIndex("aur_name")));

            } else {
                json_header_object.put("user_name", "");
            }

            // "NORMAL" or "PRIORITY", depending on which send button CustomListener handled.
            json_header_object.put("priority", String.valueOf(send_priority));


            Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ", null);
            // Table and pax come from the first t_cart_table row, or are sent as empty strings
            // when that table has no row.
            if (cursor_this_table != null && cursor_this_table.moveToFirst()) {
                json_header_object.put("table_no", cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table")));
                json_header_object.put("pax", cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_no_of_pax")));


            } else {
                json_header_object.put("table_no", "");
                json_header_object.put("pax", "");
            }


            before_gst_amount = 0;
            gst_amount = 0;
            total_amount = 0;
            total_rounding = 0;
            total_amount_rounded = 0;



            // Calendar.MONTH is zero-based, so month index 2 formats as "03". Hour, minute and
            // second are zero-padded, so 9 becomes "09".
            Calendar c;
            c = Calendar.getInstance();

            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);

            this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy)   + " " ;
            this_time_stamp = this_time_stamp +   String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " "  ;

            String s = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy)   ;

            // One aggregate row: pre-tax, tax and total sums over every t_cart row, plus a
            // discount sum that nothing below reads.
            String Query = "Select " +
                    "sum(crt_discount_total)+0 as discount_amount, " +
                    "  sum(crt_total_before_gst)+0 as before_gst_amount , " +
                    " sum(crt_gst_amount)+0 as gst_amount, " +
                    "  sum(crt_total_amount)+0 as total_amount " +
                    " from t_cart ; ";

            Cursor cursor = posDB.rawQuery(Query, null);
            if (cursor != null && cursor.moveToFirst())
            {
                // Three cases. GST with HEADER computation applies the rate to the summed pre-tax
                // amount; GST otherwise takes the summed per-line tax and totals; no GST uses the
                // summed totals with tax forced to 0.
                if (set_gst.equals("YES"))
                {
                    if (set_gst_computation.equals("HEADER"))
                    {
                        before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount"))) + 0;
                        // Example: a pre-tax sum of 10.00 at a rate of 6 gives 10.00 × 0.06 = 0.60
                        // tax and a total of 10.60.
                        gst_amount = before_gst_amount * (set_gst_percentage / 100);
                        total_amount = before_gst_amount + gst_amount;
                        // Rounds to the nearest 0.05. For 10.62: ×20 = 212.4 → 212 → 10.60. For
                        // 10.63: ×20 = 212.6 → 213 → 10.65.
                        total_amount_rounded = Float.valueOf(Math.round(20.00 * total_amount)) / 20;

                        Log.d("Checkout", "Final Amount:" + String.valueOf(total_amount));
                    }
                    else
                    {
                        before_gst_amount   = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")))  ;
                        gst_amount  = Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")))  ;
                        total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")))  ;
                        total_amount_rounded = Float.valueOf(Math.round(20.00 * total_amount)) / 20;
                    }
                }
                else
                {
                    before_gst_amount   = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")))  ;
                    gst_amount  = 0 ;
                    total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")))  ;
                    total_amount_rounded = Float.valueOf(Math.round(20.00 * total_amount)) / 20;
                }



            }

            // The rounding adjustment is rounded minus exact, cut to two decimals; 10.65 − 10.63
            // gives 0.02, and 10.60 − 10.62 gives −0.02.
            total_rounding = roundTwoDecimals(total_amount_rounded - total_amount);


            // Amounts go out as String.valueOf of doubles. Values that passed through float keep
            // float's binary form when widened, so 10.6f prints as 10.600000381469727.
            json_header_object.put("before_gst_amount", String.valueOf(before_gst_amount));
            json_header_object.put("gst_amount", String.valueOf(gst_amount));
            json_header_object.put("total_amount", String.valueOf(total_amount));
            json_header_object.put("total_rounding", String.valueOf(total_rounding));
            json_header_object.put("total_amount_rounded", String.valueOf(total_amount_rounded));


            JSONArray jsonArray_header_rows = new JSONArray();
            jsonArray_header_rows.put(json_header_object);

            json_data.put("order_info", jsonArray_header_rows);



            JSONArray jsonArray_item_rows = new JSONArray();




            // Each cart row becomes one item object whose fields are copied as stored strings;
            // product code, name and remark have "&" replaced by "&amp;" first.
            Cursor cursor_cart = posDB.rawQuery("SELECT * FROM t_cart ", null);
            if (cursor_cart != null && cursor_cart.getCount() > 0)
            {


                cursor_cart.moveToFirst();
                if  (cursor_cart != null)
                {
                    do
                    {
                        JSONObject json_item_object = new JSONObject();
                        json_item_object.put("i_id",String.valueOf( cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")) ) );
                        // The replacement applies inside JSON too, so a name "A&B" is sent as
                        // "A&amp;B".
                        json_item_object.put("i_pdt_code", cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_code") ).replace("&", "&amp;" ) );
                        json_item_object.put("i_pdt_name", cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_name") ).replace("&", "&amp;" ) );
                        json_item_object.put("i_order_remark", cursor_cart.getString(cursor_cart.getColumnIndex("crt_order_remark") ).replace("&", "&amp;" ) );
                        json_item_object.put("i_price", cursor_cart.getString(cursor_cart.getColumnIndex("crt_price") ) );
                        json_item_object.put("i_cost", cursor_cart.getString(cursor_cart.getColumnIndex("crt_cost") ) );
                        json_item_object.put("i_qty", cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity") ) );
                        json_item_object.put("i_uom", cursor_cart.getString(cursor_cart.getColumnIndex("crt_uom") ) );
                        json_item_object.put("i_uom", cursor_cart.getString(cursor_cart.getColumnIndex("crt_uom") ) );
                        json_item_object.put("i_disc_perc", cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage") ) );
                        json_item_object.put("i_disc_value", cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value") ) );
                        json_item_object.put("i_disc_total", cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_total") ) );
                        json_item_object.put("i_sc_perc", cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_service_charge_percentage") ) );
                        json_item_object.put("i_sc_amt", cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_service_charge") ) );
                        json_item_object.put("i_total_before_gst", cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_before_gst") ) );
                        json_item_object.put("i_gst_mode", cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode") ) );
                        json_item_object.put("i_gst_code", cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code") ) );
                        json_item_object.put("i_gst_perc", cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_percentage") ) );
                        json_item_object.put("i_gst_perc", cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_percentage") ) );
                        json_item_object.put("i_gst_amt", cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_amount") ) );
                        json_item_object.put("i_total_amt", cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_amount") ) );
                        json_item_object.put("cr_date", cursor_cart.getString(cursor_cart.getColumnIndex("created_date") ) );
                        json_item_object.put("md_date", cursor_cart.getString(cursor_cart.getColumnIndex("modified_date") ) );





                        // An item's add-ons are fetched by its crt_id. The array is attached even
                        // when empty, so item_addon is present on every item.
                        JSONArray jsonArray_addon_rows = new JSONArray();

                        Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon  " +
                                "  where crd_crt_id = ? ", new String[] { String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id") )) });
                        if  (cursor_addon != null && cursor_addon.getCount()>0 )
                        {
                            cursor_addon.moveToFirst();

                            if  (cursor_addon != null)
                            {
                                do
                                {
                                    JSONObject json_addon_object = new JSONObject();

                                    json_addon_object.put("d_add_code", cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_code")).replace("&", "&amp;"  ) ) ;
                                    json_addon_object.put("d_add_name", cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_name")).replace("&", "&amp;"  ) ) ;
                                    json_addon_object.put("d_price", ""  + cursor_addon.getString(cursor_addon.getColumnIndex("crd_price")) ) ;
                                    json_addon_object.put("d_cost", ""  + cursor_addon.getString(cursor_addon.getColumnIndex("crd_cost")) ) ;
                                    json_addon_object.put("d_qty", ""  + cursor_addon.getString(cursor_addon.getColumnIndex("crd_quantity")) ) ;
                                    json_addon_object.put("d_uom", cursor_addon.getString(cursor_addon.getColumnIndex("crd_uom")).replace("&", "&amp;"  ) ) ;
                                    json_addon_object.put("d_total_amt", ""  + cursor_addon.getString(cursor_addon.getColumnIndex("crd_total_amount")) ) ;
                                    json_addon_object.put("cr_date", cursor_addon.getString(cursor_addon.getColumnIndex("created_date") ) );
                                    json_addon_object.put("md_date", cursor_addon.getString(cursor_addon.getColumnIndex("modified_date") ) );

                                    jsonArray_addon_rows.put(json_addon_object);



                                } while (cursor_addon.moveToNext());
                            }
                        }
                        json_item_object.put("item_addon", jsonArray_addon_rows);


                        // Instructions follow the same rule: fetched by crt_id and always attached
                        // as item_instruction, possibly empty.
                        JSONArray jsonArray_instruction_rows = new JSONArray();

                        Cursor cursor_instruction = posDB.rawQuery("select * from t_cart_instruction  " +
                                "  where cri_crt_id = ? ", new String[] { String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id") )) });
                        if  (cursor_instruction != null && cursor_instruction.getCount()>0 )
                        {
                            cursor_instruction.moveToFirst();

                            if  (cursor_instruction != null)
                            {
                                do
                                {
                                    JSONObject json_instruction_object = new JSONObject();

                                    json_instruction_object.put("t_ins_code", cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_code")).replace("&", "&amp;"  ) ) ;
                                    json_instruction_object.put("t_ins_name", cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_name")).replace("&", "&amp;"  ) ) ;
                                    json_instruction_object.put("t_price", ""  + cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_price")) ) ;
                                    json_instruction_object.put("t_cost", ""  + cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_cost")) ) ;
                                    json_instruction_object.put("t_qty", ""  + cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_quantity")) ) ;
                                    json_instruction_object.put("t_uom", cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_uom")).replace("&", "&amp;"  ) ) ;
                                    json_instruction_object.put("t_total_amt", ""  + cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_total_amount")) ) ;
                                    json_instruction_object.put("cr_date", cursor_instruction.getString(cursor_instruction.getColumnIndex("created_date") ) );
                                    json_instruction_object.put("md_date", cursor_instruction.getString(cursor_instruction.getColumnIndex("modified_date") ) );

                                    jsonArray_instruction_rows.put(json_instruction_object);

                                } while (cursor_instruction.moveToNext());
                            }
                        }
                        json_item_object.put("item_instruction", jsonArray_instruction_rows);



                        jsonArray_item_rows.put(json_item_object);




                    } while (cursor_cart.moveToNext());
                }
            }



            json_data.put("order_item", jsonArray_item_rows);


             // Serialised in one piece only after every item is added; any JSONException above
             // skips this and leaves jsonStr as "".
             jsonStr = json_data.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }



        // send_order_data receives this fragment, the context and the payload, and execute()
        // starts it, so this method returns before any network result exists.
        MySendData = new send_order_data(this,getContext(),jsonStr );
        MySendData.execute();





    }




    /**
     * XML form of the same order built by string concatenation. Add-on and instruction elements
     * come after their </item> as siblings rather than nested inside it, tagged addon_<crt_id> and
     * instruction_<crt_id> and carrying d_crt_id or t_crt_id.
     */
    public void     send_order_now_xml() throws InterruptedException, ExecutionException, TimeoutException
    {
        String msgSend = "<order_to_send>";



        String android_id = Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);

            msgSend = msgSend +  "<data_info>";
            msgSend = msgSend +  "<device_id>";
            msgSend = msgSend +  android_id;
            msgSend = msgSend +  "</device_id>";
            msgSend = msgSend +  "<action>";
            msgSend = msgSend +  "SEND_ORDER";
            msgSend = msgSend +  "</action>";
            msgSend = msgSend +  "</data_info>";

            msgSend = msgSend +  "<order_info>";

            msgSend = msgSend +  "<device_id>";
            msgSend = msgSend +  android_id;
            msgSend = msgSend +  "</device_id>";

            Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ",null);
            if  (cursor_active != null && cursor_active.moveToFirst())
            {
                msgSend = msgSend +  "<user_name>";
                msgSend = msgSend +  cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
                msgSend = msgSend +  "</user_name>";

            }else
            {
                // With no active user the element is written empty, as <user_name></user_name>.
                msgSend = msgSend +  "<user_name>";
                msgSend = "" + msgSend;
                msgSend = msgSend +  "</user_name>";
            }



            Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ",null);
            if  (cursor_this_table != null && cursor_this_table.moveToFirst())
            {
                msgSend = msgSend +  "<table_no>";
                msgSend = msgSend +  cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table"));
                msgSend = msgSend +  "</table_no>";


                msgSend = msgSend +  "<pax>";
                msgSend = msgSend +  cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_no_of_pax"));
                msgSend = msgSend +  "</pax>";


            }else
            {
                // With no t_cart_table row, table_no and pax are written as empty elements.
                msgSend = msgSend +  "<table_no>";
                msgSend = "" + msgSend;
                msgSend = msgSend +  "</table_no>";

                msgSend = msgSend +  "<pax>";
                msgSend = "" + msgSend;
                msgSend = msgSend +  "</pax>";
            }









            // Totals use the same three GST cases and the same 0.05 rounding as the JSON builder.
            double before_gst_amount   = 0  ;
            double gst_amount  = 0  ;
            double total_amount = 0  ;
            double total_rounding = 0  ;
            double total_amount_rounded = 0  ;

            Calendar c ;
            c = Calendar.getInstance();

            yr = c.get(Calendar.YEAR)   ;
            mon = c.get(Calendar.MONTH)  ;
            dy = c.get(Calendar.DAY_OF_MONTH)   ;
            hr = c.get(Calendar.HOUR_OF_DAY)   ;
            min = c.get(Calendar.MINUTE)   ;
            sec = c.get(Calendar.SECOND)   ;

            this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy)   + " " ;

            this_time_stamp = this_time_stamp +   String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " "  ;

            String s = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy)   ;



            String Query = "Select " +
                    "sum(crt_discount_total)+0 as discount_amount, " +
                    "  sum(crt_total_before_gst)+0 as before_gst_amount , " +
                    " sum(crt_gst_amount)+0 as gst_amount, " +
                    "  sum(crt_total_amount)+0 as total_amount " +
                    " from t_cart ; " ;

            Cursor cursor = posDB.rawQuery(Query,null);
            if  (cursor != null && cursor.moveToFirst())
            {
                if  (set_gst.equals("YES"))
                {
                    if  (set_gst_computation.equals("HEADER"))
                    {
                        before_gst_amount   = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")))  ;
                        gst_amount  = before_gst_amount  * (set_gst_percentage/100)  ;
                        total_amount = before_gst_amount + gst_amount ;
                        total_amount_rounded = Float.valueOf(Math.round(20.00 * total_amount)) / 20   ;

                        Log.d("Checkout", "Final Amount:" + String.valueOf(total_amount ));

                    }
                    else
                    {
                        before_gst_amount   = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")))  ;
                        gst_amount  = Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")))  ;
                        total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")))  ;
                        total_amount_rounded = Float.valueOf(Math.round(20.00 * total_amount)) / 20   ;
                    }
                }
                else
                {
                    before_gst_amount   = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")))  ;
                    gst_amount  = 0 ;
                    total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")))  ;
                    total_amount_rounded = Float.valueOf(Math.round(20.00 * total_amount)) / 20   ;
                }

            }

            total_rounding = roundTwoDecimals(total_amount_rounded - total_amount)  ;




            msgSend = msgSend +  "<before_gst_amount>";
            msgSend = msgSend +  String.valueOf(before_gst_amount);
            msgSend = msgSend +  "</before_gst_amount>";

            msgSend = msgSend +  "<gst_amount>";
            msgSend = msgSend +  String.valueOf(gst_amount);
            msgSend = msgSend +  "</gst_amount>";

            msgSend = msgSend +  "<total_amount>";
            msgSend = msgSend +  String.valueOf(total_amount);
            msgSend = msgSend +  "</total_amount>";

            msgSend = msgSend +  "<total_rounding>";
            msgSend = msgSend +  String.valueOf(total_rounding);
            msgSend = msgSend +  "</total_rounding>";

            msgSend = msgSend +  "<total_amount_rounded>";
            msgSend = msgSend +  String.valueOf(total_amount_rounded);
            msgSend = msgSend +  "</total_amount_rounded>";

            msgSend = msgSend +  "</order_info>";


            Cursor cursor_cart = posDB.rawQuery("SELECT * FROM t_cart ",null);
            if  (cursor_cart != null && cursor_cart.getCount()>0 )
            {
                cursor_cart.moveToFirst();

                if  (cursor_cart != null){
                    do
                    {



                        // Only product code, name and the unit-of-measure fields of add-ons and
                        // instructions are escaped for "&"; other values are inserted exactly as
                        // stored.
                        msgSend = msgSend +  "<item>";

                        msgSend = msgSend +  "<i_id>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")) ;
                        msgSend = msgSend +  "</i_id>";

                        msgSend = msgSend +  "<i_pdt_code>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_code") ).replace("&", "&amp;" ) ;
                        msgSend = msgSend +  "</i_pdt_code>";

                        msgSend = msgSend +  "<i_pdt_name>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_name") ).replace("&", "&amp;" ) ;
                        msgSend = msgSend +  "</i_pdt_name>";

                        msgSend = msgSend +  "<i_price>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_price") ) ;
                        msgSend = msgSend +  "</i_price>";

                        msgSend = msgSend +  "<i_cost>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_cost") ) ;
                        msgSend = msgSend +  "</i_cost>";

                        msgSend = msgSend +  "<i_qty>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity") ) ;
                        msgSend = msgSend +  "</i_qty>";

                        msgSend = msgSend +  "<i_uom>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_uom") ) ;
                        msgSend = msgSend +  "</i_uom>";

                        msgSend = msgSend +  "<i_disc_perc>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage") ) ;
                        msgSend = msgSend +  "</i_disc_perc>";

                        msgSend = msgSend +  "<i_disc_value>";
                        msgSend = msgSend + cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value") ) ;
                        msgSend = msgSend +  "</i_disc_value>";


                        msgSend = msgSend +  "<i_disc_total>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_total") ) ;
                        msgSend = msgSend +  "</i_disc_total>";



                        msgSend = msgSend +  "<i_sc_perc>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_service_charge_percentage") ) ;
                        msgSend = msgSend +  "</i_sc_perc>";


                        msgSend = msgSend +  "<i_sc_amt>";
                        msgSend = msgSend +  cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_service_charge") ) ;
                        msgSend = msgSend +  "</i_sc_amt>";



                        msgSend = msgSend +  "<i_total_before_gst>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_before_gst") ) ;
                        msgSend = msgSend +  "</i_total_before_gst>";


                        msgSend = msgSend +  "<i_gst_mode>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode") ) ;
                        msgSend = msgSend +  "</i_gst_mode>";


                        msgSend = msgSend +  "<i_gst_code>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code") ) ;
                        msgSend = msgSend +  "</i_gst_code>";



                        msgSend = msgSend +  "<i_gst_perc>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_percentage") ) ;
                        msgSend = msgSend +  "</i_gst_perc>";


                        msgSend = msgSend +  "<i_gst_amt>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_amount") ) ;
                        msgSend = msgSend +  "</i_gst_amt>";


                        msgSend = msgSend +  "<i_total_amt>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_amount") ) ;
                        msgSend = msgSend +  "</i_total_amt>";

                        msgSend = msgSend +  "<cr_date>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("created_date") ) ;
                        msgSend = msgSend +  "</cr_date>";

                        msgSend = msgSend +  "<md_date>";
                        msgSend = msgSend +   cursor_cart.getString(cursor_cart.getColumnIndex("modified_date") ) ;
                        msgSend = msgSend +  "</md_date>";

                        msgSend = msgSend +  "</item>";


                        Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon  " +
                                "  where crd_crt_id = ? ", new String[] { String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id") )) });
                        if  (cursor_addon != null && cursor_addon.getCount()>0 )
                        {
                            cursor_addon.moveToFirst();

                            if  (cursor_addon != null)
                            {
                                do
                                {


                                    // The tag name carries the parent item's id, so add-ons of
                                    // item 7 appear as <addon_7>…</addon_7>.
                                    msgSend = msgSend +  "<addon_" + cursor_cart.getString(cursor_cart.getColumnIndex("crt_id") ) + ">";

                                    msgSend = msgSend +  "<d_crt_id>";
                                    msgSend = msgSend + cursor_addon.getString(cursor_addon.getColumnIndex("crd_crt_id") ) ;
                                    msgSend = msgSend +  "</d_crt_id>";

                                    msgSend = msgSend +  "<d_add_code>";
                                    msgSend = msgSend + cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_code") ).replace("&", "&amp;"  ) ;
                                    msgSend = msgSend +  "</d_add_code>";



                                    msgSend = msgSend +  "<d_add_name>";
                                    msgSend = msgSend +  cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_name") ).replace("&", "&amp;" ) ;
                                    msgSend = msgSend +  "</d_add_name>";




                                    msgSend = msgSend +  "<d_price>";
                                    msgSend = msgSend +   cursor_addon.getString(cursor_addon.getColumnIndex("crd_price") ) ;
                                    msgSend = msgSend +  "</d_price>";

                                    msgSend = msgSend +  "<d_cost>";
                                    msgSend = msgSend +   cursor_addon.getString(cursor_addon.getColumnIndex("crd_cost") ) ;
                                    msgSend = msgSend +  "</d_cost>";

                                    msgSend = msgSend +  "<d_qty>";
                                    msgSend = msgSend + cursor_addon.getString(cursor_addon.getColumnIndex("crd_quantity") ) ;
                                    msgSend = msgSend +  "</d_qty>";

                                    msgSend = msgSend +  "<d_uom>";
                                    msgSend = msgSend + cursor_addon.getString(cursor_addon.getColumnIndex("crd_uom") ).replace("&", "&amp;" ) ;
                                    msgSend = msgSend +  "</d_uom>";


                                    msgSend = msgSend +  "<d_total_amt>";
                                    msgSend = msgSend + cursor_addon.getString(cursor_addon.getColumnIndex("crd_total_amount") ) ;
                                    msgSend = msgSend +  "</d_total_amt>";

                                    msgSend = msgSend +  "<cr_date>";
                                    msgSend = msgSend + cursor_addon.getString(cursor_addon.getColumnIndex("created_date") ) ;
                                    msgSend = msgSend +  "</cr_date>";

                                    msgSend = msgSend +  "<md_date>";
                                    msgSend = msgSend + cursor_addon.getString(cursor_addon.getColumnIndex("modified_date") ) ;
                                    msgSend = msgSend +  "</md_date>";

                                    msgSend = msgSend +  "</addon_" + cursor_cart.getString(cursor_cart.getColumnIndex("crt_id") ) + ">";

                                } while (cursor_addon.moveToNext());
                            }
                        }



                        Cursor cursor_instruction = posDB.rawQuery("select * from t_cart_instruction  " +
                                "  where cri_crt_id = ? ", new String[] { String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id") )) });
                        if  (cursor_instruction != null && cursor_instruction.getCount()>0 )
                        {
                            cursor_instruction.moveToFirst();

                            if  (cursor_instruction != null)
                            {
                                do
                                {


                                    // Instruction elements are named the same way, for example
                                    // <instruction_7> for item 7.
                                    msgSend = msgSend +  "<instruction_" + cursor_cart.getString(cursor_cart.getColumnIndex("crt_id") ) + ">";


                                    msgSend = msgSend +  "<t_crt_id>";
                                    msgSend = msgSend + cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_crt_id") ) ;
                                    msgSend = msgSend +  "</t_crt_id>";

                                    msgSend = msgSend +  "<t_ins_code>";
                                    msgSend = msgSend + cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_code") ).replace("&", "&amp;"  ) ;
                                    msgSend = msgSend +  "</t_ins_code>";



                                    msgSend = msgSend +  "<t_ins_name>";
                                    msgSend = msgSend +  cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_name") ).replace("&", "&amp;" ) ;
                                    msgSend = msgSend +  "</t_ins_name>";




                                    msgSend = msgSend +  "<t_price>";
                                    msgSend = msgSend +   cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_price") ) ;
                                    msgSend = msgSend +  "</t_price>";

                                    msgSend = msgSend +  "<t_cost>";
                                    msgSend = msgSend +   cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_cost") ) ;
                                    msgSend = msgSend +  "</t_cost>";

                                    msgSend = msgSend +  "<t_qty>";
                                    msgSend = msgSend + cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_quantity") ) ;
                                    msgSend = msgSend +  "</t_qty>";

                                    msgSend = msgSend +  "<t_uom>";
                                    msgSend = msgSend + cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_uom") ).replace("&", "&amp;" ) ;
                                    msgSend = msgSend +  "</t_uom>";


                                    msgSend = msgSend +  "<t_total_amt>";
                                    msgSend = msgSend + cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_total_amount") ) ;
                                    msgSend = msgSend +  "</t_total_amt>";

                                    msgSend = msgSend +  "<cr_date>";
                                    msgSend = msgSend + cursor_instruction.getString(cursor_instruction.getColumnIndex("created_date") ) ;
                                    msgSend = msgSend +  "</cr_date>";

                                    msgSend = msgSend +  "<md_date>";
                                    msgSend = msgSend + cursor_instruction.getString(cursor_instruction.getColumnIndex("modified_date") ) ;
                                    msgSend = msgSend +  "</md_date>";

                                    msgSend = msgSend +  "</instruction_" + cursor_cart.getString(cursor_cart.getColumnIndex("crt_id") ) + ">";

                                } while (cursor_instruction.moveToNext());
                            }
                        }

                    } while (cursor_cart.moveToNext());
                }
            }




            // Closes the root element opened at the top; the whole string is then handed to
            // send_order_data just like the JSON payload.
            msgSend = msgSend + "</order_to_send>";


        MySendData = new send_order_data(this,getContext(),msgSend );
        MySendData.execute();





    }




    /**
     * Deletes every row from the three cart tables and blanks table and pax on every t_cart_table
     * row, then refreshes the header and shows a snackbar with the given order number.
     */
    public  void  clear_cart(String this_order_no)
    {

        posDB.execSQL("delete from t_cart; ");
        posDB.execSQL("delete from t_cart_addon; ");

        posDB.execSQL("delete from t_cart_instruction; ");


        // The row is blanked rather than deleted, so the pickers' later checks find it and update
        // it instead of inserting; display_customer_info then shows "-Select Table-".
        posDB.execSQL("update   t_cart_table  set  ctb_table = '',   ctb_no_of_pax = ''    ;");


        display_customer_info();


        // The order number is shown as given, so "A12" displays as "Order has been sent with
        // #A12".
        final Snackbar snackbar = Snackbar.make(myRelativeLayout,"Order has been sent with #" + this_order_no, Snackbar.LENGTH_LONG);

        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.BLACK);
        sbView.setBackgroundColor(Color.parseColor("#19B5FE"));
        snackbar.setActionTextColor(Color.WHITE).setAction("Dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();

    }


    /**
     * Click handler for the send dialog's three buttons, holding the dialog it closes. Every
     * branch except default resets poping_send_order_dialog so send_order can open again.
     */
    class CustomListener implements View.OnClickListener
    {
        private final Dialog dialog;
        private final View promptView;
        public CustomListener(Dialog dialog,View promptView)
        {
            this.dialog = dialog;
            this.promptView=promptView;

        }
        @Override
        public void onClick(View v)
        {





            switch (v.getId())
            {
                // Close cancels the dialog without sending anything.
                case R.id.button_close:
                    // this will dismiss or cancel the dialog
                    dialog.cancel();

                    poping_send_order_dialog = false;

                    break;
                case R.id.button_send:
                    try{
                        // The button is disabled before sending so a second tap cannot start
                        // another send while this one runs.
                        v.setEnabled(false);
                        // send_order_now builds the payload and starts an async task; the catch
                        // blocks only show a toast for the checked exceptions it declares.
                        send_order_now("NORMAL");
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                        Toast toast = Toast.makeText(getActivity(), "Sending has been interupted", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    } catch (ExecutionException e) {
                        e.printStackTrace();

                        Toast toast = Toast.makeText(getActivity(), "Send Execution Fail", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();

                    }catch (TimeoutException e) {

                        Toast toast = Toast.makeText(getActivity(), "Fail to Send", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();

                        e.printStackTrace();

                    }
                    // The dialog closes as soon as the send task has been started, whatever its
                    // eventual outcome.
                    dialog.dismiss();

                    poping_send_order_dialog = false;

                    break;





                // Same flow as the normal send, with "PRIORITY" written into the header's priority
                // field.
                case R.id.button_send_priority:

                    try{
                        v.setEnabled(false);
                        send_order_now("PRIORITY");
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                        Toast toast = Toast.makeText(getActivity(), "Sending has been interupted", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    } catch (ExecutionException e) {
                        e.printStackTrace();

                        Toast toast = Toast.makeText(getActivity(), "Send Execution Fail", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();

                    }catch (TimeoutException e) {

                        Toast toast = Toast.makeText(getActivity(), "Fail to Send", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();

                        e.printStackTrace();


                    }
                    dialog.dismiss();

                    poping_send_order_dialog = false;

                    break;



                default:
                    break;
            }
        }
    }

    /**
     * Close handler for the order-list dialog; any other view id is ignored.
     */
    class CustomListener_ShowOrder implements View.OnClickListener
    {
        private final Dialog dialog;
        private final View promptView;
        public CustomListener_ShowOrder(Dialog dialog,View promptView)
        {
            this.dialog = dialog;
            this.promptView=promptView;
        }
        @Override
        public void onClick(View v)
        {

            switch (v.getId())
            {
                case R.id.button_close:
                    // this will dismiss or cancel the dialog
                    dialog.cancel();

                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Close or confirm handler for the pax dialog. Confirm stores the displayed text as
     * ctb_no_of_pax, then dismisses the dialog and refreshes the header.
     */
    class CustomListener_PaxSelect implements View.OnClickListener
    {
        private final Dialog dialog;
        private final View promptView;
        public CustomListener_PaxSelect(Dialog dialog,View promptView)
        {
            this.dialog = dialog;
            this.promptView=promptView;
        }
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.button_close:
                    // this will dismiss or cancel the dialog
                    dialog.cancel();

                    break;
                case R.id.button_confirm:


                    TextView selected_pax = (TextView) promptView.findViewById(R.id.selected_pax);

                    // An existing row is updated with no WHERE clause, changing every row; with no
                    // rows a new one is inserted holding only the pax, which keeps the table to
                    // one row.
                    Cursor cursor = posDB.rawQuery("select * from t_cart_table ",null);
                    if  (cursor != null && cursor.moveToFirst())
                    {

                        posDB.execSQL("update t_cart_table set ctb_no_of_pax = ?  ;", new Object[] { selected_pax.getText().toString() });

                    }
                    else
                    {

                        posDB.execSQL("INSERT INTO t_cart_table (ctb_no_of_pax)  VALUES  (?);", new Object[] { selected_pax.getText().toString() });
                    }


                    dialog.dismiss();

                    // Refreshing afterwards keeps selected_table_name and the labels in step with
                    // the row just written.
                    display_customer_info();


                    break ;







                default:
                    break;
            }
        }
    }




    /**
     * Close or confirm handler for the keypad table dialog; confirm writes ctb_table using the
     * same update-or-insert rule as the pax handler.
     */
    class CustomListener_TableSelect implements View.OnClickListener
    {
        private final Dialog dialog;
        private final View promptView;

        public CustomListener_TableSelect(Dialog dialog,View promptView)
        {
            this.dialog = dialog;
            this.promptView=promptView;
        }
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.button_close:
                    // this will dismiss or cancel the dialog
                    dialog.cancel();

                    break;
                case R.id.button_confirm:


                    TextView selected_table = (TextView) promptView.findViewById(R.id.selected_table);

                    Cursor cursor = posDB.rawQuery("select * from t_cart_table ",null);
                    if  (cursor != null && cursor.moveToFirst())
                    {

                        // The update has no WHERE clause, so every t_cart_table row receives the
                        // chosen table.
                        posDB.execSQL("update t_cart_table set ctb_table = ?  ;", new Object[] { selected_table.getText().toString() });

                    }
                    else
                    {

                        posDB.execSQL("INSERT INTO t_cart_table (ctb_table)  VALUES  (?);", new Object[] { selected_table.getText().toString() });
                    }


                    dialog.dismiss();

                    // The refresh sets selected_table_name, which unblocks the send buttons once
                    // the name is non-empty.
                    display_customer_info();


                    break ;







                default:
                    break;
            }
        }
    }

    /**
     * Redraws whatever floor is currently shown; public so code outside this class can request a
     * redraw.
     */
    public void  refresh_table_layout()
    {
        render_floor_plan(current_selected_floor);
    }


    /**
     * Container in the current floor-plan dialog; every table view is added to it with pixel
     * margins taken from t_table.
     */
    private FrameLayout frameLayoutParent;
    ImageView imageView_main ;
    /**
     * Table name to table id for the floor last drawn, seeded with "" mapped to "0".
     */
    Map<String, String> table_map = new HashMap<>();
    /**
     * Table id to floor_plan_object for the floor last drawn; click handling looks tables up here
     * by id.
     */
    Map<String, floor_plan_object> myfloor_plan_object = new HashMap<>();

    /**
     * Rebuilds the floor plan for one floor. It empties the container, detaches the previous
     * objects, clears the selected id, then creates a floor_plan_object for each t_table row on
     * that floor, with size from width, colour from badge count, and highlight for the stored
     * table name.
     */
    public   void     render_floor_plan(String selected_floor)
    {

        //clear the drawen item
        frameLayoutParent.removeAllViews();
        imageView_main.invalidate();




        // Rebuilt on every render so the name→id map covers only tables on the floor being drawn.
        table_map = null ;
        table_map = new HashMap<>();
        table_map.put("", "0");


        // removeAllViews above has already dropped every child, badges included; remove() here
        // detaches each old object's image and label.
        for ( Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {


            System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
            floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());
            this_myfloor_object.remove();

        }

        // The selected id is cleared but current_selected_table_name is kept, so the stored table
        // is highlighted again when it is on this floor.
        current_selected_table_id = "";

        myfloor_plan_object = null;
        myfloor_plan_object = new HashMap<>();





            // Tables are matched to the floor by the tbl_floor text equalling the spinner's floor
            // name.
            Cursor c_table = posDB.rawQuery("SELECT * FROM t_table  where tbl_floor = ?    ;", new String[] { String.valueOf(selected_floor) });
            if (c_table != null && c_table.getCount() > 0) {
                c_table.moveToFirst();

                if (c_table != null) {
                    do {
                        String table_id = c_table.getString(c_table.getColumnIndex("tbl_id"));
                        String table_name = c_table.getString(c_table.getColumnIndex("tbl_name"));
                        String table_shape = c_table.getString(c_table.getColumnIndex("tbl_shape"));

                        int position_x = c_table.getInt(c_table.getColumnIndex("tbl_position_x"));
                        int position_y = c_table.getInt(c_table.getColumnIndex("tbl_position_y"));
                        int table_width = c_table.getInt(c_table.getColumnIndex("tbl_width"));
                        int table_height = c_table.getInt(c_table.getColumnIndex("tbl_height"));

                        int this_badge_count = c_table.getInt(c_table.getColumnIndex("tbl_badge_count"));


                        // size class follows the stored table width
                        String this_size = "" ;

                        // Widths other than 150, 125 or 100 leave the size as "". DrawView then
                        // keeps its draw width and height at 0, so that table has a label but no
                        // shape.
                        if  (  table_width == 150  )
                        {
                            this_size = "LARGE" ;
                        }

                        if  (  table_width == 125  )
                        {
                            this_size = "MEDIUM" ;
                        }

                        if  (  table_width == 100  )
                        {
                            this_size = "SMALL" ;
                        }



                        table_map.put(table_name, table_id);

                        floor_plan_object this_myfloor_plan_object;

                        this_myfloor_plan_object = new floor_plan_object();
                        // setup creates the shape, label and optional badge and adds them to the
                        // container; changeSize is then applied to the DrawView again with the
                        // same size.
                        this_myfloor_plan_object.setup(table_width, table_height, position_x, position_y, table_id, table_name,table_shape,this_size,this_badge_count);

                        this_myfloor_plan_object .changeSize(this_size);


                        // Tables with a badge count above zero start green, and all others start
                        // in the DEFAULT colours.
                        if  (     this_badge_count > 0    )
                        {
                            this_myfloor_plan_object.changeColor("GREEN");
                        }
                        else
                        {
                            this_myfloor_plan_object.changeColor("DEFAULT");
                        }



                        // The highlight matches by name, so two tables sharing a name on one floor
                        // would both be ringed.
                        if  (  current_selected_table_name.equals(table_name)   )
                        {
                            this_myfloor_plan_object.set_selection(true);
                        }



                        // Keyed by table id; a duplicate id replaces the earlier map entry, though
                        // its views stay in the container.
                        myfloor_plan_object.put(table_id, this_myfloor_plan_object);


                    } while (c_table.moveToNext());
                }
            }

        imageView_main.invalidate();





    }


    /**
     * Id of the table last tapped on the current floor; render_floor_plan clears it.
     */
    String  current_selected_table_id = "" ;
    /**
     * Name of the chosen table; set by both pickers and used to highlight the matching table when
     * a floor is drawn.
     */
    String  current_selected_table_name = "" ;
    /**
     * Floor shown in the picker; refresh_table_layout redraws this floor.
     */
    String  current_selected_floor = "" ;

    /**
     * One table on the plan: a DrawView shape, a centred name label and, when the badge count is
     * positive, a small count badge, all placed in frameLayoutParent by left and top margins.
     */
    public class floor_plan_object {

        int object_x, object_y, object_width, object_height;
        String object_id;
        String object_name;
        String object_shape;
        String object_size;
        DrawView imageView;
        TextView textView;
        TextView textView_counter;
        boolean is_selected = false ;

        /**
         * Builds and attaches this table's views. Its x and y become the margins of every view it
         * adds, and the badge is placed relative to them.
         */
        public void setup(int width, int height, int x, int y, String this_item_id, String this_item_name,String this_shape,String this_size, int badge_count)
        {
            object_x = x;
            object_y = y;

            // The view box is always 150×150 whatever the stored size. DrawView draws smaller
            // sizes inside it: SMALL spans 50–100 on each axis, MEDIUM 25–125, and LARGE the full
            // 0–150.
            object_width = 150;
            object_height = 150;


            object_id = this_item_id;
            object_name = this_item_name;

            object_shape  = this_shape;

            object_size = this_size;


            is_selected = false ;

            imageView = new DrawView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.requestLayout();
            imageView.setClickable(true);

            // Drawing starts at 0,0 inside the view's own box; the placement on the floor comes
            // from the layout margins set below.
            imageView.setup_draw( object_width, object_height, 0, 0, object_name,object_shape,object_size);

            // Tapping the shape selects this table through MyOnClickListener, which is given the
            // table's id and name.
            imageView.setOnClickListener
            (
                    new MyOnClickListener(object_id,object_name)
                    {

                    }

            );


            // The params start at the stored width and height, but both are then overwritten with
            // 150 before use.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = object_x;
            params.topMargin = object_y;
            params.width = object_width;
            params.height = object_height;

            frameLayoutParent.addView(imageView, params);

            textView = new TextView (getContext());
            textView.setText(this_item_name);

            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            textView.setWidth(width);
            textView.setHeight(height);

            // The label reuses the shape's params, so it covers the same 150×150 box and its text
            // sits centred over the shape.
            frameLayoutParent.addView(textView, params);






            if (badge_count > 0)
            {
                // Counts above 99 display as 99, so 150 pending shows "99".
                if  (  badge_count > 99   )
                {
                    badge_count = 99  ;
                }

                textView_counter = new TextView (getContext());
                textView_counter.setText(String.valueOf(badge_count));
                textView_counter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                textView_counter.setWidth(36);
                textView_counter.setHeight(36);
                textView_counter.setTextSize(10);


                textView_counter.setTextColor(Color.WHITE);
                textView_counter.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.badge_count));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textView_counter.setElevation(6);
                }

                FrameLayout.LayoutParams params_badge = new FrameLayout.LayoutParams(width, height);


                // ROUND tables put the badge on the circle's upper-right at 45°. The offset is
                // (width − 75)/√2 from the centre at 75,75, minus 18 to centre the 36-px badge.
                // For width 150: 75/1.414 ≈ 53, so left = x + 110 and top = y + 4.
                if  (   object_shape.equals(  "ROUND"  )   )
                {

                    double d = width - 75;
                    d = d / Math.sqrt(2);
                    int adjust_int = (int) d;


                    params_badge.leftMargin = object_x +75 - 18 + adjust_int;
                    params_badge.topMargin = object_y + 75 - 18 - adjust_int;
                    params_badge.width = 36;
                    params_badge.height = 36;

                }
                else
                {
                    // Other shapes place the badge 20 px in from the stored right edge and shift
                    // it down by the height shortfall from 150. For width 150 and height 100: left
                    // = x + 130, top = y − 20 + 50 = y + 30.
                    params_badge.leftMargin = object_x + (width - 20) ;

                    params_badge.topMargin = object_y - 20 +  (150 - height )/1 ;
                    params_badge.width = 36  ;
                    params_badge.height = 36  ;

                }


                frameLayoutParent.addView(textView_counter, params_badge);


            }

        }


        /**
         * Per-table click handler holding the table's id and name; a tap saves that table to the
         * cart and closes the picker.
         */
        public class MyOnClickListener implements View.OnClickListener

        {
            String this_click_object_id = "" ;
            String this_click_object_name = "" ;

            public MyOnClickListener(String this_id,String this_name) {
                this_click_object_id = this_id;
                this_click_object_name = this_name;
            }

            public void onClick(View v) {

                // Every table is repainted DEFAULT first, so only the tapped one ends green;
                // tables that were green for a positive badge count lose that colour too.
                for ( Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {


                    floor_plan_object this_myfloor_object_highlight = myfloor_plan_object.get(  entry.getKey()    );
                    this_myfloor_object_highlight.changeColor("DEFAULT");


                }




                floor_plan_object this_myfloor_object = myfloor_plan_object.get(this_click_object_id);
                this_myfloor_object.changeColor("GREEN");

                // Both current selections are updated before saving, so a redraw of this floor
                // would highlight the tapped table.
                current_selected_table_id = this_click_object_id;
                current_selected_table_name = this_click_object_name ;






                // Same update-or-insert rule as the keypad handlers: update every row when one
                // exists, otherwise insert a row holding only ctb_table.
                Cursor cursor = posDB.rawQuery("select * from t_cart_table ",null);
                if  (cursor != null && cursor.moveToFirst())
                {

                    posDB.execSQL("update t_cart_table set ctb_table = ?  ;", new Object[] { String.valueOf(current_selected_table_name) });

                }
                else
                {

                    posDB.execSQL("INSERT INTO t_cart_table (ctb_table)  VALUES  (?);", new Object[] { String.valueOf(current_selected_table_name) });
                }




                cursor.close();
                // Closes the picker held in table_picker_alertD, the one most recently opened by
                // select_table.
                table_picker_alertD.dismiss();


                // Refreshing the header sets selected_table_name to the tapped table, which allows
                // sending.
                display_customer_info();

            }


        }



        /**
         * Passes the flag to the DrawView, which draws a red ring around the shape while it is
         * true.
         */
        public void set_selection(Boolean this_selection_status)
        {
            is_selected = this_selection_status ;

            imageView.set_selection_circle(is_selected);
        }

        public boolean get_selection() {
            return is_selected;
        }

        /**
         * Updates both the stored name and the visible label; the click listener keeps the name it
         * was created with.
         */
        public void changeName(String this_name) {
            object_name = this_name;
            textView.setText(this_name);
        }

        public void changeIcon(Drawable icon_drawable) {

        }

        /**
         * Stores the shape and forwards it to the DrawView. Only "SQUARE" draws square corners;
         * any other value draws a circle.
         */
        public void changeShape(String this_shape)
        {
            Log.d("FloorObject", "Change Shape:" +this_shape)  ;
            object_shape = this_shape;
            imageView.changeShape(object_shape);
            imageView.invalidate();
        }

        /**
         * Forwards the size to the DrawView, which maps SMALL, MEDIUM and LARGE to draw bounds and
         * leaves any other value unchanged.
         */
        public void changeSize(String this_size)
        {

            object_size = this_size;


            imageView.changeSize(object_size);
            imageView.invalidate();
        }

        /**
         * The DrawView's gradient follows the colour code. The label text is set to white for
         * DEFAULT, GREEN, RED and YELLOW alike, and any other code leaves it unchanged.
         */
        public void changeColor(String color_code) {

            int color_yellow = Color.parseColor("#F5AB35");
            int color_green = Color.parseColor("#26A65B");
            int color_red = Color.parseColor("#CF000F");
            int color_white = Color.parseColor("#FFFFFF");

            int color_black = Color.parseColor("#222222");


            imageView.changeDrawColor(color_code);








            if  (   color_code.equals("DEFAULT") )
            {
                textView.setTextColor(color_white);

            }

            if  (   color_code.equals("GREEN") )
            {
                textView.setTextColor(color_white);

            }

            if  (   color_code.equals("RED") )
            {
                textView.setTextColor(color_white);

            }

            if  (   color_code.equals("YELLOW") )
            {
                textView.setTextColor(color_white);

            }


        }

        /**
         * Detaches the shape and label only. A badge view stays attached unless the container is
         * cleared, as render_floor_plan does with removeAllViews.
         */
        public void remove() {
            frameLayoutParent.removeView(imageView);
            frameLayoutParent.removeView(textView);
        }


    }


    /**
     * Image view that paints one table as a vertical two-colour gradient, either a square with
     * slightly rounded corners or a circle. When selected it first paints a solid ring 6 px wide
     * in the selection colour.
     */
    class DrawView extends android.support.v7.widget.AppCompatImageView {

        RectF rect;


        /**
         * Holds the canvas from the latest onDraw; drawing goes through it only during that call.
         */
        Canvas this_canvas ;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);

        boolean is_selected = false ;

        int object_height, object_width;
        int object_adjust_x,object_adjust_y;
        int object_x, object_y;
        String object_name;
        String object_shape;
        String object_size;



        int object_color1 ;
        int object_color2 ;

        int color_yellow1 = Color.parseColor("#F5AB35");
        int color_yellow2 = Color.parseColor("#F39C12");

        int color_green1 = Color.parseColor("#2ECC71");
        int color_green2 = Color.parseColor("#16A085");

        int color_red1 = Color.parseColor("#F22613");
        int color_red2 = Color.parseColor("#CF000F");



        /**
         * Despite the names, this pair is the DEFAULT gradient, and both values are dark greys.
         */
        int color_white1 = Color.parseColor("#232526");
        int color_white2 = Color.parseColor("#414345");

        int color_black = Color.parseColor("#000000");
        int color_shadow = Color.parseColor("#cc000000");


        /**
         * Both ends of the selection gradient share one colour, so the ring is a solid fill.
         */
        int object_color_selected1 = Color.parseColor("#F22613");

        int object_color_selected2 = Color.parseColor("#F22613");

        /**
         * Stores the name, shape and size and maps the size to draw bounds: SMALL 100 with offset
         * 50, MEDIUM 125 with offset 25, LARGE 150 with offset 0. The colours start as the DEFAULT
         * pair.
         */
        public void setup_draw(int width, int height, int x, int y, String this_item_name,String this_shape,String this_size) {

            object_name = this_item_name;
            object_shape = this_shape;
            object_size =this_size;

            object_x = x;
            object_y = y;


            if (  object_size.equals("SMALL")    ) {
                object_width = 100;
                object_height = 100;

                object_adjust_x = 50;
                object_adjust_y = 50;
            }

            if (  object_size.equals("MEDIUM")    ) {
                object_width = 125;
                object_height = 125;


                object_adjust_x = 25;
                object_adjust_y = 25;
            }

            if (  object_size.equals("LARGE")    ) {
                object_width = 150;
                object_height = 150;

                object_adjust_x = 0;
                object_adjust_y = 0;
            }





            object_color1 = this.color_white1;
            object_color2 = this.color_white2;


        }

        public DrawView(Context context) {
            super(context);
        }

        DrawView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        DrawView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Paints the table on each redraw. When selected it draws the full-size shape in the
         * selection colour, then the state gradient inset 6 px on every side; otherwise it draws
         * the state gradient at full size.
         */
        @Override

        public void onDraw(Canvas canvas) {


            super.onDraw(canvas);
            this_canvas = canvas;



            paint.setStyle(Paint.Style.FILL);
            // The selection shader is set before branching; the unselected branch replaces it
            // before drawing anything.
            paint.setShader(new LinearGradient(0, 0, 0, this.object_height, object_color_selected1, object_color_selected2, Shader.TileMode.MIRROR));

            if  (   this.is_selected        )
            {


                if (object_shape.equals("SQUARE")) {

                    // The box runs from the size offset to the size on both axes; for MEDIUM that
                    // is 25 to 125, a 100-px square inside the 150-px view.
                    rect = new RectF(    object_x + object_adjust_x,
                            object_y + object_adjust_y,
                            object_x + object_width,
                            object_y + object_height);

                    this_canvas.drawRoundRect(rect, 3, 3, paint);

                } else {
                    rect = new RectF(    object_x + object_adjust_x,
                            object_y + object_adjust_y,
                            object_x + object_width,
                            object_y + object_height);

                    // Corner radii of twice the size are larger than half the box, so
                    // drawRoundRect caps them and the shape comes out as a full circle.
                    this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);

                }



                //2nd layer
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0, this.object_height, object_color1, object_color2, Shader.TileMode.MIRROR));

                if (object_shape.equals("SQUARE")) {

                    // Shrinking the box by 6 px on each side leaves a 6-px band of the selection
                    // colour visible as the ring.
                    rect = new RectF(    object_x + object_adjust_x + 6,
                            object_y + object_adjust_y + 6,
                            object_x + object_width - 6,
                            object_y + object_height - 6);

                    this_canvas.drawRoundRect(rect, 3, 3, paint);

                } else {
                    rect = new RectF(    object_x + object_adjust_x + 6,
                            object_y + object_adjust_y + 6,
                            object_x + object_width - 6,
                            object_y + object_height - 6);

                    this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);

                }


            }
            else
            {

                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0, this.object_height, object_color1, object_color2, Shader.TileMode.MIRROR));

                if (object_shape.equals("SQUARE")) {

                    rect = new RectF(    object_x + object_adjust_x,
                            object_y + object_adjust_y,
                            object_x + object_width,
                            object_y + object_height);

                    this_canvas.drawRoundRect(rect, 3, 3, paint);

                } else {
                    rect = new RectF(    object_x + object_adjust_x,
                            object_y + object_adjust_y,
                            object_x + object_width,
                            object_y + object_height);

                    this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);

                }



            }

            Log.d("FloorObject", "Finish Draw")  ;

        }


        /**
         * Stores the flag and schedules a redraw; onDraw reads it to decide whether to paint the
         * ring.
         */
        public void set_selection_circle(boolean this_selection) {

            is_selected = this_selection;
            this.invalidate();
        }

        public void changeShape(String this_shape) {

            Log.d("FloorObject", "Change Shape2:" +this_shape)  ;
            object_shape = this_shape;

            this.invalidate();
        }

        /**
         * Uses the same size table as setup_draw; an unknown size keeps the previous width, height
         * and offsets.
         */
        public void changeSize(String this_size) {
            object_size = this_size;


            if (  object_size.equals("SMALL")    ) {
                object_width = 100;
                object_height = 100;

                object_adjust_x = 50;
                object_adjust_y = 50;
            }

            if (  object_size.equals("MEDIUM")    ) {
                object_width = 125;
                object_height = 125;


                object_adjust_x = 25;
                object_adjust_y = 25;
            }

            if (  object_size.equals("LARGE")    ) {
                object_width = 150;
                object_height = 150;

                object_adjust_x = 0;
                object_adjust_y = 0;
            }



            this.invalidate();
        }

        /**
         * Maps DEFAULT, GREEN, RED and YELLOW to gradient pairs; any other code keeps the current
         * colours but still redraws.
         */
        public void changeDrawColor(String color_code) {


            if (color_code.equals("DEFAULT")) {
                object_color1 = this.color_white1;
                object_color2 = this.color_white2;



            }

            if (color_code.equals("GREEN")) {
                object_color1 = this.color_green1;
                object_color2 = this.color_green2;


            }

            if (color_code.equals("RED")) {
                object_color1 = this.color_red1;
                object_color2 = this.color_red2;


            }

            if (color_code.equals("YELLOW")) {
                object_color1 = this.color_yellow1;
                object_color2 = this.color_yellow2;



            }

            this.invalidate();
        }






    }



    /**
     * Scans the spinner's adapter from position 0 and selects the first item equal to the value;
     * when nothing matches, the selection stays where it was.
     */
    public   static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        ArrayAdapter  adapter = (ArrayAdapter) spnr.getAdapter();

        for (int position = 0; position < adapter.getCount(); position++)
        {
            if(adapter.getItem(position).equals(   value  ))
            {
                spnr.setSelection(position);
                return;
            }
        }

    }

    /**
     * True when Double.parseDouble accepts the string, which includes "1e3", " 12 " (whitespace is
     * trimmed), "NaN" and "Infinity". A null argument throws NullPointerException, which the catch
     * does not handle.
     */
    public   static boolean isNumeric(String str)
    {
        try
        {
            double d = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }


    /**
     * Formats to at most two decimals with US symbols, so the decimal point is always "." and
     * Double.valueOf can parse it. DecimalFormat rounds half-even: 0.125 becomes 0.12, 0.375
     * becomes 0.38, and −0.004 becomes "-0", which parses as −0.0.
     */
    double roundTwoDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Date and time parts of the send time; both send builders set them from Calendar immediately
     * before formatting this_time_stamp.
     */
    private int dy;
    private int mon;
    private int yr;
    private int hr;
    private int min;
    private int sec;


    /**
     * True when the system reports an active network. It does not check that the network reaches
     * the order server; send_order probes that with its own socket connect.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }



}
