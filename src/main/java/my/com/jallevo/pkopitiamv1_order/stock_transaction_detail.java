/*
 * Shows the stock movement history of one product between two chosen dates. onCreate reads the
 * product id from the launching intent, fills the code and name labels from t_product, sets the
 * range to the first of the current month through today, and calls display_transaction.
 * display_transaction queries t_stock_transaction in a separate database and binds the rows to the
 * list. The two date pickers write back into the shared start and end fields and their yyyy-MM-dd
 * strings, then rerun the same query, so both strings must be set before any redraw. Both database
 * handles stay open from onCreate until onDestroy.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class stock_transaction_detail extends AppCompatActivity {

    /**
     * Product and setting tables are read through this handle; stock transactions live in a
     * separate database file reached through tranDB.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    ListView itemList;

    /**
     * Product id taken from the "ProductID" intent extra; every transaction query binds it as the
     * tra_product_id filter.
     */
    String selected_pdt_id = "";
    TextView fpdt_code;
    TextView fpdt_name;

    /**
     * Holds set_special_password from the first t_setting row, or stays empty if that table has no
     * rows.
     */
    String set_special_password = "";
    String this_time_stamp = "";

    TextView textview_selected_date_start;
    /**
     * Picker state uses Calendar month indexes, where January is 0; they become 1-based only when
     * the report strings are built.
     */
    private int startYear, startMonth, startDay;
    TextView textview_selected_date_end;
    private int endYear, endMonth, endDay;

    /**
     * Range bounds as zero-padded yyyy-MM-dd text, used both as query bounds and as the text of
     * the date labels.
     */
    String report_selected_date_start;
    String report_selected_date_end;

    private int hour;
    private int min;
    private int sec;

    String device_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stock_transaction_detail);

        posDB = openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_order_transaction_db", Context.MODE_PRIVATE, null);

        //read app setting data
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " , null);
        if (cursor_setting != null  ) {
            if  (cursor_setting.moveToFirst()) {
                set_special_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_special_password"));
            }
        }
        cursor_setting.close();

        itemList = (ListView) findViewById(R.id.itemList);
        fpdt_code = (TextView) findViewById(R.id.txt_product_code);
        fpdt_name = (TextView) findViewById(R.id.txt_product_name);

        textview_selected_date_start = (TextView) findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) findViewById(R.id.txt_selected_date_end);

        ImageButton button_print = (ImageButton) findViewById(R.id.btn_transaction_print);

        //button choose start date
        ImageButton btn_choose_date_start = (ImageButton) findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(stock_transaction_detail.this, R.style.datepicker, dateListener,
                        startYear, startMonth, startDay).show();
            }
        });

        //button choose end date
        ImageButton btn_choose_date_end = (ImageButton) findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(stock_transaction_detail.this, R.style.datepicker, dateListener2,
                        endYear, endMonth, endDay).show();
            }
        });

        // If the activity starts without extras, or no product row matches the id, the date fields
        // keep their default of zero and the list is never filled.
        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
            selected_pdt_id = extras.getString("ProductID");
            Log.d("Got Doc No: ", " " + selected_pdt_id);

            //read product data from db into text views
            Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? " , new String[]{String.valueOf(selected_pdt_id)});

            if (cursor != null  ) {
                if  (cursor.moveToFirst()) {
                    fpdt_code.setText(cursor.getString(cursor.getColumnIndex("pdt_code")));
                    fpdt_name.setText(cursor.getString(cursor.getColumnIndex("pdt_name")));

                    //set default date in date picker
                    Calendar c = Calendar.getInstance();
                    startYear = c.get(Calendar.YEAR);
                    startMonth = c.get(Calendar.MONTH);
                    // The default range runs from day 1 of the current month through today.
                    startDay = 1;

                    endYear = c.get(Calendar.YEAR);
                    endMonth = c.get(Calendar.MONTH);
                    endDay = c.get(Calendar.DAY_OF_MONTH);

                    hour = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);



                    // Zero-padding keeps the text comparable in SQL: month index 2 and day 7
                    // become "-03-07", so string order matches date order.
                    report_selected_date_start = startYear +"-"+ String.format("%02d", startMonth+1)  +"-"+ String.format("%02d", startDay);
                    report_selected_date_end = endYear +"-"+ String.format("%02d", endMonth+1)   +"-"+ String.format("%02d", endDay);

                    //populate stock transaction data
                    display_transaction(report_selected_date_start,report_selected_date_end);
                }
            }
            cursor.close();

        }

        // button click event
        button_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {


            }
        });

    }


    /**
     * Loads every transaction of the selected product whose tra_date lies between start_date and
     * end_date, both ends inclusive and compared as text, in created_date order, and replaces the
     * list adapter with a new one. The labels are filled from the report_selected_date fields
     * rather than from the parameters, so callers pass those same fields to keep the labels and
     * the query in step.
     */
    public void display_transaction(String start_date, String end_date)
    {
        //setup date display
        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);
        
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        String id = "";
        String date = "";
        String desc = "";
        String before = "";
        String plus = "";
        String minus = "";
        String after = "";


        String query = "SELECT * FROM t_stock_transaction " +
                " where tra_product_id = ?  " +
                " and tra_date >= ?  " +
                " and tra_date <= ?  " +
                " order by created_date  " ;
        Cursor c = tranDB.rawQuery(query, new String[]{
                String.valueOf(selected_pdt_id),
                String.valueOf(start_date),
                String.valueOf(end_date)
        });

        // With no matching rows the loop is skipped, but an empty adapter is still set, which
        // clears the rows of an earlier range.
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst())
            {
                do {
                    // A new map per row is needed; reusing one map would make every list entry
                    // show the last row's values.
                    map = new HashMap<String, String>();

                    id = c.getString(c.getColumnIndex("tra_id"));
                    date = c.getString(c.getColumnIndex("created_date"));
                    desc = c.getString(c.getColumnIndex("tra_description"));
                    // Balances and quantities are read as text and shown exactly as stored, with
                    // no number formatting.
                    before = c.getString(c.getColumnIndex("tra_balance_before"));
                    plus = c.getString(c.getColumnIndex("tra_quantity_plus"));
                    minus = c.getString(c.getColumnIndex("tra_quantity_minus"));
                    after = c.getString(c.getColumnIndex("tra_balance_after"));

                    map.put("id", id);
                    map.put("date", date);
                    map.put("desc", desc);
                    map.put("before", before);
                    map.put("plus", plus);
                    map.put("minus", minus);
                    map.put("after", after);


                    mylist.add(map);
                }while (c.moveToNext());

            }
        }
        c.close();

        // Keys and view ids pair up by position, so "id" fills list_tran_id, "date" fills
        // list_date and so on; both arrays must change together.
        SimpleAdapter productListAdapter = new SimpleAdapter(
                stock_transaction_detail.this,
                mylist,
                R.layout.row_stock_transaction_item,
                new String[] {"id", "date", "desc","before","plus","minus","after" },
                new int[] {
                        R.id.list_tran_id,
                        R.id.list_date,
                        R.id.list_desc,
                        R.id.list_balance_before,
                        R.id.list_plus,
                        R.id.list_minus,
                        R.id.list_balance_after
                }
        );

        itemList.setAdapter(productListAdapter);

    }



    //Date Picker on click listener
    private DatePickerDialog.OnDateSetListener dateListener =
            new DatePickerDialog.OnDateSetListener()
            {
                // Stores the picked start date and reruns the query with the current end date; a
                // start later than the end simply gives an empty list.
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth)
                {
                    startYear= year;
                    startMonth = monthOfYear;
                    startDay = dayOfMonth;
                    report_selected_date_start = startYear +"-"+ String.format("%02d", startMonth+1)  +"-"+ String.format("%02d", startDay);
                    display_transaction(report_selected_date_start,report_selected_date_end);
                }
            };

    //Date Picker on click listener
    private DatePickerDialog.OnDateSetListener dateListener2 =
            new DatePickerDialog.OnDateSetListener()
            {
                // Same steps for the end bound; the picked day itself is included because the
                // query uses <=.
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth)
                {
                    endYear=year;
                    endMonth = monthOfYear;
                    endDay = dayOfMonth;
                    report_selected_date_end = endYear +"-"+ String.format("%02d", endMonth+1)  +"-"+ String.format("%02d", endDay);
                    display_transaction(report_selected_date_start,report_selected_date_end);
                }
            };



    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each handle opened in onCreate is closed here, once.
        posDB.close();
        tranDB.close();

    }


    /**
     * Rounds to at most two decimals by formatting with "#.##" and parsing the text back, so
     * 3.14159 becomes 3.14 and 2.5 stays 2.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


    //this function will select spinner item based on item value
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        // Scans the spinner's adapter from position 0, selects the first item equal to value and
        // stops there; if nothing matches, the selection is left unchanged. The spinner must be
        // backed by an ArrayAdapter, or the cast throws ClassCastException.
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++)
        {
            if(adapter.getItem(position).equals(value))
            {
                spnr.setSelection(position);
                return;
            }
        }
    }

}
