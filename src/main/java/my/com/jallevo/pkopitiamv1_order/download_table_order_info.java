/*
 * Fetches the order details of the given tables from the order server over a plain TCP socket and
 * hands the raw JSON reply to a callback supplied by the caller. The constructor reads the server
 * address from the first t_setting row of the local database and the device's ANDROID_ID.
 * onPreExecute shows a blocking spinner, doInBackground sends a one-line XML query and reads a
 * one-line JSON reply, and onPostExecute reports the outcome. Results pass from the background
 * step to the UI step through the fields send_result, json_string_return, friendly_message and
 * response, because the AsyncTask return value is always null.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class download_table_order_info extends AsyncTask<String, Integer, String> {

    /**
     * Receives the reply in onPostExecute on both success and failure.
     */
    AsynResponse asynResponse;
    /**
     * Placed as-is inside the value element of the query, so its format is whatever the server
     * expects.
     */
    String table_name_list;
    SQLiteDatabase posDB;

    String dstAddress;
    int dstPort;
    TextView textResponse;
    Activity this_activity;
    Fragment this_fragment;
    String response = "", friendly_message, data_to_send="";
    ProgressDialog pDialog;
    String android_id= "";
    String xml_string= "";
    String json_string= "";
    String json_string_return= "";
    NodeList nodelist_balance;
    Context this_context;
    String send_result;


    /**
     * Only the first row of t_setting is read; if the table is empty, dstAddress is left unset.
     */
    download_table_order_info(Context context, String table_list, AsynResponse asyResponse){

        this_context = context;
        asynResponse = asyResponse;
        table_name_list = table_list;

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
        // Fixed server port used by the request in this class.
        dstPort = 8866;
    }


    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        Log.d("PSync", "PreExecute Start");

        // Not cancelable, so the user cannot close it; it is dismissed by the error handlers and
        // at the end of onPostExecute.
        pDialog = new ProgressDialog(this_context);
        pDialog.setTitle("Getting Order Detail");
        pDialog.setMessage("Downloading...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();

        Log.d("PDownloader", "PreExecute Completed");


        // Reset here because this field is set only after a reply passes validation, so a failed
        // run hands an empty string to the callback.
        json_string_return="";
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

            // This 10000 ms read timeout applies to readLine below, so a silent server ends in the
            // SocketTimeoutException branch.
            socket.setSoTimeout(10000);
            Log.d("PDownloader", "Pending Receiving");

            InputStream iStream = socket.getInputStream();

            // Example: table list T1 and device id abc give
            // <query><device_id>abc</device_id><action>GET_TABLE_ORDER_INFO</action><value>T1</value></query>,
            // sent as a single line.
            data_to_send = "<query><device_id>" + android_id + "</device_id>" +
                    "<action>GET_TABLE_ORDER_INFO</action><value>" + table_name_list +
                    "</value></query>";

            // Autoflush is on, so println sends the query at once; the server must answer with one
            // newline-terminated line.
            PrintWriter out = new PrintWriter(socket.getOutputStream(),true);

            out.println(data_to_send);

            BufferedReader in = new BufferedReader(new InputStreamReader(iStream));
            json_string = in.readLine();
            // A stream that closes before sending a line is reported as a connection problem, not
            // a format problem.
            if (json_string == null) throw new IOException("No reply from the server");


            Log.d("PDownloader", "Json Received:" + json_string);

            // validate that the reply carries an order_item array
            JSONObject j_object_order_info = new JSONObject(json_string);
            // The array itself is not kept; getJSONArray throws JSONException when order_item is
            // missing or is not an array, which sends the run to the Data Format Problem branch.
            j_object_order_info.getJSONArray("order_item");


            // Set only after the check above, so the callback never receives a reply that lacks
            // order_item.
            json_string_return = json_string;
            send_result = "OK";

        } catch (UnknownHostException e) {
            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();

            friendly_message = "Cannot find Server Host";
            send_result = "Fail";
            pDialog.dismiss();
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
            // response stays empty in this branch, so the dialog shows only the friendly message.
            friendly_message = "Connection Timeout";
            send_result = "Fail";
            pDialog.dismiss();
        } catch (IOException e) {
            e.printStackTrace();
            response = "IOException: " + e.toString();
            friendly_message = "Connection Problem";
            send_result = "Fail";
            pDialog.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
            response = "JSONException: " + e.toString();
            friendly_message = "Data Format Problem";
            send_result = "Fail";
            pDialog.dismiss();
        } finally {
            // If closing fails here, the run is marked as failed even when a good reply was
            // already stored.
            if (socket != null){
                try {
                    socket.close();
                } catch (IOException e) {
                    response = "IOException: " + e.toString();
                    friendly_message = "Cannot find Server Host";
                    send_result = "Fail";
                    pDialog.dismiss();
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
        // send_result is set by the success path and by each catch branch in doInBackground.
        if (send_result.equals("OK")){



            asynResponse.processFinish(json_string_return);

        } else {
            // On failure the callback gets the empty string set in onPreExecute, and then the
            // dialog shows the friendly message followed by the technical detail.
            asynResponse.processFinish(json_string_return);
            final AlertDialog fail_to_send_DialogBox =  new AlertDialog.Builder(this_context)
                    .setTitle("Fail to Get Order Info")
                    .setCancelable(false)
                    .setMessage(friendly_message + "\n\n" + response)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        // Empty handler: the dialog closes itself when the button is pressed.
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .create();
            fail_to_send_DialogBox.show();
            // Dialog buttons exist only after the dialog is shown, so the colour is changed after
            // show().
            fail_to_send_DialogBox.getButton(fail_to_send_DialogBox.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this_context, R.color.colorPrimary));

            fail_to_send_DialogBox.getButton(fail_to_send_DialogBox.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this_context, R.color.colorPrimary));
        }


        // Dismisses the spinner on both paths; an error handler may already have dismissed it.
        pDialog.dismiss();
        Log.d("PDownloader", "Done");

    }

    /**
     * Implemented by the caller to receive the reply text on the UI thread.
     */
    public interface AsynResponse {
        void processFinish(String output);
    }

}
