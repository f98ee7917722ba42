/*
 * Shows a dining-floor plan built from the local SQLite tables t_floor and t_table, lets the user
 * pick tables, and shows the pending orders for the picked tables in a bottom sheet. Each table
 * row becomes a floor_plan_object, which adds a DrawView plus label views to frameLayoutParent and
 * is kept in myfloor_plan_object under the table name. Tapping a table updates
 * selected_table_list, then display_info, which starts download_table_order_info; its JSON reply
 * goes to fill_cart_from_json, which fills cartList. The floor spinner, the selection switch, the
 * refresh button, the print button and returning from order_detail all re-read or re-render from
 * the same shared fields.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment's fields are shared by every listener and by the inner classes. The selection,
 * floor and multiple-selection flag survive re-renders because render_floor_plan only rebuilds the
 * views and the two maps.
 */
public class f_plan extends Fragment  {

    Spinner floor_spinner;
    /**
     * The empty string means no floor has been chosen yet. onCreateView replaces it with the first
     * floor in flr_sort_key order only while it is still empty.
     */
    String current_selected_floor = "";
    /**
     * Read from t_setting in onCreateView but not used anywhere in this class.
     */
    String server_address = "";

    FrameLayout frameLayoutParent;
    FrameLayout frameLayoutTopBar;
    FrameLayout frameLayoutObjectEditBar;


    /**
     * When true, taps toggle single tables in and out of the selection. When false, a tap replaces
     * the whole selection with one table or clears it.
     */
    boolean multiple_selection = false;
    String android_id;

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    ImageView imageView_main;
    TextView spinner_textview;
    download_table_status myDownload_Table_Status;

    // Map
    Map<String, String> table_map = new HashMap<String, String>();
    /**
     * Keyed by table name, which is also each object's object_id, so the click handler can look an
     * object up by object_id. If two rows share a name, the later row replaces the earlier one
     * here, but the earlier row's views stay on the layout.
     */
    Map<String, floor_plan_object> myfloor_plan_object = new HashMap<String, floor_plan_object>();
    /**
     * Holds table names in tap order. display_info and the print button join them with commas in
     * this order.
     */
    List<String> selected_table_list = new ArrayList<String>();

    BottomSheetBehavior mBottomSheetBehavior1;
    BottomSheetListView cartList;

    TextView textView_table_display;
    TextView textView_total_amount;

    RelativeLayout RelativeLayout_bottom_sheet;

    public f_plan() {
        // Required empty public constructor
    }

    /**
     * The context argument is ignored. All setup happens in onCreateView.
     */
    public static Fragment newInstance(Context context) {
        f_plan f = new f_plan();
        return f;
    }

