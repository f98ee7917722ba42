/*
 * Lets the user pick an active product from a searchable list, choose a quantity and add-ons in a
 * full-screen dialog, and write the priced result into the local cart tables. onCreate loads the
 * GST switches from t_setting, fills the list through display_product and wires up the list and
 * the search box. Tapping a row clears the draft add-on table, stores the product id in
 * pdt_id_selected and opens the dialog. Each add-on row in the dialog keeps its count in
 * t_draft_select_addon as plus or minus is pressed. Confirming reads that draft table back,
 * computes add-on, GST and total amounts, and inserts one t_cart row plus one t_cart_addon row per
 * chosen add-on. It then closes the activity.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shares one open database handle, the GST settings and the current product id as fields. The item
 * click listener, the dialog buttons and the add-on adapter are all inner classes that read them.
 */
public class select_product extends AppCompatActivity {
    /**
     * Kept so anonymous listeners, where this would be the listener itself, can still pass the
     * activity to LayoutInflater and AlertDialog.Builder.
     */
    final Context context = this;
    SQLiteDatabase posDB;
    ListView productList;
    /**
     * Written by the list item click and read later by CustomListener on confirm, so only one
     * product selection is in progress at a time.
     */
    String pdt_id_selected;

    /**
     * Scratch calendar fields, overwritten on every confirm just before this_time_stamp is built
     * from them.
     */
    private int yr, mon,dy ;
    private int hr, min, sec;
    String this_time_stamp = "";
    /**
     * Filled from t_setting in onCreate. If that table has no row they keep these initial values,
     * so set_gst is not YES and confirm stores the line with zero GST.
     */
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_product);

        // Opens the same private database file on each launch, creating it if absent; every query
        // in the class goes through this handle.
        posDB = openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);

        // Only the first row the query returns is used for the settings.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null ) {
            if  (cursor.moveToFirst()) {
                set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
                set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
                set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"))+0;
            }
        }

        // The list is filled once on start; the search close handler makes the same call to
        // restore it.
        productList = (ListView)findViewById(R.id.productList);
        display_product("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
                // Clears every draft add-on count before the dialog is built. The new product then
                // starts with all add-ons at zero, and confirm never picks up counts left from an
                // earlier product.
                posDB.execSQL("delete from  t_draft_select_addon ;");

                // The product id is read back from the row view that display_product bound, not
                // looked up by position. It therefore stays correct after a search has filtered
                // the list.
                TextView txt = (TextView) container.findViewById(R.id.list_pdt_id);
                pdt_id_selected = txt.getText().toString();

                LayoutInflater li = LayoutInflater.from(context);
                View promptView = li.inflate(R.layout.prompt_qty, parent, false);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(promptView);

                TextView promptview_product_text = (TextView)promptView.findViewById(R.id.textView_product_text);
                TextView promptview_product_price = (TextView)promptView.findViewById(R.id.textView_product_price);

                // Fills the dialog header with the product's name and its price at two decimals,
                // so 3.5 shows as 3.50.
                Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id=? ", new String[] { pdt_id_selected } );
                if (cursor_pdt_name != null ) {
                    if  (cursor_pdt_name.moveToFirst()) {
                        promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));
                        promptview_product_price.setText(String.format("%.2f",cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_price"))));
                    }
                    cursor_pdt_name.close();
                }

                EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);
                // The quantity starts at 1. Confirm rejects an empty field or the exact text 0.
                input_qty.setText("1");

                ListView AddonList = (ListView)promptView.findViewById(R.id.listView_addon);
                ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> map = new HashMap<String, String>();
                // Builds the add-on choices in two steps. Each assignment row for the product
                // names an add-on id, and that add-on is listed only if its own row exists with
                // status ACTIVE. Assignments to inactive or missing add-ons are left out, and the
                // rest keep the order the assignment query returns.
                Cursor c = posDB.rawQuery("select * from t_addon_assignment " +
                        "       where asg_product_id = ? ", new String[] { pdt_id_selected } );
                if (c != null ) {
                    if  (c.moveToFirst()) {
                        do {
                            Cursor cursor_addon = posDB.rawQuery("select * from t_addon   " +
                                    " where add_id = ? and add_status = 'ACTIVE'  ", new String[] { String.valueOf(c.getString(c.getColumnIndex("asg_addon_id"))) } );
                            if (cursor_addon != null) {
                                if  (cursor_addon.moveToFirst()) {
                                    String add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                                    String add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                                    String add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));

                                    map = new HashMap<String, String>();
                                    map.put("id", add_id);
                                    map.put("name",add_name);
                                    map.put("code",add_code);
                                    mylist.add(map);
                                }
                                cursor_addon.close();
                            }
                        } while(c.moveToNext());
                    }
                    c.close();
                }

                // Only id and name are bound to views, while the code key rides along in each map.
                // The counts and buttons come from MyAddonSelectionAdapter, which reads the counts
                // from the draft table.
                ListAdapter addonListAdapter = new MyAddonSelectionAdapter(
                        getApplicationContext(), mylist, R.layout.row_addon_selection,
                        new String[] { "id", "name" },
                        new int[] { R.id.list_addon_id,R.id.list_addon_name });
                AddonList.setAdapter(addonListAdapter);


                // With cancel disabled, the back key and an outside tap do not close the dialog;
                // only the close and confirm buttons do.
                alertDialogBuilder.setCancelable(false);
                final AlertDialog alertD = alertDialogBuilder.create();
                // Clearing these flags lets the quantity EditText take focus and raise the
                // keyboard. The soft input mode keeps the keyboard shown while the dialog is up.
                alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                // Copies the window's current attributes and only changes the size, so the dialog
                // fills the screen in both directions.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = alertD.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                alertD.show();

                // Both buttons share the CustomListener class, which tells them apart by view id.
                Button button_add = (Button) promptView.findViewById(R.id.button_confirm);
                button_add.setOnClickListener(new CustomListener(alertD,promptView));
                ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
                button_close.setOnClickListener(new CustomListener(alertD,promptView));

            }
        };
        productList.setOnItemClickListener(itemClickListener);

        SearchView searchView = (SearchView)findViewById(R.id.productSearch);
        // Closing the search shows the full list again. Returning false lets the SearchView also
        // run its own close handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                display_product("");

                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Filtering happens only on submit. The text-change callback does nothing, so the list
            // keeps the last submitted result while the user types.
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_product(search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    /**
     * Handles the close and confirm buttons of one quantity dialog. It keeps the dialog and its
     * inflated view so confirm can read the quantity field and the dialog can be closed.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        public CustomListener(Dialog dialog,View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.button_close:
                    // Any draft add-on rows stay in the table after cancel until the next product
                    // tap clears them.
                    dialog.cancel();
                    break;
                case R.id.button_confirm:
                    EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);
                    // The quantity text is checked here before anything is written; a rejected
                    // value only shows a toast and leaves the dialog open.
                    if (input_qty.getText().toString().equals("") || input_qty.getText().toString().equals("0")) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 10);
                        toast. show ();
                    } else {
                        // The dialog is dismissed before any database work. If the product row is
                        // not found, nothing is written and the activity stays open.
                        dialog.dismiss();
                        Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] { pdt_id_selected } );
                        if (cursor != null ) {
                            if  (cursor.moveToFirst()) {
                                double total_addon_amount = 0;
                                // Only draft rows with a count above zero count, so an add-on
                                // pressed up and back down to 0 is ignored. This cursor stays open
                                // and is walked twice: here for the sum, and below to insert the
                                // add-on rows.
                                Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon where dsa_quantity > 0 ", null);
                                if (cursor_addon != null && cursor_addon.getCount() > 0) {
                                    if  (cursor_addon.moveToFirst()) {
                                        do {

                                            // The price is looked up by add-on id without the
                                            // ACTIVE filter used when listing. An id with no
                                            // t_addon row adds nothing to the sum.
                                            Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon   " +
                                                    " where add_id = ? ", new String[] { String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id"))) } );
                                            if (cursor_addon_info != null) {
                                                if  (cursor_addon_info.moveToFirst()) {
                                                    String add_name = cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"));
                                                    double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                                    // Each add-on costs its count times its unit price,
                                                    // independent of the product quantity. For example,
                                                    // 2 of an add-on at 0.50 adds 1.00.
                                                    double this_addon_total_amount = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * add_price;
                                                    total_addon_amount = total_addon_amount + this_addon_total_amount;
                                                }
                                                cursor_addon_info.close();
                                            }

                                        } while(cursor_addon.moveToNext());
                                    }
                                }
                                // The amount before GST is the unit price times the quantity plus
                                // the add-on sum. For example, price 3.50, quantity 2 and add-ons
                                // worth 1.00 give 8.00.
                                double before_gst_amount = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price"))) * Double.valueOf(input_qty.getText().toString());
                                before_gst_amount = before_gst_amount + total_addon_amount;
                                double gst_amount ;
                                double total_amount;
                                double gst_percentage = 0;
                                String gst_mode = "";
                                String gst_code = "";

                                // A product whose GST code has no t_gst row keeps a rate of 0.
                                Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code = ? ", new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_gst_code"))) } );
                                if (cursor_gst != null ) {
                                    if  (cursor_gst.moveToFirst()) {
                                        gst_percentage = cursor_gst.getDouble(cursor_gst.getColumnIndex("gst_percentage"));
                                    }
                                    cursor_gst.close();
                                }

                                gst_code = cursor.getString(cursor.getColumnIndex("pdt_gst_code"));
                                gst_mode = cursor.getString(cursor.getColumnIndex("pdt_gst_mode"));

                                // GST is worked out per item only when the setting is YES and the
                                // computation mode is ITEM. Every other case stores the line with
                                // zero GST, zero rate and an empty mode and code.
                                if (set_gst.equals("YES")) {
                                    if (set_gst_computation.equals("ITEM")) {
                                        // Inclusive prices already contain the tax, so the tax is
                                        // taken out of the amount. At 6 percent on 10.60, GST is
                                        // 10.60*6/106 = 0.60, the total stays 10.60 and the net
                                        // becomes 10.00.
                                        if (gst_mode.equals("INCLUSIVE")) {
                                            gst_amount = roundTwoDecimals(before_gst_amount * gst_percentage / (gst_percentage + 100));
                                            total_amount = roundTwoDecimals(before_gst_amount);
                                            // The net is derived by subtracting the rounded GST
                                            // from the rounded total rather than rounded on its
                                            // own.
                                            before_gst_amount = total_amount - gst_amount;
                                        } else {
                                            // Exclusive pricing adds tax on top: at 6 percent on
                                            // 10.00, GST is 0.60 and the total 10.60. Any mode
                                            // other than INCLUSIVE takes this branch.
                                            gst_amount = roundTwoDecimals(before_gst_amount * gst_percentage / 100);
                                            total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
                                        }
                                    } else {
                                        gst_amount = 0;
                                        total_amount = roundTwoDecimals(before_gst_amount);
                                        gst_percentage = 0;
                                        gst_mode = "";
                                        gst_code = "";
                                    }
                                } else {
                                    gst_amount = 0;
                                    total_amount = roundTwoDecimals(before_gst_amount);
                                    gst_percentage = 0;
                                    gst_mode = "";
                                    gst_code = "";
                                }


                                // Builds the timestamp from the device clock as year-month-day
                                // hour:minute:second with two-digit fields. Calendar months start
                                // at 0, hence mon+1, so index 2 becomes 03. A trailing space is
                                // part of the stored text.
                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy= c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min= c.get(Calendar.MINUTE);
                                sec= c.get(Calendar.SECOND);

                                this_time_stamp = yr + "-" + String.format("%02d",(mon+1)) +
                                        "-" + String.format("%02d",dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d",(hr+0)) + ":"
                                        + String.format("%02d",(min+0)) + ":"
                                        + String.format("%02d",sec) + " " ;

                                // Inserts one cart line under the literal cart id 1, with serial
                                // number and order remark stored empty and the three discount
                                // columns as 0.00. Amounts and quantity are bound as
                                // String.valueOf text of doubles, so quantity 2 is stored as 2.0
                                // and an amount of 8 as 8.0.
                                posDB.execSQL("insert into t_cart (" +
                                        "   crt_cart_id , " +
                                        "   crt_product_id , " +
                                        "   crt_product_code,  " +
                                        "   crt_product_barcode,  " +
                                        "   crt_product_name,  " +
                                        "   crt_serial_no,  " +
                                        "   crt_order_remark,  " +
                                        "   crt_price ,  " +
                                        "   crt_cost,  " +
                                        "   crt_quantity,  " +
                                        "   crt_uom,  " +
                                        "   crt_total_addon,  " +
                                        "   crt_discount_percentage,  " +
                                        "   crt_discount_value,  " +
                                        "   crt_discount_total,  " +
                                        "   crt_total_before_gst,  " +
                                        "   crt_gst_mode,  " +
                                        "   crt_gst_code,  " +
                                        "   crt_gst_percentage,  " +
                                        "   crt_gst_amount,  " +
                                        "   crt_total_amount,  " +
                                        "   created_date,  " +
                                        "   modified_date  " +
                                        "   ) " +

                                        "values ( " +
                                        " '1', " +
                                        " ?, " +
                                        " ?, " +
                                        " ?, " +
                                        " ?, " +
                                        " '', " +
                                        " '', " +
                                        " ?, " +
                                        " ?, " +
                                        " ?, " +
                                        " ?, " +
                                        " ?, " +
                                        " '0.00', " +
                                        " '0.00', " +
                                        " '0.00', " +
                                        " ?, " +
                                        " ?, " +
                                        " ?, " +
                                        " ?, " +
                                        " ?, " +
                                        " ?, " +
                                        " ?,"+
                                        " ?"+
                                        " );", new Object[] {
                                        cursor.getString(cursor.getColumnIndex("pdt_id")),
                                        cursor.getString(cursor.getColumnIndex("pdt_code")),
                                        cursor.getString(cursor.getColumnIndex("pdt_barcode")),
                                        cursor.getString(cursor.getColumnIndex("pdt_name")),
                                        cursor.getString(cursor.getColumnIndex("pdt_price")),
                                        cursor.getString(cursor.getColumnIndex("pdt_cost")),
                                        String.valueOf(0+Double.valueOf(input_qty.getText().toString())),
                                        cursor.getString(cursor.getColumnIndex("pdt_uom")),
                                        String.valueOf(total_addon_amount),
                                        String.valueOf(before_gst_amount),
                                        gst_mode,
                                        gst_code,
                                        String.valueOf(gst_percentage),
                                        String.valueOf(gst_amount),
                                        String.valueOf(total_amount),
                                        this_time_stamp,
                                        this_time_stamp } );

                                // row id of the cart line just inserted, used to link its add-ons
                                Long crt_id;
                                crt_id = Long.valueOf(0);
                                // Takes the highest ROWID in t_cart as the new line's id. If the
                                // query returns nothing, crt_id stays 0.
                                String sql = "SELECT ROWID from t_cart order by ROWID DESC limit 1; ";
                                Cursor cursor_last_id = posDB.rawQuery(sql, null);
                                if (cursor_last_id != null) {
                                    if (cursor_last_id.moveToFirst()) {
                                        crt_id = cursor_last_id.getLong(0);

                                    }
                                    cursor_last_id.close();
                                }

                                // This is the second pass over the same draft cursor. Each counted
                                // add-on with a t_addon row becomes one t_cart_addon line linked
                                // by crt_id. It carries the same count, per-add-on amount and
                                // timestamp that the sum above used.
                                if (cursor_addon != null && cursor_addon.getCount() > 0) {
                                    if  (cursor_addon.moveToFirst()) {
                                        do {

                                            Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon   " +
                                                    " where add_id = ? ", new String[] { String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id"))) } );
                                            if (cursor_addon_info != null) {
                                                if  (cursor_addon_info.moveToFirst()) {
                                                    double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                                    double this_addon_total_amount = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * add_price;
                                                    posDB.execSQL(
                                                            "insert into t_cart_addon (" +
                                                                    "   crd_cart_id ," +
                                                                    "   crd_crt_id ," +
                                                                    "   crd_addon_id ," +
                                                                    "   crd_addon_code ," +
                                                                    "   crd_addon_name, " +
                                                                    "   crd_price, " +
                                                                    "   crd_cost, " +
                                                                    "   crd_quantity , " +
                                                                    "   crd_uom, " +
                                                                    "   crd_total_amount, " +
                                                                    "   created_date, " +
                                                                    "   modified_date " +
                                                                    "   ) " +

                                                                    "values ( " +
                                                                    " '1', " +
                                                                    " ?, " +
                                                                    " ?, " +
                                                                    " ?, " +
                                                                    " ?, " +
                                                                    " ?, " +
                                                                    " ?, " +
                                                                    " ?, " +
                                                                    " ?, " +
                                                                    " ?, " +
                                                                    " ?,"+
                                                                    " ?"+
                                                                    " );", new Object[] {
                                                                    String.valueOf(crt_id),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_id")),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_code")),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name")),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_price")),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_cost")),
                                                                    cursor_addon.getString(cursor_addon.getColumnIndex("dsa_quantity")),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_uom")),
                                                                    String.valueOf(this_addon_total_amount),
                                                                    this_time_stamp,
                                                                    this_time_stamp } );
                                                }
                                                cursor_addon_info.close();
                                            }

                                        } while(cursor_addon.moveToNext());
                                    }
                                }
                                // Closed only after both passes, since the insert loop reuses the
                                // cursor.
                                cursor_addon.close();

                                // Ends the activity once the cart rows are written, returning to
                                // the screen that started it.
                                finish();

                            }
                            cursor.close();
                        }



                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the product list from ACTIVE t_product rows, replacing the adapter on each call. A
     * search word w is wrapped as %w%, so submitting tea matches any product whose name, code or
     * barcode contains tea. SQLite LIKE compares ASCII letters without regard to case by default.
     */
    public void display_product(String search_word) {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        int colIDIndex;
        int colCodeIndex;
        int colNameIndex;
        int colPriceIndex;
        int colUOMIndex;
        int colBarcodeIndex;

        Cursor c;
        if (search_word!=null){
            String like_word = "%" + search_word + "%";
            c = posDB.rawQuery("SELECT "                   +
                    "pdt_id," +
                    "pdt_code, " +
                    "pdt_name, "                   +
                    "pdt_price , "                   +
                    "pdt_uom , " +
                    " pdt_barcode  " +
                    "FROM t_product where pdt_status='ACTIVE' "  +
                    " and (  pdt_name like ? or pdt_code like ?   " +
                    "or pdt_barcode like ?   ) " +
                    "  ", new String[] { like_word, like_word, like_word });
        } else {
            c = posDB.rawQuery("SELECT "                   +
                    "pdt_id," +
                    "pdt_code ,"             +
                    "pdt_name, "                   +
                    "pdt_price , "                   +
                    "pdt_uom, " +
                    " pdt_barcode FROM t_product where pdt_status='ACTIVE' ",null);
        }

        // With no matching rows the loop is skipped and an empty list is set, which clears the
        // view.
        if (c != null && c.getCount() != 0) {
            colCodeIndex = c.getColumnIndex("pdt_code");
            colNameIndex = c.getColumnIndex("pdt_name");
            colPriceIndex = c.getColumnIndex("pdt_price");
            colUOMIndex = c.getColumnIndex("pdt_uom");
            colBarcodeIndex = c.getColumnIndex("pdt_barcode");
            colIDIndex = c.getColumnIndex("pdt_id");

            if (c.moveToFirst()) {
                do {
                    String pdt_code = c.getString(colCodeIndex);
                    String pdt_name = c.getString(colNameIndex);
                    // The price text uses %.2f in the device's default locale, so 3.5 shows as
                    // 3.50, and some locales use a comma as the separator.
                    String pdt_price = String.format("%.2f",c.getFloat(colPriceIndex));
                    String pdt_uom = c.getString(colUOMIndex);
                    String pdt_barcode = c.getString(colBarcodeIndex);
                    String pdt_id = c.getString(colIDIndex);
                    // Each row gets a fresh map; reusing one map would make every row show the
                    // last product.
                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("price", pdt_price);
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();

        // The id column is bound to list_pdt_id, which the item click reads back to know which
        // product was tapped.
        ListAdapter productListAdapter = new SimpleAdapter(
                this, mylist, R.layout.row_product,
                new String[] { "id", "code", "name" , "price" , "uom" , "barcode" },
                new int[] { R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name , R.id.list_pdt_price , R.id.list_pdt_uom , R.id.list_pdt_barcode });
        productList.setAdapter(productListAdapter);
    }

    /**
     * Rounds to at most two decimals by formatting and then parsing, so 0.6000000001 becomes the
     * text 0.6 and then the double 0.6. US symbols keep the separator a dot, so Double.valueOf can
     * parse it under any device locale. The pattern has no grouping, so 1234.567 becomes 1234.57.
     * DecimalFormat rounds half-even by default.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Extends SimpleAdapter so each add-on row also shows its draft count and gets plus and minus
     * buttons that write through to t_draft_select_addon.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter {
        public MyAddonSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // The base class binds id and name first, so the id view already holds this row's
            // add-on id when it is read back below.
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
            final String addon_id_selected = txt.getText().toString();
            final TextView qty = (TextView) view.findViewById(R.id.list_addon_qty);
            // The shown count is read from the draft table each time a row is drawn. A row redrawn
            // after scrolling therefore shows the stored count, and a row with no draft entry
            // shows 0.
            Cursor cursor_qty = posDB.rawQuery("select dsa_quantity from t_draft_select_addon    " +
                    " where dsa_addon_id = ? ", new String[] { addon_id_selected } );
            qty.setText(String.valueOf(cursor_qty.moveToFirst() ? cursor_qty.getInt(0) : 0));
            cursor_qty.close();

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {

                    // The new count is taken from the row's text, incremented and shown before the
                    // table is written. this_qty is reset from that text on every click.
                    this_qty = Integer.valueOf(qty.getText().toString());
                    this_qty = this_qty + 1;
                    qty.setText(String.valueOf(this_qty));

                    // Updates the draft row if one exists for this add-on and inserts it
                    // otherwise, so this code writes at most one draft row per add-on id.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    " +
                            " where dsa_addon_id = ? ", new String[] { addon_id_selected } );
                    if (cursor_addon != null ) {
                        if  (cursor_addon.moveToFirst()) {

                            posDB.execSQL("update t_draft_select_addon set    " +
                                    "dsa_quantity = ?   " +
                                    " where  dsa_addon_id = ?  ;", new Object[] { String.valueOf(this_qty), String.valueOf(addon_id_selected) });

                        } else {
                            posDB.execSQL("insert into t_draft_select_addon (   " +
                                    "   dsa_addon_id ,   " +
                                    "   dsa_quantity    " +
                                    "   ) values (  " +
                                    "?,   " +
                                    "?   " +
                                    ");", new Object[] { String.valueOf(addon_id_selected), String.valueOf(this_qty) });
                        }
                    }
                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {

                    this_qty = Integer.valueOf(qty.getText().toString());
                    // At zero the press does nothing, so counts never go below 0. A count brought
                    // back to 0 stays as a row with quantity 0, which confirm skips.
                    if (this_qty>0) {
                        this_qty = this_qty - 1;

                        qty.setText(String.valueOf(this_qty));

                        Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    " +
                                " where dsa_addon_id = ? ", new String[] { addon_id_selected } );
                        if (cursor_addon != null ) {
                            if  (cursor_addon.moveToFirst()) {


                                    posDB.execSQL("update t_draft_select_addon set    " +
                                            "dsa_quantity = ?   " +
                                            " where  dsa_addon_id = ?  ;", new Object[] { String.valueOf(this_qty), String.valueOf(addon_id_selected) });



                            } else {
                                // Uses the same update-or-insert pattern as the plus button,
                                // writing the lowered count.
                                posDB.execSQL("insert into t_draft_select_addon (   " +
                                        "   dsa_addon_id ,   " +
                                        "   dsa_quantity    " +
                                        "   ) values (  " +
                                        "?,   " +
                                        "?   " +
                                        ");", new Object[] { String.valueOf(addon_id_selected), String.valueOf(this_qty) });
                            }
                        }
                    }
                }
            });

            return view;
        }
    }

    /**
     * Scratch count shared by every plus and minus handler. Each click sets it from the row's text
     * before using it, so no value carries over between clicks.
     */
    int this_qty;
}
