/*
 * Downloads master data from a point-of-sale server over a plain TCP socket and mirrors it into
 * the local SQLite database pkopitiam_order_db, as an AsyncTask. The constructor reads the server
 * address and the device id, onPreExecute shows two progress dialogs, and doInBackground sends a
 * one-line XML query and reads a one-line XML reply. It then writes twelve sections (settings,
 * floors, tables, categories, products, add-ons, add-on links, instructions, instruction links,
 * GST codes, printers, users) inside one database transaction. The fields response,
 * friendly_message and send_result carry the outcome to onPostExecute, which reports it and closes
 * the database.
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
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Produces no result value: doInBackground returns null, and the outcome reaches onPostExecute
 * through the send_result, friendly_message and response fields instead.
 */
public class download_data_xml extends AsyncTask<String, Integer, Void> {

    /**
     * Port of the server socket, fixed in the constructor rather than read from t_setting.
     */
    int dstPort;
    /**
     * response doubles as the failure flag: it starts empty, and the commit check near the end of
     * doInBackground treats any non-empty text as a failed store. dstAddress comes from t_setting,
     * and xml_string holds the single reply line.
     */
    String data_to_send = "",android_id = "",dstAddress,response = "",xml_string = "";
    /**
     * send_result is "OK" or "Fail" and decides which branch onPostExecute takes; friendly_message
     * is the short text shown in the failure dialog above the raw response.
     */
    String friendly_message,send_result;
    /**
     * Context used to open the database and to build the dialogs, toast and alert, so it must be
     * able to host dialogs.
     */
    Context this_context;
    TextView textResponse;
    /**
     * Opened in the constructor, written by doInBackground and closed at the end of onPostExecute,
     * so one instance serves a single run.
     */
    SQLiteDatabase posDB;
    /**
     * pDialog is the horizontal bar counting stored records; pDialog2 is a spinner shown only
     * while waiting for and parsing the reply.
     */
    ProgressDialog pDialog,pDialog2;

    /**
     * One list per reply section, filled by tag name right after parsing and walked section by
     * section in doInBackground; their lengths are summed for the progress maximum.
     */
    NodeList nodelist_setting, nodelist_floor, nodelist_table, nodelist_category,nodelist_product ,nodelist_addon ,nodelist_addon_assignment,nodelist_gst, nodelist_printer, nodelist_instruction  ,nodelist_instruction_assignment ,nodelist_user;

    /**
     * Opens (or creates) the private database and reads set_server_address from the first
     * t_setting row only; when t_setting has no row, dstAddress stays null. The device's
     * ANDROID_ID is stored so the request can name this device.
     */
    download_data_xml(Context context) {
        this_context = context;
        posDB = this_context.openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);

        // Get Setting Information //
        String query_setting = "select * from t_setting ";
        // rawQuery with no selection arguments; the cursor is closed right after the address is
        // read.
        Cursor cursor_setting = posDB.rawQuery(query_setting, null);
        if (cursor_setting != null ){
            if  (cursor_setting.moveToFirst()) {
                dstAddress = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_address"));
            }
        }
        cursor_setting.close();
        // Sent as device_id in the query built in doInBackground.
        android_id = Settings.Secure.getString(this_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Port for the socket opened in doInBackground.
        dstPort = 8866;

    }

    /**
     * Runs on the UI thread before doInBackground and creates both dialogs; neither can be
     * cancelled, so the user waits for the task to finish.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("PSync","PreExecute Start");
        // MAIN PROGRESS DIALOG //
        pDialog = new ProgressDialog(this_context);
        pDialog.setTitle("Download Data");
        pDialog.setMessage("Processing...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

        // Spinner for the download phase, when no record count exists yet; doInBackground
        // dismisses it once parsing has finished and storing begins.
        pDialog2 = new ProgressDialog(this_context);
        pDialog2.setTitle("Download Data");
        pDialog2.setMessage("Downloading...");
        pDialog2.setIndeterminate(false);
        pDialog2.setCancelable(false);
        pDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Max 1 with progress 0 is a placeholder until doInBackground sets the real maximum.
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setProgress(0);
        pDialog.setMax(1);
        pDialog.show();
        pDialog2.show();
        Log.d("PDownloader","PreExecute Completed");
    }

    /**
     * Progress is set on pDialog directly inside doInBackground, so this override adds no
     * behaviour of its own.
     */
    @Override
    protected void onProgressUpdate(Integer... values){
        super.onProgressUpdate(values);
    }

