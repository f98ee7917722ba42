/*
 * Downloads the ordering app's master data from a server over a plain TCP socket and stores it in
 * the local SQLite database, off the UI thread as an AsyncTask. The constructor reads the server
 * address from t_setting and the device id. onPreExecute shows a spinner and a record counter.
 * doInBackground sends one XML request line, reads one JSON reply line and writes twelve sections
 * into their tables inside one transaction, so the data is either stored as a whole or not at all.
 * onPostExecute reports the outcome and closes the database. The fields response, friendly_message
 * and send_result carry the outcome from the background thread to onPostExecute, and posDB stays
 * open from the constructor until onPostExecute.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The three type arguments are the execute arguments, the progress unit and the result. The result
 * is Void because the outcome travels through fields instead of the return value. An AsyncTask
 * instance can run only once, so each download needs a new instance, which also reopens the
 * database in its constructor.
 */
public class download_data extends AsyncTask<String, Integer, Void>
{
    /**
     * response stays empty while nothing has failed. Any caught exception writes its text here.
     * The commit check at the end of doInBackground tests for exactly the empty string, and the
     * failure dialog shows this text. send_result is set to "OK" or "Fail", and onPostExecute
     * tests only for "OK".
     */
    String response = "",data_to_send="", send_result;
    /**
     * dstAddress comes from the set_server_address column of the first t_setting row, and dstPort
     * is fixed to 8866 by the constructor. Both are read only when the socket is opened.
     */
    String dstAddress; int dstPort;
    TextView textResponse;
    Context this_context;
    /**
     * pDialog is the horizontal bar that counts stored records against the total of all sections.
     */
    ProgressDialog pDialog;
    /**
     * friendly_message is the short reason shown above the raw exception text in the failure
     * dialog. It is left unset on success.
     */
    String friendly_message;
    /**
     * pDialog2 is the spinner shown while the request is sent and the reply is awaited. It is
     * dismissed as soon as the record total is known.
     */
    ProgressDialog pDialog2;
    /**
     * posDB is opened by the constructor, used by doInBackground for every read and write, and
     * closed at the end of onPostExecute.
     */
    SQLiteDatabase posDB;

    NodeList nodelist_addon, nodelist_addon_assignment, nodelist_category, nodelist_floor,
            nodelist_gst, nodelist_instruction, nodelist_instruction_assignment, nodelist_printer,
            nodelist_product, nodelist_setting, nodelist_table, nodelist_user;

    /**
     * android_id is sent as device_id in the request. json_string keeps the raw reply line.
     */
    String android_id = ""; String json_string = "";
    String xml_string = "";

