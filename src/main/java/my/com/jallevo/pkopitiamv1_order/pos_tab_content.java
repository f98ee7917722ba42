/*
 * Shows the active products of one category as a grid read from a local SQLite database, and turns
 * taps on that grid into rows of the cart tables. onCreateView opens the database, loads the GST
 * and quick-mode settings from t_setting, fills the grid through display_product and wires the tap
 * and long-press handlers. A tap either adds one unit at once (quick mode) or opens the quantity
 * dialog built by pop_product_selection. In that dialog, the add-on adapter keeps chosen add-on
 * counts in the scratch table t_draft_select_addon, and CustomListener's confirm hands the typed
 * quantity to insert_product_to_cart, which reads that scratch table. The scratch table is emptied
 * before every selection, and the field pdt_id_selected carries the chosen product from the click
 * handlers to the confirm handler.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment for one category tab; all of its database work runs on the UI thread through posDB.
 */
public class pos_tab_content extends Fragment  {

    /**
     * Date and time parts refilled from Calendar each time a cart row is written; they only feed
     * this_time_stamp.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * pdt_id_selected is the product being added: the grid handlers and pop_product_selection set
     * it, and CustomListener reads it on confirm. category_item_sorting comes from t_category in
     * display_product, and photo_path is the folder searched for product pictures.
     */
    String selected_category="", this_time_stamp="", category_item_sorting="", pdt_id_selected, photo_path;
    /**
     * Filled from the first row of t_setting. If that table has no rows they stay "", so quick
     * mode counts as off and GST takes the disabled branch in insert_product_to_cart.
     */
    String set_quick_mode = "", set_gst="", set_gst_computation="";
    GridView GridView_product;
    /**
     * Scratch count shared by every add-on row's plus and minus buttons. Each click first reloads
     * it from that row's own text, so a value left over from another row has no effect.
     */
    int this_qty;
    /**
     * Used for the dialog, inflater and toasts. It is set only by the two-argument constructor;
     * otherwise onCreateView falls back to the host activity.
     */
    Context this_context;

    /**
     * Opened in onCreateView; every other method assumes it is already open, so none of them may
     * run before the view is created.
     */
    SQLiteDatabase posDB;

    Activity this_parent_activity;
    Fragment this_parent_fragment;


    /**
     * Public no-argument constructor so the framework can recreate the fragment; the category then
     * comes back from the arguments bundle.
     */
    public pos_tab_content() {

    }
    /**
     * The category is also put into the arguments so it survives a recreation that goes through
     * the no-argument constructor. The annotation silences the lint check against non-default
     * fragment constructors.
     */
    @SuppressLint("ValidFragment")
    public pos_tab_content(Context context, String category){
        selected_category = category;
        this_context = context;
        Bundle args = new Bundle();
        args.putString("selected_category", category);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_layout, null);
        // Arguments win over the field, so after recreation the category saved in the bundle is
        // used.
        if (getArguments() != null) selected_category = getArguments().getString("selected_category");
        // After a framework recreation the two-argument constructor never ran, so the context
        // would still be null here.
        if (this_context == null) this_context = getActivity();

        // Opens the app-private database, creating the file if absent. The queries below expect
        // t_setting, t_product, t_category and the cart and add-on tables to exist already.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);

        // MySimpleCursorAdapter looks for each product's picture here as pdt_<id>.jpg.
        photo_path = "/sdcard/pcafe_photo/product/";

