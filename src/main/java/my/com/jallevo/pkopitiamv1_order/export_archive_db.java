/*
 * Copies the archive database file to the folder named by set_folder_path in the main database's
 * settings. On Android 4.4 and later it makes a second copy in this app's files directory on the
 * second external storage volume, if one exists. Each copy moves the whole file through file
 * channels and reports its result with a toast. The two attempts are independent, so a failure of
 * the first does not stop the second.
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

public class export_archive_db {

    Context this_context;
    SQLiteDatabase posDB;

    public export_archive_db(Context context){
        this_context = context;

    }

    public void exportDB(){
            posDB = this_context.openOrCreateDatabase("pkopitiam_order_db",
                    Context.MODE_PRIVATE, null);

        // Only the first t_setting row is read; with no row the path stays empty and the backup
        // goes to a file directly under the root directory.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ",  null);
        String set_folder_path = "";
        if(cursor_setting !=null)
        {
            if (cursor_setting.moveToFirst())
            {
                set_folder_path = cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path"));
            }
        }

        File backupDB;

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        String currentDBPath = "/data/my.com.jallevo.pkopitiamv1_order/databases/pkopitiam_order_archive_db";
        String backupDBPath = set_folder_path + "/pkopitiam_order_archive_db";
        File currentDB = new File(data, currentDBPath);
        backupDB = new File(backupDBPath);

        try {
            // The source is the app's archive database file, found through getDatabasePath.
            FileChannel src = new FileInputStream(this_context.getDatabasePath("pkopitiam_order_archive_db")
            ).getChannel();
            FileChannel dst = new FileOutputStream(backupDB).getChannel();
            // Copies from position 0 for the full current size and overwrites any earlier backup
            // at the same path.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            Toast toast = Toast.makeText(this_context, "Backup saved to " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();

        } catch (IOException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this_context, "Fail Backup to " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();
        }




        try {
            FileChannel src = new FileInputStream(this_context.getDatabasePath("pkopitiam_order_archive_db")).getChannel();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

                File[] external_SD_storageVolume = null;
                // Index 0 is the primary storage; index 1, when present, is the next volume, such
                // as a removable card.
                external_SD_storageVolume = this_context.getExternalFilesDirs(null);
                // On a device with a single volume the second copy is skipped with no message.
                if (external_SD_storageVolume.length >= 2) {
                    // An entry is null when its volume is unavailable; the NullPointerException
                    // that follows is caught below and the copy is skipped silently.
                    File external_SDCard_Path =  external_SD_storageVolume[1];
                    File backupDB_external = new File(external_SDCard_Path.getAbsolutePath(), "/pkopitiam_order_archive_db");
                    FileChannel dst = new FileOutputStream(backupDB_external).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();


                    Toast toast = Toast.makeText(this_context, "Backup saved to " + external_SDCard_Path.getAbsolutePath() +
                            "/pkopitiam_order_archive_db", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            // Closes the source when no external copy was made; after a copy the channel is
            // already closed, and closing it again has no effect.
            src.close();

        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this_context, "Fail Backup to External SD Card", Toast.LENGTH_LONG);
            toast.show();
        }


    }
}
