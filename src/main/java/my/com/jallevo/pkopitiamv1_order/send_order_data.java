/*
 * Sends one order payload to the order server over a TCP socket in the background and reports the
 * outcome back to the order fragment. The constructor reads the server host from the local
 * settings table. onPreExecute shows a blocking progress dialog, and doInBackground connects,
 * writes the payload as one line, waits for one reply line and parses it as XML with sent_info
 * elements. Progress codes 0 to 4 published along the way become CurrentSendingStatus strings,
 * which getSendingProgress exposes for polling. The background work leaves its verdict in
 * send_result, order_no, friendly_message and is_product_code_error. onPostExecute, which
 * onCancelled also calls, then either clears the cart with the order number or shows a failure
 * dialog and refreshes the cart.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Log Tag: "AsyncSendOrderData"
 */

public class send_order_data extends AsyncTask<String, Integer, Void>{
    /**
     * Fragment that receives the outcome: clear_cart on success and refresh_cart on failure. Its
     * MySendData task is cancelled on a read time-out.
     */
    private f_order my_f_order_fragment;
    /**
     * Server host taken from set_server_address in the first t_setting row; it stays null when
     * that table has no rows.
     */
    String dstAddress;
    int dstPort;
    /**
     * Technical detail appended under the friendly message in failure dialogs. Only the
     * unknown-host and I/O handlers fill it, so other failures show it empty.
     */
    String response = "";
    /**
     * Verdict read by onPostExecute: only "OK" counts as success, so "FAIL", "Fail" and the
     * initial empty string all take the failure path.
     */
    String send_result;
    SQLiteDatabase posDB;
    Context this_context;

    String data_to_send = "";
    ProgressDialog pDialog;
    String order_no;
    TextView textResponse;
    /**
     * Set only when the server answered with a status other than SUCCESS; it selects the failure
     * dialog built on the prompt_error layout. onPreExecute resets it for each run.
     */
    boolean is_product_code_error = false;
    /**
     * Moves through PRE, then CONNECTING to SERVER_RESPONSE_RECEIVED as progress codes arrive,
     * then ENDED when the background work finishes, and POST in onPostExecute.
     */
    String CurrentSendingStatus = "";

    String friendly_message = ""; //friendly message to user

    NodeList nodelist_reply, nodelist_response;

    send_order_data(f_order my_f_order, Context this_c, String to_send_data){
        my_f_order_fragment = my_f_order;
        this_context = this_c;
        // Opens the app's private database, creating it if absent; the first t_setting row
        // supplies the host, while the port is fixed below.
        posDB = this_context.openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        Cursor setting_c = posDB.rawQuery("select * from t_setting ", null);
        if ((setting_c != null)  && (setting_c.moveToFirst()==true)){
            dstAddress = setting_c.getString(setting_c.getColumnIndex("set_server_address"));
        }

        dstPort = 6688;
        data_to_send = to_send_data;
        send_result = "";
    }

    /**
     * Lets callers poll the current stage string instead of receiving progress callbacks.
     */
    public String getSendingProgress(){
        return CurrentSendingStatus;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        Log.d("AsyncSendOrderData","PreExecute Start");
        pDialog = new ProgressDialog(this_context);
        pDialog.setTitle("Send Order");
        pDialog.setMessage("Sending...");
        pDialog.setIndeterminate(false);
        // Not cancelable, so the dialog stays until onPostExecute or onCancelled dismisses it.
        pDialog.setCancelable(false);
        order_no = "";
        pDialog.show();
        Log.d("AsyncSendOrderData","PreExecute Completed");
        is_product_code_error = false;
        CurrentSendingStatus = "PRE";
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        super.onProgressUpdate(progress);

        // Each code published from doInBackground maps to one stage: 0 CONNECTING, 1 CONNECTED, 2
        // SENDING, 3 SENT_WAIT_RESPONSE, 4 SERVER_RESPONSE_RECEIVED. Any other code changes
        // nothing.
        if (progress[0].equals(0)){
            CurrentSendingStatus = "CONNECTING";
            pDialog.setMessage("Connecting");
        }

        if (progress[0].equals(1)){
            CurrentSendingStatus = "CONNECTED";
            pDialog.setMessage("Connected");
        }

        if (progress[0].equals(2)){
            CurrentSendingStatus = "SENDING";
            pDialog.setMessage("Sending");
        }

        if (progress[0].equals(3)){
            CurrentSendingStatus = "SENT_WAIT_RESPONSE";
            pDialog.setMessage("Data Sent, Waiting Response from Server");
        }

        if (progress[0].equals(4)){
            CurrentSendingStatus = "SERVER_RESPONSE_RECEIVED";
            pDialog.setMessage("Server Response Received");
        }

    }

