/*
 * Refreshes the badge count of each table in the local t_table from the order server, then redraws
 * the table layout of the fragment that started the task. Each constructor records its caller in
 * coming_from and calls setup, which reads the server address from the first t_setting row and the
 * device's ANDROID_ID. doInBackground sends a DOWNLOAD_TABLE_STATUS query over a TCP socket, reads
 * one JSON line, clears every badge count and writes the counts from the reply. onPostExecute
 * shows a toast on failure and calls refresh_table_layout on the recorded fragment. The outcome
 * travels in the send_result field, because the returned value is always null.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class download_table_status extends AsyncTask<String, Integer, String> {

    SQLiteDatabase posDB;

    String dstAddress;
    int dstPort;
    TextView textResponse;
    Activity this_activity;
    String response = "", friendly_message, data_to_send="";
    ProgressDialog pDialog, pDialog2;
    String coming_from = "";
    String android_id= "";
    String xml_string= "";
    String json_string= "";
    NodeList nodelist_table_status;
    Context this_context;
    String send_result;
    /**
     * Only the fragment that matches coming_from is set; the other stays null.
     */
    f_order my_f_order_fragment;
    f_plan my_f_plan_fragment;


    /**
     * Used by the order fragment; onPostExecute redraws that fragment's table layout.
     */
    download_table_status(Context context, f_order order_fragment){

        coming_from = "F_ORDER";
        this_context = context;
        my_f_order_fragment = order_fragment;
        setup();

    }


    /**
     * Used by the plan fragment; onPostExecute redraws that fragment's table layout.
     */
    download_table_status(Context context, f_plan plan_fragment){

        coming_from = "F_PLAN";
        this_context = context;
        my_f_plan_fragment = plan_fragment;
        setup();

    }

    /**
     * Supplies dstAddress, dstPort and android_id, so it must run before the task executes; only
     * the first t_setting row is used.
     */
    public void setup(){
        // read setting
        posDB = this_context.openOrCreateDatabase("pkopitiam_order_db",
                Context.MODE_PRIVATE, null);
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ",  null);
        if(cursor_setting!=null)
        {
            if (cursor_setting.moveToFirst())
            {
                dstAddress = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_address"));
            }
        }
        android_id = Settings.Secure.getString(this_context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        dstPort = 8866;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        Log.d("PSync", "PreExecute Start");
        // Spinner for the wait before the reply arrives; doInBackground dismisses it once the
        // reply has been parsed.
        pDialog2 = new ProgressDialog(this_context);
        pDialog2.setTitle("Download Data");
        pDialog2.setMessage("Downloading...");
        pDialog2.setIndeterminate(false);
        pDialog2.setCancelable(false);
        pDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);


        // Horizontal bar that counts processed table records; its maximum is changed to the record
        // count once the reply has been parsed.
        pDialog = new ProgressDialog(this_context);
        pDialog.setTitle("Download Data");
        pDialog.setMessage("Processing...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setProgress(0);
        pDialog.setMax(1);
        Log.d("PDownloader", "PreExecute Completed");
    }

    @Override
    protected void onProgressUpdate(Integer...values)
    {
        super.onProgressUpdate(values);
    }
    @Override
    protected String doInBackground(String... url) {
        Log.d("PDownloader", "Connecting...");

        Socket socket = null;
        try {
            pDialog.setProgress(0);

            socket = new Socket(dstAddress, dstPort);

            Log.d("PDownloader", "Connected");

            // 10000000 ms is about 2 hours 46 minutes, so a silent server keeps this task waiting
            // far longer than the 10 seconds used for order info.
            socket.setSoTimeout(10000000);
            Log.d("PDownloader", "Pending Receiving");

            InputStream iStream = socket.getInputStream();

            // The value element is empty, so the reply covers every table known to the server
            // rather than a chosen list.
            data_to_send = "<query><device_id>" + android_id + "</device_id>" +
                    "<action>DOWNLOAD_TABLE_STATUS</action><value>" +
                    "</value></query>";
            PrintWriter out = new PrintWriter(socket.getOutputStream(),true);

            out.println(data_to_send);
            BufferedReader in = new BufferedReader(new InputStreamReader(iStream));
            json_string = in.readLine();
            // A stream that closes before sending a line is reported as a connection problem.
            if (json_string == null) throw new IOException("No reply from the server");


            //[Get Table Status]
            JSONObject j_object_table_status_item = new JSONObject(json_string);
            // Throws JSONException when tbl_sts is missing; this skips every database write and
            // ends in the Data Format Problem branch.
            JSONArray jArray_table_status = j_object_table_status_item.getJSONArray("tbl_sts");

            Log.d("PDownloader", json_string);


            int total_object = 0, total_record_processed = 0;

            total_object = total_object + jArray_table_status.length();

            pDialog2.dismiss();
            // Example: a reply with 3 entries sets the bar to 0 of 3, and each pass of the loop
            // adds one.
            pDialog.setMax(total_object);
            pDialog.setProgress(total_record_processed);



            if (jArray_table_status != null) {

                Log.d("PDownloader", "NodeList Table Obtained");
                // Every badge is cleared first, so a table that is absent from the reply ends at 0
                // instead of keeping an old count.
                posDB.execSQL("update t_table set tbl_badge_count = 0  ;");

                // An error inside the loop, such as an entry without nm or to, stops the loop.
                // Entries written before it keep their new values, the remaining tables stay at 0,
                // and the run is still reported as OK.
                try {
                    for (int temp = 0; temp < jArray_table_status.length(); temp++) {
                        total_record_processed++;
                        Log.d("PDownloader", "Table Count: " + String.valueOf(temp));

                        pDialog.setProgress(total_record_processed);

                        JSONObject oneObject = jArray_table_status.getJSONObject(temp);
                        // Pulling items from the array
                        Log.d("PDownloader", "[Table] Name: " + oneObject.getString("nm") + "Count: " +
                                oneObject.getString("to") + "" );

                        // Example: {"nm":"T1","to":"3"} sets tbl_badge_count to 3 on the row whose
                        // tbl_name is T1; a name with no matching row changes nothing.
                        posDB.execSQL("update t_table set   " +
                                "tbl_badge_count  = ?  " +
                                "where tbl_name  = ?  ;",
                                new Object[]{oneObject.getString("to"), oneObject.getString("nm")});
                        Log.d("PDownloader", "- Updated");


                    }
                } catch (Exception e){
                    Log.d("PDownloader", "Exception Error 1", e);
                    e.printStackTrace();
                }

            } else {
                Log.d("PDownloader", "NodeList Table Null");
            }
            // Reached even when the inner loop stopped early.
            send_result = "OK";
        } catch (UnknownHostException e) {
            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();

            friendly_message = "Cannot find Server Host";
            send_result = "Fail";
        } catch (SocketTimeoutException e) {

            // The socket is closed here and again in finally; closing a Socket that is already
            // closed has no effect.
            if (socket != null && socket.isConnected()){
                try {
                    socket.close();
                } catch (IOException close_error) {
                    close_error.printStackTrace();
                }
            }
            // response stays empty in this branch; only the toast reports the failure.
            friendly_message = "Connection Timeout";
            send_result = "Fail";
        } catch (IOException e) {
            e.printStackTrace();
            response = "IOException: " + e.toString();
            friendly_message = "Connection Problem";
            send_result = "Fail";
        } catch (JSONException e) {
            e.printStackTrace();
            response = "JSONException: " + e.toString();
            friendly_message = "Data Format Problem";
            send_result = "Fail";
        } finally {
            if (socket != null){
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns the text of the first child of the first sTag element, or an empty string when that
     * element has no children; sTag must exist under eElement.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null){
            return "";
        } else {
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }
    }


    @Override
    protected void onPostExecute(String args) {
        // Every failure branch is reached before the badge reset, so t_table still holds its
        // previous counts when the layout is redrawn below.
        if (!send_result.equals("OK")){
            Toast.makeText( this_context,"Fail to Refresh Table Status", Toast.LENGTH_SHORT).show();
        }

        pDialog.dismiss();
        Log.d("PDownloader", "Done");

        // The layout is redrawn whether the refresh succeeded or failed.
        if (coming_from.equals("F_ORDER")){
            my_f_order_fragment.refresh_table_layout();
        }
        if (coming_from.equals("F_PLAN")){
            my_f_plan_fragment.refresh_table_layout();
        }

    }




}
