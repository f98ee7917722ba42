/*
 * An activity that shows one order's number, amount, date-time and table, taken from the launching
 * intent, and lets the user move the order to another table. The floating button opens a
 * full-screen dialog with a floor spinner. Picking a floor queries the local SQLite t_table rows
 * for that floor and builds one floor_plan_object per table, each adding a drawn shape and a name
 * label to the dialog's frame layout. Tapping a shape builds a CHANGE_TABLE JSON message and hands
 * it to send_change_table_data. On success the activity returns RESULT_OK and finishes. posDB
 * stays open from onCreate to onDestroy. The dialog widgets that select_table stores in fields
 * must exist before render_floor_plan or any floor_plan_object runs.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent values, the open database and the dialog's widgets live in fields so the inner listener,
 * DrawView and floor_plan_object classes can read and change them.
 */
public class order_detail extends AppCompatActivity {



    final Context context = this;
    /**
     * Empty until onCreate copies the extras; order_no is later sent as the order_no of the change
     * request.
     */
    String order_no="";
    String order_amount="";
    String order_datetime="";
    /**
     * Floor shown in the spinner. select_table resets it, then fills it from the current table's
     * row or, failing that, the first floor in sort order.
     */
    String current_selected_floor="";
    TextView textView_order_no    ;
    TextView textView_total_amount    ;
    TextView textView_order_datetime    ;
    TextView textView_table_no    ;
    /**
     * Every query goes through this handle; it is opened in onCreate and closed in onDestroy.
     */
    SQLiteDatabase posDB;
    /**
     * Kept in a field so a table tap inside the floor plan can dismiss the dialog.
     */
    AlertDialog table_picker_alertD;
    /**
     * Table name to tbl_id for the floor last rendered. Each render rebuilds it, starting with an
     * entry mapping "" to "0".
     */
    Map<String, String> table_map=new HashMap<String, String>();
    /**
     * Table objects of the rendered floor keyed by tbl_id. render_floor_plan removes their views
     * before replacing the map, and the tap listener recolors and looks up entries here.
     */
    Map<String, floor_plan_object> myfloor_plan_object=new HashMap<String, floor_plan_object>();
    /**
     * Set to the tapped table's tbl_id and cleared on every render.
     */
    String current_selected_table_id="";
    /**
     * Name of the table chosen in the dialog. It is seeded from current_selected_table when the
     * dialog opens, decides which shape is highlighted, and is overwritten by a tap.
     */
    String current_selected_table_name="";
    /**
     * The order's table from the extras; it is sent as old_table in the change request.
     */
    String current_selected_table="";
    FloatingActionButton fab_change_table;
    TextView plan_selected_table_display;
    /**
     * Container inside the dialog that holds every table view. It is null until select_table runs,
     * so floor_plan_object.setup and render_floor_plan depend on that call coming first.
     */
    private FrameLayout frameLayoutParent;
    ImageView  imageView_main   ;
    floor_plan_object  floor_plan_object1;
    floor_plan_object  floor_plan_object2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail);
        // The database is opened before the views are wired, because the picker and renderer query
        // it.
        posDB = openOrCreateDatabase("pkopitiam_order_db", MODE_PRIVATE, null);

        textView_order_no = (TextView)findViewById(R.id.textView_order_no);
        textView_total_amount = (TextView)findViewById(R.id.textView_total_amount);
        textView_table_no = (TextView)findViewById(R.id.textView_table_no);
        textView_order_datetime = (TextView)findViewById(R.id.textView_order_datetime);



        // Without extras, finish() only schedules the close; the rest of onCreate still runs and
        // sets up the button.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            order_no = extras.getString("order_no");
            order_datetime = extras.getString("order_datetime");
            order_amount = extras.getString("order_amount");
            // The key "table_no" supplies the table the order sits at now, which becomes old_table
            // in a later request.
            current_selected_table= extras.getString("table_no");
            textView_order_no.setText(order_no);
            textView_total_amount.setText(order_amount);
            textView_order_datetime.setText(order_datetime);
            textView_table_no.setText(current_selected_table);
        }else{
            finish();
        }


        fab_change_table = (FloatingActionButton)findViewById(R.id.fab_change_table);
        fab_change_table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            select_table();
            }
        });

    }

    /**
     * Closes the handle opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        posDB.close();
    }


    /**
     * Builds a new dialog view on every call. It seeds the selection with the order's table, looks
     * up that table's floor, fills the floor spinner and shows the dialog full screen. The spinner
     * listener then renders the chosen floor: Android reports the initial selection too, so a plan
     * appears when the dialog opens.
     */
    public void select_table(){


        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.prompt_select_table_with_plan, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        // Seeding the name makes render_floor_plan highlight the order's current table and shows
        // it in the selected_table text.
        current_selected_table_name=current_selected_table;
        plan_selected_table_display = (TextView)promptView.findViewById(R.id.selected_table);
        plan_selected_table_display.setText(current_selected_table_name);

        current_selected_floor="";
        // The floor comes from the first t_table row whose tbl_name matches. If none matches, the
        // floor stays "" and the loop below falls back to the first floor.
        Cursor cursor_this_floor = posDB.rawQuery("select * from t_table where tbl_name = ?", new String[]{String.valueOf(current_selected_table_name)});
        if(cursor_this_floor != null && cursor_this_floor.moveToFirst()){
            current_selected_floor=cursor_this_floor.getString( cursor_this_floor.getColumnIndex("tbl_floor"));
        }
        cursor_this_floor.close();

        frameLayoutParent = (FrameLayout)promptView. findViewById(R.id.frameLayoutParent);

        imageView_main=(ImageView)promptView.findViewById(R.id.imageView);

        Spinner floor_spinner = (Spinner) promptView.findViewById(R.id.floor_spinner);
        ArrayList<String> floor_list = new ArrayList<String>();
        // Rows come back in flr_sort_key order, so the spinner and the fallback floor follow that
        // order.
        Cursor c_floor = posDB.rawQuery("SELECT * FROM t_floor  order by flr_sort_key ;", null);
        if(c_floor != null && c_floor.getCount() > 0)
        {
            c_floor.moveToFirst();
            if (c_floor != null){
                do{
                    String floor_name = c_floor.getString(c_floor.getColumnIndex("flr_name"));
                    floor_list.add(floor_name);
                    // Only the first floor read fills an empty selection. For example, with floors
                    // sorted A, B and no match above, A is used.
                    if(current_selected_floor.equals("")){
                        current_selected_floor=floor_name;
                    }
                }while (c_floor.moveToNext());
            }
        }
        c_floor.close();
        ArrayAdapter<String> floor_list_Adapter = new ArrayAdapter<String>(this,R.layout.spinner_default, floor_list);
        floor_spinner.setAdapter(floor_list_Adapter);
        // If the floor name is not in the list, SelectSpinnerItemByValue leaves the spinner at its
        // default position.
        if(!current_selected_floor.equals("")){
            SelectSpinnerItemByValue( floor_spinner, current_selected_floor);
        }
        floor_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Reads the floor name from the item view's spinner_option_text, which the
                // spinner_default layout used by the adapter must contain.
                TextView spinner_textview = (TextView) selectedItemView.findViewById(R.id.spinner_option_text);
                String selected_floor = spinner_textview.getText().toString();
                current_selected_floor=selected_floor;
                render_floor_plan(current_selected_floor);
                imageView_main.invalidate();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });



        promptView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        alertDialogBuilder.setCancelable(true);
        table_picker_alertD = alertDialogBuilder.create();
        // Clearing these window flags lets views inside the dialog take focus and the input
        // method.
        table_picker_alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = table_picker_alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full screen
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The size is written after show(), so it overrides the layout that show() gave the
        // window.
        table_picker_alertD.show();
        window.setAttributes(lp);



        Button button_confirm = (Button)promptView.findViewById(R.id.button_confirm);
        // Both buttons share one listener class, which branches on the clicked view's id.
        button_confirm.setOnClickListener(new CustomListener_TableSelect(table_picker_alertD,  promptView));

        ImageButton button_close = (ImageButton)promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener( new CustomListener_TableSelect(table_picker_alertD, promptView));

    }

    /**
     * Close cancels the dialog. Confirm dismisses it only when a table name is set, and otherwise
     * shows a toast. Neither sends a request; only tapping a table does.
     */
    class CustomListener_TableSelect implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;
        public CustomListener_TableSelect(Dialog dialog,  View promptView){
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.button_close:
                    dialog.cancel();
                    break;
                case R.id.button_confirm:
                    if(! current_selected_table_name.equals("")){
                        dialog.dismiss();
                    }else{
                        Toast toast = Toast.makeText(getApplicationContext(), "Table No. is empty", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }



                    break;
            }
        }
    }

    /**
     * Formats to two decimals with HALF_UP and parses the text back into a double. For example,
     * 3.14159 becomes "3.14", then 3.14, and 0.125, which is exact in binary, becomes "0.13".
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("0.00");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }


    /**
     * Rebuilds the plan for one floor. It clears the container, removes the old objects' views and
     * resets the id selection, then creates one floor_plan_object per t_table row on that floor.
     * The name selection is kept, so the matching table stays highlighted across floor switches.
     */
    public void render_floor_plan(String selected_floor){
        frameLayoutParent.removeAllViews();
        imageView_main.invalidate();
        table_map=null;
        table_map=new HashMap<String, String>();
        // Placeholder entry mapping an empty name to "0", added before any table.
        table_map.put("","0");

        for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet())
        {
            System.out.println("Key = " + entry.getKey() + ", Value = " + String.valueOf(entry.getValue()));
            floor_plan_object this_myfloor_object=myfloor_plan_object.get(entry.getKey());
            this_myfloor_object.remove();
        }
        // Only the id is reset; current_selected_table_name survives so a re-render still
        // highlights the same table.
        current_selected_table_id="";
        myfloor_plan_object=null;
        myfloor_plan_object=new HashMap<String, floor_plan_object>();

        // Tables are matched by floor name, the same text shown in the spinner.
        Cursor c_table = posDB.rawQuery("SELECT * FROM t_table  where tbl_floor = ?    ;", new String[]{selected_floor});
        if(c_table != null && c_table.getCount() > 0)
        {
            c_table.moveToFirst();
            if (c_table != null){
                do{
                    String table_id = c_table.getString(c_table.getColumnIndex("tbl_id"));
                    String table_name = c_table.getString(c_table.getColumnIndex("tbl_name"));
                    String table_shape = c_table.getString(c_table.getColumnIndex("tbl_shape"));
                    int position_x = c_table.getInt(c_table.getColumnIndex("tbl_position_x"));
                    int position_y = c_table.getInt(c_table.getColumnIndex("tbl_position_y"));
                    int table_width = c_table.getInt(c_table.getColumnIndex("tbl_width"));
                    int table_height = c_table.getInt(c_table.getColumnIndex("tbl_height"));
                    int this_badge_count = c_table.getInt(c_table.getColumnIndex("tbl_badge_count"));

                    // Width maps to a size label: 150 is LARGE, 125 MEDIUM, 100 SMALL. Any other
                    // width leaves "", which matches no branch in changeSize, so the MEDIUM
                    // dimensions from setup remain (125 wide, offset 25).
                    String this_size="";
                    if(table_width==150){
                        this_size="LARGE";
                    }
                    if(table_width==125){
                        this_size="MEDIUM";
                    }
                    if(table_width==100){
                        this_size="SMALL";
                    }

                    // A name seen twice overwrites the earlier id.
                    table_map.put(table_name,table_id);
                    floor_plan_object this_myfloor_plan_object=new floor_plan_object();
                    // The database width and height only size the label and the initial layout
                    // params; floor_plan_object fixes the view at 150 by 150.
                    this_myfloor_plan_object.setup(table_width,table_height, position_x,position_y, table_id,table_name,table_shape,"MEDIUM");
                    this_myfloor_plan_object.changeSize(this_size);
                    //tables with pending badges are shown green
                    if(this_badge_count>0){
                        this_myfloor_plan_object.changeColor("GREEN");
                    }else{
                        this_myfloor_plan_object.changeColor("DEFAULT");
                    }
                    // Highlights the table whose name equals the current selection.
                    if(current_selected_table_name.equals(table_name)){
                        this_myfloor_plan_object.set_selection(true);
                    }
                    // Keyed by tbl_id so the tap listener can find its own object by id.
                    myfloor_plan_object.put(table_id,this_myfloor_plan_object);
                }while (c_table.moveToNext());
            }
        }
        c_table.close();
        imageView_main.invalidate();
    }


    /**
     * Builds
     * {"data_info":[{"device_id","action":"CHANGE_TABLE"}],"change_table_info":[{"order_no","new_table","old_table"}]}
     * and runs send_change_table_data with it. The callback receives a Boolean. On true the
     * activity returns a result and finishes; on false it only shows a toast and stays open.
     */
    public void send_request_change_table(String order_no, String new_table, String old_table){
        // ANDROID_ID fills device_id in the message.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String msgSend="";
        try {
            JSONObject json_data = new JSONObject();

            JSONObject json_send_object = new JSONObject();
            json_send_object.put("device_id", String.valueOf(android_id));
            json_send_object.put("action", String.valueOf("CHANGE_TABLE"));
            JSONArray jsonArray_send_rows = new JSONArray();
            jsonArray_send_rows.put(json_send_object);
            json_data.put("data_info", jsonArray_send_rows);

            JSONObject json_change_table_object = new JSONObject();
            json_change_table_object.put("order_no", order_no);
            json_change_table_object.put("new_table", new_table);
            json_change_table_object.put("old_table", old_table);
            JSONArray jsonArray_change_table_rows = new JSONArray();
            jsonArray_change_table_rows.put(json_change_table_object);
            json_data.put("change_table_info", jsonArray_change_table_rows);

            // If a JSONException is thrown, msgSend stays "" and that empty text is still passed
            // to the sender below.
            msgSend=json_data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new send_change_table_data(this, msgSend, new send_change_table_data.AsynResponse() {
            @Override
            public void processFinish(Boolean output) {
                if(output){
                    Toast toast = Toast.makeText(getApplicationContext(), "Table changed to "+current_selected_table_name, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                    // The caller receives "result" = "SAVED" with RESULT_OK;
                    // current_selected_table_name in the toast is the tapped table.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result","SAVED");
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(), "Fail to Request Change Table", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }


    /**
     * Scans the adapter from position 0 and selects the first item equal to value. With no match
     * the spinner keeps its current selection.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++)
        {
            if(adapter.getItem(position).equals(value))
            {
                spnr.setSelection(position);
                return;
            }
        }
    }




    /**
     * Image view that paints one table shape as a vertical gradient. Its owner calls setup_draw
     * with x and y of 0, so the shape is drawn at the view's origin and placed on the floor by
     * layout margins. The size offsets center the shape in the 150-pixel view.
     */
    class DrawView extends AppCompatImageView {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas this_canvas;
        RectF rect ;

        //shape=SQUARE, anything else is drawn rounded
        //size=SMALL,MEDIUM,LARGE
        //color=DEFAULT,GREEN,RED,YELLOW
        String object_name;
        String object_shape;
        String object_size;
        int object_x;
        int object_y;
        boolean is_selected=false;

        int object_height;
        int object_width;

        /**
         * Left and top inset of the shape. SMALL draws 50..100, MEDIUM 25..125 and LARGE 0..150,
         * each centered in a 150-pixel view.
         */
        int object_adjust_x;
        int object_adjust_y;

        /**
         * Gradient end colors of the table body, set by setup_draw and changeDrawColor.
         */
        int object_color1;
        int object_color2;

        int color_yellow1=     Color.parseColor("#F5AB35");
        int color_yellow2=     Color.parseColor("#F39C12");

        int color_green1=     Color.parseColor("#2ECC71");
        int color_green2=     Color.parseColor("#16A085");

        int color_red1=     Color.parseColor("#F22613");
        int color_red2=     Color.parseColor("#CF000F");

        //default
        int color_white1=     Color.parseColor("#232526");
        int color_white2=     Color.parseColor("#414345");

        int color_black=     Color.parseColor("#000000");
        int color_shadow=     Color.parseColor("#cc000000");




        /**
         * Both selected colors are equal, so the selection outline is a flat fill.
         */
        int object_color_selected1=Color.parseColor("#86E2D5");
        int object_color_selected2=Color.parseColor("#86E2D5");


        public DrawView(Context context) {
            super(context);

        }

        DrawView(Context context, AttributeSet attrs)
        {
            super(context,attrs);

        }
        DrawView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context,attrs,defStyle);


        }
        /**
         * Stores name, shape and position, applies the same size table as changeSize, and starts
         * with the color_white pair. width and height are not read; the size label alone sets the
         * dimensions.
         */
        public void setup_draw(int width, int height, int x, int y,String this_item_name,String this_shape,String this_size)
        {
            object_name=this_item_name;
            object_shape=this_shape;
            object_size=this_size;

            object_x=x;
            object_y=y;
            if(this_size.equals("SMALL")){
                object_width=100;
                object_height=100;

                object_adjust_x=50;
                object_adjust_y=50;
            }
            if(this_size.equals("MEDIUM")){
                object_width=125;
                object_height=125;
                object_adjust_x=25;
                object_adjust_y=25;
            }
            if(this_size.equals("LARGE")){
                object_width=150;
                object_height=150;
                object_adjust_x=0;
                object_adjust_y=0;
            }



            object_color1=color_white1;
            object_color2=color_white2;


        }



        @Override
        public void onDraw( Canvas canvas) {
            super.onDraw(canvas);
            this_canvas=canvas;

            paint.setStyle(Paint.Style.FILL);


            // The gradient runs from y 0 to object_height and mirrors beyond it. This
            // selected-color shader is only used in the selected branch.
            paint.setShader(new LinearGradient(0, 0, 0,  object_height, object_color_selected1, object_color_selected2, Shader.TileMode.MIRROR));
            if(is_selected){
                // selection outline first, then the table body inset by 6px on top
                if(object_shape.equals("SQUARE")){
                    rect = new RectF( (object_x +   object_adjust_x),  (object_y +  object_adjust_y), object_x    + object_width,    object_y + object_height);
                    this_canvas.drawRoundRect(rect, 3, 3, paint);
                }else{
                    rect = new RectF( (object_x +   object_adjust_x),  (object_y +  object_adjust_y), object_x    + object_width,    object_y + object_height);
                    this_canvas.drawRoundRect(rect, object_height*2, object_width*2, paint);
                }


                paint.setStyle(Paint.Style.FILL);

                paint.setShader(new LinearGradient(0, 0, 0,  object_height, object_color1, object_color2, Shader.TileMode.MIRROR));
                if(object_shape.equals("SQUARE")){
                    // Inset by 6 on each side, so a SMALL selected body spans 56..94, a 38-pixel
                    // shape inside the 50-pixel outline.
                    rect = new RectF( (object_x + 6 +  object_adjust_x),  (object_y + 6 +  object_adjust_y), object_x  -6  + object_width,    object_y -6 + object_height);
                    this_canvas.drawRoundRect(rect, 3, 3, paint);
                }else{
                    rect = new RectF( (object_x + 6 +  object_adjust_x),  (object_y + 6 +  object_adjust_y), object_x -6  + object_width,    object_y -6 + object_height);
                    this_canvas.drawRoundRect(rect, object_height*2, object_width*2, paint);
                }


            }else{
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0,  object_height, object_color1, object_color2, Shader.TileMode.MIRROR));

                if(object_shape.equals("SQUARE")){
                    rect = new RectF( (object_x +  object_adjust_x),  (object_y +  object_adjust_y), object_x  + object_width,    object_y  + object_height);
                    this_canvas.drawRoundRect(rect, 3, 3, paint);
                }else{
                    rect = new RectF( (object_x +  object_adjust_x),  (object_y +  object_adjust_y), object_x  + object_width,    object_y  + object_height);
                    this_canvas.drawRoundRect(rect, object_height*2, object_width*2, paint);
                }
            }

            Log.d("FloorObject",   "Finish Draw");
        }



        /**
         * Stores the flag and invalidates, so the next onDraw adds or drops the outline.
         */
        public void set_selection_circle(boolean this_selection){
            is_selected=this_selection;
            invalidate();
        }
        public void changeShape(String this_shape) {
            Log.d("FloorObject",   "Change Shape2:"+this_shape);
            object_shape=this_shape;
            invalidate();
        }
        /**
         * Same size mapping as setup_draw. An unknown label stores the text but leaves width,
         * height and offsets unchanged.
         */
        public void changeSize(String this_size) {

            object_size=this_size;
            if(object_size.equals("SMALL")){
                object_width=100;
                object_height=100;
                object_adjust_x=50;
                object_adjust_y=50;
            }
            if(object_size.equals("MEDIUM")){
                object_width=125;
                object_height=125;
                object_adjust_x=25;
                object_adjust_y=25;
            }
            if(object_size.equals("LARGE")){
                object_width=150;
                object_height=150;
                object_adjust_x=0;
                object_adjust_y=0;
            }
            invalidate();
        }

        /**
         * Maps a color code to a gradient pair; DEFAULT uses the color_white pair. An unrecognized
         * code leaves the current colors.
         */
        public void changeDrawColor(String color_code) {
            if(color_code.equals("DEFAULT")){
                object_color1=color_white1;
                object_color2=color_white2;
            }
            if(color_code.equals("GREEN")){
                object_color1=color_green1;
                object_color2=color_green2;
            }
            if(color_code.equals("RED")){
                object_color1=color_red1;
                object_color2=color_red2;
            }
            if(color_code.equals("YELLOW")){
                object_color1=color_yellow1;
                object_color2=color_yellow2;
            }

            invalidate();
        }

    }



    // a table on the floor plan: drawn shape plus name label
    public class floor_plan_object {
        /**
         * The drawn shape and the label above it. setup creates both, so it must run before any
         * other method.
         */
        DrawView imageView;
        TextView  textView;
        String object_id;
        String object_name;
        String object_shape;
        String object_size;
        int object_x;
        int object_y;
        /**
         * Set to 150 by setup regardless of the width and height passed in.
         */
        int object_width;
        int object_height;
        boolean is_selected=false;



        /**
         * Creates the shape and label views and adds both to frameLayoutParent at margin (x, y).
         * The width and height arguments only build the initial layout params and size the label,
         * since the params are then set to 150 by 150.
         */
        public void setup(int width, int height, int x, int y,String this_item_id,String this_item_name,String this_shape,String this_size) {
            this.object_x=x;
            this.object_y=y;
            this.object_width=150;
            this.object_height=150;

            object_id=this_item_id;
            object_name=this_item_name;
            object_shape=this_shape;
            object_size=this_size;
            is_selected=false;

            imageView = new DrawView(getApplicationContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.requestLayout();
            imageView.setClickable(true);
            // Passing 0, 0 keeps the drawing in view coordinates; the leftMargin and topMargin
            // below place it on the floor.
            imageView.setup_draw(object_width, object_height, 0, 0, object_name, object_shape, object_size);


            // The listener captures this table's id and name for use when the shape is tapped.
            imageView.setOnClickListener(  new MyOnClickListener(object_id, object_name) {
            });



            FrameLayout.LayoutParams table_params = new FrameLayout.LayoutParams( width, height);
            table_params.leftMargin = object_x;
            table_params.topMargin = object_y;
            table_params.width = object_width;
            table_params.height = object_height;
            frameLayoutParent.addView(imageView, table_params);



            textView = new TextView(getApplication());
            textView.setText(this_item_name);
            textView.setGravity(Gravity.CENTER);
            textView.setWidth(width);
            textView.setHeight(height);

            // The same params place the label over the shape; FrameLayout stacks later children on
            // top.
            frameLayoutParent.addView(textView, table_params);


        }

        /**
         * Stores the flag and forwards it to the shape, which redraws with or without the outline.
         */
        public void set_selection(Boolean this_selection_status){
            this.is_selected=this_selection_status;
            imageView.set_selection_circle(this.is_selected);
        }
        public boolean get_selection(){
            return this.is_selected;
        }

        public void changeName(String this_name) {

            object_name=this_name;
            textView.setText(this_name);
        }
        public void changeIcon(Drawable icon_drawable) {
        }
        public void changeShape(String this_shape) {
            Log.d("FloorObject",   "Change Shape:"+this_shape);
            object_shape=this_shape;
            imageView.changeShape(object_shape);
            imageView.invalidate();
        }

        public void changeSize(String this_size) {
            object_size=this_size;
            imageView.changeSize(object_size);
            imageView.invalidate();
        }

        /**
         * Recolors the shape's gradient. The label becomes white for DEFAULT, GREEN, RED and
         * YELLOW; any other code leaves the label color as it was.
         */
        public void changeColor(String color_code) {

            imageView.changeDrawColor(color_code);


            int color_yellow=     Color.parseColor("#F5AB35");
            int color_green=     Color.parseColor("#26A65B");
            int color_red=     Color.parseColor("#CF000F");
            int color_white=     Color.parseColor("#FFFFFF");
            int color_black=     Color.parseColor("#222222");
            if(color_code.equals("DEFAULT")){
                textView.setTextColor(color_white);
            }
            if(color_code.equals("GREEN")){
                textView.setTextColor(color_white);
            }
            if(color_code.equals("RED")){
                textView.setTextColor(color_white);
            }
            if(color_code.equals("YELLOW")){
                textView.setTextColor(color_white);
            }
        }
        /**
         * Detaches both views from the container; the object is not reused after this.
         */
        public void remove(){

            frameLayoutParent.removeView( imageView);
            frameLayoutParent.removeView(textView);

        }

        /**
         * On tap: every table on the floor is reset to DEFAULT, which clears badge greens from
         * render too, and the tapped one turns GREEN. The selection is recorded and the change
         * request is sent with the tapped name as new_table and current_selected_table as
         * old_table.
         */
        public class MyOnClickListener implements View.OnClickListener {
            String this_click_object_id;
            String this_click_object_name;
            public MyOnClickListener(String this_id, String this_name) {
                this.this_click_object_id = this_id;
                this.this_click_object_name=this_name;

            }
            @Override
            public void onClick(View view) {
                for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet())
                {
                    myfloor_plan_object.get(entry.getKey()).changeColor("DEFAULT");
                }

                // The lookup uses the map from the same render that created this listener, so the
                // id is present.
                myfloor_plan_object.get(this_click_object_id).changeColor("GREEN");
                current_selected_table_id= this_click_object_id;
                current_selected_table_name= this_click_object_name;
                send_request_change_table(order_no,current_selected_table_name,current_selected_table);
                // The dialog closes right after the request is started, before the callback
                // reports success or failure.
                table_picker_alertD.dismiss();

            }

        }

    }

}
