/*
 * Downloads product stock balances from a server over a plain TCP socket as an AsyncTask and
 * writes them into t_product.pdt_balance in the local SQLite database. The constructor opens the
 * database and reads the server address from the first t_setting row; onPreExecute shows two
 * progress dialogs. doInBackground sends a one-line XML-style query, reads a one-line JSON reply
 * and updates one row per array entry, recording the outcome in send_result, friendly_message and
 * response. onPostExecute reads those fields on the UI thread, reports the result through
 * AsynResponse, shows an error dialog on failure and closes the database, so each instance serves
 * a single run.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class download_product_balance extends AsyncTask <String, Integer, Void>{

    SQLiteDatabase posDB;
    TextView textResponse;
    String response = "";
    ProgressDialog pDialog,pDialog2;
    String dstAddress;
    int dstPort;
    String data_to_send = "";
    String android_id = "";
    String xml_string = "";
    String json_string = "";
    NodeList nodelist_balance;
    /**
     * Outcome fields written in doInBackground and read in onPostExecute: send_result is "OK" or
     * "Fail", friendly_message is a short text for the user, and response carries the exception
     * text.
     */
    String send_result,friendly_message;
    AsynResponse asynResponse = null;
    Activity this_activity;
    Fragment this_fragment;
    Context this_context;
    /**
     * Product code sent as the query value; the balance tab passes "ALL".
     */
    String balance_pdt_code;

    /**
     * Callback to the caller. onPostExecute calls processFinish after the task ends, with true
     * only when send_result is "OK".
     */
    public interface AsynResponse {
        void processFinish(Boolean output);
    }


    download_product_balance(Context context, String pdt_code, AsynResponse asynResponse) {
        this_context = context;
        this.asynResponse = asynResponse;
        this.balance_pdt_code = pdt_code;

        // The handle stays open for the updates in doInBackground and is closed only at the end of
        // onPostExecute.
        posDB =  context.openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " ,null);
        // Only the first settings row is read; if the table has no row, dstAddress stays null.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            dstAddress = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_address"));
        }
        cursor_setting.close();

        android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        dstPort = 8866;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("PSync","PreExecute Start");
        // pDialog2 is a spinner shown while waiting for the reply, and pDialog is a horizontal bar
        // that later counts updated records. Its max starts at 1 and is reset to the array length
        // once the reply is parsed.
        pDialog2 = new ProgressDialog(this_context);
        pDialog2.setTitle("Sync Balance");
        pDialog2.setMessage("Downloading...");
        pDialog2.setIndeterminate(false);
        pDialog2.setCancelable(false);
        pDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        pDialog = new ProgressDialog(this_context);
        pDialog.setTitle("Sync Balance");
        pDialog.setMessage("Processing...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setProgress(0);
        pDialog.setMax(1);

        pDialog.show();
        pDialog2.show();
        Log.d("PDownloader","PreExecute Completed");
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }


    @Override
    protected Void doInBackground(String... url) {
        Socket socket = null;
        Log.d("PDownloader","Connecting...");
        try {

            pDialog.setProgress(0);

            socket = new Socket(dstAddress, dstPort);
            Log.d("PDownloader","Connected");

            // Set after connecting, this timeout bounds the wait in readLine below, which throws
            // SocketTimeoutException after 10 seconds without data.
            socket.setSoTimeout(10000);

            Log.d("PDownloader","Pending Receiving");
            InputStream inputStream = socket.getInputStream();

            // Example request for code "ALL", sent as one line:
            // <query><device_id>...</device_id><action>GET_PRODUCT_BALANCE</action><value>ALL</value></query>.
            data_to_send = "<query><device_id>" + android_id + "</device_id><action>" + "GET_PRODUCT_BALANCE" +  "</action><value>" + balance_pdt_code +
                    "</value></query>";
            // Auto-flush is on, so println sends the request at once; without the flush the server
            // would not see the query and readLine would time out.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println(data_to_send);

            // The server answers with a single JSON line
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

            // Only the first line is read, so the whole reply must arrive on one line.
            json_string = br.readLine();
            if (json_string == null) throw new IOException("No reply from the server");
            Log.d("PDownloader","Json Received:"+json_string);

            JSONArray jArray_balance;
            JSONObject oneObject;
            int total_record_processed =0;
            int total_object = 0;

            // Expected shape is {"pdt_bal":[{"c":"A1","b":"12"}, ...]}, where c is the product
            // code and b the new balance. A missing key or malformed JSON throws JSONException,
            // and the run ends as "Data Format Problem".
            jArray_balance = new JSONObject(json_string).getJSONArray("pdt_bal");
            Log.d("PDownloader", json_string);
            total_object = total_object + jArray_balance.length();

            pDialog2.dismiss();
            pDialog.setMax(total_object);
            pDialog.setProgress(total_record_processed);

            //Update Balance
            if (jArray_balance != null) {
                Log.d("PDownloader","NodeList Balance Obtained");

                // Each entry advances the progress bar; with 3 entries the bar goes 1/3, 2/3, 3/3.
                for (int temp = 0; temp < jArray_balance.length(); temp++) {
                    total_record_processed++;
                    Log.d("PDownloader","Balance Count: " + String.valueOf(temp));
                    pDialog.setProgress(total_record_processed);
                    try {
                        oneObject = jArray_balance.getJSONObject(temp);
                        Log.d("PDownloader","[Balance] Code: " + oneObject.getString("c") + "Bal: " + oneObject.getString("b") + "");

                        // Code and balance are bound arguments; a code with no matching row
                        // updates nothing and raises no error.
                        posDB.execSQL("update t_product set   pdt_balance  = ?  where pdt_code  = ?  ;",
                                new Object[]{oneObject.getString("b"), oneObject.getString("c")});

                        Log.d("PDownloader","- Updated");

                    } catch (Exception e) {
                        // A failure on any single entry marks the whole run as failed and stops
                        // the loop, while rows already updated keep their new balance.
                        Log.d("PDownloader","Exception Error 0", e);
                        response = "UnknownHostException: " + e.toString();
                        friendly_message = "Cannot find Server Host";
                        send_result ="Fail";

                        pDialog.dismiss();
                        pDialog2.dismiss();
                        e.printStackTrace();
                        break;
                    }

                }

            }else{
                Log.d("PDownloader","NodeList Balance Null");

            }


            // Keeps a "Fail" set by the loop; otherwise any run that reaches this point counts as
            // OK, including one with an empty array.
            if (!"Fail".equals(send_result)) send_result ="OK";

        }catch (UnknownHostException e){

            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();
            friendly_message = "Cannot find Server Host";
            send_result ="Fail";

            pDialog.dismiss();
            pDialog2.dismiss();

        }catch (SocketTimeoutException e){

            // SocketTimeoutException and UnknownHostException are IOException subclasses, so their
            // handlers must stay above the IOException handler to give their own messages.
            if (socket != null && socket.isConnected())
            {
                try{
                    socket.close();
                }catch (IOException e1){
                    e1.printStackTrace();
                }
            }
            friendly_message = "Connection Timeout";
            send_result ="Fail";
            pDialog.dismiss();
            pDialog2.dismiss();

        }catch (IOException e) {
            e.printStackTrace();
            response = "IOException: " + e.toString();
            friendly_message = "Connection Problem";
            send_result ="Fail";
            pDialog.dismiss();
            pDialog2.dismiss();

        }catch (JSONException e){

            e.printStackTrace();
            response = "JSONException: " + e.toString();
            friendly_message = "Data Format Problem";
            send_result ="Fail";
            pDialog.dismiss();
            pDialog2.dismiss();

        }finally{
            // Closes the socket on every path; a failure to close overwrites the outcome with
            // "Fail", even after all rows were updated.
            if(socket != null){
                try {
                    socket.close();
                } catch (IOException e) {
                    response = "IOException: " + e.toString();
                    friendly_message = "Cannot find Server Host";
                    send_result ="Fail";
                    pDialog.dismiss();
                    pDialog2.dismiss();

                    e.printStackTrace();
                }
            }
        }

        return null;
    }


    private static String getNode(String sTag, Element eElement) {


        NodeList nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();

        if (nlList.item(0) == null){

            return "";}
        Node nValue = nlList.item(0);

        return nValue.getNodeValue();

    }



    @Override
    protected void onPostExecute(Void args) {

        // The callback runs before the error dialog is built, so the caller's refresh also happens
        // on failure.
        if (send_result.equals("OK")) {

            asynResponse.processFinish(true);

        }else {

            asynResponse.processFinish(false);

            AlertDialog fail_to_send_DialogBox = new AlertDialog.Builder(this_context)
                    // set title and message
                    .setTitle("Fail to Get Balance Info")
                    .setCancelable(false)
                    .setMessage(friendly_message + "\n\n" + response)

                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })

                    .create();
            fail_to_send_DialogBox.show();

            fail_to_send_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this_context, R.color.colorPrimary));
            fail_to_send_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this_context, R.color.colorPrimary));

        }
        // Dismissing again has no effect if the background code already dismissed the dialogs;
        // closing the database ends this instance's use of it.
        pDialog.dismiss();
        pDialog2.dismiss();
        posDB.close();
        Log.d("PDownloader","Done");


    }

}
