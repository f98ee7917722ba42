/*
 * Shows and edits the single settings row of the local order database: onCreateView opens the
 * database, binds the form, fills it from the first t_setting row, and wires the save button to
 * write every field back. Text fields and spinner choices are stored as text, and the three check
 * boxes as YES or NO, so reading and saving must use the same strings. The database handle opened
 * in onCreateView is the one the save listener later writes through.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class f_setting extends Fragment {
    SQLiteDatabase posDB;

    EditText fserver_address;
    EditText ffolder_path;
    EditText fgrid_column_count;
    CheckBox fquick_mode;
    CheckBox fshow_code;
    CheckBox fbig_product_code;
    Spinner forder_category_mode;
    Spinner ffont_size;

    /**
     * These labels are both what the spinners show and what gets saved, so a stored value matches
     * a choice only if it is spelled exactly like one of them.
     */
    String[] category_modes = {"SWIPE", "GRID"};
    String[] font_sizes = {"SMALL", "NORMAL", "BIG"};

    /**
     * The context argument is not used; the fragment reaches its database through its activity
     * once attached.
     */
    public static Fragment newInstance(Context context) {
        f_setting f = new f_setting();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        View view = inflater.inflate(R.layout.f_setting, null);

        fserver_address = (EditText) view.findViewById(R.id.txt_server_address);
        ffolder_path = (EditText) view.findViewById(R.id.txt_folder_path);
        fgrid_column_count = (EditText) view.findViewById(R.id.txt_grid_column_count);
        fquick_mode = (CheckBox) view.findViewById(R.id.chk_quick_mode);
        fshow_code = (CheckBox) view.findViewById(R.id.chk_show_code);
        fbig_product_code = (CheckBox) view.findViewById(R.id.chk_big_product_code);
        forder_category_mode = (Spinner) view.findViewById(R.id.spinner_order_category_mode);
        ffont_size = (Spinner) view.findViewById(R.id.spinner_font_size);
        forder_category_mode.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.spinner_default, category_modes));
        ffont_size.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.spinner_default, font_sizes));

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first row is read; with no row the form keeps what the layout gives it.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            fserver_address.setText(cursor_setting.getString(cursor_setting.getColumnIndex("set_server_address")));
            ffolder_path.setText(cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path")));
            fgrid_column_count.setText(cursor_setting.getString(cursor_setting.getColumnIndex("set_grid_column_count")));
            // A box is ticked only when the column holds exactly YES; NO, null or any other text
            // leaves it clear.
            fquick_mode.setChecked("YES".equals(cursor_setting.getString(cursor_setting.getColumnIndex("set_quick_mode"))));
            fshow_code.setChecked("YES".equals(cursor_setting.getString(cursor_setting.getColumnIndex("set_order_product_show_code"))));
            fbig_product_code.setChecked("YES".equals(cursor_setting.getString(cursor_setting.getColumnIndex("set_use_big_product_code"))));
            form_checkout.SelectSpinnerItemByValue(forder_category_mode, cursor_setting.getString(cursor_setting.getColumnIndex("set_order_category_mode")));
            form_checkout.SelectSpinnerItemByValue(ffont_size, cursor_setting.getString(cursor_setting.getColumnIndex("set_order_product_font_size")));
        }
        cursor_setting.close();

        Button button_save = (Button) view.findViewById(R.id.btn_save_setting);
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update has no where clause, so it rewrites every row of t_setting, and with
                // no row nothing is written. Text fields are trimmed, the grid column count is
                // saved as the typed text without a number check, and each spinner always has a
                // selection since its adapter is never empty.
                posDB.execSQL("update t_setting set " +
                        " set_server_address = ?, " +
                        " set_folder_path = ?, " +
                        " set_quick_mode = ?, " +
                        " set_order_category_mode = ?, " +
                        " set_grid_column_count = ?, " +
                        " set_order_product_font_size = ?, " +
                        " set_order_product_show_code = ?, " +
                        " set_use_big_product_code = ? ;", new Object[] {
                        fserver_address.getText().toString().trim(),
                        ffolder_path.getText().toString().trim(),
                        fquick_mode.isChecked() ? "YES" : "NO",
                        forder_category_mode.getSelectedItem().toString(),
                        fgrid_column_count.getText().toString().trim(),
                        ffont_size.getSelectedItem().toString(),
                        fshow_code.isChecked() ? "YES" : "NO",
                        fbig_product_code.isChecked() ? "YES" : "NO" });
                Toast.makeText(getContext(), "Setting Saved", Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }
}
