/*
 * Lists the products marked for inventory tracking from a local SQLite database, filtered by
 * category and by optional search text, and lets the user post a stock count for one product.
 * Tapping a row runs download_product_balance for that product's code, and only a true result
 * opens a full-screen count dialog. The dialog has three linked fields (new count, plus, minus),
 * and the field that has focus drives the other two. Confirming compares the count with the stored
 * balance and sends any difference as JSON through send_inventory_posting_data. Only a successful
 * send updates the local balance and writes a row to the transaction database; the list is then
 * rebuilt in every case.
 */
package my.com.jallevo.pkopitiamv1_order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class stock_count_tab_content extends Fragment {

	/**
	 * Category code for the list filter; display_product treats the value "ALL" as no category
	 * filter.
	 */
	String selected_category="";
	/**
	 * Both timestamps are built when Confirm is pressed and read later by the posting callback,
	 * which runs after the network send.
	 */
	String this_time_stamp;
	String this_time_stamp_date;
	/**
	 * Set by pop_product_edit_count and read by the confirm handler and its async callback to find
	 * the same product row again.
	 */
	String pdt_id_selected="";
	private int yr, mon, dy, hr, min, sec;
	/**
	 * Updated by focusListener, and null when focus leaves. Each quantity watcher acts only when
	 * its own field has focus, so the setText calls it makes on the other two fields do not start
	 * their watchers in turn.
	 */
	View focusedView;
	Context this_context;	
	int this_qty;
	boolean send_posting_success=false;

	LinkedHashMap mapData_color;
	LinkedHashMap mapData_pattern;
	LinkedHashMap mapData_size;
	
	/**
	 * Copies of the values computed on Confirm, kept as fields so the async posting callback can
	 * read them after onClick has returned.
	 */
	Double final_user_selected_qty=0.00;
	Double final_user_plus=0.00;
	Double final_user_minus=0.00;
	String final_user_input_description="";
	/**
	 * posDB holds t_user_active, t_setting, t_product and t_draft_select_addon; tranDB holds
	 * t_stock_transaction. Both are opened in onCreateView and closed when the view or the
	 * fragment is destroyed.
	 */
	SQLiteDatabase posDB;
	SQLiteDatabase tranDB;
	
	SwipeRefreshLayout ProductSwipeRefreshLayout;
	Toast toast;
    /**
     * Full name from the first t_user_active row. It is sent as "user" and logged as tra_user, and
     * it stays empty if that table has no rows.
     */
    String current_full_name="";

	 /**
	  * No-argument constructor for framework recreation; the category then comes back from the
	  * arguments bundle in onCreateView.
	  */
	 public stock_count_tab_content(){
	 }

	 /**
	  * The category is saved both in the field and in the arguments, so an instance rebuilt
	  * through the empty constructor still gets it.
	  */
	 public stock_count_tab_content(Context context, String cat_code){	
		
		this.selected_category=cat_code; 
		this_context=context;
		Bundle args = new Bundle();
		args.putString("selected_category", cat_code);
		setArguments(args);
	
	}
	


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	ListView productList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rowView = inflater.inflate(R.layout.tab_stock_count, null); 
		// Arguments take precedence, so a recreated fragment restores its category even though the
		// field starts as "".
		if (getArguments() != null) selected_category = getArguments().getString("selected_category");
		

	    
	    // Opened on every onCreateView, because onDestroyView closes both handles and a later view
	    // must reopen them.
	    posDB=getActivity().openOrCreateDatabase("pkopitiam_order_db", Context.MODE_PRIVATE, null);
		tranDB=getActivity().openOrCreateDatabase("pkopitiam_order_transaction_db", Context.MODE_PRIVATE, null);
		//get_current_active user
		Cursor cursor_active=posDB.rawQuery("select * from t_user_active     ", null);
	    // Only the first active-user row is read.
	    if(cursor_active!=null && cursor_active.moveToFirst())
	    {
	    	current_full_name=String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_full_name")));
	    	
	    }
	    cursor_active.close();
		
		
		Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
		if(cursor!=null)
		{
			cursor.moveToFirst();
		}
		cursor.close();
		

		 
		 // productList must be assigned before display_product runs, since display_product sets
		 // this list's adapter.
		 productList = (ListView)rowView.findViewById(R.id.productList);
		 // The product id comes from the row's list_pdt_id view, which the adapter fills from the
		 // "id" key. The id is looked up to get pdt_code, which is read into the task's arguments
		 // before the cursor closes.
		 AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
				  @Override
				  public void onItemClick(AdapterView<?> parent, final View view,
				    int position, long id) {
				   final TextView txt=(TextView) view.findViewById(R.id.list_pdt_id);
				   
				Cursor cursor_pdt_name=posDB.rawQuery("select * from t_product where pdt_id='"+txt.getText().toString()+"' ", null);
			    if(cursor_pdt_name!=null  && cursor_pdt_name.moveToFirst()) {
				//download balance from backoffice, then open the count dialog on success
			    new download_product_balance(getContext(),cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_code")),new download_product_balance.AsynResponse(){
					@Override
					public void processFinish(Boolean output) {
						 // On a false result no dialog opens and the user sees nothing from this
						 // handler.
						 if (output) {
							 pop_product_edit_count(txt.getText().toString());
						  }

					}}).execute( );
			        }
			    cursor_pdt_name.close();

				  }};
				  
				 productList.setOnItemClickListener(itemClickListener);
		 
		 
		// Initial fill with no search text, which still adds the LIKE clause with the pattern
		// "%%".
		display_product(selected_category,"");
		

			
		ProductSwipeRefreshLayout = (SwipeRefreshLayout) rowView.findViewById(R.id.product_swipe_refresh_layout);
			// Pull-to-refresh reloads the list from the local table only.
			ProductSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			    @Override
			    public void onRefresh() {
			        refresh_product();
			    	
			    }
			});

		 
		SearchView searchView = (SearchView)rowView.findViewById(R.id.productSearch);
		// Closing the search box drops the search filter but keeps the category filter.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

		    @Override
		    public boolean onClose() {
		    	display_product(selected_category,"");
		        return false;
		    }
		});
	    
		// Filtering happens only on submit; onQueryTextChange does nothing, so typing alone leaves
		// the list as it is.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
		    public boolean onQueryTextSubmit(final String search_word) {
				
					
				   display_product(selected_category,search_word);
		        
		        // Returning false lets the SearchView also run its default submit handling.
		        return false;
		    }

			

			@Override
			public boolean onQueryTextChange(final String newText) {
				return false;
			}
		});
		
	
		return rowView;
	}
	
	
	
	@Override
	public void onDestroyView() {
	  super.onDestroyView();
		// Guarded by isOpen because onDestroy closes the same handles again after onDestroyView.
		if (posDB.isOpen())
		{
			posDB.close();
		   	}
		
		if (tranDB.isOpen())
		{
		tranDB.close();
		
	}
		
	}
	
	@Override
	public void onDestroy() {
	  super.onDestroy();
		if (posDB.isOpen())
		{
			posDB.close();
		   	}
		
		if (tranDB.isOpen())
		{
		tranDB.close();
		
	}
		
	}
	
	
	@Override
	public void onResume() {//fires when navigating back to the fragment
	  super.onResume();
	   
	   // Rebuilt on each resume, so the list shows balances saved while the fragment was away.
	   display_product(selected_category,"");
	  
	}
	
	

	/**
	 * Clears t_draft_select_addon, builds the count dialog for one product id, wires the three
	 * quantity watchers and fills in the stored name and balance. The Confirm and Close buttons
	 * are then handed to CustomListener. Expects posDB to be open, so it only works while the view
	 * exists.
	 */
	public void pop_product_edit_count(final String pdt_id) {
		
		this.pdt_id_selected=pdt_id;
		posDB.execSQL( "delete from  t_draft_select_addon ;");
		    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
	        View promptView = layoutInflater.inflate(R.layout.prompt_count, null,false);
	        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
	        alertDialogBuilder.setView(promptView);
	        TextView promptview_product_text=(TextView) promptView.findViewById(R.id.textView_product_text);
	        final TextView current_qty=(TextView) promptView.findViewById(R.id.product_current_balance);
	        final EditText plus_qty= (EditText) promptView.findViewById(R.id.product_add_quantity);
	        final EditText minus_qty=(EditText) promptView.findViewById(R.id.product_minus_quantity);
	        final EditText input_qty= (EditText) promptView.findViewById(R.id.product_quantity);
	     
/// edittext event
	        
	        plus_qty.setOnFocusChangeListener(focusListener);
	        minus_qty.setOnFocusChangeListener(focusListener);
	        input_qty.setOnFocusChangeListener(focusListener);
	        
	        
	        // Typing a new count shows its difference from the current balance. For example,
	        // balance "10.0" with "7" typed gives a change of -3, so plus becomes "0" and minus
	        // becomes "3.0". An equal count (change 0) leaves plus and minus as they were.
	        input_qty.addTextChangedListener(new TextWatcher() {
	            @Override
	            public void afterTextChanged(Editable arg0) {}

	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count)
	            {
	               
	           
	                if (focusedView == input_qty && !input_qty.getText().toString().matches("[-.]+")){ // a lone point or sign is no number yet
	              	   if(!input_qty.getText().toString().equals("")){  		
	              		   
	              		double old_qty = Double.valueOf(current_qty.getText().toString());
	              		double new_qty = Double.valueOf(input_qty.getText().toString());
	              		double change_qty = new_qty - old_qty;
	              		
	              		if (change_qty >0) {
	              			plus_qty.setText(String.valueOf(change_qty)); minus_qty.setText("0"); }
	              		
	              		if (change_qty <0) {
	              			plus_qty.setText("0");  minus_qty.setText(String.valueOf(Math.abs(change_qty))); }                  		
	              	
	              		   }else { 
	              			   plus_qty.setText("0"); 
	              			   minus_qty.setText("0"); 
	              	   }
	              		   } 
	            }
	        });
	        
	        
	        // A plus amount sets the count to the balance plus that amount and zeroes minus. For
	        // example, balance 10.0 plus "2.5" gives count "12.5".
	        plus_qty.addTextChangedListener(new TextWatcher() {
	            @Override
	            public void afterTextChanged(Editable arg0) {}

	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count)
	            {
	               
	           
	                // Text made only of '-' and '.' characters is skipped, so Double.valueOf never
	                // sees it.
	                if (focusedView == plus_qty && !plus_qty.getText().toString().matches("[-.]+")){
	              	   if(!plus_qty.getText().toString().equals("")){  								
	              		   minus_qty.setText("0"); 
	              		   
	              		double old_qty = Double.valueOf(current_qty.getText().toString());
	              		double add_qty = Double.valueOf(plus_qty.getText().toString());
	              		
	              		double new_qty = old_qty + add_qty;
	              		
	              		input_qty.setText(String.valueOf(new_qty));
	              		
	              		  	
	              		   }else { 
	              			   // When plus is emptied, setting it to "0" runs this watcher again
	              			   // with "0", which leaves the count equal to the balance, the same
	              			   // as the next line sets.
	              			   plus_qty.setText("0"); 
	              			   minus_qty.setText("0"); 
	              			   input_qty.setText(current_qty.getText().toString()); 
	              	   }
	              		   } 
	            }
	        });
	        
	        
	        // Same as the plus watcher, but it subtracts. For example, balance 10.0 minus "4"
	        // gives count "6.0", and plus is set to "0".
	        minus_qty.addTextChangedListener(new TextWatcher() {
	            @Override
	            public void afterTextChanged(Editable arg0) {}

	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count)
	            {
	               
	           
	                if (focusedView == minus_qty && !minus_qty.getText().toString().matches("[-.]+")){
	              	   if(!minus_qty.getText().toString().equals("")){  
	              		   plus_qty.setText("0"); 
	              		   
	              		double old_qty = Double.valueOf(current_qty.getText().toString());
	              		double min_qty = Double.valueOf(minus_qty.getText().toString());
	              		
	              		double new_qty = old_qty - min_qty;
	              		
	              		input_qty.setText(String.valueOf(new_qty));
	              		
	              		  	
	              		   }else { 
	              			   plus_qty.setText("0"); 
	              			   minus_qty.setText("0"); 
	              			   input_qty.setText(current_qty.getText().toString()); 
	              	   }
	              		   } 
	            }
	        });
	        
	        
	        
	        /// edittext event 
	         
	           input_qty.setText("0");
	            // These setText calls run before the dialog is shown. focusedView cannot point at
	            // one of these newly inflated fields yet, so the watchers leave the other fields
	            // alone. The count starts equal to the balance, which means no adjustment.
	            Cursor cursor_pdt_name=posDB.rawQuery("select * from t_product where pdt_id='"+pdt_id_selected+"' ", null);
			    if(cursor_pdt_name!=null  && cursor_pdt_name.moveToFirst()) {
			    promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));
			    // Formatted from a float, for example "10.0". The watchers parse this text as the
			    // old balance.
			    current_qty.setText(String.valueOf(cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))));
			    input_qty.setText(String.valueOf(cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))));
			        }
			    cursor_pdt_name.close();
	        
	        
	        //setup a dialog window
	        alertDialogBuilder.setCancelable(false);

	        final AlertDialog alertD = alertDialogBuilder.create();
	        // Clearing these flags lets the soft keyboard appear for the EditTexts inside the
	        // AlertDialog, and the soft-input mode opens it as soon as the dialog shows.
	        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        Window window = alertD.getWindow();
	        lp.copyFrom(window.getAttributes());
	        //This makes the dialog take up the full width and height
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	        window.setAttributes(lp);
	        // The dialog must be shown before its buttons are wired, because they are found in
	        // promptView and their clicks only matter once it is visible.
	        alertD.show();

	        
	        // Confirm and Close share one listener class, which branches on the clicked view's id.
	        Button button_add = (Button) promptView.findViewById(R.id.button_confirm);
	        //add button listener
	        button_add.setOnClickListener(new CustomListener(alertD,promptView)); 
	        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
	        button_close.setOnClickListener(new CustomListener(alertD,promptView));  
	        
	}
	 
	 
	// custom action button event
		class CustomListener implements View.OnClickListener {
	        /**
	         * The dialog and the view it was built from are kept so onClick can dismiss it and
	         * read its fields.
	         */
	        private final Dialog dialog;
	        private final View promptView;
	        public CustomListener(Dialog dialog,View promptView) {
	            this.dialog = dialog;
	            this.promptView = promptView;
	        }
	        /**
	         * Confirm closes the dialog, then may post the change. Close only cancels the dialog,
	         * so no posting, database change or list refresh follows.
	         */
	        @Override
	        public void onClick(View v) {
	        	switch(v.getId()){
	        	case R.id.button_confirm:
	        	
	        	
	        	// get data
	        	final EditText input_qty=(EditText)promptView.findViewById(R.id.product_quantity);
	        	final EditText input_description=(EditText)promptView.findViewById(R.id.adjustment_description);
	        	
	        	
	        	// Dismissed before any checks, so an empty count simply closes the dialog without
	        	// a message.
	        	dialog.dismiss();
	        	
	        	Cursor cursor=posDB.rawQuery("select * from t_product where pdt_id = '"+pdt_id_selected+"' ", null);
				
				
			    if(cursor!=null  && cursor.moveToFirst() && !input_qty.getText().toString().matches("[-.]*")) { // no count typed: nothing to post
			    	
			    	// Any text that passed the check but is not a number makes Double.valueOf
			    	// throw here.
			    	double user_selected_qty = Double.valueOf(input_qty.getText().toString());
	        		String user_input_description = input_description.getText().toString();
			    	 
			        // Builds a yyyy-MM-dd HH:mm:ss stamp with a trailing space. HOUR is 0 to 11,
			        // so 12 is added in the afternoon, for example 3 PM gives 15. MONTH is
			        // zero-based, hence mon+1.
			        Calendar c = Calendar.getInstance();
			        yr = c.get(Calendar.YEAR);
			        mon = c.get(Calendar.MONTH);
			        dy = c.get(Calendar.DAY_OF_MONTH);
			        hr = c.get(Calendar.HOUR);
			        if(c.get(Calendar.AM_PM)==Calendar.PM){
			          hr += 12;
			        }
			        min = c.get(Calendar.MINUTE);
			        sec = c.get(Calendar.SECOND);
			        this_time_stamp=yr+"-"+ String.format("%02d", (mon+1)) +"-"+ String.format("%02d", dy)+" ";
			        this_time_stamp+=String.format("%02d", (hr+0))+":"+String.format("%02d", (min+0))+":"+ String.format("%02d", sec)+" ";
			        
			    	this_time_stamp_date=yr+"-"+ String.format("%02d", (mon+1)) +"-"+ String.format("%02d", dy);
			        
			        
			        // The difference is taken against the stored pdt_balance, not the dialog text.
			        // For example, stored 10 and count 12.5 give plus 2.5 and minus 0, while an
			        // equal count gives 0 for both.
			        double user_plus = 0;
			        double user_minus = 0;
			        
			        
			        if (user_selected_qty > cursor.getDouble(cursor.getColumnIndex("pdt_balance"))) {
			        
			    	user_plus = user_selected_qty - cursor.getDouble(cursor.getColumnIndex("pdt_balance"));
			        
			        }
	        		
			        if (user_selected_qty < cursor.getDouble(cursor.getColumnIndex("pdt_balance"))) {
					    
			        user_minus = cursor.getDouble(cursor.getColumnIndex("pdt_balance")) - user_selected_qty ; 
					    
					    }
			        
			        final_user_selected_qty=user_selected_qty;
			        final_user_plus=user_plus;
			        final_user_minus=user_minus;
			        final_user_input_description=user_input_description;
	        		
			send_posting_success=false; // reset before send again to backoffice
			        // With no difference nothing is sent, the database is left alone and the list
			        // is not rebuilt.
			        if (user_plus > 0 || user_minus > 0){
			        	

				
			        //sync backoffice
			    String this_content = "";
			    // ANDROID_ID is sent as device_id so the back office can tell which device posted.
			    String android_id = Settings.Secure.getString(getActivity().getContentResolver(),      Settings.Secure.ANDROID_ID);
		        
				try{
				           // Payload shape: data_info holds one object with device_id and action
				           // "SEND_BALANCE", and balance_info holds one object with code, plus,
				           // minus, desc and user. Every value is a string, and '&' in the
				           // description becomes "&amp;".
				           JSONObject json_data = new JSONObject();  //main
				          
				      
				            JSONObject json_send_object = new JSONObject();
				            json_send_object.put("device_id",String.valueOf(android_id));
				            json_send_object.put("action",String.valueOf("SEND_BALANCE"));
				          
				            
				            JSONArray jsonArray_send_rows = new JSONArray();
				            jsonArray_send_rows.put(json_send_object);
				            
				            json_data.put("data_info",jsonArray_send_rows);
				            
				            //// ------balance section--------
					        
					          JSONObject json_balance_object = new JSONObject();
					          
					          	
					          json_balance_object.put("code",cursor.getString(cursor.getColumnIndex("pdt_code")));
					          json_balance_object.put("plus",""+String.valueOf(user_plus)+"");
					          json_balance_object.put("minus",""+String.valueOf(user_minus)+"");
					          json_balance_object.put("desc",""+String.valueOf(String.valueOf(user_input_description).replace("&", "&amp;"))+"");
					          json_balance_object.put("user",""+current_full_name+"");
					          
					          JSONArray jsonArray_balance_rows = new JSONArray();
					          jsonArray_balance_rows.put(json_balance_object);
					            
					            json_data.put("balance_info",jsonArray_balance_rows);
				        
					//--------------end balance section-------------------------
				           
				        this_content = json_data.toString();
				          
					} catch (JSONException e) {
						 // On a JSONException the trace is printed and this_content keeps its
						 // initial empty string, which is what gets passed to the sender.
						 e.printStackTrace();
					}
				
				
				// The callback runs after the send. Only when it reports true is the product row
				// read again, updated and logged. The list is rebuilt whether or not the send
				// succeeded.
				new send_inventory_posting_data(getContext(),this_content,new send_inventory_posting_data.AsynResponse(){
					@Override
					public void processFinish(Boolean output) {
						  send_posting_success=output;
						 if(send_posting_success){	 
					//save db
					    Cursor cursor=posDB.rawQuery("select * from t_product where pdt_id = '"+pdt_id_selected+"' ", null);
						// The row is read before the update and positioned by moveToFirst, so it
						// supplies the product code and the balance-before value for the log
						// entry.
						if(cursor!=null  && cursor.moveToFirst()) {
						// The new balance is the count the user entered, and modified_date gets
						// the full timestamp.
						posDB.execSQL("update t_product set pdt_balance = '"+final_user_selected_qty+"',       modified_date = '"+this_time_stamp+"'  where pdt_id ='"+pdt_id_selected+"'  ;");
						//log file
						
						tranDB.execSQL("insert into t_stock_transaction (   tra_date ,   tra_user ,   tra_description ,   tra_product_id ,   tra_product_code ,   tra_balance_before ,   tra_quantity_plus ,   tra_quantity_minus ,   tra_balance_after ,   tra_status ,   created_date ,   modified_date    ) values (  ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   'POSTED',   ? ,   ?    );",
								new Object[] {this_time_stamp_date, current_full_name, final_user_input_description, pdt_id_selected,
										cursor.getString(cursor.getColumnIndex("pdt_code")), cursor.getString(cursor.getColumnIndex("pdt_balance")),
										String.valueOf(final_user_plus), String.valueOf(final_user_minus), String.valueOf(final_user_selected_qty),
										this_time_stamp, this_time_stamp});
						
						
						//notice for successful
				   	    Toast toast = Toast.makeText(getActivity(),"Posted to PKopitiam Server", Toast.LENGTH_SHORT);
				   	    toast.setGravity(Gravity.CENTER,0,10);
				   	    toast.show();
				   	    	
								    }
						cursor.close();

						 }
						 //update view products
						 display_product(selected_category,"");
					}}).execute();
			        
			        }
			       
			}
			// Closes the row read for the comparison. The callback reads the product through its
			// own cursor and closes that one itself.
			cursor.close();
	            		
	        	break;
	        	case R.id.button_close:
	        	// cancel rather than dismiss, so any cancel handling on the dialog also runs.
	        	dialog.cancel();
	        	
	        	
	        	break;
	        	}
	        }
	    }
	
	
	
	 /**
	  * Rebuilds the list adapter from t_product and always limits it to pdt_inventory_tracking
	  * 'YES'. category "ALL" skips the category clause. A non-null search_word adds a LIKE match
	  * on name, code or barcode, with values bound as arguments. For example, "kopi" binds
	  * "%kopi%" three times. "" binds "%%", which matches any non-null text, so it drops only rows
	  * whose three columns are all null.
	  */
	 public void display_product(String category,String search_word) {
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	 
		HashMap<String, String> map = new HashMap<String, String>();
		
		String query=" SELECT * FROM t_product    where pdt_inventory_tracking ='YES'  ";
		ArrayList<String> query_args = new ArrayList<String>();

		  if (!category.equals("ALL")) {   
			  query+=" and  pdt_category_code =  ?  "; 
			  query_args.add(category);
			}
		  
		 if (search_word!= null ) 
			{
			 query+=" and  (   pdt_name like ?  or pdt_code like ?    or pdt_barcode like ?    )  ";
			 String search_pattern = "%"+search_word+"%";
			 query_args.add(search_pattern);
			 query_args.add(search_pattern);
			 query_args.add(search_pattern);
			}
	    
	   
			Cursor c = posDB.rawQuery(query, query_args.toArray(new String[0]));
			
		    // Column indexes are looked up once and reused for every row.
		    int Column1 = c.getColumnIndex("pdt_code");
		    int Column2 = c.getColumnIndex("pdt_name");
		    int Column3 = c.getColumnIndex("pdt_balance");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column5 = c.getColumnIndex("pdt_barcode");
            int Column6 = c.getColumnIndex("pdt_id");
			
			// Check if our result was valid.
			if (c != null && c.getCount() > 0) {
				// Loop through all Results
				c.moveToFirst();
				if (c != null) {
				
				
				do{
					    //get each field value at a time
			            String pdt_code = c.getString(Column1);
			            String pdt_name = c.getString(Column2);
			            // The balance is read as a float and shown as text, for example "12.5".
			            String pdt_balance = String.valueOf(c.getFloat(Column3));
			            String pdt_uom = c.getString(Column4);
			            String pdt_barcode = c.getString(Column5);
			            String pdt_id = c.getString(Column6);
			            HashMap<String, String> map2 = new HashMap<String, String>();
						
						map2.put("code",  pdt_code);
						map2.put("name",  pdt_name);
						map2.put("balance",  pdt_balance);
						map2.put("uom",  pdt_uom);
						map2.put("barcode",  pdt_barcode);
						map2.put("id",  pdt_id);
						
					    mylist.add(map2);
					
				
				  	}while (c.moveToNext());
					
					
				}// cursor not null
			}
		
		
		 c.close();
	   
		// Each key fills the row view at the same position; "id" goes to the list_pdt_id view that
		// the click listener reads.
		SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist,
				R.layout.row_product_stock_transaction,
				new String[] {"id", "code", "name", "balance", "uom", "barcode" },
				new int[] { R.id.list_pdt_id, R.id.list_pdt_code,R.id.list_pdt_name,R.id.list_pdt_balance,R.id.list_pdt_uom,R.id.list_pdt_barcode});
	 
		productList.setAdapter(productListAdapter);
	  
	 }// end 
	 
	 
	 //helper
	 
	 double roundTwoDecimals(double d) {
			DecimalFormat twoDForm = new DecimalFormat("#.##");
			return Double.valueOf(twoDForm.format(d));
			}
	 
	 ///swipe refresh
		 private void refresh_product() {
				
				// Reloads only while the layout shows its spinner, then stops the spinner.
				if (ProductSwipeRefreshLayout.isRefreshing()) { 
					
					display_product(selected_category,""); 
		        	
					ProductSwipeRefreshLayout.setRefreshing(false); 
					
				}
				
			}
		 
		 
		 /**
		  * Shared by the three quantity fields of each dialog. Gaining focus records the field,
		  * and losing focus clears the record, so at most one watcher acts at a time.
		  */
		 private View.OnFocusChangeListener focusListener=new View.OnFocusChangeListener(){
		     public void onFocusChange(View v, boolean hasFocus){     
		    	 if(hasFocus){
		    		 focusedView = v;
		    	 } else{
		    		 focusedView = null;
		    	 }   
		     }
		 };
	
}
