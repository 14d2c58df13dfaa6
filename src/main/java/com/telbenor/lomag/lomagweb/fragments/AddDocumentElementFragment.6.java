package com.telbenor.lomag.lomagweb.fragments;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.gs1.ElementStrings;
import com.telbenor.lomag.lomagweb.utils.BeepManager;
import com.telbenor.lomag.lomagweb.utils.DialogUtils;
import com.telbenor.lomag.lomagweb.utils.FormControler;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Form for adding one element to the current document. It handles item choice by name or barcode,
 * location checks, price/value/quantity sync and the add, next and cancel actions.
 */
public class AddDocumentElementFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {

    /**
     * Static, so this adapter and map outlive the instance. onCreateView reuses locationAdapter
     * whenever locations are not requested again. locationMap is keyed by location code.
     */
    private static ArrayAdapter<DocumentElement> locationAdapter;
    private static HashMap<String, DocumentElement> locationMap;

    private BeepManager beepManager;

    private StockItem currentItem;
    /**
     * Count compared against the entered quantity to show lot fields, and passed to
     * filterItemDelivery when the location is cleared.
     */
    private double itemTotalCount;
    private EditText editTextIssueQuantity;
    private EditText editTextIssueValue;

    private TextView textViewLocationError;
    private TextView textViewQuantityTimesPriceIssueError;
    private TextView textViewQuantityTimesPriceReceiveError;

    public static ArrayAdapter<StockItem> stockItemsAdapter;
    /**
     * Mapa z kluczem, który jest nazwą towaru oraz wartościami, które są obiektami klasy {@link StockItem}
     */
    private HashMap<String, StockItem> itemsFromNames = new HashMap<>();
    private HashMap<String, StockItem> itemsFromCodes = new HashMap<>();

    /**
     * fellow indicating employee scanned the location code
     */
    private boolean scan_location = false;

    private boolean fromItem = false;
    /**
     * One-shot guards for the price/value pair. A watcher that writes the other field raises that
     * field's flag first. The other watcher then skips recalculation once and clears the flag, so
     * the two fields do not keep updating each other.
     */
    private boolean changingPriceAuto = false;
    private boolean changingValueAuto = false;

    /**
     * Zmienna okreslajaca typ cennika nagłówka automatycznie wybierana na podstawie zaznaczonych pozycji na dokumencie przychodowym
     */
    private boolean isActual = false;

    /**
     * Follows the visibility of the lot number fields, as set by the count watcher.
     */
    private boolean shouldSaveLotNr = true;

    // used to prevent add of codes that are not scanned and existing in base
    private boolean barcode_isexist = false;

    // wynik parsowania kodu gtin
    private ElementStrings.ParseResult gtinToAdd = null;

    /**
     * Must be set before onCreateView, because every handler calls it without a null check.
     */
    AddDocumentElementFragmentListener mListener;


    /**
     * Does't synchronize changes into number field when done by code
     */
    boolean itemAfterTextChangedDisabled = false;

    /**
     * Does't synchronize changes into quantity field when done by code
     */
    boolean itemAfterTextQuantityChangedDisabled = false;

    /**
     * Raised before the barcode field is written by code.
     */
    boolean itemAfterBarcodeTextChangedDisabled = false;
    /**
     * Does't synchronize changes into add document element fragment text fields when done by code
     */
    boolean addTextChangedListenerDisabled = false;

    private ImageView imageViewScanCode;
    private ImageView imageViewScanLocation;
    private ImageView imageViewScanLotNr;
    private ImageView imageViewPhoto;

    private ListView listViewRecepitItems;
    private ReceiptsListAdapterFragment recepitsListAdapter;
    private ExpandableListView expListView;
    private ListViewAdapter extListViewAdapter;
    private TextView textViewRecepitTableLabel;
    private ImageView imageviewAddLocalization;
    private AutoCompleteTextView spinnerLocalization;

    private LinearLayout linearLayoutLotNumbers;
    private EditText editTextCount;
    private EditText editTextBarcode;
    private AutoCompleteTextView autoCompleteTextViewName;

    private ImageView imageViewTextRemarks;
    private RelativeLayout relativeLayoutAddAndExit;
    private RelativeLayout relativeLayoutAddNext;
    private RelativeLayout relativeLayoutCancel;

    private EditText textViewDate;
    private EditText editTextValue;
    private EditText editTextPrice;

