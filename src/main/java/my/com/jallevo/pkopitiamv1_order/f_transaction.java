/*
 * Lists the invoices for one day, with today as the starting day, and shows the total of that
 * day's POSTED invoices above the list. onCreateView opens the databases, builds the yyyy-MM-dd
 * date string from today and calls display_transaction, which fills both the total and the list.
 * The date picker, the search submit and the search close all call display_transaction again,
 * using the shared report_selected_date and entered_search_word fields. Tapping a row opens
 * transaction_detail with that row's invoice number.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class f_transaction extends Fragment {



    TextView textview_total_amount_top ;
    TextView textview_selected_date ;

    CalendarView cal;

    Calendar selectedDate;

    ListView transactionList;

    SQLiteDatabase tranDB;
    SQLiteDatabase posDB;

    /**
     * These hold the currently chosen date. mon is zero-based as in Calendar, so it must be
     * incremented before it is shown as text.
     */
    private int yr, mon, dy, hr, min, sec ;

    // Transaction refreshable
    SwipeRefreshLayout TransactionSwipeRefreshLayout;



    /**
     * Kept in yyyy-MM-dd form because it is compared as text with ivh_date in the queries.
     */
    String report_selected_date ;
    /**
     * Stays null until a search is first submitted, which makes display_transaction use its
     * unfiltered query.
     */
    String entered_search_word ;

    public static Fragment newInstance(Context context) {
        f_transaction f = new f_transaction();
        return f;
    }

    //Override method of this class
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_transaction, null);

        //Declare sqlite db
        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_order_transaction_db", Context.MODE_PRIVATE, null);


        //get element id from xml layout file
        textview_total_amount_top = (TextView) view.findViewById(R.id.txt_total_amount);
        textview_selected_date = (TextView) view.findViewById(R.id.txt_selected_date);
        transactionList = (ListView) view.findViewById(R.id.transactionList);

        //Display data based on now date
        //get now date
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon =  c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);
        // Calendar.MONTH counts from 0, so month index 2 with day 5 becomes "03" and "05" after
        // mon+1 and zero padding.
        report_selected_date = yr + "-" + String.format ("%02d" , mon+1) + "-" + String.format ("%02d" , dy) ;


        //Activate function to run and display data on data selected
        display_transaction(report_selected_date , "" );
        //display define date on textview
        textview_selected_date.setText(report_selected_date);


        //Define when user click a transaction item should trigger this method
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //Activate fro get element by ID
                TextView txt = (TextView) view.findViewById(R.id.list_inv_no);
                // The invoice number is read back from the row's TextView, which SimpleAdapter
                // filled from ivh_doc_no.
                String ivh_doc_no_selected = txt.getText().toString();

                //declare variable for activity to activate function
                Intent act_open_entry = new Intent(view.getContext(), transaction_detail.class);
                //send data to activity to activate function
                act_open_entry.putExtra("ivh_doc_no",  ivh_doc_no_selected.toString()) ;
                //activate function on declared activity
                startActivity(act_open_entry);
            }
        };

        transactionList.setOnItemClickListener(itemClickListener);



        //Declare search action
        SearchView searchView = (SearchView) view.findViewById(R.id.transactionSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // This reloads the selected date with an empty word but does not reset
                // entered_search_word, so a later date change still applies the last submitted
                // word.
                display_transaction(report_selected_date , "");

                // Returning false lets the SearchView carry out its own close handling.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String search_word) {//User press enter

                entered_search_word = search_word;

                // The search is applied only on submit; onQueryTextChange does nothing, so typing
                // alone does not filter the list.
                display_transaction(report_selected_date , entered_search_word);

                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });


        TransactionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // This only stops the refresh indicator; the list is not reloaded here.
                TransactionSwipeRefreshLayout.setRefreshing(false);

            }
        });


        ImageButton btn_choose_date =  (ImageButton) view.findViewById(R.id.btn_choose_date);
        btn_choose_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on the date currently held in yr, mon and dy, so it shows the
                // last chosen day rather than always today.
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), dateListener, yr, mon, dy);
                dpd.show();

            }
        });


        return view;
    }

    // date selection listener
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // These fields are updated so that the next picker opening starts on the chosen date.
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            report_selected_date = yr + "-" +  String.format ("%02d" , mon+1) + "-" + String.format ("%02d" , dy) ;

            // This reloads both the total and the list for the new date, keeping the last
            // submitted search word, which may still be null.
            display_transaction(report_selected_date, entered_search_word);

        }
    };



    /**
     * This fills the total text and the list for one date string, with an optional search word
     * that is matched against invoice id or amount. Passing a null word lists every invoice on
     * that date.
     */
    public void display_transaction( String selected_date , String search_word ){


        //Activate sqlite query
        Cursor cursor = tranDB.rawQuery("Select  sum(ivh_total_amount_rounded) as total_rounded   from t_invoice_header " +
                " where ivh_status  = 'POSTED'  and ivh_date = ?; " , new String[] {selected_date});

        if (cursor != null  ) {
            if( cursor.moveToFirst()  ){

                //display selected data on display element
                textview_total_amount_top.setText( String.valueOf( String.format ( "%.2f" , cursor.getFloat(cursor.getColumnIndex("total_rounded")) ) ) );
                // The date label is updated only when the sum query returns a row.
                textview_selected_date.setText(selected_date);

            }
        }
        cursor.close();



        //display invoices of the selected date
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c ;

        // Any non-null word, even an empty one, uses the LIKE query; only null falls back to the
        // plain date query.
        if ( search_word != null ) {
            // The word is bound as a parameter and wrapped in % on both sides, so "12" matches ids
            // or amounts that contain "12" anywhere.
            c = tranDB.rawQuery("SELECT *  FROM t_invoice_header  where ivh_date= ?  " +
                    "  and (  ivh_id like '%' || ? || '%' or ivh_total_amount like '%' || ? || '%'  " +
                    "  )   ", new String[] {selected_date, search_word, search_word});
        }else {
            c = tranDB.rawQuery("SELECT * FROM t_invoice_header  where ivh_date= ?  ", new String[] {selected_date});
        }


        if (c != null  &&  c.getCount()>0) {

            c.moveToFirst();
            if (c != null) {
                // Loopthrough records
                do {

                    // A new map is needed for each row so that the list entries do not all share
                    // the last row's values.
                    map = new HashMap<String, String>();
                    map.put("invoice_no", c.getString(c.getColumnIndex("ivh_doc_no")));
                    map.put("customer_name", c.getString(c.getColumnIndex("ivh_customer_name")));
                    map.put("invoice_date", c.getString(c.getColumnIndex("created_date")));
                    map.put("status", c.getString(c.getColumnIndex("ivh_status")));
                    // The amount is shown with two decimals, so 5.5 appears as "5.50".
                    map.put("invoice_amount", String.valueOf( String.format ( "%.2f" , c.getFloat(c.getColumnIndex("ivh_total_amount")) ) ) );
                    mylist.add(map);

                } while (c.moveToNext());//read data one by one and continue loop till the end
            }
        }
        c.close();

        // The keys and view ids are paired by position, so for example "invoice_no" fills
        // list_inv_no, which the item click handler reads.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_transaction, new String[] {"invoice_no", "invoice_date", "invoice_amount", "customer_name", "status"}, new int[] {R.id.list_inv_no, R.id.list_inv_date, R.id.list_inv_amount, R.id.list_inv_cus_name, R.id.list_inv_status });
        transactionList.setAdapter(productListAdapter);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These are the handles opened in onCreateView; display_transaction must not run after
        // this point.
        posDB.close();
        tranDB.close();
    }

    /**
     * Formats to at most two decimals and parses back, so 7.456 gives "7.46" and then 7.46.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


}
