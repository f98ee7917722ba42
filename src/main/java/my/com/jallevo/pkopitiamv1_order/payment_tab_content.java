/*
 * One tab of the checkout screen for a single payment mode: it shows that mode's name and current
 * amount, and saves each edit of the amount into t_cart_payment before asking the host activity to
 * refresh its totals. The host must implement call_refresh_payment, or the cast in save_payment
 * fails.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class payment_tab_content extends Fragment {

    SQLiteDatabase posDB;
    String payment_code = "";
    String payment_name = "";
    Context this_context;

    TextView labal_payment;
    EditText fpayment;

    interface call_refresh_payment{
        void refresh_payment();
    }

    public payment_tab_content(){ }

    /**
     * The code is also stored in the arguments, because when the system recreates the fragment it
     * uses the empty constructor and onCreateView reads the code back from there.
     */
    public payment_tab_content( Context context, String code )
    {
        payment_code = code ;
        this_context = context;
        Bundle args = new Bundle();
        args.putString("payment_code", code);
        setArguments(args);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_payment, null);
        if (getArguments() != null) payment_code = getArguments().getString("payment_code");

        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);

        // Falls back to Cash when t_payment_mode has no row for the code.
        payment_name = "Cash";
        Cursor cursor_mode = posDB.rawQuery("select * from t_payment_mode where pym_code = ? ", new String[] { payment_code });
        if (cursor_mode != null && cursor_mode.moveToFirst()) {
            payment_name = cursor_mode.getString(cursor_mode.getColumnIndex("pym_name"));
        }
        cursor_mode.close();

        labal_payment = (TextView) view.findViewById(R.id.labal_payment);
        labal_payment.setText(payment_name);
        fpayment = (EditText) view.findViewById(R.id.payment_tab_amount);

        Cursor cursor_payment = posDB.rawQuery("select * from t_cart_payment where ctp_code = ? ", new String[] { payment_code });
        if (cursor_payment != null && cursor_payment.moveToFirst()) {
            // The amount is filled in before the watcher is attached, so loading it does not save
            // it again.
            fpayment.setText(String.format("%.2f", cursor_payment.getDouble(cursor_payment.getColumnIndex("ctp_amount"))));
        }
        cursor_payment.close();

        fpayment.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                save_payment(s.toString());
            }
        });

        return view;
    }

    //one t_cart_payment row per payment code
    void save_payment(String amount_text) {
        // Runs on every change of the text, so typing 10 saves 1 and then 10. Deleting first lets
        // a new amount replace the old one; empty, unparseable, zero or negative input leaves no
        // row, so clearing the field removes the payment, while 8.45 stores 8.45.
        double amount = 0;
        try {
            amount = Double.valueOf(amount_text);
        } catch (NumberFormatException e) {
            amount = 0;
        }

        posDB.execSQL("delete from t_cart_payment where ctp_code = ? ", new Object[] { payment_code });
        if (amount > 0) {
            posDB.execSQL("insert into t_cart_payment ( ctp_code, ctp_name, ctp_amount ) values ( ?, ?, ? ) ",
                    new Object[] { payment_code, payment_name, amount });
        }

        ((call_refresh_payment) getActivity()).refresh_payment();
    }

    public void disable_payment() {
        fpayment.setEnabled(false);
    }
}
