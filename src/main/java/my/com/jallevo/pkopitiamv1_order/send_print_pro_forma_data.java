/*
 * Sends a pro forma print request string to a server over a TCP socket, off the UI thread, and
 * reports the outcome to a caller-supplied callback. The constructor reads the server address from
 * the local settings database and fixes the port. onPreExecute shows a non-cancelable progress
 * dialog, doInBackground writes one line and reads one reply line, and onPostExecute calls the
 * callback with true only when a non-empty reply arrived, otherwise also showing an error dialog.
 * The fields send_result, friendly_message, response and order_no carry the background step's
 * outcome to the UI step.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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

import org.w3c.dom.NodeList;

public class send_print_pro_forma_data extends AsyncTask<Void, Void, Void> {
    String dstAddress;
    int dstPort;
    String response = "";
    String order_no;
    String data_to_send = "";
    String friendly_message = "";
    AsynResponse asynResponse = null;
    TextView textResponse;
    ProgressDialog pDialog;
    SQLiteDatabase posDB;
    NodeList nodelist_response;
    Context this_context;
    String send_result;

    public interface AsynResponse {
        void processFinish(Boolean output);
    }

    /**
     * Only the first row of t_setting is read; if the table has no rows, dstAddress stays null and
     * the connection attempt later fails. The port is fixed at 6688 and is not read from settings.
     */
    send_print_pro_forma_data(Context context, String data, AsynResponse asynResponse) {
        this.asynResponse = asynResponse;
        this_context = context;
        posDB = this_context.openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        //read the server address from the settings table
        Cursor setting_data = posDB.rawQuery("select * from t_setting ", null);
        if ((setting_data != null) && (setting_data.moveToFirst())) {
            dstAddress = setting_data.getString(setting_data.getColumnIndex("set_server_address"));
        }
        setting_data.close();
        posDB.close();
        dstPort = 6688;
        data_to_send = data;
        send_result = "";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Create a progressbar
        Log.d("PRequestProForma", "PreExecute Start");
        pDialog = new ProgressDialog(this_context);
        pDialog.setTitle("Requesting Pro Forma Printing");
        pDialog.setMessage("Connecting...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        order_no = "";

        // Show progressbar
        pDialog.show();
        Log.d("PRequestProForma", "PreExecute Completed");
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        Log.d("PRequestProForma", "Connecting...");

        send_result="";
        Socket socket = null;

        try {
            // An empty request skips the network entirely, leaving send_result as "" so
            // onPostExecute reports a failure with empty message text.
            if (!data_to_send.equals("")) {
                socket = new Socket(dstAddress, dstPort);
                // The 5000 ms timeout bounds the readLine wait below; a server that accepts but
                // never replies raises SocketTimeoutException after 5 seconds.
                socket.setSoTimeout(5000);

                InputStream stream = socket.getInputStream();
                // Auto-flush is on, so println pushes the request out immediately instead of
                // leaving it buffered while readLine waits for the reply.
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                //send the data
                out.println(data_to_send);
                //read the server's reply as the order no
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                String orderNo_receive = in.readLine();
                // A null reply (server closed without a line) or an empty line leaves send_result
                // as "", which onPostExecute treats as failure with no message.
                if ((orderNo_receive != null) && (!orderNo_receive.equals(""))) {
                    order_no = orderNo_receive;
                    send_result = "OK";
                }
                Log.d("PRequestProForma", "Result from Server:[" + orderNo_receive + "]");
                socket.close();

            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();
            friendly_message = "Cannot find Server Host";

            send_result = "Fail";
        } catch (SocketTimeoutException e) {
            friendly_message = "Connection Timeout";

            send_result = "Fail";
        } catch (IOException e) {
            e.printStackTrace();
            response = "IOException: " + e.toString();
            friendly_message = "Connection Problem";

            send_result = "Fail";
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Only "OK" counts as success; both "" and "Fail" take the failure branch.
        if (send_result.equals("OK")) {
            asynResponse.processFinish(true);
        } else {
            asynResponse.processFinish(false);
            AlertDialog fail_to_send_DialogBox = new AlertDialog.Builder(this_context)
                    .setTitle("Fail to Send")
                    .setCancelable(false)
                    .setMessage(friendly_message + "\n\n" + response)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .create();
            fail_to_send_DialogBox.show();

        }

        // The progress dialog is dismissed after the callback runs and after any failure dialog is
        // shown.
        pDialog.dismiss();
        //dismiss progress bar
        Log.d("PDownloader", "Done");
    }

}
