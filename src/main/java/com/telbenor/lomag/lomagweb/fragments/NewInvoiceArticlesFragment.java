/*
 * Lets the user add or edit one invoice line: choose a stock item by name or barcode, then set
 * quantity, VAT rate, net or gross unit price and remarks, and save. VAT rates and the warehouse's
 * item names and codes load in the background as procedures, whose results come back to
 * onProcedureExecuted; the item lookup maps live in the SelectedWarehouseData singleton. Prices
 * and line values are recomputed by a chain of get_* methods under a Netto or Brutto algorithm,
 * starting from whichever price field last had focus. A normal invoice is saved by
 * AddInvoiceProcedure (only while no invoice exists), then AddInvoiceArticleProcedure, then
 * EditInvoiceValuesProcedure, each started from the previous one's result. A correction invoice
 * instead updates CorrectionInvoiceLineListFragment's static list and leaves the screen.
 */
package com.telbenor.lomag.lomagweb.fragments;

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
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddInvoiceArticleProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddInvoiceProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.edit.EditInvoiceValuesProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsNamesAndCodes;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSerialNrSupport;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetVatRatesProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetItemNameAndCodesResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceData;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceLines;
import com.telbenor.lomag.lomagweb.db.toobjects.ItemElement;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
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
import java.util.HashMap;
import java.util.List;

/**
 * Receives procedure results and connection failures, the item name and code result callbacks
 * through GetResultInterface, and key presses through OnKeyDownListener.
 */
