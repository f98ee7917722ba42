/*
 * Shows a product-ordering grid backed by a local SQLite database and turns a picked product into
 * a cart line. onCreateView reads the first t_setting row into fields that drive layout, pricing
 * and mode. It then wires the grid, back button and search box to display_category and
 * display_product. A tap or long press either calls insert_product_to_cart directly in quick mode
 * or opens pop_product_selection. That dialog's adapters stage choices in the t_draft_select_*
 * tables, which CustomListener and insert_product_to_cart read later. onCreateView must run first,
 * because it opens posDB and loads the settings that every other method uses.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment state is held in plain package-private fields shared by the anonymous listeners and
 * inner adapters below. They are read live at click time, so changing one, such as
 * zoomed_in_category or in_search_mode, immediately changes how the next tap or search is routed.
 */
public class product_tab_content extends Fragment {

    /**
     * Context used for dialogs, toasts and inflaters. It is set by the two-argument constructor,
     * or filled from getActivity() in onCreateView after the system recreates the fragment through
     * the no-argument constructor.
     */
    Context this_context;

    /**
     * Opened in onCreateView and used by every query and write in this class, so no method that
     * touches it may run before the view has been created.
     */
    SQLiteDatabase posDB;
    /**
     * Category whose products the grid shows in SWIPE mode. It is restored from the arguments
     * bundle in onCreateView, so it survives recreation.
     */
    String selected_category_code = "";
    /**
     * Folder that MySimpleCursorAdapter searches for images named pdt_<id>.jpg.
     */
    String photo_path;
    /**
     * Tax settings from t_setting. set_gst must equal YES for any tax to apply. A
     * set_gst_computation of ITEM puts a tax amount on each cart line; any other value, such as
     * HEADER, leaves the line untaxed.
     */
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0;
    /**
     * Sort order of the category last shown by display_product: CODE, NAME, PRICE or empty. When
     * the category lookup finds no row, the previous value is kept and reused.
     */
    String category_item_sorting = "";
    /**
     * Product being added. The grid listeners and pop_product_selection set it, and CustomListener
     * reads it when the dialog is confirmed, so only one pending product can be tracked at a time.
     */
    String pdt_id_selected;
    /**
     * Date and time parts, refreshed just before each cart write and joined into this_time_stamp.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    /**
     * Timestamp written to created_date and modified_date as year-MM-DD HH:MM:SS with a trailing
     * space. Calendar months are zero-based, so MONTH 2 is written as 03. HOUR_OF_DAY is 24-hour,
     * so hour 14 stays 14.
     */
    String this_time_stamp = "";
    Activity this_parent_activity;
    Fragment this_parent_fragment;
    /**
     * YES makes a single tap add one unit straight to the cart without the quantity dialog. A long
     * press still opens the dialog.
     */
    String set_quick_mode = "";
    /**
     * SWIPE shows the products of selected_category_code directly and hides the category panel.
     * Any other value, including the empty default, starts on the category grid with drill-down.
     */
    String set_order_category_mode = "" ;
    /**
     * Name text size (NORMAL, SMALL or BIG) and code visibility, applied to each grid cell by
     * MySimpleCursorAdapter. These initial values apply only when t_setting has no row.
     */
    String set_order_product_font_size = "NORMAL" ;
    String set_order_product_show_code = "YES" ;
    /**
     * Set true on any search submit or text change, and false when the box closes or is emptied on
     * the category list. While true in category mode, a tap treats the cell as a product even when
     * no category is opened.
     */
    boolean in_search_mode = false ;
    /**
     * Number of grid columns. It stays 4 unless t_setting supplies a value.
     */
    int set_grid_column_count = 4 ;

    TextView category_text;
    GridView GridView_product;
    LinearLayout LinearLayout_category_panel;
    ImageButton ImageButton_category_back;
    /**
     * cat_code of the category opened from the category grid. An empty value means the grid is
     * showing categories, which is how the click listener decides whether a tap opens a category
     * or picks a product.
     */
    String zoomed_in_category = "";


    /**
     * Service-charge settings. A percentage above zero enables the dialog checkbox. The
     * computation mode and the tax flag decide, in insert_product_to_cart, whether the charge goes
     * into the taxable base, is added after tax, or is not applied. default_to_all_item sets the
     * checkbox default and the flag used by quick mode.
     */
    float set_service_charge_percentage = 0 ;
    String set_service_charge_computation = "" ;
    String set_service_charge_subjected_to_tax = "" ;
    String set_service_charge_default_to_all_item = "" ;
    /**
     * YES shows the product code in each grid cell as 20sp black text.
     */
    String set_use_big_product_code = "" ;

    /**
     * Set to CATEGORY or PRODUCT by display_category and display_product to record what the grid
     * currently holds.
     */
    String current_grid_show_mode = "" ;  // CATEGORY | PRODUCT




    /**
     * Scratch quantity shared by the +/- buttons of both selection adapters. Each click re-reads
     * it from its own row's text before changing it, so no value carries over between rows.
     */
    int this_qty;

    TextView fpayment;

    Button button_0;
    Button button_1;
    Button button_2;
    Button button_3;
    Button button_4;
    Button button_5;
    Button button_6;
    Button button_7;
    Button button_8;
    Button button_9;
    Button button_dot;
    Button button_cancel;

    TextView labal_payment;

    /**
     * Implemented by the parent fragment. insert_product_to_cart calls it after each cart write so
     * the cart display can reload.
     */
    interface call_refresh_cart{
        void refresh_cart();
    }

    /**
     * Also implemented by the parent fragment. It receives the product name after every new line
     * or quantity merge.
     */
    interface call_added_product{
        void inform_product_added(String product_name);
    }


    /**
     * Used by the framework when it recreates the fragment. The category then comes from the
     * arguments bundle and the context from getActivity().
     */
    public product_tab_content(){ }