    /**
     * Connects, sends the DOWNLOAD_SETTING query, parses the reply and stores each section in
     * turn. Connection and reading errors land in the outer catches, parse errors in the inner
     * catches, and per-record database errors in each section's own catch. Every path that returns
     * normally sets send_result before onPostExecute reads it.
     */
    @Override
    protected Void doInBackground(String... url) {
        // Declared outside the try so the finally block can close it whatever failed.
        Socket socket = null;
        Log.d("PDownloader","Connecting...");
        try {
            // total_object is the progress maximum; total_record_processed rises by one per
            // element across all sections, so both count the same elements.
            int total_object = 0;
            int total_record_processed = 0;
            pDialog.setProgress(0);
            // Connection failures surface here: an unresolvable host raises UnknownHostException,
            // and other connect errors raise IOException handled by the outer catches.
            socket = new Socket(dstAddress, dstPort);
            Log.d("PDownloader","Connected");

            // Read timeout in milliseconds for the blocking readLine below; exceeding it raises
            // SocketTimeoutException, which the outer catch reports as "Connection Timeout".
            socket.setSoTimeout(10000000);
            Log.d("PDownloader","Pending Receiving");

            InputStream inputStream = socket.getInputStream();

            // The query is one line of XML carrying this device's id and the action name.
            data_to_send = "<query>" +
                    "<device_id>" + android_id + "</device_id>" +
                    "<action>DOWNLOAD_SETTING</action>" +
                    "</query>";
            // Autoflush is on, so println writes the query and its line terminator and flushes
            // them at once, without an explicit flush.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println(data_to_send);
            // The reply is read as a single line, so the server must send the whole XML document
            // on one line; anything after the first line terminator is not read.
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            xml_string = br.readLine();
            // readLine returns null when the stream ends before a line arrives. This throw sits
            // outside the inner try, so it reaches the outer IOException catch and is reported as
            // "Connection Problem" with the message in response.
            if (xml_string == null) throw new IOException("No reply from the server");



            // Everything from parsing to the commit decision runs here; its catches map parser and
            // encoding exceptions to friendly messages and leave response empty.
            try {
                // The reply string is turned back into UTF-8 bytes for the DOM parser; getBytes
                // can raise UnsupportedEncodingException, handled below as "Format Error".
                InputStream xml_input_stream = new ByteArrayInputStream(xml_string.getBytes("UTF-8"));
                DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db_builder = db_factory.newDocumentBuilder();
                // A malformed reply throws SAXException here, before any transaction is opened, so
                // the database is left untouched.
                Document doc = db_builder.parse(xml_input_stream);

                // Merges adjacent text nodes so getNode, which reads only the first child, gets
                // each value's full text.
                doc.getDocumentElement().normalize();

                // getElementsByTagName matches elements at any depth in document order, not only
                // direct children of the root, so a tag name anywhere in the reply lands in its
                // list.
                nodelist_setting = doc.getElementsByTagName("setting");
                nodelist_floor = doc.getElementsByTagName("floor");
                nodelist_table = doc.getElementsByTagName("table");

                nodelist_category = doc.getElementsByTagName("category");
                nodelist_product = doc.getElementsByTagName("product");
                nodelist_addon = doc.getElementsByTagName("addon");
                nodelist_addon_assignment = doc.getElementsByTagName("addon_assignment");
                nodelist_instruction = doc.getElementsByTagName("instruction");
                nodelist_instruction_assignment = doc.getElementsByTagName("instruction_assignment");
                nodelist_gst = doc.getElementsByTagName("gst");
                nodelist_printer = doc.getElementsByTagName("printer");
                nodelist_user = doc.getElementsByTagName("user");

                // Progress maximum across all twelve sections, e.g. 1 setting, 2 floors and 5
                // tables with nothing else gives 8, and the bar reaches 8 after the last table.
                total_object += nodelist_setting.getLength();
                total_object += nodelist_floor.getLength();
                total_object += nodelist_table.getLength();
                total_object += nodelist_category.getLength();
                total_object += nodelist_product.getLength();
                total_object += nodelist_addon.getLength();
                total_object += nodelist_addon_assignment.getLength();
                total_object += nodelist_instruction.getLength();
                total_object += nodelist_instruction_assignment.getLength();
                total_object += nodelist_gst.getLength();
                total_object += nodelist_printer.getLength();
                total_object += nodelist_user.getLength();

                // all sections are stored together, or none of them
                posDB.beginTransaction();
                /* SETTING */
                // Start Dismiss Progress Bar 2, since it is unable to get %
                pDialog2.dismiss();
                // From here the transaction opened above is active and pDialog2 is closed; the bar
                // now shows stored records out of total_object.
                pDialog.setMax(total_object);
                pDialog.setProgress(total_record_processed);
                // Logs which branch ran; the else branch holds all the work.
                if (nodelist_setting == null) {
                    Log.d("PDownloader","NodeList Setting Null");
                } else {
                    Log.d("PDownloader","NodeList Setting Obtained");
                    // The counter and bar move before the try, so an element whose store fails
                    // still counts toward the total.
                    for (int temp = 0; temp < nodelist_setting.getLength(); temp++) {
                        total_record_processed += 1;
                        Log.d("PDownloader","Setting Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_processed);
                        try {
                            Node nNode = nodelist_setting.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                                // getNode is called inside the try, so a missing tag raises an
                                // exception that the catch below turns into a failed download.
                                Log.d("PDownloader","[Setting] Company Name: " + getNode("set_company_name", eElement));
                                // Checks only whether t_setting has any row at all, treating the
                                // table as holding one settings row.
                                String check_sql = "select * from t_setting ; ";
                                Cursor cursor = posDB.rawQuery(check_sql, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    // EXIST //
                                    String query = "update   t_setting  set  set_company_name = ?,  set_operation_mode = ?,  set_gst= ?,  set_gst_computation = ?,  set_gst_percentage = ?   ;" ;
                                    // The update has no WHERE clause, so it rewrites every
                                    // t_setting row; with two setting elements the second
                                    // overwrites the first, and the last one wins.
                                    // set_server_address is not in the column list, so the address
                                    // used for this connection is kept.
                                    posDB.execSQL(query, new Object[]{getNode("set_company_name", eElement), getNode("set_operation_mode", eElement), getNode("set_gst", eElement), getNode("set_gst_computation", eElement), getNode("set_gst_percentage", eElement)});


                                    Log.d("PDownloader","- Update");
                                } else {
                                    // NOT EXIST //
                                    String query = "INSERT INTO t_setting (  set_company_name, set_operation_mode, set_gst, set_gst_computation, set_gst_percentage  )  VALUES  (?,?,?,?,?);";
                                    // Taken only when t_setting is empty; the new row gets the
                                    // five downloaded columns, and set_server_address is left out
                                    // of the insert.
                                    posDB.execSQL(query, new Object[]{getNode("set_company_name" , eElement), getNode("set_operation_mode" , eElement), getNode("set_gst" , eElement), getNode("set_gst_computation" , eElement), getNode("set_gst_percentage" , eElement)});
                                    Log.d("PDownloader","- Create");
                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            // Shared pattern of every section's catch: the error text goes into
                            // response, which later makes the commit check fail, and both dialogs
                            // close. The break ends only this section's loop; later sections still
                            // run, but all their writes are rolled back with the rest when the
                            // transaction ends unmarked.
                            Log.d("PDownloader","Exception Error 1", e);
                            response = e.toString();
                            pDialog.dismiss();
                            pDialog2.dismiss();
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                /* END SETTING INIT */
                /* FLOOR */

                if (nodelist_floor == null) {
                    Log.d("PDownloader","NodeList Floor Null");
                } else {
                    Log.d("PDownloader","NodeList Floor Obtained");
                    // Floors are fully replaced: the table is emptied first, and each floor
                    // element then becomes a new row, so repeated names give repeated rows.
                    posDB.execSQL("delete from t_floor    ;" );
                    for (int temp = 0; temp < nodelist_floor.getLength(); temp++) {
                        total_record_processed += 1;
                        Log.d("PDownloader","Floor Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_processed);
                        try {
                            Node nNode = nodelist_floor.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                                Log.d("PDownloader","[Floor] Name: " + getNode("flr_name", eElement));
                                String query = "INSERT INTO t_floor (  flr_name )  VALUES  (? );";

                                // getNode returns "" for an empty element such as an empty
                                // flr_name, so the row is stored with an empty name rather than
                                // NULL.
                                posDB.execSQL(query, new Object[]{getNode("flr_name" , eElement)});
                                Log.d("PDownloader","- Create");
                            }
                        } catch (Exception e) {
                            Log.d("PDownloader","Exception Error 1", e);
                            response = e.toString();
                            pDialog.dismiss();
                            pDialog2.dismiss();
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                /* END FLOOR INIT */
                /* TABLE */

                if (nodelist_table == null) {
                    Log.d("PDownloader","NodeList Table Null");
                } else {
                    Log.d("PDownloader","NodeList Table Obtained");
                    // Tables are replaced the same way as floors; position, size and shape values
                    // are bound as the strings getNode returns, and SQLite's column affinity
                    // decides how they are stored.
                    posDB.execSQL("delete from t_table    ;" );
                    for (int temp = 0; temp < nodelist_table.getLength(); temp++) {
                        total_record_processed += 1;
                        Log.d("PDownloader","Table Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_processed);
                        try {
                            Node nNode = nodelist_table.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                                Log.d("PDownloader","[Table] Name: " + getNode("tbl_name", eElement));
                                String query = "INSERT INTO t_table (  tbl_name,  tbl_floor,  tbl_position_x,  tbl_position_y,  tbl_shape,  tbl_width,  tbl_height   )  VALUES  (?, ?, ?, ?, ?, ?, ? );";

                                posDB.execSQL(query, new Object[]{getNode("tbl_name" , eElement), getNode("tbl_floor" , eElement), getNode("tbl_position_x" , eElement), getNode("tbl_position_y" , eElement), getNode("tbl_shape" , eElement), getNode("tbl_width" , eElement), getNode("tbl_height" , eElement)});
                                Log.d("PDownloader","- Create");
                            }
                        } catch (Exception e) {
                            Log.d("PDownloader","Exception Error 1", e);
                            response = e.toString();
                            pDialog.dismiss();
                            pDialog2.dismiss();
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                /* END TABLE INIT */



                /* CATEGORY */

                if (nodelist_category == null) {
                    Log.d("PDownloader","NodeList Category Null");
                } else {
                    Log.d("PDownloader","NodeList Category Obtained");
                    // Categories are cleared before the upsert loop, so the existence check below
                    // only finds rows inserted earlier in this same loop.
                    posDB.execSQL("delete from t_category ;" );
                    for (int temp = 0; temp < nodelist_category.getLength(); temp++) {
                        total_record_processed += 1;
                        Log.d("PDownloader","Category Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_processed);
                        try {
                        Node nNode = nodelist_category.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                            Log.d("PDownloader","[Category] Code: " + getNode("cat_code", eElement) + ", Name: " +getNode("cat_name", eElement));
                            String check_sql = "select * from t_category  where  cat_code = ? ";
                            // Looks up the code among rows already written in this run; a repeated
                            // cat_code in the reply takes the update branch instead of adding a
                            // second row.
                            Cursor cursor = posDB.rawQuery(check_sql, new String[]{getNode("cat_code", eElement)});
                            if (cursor != null && cursor.moveToFirst()) {
                                    // EXIST //
                                    String query = "update   t_category  set  cat_name = ?,  cat_sorting= ?,  cat_item_sorting= ?,  cat_status = ?,  modified_date = ?  where cat_code = ? ;" ;

                                    // For a repeated code the later element's values replace the
                                    // earlier ones, while created_date stays from the first, e.g.
                                    // C1 "Drinks" then C1 "Beverages" leaves one row named
                                    // Beverages.
                                    posDB.execSQL(query, new Object[]{getNode("cat_name", eElement), getNode("cat_sorting", eElement), getNode("cat_item_sorting", eElement), getNode("cat_status", eElement), getNode("modified_date", eElement), getNode("cat_code", eElement)});
                                    Log.d("PDownloader","- Update");

                            } else {
                            // NOT EXIST //

                            String query = "INSERT INTO t_category (  cat_code, cat_name, cat_sorting, cat_item_sorting, cat_status,  created_date,  modified_date  )  VALUES  (?,?,?,?,?,?,?);";
                            // First occurrence of a code: all seven columns come from the element,
                            // including both dates.
                            posDB.execSQL(query, new Object[]{getNode("cat_code" , eElement), getNode("cat_name" , eElement), getNode("cat_sorting" , eElement), getNode("cat_item_sorting" , eElement), getNode("cat_status" , eElement), getNode("created_date" , eElement), getNode("modified_date" , eElement)});
                            Log.d("PDownloader","- Create");

                            }
                            cursor.close();
                        }
                        } catch (Exception e) {
                            Log.d("PDownloader","Exception Error 1", e);
                            response = e.toString();
                            pDialog.dismiss();
                            pDialog2.dismiss();
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                /* END CATEGORY INIT */
                /* PRODUCT */

                if (nodelist_product == null) {
                    Log.d("PDownloader","NodeList Product Null");
                } else {
                    Log.d("PDownloader","NodeList Product Obtained");
                    // Products are cleared and rebuilt; their XML tags are unprefixed (code, name,
                    // barcode and so on) while the columns carry the pdt_ prefix, so the mapping
                    // lives in the two statements below.
                    posDB.execSQL("delete from t_product ;" );
                    for (int temp = 0; temp < nodelist_product.getLength(); temp++) {
                        total_record_processed += 1;
                        Log.d("PDownloader","Product Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_processed);
                        try {
                            Node nNode = nodelist_product.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                                Log.d("PDownloader","[Product] Code: " + getNode("code", eElement) + ", Name: " +getNode("name", eElement));
                                String check_sql = "select * from t_product  where  pdt_code = ? ";
                                // Same duplicate handling as categories: only a code already
                                // inserted in this loop takes the update branch.
                                Cursor cursor = posDB.rawQuery(check_sql, new String[]{getNode("code", eElement)});
                                if (cursor != null && cursor.moveToFirst()) {
                                        // EXIST //
   String query = "update   t_product  set  pdt_barcode = ?,  pdt_category_code= ?,  pdt_name = ?,  pdt_uom = ?,  pdt_price = ?,  pdt_cost = ?,  pdt_gst_code = ?,  pdt_gst_mode = ?,  pdt_balance = ?,  pdt_printer1_code = ?,  pdt_printer2_code = ?,  pdt_printer3_code = ?,  pdt_printer4_code = ?,  pdt_printer5_code = ?,  pdt_quick_mode_method = ?,  pdt_status = ?,  modified_date = ?  where pdt_code = ? ;" ;

                                        // The update binds eighteen values in placeholder order,
                                        // with the code last for the WHERE clause; it also writes
                                        // pdt_balance, and it keeps the created_date of the first
                                        // occurrence.
                                        posDB.execSQL(query, new Object[]{getNode("barcode", eElement), getNode("category_code", eElement), getNode("name", eElement), getNode("uom", eElement), getNode("price", eElement), getNode("cost", eElement), getNode("gst_code", eElement), getNode("gst_mode", eElement), getNode("balance", eElement), getNode("printer1_code", eElement), getNode("printer2_code", eElement), getNode("printer3_code", eElement), getNode("printer4_code", eElement), getNode("printer5_code", eElement), getNode("quick_mode_method", eElement), getNode("status", eElement), getNode("modified_date", eElement), getNode("code", eElement)});
                                        Log.d("PDownloader","- Update");

                                } else {
                                        // NOT EXIST //

                                        String query = "INSERT INTO t_product (  pdt_code, pdt_barcode, pdt_category_code, pdt_name, pdt_uom, pdt_price, pdt_price_2, pdt_price_3, pdt_price_4, pdt_price_5, pdt_cost, pdt_gst_code, pdt_gst_mode, pdt_printer1_code, pdt_printer2_code, pdt_printer3_code, pdt_printer4_code, pdt_printer5_code, pdt_category_1, pdt_category_2, pdt_category_3, pdt_quick_mode_method, pdt_status,  created_date,  modified_date  )  VALUES  (?,?,?,?,?,?,'0.00','0.00','0.00','0.00',?,?,?,?,?,?,?,?,'','','',?,?,?,?);";

                                        // The insert names twenty-five columns but has eighteen
                                        // placeholders: pdt_price_2 to pdt_price_5 are fixed at
                                        // '0.00' and pdt_category_1 to pdt_category_3 at '' in the
                                        // SQL, so this array must follow the placeholder order
                                        // exactly.
                                        posDB.execSQL(query, new Object[]{getNode("code" , eElement), getNode("barcode" , eElement), getNode("category_code" , eElement), getNode("name" , eElement), getNode("uom" , eElement), getNode("price" , eElement), getNode("cost" , eElement), getNode("gst_code" , eElement), getNode("gst_mode" , eElement), getNode("printer1_code" , eElement), getNode("printer2_code" , eElement), getNode("printer3_code" , eElement), getNode("printer4_code" , eElement), getNode("printer5_code" , eElement), getNode("quick_mode_method" , eElement), getNode("status" , eElement), getNode("created_date" , eElement), getNode("modified_date" , eElement)});
                                        Log.d("PDownloader","- Create");

                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            Log.d("PDownloader","Exception Error 1", e);
                            response = e.toString();
                            pDialog.dismiss();
                            pDialog2.dismiss();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                /* END PRODUCT INIT */

                Map<String, String> product_map = new HashMap<String, String>();
                // Builds pdt_code to pdt_id from the rows just stored; it must run after the
                // product section so the ids exist, and the assignment sections use it to turn
                // product codes into ids.
                String query_product = "SELECT * FROM t_product ";
                Cursor c_pdt = posDB.rawQuery(query_product, null);

                // An empty table leaves the map empty; moveToFirst is needed because the do-while
                // reads the current row before advancing.
                if (c_pdt != null && c_pdt.getCount() > 0) {
                    c_pdt.moveToFirst();

                    if (c_pdt != null) {
                        do {
                            product_map.put(c_pdt.getString(c_pdt.getColumnIndex("pdt_code")), c_pdt.getString(c_pdt.getColumnIndex("pdt_id")));
                        } while (c_pdt.moveToNext());
                    }
                }
                c_pdt.close();

                /* ADDON */


                if (nodelist_addon == null) {
                    Log.d("PDownloader","NodeList Addon Null");
                } else {
                    Log.d("PDownloader","NodeList Addon Obtained");
                    // Add-ons are cleared and then upserted by add_code, with the same duplicate
                    // handling as categories and products.
                    posDB.execSQL("delete from t_addon ;" );
                    for (int temp = 0; temp < nodelist_addon.getLength(); temp++) {
                        total_record_processed += 1;
                        Log.d("PDownloader","Addon Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_processed);
                        try {
                            Node nNode = nodelist_addon.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                                Log.d("PDownloader","[Addon] Code: " + getNode("add_code", eElement) + ", Name: " +getNode("add_name", eElement));
                                String check_sql = "select * from t_addon  where  add_code = ? ";
                                Cursor cursor = posDB.rawQuery(check_sql, new String[]{getNode("add_code", eElement)});
                                if (cursor != null && cursor.moveToFirst()) {

                                        // EXIST //

                                        String query = "update   t_addon  set  add_name = ?,  add_uom = ?,  add_price = ?,  add_price_2 = ?,  add_price_3 = ?,  add_price_4 = ?,  add_price_5 = ?,  add_cost = ?,  add_gst_code = ?,  add_balance = ?,  add_status = ?,  modified_date = ?  where add_code = ? ;" ;
                                        // Update binds thirteen values, twelve columns plus
                                        // add_code for the WHERE clause, and keeps the first
                                        // occurrence's created_date.
                                        posDB.execSQL(query, new Object[]{getNode("add_name", eElement), getNode("add_uom", eElement), getNode("add_price", eElement), getNode("add_price_2", eElement), getNode("add_price_3", eElement), getNode("add_price_4", eElement), getNode("add_price_5", eElement), getNode("add_cost", eElement), getNode("add_gst_code", eElement), getNode("add_balance", eElement), getNode("add_status", eElement), getNode("modified_date", eElement), getNode("add_code", eElement)});
                                        Log.d("PDownloader","- Update");

                                } else {
                                        // NOT EXIST //

                                        String query = "INSERT INTO t_addon (  add_code, add_name, add_uom, add_price, add_price_2, add_price_3, add_price_4, add_price_5, add_cost, add_gst_code, add_balance, add_status, created_date,  modified_date  )  VALUES  (?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

                                        // Insert binds fourteen values in column order, including
                                        // all five price tiers from the reply.
                                        posDB.execSQL(query, new Object[]{getNode("add_code" , eElement), getNode("add_name" , eElement), getNode("add_uom" , eElement), getNode("add_price" , eElement), getNode("add_price_2" , eElement), getNode("add_price_3" , eElement), getNode("add_price_4" , eElement), getNode("add_price_5" , eElement), getNode("add_cost" , eElement), getNode("add_gst_code" , eElement), getNode("add_balance" , eElement), getNode("add_status" , eElement), getNode("created_date" , eElement), getNode("modified_date" , eElement)});
                                        Log.d("PDownloader","- Create");

                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            Log.d("PDownloader","Exception Error 1", e);
                            response = e.toString();
                            pDialog.dismiss();
                            pDialog2.dismiss();
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                /* END ADDON INIT */

                Map<String, String> addon_map = new HashMap<String, String>();
                // Same lookup as product_map, built only after the add-on section, mapping
                // add_code to add_id for the link rows below.
                String query_addon = "SELECT * FROM t_addon ";
                Cursor c_add = posDB.rawQuery(query_addon, null);

                if (c_add != null && c_add.getCount() > 0) {
                    c_add.moveToFirst();

                    if (c_add != null) {
                        do {
                            addon_map.put(c_add.getString(c_add.getColumnIndex("add_code")), c_add.getString(c_add.getColumnIndex("add_id")));
                        } while (c_add.moveToNext());
                    }
                }
                c_add.close();

                /* ADDON ASSIGNMENT */

                if (nodelist_addon_assignment == null) {
                    Log.d("PDownloader","NodeList Addon Assignment Null");
                } else {
                    Log.d("PDownloader","NodeList Addon Assignment Obtained");
                // Link rows are cleared and every assignment element is inserted with no existence
                // check, so repeated pairs become repeated rows.
                posDB.execSQL("delete from t_addon_assignment ;" ); Log.d("PDownloader","- Cleared all");
                for (int temp = 0; temp < nodelist_addon_assignment.getLength(); temp++) {
                    total_record_processed += 1;
                    Log.d("PDownloader","Addon Assignment Count: " + String.valueOf(temp));
                    pDialog.setProgress(total_record_processed);
                    try {
                    Node nNode = nodelist_addon_assignment.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                            Log.d("PDownloader","[Addon Assignment] Addon: " + getNode("asg_addon_code", eElement) + ", Product: " +getNode("asg_product_code", eElement));

                            String query = "INSERT INTO t_addon_assignment (  asg_addon_id, asg_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);";

                            // Codes are resolved through the two maps; an unknown code makes get
                            // return null, which is bound as SQL NULL while the row is still
                            // inserted. For example, add-on A1 stored with id 7 and product P3
                            // with id 12 give a row (7, 12, created_date, modified_date).
                            posDB.execSQL(query, new Object[]{addon_map.get(getNode("asg_addon_code" , eElement)), product_map.get(getNode("asg_product_code" , eElement)), getNode("created_date" , eElement), getNode("modified_date" , eElement)});
                            Log.d("PDownloader","- Create");
                    }
                    } catch (Exception e) {
                        Log.d("PDownloader","Exception Error 1", e);
                        response = e.toString();
                        pDialog.dismiss();
                        pDialog2.dismiss();
                        e.printStackTrace();
                        break;
                    }
                }
            }
                /* END ADDON ASSIGNMENT INIT */

                /* INSTRUCTION */

                if (nodelist_instruction == null) {
                    Log.d("PDownloader","NodeList Instruction Null");
                } else {
                    Log.d("PDownloader","NodeList Instruction Obtained");
                // Instructions use the same clear-then-upsert pattern as add-ons, keyed by
                // ins_code, with the same set of price, cost, GST, balance and status columns.
                posDB.execSQL("delete from t_instruction ;" );
                for (int temp = 0; temp < nodelist_instruction.getLength(); temp++) {
                    total_record_processed += 1;
                    Log.d("PDownloader","Instruction Count: " + String.valueOf(temp));
                    pDialog.setProgress(total_record_processed);
                    try {
                    Node nNode = nodelist_instruction.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                        Log.d("PDownloader","[Instruction] Code: " + getNode("ins_code", eElement) + ", Name: " +getNode("ins_name", eElement));
                        String check_sql = "select * from t_instruction  where  ins_code = ? ";
                        Cursor cursor = posDB.rawQuery(check_sql, new String[]{getNode("ins_code", eElement)});
                        if (cursor != null && cursor.moveToFirst()) {
                                // EXIST //
                                String query = "update   t_instruction  set  ins_name = ?,  ins_uom = ?,  ins_price = ?,  ins_price_2 = ?,  ins_price_3 = ?,  ins_price_4 = ?,  ins_price_5 = ?,  ins_cost = ?,  ins_gst_code = ?,  ins_balance = ?,  ins_status = ?,  modified_date = ?  where ins_code = ? ;" ;

                                // Update branch for a code repeated within this reply; ins_code is
                                // bound last for the WHERE clause.
                                posDB.execSQL(query, new Object[]{getNode("ins_name", eElement), getNode("ins_uom", eElement), getNode("ins_price", eElement), getNode("ins_price_2", eElement), getNode("ins_price_3", eElement), getNode("ins_price_4", eElement), getNode("ins_price_5", eElement), getNode("ins_cost", eElement), getNode("ins_gst_code", eElement), getNode("ins_balance", eElement), getNode("ins_status", eElement), getNode("modified_date", eElement), getNode("ins_code", eElement)});
                                Log.d("PDownloader","- Update");
                        } else {
                                // NOT EXIST //

                                String query = "INSERT INTO t_instruction (  ins_code, ins_name, ins_uom, ins_price, ins_price_2, ins_price_3, ins_price_4, ins_price_5, ins_cost, ins_gst_code, ins_balance, ins_status, created_date,  modified_date  )  VALUES  (?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

                                // Insert binds fourteen values in the same order as the column
                                // list above.
                                posDB.execSQL(query, new Object[]{getNode("ins_code" , eElement), getNode("ins_name" , eElement), getNode("ins_uom" , eElement), getNode("ins_price" , eElement), getNode("ins_price_2" , eElement), getNode("ins_price_3" , eElement), getNode("ins_price_4" , eElement), getNode("ins_price_5" , eElement), getNode("ins_cost" , eElement), getNode("ins_gst_code" , eElement), getNode("ins_balance" , eElement), getNode("ins_status" , eElement), getNode("created_date" , eElement), getNode("modified_date" , eElement)});
                                Log.d("PDownloader","- Create");
                        }
                        cursor.close();
                    }
                    } catch (Exception e) {
                        Log.d("PDownloader","Exception Error 1", e);
                        response = e.toString();
                        pDialog.dismiss();
                        pDialog2.dismiss();
                        e.printStackTrace();
                        break;
                    }
                }
            }

                /* END INSTRUCTION INIT */

                Map<String, String> instruction_map = new HashMap<String, String>();
                // Maps ins_code to ins_id, built after the instruction section so the ids exist
                // for the instruction links below.
                String query_instruction = "SELECT * FROM t_instruction ";
                Cursor c_ins = posDB.rawQuery(query_instruction, null);

                if (c_ins != null && c_ins.getCount() > 0) {
                    c_ins.moveToFirst();

                    if (c_ins != null) {
                        do {
                            instruction_map.put(c_ins.getString(c_ins.getColumnIndex("ins_code")), c_ins.getString(c_ins.getColumnIndex("ins_id")));
                        } while (c_ins.moveToNext());
                    }
                }
                c_ins.close();

                /* INSTRUCTION_ASSIGNMENT */

                 if (nodelist_instruction_assignment == null) {
                    Log.d("PDownloader","NodeList Instruction Assignment Null");
                 } else {
                     Log.d("PDownloader","NodeList Instruction Assignment Obtained");
                 // Instruction links are cleared and reinserted one row per element, with no
                 // duplicate check.
                 posDB.execSQL("delete from t_instruction_assignment ;" ); Log.d("PDownloader","- Cleared all");
                 for (int temp = 0; temp < nodelist_instruction_assignment.getLength(); temp++) {
                     total_record_processed += 1;
                     Log.d("PDownloader","Instruction Assignment Count: " + String.valueOf(temp));
                     pDialog.setProgress(total_record_processed);

                     try {
                         Node nNode = nodelist_instruction_assignment.item(temp);
                         if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                             org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                             Log.d("PDownloader","[Instruction Assignment] Instruction: " + getNode("asgi_instruction_code", eElement) + ", Product: " +getNode("asgi_product_code", eElement));

                             String query = "INSERT INTO t_instruction_assignment (  asgi_instruction_id, asgi_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);";

                             // As with add-on links, an unknown instruction or product code is
                             // stored as NULL, and the row is still inserted.
                             posDB.execSQL(query, new Object[]{instruction_map.get(getNode("asgi_instruction_code" , eElement)), product_map.get(getNode("asgi_product_code" , eElement)), getNode("created_date" , eElement), getNode("modified_date" , eElement)});
                             Log.d("PDownloader","- Create");
                         }
                     } catch (Exception e) {
                         Log.d("PDownloader","Exception Error 1", e);
                         response = e.toString();
                         pDialog.dismiss();
                         pDialog2.dismiss();
                         e.printStackTrace();
                         break;
                     }
                 }
                 }


                /* END INSTRUCTION_ASSIGNMENT INIT */
                /* GST */
                if (nodelist_gst == null) {
                    Log.d("PDownloader","NodeList GST Null");
                } else {
                    Log.d("PDownloader","NodeList GST Obtained");
                    // GST codes are cleared and upserted by gst_code; the percentage is stored as
                    // the text received.
                    posDB.execSQL("delete from t_gst ;" );
                    for (int temp = 0; temp < nodelist_gst.getLength(); temp++) {
                        total_record_processed += 1;
                        Log.d("PDownloader","GST Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_processed);
                        try {
                        Node nNode = nodelist_gst.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                            Log.d("PDownloader","[GST] Code: " + getNode("gst_code", eElement) + ", Name: " +getNode("gst_name", eElement));
                            String check_sql = "select * from t_gst  where  gst_code = ? ";
                            Cursor cursor = posDB.rawQuery(check_sql, new String[]{getNode("gst_code", eElement)});
                            if (cursor != null && cursor.moveToFirst()) {
                                // EXIST //
                                String query = "update   t_gst  set  gst_name = ?,  gst_percentage = ?,  modified_date = ?  where gst_code = ? ;" ;

                                // A repeated gst_code updates name, percentage and modified_date
                                // of the row inserted earlier in this loop.
                                posDB.execSQL(query, new Object[]{getNode("gst_name", eElement), getNode("gst_percentage", eElement), getNode("modified_date", eElement), getNode("gst_code", eElement)});
                                Log.d("PDownloader","- Update");
                            } else {
                                // NOT EXIST //

                                String query = "INSERT INTO t_gst (  gst_code, gst_name, gst_percentage, created_date,  modified_date  )  VALUES  (?,?,?,?,?);";

                                // Insert binds five values in column order.
                                posDB.execSQL(query, new Object[]{getNode("gst_code" , eElement), getNode("gst_name" , eElement), getNode("gst_percentage" , eElement), getNode("created_date" , eElement), getNode("modified_date" , eElement)});
                                Log.d("PDownloader","- Create");
                            }
                            cursor.close();
                        }
                        } catch (Exception e) {
                            Log.d("PDownloader","Exception Error 1", e);
                            response = e.toString();
                            pDialog.dismiss();
                            pDialog2.dismiss();
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                /* END GST INIT */
                /* PRINTER */
                if (nodelist_printer == null) {
                    Log.d("PDownloader","NodeList Printer Null");
                } else {
                    Log.d("PDownloader","NodeList Printer Obtained");
                    // Printers are cleared and upserted by prt_code.
                    posDB.execSQL("delete from t_printer ;" );
                    for (int temp = 0; temp < nodelist_printer.getLength(); temp++) {
                        total_record_processed += 1;
                        Log.d("PDownloader","Printer Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_processed);
                        try {
                        Node nNode = nodelist_printer.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                            Log.d("PDownloader","[Printer] Code: " + getNode("prt_code", eElement) + ", Name: " +getNode("prt_name", eElement));
                            String check_sql = "select * from t_printer  where  prt_code = ? ";
                            Cursor cursor = posDB.rawQuery(check_sql, new String[]{getNode("prt_code", eElement)});
                            if (cursor != null && cursor.moveToFirst()) {
                                // EXIST //

                                String query = "update   t_printer  set  prt_name = ?,  prt_ip = ?,  prt_port = ?,  modified_date = ?  where prt_code = ? ;" ;

                                // prt_ip and prt_port are stored as the strings from the reply,
                                // with no parsing or range check.
                                posDB.execSQL(query, new Object[]{getNode("prt_name", eElement), getNode("prt_ip", eElement), getNode("prt_port", eElement), getNode("modified_date", eElement), getNode("prt_code", eElement)});
                                Log.d("PDownloader","- Update");
                            } else {
                                // NOT EXIST //

                                String query = "INSERT INTO t_printer (  prt_code, prt_name, prt_ip, prt_port, created_date,  modified_date  )  VALUES  (?,?,?,?,?,?);";

                                // Insert binds six values in column order.
                                posDB.execSQL(query, new Object[]{getNode("prt_code" , eElement), getNode("prt_name" , eElement), getNode("prt_ip" , eElement), getNode("prt_port" , eElement), getNode("created_date" , eElement), getNode("modified_date" , eElement)});
                                Log.d("PDownloader","- Create");
                            }
                            cursor.close();
                        }
                        } catch (Exception e) {
                            Log.d("PDownloader","Exception Error 1", e);
                            response = e.toString();
                            pDialog.dismiss();
                            pDialog2.dismiss();
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                /* END PRINTER INIT */
                /* USER */

                if (nodelist_user == null) {
                    Log.d("PDownloader","NodeList User Null");
                } else {
                    Log.d("PDownloader","NodeList User Obtained");
                    // Users are cleared and then upserted by usr_name, so the user set after a
                    // download is exactly the one in the reply.
                    posDB.execSQL("delete from t_user ;" ); Log.d("PDownloader","- Cleared all");
                    for (int temp = 0; temp < nodelist_user.getLength(); temp++) {
                        total_record_processed += 1;
                        Log.d("PDownloader","User Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_processed);
                        try {
                        Node nNode = nodelist_user.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                            Log.d("PDownloader","[User] Name: " + getNode("usr_name", eElement) + ", FullName: " +getNode("usr_full_name", eElement));
                            String check_sql = "select * from t_user  where  usr_name = ? ";
                            Cursor cursor = posDB.rawQuery(check_sql, new String[]{getNode("usr_name", eElement)});

                            if (cursor != null && cursor.moveToFirst()) {

                                // EXIST //

                                String query = "update   t_user  set  usr_full_name = ?,  usr_password = ?,  usr_group = ?,  modified_date = ?  where usr_name = ? ;" ;

                                // A repeated usr_name updates the full name, password, group and
                                // modified_date; the password is stored as the text received.
                                posDB.execSQL(query, new Object[]{getNode("usr_full_name", eElement), getNode("usr_password", eElement), getNode("usr_group", eElement), getNode("modified_date", eElement), getNode("usr_name", eElement)});
                                Log.d("PDownloader","- Update");
                            } else {
                                // NOT EXIST //

                                String query = "INSERT INTO t_user (  usr_name, usr_full_name, usr_password, usr_group, created_date,  modified_date  )  VALUES  (?,?,?,?,?,?);";

                                // Insert binds six values in column order.
                                posDB.execSQL(query, new Object[]{getNode("usr_name" , eElement), getNode("usr_full_name" , eElement), getNode("usr_password" , eElement), getNode("usr_group" , eElement), getNode("created_date" , eElement), getNode("modified_date" , eElement)});
                                Log.d("PDownloader","- Create");
                            }
                            cursor.close();
                        }
                        } catch (Exception e) {
                            Log.d("PDownloader","Exception Error 1", e);
                            response = e.toString();
                            pDialog.dismiss();
                            pDialog2.dismiss();
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                /* END USER INIT */

                if (response.equals("")) {
                    posDB.setTransactionSuccessful();
                    send_result = "OK";
                } else {
                    friendly_message = "Fail to Store the Data";
                    send_result = "Fail";
                }
            } catch (SAXException e) {
                // Raised by parse for a malformed reply, before the transaction begins; response
                // stays empty, so the dialog shows only the friendly message.
                e.printStackTrace();
                friendly_message = "Data Format Issue (SAX)";
                send_result = "Fail";
                pDialog.dismiss();
                pDialog2.dismiss();
            } catch (ParserConfigurationException e) {
                // Raised by newDocumentBuilder when the parser factory cannot be configured.
                e.printStackTrace();
                friendly_message = "Data Parsing Issue";
                send_result = "Fail";
                pDialog.dismiss();
                pDialog2.dismiss();
            } catch (UnsupportedEncodingException e) {
                // Raised by getBytes when the charset is unavailable.
                e.printStackTrace();
                friendly_message = "Format Error";
                send_result = "Fail";
                pDialog.dismiss();
                pDialog2.dismiss();
            } catch (IOException e) {
                // Here IOException comes from parse reading the in-memory byte stream, not from
                // the socket.
                e.printStackTrace();
                friendly_message = "Connectivity Issue";
                send_result = "Fail";
                pDialog.dismiss();
                pDialog2.dismiss();
            }
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so this catch must stay ahead of
            // the general IOException catch to be reached.
            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();
            friendly_message = "Cannot find Server Host";
            send_result = "Fail";
        }catch (SocketTimeoutException e) {
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            friendly_message = "Connection Timeout";
            send_result = "Fail";
        } catch (IOException e) {
            // Catches connect failures and the no-reply case thrown after readLine, keeping the
            // raw message in response for the failure dialog.
            e.printStackTrace();
            response = "IOException: " + e.toString();
            friendly_message = "Connection Problem";
            send_result = "Fail";
        }finally{
            // inTransaction is false when the failure came before the transaction began; otherwise
            // endTransaction commits if the transaction was marked successful and rolls back if
            // not.
            if (posDB.inTransaction()) posDB.endTransaction();
            // Closes the connection on every path, successful or failed.
            if(socket != null){
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Void result; onPostExecute reads the outcome fields instead.
        return null;
    }

    /**
     * Returns the text of the first child of the first descendant element named sTag, e.g.
     * "Drinks" for a cat_name element containing Drinks, and "" for an empty element. If the tag
     * is absent, item(0) is null and the call throws, which the calling section's catch turns into
     * a failed download. A first child that is an element yields null from getNodeValue.
     */
    private static String getNode(String sTag, org.w3c.dom.Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

        // No child node means an empty element such as <set_gst/>.
        if (nlList.item(0) == null){
            return "";
        } else {
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }

    }

    /**
     * Runs on the UI thread after doInBackground returns, showing a toast on success or a blocking
     * alert on failure.
     */
    @Override
    protected void onPostExecute(Void args){
        // send_result is set on every path that lets doInBackground return, so it is not null
        // here.
        if(send_result.equals("OK")) {
            Toast.makeText(this_context, "Download Completed", Toast.LENGTH_LONG).show();
        } else {
            // The message puts friendly_message above the raw response text, which is empty for
            // parse errors and timeouts.
            AlertDialog fail_to_send_DialogBox = new AlertDialog.Builder(this_context)
                    .setTitle("Fail to Download")
                    .setCancelable(false)
                    .setMessage(friendly_message + "\n\n" + response)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        // The empty handler is enough: the alert dismisses itself when the button
                        // is pressed.
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();

            fail_to_send_DialogBox.show();
        }
        // Dismissed here as well because the success path closes only pDialog2, leaving the record
        // bar showing.
        pDialog.dismiss();
        pDialog2.dismiss();
        // Closes the database opened in the constructor, which is why an instance cannot serve a
        // second run.
        posDB.close();
        Log.d("PDownloader","Done");
    }
}
