/*
 * Prepares the app's local SQLite storage on every launch, optionally reports the device to a
 * cloud registration service, and then moves to the next screen after a delay. onCreate opens
 * three database files and creates each table if it is absent. It adds any column an older
 * database lacks, using isFieldExist to check, and seeds one default settings row. When a network
 * is active it sends a GET request carrying the device id and company name, and reads the XML
 * reply through getNode. A BLOCKED license clears the client key and opens the auth screen at
 * once; otherwise a delayed task blanks the active-user row and opens login when any user exists,
 * or MainActivity when none does.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Splash activity whose work all happens in onCreate, so the table creation, the column checks and
 * the registration request run again on every launch, in that order, before the navigation timer
 * is posted.
 */
public class SplashScreen extends Activity {

    /**
     * Handles to three separate database files. posDB holds settings, master data, users and the
     * cart. tranDB holds the live invoice and stock records. archiveDB holds tables with the same
     * names and nearly the same columns as tranDB.
     */
    SQLiteDatabase posDB,tranDB,archiveDB;
    String current_full_name,current_user_name,current_email,current_ic_no;
    download_data MyDownloadData;
    boolean is_login;
    /**
     * Holds the register elements from the most recent registration reply; each parse replaces it,
     * and it is read only inside the loop that checks the license.
     */
    NodeList nodelist;
    /**
     * Delay in milliseconds before the navigation task runs. It counts from the moment the task is
     * posted, which comes only after the schema work and any registration request, so the real
     * wait on screen is longer than this value.
     */
    private static int SPLASH_TIME_OUT = 3000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // openOrCreateDatabase creates the file on first launch and reopens the same file
        // afterwards. Other screens must use these exact names to reach this data. MODE_PRIVATE
        // keeps each file in the app's own storage.
        posDB = openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_order_transaction_db", Context.MODE_PRIVATE, null);
        archiveDB = openOrCreateDatabase("pkopitiam_order_archive_db", Context.MODE_PRIVATE, null);
        // Permitting everything on the thread policy removes StrictMode's ban on network access
        // from the main thread, which lets the HTTP registration below run inside onCreate without
        // a NetworkOnMainThreadException. The user interface stays blocked until that request
        // returns or times out.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Settings table that the rest of this method treats as a single row. Its defaults give a
        // fresh install the same values that the guarded ALTER steps below give an upgraded
        // database.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_setting ( set_id INTEGER  PRIMARY KEY ASC, " +
                "set_company_name VARCHAR,  " +
                "set_company_address VARCHAR,  " +
                "set_server_address VARCHAR,  " +
                "set_gst VARCHAR,  " +
                "set_gst_computation VARCHAR,  " +
                "set_gst_percentage real,  " +
                "set_special_password VARCHAR,  " +
                "set_folder_path VARCHAR,  " +
                "set_quick_mode VARCHAR default 'NO',  " +
                "set_order_category_mode VARCHAR default 'SWIPE',  " +
                "set_next_order_no integer ,  " +
                "set_operation_mode VARCHAR default 'TABLE_SERVICE',  " +
                "set_grid_column_count integer default '4',  " +
                "set_order_product_font_size VARCHAR default 'NORMAL',  " +
                "set_order_product_show_code VARCHAR default 'YES',  " +
                "set_use_big_product_code VARCHAR default 'NO',  " +
                "set_service_charge_percentage REAL default '0',  " +
                "set_service_charge_subjected_to_tax VARCHAR default 'NO',  " +
                "set_service_charge_default_to_all_item VARCHAR default 'NO',  " +
                "set_service_charge_computation VARCHAR default 'HEADER',  " +
                "set_proforma_printer_ip VARCHAR default '',  " +
                "set_client_username VARCHAR ,  " +
                "set_client_key VARCHAR " +
                ");");


        // Each guarded ALTER adds a column only when it is missing, which covers databases created
        // before the column was part of the CREATE statement. On a fresh install the CREATE
        // already includes the column and the check skips it. SQLite rejects ADD for a column that
        // already exists, so the guard is also what lets this code run again on every launch.
        if(isFieldExist(posDB,"t_setting","set_use_big_product_code") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_use_big_product_code varchar default 'NO' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_proforma_printer_ip") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_proforma_printer_ip varchar default '' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_service_charge_computation") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_service_charge_computation varchar default 'HEADER' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_service_charge_subjected_to_tax") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_service_charge_subjected_to_tax varchar default 'NO' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_service_charge_default_to_all_item") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_service_charge_default_to_all_item varchar default 'NO' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_service_charge_percentage") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_service_charge_percentage real default '0' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_order_product_font_size") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_order_product_font_size VARCHAR default 'NORMAL' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_order_product_show_code") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_order_product_show_code VARCHAR default 'YES' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_grid_column_count") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_grid_column_count integer default '4' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_order_category_mode") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_order_category_mode varchar default 'SWIPE' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_quick_mode") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_quick_mode varchar default 'NO' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_operation_mode") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_operation_mode varchar default 'TABLE_SERVICE' ; ");
        }
        // set_auto_print_invoice and set_print_quantity are not in the CREATE statement. Every
        // database, new or old, therefore gets these two columns only from these ALTERs, on its
        // first launch with this code.
        if(isFieldExist(posDB,"t_setting","set_auto_print_invoice") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_auto_print_invoice varchar default 'NO' ; ");
        }
        if(isFieldExist(posDB,"t_setting","set_print_quantity") == false ) {
            posDB.execSQL("ALTER TABLE t_setting " +
                    "  ADD set_print_quantity varchar default '1' ; ");
        }

        // Seeds a default settings row when the table is empty, so that later reads of the first
        // row find values. On a first launch, moveToFirst fails, so one row is inserted with a
        // placeholder company name and address, an empty client key and password, and the folder
        // '/storage'. Columns with a default take it, and the rest, such as set_next_order_no,
        // stay null. On later launches a row exists and nothing is inserted.
        Cursor cursor_check_setting = posDB.rawQuery("select    " +
                "set_id  " +
                "from t_setting     ",null);
        if (cursor_check_setting == null || !cursor_check_setting.moveToFirst()) {
            posDB.execSQL("INSERT INTO t_setting ( " +
                    "set_company_name,  " +
                    "set_company_address,  " +
                    "set_client_key,  " +
                    "set_special_password,  " +
                    "set_folder_path " +
                    ") " +
                    " VALUES  " +
                    "('COMPANY NAME', 'Company Address', '', '', '/storage' " +
                    ");");
        }
        cursor_check_setting.close();

        // User accounts. The delayed navigation task opens login when this table holds at least
        // one row.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_user ( usr_id INTEGER  PRIMARY KEY ASC, usr_full_name VARCHAR,  usr_name VARCHAR,  usr_password VARCHAR,  usr_group VARCHAR,  usr_orderapp_order VARCHAR default '',  usr_orderapp_inventory VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");
        if(isFieldExist(posDB,"t_user","usr_orderapp_order") == false ) {
            posDB.execSQL("ALTER TABLE t_user" +
                    "   ADD usr_orderapp_order VARCHAR default '' ; ");
        }
        if(isFieldExist(posDB,"t_user","usr_orderapp_inventory") == false ) {
            posDB.execSQL("ALTER TABLE t_user" +
                    "   ADD usr_orderapp_inventory VARCHAR default '' ; ");
        }

        // Holds the signed-in user's name and group. The delayed task blanks these fields on each
        // launch, but this method never inserts a row here, so that blanking only affects rows
        // that other code has written.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_user_active ( aur_id INTEGER  PRIMARY KEY ASC, aur_full_name VARCHAR,  aur_name VARCHAR,  aur_group VARCHAR,  aur_orderapp_order VARCHAR default '',  aur_orderapp_inventory VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");
        if(isFieldExist(posDB,"t_user_active","aur_orderapp_order") == false ) {
            posDB.execSQL("ALTER TABLE t_user_active" +
                    "   ADD aur_orderapp_order VARCHAR default '' ; ");
        }
        if(isFieldExist(posDB,"t_user_active","aur_orderapp_inventory") == false ) {
            posDB.execSQL("ALTER TABLE t_user_active" +
                    "   ADD aur_orderapp_inventory VARCHAR default '' ; ");
        }

        // cat_item_sorting is added for older databases in the same way as the settings columns.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_category ( cat_id INTEGER  PRIMARY KEY ASC, cat_code VARCHAR,  cat_name VARCHAR,  cat_sorting VARCHAR,  cat_item_sorting VARCHAR default '',  cat_status VARCHAR,  created_date VARCHAR,  modified_date VARCHAR  );");
        if(isFieldExist(posDB,"t_category","cat_item_sorting") == false ) {
            posDB.execSQL("ALTER TABLE t_category " +
                    "  ADD cat_item_sorting VARCHAR default '' ; ");
        }

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_printer ( prt_id INTEGER  PRIMARY KEY ASC, prt_code VARCHAR,  prt_name VARCHAR,  prt_ip VARCHAR,  prt_port VARCHAR,  created_date VARCHAR,  modified_date VARCHAR  );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_floor ( flr_id INTEGER  PRIMARY KEY ASC, flr_name VARCHAR,  flr_status VARCHAR,  flr_sort_key VARCHAR,  created_date VARCHAR,  modified_date VARCHAR  );");

        // Table layout rows store integer position and size fields, a shape string, and a badge
        // count that defaults to 0.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_table ( tbl_id INTEGER  PRIMARY KEY ASC, tbl_name VARCHAR,  tbl_floor VARCHAR,  tbl_position_x INTEGER,  tbl_position_y INTEGER,  tbl_shape VARCHAR,  tbl_width INTEGER,  tbl_height INTEGER,  tbl_badge_count integer default '0',  created_date VARCHAR,  modified_date VARCHAR  );");

        // Product master with five price levels and five printer codes per product. Stock balance,
        // GST code and mode, and the quick-mode and inventory-tracking options are stored on the
        // same row.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_product ( pdt_id INTEGER  PRIMARY KEY ASC, " +
                "pdt_code VARCHAR, " +
                "pdt_barcode VARCHAR, " +
                "pdt_category_code VARCHAR, " +
                "pdt_name VARCHAR, " +
                "pdt_uom VARCHAR, " +
                "pdt_price REAL,  pdt_price_2 REAL,  pdt_price_3 REAL,  pdt_price_4 REAL,  pdt_price_5 REAL,  " +
                "pdt_printer1_code VARCHAR,  " +
                "pdt_printer2_code VARCHAR,  " +
                "pdt_printer3_code VARCHAR,  " +
                "pdt_printer4_code VARCHAR,  " +
                "pdt_printer5_code VARCHAR,  " +
                "pdt_cost REAL,  " +
                "pdt_gst_code VARCHAR,  " +
                "pdt_gst_mode VARCHAR,  " +
                "pdt_balance REAL,  " +
                "pdt_supplier VARCHAR, " +
                "pdt_brand VARCHAR,  " +
                "pdt_category_1 VARCHAR,  " +
                "pdt_category_2 VARCHAR,  " +
                "pdt_category_3 VARCHAR,  " +
                "pdt_quick_mode_method VARCHAR default 'NEW_CART_ITEM',  " +
                "pdt_inventory_tracking VARCHAR default '',  " +
                "pdt_decimal_quantity integer default '0',  " +
                "pdt_status VARCHAR,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");
        // The index covers code, then barcode, then name. SQLite can use it for lookups that
        // filter on pdt_code first. A search on barcode or name alone cannot use it, because
        // neither is the leading column.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_pdt " +
                "        ON t_product (pdt_code,pdt_barcode,pdt_name)  ;");
        // Three product columns are added by guarded ALTERs for older databases. Their defaults
        // match the CREATE statement: 0 for decimal quantity, 'NEW_CART_ITEM' for quick-mode
        // method, and empty text for inventory tracking.
        if(isFieldExist(posDB,"t_product","pdt_decimal_quantity") == false ) {
            posDB.execSQL("ALTER TABLE t_product " +
                    "  ADD pdt_decimal_quantity integer default '0'; ");
        }
        if(isFieldExist(posDB,"t_product","pdt_quick_mode_method") == false ) {
            posDB.execSQL("ALTER TABLE t_product " +
                    "  ADD pdt_quick_mode_method varchar default 'NEW_CART_ITEM'; ");
        }
        if(isFieldExist(posDB,"t_product","pdt_inventory_tracking") == false ) {
            posDB.execSQL("ALTER TABLE t_product " +
                    "  ADD pdt_inventory_tracking varchar default ''; ");
        }
        // Replaces null stock balances with 0, so that SQL arithmetic on pdt_balance does not turn
        // into null. Once no nulls remain, the statement matches no rows and changes nothing.
        posDB.execSQL("update t_product set pdt_balance = 0 where pdt_balance is null; ");
        posDB.execSQL("update t_product set pdt_balance = 0 where pdt_balance is null; ");
        posDB.execSQL("update t_product set pdt_balance = 0 where pdt_balance is null; ");
        posDB.execSQL("update t_product set pdt_balance = 0 where pdt_balance is null; ");
        posDB.execSQL("update t_product set pdt_balance = 0 where pdt_balance is null; ");
        posDB.execSQL("update t_product set pdt_balance = 0 where pdt_balance is null; ");

        // Add-ons, drinks, flavors and instructions each get a master table shaped like the
        // product table (code, name, unit, five prices, cost, GST code, balance, status) and an
        // index on code and name.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_addon ( add_id INTEGER  PRIMARY KEY ASC, " +
                "add_code VARCHAR, " +
                "add_name VARCHAR, " +
                "add_uom VARCHAR, " +
                "add_price REAL,  add_price_2 REAL,  add_price_3 REAL,  add_price_4 REAL,  add_price_5 REAL,  " +
                "add_cost REAL,  " +
                "add_gst_code VARCHAR,  " +
                "add_balance REAL,  " +
                "add_status VARCHAR,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_add " +
                "        ON t_addon (add_code,add_name)  ;");
        // Each assignment table links one master row id to one product id, which ties an extra to
        // the products it may be offered with.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_addon_assignment ( asg_id INTEGER  PRIMARY KEY ASC, asg_addon_id integer,  asg_product_id integer,  created_date VARCHAR,  modified_date VARCHAR  );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_flavor ( fav_id INTEGER  PRIMARY KEY ASC, " +
                "fav_code VARCHAR, " +
                "fav_name VARCHAR, " +
                "fav_uom VARCHAR, " +
                "fav_price REAL,  fav_price_2 REAL,  fav_price_3 REAL,  fav_price_4 REAL,  fav_price_5 REAL,  " +
                "fav_cost REAL,  " +
                "fav_gst_code VARCHAR,  " +
                "fav_balance REAL,  " +
                "fav_status VARCHAR,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_fav " +
                "        ON t_flavor (fav_code,fav_name)  ;");
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_flavor_assignment ( asgf_id INTEGER  PRIMARY KEY ASC, asgf_flavor_id integer,  asgf_product_id integer,  created_date VARCHAR,  modified_date VARCHAR  );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_drink ( drk_id INTEGER  PRIMARY KEY ASC, " +
                "drk_code VARCHAR, " +
                "drk_name VARCHAR, " +
                "drk_uom VARCHAR, " +
                "drk_price REAL,  drk_price_2 REAL,  drk_price_3 REAL,  drk_price_4 REAL,  drk_price_5 REAL,  " +
                "drk_cost REAL,  " +
                "drk_gst_code VARCHAR,  " +
                "drk_balance REAL,  " +
                "drk_status VARCHAR,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_drk " +
                "        ON t_drink (drk_code,drk_name)  ;");
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_drink_assignment ( asgd_id INTEGER  PRIMARY KEY ASC, asgd_drink_id integer,  asgd_product_id integer,  created_date VARCHAR,  modified_date VARCHAR  );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_instruction ( ins_id INTEGER  PRIMARY KEY ASC, " +
                "ins_code VARCHAR, " +
                "ins_name VARCHAR, " +
                "ins_uom VARCHAR, " +
                "ins_price REAL,  ins_price_2 REAL,  ins_price_3 REAL,  ins_price_4 REAL,  ins_price_5 REAL,  " +
                "ins_cost REAL,  " +
                "ins_gst_code VARCHAR,  " +
                "ins_balance REAL,  " +
                "ins_status VARCHAR,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_ins " +
                "        ON t_instruction (ins_code,ins_name)  ;");
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_instruction_assignment ( asgi_id INTEGER  PRIMARY KEY ASC, asgi_instruction_id integer,  asgi_product_id integer,  created_date VARCHAR,  modified_date VARCHAR  );");

        // Tax rates keyed by gst_code, each with its own percentage, alongside the single
        // set_gst_percentage held in settings.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_gst ( gst_id INTEGER  PRIMARY KEY ASC, " +
                "gst_code VARCHAR,  " +
                "gst_name VARCHAR,  " +
                "gst_percentage REAL,   " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        // The t_cart_ tables hold the current sale's customer, its table with number of guests,
        // and its payments, kept separately from the cart lines in t_cart.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_customer ( ctc_id INTEGER  PRIMARY KEY ASC, " +
                "ctc_code VARCHAR,  " +
                "ctc_name VARCHAR,  " +
                "ctc_gst_no VARCHAR,  " +
                "ctc_discount_percentage REAL,  " +
                "ctc_address_billing VARCHAR,  " +
                "ctc_address_delivery VARCHAR,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        // ctb_no_of_pax is in the CREATE statement and is also added by a guarded ALTER for older
        // databases.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_table ( ctb_id INTEGER  PRIMARY KEY ASC, ctb_table VARCHAR default '',  ctb_no_of_pax VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");
        if(isFieldExist(posDB,"t_cart_table","ctb_no_of_pax") == false ) {
            posDB.execSQL("ALTER TABLE t_cart_table " +
                    "  ADD ctb_no_of_pax varchar default ''; ");
        }

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_payment ( ctp_id INTEGER  PRIMARY KEY ASC, ctp_code VARCHAR,  ctp_name VARCHAR,  ctp_amount REAL,  created_date VARCHAR,  modified_date VARCHAR  );");


        // Cart lines. Each row stores its own copies of the product code, barcode, name, price,
        // customer fields and tax values, not only ids, alongside its discount, service charge,
        // before-tax and final totals.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart ( crt_id INTEGER  PRIMARY KEY ASC, " +
                "crt_cart_id VARCHAR, " +
                "crt_customer_code VARCHAR, " +
                "crt_customer_name VARCHAR, " +
                "crt_customer_address_billing VARCHAR, " +
                "crt_customer_address_delivery VARCHAR, " +
                "crt_customer_gst_no VARCHAR, " +
                "crt_customer_discount REAL, " +
                "crt_product_id INTEGER, " +
                "crt_product_code VARCHAR, " +
                "crt_product_barcode VARCHAR, " +
                "crt_product_name VARCHAR, " +
                "crt_order_remark VARCHAR default '', " +
                "crt_price REAL,  " +
                "crt_cost REAL,  " +
                "crt_quantity REAL,  " +
                "crt_uom VARCHAR,  " +
                "crt_total_addon REAL,  " +
                "crt_total_drink REAL,  " +
                "crt_total_flavor REAL,  " +
                "crt_attribute VARCHAR,  " +
                "crt_size VARCHAR,  " +
                "crt_discount_percentage REAL,  " +
                "crt_discount_value REAL,  " +
                "crt_discount_total REAL,  " +
                "crt_total_service_charge_percentage REAL default '0',  " +
                "crt_total_service_charge REAL default '0',  " +
                "crt_total_before_gst REAL,  " +
                "crt_gst_mode VARCHAR, " +
                "crt_gst_code VARCHAR, " +
                "crt_gst_percentage REAL, " +
                "crt_gst_amount REAL,  " +
                "crt_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");


        // crt_serial_no is never part of the CREATE statement. It exists only after this ALTER has
        // run, on fresh and old databases alike.
        if(isFieldExist(posDB,"t_cart","crt_order_remark") == false ) {
            posDB.execSQL("ALTER TABLE t_cart " +
                    "  ADD crt_order_remark VARCHAR default ''; ");
        }
        if(isFieldExist(posDB,"t_cart","crt_total_service_charge_percentage") == false ) {
            posDB.execSQL("ALTER TABLE t_cart " +
                    "  ADD crt_total_service_charge_percentage REAL default '0'; ");
        }
        if(isFieldExist(posDB,"t_cart","crt_total_service_charge") == false ) {
            posDB.execSQL("ALTER TABLE t_cart " +
                    "  ADD crt_total_service_charge REAL default '0'; ");
        }
        if(isFieldExist(posDB,"t_cart","crt_serial_no") == false ) {
            posDB.execSQL("ALTER TABLE t_cart " +
                    "  ADD crt_serial_no VARCHAR default ''; ");
        }
        // Child rows of a cart line: crd_crt_id holds the t_cart row id and crd_cart_id the cart
        // id text. The drink table below uses the same crd_ prefix for its columns, so in a query
        // that joins both tables the columns must be qualified by table name.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_addon ( crd_id INTEGER  PRIMARY KEY ASC, " +
                "crd_cart_id VARCHAR, " +
                "crd_crt_id INTEGER, " +
                "crd_addon_id integer, " +
                "crd_addon_code VARCHAR, " +
                "crd_addon_name VARCHAR, " +
                "crd_price REAL,  " +
                "crd_cost REAL,  " +
                "crd_quantity REAL,  " +
                "crd_uom VARCHAR,  " +
                "crd_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_flavor ( crf_id INTEGER  PRIMARY KEY ASC, " +
                "crf_cart_id VARCHAR, " +
                "crf_crt_id INTEGER, " +
                "crf_flavor_id integer, " +
                "crf_flavor_code VARCHAR, " +
                "crf_flavor_name VARCHAR, " +
                "crf_price REAL,  " +
                "crf_cost REAL,  " +
                "crf_quantity REAL,  " +
                "crf_uom VARCHAR,  " +
                "crf_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_drink ( crd_id INTEGER  PRIMARY KEY ASC, " +
                "crd_cart_id VARCHAR, " +
                "crd_crt_id INTEGER, " +
                "crd_drink_id integer, " +
                "crd_drink_code VARCHAR, " +
                "crd_drink_name VARCHAR, " +
                "crd_price REAL,  " +
                "crd_cost REAL,  " +
                "crd_quantity REAL,  " +
                "crd_uom VARCHAR,  " +
                "crd_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_instruction ( cri_id INTEGER  PRIMARY KEY ASC, " +
                "cri_cart_id VARCHAR, " +
                "cri_crt_id INTEGER, " +
                "cri_instruction_id integer, " +
                "cri_instruction_code VARCHAR, " +
                "cri_instruction_name VARCHAR, " +
                "cri_price REAL,  " +
                "cri_cost REAL,  " +
                "cri_quantity REAL,  " +
                "cri_uom VARCHAR,  " +
                "cri_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        // Draft tables hold the extras and quantities picked before they are written to a cart
        // line. Their id columns are VARCHAR, while the master ids are INTEGER.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_addon ( dsa_id INTEGER  PRIMARY KEY ASC, dsa_addon_id VARCHAR,  dsa_quantity REAL,  created_date VARCHAR,  modified_date VARCHAR  );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_drink ( dsd_id INTEGER  PRIMARY KEY ASC, dsd_drink_id VARCHAR,  dsd_quantity REAL,  created_date VARCHAR,  modified_date VARCHAR  );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_flavor ( dsf_id INTEGER  PRIMARY KEY ASC, dsf_flavor_id VARCHAR,  dsf_quantity REAL,  created_date VARCHAR,  modified_date VARCHAR  );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_instruction ( dst_id INTEGER  PRIMARY KEY ASC, dst_instruction_id VARCHAR,  dst_quantity REAL,  created_date VARCHAR,  modified_date VARCHAR  );");

        // order header
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_header ( ivh_id INTEGER  PRIMARY KEY ASC, " +
                "ivh_doc_no VARCHAR, " +
                "ivh_invoice_no VARCHAR, " +
                "ivh_table VARCHAR, " +
                "ivh_customer_code VARCHAR, " +
                "ivh_customer_name VARCHAR, " +
                "ivh_customer_address_billing VARCHAR, " +
                "ivh_customer_address_delivery VARCHAR, " +
                "ivh_customer_gst_no VARCHAR, " +
                "ivh_customer_discount REAL, " +
                "ivh_date DATE, " +
                "ivh_discount_total REAL,  " +
                "ivh_total_before_gst REAL,  " +
                "ivh_gst_amount REAL,  " +
                "ivh_total_amount REAL,  " +
                "ivh_rounding_amount REAL,  " +
                "ivh_total_amount_rounded REAL,  " +
                "ivh_payment_amount REAL,  " +
                "ivh_change_amount REAL,  " +
                "ivh_status VARCHAR, " +
                "ivh_total_forfeit  real,  " +
                "ivh_closing_batch  varchar,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        // order header
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_header ( ivh_id INTEGER  PRIMARY KEY ASC, " +
                "ivh_doc_no VARCHAR, " +
                "ivh_invoice_no VARCHAR, " +
                "ivh_table VARCHAR, " +
                "ivh_customer_code VARCHAR, " +
                "ivh_customer_name VARCHAR, " +
                "ivh_customer_address_billing VARCHAR, " +
                "ivh_customer_address_delivery VARCHAR, " +
                "ivh_customer_gst_no VARCHAR, " +
                "ivh_customer_discount REAL, " +
                "ivh_date DATE, " +
                "ivh_discount_total REAL,  " +
                "ivh_total_before_gst REAL,  " +
                "ivh_gst_amount REAL,  " +
                "ivh_total_amount REAL,  " +
                "ivh_rounding_amount REAL,  " +
                "ivh_total_amount_rounded REAL,  " +
                "ivh_payment_amount REAL,  " +
                "ivh_change_amount REAL,  " +
                "ivh_status VARCHAR, " +
                "ivh_total_forfeit  real,  " +
                "ivh_closing_batch  varchar,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        // invoice payment
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_payment ( ivp_id INTEGER  PRIMARY KEY ASC, ivp_doc_no VARCHAR,  ivp_ivh_id INTEGER,  ivp_payment_code VARCHAR,  ivp_payment_name VARCHAR,  ivp_amount REAL,  ivp_change REAL,  created_date VARCHAR,  modified_date VARCHAR  );");
        // Payment rows point to their invoice by both ivp_ivh_id and ivp_doc_no. The live and
        // archive files get the same payment columns.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_payment ( ivp_id INTEGER  PRIMARY KEY ASC, ivp_doc_no VARCHAR,  ivp_ivh_id INTEGER,  ivp_payment_code VARCHAR,  ivp_payment_name VARCHAR,  ivp_amount REAL,  ivp_change REAL,  created_date VARCHAR,  modified_date VARCHAR  );");

        // order item
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item ( ivi_id INTEGER  PRIMARY KEY ASC, " +
                "ivi_header_id INTEGER, " +
                "ivi_doc_no VARCHAR, " +
                "ivi_order_id INTEGER, " +
                "ivi_order_no VARCHAR, " +
                "ivi_product_id INTEGER, " +
                "ivi_product_code VARCHAR, " +
                "ivi_product_barcode VARCHAR, " +
                "ivi_product_name VARCHAR, " +
                "ivi_price REAL,  " +
                "ivi_cost REAL,  " +
                "ivi_quantity REAL,  " +
                "ivi_uom VARCHAR,  " +
                "ivi_attribute VARCHAR,  " +
                "ivi_size VARCHAR,  " +
                "ivi_total_addon REAL,  " +
                "ivi_discount_percentage REAL,  " +
                "ivi_discount_value REAL,  " +
                "ivi_discount_total REAL,  " +
                "ivi_total_before_gst REAL,  " +
                "ivi_gst_mode VARCHAR, " +
                "ivi_gst_code VARCHAR, " +
                "ivi_gst_percentage REAL, " +
                "ivi_gst_amount REAL,  " +
                "ivi_total_amount REAL,  " +
                "ivi_status VARCHAR, " +
                "ivi_printer1 VARCHAR, " +
                "ivi_printer2 VARCHAR, " +
                "ivi_printer3 VARCHAR, " +
                "ivi_printer4 VARCHAR, " +
                "ivi_printer5 VARCHAR, " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        // order item
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item ( ivi_id INTEGER  PRIMARY KEY ASC, " +
                "ivi_header_id INTEGER, " +
                "ivi_doc_no VARCHAR, " +
                "ivi_order_id INTEGER, " +
                "ivi_order_no VARCHAR, " +
                "ivi_product_id INTEGER, " +
                "ivi_product_code VARCHAR, " +
                "ivi_product_barcode VARCHAR, " +
                "ivi_product_name VARCHAR, " +
                "ivi_price REAL,  " +
                "ivi_cost REAL,  " +
                "ivi_quantity REAL,  " +
                "ivi_uom VARCHAR,  " +
                "ivi_attribute VARCHAR,  " +
                "ivi_size VARCHAR,  " +
                "ivi_total_addon REAL,  " +
                "ivi_total_drink REAL,  " +
                "ivi_total_flavor REAL,  " +
                "ivi_discount_percentage REAL,  " +
                "ivi_discount_value REAL,  " +
                "ivi_discount_total REAL,  " +
                "ivi_total_before_gst REAL,  " +
                "ivi_gst_mode VARCHAR, " +
                "ivi_gst_code VARCHAR, " +
                "ivi_gst_percentage REAL, " +
                "ivi_gst_amount REAL,  " +
                "ivi_total_amount REAL,  " +
                "ivi_status VARCHAR, " +
                "ivi_printer1 VARCHAR, " +
                "ivi_printer2 VARCHAR, " +
                "ivi_printer3 VARCHAR, " +
                "ivi_printer4 VARCHAR, " +
                "ivi_printer5 VARCHAR, " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        // The two item tables start from different CREATE statements: the archive version already
        // has ivi_total_drink and ivi_total_flavor and the live one does not. These paired ALTERs
        // bring ivi_doc_no and both totals into each file, so after they run those columns exist
        // in both.
        if(isFieldExist(tranDB,"t_invoice_item","ivi_doc_no") == false ) {
            tranDB.execSQL("ALTER TABLE t_invoice_item " +
                    "  ADD ivi_doc_no varchar ; ");
        }
        if(isFieldExist(archiveDB,"t_invoice_item","ivi_doc_no") == false ) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item " +
                    "  ADD ivi_doc_no varchar ; ");
        }

        if(isFieldExist(tranDB,"t_invoice_item","ivi_total_drink") == false ) {
            tranDB.execSQL("ALTER TABLE t_invoice_item " +
                    "  ADD ivi_total_drink real ; ");
        }
        if(isFieldExist(archiveDB,"t_invoice_item","ivi_total_drink") == false ) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item " +
                    "  ADD ivi_total_drink real ; ");
        }

        if(isFieldExist(tranDB,"t_invoice_item","ivi_total_flavor") == false ) {
            tranDB.execSQL("ALTER TABLE t_invoice_item " +
                    "  ADD ivi_total_flavor real ; ");
        }
        if(isFieldExist(archiveDB,"t_invoice_item","ivi_total_flavor") == false ) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item " +
                    "  ADD ivi_total_flavor real ; ");
        }

        // ivi_serial_no and ivi_remark are added only in tranDB, so the archive item table does
        // not have these two columns.
        if(isFieldExist(tranDB,"t_invoice_item","ivi_serial_no") == false ) {
            tranDB.execSQL("ALTER TABLE t_invoice_item " +
                    "  ADD ivi_serial_no varchar default '' ; ");
        }
        if(isFieldExist(tranDB,"t_invoice_item","ivi_remark") == false ) {
            tranDB.execSQL("ALTER TABLE t_invoice_item " +
                    "  ADD ivi_remark varchar default '' ; ");
        }

        // order item detail
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_addon ( ivd_id INTEGER  PRIMARY KEY ASC, " +
                "ivd_header_id INTEGER, " +
                "ivd_doc_no varchar, " +
                "ivd_order_no VARCHAR, " +
                "ivd_orh_id INTEGER, " +
                "ivd_ivi_id INTEGER, " +
                "ivd_addon_id integer, " +
                "ivd_addon_code VARCHAR, " +
                "ivd_addon_name VARCHAR, " +
                "ivd_price REAL,  " +
                "ivd_cost REAL,  " +
                "ivd_quantity REAL,  " +
                "ivd_uom VARCHAR,  " +
                "ivd_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        // order item detail
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_addon ( ivd_id INTEGER  PRIMARY KEY ASC, " +
                "ivd_header_id INTEGER, " +
                "ivd_doc_no varchar, " +
                "ivd_order_no VARCHAR, " +
                "ivd_orh_id INTEGER, " +
                "ivd_ivi_id INTEGER, " +
                "ivd_addon_id integer, " +
                "ivd_addon_code VARCHAR, " +
                "ivd_addon_name VARCHAR, " +
                "ivd_price REAL,  " +
                "ivd_cost REAL,  " +
                "ivd_quantity REAL,  " +
                "ivd_uom VARCHAR,  " +
                "ivd_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");


        // Adds ivd_doc_no to both addon detail tables for databases created before it was part of
        // the CREATE statement.
        if(isFieldExist(tranDB,"t_invoice_item_addon","ivd_doc_no") == false ) {
            tranDB.execSQL("ALTER TABLE t_invoice_item_addon " +
                    "  ADD ivd_doc_no varchar ; ");
        }
        if(isFieldExist(archiveDB,"t_invoice_item_addon","ivd_doc_no") == false ) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item_addon " +
                    "  ADD ivd_doc_no varchar ; ");
        }


        // The drink, flavor and instruction detail tables follow the addon layout, pointing back
        // to their invoice by header id, doc number and order number, and to their item row
        // through the _ivi_id column. Each is created in both files.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_drink ( ivk_id INTEGER  PRIMARY KEY ASC, " +
                "ivk_header_id INTEGER, " +
                "ivk_doc_no varchar, " +
                "ivk_order_no VARCHAR, " +
                "ivk_orh_id INTEGER, " +
                "ivk_ivi_id INTEGER, " +
                "ivk_drink_id integer, " +
                "ivk_drink_code VARCHAR, " +
                "ivk_drink_name VARCHAR, " +
                "ivk_price REAL,  " +
                "ivk_cost REAL,  " +
                "ivk_quantity REAL,  " +
                "ivk_uom VARCHAR,  " +
                "ivk_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_drink ( ivk_id INTEGER  PRIMARY KEY ASC, " +
                "ivk_header_id INTEGER, " +
                "ivk_doc_no varchar, " +
                "ivk_order_no VARCHAR, " +
                "ivk_orh_id INTEGER, " +
                "ivk_ivi_id INTEGER, " +
                "ivk_drink_id integer, " +
                "ivk_drink_code VARCHAR, " +
                "ivk_drink_name VARCHAR, " +
                "ivk_price REAL,  " +
                "ivk_cost REAL,  " +
                "ivk_quantity REAL,  " +
                "ivk_uom VARCHAR,  " +
                "ivk_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_flavor ( ivf_id INTEGER  PRIMARY KEY ASC, " +
                "ivf_header_id INTEGER, " +
                "ivf_doc_no varchar, " +
                "ivf_order_no VARCHAR, " +
                "ivf_orh_id INTEGER, " +
                "ivf_ivi_id INTEGER, " +
                "ivf_flavor_id integer, " +
                "ivf_flavor_code VARCHAR, " +
                "ivf_flavor_name VARCHAR, " +
                "ivf_price REAL,  " +
                "ivf_cost REAL,  " +
                "ivf_quantity REAL,  " +
                "ivf_uom VARCHAR,  " +
                "ivf_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_flavor ( ivf_id INTEGER  PRIMARY KEY ASC, " +
                "ivf_header_id INTEGER, " +
                "ivf_doc_no varchar, " +
                "ivf_order_no VARCHAR, " +
                "ivf_orh_id INTEGER, " +
                "ivf_ivi_id INTEGER, " +
                "ivf_flavor_id integer, " +
                "ivf_flavor_code VARCHAR, " +
                "ivf_flavor_name VARCHAR, " +
                "ivf_price REAL,  " +
                "ivf_cost REAL,  " +
                "ivf_quantity REAL,  " +
                "ivf_uom VARCHAR,  " +
                "ivf_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_instruction ( ivt_id INTEGER  PRIMARY KEY ASC, " +
                "ivt_header_id INTEGER, " +
                "ivt_doc_no varchar, " +
                "ivt_order_no VARCHAR, " +
                "ivt_orh_id INTEGER, " +
                "ivt_ivi_id INTEGER, " +
                "ivt_instruction_id integer, " +
                "ivt_instruction_code VARCHAR, " +
                "ivt_instruction_name VARCHAR, " +
                "ivt_price REAL,  " +
                "ivt_cost REAL,  " +
                "ivt_quantity REAL,  " +
                "ivt_uom VARCHAR,  " +
                "ivt_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_instruction ( ivt_id INTEGER  PRIMARY KEY ASC, " +
                "ivt_header_id INTEGER, " +
                "ivt_doc_no varchar, " +
                "ivt_order_no VARCHAR, " +
                "ivt_orh_id INTEGER, " +
                "ivt_ivi_id INTEGER, " +
                "ivt_instruction_id integer, " +
                "ivt_instruction_code VARCHAR, " +
                "ivt_instruction_name VARCHAR, " +
                "ivt_price REAL,  " +
                "ivt_cost REAL,  " +
                "ivt_quantity REAL,  " +
                "ivt_uom VARCHAR,  " +
                "ivt_total_amount REAL,  " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        // Payment modes are stored with the other master data in posDB, not in the invoice files.
        // The exact-amount and forfeit options are text columns.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_payment_mode ( pym_id INTEGER  PRIMARY KEY ASC, pym_code VARCHAR, pym_name VARCHAR, pym_exact_amount VARCHAR, pym_forfeit VARCHAR, pym_default REAL,  created_date VARCHAR,  modified_date VARCHAR  );");



        // Each stock movement records the balance before, the quantity added, the quantity removed
        // and the balance after, with a status and a sync flag. The same table is created in both
        // files.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_stock_transaction  ( tra_id INTEGER  PRIMARY KEY ASC, " +
                "tra_date DATE, " +
                "tra_description VARCHAR, " +
                "tra_user VARCHAR, " +
                "tra_product_id INTEGER, " +
                "tra_product_code VARCHAR, " +
                "tra_balance_before REAL,  " +
                "tra_quantity_plus REAL,  " +
                "tra_quantity_minus REAL,  " +
                "tra_balance_after REAL,  " +
                "tra_status VARCHAR, " +
                "tra_sync VARCHAR, " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_stock_transaction  ( tra_id INTEGER  PRIMARY KEY ASC, " +
                "tra_date DATE, " +
                "tra_description VARCHAR, " +
                "tra_user VARCHAR, " +
                "tra_product_id INTEGER, " +
                "tra_product_code VARCHAR, " +
                "tra_balance_before REAL,  " +
                "tra_quantity_plus REAL,  " +
                "tra_quantity_minus REAL,  " +
                "tra_balance_after REAL,  " +
                "tra_status VARCHAR, " +
                "tra_sync VARCHAR, " +
                "created_date VARCHAR,  modified_date VARCHAR  );");

        // Without an active network the whole registration step is skipped and only the timer
        // runs. An active network does not mean the server can be reached, so the timeouts below
        // still apply.
        if (isNetworkConnected()) {
            // ANDROID_ID identifies the device to the registration service. It is URL-encoded into
            // the query string together with the company name.
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String company_name = "";
            // Reads the company name from the first settings row. The seed insert above ensures
            // that row exists, but if the query found nothing the name would stay empty and still
            // be sent.
            Cursor cursor_get_setting = posDB.rawQuery("select * from t_setting ",null);
            if (cursor_get_setting != null && cursor_get_setting.moveToFirst()) {
                company_name = cursor_get_setting.getString(cursor_get_setting.getColumnIndex("set_company_name"));
            }

            String login_link;
            StringBuilder login_string = new StringBuilder();
            // Builds a GET URL carrying the device id, a fixed app code and the company name.
            // Uri.encode escapes spaces and reserved characters, so the seeded name COMPANY NAME
            // is sent as COMPANY%20NAME.
            login_link = getString(R.string.system_cloud_server_url)+"/register.php?id="+
                    Uri.encode(android_id)+"&app=PKOPITIAM_ORDER_ANDROID&company="+Uri.encode(company_name);
            try {
                Log.d("PCloudRegister","Start");
                try {
                    URL url = new URL(login_link);
                    Log.d("PCloudRegister","Connect: "+login_link);
                    // Connect and read each wait at most 3000 ms. Both waits happen before the
                    // splash timer is posted, so a slow server adds its delay on top of
                    // SPLASH_TIME_OUT.
                    int TIMEOUT_VALUE = 3000;

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(true);
                    urlConnection.setConnectTimeout(TIMEOUT_VALUE); // 3 second timeout
                    urlConnection.setReadTimeout(TIMEOUT_VALUE);
                    urlConnection.connect();
                    Log.d("PCloudRegister","Connected");
                    // HttpURLConnection throws an IOException here for an HTTP error status such
                    // as 404 or 500. That is caught below, logged, and startup goes on as if the
                    // device were registered.
                    InputStream inputStream = urlConnection.getInputStream();
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource source = new InputSource(inputStream);

                    // Parses the whole reply as XML. A reply that is not well-formed XML raises
                    // SAXException, which is logged, and startup continues normally.
                    Document doc = db.parse(source);
                    doc.getDocumentElement().normalize();

                    // Checks every register element in the reply. If there are none, the loop does
                    // nothing and the device is treated as not blocked.
                    nodelist = doc.getElementsByTagName(("register"));
                    Log.d("PCloudRegister","Return Result Read");
                    //looping, needed in this case only if there is many array of things.
                    for (int i = 0; i < nodelist.getLength(); i++)
                    {
                        Node nNode = nodelist.item(i);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            try {
                                Element eElement = (Element) nNode;

                                // getNode returns the text of the first license child, and equals
                                // compares it exactly. Only the exact value BLOCKED takes this
                                // branch; any other text, including an empty string, logs
                                // Registered and moves on.
                                if(getNode( "license", eElement).equals("BLOCKED")){
                                    // The update has no WHERE clause, so it clears the client key
                                    // in every settings row.
                                    posDB.execSQL("update t_setting " +
                                            " set set_client_key = ''   ;");
                                    Log.d("PCloudRegister","Blocked");
                                    // Returning here leaves onCreate before the delayed task is
                                    // posted, so auth is the only screen opened. Without the
                                    // return, the timer would later open login or MainActivity as
                                    // well.
                                    Intent act_enter = new Intent(this, auth.class);
                                    startActivity(act_enter);
                                    finish();
                                    return;
                                } else {
                                    Log.d("PCloudRegister","Registered");
                                }
                            }catch (Exception e){
                                Log.e("PCloudRegister", "XML Parsing Exception ", e);
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    Log.e("PCloudRegister", "URL Malformed ", e);
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    Log.e("PCloudRegister", "Protocal Exception ", e);
                    e.printStackTrace();
                } catch (SocketTimeoutException e) {
                    Log.e("PCloudRegister", "SocketTimeoutException ", e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("PCloudRegister", "IO Exception ", e);
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    Log.e("PCloudRegister", "Configuration Exception ", e);
                    e.printStackTrace();
                } catch (SAXException e) {
                    Log.e("PCloudRegister", "SAX Exception ", e);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("PCloudRegister", "Exception ", e);
                    e.printStackTrace();
                }

                Log.d("PCloudRegister","Done");
            } catch (Exception e) {
                Log.e("PCloudRegister", "Connection Fail: ", e);
            }
        }

        // A Handler created without a Looper binds to the current thread's looper, here the main
        // thread, so run executes on the UI thread once the delay has passed.
        new Handler().postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer.
             */

            @Override
            public void run() {
                // Clear the active user session
                posDB.execSQL("update t_user_active set   " +
                        " aur_full_name = '',   " +
                        " aur_name = '',   " +
                        " aur_group = ''  ;");

                // Any row in t_user sends the user to login. An empty table sends them straight to
                // MainActivity; for example, a fresh install with no users skips login.
                Cursor cursor_user = posDB.rawQuery("select * from t_user    ",null);
                if (cursor_user != null && cursor_user.moveToFirst()) {
                    Intent act_login = new Intent(SplashScreen.this, login.class);
                    startActivity(act_login);
                    finish();
                } else {
                    Intent act_enter = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(act_enter);
                    finish();
                }
                // finish only marks the activity to close and does not stop this method, so the
                // cursor is still closed after either branch.
                cursor_user.close();

            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Returns the value of the first child node of the first sTag element under eElement. For
     * <license>BLOCKED</license> it returns BLOCKED, and for <license/> it returns an empty
     * string. When no sTag element exists, item(0) is null and the call throws, so callers must
     * catch. When that first child is an element rather than text, its node value is null, and the
     * equals call in the caller then throws.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if(nlList.item(0) == null){
            return "";
        }
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

    /**
     * Learns the column names from the query's result metadata without reading any rows, so it
     * works the same on an empty table. getColumnIndex gives -1 for an absent column, which makes
     * this return false; any other index returns true. A table that does not exist makes rawQuery
     * throw, so each call must come after the matching CREATE TABLE.
     */
    public boolean isFieldExist(SQLiteDatabase dbName, String tableName, String fieldName) {
        boolean isExist = true;
        Cursor res = dbName.rawQuery("select * from " + tableName + "; ", null);
        int res_2 = res.getColumnIndex(fieldName);
        res.close();
        if (res_2 == -1) {
            return false;
        }

        return isExist;
    }

    /**
     * Reports true whenever the system has an active default network, even one that is still
     * connecting or has no internet access. Calling getActiveNetworkInfo needs the
     * ACCESS_NETWORK_STATE permission.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}