    /**
     * Opens both databases, then wires the cart list, the selection switch, the floor spinner and
     * the two buttons. It starts one table-status download before returning. The floor plan is not
     * drawn here: the first render comes from the spinner's selection callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db",Context.MODE_PRIVATE,null);
        // tranDB is closed in onDestroyView, so each new view opens it again here.
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_order_transaction_db",Context.MODE_PRIVATE,null);
        View view =  inflater.inflate(R.layout.f_plan, null);

        // BottomSheet
        RelativeLayout_bottom_sheet = (RelativeLayout) view.findViewById(R.id.bottom_sheet);
        mBottomSheetBehavior1 = BottomSheetBehavior.from(RelativeLayout_bottom_sheet);

        // The device id is read once here. send_request_print_pro_forma reads it again for its own
        // request.
        android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Only the first t_setting row is used. If the table is empty, server_address stays "".
        Cursor c = posDB.rawQuery("select * from t_setting ", null);
        if (c != null) {
            if (c.moveToFirst()) {
                this.server_address = c.getString(c.getColumnIndex("set_server_address"));
            }
            c.close();
        }


        textView_table_display = (TextView) view.findViewById(R.id.textView_table_display);
        textView_total_amount = (TextView) view.findViewById(R.id.textView_total_amount);
        FloatingActionButton fab_print_order=(FloatingActionButton) view.findViewById(R.id.fab_print_proforma_invoice);


        multiple_selection = false;


        // Each cart row carries its order's id, table, amount and time in views bound by
        // MySimpleCursorAdapter_Order_Item. The click reads them back from the tapped row, so the
        // row layout must keep those ids.
        cartList = (BottomSheetListView) view.findViewById(R.id.cartList);
        AdapterView.OnItemClickListener clickListener;
        clickListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                TextView txt = (TextView) view.findViewById(R.id.list_order_id);
                String order_id = txt.getText().toString();

                TextView txt2 = (TextView) view.findViewById(R.id.list_order_table);
                String order_table = txt2.getText().toString();

                TextView txt3 = (TextView) view.findViewById(R.id.list_order_amount);
                String order_amount = txt3.getText().toString();

                TextView txt4 = (TextView) view.findViewById(R.id.list_order_datetime);
                String order_datetime = txt4.getText().toString();

                Intent act_open_entry = new Intent(getContext(), order_detail.class);
                act_open_entry.putExtra("order_no", order_id.toString());
                act_open_entry.putExtra("table_no", order_table.toString());
                act_open_entry.putExtra("order_amount", order_amount.toString());
                act_open_entry.putExtra("order_datetime", order_datetime.toString());
                // Request code 1 is the one onActivityResult checks before it refreshes table
                // status.
                startActivityForResult(act_open_entry, 1);


            }
        };
        cartList.setOnItemClickListener(clickListener);

        // The list field survives view recreation, so it is emptied here to match the freshly
        // built, unselected floor plan.
        selected_table_list.clear();



        frameLayoutParent = (FrameLayout) view.findViewById(R.id.frameLayoutParent);
        frameLayoutTopBar = (FrameLayout) view.findViewById(R.id.frameLayoutTopBar);
        frameLayoutObjectEditBar = (FrameLayout) view.findViewById(R.id.frameLayoutObjectEditBar);


        frameLayoutObjectEditBar.setVisibility(FrameLayout.VISIBLE);

        imageView_main = (ImageView) view.findViewById(R.id.imageView);


        Switch switch_multiple_selection = (Switch) view.findViewById(R.id.switch_selection);
        // Changing mode drops the whole selection. It re-renders the current floor so no table
        // stays highlighted, and calls display_info, which collapses the bottom sheet because the
        // list is now empty.
        switch_multiple_selection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    multiple_selection=true;
                }
                else
                {
                    multiple_selection=false;
                }

                selected_table_list.clear();
                render_floor_plan(current_selected_floor);
                display_info();

            }
        });





        floor_spinner = (Spinner)  view.findViewById(R.id.floor_spinner);
        ArrayList<String> floor_list = new ArrayList<String>();

        // flr_sort_key decides both the spinner order and which floor becomes the default. If
        // there are no floors, the list and the spinner stay empty and no plan is drawn.
        String query_floor = "SELECT * FROM t_floor  order by flr_sort_key ;";
        Cursor c_floor = posDB.rawQuery(query_floor, null );

        if(c_floor != null && c_floor .getCount() > 0) {
            if (c_floor != null) {
                c_floor.moveToFirst();

                do {
                    String floor_name = c_floor.getString(c_floor.getColumnIndex("flr_name"));
                    floor_list.add(floor_name);


                    // Only the first floor read can be taken as the default, and only if no floor
                    // was remembered from an earlier view.
                    if(current_selected_floor.equals(""))
                    {
                        current_selected_floor = floor_name;
                    }


                } while (c_floor.moveToNext());
            }
        }
        c_floor.close();

        // The item layout must contain R.id.spinner_option_text, because onItemSelected reads the
        // floor name from that view.
        ArrayAdapter floor_list_Adapter = new ArrayAdapter(getActivity(),R.layout.simple_spinner_item_white_my, floor_list);
        floor_list_Adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        floor_spinner.setAdapter(floor_list_Adapter);


        // The floor name comes from the selected row's text view rather than from the adapter. The
        // status download starts before the floor is re-rendered from posDB.
        floor_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                spinner_textview=(TextView) selectedItemView.findViewById(R.id.spinner_option_text);
                String selected_floor=spinner_textview.getText().toString();

                current_selected_floor = selected_floor;
                get_table_status();
                render_floor_plan(current_selected_floor);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Status download for the first view. The floor itself renders later, when the spinner
        // reports its first selection.
        get_table_status();


        FloatingActionButton myFab = (FloatingActionButton) view.findViewById(R.id.fab_refresh_table);
        myFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                get_table_status();

            }
        });


        //Proforma
        final FloatingActionButton fab_print_proforma=(FloatingActionButton) view.findViewById(R.id.fab_print_proforma_invoice);

        // The tables go to send_request_print_pro_forma as one comma-joined string. For example, a
        // selection of T1 then T3 sends "T1,T3".
        fab_print_proforma.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (selected_table_list.size() > 0) {

                    String table_name_display = "";

                    for (String this_table_name : selected_table_list) {

                        if (table_name_display.equals("")) {
                            table_name_display = this_table_name;
                        } else {
                            table_name_display = table_name_display + "," + this_table_name;

                        }

                    }

                    send_request_print_pro_forma(table_name_display);
                }
                else
                {
                    Toast.makeText(getContext(), "No table(s) selected", Toast.LENGTH_SHORT).show();
                }



            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tranDB.close();
    }

    /**
     * An order_detail result refreshes table status only for request code 1, RESULT_OK and a
     * "result" extra equal to "SAVED". Any other outcome leaves the plan as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                String this_result=data.getStringExtra("result");
                if(this_result.equals("SAVED")) {

                    get_table_status();

                }
            }
        }
    }

    /**
     * Builds one JSON message and hands it to send_print_pro_forma_data. The message has two
     * one-element arrays: data_info holds device_id and action "PRINT_PRO_FORMA", and print_info
     * holds table_list. For example, a selection of T1 and T3 gives print_info
     * [{"table_list":"T1,T3"}].
     */
    public void send_request_print_pro_forma(String table_list) {

        // This local device id hides the field of the same name.
        String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        JSONObject json_data, json_send_object, json_print_object;
        String msgSend = "";


        try {
            json_data = new JSONObject();

            //JSON FOR SEND


            json_send_object = new JSONObject();
            json_send_object.put("device_id", String.valueOf(android_id));
            json_send_object.put("action", String.valueOf("PRINT_PRO_FORMA"));
            JSONArray jsonArray_send_rows = new JSONArray();
            jsonArray_send_rows.put(json_send_object);
            json_data.put("data_info", jsonArray_send_rows);


            json_print_object = new JSONObject();
            json_print_object.put("table_list", table_list);
            JSONArray jsonArray_print_rows = new JSONArray();
            jsonArray_print_rows.put(json_print_object);
            json_data.put("print_info", jsonArray_print_rows);



            // If building the JSON throws, msgSend stays "" and that empty string is still sent
            // below.
            msgSend = json_data.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // new AsyncTask

        send_print_pro_forma_data senddata = new send_print_pro_forma_data(getContext(), msgSend, new send_print_pro_forma_data.AsynResponse() {

            // The toast reports only the boolean result from the task.
            @Override
            public void processFinish(Boolean output) {

                if(output)
                {
                    Toast.makeText(getContext(), "Request Sent", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(getContext(), "Fail to Print Pro Forma", Toast.LENGTH_SHORT).show();
                }


            }


        });
        senddata.execute();

    }




    /**
     * Makes a new download_table_status for every call, passing this fragment along with the
     * context.
     */
    public void get_table_status() {
        myDownload_Table_Status = new download_table_status(getContext(),this);
        myDownload_Table_Status.execute();

    }





    /**
     * Rebuilds the plan from scratch for one floor. It clears the parent layout, forgets the old
     * objects and maps, then creates one floor_plan_object per t_table row whose tbl_floor matches
     * the name. An unknown or empty floor name gives an empty plan.
     */
    public void render_floor_plan(String selected_floor) {

        // Removing every child also clears each object's customer label and badge, which
        // floor_plan_object.remove does not remove.
        frameLayoutParent.removeAllViews();
        imageView_main.invalidate();


        table_map =null;
        table_map = new HashMap<String, String>();

        // The empty-name entry is put back after every reset, so the map is never empty.
        table_map.put("","0");


        // Destroy old object
        for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {

            System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());

            floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());

            this_myfloor_object.remove();


        }

        myfloor_plan_object = null;
        myfloor_plan_object = new HashMap<String, floor_plan_object>();



        String query_table = "SELECT * FROM t_table  where tbl_floor = ?    ;";

        Cursor c_table = posDB.rawQuery(query_table, new String[] {String.valueOf(selected_floor)});

        if(c_table != null && c_table .getCount() > 0) {
            if (c_table != null) {

                c_table.moveToFirst();
                do {

                    String table_id = c_table.getString(c_table.getColumnIndex("tbl_id"));
                    String table_name = c_table.getString(c_table.getColumnIndex("tbl_name"));
                    String table_customer_name = "";
                    String table_shape = c_table.getString(c_table.getColumnIndex("tbl_shape"));
                    int position_x = c_table.getInt(c_table.getColumnIndex("tbl_position_x"));
                    int position_y = c_table.getInt(c_table.getColumnIndex("tbl_position_y"));
                    int table_width = c_table.getInt(c_table.getColumnIndex("tbl_width"));
                    int table_height = c_table.getInt(c_table.getColumnIndex("tbl_height"));
                    int this_badge_count = c_table.getInt(c_table.getColumnIndex("tbl_badge_count"));

                    String this_size = "";

                    // Only widths 150, 125 and 100 map to a size. Any other width leaves the size
                    // "", so the DrawView keeps zero width and height and draws nothing.
                    if(table_width == 150)
                    {
                        this_size = "LARGE";
                    }

                    if(table_width == 125)
                    {
                        this_size = "MEDIUM";
                    }

                    if(table_width == 100)
                    {
                        this_size = "SMALL";
                    }





                    table_map.put(table_name,table_id );

                    floor_plan_object this_myfloor_plan_object=new floor_plan_object();
                    // The table name is passed as both id and name, which keeps object_id equal to
                    // the key used in myfloor_plan_object.
                    this_myfloor_plan_object.setup(table_width,table_height,position_x,position_y,table_name,table_name,table_shape,this_size,this_badge_count,table_customer_name);

                    // Calls DrawView.changeSize with the size just passed to setup, so the drawn
                    // size stays the same.
                    this_myfloor_plan_object.changeSize(this_size);

                    // Any table with a positive tbl_badge_count is drawn with the green gradient.
                    // All others get the default gradient.
                    if(this_badge_count > 0)
                    {
                        this_myfloor_plan_object.changeColor("GREEN");
                    }
                    else
                    {
                        this_myfloor_plan_object.changeColor("DEFAULT");
                    }

                    myfloor_plan_object.put(table_name,this_myfloor_plan_object);






                } while (c_table.moveToNext());

            }
        }
        c_table.close();

        imageView_main.invalidate();

    }


