/*
 * Fragment that reads the server address from the first t_setting row when its view is created,
 * then closes both databases right away. The sync button starts a new download_data task with the
 * fragment's Context on each press. A Toast warns once at creation when there is no active
 * network.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

public class f_download extends Fragment {
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    private int yr, mon, dy, hr, min, sec, yr2,mon2, dy2;
    /**
     * Holds set_server_address from the first t_setting row and stays null when the table is
     * empty.
     */
    String server_address;
    download_data MyDownloadData;
    public static Fragment newInstance(Context context) {
        f_download f = new f_download();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_order_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_download, null);
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if(cursor_setting != null &&  cursor_setting. moveToFirst()){
            server_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_address"));

        }
        cursor_setting.close();
        // Both handles are closed here, so no database stays open after the view is built.
        posDB.close();
        tranDB.close();
        ImageButton button_sync = (ImageButton)view.findViewById(R.id.button_sync);
        button_sync.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     Log.d("PDownloader", "Sync Button Pressed");
                                                     // Each press creates a fresh download_data, and the
                                                     // field keeps only the latest one.
                                                     MyDownloadData = new download_data(getContext());
                                                     MyDownloadData.execute();
                                                 }
                                             }
        );
        // Checked once at view creation; it does not disable the sync button.
        if(!isNetworkConnected()) {
            Toast.makeText(getActivity(),"Please check your Internet connection.", Toast.LENGTH_LONG).show();
        }
        return view;
    }
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no default network is active, and any non-null
        // result counts as connected.
        return cm.getActiveNetworkInfo() != null;
    }
}
