/*
 * Opens two app-private SQLite databases, reads the device's ANDROID_ID, shows it as text and
 * renders it as a 200x200 black-and-white QR code bitmap in an image view. Two date listeners turn
 * a picked date into a start or end date string of the form year-MM-dd. A helper rounds doubles to
 * two decimal places.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.DecimalFormat;

public class f_about extends Fragment {
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * The first group holds the start date and the yr2 group holds the end date; months are kept
     * zero-based, as the DatePicker reports them.
     */
    private int yr, mon, dy, hr, min, sec, yr2,mon2, dy2;
    String report_selected_date_start;
    String report_selected_date_end;
    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    String android_id;
    TextView textview_device_id;

    /**
     * The context argument is ignored; each call returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context context) {
        f_about f = new f_about();
        return f;
    }
    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            yr = year;
            mon = month;
            dy = dayOfMonth;
            // The month is zero-based, so one is added before padding; month index 0 and day 5
            // become "01" and "05".
            report_selected_date_start = (yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy));

        }
    };
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            yr2 = year;
            mon2 = month;
            dy2 = dayOfMonth;
            // Builds the end date string the same way as the start date.
            report_selected_date_end = (yr2 + "-" + String.format("%02d", mon2 + 1) + "-" + String.format("%02d", dy2));

        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each onCreateView opens both databases by name, creating them if absent.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_order_transaction_db", Context.MODE_PRIVATE, null);
        View view = inflater.inflate(R.layout.f_about, null);

        textview_device_id = (TextView)view.findViewById(R.id.textView_device_id);
        // android_id must be set before encodeAsBitmap runs, because the encoder reads this field.
        android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        textview_device_id.setText(android_id);
        ImageView qr_code_imageView = (ImageView) view.findViewById(R.id.qr_code_imageView);
        // On a WriterException the trace is printed and the image view keeps no image; a null
        // bitmap from the encoder also leaves it empty.
        try {
            Bitmap bitmap = encodeAsBitmap();
            qr_code_imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return view;
    }

    Bitmap encodeAsBitmap() throws WriterException {
        int BLACK = Color.BLACK;
        int WHITE = Color.WHITE;
        int WIDTH =200;
        int HEIGHT = 200;
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(android_id, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // Size is taken from the matrix rather than the requested 200, so the pixel array always
        // matches what was encoded.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row, so (x, y) lands at y*w+x; with w=200, (3, 2) is index
            // 403.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
    /**
     * Formats to at most two fraction digits, then parses the text back; under DecimalFormat's
     * default half-even rounding 0.125 becomes "0.12".
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }
}
