/*
 * Checks the Backup screen's three buttons, each copying one database file into the folder saved
 * on the Settings screen and reporting the path in a toast, including the failure toast when that
 * folder is a file. Also checks that About shows the device id as text and as a QR code that
 * decodes back to it. Native graphics mode is set so the QR bitmap has real pixels to read.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// J16 backing up the three databases to the folder set in Settings, J17 the device id on About
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackupTest extends AppTest {

    /**
     * The folder is typed and saved through the Settings screen, so it reaches t_setting before
     * the Backup screen is shown.
     */
    View backupTo(MainActivity main, String folder) {
        View settings = show(main, SETTINGS).getView();
        ((EditText) settings.findViewById(R.id.txt_folder_path)).setText(folder);
        settings.findViewById(R.id.btn_save_setting).performClick();
        return show(main, BACKUP).getView();
    }

    @Test
    public void eachButtonCopiesItsDatabaseToTheFolderOfTheSettings() throws Exception {
        MainActivity main = (MainActivity) startApp();
        // The app's cache directory serves as a folder the test can write and read back.
        String folder = context.getCacheDir().getPath();
        View backup = backupTo(main, folder);
        int[] buttons = {R.id.btn_backup_system, R.id.btn_backup_transaction, R.id.btn_backup_archive};
        String[] names = {"pkopitiam_order_db", "pkopitiam_order_transaction_db", "pkopitiam_order_archive_db"};
        // Buttons and database names pair up by index; a copy counts as complete when its size
        // equals that of the database file it came from.
        for (int i = 0; i < 3; i++) {
            backup.findViewById(buttons[i]).performClick();
            assertEquals("Backup saved to " + folder + "/" + names[i], ShadowToast.getTextOfLatestToast());
            assertEquals(context.getDatabasePath(names[i]).length(), new File(folder, names[i]).length());
        }
        // The system database was copied after the folder was saved, so the copy's t_setting
        // already holds that folder path.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(folder + "/pkopitiam_order_db", null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = copy.rawQuery("select set_folder_path from t_setting", null);
        assertTrue(c.moveToFirst());
        assertEquals(folder, c.getString(0));
        copy.close();

        // a folder that cannot be written: the backup above is a file, not a folder
        backupTo(main, folder + "/pkopitiam_order_db").findViewById(R.id.btn_backup_transaction).performClick();
        // The failure toast still names the full target path, the file's path followed by the
        // database name.
        assertEquals("Fail Backup to " + folder + "/pkopitiam_order_db/pkopitiam_order_transaction_db",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheDeviceIdAsTextAndAsAQrCodeOfIt() throws Exception {
        MainActivity main = (MainActivity) startApp();
        View about = show(main, ABOUT).getView();
        assertEquals(DEVICE_ID, ((TextView) about.findViewById(R.id.textView_device_id)).getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) about.findViewById(R.id.qr_code_imageView)).getDrawable()).getBitmap();
        // The bitmap's pixels are passed to ZXing, binarized and decoded; the decoded text must
        // equal the id shown above it.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(DEVICE_ID, new QRCodeReader().decode(image).getText());
    }
}
