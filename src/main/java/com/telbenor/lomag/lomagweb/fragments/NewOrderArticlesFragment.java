/*
 * Runs the form for adding or editing one line of an order: the user picks an item by name or by
 * barcode, sets quantity, VAT rate and prices, then saves. onCreate reads the order from a JSON
 * argument. onCreateView disables the form and loads VAT rates, and onResume loads item names and
 * codes for the selected warehouse; each load runs in a ProcedureExecutionAsyncTask and reports
 * back through onProcedureExecuted. Net price, gross price and their totals are recalculated from
 * one another in a chain whose direction follows calculation_basedId. Saving fills an OrderLines,
 * first creates the order with AddOrderProcedure when it has no id yet, and then either pops the
 * back stack or clears the form for the next line.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddOrderArticleProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddOrderProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.EditOrderArticleProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsNamesAndCodes;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSerialNrSupport;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetVatRatesProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetItemNameAndCodesResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.ItemElement;
import com.telbenor.lomag.lomagweb.db.toobjects.OrderData;
import com.telbenor.lomag.lomagweb.db.toobjects.OrderLines;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.VatRates;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.BeepManager;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Implements three callback interfaces: results of database procedures, results of the
 * item-loading result task, and key presses handed to the fragment as an OnKeyDownListener.
 */
