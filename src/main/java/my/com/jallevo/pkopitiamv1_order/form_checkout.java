/*
 * Runs the checkout screen of a point-of-sale order app. It reads settings, the cart customer and
 * the cart lines from the local order database, shows GST and totals rounded to the nearest 0.05,
 * and builds one payment tab for Cash plus one for each row of t_payment_mode. Tab fragments call
 * refresh_payment to re-sum t_cart_payment into the payment field. Pressing Pay recomputes the
 * totals, checks the paid amount and the cash-only change rule, takes the next order number from
 * t_setting, and copies the cart into invoice tables in a second database. It then clears the cart
 * tables and resets the cart customer. onCreate must run first, because the click handler and
 * refresh_payment use the databases and views it opens and binds.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements the payment_tab_content.call_refresh_payment callback, so a tab fragment can make
 * this screen re-read the payment total without reloading the activity.
 */
public class form_checkout extends AppCompatActivity implements payment_tab_content.call_refresh_payment {

    final Context context = this;
    /**
     * posDB holds the working data read and cleared here: t_setting, t_cart, t_cart_addon,
     * t_cart_customer, t_cart_payment and t_payment_mode.
     */
    SQLiteDatabase posDB;
    /**
     * tranDB only receives the posted invoice header, item, add-on and payment rows. The one read
     * from it is the ROWID lookup for the item just inserted.
     */
    SQLiteDatabase tranDB;

    /**
     * Refilled on each Pay press as "yyyy-MM-dd HH:mm:ss " with a trailing space. Every invoice
     * row written by that press gets it as both created_date and modified_date.
     */
    String this_time_stamp = "";
    /**
     * yr through sec are refilled from Calendar on every Pay press and only feed the two stamps
     * built there.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    /**
     * "YES" sends the posting path into the printing branch. Any other value, including the empty
     * default used when t_setting has no row, skips it.
     */
    String set_printing_status = "";
    /**
     * Falls back to "1" when the column is null or t_setting is empty.
     */
    String set_print_quantity = "";
    /**
     * Only the exact text "YES" turns GST on. When t_setting has no row this stays null, and the
     * "YES".equals checks then take the no-GST branch.
     */
    String set_gst;
    /**
     * "HEADER" recomputes GST once from the summed pre-GST total. Any other value uses the GST
     * already stored on each cart line.
     */
    String set_gst_computation;
    TextView fchange;
    TextView fpayment;

    //set customer details variable
    String customer_code="";
    String customer_name  = ""   ;
    String customer_address_billing   = ""   ;
    String customer_address_delivery   = "";
    String customer_gst_no   = "";
    /**
     * Stays 0.00 when t_cart_customer has no row. It is copied as text into ivh_customer_discount.
     */
    Double customer_discount = 0.00;

    TextView  textView_total_amount;
    TextView  textView_total_gst;
    TextView  textView_total_amount_rounded;
    TextView  textView_gst_amount;
    /**
     * Read as a whole percent: 6 gives a factor of 6 / 100 = 0.06 in the HEADER computation.
     */
    float set_gst_percentage = 0;

    /**
     * Stopped and shut down in onPause when it is not null.
     */
    TextToSpeech t1;