    /**
     * Saves the category code in the arguments bundle as well as in the field. Fields set here are
     * lost when the fragment is recreated, but arguments are kept.
     */
    public product_tab_content( Context context,    String category_code )
    {
        selected_category_code = category_code ;
        this_context = context;
        Bundle args = new Bundle();
        args.putString("selected_category_code", category_code);
        setArguments(args);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


    /**
     * Builds the screen: loads settings, picks the starting grid by category mode, and installs
     * the tap, long-press, back and search handlers. All of these route through display_category,
     * display_product, pop_product_selection and insert_product_to_cart.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_product_content, null);
        if (getArguments() != null) selected_category_code = getArguments().getString("selected_category_code");
        if (this_context == null) this_context = getActivity();

        // Opens, creating if absent, the app's private database. The tables queried below must
        // already exist in it.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);

        photo_path = "/sdcard/pkiosk_photo/product/";

        // Only the first t_setting row is read. With no rows every setting keeps its field
        // initialiser, so the fragment falls back to a four-column category grid with normal-size
        // names and visible codes.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if ( cursor!=null && cursor.moveToFirst())
        {
            set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation")) ;
            set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage")) + 0 ;
            set_quick_mode = cursor.getString(cursor.getColumnIndex("set_quick_mode")) ;
            set_order_category_mode = cursor.getString(cursor.getColumnIndex("set_order_category_mode")) ;
            set_grid_column_count = cursor.getInt(cursor.getColumnIndex("set_grid_column_count")) ;
            set_order_product_font_size = cursor.getString(cursor.getColumnIndex("set_order_product_font_size")) ;
            set_order_product_show_code = cursor.getString(cursor.getColumnIndex("set_order_product_show_code")) ;

            set_service_charge_percentage =    cursor.getFloat(cursor.getColumnIndex("set_service_charge_percentage"));
            set_service_charge_computation =    cursor.getString(cursor.getColumnIndex("set_service_charge_computation"));
            set_service_charge_subjected_to_tax =    cursor.getString(cursor.getColumnIndex("set_service_charge_subjected_to_tax"));
            set_service_charge_default_to_all_item =    cursor.getString(cursor.getColumnIndex("set_service_charge_default_to_all_item"));
            set_use_big_product_code =    cursor.getString(cursor.getColumnIndex("set_use_big_product_code"));
        }

        category_text = (TextView) view.findViewById(R.id.category_text);
        LinearLayout_category_panel = (LinearLayout) view.findViewById(R.id.category_panel) ;
        ImageButton_category_back = (ImageButton) view.findViewById(R.id.category_back_button) ;
        GridView_product = (GridView) view.findViewById(R.id.gridView_product);
        // Applies the configured column count before any adapter is attached.
        GridView_product.setNumColumns(set_grid_column_count) ;

        // In SWIPE mode the category panel and back button are hidden because the fragment is
        // fixed to one category. The product list is posted to the view's message queue, so it is
        // built after onCreateView has returned the view rather than inline.
        if (set_order_category_mode.equals("SWIPE"))
        {
            LinearLayout_category_panel.setVisibility(View.GONE);
            ImageButton_category_back.setVisibility(View.GONE);
            view.post(new Runnable() {
                @Override
                public void run() {
                    display_product(selected_category_code,  "") ;

                }
            });


        } else {
            // Non-SWIPE mode starts on the category grid, with the back button hidden until a
            // category is opened.
            LinearLayout_category_panel.setVisibility(View.VISIBLE);
            ImageButton_category_back.setVisibility(View.GONE);
            display_category() ;
        }



        // Whenever the grid holds products, a long press opens the full selection dialog, even in
        // quick mode. On the plain category grid (not SWIPE, no search, nothing opened) it does
        // nothing. It still returns true there, so no click event follows the long press.
        GridView_product.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (set_order_category_mode.equals("SWIPE") )
                {
                    TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                    pdt_id_selected = txt.getText().toString();
                    // Clears staged addon choices so the dialog's addon counters start from an
                    // empty draft.
                    posDB.execSQL("delete from  t_draft_select_addon ;");
                    pop_product_selection(pdt_id_selected );
                }
                else if (in_search_mode == true)
                {
                    TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                    pdt_id_selected = txt.getText().toString();
                    posDB.execSQL("delete from  t_draft_select_addon ;");
                    pop_product_selection(pdt_id_selected );
                }
                else if (!zoomed_in_category.equals(""))
                {
                    TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                    pdt_id_selected = txt.getText().toString();
                    posDB.execSQL("delete from  t_draft_select_addon ;");
                    pop_product_selection(pdt_id_selected );
                }
                return true;

            }

        });

        // Branch order matters. SWIPE and search are tested before the zoom check because in both
        // cases the grid holds products even when zoomed_in_category is empty. Only the third
        // branch treats a tap as opening a category.
        final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                if (set_order_category_mode.equals("SWIPE") )
                {
                    // All four draft tables are emptied before each product selection.
                    // insert_product_to_cart reads every row in them, not only rows for this
                    // product, so leftovers from an earlier dialog would otherwise attach to this
                    // line.
                    posDB.execSQL("delete from  t_draft_select_addon ;");
                    posDB.execSQL("delete from  t_draft_select_flavor ;");
                    posDB.execSQL("delete from  t_draft_select_drink ;");
                    posDB.execSQL("delete from  t_draft_select_instruction ;");
                    TextView txt = (TextView) v.findViewById(R.id.list_pdt_id);
                    pdt_id_selected = txt.getText().toString();
                    // Quick mode passes quantity 1 and entry mode DECIDE, so the product's own
                    // pdt_quick_mode_method chooses between merging into an existing cart line and
                    // adding a new one. No checkbox is shown, so the service-charge flag follows
                    // the default-to-all-item setting.
                    if (set_quick_mode.equals("YES"))
                    {
                        Log.d("QuickMode","Yes");
                        if (set_service_charge_default_to_all_item.equals("YES"))
                        {
                            insert_product_to_cart(pdt_id_selected, "1", "DECIDE", "YES", "");
                        } else {
                            insert_product_to_cart(pdt_id_selected, "1", "DECIDE", "NO", "");
                        }
                    }
                    else {
                        Log.d("QuickMode","No");
                        pop_product_selection(pdt_id_selected);
                    }

                }
                else if (in_search_mode == true)
                {
                    // Same steps as the SWIPE branch. Search results can come from any category.
                    posDB.execSQL("delete from  t_draft_select_addon ;");
                    posDB.execSQL("delete from  t_draft_select_flavor ;");
                    posDB.execSQL("delete from  t_draft_select_drink ;");
                    posDB.execSQL("delete from  t_draft_select_instruction ;");
                    TextView txt = (TextView) v.findViewById(R.id.list_pdt_id);
                    pdt_id_selected = txt.getText().toString();
                    if (set_quick_mode.equals("YES"))
                    {
                        Log.d("QuickMode","Yes");
                        if (set_service_charge_default_to_all_item.equals("YES"))
                        {
                            insert_product_to_cart(pdt_id_selected, "1", "DECIDE", "YES", "");
                        } else {
                            insert_product_to_cart(pdt_id_selected, "1", "DECIDE", "NO", "");
                        }
                    }
                    else {
                        Log.d("QuickMode","No");
                        pop_product_selection(pdt_id_selected);

                    }

                }
                else if (zoomed_in_category.equals(""))
                {
                    // On the category grid each cell's list_pdt_code holds cat_code, because
                    // display_category binds code there. This reads the tapped category and
                    // redraws the grid with its products.
                    TextView txt_cat_code = (TextView) v.findViewById(R.id.list_pdt_code) ;
                    zoomed_in_category = txt_cat_code.getText().toString() ;
                    display_product(zoomed_in_category, "") ;
                    ImageButton_category_back.setVisibility(View.VISIBLE);
                }
                else {
                    // A product tapped inside an opened category follows the same draft reset and
                    // quick-mode rules as the branches above.
                    posDB.execSQL("delete from  t_draft_select_addon ;");
                    posDB.execSQL("delete from  t_draft_select_flavor ;");
                    posDB.execSQL("delete from  t_draft_select_drink ;");
                    posDB.execSQL("delete from  t_draft_select_instruction ;");
                    TextView txt = (TextView) v.findViewById(R.id.list_pdt_id);
                    pdt_id_selected = txt.getText().toString();
                    if (set_quick_mode.equals("YES"))
                    {
                        Log.d("QuickMode","Yes");
                        if (set_service_charge_default_to_all_item.equals("YES"))
                        {
                            insert_product_to_cart(pdt_id_selected, "1", "DECIDE", "YES", "");
                        } else {
                            insert_product_to_cart(pdt_id_selected, "1", "DECIDE", "NO", "");
                        }
                    }
                    else {
                        Log.d("QuickMode","No");
                        pop_product_selection(pdt_id_selected);

                    }

                }
            }
        } ;

        GridView_product.setOnItemClickListener(itemClickListener);

        // Leaves the opened category. Clearing zoomed_in_category first means the next tap is read
        // as a category tap again.
        ImageButton_category_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomed_in_category = "" ;
                ImageButton_category_back.setVisibility(View.GONE);
                display_category() ;
            }
        });


        // ============  search product

        final SearchView searchView = (SearchView) view.findViewById(R.id.productSearch);
        // When the search box closes, the grid returns to what it showed before searching: the
        // fixed category in SWIPE mode, otherwise the opened category or the category list.
        // Returning false lets the SearchView carry out its own close handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener(){

            @Override
            public boolean onClose() {

                in_search_mode = false ;

                if (set_order_category_mode.equals("SWIPE"))
                {
                    display_product(selected_category_code,   "") ;
                }
                else {
                    if (zoomed_in_category.equals(""))
                    {
                        ImageButton_category_back.setVisibility(View.GONE);
                        display_category();
                    }
                    else {
                        ImageButton_category_back.setVisibility(View.VISIBLE);
                        display_product(zoomed_in_category, "");
                    }
                }

                return false;
            }
        });

        // Submit and every text change use the same routing. The search query in display_product
        // has no category filter, so results span all active products. The category passed in only
        // sets the header text and sort order.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

            @Override
            public boolean onQueryTextSubmit(String search_word) {

                in_search_mode = true ;

                if (set_order_category_mode.equals("SWIPE"))
                {
                    display_product(selected_category_code, search_word) ;
                }
                else {
                    // Emptying the box while no category is opened returns to the category list
                    // and leaves search mode. With a category opened, an empty word simply lists
                    // that category's products.
                    if (zoomed_in_category.equals("") && search_word.equals(""))
                    {
                        in_search_mode = false ;
                        display_category() ;
                    }
                    else {
                        display_product(zoomed_in_category, search_word);
                    }
                }


                // Returning false lets the SearchView perform its default submit handling.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {

                // This fires on each keystroke, so the grid is requeried once per character typed
                // or deleted.
                in_search_mode = true ;

                if (set_order_category_mode.equals("SWIPE"))
                {
                    display_product(selected_category_code, newText) ;
                }
                else {
                    if (zoomed_in_category.equals("") && newText.equals(""))
                    {
                        in_search_mode = false ;
                        display_category() ;
                    }
                    else {
                        display_product(zoomed_in_category, newText);
                    }
                }


                return false;
            }

        });

        return view;
    }

    /**
     * Builds and shows the full-screen selection dialog for one product. It holds quantity entry
     * with a keypad, an optional service-charge checkbox, and lists of the product's active addons
     * and instructions. The list rows' +/- buttons stage choices in the draft tables. Nothing is
     * written to t_cart here; CustomListener does that on confirm.
     */
    public void pop_product_selection(String pdt_id)
    {
        pdt_id_selected = pdt_id ;
        // Takes the product's pdt_decimal_quantity. It stays 0 when the product row is missing,
        // which the dialog treats as whole units only.
        int product_decimal_quantity = 0 ;

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this_context);
        View promptView = layoutInflaterAndroid.inflate(R.layout.prompt_qty, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this_context);
        alertDialogBuilder.setView(promptView);

        TextView promptview_product_text = (TextView) promptView.findViewById(R.id.textView_product_text);
        TextView promptview_product_price = (TextView) promptView.findViewById(R.id.textView_product_price);
        Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id=? ", new String[] { pdt_id_selected });
        if (cursor_pdt_name!=null && cursor_pdt_name.moveToFirst())
        {
            promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));
            promptview_product_price.setText(String.format("%.2f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_price"))));
            product_decimal_quantity = cursor_pdt_name.getInt(cursor_pdt_name.getColumnIndex("pdt_decimal_quantity")) ;

        }

        CheckBox promptview_service_charge = (CheckBox) promptView.findViewById(R.id.service_charge_check);
        EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);

        // Products that allow decimals get an empty, focused, editable field. Whole-unit products
        // get a fixed 1 in a disabled field, which the keypad buttons below can still overwrite
        // through setText.
        if (product_decimal_quantity > 0)
        {
            input_qty.setText("") ;
            input_qty.setEnabled(true);
            input_qty.selectAll();
            input_qty.requestFocus();
        }
        else {
            input_qty.setText("1") ;
            input_qty.setEnabled(false);
            input_qty.clearFocus();
        }

        // The checkbox is configured only when a service-charge percentage exists: shown with its
        // configured default for ITEM computation, hidden otherwise. With a zero percentage its
        // layout defaults stay, and CustomListener reads isChecked regardless of visibility.
        if (set_service_charge_percentage > 0) {

            if (set_service_charge_computation.equals("ITEM")) {
                promptview_service_charge.setVisibility(View.VISIBLE);
                if (set_service_charge_default_to_all_item.equals("YES") )
                {
                    promptview_service_charge.setChecked( true );
                } else {
                    promptview_service_charge.setChecked( false );
                }
            } else {
                promptview_service_charge.setVisibility(View.GONE);
            }

        }



        final Button button_1 = (Button) promptView.findViewById(R.id.button_1);
        final Button button_2 = (Button) promptView.findViewById(R.id.button_2);
        final Button button_3 = (Button) promptView.findViewById(R.id.button_3);
        final Button button_4 = (Button) promptView.findViewById(R.id.button_4);
        final Button button_5 = (Button) promptView.findViewById(R.id.button_5);
        final Button button_6 = (Button) promptView.findViewById(R.id.button_6);
        final Button button_7 = (Button) promptView.findViewById(R.id.button_7);
        final Button button_8 = (Button) promptView.findViewById(R.id.button_8);
        final Button button_9 = (Button) promptView.findViewById(R.id.button_9);

        final Button button_plus_10 = (Button) promptView.findViewById(R.id.button_plus_10);
        final Button button_plus_100 = (Button) promptView.findViewById(R.id.button_plus_100);

        final Button button_cancel = (Button) promptView.findViewById(R.id.button_cancel);


        // Keypad digits replace the whole quantity instead of appending, so pressing 2 then 5
        // leaves 5.
        button_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("1") ;
            }
        });
        button_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("2") ;
            }
        });
        button_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("3") ;
            }
        });
        button_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("4") ;
            }
        });
        button_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("5") ;
            }
        });
        button_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("6") ;
            }
        });
        button_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("7") ;
            }
        });
        button_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("8") ;
            }
        });
        button_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("9") ;
            }
        });
        // The cancel key resets the quantity to 0, which the confirm handler refuses as
        // unspecified.
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("0") ;
            }
        });
        // Adds 10 to the current quantity using BigDecimal, so decimal input stays exact. An empty
        // field counts as 0 and becomes 10, and 2.5 becomes 12.5.
        button_plus_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_value = input_qty.getText().toString() ;
                if (current_value.equals(""))
                {
                    current_value = "0" ;
                }
                BigDecimal current_value_number = new BigDecimal(current_value);
                current_value_number = current_value_number.add(BigDecimal.valueOf(10));
                input_qty.setText(current_value_number.toPlainString()) ;
            }
        });
        // Same as +10 but with 100, so 12.5 becomes 112.5.
        button_plus_100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_value = input_qty.getText().toString() ;
                if (current_value.equals(""))
                {
                    current_value = "0" ;
                }
                BigDecimal current_value_number = new BigDecimal(current_value);
                current_value_number = current_value_number.add(BigDecimal.valueOf(100));
                input_qty.setText(current_value_number.toPlainString()) ;
            }
        });


        // Builds the addon list from the product's t_addon_assignment rows. Each addon is looked
        // up in t_addon and kept only if it exists and is ACTIVE. The id, name and code keys feed
        // MyAddonSelectionAdapter.
        HashMap<String, String> map;
        ListView AddonList = (ListView) promptView.findViewById(R.id.listView_addon);

        ArrayList<HashMap<String, String>> mylist_addon = new ArrayList<HashMap<String, String>>();

        Cursor c_assign1 = posDB.rawQuery("select * from t_addon_assignment " +
                "   where asg_product_id = ? ", new String[] { pdt_id_selected });
        if (c_assign1!=null && c_assign1.getCount() >0 ) {
            c_assign1.moveToFirst();
            if (c_assign1 != null) {
                do {

                    String this_addon_id = c_assign1.getString(c_assign1.getColumnIndex("asg_addon_id"));

                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon " +
                            "   where add_id = ?  " +
                            "   and add_status ='ACTIVE'  ", new String[] { this_addon_id });
                    if (cursor_addon!=null && cursor_addon.moveToFirst()) {

                        String add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                        String add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                        String add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));

                        map = new HashMap<String, String>();
                        map.put("id", add_id);
                        map.put("name", add_name);
                        map.put("code", add_code);
                        mylist_addon.add(map);

                    }
                } while (c_assign1.moveToNext());
            }
        }



        // Only id and name are bound to the row. The adapter also attaches the +/- handlers that
        // stage quantities in t_draft_select_addon.
        ListAdapter addonListAdapter = new MyAddonSelectionAdapter(this_context, mylist_addon, R.layout.row_addon_selection,
                new String[] { "id", "name" },
                new int[] { R.id.list_addon_id, R.id.list_addon_name });
        AddonList.setAdapter(addonListAdapter);
        // Sizes the list to fit all its rows, so the dialog's outer ScrollView does the scrolling
        // instead of the list.
        setListViewHeightBasedOnChildren(AddonList );


        //      ===========================================

        HashMap<String, String> map2;
        // The instruction list is built the same way, from t_instruction_assignment and ACTIVE
        // t_instruction rows.
        ListView InstructionList = (ListView) promptView.findViewById(R.id.listView_instruction);

        ArrayList mylist_instruction = new ArrayList<HashMap<String, String>>();

        Cursor c_assign4 = posDB.rawQuery("select * from t_instruction_assignment " +
                "   where asgi_product_id = ? ", new String[] { pdt_id_selected });
        if (c_assign4!=null && c_assign4.getCount() >0 ) {
            c_assign4.moveToFirst();
            if (c_assign4 != null) {
                do {

                    String this_instruction_id = c_assign4.getString(c_assign4.getColumnIndex("asgi_instruction_id"));

                    Cursor cursor_instruction = posDB.rawQuery("select * from t_instruction " +
                            "   where ins_id = ?  " +
                            "   and ins_status ='ACTIVE'  ", new String[] { this_instruction_id });
                    if (cursor_instruction!=null && cursor_instruction.moveToFirst()) {

                        String ins_id = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_id"));
                        String ins_name = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_name"));
                        String ins_code = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_code"));

                        map2 = new HashMap<String, String>();
                        map2.put("id", ins_id);
                        map2.put("name", ins_name);
                        map2.put("code", ins_code);
                        mylist_instruction.add(map2);

                    }
                } while (c_assign4.moveToNext());
            }
        }

        ListAdapter instructionListAdapter = new MyInstructionSelectionAdapter(this_context, mylist_instruction, R.layout.row_instruction_selection,
                new String[] { "id", "name" },
                new int[] { R.id.list_instruction_id, R.id.list_instruction_name });
        InstructionList.setAdapter(instructionListAdapter);
        setListViewHeightBasedOnChildren(InstructionList );

        // Starts the dialog scrolled to the top after the lists have been resized.
        ScrollView scrollview = (ScrollView) promptView.findViewById(R.id.prompt_scroll_view) ;
        scrollview.smoothScrollTo(0,0);

        alertDialogBuilder.setCancelable(false);  // This will prevent clicking outside of the dialog window close it.

        // Clearing NOT_FOCUSABLE and ALT_FOCUSABLE_IM lets the EditText inside the AlertDialog
        // raise the soft keyboard, which AlertDialog otherwise keeps unavailable. The keyboard is
        // then forced visible.
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Copies the window's current attributes and sets both dimensions to fill the parent, so
        // the dialog covers the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        Window window = alertD.getWindow();

        lp.copyFrom(window.getAttributes());

        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;

        window.setAttributes(lp);

        alertD.show();

        // For whole-unit products the disabled field needs no keyboard, so after showing, the
        // input mode switches to always hidden.
        if (product_decimal_quantity <  1 )
        {
            alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Confirm and close both use a CustomListener, attached after show(). Each instance holds
        // the dialog and its view so it can read the inputs.
        final Button button_add = (Button) promptView.findViewById(R.id.button_confirm);
        button_add.setOnClickListener(new CustomListener(alertD, promptView));

        final ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD, promptView));

    }

    /**
     * Handles the dialog's close and confirm buttons by view id. Close cancels without touching
     * t_cart, and staged draft rows remain until the next product selection clears them. Confirm
     * checks the quantity against the product's decimal limit. If it passes, it dismisses the
     * dialog and calls insert_product_to_cart in NEW mode, which always adds a separate cart line.
     */
    class CustomListener implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;

        public CustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView ;
        }
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.button_close: {
                    dialog.cancel();
                    break;
                }
                case R.id.button_confirm: {
                    Cursor cursor_pdt;
                    CheckBox promptview_service_charge = (CheckBox) promptView.findViewById(R.id.service_charge_check);
                    TextView input_qty = (TextView) promptView.findViewById(R.id.product_quantity);
                    EditText input_remark = (EditText) promptView.findViewById(R.id.product_remark);

                    // Replaces quotes in the remark before storing: a single quote becomes a
                    // backtick and a double quote becomes two backticks. For example, He said "hi"
                    // becomes He said ``hi``.
                    String user_input_remark = input_remark.getText().toString().replace("'","`").replace("\"","``");

                    // An empty field or exactly 0 is refused with a toast, and the dialog stays
                    // open.
                    if (input_qty.getText().toString().equals("") || input_qty.getText().toString().equals("0")) {
                        Toast toast = Toast.makeText(this_context, "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    } else {
                        boolean field_error_found = false ;
                        String text;
                        int integerPlaces;
                        int decimalPlaces = 0;
                        // Counts the digits after the first dot. For 2.50 the dot is at index 1,
                        // giving 4 - 1 - 1 = 2 decimal places. Without a dot, decimalPlaces stays
                        // 0.
                        text = String.valueOf(input_qty.getText().toString());
                        integerPlaces = text.indexOf('.');

                        if (integerPlaces >= 0) {
                            decimalPlaces = text.length() - integerPlaces - 1;

                            // A leading dot such as .5 is rewritten to 0.5 in the field, and that
                            // rewritten text is what gets inserted below.
                            if (integerPlaces <= 0) {
                                input_qty.setText("0" + text);
                            }
                        }

                        cursor_pdt = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] { pdt_id_selected });
                        if (cursor_pdt!=null && cursor_pdt.moveToFirst())
                        {
                            // A pdt_decimal_quantity of 0 to 3 caps the number of decimal places;
                            // with limit 1, for example, 1.25 is refused. Any other stored value,
                            // or a missing product row, skips the check.
                            if ( cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("0"))
                            {
                                if (  decimalPlaces > 0 )
                                {
                                    Toast toast2 = Toast.makeText(this_context, "Quantity cannot have decimal number", Toast.LENGTH_SHORT);
                                    toast2.setGravity(Gravity.CENTER, 0, 10);
                                    toast2.show();
                                    field_error_found = true ;
                                }
                            }
                            else if ( cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("1"))
                            {
                                if (  decimalPlaces > 1 )
                                {
                                    Toast toast2 = Toast.makeText(this_context, "Quantity cannot more than 1 decimal number", Toast.LENGTH_SHORT);
                                    toast2.setGravity(Gravity.CENTER, 0, 10);
                                    toast2.show();
                                    field_error_found = true ;
                                }
                            }
                            else if ( cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("2"))
                            {
                                if (  decimalPlaces > 2 )
                                {
                                    Toast toast2 = Toast.makeText(this_context, "Quantity cannot more than 2 decimal number", Toast.LENGTH_SHORT);
                                    toast2.setGravity(Gravity.CENTER, 0, 10);
                                    toast2.show();
                                    field_error_found = true ;
                                }
                            }
                            else if ( cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("3"))
                            {
                                if (  decimalPlaces > 3 )
                                {
                                    Toast toast2 = Toast.makeText(this_context, "Quantity cannot more than 3 decimal number", Toast.LENGTH_SHORT);
                                    toast2.setGravity(Gravity.CENTER, 0, 10);
                                    toast2.show();
                                    field_error_found = true ;
                                }
                            }
                        }

                        cursor_pdt.close();


                        // The dialog closes before the cart write. The checkbox state is passed as
                        // the YES/NO service-charge flag.
                        if (!field_error_found) {

                            dialog.dismiss();

                            if (promptview_service_charge.isChecked()) {
                                insert_product_to_cart(pdt_id_selected, input_qty.getText().toString(),"NEW", "YES", user_input_remark);
                            } else {
                                insert_product_to_cart(pdt_id_selected, input_qty.getText().toString(),"NEW", "NO", user_input_remark);
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Adds a product to t_cart. An unknown pdt_id does nothing, not even a cart refresh. With
     * DECIDE mode and a product whose pdt_quick_mode_method is ADD_TO_QUANTITY, an existing cart
     * line for it has its quantity raised and totals recomputed. Otherwise a new line is inserted
     * with addon, flavour, drink and instruction child rows taken from the draft tables. A flag of
     * YES requests a service charge, subject to the settings.
     */
    public void insert_product_to_cart(String pdt_id,String input_qty, String entry_mode, String service_charge_checkbox_status, String order_remark )
    {
        pdt_id_selected = pdt_id ;
        String add_method  ;
        Cursor cursor_cart ;

        // entry_mode = DECIDE | NEW

        Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] { pdt_id_selected });
        if (cursor!=null && cursor.moveToFirst())
        {
            add_method = "NEW";

            // NEW is the default. Only DECIDE can switch to UPDATE, and only when a cart row for
            // this product already exists.
            if  (entry_mode.equals("DECIDE"))
            {
                Log.d("QuickMode","Deciding");
                String quick_entry_mode;
                quick_entry_mode = cursor.getString(cursor.getColumnIndex("pdt_quick_mode_method"));
                Log.d("QuickMode","PDT: " + quick_entry_mode);
                if (quick_entry_mode.equals("ADD_TO_QUANTITY"))
                {
                    Log.d("QuickMode","Mode: Add to quantity");
                    cursor_cart = posDB.rawQuery("select * from t_cart where crt_product_id = ? ", new String[] { pdt_id_selected });
                    if (cursor_cart!=null && cursor_cart.moveToFirst())
                    {
                        add_method = "UPDATE" ;
                        Log.d("QuickMode","Add Mode: Update");
                    }
                    cursor_cart.close();
                }
            }

            if  (add_method.equals("UPDATE"))
            {
                // The timestamp is taken once and becomes the updated line's modified_date.
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";
                // If several cart lines hold this product, only the first row returned is updated.
                cursor_cart = posDB.rawQuery("select * from t_cart where crt_product_id = ? ", new String[] { pdt_id_selected });
                if (cursor_cart!=null && cursor_cart.moveToFirst())
                {
                    String selected_crt_id, gst_mode, gst_code;
                    double gst_amount,gst_percentage, total_amount;
                    double input_price, input_quantity, total_addon_amount, total_flavor_amount, total_drink_amount, before_gst_amount,
                            input_discount_percentage, input_discount_value,total_discount, this_item_service_charge_percentage,total_service_charge,
                            product_amount;

                    selected_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));


                    // The update path prices from values stored on the cart line (price, discount,
                    // tax rate and tax mode), not from the current product row.
                    gst_percentage =  Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_percentage")));
                    input_price =  Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price")));

                    input_quantity =  Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity")));
                    // The requested quantity is added to the stored one, so 2 in the cart plus 1
                    // gives 3.
                    input_quantity = input_quantity + Double.valueOf(input_qty );


                    input_discount_percentage =  Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage")));
                    input_discount_value =  Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value")));

                    // Addon and drink totals are re-summed from the child rows already linked to
                    // this line and added as they stand. The new quantity does not scale them.
                    product_amount = ( input_price * input_quantity );

                    total_addon_amount = 0 ;
                    Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                            "   where crd_crt_id = ? ", new String[] { selected_crt_id });
                    if (cursor_addon!=null && cursor_addon.getCount() >0 ) {
                        cursor_addon.moveToFirst();
                        if (cursor_addon != null) {
                            do {
                                total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount")) ;
                            } while (cursor_addon.moveToNext());
                        }
                    }
                    cursor_addon.close();

                    product_amount = product_amount + total_addon_amount ;

                    total_drink_amount = 0 ;
                    Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink " +
                            "   where crd_crt_id = ? ", new String[] { selected_crt_id });
                    if (cursor_drink!=null && cursor_drink.getCount() >0 ) {
                        cursor_drink.moveToFirst();
                        if (cursor_drink != null) {
                            do {
                                total_drink_amount = total_drink_amount + cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount")) ;
                            } while (cursor_drink.moveToNext());
                        }
                    }
                    cursor_drink.close();

                    product_amount = product_amount + total_drink_amount ;

                    total_flavor_amount = 0 ;

                    // The discount is the percentage of the pre-discount amount plus the fixed
                    // value, rounded. For example, 11.50 at 10% with 0.50 off gives 1.15 + 0.50 =
                    // 1.65, leaving 9.85 before tax.
                    total_discount = roundTwoDecimals(product_amount * input_discount_percentage / 100 + input_discount_value) ;
                    before_gst_amount = product_amount - total_discount;

                    this_item_service_charge_percentage = 0 ;
                    total_service_charge = 0 ;

                    // Service-charge rules, shared with the NEW path. With tax on and computed at
                    // HEADER, or with tax off, the line is charged only when service charge is
                    // computed per ITEM. With per-item tax it is always charged, and if subjected
                    // to tax it is folded into the taxable base. For example, 10.00 at 10% gives
                    // 1.00.
                    if (service_charge_checkbox_status.equals("YES"))
                    {
                        if (set_gst.equals("YES"))
                        {
                            if (set_gst_computation.equals("HEADER"))
                            {
                                if (set_service_charge_computation.equals("ITEM"))
                                {
                                    this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage) ;
                                    total_service_charge = before_gst_amount * this_item_service_charge_percentage / 100 ;
                                    total_service_charge = roundTwoDecimals(total_service_charge);
                                }
                            }
                            else {
                                this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage) ;
                                total_service_charge = before_gst_amount * this_item_service_charge_percentage / 100 ;
                                total_service_charge = roundTwoDecimals(total_service_charge);

                                if (set_service_charge_subjected_to_tax.equals("YES"))
                                {
                                    before_gst_amount = before_gst_amount +  total_service_charge  ;
                                }
                            }
                        }
                        else {
                            if (set_service_charge_computation.equals("ITEM"))
                            {
                                this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage) ;
                                total_service_charge = before_gst_amount * this_item_service_charge_percentage / 100 ;
                                total_service_charge = roundTwoDecimals(total_service_charge);
                            }
                        }
                    }

                    gst_mode = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode"));
                    gst_code = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code"));

                    gst_amount = 0 ;

                    // Per-item tax uses the line's stored mode. INCLUSIVE extracts tax from the
                    // amount: 9.85 at 6% gives 9.85 * 6 / 106 = 0.5575..., rounded to 0.56; the
                    // total stays 9.85 and the pre-tax amount becomes 9.29. Any other mode adds
                    // tax on top: 9.85 * 6 / 100 = 0.591, rounded to 0.59, for a total of 10.44.
                    if (set_gst.equals("YES")) {
                        if (set_gst_computation.equals("ITEM")) {

                            if (gst_mode.equals("INCLUSIVE")) {
                                gst_amount = (before_gst_amount * gst_percentage) / (100 + gst_percentage);
                                gst_amount = roundTwoDecimals(gst_amount);
                                total_amount = before_gst_amount;
                                total_amount = roundTwoDecimals(total_amount);
                                before_gst_amount = total_amount - gst_amount;
                            } else {
                                gst_amount = (before_gst_amount * gst_percentage) / 100;
                                gst_amount = roundTwoDecimals(gst_amount);
                                total_amount = before_gst_amount;
                                total_amount = roundTwoDecimals(total_amount + gst_amount);

                            }

                        }
                        else {
                            total_amount = before_gst_amount;
                            total_amount = roundTwoDecimals(total_amount);
                        }
                    }
                    else {
                        total_amount = before_gst_amount;
                        total_amount = roundTwoDecimals(total_amount);
                    }

                    // A charge not subjected to tax is added after tax. A charge subjected to tax
                    // reaches the total only through the taxable base, which happens only in the
                    // per-item tax branch above.
                    if (!set_service_charge_subjected_to_tax.equals("YES"))
                    {
                        total_amount  =  total_amount + total_service_charge  ;
                    }

                    // Computed numbers are written into the SQL as quoted text, while the row id
                    // is bound as a parameter. created_date is left as it was.
                    posDB.execSQL("update t_cart set " +
                            "crt_quantity = '" + String.valueOf(input_quantity) + "', " +
                            "      crt_price = '" + String.valueOf(input_price) + "', " +
                            "      crt_total_addon = '" + String.valueOf(total_addon_amount) + "', " +
                            "      crt_total_flavor = '" + String.valueOf(total_flavor_amount) + "', " +
                            "      crt_total_drink = '" + String.valueOf(total_drink_amount) + "', " +
                            "      crt_total_service_charge_percentage = '" + String.valueOf(this_item_service_charge_percentage) + "', " +
                            "      crt_total_service_charge = '" + String.valueOf(total_service_charge) + "', " +
                            "      crt_total_before_gst = '" + String.valueOf(before_gst_amount) + "', " +
                            "      crt_discount_percentage = '" + String.valueOf(input_discount_percentage) + "', " +
                            "      crt_discount_value = '" + String.valueOf(input_discount_value) + "', " +
                            "      crt_discount_total = '" + String.valueOf(total_discount) + "', " +
                            "      crt_gst_amount = '" + String.valueOf(gst_amount) + "', " +
                            "      crt_total_amount = '" + String.valueOf(total_amount) + "', " +
                            "      modified_date = '" + this_time_stamp + "'  where crt_id = ?  ;", new Object[] { selected_crt_id });

                }
                cursor_cart.close();


            }
            else {

                // NEW path: prices from the current product row and the staged draft selections.
                double product_price, product_qty, product_amount, this_addon_qty, this_flavor_qty, this_drink_qty;

                product_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price")));
                // Throws NumberFormatException if the quantity text is not a number. The callers
                // in this class pass 1 or the dialog text that passed validation.
                product_qty = Double.valueOf(input_qty.toString());
                product_amount = (product_price * product_qty);

                double total_addon_amount = 0;
                double this_addon_total_amount;
                Cursor cursor_addon_info, cursor_addon;
                // Sums quantity times the current t_addon price over every staged addon row,
                // skipping rows whose addon no longer exists. The cursor stays open because the
                // child-row inserts below walk it again.
                cursor_addon = posDB.rawQuery("select * from t_draft_select_addon ", null);
                if (cursor_addon != null && cursor_addon.getCount() > 0) {
                    cursor_addon.moveToFirst();
                    if (cursor_addon != null) {
                        do {

                            String this_addon_id, addon_name = "";
                            double addon_price;
                            this_addon_id = cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id"));

                            cursor_addon_info = posDB.rawQuery("select * from t_addon   " +
                                    " where add_id = ? ", new String[] { this_addon_id });
                            if (cursor_addon_info != null && cursor_addon_info.moveToFirst()) {

                                addon_name = cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"));
                                addon_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                this_addon_qty = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity"));

                                this_addon_total_amount = this_addon_qty * addon_price;

                                total_addon_amount = total_addon_amount + this_addon_total_amount;

                            }

                        } while (cursor_addon.moveToNext());
                    }
                }

                product_amount = product_amount + total_addon_amount;

                double total_flavor_amount = 0;
                double this_flavor_total_amount;
                Cursor cursor_flavor_info, cursor_flavor;
                // Flavours are summed the same way, from t_draft_select_flavor and t_flavor
                // prices, and their cursor is likewise kept for the inserts.
                cursor_flavor = posDB.rawQuery("select * from t_draft_select_flavor ", null);
                if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                    cursor_flavor.moveToFirst();
                    if (cursor_flavor != null) {
                        do {

                            String this_flavor_id, flavor_name = "";
                            double flavor_price;
                            this_flavor_id = cursor_flavor.getString(cursor_flavor.getColumnIndex("dsf_flavor_id"));

                            cursor_flavor_info = posDB.rawQuery("select * from t_flavor   " +
                                    " where fav_id = ? ", new String[] { this_flavor_id });
                            if (cursor_flavor_info != null && cursor_flavor_info.moveToFirst()) {

                                flavor_name = cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_name"));
                                flavor_price = cursor_flavor_info.getDouble(cursor_flavor_info.getColumnIndex("fav_price"));
                                this_flavor_qty = cursor_flavor.getDouble(cursor_flavor.getColumnIndex("dsf_quantity"));

                                this_flavor_total_amount = this_flavor_qty * flavor_price;

                                total_flavor_amount = total_flavor_amount + this_flavor_total_amount;

                            }

                        } while (cursor_flavor.moveToNext());
                    }
                }

                product_amount = product_amount + total_flavor_amount;

                double total_drink_amount = 0;
                double this_drink_total_amount;
                Cursor cursor_drink_info, cursor_drink;
                // Drinks are summed the same way, from t_draft_select_drink and t_drink prices.
                cursor_drink = posDB.rawQuery("select * from t_draft_select_drink ", null);
                if (cursor_drink != null && cursor_drink.getCount() > 0) {
                    cursor_drink.moveToFirst();
                    if (cursor_drink != null) {
                        do {

                            String this_drink_id, drink_name = "";
                            double drink_price;
                            this_drink_id = cursor_drink.getString(cursor_drink.getColumnIndex("dsd_drink_id"));

                            cursor_drink_info = posDB.rawQuery("select * from t_drink   " +
                                    " where drk_id = ? ", new String[] { this_drink_id });
                            if (cursor_drink_info != null && cursor_drink_info.moveToFirst()) {

                                drink_name = cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_name"));
                                drink_price = cursor_drink_info.getDouble(cursor_drink_info.getColumnIndex("drk_price"));
                                this_drink_qty = cursor_drink.getDouble(cursor_drink.getColumnIndex("dsd_quantity"));

                                this_drink_total_amount = this_drink_qty * drink_price;

                                total_drink_amount = total_drink_amount + this_drink_total_amount;

                            }

                        } while (cursor_drink.moveToNext());
                    }
                }

                product_amount = product_amount + total_drink_amount;

                double total_instruction_amount = 0;
                Cursor cursor_instruction_info, cursor_instruction;
                // Instructions carry no price. Each one is only looked up, and
                // total_instruction_amount stays 0, so product_amount is unchanged.
                cursor_instruction = posDB.rawQuery("select * from t_draft_select_instruction ", null);
                if (cursor_instruction != null && cursor_instruction.getCount() > 0) {
                    cursor_instruction.moveToFirst();
                    if (cursor_instruction != null) {
                        do {

                            String this_instruction_id;
                            this_instruction_id = cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_instruction_id"));

                            cursor_instruction_info = posDB.rawQuery("select * from t_instruction   " +
                                    " where ins_id = ? ", new String[] { this_instruction_id });
                            if (cursor_instruction_info != null) {
                                cursor_instruction_info.moveToFirst();
                            }

                        } while (cursor_instruction.moveToNext());
                    }
                }

                product_amount = product_amount + total_instruction_amount;

                double total_service_charge;

                double this_item_service_charge_percentage = 0;
                total_service_charge = 0;

                // Same service-charge rules as the update path, applied to the undiscounted amount
                // because a new line starts with no discount.
                if (service_charge_checkbox_status.equals("YES")) {

                    if (set_gst.equals("YES")) {
                        if (set_gst_computation.equals("HEADER")) {
                            if (set_service_charge_computation.equals("ITEM")) {
                                this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage);
                                total_service_charge = product_amount * this_item_service_charge_percentage / 100;
                                total_service_charge = roundTwoDecimals(total_service_charge);
                            }
                        } else {
                            this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage);
                            total_service_charge = product_amount * this_item_service_charge_percentage / 100;
                            total_service_charge = roundTwoDecimals(total_service_charge);

                            if (set_service_charge_subjected_to_tax.equals("YES")) {
                                product_amount = product_amount + total_service_charge;
                            }
                        }
                    } else {
                        if (set_service_charge_computation.equals("ITEM")) {
                            this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage);
                            total_service_charge = product_amount * this_item_service_charge_percentage / 100;
                            total_service_charge = roundTwoDecimals(total_service_charge);
                        }
                    }
                }

                // The tax rate comes from t_gst by the product's tax code. With no matching row
                // the rate is 0.
                Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code = ? ",
                        new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_gst_code"))) });

                double gst_percentage = 0;
                if (cursor_gst != null && cursor_gst.moveToFirst()) {
                    gst_percentage = cursor_gst.getDouble(cursor_gst.getColumnIndex("gst_percentage"));
                }

                String gst_mode = cursor.getString(cursor.getColumnIndex("pdt_gst_mode"));
                String gst_code = cursor.getString(cursor.getColumnIndex("pdt_gst_code"));

                double gst_amount = 0;

                double total_amount, before_gst_amount;

                before_gst_amount = product_amount;

                // With per-item tax, the mode decides inclusive or exclusive exactly as in the
                // update path. Otherwise the line is saved with an empty tax mode and code and a
                // zero rate, so a later quantity merge computes no tax for it.
                if (set_gst.equals("YES")) {
                    if (set_gst_computation.equals("ITEM")) {

                        if (gst_mode.equals("INCLUSIVE")) {
                            gst_amount = (before_gst_amount * gst_percentage) / (100 + gst_percentage);
                            gst_amount = roundTwoDecimals(gst_amount);
                            total_amount = before_gst_amount;
                            total_amount = roundTwoDecimals(total_amount);
                            before_gst_amount = total_amount - gst_amount;
                        } else {
                            gst_amount = (before_gst_amount * gst_percentage) / 100;
                            gst_amount = roundTwoDecimals(gst_amount);
                            total_amount = before_gst_amount;
                            total_amount = roundTwoDecimals(total_amount + gst_amount);

                        }

                    } else {
                        total_amount = product_amount;
                        total_amount = roundTwoDecimals(total_amount);
                        gst_mode = "";
                        gst_code = "";
                        gst_percentage = 0;
                    }
                } else {
                    total_amount = product_amount;
                    total_amount = roundTwoDecimals(total_amount);
                    gst_mode = "";
                    gst_code = "";
                    gst_percentage = 0;
                }

                // As in the update path, a charge not subjected to tax is added after tax.
                if (!set_service_charge_subjected_to_tax.equals("YES")) {
                    total_amount = total_amount + total_service_charge;
                }

                // One timestamp is shared by the new line and all its child rows, as both created
                // and modified date.
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                // The new line has crt_cart_id set to the literal 1 and its three discount columns
                // set to 0.00. The quantity is stored after passing through Double, so 2 becomes
                // 2.0.
                posDB.execSQL("insert into t_cart (   " +
                        "crt_cart_id ,   crt_product_id ,   crt_product_code,    crt_product_barcode,    crt_product_name,    crt_order_remark,    crt_price ,    crt_cost,  " +
                        "  crt_quantity,    crt_uom,    crt_total_addon,    crt_total_flavor,    crt_total_drink,    crt_discount_percentage,  " +
                        "  crt_discount_value,    crt_discount_total,    crt_total_service_charge_percentage,    crt_total_service_charge,    crt_total_before_gst,    crt_gst_mode,  " +
                        "  crt_gst_code,    crt_gst_percentage,    crt_gst_amount,    crt_total_amount,    created_date,    modified_date    ) values (  " +
                        "'1',   ?,   ?,   ?,   ?,  " +
                        " ?,   ?,   ?,   ?,   ?,  " +
                        " ?,   ?,   ?,   '0.00',   '0.00',   '0.00',   ?,  " +
                        " ?,   ?,   ?,   ?,   ?,   ?,   ?,  " +
                        " ?,  ?  );",
                        new Object[] {
                                cursor.getString(cursor.getColumnIndex("pdt_id")), cursor.getString(cursor.getColumnIndex("pdt_code")), cursor.getString(cursor.getColumnIndex("pdt_barcode")), cursor.getString(cursor.getColumnIndex("pdt_name")),
                                order_remark, cursor.getString(cursor.getColumnIndex("pdt_price")), cursor.getString(cursor.getColumnIndex("pdt_cost")), String.valueOf(0 + Double.valueOf(input_qty.toString())), cursor.getString(cursor.getColumnIndex("pdt_uom")),
                                String.valueOf(total_addon_amount), String.valueOf(total_flavor_amount), String.valueOf(total_drink_amount), String.valueOf(this_item_service_charge_percentage),
                                String.valueOf(total_service_charge), String.valueOf(before_gst_amount), gst_mode, gst_code, String.valueOf(gst_percentage), String.valueOf(gst_amount), String.valueOf(total_amount),
                                this_time_stamp, this_time_stamp });

                // The highest ROWID in t_cart is taken as the id of the line just inserted. It is
                // stored on every child row as the link back to this line, and stays 0 if the
                // query returns no row.
                Long lastId = 0L;
                String query_last_id = "SELECT ROWID from t_cart order by ROWID DESC limit 1; ";
                Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                if (cursor_last_id != null && cursor_last_id.moveToFirst())
                {
                    lastId = cursor_last_id.getLong(0);
                }

                // Rewinds the addon draft cursor and copies each staged addon with a quantity
                // above 0 into t_cart_addon. Each row gets the addon's current id, code, name,
                // price, cost and unit, and a total of quantity times price.
                if (cursor_addon != null && cursor_addon.getCount() > 0) {
                    cursor_addon.moveToFirst();
                    if (cursor_addon != null) {
                        do {

                            String this_addon_id, addon_name = "";
                            double addon_price;
                            this_addon_id = cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id"));

                            cursor_addon_info = posDB.rawQuery("select * from t_addon   " +
                                    " where add_id = ? ", new String[] { this_addon_id });
                            if (cursor_addon_info != null && cursor_addon_info.moveToFirst()) {

                                addon_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                this_addon_qty = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity"));

                                if (this_addon_qty > 0)
                                {
                                    this_addon_total_amount = this_addon_qty * addon_price;

                                    posDB.execSQL("insert into t_cart_addon (   " +
                                            "crd_cart_id ,   crd_crt_id ,   crd_addon_id ,   crd_addon_code,    " +
                                            "    crd_addon_name,    crd_price,    crd_cost,    crd_quantity ,  " +
                                            "  crd_uom,    crd_total_amount,    created_date,    modified_date    ) values (  " +
                                            "'1',   ?,   ?,   ?,   ?,  ?,   ?,  ?,   ?,  ?,   ?,  ?  );",
                                            new Object[] {
                                                    String.valueOf(lastId),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_id")),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_code")),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name")),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_price")),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_cost")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("dsa_quantity")),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_uom")),
                                                    String.valueOf(this_addon_total_amount),
                                                    this_time_stamp, this_time_stamp });

                                }



                            }

                        } while (cursor_addon.moveToNext());
                    }
                }

                // Flavour child rows are written for every staged flavour that still exists in
                // t_flavor, with no quantity filter.
                if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                    cursor_flavor.moveToFirst();
                    if (cursor_flavor != null) {
                        do {

                            String this_flavor_id, flavor_name = "";
                            double flavor_price;
                            this_flavor_id = cursor_flavor.getString(cursor_flavor.getColumnIndex("dsf_flavor_id"));

                            cursor_flavor_info = posDB.rawQuery("select * from t_flavor   " +
                                    " where fav_id = ? ", new String[] { this_flavor_id });
                            if (cursor_flavor_info != null && cursor_flavor_info.moveToFirst()) {

                                flavor_price = cursor_flavor_info.getDouble(cursor_flavor_info.getColumnIndex("fav_price"));
                                this_flavor_qty = cursor_flavor.getDouble(cursor_flavor.getColumnIndex("dsf_quantity"));

                                this_flavor_total_amount = this_flavor_qty * flavor_price;

                                posDB.execSQL("insert into t_cart_flavor (   " +
                                        "crf_cart_id ,   crf_crt_id ,   crf_flavor_id ,   crf_flavor_code,    " +
                                        "    crf_flavor_name,    crf_price,    crf_cost,    crf_quantity ,  " +
                                        "  crf_uom,    crf_total_amount,    created_date,    modified_date    ) values (  " +
                                        "'1',   ?,   ?,   ?,   ?,  ?,   ?,  ?,   ?,  ?,   ?,  ?  );",
                                        new Object[] {
                                                String.valueOf(lastId),
                                                cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_id")),
                                                cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_code")),
                                                cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_name")),
                                                cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_price")),
                                                cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_cost")),
                                                cursor_flavor.getString(cursor_flavor.getColumnIndex("dsf_quantity")),
                                                cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_uom")),
                                                String.valueOf(this_flavor_total_amount),
                                                this_time_stamp, this_time_stamp });

                            }

                        } while (cursor_flavor.moveToNext());
                    }
                }

                // Drink child rows are written the same way, for every staged drink found in
                // t_drink.
                if (cursor_drink != null && cursor_drink.getCount() > 0) {
                    cursor_drink.moveToFirst();
                    if (cursor_drink != null) {
                        do {

                            String this_drink_id, drink_name = "";
                            double drink_price;
                            this_drink_id = cursor_drink.getString(cursor_drink.getColumnIndex("dsd_drink_id"));

                            cursor_drink_info = posDB.rawQuery("select * from t_drink   " +
                                    " where drk_id = ? ", new String[] { this_drink_id });
                            if (cursor_drink_info != null && cursor_drink_info.moveToFirst()) {

                                drink_price = cursor_drink_info.getDouble(cursor_drink_info.getColumnIndex("drk_price"));
                                this_drink_qty = cursor_drink.getDouble(cursor_drink.getColumnIndex("dsd_quantity"));

                                this_drink_total_amount = this_drink_qty * drink_price;

                                posDB.execSQL("insert into t_cart_drink (   " +
                                        "crd_cart_id ,   crd_crt_id ,   crd_drink_id ,   crd_drink_code,    " +
                                        "    crd_drink_name,    crd_price,    crd_cost,    crd_quantity ,  " +
                                        "  crd_uom,    crd_total_amount,    created_date,    modified_date    ) values (  " +
                                        "'1',   ?,   ?,   ?,   ?,  ?,   ?,  ?,   ?,  ?,   ?,  ?  );",
                                        new Object[] {
                                                String.valueOf(lastId),
                                                cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_id")),
                                                cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_code")),
                                                cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_name")),
                                                cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_price")),
                                                cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_cost")),
                                                cursor_drink.getString(cursor_drink.getColumnIndex("dsd_quantity")),
                                                cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_uom")),
                                                String.valueOf(this_drink_total_amount),
                                                this_time_stamp, this_time_stamp });

                            }

                        } while (cursor_drink.moveToNext());
                    }
                }

                // Instruction child rows carry no price and are written only for a staged quantity
                // above 0.
                if (cursor_instruction != null && cursor_instruction.getCount() > 0) {
                    cursor_instruction.moveToFirst();
                    if (cursor_instruction != null) {
                        do {

                            String this_instruction_id;
                            double instruction_qty;
                            this_instruction_id = cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_instruction_id"));

                            cursor_instruction_info = posDB.rawQuery("select * from t_instruction   " +
                                    " where ins_id = ? ", new String[] { this_instruction_id });
                            if (cursor_instruction_info != null && cursor_instruction_info.moveToFirst()) {


                                instruction_qty = cursor_instruction.getDouble(cursor_instruction.getColumnIndex("dst_quantity"));

                                if (instruction_qty > 0)
                                {
                                    posDB.execSQL("insert into t_cart_instruction (   " +
                                            "cri_cart_id ,   cri_crt_id ,   cri_instruction_id ,   cri_instruction_code,    " +
                                            "    cri_instruction_name,    cri_quantity ,  " +
                                            "  cri_uom,  " +
                                            "  created_date,    modified_date    ) values (  " +
                                            "'1',   ?,   ?,   ?,   ?,  ?,   ?,  ?,  ?  );",
                                            new Object[] {
                                                    String.valueOf(lastId),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_id")),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_code")),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_name")),
                                                    cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_quantity")),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_uom")),
                                                    this_time_stamp, this_time_stamp });

                                }



                            }

                        } while (cursor_instruction.moveToNext());
                    }
                }


            }


            // The parent fragment, cast to f_order, reloads the cart and is then told the
            // product's name. Both calls run after the update path and the new-line path.
            call_refresh_cart mycall_refresh_cart = (f_order) getParentFragment();
            mycall_refresh_cart.refresh_cart();

            call_added_product mycall_added_product = (f_order) getParentFragment();
            mycall_added_product.inform_product_added(String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_name"))));
        }



    }

    /**
     * Fills the grid with ACTIVE categories; cat_sorting*1 forces numeric ordering, so 10 sorts
     * after 2. Categories use the product cell ids: id, code and name go to list_pdt_id,
     * list_pdt_code and list_pdt_name. The click listener relies on this mapping to read the
     * tapped category.
     */
    public void display_category()
    {
        current_grid_show_mode = "CATEGORY" ;

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        category_text.setText("All Categories");
        GridView_product.setAdapter(null);


        // ===================================

        Cursor c = posDB.rawQuery("select * from t_category " +
                "   where cat_status = 'ACTIVE' order by cat_sorting*1  ",null);


        if (c!=null && c.getCount() >0 )
        {

            int Column1 = c.getColumnIndex("cat_code");
            int Column2 = c.getColumnIndex("cat_name");
            int Column3 = c.getColumnIndex("cat_id");

            c.moveToFirst();
            if (c!=null){
                do{
                    String cat_code = c.getString(Column1);
                    String cat_name = c.getString(Column2);
                    String cat_id = c.getString(Column3);

                    map = new HashMap<String, String>();
                    map.put("code", cat_code);
                    map.put("name", cat_name);
                    map.put("id", cat_id);
                    mylist.add(map);
                }while(c.moveToNext());
            }
        }

        c.close();
        ListAdapter productListAdapter = new MySimpleCursorAdapter(getActivity(), mylist, R.layout.row_product_category_grid,
                new String[] { "id", "code", "name" },
                new int[] { R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name });

        GridView_product.setAdapter(productListAdapter);


    }

    /**
     * Fills the grid with ACTIVE products. With an empty search word it lists the given category.
     * Otherwise it matches the word anywhere in name, code or barcode across all categories, while
     * the category still supplies the header text and sort order.
     */
    public void display_product(String category, String search_word)
    {
        current_grid_show_mode = "PRODUCT" ;

        Cursor cursor_category = posDB.rawQuery("select * from t_category " +
                "   where cat_code = ? ", new String[] { category }) ;
        // If no category matches, as with an empty zoomed_in_category during a search, the header
        // text and category_item_sorting keep their previous values.
        if (cursor_category!=null && cursor_category.moveToFirst())
        {
            category_item_sorting = cursor_category.getString(cursor_category.getColumnIndex("cat_item_sorting"));
            category_text.setText(cursor_category.getString(cursor_category.getColumnIndex("cat_name")));

        }
        cursor_category.close();


        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;


        String query = " " ;
        String[] query_args = null ;
        if (search_word.equals(""))
        {
            query = " SELECT " +
                    "pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode  " +
                    "FROM t_product " +
                    " where pdt_category_code = ?  " +
                    " and pdt_status = 'ACTIVE'   " ;

            query_args = new String[] { category } ;
        }
        else {
            query = " SELECT " +
                    "pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom,  pdt_barcode  " +
                    "FROM t_product  where  pdt_status = 'ACTIVE'   " ;

            // search word is bound as a parameter
            query = query + " and  (  " +
                    " pdt_name like ?  " +
                    "or pdt_code like ?   " +
                    " or pdt_barcode like ?   " +
                    " )  " ;

            // Wraps the word in % wildcards and binds it as a parameter. SQLite LIKE ignores case
            // for ASCII letters, so tea matches Iced Tea and a code such as TEA01.
            String search_pattern = "%" + search_word + "%" ;
            query_args = new String[] { search_pattern, search_pattern, search_pattern } ;

        }

        // Empty or NAME sorts by name, CODE by code and PRICE by price. Any other value adds no
        // order by clause.
        if (category_item_sorting.equals(""))
        {
            query = query + " order by pdt_name   " ;
        }

        if (category_item_sorting.equals("CODE"))
        {
            query = query + " order by pdt_code   " ;
        }

        if (category_item_sorting.equals("NAME"))
        {
            query = query + " order by pdt_name   " ;
        }

        if (category_item_sorting.equals("PRICE"))
        {
            query = query + " order by pdt_price   " ;
        }

        Log.d("DebutProductSearch",query);
        // ===================================

        Cursor c = posDB.rawQuery(query,  query_args) ;


        if (c!=null && c.getCount() >0 )
        {
            int Column1 = c.getColumnIndex("pdt_code");
            int Column2 = c.getColumnIndex("pdt_name");
            int Column3 = c.getColumnIndex("pdt_price");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column6 = c.getColumnIndex("pdt_id");
            c.moveToFirst();
            if (c!=null){
                do{
                    String pdt_code = c.getString(Column1);
                    String pdt_name = c.getString(Column2);
                    // The price passes through float to text, so 3.50 shows as 3.5.
                    String pdt_price = String.valueOf(c.getFloat(Column3));
                    String pdt_uom = c.getString(Column4);
                    String pdt_id = c.getString(Column6);

                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("price", pdt_price);
                    map.put("uom", pdt_uom);
                    map.put("id", pdt_id);
                    mylist.add(map);
                }while(c.moveToNext());
            }
        }

        // Uses the same cell ids as the category grid plus price and unit, so the click listener
        // reads list_pdt_id to get the product.
        ListAdapter productListAdapter = new MySimpleCursorAdapter(getActivity(), mylist, R.layout.row_product_grid,
                new String[] { "id", "code", "name","price" ,"uom" },
                new int[] { R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_price, R.id.list_pdt_uom });
        GridView_product.setAdapter(productListAdapter);


    }

    /**
     * Grid cell adapter for both categories and products. Besides binding the map values, it
     * applies the code size and visibility and the name font-size settings, and shows a 100x100
     * thumbnail when pdt_<id>.jpg exists for the cell's id. In the category grid that id is
     * cat_id. Every layout it serves must contain list_pdt_id, list_pdt_code, list_pdt_name and
     * image_view_product, since each is used without a null check.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter {


        public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data,
                                     int resource, String from[], int to[])
        {

            super(context, data, resource, from, to);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);

            TextView this_selected_pdt_id = (TextView) view.findViewById(R.id.list_pdt_id);
            TextView this_selected_pdt_code = (TextView) view.findViewById(R.id.list_pdt_code);
            TextView this_selected_pdt_name = (TextView) view.findViewById(R.id.list_pdt_name);

            ImageView photo_imageview = (ImageView) view.findViewById(R.id.image_view_product);
            photo_imageview.setDrawingCacheEnabled(true);

            // setTextSize without a unit uses scaled pixels, so this is 20sp.
            if (set_use_big_product_code.equals("YES"))
            {
                this_selected_pdt_code.setTextSize(20);
                this_selected_pdt_code.setTextColor(Color.BLACK);
            }

            if (set_order_product_show_code.equals("YES"))
            {
                this_selected_pdt_code.setVisibility(View.VISIBLE);
            } else {
                this_selected_pdt_code.setVisibility(View.GONE);
            }

            // NORMAL, SMALL and BIG map to 16, 12 and 20 dip. Any other value keeps the layout's
            // size.
            if (set_order_product_font_size.equals("NORMAL"))
            {
                this_selected_pdt_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
            if (set_order_product_font_size.equals("SMALL"))
            {
                this_selected_pdt_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
            if (set_order_product_font_size.equals("BIG"))
            {
                this_selected_pdt_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }

            // When the file exists, the photo is decoded at full size and then cropped to a
            // centred 100x100 thumbnail. This happens on every getView call for the cell, on the
            // UI thread.
            final File file = new File(photo_path + "pdt_" + this_selected_pdt_id.getText().toString() + ".jpg");
            if(file.exists())    {
                Uri uri=Uri.parse(photo_path + "pdt_" + this_selected_pdt_id.getText().toString() + ".jpg");

                Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getPath()), 100, 100);
                photo_imageview.setImageBitmap(ThumbImage);
            }

            return view;
        }

    }

    /**
     * Addon rows with +/- buttons. Each click re-reads the row's shown quantity, changes it, and
     * keeps one t_draft_select_addon row per addon id: updated if present, inserted if not,
     * deleted once the quantity reaches 0. The shown quantity must parse as an integer.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter {

        public MyAddonSelectionAdapter(Context context, List<? extends Map<String, ?>> data,
                                       int resource, String from[], int to[])
        {

            super(context, data, resource, from, to);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {

            View view = super.getView(position, convertView, parent);
            TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
            String addon_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_addon_qty);

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            // Plus has no upper limit. Each press adds one, so 2 becomes 3 and the draft row is
            // set to 3.
            button_plus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Cursor cursor_addon ;
                    this_qty = Integer.valueOf(qty.getText().toString()) ;

                        this_qty = this_qty + 1 ;
                        qty.setText(String.valueOf(this_qty));

                        cursor_addon = posDB.rawQuery("select * from t_draft_select_addon " +
                                "   where dsa_addon_id = ? ", new String[] { addon_id_selected });
                        if (cursor_addon != null && cursor_addon.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_addon set " +
                                    "   dsa_quantity = '" + String.valueOf(this_qty) + "'  " +
                                    " where  dsa_addon_id = ?  ;", new Object[] { String.valueOf(addon_id_selected) });
                        } else {
                            posDB.execSQL("insert into t_draft_select_addon (   " +
                                    "dsa_addon_id ,   dsa_quantity    ) values (  " +
                                    "?,   " +
                                    "'" + String.valueOf(this_qty) + "'   );", new Object[] { String.valueOf(addon_id_selected) });
                        }


                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            // Minus never goes below 0. Going from 1 to 0 deletes the draft row, so
            // insert_product_to_cart skips the addon.
            button_minus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Cursor cursor_addon ;
                    this_qty = Integer.valueOf(qty.getText().toString()) ;

                    if (this_qty > 0)
                    {
                        this_qty = this_qty - 1 ;
                        qty.setText(String.valueOf(this_qty));

                        if (this_qty < 1)
                        {
                            posDB.execSQL("delete from  t_draft_select_addon " +
                                    "   where  dsa_addon_id = ?  ;", new Object[] { String.valueOf(addon_id_selected) });
                        }
                        else {


                            cursor_addon = posDB.rawQuery("select * from t_draft_select_addon " +
                                    "   where dsa_addon_id = ? ", new String[] { addon_id_selected });
                            if (cursor_addon != null && cursor_addon.moveToFirst()) {
                                posDB.execSQL("update t_draft_select_addon set " +
                                        "   dsa_quantity = '" + String.valueOf(this_qty) + "'  " +
                                        " where  dsa_addon_id = ?  ;", new Object[] { String.valueOf(addon_id_selected) });
                            } else {
                                posDB.execSQL("insert into t_draft_select_addon (   " +
                                        "dsa_addon_id ,   dsa_quantity    ) values (  " +
                                        "?,   " +
                                        "'" + String.valueOf(this_qty) + "'   );", new Object[] { String.valueOf(addon_id_selected) });
                            }
                        }
                    }

                }
            });


            return view;
        }

    }

    /**
     * Instruction rows work like addon rows but act as an on/off choice. Plus only acts while the
     * quantity is below 1, so the quantity never exceeds 1.
     */
    public class MyInstructionSelectionAdapter extends SimpleAdapter {

        public MyInstructionSelectionAdapter(Context context, List<? extends Map<String, ?>> data,
                                       int resource, String from[], int to[])
        {

            super(context, data, resource, from, to);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {

            View view = super.getView(position, convertView, parent);
            TextView txt = (TextView) view.findViewById(R.id.list_instruction_id);
            String instruction_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_instruction_qty);

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Cursor cursor_instruction ;
                    this_qty = Integer.valueOf(qty.getText().toString()) ;

                         if (this_qty < 1)
                         {
                            this_qty = this_qty + 1 ;
                            qty.setText(String.valueOf(this_qty));

                            cursor_instruction = posDB.rawQuery("select * from t_draft_select_instruction " +
                                 "   where dst_instruction_id = ? ", new String[] { instruction_id_selected });
                        if (cursor_instruction != null && cursor_instruction.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_instruction set " +
                                    "   dst_quantity = '" + String.valueOf(this_qty) + "'  " +
                                    " where  dst_instruction_id = ?  ;", new Object[] { String.valueOf(instruction_id_selected) });
                         } else {
                             posDB.execSQL("insert into t_draft_select_instruction (   " +
                                    "dst_instruction_id ,   dst_quantity    ) values (  " +
                                   "?,   " +
                                   "'" + String.valueOf(this_qty) + "'   );", new Object[] { String.valueOf(instruction_id_selected) });
                         }
                             }

                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            // Minus from 1 to 0 deletes the instruction's draft row. At 0 it does nothing.
            button_minus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Cursor cursor_instruction ;
                    this_qty = Integer.valueOf(qty.getText().toString()) ;

                    if (this_qty > 0)
                    {
                        this_qty = this_qty - 1 ;
                        qty.setText(String.valueOf(this_qty));

                        if (this_qty < 1)
                        {
                            posDB.execSQL("delete from t_draft_select_instruction " +
                                   "  where  dst_instruction_id = ?  ;", new Object[] { String.valueOf(instruction_id_selected) });
                        }
                        else {


                            cursor_instruction = posDB.rawQuery("select * from t_draft_select_instruction " +
                                    "   where dst_instruction_id = ? ", new String[] { instruction_id_selected });
                            if (cursor_instruction != null && cursor_instruction.moveToFirst()) {
                                posDB.execSQL("update t_draft_select_instruction set " +
                                        "   dst_quantity = '" + String.valueOf(this_qty) + "'  " +
                                        " where  dst_instruction_id = ?  ;", new Object[] { String.valueOf(instruction_id_selected) });
                            } else {
                                posDB.execSQL("insert into t_draft_select_instruction (   " +
                                        "dst_instruction_id ,   dst_quantity    ) values (  " +
                                       "?,   " +
                                        "'" + String.valueOf(this_qty) + "'   );", new Object[] { String.valueOf(instruction_id_selected) });
                            }
                        }
                    }

                }
            });


            return view;
        }

    }

    /**
     * Sets a ListView's height to the sum of its rows' measured heights plus the dividers between
     * them, so the list can sit inside a ScrollView without scrolling itself. It does nothing if
     * no adapter is set. For example, three 60px rows with 1px dividers give 180 + 2 = 182.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Rows are measured one at a time, passing the previous view back in for reuse. This
            // also runs the adapter's getView, including any click-handler setup it does.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }


    /**
     * Reports whether Double.parseDouble accepts the text: 12.5 and 1e3 give true, and abc gives
     * false. parseDouble trims surrounding whitespace, and a null argument throws
     * NullPointerException rather than returning false.
     */
    public static boolean isNumeric(String str) {
        try

        {
            double d = Double.parseDouble(str);
        } catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }


    /**
     * Rounds to at most two decimals by formatting and then parsing back. DecimalFormat rounds
     * half-even, so 0.125 becomes 0.12 and 0.375 becomes 0.38, and trailing zeros drop, so 2.50
     * becomes 2.5. US symbols keep the dot separator, so Double.valueOf can parse the text
     * whatever the device locale.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }


}