public class NewOrderArticlesFragment extends Fragment implements 
ProcedureExecutionAsyncTask.ProcedureExecutionListener, GetResultInterface, OnKeyDownListener {

	/**
	 * Used only in onCreate, to turn the "OrderData" argument back into an OrderData.
	 */
	private Gson gson = new Gson();
	private MainActivity mainActivity;
	/**
	 * Set in onCreate: false when the passed order already has an id, true when it does not.
	 */
	private boolean back_full = false;
	/**
	 * True once the order exists in the database, either because it was passed in with an id or
	 * after AddOrderProcedure returns. Add_item reads it to decide whether the order must be
	 * created before the line is sent.
	 */
	private boolean order_placed = false;
	/**
	 * Lets display_item_adapter fill the form from a stored line only once. Without it, every
	 * reload of item names after onResume would overwrite what the user has edited since.
	 */
	private boolean orderLineShown = false;
	/**
	 * isExist records which save button was pressed: true pops the back stack after a successful
	 * save, false clears the form for another line. fromItem is true while the item came from the
	 * name list or a stored line, and it makes onBarcodeChanged leave the form alone.
	 */
	private boolean isExist = false, fromItem = false;
	
	private EditText  editTextCount, edtNetPrice,  edtGrossPrice,  editTextRemarks, edtNet_value, editTextGrossValue, editTextBarcode;
	private Spinner spinnerVatRates;
	private ImageView imageViewScanCode;
	private TextView textViewNameError, textViewBarcodeError, txtPurchasePrice;
    private AutoCompleteTextView autoCompleteTextViewName;
	private RelativeLayout relativeLayoutAddNext, relativeLayoutAddAndExit;
	private ProgressBar progressBar;
	private StockItem currentItem;
	
	/**
	 * Lookup maps by item name and by trimmed, lowercased barcode. display_item_adapter replaces
	 * both with the maps held by SelectedWarehouseData, so they follow the latest item load.
	 */
	private HashMap<String, StockItem> itemsFromNames=new HashMap<String, StockItem>(), itemsFromCodes=new HashMap<String, StockItem>();
	private ArrayList<ItemElement> vatRates = new ArrayList<ItemElement>();

	private ItemElementAdapter vatRatesAdapter;
	private NewOrderArticlesFragmentListener listener;
	private BeepManager beepManager;
	
	/**
	 * Replaced in onCreate when a non-empty "OrderData" argument parses to a non-null value;
	 * otherwise it keeps this empty instance.
	 */
	private OrderData orderData = new OrderData();
	/**
	 * The line being built or edited. Add_item copies the form into it, and the add or edit
	 * procedure sends it as a one-element list.
	 */
	private OrderLines orderLines = new OrderLines();
	/**
	 * orderId stays 0 until the order exists. idOrderLine is taken from the stored line in
	 * display_item_adapter, and a value above 0 makes Add_item send an edit instead of an insert.
	 */
	private int orderId = 0, idOrderLine = 0;
	/**
	 * Rebuilt by display_item_adapter on each item load. The name list's click listener reads it
	 * to turn the clicked position into a StockItem.
	 */
	public static ArrayAdapter<StockItem>  stockItemsAdapter;

	private int calculation_basedId ; // 1 based on net_price 2 based on gross_price
	/**
	 * Values for calculation_basedId. The focus listeners on the two price fields switch between
	 * them, and Add_item and the count field's Done action use them to pick which price is derived
	 * from the other.
	 */
	private static int BASED_ON_NetPrice = 1, BASED_ON_GrossPrice = 2 ;

    /**
     * A null argument gives a fresh OrderLines, so later code can set fields on orderLines without
     * checking it first.
     */
    public void setOrderLine(OrderLines orderLine) {
        if (orderLine != null) {
            this.orderLines = orderLine;
        }else{
        	 this.orderLines =new OrderLines();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Until the user focuses the gross price field, the gross price is derived from the net
		// price.
		calculation_basedId = BASED_ON_NetPrice;
		Type jsonTOOrderData = new TypeToken<OrderData>() {}
		.getType();
		
		// The fragment must be created with an arguments bundle. A missing "OrderData" key gives a
		// null string, which TextUtils.isEmpty treats as empty, so the default OrderData is kept.
		String json = getArguments().getString("OrderData");
		if (!TextUtils.isEmpty(json)) {
			orderData = gson.fromJson(json, jsonTOOrderData);
			if (orderData != null) {
				// An order that already has an id is treated as placed, so saved lines go straight
				// to it without creating a new order.
				if (orderData.get_idOrder() > 0) {
					back_full = false;
					orderId = orderData.get_idOrder();
					Log.e(LomagApplication.APP_TAG,
							"NewOrderArticlesFragment - onCreate orderId "	+ orderId);
					 
					order_placed = true;
				}else{
					back_full = true;
				}
			}
		}

	}
 
	 
	
	/**
	 * Maps the two shortcut keys chosen in settings onto the save buttons. A matching key returns
	 * true even while the button is disabled, for example during a save, so the press is consumed
	 * instead of falling through to other handling.
	 */
	@SuppressLint("RestrictedApi") 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 
		if (keyCode == Keyboard.getKeyCode(SettingsFragment.getInsertNextShortcut(getActivity()))) {
			if (relativeLayoutAddNext.isEnabled())
				relativeLayoutAddNext.performClick();
			return true;
		}
		
		if (keyCode == Keyboard.getKeyCode(SettingsFragment.getSaveAndExitShortcut(getActivity()))) {
			if (relativeLayoutAddAndExit.isEnabled())
				relativeLayoutAddAndExit.performClick();
			return true;
		}
		return false;
	}

	/**
	 * Sends each finished procedure to its handler by runtime type. Only GetItemsNamesAndCodes
	 * uses the raw result, cast to a ResultSet; the other handlers read what they need from the
	 * procedure object.
	 */
	@SuppressLint("WrongConstant")
	@Override
	public void onProcedureExecuted(Object result, Procedure procedure) {

		if (procedure instanceof AddOrderArticleProcedure) {
			 
			onAddOrderArticleProcedureExecuted(
					(AddOrderArticleProcedure) procedure);

		} else if (procedure instanceof EditOrderArticleProcedure) {
			
			onEditOrderArticleProcedureExecuted((EditOrderArticleProcedure) procedure);

		} else if (procedure instanceof AddOrderProcedure) {

			onAddOrderProcedureExecuted((AddOrderProcedure) procedure);

		} else if (procedure instanceof GetVatRatesProcedure) {
			onGetVatRatesProcedureExecuted((GetVatRatesProcedure) procedure);

		} else if (procedure instanceof GetItemsNamesAndCodes) {
			onGetItemsNamesAndCodesProcedure((ResultSet) result);

		}else if (procedure instanceof GetItemsWithSerialNrSupport) {
			onGetItemsWithSerialNrSupportProcedure();

		}
	}

	/**
	 * Hands the failure to the host activity, which receives both the procedure and this listener.
	 * Nothing is done while the fragment is detached and getActivity() is null.
	 */
	@Override
	public void onConnectionFailed(Procedure procedure,
			ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureListener, Exception cause) {
		Log.i(LomagApplication.APP_TAG,
				"NewOrderFragment - onConnectionFailed - procedure:"
						+ procedure);
		FragmentActivity activity = getActivity();
		if (activity != null) {
			((MainActivity) activity).onConnectionFailed(procedure,
					procedureListener, cause);
		}

	}

	/**
	 * The host must be a MainActivity that also implements NewOrderArticlesFragmentListener. If
	 * either cast fails, a ClassCastException with a new message is thrown.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mainActivity = (MainActivity) context;
			listener = (NewOrderArticlesFragmentListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement NewOrderArticlesFragmentListener");
		}
	}

	/**
	 * Same casts for the Activity overload of onAttach, so both the Context and the Activity
	 * attach callbacks set mainActivity and listener.
	 */
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		try {			 
			mainActivity = (MainActivity) context;
			listener = (NewOrderArticlesFragmentListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement NewOrderArticlesFragmentListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}
	
    /**
     * Callbacks to the host: a scan request from the scan icon or from automatic scan mode, and a
     * barcode that matches no loaded item, passed with its text as typed and a null description.
     */
    public interface NewOrderArticlesFragmentListener {
        void onAddNewOrderArticlesButtonClicked(NewOrderArticlesFragment newOrderArticlesFragment);
        void onScanClickedOnOrderArticlesFragment();
		void onNoItemWithBarcode(String barcode, String description);
    }

	/**
	 * The form stays disabled behind the progress bar until the VAT rates arrive;
	 * onGetVatRatesProcedureExecuted enables it. Item names are not loaded here but in onResume.
	 */
	@SuppressLint("WrongConstant")
	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_order_add_articles, null);
		
		beepManager = new BeepManager(getActivity());
		beepManager.updatePrefs();
		
		findViews(v);
		enableViews(false);

		progressBar.setVisibility(ProgressBar.VISIBLE);
		startGetVatRatesProcedure();
		
		// Set listeners for add items button
		setAddItemsListener();		 
		 
		display_item_adapter ();
		// Resets adding-state flags and the last added item on the SelectedWarehouseData singleton
		// before this form starts.
		SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);
		SelectedWarehouseData.getInstance().setItemAddedToInv(null);
		SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);
		

		// The position refers to the adapter's current, filtered contents, because
		// AutoSuggestAdapter's publishResults replaces those contents with the matches. getItem
		// therefore returns the suggestion the user tapped.
		autoCompleteTextViewName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		        Log.e(LomagApplication.APP_TAG, "position: "+ position);
		        Log.e(LomagApplication.APP_TAG, "getCount: "+ stockItemsAdapter.getCount());
		        StockItem item = stockItemsAdapter.getItem(position);
        	    fromItem=true;
		        currentItem = item;
        		// The watcher is detached while the barcode is filled in. Otherwise
        		// afterTextChanged would set fromItem back to false and reload the item by
        		// barcode, undoing the name choice.
        		editTextBarcode.removeTextChangedListener(textWatcher);
        		editTextBarcode.setText(item.getBarcode());
        		editTextBarcode.addTextChangedListener(textWatcher);
        		Log.e(LomagApplication.APP_TAG, "get_idOrder_type: "+ orderData.get_idOrder_type());
        		Log.e(LomagApplication.APP_TAG, "item_getId: "+ item.getId());
        		Log.e(LomagApplication.APP_TAG, "item getName: "+ item.getName());
        		Log.e(LomagApplication.APP_TAG, "item getBarcode: "+ item.getBarcode());
        		Log.e(LomagApplication.APP_TAG, "item getBuyPrice: "+ item.getBuyPrice());
        		Log.e(LomagApplication.APP_TAG, "item getSellPrice: "+ item.getSellPrice());
        		Log.e(LomagApplication.APP_TAG, "item get_sugestedPurcahsePrice: "+ item.get_sugestedPurcahsePrice());
        		SelectedWarehouseData.getInstance().setCurrentItem(item);
        		display_item_data (item);

        	 
		    }
		});
		
		// In automatic scan mode the scanner is requested as soon as the view is built, and again
		// after each saved line in resetPrices.
		if (!SettingsFragment.isManualScanMode(getActivity())) {
			fromItem = false;
			listener.onScanClickedOnOrderArticlesFragment();
		}

		return v;
	}

	/**
	 * Sets the action bar title from the current document type id: 14, 15 and 16 choose the
	 * supplier order, customer order and offer titles, and any other id shows the app name. Any
	 * exception, such as a missing document type, is only logged.
	 */
	@SuppressLint("WrongConstant")
	private void setActionBar(){
		try{
			int  title_int = 0;
			DocumentType  currentDocumentType = SelectedWarehouseData.getInstance().getCurrentDocType();
			
			if(currentDocumentType.getId() == 14){
				title_int = R.string.supplier_order; 
			}else if(currentDocumentType.getId() == 15){
				title_int = R.string.customer_order; 
			}else if(currentDocumentType.getId() == 16){
				title_int = R.string.Offer_title; 
			}else{
				title_int = R.string.app_name; 
			}

			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);			
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title_int);				
			
			((MainActivity)getActivity()).setMenuVisibility(false);
			((MainActivity)getActivity()).setRefreashVisibility(false);
			getActivity().invalidateOptionsMenu();

		}catch(Exception e){
			Log.e(LomagApplication.APP_TAG, "setActionBar setTitle: " + e.toString()); 
		}
	}
	
	/**
	 * Reloads item names and codes each time the fragment resumes. The result comes back through
	 * onProcedureExecuted and then onGetItemsNamesAndCodesGotResult, which refreshes the
	 * suggestions.
	 */
	@Override
	public void onResume() {
		Log.e(LomagApplication.APP_TAG, "onResume: " );  
		setActionBar();
		Warehouse warehouse = SelectedWarehouseData.getInstance().getSelectedWarehouse();		
		startGetItemsNamesAndCodesProcedure(warehouse);
		super.onResume();
	}

	/**
	 * Finds the views and wires a chain of Done actions: barcode, then count, then net price, then
	 * gross price. Everything sits in one try block, so an exception partway through is logged and
	 * the remaining listeners stay unset.
	 */
	private void findViews(View v) {
		try{

			progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
			
			relativeLayoutAddAndExit = (RelativeLayout) v.findViewById(R.id.relativeLayoutAddAndExit);
			relativeLayoutAddNext = (RelativeLayout) v.findViewById(R.id.relativeLayoutAddNext);
			textViewNameError = (TextView) v.findViewById(R.id.textViewNoNameError);
			textViewBarcodeError = (TextView) v.findViewById(R.id.textViewNoBarcodeError);			
			spinnerVatRates = (Spinner) v.findViewById(R.id.spinnerItemVatRate);
			imageViewScanCode = (ImageView) v.findViewById(R.id.imageViewScanCode);
			txtPurchasePrice = (TextView) v.findViewById(R.id.txtPurchasePrice);
			autoCompleteTextViewName =(AutoCompleteTextView) v.findViewById(R.id.autoCompleteTextViewName);			
			editTextBarcode = (EditText) v.findViewById(R.id.editTextDialogBarcode);
			editTextCount = (EditText) v.findViewById(R.id.editTextCount);
			editTextRemarks = (EditText) v.findViewById(R.id.editTextRemarks);
			edtNetPrice = (EditText) v.findViewById(R.id.edtNetPrice);
			edtGrossPrice = (EditText) v.findViewById(R.id.edtGrossPrice);
			edtNet_value = (EditText) v.findViewById(R.id.edtNet_value);
			editTextGrossValue = (EditText) v.findViewById(R.id.editTextGrossValue);		
			
			editTextBarcode.addTextChangedListener(textWatcher);
			editTextBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// On Done, a known barcode loads its item; an unknown one is reported to the
					// host with the text as typed. An empty field, or the text "null", only runs
					// the validation that hides the error.
					if (actionId ==  EditorInfo.IME_ACTION_DONE)
					{
						// Trimmed and lowercased to match the keys of itemsFromCodes.
						String barcode = editTextBarcode.getText().toString().trim().toLowerCase();
						if(!TextUtils.isEmpty(barcode) && 
								!barcode.equalsIgnoreCase("null") && 
								!barcode.equalsIgnoreCase("NULL")){							
							editTextBarcode.setSelection(barcode.length());
							
							if(itemsFromCodes.containsKey(barcode)){
								fromItem=false;
								onBarcodeChanged(barcode);
							}else{
								barcode_isexist = true; 
								listener.onNoItemWithBarcode(editTextBarcode.getText().toString(), null);
							}	 
						}else{
							isBarcodeValid();
						}					
						return true;
					}
					return false;
				}
 
                
            });

			editTextCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String editTextCountStr = editTextCount.getText().toString();
						// Acts only on a count above zero. It recalculates using the current
						// basis, then moves to the net price field if that price is positive.
						if (!(TextUtils.isEmpty(editTextCountStr) || Double.parseDouble(editTextCountStr) <= 0)) {
							if(calculation_basedId == BASED_ON_NetPrice){
								get_net_value(true);
							}else if(calculation_basedId == BASED_ON_GrossPrice){
								get_net_price(true); 
							} 
							 
							// This focus request must come after the recalculation, because
							// get_gross_price moves focus to the gross field. Focusing the net
							// field also sets calculation_basedId back to net price.
							String price_str = edtNetPrice.getText().toString();
							int length = price_str.length();
							if (!(TextUtils.isEmpty(price_str) || Double.parseDouble(price_str) <= 0)) {
								edtNetPrice.requestFocus();
								edtNetPrice.setSelection(length);
							}
							
						}
						return true;
					}
					return false;
				}
			});

			edtNetPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String editTextStr = edtNetPrice.getText().toString();
						// A positive net price gives the net value and, through get_gross_price,
						// the gross price and gross value.
						if (!(TextUtils.isEmpty(editTextStr) || Double.parseDouble(editTextStr) <= 0)) {
							get_net_value(true);
							 
							// Focusing the gross field makes its focus listener switch
							// calculation_basedId to gross price, so the next save derives the net
							// price from the gross one.
							String edtGrossPriceStr = edtGrossPrice.getText().toString();
							int length = edtGrossPriceStr.length();
							if (!(TextUtils.isEmpty(edtGrossPriceStr) || Double.parseDouble(edtGrossPriceStr) <= 0)) {
								edtGrossPrice.requestFocus();
								edtGrossPrice.setSelection(length);
							}
							
						}
						return true;
					}
					return false;
				}
			});

			// The price field focused last decides the basis. For example, after the user focuses
			// the gross price, the net price is recalculated as gross / (1 + rate/100).
			edtNetPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					Log.e(LomagApplication.APP_TAG,
							"setOnFocusChangeListener edtNetPrice "	+ hasFocus);
					if(hasFocus)
						calculation_basedId = BASED_ON_NetPrice;
				}
			});
			
			edtGrossPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					Log.e(LomagApplication.APP_TAG,
							"setOnFocusChangeListener edtGrossPrice "	+ hasFocus);
					if(hasFocus)
						calculation_basedId = BASED_ON_GrossPrice;
				}
			});

			edtGrossPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE){
						String editTextStr = edtGrossPrice.getText().toString();
						if (!(TextUtils.isEmpty(editTextStr) || Double.parseDouble(editTextStr) <= 0)) {
							// Passing false stops get_net_value from rebuilding the gross price
							// out of the net price it was just derived from. The gross value is
							// then computed from the gross price as entered.
							get_net_price(false);
							get_gross_value();
							Constants_Data.hideSoftKeyboard(getActivity());
						}
						return true;
					}
					return false;
				}
			});

			// A scan resets fromItem so the scanned barcode can replace the current item.
			imageViewScanCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fromItem=false;
					listener.onScanClickedOnOrderArticlesFragment();
				}
			});
 
		
		}catch(Exception e){
			Log.e(LomagApplication.APP_TAG, "findViews " + e.toString()); 
		}

	}

	 
	/**
	 * Blocks input while a load or save is running. The net value and gross value fields are not
	 * changed here.
	 */
	private void enableViews(boolean enable) {

		spinnerVatRates.setEnabled(enable);
		imageViewScanCode.setEnabled(enable);
		autoCompleteTextViewName.setEnabled(enable);
		editTextBarcode.setEnabled(enable);
		editTextCount.setEnabled(enable);		
		editTextRemarks.setEnabled(enable);
		edtGrossPrice.setEnabled(enable);
		edtNetPrice.setEnabled(enable);
		relativeLayoutAddAndExit.setEnabled(enable);
		relativeLayoutAddNext.setEnabled(enable);
	}

	/**
	 * Both buttons disable the form before saving, so a second tap cannot send the line twice. The
	 * form is enabled again after a failed validation, a failed save, or in resetPrices.
	 */
	private void setAddItemsListener() {
		relativeLayoutAddAndExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read in the procedure callbacks once the save completes.
				isExist = true;
				enableViews(false);
				Add_item();

			}
		});

		relativeLayoutAddNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isExist = false;
				enableViews(false);
				Add_item();
			}
		});
	}

	/**
	 * An empty barcode counts as valid, which leaves the item name as the only check. A non-empty
	 * barcode that is not a key of itemsFromCodes beeps, takes focus and shows the error.
	 */
	private boolean isBarcodeValid() {
		boolean isBarcodeValid = true;
		String barcode = "";		
		barcode = editTextBarcode.getText().toString();
		// Tested on the raw text, so a field holding only spaces skips this branch and is looked
		// up after trimming.
		if (TextUtils.isEmpty(barcode)) {
			textViewBarcodeError.setVisibility(View.GONE);
			isBarcodeValid = true;
			
		} else if (!itemsFromCodes.containsKey(barcode.trim().toLowerCase())) {
			beepManager.playBeepSoundAndVibrate();			
			editTextBarcode.requestFocus();
			textViewBarcodeError.setVisibility(View.VISIBLE);
			isBarcodeValid = false;
			Log.i(LomagApplication.APP_TAG,
					"NewOrderArticlesFragment - areFieldsValid - wrong barcode");
		} else {
			textViewBarcodeError.setVisibility(View.GONE);
			isBarcodeValid = true;

		}
		return isBarcodeValid; 
	}
	
	private boolean areFieldsValid() {

		Log.i(LomagApplication.APP_TAG,	"NewOrderArticlesFragment - areFieldsValid");

		// Short-circuits: when the barcode is invalid the name is not checked, and its error label
		// keeps its previous state.
		return isBarcodeValid() && isItemNameValid();
	}
	 

	/**
	 * The name must exactly match a key of itemsFromNames, case included and without trimming,
	 * which holds when it was chosen from the suggestions or set from an item.
	 */
	private boolean isItemNameValid() {
		boolean isItemNameValid = true;		
		if (autoCompleteTextViewName.getText().toString().equals("")
				|| !itemsFromNames.containsKey(autoCompleteTextViewName.getText().toString())) {

			autoCompleteTextViewName.requestFocus();
			textViewNameError.setVisibility(View.VISIBLE);
			isItemNameValid = false;
		} else {
			textViewNameError.setVisibility(View.GONE);
			isItemNameValid = true;
		}
		return isItemNameValid;
	}

	/**
	 * Prepares the form for another line: it enables the inputs, sets the count to 1 and every
	 * price and total to 0.00, and puts focus at the end of the barcode field.
	 */
	private void resetPrices() {
		 
		enableViews(true);
		autoCompleteTextViewName.setText("");		
		editTextBarcode.setText("");
		editTextRemarks.setText("");
		edtNetPrice.setText("0.00");
		edtGrossPrice.setText("0.00");
		edtNet_value.setText("0.00");
		editTextGrossValue.setText("0.00");
		txtPurchasePrice.setText("0.00");		
		editTextCount.setText("1");
		isExist = false;
		int length = editTextBarcode.getText().toString().length();
		editTextBarcode.requestFocus();
		editTextBarcode.setSelection(length);

		textViewNameError.setVisibility(View.GONE);
		textViewBarcodeError.setVisibility(View.GONE);
		// In automatic scan mode the next scan is requested right away.
		if (!SettingsFragment.isManualScanMode(getActivity())) {
			fromItem = false;
			listener.onScanClickedOnOrderArticlesFragment();
		}
	}

	/**
	 * Validates, then copies the form into orderLines and sends it. The count is parsed
	 * defensively so that empty or non-numeric text reads as 0 and gets the toast instead of a
	 * crash.
	 */
	private void Add_item() {
		  
			String netPriceStr,grossPriceStr,countStr;

			countStr = editTextCount.getText().toString();		
			netPriceStr = edtNetPrice.getText().toString();
			grossPriceStr = edtGrossPrice.getText().toString();

			if (areFieldsValid()){			
				 
				 String itemName = autoCompleteTextViewName.getText().toString();
				 // currentItem is looked up again by name when the text no longer matches it, for
				 // example after the user typed a different valid name.
				 if (currentItem == null || !itemName.equals(currentItem.getName()))
					 currentItem = itemsFromNames.get(itemName);
				 currentItem.isService();
				 
				 double countValue;
				 try {
					 countValue = TextUtils.isEmpty(countStr) ? 0 : Double.parseDouble(countStr);
				 } catch (NumberFormatException e) {
					 countValue = 0;
				 }
				 // Only a positive count continues; zero or less shows the toast and enables the
				 // form again.
				 if (countValue > 0) {			

						progressBar.setVisibility(ProgressBar.VISIBLE);
						Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - calculation_basedId " + calculation_basedId);

						// Derived fields are recalculated before the values are read, so the saved
						// prices agree with the chosen basis and VAT rate.
						if(calculation_basedId == BASED_ON_NetPrice){
							get_net_value(true);
						}else if(calculation_basedId == BASED_ON_GrossPrice){
							get_net_price(true); 
						}

						try{
							VatRates vatRate = new VatRates();
							
							int idVatRate = 0;
							// Uses the selected VAT row, or the first row when none is selected.
							// With no rates loaded, the id stays 0.
							if (vatRatesAdapter != null && vatRatesAdapter.getCount() > 0) {
								int selectedPosition = spinnerVatRates.getSelectedItemPosition();
								if(selectedPosition != -1){
									vatRate = (VatRates) vatRatesAdapter.getItem(spinnerVatRates.getSelectedItemPosition());
								}else{
									vatRate = (VatRates) vatRatesAdapter.getItem(0);
								} 
					            idVatRate = vatRate.getId();
							}
				            Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - gross_price vat_rate getId " + idVatRate);
				            
				            Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - orderId " + orderId);
				            Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment item_getId: "+ currentItem.getId());
				            Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment item getName: "+ currentItem.getName());
				            
				            if(orderLines == null){
				         	   orderLines = new OrderLines();
				            }

				            orderLines.set_idOrder(orderId);
				            orderLines.set_idItem(currentItem.getId()); 
				            // These parse the field texts again. Any exception here or while
				            // sending lands in the catch below, which hides the progress bar and
				            // enables the form.
				            orderLines.set_Quantity(Double.parseDouble(editTextCount.getText().toString()));
				            orderLines.set_PriceNet(Double.parseDouble(edtNetPrice.getText().toString()));
							orderLines.set_PriceGross(Double.parseDouble(edtGrossPrice.getText().toString()));
				            
							orderLines.set_idVat(idVatRate);
							orderLines.set_idUser(AndroidUserData.getInstance()
									.getUser(getActivity()));
							
							orderLines.set_Remarks(editTextRemarks.getText()
									.toString());
							
							orderLines.set_discount(0.0);

							// When the order does not exist yet, only the order is sent here. The
							// line follows in onAddOrderProcedureExecuted once the new order id is
							// known.
							if (!order_placed) {
								add_Order();
								
							}else{
								// Order exists
								if(orderId > 0 ){								 

									// A stored line (id above 0) is updated; otherwise a new line
									// is inserted into the existing order.
									if (idOrderLine > 0) {
										// update item
										orderLines.set_idOrderLine(idOrderLine);
										EditOrderArticlesProcedure();
									}else{  
										AddOrderArticlesProcedure();
									}
								}								
							}
 
						}catch(Exception e){
							Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - Add_item " + e.toString()); 
							progressBar.setVisibility(ProgressBar.GONE);
							enableViews(true);
						}

				 }else{
						Toast.makeText(getActivity(), getString(R.string.price_times_quantity_lower_bound), Toast.LENGTH_LONG).show();
						enableViews(true);
					}  
				 
			}else{
				enableViews(true);
			}
	}

	/**
	 * Derives net price = gross price / (1 + rate/100). For example, gross 123 at rate 23 gives
	 * 123 / 1.23 = 100. The flag is passed on to get_net_value and decides whether the gross price
	 * is rebuilt from the new net price.
	 */
	private void get_net_price(boolean do_net_value){//edtGrossPrice sursa
		try{
			VatRates vatRate = new VatRates();
			String vatRateName = "";
			double vatRateAmount = 0;
			double net_price = 0;
			
			if (vatRatesAdapter != null && vatRatesAdapter.getCount() > 0) {
				int selectedPosition = spinnerVatRates.getSelectedItemPosition();
				if(selectedPosition == -1){
					selectedPosition = 0;
				}
				vatRate = (VatRates) vatRatesAdapter.getItem(selectedPosition);
			}

			vatRateAmount = vatRate.getRate();
			vatRateName = vatRate.getName();
							  
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_net_price vat_rate getId "+ vatRate.getId());
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_net_price vat_rate "+ vatRateAmount);
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_net_price getName "+ vatRateName);

			// Parsed before any division, so an empty or non-numeric gross price throws here and
			// the catch sets the net price to 0.0.
			double unaltered_gross_price = Double.parseDouble(edtGrossPrice.getText().toString());
			if (vatRateAmount == 0) {
				vatRateAmount = 0;
			}else{
				vatRateAmount = (vatRate.getRate()*1)/100.0;
			}

			double divider=1+vatRateAmount;
			net_price = unaltered_gross_price/divider;
			edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(net_price)));
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_net_price "+ net_price);
			get_net_value(do_net_value);

		}catch(Exception e){
			edtNetPrice.setText("0.0");
		}

	}

	/**
	 * Net value = net price × count; for example 100 × 3 = 300. An empty field counts as 0. The
	 * VAT rate is only read for logging. When the flag is set, the chain continues to
	 * get_gross_price.
	 */
	private void get_net_value(boolean do_gross_price){

		try{
			VatRates vatRate = new VatRates();
			String vatRateName = "";
			double vatRateAmount = 0;
			double net_price = 0;
			double net_value = 0;
			double count = 0; 

			if (vatRatesAdapter != null && vatRatesAdapter.getCount() > 0) {
				int selectedPosition = spinnerVatRates.getSelectedItemPosition();
				if(selectedPosition == -1){
					selectedPosition = 0;
				}
				vatRate = (VatRates) vatRatesAdapter.getItem(selectedPosition);
			}

			vatRateAmount = vatRate.getRate();
			vatRateName = vatRate.getName();			

			String netPriceStr = edtNetPrice.getText().toString();
			String countStr = editTextCount.getText().toString();

			if (!TextUtils.isEmpty(countStr))
				count = Double.parseDouble(countStr);

			if (!TextUtils.isEmpty(netPriceStr))
				net_price = Double.parseDouble(netPriceStr);

			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_net_value vat_rate getId "+ vatRate.getId());
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_net_value vat_rate "+ vatRateAmount);
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_net_value getName "+ vatRateName);
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_net_value net_price "+ net_price);

			net_value = net_price * count;
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_net_value net_value "+ net_value);
			edtNet_value.setText(String.valueOf(Constants_Data.decimalFormat.format(net_value)));
			if(do_gross_price)
				get_gross_price();

		}catch(Exception e){
			edtNet_value.setText("0.0");
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_net_value " + e.toString()); 
		}
	}

	/**
	 * Gross price = net price + net price × rate / 100; for example 100 + 100 × 23 / 100 = 123. It
	 * then updates the gross value. A parse failure sets the gross field to 0.0.
	 */
	private void get_gross_price(){

		try{
			VatRates vatRate = new VatRates();
			String vatRateName = "";
			double vatRateAmount = 0;
			double net_price = 0;
			double gross_price = 0;

			if (vatRatesAdapter != null && vatRatesAdapter.getCount() > 0) {					
				int selectedPosition = spinnerVatRates.getSelectedItemPosition();
				if(selectedPosition == -1){
					selectedPosition = 0;
				}
				vatRate = (VatRates) vatRatesAdapter.getItem(selectedPosition);
			}
			
			vatRateAmount = vatRate.getRate();
			vatRateName = vatRate.getName();

			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_gross_price vat_rate getId "+ vatRate.getId());
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_gross_price vat_rate "+ vatRateAmount);
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_gross_price getName "+ vatRateName);

			net_price = Double.parseDouble(edtNetPrice.getText().toString());
			if (vatRateAmount == 0) {
				vatRateAmount = 0;
			}else{
				vatRateAmount = (vatRate.getRate()*net_price/100.0);
			}

			gross_price = net_price + vatRateAmount;
			edtGrossPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(gross_price)));

			
			String edtGrossPriceStr = edtGrossPrice.getText().toString();
			int length = edtGrossPriceStr.length();
			// A positive gross price takes focus, which through the focus listener also switches
			// calculation_basedId to gross price.
			if (!TextUtils.isEmpty(edtGrossPriceStr)) {
				if (!(Double.parseDouble(edtGrossPriceStr) <= 0)) {
					edtGrossPrice.requestFocus();
					edtGrossPrice.setSelection(length);
				}
			}		

			get_gross_value();

			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_gross_price "+ gross_price);

		}catch(Exception e){
			edtGrossPrice.setText("0.0");
		}

	}
	
	/**
	 * Gross value = gross price × count; for example 123 × 3 = 369. If either number is 0 or
	 * empty, the value stays 0.
	 */
	private void get_gross_value(){

		try{
			double gross_price = 0;
			double gross_value = 0;
			double count = 0;
			String gross_priceStr= edtGrossPrice.getText().toString();
			String countStr= editTextCount.getText().toString();

			if (!TextUtils.isEmpty(countStr)) 
				count = Double.parseDouble(countStr);

			if (!TextUtils.isEmpty(gross_priceStr))
				gross_price = Double.parseDouble(gross_priceStr);
			
			if(gross_price != 0 && count != 0){
				gross_value = gross_price * count;
			}

			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_net_value gross_value "+ gross_value);
			editTextGrossValue.setText(String.valueOf(Constants_Data.decimalFormat.format(gross_value)));

		}catch(Exception e){
			editTextGrossValue.setText("0.0");
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - get_gross_value " + e.toString()); 
		}
	}
 
	/**
	 * Fills the form for a chosen item. The starting net price depends on the order type, and the
	 * totals and gross price follow from it. Focus then moves to the count field.
	 */
	private void display_item_data (StockItem item) { 
		try{ 
			autoCompleteTextViewName.setText(item.getName());
			txtPurchasePrice.setText(String.valueOf(Constants_Data.decimalFormat.format(item.getBuyPrice()))); 
			
			
			// Order type 14 starts from the suggested purchase price; 15, 16 and any other type
			// start from the sell price.
			if(orderData.get_idOrder_type() == 14){
				edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(item.get_sugestedPurcahsePrice())));
			}else if(orderData.get_idOrder_type() == 15){
				edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(item.getSellPrice())));
			}else if(orderData.get_idOrder_type() == 16){
                edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(item.getSellPrice())));
            }else{
				edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(item.getSellPrice())));
			}
			
 			get_net_value(true);
 		
		}catch(Exception e){
			Log.e("display_item_data  ",e.toString()); 
			
		}
		editTextCountsetFocus();
		textViewNameError.setVisibility(View.GONE);
		textViewBarcodeError.setVisibility(View.GONE);
	}				 
	
	/**
	 * Focuses the remarks field first, then clears and requests focus on the count field, and
	 * selects the whole count so that typing replaces it.
	 */
	private void editTextCountsetFocus(){
		
		if(editTextRemarks != null)
			editTextRemarks.requestFocus(); 
		
		if(editTextCount != null){
			editTextCount.clearFocus();
			editTextCount.requestFocus();				
			editTextCount.setSelection(editTextCount.getText().length(), 0);
		}
		
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
            	Object obj =  activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
            	if(obj!= null) {
            		  InputMethodManager keyboard = (InputMethodManager) obj;
	            	  if(keyboard!= null) {
	            		  // Forces the soft keyboard up on the count field. Any failure is only
	            		  // logged.
	            		  keyboard.showSoftInput(editTextCount, InputMethodManager.SHOW_FORCED);
	            	  }
            	}
            }
        } catch (Exception e) {
            Log.e("showSoftKeyboard Exception", e.toString());
        }
			
	}

	/**
	 * Takes the shared code and name maps and rebuilds the name suggestions. If the order line
	 * is a stored one, it fills the form for editing. This runs in onCreateView and again whenever
	 * item names and codes finish loading.
	 */
	private void display_item_adapter () {
		// Both maps are read from the singleton on every call, so they reflect the latest load.
		// The name map may be null before items have loaded, and then no suggestions are set up.
		itemsFromCodes= SelectedWarehouseData.getInstance().getItemsFromCodes();
		itemsFromNames = SelectedWarehouseData.getInstance().getItemsFromNames();
 
		if (itemsFromNames!=null){
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - itemsFromNames " +itemsFromNames.size());
			
			// Suggestions are built from the singleton's id map, not from itemsFromNames, and
			// shown after one typed character.
			Collection<StockItem> stockItems = SelectedWarehouseData.getInstance().getItemsFromIds().values();
			ArrayList<StockItem> stockItemsList  = new ArrayList<StockItem>(stockItems);
			Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - stockItemsList " +stockItemsList.size());
			  
			for (int i = 0; i < stockItemsList .size(); i++) {
				StockItem stockItemName = stockItemsList.get(i);						 
				Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - stockItem " + stockItemName.getName());
			}
			
			stockItemsAdapter = new AutoSuggestAdapter(getActivity(), android.R.layout.simple_list_item_1, stockItemsList);
			
		    autoCompleteTextViewName.setAdapter(stockItemsAdapter);
		    autoCompleteTextViewName.setThreshold(1);
			
		}
		
		// Re-applies a barcode that was typed or scanned before the item maps existed.
		String barcode = editTextBarcode.getText().toString();
		if (!TextUtils.isEmpty(barcode)) {		
			setBarcode(barcode);
		}

		if (orderLines != null) {
			idOrderLine = orderLines.get_idOrderLine();
			// Once the order exists, the add-next button is hidden, so saving ends the form.
			if (orderId > 0) {
				if (relativeLayoutAddNext != null)
					relativeLayoutAddNext.setVisibility(View.GONE);
			}
			// Only a stored line fills the form; a new one keeps the item chosen or scanned.
			if (idOrderLine <= 0)
				return;
			if (orderLineShown)
				return;

			// Looks up the line's item by id with a linear search. The barcode is set with the
			// watcher detached and fromItem set to true, so the item is not loaded again from its
			// barcode.
			if (orderLines.get_idItem() > 0) {
				if (SelectedWarehouseData.getInstance().getItemsFromIds() != null){				
					
					Collection<StockItem> stockItems = SelectedWarehouseData.getInstance().getItemsFromIds().values();
					ArrayList<StockItem> stockItemsList  = new ArrayList<StockItem>(stockItems);
	 
					if (stockItemsList.size() > 0) {
						Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - stockItemsList " +stockItemsList.size());
						for (int i = 0; i < stockItemsList.size(); i++) {
							StockItem stockItem = stockItemsList.get(i);
							if (stockItem != null) {
								if (orderLines.get_idItem() == stockItem.getId()) {
									autoCompleteTextViewName.setText(stockItem.getName());
									fromItem = true;
									currentItem = stockItem;
									orderLineShown = true;
									editTextBarcode.removeTextChangedListener(textWatcher); 
									editTextBarcode.setText(stockItem.getBarcode());
									editTextBarcode.addTextChangedListener(textWatcher); 
									Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - stockItem " + stockItem.getName());
									
									break;
								} 
							}
						}
					}
				}
			} 
		    // Quantity and prices are shown with String.valueOf rather than decimalFormat, so 2
		    // appears as "2.0". They are filled in even when the item id was not found.
		    editTextCount.setText(String.valueOf(orderLines.get_Quantity()));
		    edtNetPrice.setText(String.valueOf(orderLines.get_PriceNet()));
			edtGrossPrice.setText(String.valueOf(orderLines.get_PriceGross()));
		    editTextRemarks.setText(orderLines.get_Remarks());	 					
		}
	}
	
	/**
	 * Takes a barcode from outside the form, such as a scan result. It is trimmed and lowercased;
	 * a known code loads its item, and an unknown one is reported to the host.
	 */
	public void setBarcode(String barcode) {
		try{
			if(barcode == null)
				barcode = "";  

			barcode=barcode.trim().toLowerCase();

			if(TextUtils.isEmpty(barcode) ||
					barcode.equalsIgnoreCase("null") ||
					barcode.equalsIgnoreCase("null")){
				isBarcodeValid();
			}else{
				if (editTextBarcode != null){
					// setText fires textWatcher, which for a known code has already reset fromItem
					// and loaded the item before the explicit call below.
					editTextBarcode.setText(barcode);
					if(itemsFromCodes.containsKey(barcode) ){
						onBarcodeChanged(barcode);
					}else{	
						barcode_isexist=true; 
						listener.onNoItemWithBarcode(editTextBarcode.getText().toString(), null);
					} 
				} 
			}
		}catch(Exception e){
			Log.e(LomagApplication.APP_TAG, "setBarcode " + e.toString()); 
		}  
	}

	/**
	 * Loads the item as soon as the barcode text becomes a known code. Unknown text does nothing
	 * here, so partial typing is not reported; only the Done action and setBarcode report unknown
	 * codes.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {			 
			String barcode = s.toString().trim().toLowerCase();
			if (!TextUtils.isEmpty(barcode) && !barcode.equalsIgnoreCase("null") && !barcode.equalsIgnoreCase("NULL")) {
				if (itemsFromCodes.containsKey(s.toString().trim().toLowerCase())) {
					fromItem = false;
					Log.e("onBarcodeChanged  afterTextChanged contains text ", s.toString());
					onBarcodeChanged(s.toString());
				}
			}
					
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			 
		}

	};
	private boolean barcode_isexist = false;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * The procedure takes a list, so the single order is wrapped in one. A null orderData sends
	 * nothing.
	 */
	private void add_Order() {
		
		ArrayList<OrderData> ordersList = new ArrayList<OrderData>();
		if (orderData != null)
			ordersList.add(orderData);

		if (ordersList.size() > 0)
			executeProcedure(new AddOrderProcedure(ordersList, getActivity()));
	}

	/**
	 * Stores the new order id, marks the order as placed, and sends the line that Add_item already
	 * filled. The line itself still has idOrder 0 at this point.
	 */
	private void onAddOrderProcedureExecuted(AddOrderProcedure procedure) {		
		orderId = procedure.getGetInsertedOrderId();
		order_placed = true;
		Log.e("onAddOrderProcedureExecuted orderId ", orderId + "" );
		AddOrderArticlesProcedure(); 
	}
	
	/**
	 * Ends a save: hides the progress bar, then either leaves the form when save-and-exit was
	 * pressed or clears it for the next line.
	 */
	private void onAddOrderArticleProcedureExecuted(AddOrderArticleProcedure procedure) {
		progressBar.setVisibility(ProgressBar.GONE);
		if(isExist){
			Constants_Data.hideSoftKeyboard(getActivity());
			 
			mainActivity.popBackStack();
		}else{
			resetPrices(); 						
		}
	}
	
	/**
	 * Ends an edit the same way an insert ends.
	 */
	private void onEditOrderArticleProcedureExecuted(EditOrderArticleProcedure procedure) {
		progressBar.setVisibility(ProgressBar.GONE);
		if(isExist){
			Constants_Data.hideSoftKeyboard(getActivity());
							
			mainActivity.popBackStack();
				
		}else{
			resetPrices(); 						
		}
	}

	// add order articles
	public void AddOrderArticlesProcedure() {

		// The order id is set again here because the line may have been filled before the order
		// was created.
		orderLines.set_idOrder(orderId);
		 
		ArrayList<OrderLines> list = new ArrayList<OrderLines>();
		if (orderLines != null)
			list.add(orderLines);

		if (list.size() > 0)
			executeProcedure(new AddOrderArticleProcedure(list, getActivity()));

	}

	// edit order articles
	public void EditOrderArticlesProcedure() {
		
		// Sends the filled line, which already carries idOrderLine, as an update.
		orderLines.set_idOrder(orderId);
		ArrayList<OrderLines> list = new ArrayList<OrderLines>();
		if (orderLines != null)
			list.add(orderLines);

		if (list.size() > 0)
			executeProcedure(new EditOrderArticleProcedure(list, getActivity()));

	}

	/**
	 * Runs on the thread-pool executor, so procedures can run in parallel instead of waiting in
	 * AsyncTask's serial queue. Results arrive in onProcedureExecuted or onConnectionFailed.
	 */
	private void executeProcedure(Procedure procedure) {
		ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(
				procedure, this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void startGetVatRatesProcedure() {
		GetVatRatesProcedure getWelcomeItemsProcedure = new GetVatRatesProcedure();
		ProcedureExecutionAsyncTask task =
				new ProcedureExecutionAsyncTask(getWelcomeItemsProcedure, this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Enables the form as soon as the rates arrive, then fills the spinner. It returns early if
	 * the fragment has been detached.
	 */
	private void onGetVatRatesProcedureExecuted(GetVatRatesProcedure procedure) {
		progressBar.setVisibility(ProgressBar.GONE);
		enableViews(true);

		if (getActivity() == null)
			return;
		vatRates = procedure.getVatRates();
		if (vatRates != null) {
			vatRatesAdapter = new ItemElementAdapter(getActivity(),	R.layout.spinner_item, vatRates);
			spinnerVatRates.setAdapter(vatRatesAdapter);
			// An edited line keeps its own rate; a new line starts on the first one.
			for (int index = 0; index < vatRates.size(); index++) {
				// The loop does not break, so when several rates share the line's VAT id, the last
				// one stays selected.
				if (((VatRates) vatRates.get(index)).getId() == orderLines.get_idVat()) {
					spinnerVatRates.setSelection(index);
				}
			}
			spinnerVatRates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					Log.e(LomagApplication.APP_TAG,	"NewOrderArticlesFragment - spinnerVatRates setOnItemSelectedListener "+ position);
					 
					// A rate change keeps the net price and recalculates the net value, gross
					// price and gross value from it.
					get_net_value(true);
					get_gross_price();
					 
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					Log.e(LomagApplication.APP_TAG,	"NewOrderArticlesFragment - spinnerVatRates onNothingSelected ");
				}					
			});

		}
	}
	
	private void startGetItemsNamesAndCodesProcedure(Warehouse warehouse) {
		 	 
		GetItemsNamesAndCodes procedure = new GetItemsNamesAndCodes(warehouse);		
		ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(procedure, this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	private void startGetItemsWithSerialNrSupportProcedure() {
		
		GetItemsWithSerialNrSupport procedure = new GetItemsWithSerialNrSupport(null);		
		ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(procedure, this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Hands the result set to a second task with this fragment as its callback. The form is
	 * refreshed when that task reports back through onGetItemsNamesAndCodesGotResult.
	 */
	private void onGetItemsNamesAndCodesProcedure(ResultSet resultSet) {
		new GetItemNameAndCodesResultProcedureAsyncTask(this,resultSet).execute();

	}
	
	/**
	 * Refreshes suggestions and a pending barcode or stored line, then starts the serial-number
	 * load. An exception during the refresh is logged and the load still starts.
	 */
	@Override
	public void onGetItemsNamesAndCodesGotResult() {
		try{	 
			display_item_adapter (); 
		}catch(Exception ex){
			Log.e("onGetItemsWithSerialNrSupportProcedure  ",ex.toString()); 
		}
		startGetItemsWithSerialNrSupportProcedure();
	}

	/**
	 * Loads the item for a known barcode unless fromItem shows the current item came from the name
	 * list or a stored line. A code not in the map clears the whole form.
	 */
	private void onBarcodeChanged(String text) {
		try {
			if(text == null)
				text = "";  

			StockItem item;
			text = text.trim().toLowerCase();
			Log.e("onBarcodeChanged  text fromItem", text + " "+ fromItem);

			if (!TextUtils.isEmpty(text) && !text.equalsIgnoreCase("null") && !text.equalsIgnoreCase("NULL")) {
				if (itemsFromCodes.containsKey(text)) {
						if (!fromItem) {
							item = itemsFromCodes.get(text);
							autoCompleteTextViewName.setText(item.getName());
							currentItem = item;
							Log.e(LomagApplication.APP_TAG, "onBarcodeChanged item getId: "+ item.getId());
							SelectedWarehouseData.getInstance().setCurrentItem(item);
							display_item_data(item);
							SelectedWarehouseData.getInstance().getCurrentDocType().getId();
						}
				}else{
					resetPrices();
				}
			} 
		}catch(Exception ex){
			Log.e("onBarcodeChanged  ",ex.toString()); 		
		}
	}
	
	/**
	 * These callbacks have empty bodies, so their results cause no change in this form.
	 */
	private  void onGetItemsWithSerialNrSupportProcedure() {}
	
	@Override
	public void onGetContactPersonsGotResult(ArrayList<ContactPerson> contactPersonsWrapper) {}
	@Override
	public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> stockItemGroupsList) {}

	@Override
	public void onGetMatchingDocNrProcedureResult(ArrayList<Document> stockDocumentsProcedureList) {}

	
	/**
	 * Spinner adapter that keeps an id-to-position map, so getPosition finds a row by element id
	 * instead of by object equality.
	 */
	private class ItemElementAdapter extends ArrayAdapter<ItemElement> {

		private HashMap<Integer, Integer> posMap = new HashMap<Integer, Integer>();
		private int maxItemPos;

		public ItemElementAdapter(Context context, int resource, List<ItemElement> objects) {
			super(context, resource, objects);
			int pos = 0;
			for (ItemElement item : objects) {
				posMap.put(item.getId(), pos);
				++pos;
			}
			maxItemPos = pos;
		}

		/**
		 * Returns 0, the first row, for a null element or an unknown id.
		 */
		@Override
		public int getPosition(ItemElement item) {
			Log.i(LomagApplication.APP_TAG,"NewOrderArticlesFragment - getPosition - item:" + item);
			if (item != null && posMap.containsKey(item.getId()))
				return posMap.get(item.getId());
			else
				return 0;
		}

		/**
		 * Appends at the next position and records that position for the new element's id.
		 */
		@Override
		public void add(ItemElement item) {
			super.add(item);
			posMap.put(item.getId(), maxItemPos);
			++maxItemPos;
		}

	}

	/**
	 * Suggestion adapter for the name field. Typed text is matched as a case-insensitive substring
	 * of each trimmed item name.
	 */
	public class AutoSuggestAdapter extends ArrayAdapter {
		private Context context;
		private int resource;
		private ArrayList<StockItem> items;
		private List<StockItem> tempItems;
		private List<StockItem> suggestions;

		public AutoSuggestAdapter(Context context, int resource, ArrayList<StockItem> items) {
			super(context, resource, 0, items);
			this.context = context;
			this.resource = resource;
			this.items = items;
			// A full copy kept for filtering. The list passed to super is cleared and refilled by
			// publishResults, so filtering must always search this copy.
			tempItems = new ArrayList<>(items);
			suggestions = new ArrayList<>();
		}

		/**
		 * Reads from items, the list whose contents publishResults replaces, so each row shows the
		 * item at the same position the click listener gets.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(resource, parent, false);
			}

			StockItem stockItems = items.get(position);

			if (stockItems != null && convertView instanceof TextView) {
				TextView lblName = (TextView) convertView;
				lblName.setText(stockItems.getName());
			}

			return convertView;
		}

		@Override
		public Filter getFilter() {
			return nameFilter;
		}

		Filter nameFilter = new Filter() {
			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// Puts the item's name into the text field when a suggestion is chosen.
				return ((StockItem) resultValue).getName();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				if (constraint != null) {
					List<StockItem> suggestions = new ArrayList<>();
					for (StockItem stockItems : tempItems) {
						// Both sides are trimmed and lowercased; for example "bolt" matches "Steel
						// Bolt M8".
						if (stockItems != null && stockItems.getName().trim().toLowerCase().
								contains(constraint.toString().trim().toLowerCase())) {
							suggestions.add(stockItems);
						}
					}
					FilterResults filterResults = new FilterResults();
					filterResults.values = suggestions;
					filterResults.count = suggestions.size();
					return filterResults;
				} else {
					// A null constraint gives empty results, so the shown list stays as it was.
					return new FilterResults();
				}
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				List<StockItem> filterList = (ArrayList<StockItem>) results.values;
				// The shown list is replaced only when something matched. With no matches, the
				// previous suggestions remain in the adapter.
				if (results != null && results.count > 0) {
					clear();
					for (StockItem stockItems : filterList) {
						add(stockItems);
						notifyDataSetChanged();
					}
				}
			}
		};
	}
	
}
