/*
 * Fragment that shows three backup buttons, each of which creates an exporter with the fragment's
 * Context and calls its exportDB when tapped. The order and transaction databases are opened when
 * the view is created and closed in onDestroyView, so they stay open for the life of the view.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;

public class f_backup extends Fragment {
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    private int yr, mon, dy, hr, min, sec;
    TextView textView_folder_path;
    /**
     * Creates the fragment without an arguments bundle.
     */
    public static Fragment newInstance(Context context) {
        f_backup f = new f_backup();
        return f;
    }
    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_order_transaction_db", Context.MODE_PRIVATE, null);
        // Inflated without a parent; the fragment manager attaches the returned view to its
        // container.
        View view = inflater.inflate(R.layout.f_backup, null);
        Button button_backup_system = (Button)view.findViewById(R.id.btn_backup_system);
        Button button_backup_transaction = (Button)view.findViewById(R.id.btn_backup_transaction);
        Button button_backup_archive = (Button)view.findViewById(R.id.btn_backup_archive);

        button_backup_system.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v){
                                                           //take backup of the system database
                                                           export_db MyExportDB = new export_db (getContext());
                                                           // The call is made inside the click callback, so it
                                                           // runs on the main thread.
                                                           MyExportDB.exportDB();
                                                       }
                                                   }
        );
        button_backup_transaction.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View v){
                                                              //take backup of the transaction database
                                                              export_tran_db MyExportTranDB = new export_tran_db (getContext());
                                                              // export_tran_db copies the transaction database
                                                              // file and reports the result in a Toast before this
                                                              // callback returns.
                                                              MyExportTranDB.exportDB();
                                                          }
                                                      }
        );
        button_backup_archive.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v){
                                                          //take backup of the archive database
                                                          export_archive_db MyExportArchiveDB = new export_archive_db (getContext());
                                                          MyExportArchiveDB.exportDB();
                                                      }
                                                  }
        );
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the handles opened in onCreateView; a recreated view opens them again.
        posDB.close();
        tranDB.close();
    }

    /**
     * Rounds to at most two decimals by formatting with the pattern #.## and parsing the text
     * back. For example, 3.14159 gives "3.14" and then 3.14, while 2.5 stays 2.5. DecimalFormat
     * rounds half-even by default and follows the default locale, so the parse assumes that locale
     * writes '.' as the decimal separator.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }
}
