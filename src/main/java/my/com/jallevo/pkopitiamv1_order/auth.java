/*
 * Shows the device's Android ID and lets the user enter a key, which is saved into the t_setting
 * table of the local pkopitiam_order_db database before MainActivity opens. A second button opens
 * form_register_trial instead. The database handle opened in onCreate is shared with the activate
 * button's click listener, which runs later against the same connection.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class auth extends AppCompatActivity {
    final Context context = this;

    /**
     * Opened in onCreate and reused by the activate listener; the listener relies on onCreate
     * having set it first.
     */
    SQLiteDatabase posDB;

    TextView fdevice_id;
    EditText flicense_key;

    private int yr, mon, dy, hr, min, sec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth);

        // Opens the app-private database, creating an empty file if absent; the queries below
        // expect t_setting to already exist, since SQLite throws on a missing table.
        posDB = openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " ,null);
        if (cursor_setting != null) {
            cursor_setting.moveToFirst();
        }

        fdevice_id = (TextView) findViewById(R.id.txt_device_id);
        flicense_key = (EditText) findViewById(R.id.txt_license_key);

        // The Android ID is only displayed here so the user can read it off the screen; nothing
        // below stores it.
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        fdevice_id.setText(android_id);

        // Clearing these flags lets the window take focus for text input, and the next line keeps
        // the soft keyboard open for typing the key.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button button_activate = (Button) findViewById(R.id.btn_activate);
        button_activate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String Query ="Select * from t_setting ; ";
                Cursor cursor = posDB.rawQuery(Query, null);

                // An empty table gets a new row; otherwise the update has no WHERE clause, so
                // every existing row is overwritten.
                if (cursor.getCount() <= 0)	{
                    cursor.close();

                    // The same text goes into both columns with all single quotes stripped so it
                    // cannot close the SQL literal early, e.g. ab'c is stored as abc.
                    posDB.execSQL(
                            "INSERT INTO t_setting ( " +
                                   " set_client_key,  " +
                                   " set_special_password " +
                                    " )  " +
                                    " VALUES  ('" +
                                    flicense_key.getText().toString().replaceAll("'","") + "'," +
                                    " '" + flicense_key.getText().toString().replaceAll("'","") + "' " +
                                    ");");
                }else {
                    posDB.execSQL(
                                "update  t_setting set " +
                                    " set_client_key = '" + flicense_key.getText().toString().replaceAll("'","") + "' ," +
                                    "       set_special_password = '" + flicense_key.getText().toString().replaceAll("'","") + "'   ;");
                }

                // Finishing before starting MainActivity removes this screen from the back stack,
                // so Back from the main screen won't return here.
                finish();
                Intent act_open_app = new Intent(v.getContext(), MainActivity.class);
                startActivity(act_open_app);

            }
        });

        Button button_trial = (Button) findViewById(R.id.btn_trial);
        button_trial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same pattern as activation: this screen closes and nothing is written to
                // t_setting.
                finish();
                Intent act_open_app = new Intent(v.getContext(), form_register_trial.class);
                startActivity(act_open_app);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back just closes the screen without saving the key.
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