    /**
     * Builds the form from SelectedWarehouseData. Each creation clears the document to save and
     * the included deliveries.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onCreateView");
        SelectedWarehouseData.getInstance().setDocumentToSave(null);
        SelectedWarehouseData.getInstance().setIncludedDeliveries(null);
        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        int mode = SelectedWarehouseData.getInstance().getModeWzPicking();
        View view = inflater.inflate(R.layout.fragment_new_doc_element_dialog, null);
        View headerView = inflater.inflate(R.layout.header_add_doc_elements, null);

        beepManager = new BeepManager(getActivity());
        beepManager.updatePrefs();

        //Wczytanie nazw towarów na podstawie kodu z czytnika
        itemsFromCodes = SelectedWarehouseData.getInstance().getItemsFromCodes();

        //Wczytanie kodów z czytnika towarów na podstawie ich nazw
        itemsFromNames = SelectedWarehouseData.getInstance().getItemsFromNames();
//----------------------------------------------------------------------------------------------------------------------
        //Find the views
        findViews(headerView, view);

        setViewsVisibility();
//----------------------------------------------------------------------------------------------------------------------

        setInstanceStateValues(savedInstanceState);

        int currentDocTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        //Location support
        //Get locations for locations drop-down list
        if (SelectedWarehouseData.getInstance().isSupportLocation() && currentDocTypeId != 2 && currentDocTypeId != 10){
            mListener.onGetLocations();
        } else {
            if (locationAdapter != null){
                spinnerLocalization.setAdapter(locationAdapter);

                imageviewAddLocalization.setEnabled(true);
            }
        }
        // The widget applies a threshold of 0 as 1.
        spinnerLocalization.setThreshold(0);


        if (recepitsListAdapter != null && currentDocTypeId == 2) {
            if (listViewRecepitItems != null) {
                listViewRecepitItems.setAdapter(recepitsListAdapter);
                FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            }
        }

        //PICKING
        if (docTypeId == 2 && mode == 4) {
            int wzPickingId = SelectedWarehouseData.getInstance().getDocWzPicking();
            if (wzPickingId > 0) {
                startGetItemPickingProcedure(wzPickingId);
            }
        }
//----------------------------------------------------------------------------------------------------------------------
        if (itemsFromNames != null) {
            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - itemsFromNames " + itemsFromNames.size());
            ArrayList<StockItem> stockItemsList = new ArrayList<StockItem>(SelectedWarehouseData.getInstance().getItemsFromIds().values());

            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - stockItemsList " + stockItemsList.size());
            filterArchiveStockItems(stockItemsList);

            for(int s=0; s < stockItemsList.size(); s++){
                StockItem stockItem = stockItemsList.get(s);
                Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - stockItem " + stockItem.getName() );
            }

            //AutoCompleteTextView search item by name
            //Autocomplete: combo edit text with drop-down list
            stockItemsAdapter = new AutoSuggestAdapter(getActivity(), R.layout.document_elem, stockItemsList);

            autoCompleteTextViewName.setAdapter(stockItemsAdapter);
            // Suggestions appear after the first typed character.
            autoCompleteTextViewName.setThreshold(1);
        }

//----------------------------------------------------------------------------------------------------------------------

        //Set listeners
        setListenersForIssueFields();
        setSpinnerLocalizationListeners();
        initSeriesFields();

        //enable to control the editable if item selected
        autoCompleteTextViewName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change re-enables the text watchers that the add buttons disable.
                int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                addTextChangedListenerDisabled = false;
                itemAfterTextChangedDisabled = false;

                if (!hasFocus) {


                    // For types 1 and 11, leaving the name field with a name not in itemsFromNames
                    // reports a new item by name, with a null barcode.
                    if (autoCompleteTextViewName.getText().length()> 0 && (docTypeId == 1 || docTypeId == 11)){
                        if (!itemsFromNames.containsKey(autoCompleteTextViewName.getText().toString())) {
                            barcode_isexist = true;
                            Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - autoCompleteTextViewName lost focus");
                            mListener.onNoItemWithBarcode(null, autoCompleteTextViewName.getText().toString());
                        }
                    }

                }

                if (!hasFocus) {
                    fromItem = false;
                }

            }
        });

        //AutoCompleteTextView wybór po nazwie opisowej towaru
        autoCompleteTextViewName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                Log.d(LomagApplication.APP_TAG,"position: " + position);
                Log.d(LomagApplication.APP_TAG,"getCount: " + stockItemsAdapter.getCount());

                addTextChangedListenerDisabled = false;
                itemAfterTextChangedDisabled = false;

                // The adapter's item is swapped for the entry with the same id in a freshly
                // filtered list. If no entry matches, the adapter's instance is kept.
                StockItem stockItem = stockItemsAdapter.getItem(position);

                //filtrowanie drugi raz item
                ArrayList<StockItem> stockItemsList = new ArrayList<StockItem>(SelectedWarehouseData.getInstance().getItemsFromIds().values());
                Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - stockItemsList " + stockItemsList.size());

                filterArchiveStockItems(stockItemsList);

                for(int s=0; s < stockItemsList.size(); s++){
                    StockItem stockItem1 = stockItemsList.get(s);
                    Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - stockItem " + stockItem1.getName() );

                    if (stockItem1.getId() == stockItem.getId()){
                        stockItem = stockItem1;

                        break;
                    }
                }

                //Set view's values
                fromItem = true;
                currentItem = stockItem;

                SelectedWarehouseData.getInstance().setCurrentItem(currentItem);

                //Perform download the photo
                mListener.onDownloadPhoto(stockItem);
                autoCompleteTextViewName.setText(currentItem.getName());

                //Perform post StockItem selection procedures
                //Clear the previous localization value
                spinnerLocalization.setText("");
                // The watcher is detached while the barcode is written by code. onBarcodeChanged
                // is then called directly, with true.
                editTextBarcode.removeTextChangedListener(textWatcher);
                itemAfterBarcodeTextChangedDisabled = true;
                editTextBarcode.setText(stockItem.getBarcode());
                editTextBarcode.addTextChangedListener(textWatcher);

                onBarcodeChanged(stockItem.getBarcode(), null, true);
                int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                int modeWzPicking = SelectedWarehouseData.getInstance().getModeWzPicking();

                if (docTypeId == 2 && modeWzPicking == 4) {

                    List<DocumentElement> pickingItems = SelectedWarehouseData.getInstance().getItemAllDelivery();
                    if (pickingItems != null) {
                        ArrayList<DocumentElement> allData = new ArrayList<>();
                        // In picking mode only one entry per location id is listed, the first one
                        // found. Entries without a location are left out.
                        ArrayList<Integer> locationAdded = new ArrayList<>();
                        for (DocumentElement pickingItem : pickingItems) {

                            if (pickingItem.getItem() != null && stockItem.getId() == pickingItem.getItem().getId()) {

                                if (pickingItem.getLocation() != null && !locationAdded.contains(pickingItem.getLocation().getId())) {
                                    locationAdded.add(pickingItem.getLocation().getId());
                                    allData.add(pickingItem);
                                }
                                // Each matching entry overwrites the issue value, so the last
                                // match wins. Unit prices 4.00 then 4.50 leave "4.5".
                                if (editTextIssueValue != null) {
                                    editTextIssueValue.setText(String.valueOf(pickingItem.getUnitPrice()));
                                    Log.e(LomagApplication.APP_TAG, "editTextIssueValue : " + editTextIssueValue.getText().toString());
                                }
                            }
                        }

                        locationMap = new HashMap<>();
                        for (DocumentElement d : allData) {
                            try{
                                Log.e("ul gl getCode ", d.getLocation().getCode());
                                Log.e("ul gl getCount ", d.getCount() + " ");
                            } catch (Exception ignore) {
                                Log.e("ul de location ", ignore.toString());
                            }
                            // getLocation() is non-null here because only entries with a location
                            // were added. When two entries share a code, the map keeps the later
                            // one.
                            locationMap.put(d.getLocation().getCode(), d);
                        }

                        //Update the localisations adapter
                        locationAdapter = new ArrayAdapter<DocumentElement>(getActivity(), R.layout.spinner_item, allData);
                        locationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                        imageviewAddLocalization.setEnabled(true);
                        //Set adapter to localisation drop-down list
                        String barcode_val = spinnerLocalization.getText().toString();
                        spinnerLocalization.setAdapter(locationAdapter);
                        spinnerLocalization.setText(barcode_val);

                        //Focus to Issue quantity
                        set_focus_TextCount();

                        alwaysCloseDropDownOnLocalizationMatch(spinnerLocalization);
                    }


                } else {
                    //Fetch data and set them to the localization list
                    startGetItemDeliveryProcedure(stockItem);

                    // Outside picking, delivery data is requested both through the procedure and
                    // through the listener, with the current document's date.
                    mListener.onGetItemDelivery(stockItem, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());
                }
            }
        });

        editTextBarcode.addTextChangedListener(textWatcher);
        spinnerLocalization.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The text is trimmed, and "null" in any letter case is treated like empty text.
                String code = editable.toString().trim();

                if (!TextUtils.isEmpty(code) && !code.equalsIgnoreCase("null") && !code.equalsIgnoreCase("NULL")) {

                    // Checking needs a location map. Without one, non-empty text is neither
                    // checked nor flagged.
                    if (locationMap != null && !locationMap.isEmpty()) {

                        try {
                            // Only the part before the first ';' is the location code, e.g.
                            // "A-01;5" is looked up as "A-01".
                            if (code.contains(";")){
                                code = code.substring(0,code.indexOf(";"));
                            }
                        } catch (Exception e) {
                            Log.e(LomagApplication.APP_TAG, "addTextChangedListener - afterTextChanged");
                        }

                        if (code.equalsIgnoreCase("     ")){
                          code = null;
                        }

                        DocumentElement loc = locationMap.get(code);

                        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

                        // With location support, types 2 and 10 need the location to hold at least
                        // the issue quantity. A count of 3 against a quantity of 5 shows
                        // location_code_error with the location's code.
                        if (SelectedWarehouseData.getInstance().isSupportLocation() && (docTypeId == 2 || docTypeId == 10)) {

                                if (loc != null) {
                                    Log.e("loc.getCount() ", loc.getCount() + " ");
                                    if (loc.getCount() >= parseDouble(editTextIssueQuantity.getText().toString())){

                                        set_focus_TextCount();
                                        textViewLocationError.setVisibility(View.GONE);
                                    } else {
                                        String s = String.format(getString(R.string.location_code_error), loc.getLocation().getCode());
                                        textViewLocationError.setText(s);
                                        textViewLocationError.setVisibility(View.VISIBLE);

                                    }
                                } else {
                                    String s = getString(R.string.location_code_no_loc_error);
                                    textViewLocationError.setText(s);
                                    textViewLocationError.setVisibility(View.VISIBLE);

                                }
                        } else {
                            // Other types only need the code to be known. Focus moves to the count
                            // only after a scanned location, and the scan flag is then cleared.
                            if (loc != null) {
                                textViewLocationError.setVisibility(View.GONE);
                                if (scan_location) {
                                    set_focus_TextCount();
                                    scan_location = false;

                                }
                            } else {
                                String s = getString(R.string.location_code_no_loc_error);
                                textViewLocationError.setText(s);
                                textViewLocationError.setVisibility(View.VISIBLE);

                            }
                        }
                    }

                } else {
                    // Empty text passes itemTotalCount to filterItemDelivery.
                    filterItemDelivery(itemTotalCount);
                }
            }
        });
        spinnerLocalization.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_FLAG_NO_EXTRACT_UI
                ) {

                    String code = spinnerLocalization.getText().toString();
                    code.trim();

                    if (!TextUtils.isEmpty(code) && !code.equalsIgnoreCase("null") && !code.equalsIgnoreCase("NULL")) {

                        set_focus_TextCount();
                    } else {
                        isLocationValid();
                    }

                    return true;
                }
                return false;
            }
        });

       editTextBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction( TextView exampleView, int actionId, KeyEvent event)
            {
                // Accepts the Done action or any key-down event from a hardware key. Other actions
                // return false and are left to the widget.
                if (actionId == EditorInfo.IME_ACTION_DONE             // Complete
                        || actionId == EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        || event != null && event.getAction() == KeyEvent.ACTION_DOWN)  // hardware key
                {
                    String code = editTextBarcode.getText().toString();
                    code.trim();

                    if(!TextUtils.isEmpty(code) && !code.equalsIgnoreCase("null") && !code.equalsIgnoreCase("NULL")) {

                    addTextChangedListenerDisabled = false;
                    itemAfterTextChangedDisabled = false;


                    editTextBarcode.setSelection(code.length());

                    //Strip the GS1 brackets from the scanned code
                    String gs1_Code = code.replace("(", "").replace(")", "");

                    ElementStrings.ParseResult result = null;
                    // Only codes of 14 or more characters are parsed. A parse exception is logged
                    // and leaves result null, so the code is then looked up as scanned.
                    if (gs1_Code.length() >= 14) {
                        try {
                            result = ElementStrings.parse(gs1_Code);
                        } catch (Exception e) {
                            Log.i(LomagApplication.APP_TAG, "editTextBarcode ElementStrings.parse " + e.toString());
                        }
                    }

                    if (result != null && !result.isEmpty()) {

                        // A parsed code is replaced by the number taken from it. An empty number
                        // falls back to the bracket-free string. The field is rewritten by code,
                        // with the barcode flag raised first.
                        code = ElementStrings.getNumber(result);

                        if (TextUtils.isEmpty(code)) {
                            code = gs1_Code;
                        }
                        //Update Barcode control with the current one
                        if (code != null && editTextBarcode != null) {
                            itemAfterBarcodeTextChangedDisabled = true;
                            editTextBarcode.setText(code);
                        }
                    }

                    // Lookup uses the trimmed, lower-cased code, so keys in itemsFromCodes only
                    // match when they are stored in lower case.
                    code = code.trim().toLowerCase();

                    boolean contained = itemsFromCodes.containsKey(code);

                        // A 14-character code that is not a key is retried without its first
                        // character. It is accepted if any stored code ends with the remaining 13.
                        // Example: "05901234123457" becomes "5901234123457" and matches a stored
                        // "5901234123457". The shortened code, not the stored key, is written to
                        // the field and passed on.
                        if (!contained && code.length() == 14){
                            code = code.substring(1) ;
                            for(Map.Entry<String, StockItem> item : itemsFromCodes.entrySet()) {
                                String item_code = item.getKey();
                                if (!TextUtils.isEmpty(item_code) && item_code.endsWith(code)){
                                    itemAfterBarcodeTextChangedDisabled = true;
                                    editTextBarcode.setText(code);
                                    contained = true;
                                    break;
                                }
                            }

                        }
                    if (contained) {
                        fromItem = false;
                        onBarcodeChanged(code, null, false);
                    } else {
                        // For an unknown code, the parse result is kept in gtinToAdd. The field's
                        // text is reported, and it can differ from the shortened lookup code.
                        gtinToAdd = result;
                        barcode_isexist = true;
                        mListener.onNoItemWithBarcode(editTextBarcode.getText().toString(), null);
                    }

                    }else {
                       isBarcodeValid();
                    }

                    // Returning true consumes the action, so the widget does not handle it again.
                    return true;
                }
                return false;
            }
        });

        //Complete price editing event handling only if the number remains unchanged (by code)
        editTextPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!changingPriceAuto) {

                    //Jesli to dokument PZK lub PZK SPRZEDAZ to wartossc liczymy dalej inaczej
                    DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
                    // Types 5, 7 and 27 do not derive value from price; with isActual set they
                    // recompute the delivery price instead. Every other type uses value = price ×
                    // quantity, e.g. 2.50 × 4 gives "10.00".
                    if (docType.getId() != 5 && docType.getId() != 7 && docType.getId() != 27) {
                        try {
                            double price = parseDouble(editTextPrice.getText().toString());
                            double quantity = parseDouble(editTextCount.getText().toString());
                            double total = price * quantity;

                            //set new total value
                            changingValueAuto = true;
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // locale. The result is rounded to two decimals.
                            editTextValue.setText(String.format(Locale.US, "%.2f", total));
                        } catch (NumberFormatException e) {
                            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - editTextPrice - afterTextChanged - NumberFormatException", e);
                        }
                    } else {
                        if (isActual) {
                            Pair<Double, Double> actualStockAndValue = getActualStockAndValue(SelectedWarehouseData.getInstance().getItemDelivery());
                            setDeliveryPrice(SelectedWarehouseData.getInstance().getItemDelivery(), actualStockAndValue.first, actualStockAndValue.second);
                        }
                    }
                } else {
                    // This change came from the value watcher, so the guard is cleared and no
                    // recalculation happens.
                    changingPriceAuto = false;
                }
                textViewQuantityTimesPriceReceiveError.setVisibility(View.GONE);
            }
        });

        editTextValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Unit price is derived as value / quantity, e.g. 10 / 3 gives "3.33". A zero
                // quantity gives price 0 instead of an infinite or NaN result.
                if (!changingValueAuto) {
                    try {
                        double value = parseDouble(editTextValue.getText().toString());
                        double quantity = parseDouble(editTextCount.getText().toString());
                        double price = 0;
                        if (quantity != 0) {
                            price = value / quantity;
                        }

                        //set new unit price
                        changingPriceAuto = true;
                        editTextPrice.setText(String.format(Locale.US, "%.2f", price));
                    } catch (NumberFormatException e) {
                        Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - editTextPrice - afterTextChanged - NumberFormatException", e);
                    }
                } else {
                    // This change came from the price or count watcher, so the guard is cleared
                    // and no price is derived.
                    changingValueAuto = false;
                }
                textViewQuantityTimesPriceReceiveError.setVisibility(View.GONE);
            }
        });
        editTextCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The add buttons set this flag while the element is being built, so count changes
                // made then are ignored. Focus changes and item picks clear it again.
                if (itemAfterTextChangedDisabled) {
                    return;
                }

                int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                // For type 27 the entered quantity is spread over the delivery list instead of
                // driving price and value. Nothing changes when the field is zero, when no
                // deliveries are loaded, or when the total already equals the sum of edit
                // quantities. A total above the sum of all delivery counts only sets an error on
                // the field.
                if (docTypeId == 27) {
                    //Zmiana ilości
                    String sadAs = editTextCount.getText().toString();
                    String kier = "";
                    if (sadAs == "" || editTextCount.getText().toString() == null){
                        return;
                    }

                    double hdsk = parseDouble(editTextCount.getText().toString());
                    editTextCount.setError(null);
                    if (hdsk == 0) {
                        return;
                    }
                    List<DocumentElement> sadas = SelectedWarehouseData.getInstance().getItemDelivery();
                    if (sadas == null || sadas.size() <= 0) {
                        return;
                    }

                    double douto = 0;
                    double mdvm = 0;
                    for (DocumentElement documentElement : sadas) {
                        douto = douto + documentElement.getQuantityEdit();
                        mdvm = mdvm + documentElement.getCount();
                    }
                    // When the entry equals douto, the current allocation already matches. An
                    // entry above mdvm is more than all deliveries hold.
                    if (hdsk == douto){
                        return;
                    }
                    if (hdsk > mdvm) {
                        editTextCount.setError(getResources().getString(R.string.maximum_condition_exceeded));
                        return;
                    }
                    // All positive edit quantities are cleared first, so allocation starts from
                    // zero. The mode is taken from the last delivery in the list.
                    for (DocumentElement documentElement1 : sadas) {
                        if (documentElement1.getQuantityEdit() > 0) documentElement1.setQuantityEdit(0D);
                        kier = documentElement1.getMode();
                    }
                    // A null mode is handled like FIFO. Any other mode reverses the list in place
                    // so allocation starts from its end.
                    if(kier != null && !kier.equals("FIFO")){
                        Collections.reverse(sadas);
                    }
                    // Each delivery is filled up to its count until the entered quantity is used
                    // up. With counts 3, 5, 2 and 6 entered, FIFO gives 3, 3, 0. Any other mode
                    // walks the reversed list and gives 0, 4, 2.
                    double ingo = hdsk;
                    for (DocumentElement documentElement : sadas) {
                        double ilo = documentElement.getCount();


                        // Deliveries with a zero or negative count are skipped and get no
                        // quantity.
                        if (ilo > 0) {
                            // A delivery whose count exceeds what remains takes only the
                            // remainder. An equal count takes everything, and the zero check then
                            // ends the loop.
                            if (ilo > ingo) {
                                documentElement.setQuantityEdit(ingo);
                                break;
                            }
                            documentElement.setQuantityEdit(ilo);
                            ingo = ingo - ilo;

                        }
                        if (ingo == 0) break;

                    }


                    // The second reversal restores the original order before the list is stored
                    // and shown.
                    if(kier != null && !kier.equals("FIFO")){
                        Collections.reverse(sadas);
                    }
                    SelectedWarehouseData.getInstance().setItemDelivery(sadas);
                    recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), sadas, docTypeId);
                    listViewRecepitItems.setAdapter(recepitsListAdapter);
                    FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);

                }else{
                // All types other than 27 refresh the serial fields first. The value is then
                // recomputed, except for types 5 and 7.
                serialPreparation();
                //Jesli to dokument PZK to wartossc liczymy dalej inaczej
                DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
                if (docType.getId() != 5 && docType.getId() != 7) {
                    try {
                        double price = parseDouble(editTextPrice.getText().toString());
                        double quantity = parseDouble(editTextCount.getText().toString());
                        double total = price * quantity;

                        //set new total value
                        editTextValue.setText(String.format(Locale.US, "%.2f", total));
                        changingValueAuto = true;
                    } catch (NumberFormatException e) {
                        Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - editTextPrice - afterTextChanged - NumberFormatException", e);
                    }
                    //Jesli to nie dokumenta PZK to wg wpisanej wartosci i ilosci przliczamy na cene i wagę
                } else {
                    if (isActual) {
                        Pair<Double, Double> actualStockAndValue = getActualStockAndValue(SelectedWarehouseData.getInstance().getItemDelivery());
                        setDeliveryPrice(SelectedWarehouseData.getInstance().getItemDelivery(), actualStockAndValue.first, actualStockAndValue.second);
                    }

                    // Lot number fields are shown only when the quantity exceeds the item's total count
                    if (currentItem !=null) {
                        // Lot fields also stay hidden when there is no series support or no
                        // current item. shouldSaveLotNr always follows their visibility.
                        if (parseDouble(editTextCount.getText().toString()) <= itemTotalCount || !SelectedWarehouseData.getInstance().isSupportSeries() || docTypeId == 27) {
                            linearLayoutLotNumbers.setVisibility(View.GONE);
                            shouldSaveLotNr = false;
                        }else{
                            linearLayoutLotNumbers.setVisibility(View.VISIBLE);
                            shouldSaveLotNr = true;
                        }
                    } else{
                        linearLayoutLotNumbers.setVisibility(View.GONE);
                        shouldSaveLotNr = false;
                    }
                }
                changingValueAuto = true;

                textViewQuantityTimesPriceReceiveError.setVisibility(View.GONE);
            }
                if (s != null && (s.toString().trim().endsWith("\t") || s.toString().trim().endsWith("\n"))) {
                    if (textViewDate != null) {
                        textViewDate.clearFocus();
                        textViewDate.requestFocus();
                        textViewDate.setSelection(textViewDate.getText().length(), 0);
                    }
                }

           }
        });
        editTextCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextCountsetFocus();
            }
        });
        editTextIssueValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Consumes the one-shot flag set before the serial procedure. For that change the
                // error line is left as it is.
                if (itemAfterTextQuantityChangedDisabled) {
                    itemAfterTextQuantityChangedDisabled = false;
                    return;
                }

                textViewQuantityTimesPriceIssueError.setVisibility(View.GONE);
            }
        });

        relativeLayoutAddAndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Views stay disabled until the end of this handler. The early returns below skip
                // the re-enable.
                enableViews(false);
                Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onAddButtonClicked");
                int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                int modeWzPicking = SelectedWarehouseData.getInstance().getModeWzPicking();

                Log.e(LomagApplication.APP_TAG, "relativeLayoutAddAndExit.setOnClickListener - start");

                // Type 27 must also pass areFieldsValidChange.
                if (areFieldsValid() ) {
                    if (docTypeId == 27) {
                        if (!areFieldsValidChange()) {
                            return;
                        }
                    }

                    // Watchers are disabled so that field changes made while building the element
                    // are ignored. They are re-enabled on the next focus change or item pick.
                    addTextChangedListenerDisabled = true;
                    itemAfterTextChangedDisabled = true;

                    // Outside picking, the delivery list is cut to entries with a positive edit
                    // quantity before the element is built.
                    if (docTypeId != 2 || modeWzPicking != 4) {
                        List<DocumentElement> items = SelectedWarehouseData.getInstance().getItemDelivery();
                        if (items != null) {
                            List<DocumentElement> el = new ArrayList<>();
                            for (DocumentElement d : items) {
                                if (d.getQuantityEdit() > 0) {
                                    el.add(d);
                                }
                            }
                            SelectedWarehouseData.getInstance().setItemDelivery(el);
                        }
                    }
                    Log.e(LomagApplication.APP_TAG, "relativeLayoutAddAndExit.setOnClickListener - valid");
                    // Add-and-exit sets finishAfter. If the global finish flag is set, it is
                    // copied into the per-document flag.
                    SelectedWarehouseData.getInstance().setFinishAfter(true);
                    if (SelectedWarehouseData.getInstance().getFinishAfterDocumentGlobal()) {
                        SelectedWarehouseData.getInstance().setFinishAfterDocument(SelectedWarehouseData.getInstance().getFinishAfterDocumentGlobal());
                    }

                    // Picking asks for confirmation with a summary. A null summary aborts without
                    // showing a dialog.
                    if (docTypeId == 2 && modeWzPicking == 4) {
                        //budowanie podsumowania
                          String summaryMessage = budujKomunikatPodsumowanie();
                        if (summaryMessage == null){
                            return;
                        }
                        FragmentActivity activity = getActivity();
                        if (activity != null) {

                            new AlertDialog.Builder(activity)
                                    .setMessage(summaryMessage + " \n" + getString(R.string.set_picking_save))
                                    .setPositiveButton(getString(R.string.yes), (dialog, whichButton) -> {

                                        Set<Integer> itemsWithSerialsIds = SelectedWarehouseData.getInstance().getItemsWithSerialsIds();

                                        // The serial procedure is used only when serials are
                                        // supported and the current item's id is in the serial
                                        // set. Otherwise the element goes straight to the
                                        // listener, and issue documents drop their adapters.
                                        if (currentItem == null || !SelectedWarehouseData.getInstance().isSupportSerials() || !itemsWithSerialsIds.contains(currentItem.getId())) {
                                            mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                                            if (isIssue()) {
                                                deleteAdapters();
                                            }
                                        } else {
                                            // Marks the next issue value change as one to skip.
                                            // The element waits in documentToSave for the serial
                                            // procedure.
                                            itemAfterTextQuantityChangedDisabled = true;
                                        
                                            //Create the document element in app lobals for further use
                                            SelectedWarehouseData.getInstance().setDocumentToSave(createDocElementFromFields());


                                            //Launch the procedure to manage client-server interaction
                                            startGetSerialsForDeliverysProcedure();

                                        }
                                        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onAddButtonClicked - perform add");

                                        dialog.dismiss();
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();

                        }
                    } else {

                        // Types 2, 5, 7, 10 and 27 go through the serial check. Other types are
                        // added directly.
                        if (docTypeId == 5
                                ||docTypeId == 2 && modeWzPicking == 4
                                || docTypeId == 2
                                || docTypeId == 10
                                || docTypeId == 7
                                || docTypeId == 27) {
                            
                            Set<Integer> itemsWithSerialsIds = SelectedWarehouseData.getInstance().getItemsWithSerialsIds();
                            if (currentItem == null || !SelectedWarehouseData.getInstance().isSupportSerials() || !itemsWithSerialsIds.contains(currentItem.getId())) {
                                mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                                if (isIssue()) {
                                    deleteAdapters();
                                }
                            } else {
                                itemAfterTextQuantityChangedDisabled = true;

                                //Create the document element in app lobals for further use
                                SelectedWarehouseData.getInstance().setDocumentToSave(createDocElementFromFields());

                                //Launch the procedure to manage client-server interaction
                                startGetSerialsForDeliverysProcedure();

                            }

                        } else {

                            mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                            if (isIssue()) {
                                deleteAdapters();
                            }
                        }
                        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onAddButtonClicked - perform add");

                    }
                }else{

                    // After failed validation, an add still happens if both name and barcode are
                    // empty. With either one filled, nothing is added.
                    if (( autoCompleteTextViewName.getText().toString().isEmpty() ) && (editTextBarcode.getText().toString().isEmpty())){

                        if (docTypeId == 2 && modeWzPicking == 4) { // validate only when editTextBarcode and autoCompleteTextViewName is empty
                            //budowanie podsumowania
                            String summaryMessage = budujKomunikatPodsumowanie();
                            if (summaryMessage == null){
                                return;
                            }
                            FragmentActivity activity = getActivity();
                            if (activity != null) {

                                new AlertDialog.Builder(activity)
                                        .setMessage(summaryMessage + " \n" + getString(R.string.set_picking_save))
                                        .setPositiveButton(getString(R.string.yes), (dialog, whichButton) -> {

                                            Set<Integer> itemsWithSerialsIds = SelectedWarehouseData.getInstance().getItemsWithSerialsIds();
                                            if (currentItem == null || !SelectedWarehouseData.getInstance().isSupportSerials() || !itemsWithSerialsIds.contains(currentItem.getId())) {
                                                mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                                                if (isIssue()) {
                                                    deleteAdapters();
                                                }
                                            } else {
                                                itemAfterTextQuantityChangedDisabled = true;

                                                //Create the document element in app lobals for further use
                                                SelectedWarehouseData.getInstance().setDocumentToSave(createDocElementFromFields());

                                                //Launch the procedure to manage client-server interaction
                                                startGetSerialsForDeliverysProcedure();

                                            }
                                            Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onAddButtonClicked - perform add");

                                            dialog.dismiss();
                                        })
                                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }



                        }else{

                            Set<Integer> itemsWithSerialsIds = SelectedWarehouseData.getInstance().getItemsWithSerialsIds();
                            if (currentItem == null || !SelectedWarehouseData.getInstance().isSupportSerials() || !itemsWithSerialsIds.contains(currentItem.getId())) {
                                mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                                if (isIssue()) {
                                    deleteAdapters();
                                }
                            } else {
                                itemAfterTextQuantityChangedDisabled = true;

                                //Create the document element in app lobals for further use
                                SelectedWarehouseData.getInstance().setDocumentToSave(createDocElementFromFields());

                                //Launch the procedure to manage client-server interaction
                                startGetSerialsForDeliverysProcedure();
                            }
                        }

                    }

                }
                enableViews(true);
            }
        });
        relativeLayoutAddNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onAddButtonClicked");
                int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                if (areFieldsValid()) {
                    if (docTypeId == 27) {
                        if (!areFieldsValidChange()) {
                            return;
                        }
                    }
                    addTextChangedListenerDisabled = true;
                    itemAfterTextChangedDisabled = true;

                    // Unlike add-and-exit, this path uses mode as read in onCreateView. It also
                    // keeps the untrimmed list through setItemDeliveryBefore.
                    if (docTypeId != 2 || mode != 4) {
                        List<DocumentElement> items = SelectedWarehouseData.getInstance().getItemDelivery();
                        SelectedWarehouseData.getInstance().setItemDeliveryBefore(items);
                        if (items != null) {
                            List<DocumentElement> el = new ArrayList<>();
                            for (DocumentElement d : items) {
                                if (d.getQuantityEdit() > 0) {
                                    el.add(d);
                                }
                            }
                            SelectedWarehouseData.getInstance().setItemDelivery(el);
                        }
                    }
                    int modeWzPicking = SelectedWarehouseData.getInstance().getModeWzPicking();

                    // Add-next clears finishAfter. A set per-document flag is saved to the global
                    // one before the per-document flag is cleared.
                    SelectedWarehouseData.getInstance().setFinishAfter(false);
                    if (SelectedWarehouseData.getInstance().getFinishAfterDocument()) {
                        SelectedWarehouseData.getInstance().setFinishAfterDocumentGlobal(SelectedWarehouseData.getInstance().getFinishAfterDocument());
                    }
                    SelectedWarehouseData.getInstance().setFinishAfterDocument(false);
                    if (docTypeId == 5 || docTypeId == 2 && modeWzPicking == 4 || docTypeId == 2 || docTypeId == 10 || docTypeId == 7 || docTypeId == 27) {

                        Set<Integer> itemsWithSerialsIds = SelectedWarehouseData.getInstance().getItemsWithSerialsIds();
                        if (currentItem == null || !SelectedWarehouseData.getInstance().isSupportSerials() || !itemsWithSerialsIds.contains(currentItem.getId())) {
                            mListener.onAddDocElementNextClicked(createDocElementFromFields());
                            if (isIssue()) {
                                deleteAdapters();
                            }
                        } else {
                            itemAfterTextQuantityChangedDisabled = true;
                            //Create the document element in app lobals for further use
                            SelectedWarehouseData.getInstance().setDocumentToSave(createDocElementFromFields());

                            //Launch the procedure to manage client-server interaction
                            startGetSerialsForDeliverysProcedure();
                        }

                    } else {
                        mListener.onAddDocElementNextClicked(createDocElementFromFields());
                        if (isIssue()) {
                            deleteAdapters();
                        }
                    }


                    Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onAddDocElementNextClicked - perform add");
                }
            }

        });

        relativeLayoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - relativeLayoutCancel");
                final androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

                alert.setMessage(R.string.document_deletion_confirmation)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                            // A confirmed cancel deletes the current document,
                                            // then signals the listener with a null element.
                                            mListener.onDeleteClicked(SelectedWarehouseData.getInstance().getCurrentDocument());
                                            mListener.onAddDocElementNextClicked(null);
                                        if (isIssue()) {
                                            deleteAdapters();
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });

        imageViewTextRemarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onScanClickedOnAddRemark();
            }
        });

        imageViewScanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new scan resets fromItem and clears the location of the previous item.
                fromItem = false;
                spinnerLocalization.setText("");
                mListener.onScanClickedOnAddDocumentFragment();
            }
        });

        imageViewScanLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerLocalization.setText("");
                mListener.onScanLocationClickedOnAddDocumentFragment();
            }
        });
        imageViewScanLotNr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onScanLotNrClickedOnAddDocumentFragment();
            }
        });

        imageviewAddLocalization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerLocalization.setText("");
                mListener.onAddNewLocationButtonClicked(spinnerLocalization.getText().toString());
            }
        });

        // Types 2, 10 and 27 reuse an existing receipts adapter, and the label is shown only when
        // it has rows. Otherwise picking gets an empty delivery list and an empty expandable list,
        // and types other than 5 and 7 get an empty delivery list. In both cases the label is
        // hidden.
        if (recepitsListAdapter != null && (docTypeId == 2 || docTypeId == 10 || docTypeId == 27)) {

            listViewRecepitItems.setAdapter(recepitsListAdapter);
            FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            if (recepitsListAdapter.isEmpty()) {
                textViewRecepitTableLabel.setVisibility(View.GONE);
            } else {
                textViewRecepitTableLabel.setVisibility(View.VISIBLE);
            }
        } else {
            if (docTypeId == 2 && mode == 4) {
                SelectedWarehouseData.getInstance().setItemDelivery(new LinkedList<DocumentElement>());
                recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), new LinkedList<DocumentElement>(), docTypeId);
                listViewRecepitItems.setAdapter(recepitsListAdapter);
                FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);

                extListViewAdapter = new ListViewAdapter(getActivity(), new ArrayList<>(), new HashMap<>());
                expListView.setAdapter(extListViewAdapter);
                FormControler.setExpandableListViewHeightBasedOnChildren(expListView);
                expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v,
                                                int groupPosition, long id) {
                        // Returning false lets the list expand or collapse the group after its
                        // height is adjusted.
                        FormControler.setListViewHeight(parent, groupPosition);
                        return false;
                    }
                });
            } else if (docTypeId != 5 && docTypeId != 7) {
                SelectedWarehouseData.getInstance().setItemDelivery(new LinkedList<DocumentElement>());
                recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), new LinkedList<DocumentElement>(), docTypeId);
                listViewRecepitItems.setAdapter(recepitsListAdapter);
                FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            }
            textViewRecepitTableLabel.setVisibility(View.GONE);
        }
        imageViewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview opens only when the current item has an image file.
                if (currentItem != null && currentItem.getImage() != null) {
                    DialogUtils.showImageDialog(getActivity(), currentItem.getImage().getAbsolutePath());
                }
            }
        });

        //Notify main activity
        mListener.onAddDocumentElementFragmentCreated(this);

        // Only headerView is returned; view is inflated solely to be passed to findViews.
        return headerView;
    }

}
