/*
 * Copies the app's transaction database file to backup locations. exportDB reads the target folder
 * from the first t_setting row of the order database and writes a copy there. On API 19 or later
 * it also writes a copy into the second app-specific external files directory, when the device
 * reports one. Each copy streams the whole file through FileChannel.transferFrom, and success or
 * IO failure is reported in a long Toast.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class export_tran_db {
    Context this_context;
    SQLiteDatabase posDB;
    public export_tran_db(Context context) {
        this_context = context;
    }
    public void exportDB() {
        posDB = this_context.openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        String set_folder_path = "";
        // With no t_setting row the folder stays empty, so the backup path resolves to
        // /pkopitiam_order_transaction_db at the filesystem root.
        if(cursor_setting != null &&  cursor_setting. moveToFirst() ) {
            set_folder_path = cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path"));
        }
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        FileChannel source = null;
        FileChannel destination = null;
        String currentDBPath = "/data/my.com.jallevo.pkopitiamv1_order/databases/pkopitiam_order_transaction_db";
        // For a setting of /sdcard/Backup the target is
        // /sdcard/Backup/pkopitiam_order_transaction_db, and an existing file there is
        // overwritten.
        String backupDBPath = set_folder_path + "/pkopitiam_order_transaction_db";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(backupDBPath);
        try {
            source = new FileInputStream(this_context.getDatabasePath("pkopitiam_order_transaction_db")).getChannel();
            destination = new FileOutputStream(backupDB).getChannel();
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();
            Toast toast = Toast.makeText(this_context, "Backup saved to " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();
        } catch(IOException e) {
            // Opening, copying or closing can throw here. The user then sees the failure toast
            // with the intended path, and the second copy is still attempted.
            e.printStackTrace();
            Toast toast = Toast.makeText(this_context, "Fail Backup to " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();
        }
        try {
            // A fresh channel is needed because the first one was closed after the earlier copy.
            source = new FileInputStream(this_context.getDatabasePath("pkopitiam_order_transaction_db")).getChannel();
            //Requires API 19 (Android 4.4) or greater
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                File[] dirs=this_context.getExternalFilesDirs(null);
                // Index 0 is primary external storage. Only when a second entry exists, such as a
                // removable card, is anything written.
                if(dirs.length>=2) {
                    File sdcard = dirs[1];
                    File sdcard_file = new File(sdcard.getAbsolutePath(), "/pkopitiam_order_transaction_db");
                    destination = new FileOutputStream(sdcard_file).getChannel();
                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();
                    Toast toast = Toast.makeText(this_context,  "Backup saved to " + sdcard.getAbsolutePath() + "/pkopitiam_order_transaction_db", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            // Closes the channel when no second copy was made; closing an already closed channel
            // has no effect.
            source.close();
        }
        catch (NullPointerException npe) {
            // getExternalFilesDirs can return a null entry for storage that is not available,
            // which makes getAbsolutePath throw. That case is only logged, with no toast.
            npe.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this_context,  "Fail Backup to External SD Card", Toast.LENGTH_LONG);
            toast.show();
        }

    }
}
