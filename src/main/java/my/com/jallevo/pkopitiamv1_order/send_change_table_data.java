/*
 * Sends one line of request data to a server over a plain TCP socket on a background thread and
 * reports back whether a reply came. The constructor takes the server address from the first row
 * of the local t_setting table and fixes the port at 6688. onPreExecute shows a progress dialog
 * that cannot be cancelled. doInBackground writes the data and reads one reply line. onPostExecute
 * calls the AsynResponse callback, shows an error dialog on failure and dismisses the progress
 * dialog. The fields send_result, friendly_message and response carry the outcome from the
 * background step to the UI step.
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

public class send_change_table_data extends AsyncTask<Void, Void, Void> {

    ProgressDialog pDialog;

    String dstAddress;
    int dstPort;

    /**
     * Exception text shown under friendly_message in the failure dialog; it stays empty on a
     * timeout or an empty reply.
     */
    String response = "";
    String data_to_send  = "";
    String friendly_message = "";
    /**
     * Reset in onPreExecute and set to the server's reply line only when that line is non-empty.
     */
    String order_no;
    /**
     * Set to "OK" only for a non-empty reply; "" and "Fail" both count as failure in
     * onPostExecute.
     */
    String send_result;

    TextView textResponse;

    AsynResponse asynResponse = null;

    SQLiteDatabase posDB;
    Context this_context;

    NodeList nodelist_response;

    //Constructor
    send_change_table_data(Context context, String data, AsynResponse asynResponse) {

        this.asynResponse = asynResponse;
        this_context = context;

        // The database is opened here only to read the server address and is closed again once the
        // cursor is done.
        posDB = this_context.openOrCreateDatabase("pkopitiam_order_db", this_context.MODE_PRIVATE, null);

        String sql = "select * from t_setting ";

        Cursor c = posDB.rawQuery(sql, null);

        // Only the first settings row is used; with an empty table dstAddress stays null.
        if (c != null && c.moveToFirst()) {
            dstAddress = c.getString(c.getColumnIndex("set_server_address"));
        }
        c.close();
        posDB.close();

        // The port is fixed and is not read from t_setting.
        dstPort = 6688;

        data_to_send = data;
        send_result = "";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("PRequestProForma", "PreExecute Start");
        pDialog = new ProgressDialog(this_context);
        pDialog.setTitle("Requesting Table Change");
        pDialog.setMessage("Connecting...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

        order_no = "";
        pDialog.show();
        Log.d("PRequestProForma", "PreExecute Completed");
    }

    @Override
    protected Void doInBackground(Void... arg0) {


        Log.d("PRequestProForma", "Connecting...");
        send_result = "";
        Socket socket = null;

        try {
            // With empty data no connection is made and send_result stays "", so the caller is
            // told false and the dialog has no message text.
            if (!data_to_send.equals("")) {

                socket = new Socket(dstAddress, dstPort);
                // The 5000 ms timeout bounds the readLine wait below; if it runs out, a
                // SocketTimeoutException is raised.
                socket.setSoTimeout(5000);

                InputStream is = socket.getInputStream();

                // Autoflush makes println push the line out at once, so the server has the request
                // before this side blocks on the reply.
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.println(data_to_send);

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String result = br.readLine();

                // A null reply (the server closed the stream) or an empty line leaves send_result
                // as "", so it is treated as a failure.
                if (result != null && (!result.equals("")))
                {
                    order_no = result;
                    send_result= "OK";
                }

                Log.d("PRequestProForma", "Result from Server:[" + result + "]");

                socket.close();
            }

        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();


            friendly_message = "Cannot find Server Host";

            send_result = "Fail";
        } catch (SocketTimeoutException e) {


            // This clause comes before the IOException clause because SocketTimeoutException is a
            // subclass of IOException; the order lets a timeout get its own message.
            friendly_message = "Connection Timeout";

            send_result= "Fail";

        } catch (IOException e) {
            e.printStackTrace();
            response = "IOException: " + e.toString();

            friendly_message = "Connection Problem";

            send_result= "Fail";
        } finally {
            // Closes the socket on every path, including after an exception; on success it was
            // already closed above, and a second close has no effect.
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

        if (send_result.equals("OK"))
        {
            // Runs on the UI thread after doInBackground, so the callback may touch views.
            asynResponse.processFinish(true);
        }
        else {

            // The callback is told false before the error dialog is built, so the caller reacts
            // while the dialog is still being shown.
            asynResponse.processFinish(false);

            AlertDialog fail_to_send_DialogBox = new AlertDialog.Builder(this_context)
                    .setTitle("Fail to Send")
                    .setCancelable(false)
                    .setMessage(friendly_message + "\n\n" + response)

                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })

                    .create();

            fail_to_send_DialogBox.show();
        }


        // The progress dialog is dismissed last, on both paths, after the callback has run.
        pDialog.dismiss();

        Log.d("PDownloader", "Done");

    }

    /**
     * Callers implement this to learn the outcome: true means the server answered with a non-empty
     * line.
     */
    public interface AsynResponse {
        void processFinish(Boolean send_status);
    }
}