        // Only the first settings row is read; any further rows are ignored.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_quick_mode = cursor_setting.getString(cursor_setting.getColumnIndex("set_quick_mode"));
        }

        // The grid must be found before display_product, which sets its adapter.
        GridView_product = (GridView) view.findViewById(R.id.gridView_product);

        display_product(selected_category);

        // A long press always opens the quantity dialog, whatever the quick-mode setting.
        // Returning true consumes the event, so the normal click handler does not also fire.
        GridView_product.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {

                // The product id comes from the row's list_pdt_id view, which display_product
                // fills from the "id" key.
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                pdt_id_selected = txt.getText().toString();

                // Emptying the scratch table makes every add-on in the new dialog start at zero,
                // since the add-on adapter reads its counts from this table.
                posDB.execSQL("delete from  t_draft_select_addon ;");

                pop_product_selection(pdt_id_selected);

                return true;
            }
        });

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Cleared in quick mode too, so the NEW path of insert_product_to_cart then finds
                // no add-ons for this product.
                posDB.execSQL("delete from  t_draft_select_addon ;");

                Log.d("QuickMode", "here");

                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                pdt_id_selected = txt.getText().toString();

                // Quick mode adds quantity "1" with mode DECIDE, which lets the product's own
                // pdt_quick_mode_method choose between merging into an existing cart row and
                // inserting a new one.
                if (set_quick_mode.equals("YES")) {
                    Log.d("QuickMode", "Yes");
                    insert_product_to_cart(pdt_id_selected, "1", "DECIDE");

                } else {
                    Log.d("QuickMode", "No");
                    pop_product_selection(pdt_id_selected);
                }
            }
        };

        GridView_product.setOnItemClickListener(itemClickListener);

        return view;

    }

    /**
     * Builds a full-screen dialog with the product name, its price, a quantity field that starts
     * at 1 and the list of active add-ons for the product. Nothing is written here; the buttons'
     * CustomListener handles confirm and close.
     */
    public void pop_product_selection(String pdt_id) {

        // Stored because this public method can be called directly, and the confirm handler reads
        // the product from this field.
        pdt_id_selected = pdt_id;

        LayoutInflater li = LayoutInflater.from(this_context);
        View promptView = li.inflate(R.layout.prompt_qty, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this_context);

        alertDialogBuilder.setView(promptView);

        TextView promptview_product_text = (TextView) promptView.findViewById(R.id.textView_product_text);
        TextView promptview_product_price = (TextView) promptView.findViewById(R.id.textView_product_price);

        // The price is shown with two decimals, so a stored 3.5 appears as 3.50. If no product
        // matches, both labels keep their layout text.
        Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id=? ", new String[] {String.valueOf(pdt_id_selected)});
        if (cursor_pdt_name != null && cursor_pdt_name.moveToFirst()) {
            promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));
            promptview_product_price.setText(String.format("%.2f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_price"))));
        }

        TextView product_quantity = (TextView) promptView.findViewById(R.id.product_quantity);
        product_quantity.setText("1");

        ListView AddonList = (ListView) promptView.findViewById(R.id.listView_addon);

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        // Each assignment row links this product to one add-on id. The add-on is then looked up
        // and kept only if its status is ACTIVE, so inactive or missing add-ons drop out of the
        // list.
        Cursor c = posDB.rawQuery("select * from t_addon_assignment        where asg_product_id = ? ", new String[] {String.valueOf(pdt_id_selected)});

        // With no assignment rows the list stays empty and the adapter shows no add-on rows.
        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
            if (c != null) {

                do {

                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon    where add_id = ?   and add_status ='ACTIVE'  ",
                            new String[] {String.valueOf(c.getString(c.getColumnIndex("asg_addon_id")))});
                    if (cursor_addon != null && cursor_addon.moveToFirst()) {

                        String add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                        String add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                        String add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));

                        map = new HashMap<String, String>();
                        map.put("id", add_id);
                        map.put("name", add_name);
                        map.put("code", add_code);

                        mylist.add(map);

                    }

                } while(c.moveToNext());
            }
        }

        // Only the id and name are bound to views. The add-on count, plus and minus buttons are
        // wired inside MyAddonSelectionAdapter.getView.
        MyAddonSelectionAdapter addonListAdapter = new MyAddonSelectionAdapter(this_context, mylist, R.layout.row_addon_selection, // Custom XML
                new String[] {"id", "name"}, // Keys used
                new int[] {R.id.list_addon_id, R.id.list_addon_name});

        AddonList.setAdapter(addonListAdapter);

        // Not cancelable, so the back key and taps outside do not close it; only the close button
        // or a valid confirm does.
        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();

        // Clearing these flags lets the dialog's text field take focus. The soft input mode then
        // brings the keyboard up when the dialog opens.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Copies the window's current attributes and stretches them to the whole screen before
        // applying them back.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);

        alertD.show();

        // Confirm and close share one listener class that switches on the clicked view's id. It
        // gets the dialog to close it and the prompt view to read the quantity field.
        Button button_add = (Button) promptView.findViewById(R.id.button_confirm);
        button_add.setOnClickListener(new CustomListener(alertD, promptView));

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD, promptView));


    }


    /**
     * Adds a product to t_cart. With entry_mode DECIDE, a product set to ADD_TO_QUANTITY that
     * already has a cart row takes the UPDATE path, which raises that row's quantity and
     * recomputes its totals. Every other case inserts a new cart row, plus t_cart_addon rows for
     * the add-ons counted in t_draft_select_addon. An unknown pdt_id does nothing, and input_qty
     * must parse as a number or Double.valueOf throws.
     */
    public void insert_product_to_cart(String pdt_id, String input_qty, String entry_mode) {

        pdt_id_selected = pdt_id;

        Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] {String.valueOf(pdt_id_selected)});
        if (cursor != null && cursor.moveToFirst()) {

            // Default outcome; only the DECIDE branch below can switch it to UPDATE.
            String add_method = "NEW";

            if (entry_mode.equals("DECIDE")) {
                Log.d("QuickMode", "Deciding");
                String quick_entry_mode = cursor.getString(cursor.getColumnIndex("pdt_quick_mode_method"));
                Log.d("QuickMode", "PDT: "+ quick_entry_mode);

                // Any other method value, and any call with mode NEW (the dialog confirm), inserts
                // a new row even if the product is already in the cart.
                if (quick_entry_mode.equals("ADD_TO_QUANTITY")) {
                    Log.d("QuickMode", "Mode: Add to quantity");

                    // The existence of any cart row for this product is enough to choose UPDATE.
                    Cursor cursor_cart = posDB.rawQuery("select * from t_cart where crt_product_id = ? ", new String[] {String.valueOf(pdt_id_selected)});
                    if (cursor_cart != null && cursor_cart.moveToFirst()) {
                        add_method = "UPDATE";
                        Log.d("QuickMode", "Add Mode: Update");
                    }
                    cursor_cart.close();
                }
            }

            if (add_method.equals("UPDATE")) {
                Log.d("QuickMode", "Add Mode: In Update Mode now");
                // The timestamp has the form year-MM-dd HH:mm:ss with a trailing space. Calendar
                // months count from zero, hence the +1.
                final Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                this_time_stamp = yr + "-" + String.format("%02d", mon+1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp +  String.format("%02d", hr+0) + ":" + String.format("%02d", min+0) + ":"+ String.format("%02d", sec) + " ";

                // Only the first cart row found for the product is updated, and its crt_id links
                // it to its add-on and drink rows.
                Cursor cursor_cart = posDB.rawQuery("select * from t_cart where crt_product_id = ? ", new String[] {String.valueOf(pdt_id_selected)});
                if (cursor_cart != null && cursor_cart.moveToFirst()) {

                    String selected_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));

                    double input_price = 0.00, input_quantity = 0.00;
                    double input_discount_percentage = 0.00, input_discount_value = 0.00;
                    double gst_percentage = 0.00, gst_amount = 0.00;
                    double total_amount = 0.00, total_flavor_amount = 0.00, total_addon_amount = 0.00, total_drink_amount = 0.00, product_amount = 0.00, total_discount = 0.00, before_gst_amount = 0.00;
                    String gst_mode;

                    // The stored columns are text and are parsed with Double.valueOf. The GST rate
                    // is taken from the cart row, so the rate saved at insert time stays in force.
                    gst_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_percentage")));

                    input_price = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price")));
                    input_quantity = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity")));
                    // Example: a stored quantity of 2.0 plus input "1" gives 3.0.
                    input_quantity = input_quantity + Double.valueOf(input_qty);

                    input_discount_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage")));
                    input_discount_value = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value")));

                    // The unit price also comes from the cart row, not from t_product, so the
                    // price saved when the row was first added is kept.
                    product_amount = (input_price * input_quantity);

                    // The add-on and drink child rows are summed from their stored
                    // crd_total_amount values, which are added to the product amount as they are.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon    where crd_crt_id = ? ", new String[] {String.valueOf(selected_crt_id)});
                    if ((cursor_addon != null) && (cursor_addon.getCount() > 0)) {
                        cursor_addon.moveToFirst();
                        if (cursor_addon != null) {
                            do {
                                total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                            } while(cursor_addon.moveToNext());
                        }
                    }
                    cursor_addon.close();
                    product_amount = product_amount + total_addon_amount;

                    Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink    where crd_crt_id = ? ", new String[] {String.valueOf(selected_crt_id)});
                    if ((cursor_drink != null) && (cursor_drink.getCount() > 0)) {
                        cursor_drink.moveToFirst();
                        if (cursor_drink != null) {
                            do {
                                total_drink_amount = total_drink_amount + cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));
                            } while(cursor_drink.moveToNext());
                        }
                    }
                    cursor_drink.close();
                    product_amount = product_amount + total_drink_amount;

                    // The discount is a percentage of the amount plus a fixed value, rounded to
                    // two decimals. Example: amount 10.00 with 10% and 0.50 gives 1.00 + 0.50 =
                    // 1.50, leaving 8.50 before GST.
                    total_discount = roundTwoDecimals((product_amount * input_discount_percentage / 100) + input_discount_value);
                    before_gst_amount = product_amount - total_discount;

                    gst_mode = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode"));
                    String input_gst_code = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code"));

                    // GST is computed only when it is enabled and set to per-item computation. In
                    // every other case the total equals the before-GST amount and gst_amount stays
                    // 0.00.
                    if (set_gst.equals("YES")) {
                        if (set_gst_computation.equals("ITEM")) {
                            if (gst_mode.equals("INCLUSIVE")) {

                                // Inclusive: the GST share is taken out of the gross as
                                // amount·p/(p+100). Example: 10.60 at 6% gives 0.60 GST, total
                                // 10.60 and 10.00 before GST.
                                gst_amount = roundTwoDecimals(before_gst_amount * gst_percentage / (gst_percentage + 100));
                                total_amount = roundTwoDecimals(before_gst_amount);
                                before_gst_amount = total_amount - gst_amount;

                            } else { // GST added on top of the price

                                // Exclusive: GST is added on top. Example: 10.00 at 6% gives 0.60
                                // GST and a total of 10.60.
                                gst_amount = roundTwoDecimals(before_gst_amount * gst_percentage / 100);
                                total_amount = roundTwoDecimals(before_gst_amount + gst_amount);

                            }
                        } else { // GST not computed per item

                            total_amount = roundTwoDecimals(before_gst_amount);

                        }
                    } else { // GST disabled

                        total_amount = roundTwoDecimals(before_gst_amount);
                    }

                    // Every value is bound as a string. The discount inputs are written back
                    // unchanged, and only modified_date is refreshed, so created_date keeps its
                    // first value.
                    posDB.execSQL("update t_cart set " +
                                    "crt_quantity = ?, " +
                                    "      crt_price = ?, " +
                                    "      crt_total_addon = ?, " +
                                    "      crt_total_flavor = ?, " +
                                    "      crt_total_drink = ?, " +

                                    "      crt_total_before_gst = ?, " +
                                    "      crt_discount_percentage = ?, " +
                                    "      crt_discount_value = ?, " +
                                    "      crt_discount_total = ?, " +
                                    "      crt_gst_amount = ?, " +
                                    "      crt_total_amount = ?, " +

                                    "      modified_date = ?  where crt_id =?  ;",
                            new Object[] {
                                    String.valueOf(input_quantity),
                                    String.valueOf(input_price),
                                    String.valueOf(total_addon_amount),
                                    String.valueOf(total_flavor_amount),
                                    String.valueOf(total_drink_amount),
                                    String.valueOf(before_gst_amount),
                                    String.valueOf(input_discount_percentage),
                                    String.valueOf(input_discount_value),
                                    String.valueOf(total_discount),
                                    String.valueOf(gst_amount),
                                    String.valueOf(total_amount),
                                    this_time_stamp,
                                    String.valueOf(selected_crt_id)});
                }

                cursor_cart.close();

            } else {

                // Sums each scratch add-on's quantity times its price from t_addon. This lookup
                // has no ACTIVE filter, and an id with no t_addon row adds nothing.
                double total_addon_amount = 0;
                Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon ", null);
                if ((cursor_addon != null) && (cursor_addon.getCount() > 0)) {
                    cursor_addon.moveToFirst();
                    if (cursor_addon != null) {
                        do {
                            Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = ? ",
                                    new String[] {String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")))});
                            if (cursor_addon_info != null && cursor_addon_info.moveToFirst()) {
                                String addon_name = cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"));
                                double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));

                                total_addon_amount = total_addon_amount + (cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * add_price);
                            }

                        } while (cursor_addon.moveToNext());
                    }
                }

                // Example: price 4.50 and quantity "2" give 9.00; with 1.00 of add-ons the amount
                // becomes 10.00.
                double input_total_before_gst = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price"))) * Double.valueOf(input_qty.toString());
                input_total_before_gst = input_total_before_gst + total_addon_amount;

                double gst_percentage = 0.00;
                String gst_mode;

                // The rate comes from t_gst through the product's GST code. If no row matches, the
                // rate stays 0.
                Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code = ? ",
                        new String[] {String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_gst_code")))});
                if (cursor_gst != null && cursor_gst.moveToFirst()) {
                    gst_percentage = cursor_gst.getDouble(cursor_gst.getColumnIndex("gst_percentage"));
                }

                // Calculate GST Amount
                double gst_amount = 0.00, total_amount = 0.00;
                // The GST mode comes from the product row and is copied into the cart row below.
                gst_mode = cursor.getString(cursor.getColumnIndex("pdt_gst_mode"));

                if (set_gst.equals("YES")) {
                    if (set_gst_computation.equals("ITEM")) {
                        if (gst_mode.equals("INCLUSIVE")) {

                            // Same inclusive split as the UPDATE path: the before-GST figure
                            // becomes the rounded total minus the extracted GST.
                            gst_amount = roundTwoDecimals(input_total_before_gst * gst_percentage / (gst_percentage + 100));
                            total_amount = roundTwoDecimals(input_total_before_gst);
                            input_total_before_gst = total_amount - gst_amount;

                        } else { // GST added on top of the price

                            gst_amount = roundTwoDecimals(input_total_before_gst * gst_percentage / 100);
                            total_amount = roundTwoDecimals(input_total_before_gst + gst_amount);

                        }
                    } else { // GST not computed per item

                        total_amount = roundTwoDecimals(input_total_before_gst);

                    }
                } else {
                    total_amount = roundTwoDecimals(input_total_before_gst);

                }

                final Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                this_time_stamp = yr + "-" + String.format("%02d", mon+1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", hr+0) + ":" + String.format("%02d", min+0) + ":" + String.format("%02d", sec) + " ";

                // The new cart row gets a constant crt_cart_id of '1' and zero discounts, and the
                // price and cost are copied from the product. The quantity is stored as a double
                // string, so input "2" is written as "2.0", and both dates get the same timestamp.
                posDB.execSQL("insert into t_cart (  " +
                        " crt_cart_id ,  " +
                        " crt_product_id ,  " +
                        " crt_product_code, " +
                        " crt_product_barcode, " +
                        " crt_product_name, " +

                        "  crt_price ,  " +
                        "  crt_cost, " +
                        "  crt_quantity, " +
                        "  crt_uom, " +

                        "  crt_total_addon, " +

                        "  crt_discount_percentage, " +
                        "  crt_discount_value, " +
                        "  crt_discount_total, " +
                        "  crt_total_before_gst, " +

                        "  crt_gst_mode, " +
                        "  crt_gst_code, " +
                        "  crt_gst_percentage, " +
                        "  crt_gst_amount, " +
                        "  crt_total_amount, " +

                        "  created_date, " +
                        "  modified_date " +

                        "  ) values ( " +
                        "  '1', " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +

                        "  ?, " +
                        "  ?, " +
                        "  ?, " +

                        "  ?, " +
                        "  ?, " +

                        "  '0.00', " +
                        "  '0.00', " +
                        "  '0.00', " +

                        "  ?, " +

                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +

                        "  ?,  " +
                        "  ?  );",
                        new Object[] {
                                String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_id"))),
                                String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_code"))),
                                String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_barcode"))),
                                String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_name"))),

                                String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price"))),
                                String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_cost"))),
                                String.valueOf(Double.valueOf(input_qty.toString()) + 0.00),

                                String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_uom"))),
                                String.valueOf(total_addon_amount),

                                String.valueOf(input_total_before_gst),

                                String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_gst_mode"))),
                                String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_gst_code"))),
                                String.valueOf(gst_percentage),
                                String.valueOf(gst_amount),
                                String.valueOf(total_amount),

                                this_time_stamp,
                                this_time_stamp});

                // The highest ROWID in t_cart is read as the id of the row just inserted. The
                // add-on rows below store it in crd_crt_id to link back to their cart row.
                Long lastId = 0L;
                String query_last_id = "SELECT ROWID from t_cart order by ROWID DESC limit 1; ";
                Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                    lastId = cursor_last_id.getLong(0);
                }

                // The scratch cursor is rewound and walked again. Add-ons with a count of zero or
                // less get no t_cart_addon row, and each stored line total is count times price.
                if ((cursor_addon != null) && (cursor_addon.getCount() > 0)) {
                    cursor_addon.moveToFirst();
                    if (cursor_addon != null) {
                        do {
                            Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = ? ",
                                    new String[] {String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")))});
                            if (cursor_addon_info != null && cursor_addon_info.moveToFirst()) {

                                if (cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) > 0.00) {

                                    double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));

                                    double this_addon_total_amount = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * add_price;

                                    // Like the cart row, each add-on row gets a constant
                                    // crd_cart_id of '1' and the same timestamp for both dates.
                                    posDB.execSQL("insert into t_cart_addon (  " +
                                            " crd_cart_id ,  " +
                                            " crd_crt_id ,  " +
                                            " crd_addon_id ,  " +
                                            " crd_addon_code ,  " +
                                            " crd_addon_name, " +

                                            "  crd_price, " +
                                            "  crd_cost, " +
                                            "  crd_quantity , " +
                                            "  crd_uom, " +
                                            "  crd_total_amount, " +

                                            "  created_date, " +
                                            "  modified_date " +

                                            "  ) values ( " +
                                            "  '1', " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +

                                            "  ?,  " +
                                            "  ?  );",
                                            new Object[] {
                                                    String.valueOf(lastId),
                                                    String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_id"))),
                                                    String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_code"))),
                                                    String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"))),
                                                    String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_price"))),
                                                    String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_cost"))),
                                                    String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_quantity"))),
                                                    String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_uom"))),
                                                    String.valueOf(this_addon_total_amount),

                                                    this_time_stamp,
                                                    this_time_stamp});

                                }
                            }

                        } while (cursor_addon.moveToNext());
                    }
                }
            }
        }
    }

    /**
     * Reads the category's sort setting, loads that category's ACTIVE products into maps and sets
     * a new grid adapter. The adapter is set even when the list is empty, so a category without
     * products shows an empty grid.
     */
    public void display_product(String category) {

        Cursor cursor_category = posDB.rawQuery("select * from t_category    where cat_code =? ", new String[] {String.valueOf(category)});
        if (cursor_category != null && cursor_category.moveToFirst()) {
            // If no category matches, the field keeps its previous value, which starts as "".
            category_item_sorting = cursor_category.getString(cursor_category.getColumnIndex("cat_item_sorting"));
        }
        // If the category is not found, sorting stays as set by the last call.
        cursor_category.close();


        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        String query = " SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode  FROM t_product  where pdt_category_code =  ?  and pdt_status  ='ACTIVE'   ";
        // An empty setting or NAME sorts by name, CODE by code and PRICE by price. Any other value
        // adds no ORDER BY, so SQLite returns rows in no fixed order.
        if (category_item_sorting.equals("")) { query += " order by pdt_name   "; }
        if (category_item_sorting.equals("CODE")) { query += " order by pdt_code   "; }
        if (category_item_sorting.equals("NAME")) { query += " order by pdt_name   "; }
        if (category_item_sorting.equals("PRICE")) { query += " order by pdt_price   "; }
        Cursor c = posDB.rawQuery(query, new String[] {String.valueOf(category)});

        if ((c != null) && (c.getCount() > 0)) {

            int Column1 = c.getColumnIndex("pdt_code");
            int Column2 = c.getColumnIndex("pdt_name");
            int Column3 = c.getColumnIndex("pdt_price");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column5 = c.getColumnIndex("pdt_barcode");
            int Column6 = c.getColumnIndex("pdt_id");

            c.moveToFirst();
            if (c != null) {
                do {
                    String pdt_code = c.getString(Column1);
                    String pdt_name = c.getString(Column2);
                    // The price is read as a float and turned to text without fixed decimals, so
                    // 3.5 shows as "3.5".
                    String pdt_price = String.valueOf(c.getFloat(Column3));
                    String pdt_uom = c.getString(Column4);
                    String pdt_barcode = c.getString(Column5);
                    String pdt_id = c.getString(Column6);

                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("price", pdt_price);
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);

                    mylist.add(map);
                } while(c.moveToNext());
            }
        }
        // Each key fills the matching view in the grid cell. The "id" value lands in list_pdt_id,
        // which the click handlers and the photo lookup read back.
        MySimpleCursorAdapter productListAdapter = new MySimpleCursorAdapter(getActivity(), mylist, R.layout.row_product_grid, // Custom XML
                new String[] {"id", "code", "name", "price", "uom", "barcode"}, // Keys used
                new int[] {R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_price, R.id.list_pdt_uom, R.id.list_pdt_barcode});

        GridView_product.setAdapter(productListAdapter);

    }

    /**
     * Returns true when Double.parseDouble accepts the text, which includes forms such as "1e3"
     * and "NaN". A null argument throws NullPointerException, which is not caught here.
     */
    public static boolean isNumeric(String str)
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
     * Formats with the pattern #.## and parses the text back. US symbols keep a dot as the decimal
     * point so Double.valueOf can read it. DecimalFormat rounds half-even, so 0.125 becomes 0.12
     * and 10.6049 becomes 10.6.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Add-on rows for the quantity dialog. Each row shows its count from t_draft_select_addon and
     * writes changes back there, where insert_product_to_cart later reads them.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter {

        public MyAddonSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                       String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
            String addon_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_addon_qty);
            // The count is read from the scratch table on every getView, so a recycled row always
            // shows the stored count for its add-on, or 0 if there is no row.
            Cursor cursor_qty = posDB.rawQuery("select dsa_quantity from t_draft_select_addon    where dsa_addon_id = ? ", new String[] {addon_id_selected});
            qty.setText(String.valueOf(cursor_qty.moveToFirst() ? cursor_qty.getInt(0) : 0));
            cursor_qty.close();

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            // Plus adds one to the shown count, then updates the add-on's scratch row or inserts
            // it if it does not exist yet.
            button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Parses the row's displayed count; the field is shared across rows but
                    // reloaded at each click.
                    this_qty = Integer.valueOf(qty.getText().toString());
                    this_qty = this_qty + 1;
                    qty.setText(String.valueOf(this_qty));

                    Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = ? ", new String[] {addon_id_selected});
                    if (cursor_addon != null && cursor_addon.moveToFirst()) {
                        posDB.execSQL("update t_draft_select_addon set " +
                                "    dsa_quantity = ?   where " +
                                "  dsa_addon_id = ?  ;",
                                new Object[] {String.valueOf(this_qty), String.valueOf(addon_id_selected)});
                    } else {
                        posDB.execSQL("insert into t_draft_select_addon (  " +
                                "  dsa_addon_id , " +
                                "  dsa_quantity " +

                                "  ) values ( " +
                                "  ?, " +
                                "  ?  " +
                                "   );",
                                new Object[] {String.valueOf(addon_id_selected), String.valueOf(this_qty)});
                    }

                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    this_qty = Integer.valueOf(qty.getText().toString());
                    // Minus does nothing at zero. Reaching zero deletes the scratch row, so the
                    // table only holds positive counts; otherwise the count is updated or inserted
                    // like the plus button does.
                    if (this_qty > 0) {

                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));

                        if (this_qty < 1) {
                            posDB.execSQL("delete from  t_draft_select_addon   where " +
                                    "  dsa_addon_id = ?  ;",
                                    new Object[] {String.valueOf(addon_id_selected)});
                        } else {
                            Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = ? ", new String[] {addon_id_selected});
                            if (cursor_addon != null && cursor_addon.moveToFirst()) {
                                posDB.execSQL("update t_draft_select_addon set " +
                                        "    dsa_quantity = ?   where " +
                                        "  dsa_addon_id = ?  ;",
                                        new Object[] {String.valueOf(this_qty), String.valueOf(addon_id_selected)});
                            } else {
                                posDB.execSQL("insert into t_draft_select_addon (  " +
                                        "  dsa_addon_id , " +
                                        "  dsa_quantity " +

                                        "  ) values ( " +
                                        "  ?, " +
                                        "  ?  " +
                                        "   );",
                                        new Object[] {String.valueOf(addon_id_selected), String.valueOf(this_qty)});
                            }
                        }
                    }

                }
            });

            return view;
        }


    }

    /**
     * Binds the product maps to grid cells and adds a photo thumbnail when a picture file exists
     * for the product.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter {
        public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);
            TextView this_selected_pdt_id;
            this_selected_pdt_id = (TextView)view.findViewById(R.id.list_pdt_id);

            GridLayout gridlayout_overlay_grid;
            gridlayout_overlay_grid = (GridLayout) view.findViewById(R.id.image_overlay_grid);

            ImageView photo_imageview = (ImageView)view.findViewById(R.id.image_view_product);
            photo_imageview.setDrawingCacheEnabled(true);

            // Hidden first because a recycled cell may still have the overlay visible from an
            // earlier product.
            gridlayout_overlay_grid.setVisibility(View.GONE);

            Bitmap bmp = null;
            // The file is found from the id already bound into the cell, as pdt_<id>.jpg inside
            // photo_path.
            File file = new File(photo_path + "pdt_"+ this_selected_pdt_id.getText().toString() + ".jpg");
            if (file.exists()) {

                Uri imageUri = Uri.parse(photo_path + "pdt_"+ this_selected_pdt_id.getText().toString() + ".jpg");

                // The full picture is decoded, then ThumbnailUtils scales and center-crops it to
                // 100×100 pixels for the cell.
                bmp = BitmapFactory.decodeFile(file.getPath());

                Bitmap resized = ThumbnailUtils.extractThumbnail(bmp, 100, 100);

                photo_imageview.setImageBitmap(resized);
                gridlayout_overlay_grid.setVisibility(View.VISIBLE);
            } else {
                gridlayout_overlay_grid.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Handles both dialog buttons; the clicked view's id decides between confirm and close.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;


        public CustomListener(Dialog dialog, View layout) {
                this.dialog = dialog;
                this.promptView = layout;

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_confirm:
                    TextView input_qty = (TextView) promptView.findViewById(R.id.product_quantity);
                    // An empty quantity or exactly "0" is refused with a toast and the dialog
                    // stays open. Any other text goes to insert_product_to_cart, which parses it
                    // as a double.
                    if (!input_qty.getText().toString().equals("") && !input_qty.getText().toString().equals("0")) {

                        dialog.dismiss();

                        // Mode NEW always inserts a new cart row, together with the add-on counts
                        // collected in the scratch table.
                        insert_product_to_cart(pdt_id_selected, input_qty.getText().toString(), "NEW");

                    } else {

                        Toast toast = Toast.makeText(
                                this_context,
                                "Quantity not specify",
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }

                    break;
                case R.id.button_close:
                    // Closing writes nothing; the scratch add-on counts remain until the next
                    // product selection clears them.
                    dialog.cancel();
                    break;
            }
        }

    }

    /**
     * Declares a single refresh_cart callback for redrawing the cart.
     */
    interface call_refresh_cart {
        public void refresh_cart();
    }

}