    @Override
    protected Void doInBackground(String... arg0){
        publishProgress(0);
        Socket socket = null;
        InputStream inputStream = null;
        PrintWriter out = null;
        Log.d("AsyncSendOrderData","Start Do In Background");

        // An empty payload skips all network work and leaves send_result empty, so onPostExecute
        // reports a failure.
        if (!data_to_send.equals("")){
            send_result = "";
            try {
                publishProgress(0);
                Log.d("AsyncSendOrderData","Connecting");
                socket = new Socket(dstAddress, dstPort);
                // Set after the connect, so the 10-second limit bounds socket reads, chiefly the
                // readLine below, and not the connection attempt. Exceeding it raises
                // SocketTimeoutException.
                socket.setSoTimeout(10000);
                inputStream = socket.getInputStream();
                publishProgress(1);
                Log.d("AsyncSendOrderData","Connected");
                // Auto-flush is on, so println already pushes the line out. The exchange is one
                // payload line out and one reply line back.
                out = new PrintWriter(socket.getOutputStream(), true);
                publishProgress(2);
                Log.d("AsyncSendOrderData","Sending");
                out.println(data_to_send);
                out.flush();
                publishProgress(3);
                Log.d("AsyncSendOrderData","Sent, wait for response");
                BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                // Blocks until a newline or end of stream; null means the server closed without
                // replying. A null or empty reply skips parsing and leaves send_result empty,
                // which counts as failure.
                String result = rd.readLine(); //wait until the server return the result

                if (result != null && !result.equals("")) {
                    // Defaults to failure before parsing, so a reply with no sent_info element
                    // ends as FAIL with an empty message.
                    order_no = "";
                    send_result = "FAIL";
                    friendly_message = "";
                    try {
                        InputStream reply_input_stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        Document doc = dBuilder.parse(reply_input_stream);
                        doc.getDocumentElement().normalize();
                        nodelist_reply = doc.getElementsByTagName("sent_info");

                        if (nodelist_reply != null){
                            // Each sent_info element overwrites order_no, send_result and
                            // friendly_message, so with several elements the last one decides; for
                            // example, SUCCESS followed by ERROR ends as FAIL.
                            for (int temp = 0; temp < nodelist_reply.getLength(); temp++) {
                                Node nNode;
                                try {
                                    nNode = nodelist_reply.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("AsyncSendOrderData", "[Reply] Status: "+getNode("status", eElement)+", message: "+getNode("message", eElement));

                                        // A missing status, order_id or message child makes
                                        // getNode throw. That lands in the catch below, which
                                        // marks the send as failed and stops the loop.
                                        if (getNode("status", eElement).equals("SUCCESS")) {
                                            order_no = getNode("order_id", eElement);
                                            send_result = "OK";
                                            friendly_message = getNode("message", eElement);
                                        }else{
                                            order_no = getNode("order_id", eElement);
                                            send_result = "FAIL";
                                            friendly_message = getNode("message", eElement);
                                            is_product_code_error = true;
                                        }
                                    }
                                }catch (Exception e){
                                    Log.d("AsyncSendOrderData", "Exception Error 1", e);
                                    order_no = "";
                                    send_result = "FAIL";
                                    friendly_message = "Fail receive correct response from Server";
                                    e.printStackTrace();
                                    break;
                                }

                            }
                        }else{
                            Log.d("AsyncSendOrderData", "NodeList Item Checking Null");
                            order_no = "";
                            send_result = "FAIL";
                            friendly_message = "Fail receive correct response from Server";
                        }
                    }catch (SAXException e){
                        e.printStackTrace();
                        order_no = "";
                        send_result = "FAIL";
                        friendly_message = "Fail receive correct response from Server";
                    } catch (ParserConfigurationException e){
                        e.printStackTrace();
                        order_no = "";
                        send_result = "FAIL";
                        friendly_message = "Fail receive correct response from Server";
                    }
                }

                publishProgress(4);
                Log.d("AsyncSendOrderData","Result from Server:["+result+"]");
                // These closes cover the normal path. The finally block then closes out and the
                // socket again, which an already closed stream or socket tolerates.
                inputStream.close();
                out.close();
                socket.close();

            } catch (SocketTimeoutException st) {
                Log.d("AsyncSendOrderData","Error at SocketTimeOut");
                CurrentSendingStatus = "ENDED";
                // When MySendData refers to this task, the framework calls onCancelled instead of
                // onPostExecute once doInBackground returns. The message and result set below are
                // then still in place there.
                my_f_order_fragment.MySendData.cancel(true);
                if (out != null){
                    out.close();
                }
                if ((socket != null) && (socket.isConnected())) {
                    try {
                        inputStream.close();
                        out.close();
                        socket.close();
                        Log.d("AsyncSendOrderData","Socket Closed at TimeOut");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                friendly_message = "Taking too long to connect. Check the network performance and try again later.";
                send_result = "Fail";
            } catch (UnknownHostException e) {
                Log.d("AsyncSendOrderData","Error at UnknownHost");
                CurrentSendingStatus = "ENDED";
                if ((socket != null) && (socket.isConnected()))  {
                    try {
                        socket.close();
                        Log.d("AsyncSendOrderData","Socket Closed at UnknownHost");
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
                e.printStackTrace();
                // Because response is shown under the friendly message, the failure dialog carries
                // the exception text.
                response = "UnknownHostException: " + e.toString();
                friendly_message = "Cannot find PKopitiam Server on network.";
                send_result = "Fail";
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("AsyncSendOrderData","Error at IOException");
                CurrentSendingStatus = "ENDED";
                if (out != null){
                    out.close();
                }
                if ((socket != null) && (socket.isConnected())){
                    try {
                        socket.close();
                        Log.d("AsyncSendOrderData","Socket Closed at IOException");
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
                response = "IOException: " + e.toString();
                friendly_message = "Connection Problem. ";
                send_result = "Fail";
            }finally{
                Log.d("AsyncSendOrderData","Reached Finally");
                // Runs on every path out of the try, after any handler, so the stage is ENDED
                // whenever doInBackground returns after a send attempt.
                CurrentSendingStatus = "ENDED";
                if (out != null){
                    out.close();
                }
                if ((socket != null) && (socket.isConnected()))  {
                    try {
                        socket.close();
                        Log.d("AsyncSendOrderData","Socket Closed at Finally");
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }

            }
        }
        // The outcome travels in fields rather than in the return value, which is always null.
        return null;
    }

    @Override
    protected void onCancelled(){
        super.onCancelled();
        Log.d("AsyncSendOrderData","Cancel");
        CurrentSendingStatus = "ENDED";
        pDialog.dismiss();
        // cancelled at a time-out: tell why and refresh the cart, as a failed send does
        onPostExecute(null);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Log.d("AsyncSendOrderData","PostStarted");
        CurrentSendingStatus = "POST";
        // Success hands the server's order number to the fragment to clear the cart. Failure shows
        // a dialog and refreshes the cart without clearing it.
        if (send_result.equals("OK")){
            my_f_order_fragment.clear_cart(order_no);
        }else{
            // A rejected order gets a dialog that adds the prompt_error view and an Ok button.
            // Network or parse failures get a plain dialog with a Close button. Both buttons only
            // close the dialog.
            if (is_product_code_error){
                LayoutInflater layoutInflaterAndroid_fail_to_send = LayoutInflater.from(this_context);
                View PromptView_fail_to_send = layoutInflaterAndroid_fail_to_send.inflate(R.layout.prompt_error, null);
                AlertDialog.Builder fail_to_send_AlertDialog = new AlertDialog.Builder(this_context)
                        .setTitle("Fail to Send")
                        .setCancelable(false)
                        .setView(PromptView_fail_to_send)
                        .setMessage(friendly_message+"\n\n"+response)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                AlertDialog fail_to_send_DialogBox = fail_to_send_AlertDialog.create();
                fail_to_send_DialogBox.show();
                // getButton returns the button only once the dialog has been shown, which is why
                // the colouring follows show().
                fail_to_send_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this_context, R.color.colorPrimary));
            }else{

                AlertDialog.Builder fail_to_send_AlertDialog = new AlertDialog.Builder(this_context)
                        .setTitle("Fail to Send")
                        .setCancelable(false)
                        .setMessage(friendly_message+"\n\n"+response)
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                AlertDialog fail_to_send_DialogBox = fail_to_send_AlertDialog.create();
                fail_to_send_DialogBox.show();
                fail_to_send_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this_context, R.color.colorPrimary));
            }
            // Runs for both failure dialogs without waiting for the user to close them, since
            // show() does not block.
            my_f_order_fragment.refresh_cart();
        }

        pDialog.dismiss();

        Log.d("AsyncSendOrderData","Done");
    }

    /**
     * Returns the text of the first child of the first sTag element under eElement. For
     * <status>SUCCESS</status> that child is the text node SUCCESS; an empty <message/> has no
     * child, so the result is an empty string. If no sTag element exists, item(0) is null and the
     * call throws NullPointerException.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null){
            return "";
        }else{
            Node nValue = nlList.item(0);
            // If the first child is a nested element rather than text, getNodeValue gives null.
            return nValue.getNodeValue();
        }
    }
}
