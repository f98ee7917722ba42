/*
 * Collects a company name, address, contact number and email, then sends them with the device's
 * Android ID as query parameters of a GET request to a cloud server and parses the XML reply. Each
 * "trial" element in the reply carries a result and a message. A SUCCESS result rewrites the local
 * t_setting rows to trial values, closes this screen and opens MainActivity, and the message is
 * shown as a toast either way. The click handler runs the request on the UI thread, so onCreate
 * relaxes the StrictMode thread policy before any click can happen.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class form_register_trial extends AppCompatActivity {
    /**
     * Refers to the activity itself; onBackPressed uses it to build its Intent.
     */
    final Context context = this;

    /**
     * Opened in onCreate and written by the click handler after a SUCCESS reply.
     */
    SQLiteDatabase posDB;

    EditText EditText_company_name ;
    EditText EditText_company_address ;
    EditText EditText_contact_no ;
    EditText EditText_email ;


    /**
     * Holds the "trial" elements of the latest server reply and is replaced on every parse.
     */
    NodeList nodelist;

    /**
     * Read once in onCreate and sent as the id parameter of the registration request.
     */
    String android_id ;


    private int yr, mon, dy, hr, min, sec ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_register_trial);


        //Allow network access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Under the default policy, connecting from the main thread throws
        // NetworkOnMainThreadException, so the click handler depends on this permissive policy.
        StrictMode.setThreadPolicy(policy);


        //Declare sqlite db
        posDB = openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);

        //get setting data from sqlite db
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            // If t_setting is empty, moveToFirst returns false and the cursor stays before the
            // first row.
            cursor_setting.moveToFirst();//read only first data
        }


        EditText_company_name = (EditText) findViewById(R.id.trial_company_name);
        EditText_company_address = (EditText) findViewById(R.id.trial_company_address);
        EditText_contact_no = (EditText) findViewById(R.id.trial_contact_no);
        EditText_email = (EditText) findViewById(R.id.trial_email);



        android_id =  Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);


        //allow the window to take focus and show the soft keyboard
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Shows the keyboard as soon as the window has focus, so the user can type into the fields
        // at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);






        final ImageButton  button_register = (ImageButton) findViewById(R.id.btn_register);
        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {




                // This only checks that an active network exists, not that the server answers; an
                // unreachable server ends in the exception handlers below.
                if (isNetworkConnected() == false){    //Is network connected

                    Toast.makeText(v.getContext(),"Please check your Internet connection.", Toast.LENGTH_LONG).show();
                }else{


                    // Uri.encode percent-encodes each value, so a company of "Tan & Sons" is sent
                    // as "Tan%20%26%20Sons" and its ampersand cannot split the query into extra
                    // parameters.
                    String login_link = getString(R.string.system_cloud_server_url)+"/trial_register.php?id="+
                            Uri.encode( android_id )
                            +"&app=PKOPITIAM_ORDER_ANDROID"
                            +"&company="+ Uri.encode( EditText_company_name.getText().toString() )
                            +"&address="+ Uri.encode( EditText_company_address.getText().toString() )
                            +"&contact="+ Uri.encode( EditText_contact_no.getText().toString() )
                            +"&email="+ Uri.encode( EditText_email.getText().toString() );

                    try{
                        Log.d("VendorTrial", "Start");

                        try{
                            URL url = new URL(login_link);

                            Log.d("VendorTrial", "Connect: " + login_link );

                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setDoOutput(true);

                            // Open connection
                            urlConnection.connect();

                            Log.d("VendorTrial", "Connected");

                            // For an HTTP error status such as 404 or 500, getInputStream throws
                            // an IOException, which lands in the IOException handler below.
                            InputStream inputStream = urlConnection.getInputStream();

                            // Process the XML retrieved from the server
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            // Entity references stay as reference nodes instead of being replaced
                            // by their text.
                            dbf.setExpandEntityReferences(false);
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document doc = db.parse(new InputSource(inputStream));
                            // Merges adjacent text nodes so getNode finds a whole value as the
                            // first child.
                            doc.getDocumentElement().normalize();
                            nodelist = doc.getElementsByTagName("trial");


                            Log.d("VendorTrial", "Return Result Read");
                            // Every trial element is handled in turn; an empty list does nothing
                            // beyond the log lines.
                            for (int temp = 0; temp <nodelist.getLength(); temp++)
                            {
                                // A record with no result or message tag makes getNode throw;
                                // catching it here lets later records still be processed.
                                try {
                                    Node nNode = nodelist.item(temp);    // Node is an element in nodelist
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) // nNode must be an element
                                    {
                                        Element eElement = (Element) nNode;    // Each element stores one record in the result

                                        // Get result value from current 'trial' record
                                        String result = getNode("result", eElement);

                                        // The comparison is exact and case-sensitive, so "success"
                                        // counts as a failure.
                                        if (result.equals("SUCCESS")){
                                            // With no WHERE clause, every row of t_setting
                                            // receives these trial values.
                                            posDB.execSQL("update t_setting  set " +
                                                    " set_client_key = 'TRIAL' , " +
                                                    "     set_company_name = 'TRIAL VERSION' , " +
                                                    "     set_company_address = 'www.posvendor.example'  " +
                                                    "  ;");
                                            Log.d("VendorTrial", "Trial Success Registered");
                                            // The handler keeps running after finish, so the
                                            // message toast below still appears.
                                            finish();//close current window and back to previous activity
                                            Intent act_enter = new Intent(form_register_trial.this, MainActivity.class);
                                            startActivity(act_enter);
                                            Log.d("VendorTrial", "Tiral Registration Success");
                                        }else{
                                            Log.d("VendorTrial", "Tiral Registration Fail");
                                        }

                                        // Get message value from current 'trial' record
                                        String message = getNode("message", eElement);
                                        // Shown for success and failure alike; an empty message
                                        // gives an empty toast.
                                        Toast.makeText(v.getContext(),"" + message.toString(), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    Log.e("VendorTrial", "XML Parsing Exception ", e);
                                    e.printStackTrace();
                                }
                            }
                        }

                        catch (MalformedURLException e)         { Log.e ("VendorTrial" , "URL Malformed "                , e); e.printStackTrace();}
                        catch (ProtocolException e)             { Log.e ("VendorTrial" , "Protocal Exception "             , e); e.printStackTrace();}
                        catch (IOException e)                   { Log.e ("VendorTrial" , "IO Exception "                 , e); e.printStackTrace();}
                        catch (ParserConfigurationException e)  { Log.e ("VendorTrial" , "Configuration Exception ", e); e.printStackTrace();}
                        catch (SAXException e)                  { Log.e ("VendorTrial" , "SAX Exception "         , e); e.printStackTrace();}
                        catch (Exception e)                     { Log.e ("VendorTrial" , "Exception "             , e); e.printStackTrace();}

                        // Logged whatever the outcome, because the inner handlers log every
                        // Exception and let execution continue.
                        Log.d("VendorTrial", "Done");
                    }catch (Exception e) {//automatic triggered when error

                        Log.e("VendorTrial" , "Connection Fail: " , e);
                        Toast.makeText(v.getContext(),"Connection Fail " , Toast.LENGTH_LONG).show();
                    }
                }


            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back always leads to auth, whichever screen opened this one.
        finish();//close current window and back to previous activity
        Intent act_open_app = new Intent(context , auth.class);
        startActivity(act_open_app);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }



    // Get string out from XML
    private static String getNode(String sTag, Element eElement) {
        // Takes the first sTag element anywhere below eElement and returns the value of its first
        // child, e.g. <result>SUCCESS</result> gives "SUCCESS". A missing tag makes item(0) null
        // and throws here, which the caller's per-record catch handles.
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null)                // Check if node has value
            return "";
        Node nValue = (Node) nlList.item(0);
        return nValue.getNodeValue();
    }

    // Check field exist in Table
    public boolean isFieldExist(SQLiteDatabase dbName, String tableName, String fieldName) {
        boolean isExist = true;
        // Column names come from the query's result metadata, so the check works even when the
        // table has no rows.
        Cursor res = dbName.rawQuery("select * from " + tableName + "; ", null);
        if (res.getColumnIndex(fieldName) == -1)
            isExist = false;
        return isExist;
    }

    // Check if there is an active network connection
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when the device has no default network.
        return cm.getActiveNetworkInfo() != null;
    }

}