    /**
     * Does its database and settings work on the calling thread, before execute is called. It
     * needs a t_setting table to exist, because the query below reads from it straight away.
     */
    download_data(Context passed_context)
    {
        this_context = passed_context;

        // MODE_PRIVATE keeps the database file private to this app. The same database name must be
        // used by the code that creates the tables, or the queries below will find nothing.
        posDB = this_context.openOrCreateDatabase("pkopitiam_order_db",
                Context.MODE_PRIVATE, null);
        // Only the first row is read. If t_setting has no rows, dstAddress stays null, and
        // java.net.Socket treats a null host name as the loopback address.
        String selectQuery = "select * from t_setting ";
        Cursor cursor = posDB.rawQuery(selectQuery, null);
        if ( (cursor != null) && (cursor.moveToFirst() == true) )
        {
            dstAddress = cursor.getString(cursor.getColumnIndex("set_server_address"));
        }
        // The cursor is closed before anything else runs, so no cursor stays open across the
        // background work.
        cursor.close();

        // The Settings.Secure ANDROID_ID value is read once here and reused as the device
        // identifier in the request.
        android_id = Settings.Secure.getString(this_context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        dstPort = 8866;
    }
    /**
     * Runs on the UI thread before doInBackground. It builds and shows both dialogs, and neither
     * can be cancelled by the user, so they stay up until the code dismisses them.
     */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        Log.d("PSync", "PreExecute Start");


        pDialog2 = new ProgressDialog(this_context);
        pDialog2.setTitle("Download Data");
        pDialog2.setMessage("Downloading...");
        pDialog2.setIndeterminate(false);
        pDialog2.setCancelable(false);

        // STYLE_SPINNER is a static constant, so reading it through pDialog works even though
        // pDialog has not been assigned yet at this point.
        pDialog2.setProgressStyle(pDialog.STYLE_SPINNER);


        pDialog = new ProgressDialog(this_context);
        pDialog.setTitle("Download Data");
        pDialog.setMessage("Processing...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

        // The bar starts at 0 of 1 because the real record total is only known after the reply is
        // parsed. doInBackground then raises the maximum to the sum of all section lengths.
        pDialog.setProgressStyle(pDialog.STYLE_HORIZONTAL);
        pDialog.setProgress(0);
        pDialog.setMax(1);
        // The counter is shown first and the spinner second. Both are visible while the request is
        // in flight.
        pDialog.show();
        pDialog2.show();

        Log.d("PDownloader", "PreExecute Completed");
    }
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);

    }
    /**
     * The whole exchange happens in order: connect, send the request, read one reply line, parse
     * it, count the records, then write every section inside one transaction. Every failure is
     * turned into response, friendly_message and send_result. The finally block rolls back
     * anything uncommitted and closes the socket, whatever happened.
     */
    @Override
    protected Void doInBackground(String... url)
    {
        Socket socket = null;
        String selectQuery = " ";
        String insertSQL = " ";
        String updateSQL = " ";

        int total_record_processed = 0;
        int total_object = 0;



        Log.d("PDownloader", "Connecting...");
        try
        {


            // Resets the bar in case the dialog kept an earlier value before the connection
            // attempt.
            pDialog.setProgress(0 );


            // The constructor call resolves the host and connects before returning. An
            // unresolvable name ends in the UnknownHostException handler and a refused connection
            // in the IOException handler.
            socket = new Socket(dstAddress, dstPort);

            Log.d("PDownloader", "Connected");

            // 10 × 60 × 1000 = 600000 ms, so the readLine below may wait up to ten minutes for the
            // reply. After that it throws SocketTimeoutException, which leads to the timeout
            // message.
            socket.setSoTimeout(10 * 60 * 1000);


            Log.d("PDownloader", "Pending Receiving");

            // The input stream is taken before the request is sent, so it is ready when the server
            // answers on the same connection.
            InputStream input_stream = socket.getInputStream();

            //---(C_XML) Serialize the Data---------------------------------------------//
            data_to_send = "<query><device_id>"
                    +android_id+ "</device_id><action>DOWNLOAD_SETTING</action><value>"
                    +""+ "</value></query>";
            //==========================================================================//

            //---(C_XML) Send the request ---------------------------------------------//
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            // println adds a line terminator. Because the writer was built with autoFlush true, it
            // also flushes at once, so the whole request is on the wire before the read below
            // starts waiting.
            out.println(data_to_send);
            //==========================================================================//

            //---(JSON)-----------------------------------------------------------------//
            BufferedReader br = new BufferedReader(new InputStreamReader(input_stream));
            // Exactly one line is read, so the server's whole JSON reply must arrive on a single
            // line. Anything after the first line terminator is ignored.
            json_string = br.readLine();
            // readLine returns null when the server closes the connection without sending a line.
            // This check turns that case into the IOException path, so the dialog shows Connection
            // Problem.
            if (json_string == null) throw new IOException("No reply from the server");
            // The payload carries user passwords, so it is not written to the log
            Log.d("PDownloader", "Json Received");
            // A reply that is not a JSON object throws JSONException here, before any database
            // work, and leads to the Data Format Problem message.
            JSONObject jObject = new JSONObject(json_string);

            //======================================================================================//
            //-- Obtain the JSON array for each table

            JSONArray jArray_setting = jObject.getJSONArray("setting");
            // getJSONArray throws JSONException when a key is missing or is not an array. So all
            // twelve sections must be present, possibly empty, or the download stops here before
            // the transaction begins.
            JSONArray jArray_floor= jObject.getJSONArray("floor");
            JSONArray jArray_table= jObject.getJSONArray("table");
            JSONArray jArray_category = jObject.getJSONArray("category");
            JSONArray jArray_product = jObject.getJSONArray("product");
            JSONArray jArray_addon = jObject.getJSONArray("addon");
            JSONArray jArray_addon_assignment = jObject.getJSONArray("addon_assignment");
            JSONArray jArray_instruction = jObject.getJSONArray("instruction");
            JSONArray jArray_instruction_assignment = jObject.getJSONArray("instruction_assignment");
            JSONArray jArray_gst = jObject.getJSONArray("gst");
            JSONArray jArray_printer = jObject.getJSONArray("printer");
            JSONArray jArray_user = jObject.getJSONArray("user");


            // A logging pass over the products that reads the keys code and name. A JSONException
            // thrown for any one entry is swallowed by the empty catch, so this pass never stops
            // the download or touches the database.
            for (int i = 0; i < jArray_product.length(); i++ )
            {
                try
                {
                    JSONObject oneObject = jArray_product.getJSONObject(i);
                    // Pulling items from the array
                    String pdt_code = oneObject.getString("code");
                    String pdt_name = oneObject.getString("name");
                    Log.d("PDownloader", "Json Received Product - Code: " + pdt_code + "Name: " + pdt_name );
                }
                catch (JSONException e) {

                }
            }




                // The counter is reset here, right before it is used as the bar's progress value.
                total_record_processed = 0;

                // The bar's maximum is the sum of all twelve section lengths. For example, 1
                // setting, 2 floors, 3 tables and no other entries give a total of 6, and each
                // stored record then moves the bar by one.
                total_object += jArray_setting.length();
                total_object += jArray_floor.length();
                total_object += jArray_table.length();
                total_object += jArray_category.length();
                total_object += jArray_product.length();
                total_object += jArray_addon.length();
                total_object += jArray_addon_assignment.length();
                total_object += jArray_instruction.length();
                total_object += jArray_instruction_assignment.length();
                total_object += jArray_gst.length();
                total_object += jArray_printer.length();
                total_object += jArray_user.length();

                // Dismissing the spinner here leaves only the counter visible during the database
                // writes. onPostExecute dismisses it again as well.
                pDialog2.dismiss();
                // setMax is applied before the progress value, so the bar is scaled to the real
                // total from the first record on.
                pDialog.setMax(total_object);
                pDialog.setProgress(total_record_processed);

                // all sections are stored together, or none of them
                posDB.beginTransaction();

                //... Push into Setting ..................................................//
                if (jArray_setting == null ) Log.d("PDownloader", "NodeList Setting Null" );
                else
                {
                    // Settings are not deleted first. Each entry either updates the existing rows
                    // or, when the table is empty, inserts one row, so columns this code never
                    // writes, such as set_server_address, keep their values.
                    Log.d("PDownloader", "NodeList Setting Obtained" );
                    for (int temp = 0; temp < jArray_setting.length(); temp++)
                    {
                        // The counter goes up before the record is written, so a record that fails
                        // still counts toward the progress shown.
                        total_record_processed++;
                        Log.d("PDownloader", "Setting Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_setting.getJSONObject(temp);
                            Log.d("PDownloader", "[Setting] Company Name: " + oneObject.getString("name") );

                            // The query has no condition, so it only tells whether t_setting has
                            // any row at all. That decides between the update and the insert
                            // below.
                            selectQuery = "select * from t_setting ; ";
                            Cursor cursor = posDB.rawQuery(selectQuery, null);
                            if ( (cursor != null) && (cursor.moveToFirst() == true) )
                            {
                                // The update has no where clause, so the nine values are written
                                // into every row of t_setting. The constructor's server address
                                // column is not among them.
                                updateSQL =  "update   t_setting  set  set_company_name = ?,  "
                                        + "set_service_charge_percentage = ?,  "
                                        + "set_service_charge_subjected_to_tax = ?,  "
                                        + "set_service_charge_default_to_all_item = ?,  "
                                        + "set_service_charge_computation = ?,  "
                                        + "set_operation_mode = ?,  "
                                        + "set_gst= ?,  "
                                        + "set_gst_computation = ?,  "
                                        + "set_gst_percentage = ?   ;";

                                // The nine JSON keys are bound in the same order as the nine
                                // placeholders. A missing key throws JSONException, which the
                                // per-record catch below handles.
                                posDB.execSQL(updateSQL, new Object[] {
                                        oneObject.getString("name"),
                                        oneObject.getString("sc_percentage"),
                                        oneObject.getString("sc_subject_tax"),
                                        oneObject.getString("sc_apply_all"),
                                        oneObject.getString("sc_mode"),
                                        oneObject.getString("mode"),
                                        oneObject.getString("gst"),
                                        oneObject.getString("gst_computation"),
                                        oneObject.getString("gst_percentage") });
                                Log.d("PDownloader", "- Update");
                            }
                            else
                            {
                                // Runs only when t_setting is empty, and creates its single row
                                // from the same nine keys used by the update.
                                insertSQL = "INSERT INTO t_setting ("
                                        + "  set_company_name, set_service_charge_percentage, set_service_charge_subjected_to_tax,"
                                        + " set_service_charge_default_to_all_item, set_service_charge_computation, set_operation_mode,"
                                        + " set_gst, set_gst_computation, set_gst_percentage  "
                                        + ")  VALUES  ("
                                        + "?,?,?,?,?,?,?,?,?"
                                        + ");";

                                posDB.execSQL(insertSQL, new Object[] {
                                        oneObject.getString("name"),
                                        oneObject.getString("sc_percentage"),
                                        oneObject.getString("sc_subject_tax"),
                                        oneObject.getString("sc_apply_all"),
                                        oneObject.getString("sc_mode"),
                                        oneObject.getString("mode"),
                                        oneObject.getString("gst"),
                                        oneObject.getString("gst_computation"),
                                        oneObject.getString("gst_percentage") });
                                Log.d("PDownloader", "- Create");
                            }
                            cursor.close();
                        }
                        catch (Exception e)
                        {
                            // break abandons the rest of this section only. The following sections
                            // still run, but response is now non-empty, so the final check skips
                            // the commit and all writes are rolled back.
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                //... Push into Floor ....................................................//
                if (jArray_floor == null ) Log.d("PDownloader", "NodeList Floor Null" );
                else
                {
                    Log.d("PDownloader", "NodeList Floor Obtained" );
                    // Floors are replaced wholesale. Every row is deleted inside the transaction
                    // and the array is inserted again, so the stored floors always match the reply
                    // once it is committed.
                    updateSQL =  "delete from t_floor    ;";
                    posDB.execSQL(updateSQL);
                    for (int temp = 0; temp < jArray_floor.length(); temp++)
                    {
                        total_record_processed++;
                        Log.d("PDownloader", "Floor Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_floor.getJSONObject(temp);
                            Log.d("PDownloader", "[Floor] Name: " + oneObject.getString("n") );

                            insertSQL = "INSERT INTO t_floor ("
                                    + "  flr_name "
                                    + ")  VALUES  ("
                                    + "?"
                                    + " );";

                            // Only key n is stored, in flr_name.
                            posDB.execSQL(insertSQL, new Object[] { oneObject.getString("n") });
                            Log.d("PDownloader", "- Create");
                        }
                        catch (Exception e)
                        {
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                //... Push into Table ....................................................//
                if (jArray_table == null ) Log.d("PDownloader", "NodeList Table Null" );
                else
                {
                    Log.d("PDownloader", "NodeList Table Obtained" );
                    // Tables are replaced wholesale, the same way as floors.
                    updateSQL =  "delete from t_table    ;";
                    posDB.execSQL(updateSQL);
                    for (int temp = 0; temp < jArray_table.length(); temp++)
                    {
                        total_record_processed++;
                        Log.d("PDownloader", "Table Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_table.getJSONObject(temp);
                            Log.d("PDownloader", "[Table] Name: " + oneObject.getString("n") );

                            insertSQL = "INSERT INTO t_table ("
                                    + "  tbl_name, "
                                    + "  tbl_floor, "
                                    + "  tbl_position_x, "
                                    + "  tbl_position_y, "
                                    + "  tbl_shape, "
                                    + "  tbl_width, "
                                    + "  tbl_height  "
                                    + ")  VALUES  ("
                                    + "?, "
                                    + "?, "
                                    + "?, "
                                    + "?, "
                                    + "?, "
                                    + "?, "
                                    + "?"
                                    + " );";

                            // Keys n, f, x, y, s, w and h go into tbl_name, tbl_floor,
                            // tbl_position_x, tbl_position_y, tbl_shape, tbl_width and tbl_height,
                            // in that order. All of them are read with getString, whatever their
                            // JSON type.
                            posDB.execSQL(insertSQL, new Object[] {
                                    oneObject.getString("n"),
                                    oneObject.getString("f"),
                                    oneObject.getString("x"),
                                    oneObject.getString("y"),
                                    oneObject.getString("s"),
                                    oneObject.getString("w"),
                                    oneObject.getString("h") });
                            Log.d("PDownloader", "- Create");
                        }
                        catch (Exception e)
                        {
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                //... Push into Category ................................................//
                if (jArray_category == null )
                {
                    Log.d("PDownloader", "NodeList Category Null" );
                }
                else
                {
                    Log.d("PDownloader", "NodeList Category Obtained" );
                    // The table is emptied first, so the lookup by code below only finds a row
                    // when the same code appears earlier in this reply. For example, two entries
                    // with code C1 produce one insert followed by an update, leaving the second
                    // entry's values.
                    updateSQL =  "delete from t_category ;";
                    posDB.execSQL(updateSQL);
                    for (int temp = 0; temp < jArray_category.length(); temp++)
                    {
                        total_record_processed++;
                        Log.d("PDownloader", "Category Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_category.getJSONObject(temp);
                            Log.d("PDownloader", "[Category] Code: " + oneObject.getString("c")
                                    + ", Name: " + oneObject.getString("n") );

                            // The code is bound as a parameter rather than joined into the SQL
                            // text, so quotes in a code cannot change the statement.
                            selectQuery = "select * from t_category  where  cat_code = ? ";
                            Cursor cursor = posDB.rawQuery(selectQuery, new String[] { oneObject.getString("c") });
                            if ( (cursor != null) && (cursor.moveToFirst() == true) )
                            {
                                updateSQL =  "update   t_category  set  cat_name = ?,  "
                                        + "cat_sorting= ?,  "
                                        + "cat_item_sorting= ?,  "
                                        + "cat_status = ?,  "
                                        + "modified_date = ?  "
                                        + "where cat_code = ? ;";

                                // The update changes the name, both sorting fields, the status and
                                // modified_date. It leaves created_date as it was written by the
                                // first entry with that code.
                                posDB.execSQL(updateSQL, new Object[] {
                                        oneObject.getString("n"),
                                        oneObject.getString("s"),
                                        oneObject.getString("i"),
                                        oneObject.getString("t"),
                                        oneObject.getString("md"),
                                        oneObject.getString("c") });
                                Log.d("PDownloader", "- Update");
                            }
                            else
                            {
                                insertSQL = "INSERT INTO t_category ("
                                        + "  cat_code, cat_name, cat_sorting, cat_item_sorting, cat_status, "
                                        + " "
                                        + " created_date, "
                                        + " modified_date  "
                                        + ")  VALUES  ("
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?"
                                        + ");";

                                // A new row takes created_date from key cd and modified_date from
                                // key md.
                                posDB.execSQL(insertSQL, new Object[] {
                                        oneObject.getString("c"),
                                        oneObject.getString("n"),
                                        oneObject.getString("s"),
                                        oneObject.getString("i"),
                                        oneObject.getString("t"),
                                        oneObject.getString("cd"),
                                        oneObject.getString("md") });
                                Log.d("PDownloader", "- Create");
                            }
                            cursor.close();
                        }
                        catch (Exception e)
                        {
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                //... Push into Product ................................................//
                if (jArray_product == null )
                {
                    Log.d("PDownloader", "NodeList Product Null" );
                }
                else
                {
                    Log.d("PDownloader", "NodeList Product Obtained" );
                    // Products are emptied first and then upserted by pdt_code, so a code that
                    // appears twice in the reply ends up as one row holding the later entry's
                    // values.
                    updateSQL =  "delete from t_product ;";
                    posDB.execSQL(updateSQL);
                    for (int temp = 0; temp < jArray_product.length(); temp++)
                    {
                        total_record_processed++;
                        Log.d("PDownloader", "Product Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_product.getJSONObject(temp);
                            // Logs code, name and the r key, which is also stored in
                            // pdt_inventory_tracking.
                            Log.d("PDownloader", "[Product] Code: "
                                    + oneObject.getString("c")
                                    + ", Name: " + oneObject.getString("n"
                            )
                                    + ", Tracking: " + oneObject.getString("r")


                            );

                            // The code here is key c, unlike the earlier logging pass, which reads
                            // code.
                            selectQuery = "select * from t_product  where  pdt_code = ? ";
                            Cursor cursor = posDB.rawQuery(selectQuery, new String[] { oneObject.getString("c") });
                            if ( (cursor != null) && (cursor.moveToFirst() == true) )
                            {

                                // pdt_balance is listed twice in this update. Both placeholders
                                // are bound to key l, so the column receives the same value either
                                // way.
                                updateSQL =  "update   t_product  set  "
                                        + "pdt_barcode = ?,  "

                                        + "pdt_category_code= ?,  "
                                        + "pdt_name = ?,  "
                                        + "pdt_uom = ?,  "
                                        + "pdt_price = ?,  "
                                        + "pdt_cost = ?,  "
                                        + "pdt_gst_code = ?,  "
                                        + "pdt_gst_mode = ?,  "
                                        + "pdt_balance = ?,  "

                                        + "pdt_printer1_code = ?,  "
                                        + "pdt_printer2_code = ?,  "
                                        + "pdt_printer3_code = ?,  "
                                        + "pdt_printer4_code = ?,  "
                                        + "pdt_printer5_code = ?,  "
                                        + ""
                                        + "pdt_quick_mode_method = ?,  "
                                        + "pdt_inventory_tracking = ?,  "
                                        + "pdt_balance = ?,  "

                                        + "pdt_decimal_quantity = ?,  "

                                        + "pdt_status = ?,  "
                                        + "modified_date = ?  "
                                        + "where pdt_code = ? ;";

                                // Twenty-one values for twenty-one placeholders, in the order of
                                // the SQL above, ending with key c for the where clause. Adding a
                                // column means keeping both lists in step.
                                posDB.execSQL(updateSQL, new Object[] {
                                        oneObject.getString("b"),
                                        oneObject.getString("g"),
                                        oneObject.getString("n"),
                                        oneObject.getString("u"),
                                        oneObject.getString("p"),
                                        oneObject.getString("o"),
                                        oneObject.getString("gc"),
                                        oneObject.getString("gm"),
                                        oneObject.getString("l"),
                                        oneObject.getString("p1"),
                                        oneObject.getString("p2"),
                                        oneObject.getString("p3"),
                                        oneObject.getString("p4"),
                                        oneObject.getString("p5"),
                                        oneObject.getString("q"),
                                        oneObject.getString("r"),
                                        oneObject.getString("l"),
                                        oneObject.getString("d"),
                                        oneObject.getString("t"),
                                        oneObject.getString("md"),
                                        oneObject.getString("c") });
                                Log.d("PDownloader", "- Update");
                            }
                            else
                            {
                                // Four of the extra price columns are filled with the constant
                                // 0.00 and three of the category columns with a constant string
                                // literal, written into the SQL text rather than taken from the
                                // JSON. The remaining twenty-one columns use placeholders.
                                insertSQL = "INSERT INTO t_product ("
                                        + "  pdt_code, "
                                        + "  pdt_barcode, "
                                        + "  pdt_category_code, "
                                        + "  pdt_name, "
                                        + "  pdt_uom, "
                                        + "  pdt_price, "
                                        + "  pdt_price_2, "
                                        + "  pdt_price_3, "
                                        + "  pdt_price_4, "
                                        + "  pdt_price_5, "
                                        + "  pdt_cost, "
                                        + "  pdt_gst_code, "
                                        + "  pdt_gst_mode, "
                                        + ""
                                        + "  pdt_printer1_code, "
                                        + "  pdt_printer2_code, "
                                        + "  pdt_printer3_code, "
                                        + "  pdt_printer4_code, "
                                        + "  pdt_printer5_code, "
                                        + ""
                                        + "  pdt_category_1, "
                                        + "  pdt_category_2, "
                                        + "  pdt_category_3, "
                                        + ""
                                        + "  pdt_quick_mode_method, "
                                        + "  pdt_inventory_tracking, "
                                        + "  pdt_balance, "

                                        + "  pdt_decimal_quantity, "

                                        + "  pdt_status, "
                                        + " "
                                        + " created_date, "
                                        + " modified_date  "
                                        + ")  VALUES  ("
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "'" + "0.00" + "',"
                                        + "'" + "0.00" + "',"
                                        + "'" + "0.00" + "',"
                                        + "'" + "0.00" + "',"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "'" + "" + "',"
                                        + "'" + "" + "',"
                                        + "'" + "" + "',"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?"
                                        + ");";

                                // Binds twenty-one JSON values to the twenty-one placeholders in
                                // column order. The literal columns take no binding, which is why
                                // this list is shorter than the column list.
                                posDB.execSQL(insertSQL, new Object[] {
                                        oneObject.getString("c"),
                                        oneObject.getString("b"),
                                        oneObject.getString("g"),
                                        oneObject.getString("n"),
                                        oneObject.getString("u"),
                                        oneObject.getString("p"),
                                        oneObject.getString("o"),
                                        oneObject.getString("gc"),
                                        oneObject.getString("gm"),
                                        oneObject.getString("p1"),
                                        oneObject.getString("p2"),
                                        oneObject.getString("p3"),
                                        oneObject.getString("p4"),
                                        oneObject.getString("p5"),
                                        oneObject.getString("q"),
                                        oneObject.getString("r"),
                                        oneObject.getString("l"),
                                        oneObject.getString("d"),
                                        oneObject.getString("t"),
                                        oneObject.getString("cd"),
                                        oneObject.getString("md") });
                                Log.d("PDownloader", "- Create");
                            }
                            cursor.close();
                        }
                        catch (Exception e)
                        {
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                //Process the Product to key into selection map (product_code -> id)
                Map<String, String> product_map = new HashMap<String, String>();
                // Builds the code-to-id map after the product section has run, so it holds the ids
                // of the rows just written. The assignment sections use it to turn a product code
                // from the reply into a stored pdt_id.
                Cursor c_pdt = posDB.rawQuery("SELECT * FROM t_product ", null);
                // With no products the map stays empty, and every product lookup in the assignment
                // sections then yields null.
                if ( (c_pdt != null) && (c_pdt.getCount() > 0))
                {
                    c_pdt.moveToFirst();
                    if(c_pdt != null)
                    {
                        do
                        {
                            product_map.put(
                                    c_pdt.getString(c_pdt.getColumnIndex("pdt_code")),  //KEY    = Code
                                    c_pdt.getString(c_pdt.getColumnIndex("pdt_id"))     //VALUE  = ID
                            );
                        }
                        while ( c_pdt.moveToNext() );
                    }
                }
                // The cursor is closed even when it returned no rows.
                c_pdt.close();


                //... Push into Addon .................................................//
                if (jArray_addon == null )
                {
                    Log.d("PDownloader", "NodeList Addon Null" );
                }
                else
                {
                    Log.d("PDownloader", "NodeList Addon Obtained" );
                    // Addons are emptied and then upserted by add_code, following the same pattern
                    // as categories and products.
                    updateSQL =  "delete from t_addon ;";
                    posDB.execSQL(updateSQL);
                    for (int temp = 0; temp < jArray_addon.length(); temp++)
                    {
                        total_record_processed++;
                        Log.d("PDownloader", "Addon Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_addon.getJSONObject(temp);
                            Log.d("PDownloader", "[Addon] Code: " + oneObject.getString("c")
                                    + ", Name: " + oneObject.getString("n") );

                            // When a code repeats within the reply, the later entry updates the
                            // row the earlier one inserted.
                            selectQuery = "select * from t_addon  where  add_code = ? ";
                            Cursor cursor = posDB.rawQuery(selectQuery, new String[] { oneObject.getString("c") });
                            if ( (cursor != null) && (cursor.moveToFirst() == true) )
                            {

                                // The update writes five price columns, cost, GST code, balance,
                                // status and modified_date, and leaves created_date unchanged.
                                updateSQL =  "update   t_addon  set  "
                                        + "add_name = ?,  "
                                        + "add_uom = ?,  "
                                        + "add_price = ?,  "
                                        + "add_price_2 = ?,  "
                                        + "add_price_3 = ?,  "
                                        + "add_price_4 = ?,  "
                                        + "add_price_5 = ?,  "
                                        + "add_cost = ?,  "
                                        + "add_gst_code = ?,  "
                                        + "add_balance = ?,  "

                                        + "add_status = ?,  "
                                        + "modified_date = ?  "
                                        + "where add_code = ? ;";

                                // Key b goes into add_balance and key o into add_cost.
                                posDB.execSQL(updateSQL, new Object[] {
                                        oneObject.getString("n"),
                                        oneObject.getString("u"),
                                        oneObject.getString("p"),
                                        oneObject.getString("p2"),
                                        oneObject.getString("p3"),
                                        oneObject.getString("p4"),
                                        oneObject.getString("p5"),
                                        oneObject.getString("o"),
                                        oneObject.getString("gc"),
                                        oneObject.getString("b"),
                                        oneObject.getString("t"),
                                        oneObject.getString("md"),
                                        oneObject.getString("c") });
                                Log.d("PDownloader", "- Update");
                            }
                            else
                            {
                                insertSQL = "INSERT INTO t_addon ("
                                        + "  add_code, "
                                        + "  add_name, "
                                        + "  add_uom, "
                                        + "  add_price, "
                                        + "  add_price_2, "
                                        + "  add_price_3, "
                                        + "  add_price_4, "
                                        + "  add_price_5, "
                                        + "  add_cost, "
                                        + "  add_gst_code, "
                                        + "  add_balance, "

                                        + "  add_status, "
                                        + " "
                                        + " created_date, "
                                        + " modified_date  "
                                        + ")  VALUES  ("
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?"
                                        + ");";

                                // Fourteen values for the fourteen placeholders, in column order.
                                posDB.execSQL(insertSQL, new Object[] {
                                        oneObject.getString("c"),
                                        oneObject.getString("n"),
                                        oneObject.getString("u"),
                                        oneObject.getString("p"),
                                        oneObject.getString("p2"),
                                        oneObject.getString("p3"),
                                        oneObject.getString("p4"),
                                        oneObject.getString("p5"),
                                        oneObject.getString("o"),
                                        oneObject.getString("gc"),
                                        oneObject.getString("b"),
                                        oneObject.getString("t"),
                                        oneObject.getString("cd"),
                                        oneObject.getString("md") });
                                Log.d("PDownloader", "- Create");
                            }
                            cursor.close();
                        }
                        catch (Exception e)
                        {
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                //... Push into Addon-Assignment .................................................//


                //Process the Addon to key into selection map (addon_code -> id)
                Map<String, String> addon_map = new HashMap<String, String>();
                // Built after the addon section, so each add_code maps to the add_id stored in
                // this same transaction.
                Cursor c_add = posDB.rawQuery("SELECT * FROM t_addon ", null);
                if ( (c_add != null) && (c_add.getCount() > 0))
                {
                    c_add.moveToFirst();
                    if(c_add != null)
                    {
                        do
                        {
                            addon_map.put(
                                    c_add.getString(c_add.getColumnIndex("add_code")),  //KEY    = Code
                                    c_add.getString(c_add.getColumnIndex("add_id"))     //VALUE  = ID
                            );
                        }
                        while ( c_add.moveToNext() );
                    }
                }
                c_add.close();

                if (jArray_addon_assignment == null )
                {
                    Log.d("PDownloader", "NodeList Addon Assignment Null" );
                }
                else
                {
                    Log.d("PDownloader", "NodeList Addon Assignment Obtained" );
                    // Addon assignments are always fully replaced. Each one only links two ids, so
                    // nothing is looked up first.
                    updateSQL =  "delete from t_addon_assignment ;";
                    posDB.execSQL(updateSQL);
                    Log.d("PDownloader", "- Cleared all" );
                    for (int temp = 0; temp < jArray_addon_assignment.length(); temp++)
                    {
                        total_record_processed++;
                        Log.d("PDownloader", "Addon Assignment Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_addon_assignment.getJSONObject(temp);
                            Log.d("PDownloader", "[Addon Assignment]"
                                    + " Addon: "   + oneObject.getString("a")
                                    + ", Product: " + oneObject.getString("p"));


                            //Insert
                            insertSQL = "INSERT INTO t_addon_assignment ("
                                    + "  asg_addon_id, "
                                    + "  asg_product_id, "
                                    + " created_date, "
                                    + " modified_date  "
                                    + ")  VALUES  ("

                                    + "?,"
                                    + "?,"

                                    + "?,"
                                    + "?"
                                    + ");";

                            // Both codes are turned into stored ids through the maps. For example,
                            // a = A1 with A1 stored as id 5 gives "5". A code with no match makes
                            // the map return null, which String.valueOf turns into the four-letter
                            // text null.
                            posDB.execSQL(insertSQL, new Object[] {
                                    String.valueOf(addon_map.get(oneObject.getString("a"))),
                                    String.valueOf(product_map.get(oneObject.getString("p"))),
                                    oneObject.getString("cd"),
                                    oneObject.getString("md") });
                            Log.d("PDownloader", "- Create");
                        }
                        catch (Exception e)
                        {
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                //... Push into Instruction .............................................//
                if (jArray_instruction == null )
                {
                    Log.d("PDownloader", "NodeList Instruction Null" );
                }
                else
                {
                    Log.d("PDownloader", "NodeList Instruction Obtained" );
                    // Instructions are emptied and then upserted by ins_code, the same way as
                    // addons.
                    updateSQL =  "delete from t_instruction ;";
                    posDB.execSQL(updateSQL);
                    for (int temp = 0; temp < jArray_instruction.length(); temp++)
                    {
                        total_record_processed++;
                        Log.d("PDownloader", "Instruction Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_instruction.getJSONObject(temp);
                            Log.d("PDownloader", "[Instruction] Code: " + oneObject.getString("c")
                                    + ", Name: " + oneObject.getString("n") );

                            // As with the other upserted sections, a row is found only when the
                            // same ins_code appeared earlier in this reply.
                            selectQuery = "select * from t_instruction  where  ins_code = ? ";
                            Cursor cursor = posDB.rawQuery(selectQuery, new String[] { oneObject.getString("c") });
                            if ( (cursor != null) && (cursor.moveToFirst() == true) )
                            {

                                updateSQL =  "update   t_instruction  set  "
                                        + "ins_name = ?,  "
                                        + "ins_uom = ?,  "
                                        + "ins_price = ?,  "
                                        + "ins_price_2 = ?,  "
                                        + "ins_price_3 = ?,  "
                                        + "ins_price_4 = ?,  "
                                        + "ins_price_5 = ?,  "
                                        + "ins_cost = ?,  "
                                        + "ins_gst_code = ?,  "
                                        + "ins_balance = ?,  "

                                        + "ins_status = ?,  "
                                        + "modified_date = ?  "
                                        + "where ins_code = ? ;";

                                // The update mirrors the addon update, with key b going into
                                // ins_balance and key o into ins_cost.
                                posDB.execSQL(updateSQL, new Object[] {
                                        oneObject.getString("n"),
                                        oneObject.getString("u"),
                                        oneObject.getString("p"),
                                        oneObject.getString("p2"),
                                        oneObject.getString("p3"),
                                        oneObject.getString("p4"),
                                        oneObject.getString("p5"),
                                        oneObject.getString("o"),
                                        oneObject.getString("gc"),
                                        oneObject.getString("b"),
                                        oneObject.getString("t"),
                                        oneObject.getString("md"),
                                        oneObject.getString("c") });
                                Log.d("PDownloader", "- Update");
                            }
                            else
                            {
                                insertSQL = "INSERT INTO t_instruction ("
                                        + "  ins_code, "
                                        + "  ins_name, "
                                        + "  ins_uom, "
                                        + "  ins_price, "
                                        + "  ins_price_2, "
                                        + "  ins_price_3, "
                                        + "  ins_price_4, "
                                        + "  ins_price_5, "
                                        + "  ins_cost, "
                                        + "  ins_gst_code, "
                                        + "  ins_balance, "

                                        + "  ins_status, "
                                        + " "
                                        + " created_date, "
                                        + " modified_date  "
                                        + ")  VALUES  ("
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"

                                        + "?,"
                                        + "?,"
                                        + "?"
                                        + ");";

                                // Fourteen values for the fourteen placeholders, in column order.
                                posDB.execSQL(insertSQL, new Object[] {
                                        oneObject.getString("c"),
                                        oneObject.getString("n"),
                                        oneObject.getString("u"),
                                        oneObject.getString("p"),
                                        oneObject.getString("p2"),
                                        oneObject.getString("p3"),
                                        oneObject.getString("p4"),
                                        oneObject.getString("p5"),
                                        oneObject.getString("o"),
                                        oneObject.getString("gc"),
                                        oneObject.getString("b"),
                                        oneObject.getString("t"),
                                        oneObject.getString("cd"),
                                        oneObject.getString("md") });
                                Log.d("PDownloader", "- Create");
                            }
                            cursor.close();
                        }
                        catch (Exception e)
                        {
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }


                //Process the Instruction to key into selection map (instruction_code -> id)
                Map<String, String> instruction_map = new HashMap<String, String>();
                // Built after the instruction section, so each ins_code maps to the ins_id stored
                // in this transaction.
                Cursor c_ins = posDB.rawQuery("SELECT * FROM t_instruction ", null);
                if ( (c_ins != null) && (c_ins.getCount() > 0))
                {
                    c_ins.moveToFirst();
                    if(c_ins != null)
                    {
                        do
                        {
                            instruction_map.put(
                                    c_ins.getString(c_ins.getColumnIndex("ins_code")),  //KEY    = Code
                                    c_ins.getString(c_ins.getColumnIndex("ins_id"))     //VALUE  = ID
                            );
                        }
                        while ( c_ins.moveToNext() );
                    }
                }
                c_ins.close();

                //... Push into Instruction-Assignment ...................................//
                if (jArray_instruction_assignment == null )
                {
                    Log.d("PDownloader", "NodeList Instruction Assignment Null" );
                }
                else
                {
                    Log.d("PDownloader", "NodeList Instruction Assignment Obtained" );
                    // Instruction assignments are always fully replaced, like addon assignments.
                    updateSQL =  "delete from t_instruction_assignment ;";
                    posDB.execSQL(updateSQL);
                    Log.d("PDownloader", "- Cleared all" );
                    for (int temp = 0; temp < jArray_instruction_assignment.length(); temp++)
                    {
                        total_record_processed++;
                        Log.d("PDownloader", "Instruction Assignment Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_instruction_assignment.getJSONObject(temp);
                            Log.d("PDownloader", "[Instruction Assignment]"
                                            + " Instruction: "   + oneObject.getString("i")
                                            + ", Product: " + oneObject.getString("p")
                            );


                            //Insert
                            insertSQL = "INSERT INTO t_instruction_assignment ("
                                    + "  asgi_instruction_id, "
                                    + "  asgi_product_id, "
                                    + " created_date, "
                                    + " modified_date  "
                                    + ")  VALUES  ("

                                    + "?,"
                                    + "?,"

                                    + "?,"
                                    + "?"
                                    + ");";

                            // The product ids come from product_map, built after the product
                            // section. The product table is not written again after that point, so
                            // the ids still match. An unknown code is stored as the text null.
                            posDB.execSQL(insertSQL, new Object[] {
                                    String.valueOf(instruction_map.get(oneObject.getString("i"))),
                                    String.valueOf(product_map.get(oneObject.getString("p"))),
                                    oneObject.getString("cd"),
                                    oneObject.getString("md") });
                            Log.d("PDownloader", "- Create");
                        }
                        catch (Exception e)
                        {
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                //... Push into GST .............................................//
                if (jArray_gst == null )
                {
                    Log.d("PDownloader", "NodeList GST Null" );
                }
                else
                {
                    Log.d("PDownloader", "NodeList GST Obtained" );
                    // GST rows are emptied and then upserted by gst_code.
                    updateSQL =  "delete from t_gst ;";
                    posDB.execSQL(updateSQL);
                    for (int temp = 0; temp < jArray_gst.length(); temp++)
                    {
                        total_record_processed++;
                        Log.d("PDownloader", "GST Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_gst.getJSONObject(temp);
                            Log.d("PDownloader", "[GST] Code: " + oneObject.getString("c")
                                    + ", Name: " + oneObject.getString("n") );

                            selectQuery = "select * from t_gst  where  gst_code = ? ";
                            Cursor cursor = posDB.rawQuery(selectQuery, new String[] { oneObject.getString("c") });
                            if ( (cursor != null) && (cursor.moveToFirst() == true) )
                            {

                                updateSQL =  "update   t_gst  set  gst_name = ?,  "
                                        + "gst_percentage = ?,  "
                                        + "modified_date = ?  "
                                        + "where gst_code = ? ;";

                                // Key p goes into gst_percentage, and created_date is left as
                                // first written.
                                posDB.execSQL(updateSQL, new Object[] {
                                        oneObject.getString("n"),
                                        oneObject.getString("p"),
                                        oneObject.getString("md"),
                                        oneObject.getString("c") });
                                Log.d("PDownloader", "- Update");
                            }
                            else
                            {
                                insertSQL = "INSERT INTO t_gst ("
                                        + "  gst_code, "
                                        + "  gst_name, "
                                        + "  gst_percentage, "

                                        + " created_date, "
                                        + " modified_date  "
                                        + ")  VALUES  ("
                                        + "?,"
                                        + "?,"
                                        + "?,"

                                        + "?,"
                                        + "?"
                                        + ");";

                                // Five values for the five placeholders, in column order.
                                posDB.execSQL(insertSQL, new Object[] {
                                        oneObject.getString("c"),
                                        oneObject.getString("n"),
                                        oneObject.getString("p"),
                                        oneObject.getString("cd"),
                                        oneObject.getString("md") });
                                Log.d("PDownloader", "- Create");
                            }
                            cursor.close();
                        }
                        catch (Exception e)
                        {
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                //... Push into Printer .........................................//
                if (jArray_printer == null )
                {
                    Log.d("PDownloader", "NodeList Printer Null" );
                }
                else
                {
                    Log.d("PDownloader", "NodeList Printer Obtained" );
                    // Printers are emptied and then upserted by prt_code.
                    updateSQL =  "delete from t_printer ;";
                    posDB.execSQL(updateSQL);
                    for (int temp = 0; temp < jArray_printer.length(); temp++)
                    {
                        total_record_processed++;
                        Log.d("PDownloader", "Printer Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_printer.getJSONObject(temp);
                            Log.d("PDownloader", "[Printer] Code: " + oneObject.getString("c")
                                    + ", Name: " + oneObject.getString("n") );

                            selectQuery = "select * from t_printer  where  prt_code = ? ";
                            Cursor cursor = posDB.rawQuery(selectQuery, new String[] { oneObject.getString("c") });
                            if ( (cursor != null) && (cursor.moveToFirst() == true) )
                            {

                                // Key i goes into prt_ip and key p into prt_port.
                                updateSQL =  "update   t_printer  set  prt_name = ?,  "
                                        + "prt_ip = ?,  "
                                        + "prt_port = ?,  "
                                        + "modified_date = ?  "
                                        + "where prt_code = ? ;";

                                posDB.execSQL(updateSQL, new Object[] {
                                        oneObject.getString("n"),
                                        oneObject.getString("i"),
                                        oneObject.getString("p"),
                                        oneObject.getString("md"),
                                        oneObject.getString("c") });
                                Log.d("PDownloader", "- Update");
                            }
                            else
                            {
                                insertSQL = "INSERT INTO t_printer ("
                                        + "  prt_code, "
                                        + "  prt_name, "
                                        + "  prt_ip, "
                                        + "  prt_port, "

                                        + " created_date, "
                                        + " modified_date  "
                                        + ")  VALUES  ("
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"

                                        + "?,"
                                        + "?"
                                        + ");";

                                // Six values for the six placeholders, in column order.
                                posDB.execSQL(insertSQL, new Object[] {
                                        oneObject.getString("c"),
                                        oneObject.getString("n"),
                                        oneObject.getString("i"),
                                        oneObject.getString("p"),
                                        oneObject.getString("cd"),
                                        oneObject.getString("md") });
                                Log.d("PDownloader", "- Create");
                            }
                            cursor.close();
                        }
                        catch (Exception e)
                        {
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                //... Push into User .........................................//
                if (jArray_user == null )
                {
                    Log.d("PDownloader", "NodeList User Null" );
                }
                else
                {
                    Log.d("PDownloader", "NodeList User Obtained" );
                    // Users are emptied and then upserted by usr_name, so a repeated name keeps
                    // the later entry's values.
                    updateSQL =  "delete from t_user ;";
                    posDB.execSQL(updateSQL);
                    Log.d("PDownloader", "- Cleared all" );
                    for (int temp = 0; temp < jArray_user.length(); temp++)
                    {
                        total_record_processed++;
                        Log.d("PDownloader", "User Count: " + String.valueOf(temp) );
                        pDialog.setProgress(total_record_processed);

                        try
                        {
                            JSONObject oneObject = jArray_user.getJSONObject(temp);
                            // Only the n and f keys are logged. The p value is bound into
                            // usr_password but kept out of the log.
                            Log.d("PDownloader", "[User] Name: " + oneObject.getString("n")
                                    + ", FullName: " + oneObject.getString("f") );

                            // Users are matched by key n, the user name, rather than by a code
                            // key.
                            selectQuery = "select * from t_user  where  usr_name = ? ";
                            Cursor cursor = posDB.rawQuery(selectQuery, new String[] { oneObject.getString("n") });
                            if ( (cursor != null) && (cursor.moveToFirst() == true) )
                            {

                                updateSQL =  "update   t_user  set  usr_full_name = ?,  "
                                        + "usr_password = ?,  "
                                        + "usr_group = ?,  "

                                        + "usr_orderapp_order = ?,  "
                                        + "usr_orderapp_inventory = ?,  "


                                        + "modified_date = ?  "
                                        + "where usr_name = ? ;";

                                // Key c1 goes into usr_orderapp_order and key c2 into
                                // usr_orderapp_inventory.
                                posDB.execSQL(updateSQL, new Object[] {
                                        oneObject.getString("f"),
                                        oneObject.getString("p"),
                                        oneObject.getString("g"),
                                        oneObject.getString("c1"),
                                        oneObject.getString("c2"),
                                        oneObject.getString("md"),
                                        oneObject.getString("n") });
                                Log.d("PDownloader", "- Update");
                            }
                            else
                            {

                                insertSQL = "INSERT INTO t_user ("
                                        + "  usr_name, "
                                        + "  usr_full_name, "
                                        + "  usr_password, "
                                        + "  usr_group, "

                                        + "  usr_orderapp_order, "
                                        + "  usr_orderapp_inventory, "

                                        + " created_date, "
                                        + " modified_date  "
                                        + ")  VALUES  ("
                                        + "?,"
                                        + "?,"
                                        + "?,"
                                        + "?,"

                                        + "?,"
                                        + "?,"

                                        + "?,"
                                        + "?"
                                        + ");";

                                // Eight values for the eight placeholders. The password is stored
                                // exactly as received.
                                posDB.execSQL(insertSQL, new Object[] {
                                        oneObject.getString("n"),
                                        oneObject.getString("f"),
                                        oneObject.getString("p"),
                                        oneObject.getString("g"),
                                        oneObject.getString("c1"),
                                        oneObject.getString("c2"),
                                        oneObject.getString("cd"),
                                        oneObject.getString("md") });
                                Log.d("PDownloader", "- Create");
                            }
                            cursor.close();
                        }
                        catch (Exception e)
                        {
                            Log.d("PDownloader", "Exception Error 1", e);
                            response = e.toString();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                // This is the only place the transaction is marked successful, and only when no
                // section recorded an error. For example, if a floor record fails, the earlier
                // settings update and every delete and insert are undone when the finally block
                // ends the transaction.
                if ("".equals(response))
                {
                    posDB.setTransactionSuccessful();
                    send_result = "OK";
                }
                else
                {
                    friendly_message = "Fail to Store the Data";
                    send_result = "Fail";
                }

        } //try
        catch (UnknownHostException e) {
            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();
            friendly_message = "Cannot find Server Host";
            send_result = "Fail";
        }
        catch (SocketTimeoutException st)
        {
            response = "SocketTimeoutException: " + st.toString();
            friendly_message = "Connection Time Out";
            send_result  = "Fail";

            // The socket is closed here, and the finally block closes it again. Closing a socket
            // that is already closed has no effect.
            if(socket != null && socket.isConnected())
            {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // These later assignments replace the ones above, so the dialog shows Connection
            // Timeout.
            friendly_message = "Connection Timeout";
            send_result = "Fail";
        }
        catch (IOException e)
        {
            // Also covers a refused connection and the no-reply case thrown after readLine.
            e.printStackTrace();
            response = "IOException: " + e.toString();
            friendly_message = "Connection Problem";
            send_result = "Fail";
        }
        catch (JSONException e)
        {
            // Only JSON errors thrown outside the per-record loops reach this handler: an
            // unparseable reply or a missing section. Errors inside a record are caught by that
            // record's own handler.
            e.printStackTrace();
            response = "JSONException: " + e.toString();
            friendly_message = "Data Format Problem";
            send_result = "Fail";
        }
        finally
        {
            // inTransaction is false when the failure came before beginTransaction, such as a
            // connection error. In that case nothing is ended. Otherwise endTransaction commits if
            // setTransactionSuccessful was called and rolls back if not.
            if (posDB.inTransaction()) posDB.endTransaction();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null because the result type is Void. The outcome is already in the fields that
        // onPostExecute reads.
        return null;
    }

    /**
     * Returns the value of the first child node of the first descendant element named sTag. It
     * returns an empty string when that element has no child nodes.
     */
    private static String getNode(String sTag, Element eElement)
    {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

        if (nlList.item(0) == null) return "";

        Node nValue = nlList.item(0);

        return nValue.getNodeValue();
    }
    /**
     * Runs on the UI thread after doInBackground returns, so it is safe to show the toast or
     * dialog and dismiss both progress dialogs here.
     */
    @Override
    protected void onPostExecute(Void aVoid)
    {

        // Any value other than "OK", including null, takes the failure path.
        if("OK".equals(send_result))
        {
            Toast.makeText(this_context, "Download Completed", Toast.LENGTH_LONG).show();

        }
        else
        {
            // The message puts the short reason first, then a blank line, then the raw exception
            // text kept in response.
            final AlertDialog fail_to_send_DialogBox = new AlertDialog.Builder(this_context)
                    .setTitle("Fail to Download")
                    .setCancelable(false)
                    .setMessage(  friendly_message + "\n\n" + response )
                    .setPositiveButton("Close", new DialogInterface.OnClickListener()
                    {
                        // The listener does nothing of its own. Pressing a dialog button still
                        // closes the dialog by default.
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    })
                    .create();
            fail_to_send_DialogBox.show();
            // AlertDialog creates its buttons only once it is shown, so the colour can only be set
            // after show.
            fail_to_send_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this_context, R.color.colorPrimary));
            fail_to_send_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this_context, R.color.colorPrimary));
        }

        // Both dialogs are dismissed on every path. Dismissing the spinner again after
        // doInBackground already did so has no effect.
        pDialog.dismiss();
        pDialog2.dismiss();
        // Ends the database's lifetime for this instance, which also closes the connection the
        // constructor opened.
        posDB.close();
        Log.d("PDownloader", "Done");
    }
}