    //Code for Tab
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    /**
     * Each tab is a map with "code" and "name" keys. A map's index in mytablist equals its pager
     * position, so getItem and getPageTitle look tabs up by position.
     */
    HashMap<String, String> map = new HashMap<String, String>();
    /**
     * Static tab count set from mytablist.size() in onCreate. MyAdapter.getCount returns it, so it
     * must be set before the adapter is attached.
     */
    public static int int_items = 0 ;
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Keeps the order number of the sale just posted when auto print is on.
     */
    Long last_id_memory;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_checkout);
        // Opening the same names in every onCreate gives this screen the same data that other
        // screens of the app write.
        posDB = this.openOrCreateDatabase("pkopitiam_order_db", MODE_PRIVATE, null);
        tranDB = this.openOrCreateDatabase("pkopitiam_order_transaction_db", MODE_PRIVATE, null);

        //get settings
        String query_setting = "select * from t_setting ";
        // Only the first row of t_setting is used, so the settings are treated as a single-row
        // table.
        Cursor cursor_setting = posDB.rawQuery(query_setting, null);
        // Check if our result was valid.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_printing_status = cursor_setting.getString(cursor_setting.getColumnIndex("set_auto_print_invoice"));
            set_print_quantity = cursor_setting.getString(cursor_setting.getColumnIndex("set_print_quantity"));
            // A null quantity column becomes "1" so the quantity is never null after this block.
            if (set_print_quantity == null) {
                set_print_quantity = "1";
            }
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage = 0 + cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"));
        }else{
            set_printing_status = "";
            set_print_quantity = "1";
        }
        // The cursor is closed whether or not a row was found.
        cursor_setting.close();

        //Calculate total amount base on cart
        textView_total_amount = (TextView) findViewById(R.id.txt_total_amount);
        textView_total_gst = (TextView) findViewById(R.id.txt_total_gst);
        textView_total_amount_rounded = (TextView) findViewById(R.id.txt_total_amount_rounded);
        textView_gst_amount = findViewById(R.id.textView_gst_amount);


        fpayment   = (TextView) findViewById(R.id.payment_amount) ;
        fchange   = (TextView) findViewById(R.id.change_amount) ;


        //get customer
        String query_cart_customer = "select * from t_cart_customer ";
        // Only the first t_cart_customer row is read. With no row, the customer fields keep their
        // empty defaults and a discount of 0.00.
        Cursor cursor_cart_customer = posDB.rawQuery(query_cart_customer, null);
        // Check if our result was valid.
        if (cursor_cart_customer != null) {
            if (cursor_cart_customer.moveToFirst()) {
                customer_code = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_code"));
                customer_name = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_name"));
                customer_address_billing = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_address_billing"));
                customer_address_delivery = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_address_delivery"));
                customer_gst_no = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_gst_no"));
                customer_discount = cursor_cart_customer.getDouble(cursor_cart_customer.getColumnIndex("ctc_discount_percentage"));
            }
        }
        // Closed right after the one-row read, before the totals query opens its own cursor.
        cursor_cart_customer.close();

        //let the window take focus and interact with the soft keyboard
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        //calculate value
        String Query = "Select sum(crt_discount_total) as discount_amount,   ifnull(sum(crt_total_before_gst), 0) as before_gst_amount ,  ifnull(sum(crt_gst_amount), 0) as gst_amount,   ifnull(sum(crt_total_amount), 0) as total_amount  from t_cart ; ";

        // Sums every cart line in one row. ifnull turns an empty cart into 0 for the pre-GST, GST
        // and total columns. discount_amount has no ifnull, so it comes back null for an empty
        // cart.
        Cursor cursor= posDB.rawQuery(Query, null);
        if (cursor != null) {
            if(cursor.moveToFirst()){
                // Float locals, so the totals shown here carry float precision before they are
                // rounded for display.
                Float discount_amount = Float.valueOf(0);
                Float before_gst_amount = Float.valueOf(0);
                Float gst_amount = Float.valueOf(0);
                Float total_amount = Float.valueOf(0);
                Float total_amount_rounded = Float.valueOf(0);

                // Three cases set the totals. HEADER GST: 100.00 pre-GST at 6% gives 6.00 GST and
                // 106.00 total. Line GST: the summed line columns are used as stored. No GST: the
                // stored total is used with zero GST. Each case then rounds the total to 0.05.
                if ("YES".equals(set_gst)) {
                    if (set_gst_computation.equals("HEADER")) {
                        before_gst_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                        // GST is recomputed from the summed pre-GST amount, so any per-line
                        // crt_gst_amount values are ignored in this mode.
                        gst_amount = (before_gst_amount * (set_gst_percentage / 100));
                        total_amount = before_gst_amount + gst_amount;
                        // Rounds to the nearest 0.05 by scaling by 20. For 10.03: 200.6 rounds to
                        // 201, and 201 / 20 = 10.05. For 10.02: 200.4 rounds to 200, giving 10.00.
                        total_amount_rounded = Float.valueOf(Math.round(total_amount * 20)) / 20;
                    } else {
                        before_gst_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                        // Line-level mode trusts the summed crt_gst_amount and crt_total_amount,
                        // so the displayed GST is whatever the cart lines hold.
                        gst_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")));
                        total_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                        total_amount_rounded = Float.valueOf(Math.round(total_amount * 20)) / 20;
                    }
                }else {
                    before_gst_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                    gst_amount = Float.valueOf(0);
                    total_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                    total_amount_rounded = Float.valueOf(Math.round(total_amount * 20)) / 20;
                    // With GST off, both GST views are removed from the layout rather than showing
                    // 0.00.
                    textView_gst_amount.setVisibility(View.GONE);
                    textView_total_gst.setVisibility(View.GONE);
                }

                // roundTwoDecimals trims the value to two places, and %.2f then restores trailing
                // zeros: 6.5 is shown as "6.50".
                textView_total_gst.setText(   String.valueOf(    String.format("%.2f", roundTwoDecimals( gst_amount)   )    )   );
                textView_total_amount.setText(   String.valueOf(    String.format("%.2f", roundTwoDecimals( total_amount)   )    )   );
                textView_total_amount_rounded.setText(   String.valueOf(    String.format("%.2f", roundTwoDecimals( total_amount_rounded)   )    )   );
            }
        }
        // This cursor is separate from the one re-queried on Pay, which repeats the same sums at
        // click time.
        cursor.close();


        //START Codding for Tab
        //Cash tab is always added first
        map = new HashMap<String, String>();
        map.put("code", "CASH");
        map.put("name", "Cash");
        mytablist.add(map);


        // Adds one tab per t_payment_mode row, in the order the query returns them, after the Cash
        // tab at position 0.
        Cursor c = posDB.rawQuery("SELECT * FROM t_payment_mode  ", null);
        // The getCount() > 0 guard makes sure moveToFirst lands on a row before the do-while reads
        // its first column values.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {
                    //Loop through the rows, adding to the list
                    map = new HashMap<String, String>();
                    map.put("code", c.getString(c.getColumnIndex("pym_code")));
                    map.put("name", c.getString(c.getColumnIndex("pym_name")));
                    mytablist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();


        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        //now put all job we need tab
        int_items = mytablist.size();

        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        // Setting the limit to the tab count keeps every tab fragment alive while paging, so
        // amounts typed in one tab survive switching tabs.
        viewPager.setOffscreenPageLimit(int_items);


        // link the tabs to the pager once the tab layout has been laid out
        tabLayout.post(new Runnable(){
            @Override
            public void run() {
                // Posted to run after layout. setupWithViewPager builds one tab per adapter page,
                // titled by getPageTitle.
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        Button button_back = (Button) findViewById(R.id.btn_back);
        // Back only closes the screen. The cart, customer and recorded payments stay in posDB for
        // the next visit.
        button_back.setOnClickListener( new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        Button button_payment = (Button) findViewById(R.id.btn_payment);
        button_payment.setOnClickListener( new  View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts false. It becomes true only when the change is zero or more and the
                // payment is positive, and the cash rules below can set it false again.
                Boolean payment_valid = false;
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // Calendar.MONTH is zero-based, so 1 is added: month index 2 becomes "03". Each
                // part is zero-padded to two digits.
                this_time_stamp = yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp =  this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0))+ ":" + String.format("%02d", sec)+ " ";

                // Date-only stamp in yyyy-MM-dd form, stored as ivh_date.
                String this_date_stamp = yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d", dy) ;


                // The totals are queried again at click time rather than reused from onCreate, so
                // the invoice reflects the cart as it is when Pay is pressed.
                String Query = "Select sum(crt_discount_total) as discount_amount,   ifnull(sum(crt_total_before_gst), 0) as before_gst_amount ,  ifnull(sum(crt_gst_amount), 0) as gst_amount,   ifnull(sum(crt_total_amount), 0) as total_amount  from t_cart ; ";

                Cursor cursor= posDB.rawQuery(Query, null);
                if (cursor != null) {
                    if(cursor.moveToFirst()){
                        double before_gst_amount;
                        double gst_amount;
                        double total_amount;
                        double total_amount_rounded;

                        // Same three-way GST logic as in onCreate. The values pass through
                        // Float.valueOf, so they carry float precision even though the locals are
                        // double.
                        if ("YES".equals(set_gst)) {
                            if (set_gst_computation.equals("HEADER")) {
                                before_gst_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                                gst_amount = (before_gst_amount * (set_gst_percentage / 100));
                                total_amount = before_gst_amount + gst_amount;
                                // Same 0.05 rounding: a total of 12.37 scales to 247.4, rounds to
                                // 247, and 247 / 20 gives 12.35.
                                total_amount_rounded = Float.valueOf(Math.round(total_amount * 20)) / 20;
                                Log.d("Checkout","Final Amount:" + String.valueOf(total_amount));
                            } else {
                                before_gst_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                                gst_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")));
                                total_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                                total_amount_rounded = Float.valueOf(Math.round(total_amount * 20)) / 20;
                            }
                        }else {
                            before_gst_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                            gst_amount = 0.0;
                            total_amount   =   Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                            total_amount_rounded = Float.valueOf(Math.round(total_amount * 20)) / 20;
                        }

                        // The rounding adjustment is rounded minus exact. For example, 10.05 -
                        // 10.03 = 0.02, and it is negative when the total was rounded down.
                        Double rounding = roundTwoDecimals(total_amount_rounded - total_amount);

                        Double payment_amount = 0.00;
                        // An empty payment field counts as 0, which later fails the payment_amount
                        // > 0 test.
                        if(fpayment.getText().toString().equals("")){
                            payment_amount = 0.00;
                        }else{
                            // The field text normally comes from refresh_payment, which writes the
                            // payment sum with %.2f.
                            payment_amount = Double.valueOf(fpayment.getText().toString());
                        }

                        // Change is measured against the rounded total. Paying 20.00 on a rounded
                        // 10.05 gives 9.95.
                        Double change_amount = roundTwoDecimals(payment_amount - total_amount_rounded);

                        Log.d("Checkout","Change Amount:" + String.valueOf(change_amount));

                        // An empty cart with nothing paid gives 0 change and 0 payment, so it
                        // stays invalid.
                        if (change_amount >= 0) {
                            if (payment_amount > 0) {
                                payment_valid = true;
                            }
                        }

                        //now get the payment cash mode only amount setting
                        Boolean cash_mode_found  = false;
                        Double cash_mode_amount = 0.00;
                        Cursor c_payment_mode_check = posDB.rawQuery("SELECT * FROM t_cart_payment  ", null);
                        // Check if our result was valid.
                        if (c_payment_mode_check != null && c_payment_mode_check.getCount() > 0) {
                            c_payment_mode_check.moveToFirst();
                            if (c_payment_mode_check != null){
                                do {
                                    //Loop through the rows, adding to the list
                                    if (c_payment_mode_check.getString(c_payment_mode_check.getColumnIndex("ctp_code")).equals("CASH")){
                                        cash_mode_found    = true;
                                        cash_mode_amount = c_payment_mode_check.getDouble(c_payment_mode_check.getColumnIndex("ctp_amount"));
                                    }
                                }while (c_payment_mode_check.moveToNext());
                            }
                        }
                        c_payment_mode_check.close();

                        // Positive change must be backed by cash. With no CASH row,
                        // cash_mode_amount stays 0, so both checks fire and both toasts show. Card
                        // 20.00 plus cash 1.00 on a 10.05 total gives change 10.95, which is not
                        // below 1.00, so the payment is rejected.
                        if (change_amount > 0) {
                            //only allow you make change against of cash amount
                            if (cash_mode_found == false) {
                                payment_valid = false;
                                Toast toast = Toast.makeText(getApplicationContext(), "Change only allowed when you are using Cash mode", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                            }

                            //only allow you make change against of cash amount
                            if (change_amount >= cash_mode_amount) {
                                payment_valid = false;
                                Toast toast = Toast.makeText(getApplicationContext(), "Your Change amount(" + String.format("%.2f", roundTwoDecimals(change_amount)) + ") is exceeding the Cash Payment amount.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                            }
                        }

                        if (payment_valid) {


                            // 10000 is the starting number when the setting is blank or 0. It is
                            // also what gets used, with nothing saved, when t_setting has no row.
                            Long lastId = Long.valueOf(10000);
                            // ifnull maps a null setting to an empty string, so the blank case is
                            // caught by one equals("") test. A non-numeric value would make
                            // Long.valueOf throw.
                            String query_last_id = "SELECT ifnull(set_next_order_no, '') from t_setting ; ";

                            Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                            if (cursor_last_id != null) {
                                if (cursor_last_id.moveToFirst()) {
                                    String  slastId   =    cursor_last_id.getString(0) ;
                                    // The stored value is the number for this order, and the saved
                                    // value is the one after it. A blank value posts as 10000 and
                                    // saves 10001. A stored 10005 posts as 10005 and saves 10006.
                                    if (slastId.equals("")) {
                                        lastId = Long.valueOf(10000);
                                        Long nextId = lastId + 1;
                                        //simpan no next terakhir didatabase
                                        posDB.execSQL(
                                                "update   t_setting  set " +
                                                        "  set_next_order_no = '" + nextId + "'" +
                                                        "   ;");
                                    } else {
                                        lastId   =    Long.valueOf(slastId);
                                        // A stored 0 is treated like blank: this order gets 10000
                                        // and 10001 is saved.
                                        if (lastId.equals(0L)) {
                                        lastId = Long.valueOf(10000);
                                        Long nextId = lastId + 1;
                                        //simpan no next terakhir didatabase
                                        posDB.execSQL(
                                                "update   t_setting  set " +
                                                        "  set_next_order_no = '" + nextId + "'" +
                                                        "   ;");
                                    } else {
                                        Long nextId = lastId + 1;
                                        //simpan no next terakhir didatabase
                                        posDB.execSQL(
                                                "update   t_setting  set " +
                                                        "  set_next_order_no = '" + nextId + "'" +
                                                        "   ;");
                                    }
                                    }

                                }
                            }
                            // The counter update runs before any invoice rows are written, so a
                            // failure later in this handler still leaves the number used.
                            cursor_last_id.close();

                            // Insert header
                            String query = "insert into t_invoice_header (" +
                                    "   ivh_id ," +
                                    "   ivh_doc_no ," +
                                    "   ivh_date ," +
                                    "   ivh_customer_code ," +
                                    "   ivh_customer_name ," +
                                    "   ivh_customer_address_billing ," +
                                    "   ivh_customer_address_delivery ," +
                                    "   ivh_customer_gst_no ," +
                                    "   ivh_customer_discount ," +
                                    "   ivh_discount_total," +
                                    "   ivh_total_before_gst," +
                                    "   ivh_gst_amount," +
                                    "   ivh_total_amount ," +
                                    "   ivh_rounding_amount," +
                                    "   ivh_total_amount_rounded," +
                                    "   ivh_payment_amount," +
                                    "   ivh_change_amount," +
                                    "   ivh_status," +
                                    "   created_date," +
                                    "   modified_date" +
                                    "   ) values (  ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   'POSTED'," +
                                    "   ?, " +
                                    "  ?" +
                                    "  );";
                            // The order number fills both ivh_id and ivh_doc_no, and the status is
                            // fixed as 'POSTED'. The outer totals cursor is still open because
                            // discount_amount is read from it here. String.valueOf of a null
                            // column gives the text "null".
                            tranDB.execSQL(query, new Object[]{
                                    String.valueOf(lastId),
                                    String.valueOf(lastId),
                                    String.valueOf(this_date_stamp),
                                    String.valueOf(customer_code),
                                    String.valueOf(customer_name),
                                    String.valueOf(customer_address_billing),
                                    String.valueOf(customer_address_delivery),
                                    String.valueOf(customer_gst_no),
                                    String.valueOf(customer_discount),
                                    String.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount"))),
                                    String.valueOf(before_gst_amount),
                                    String.valueOf(gst_amount),
                                    String.valueOf(total_amount),
                                    String.valueOf(rounding),
                                    String.valueOf(total_amount_rounded),
                                    String.valueOf(payment_amount),
                                    String.valueOf(change_amount),
                                    String.valueOf(this_time_stamp),
                                    String.valueOf(this_time_stamp)
                            });


                            //now process cart.
                            Cursor cursor_cart = posDB.rawQuery("SELECT * FROM t_cart ", null);
                            // One invoice item is written per cart line. The getCount() > 0 guard
                            // keeps moveToFirst on a real row before the loop body reads it.
                            if (cursor_cart != null && cursor_cart.getCount() > 0) {
                                cursor_cart.moveToFirst();
                                if (cursor_cart != null) {
                                    do {
                                        query = "insert into t_invoice_item (" +
                                                "   ivi_header_id ," +
                                                "   ivi_doc_no ," +
                                                "   ivi_product_id ," +
                                                "   ivi_product_code," +
                                                "   ivi_product_barcode," +
                                                "   ivi_product_name," +
                                                "   ivi_serial_no," +
                                                "   ivi_remark," +
                                                "   ivi_price ," +
                                                "   ivi_cost," +
                                                "   ivi_quantity," +
                                                "   ivi_uom," +
                                                "   ivi_discount_percentage," +
                                                "   ivi_discount_value," +
                                                "   ivi_discount_total," +
                                                "   ivi_total_before_gst," +
                                                "   ivi_gst_code," +
                                                "   ivi_gst_percentage," +
                                                "   ivi_gst_amount," +
                                                "   ivi_total_amount," +
                                                "   ivi_status," +
                                                "   created_date," +
                                                "   modified_date" +
                                                "   ) values (  ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   'POSTED'," +
                                                "  ?, " +
                                                "  ?" +
                                                "  );";
                                        // Each cart column is copied as text into the matching
                                        // ivi_ column. The header id and document number are both
                                        // the order number, which ties the items to their header.
                                        tranDB.execSQL(query, new Object[]{
                                                String.valueOf(lastId),
                                                String.valueOf(lastId),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_code"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_barcode"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_name"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_serial_no"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_order_remark"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_cost"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_uom"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_total"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_before_gst"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_percentage"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_amount"))),
                                                String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_amount"))),
                                                String.valueOf(this_time_stamp),
                                                String.valueOf(this_time_stamp)
                                        });

                                        // crt_id is the cart-side key that links this line to its
                                        // rows in t_cart_addon.
                                        String crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));

                                        //now get the invoice last id
                                        Long lastItemId = Long.valueOf(0);
                                        // Reads the largest ROWID in t_invoice_item, which is
                                        // taken to be the row inserted just above. The add-on rows
                                        // and the ivi_total_addon update below use it as the item
                                        // id.
                                        String query_last_item_id = "SELECT ROWID from t_invoice_item order by ROWID DESC limit 1; ";

                                        Cursor cursor_last_item_id = tranDB.rawQuery(query_last_item_id, null);
                                        if (cursor_last_item_id != null) {
                                            if (cursor_last_item_id.moveToFirst()) {
                                                // lastItemId stays 0 if the table returns no row.
                                                lastItemId = cursor_last_item_id.getLong(0);
                                            }
                                        }
                                        cursor_last_item_id.close();

                                        // Float running total of this line's add-ons. It is reset
                                        // for each cart line, so each item gets only its own
                                        // add-on sum.
                                        float this_addon_sum = 0;
                                        Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon  " +
                                                "  where crd_crt_id = ? ", new String[]{String.valueOf(crt_id)});
                                        // Only add-ons whose crd_crt_id matches this cart line are
                                        // copied, through a bound parameter.
                                        if (cursor_addon != null && cursor_addon.getCount() > 0) {
                                            cursor_addon.moveToFirst();
                                            if (cursor_addon != null) {
                                                do {
                                                    query = "insert into t_invoice_item_addon (" +
                                                            "   ivd_header_id ," +
                                                            "   ivd_doc_no ," +
                                                            "   ivd_ivi_id ," +
                                                            "   ivd_addon_id ," +
                                                            "   ivd_addon_code ," +
                                                            "   ivd_addon_name," +
                                                            "   ivd_price," +
                                                            "   ivd_cost," +
                                                            "   ivd_quantity ," +
                                                            "   ivd_uom," +
                                                            "   ivd_total_amount," +
                                                            "   created_date," +
                                                            "   modified_date" +
                                                            "   ) values (  ?," +
                                                            "   ?," +
                                                            "   ?," +
                                                            "   ?," +
                                                            "   ?," +
                                                            "   ?," +
                                                            "   ?," +
                                                            "   ?," +
                                                            "   ?," +
                                                            "   ?," +
                                                            "   ?," +
                                                            "  ?, " +
                                                            "  ?" +
                                                            "  );";
                                                    // Each add-on row points to the header through the
                                                    // order number and to its item through lastItemId.
                                                    tranDB.execSQL(query, new Object[]{
                                                            String.valueOf(lastId),
                                                            String.valueOf(lastId),
                                                            String.valueOf(lastItemId),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_id"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_code"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_name"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_price"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_cost"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_quantity"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_uom"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_total_amount"))),
                                                            String.valueOf(this_time_stamp),
                                                            String.valueOf(this_time_stamp)
                                                    });
                                                    // The same crd_total_amount that was just copied is
                                                    // added to the running sum, so the item total equals
                                                    // the sum of its copied add-on rows.
                                                    this_addon_sum = this_addon_sum + cursor_addon.getFloat(cursor_addon.getColumnIndex("crd_total_amount"));
                                                } while (cursor_addon.moveToNext());
                                            }
                                        }
                                        // After closing, the sum is written into ivi_total_addon
                                        // of the item whose ivi_id equals lastItemId. A line with
                                        // no add-ons gets 0.0.
                                        cursor_addon.close();

                                        //update total after addon
                                        tranDB.execSQL(
                                                "update   t_invoice_item  set " +
                                                        "  ivi_total_addon = '" + String.valueOf(this_addon_sum) + "'" +
                                                        "   where ivi_id ='" + lastItemId + "' " +
                                                        " ;");

                                    } while (cursor_cart.moveToNext());
                                }
                            }
                            // By here every cart line, with its add-ons, has been copied to
                            // tranDB.
                            cursor_cart.close();

                            //now insert payment
                            Cursor c_payment_mode = posDB.rawQuery("SELECT * FROM t_cart_payment  ", null);
                            // Check if our result was valid.
                            if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
                                // Every recorded payment becomes one t_invoice_payment row linked
                                // by the order number.
                                c_payment_mode.moveToFirst();
                                if (c_payment_mode != null){
                                    do {
                                        //Loop through the rows, adding to the list
                                        if (c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")).equals("CASH")) {
                                            // Only the CASH row carries the change, formatted with
                                            // two decimals. For example, change 4.95 is stored as
                                            // "4.95".
                                            String payment_code = String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")));
                                            String payment_name = String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name")));
                                            String payment_mode_amount = String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")));
                                            tranDB.execSQL("insert into t_invoice_payment (" +
                                                    "   ivp_doc_no ," +
                                                    "   ivp_ivh_id ," +
                                                    "   ivp_payment_code ," +
                                                    "   ivp_payment_name ," +
                                                    "   ivp_amount ," +
                                                    "   ivp_change " +
                                                    "   ) values (  ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?" +
                                                    "   );", new Object[]{
                                                    String.valueOf(lastId),
                                                    String.valueOf(lastId),
                                                    payment_code,
                                                    payment_name,
                                                    payment_mode_amount,
                                                    String.valueOf( String.format("%.2f",   roundTwoDecimals(change_amount)    ) )
                                            });
                                        } else {
                                            // Non-cash payment rows get a literal change of '0',
                                            // so change is only ever recorded against cash.
                                            tranDB.execSQL("insert into t_invoice_payment (" +
                                                    "   ivp_doc_no ," +
                                                    "   ivp_ivh_id ," +
                                                    "   ivp_payment_code ," +
                                                    "   ivp_payment_name ," +
                                                    "   ivp_amount ," +
                                                    "   ivp_change " +
                                                    "   ) values (  ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   '" + "0" + "'" +
                                                    "   );", new Object[]{
                                                    String.valueOf(lastId),
                                                    String.valueOf(lastId),
                                                    String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                                    String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name"))),
                                                    String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))
                                            });
                                        }
                                    } while (c_payment_mode.moveToNext());
                                }
                            }
                            c_payment_mode.close();

                            // Shows the payment and the change to two decimals. Math.abs keeps the
                            // displayed change non-negative.
                            fpayment.setText(String.valueOf(    String.format("%.2f", roundTwoDecimals( payment_amount)   )    )   );
                            fchange.setText(String.valueOf(    String.format("%.2f", roundTwoDecimals(Math.abs( change_amount ) )   )    )   );

                            // Looks up a payment_tab_content by the pager's container id and calls
                            // disable_payment on it, so no more amounts can be entered for the
                            // posted sale.
                            payment_tab_content fragment = (payment_tab_content) getSupportFragmentManager().findFragmentById(R.id.viewpager);
                            fragment.disable_payment();

                            // Hiding the pager and the Pay button stops a second posting of the
                            // same sale from this screen.
                            viewPager.setVisibility(View.GONE);
                            // v is the clicked Pay button itself, and View.findViewById returns
                            // the view itself when its own id matches.
                            Button button_payment = (Button) v.findViewById(R.id.btn_payment);
                            button_payment.setVisibility(View.GONE);

                            //now delete cart
                            posDB.execSQL(
                                    "delete from t_cart; ");
                            // The cart tables are cleared only after every invoice row is written,
                            // so a failure during posting leaves the cart in place.
                            posDB.execSQL(
                                    "delete from t_cart_addon; ");
                            posDB.execSQL(
                                    "delete from t_cart_instruction; ");
                            // t_cart_payment is cleared last among the cart tables. The update
                            // below then resets every t_cart_customer row to code CASH, name Cash
                            // Sales, no GST number, zero discount and blank addresses.
                            posDB.execSQL(
                                    "delete from t_cart_payment; ");

                            //reset the customer
                            posDB.execSQL(
                                    "update   t_cart_customer  set " +
                                            "  ctc_code = 'CASH', " +
                                            "  ctc_name = 'Cash Sales'," +
                                            "  ctc_gst_no = ''," +
                                            "  ctc_discount_percentage = '0'," +
                                            "  ctc_address_billing = ''," +
                                            "  ctc_address_delivery = ''" +
                                            "   ;");


                            // The long toast shows the order number used for the invoice.
                            Toast.makeText(getApplicationContext(), "Payment Success with doc#" +  lastId  , Toast.LENGTH_LONG).show();

                            // Only the exact text "YES" from t_setting enters the printing branch.
                            if (set_printing_status.equals("YES")) {

                                // Keeps this sale's order number in a field that outlives the
                                // click handler.
                                last_id_memory = lastId;

                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                };
                                AsyncTask.execute(r);

                            }


                            if (Build.VERSION.RELEASE.startsWith("5")) {
                                String androidId = "" + this.hashCode();
                            }

                        } else {
                            // Shown whenever payment_valid ended false, including after the
                            // cash-rule toasts, so the user can see two or three toasts for one
                            // press.
                            Toast.makeText(getApplicationContext(), "Invalid Payment Amount", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Closed only at the very end, because the header insert reads discount_amount
                // from this cursor.
                cursor.close();



            }
        } );

        Runnable r = new Runnable() {
            @Override
            public void run() {
            }
        };
        AsyncTask.execute(r);

        // Fills the payment field from any payments already recorded, for example when the screen
        // is reopened with a part-paid cart.
        refresh_payment();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both orientation cases do nothing, so any configuration change that reaches this method
        // is handled the same way.
        super.onConfigurationChanged(newConfig);

        switch(newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
        // finish only schedules teardown, so posDB is still usable for the count query below. When
        // the cart still has lines, a fresh instance is started, which rebuilds every total and
        // tab from the databases.
        finish();

        //return again is cart still not empty
        String query_cart_empty = "SELECT count(crt_id) as total  FROM t_cart ";
        Cursor c = posDB.rawQuery(query_cart_empty, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                // A count of 0, for example right after a successful posting that cleared t_cart,
                // just closes the screen without reopening it.
                if (c.getInt(c.getColumnIndex("total")) >0) {
                    Intent act_checkout = new Intent(getApplicationContext(), form_checkout.class);
                    startActivity(act_checkout);
                }
            }
        }

    }


    @Override
    public void refresh_payment() {
        // Sums every recorded payment across all modes. Cash 5.00 plus card 10.50 shows as
        // "15.50", which the Pay handler later parses as the payment amount.
        Cursor cursor_payment= posDB.rawQuery("select sum(ctp_amount) as total   from t_cart_payment ", null);
        if (cursor_payment != null) {
            if(cursor_payment.moveToFirst()){
                fpayment.setText(   String.valueOf(    String.format("%.2f", roundTwoDecimals(cursor_payment.getFloat(cursor_payment.getColumnIndex("total")))   )    )   );
            }
        }
        cursor_payment.close();

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }



    @Override
    public void onPause(){
        // Releases the text-to-speech engine whenever the screen pauses.
        if(t1 !=null){
            t1.stop();
            t1.shutdown();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed(){
        // Closes the screen directly. As with the back button, the cart data stays in posDB.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    /**
     * DecimalFormat "#.##" keeps at most two decimals and drops trailing zeros, so 6.5 comes back
     * as 6.5. It rounds half-even by default, so 0.125 becomes 0.12. Callers reapply %.2f when
     * displaying.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the spinner's ArrayAdapter in order and selects the first item equal to value. If
     * nothing matches, the selection is left unchanged.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter myAdap = (ArrayAdapter) spnr.getAdapter();
        for (int intCount = 0; intCount < myAdap.getCount(); intCount++) {
            if (myAdap.getItem(intCount).equals(value)) {
                spnr.setSelection(intCount);
                break;
            }
        }
    }

    /**
     * Builds the payment tab pages from mytablist. FragmentPagerAdapter calls getItem only when no
     * fragment for that position exists in the fragment manager yet, so each tab is created once
     * and then reused.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Return fragment with respect to Position .
         */

        @Override
        public Fragment getItem(int position)
        {


            HashMap<String, String> tmpData = mytablist.get(position);

            // Each tab fragment gets the application context and its payment mode code. The Cash
            // tab at position 0 receives "CASH", which matches the ctp_code the Pay handler
            // checks.
            payment_tab_content tabFragment  = new payment_tab_content(getApplicationContext(), tmpData.get("code")) ;

            return tabFragment;
        }

        @Override
        public int getCount()
        {
            // Returns the static count fixed in onCreate. Later changes to mytablist are not seen
            // unless int_items is updated.
            return int_items;

        }

        /**
         * This method returns the title of the tab according to the position.
         */

        @Override
        public CharSequence getPageTitle(int position)
        {

            // The tab title is the "name" value: "Cash" for position 0, and pym_name for the modes
            // loaded from t_payment_mode.
            return mytablist.get(position).get("name");
        }



    }


}
