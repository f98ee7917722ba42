/*
 * Checks a user name and password against t_user and, on a match, records that user as the active
 * user in t_user_active with a login timestamp, then replaces itself with MainActivity. The row
 * copied from t_user fills the same seven placeholders whether the active row is updated or
 * inserted, so the array order has to follow both column lists.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;

public class login extends AppCompatActivity {
    /**
     * Kept so the click listener, where this is the listener object, can show toasts.
     */
    final Context context = this;

    SQLiteDatabase posDB;

    EditText fuser_name;
    EditText fpassword;

    private int yr, mon, dy, hr, min, sec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        posDB = openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);

        fuser_name = (EditText) findViewById(R.id.txt_user_name);
        fpassword = (EditText) findViewById(R.id.txt_password);

        Button button_login = (Button) findViewById(R.id.btn_login);
        button_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String user_name = fuser_name.getText().toString();
                String password = fpassword.getText().toString();

                // Both values are compared as typed, without trimming, so a trailing space makes
                // the match fail.
                Cursor cursor_user = posDB.rawQuery("select * from t_user where usr_name = ? and usr_password = ? ",
                        new String[] { user_name, password });
                // An empty user name is refused even if a t_user row with an empty name and
                // password would match.
                if (user_name.equals("") || !cursor_user.moveToFirst()) {
                    cursor_user.close();
                    Toast.makeText(context, "Invalid User Name or Password", Toast.LENGTH_LONG).show();
                    return;
                }

                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                // Calendar months start at zero, hence the +1; each part is zero-padded to two
                // digits, so month index 2 at 9:05:07 gives -03- and 09:05:07, and the stamp ends
                // with a space.
                String this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " " +
                        String.format("%02d", hr) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec) + " ";

                Object[] active_user = new Object[] {
                        cursor_user.getString(cursor_user.getColumnIndex("usr_full_name")),
                        cursor_user.getString(cursor_user.getColumnIndex("usr_name")),
                        cursor_user.getString(cursor_user.getColumnIndex("usr_group")),
                        cursor_user.getString(cursor_user.getColumnIndex("usr_orderapp_order")),
                        cursor_user.getString(cursor_user.getColumnIndex("usr_orderapp_inventory")),
                        this_time_stamp,
                        this_time_stamp };
                cursor_user.close();

                // When any row exists, the update has no where clause and rewrites every row,
                // created_date included; the insert runs only when the table is empty.
                Cursor cursor_active = posDB.rawQuery("select * from t_user_active ", null);
                if (cursor_active != null && cursor_active.moveToFirst()) {
                    posDB.execSQL("update t_user_active set " +
                            " aur_full_name = ?, " +
                            " aur_name = ?, " +
                            " aur_group = ?, " +
                            " aur_orderapp_order = ?, " +
                            " aur_orderapp_inventory = ?, " +
                            " created_date = ?, " +
                            " modified_date = ? ;", active_user);
                } else {
                    posDB.execSQL("insert into t_user_active ( " +
                            " aur_full_name, aur_name, aur_group, aur_orderapp_order, aur_orderapp_inventory, created_date, modified_date " +
                            " ) values ( ?, ?, ?, ?, ?, ?, ? ) ;", active_user);
                }
                cursor_active.close();

                // finish() takes the login screen off the back stack, so Back from MainActivity
                // does not return to it.
                finish();
                Intent act_open_app = new Intent(v.getContext(), MainActivity.class);
                startActivity(act_open_app);
            }
        });
    }
}