    /**
     * Drops every entry equal to the name, not only the first. The field then points at a new
     * list, so any code holding the old list sees it emptied by the clear.
     */
    public void remove_array_item(String remove_item)
    {


        List<String> new_array_list = new ArrayList<String>();

        for (String this_table_name : selected_table_list) {

            if(this_table_name.equals(remove_item))
            {
                // skip
            }
            else
            {
                new_array_list.add(this_table_name);
            }

        }

        selected_table_list.clear();
        selected_table_list = new_array_list;


    }



    /**
     * With a selection, it shows the comma-joined names and a zero total, then starts the cart
     * download, which fills in the real total later. With no selection, it only collapses the
     * bottom sheet and leaves the last cart contents in place.
     */
    public void display_info()
    {


        if(selected_table_list.size() > 0) {

            String table_name_display = "";

            for (String this_table_name : selected_table_list) {

                if (table_name_display.equals("")) {
                    table_name_display = this_table_name;
                } else {
                    table_name_display = table_name_display + "," + this_table_name;

                }

            }

            textView_table_display.setText(table_name_display);
            textView_table_display.setText(table_name_display);



            double order_amount = 0.00;
            // roundTwoDecimals(0.00) is 0.0, so this always shows 0.00 until fill_cart_from_json
            // replaces it.
            textView_total_amount.setText(String.format("%.2f",roundTwoDecimals(order_amount)));


            display_cart(table_name_display);


        }
        else
        {
            mBottomSheetBehavior1.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

    }

    /**
     * The download runs asynchronously. The list is filled only when processFinish hands the JSON
     * string to fill_cart_from_json.
     */
    public void display_cart(String table_name_display) {


        download_table_order_info myDownload_Table_Order_Info = new download_table_order_info(getContext(), table_name_display, new download_table_order_info.AsynResponse() {

            @Override
            public void processFinish(String output) {

                fill_cart_from_json(output);

            }


        });

        myDownload_Table_Order_Info.execute();


    }


    // fill cart
    public void fill_cart_from_json(String json_string) {

        // Parses a reply with an order_header array and an order_item array into rows for
        // cartList. The total resets to 0.00 first, so it only shows a value from the current
        // reply. Both arrays are required; if either key is missing, getJSONArray throws, the
        // catch shows a toast, and an empty list is shown.
        textView_total_amount.setText("0.00");



        // Each map is one list row, keyed by the names in the adapter's from array.
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        // Holds the order id of the previous item. The first item never matches it, so the first
        // item always shows an order header.
        String temp_order_id = "";
        HashMap<String, String> map;

        try {

            JSONObject jObject = new JSONObject(json_string);
            JSONArray jArray_order_header = jObject.getJSONArray("order_header");
            JSONArray jArray_order_info = jObject.getJSONArray("order_item");



            // header
            if(jArray_order_header != null)
            {
                // Every header sets the total, so when the reply has several headers the last one
                // wins.
                for (int i = 0; i < jArray_order_header.length(); i++) {

                    JSONObject oneObject = jArray_order_header.getJSONObject(i);

                    Log.d("PDownloader","[Order Header] Total: " + oneObject.getString("total") + "");


                    // total must parse as a number. For example, "12.5" is shown as 12.50.
                    textView_total_amount.setText(String.format("%.2f",Float.valueOf(oneObject.getString("total"))));


                }
            }




            // order
            if(jArray_order_info != null) {

                // Items must arrive grouped by oid. Only a change of oid from the item before
                // shows a new header, so orders A, B, A would show A's header twice.
                for (int i = 0; i < jArray_order_info.length(); i++) {

                    JSONObject oneObject = jArray_order_info.getJSONObject(i);

                    Log.d("PDownloader","[Order] Code: " + oneObject.getString("cod") + "Qty: " + oneObject.getString("qty") + "");

                    String i_order_id = oneObject.getString("oid");
                    String i_order_table = oneObject.getString("otb");
                    String i_order_amt = oneObject.getString("oam");

                    String i_id = oneObject.getString("iid");
                    String i_name = oneObject.getString("nam");
                    String i_code = oneObject.getString("cod");
                    String i_barcode = oneObject.getString("bcd");
                    String i_quantity = oneObject.getString("qty");
                    String i_uom = oneObject.getString("uom");
                    String i_amount = oneObject.getString("amt");
                    String i_datetime = oneObject.getString("dat");
                    String i_unit_price = oneObject.getString("pri");
                    String i_service_charge = oneObject.getString("ser");

                    String this_addon_name = oneObject.getString("add");
                    String this_instruction_name = oneObject.getString("int");
                    String printer_list = oneObject.getString("prn");

                    map = new HashMap<String, String>();

                    String order_remark;

                    // the order header is only shown on the first item of each order
                    if (temp_order_id.equals(i_order_id))
                    {
                        map.put("order_no_display", "");
                        order_remark = "";
                    }
                    else
                    {
                        map.put("order_no_display", i_order_id.toString());
                        // Header rows get the fixed text "Device: , User: ". Follow-on rows get an
                        // empty remark.
                        order_remark = "Device: ";
                        order_remark = order_remark + ", User: ";
                    }

                    map.put("order_id", i_order_id.toString());
                    map.put("order_table", i_order_table.toString());
                    map.put("order_amount", i_order_amt.toString());
                    map.put("id", i_id.toString());
                    map.put("code", i_code.toString());
                    map.put("name", i_name.toString());
                    map.put("barcode", i_barcode.toString());
                    // Quantity and unit are joined with a space. For example, qty "2" and uom
                    // "PCS" become "2 PCS".
                    map.put("quantity", i_quantity.toString() + " " + i_uom.toString());
                    // amt, pri and ser must be numeric strings, because Float.valueOf throws
                    // NumberFormatException, which this catch does not handle.
                    map.put("amount", String.format("%.2f",Float.valueOf(i_amount)));
                    map.put("unit_price", String.format("%.2f",Float.valueOf(i_unit_price)));
                    map.put("service_charge", String.format("%.2f",Float.valueOf(i_service_charge)));




                    // Add-on, instruction and printer text are joined with no separator.
                    map.put("other", this_addon_name + this_instruction_name + printer_list);
                    map.put("order_remark", order_remark);
                    map.put("order_datetime", i_datetime.toString());

                    mylist.add(map);

                    temp_order_id = i_order_id;

                }
            }





        } catch (JSONException e) {
            // A parse error partway through keeps the rows built so far. The adapter below still
            // shows them and still expands the sheet.
            e.printStackTrace();
            Toast.makeText(getContext(), "Fail getting Order Info", Toast.LENGTH_SHORT).show();
        }

        // from and to are matched by position, so each key must line up with the view id at the
        // same index.
        MySimpleCursorAdapter_Order_Item productListAdapter =  new MySimpleCursorAdapter_Order_Item(getActivity(),mylist, R.layout.row_order_item,
                        new String[] {"order_id","order_no_display","order_datetime","order_table","order_amount","order_remark","id","code","name","amount","quantity","other","unit_price","service_charge"},
                        new int[] {R.id.list_order_id,R.id.list_order_no_display,R.id.list_order_datetime,R.id.list_order_table,R.id.list_order_amount,R.id.list_order_remark,R.id.list_pdt_id,R.id.list_pdt_code,R.id.list_pdt_name,R.id.list_pdt_amount,R.id.list_pdt_quantity,R.id.list_pdt_remark,R.id.list_pdt_unit_price,R.id.list_pdt_service_charge});


        cartList.setAdapter(productListAdapter);

        // The sheet expands on every fill, even when the list is empty.
        mBottomSheetBehavior1.setState(BottomSheetBehavior.STATE_EXPANDED);

    }





    // render ListView
    public class MySimpleCursorAdapter_Order_Item extends SimpleAdapter {

        /**
         * Adds one rule to SimpleAdapter's binding: the per-order header block is shown only on
         * rows that start an order.
         */
        public MySimpleCursorAdapter_Order_Item(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            TextView textview_order_display = (TextView) view.findViewById(R.id.list_order_no_display);
            GridLayout grid_layout_header = (GridLayout) view.findViewById(R.id.list_header);


            // Reads the value SimpleAdapter has just bound, so this must run after super.getView.
            // An empty order_no_display, set on follow-on items of the same order, hides the
            // header.
            String display_text=textview_order_display.getText().toString();

            if(display_text.equals(""))
            {
                grid_layout_header.setVisibility(GridLayout.GONE);
            }
            else
            {
                grid_layout_header.setVisibility(GridLayout.VISIBLE);
            }




            return view;
        }

    }





    /**
     * Re-renders the remembered floor without starting a status download.
     */
    public void refresh_table_layout()
    {
        render_floor_plan(current_selected_floor);
    }








    /**
     * One table on the plan. It owns a DrawView for the shape, a name label, a customer label and
     * an optional count badge, all added straight to frameLayoutParent with margins for position.
     * Its selection flag mirrors the DrawView's highlight.
     */
    public class floor_plan_object  {

        int object_x;
        int object_y;
        int object_width;
        int object_height;
        String object_id;
        String object_name;
        String object_customer_name;
        String object_shape;
        String object_size;

        /**
         * textView and imageView are the only views remove() takes off the layout.
         */
        TextView textView;
        TextView textView_cus;
        DrawView imageView;

        TextView textView_counter;
        /**
         * Kept in step with the DrawView by set_selection. Nothing here reads it except
         * get_selection.
         */
        boolean is_selected=false;


        public void floor_plan_object(Context context){

        }

        // Creates the views of this object and places them on the floor plan
        public void setup( int width,  int height,  int x,  int y,  String this_item_id, String this_item_name, String this_shape, String this_size, int badge_count, String customer_name){

            // x and y become left and top margins in frameLayoutParent rather than drawing
            // offsets.
            object_x = x;
            object_y = y;
            object_width = width;
            object_height = height;

            // The stored box is always 150 by 150 whatever the row's size. The DrawView centres a
            // smaller shape inside it using object_adjust.
            object_width = 150;
            object_height = 150;

            object_id = this_item_id;
            object_name = this_item_name;
            object_customer_name = customer_name;
            object_shape = this_shape;
            object_size = this_size;

            is_selected = false;

            // getContext and getActivity here are the enclosing fragment's, so objects must be
            // built while the fragment is attached.
            imageView = new DrawView(getContext());

            //Setup the ImageView
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.requestLayout();
            imageView.setClickable(true);

            // Drawing coordinates start at 0,0 inside the view, because the layout margins already
            // place the view.
            imageView.setup_draw(object_width,object_height,0,0,object_name,object_shape,object_size);

            //Add the ImageView to the root FrameLayout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

            // Set the objects layout parameters and layout the object inside the parent view
            params.leftMargin = object_x;
            params.topMargin = object_y;

            // These overwrite the width and height given to the constructor, so the shape view is
            // always 150 by 150.
            params.width = object_width;
            params.height = object_height;

            // Views are added in order: shape, name, customer label, badge. Later views draw on
            // top, so the badge sits above the table.
            frameLayoutParent.addView(imageView, params);


            // Updates selected_table_list and each object's highlight, then calls display_info to
            // refresh the sheet.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Multiple mode toggles only this table and leaves the others alone.
                    if (multiple_selection) {

                        // Remove
                        if (selected_table_list.contains(object_name)) {
                            remove_array_item(object_name);

                            // The lookup works because the map key and object_id are both the
                            // table name.
                            floor_plan_object this_myfloor_object = myfloor_plan_object.get(object_id);

                            Boolean selected = false;
                            this_myfloor_object.set_selection(selected);

                        }
                        // Add
                        else {
                            selected_table_list.add(object_name);

                            floor_plan_object this_myfloor_object = myfloor_plan_object.get(object_id);

                            Boolean selected = true;
                            this_myfloor_object.set_selection(selected);
                        }

                    } else {


                        // Tapping the already-selected table in single mode clears the whole
                        // selection and every highlight.
                        if (selected_table_list.contains(object_name)) {


                            selected_table_list.clear();

                            //DE-SELECT ALL
                            for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {
                                floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());

                                Boolean selected = false;
                                this_myfloor_object.set_selection(selected);

                            }

                        }
                        // Add
                        else {

                            // Every object is un-highlighted before this one is selected, so at
                            // most one table stays highlighted in single mode.
                            selected_table_list.clear();

                            //DE-SELECT ALL
                            for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {
                                floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());

                                Boolean selected = false;
                                this_myfloor_object.set_selection(selected);

                            }


                            selected_table_list.add(object_name);

                            floor_plan_object this_myfloor_object = myfloor_plan_object.get(object_id);

                            Boolean selected = true;
                            this_myfloor_object.set_selection(selected);


                        }

                    }

                    // Refreshes the label and cart for the new selection. An empty selection
                    // collapses the sheet.
                    display_info();

                }
            });


            // The label uses the same params as the shape, so the name is centred over the 150 by
            // 150 box.
            textView = new TextView(getContext());
            textView.setText(object_name);
            textView.setGravity(Gravity.CENTER);
            textView.setWidth(width);
            textView.setHeight(height);

            // Reusing params means the label shares the shape's margins and size.
            frameLayoutParent.addView(textView,  params);


            // Customer Name
            textView_cus = new TextView(getContext());
            textView_cus.setText(object_customer_name);
            textView_cus.setGravity(Gravity.CENTER);
            textView_cus.setWidth(width);
            textView_cus.setHeight(height);

            FrameLayout.LayoutParams  params_customer = new FrameLayout.LayoutParams(width, height);
            params_customer.leftMargin = object_x ;
            // The customer label sits 20 pixels below the name. render_floor_plan always passes an
            // empty customer name.
            params_customer.topMargin = object_y + 20;

            params_customer.width = object_width;
            params_customer.height = object_height;

            textView_cus.setTextSize(6);
            textView_cus.setTextColor(Color.BLACK);

            frameLayoutParent.addView(textView_cus, params_customer);



            //=== badge_count
            if(badge_count > 0) {

                // Counts above 99 are shown as 99 so the number fits the 36-pixel badge.
                if(badge_count > 99)
                {
                    badge_count = 99;
                }

                textView_counter = new TextView(getContext());

                textView_counter.setText(String.valueOf(badge_count));
                textView_counter.setGravity(Gravity.CENTER);

                textView_counter.setWidth(36);
                textView_counter.setHeight(36);
                textView_counter.setTextSize(10);
                textView_counter.setTextColor(Color.WHITE);

                // The background comes from R.drawable.badge_count.
                textView_counter.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.badge_count));

                // setElevation exists only from Lollipop on, so older devices get a flat badge.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textView_counter.setElevation(6);
                }

                FrameLayout.LayoutParams params_badge = new FrameLayout.LayoutParams(width, height);


                // Only the exact string "ROUND" takes the circular placement. Other shapes use the
                // corner placement below.
                if(object_shape.equals("ROUND"))
                {
                    // place the badge on the circle edge at 45 degrees
                    int sq = width - 75;
                    // The drawn circle's radius equals width minus 75 (25, 50 or 75 for widths
                    // 100, 125 and 150), and 75 is the centre of the 150 box. For width 150: sd =
                    // (int)(75/1.414) = 53, so the badge's 36-pixel square is centred at x+75+53,
                    // y+75-53. That gives margins x+110 and y+4.
                    double d = sq / Math.sqrt(2);
                    int sd = (int)d;

                    params_badge.leftMargin =  object_x + 75 - 18 + sd;
                    params_badge.topMargin =  object_y + 75 - 18 - sd;
                    params_badge.width = 36;
                    params_badge.height = 36;


                }
                else {

                    params_badge.leftMargin =  object_x + (width - 20);
                    // For a 150 by 150 table the badge sits at x+130, y-20, overlapping the
                    // top-right corner. The "/1" has no effect.
                    params_badge.topMargin =  object_y - 20 + (150 - height)/1;
                    params_badge.width = 36;
                    params_badge.height = 36;

                }






                // The badge exists only when the count is positive.
                frameLayoutParent.addView(textView_counter, params_badge);
            }



        }



        /**
         * Boxed Boolean is unboxed when passed to the DrawView, so a null argument would throw.
         */
        public void set_selection(Boolean this_selection_status)
        {
            is_selected = this_selection_status;
            imageView.set_selection_circle(is_selected);
        }

        public boolean get_selection()
        {
            return is_selected;
        }

        /**
         * Changes only the object's stored name and label. The key in myfloor_plan_object and the
         * entries in selected_table_list keep the old name.
         */
        public void changeName(String this_name){
            object_name = this_name;
            textView.setText(this_name);

        }

        public void changeIcon(Drawable icon_drawable){

        }

        /**
         * Any shape other than "SQUARE" draws as round. The badge position, set in setup, does not
         * move.
         */
        public void changeShape(String this_shape){
            Log.d("FloorObject","Change Shape:" + this_shape);
            object_shape = this_shape;


            imageView.changeShape(object_shape);

            imageView.invalidate();

        }

        /**
         * Changes only the drawn shape size inside the fixed 150 by 150 view.
         */
        public void changeSize(String this_size){
            object_size = this_size;


            imageView.changeSize(object_size);

            imageView.invalidate();

        }

        /**
         * The gradient changes through DrawView.changeDrawColor. Each of the four known codes sets
         * both labels to white; an unknown code leaves the label colours and the gradient as they
         * were.
         */
        public void changeColor(String color_code){


            imageView.changeDrawColor(color_code);


            int yellow = Color.parseColor("#F5AB35");
            int green = Color.parseColor("#26A65B");
            int red = Color.parseColor("#CF000F");
            int white = Color.WHITE;
            int black = Color.parseColor("#222222");


            if(color_code.equals("DEFAULT")) {
                textView.setTextColor(white);
                textView_cus.setTextColor(white);

            }

            if(color_code.equals("GREEN")) {
                textView.setTextColor(white);
                textView_cus.setTextColor(white);
            }

            if(color_code.equals("RED")) {
                textView.setTextColor(white);
                textView_cus.setTextColor(white);
            }

            if(color_code.equals("YELLOW")) {
                textView.setTextColor(white);
                textView_cus.setTextColor(white);
            }


        }




        /**
         * Takes only the shape and the name label off the layout. render_floor_plan calls
         * removeAllViews first, so all four kinds of view are cleared there.
         */
        public void remove(){

            frameLayoutParent.removeView(imageView);
            frameLayoutParent.removeView(textView);
        }


    }




    /**
     * Draws one table shape with a vertical gradient, plus a 6-pixel border in the selection
     * colour when selected. Shape, size, colour and selection are all set from outside, and each
     * setter calls invalidate to trigger onDraw.
     */
    class DrawView extends android.support.v7.widget.AppCompatImageView
    {

        /**
         * Reused for every fill. Each draw installs a new LinearGradient shader before painting.
         */
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectF rect;

        int object_x;
        int object_y;

        /**
         * The inset from the view's corner that centres the shape in the 150 by 150 box: 50 for
         * SMALL, 25 for MEDIUM and 0 for LARGE.
         */
        int object_adjust_x;
        int object_adjust_y;

        int object_width;
        int object_height;
        String object_name;
        String object_shape;
        String object_size;

        /**
         * Only valid inside onDraw. Nothing outside onDraw should draw with it.
         */
        Canvas this_canvas;
        boolean is_selected = false;

        /**
         * The gradient's start and end colours. They start as the default pair and are changed by
         * changeDrawColor.
         */
        int object_color1 = 0;
        int object_color2 = 0;



        int color_yellow1 = Color.parseColor("#F5AB35");
        int color_yellow2 = Color.parseColor("#F39C12");

        int color_green1 = Color.parseColor("#2ECC71");
        int color_green2 = Color.parseColor("#16A085");

        int color_red1 = Color.parseColor("#F22613");
        int color_red2 = Color.parseColor("#CF000F");

        int color_white1 = Color.parseColor("#232526");
        int color_white2 = Color.parseColor("#414345");

        int color_black = Color.parseColor("#000000");
        int color_shadow = Color.parseColor("#cc000000");



        /**
         * Both ends are the same colour, so the selection border is a flat colour.
         */
        int object_color_selected1 = Color.parseColor("#F22613");
        int object_color_selected2 = Color.parseColor("#F22613");


        public DrawView(Context context) {
            super(context);
        }

        DrawView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        DrawView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Maps the size name to the shape's box and offset. Any other size, including "", leaves
         * width, height and adjust unchanged, which is 0 for a new view.
         */
        public void setup_draw(int width,  int height,  int x,  int y,  String this_item_name, String this_shape, String this_size) {

            object_name = this_item_name;
            object_shape = this_shape;
            object_size = this_size;

            // Always 0 here, because floor_plan_object positions the view with layout margins.
            object_x = x;
            object_y = y;

            if(this_size.equals("SMALL"))
            {
                object_width = 100;
                object_height = 100 ;
                object_adjust_x = 50;
                object_adjust_y = 50;
            }

            if(this_size.equals("MEDIUM"))
            {
                object_width = 125;
                object_height = 125 ;
                object_adjust_x = 25;
                object_adjust_y = 25;
            }

            if(this_size.equals("LARGE"))
            {
                object_width = 150;
                object_height = 150 ;
                object_adjust_x = 0;
                object_adjust_y = 0;
            }

            // Every new view starts with the default colour pair until changeDrawColor runs.
            object_color1 = color_white1;
            object_color2 = color_white2;

        }

        /**
         * The rectangle runs from the adjust offset to the size. For SMALL that is 50 to 100, for
         * MEDIUM 25 to 125 and for LARGE 0 to 150, so each shape is centred on 75,75 in the 150 by
         * 150 view.
         */
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            this_canvas = canvas;



            int x1 = object_x + object_adjust_x;
            int y1 = object_y + object_adjust_y;


            paint.setStyle(Paint.Style.FILL);
            // The gradient runs top to bottom over object_height and mirrors past it.
            paint.setShader(new LinearGradient(0, 0, 0, object_height,
                    object_color_selected1, object_color_selected2, Shader.TileMode.MIRROR));

            // When selected, the shape is first filled in the selection colour, then a
            // 6-pixel-smaller copy in the normal colours is drawn on top, leaving a 6-pixel ring.
            if (is_selected) {

                if (object_shape.equals("SQUARE")) {

                    rect = new RectF(x1, y1, (object_x + object_width), (object_y + object_height));
                    this_canvas.drawRoundRect(rect, 3, 3, paint);

                } else {

                    rect = new RectF(x1, y1, (object_x + object_width), (object_y + object_height));
                    // The corner radii are larger than the rectangle itself, so the rounded
                    // rectangle renders as a circle or oval.
                    this_canvas.drawRoundRect(rect, (object_height * 2), (object_width * 2), paint);

                }



                // inner fill, inset so the selection colour shows as a border
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0, object_height,
                        object_color1, object_color2, Shader.TileMode.MIRROR));

                if (object_shape.equals("SQUARE")) {

                    // Insetting both corners by 6 pixels shrinks a LARGE shape from 150 to 138
                    // pixels across.
                    rect = new RectF(x1 + 6, y1 + 6, (object_x + object_width - 6), (object_y + object_height - 6));
                    this_canvas.drawRoundRect(rect, 3, 3, paint);

                } else {

                    rect = new RectF(x1 + 6, y1 + 6, (object_x + object_width - 6), (object_y + object_height - 6));
                    this_canvas.drawRoundRect(rect, (object_height * 2), (object_width * 2), paint);

                }

            }
            else
            {

                // Unselected tables are a single gradient fill with no border.
                paint.setStyle(Paint.Style.FILL);

                paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color1, object_color2, Shader.TileMode.MIRROR));


                if (object_shape.equals("SQUARE")) {
                    rect = new RectF(x1, y1, (object_x + object_width), (object_y + object_height));
                    this_canvas.drawRoundRect(rect, 3, 3, paint);
                } else {
                    rect = new RectF(x1, y1, (object_x + object_width), (object_y + object_height));
                    this_canvas.drawRoundRect(rect, (object_height * 2), (object_width * 2), paint);
                }

            }

            Log.d("FloorObject","Finish Draw");

        }


        /**
         * Called through floor_plan_object.set_selection, which keeps the owning object's flag in
         * step.
         */
        public void set_selection_circle(boolean this_selection)
        {

            is_selected = this_selection;

            invalidate();

        }


        public void changeShape(String this_shape){

            Log.d("FloorObject","Change Shape2:" + this_shape);

            object_shape = this_shape;

            invalidate();
        }




        /**
         * Uses the same size table as setup_draw, and an unknown size likewise leaves the last box
         * in place.
         */
        public void changeSize(String this_size){

            object_size  = this_size;




            if(object_size.equals("SMALL"))
            {
                object_width = 100;
                object_height = 100 ;
                object_adjust_x = 50;
                object_adjust_y = 50;
            }

            if(object_size.equals("MEDIUM"))
            {
                object_width = 125;
                object_height = 125 ;
                object_adjust_x = 25;
                object_adjust_y = 25;
            }

            if(object_size.equals("LARGE"))
            {
                object_width = 150;
                object_height = 150 ;
                object_adjust_x = 0;
                object_adjust_y = 0;
            }


            invalidate();

        }


        /**
         * Codes are matched exactly and are case-sensitive. invalidate runs even when no code
         * matched.
         */
        public void changeDrawColor(String color_code){



            if(color_code.equals("DEFAULT")) {

                object_color1 = color_white1;
                object_color2 = color_white2;

            }

            if(color_code.equals("GREEN")) {

                object_color1 = color_green1;
                object_color2 = color_green2;
            }

            if(color_code.equals("RED")) {

                object_color1 = color_red1;
                object_color2 = color_red2;
            }

            if(color_code.equals("YELLOW")) {

                object_color1 = color_yellow1;
                object_color2 = color_yellow2;
            }


            invalidate();

        }

    }

    /**
     * Rounds half up to two places. For example, 0.125 formats as "0.13" and is parsed back as
     * 0.13.
     */
    double roundTwoDecimals(double d) {
        // US symbols force "." as the decimal separator, so Double.valueOf can parse the text
        // whatever the device locale is.
        DecimalFormat twoDForm = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }





}
