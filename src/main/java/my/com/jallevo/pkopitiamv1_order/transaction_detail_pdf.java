/*
 * Shows one invoice, chosen by the document number passed in the launching intent, and saves the
 * shown area as a one-page PDF. onCreate opens two local SQLite databases, reads the company name
 * and address from the first t_setting row, fills the header views from t_invoice_header, and
 * builds a payment summary from t_invoice_payment. It then calls display_invoice_item, which
 * builds the item grid from t_invoice_item and t_invoice_item_addon and uses wrapString to break
 * long item text. The PDF button runs createPdfDocument on a background thread; it draws the
 * pdf_content_area view onto a page and names the file with selected_ivh_doc_no, which onCreate
 * sets.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class transaction_detail_pdf extends AppCompatActivity {

    /**
     * posDB is read only for the t_setting company row; tranDB holds the invoice header, payment,
     * item and addon tables.
     */
    SQLiteDatabase posDB;   SQLiteDatabase tranDB;
    String setting_company_name;    String setting_company_address;
    String this_time_stamp = "" ;
    /**
     * selected_ivh_id is taken from the header row's ivh_id; selected_ivh_doc_no comes from the
     * intent and stays "" when no extras arrive, and createPdfDocument puts it in the file name.
     */
    String selected_ivh_id = "";
    String selected_ivh_doc_no = "";

    // GLOBAL TEXTVIEW
    TextView fcompany_name;     TextView fcompany_address;
    TextView fivh_doc_no ;      TextView  fivh_cus_code ;       TextView fivh_cus_name;
    TextView fivh_cus_address_billing;      TextView fivh_cus_address_delivery;
    TextView fivh_status;       TextView fivh_date;
    TextView fivh_invoice_no;
    TextView fivh_discount;     TextView fivh_before_gst;       TextView fivh_gst;
    TextView fivh_total;        TextView fivh_rounding;     TextView fivh_total_rounded;
    TextView fivh_payment;      TextView fivh_change;           TextView fivh_payment_mode;

    /**
     * item_table is rebuilt by display_invoice_item.
     */
    TableLayout item_table; ListView itemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail_pdf);

        // openOrCreateDatabase creates an empty database file when none exists, so the queries
        // below still run against whatever tables it has.
        posDB = openOrCreateDatabase("pkopitiam_order_db", MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_order_transaction_db", MODE_PRIVATE, null);

        // Get Company Info
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ",null);
        // Only the first t_setting row is read; if the table has no rows, both company fields stay
        // null.
        if (cursor_setting != null){
            if  (cursor_setting.moveToFirst()) {
                setting_company_name = cursor_setting.getString(cursor_setting.getColumnIndex("set_company_name"));
                setting_company_address =cursor_setting.getString(cursor_setting.getColumnIndex("set_company_address"));
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor_setting.close();

        // Set Object to Global Variable
        item_table = (TableLayout) findViewById(R.id.item_table);
        fcompany_name = (TextView) findViewById(R.id. txt_company_name);
        fcompany_address = (TextView) findViewById(R.id. txt_company_address);
        fivh_doc_no = (TextView) findViewById(R.id. txt_ivh_doc_no);
        fivh_invoice_no = (TextView) findViewById(R.id. txt_ivh_invoice_no);
        fivh_cus_code = (TextView) findViewById(R.id.txt_ivh_customer_code);
        fivh_cus_name = (TextView) findViewById(R.id.txt_ivh_customer_name);
        fivh_cus_address_billing = (TextView) findViewById(R.id. txt_ivh_customer_billing_address);
        fivh_cus_address_delivery = (TextView) findViewById(R.id. txt_ivh_customer_delivery_address);
        fivh_status = (TextView) findViewById(R.id. txt_ivh_status);
        fivh_date = (TextView) findViewById(R.id.txt_ivh_date);
        fivh_discount = (TextView) findViewById(R.id.txt_ivh_discount);
        fivh_before_gst = (TextView) findViewById(R.id.txt_ivh_before_gst);
        fivh_gst = (TextView) findViewById(R.id. txt_ivh_gst);
        fivh_total = (TextView) findViewById(R.id.txt_ivh_total);
        fivh_rounding = (TextView) findViewById(R.id.txt_ivh_rounding);
        fivh_total_rounded = (TextView) findViewById(R.id.txt_ivh_total_rounded);
        fivh_payment = (TextView) findViewById(R.id.txt_ivh_payment);
        fivh_change = (TextView) findViewById(R.id.txt_ivh_change);
        fivh_payment_mode = (TextView) findViewById(R.id.txt_ivh_payment_mode);


        // Show Company Info to TextView
        fcompany_name.setText(setting_company_name);
        fcompany_address.setText(setting_company_address);

         // Get PDF Generate Button
        final ImageButton button_pdf = (ImageButton)findViewById(R.id.btn_pdf);

        // Get data passed in the intent
        Bundle extras = getIntent().getExtras();
        // Without extras, no invoice is loaded: the header views keep their layout text, no item
        // table is built, and the PDF name gets an empty document number.
        if (extras != null) {
            selected_ivh_doc_no = extras.getString("ivh_doc_no");
            Log.d("Got Doc No: " , " " + selected_ivh_doc_no);
            // When several header rows share the document number, only the first one returned
            // fills the views.
            Cursor cursor = tranDB.rawQuery("select * from t_invoice_header where ivh_doc_no = ? " ,
                    new String[]{String.valueOf(selected_ivh_doc_no)});
            if (cursor != null){
                if  (cursor.moveToFirst()) {
                    selected_ivh_id = cursor.getString(cursor.getColumnIndex("ivh_id"));
                    fivh_doc_no.setText(cursor.getString(cursor.getColumnIndex("ivh_doc_no")));
                    // The invoice number view shows the same ivh_doc_no value as the document
                    // number view.
                    fivh_invoice_no.setText(cursor.getString(cursor.getColumnIndex("ivh_doc_no")));
                    fivh_cus_code.setText(cursor.getString(cursor.getColumnIndex("ivh_customer_code")));
                    fivh_cus_name.setText(cursor.getString(cursor.getColumnIndex("ivh_customer_name")));
                    fivh_cus_address_billing.setText(cursor.getString(cursor.getColumnIndex("ivh_customer_address_billing")));
                    fivh_cus_address_delivery.setText(cursor.getString(cursor.getColumnIndex("ivh_customer_address_delivery")));
                    fivh_status.setText(cursor.getString(cursor.getColumnIndex("ivh_status")));
                    fivh_date.setText(cursor.getString(cursor.getColumnIndex("ivh_date")));
                    // Amounts are read as float and formatted with two decimals in the default
                    // locale, e.g. a stored 7.5 shows as "7.50".
                    fivh_discount.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_discount_total"))));
                    fivh_before_gst.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_before_gst"))));
                    fivh_gst.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_gst_amount"))));
                    fivh_total.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_amount"))));
                    fivh_rounding.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_rounding_amount"))));
                    fivh_total_rounded.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_amount_rounded"))));
                    fivh_payment.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_payment_amount"))));
                    fivh_change.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_change_amount"))));

                    // Get Payment Mode
                    String payment_mode_text = "";
                    // Each payment row's net amount is ivp_amount minus ivp_change, so a payment
                    // of 50 with 7.5 change gives a line like "(code) 42.50".
                    Cursor c_payment_mode = tranDB.rawQuery("SELECT ivp_payment_code ," +
                            "        ivp_amount - ivp_change as total " +
                            "        FROM t_invoice_payment " +
                            "        where ivp_doc_no  = ?  "

                            , new String[]{String.valueOf(selected_ivh_doc_no)});
                    // The count check comes before the do-while because the loop body reads the
                    // current row before moveToNext; on an empty cursor there would be no row to
                    // read.
                    if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
                        c_payment_mode.moveToFirst();
                        if  (c_payment_mode != null) {

                            do {
                                payment_mode_text =payment_mode_text +  "(" + c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")) + ") " ;
                                payment_mode_text = payment_mode_text + String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")));
                                payment_mode_text = payment_mode_text + "\n";
                            } while (c_payment_mode.moveToNext());
                        }
                    }
                    c_payment_mode.close();

                    // Each payment line ends in a newline, so the text has a trailing line break;
                    // with no payment rows the view is set to "".
                    fivh_payment_mode.setText(payment_mode_text);

                    // Get List of Item
                     display_invoice_item(selected_ivh_doc_no);
                }
            }
            cursor.close();

        }

        // Button Click process
        button_pdf.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toast is shown as soon as the button is pressed, before the file is written.
                Toast toast = Toast.makeText(getApplicationContext(), "PDF saved to /storage folder" , Toast.LENGTH_LONG);
                toast.show();

                // AsyncTask.execute runs the Runnable on AsyncTask's shared background executor,
                // so onClick returns at once and the drawing and file write happen off the UI
                // thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        createPdfDocument();
                    }
                });

            }
        });


    }


    @Override
    public void onBackPressed() {
        // Back just finishes the activity.
        finish();  // Close this activity
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Formats with the pattern "#.##" and parses the text back, e.g. 3.456 becomes "3.46" and then
     * 3.46; trailing zeros are dropped, so 2.50 becomes 2.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the adapter from position 0 and selects the first item equal to value, then returns;
     * when nothing matches, the selection is left unchanged. The adapter must be an ArrayAdapter
     * or the cast throws.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Clears the table, then adds a bold header row, one row per item of the given document and a
     * bold footer row with the summed quantity and amount. The table's grey background shows
     * through the cells' 1-pixel margins as grid lines.
     */
    public void display_invoice_item(String ivh_doc_no){


        item_table.removeAllViews();
        item_table.setStretchAllColumns(true);
        item_table.setBackgroundColor(Color.rgb(189,195,199));
        // The first two columns get left and bottom margins; layout_param_row2 also has a right
        // margin, so the last column gets a right border line.
        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1.setMargins(1, 0, 0, 1);
        TableRow.LayoutParams layout_param_row2= new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1, 0, 1, 1);

        // Draw Header Row //
        TableRow rowh = new TableRow(this);
        rowh.setGravity(Gravity.LEFT);

        // 1st Column Header
        LinearLayout cell1h = new LinearLayout(this);
        cell1h.setBackgroundColor(Color.rgb(218,223,225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5,5,5,5);
        TextView text1h = new TextView(this);
        text1h.setText("Product");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        // 2nd Column Header
        LinearLayout cell2h = new LinearLayout(this);
        cell2h.setBackgroundColor(Color.rgb(218,223,225));
        cell2h.setLayoutParams(layout_param_row1);
        cell2h.setPadding(5,5,5,5);
        cell2h.setGravity(Gravity.RIGHT);
        TextView text2h = new TextView(this);
        text2h.setText("Quantity");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.RIGHT);
        cell2h.addView(text2h);

        // 3rd Column Header
        LinearLayout cell3h = new LinearLayout(this);
        cell3h.setBackgroundColor(Color.rgb(218,223,225));
        cell3h.setLayoutParams(layout_param_row2);
        cell3h.setPadding(5,5,5,5);
        cell3h.setGravity(Gravity.RIGHT);
        TextView text3h = new TextView(this);
        text3h.setText("Amount");
        text3h.setTypeface(null, Typeface.BOLD);
        text3h.setGravity(Gravity.RIGHT);
        cell3h.addView(text3h);


        // Assemble Row to Table
        rowh.addView(cell1h);
        rowh.addView(cell2h);
        rowh.addView(cell3h);
        item_table.addView(rowh);

        // Running totals for the footer, added to once per item row.
        Double sum_quantity = 0.00;
        Double sum_amount =0.00; ;

        // Get Item Details
        Cursor c = tranDB.rawQuery("Select * "  +
                " from t_invoice_item " +
                " where  ivi_doc_no  = ? " +
                " order by ivi_id desc  ; "

                , new String[]{String.valueOf(ivh_doc_no)});


        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if  (c != null) {
                do {
                    TableRow row = new TableRow(this);
                    row.setGravity(Gravity.LEFT);

                    // 1st Column of each Row
                    LinearLayout cell1 = new LinearLayout(this);
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5,5,5,5);
                    TextView text1 = new TextView(this);

                    // Product name
                    String this_product_text = wrapString(c.getString(c.getColumnIndex("ivi_product_name")),"\n", 50);
                    // Serial No
                    if (!c.getString(c.getColumnIndex("ivi_serial_no")).equals("")) {
                        this_product_text = this_product_text + "\n";
                        this_product_text = this_product_text + wrapString("Serial No: " + c.getString(c.getColumnIndex("ivi_serial_no")), "\n", 50);
                    }
                    // Remark
                    if (!c.getString(c.getColumnIndex("ivi_remark")).equals("")) {
                        this_product_text = this_product_text + "\n";
                        this_product_text = this_product_text + wrapString("Remark: " + c.getString(c.getColumnIndex("ivi_remark")), "\n", 50);
                    }

                    //  Addon
                    Cursor cursor_get_addon = tranDB.rawQuery("select * from t_invoice_item_addon " +
                            "   where ivd_ivi_id = ? "  +
                            ";", new String[]{String.valueOf(c.getString(c.getColumnIndex("ivi_id")))});
                    if (cursor_get_addon != null){
                        if (cursor_get_addon != null && cursor_get_addon.getCount() > 0) {
                            cursor_get_addon.moveToFirst();
                            if  (cursor_get_addon != null) {
                                do {
                                    this_product_text = this_product_text + "\n";
                                    this_product_text = this_product_text + wrapString("Addon: " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_name")) + " x " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_quantity")) + " " +  cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_uom")), "\n", 50);
                                } while (cursor_get_addon.moveToNext());
                            }
                        }
                    }
                    // Closed after each item so one addon cursor is open at a time.
                    cursor_get_addon.close();
                    // Display Product text
                    text1.setText(this_product_text);
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);

                    // 2nd Column
                    LinearLayout cell2 = new LinearLayout(this);
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5,5,5,5);
                    cell2.setGravity(Gravity.RIGHT);
                    TextView text2 = new TextView(this);

                    // Quantity
                    text2.setText(c.getString(c.getColumnIndex("ivi_quantity")));

                    text2.setGravity(Gravity.RIGHT);
                    cell2.addView(text2);

                    // 3rd Column
                    LinearLayout cell3 = new LinearLayout(this);
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row2);
                    cell3.setPadding(5,5,5,5);
                    cell3.setGravity(Gravity.RIGHT);
                    TextView text3 = new TextView(this);

                    // Amount before GST
                    text3.setText(String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("ivi_total_before_gst")))));

                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);

                    // Assemble Row to Table
                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);
                    item_table.addView(row);

                    // Both columns are read again as doubles so the footer can sum them.
                    sum_quantity = sum_quantity + c.getDouble(c.getColumnIndex("ivi_quantity"));
                    sum_amount = sum_amount + c.getDouble(c.getColumnIndex("ivi_total_before_gst"));
                }while (c.moveToNext());
            }
        }
        c.close();

        // Draw Footer Row //
        TableRow rowf = new TableRow(this);
        rowf.setGravity(Gravity.LEFT);

        // 1st Column
        LinearLayout cell1f = new LinearLayout(this);
        cell1f.setBackgroundColor(Color.WHITE);
        cell1f.setLayoutParams(layout_param_row1);
        cell1f.setPadding(5,5,5,5);
        TextView text1f = new TextView(this);
        text1f.setText("Total");
        text1f.setGravity(Gravity.LEFT);
        text1f.setTypeface(null, Typeface.BOLD);
        cell1f.addView(text1f);

        // 2nd Column
        LinearLayout cell2f = new LinearLayout(this);
        cell2f.setBackgroundColor(Color.WHITE);
        cell2f.setLayoutParams(layout_param_row1);
        cell2f.setPadding(5,5,5,5);
        cell2f.setGravity(Gravity.RIGHT);
        TextView text2f = new TextView(this);
        // The quantity sum is shown with no decimals and rounded half up, e.g. 2.5 + 1 = 3.5 shows
        // as "4".
        text2f.setText(String.valueOf(String.format("%.0f", sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        // 3rd Column
        LinearLayout cell3f = new LinearLayout(this);
        cell3f.setBackgroundColor(Color.WHITE);
        cell3f.setLayoutParams(layout_param_row2);
        cell3f.setPadding(5,5,5,5);
        cell3f.setGravity(Gravity.RIGHT);
        TextView text3f = new TextView(this);
        // The amount sum uses two decimals, e.g. 10.5 + 4.25 shows as "14.75".
        text3f.setText(String.valueOf(String.format("%.2f",sum_amount)));
        text3f.setTypeface(null, Typeface.BOLD);
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        // Assemble Row to Table
        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);
        item_table.addView(rowf);
    }

    /**
     * PdfDocument is available from API 19, the level named here.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void createPdfDocument(){
        PdfDocument document = new PdfDocument();

        // page content is taken from this view
        View content = findViewById(R.id.pdf_content_area);

        int pageNumber = 1;
        // The page takes the view's pixel width and its height minus 20 as its size, so the bottom
        // 20 units of the view fall outside the page.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder( content.getWidth(), content.getHeight()-20 , pageNumber).create();

        // start a page
        PdfDocument.Page page = document.startPage(pageInfo);

        // draw the view on the page
        content.draw(page.getCanvas());

        // finish the page
        document.finishPage(page);

        // The name is "invoice_", the document number, "_", then day, month, year, 12-hour hour,
        // minutes and seconds, then ".pdf".
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyhhmmss");
        String pdfName = "invoice_" + selected_ivh_doc_no + "_" + sdf.format(Calendar.getInstance().getTime()) + ".pdf";

        //Save to Folder
        File sd = Environment.getExternalStorageDirectory();
        // The file goes in the root of the external storage directory; createNewFile leaves an
        // existing file alone, and the FileOutputStream then writes over it.
        File outputFile = new File(sd,  "/" + pdfName);
        try {
            outputFile.createNewFile();
            //write the document content
            OutputStream out = new FileOutputStream(outputFile);
            // writeTo streams the finished page to the file, so it must come after finishPage.
            document.writeTo(out);

            // close the document
            document.close();

            out.close();
        } catch (IOException e) {
            // An IOException is only printed to the log, and the user is given no message.
            e.printStackTrace();
        }

    }

    // Wrap Line
    public static String wrapString(String s,String deliminator, int length ){
        String result = "";
        int lastdelimPos=0;
        for (String token : s.split(" ", -1))
        {
            // result.length() - lastdelimPos is the current line's length. lastdelimPos is set one
            // past the end after a break, so later lines count one character fewer.
            if (result.length()-lastdelimPos+token.length()>length){
                result += deliminator + token;
                lastdelimPos = result.length()+1;
            }
            else {
                // A space is put only between tokens, never before the first one.
                result += (result.isEmpty()?  "": " ") + token;
            }
        }

        return result;
    }

}
