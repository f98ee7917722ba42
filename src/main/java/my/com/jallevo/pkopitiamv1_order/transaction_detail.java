/*
 * Shows one invoice, found by the document number passed in the launching intent's "ivh_doc_no"
 * extra, by reading its header, payment rows and item rows from the transaction database during
 * onCreate. Header values are copied into text views, with money amounts formatted to two
 * decimals. Payment rows are joined into one multi-line text, and item rows become maps bound to
 * the list through a SimpleAdapter. The delete button marks the header REJECTED and relaunches
 * this screen with the same number so it reloads, while the PDF button hands that number to
 * another screen. selected_ivh_doc_no is the shared state that every query and handler reads.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class transaction_detail extends AppCompatActivity {


    SQLiteDatabase posDB;
    /**
     * All queries in this screen run against this handle; it is opened in onCreate before any of
     * them.
     */
    SQLiteDatabase tranDB;

    ListView itemList;

    String this_time_stamp = "";
    /**
     * Filled from the header row's ivh_id and left as "" when no header row matches.
     */
    String selected_ivh_id = "";
    /**
     * Set once in onCreate and read later by the delete and PDF click handlers. It stays "" when
     * the intent carries no extras.
     */
    String selected_ivh_doc_no = "";

    TextView
            fivh_doc_no
            ,fivh_cus_code
            ,fivh_cus_name
            ,fivh_cus_address_billing
            ,fivh_cus_address_delivery

            ,fivh_status

            ,fivh_date
            ,fivh_discount
            ,fivh_before_gst
            ,fivh_gst
            ,fivh_total
            ,fivh_rounding
            ,fivh_total_rounded
            ,fivh_payment_mode
            ,fivh_payment
            ,fivh_change;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail);
        posDB = openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_order_transaction_db", Context.MODE_PRIVATE, null);

        itemList = (ListView)findViewById(R.id.itemList);


        fivh_doc_no = (TextView)findViewById(R.id.txt_ivh_doc_no);
        fivh_cus_code = (TextView)findViewById(R.id.txt_ivh_customer_code);
        fivh_cus_name = (TextView)findViewById(R.id.txt_ivh_customer_name);
        fivh_cus_address_billing = (TextView)findViewById(R.id.txt_ivh_customer_billing_address);
        fivh_cus_address_delivery = (TextView)findViewById(R.id.txt_ivh_customer_delivery_address);

        fivh_status = (TextView)findViewById(R.id.txt_ivh_status);

        fivh_date = (TextView)findViewById(R.id.txt_ivh_date);
        fivh_discount = (TextView)findViewById(R.id.txt_ivh_discount);
        fivh_before_gst = (TextView)findViewById(R.id.txt_ivh_before_gst);
        fivh_gst = (TextView)findViewById(R.id.txt_ivh_gst);
        fivh_total = (TextView)findViewById(R.id.txt_ivh_total);
        fivh_rounding = (TextView)findViewById(R.id.txt_ivh_rounding);
        fivh_total_rounded = (TextView)findViewById(R.id.txt_ivh_total_rounded);

        fivh_payment = (TextView)findViewById(R.id.txt_ivh_payment);
        fivh_change = (TextView)findViewById(R.id.txt_ivh_change);
        fivh_payment_mode = (TextView)findViewById(R.id.txt_ivh_payment_mode);

        ImageButton button_delete  = (ImageButton)findViewById(R.id.btn_transaction_delete);
        ImageButton button_print  = (ImageButton)findViewById(R.id.btn_transaction_print);
        ImageButton button_pdf = (ImageButton)findViewById(R.id.btn_pdf);





        Bundle extras = getIntent().getExtras();
        // Without extras nothing is queried, the views keep their layout text, and both handlers
        // later use "".
        if (extras != null) {

            selected_ivh_doc_no =extras.getString("ivh_doc_no");
            Log.d("Got Doc No: " ," "+ selected_ivh_doc_no );

            // Select Header Part
            String header_select_query = "select * from t_invoice_header where ivh_doc_no = ? ";

            // The number is bound as a parameter rather than spliced into the SQL. If the extra is
            // missing, getString gives null and String.valueOf turns it into the text "null",
            // which is then matched literally.
            Cursor cursor = tranDB.rawQuery(header_select_query, new String[]{String.valueOf(selected_ivh_doc_no)});

            // Only the first matching header row is used. With no row, the payment and item
            // queries are skipped and the list gets no adapter.
            if(cursor!=null && cursor.moveToFirst()){

                selected_ivh_id = cursor.getString(cursor.getColumnIndex("ivh_id"));

                fivh_doc_no.setText(cursor.getString(cursor.getColumnIndex("ivh_doc_no")));
                fivh_cus_code.setText(cursor.getString(cursor.getColumnIndex("ivh_customer_code")));
                fivh_cus_name.setText( cursor.getString(cursor.getColumnIndex("ivh_customer_name")));
                fivh_cus_address_billing.setText(cursor.getString(cursor.getColumnIndex("ivh_customer_address_billing")));
                fivh_cus_address_delivery.setText(cursor.getString(cursor.getColumnIndex("ivh_customer_address_delivery")));


                fivh_status.setText(cursor.getString(cursor.getColumnIndex("ivh_status")));

                fivh_date.setText(cursor.getString(cursor.getColumnIndex("ivh_date")));

                // The column is read as a float and printed with two decimals in the device's
                // default locale, so a stored 3.5 shows as "3.50".
                fivh_discount.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("ivh_discount_total"))));
                fivh_before_gst.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("ivh_total_before_gst"))));
                fivh_gst.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("ivh_gst_amount"))));
                fivh_total.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("ivh_total_amount"))));
                fivh_rounding.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("ivh_rounding_amount"))));
                fivh_total_rounded.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("ivh_total_amount_rounded"))));

                fivh_payment.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("ivh_payment_amount"))));
                fivh_change.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("ivh_change_amount"))));

                // select payment
                String payment_mode_text="";
                // Each row's shown amount is the net paid, e.g. ivp_amount 50 with ivp_change 7.20
                // gives 42.80.
                String payment_mode_query = "SELECT ivp_payment_code " +
                        "        , ivp_amount - ivp_change as total " +
                        "        FROM t_invoice_payment " +
                        "        where ivp_doc_no  = ?  ";
                Cursor c_payment_mode = tranDB.rawQuery(payment_mode_query, new String[]{String.valueOf(selected_ivh_doc_no)});
                // The count check matters because the do-while reads the current row before
                // testing moveToNext; with zero rows the text stays empty.
                if (c_payment_mode != null && c_payment_mode.getCount() > 0) {

                    c_payment_mode.moveToFirst();

                    // loop rows
                    if (c_payment_mode != null) {

                        do {
                            // Each payment adds one line such as "(CODE) 42.80" plus a newline, so
                            // two payments give two lines and the text ends with a newline.
                            payment_mode_text = payment_mode_text + "("+c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")) +") ";
                            payment_mode_text = payment_mode_text + String.format("%.2f",c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")));

                            payment_mode_text = payment_mode_text + "\n";

                        }
                        // Move to Next Record
                        while (c_payment_mode.moveToNext());

                    }
                }
                c_payment_mode.close();
                // Set even when empty, which clears whatever text the layout had.
                fivh_payment_mode.setText(payment_mode_text);


                // Get Items
                ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
                HashMap<String, String> map = new HashMap<>();

                String item_select_query = "SELECT * FROM t_invoice_item " +
                        "    where ivi_doc_no = ?  ";

                Cursor c = tranDB.rawQuery(item_select_query, new String[]{String.valueOf(selected_ivh_doc_no)});


                // Same guard as for payments: with no item rows the list is bound to an empty
                // ArrayList.
                if (c != null && c.getCount() > 0) {

                    c.moveToFirst();

                    // loop rows
                    if(c != null){


                        do{
                            // Get item fields from Cursor
                            String ivi_id = c.getString(c.getColumnIndex("ivi_id"));
                            String ivi_name = c.getString(c.getColumnIndex("ivi_product_name"));
                            String ivi_code = c.getString(c.getColumnIndex("ivi_product_code"));
                            String ivi_barcode =c.getString(c.getColumnIndex("ivi_product_barcode"));
                            // Quantity and unit are read as text and joined with a space, e.g. "2"
                            // and "PCS" become "2 PCS".
                            String ivi_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                            String ivi_uom = c.getString(c.getColumnIndex("ivi_uom"));
                            // The amount is read as a string and parsed back to a float below. A
                            // null value there throws NullPointerException and non-numeric text
                            // throws NumberFormatException, which would end onCreate.
                            String ivi_amount =c.getString(c.getColumnIndex("ivi_total_amount"));

                            HashMap<String, String> map2 = new HashMap<>();

                            map2.put("id", ivi_id);
                            map2.put("code", ivi_code);
                            map2.put("name", ivi_name);
                            map2.put("barcode", ivi_barcode);
                            map2.put("quantity", ivi_quantity+" "+ ivi_uom );
                            // Reformatted to two decimals, so "7" is shown as "7.00".
                            map2.put("amount", String.format("%.2f",Float.valueOf(ivi_amount)));

                            mylist.add(map2);

                        }
                        // Move to Next Record
                        while(c.moveToNext());


                    }

                }
                c.close();




                // The key array and the view-id array are matched by position, so "amount" fills
                // list_pdt_amount; reordering one array without the other puts values in the wrong
                // views.
                SimpleAdapter ADA_PDT = new SimpleAdapter(this, mylist, R.layout.row_invoice_item,
                        new String[]{"id", "code", "name","amount","quantity","barcode"}, new int[]{
                        R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount,R.id.list_pdt_quantity,R.id.list_pdt_barcode});

                itemList.setAdapter(ADA_PDT);



            }
            // Runs whether or not a header row was found, so the header cursor is closed on both
            // paths.
            cursor.close();


        }





        // Delete Transaction
        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                //Delete
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(transaction_detail.this ).
                        setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The header row is kept and only its status changes; the payment
                                // and item rows are not touched.
                                String delete_query = "update   t_invoice_header  set ivh_status = 'REJECTED'  where ivh_doc_no = ?  ;";
                                tranDB.execSQL(delete_query, new Object[]{String.valueOf(selected_ivh_doc_no)});

                                dialog.dismiss();

                                // auto refresh
                                Intent act_open_refresh = new Intent(transaction_detail.this, transaction_detail.class);
                                act_open_refresh.putExtra("ivh_doc_no", selected_ivh_doc_no);
                                startActivity(act_open_refresh);
                                finish();

                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Cancel only closes the dialog; nothing is written to the
                                // database.
                                dialog.dismiss();



                            }
                        }).create();
                delete_confirmation_DialogBox.show();






            }
        });



        // Open PDF view
        button_pdf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                // Passes the same number this screen was opened with, or "" if it had none.
                Intent act_open_pdf = new Intent(getApplicationContext(), transaction_detail_pdf.class);
                act_open_pdf.putExtra("ivh_doc_no", selected_ivh_doc_no);
                startActivity(act_open_pdf);






            }
        });




        button_print.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });


        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
            }
        });





    }


    @Override
    public void onBackPressed() {

        // Closes this screen and returns to whatever activity is below it on the back stack.
        finish();
        return;

    }




    protected void onDestroy(){
        super.onDestroy();





    }



    double roundTwoDecimals(double d) {
        // "#.##" keeps at most two decimals and drops trailing zeros, so 3.14159 is formatted as
        // "3.14" and 2.5 stays "2.5". The text is then parsed back into a double.
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


    // Function to Select Spinner
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        // The cast throws ClassCastException if the spinner's adapter is not an ArrayAdapter.
        // Items are compared with value through equals, so they must be Strings to match.
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                // Only the first equal item is selected. If nothing matches, the loop ends and the
                // spinner keeps its current selection.
                spnr.setSelection(position);
                return;
            }
        }
    }

}