public class NewInvoiceArticlesFragment extends Fragment implements
		ProcedureExecutionAsyncTask.ProcedureExecutionListener,GetResultInterface, OnKeyDownListener {

  /**
   * Public and static, so it is shared beyond this instance. display_item_adapter rebuilds it on
   * every item load, and the name field's click listener reads it to turn a dropdown position into
   * an item.
   */
  public static ArrayAdapter<StockItem> stockItemsAdapter;
  /**
   * Built in onGetVatRatesProcedureExecuted and null until the VAT rates arrive; until then every
   * price calculation falls back to a default-constructed VatRates.
   */
  private ItemElementAdapter vatRatesAdapter;
  private AutoCompleteTextView autoCompleteTextViewName;
  /**
   * The quantity and the two unit prices are typed by the user. The net and gross value fields are
   * filled by the calculation methods, and get_net_value and get_gross_value read them back as
   * inputs.
   */
  private EditText editTextBarcode, editTextCount,edtNetPrice,edtGrossPrice, editTextGrossValue, editTextRemarks, edtNet_value;

  private TextView textViewNameError;
  private TextView textViewBarcodeError;
  /**
   * Lookups taken from SelectedWarehouseData. Names are matched exactly as typed, and codes by the
   * trimmed, lower-cased barcode text. Either map can be null until the first item load completes.
   */
  private HashMap<String, StockItem> itemsFromNames, itemsFromCodes;
  /**
   * The item the line is saved for. It is set by a pick from the name dropdown or by a recognised
   * barcode, and Add_item re-resolves it by name when it no longer matches the name field.
   */
  private StockItem currentItem;
  private ProgressBar progressBar;
  private Spinner spinnerVatRates;
  private ImageView imageViewScanCode;
  /**
   * Shows the item's buy price when a new line is prefilled, and the line's sell price when an
   * existing line is edited.
   */
  private TextView textViewAddAndExit, txtPurchasePrice;
  private RelativeLayout relativeLayoutAddAndExit, relativeLayoutAddNext;
  private MainActivity mainActivity;
  private NewInvoiceArticlesFragmentListener listener;
  private DefaultDataMemory ddm;
  private BeepManager beepManager;

  /**
   * True when Add and Exit was pressed. onEditInvoiceValuesProcedure reads it to choose between
   * leaving the screen and resetting the form for another line.
   */
  private boolean isExist=false;
  /**
   * Set when the item came from the name dropdown, so that onBarcodeChanged does not replace it.
   * It is cleared before a barcode lookup from the watcher or the Done key, and when the scan icon
   * is tapped.
   */
  private boolean fromItem=false;
  private boolean barcode_isexist=false;
  private boolean isOnTextChanged_Barcode = false;

  /**
   * Replaced in onCreate from the "InvoiceData" argument when present. Its id, correction flag,
   * new-line flag and type id steer the whole screen.
   */
  private InvoiceData invoiceData = new InvoiceData();
  /**
   * The line being built or edited. Add_item fills it from the form and passes it to the save
   * procedures or to the correction list.
   */
  private InvoiceLines invoiceLines = new InvoiceLines();
  /**
   * Zero until the invoice exists; then taken from the passed invoice or from the id
   * AddInvoiceProcedure inserted.
   */
  private int invoiceId = 0;
  /**
   * A value above zero means a stored line is being edited, which makes the form prefill from
   * invoiceLines.
   */
  private int invoiceLineId = 0;
  /**
   * Either "Netto" or "Brutto"; with any other text, value_calculation_based_on_algorithm does
   * nothing. It starts from DefaultDataMemory and is overridden by an existing invoice's algorithm
   * id.
   */
  private String getInvoiceAlgorithmValue = "";

  /**
   * Marks which unit price was entered last; the other price is derived from it. Only focus on the
   * net or gross price field changes calculation_basedId.
   */
  private static int BASED_ON_NetPrice = 1;
  private static int BASED_ON_GrossPrice = 2;
  private int calculation_basedId = BASED_ON_NetPrice;

  /**
   * Host callbacks for a scan request and for a barcode that matched no item; every call in this
   * class passes null as the serial.
   */
  public interface NewInvoiceArticlesFragmentListener {
    public void onAddNewInvoiceArticlesButtonClicked(
            NewInvoiceArticlesFragment newOrderArticlesFragment);
    public void onScanClickedOnInvoiceArticlesFragment();
    public void onNoItemWithBarcode(String scannedBarcode, String itemSerial);
  }

  /**
   * Set true only when the passed invoice has no id yet.
   */
  private boolean back_full = false;

  private Gson gson = new Gson();

  /**
   * Watches the barcode field so that a typed or scanned known code selects its item as soon as it
   * is complete. Unknown or partial text is ignored here and is reported only when Done is
   * pressed.
   */
  TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable editable) {
      // Trimmed and lower-cased to match the itemsFromCodes keys; the literal text null is treated
      // like an empty field.
      String text = editable.toString().trim().toLowerCase();
      try {
        if (TextUtils.isEmpty(text) || text.equalsIgnoreCase("null") || text.equalsIgnoreCase("NULL")) {
          // When the barcode of a correction line is cleared, the item is kept by re-resolving it
          // from the name field.
          if (invoiceData.isCorrection()) {
            get_current_item();
          }
        } else if (itemsFromCodes.containsKey(text)) {
          fromItem = false;
          Log.e("onBarcodeChanged  afterTextChanged contains text ", text);
          onBarcodeChanged(text);
        }
      } catch (Exception e) {
        Log.e("onBarcodeChanged  afterTextChanged contains text ", e.toString());
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
  };

  /**
   * Restores the line and the invoice passed as JSON arguments. getArguments() must be non-null,
   * because both keys are read unconditionally. An invoice that already has an id brings its own
   * algorithm and counts as saved, so Add_item does not create it again.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ddm = new DefaultDataMemory(getActivity());
    getInvoiceAlgorithmValue = ddm.getInvoiceAlgorithmValue();
    Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - DefaultDataMemory getInvoiceAlgorithmValue "+getInvoiceAlgorithmValue);

    Type stringStringMapInvoiceLines = new TypeToken<InvoiceLines>() {
    }.getType();
    // An absent or empty argument keeps the default empty InvoiceLines, which makes this a new
    // line.
    String jsonInvoiceLines = getArguments().getString("InvoiceLines");
    if (!TextUtils.isEmpty(jsonInvoiceLines)) {
      invoiceLines = gson.fromJson(jsonInvoiceLines, stringStringMapInvoiceLines);
      if (invoiceLines != null && invoiceLines.get_idInvoiceLines()>0) {
        invoiceLineId = invoiceLines.get_idInvoiceLines();
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - onCreate invoiceLineId "+invoiceLineId);
        // This is an editing mode!
      }
    }

    Type stringStringMapInvoiceData = new TypeToken<InvoiceData>() {
    }.getType();
    String jsonInvoiceData = getArguments().getString("InvoiceData");
    if (!TextUtils.isEmpty(jsonInvoiceData)) {
      invoiceData = gson.fromJson(jsonInvoiceData, stringStringMapInvoiceData);
      if (invoiceData != null) {
        if (invoiceData.get_idInvoice()>0) {
          // The stored algorithm must win over the device default so that the lines of an existing
          // invoice are calculated the same way.
          get_algorithm_ID();
          back_full = false;
          invoiceId = invoiceData.get_idInvoice();
          Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - onCreate invoiceId " + invoiceId);
          // With order_placed true, Add_item goes straight to adding the line to this invoice.
          order_placed = true;
        }else{
          // This is a new invoice
          back_full = true;
        }
      }
    }
  }

  /**
   * Maps the invoice's stored algorithm id back to the name the calculations use: 1 becomes
   * Brutto, and 0 or any other value becomes Netto. add_Order writes the same mapping in the other
   * direction.
   */
  private void get_algorithm_ID() {
        int get_idAlgorithm = invoiceData.get_idAlgorithm();
         if (get_idAlgorithm == 0){
              getInvoiceAlgorithmValue = "Netto";
         }else if (get_idAlgorithm == 1){
             getInvoiceAlgorithmValue = "Brutto";
         }else{
             getInvoiceAlgorithmValue = "Netto";
         }
            Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_algorithm_ID getInvoiceAlgorithmValue "+get_idAlgorithm+" "+getInvoiceAlgorithmValue);
  }

  /**
   * Maps the configurable Insert Next and Save and Exit shortcuts from SettingsFragment onto the
   * two buttons. A matched shortcut returns true even when its button is disabled, for example
   * during a save; any other key returns false.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if(keyCode == Keyboard.getKeyCode(SettingsFragment.getInsertNextShortcut(getActivity()))) {
      if (relativeLayoutAddNext.isEnabled())
        relativeLayoutAddNext.performClick();
      return true;
    }else if(keyCode == Keyboard.getKeyCode(SettingsFragment.getSaveAndExitShortcut(getActivity()))){
      if (relativeLayoutAddAndExit.isEnabled())
        relativeLayoutAddAndExit.performClick();
      return true;
    }
    return false;
  }

  /**
   * Dispatches each finished procedure by its runtime type. During a save the three steps arrive
   * here one after another, and each handler starts the next step.
   */
  @Override
  public void onProcedureExecuted(Object result, Procedure procedure) {
    if (procedure instanceof GetVatRatesProcedure) {
      onGetVatRatesProcedureExecuted((GetVatRatesProcedure) procedure);
    } else if (procedure instanceof GetItemsNamesAndCodes) {
      onGetItemsNamesAndCodesProcedure((ResultSet)result);
    } else if (procedure instanceof GetItemsWithSerialNrSupport) {
      onGetItemsWithSerialNrSupportProcedure();
    } else if (procedure instanceof AddInvoiceProcedure) {
      onAddInvoiceProcedureExecuted((AddInvoiceProcedure) procedure);
    } else if (procedure instanceof AddInvoiceArticleProcedure) {
      onAddInvoiceArticleProcedureExecuted((AddInvoiceArticleProcedure) procedure);
    } else if (procedure instanceof EditInvoiceValuesProcedure) {
      onEditInvoiceValuesProcedure((EditInvoiceValuesProcedure) procedure);
    }

  }

  /**
   * Forwards the failure to MainActivity while the fragment is attached; once detached, the
   * failure is only logged.
   */
  @Override
  public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener sender, Exception exception) {
    Log.i(LomagApplication.APP_TAG, "NewOrderFragment - onConnectionFailed - procedure:"
            + procedure);
    FragmentActivity activity = this.getActivity();
    if (activity != null) {
      MainActivity mainActivity = (MainActivity) activity;
      mainActivity.onConnectionFailed(procedure, sender, exception);
    }
  }

  /**
   * Both attach overloads require the host to be a MainActivity that implements
   * NewInvoiceArticlesFragmentListener, and otherwise rethrow a ClassCastException.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      mainActivity = (MainActivity) context;
      listener = (NewInvoiceArticlesFragmentListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
              + " must implement NewOrderArticlesFragmentListener");
    }
  }

  /**
   * In androidx, super.onAttach(context) also calls this deprecated overload, so the same casts
   * run twice with the same result.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      mainActivity = (MainActivity) activity;
      listener = (NewInvoiceArticlesFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
              + " must implement NewOrderArticlesFragmentListener");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * Shows the form disabled behind the progress bar until the VAT rates arrive, because every
   * price calculation needs the selected rate. It also clears the singleton's adding state,
   * prefills an edited line, builds the dropdown from whatever item maps the singleton already
   * holds, and requests a scan unless manual scan mode is set.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without a parent, so the root element's layout_* attributes are not applied.
    View view = inflater.inflate(R.layout.fragment_invoice_add_articles,  null);
    beepManager = new BeepManager(getActivity());
    beepManager.updatePrefs();
    findViews(view);

    progressBar.setVisibility(View.VISIBLE);
    enableViews(false);

    startGetVatRatesProcedure();
    setAddItemsListener();
    // Resets the singleton's per-document adding state before any item is chosen on this screen.
    SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);
    SelectedWarehouseData.getInstance().setItemAddedToInv(null);
    SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);

    // The position refers to the filtered list currently held by stockItemsAdapter, so getItem
    // returns the row the user tapped.
    autoCompleteTextViewName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
        Log.e(LomagApplication.APP_TAG, "position: " + position);
        Log.e(LomagApplication.APP_TAG, "getCount: " + stockItemsAdapter.getCount());
        StockItem selectedStockItem = stockItemsAdapter.getItem(position);
        fromItem = true;
        currentItem = selectedStockItem;
        // Set the barcode without triggering the barcode watcher
        editTextBarcode.removeTextChangedListener(textWatcher);
        editTextBarcode.setText(selectedStockItem.getBarcode());
        editTextBarcode.addTextChangedListener(textWatcher);
        SelectedWarehouseData.getInstance().setCurrentItem(selectedStockItem);
        // Prefills prices only when the line has none yet, then moves focus to the quantity.
        display_item_data(selectedStockItem);

        try{
          Log.e(LomagApplication.APP_TAG, "get_idOrder_type: " + invoiceData.get_idInvoice());
          Log.e(LomagApplication.APP_TAG, "item getId: " + selectedStockItem.getId());
          Log.e(LomagApplication.APP_TAG, "item getName: " + selectedStockItem.getName());
          Log.e(LomagApplication.APP_TAG, "item getBarcode: " + selectedStockItem.getBarcode());
          Log.e(LomagApplication.APP_TAG, "item getBuyPrice: " + selectedStockItem.getBuyPrice());
          Log.e(LomagApplication.APP_TAG, "item getSellPrice: " + selectedStockItem.getSellPrice());
          Log.e(LomagApplication.APP_TAG, "item get_sugestedPurcahsePrice: " + selectedStockItem.get_sugestedPurcahsePrice());
        }catch(Exception e){
        }
      }
    });

    // A correction line is prefilled unless it is flagged as new, whatever its invoiceLineId; any
    // other line is prefilled only when a stored line is being edited.
    if(invoiceData.isCorrection()){
      // A new line in a correction invoice starts empty
      if (!invoiceData.isNewInvoiceLine()){
        display_edit_item_data();
      }
    }else{
      if (invoiceLineId >0 ) {
        // This runs before the VAT rates exist; onGetVatRatesProcedureExecuted prefills the line
        // again once its rate can be selected.
        display_edit_item_data();
      }
    }
    // Uses the item maps the singleton already holds; onResume starts a reload, which calls this
    // again.
    display_item_adapter();
    if (!SettingsFragment.isManualScanMode(getActivity())) {
      listener.onScanClickedOnInvoiceArticlesFragment();
    }
    return view;
  }

  /**
   * Disables the inputs during loading and saving. The net and gross value fields are not toggled
   * here.
   */
  private void enableViews(boolean enabled) {
    if (enabled) {
        spinnerVatRates.setEnabled(true);
       imageViewScanCode.setEnabled(true);
       autoCompleteTextViewName.setEnabled(true);
       editTextBarcode.setEnabled(true);
       editTextCount.setEnabled(true);
        editTextRemarks.setEnabled(true);
         edtGrossPrice.setEnabled(true);
        edtNetPrice.setEnabled(true);
      relativeLayoutAddAndExit.setEnabled(true);
      relativeLayoutAddNext.setEnabled(true);
    } else {
       spinnerVatRates.setEnabled(false);
       imageViewScanCode.setEnabled(false);
       autoCompleteTextViewName.setEnabled(false);
       editTextBarcode.setEnabled(false);
       editTextCount.setEnabled(false);
        editTextRemarks.setEnabled(false);
       edtGrossPrice.setEnabled(false);
        edtNetPrice.setEnabled(false);
      relativeLayoutAddAndExit.setEnabled(false);
      relativeLayoutAddNext.setEnabled(false);
    }
  }

  /**
   * Binds the views and installs the field listeners. It must run after onCreate has set
   * invoiceData, because the correction layout depends on it.
   */
  private void findViews(View view) {
    progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    relativeLayoutAddAndExit = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddAndExit);
    relativeLayoutAddNext = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddNext);
    textViewNameError = (TextView) view.findViewById(R.id.textViewNoNameError);
    textViewBarcodeError = (TextView) view.findViewById(R.id.textViewNoBarcodeError);
    textViewAddAndExit = (TextView) view.findViewById(R.id.textViewAddAndExit);
     spinnerVatRates =  view.findViewById(R.id.spinnerItemVatRate);
     imageViewScanCode = (ImageView) view.findViewById(R.id.imageViewScanCode);
       txtPurchasePrice = (TextView) view.findViewById(R.id.txtPurchasePrice);
    autoCompleteTextViewName = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextViewName);
    editTextBarcode = (EditText) view.findViewById(R.id.editTextDialogBarcode);
    editTextCount = (EditText) view.findViewById(R.id.editTextCount);
    editTextRemarks = (EditText) view.findViewById(R.id.editTextRemarks);
    edtNetPrice = (EditText)view.findViewById(R.id.edtNetPrice);
    edtGrossPrice = (EditText)view.findViewById(R.id.edtGrossPrice);
    edtNet_value = (EditText)view.findViewById(R.id.edtNet_value);
    editTextGrossValue = (EditText)view.findViewById(R.id.editTextGrossValue);

    // A correction edits one line and returns, so Add Next is hidden and disabled and the exit
    // button gets the save label.
    if (invoiceData.isCorrection()){
      relativeLayoutAddNext.setVisibility(View.INVISIBLE);
      relativeLayoutAddNext.setEnabled(false);
      textViewAddAndExit.setText(getString(R.string.save_invoiceLine));
    }

    editTextBarcode.addTextChangedListener(textWatcher);
    // On Done, an empty field only clears the barcode error. A known code selects its item, and an
    // unknown code is passed to the host through onNoItemWithBarcode with a null serial.
    editTextBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE)) {
                    //do the job here, this will be calling when enter pressed
                    String text = editTextBarcode.getText().toString().trim().toLowerCase();
                    if (TextUtils.isEmpty(text) || text.equalsIgnoreCase("null") || text.equalsIgnoreCase("NULL")){
                        isBarcodeValid();
                        return true;
                    }
                    editTextBarcode.setSelection(text.length());
                if (itemsFromCodes.containsKey(text)){
                    fromItem = false;
                    onBarcodeChanged(text);
                }else {
                  barcode_isexist=true;
                    listener.onNoItemWithBarcode(editTextBarcode.getText().toString(), null);
                }
                    return true;
                }
                return false; // pass on to other listeners.
            }
        });

    // On Done with a positive quantity, recomputes from the price entered last and then places the
    // cursor at the end of the net price when that price is positive. An empty or non-positive
    // quantity leaves everything as it is.
    editTextCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((actionId == EditorInfo.IME_ACTION_DONE)) {
          //do the job here, this will be calling when enter pressed
           int length = 0;
          String count = editTextCount.getText().toString();
          if (TextUtils.isEmpty(count) || (Double.parseDouble(count) <= 0)){
            // Do nothing
          }else {
            if (calculation_basedId == BASED_ON_NetPrice){
              get_gross_price();
            }else if (calculation_basedId == BASED_ON_GrossPrice){
              get_net_price(false);
            }
            value_calculation_based_on_algorithm();
            String edt_netPrice = edtNetPrice.getText().toString();
            length = edt_netPrice.length();
            if (TextUtils.isEmpty(edt_netPrice) || (Double.parseDouble(edt_netPrice) <= 0)){
               // Do nothing
            }else{
              // get_gross_price may just have focused the gross field; focusing the net price here
              // also switches calculation_basedId back to the net basis.
              edtNetPrice.requestFocus();
              edtNetPrice.setSelection(length);
            }
          }
          return true;
        }
        return false; // pass on to other listeners.
      }
    });

    // On Done with a positive net price, derives the gross price and both values, then moves to
    // the gross field when it is positive. A missing or non-positive price changes nothing.
    edtNetPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((actionId == EditorInfo.IME_ACTION_DONE)) {
          //do the job here, this will be calling when enter pressed
          int length = 0;
          String edit_netPrice = edtNetPrice.getText().toString();
          if (TextUtils.isEmpty(edit_netPrice) || (Double.parseDouble(edit_netPrice) <= 0)){
            // Do nothing
          }else{
          get_gross_price();
          value_calculation_based_on_algorithm();
          String edt_gross_priceValue = edtGrossPrice.getText().toString();
          length = edt_gross_priceValue.length();
          if (TextUtils.isEmpty(edt_gross_priceValue) || (Double.parseDouble(edt_gross_priceValue) <= 0)){
//            Do nothing
          }else{
            edtGrossPrice.requestFocus();
            edtGrossPrice.setSelection(length);
          }
          }
          return true;
        }
        return false; // pass on to other listeners.
      }
    });

    // These focus listeners are the only place calculation_basedId changes, and focus requested by
    // code, as in get_gross_price, counts as well.
    edtNetPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        Log.e(LomagApplication.APP_TAG, "setOnFocusChangeListener edtNetPrice "+hasFocus);
        if (hasFocus){
          calculation_basedId = BASED_ON_NetPrice;
        }
      }
    });

    edtGrossPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        Log.e(LomagApplication.APP_TAG, "setOnFocusChangeListener edtGrossPrice "+hasFocus);
        if (hasFocus){
          calculation_basedId = BASED_ON_GrossPrice;
        }
      }
    });

     // On Done with a positive gross price, derives the net price from it, recalculates the values
     // and hides the keyboard. get_net_price(false) skips the gross recomputation inside
     // get_net_value. Under Netto, however, value_calculation_based_on_algorithm still recomputes
     // the gross price from the new net price: for example 12.30 at 23 % gives 10.00 and then
     // 12.30 again.
     edtGrossPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((actionId == EditorInfo.IME_ACTION_DONE)) {
          //do the job here, this will be calling when enter pressed
          String edt_gross_priceValue = edtGrossPrice.getText().toString();
          if (TextUtils.isEmpty(edt_gross_priceValue) || (Double.parseDouble(edt_gross_priceValue) <= 0)){
// Do nothing
          }else{
          get_net_price(false);
          value_calculation_based_on_algorithm();
          Constants_Data.hideSoftKeyboard(getActivity());
          }
          return true;
        }
        return false; // pass on to other listeners.
      }
    });
     imageViewScanCode.setOnClickListener(new View.OnClickListener() {
       @Override
       public void onClick(View view) {
         // A scanned code must be able to replace an item that was picked by name, so the dropdown
         // flag is cleared first.
         fromItem = false;
         listener.onScanClickedOnInvoiceArticlesFragment();
       }
     });
  }

  /**
   * Both buttons disable the form before saving, so that a second tap cannot start another save;
   * they differ only in the value of isExist.
   */
  private void setAddItemsListener() {
    relativeLayoutAddAndExit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        enableViews(false);
        isExist = true;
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
   * Titles the action bar by the current document type id: 18, 17 and 20 have their own title
   * strings, and any other id shows the app name. It also hides the activity's menu and refresh
   * items. A missing action bar or document type is caught and logged.
   */
  private void setActionBar() {
    try {
      DocumentType docTypeID = SelectedWarehouseData.getInstance().getCurrentDocType();
      int application_title_id = R.string.app_name;
      if (docTypeID.getId() == 18) {
        application_title_id = R.string.correction_invoice;
      } else if (docTypeID.getId() == 17) {
        application_title_id = R.string.invoice_order;
      } else if (docTypeID.getId() == 20) {
        application_title_id = R.string.pro_forma_title;
      }

      ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
      (((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle(application_title_id);
      ((MainActivity) getActivity()).setMenuVisibility(false);
      ((MainActivity) getActivity()).setRefreashVisibility(false);
      getActivity().invalidateOptionsMenu();
    } catch (Exception e) {
      Log.e(LomagApplication.APP_TAG, "setActionBar setTitle: " + e.toString());
    }
  }

  /**
   * Reloads the selected warehouse's item names and codes on every resume, so the dropdown and the
   * barcode lookups follow the current warehouse.
   */
  @Override
  public void onResume() {
    super.onResume();
    Log.e(LomagApplication.APP_TAG, "onResume: ");
    startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
    setActionBar();

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  /**
   * Runs on the thread pool executor, so procedures do not wait behind other AsyncTasks on the
   * default serial executor. The outcome is delivered to onProcedureExecuted or
   * onConnectionFailed.
   */
  private void executeProcedure(Procedure procedure) {
    new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }

  private void startGetVatRatesProcedure() {
    GetVatRatesProcedure procedure = new GetVatRatesProcedure();
    new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }

  private void startGetItemsNamesAndCodesProcedure(Warehouse warehouse) {
    GetItemsNamesAndCodes procedure = new GetItemsNamesAndCodes(warehouse);
    new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }

  /**
   * Requested after every item load; its result handler does nothing in this class.
   */
  private void startGetItemsWithSerialNrSupportProcedure() {
    GetItemsWithSerialNrSupport procedure = new GetItemsWithSerialNrSupport(null);
    new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }

  /**
   * Hands the ResultSet to GetItemNameAndCodesResultProcedureAsyncTask together with this fragment
   * as its GetResultInterface.
   */
  private void onGetItemsNamesAndCodesProcedure(ResultSet resultSet) {
    new GetItemNameAndCodesResultProcedureAsyncTask( NewInvoiceArticlesFragment.this,resultSet).execute();
  }

  /**
   * Rebuilds the dropdown and the lookups from the reloaded maps. A failure there is only logged,
   * so the serial-number request below still starts.
   */
  @Override
  public void onGetItemsNamesAndCodesGotResult() {
    try{
      display_item_adapter();
    }catch(Exception e){
      Log.e("onGetItemsWithSerialNrSupportProcedure  ", e.toString());
    }
    startGetItemsWithSerialNrSupportProcedure();
  }
  /**
   * Refreshes both lookup maps, rebuilds the dropdown from the values of the id map, and resolves
   * any barcode already in the field again so that it binds to the reloaded items. With an empty
   * barcode, it only refreshes the price label of an edited line.
   */
  private void display_item_adapter() {
    itemsFromCodes = SelectedWarehouseData.getInstance().getItemsFromCodes();
    itemsFromNames = SelectedWarehouseData.getInstance().getItemsFromNames();

    if (itemsFromNames != null) {
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - itemsFromNames "+itemsFromNames.size());
      HashMap<Integer, StockItem> idsMap = SelectedWarehouseData.getInstance().getItemsFromIds();
      ArrayList<StockItem> stockItemsList = new ArrayList<StockItem>(idsMap.values());
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - stockItemsList "+stockItemsList.size());
      for (int i=0; i<stockItemsList.size();i++){
          StockItem stockItem = stockItemsList.get(i);
          Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - stockItem "+stockItem.getName());
      }
      stockItemsAdapter = new AutoSuggestAdapter(getActivity(), android.R.layout.simple_list_item_1, stockItemsList);
      autoCompleteTextViewName.setAdapter(stockItemsAdapter);
      autoCompleteTextViewName.setThreshold(1);
    }
    String text = editTextBarcode.getText().toString();
    if (!TextUtils.isEmpty(text)) {
      setBarcode(text);
    }else{
      display_item_PurchasePrice();
    }
  }

  /**
   * Public, and also used by display_item_adapter. ""+code turns a null argument into "null",
   * which the check below treats as empty. The code is written back lower-cased, and writing it
   * fires textWatcher as well. An unknown code goes to the host through onNoItemWithBarcode.
   * Before the views exist, the code is dropped.
   */
  public void setBarcode(String code) {
    code = ""+code;
    String barcode = code.trim().toLowerCase();
    if (TextUtils.isEmpty(barcode) || barcode.equalsIgnoreCase("null") || barcode.equalsIgnoreCase("NULL")) {
      isBarcodeValid();
      return;
    }
    if (editTextBarcode != null) {
      editTextBarcode.setText(barcode);
      if (itemsFromCodes.containsKey(barcode)) {
        onBarcodeChanged(barcode);
      }else {
        barcode_isexist=true;
        listener.onNoItemWithBarcode(editTextBarcode.getText().toString(), null);
      }
    }
  }

  /**
   * Looks the name up exactly as typed. An empty name, the literal text null, or a name that is
   * not in the map leaves currentItem unchanged.
   */
  private void get_current_item() {
    try {
      String text = autoCompleteTextViewName.getText().toString();
          text.trim();
      if (TextUtils.isEmpty(text) || text.equalsIgnoreCase("null") || text.equalsIgnoreCase("NULL")) {
        return;
      }
      if (itemsFromNames.containsKey(text)) {
              currentItem = itemsFromNames.get(text);
      }
    } catch (Exception e) {
      Log.e("get_current_item  text ", e.toString());
    }
  }

  /**
   * Selects the item for a known code unless the item came from the name dropdown; the name field,
   * currentItem and the singleton's current item are all updated. A code that is not in the map,
   * or a null map, clears the whole form through resetPrices.
   */
  private void onBarcodeChanged(String text) {
    try {
      text = ""+text;
      String barcode = text.trim().toLowerCase();
      Log.e("onBarcodeChanged  text ", barcode);
      if (TextUtils.isEmpty(barcode) || barcode.equalsIgnoreCase("null") || barcode.equalsIgnoreCase("NULL")) {
        return;
      }
      if (itemsFromCodes != null && itemsFromCodes.containsKey(barcode)) {
        if (!fromItem){
          StockItem item = itemsFromCodes.get(barcode);
          autoCompleteTextViewName.setText(item.getName());
          currentItem = item;
          SelectedWarehouseData.getInstance().setCurrentItem(item);
          display_item_data(item);

         SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        }
      } else {
        resetPrices();
      }
    } catch (Exception e) {
      Log.e("onBarcodeChanged  ", e.toString());
    }
  }

  /**
   * An empty barcode is valid and hides the error. An unknown code beeps, vibrates, focuses the
   * field, shows the error and returns false. An exception, such as a missing map, also returns
   * false.
   */
  private boolean isBarcodeValid() {
    String barcode = editTextBarcode.getText().toString().trim().toLowerCase();
    boolean result = false;
    if (TextUtils.isEmpty(barcode)){
      // An empty barcode is allowed
      textViewBarcodeError.setVisibility(View.GONE);
      return true;
    }
    try{
      if (!itemsFromCodes.containsKey(barcode)) {
        beepManager.playBeepSoundAndVibrate();
        editTextBarcode.requestFocus();
        textViewBarcodeError.setVisibility(View.VISIBLE);
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - areFieldsValid - wrong barcode");
      }else{
        textViewBarcodeError.setVisibility(View.GONE);
        result = true;
      }
    } catch (Exception e) {
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - isBarcodeValid "+e.toString());
    }
    return result;
  }

  /**
   * The && stops at the first failure, so when the barcode is invalid the name error is not
   * updated.
   */
  private boolean areFieldsValid() {
    Log.i(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - areFieldsValid");

    return isBarcodeValid() && isItemNameValid();
  }

  /**
   * The name must match a key exactly as typed, with case and spaces included; barcodes, by
   * contrast, are compared lower-cased.
   */
  private boolean isItemNameValid() {
    if (autoCompleteTextViewName.getText().toString().equals("")  ||  !itemsFromNames.containsKey(autoCompleteTextViewName.getText().toString()) ) {
      autoCompleteTextViewName.requestFocus();
      textViewNameError.setVisibility(View.VISIBLE);
      return false;
    } else {
      textViewNameError.setVisibility(View.GONE);
      return true;
    }
  }

  /**
   * The progress bar is hidden and the form enabled even when the activity is gone. Only then is
   * the spinner built.
   */
  private void onGetVatRatesProcedureExecuted(GetVatRatesProcedure procedure) {
    progressBar.setVisibility(View.GONE);
    enableViews(true);
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    ArrayList<ItemElement> vatRates = procedure.getVatRates();
    if (vatRates != null) {
      int selection = 0;
      // Picks the last rate whose id equals the line's VAT id; when none matches, position 0 is
      // used.
      for (int index = 0; index < vatRates.size(); index++) {
        if (((VatRates) vatRates.get(index)).getId() == invoiceLines.get_idVat()) {
          selection = index;
        }
      }
      vatRatesAdapter = new ItemElementAdapter(getActivity(), R.layout.spinner_item, vatRates);
      spinnerVatRates.setAdapter(vatRatesAdapter);
      spinnerVatRates.setSelection(selection);

      // Selecting a new rate recomputes from the price entered last, so both prices and both
      // values follow the rate.
      spinnerVatRates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          if (calculation_basedId == BASED_ON_NetPrice){
            get_gross_price();
          }else if (calculation_basedId == BASED_ON_GrossPrice){
            get_net_price(false);
          }
          Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - spinnerVatRates setOnItemSelectedListener "+position);
          value_calculation_based_on_algorithm();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - spinnerVatRates onNothingSelected ");

        }
      });
      // Prefilled again now that the line's rate is selected, so the gross price is recomputed
      // with that rate.
      if (invoiceLineId >0 ){
        display_edit_item_data();
      }
    }
  }

  /**
   * Fills the form for a chosen item. Prices are prefilled only for a line without a net price;
   * the form then recalculates and hands focus to the quantity. Exceptions are logged, and the
   * focus move and error hiding still run.
   */
  private void display_item_data(StockItem item){
    try{
      autoCompleteTextViewName.setText(item.getName());
      if (invoiceLines.get_PriceNet() <= 0.00) { // Only prefill prices when the line has no net price yet
        // Edited lines keep their prices. display_edit_item_data writes the barcode last, and a
        // known code reaches this method through the watcher.
        txtPurchasePrice.setText(String.valueOf(Constants_Data.decimalFormat.format(item.getBuyPrice())));
        // Each branch, including the default, fills the net price with the item's sell price.
        int documentTypeId = invoiceData.get_idInvoice_type();
        if (documentTypeId == 18){  // Use case for correction invoice document
          edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(item.getSellPrice())));

        }else if (documentTypeId == 17){  // Use case for Invoice Order document
          edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(item.getSellPrice())));

        }else if (documentTypeId == 20){  // Use case for Invoice proforma document
          edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(item.getSellPrice())));

        }else{
          edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(item.getSellPrice())));
        }
      }
      // Derives the gross price and then the values. A positive gross price also focuses the gross
      // field, which switches the basis to gross before focus moves on to the quantity.
      get_gross_price();

      value_calculation_based_on_algorithm();
    }catch (Exception e){
      Log.e("display_item_data  ", e.toString());
    }
    editTextCountsetFocus();
    textViewNameError.setVisibility(View.GONE);
    textViewBarcodeError.setVisibility(View.GONE);
  }

  /**
   * Focuses the quantity and forces the soft keyboard open. Focusing remarks first and clearing
   * the quantity's focus makes the quantity gain focus again even if it already had it.
   */
  private void editTextCountsetFocus() {
    if (editTextRemarks != null) {
      editTextRemarks.requestFocus();
    }
    if (editTextCount != null) {
      editTextCount.clearFocus();
      editTextCount.requestFocus();
      editTextCount.setSelection(editTextCount.getText().length(), 0);
    }
    try {
      FragmentActivity activity = getActivity();
      if (activity != null) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.showSoftInput(editTextCount, InputMethodManager.SHOW_FORCED);
        }
      }
    } catch (Exception e) {
      Log.e("showSoftKeyboard Exception", e.toString());
    }
  }

  /**
   * For an edited line, looks up the item by the line's name. The item's sell price is copied into
   * the line only when that entry's id equals the line's item id. When no entry has that name, the
   * id read throws, the catch logs it, and the label stays unchanged.
   */
  private void display_item_PurchasePrice() {
    try {
          if (invoiceLines.get_idInvoiceLines() > 0){
            for (int i = 0; i < itemsFromNames.size(); i++){

                StockItem item = itemsFromNames.get(invoiceLines.get_nameItem());

                  int idItemCurent = invoiceLines.get_idItem();
                  if (item.getId() == idItemCurent){
                    invoiceLines.set_sellPrice(item.getSellPrice());
                }
            }
            // Only a positive sell price is shown; otherwise the label keeps its previous text.
            if (invoiceLines.get_sellPrice() > 0.00) {
                txtPurchasePrice.setText(String.valueOf(Constants_Data.decimalFormat.format(invoiceLines.get_sellPrice())));
            }
          }
    } catch (Exception e) {
      Log.e("display_item_PurchasePrice  ", e.toString());
    }
  }

  /**
   * Prefills the whole form from invoiceLines for editing, then recalculates and hands focus to
   * the quantity.
   */
  private void display_edit_item_data(){
    try{
      display_item_PurchasePrice();// Displays the item's sell price

        edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(invoiceLines.get_PriceNet())));
        // get_gross_price overwrites this right afterwards from the stored net price and the
        // selected rate; for example, net 10.00 at 23 % gives 12.30.
        edtGrossPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(invoiceLines.get_PriceGross())));
        editTextRemarks.setText(invoiceLines.get_Remarks());
        editTextCount.setText(String.valueOf(invoiceLines.get_Quantity()));

        autoCompleteTextViewName.setText(invoiceLines.get_nameItem());
        get_gross_price();
        value_calculation_based_on_algorithm();
      // Writing the barcode fires textWatcher. A known code selects the item again through
      // onBarcodeChanged, and display_item_data keeps the prices as long as the line's net price
      // is above zero.
      if (!TextUtils.isEmpty(invoiceLines.get_barcodeItem())) {
        editTextBarcode.setText(invoiceLines.get_barcodeItem());
      }
    }catch (Exception e){
      Log.e("display_item_data  ", e.toString());
    }
    editTextCountsetFocus();
    textViewNameError.setVisibility(View.GONE);
    textViewBarcodeError.setVisibility(View.GONE);
  }

  /**
   * Clears the form for the next line: empty item and barcode, zero prices and values, quantity 1,
   * isExist false, focus on the barcode, and a new scan unless manual scan mode is set. It also
   * re-enables the inputs and buttons disabled by the save.
   */
  private void resetPrices() {
    enableViews(true);

    textViewNameError.setVisibility(View.GONE);
    textViewBarcodeError.setVisibility(View.GONE);

    autoCompleteTextViewName.setText("");
    // Clearing the barcode fires textWatcher's empty branch. On a correction that branch looks up
    // the name, which is already empty, so currentItem is not changed.
    editTextBarcode.setText("");
    editTextRemarks.setText("");
    edtNetPrice.setText("0.00");
    edtGrossPrice.setText("0.00");
    edtNet_value.setText("0.00");
    editTextGrossValue.setText("0.00");
    txtPurchasePrice.setText("0.00");

    editTextCount.setText("1");

    isExist = false;
    int fieldLenght = editTextBarcode.getText().toString().length();
    editTextBarcode.requestFocus();
    editTextBarcode.setSelection(fieldLenght);

    if (!SettingsFragment.isManualScanMode(getActivity())) {
      listener.onScanClickedOnInvoiceArticlesFragment();
    }
  }

  /**
   * Netto: net value = net price × quantity, and the gross price and gross value follow from it.
   * Brutto: gross value = gross price × quantity, and the net value is the gross value minus the
   * VAT it contains. At 23 %, net price 10.00, gross 12.30 and quantity 3: Netto gives 30.00 and
   * 30.00 + 6.90 = 36.90; Brutto gives 36.90 and 36.90 − 36.90 × 23 / 123 = 30.00.
   */
  private void value_calculation_based_on_algorithm() {
    if (getInvoiceAlgorithmValue.equalsIgnoreCase("Netto")){
      // Passing true makes get_net_value write the net value first and only then call
      // get_gross_price, whose get_gross_value reads that field under Netto.
      get_net_value(true);

    }else if (getInvoiceAlgorithmValue.equalsIgnoreCase("Brutto")){
      get_gross_value();
      get_net_value(false);
    }
  }

  /**
   * Derives the unit net price from the gross price field and the selected rate as net = gross /
   * (1 + rate / 100); for example, 12.30 at 23 % gives 12.30 / 1.23 = 10.00. The flag is passed to
   * get_net_value, where true also recomputes the gross price from the new net price. Any
   * exception, such as unparseable gross text, writes 0.0 into the net price.
   */
  private void get_net_price(boolean get_net_value) {
    double vat_rate;
    VatRates item_vat = new VatRates();
    String name;
    try {
      if ((vatRatesAdapter != null) && (vatRatesAdapter.getCount() > 0)) {
        int position = spinnerVatRates.getSelectedItemPosition();
        // A spinner with nothing selected reports -1, so the first rate is used instead. The same
        // fallback appears in every method that reads the rate.
        if (spinnerVatRates.getSelectedItemPosition() == -1) {
          position = 0;
        }
        item_vat = (VatRates) vatRatesAdapter.getItem(position);
      }
      vat_rate = item_vat.getRate();
      name = item_vat.getName();
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_price vat_rate getId "+item_vat.getId());
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_price vat_rate "+vat_rate);
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_price getName "+name);

      double edt_grossValue = Double.parseDouble(edtGrossPrice.getText().toString());
      // With a zero rate the divisor is 1, so the net price equals the gross price.
      double edtNetC = edt_grossValue / (1 + (vat_rate == 0.0?0.0:vat_rate*1f/100f));
        edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(edtNetC)));
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_price "+edtNetC);
      get_net_value(get_net_value);
    } catch (Exception e) {
      edtNetPrice.setText("0.0");
    }
  }

  /**
   * Writes the line's net value. Netto multiplies the net unit price by the quantity, counting an
   * empty field as 0. Brutto removes the contained VAT, rate / (100 + rate), from the gross value
   * field, so 36.90 at 23 % leaves 30.00. Any other algorithm writes 0. With existGrossValue true,
   * it then recomputes the gross price and, through it, the gross value. A parse failure writes
   * 0.0.
   */
  private void get_net_value(boolean existGrossValue) {
    double net_value, vat_value, vat_rate;
    VatRates item_vat = new VatRates();
    String name;
    try {
      if (getInvoiceAlgorithmValue.equalsIgnoreCase("Netto")){
        double quantityValue = 0.0;
        double edtNetPrice_value = 0.0;
        String edtNet_price = edtNetPrice.getText().toString();
        String quantity = editTextCount.getText().toString();

        if (TextUtils.isEmpty(quantity)){
        }else{
          quantityValue = Double.parseDouble(quantity);
        }

        if (TextUtils.isEmpty(edtNet_price)){
        }else{
          edtNetPrice_value = Double.parseDouble(edtNet_price);
        }
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_value vat_rate "+0.0);
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_value quantity "+quantityValue);
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_value net_price "+edtNetPrice_value);

          net_value = edtNetPrice_value * quantityValue;

      }else if (getInvoiceAlgorithmValue.equalsIgnoreCase("Brutto")){
        if ((vatRatesAdapter != null) && (vatRatesAdapter.getCount() > 0)) {
          int position = spinnerVatRates.getSelectedItemPosition();
          if (spinnerVatRates.getSelectedItemPosition() == -1) {
            position = 0;
          }
          item_vat = (VatRates) vatRatesAdapter.getItem(position);
        }
        vat_rate = item_vat.getRate();
        name = item_vat.getName();

        // A non-zero rate is kept as is, so a zero rate leaves the net value equal to the gross
        // value.
        vat_rate = (vat_rate == 0.0?0.0:item_vat.getRate() * 1f);
        double grossvalueCol = Double.parseDouble(editTextGrossValue.getText().toString());
       vat_value = 0.0;
       net_value = grossvalueCol;
       if (vat_rate > 0) {
         // The VAT is contained in the gross value
         vat_value = grossvalueCol * vat_rate / (100.0f + vat_rate);
         net_value = grossvalueCol - vat_value;
       }
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_value gross_value "+grossvalueCol);
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_value vat_rate "+vat_rate);
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_value vat_value "+vat_value);
      }else {
        net_value = 0.0;
      }

      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_value net_value "+net_value);
      edtNet_value.setText(String.valueOf(Constants_Data.decimalFormat.format(net_value)));
      if (existGrossValue){
        get_gross_price();
      }
    } catch (Exception e) {
      edtNet_value.setText("0.0");
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_net_value "+e.toString());
    }
  }

  /**
   * Derives the unit gross price from the net price field as gross = net + net × rate / 100; for
   * example, 10.00 at 23 % gives 12.30. A positive result focuses the gross field, and its focus
   * listener switches calculation_basedId to the gross basis. The method ends by recomputing the
   * gross value. On any exception the gross price shows 0.0.
   */
  private void get_gross_price() {
            double vat_rate;
            VatRates item_vat = new VatRates();
            String name;
    try {
      if ((vatRatesAdapter != null) && (vatRatesAdapter.getCount() > 0)) {
        int position = spinnerVatRates.getSelectedItemPosition();
        if (spinnerVatRates.getSelectedItemPosition() == -1) {
          position = 0;
        }
        item_vat = (VatRates) vatRatesAdapter.getItem(position);
      }
      vat_rate = item_vat.getRate();
      name = item_vat.getName();
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_price vat_rate getId "+item_vat.getId());
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_price vat_rate "+vat_rate);
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_price getName "+name);
      double edtNetC = Double.parseDouble(edtNetPrice.getText().toString());
      double grossC = edtNetC + ((vat_rate == 0.0?0.0:vat_rate*edtNetC/100f));
      edtGrossPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(grossC)));
      // Read back from the field, so the check and the cursor position use the formatted text.
      String edt_gross_priceValue = edtGrossPrice.getText().toString();
      int length = edt_gross_priceValue.length();
      if (TextUtils.isEmpty(edt_gross_priceValue) || (Double.parseDouble(edt_gross_priceValue) <= 0)){

      }else{
        edtGrossPrice.requestFocus();
        edtGrossPrice.setSelection(length);
      }
      get_gross_value();
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_price "+grossC);

    } catch (Exception e) {
      edtGrossPrice.setText("0.0");
    }
  }

  /**
   * Netto: gross value = net value field + rate % of it, so the net value must already be current;
   * for example, 30.00 at 23 % gives 36.90. Brutto: gross value = gross price × quantity, with
   * empty fields counting as 0. Any other algorithm writes 0, and a parse failure writes 0.0.
   */
  private void get_gross_value() {
    try {
      double gross_value = 0.0;
      if (getInvoiceAlgorithmValue.equalsIgnoreCase("Netto")) {
        VatRates item_vat = new VatRates();
        if ((vatRatesAdapter != null) && (vatRatesAdapter.getCount() > 0)) {
          int position2 = spinnerVatRates.getSelectedItemPosition();
          if (spinnerVatRates.getSelectedItemPosition() == -1) {
            position2 = 0;
          }
          item_vat = (VatRates) vatRatesAdapter.getItem(position2);
        }
        double vat_rate = item_vat.getRate();
        String name = item_vat.getName();
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_price vat_rate "+vat_rate);

        double vat_value = 0.0;
        double net_value = Double.parseDouble(this.edtNet_value.getText().toString());
        if (vat_rate != 0.0) {
          vat_value = (vat_rate*net_value/100f);
        }
          gross_value = vat_value + net_value;
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_price net_value "+net_value);
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_price vat_price "+vat_value);
      }else if (getInvoiceAlgorithmValue.equalsIgnoreCase("Brutto")){
        double edtGrossPrice_value = 0.0;
        double quantityValue = 0.0;
        String edtGrossPrice2 = edtGrossPrice.getText().toString();
        String quantity = editTextCount.getText().toString();

        if (TextUtils.isEmpty(quantity)){
        }else{
          quantityValue = Double.parseDouble(quantity);
        }

        if (TextUtils.isEmpty(edtGrossPrice2)){
        }else{
          edtGrossPrice_value = Double.parseDouble(edtGrossPrice2);
        }
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_value str_edtGrossPrice "+edtGrossPrice2);
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_value quantity "+quantityValue);
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_value get_gross_price "+edtGrossPrice_value);

          gross_value = edtGrossPrice_value * quantityValue;

        }
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_value "+gross_value);

      editTextGrossValue.setText(String.valueOf(Constants_Data.decimalFormat.format(gross_value)));
        } catch (Exception e) {
      editTextGrossValue.setText("0.0");
        Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - get_gross_value "+e.toString());
    }
}

  /**
   * Validates the form, fills invoiceLines from it and saves. A validation failure, a non-positive
   * quantity or an exception re-enables the form. On success, the form stays disabled until the
   * save chain finishes or, for a correction, until the screen is left.
   */
  private void Add_item() {
    int vatId = 0;
    String str_quantity = editTextCount.getText().toString();
    String str_edtNetPrice = edtNetPrice.getText().toString();
    String str_edtGrossPrice = edtGrossPrice.getText().toString();

      // The barcode is checked first, then the name; the first failure shows its error and stops
      // the save.
      if (!areFieldsValid()){
      enableViews(true);
      return;
    }
    double quantityValue;
    try {
      // An empty or non-numeric quantity counts as 0 and is rejected below, so "abc" and "0" both
      // show the lower-bound message.
      quantityValue = TextUtils.isEmpty(str_quantity) ? 0 : Double.parseDouble(str_quantity);
    } catch (NumberFormatException e) {
      quantityValue = 0;
    }
    if(quantityValue <= 0){
      Toast.makeText(getActivity(), getString(R.string.price_times_quantity_lower_bound),
              Toast.LENGTH_LONG).show();
      enableViews(true);
      return;
    }
    // The name may have changed after the item was chosen. isItemNameValid has passed, so the name
    // is a key of itemsFromNames and get_current_item finds its item.
    if (currentItem == null || !TextUtils.equals(currentItem.getName(), autoCompleteTextViewName.getText().toString())) {
      get_current_item();
    }
    progressBar.setVisibility(View.VISIBLE);
    // Recomputes once more, so the saved prices match the selected rate and the price entered
    // last.
    if (calculation_basedId == BASED_ON_NetPrice){
      get_gross_price();
    }else if (calculation_basedId == BASED_ON_GrossPrice){
      get_net_price(false);
    }
    value_calculation_based_on_algorithm();
    try {
      VatRates vatRates = new VatRates();
      // vatId stays 0 when no rates are loaded.
      if ((vatRatesAdapter != null) && (vatRatesAdapter.getCount() > 0)) {
        int position = spinnerVatRates.getSelectedItemPosition();
        if (spinnerVatRates.getSelectedItemPosition() == -1) {
          position = 0;
        }
        vatRates = (VatRates) vatRatesAdapter.getItem(position);
        vatId = vatRates.getId();
      }
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - gross_price vat_rate getId "+vatId);
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - invoiceId "+invoiceId);
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment item getId: " + currentItem.getId());
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment item getName: " + currentItem.getName());
      // Fill the invoice line from the form
      invoiceLines.set_idInvoice(invoiceId);
      invoiceLines.set_idItem(currentItem.getId());
      invoiceLines.set_nameItem(currentItem.getName());
      // Quantity and prices are read again after the recomputation instead of using the strings
      // read at the start.
      invoiceLines.set_Quantity(Double.parseDouble(editTextCount.getText().toString()));
      invoiceLines.set_PriceNet(Double.parseDouble(edtNetPrice.getText().toString()));
      invoiceLines.set_PriceGross(Double.parseDouble(edtGrossPrice.getText().toString()));
      invoiceLines.set_discount(0.0);
      invoiceLines.set_idVat(vatId);
      invoiceLines.set_idUser(AndroidUserData.getInstance().getUser(getActivity()));
      invoiceLines.set_Remarks(editTextRemarks.getText().toString());
          // A correction line is not written to the database here. The line, with its unit, name,
          // barcode and rate name filled in for display, goes into
          // CorrectionInvoiceLineListFragment's static list, and the screen is left.
          if (invoiceData.isCorrection()){
            invoiceLines.set_unit_name("");
            invoiceLines.set_nameItem(currentItem.getName());
            invoiceLines.set_barcodeItem(currentItem.getBarcode());
            invoiceLines.set_vateRateName(vatRates.getName());
            try {
              MeasureUnit measureUnit = currentItem.getMeassureUnit();
                if (measureUnit != null) {
                  if (!TextUtils.isEmpty(measureUnit.getName())) {
                    invoiceLines.set_unit_name(measureUnit.getName());
                  }
                }
            }catch(Exception e){
                Log.e(LomagApplication.APP_TAG, "isCorrection MeasureUnit - "+e.toString());
            }
            // When a stored line is edited, every list entry with the same line id is replaced.
            if (invoiceLineId > 0){
              int position;
              for (position=0; position<CorrectionInvoiceLineListFragment.invoiceLinesArrayList.size(); position++){
                  if (CorrectionInvoiceLineListFragment.invoiceLinesArrayList.get(position).get_idInvoiceLines() == invoiceLines.get_idInvoiceLines()){
                    CorrectionInvoiceLineListFragment.invoiceLinesArrayList.set(position, invoiceLines);
                  }
              }
            }else {
              if (invoiceData.isNewInvoiceLine()){
                // Append the new line to the list
                CorrectionInvoiceLineListFragment.invoiceLinesArrayList.add(invoiceLines);
              }else{
                // Replace the existing line at its position
                int position = invoiceLines.get_position();
                // The line's stored position must be a valid index in the list; otherwise set
                // throws, and the catch below re-enables the form.
                CorrectionInvoiceLineListFragment.invoiceLinesArrayList.set(position, invoiceLines);
              }
            }
            Constants_Data.hideSoftKeyboard(getActivity());
            mainActivity.popBackStack();
          }else {
            // The first line saved for a new invoice creates the invoice first; its id arrives in
            // onAddInvoiceProcedureExecuted, which then adds the line. Later lines go straight to
            // AddInvoiceArticlesProcedure.
            if (!order_placed){
              add_Order();
            }else{
              if (invoiceId>0){
                AddInvoiceArticlesProcedure();
              }
            }
          }

    } catch (Exception e) {
      Log.e(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - Add_item "+ e.toString());
      progressBar.setVisibility(View.GONE);
      enableViews(true);
      Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * True once the invoice exists, either passed in with an id or created by AddInvoiceProcedure;
   * it stops Add_item from creating the invoice twice.
   */
  private boolean order_placed = false;

  /**
   * Stores the algorithm in the invoice before creating it, as id 0 for Netto or 1 for Brutto;
   * this is the inverse of get_algorithm_ID, so reopening the invoice uses the same calculation.
   * Any other algorithm text leaves the id untouched.
   */
  private void add_Order() {
    ArrayList<InvoiceData> invoiceArrayList = new ArrayList<InvoiceData>();
    if (invoiceData != null) {
      if (getInvoiceAlgorithmValue.equalsIgnoreCase("Netto")) {
        invoiceData.set_idAlgorithm(0);
      }else if (getInvoiceAlgorithmValue.equalsIgnoreCase("Brutto")) {
        invoiceData.set_idAlgorithm(1);
      }
      invoiceArrayList.add(invoiceData);
    }
    if (invoiceArrayList.size() > 0) {
      executeProcedure(new AddInvoiceProcedure(invoiceArrayList, getActivity()));
    }
  }

  /**
   * Keeps the inserted id for this line and every later line of the session, then continues the
   * chain by adding the line.
   */
  private void onAddInvoiceProcedureExecuted(AddInvoiceProcedure procedure) {
        invoiceId = procedure.getGetInsertedInvoiceId();
        invoiceData.set_idInvoice(invoiceId);
        order_placed = true;
        Log.e("onAddInvoiceProcedureExecuted orderId ", "" + invoiceId);
        AddInvoiceArticlesProcedure();
  }

  /**
   * Sends the single current line. The invoice id is set again because AddInvoiceProcedure may
   * only just have assigned it.
   */
  public void AddInvoiceArticlesProcedure(){
    invoiceLines.set_idInvoice(invoiceId);
    ArrayList<InvoiceLines> invoiceLinesArrayList= new ArrayList<InvoiceLines>();
    if (invoiceLines != null) {
      invoiceLinesArrayList.add(invoiceLines);
    }
    if (invoiceLinesArrayList.size() > 0) {
      executeProcedure(new AddInvoiceArticleProcedure(invoiceLinesArrayList, getActivity()));
    }
  }

  /**
   * Once the line is added, runs EditInvoiceValuesProcedure with the Options_Invoice option on the
   * current invoice; this is the last step of the save chain.
   */
  private void onAddInvoiceArticleProcedureExecuted(AddInvoiceArticleProcedure procedure) {
    ArrayList<InvoiceData> orderArrayList = new ArrayList<InvoiceData>();
    if (invoiceData != null) {
      orderArrayList.add(invoiceData);
    }
    if (orderArrayList.size() > 0) {
      executeProcedure(new EditInvoiceValuesProcedure(orderArrayList, getActivity(), EditInvoiceValuesProcedure.Options_Invoice));
    }
  }

  /**
   * End of the save chain. Add and Exit leaves the screen; Add Next starts a fresh line object and
   * resets the form, which also re-enables it.
   */
  private void onEditInvoiceValuesProcedure(EditInvoiceValuesProcedure procedure) {
    progressBar.setVisibility(View.GONE);
    if (isExist){
      Constants_Data.hideSoftKeyboard(getActivity());
      mainActivity.popBackStack();
    }else{
      // The next line starts empty, so its item's price is proposed again.
      invoiceLines = new InvoiceLines();
      resetPrices();
    }
  }

  private void onGetItemsWithSerialNrSupportProcedure() {}

  /**
   * Dropdown adapter for the name field that matches by substring, ignoring case, instead of by
   * prefix. The list passed to the super constructor is the list that clear() and add() change
   * during filtering, so getView reads the current suggestions from items, while tempItems keeps
   * the full set to filter from.
   */
  public class AutoSuggestAdapter extends ArrayAdapter {
    private Context context;
    private int resource;
    private ArrayList<StockItem> items, tempItems;
    private List<StockItem> suggestions;

    public AutoSuggestAdapter(Context context, int resource, ArrayList<StockItem> items) {
      super(context, resource, 0, items);
      this.context = context;
      this.resource = resource;
      this.items = items;
      tempItems = new ArrayList<StockItem>(items); // full copy used as the filter source
      suggestions = new ArrayList<StockItem>();
    }

    /**
     * Reuses a recycled view when one is given and shows only the item name; a layout that is not
     * a TextView keeps its inflated content.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(resource, parent, false);
      }
      StockItem stockItem = items.get(position);
      if (stockItem != null && view instanceof TextView) {
            ((TextView) view).setText(stockItem.getName());
      }
      return view;
    }

    Filter nameFilter = new Filter() {
      @Override
      public CharSequence convertResultToString(Object resultValue) {
        return ((StockItem) resultValue).getName();
      }

      // Runs on Filter's worker thread over the full tempItems copy; for example, "bolt" matches
      // "Hex Bolt M8". A null constraint returns empty results, which publishResults ignores.
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        if (constraint != null) {
          List<StockItem> suggestions = new ArrayList<StockItem>();
          for (StockItem stockItem:tempItems){
            if (stockItem != null && stockItem.getName().trim().toLowerCase().contains(constraint.toString().trim().toLowerCase())) {
              suggestions.add(stockItem);
            }
          }
          FilterResults filterResults = new FilterResults();
          filterResults.values = suggestions;
          filterResults.count = suggestions.size();
          return filterResults;
        }
        else {
          return new FilterResults();
        }
      }

      // Replaces the adapter's contents only when there are matches, so text that matches nothing
      // keeps the previous suggestions.
      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        List<StockItem> filterList;
        filterList = (ArrayList<StockItem>) results.values;
        if (results != null && results.count > 0) {
          clear();
          for (StockItem stockItem : filterList) {
            add(stockItem);
            notifyDataSetChanged();
          }
        }
      }
    };

    @Override
    public Filter getFilter() {
      return nameFilter;
    }
  }

  /**
   * Spinner adapter that also maps each element id to its position, so getPosition finds an
   * element by id instead of by equality. A null or unknown element reports position 0.
   */
  private class ItemElementAdapter extends ArrayAdapter<ItemElement> {

    private HashMap<Integer, Integer> posMap = new HashMap<Integer, Integer>();
    private int maxItemPos;

    public ItemElementAdapter(Context context, int resId, List<ItemElement> items) {
      super(context, resId, items);
      int pos = 0;
      for (ItemElement element : items) {
        posMap.put(element.getId(), pos);
        pos++;
      }
      maxItemPos = pos;
    }

    @Override
    public int getPosition(ItemElement item) {
      Log.i(LomagApplication.APP_TAG, "NewInvoiceArticlesFragment - getPosition - item:" + item);
      if (item != null) {
        if (posMap.containsKey(item.getId())) {
          return posMap.get(item.getId());
        }
      }
      return 0;
    }

    /**
     * Appends the element and records it at the next index, keeping posMap in step with the list;
     * for a duplicate id, the latest position wins.
     */
    @Override
    public void add(ItemElement element) {
      super.add(element);
      posMap.put(element.getId(), maxItemPos);
      maxItemPos = maxItemPos + 1;
    }
  }

  /**
   * The remaining GetResultInterface callbacks do nothing here; this class uses only the item name
   * and code result.
   */
  @Override
  public void onGetContactPersonsGotResult(ArrayList<ContactPerson> clients) {}

  @Override
  public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> resultSet) {}

  @Override
  public void onGetMatchingDocNrProcedureResult(ArrayList<Document> result) {}
}
