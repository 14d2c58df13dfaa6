/*
 * Lets the user add one item line to a transfer document whose stock goes to toWarehouse, choosing
 * the item by name, by typed or scanned barcode, or by a GS1 element string. Each chosen item
 * starts a background GetItemDeliveryProcedure; its deliveries are stored in the
 * SelectedWarehouseData singleton and shown as rows, and the quantity and lot watchers split the
 * entered quantity across that shared list. Saving validates the target location and quantity,
 * lets the user pick serial numbers for serial-tracked items, finds or copies the matching item in
 * the target warehouse, and then runs SaveArticleShiftElement. Every background procedure reports
 * to onProcedureExecuted, which picks the next step by procedure type, while the buttons are
 * hidden and a progress bar is shown.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.ScanningActivity;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddLocationProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.CopyItemToWarehouse;
import com.telbenor.lomag.lomagweb.db.procedures.add.SaveArticleShiftElement;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemDeliveryProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemWithSameNameBarcodeUnit;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetLocationsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetSerialsForDeliverysProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.gs1.ElementStrings;
import com.telbenor.lomag.lomagweb.utils.BeepManager;
import com.telbenor.lomag.lomagweb.utils.CodeFormatsGenerator;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the callback target for three things: results of background procedures, the
 * create-location dialog, and hardware key presses the host activity passes on through
 * OnKeyDownListener.
 */
public class AddInterbranchTransferElementFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, NewLocationDialogFragment.NewLocationDialogFragmentListener,
        OnKeyDownListener {

    /**
     * Request codes for ScanningActivity: SCAN is used for item barcodes and SCANLOC for the
     * target location, and onActivityResult branches on them. startScanning also saves the code in
     * SelectedWarehouseData when it first has to ask for the camera permission.
     */
    private static final int SCAN = 301;
    private static final int SCANLOC = 306;

    //  Beep
    private BeepManager beepManager;
    /**
     * These five fields are set only by newInstance. They are not written to or read from the
     * fragment arguments.
     */
    private Document document;
    /**
     * itemsFromNames is matched against the exact text in the name field. itemsFromBarcodes is
     * looked up with the barcode trimmed and lower-cased by the watchers and the scan result, but
     * with the raw text by isBarcodeValid.
     */
    private Map<String, StockItem> itemsFromNames;
    private Map<String, StockItem> itemsFromBarcodes;
    /**
     * Ids of items that need serial numbers. The save buttons check it to require a whole quantity
     * and the serial picker, and it is replaced with the set from SelectedWarehouseData after
     * every save result.
     */
    private Set<Integer> itemsWithSerialNumbers;
    private Warehouse toWarehouse;
    private ScrollView allButtonsContainer;
    private ProgressBar progressBar;
    private AutoCompleteTextView itemNameTextView;
    private TextView itemNameError;
    private TextView textViewBarcodeError;
    private TextView quantityIsFractionError;
    private EditText itemBarcodeEditText;
    private EditText itemLotNumber;
    private EditText itemQuantityEditText;
    private EditText remarks;
    private ImageView addTargetLocation;
    private ImageView scanItemTargetLocation;
    private ImageView scanBarcodeButton;
    private ImageView scanItemLotNumber;
    private LinearLayout addAndExitButton;
    private LinearLayout addNextButton;
    private LinearLayout deliveriesContainer;
    /**
     * Guard flags set around text this code writes itself, so the name watcher and barcode watcher
     * skip the change instead of clearing the selection or starting a second lookup. Each one must
     * be set back to false right after the setText, or later user edits would be ignored.
     */
    boolean itemNameAfterTextChangedDisabled = false;
    boolean itemBarcodeAfterTextChangedDisabled = false;
    private AddInterbranchTransferElementFragment.ReceiptsListInterbranchTransferFragmentAdapter listAdapter;
    private LinearLayout targetLocationContainer;
    private AutoCompleteTextView itemTargetLocation;
    private TextView itemTargetLocationError;

    /**
     * Item currently chosen by name, barcode or scan. It is null when the entry matches nothing,
     * and both save buttons stop early in that case.
     */
    private StockItem selectedItem;
    private Map<String, Location> targetLocationsByCode;
    /**
     * Filled by the ChooseSerialNumbersFragment callback, passed to SaveArticleShiftElement, and
     * cleared as soon as any save result arrives.
     */
    private List<SerialNumber> chosenSerialNumbers = new ArrayList<SerialNumber>();
    private ListView listViewItems;
    private RelativeLayout rlItemLotNUmber;
    private MainActivity mainActivity;
    AddInterbranchTransferElementFragmentListener mListener;

    private List<DocumentElement> itemDeliveries = new ArrayList<DocumentElement>();
    /**
     * Quantity read from a GS1 code by the barcode watcher. It is held until the delivery list has
     * loaded, because onGetItemDeliveryProcedureExecuted writes the quantity field and would
     * otherwise replace it with the default count.
     */
    private String editTextCountToSet;
    private boolean barcode_isexist = false;
    /**
     * Set only after a location scan returns. The location watcher then moves focus to the
     * quantity once the scanned text matches a known code, and clears the flag so typing later
     * does not jump focus.
     */
    private boolean scan_location = false;

    /**
     * Separate handlers, so a pending focus change to the quantity and one to the location can
     * each be cancelled and posted again on its own.
     */
    private Handler handler_quantity = new Handler();
    private Handler handler_location = new Handler();

    private ElementStrings.ParseResult gtinToAdd = null;

    /**
     * Chosen by the button pressed. After a successful save, true pops this screen and false
     * clears it for the next item.
     */
    boolean closeWindow;
    /**
     * One-shot skip flag for the quantity watcher. ustawIlosc sets it before writing the summed
     * row quantities, so that single change does not share out the quantity again; the watcher
     * clears it on the first skip.
     */
    boolean itemAfterTextChangedDisabled = false;

    // Wyszukiwanie towaru po wpisanym kodzie kreskowym (rowniez GS1)
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Runs on every change to the barcode text, including each keystroke and text set by code
        // unless the guard is up. It strips parentheses, tries GS1 parsing on strings of 14 or
        // more characters, and resolves the item. On a match it fills the name, may rewrite the
        // barcode and quantity from the GS1 data, and loads deliveries; otherwise it clears the
        // name and the delivery rows.
        @Override
        public void afterTextChanged(Editable editable) {
            // True while this fragment writes the barcode itself, so that text is not looked up
            // again.
            if (itemBarcodeAfterTextChangedDisabled) {
                return;
            }
            itemNameError.setVisibility(View.GONE);
            quantityIsFractionError.setVisibility(View.GONE);

            // An empty field returns here without touching selectedItem, so deleting the barcode
            // keeps the item chosen before and its delivery rows.
            String barcode = editable.toString().trim();
            if (TextUtils.isEmpty(barcode)) {
                return;
            }
            if (TextUtils.isEmpty(barcode) && barcode.equalsIgnoreCase("null") && barcode.equalsIgnoreCase("NULL")) {
                selectedItem = null;
                itemNameAfterTextChangedDisabled = true;
                itemNameTextView.setText("");
                itemNameAfterTextChangedDisabled = false;
                deliveriesContainer.removeAllViews();
                return;
            }

            // Parentheses are removed so the printed form of an element string parses the same as
            // the raw one. For example, "(10)ABC" becomes "10ABC" before parsing.
            String check_barcode_clear = barcode.replace("(", "");
            check_barcode_clear = check_barcode_clear.replace(")", "");

            ElementStrings.ParseResult result = null;
            // Parsing is tried only on 14 or more characters. A parse exception is only logged,
            // and the text then stays a plain barcode.
            if (check_barcode_clear.length() >= 14) {
                try {
                    result = ElementStrings.parse(check_barcode_clear);
                } catch (Exception e) {
                    Log.i(LomagApplication.APP_TAG, "afterTextChanged ElementStrings.parse " + e.toString());
                }

                // When parsing gives data, the product number from it replaces the barcode. If
                // that number is empty, the barcode falls back to the text with parentheses
                // removed.
                if (!(result == null || result.isEmpty())) {
                    barcode = ElementStrings.getNumber(result);
                    if (TextUtils.isEmpty(barcode)) {
                        barcode = check_barcode_clear;
                    }
                }
            }

            // Keys are compared trimmed and lower-cased, so "ABC123 " and "abc123" find the same
            // item as long as the map keys are stored in lower case.
            String barcodeSzukac = barcode.trim().toLowerCase();
            boolean isBarcodeExist = itemsFromBarcodes.containsKey(barcodeSzukac);
            // Fallback for a 14-character code that is not a key: the first character is dropped,
            // and the first key in the map's iteration order that ends with the remaining 13 wins.
            // For example, a scanned "05901234123457" is matched by a key ending in
            // "5901234123457". The setText here runs this watcher again on the shorter text before
            // selectedItem is assigned below, so the item from this loop is what remains
            // afterwards.
            if (!isBarcodeExist && barcodeSzukac.length() == 14) {
                String barcode13 = barcodeSzukac.substring(1);
                for (Map.Entry<String, StockItem> entry : itemsFromBarcodes.entrySet()) {
                    String key = entry.getKey();
                    if (!TextUtils.isEmpty(key) && key.endsWith(barcode13)) {
                        itemBarcodeEditText.setText(barcode13);
                        selectedItem = entry.getValue();
                        isBarcodeExist = true;
                        break;
                    }
                }
            } else {
                // Exact lookup. It returns null when the code is unknown, in which case
                // isBarcodeExist is false and the else branch below clears the selection.
                selectedItem = itemsFromBarcodes.get(barcodeSzukac);
            }

            if (isBarcodeExist) {
                // The name is written with the name watcher muted, because that watcher would
                // otherwise clear the lot field and start its own delivery lookup.
                itemNameAfterTextChangedDisabled = true;
                itemNameTextView.setText(selectedItem.getName());
                // Only for parsed GS1 input: the barcode field is rewritten to the bare product
                // number with this watcher detached and guarded, so the rewrite does not start a
                // second lookup.
                if (result != null) {
                    itemBarcodeAfterTextChangedDisabled = true;
                    itemBarcodeEditText.removeTextChangedListener(AddInterbranchTransferElementFragment.this.textWatcher);
                    itemBarcodeEditText.setText(barcode);
                    itemBarcodeEditText.addTextChangedListener(AddInterbranchTransferElementFragment.this.textWatcher);
                    itemBarcodeAfterTextChangedDisabled = false;
                    ElementStrings.getBestBefore(result);
                    ElementStrings.getLot(result);
                    // The GS1 quantity is read in the item's unit, passed as a lower-cased unit
                    // name. Only a positive value is kept, both in editTextCountToSet for the
                    // delivery handler and directly in the quantity field.
                    MeasureUnit measureUnit = selectedItem.getMeassureUnit();
                    if (measureUnit != null) {
                        BigDecimal quantity = ElementStrings.getQuantity(result,
                                measureUnit.getName().toLowerCase(), getActivity());
                        if (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0) {
                            editTextCountToSet = quantity.toString();
                            if (itemQuantityEditText != null) {
                                itemQuantityEditText.setText(quantity.toString());
                            }
                        }
                    }
                }
                itemNameAfterTextChangedDisabled = false;
                // useInitialQuantity is true only on this barcode path. The name and scan paths
                // pass false and no GS1 data.
                startGetItemDeliveryProcedure(selectedItem, result, true);
            } else {
                // Unknown barcode: the selection, name and delivery rows are cleared, while the
                // typed barcode is left in place so the user can correct it.
                selectedItem = null;
                itemNameAfterTextChangedDisabled = true;
                itemNameTextView.setText("");
                itemNameAfterTextChangedDisabled = false;
                deliveriesContainer.removeAllViews();
            }
        }
    };

    /**
     * Builds the fragment from the caller's data. Null collections become empty ones, so later
     * lookups need no null checks. Non-null maps are kept by reference, so when
     * onGetLocationsProcedureExecuted clears and refills targetLocationsByCode, the caller's map
     * changes too.
     */
    public static AddInterbranchTransferElementFragment newInstance(Document document,
                                                                    Map<String, StockItem> itemsFromNames,
                                                                    Map<String, StockItem> itemsFromBarcodes,
                                                                    Set<Integer> itemsWithSerialNumbers,
                                                                    Map<String, Location> targetLocationsByCode,
                                                                    Warehouse toWarehouse) {
        AddInterbranchTransferElementFragment addDocumentElementFragment = new AddInterbranchTransferElementFragment();
        addDocumentElementFragment.document = document;
        addDocumentElementFragment.itemsFromNames = itemsFromNames == null ? new HashMap<>() : itemsFromNames;
        addDocumentElementFragment.itemsFromBarcodes = itemsFromBarcodes == null ? new HashMap<>() : itemsFromBarcodes;
        addDocumentElementFragment.itemsWithSerialNumbers = itemsWithSerialNumbers == null ? new HashSet<>() : itemsWithSerialNumbers;
        addDocumentElementFragment.targetLocationsByCode = targetLocationsByCode == null ? new HashMap<>() : targetLocationsByCode;
        addDocumentElementFragment.toWarehouse = toWarehouse;
        return addDocumentElementFragment;
    }

//set lot numera z MM
    public void setLotNr(String lotnumr) {
        // Setting the text already fires the lot watcher, which runs SprawdzCzyIstniejeLotNumber;
        // the explicit call after it runs the same check a second time.
        itemLotNumber.setText(lotnumr);
        SprawdzCzyIstniejeLotNumber(lotnumr);
    }

    /**
     * Finds the first stored delivery whose series number equals the lot, ignoring case and
     * surrounding spaces. It puts the whole entered quantity on that delivery, sets every other
     * delivery to 0, and rebuilds the rows. For example, with quantity 5 and deliveries A (lot X,
     * count 3) and B (lot Y, count 10), the lot "y" gives B 5 and A 0. The quantity is not capped
     * by the delivery count here.
     */
    private void SprawdzCzyIstniejeLotNumber(String lotnumr) {

        itemLotNumber.setError(null);
        // sprawdzamy czy istnieje LotNumber
        List<DocumentElement> listaElementowDokumentu = SelectedWarehouseData.getInstance().getItemDelivery();
        if (listaElementowDokumentu == null) {
            return;
        }
        if (lotnumr == null) {
            return;
        }
        // Expects numeric text in the quantity field, because parseDouble throws
        // NumberFormatException on anything else. An empty field reads as 0 and ends the check
        // without changing allocations.
        double quantity = parseDouble( itemQuantityEditText.getText().toString());
        if (quantity == 0) {
            return;
        }

//        Jest taki LotNumber więc przetwarzamy i ustawiamy ilość
        boolean isExist = false;
        int idDocumentElement = -1;

        for (DocumentElement documentElement : listaElementowDokumentu) {
            if (documentElement.getSeriesNr() != null) {
                if (!TextUtils.isEmpty(documentElement.getSeriesNr())) {
                    if (documentElement.getSeriesNr().trim().equalsIgnoreCase(lotnumr.trim()))
                    {
                        isExist = true;
                        idDocumentElement = documentElement.getId();
                        break;
                    }
                }
            }
        }

        // A matching delivery whose id is 0 or negative is treated as not found. An unmatched lot
        // shows the not-found error only when the field has text, so clearing the lot just removes
        // the error and leaves the allocations as they were.
        if (isExist && idDocumentElement > 0) {
            for (DocumentElement documentElement : listaElementowDokumentu) {
                if (idDocumentElement == documentElement.getId()) {
                    documentElement.setQuantityEdit(quantity);
                } else {
                    documentElement.setQuantityEdit((double)0);
                }
            }
        } else {
            if (!itemLotNumber.getText().toString().trim().equals(""))
                itemLotNumber.setError(getResources().getString(R.string.lot_number_not_fount));
            return;
        }

        // The document type id decides which row layout the adapter uses and whether rows have
        // editable quantities.
        int documentId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Rows are added by hand into a LinearLayout, each preceded by a black divider 1 pixel
            // high. Every getView call gets a null convertView, so every row is inflated fresh.
            deliveriesContainer.removeAllViews();
            listAdapter = new
                    AddInterbranchTransferElementFragment.ReceiptsListInterbranchTransferFragmentAdapter(
                    getActivity(), listaElementowDokumentu, documentId);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View view = new View(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                view.setLayoutParams(layoutParams);
                view.setBackgroundColor(Color.BLACK);
                deliveriesContainer.addView(view);
                deliveriesContainer.addView(listAdapter.getView(i, null, null));
            }
        }
    }

    /**
     * Shows the lot number row when at least one delivery has a non-empty series number, and hides
     * it otherwise. It runs after each delivery load and each time the quantity is shared out.
     */
    private void WidocznoscNumerSeriiLotNumber(List<DocumentElement> listaElementowDokumentu) {
        boolean ukryjlineNumerSeri = false;
        for (DocumentElement documentElement : listaElementowDokumentu) {
            if (documentElement.getSeriesNr() != null) {
                if (!TextUtils.isEmpty(documentElement.getSeriesNr())) {
                    ukryjlineNumerSeri = true;
                    break;
                }
            }
        }

        if (ukryjlineNumerSeri) {
            rlItemLotNUmber.setVisibility(View.VISIBLE);
        } else {
            rlItemLotNUmber.setVisibility(View.GONE);
        }
    }

    /**
     * The host must be a MainActivity that also implements
     * AddInterbranchTransferElementFragmentListener; any other host fails here with a
     * ClassCastException. The deprecated Activity overload below performs the same casts.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
            mListener = (AddInterbranchTransferElementFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NewOrderArticlesFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            mListener = (AddInterbranchTransferElementFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewOrderArticlesFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onDestroyView");
        super.onDestroyView();
    }

    /**
     * Builds the screen and wires every watcher and button. It then starts a camera scan right
     * away unless manual scan mode is set, and finally hands this fragment to the host through
     * onAddInterbranchTransferElementFragmentCreated once all listeners are in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_interbranch_transfer_new_element, null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.interbranch_transfer);

        //  Beep
        beepManager = new BeepManager(getActivity());
        beepManager.updatePrefs();

        allButtonsContainer = (ScrollView) view.findViewById(R.id.allButtonsContainer);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        itemNameTextView = (AutoCompleteTextView) view.findViewById(R.id.itemName);
        itemBarcodeEditText = (EditText) view.findViewById(R.id.itemBarcode);
        itemLotNumber = (EditText) view.findViewById(R.id.itemLotNumber);
        scanBarcodeButton = (ImageView) view.findViewById(R.id.scanBarcodeButton);
        scanItemLotNumber = (ImageView) view.findViewById(R.id.scanItemLotNumber);

        itemQuantityEditText = (EditText) view.findViewById(R.id.itemQuantity);
        deliveriesContainer = (LinearLayout) view.findViewById(R.id.deliveriesContainer);
        itemNameError = view.findViewById(R.id.itemNameError);
        textViewBarcodeError = view.findViewById(R.id.textViewNoBarcodeError);

        addAndExitButton = (LinearLayout) view.findViewById(R.id.addAndExitButton);
        addNextButton = (LinearLayout) view.findViewById(R.id.addNextButton);
        rlItemLotNUmber = (RelativeLayout) view.findViewById(R.id.rlItemLotNUmber);
        remarks = view.findViewById(R.id.remarks);

        quantityIsFractionError = (TextView) view.findViewById(R.id.quantityIsFractionError);

        // When the warehouse does not support locations, itemTargetLocation, its error view and
        // the location buttons are never bound and stay null. The paths that use them are reached
        // only when location support is on.
        initTargetLocationsWidgets(view);

        itemQuantityEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Shares the entered quantity across the stored deliveries. It returns early for a
            // one-shot skip, a zero quantity, no deliveries, or a quantity equal to the current
            // sum. Non-service items are capped at the total available. Otherwise it zeroes the
            // allocations and fills each delivery up to its count, in list order when the last
            // delivery's mode is "FIFO" and in reverse for any other non-null mode, using only
            // deliveries with a matching series number when a lot is entered. For example, counts
            // [A 4, B 3, C 5] and quantity 6 give A 4, B 2 with FIFO, or C 5, B 1 reversed.
            @Override
            public void afterTextChanged(Editable editable) {
                if (itemAfterTextChangedDisabled) {
                    itemAfterTextChangedDisabled = false;
                    return;
                }
                quantityIsFractionError.setVisibility(View.GONE);

                final String itemCount = itemQuantityEditText.getText().toString();
                if (itemCount != "") {
                    if (itemQuantityEditText.getText().toString() != null) {

                        double quantity = parseDouble( itemQuantityEditText.getText().toString());
                        itemQuantityEditText.setError(null);
                        // Zero, including an empty field, returns before any reset, so the
                        // allocations made earlier stay on the rows.
                        if (quantity == 0) {
                            return;
                        }

                        // Jest ilosc wiecej niz 0 przetwarzamy dalej
                        List<DocumentElement> listaElementowDokumentu = SelectedWarehouseData.getInstance().getItemDelivery();
                        if (listaElementowDokumentu == null) {
                            return;
                        }
                        double ilosciSuma = 0;
                        double staIlosciSuma = 0;

                        for (DocumentElement documentElement : listaElementowDokumentu) {
                            ilosciSuma += documentElement.getQuantityEdit();
                            staIlosciSuma += documentElement.getCount();
                        }
                        // When the quantity already equals the sum of allocations, for example
                        // after rows were edited by hand, the allocations are kept rather than
                        // worked out again.
                        if (quantity == ilosciSuma) {
                            return;
                        }

                        // Services skip the stock cap. A null selection is treated like a
                        // non-service item and is capped.
                        if (selectedItem != null ? !selectedItem.isService() : true) {
                            if (quantity > staIlosciSuma) {
                                itemQuantityEditText.setError(getResources().getString(R.string.maximum_condition_exceeded));
                                return;
                            }
                        }

                        String fifoFlagMode = "";
                        // Positive allocations are reset to 0 before filling. fifoFlagMode ends up
                        // holding the mode of the last delivery in the list, and a null mode
                        // leaves the order unchanged.
                        for (DocumentElement documentElement : listaElementowDokumentu) {
                            if (documentElement.getQuantityEdit() > 0) {
                                documentElement.setQuantityEdit((double) 0);
                            }
                            fifoFlagMode = documentElement.getMode();
                        }
                        // The shared list in SelectedWarehouseData is reversed in place. The
                        // matching reverse after the fill restores the stored order that the lot
                        // check, serial picking and save read later.
                        if (fifoFlagMode != null) {
                            if (!fifoFlagMode.equals("FIFO")) {
                                Collections.reverse(listaElementowDokumentu);
                            }
                        }

                        String lotNumberForFilling = "";
                        if (itemLotNumber != null) {
                            lotNumberForFilling = itemLotNumber.getText().toString();
                        }
                        // RestCell > quantity uses a strict comparison: when a delivery's count
                        // equals the remaining quantity, it takes its full count, the remainder
                        // drops to 0, and the check below ends the loop. Any quantity that no
                        // delivery can take, for example because of a lot filter, stays
                        // unallocated without an error.
                        for (DocumentElement documentElement : listaElementowDokumentu) {
                            double RestCell = documentElement.getCount();

                            if (TextUtils.isEmpty(lotNumberForFilling)) {
                                if (RestCell > 0) {
                                    if (RestCell > quantity) { // ostatni wpis ustawiamy ilosc i przerywamy
                                        documentElement.setQuantityEdit(quantity);
                                        break;
                                    } else {
                                        documentElement.setQuantityEdit(RestCell);
                                        quantity -= RestCell;
                                    }
                                }
                            } else {
                                // sprawdzamy czy wpisany LotNumber znajduje sie w dokumencie
                                if (RestCell > 0) {
                                    if (documentElement.getSeriesNr() != null) {
                                        if (!TextUtils.isEmpty(documentElement.getSeriesNr())) {
                                            if (documentElement.getSeriesNr().trim().equalsIgnoreCase(lotNumberForFilling.trim()))
                                            {
                                                if (RestCell > quantity) { // ostatni wpis ustawiamy ilosc i przerywamy
                                                    documentElement.setQuantityEdit(quantity);
                                                    break;
                                                } else {
                                                    documentElement.setQuantityEdit(RestCell);
                                                    quantity -= RestCell;
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                            // Stops as soon as nothing is left to share out, so the deliveries
                            // after this one keep their reset value of 0.
                            if (quantity == 0) {
                                break;
                            }
                        }

                        if (fifoFlagMode != null) {
                            if (!fifoFlagMode.equals("FIFO")) {
                                Collections.reverse(listaElementowDokumentu);
                            }
                        }

                        int documentId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

                        // The lot row's visibility is recalculated against the list after it has
                        // been put back in its stored order.
                        WidocznoscNumerSeriiLotNumber(listaElementowDokumentu);

                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            deliveriesContainer.removeAllViews();
                            listAdapter = new AddInterbranchTransferElementFragment.ReceiptsListInterbranchTransferFragmentAdapter(
                                    getActivity(), listaElementowDokumentu, documentId);
                            for (int i = 0; i < listAdapter.getCount(); i++) {
                                View view = new View(activity);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                                view.setLayoutParams(layoutParams);
                                view.setBackgroundColor(Color.BLACK);
                                deliveriesContainer.addView(view);
                                deliveriesContainer.addView(listAdapter.getView(i, null, null));
                            }
                        }

                    }
                }
            }
        });

        itemLotNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every lot edit, typed or set by code, runs the lot check, which moves the whole
            // entered quantity onto the matching delivery.
            @Override
            public void afterTextChanged(Editable editable) {

                final String lot_nr_szukac = itemLotNumber.getText().toString();
                if (lot_nr_szukac != "") {
                    if (itemLotNumber.getText().toString() != null) {
                        // Jest  tesktowe pole wiecej niz 0 przetwarzamy dalej
                        SprawdzCzyIstniejeLotNumber(lot_nr_szukac);
                    }
                }
            }
        });

        // Name suggestions come from the itemsFromNames values and appear after the first typed
        // character.
        ArrayAdapter<StockItem> adapterNames = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList(itemsFromNames.values()));
        itemNameTextView.setAdapter(adapterNames);
        itemNameTextView.setThreshold(1);
        // Choosing a suggestion writes the name and barcode with both watchers muted, and with the
        // barcode watcher also detached, then loads deliveries without GS1 data or initial
        // quantity.
        itemNameTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemNameError.setVisibility(View.GONE);
                quantityIsFractionError.setVisibility(View.GONE);
                selectedItem = (StockItem) parent.getItemAtPosition(position);
                itemNameAfterTextChangedDisabled = true;
                itemBarcodeAfterTextChangedDisabled = true;
                itemNameTextView.setText(selectedItem.getName());
                itemBarcodeEditText.removeTextChangedListener(textWatcher);
                itemBarcodeEditText.setText(selectedItem.getBarcode());
                itemBarcodeEditText.addTextChangedListener(textWatcher);
                itemNameAfterTextChangedDisabled = false;
                itemBarcodeAfterTextChangedDisabled = false;

                startGetItemDeliveryProcedure(selectedItem, null, false);
            }
        });
        itemNameTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every unmuted name edit clears the lot field first. Only text equal to a key of
            // itemsFromNames (case-sensitive, untrimmed) selects an item, fills its barcode
            // silently and loads deliveries. Any other text clears the selection, the barcode and
            // the delivery rows.
            @Override
            public void afterTextChanged(Editable s) {
                if (itemNameAfterTextChangedDisabled) {
                    return;
                }
                itemNameError.setVisibility(View.GONE);
                quantityIsFractionError.setVisibility(View.GONE);

                if (itemLotNumber != null) {
                    itemLotNumber.setText("");
                }

                if (itemsFromNames.containsKey(s.toString())) {

                    selectedItem = itemsFromNames.get(s.toString());
                    itemBarcodeAfterTextChangedDisabled = true;
                    itemBarcodeEditText.setText(selectedItem.getBarcode());
                    itemBarcodeAfterTextChangedDisabled = false;

                    startGetItemDeliveryProcedure(selectedItem, null, false);
                } else {
                    selectedItem = null;
                    itemBarcodeAfterTextChangedDisabled = true;
                    itemBarcodeEditText.setText("");
                    itemBarcodeAfterTextChangedDisabled = false;
                    deliveriesContainer.removeAllViews();
                }
            }
        });

        // Attached as the named instance so it can be removed and added again around programmatic
        // barcode changes.
        itemBarcodeEditText.addTextChangedListener(textWatcher);

//        wprowadzanie barkodu z pistoletu cięgłego
        itemBarcodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the Done action that a scanner or keyboard sends at the end of a code.
                // Empty or "null" input only refreshes the barcode error state. Any other input is
                // resolved like in the watcher, but an unknown code is reported to the host
                // through onNoItemWithBarcode. Done is always consumed by returning true, and
                // every other action is left to the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String barcode = itemBarcodeEditText.getText().toString().trim();

                    if (TextUtils.isEmpty(barcode) || barcode.equalsIgnoreCase("null") || barcode.equalsIgnoreCase("NULL")) {
                        isBarcodeValid();

                    } else {
                        itemBarcodeEditText.setSelection(barcode.length());

                        // sprawdzamy czy nie jest to 2D czyli mozna miec lot num w coede
                        String check_barcode_clear = barcode.replace("(", "");
                        check_barcode_clear = check_barcode_clear.replace(")", "");

                        ElementStrings.ParseResult result = null;
                        if (check_barcode_clear.length() >= 14) {
                            try {
                                result = ElementStrings.parse(check_barcode_clear);
                            } catch (Exception e) {
                                Log.i(LomagApplication.APP_TAG, "editTextBarcode ElementStrings.parse " + e.toString());
                            }

                            if (!(result == null || result.isEmpty())) {
                                // Writing the parsed number runs the barcode watcher, which does
                                // its own lookup on the shorter text before this handler goes on
                                // to its own lookup below.
                                barcode = ElementStrings.getNumber(result);

                                if (TextUtils.isEmpty(barcode)) {
                                    barcode = check_barcode_clear;
                                }
                                if (barcode != null)
                                {
                                    if (itemBarcodeEditText != null)
                                        itemBarcodeEditText.setText(barcode);
                                }
                            }
                        }

                        //  Szukanie towaru
                        String barcodeSzukac = barcode.trim().toLowerCase();
                        boolean isBarcodeExist = itemsFromBarcodes.containsKey(barcodeSzukac);
                        // Same 13-character suffix rule as the watcher, except that here the field
                        // is rewritten only after a key has matched.
                        if (!isBarcodeExist && barcodeSzukac.length() == 14) { //gtin tak jak 12 plus 1 na poczatku
                            String barcode13 = barcodeSzukac.substring(1);
                            StockItem stock_choose_2 = null;
                            for (Map.Entry<String, StockItem> entry : itemsFromBarcodes.entrySet()) {
                                String key = entry.getKey();
                                if (!TextUtils.isEmpty(key)) {
                                    if (key.endsWith(barcode13)) {
                                        stock_choose_2 = entry.getValue();
                                        isBarcodeExist = true;
                                        break;
                                    }
                                }
                            }
                            if (isBarcodeExist) {
                                itemBarcodeEditText.setText(barcode13);
                                selectedItem = stock_choose_2;
                            }
                        } else {
                            selectedItem = itemsFromBarcodes.get(barcodeSzukac);
                        }

//                        Ustawienie nazwy towaru itemNameTextView
                        if (isBarcodeExist) {
                            itemNameAfterTextChangedDisabled = true;
                            itemNameTextView.setText(selectedItem.getName());
                            itemNameAfterTextChangedDisabled = false;
                            startGetItemDeliveryProcedure(selectedItem, result, true);
                        } else {
                            // The unmatched GS1 parse result is kept in gtinToAdd, and the host
                            // gets the resolved barcode with null as the second argument.
                            gtinToAdd = result;
                            barcode_isexist = true;
                            mListener.onNoItemWithBarcode(barcode, null);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        scanBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanning(SCAN);
            }
        });
        scanItemLotNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onScanLotNrMMClickedOnAddDocumentFragment();
            }
        });

        // Checks run in a fixed order: an item must be selected, then the target location must be
        // known when locations are supported, then serial-tracked items need a whole quantity,
        // then the general field check. Serial-tracked items then go to serial selection, and all
        // other items go straight to the target-warehouse item lookup. closeWindow is set before
        // the checks so the final save result knows to leave the screen.
        addAndExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedItem == null) {
                    isBarcodeValid();
                    beepManager.playBeepSoundAndVibrate();
                    return;
                }

                closeWindow = true;
                if (SelectedWarehouseData.getInstance().isSupportLocation()) {

                    if (!validateTargetLocation()) {
                        return;
                    }
                }

                if (SelectedWarehouseData.getInstance().isSupportSerials() && itemsWithSerialNumbers.contains(selectedItem.getId())) {
                    if (isQuantityFraction()) {
                        return;
                    }
                }

                if (areFieldsValid()) {
                    if (SelectedWarehouseData.getInstance().isSupportSerials() && itemsWithSerialNumbers.contains(selectedItem.getId())) {
                        startGetSerialsForDeliverysProcedure();
                    } else {
                        startGetItemWithSameNameBarcodeUnit(selectedItem, toWarehouse);
                    }
                }
            }
        });

        // Same sequence as the save-and-exit button, with closeWindow false, so a successful save
        // clears the screen for the next item instead of closing it.
        addNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedItem == null) {
                    isBarcodeValid();
                    beepManager.playBeepSoundAndVibrate();
                    return;
                }

                closeWindow = false;
                if (SelectedWarehouseData.getInstance().isSupportLocation()) {

                    if (!validateTargetLocation()) {
                        return;
                    }
                }

                if (SelectedWarehouseData.getInstance().isSupportSerials() && itemsWithSerialNumbers.contains(selectedItem.getId())) {
                    if (isQuantityFraction()) {
                        return;
                    }
                }

                if (areFieldsValid()) {

                    if (SelectedWarehouseData.getInstance().isSupportSerials() && itemsWithSerialNumbers.contains(selectedItem.getId())) {
                        startGetSerialsForDeliverysProcedure();
                    } else {
                        startGetItemWithSameNameBarcodeUnit(selectedItem, toWarehouse);
                    }

                }
            }
        });

        // Outside manual scan mode the camera scanner opens as soon as the screen is built, and
        // again after each save that keeps the screen open.
        boolean manual_scan = SettingsFragment.isManualScanMode(getActivity());
        if (!manual_scan) {
            startScanning(SCAN);
        }
        mListener.onAddInterbranchTransferElementFragmentCreated(this);

        return view;
    }

    /**
     * Returns false and sets an error for a negative quantity, and, for non-service items, when
     * the allocated delivery quantities add up to less than 0. A quantity of 0 passes. Non-numeric
     * text makes parseDouble throw instead of returning false.
     */
    private boolean areFieldsValid() {
        itemQuantityEditText.setError(null);
        final String itemCount = itemQuantityEditText.getText().toString();
        if (itemCount != "") {
            if (itemQuantityEditText.getText().toString() != null) {
                double quantity = parseDouble( itemQuantityEditText.getText().toString());
                if (quantity < 0) {
                    itemQuantityEditText.setError(getResources().getString(R.string.min_condition_exceeded));
                } else {
                    if (selectedItem != null ? !selectedItem.isService() : true) {
                        List<DocumentElement> listaElementowDokumentu = SelectedWarehouseData.getInstance().getItemDelivery();
                        if (listaElementowDokumentu != null) {
                            double ilosciSuma = 0;
                            for (DocumentElement documentElement : listaElementowDokumentu) {
                                ilosciSuma += documentElement.getQuantityEdit();
                            }
                            if (ilosciSuma < 0) {
                                itemQuantityEditText.setError(getResources().getString(R.string.min_condition_delivery_exceeded));
                                return false;
                            }
                        }
                    }
                    return true;
                }
            } else
                itemQuantityEditText.setError(getResources().getString(R.string.min_condition_exceeded));
        } else
            itemQuantityEditText.setError(getResources().getString(R.string.min_condition_exceeded));
        return false;
    }

    /**
     * Binds and wires the target location widgets only when the selected warehouse supports
     * locations; otherwise it just hides their container.
     */
    private void initTargetLocationsWidgets(View view) {
        targetLocationContainer = (LinearLayout) view.findViewById(R.id.targetLocationContainer);
        if (SelectedWarehouseData.getInstance().isSupportLocation()) {
            targetLocationContainer.setVisibility(View.VISIBLE);
            itemTargetLocation = (AutoCompleteTextView) view.findViewById(R.id.itemTargetLocation);
            itemTargetLocationError = (TextView) view.findViewById(R.id.itemTargetLocationError);

            itemTargetLocation.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // A non-empty code that is not a key runs validateTargetLocation. A code that is a
                // key and was just scanned moves focus to the quantity once. The error view is
                // then hidden after every edit, including right after validateTargetLocation has
                // shown it.
                @Override
                public void afterTextChanged(Editable s) {
                    String code_lok = s.toString();
                    code_lok.trim();
                    if (!(TextUtils.isEmpty(code_lok) || code_lok.equalsIgnoreCase("null") || code_lok.equalsIgnoreCase("NULL"))) {
                        if (!(targetLocationsByCode == null || targetLocationsByCode.isEmpty())) {
                            Location localizationSelectedItem = targetLocationsByCode.get(itemTargetLocation.getText().toString());
                            if (localizationSelectedItem == null) {
                                validateTargetLocation();
                            } else {
                                // scan_location is cleared here so only the first match after a
                                // scan moves focus.
                                if (scan_location) {
                                    set_focus_TextCount();
                                    scan_location = false;
                                }
                            }
                        }
                    }

                    itemTargetLocationError.setVisibility(View.GONE);
                }
            });

            itemTargetLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a suggested location moves focus to the quantity after the usual
                    // delay and cancels any pending move caused by a scan.
                    try {
                        scan_location = false;
                        set_focus_TextCount();
                        DocumentElement selectedPalettPosition = (DocumentElement) itemTargetLocation.getAdapter().getItem(position);
                    } catch (Exception ex) {
                        Log.e(LomagApplication.APP_TAG, "spinnerLocalization setOnItemClickListener " + ex.toString());
                    }
                }
            });

            itemTargetLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts IME_NULL, NEXT, DONE and the IME_FLAG_NO_EXTRACT_UI value as the
                    // action id. Empty text or a known code moves focus to the quantity. An
                    // unknown code shows the location error and leaves focus in place. These
                    // actions are consumed by returning true.
                    if ((actionId == EditorInfo.IME_NULL)
                            || (actionId == EditorInfo.IME_ACTION_NEXT)
                            || (actionId == EditorInfo.IME_ACTION_DONE)
                            || (actionId == EditorInfo.IME_FLAG_NO_EXTRACT_UI)

                    ) {
                        String code_lok = itemTargetLocation.getText().toString();
                        code_lok.trim();
                        if (!(TextUtils.isEmpty(code_lok) || code_lok.equalsIgnoreCase("null") || code_lok.equalsIgnoreCase("NULL"))) {
                            if (!(targetLocationsByCode == null || targetLocationsByCode.isEmpty())) {
                                Location localizationSelectedItem = targetLocationsByCode.get(itemTargetLocation.getText().toString());
                                if (localizationSelectedItem == null) {
                                    validateTargetLocation();
                                } else {
                                    set_focus_TextCount();
                                }
                            }
                        } else {
                            set_focus_TextCount();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

            });


            ArrayAdapter<Location> adapter = new ArrayAdapter<Location>(getActivity(), R.layout.spinner_dropdown_item, new ArrayList(targetLocationsByCode.values()));
            itemTargetLocation.setAdapter(adapter);
            itemTargetLocation.setThreshold(1);
            // The adapter is given the observer that closes the dropdown on an exact single match.
            // It has to be attached again each time a new adapter is set.
            alwaysCloseDropDownOnLocationMatch(itemTargetLocation);

            scanItemTargetLocation = (ImageView) view.findViewById(R.id.scanItemTargetLocation);
            scanItemTargetLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScanning(SCANLOC);
                }
            });

            addTargetLocation = (ImageView) view.findViewById(R.id.addTargetLocation);
            // Opens the create-location dialog with the typed text, the target warehouse and the
            // current locations. The dialog's result comes back through onAddLocationClicked.
            addTargetLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction();
                    NewLocationDialogFragment
                            .newInstance(AddInterbranchTransferElementFragment.this, itemTargetLocation.getText().toString(),
                                    toWarehouse,
                                    new ArrayList<Location>(targetLocationsByCode.values()))
                            .show(fragmentManager, NewLocationDialogFragment.class.getName());
                }
            });
        } else {
            targetLocationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * When filtering leaves exactly one suggestion and its code equals the field text exactly, the
     * dropdown is dismissed, so a fully typed or scanned code does not leave a list covering the
     * form.
     */
    private void alwaysCloseDropDownOnLocationMatch(final AutoCompleteTextView itemTargetLocation) {
        itemTargetLocation.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (itemTargetLocation.getAdapter().getCount() == 1) {
                    String location = ((Location) itemTargetLocation.getAdapter().getItem(0)).getCode();
                    if (itemTargetLocation.getText().toString().equals(location)) {
                        itemTargetLocation.dismissDropDown();
                    }
                }
            }
        });
    }

//    Sprawdzenie czy wpisana lokalizacja docelowa istnieje
    private boolean validateTargetLocation() {
        // Case-sensitive lookup of the untrimmed text, so "a1 " or "A1" fails when the key is
        // "a1". The result toggles the error view and tells the caller whether to go on.
        Location localizationSelectedItem = targetLocationsByCode.get(itemTargetLocation.getText().toString());
        if (localizationSelectedItem == null) {
            itemTargetLocationError.setVisibility(View.VISIBLE);
            return false;
        } else {
            itemTargetLocationError.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * Compares the parsed quantity with its floor. "2,5" gives 2.5 against 2.0, which shows the
     * error and returns true; "3" and an empty field (read as 0) return false.
     */
    private boolean isQuantityFraction() {
        if (parseDouble( itemQuantityEditText.getText().toString())
                == Math.floor(parseDouble( itemQuantityEditText.getText().toString()))) {
            quantityIsFractionError.setVisibility(View.GONE);
            return false;
        } else {
            quantityIsFractionError.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * An empty barcode counts as valid and hides the error. Otherwise the raw, untrimmed and
     * case-sensitive text must be a key. On failure it focuses the field, beeps and shows the
     * error.
     */
    private boolean isBarcodeValid() {
        if (TextUtils.isEmpty(itemBarcodeEditText.getText().toString())) {
            textViewBarcodeError.setVisibility(View.GONE);
            return true;
        } else if (itemsFromBarcodes.containsKey(itemBarcodeEditText.getText().toString())) {
            textViewBarcodeError.setVisibility(View.GONE);
            return true;
        } else {
            itemBarcodeEditText.requestFocus();
            beepManager.playBeepSoundAndVibrate();
            textViewBarcodeError.setVisibility(View.VISIBLE);
            Log.i(LomagApplication.APP_TAG, "AddItemFragment - areFieldsValid - wrong barcode");
        }
        return false;
    }

    /**
     * Only RESULT_OK results are handled. A cancelled scan changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SCAN) {
                itemNameError.setVisibility(View.GONE);
                quantityIsFractionError.setVisibility(View.GONE);
                final String barcode = data.getStringExtra("barcode");
                if (!TextUtils.isEmpty(barcode)) {
                    // Writing the scan runs the barcode watcher, which does its own GS1-aware
                    // lookup. The code below then does a plain trimmed and lower-cased lookup
                    // without GS1 parsing, and on a miss beeps, clears the selection and reports
                    // the code to the host.
                    itemBarcodeEditText.setText(barcode);
                    if (itemsFromBarcodes.containsKey(barcode.trim().toLowerCase())) {

                        textViewBarcodeError.setVisibility(View.GONE);
                        selectedItem = itemsFromBarcodes.get(barcode.trim().toLowerCase());
                        itemNameAfterTextChangedDisabled = true;
                        itemNameTextView.setText(selectedItem.getName());
                        itemNameAfterTextChangedDisabled = false;

                        startGetItemDeliveryProcedure(selectedItem, null, false);
                    } else {
                        beepManager.playBeepSoundAndVibrate();
                        selectedItem = null;
                        itemNameAfterTextChangedDisabled = true;
                        itemNameTextView.setText("");
                        itemNameAfterTextChangedDisabled = false;
                        deliveriesContainer.removeAllViews();
                        barcode_isexist = true;
                        mListener.onNoItemWithBarcode(barcode, null);
                    }
                } else {
                    isBarcodeValid();
                }
            } else if (requestCode == SCANLOC) {
                // The flag is set before the text so the location watcher moves focus once the
                // scanned code matches. Focus to the quantity is also scheduled directly.
                scan_location = true;
                final String barcode = data.getStringExtra("barcode");
                itemTargetLocation.setText(barcode);
                set_focus_TextCount();
            }
        }
    }

    /**
     * Without the camera permission, it saves the requested scan code in SelectedWarehouseData and
     * asks for the permission with request code 4, and no scan starts on this call. With the
     * permission, ScanningActivity opens with the configured formats, and its result comes back to
     * onActivityResult with this code.
     */
    private void startScanning(int code) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            SelectedWarehouseData.getInstance().setCode(code);
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 4);
        } else {
            Intent intent = new Intent(getActivity(), ScanningActivity.class);
            intent.putExtra("SCAN_FORMATS", CodeFormatsGenerator.generateScanFormats(getActivity()));
            startActivityForResult(intent, code);
        }
    }

    /**
     * Hides the buttons and shows progress, then fetches the item's deliveries on the thread pool,
     * using the current document's date, the GS1 data and the flag for initial quantity. Hidden
     * buttons also turn off the key shortcuts until onGetItemDeliveryProcedureExecuted shows them
     * again.
     */
    private void startGetItemDeliveryProcedure(StockItem stockItem, ElementStrings.ParseResult gtinToAdd, boolean useInitialQuantity) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        GetItemDeliveryProcedure getItemDeliveryProcedure = new GetItemDeliveryProcedure(stockItem, gtinToAdd, useInitialQuantity, SelectedWarehouseData.getInstance().getCurrentDocument().getDate(), getActivity());
        new ProcedureExecutionAsyncTask(getItemDeliveryProcedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Looks up the item in the destination warehouse that matches the selected one. A null result
     * leads to the copy prompt, and a found item leads to the save.
     */
    private void startGetItemWithSameNameBarcodeUnit(StockItem stockItem, Warehouse warehouse) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        GetItemWithSameNameBarcodeUnit getItemWithSameNameBarcodeUnit = new GetItemWithSameNameBarcodeUnit(stockItem, warehouse, null);
        new ProcedureExecutionAsyncTask(getItemWithSameNameBarcodeUnit, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Single entry point for every background result, chosen by the procedure's type. The save
     * chain runs as: serials (optional), then target item lookup, then an optional copy followed
     * by a repeated lookup, then SaveArticleShiftElement.
     */
    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {
        if (procedure instanceof GetItemDeliveryProcedure) {
            onGetItemDeliveryProcedureExecuted((GetItemDeliveryProcedure) procedure);
        } else if (procedure instanceof GetItemWithSameNameBarcodeUnit) {
            GetItemWithSameNameBarcodeUnit getItemWithSameNameBarcodeUnit = (GetItemWithSameNameBarcodeUnit) procedure;
            StockItem foundItem = getItemWithSameNameBarcodeUnit.getFoundItem();
            onGetItemWithSameNameBarcodeAndUnitExecuted(foundItem);
        } else if (procedure instanceof CopyItemToWarehouse) {
            // After a copy the lookup runs again, so it now finds the copied item and goes on to
            // the save. The copy's own result is not examined here.
            startGetItemWithSameNameBarcodeUnit(selectedItem, toWarehouse);
        } else if (procedure instanceof GetSerialsForDeliverysProcedure) {
            List<SerialNumber> serialNumbers = (List<SerialNumber>) result;
            onGetSerialsForDeliverysProcedureExecuted(serialNumbers);
        } else if (procedure instanceof AddLocationProcedure) {
            Location location = (Location) result;
            onAddLocationProcedureExecuted(location);
        } else if (procedure instanceof GetLocationsProcedure) {
            List<Location> locations = (List<Location>) result;
            onGetLocationsProcedureExecuted(locations);
        } else if (procedure instanceof SaveArticleShiftElement) {
            // Any save outcome discards the chosen serials and reloads the set of serial-tracked
            // item ids, since the save may have changed it.
            chosenSerialNumbers.clear();
            itemsWithSerialNumbers = SelectedWarehouseData.getInstance().getItemsWithSerialsIds();
            SaveArticleShiftElement saveArticleShiftElement = (SaveArticleShiftElement) procedure;

            // Each failure reloads the deliveries, which also brings the buttons back through the
            // delivery handler, and shows a message. A too-large amount shows its dialog even when
            // the fragment is detached; the serial-related messages need an attached activity.
            if (saveArticleShiftElement.isAmountTooLarge()) {
                showAmountTooLargeDialog();
                startGetItemDeliveryProcedure(selectedItem, null, false);
            }
            else if (saveArticleShiftElement.isSerialNumberMissing())
            {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    startGetItemDeliveryProcedure(selectedItem, null, false);
                    SerialNumber missingSerialNumber = saveArticleShiftElement.getMissingSerialNumber();
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.serials_dont_exist, missingSerialNumber.getSerialNr()))
                            .show();
                }
            }
            else if (saveArticleShiftElement.serialNumberExist()) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    startGetItemDeliveryProcedure(selectedItem, null,false);
                    SerialNumber existingSerialNumber = saveArticleShiftElement.getExistingSerialNumber();
                    new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.serials_changed,
                            existingSerialNumber.getSerialNr())).show();
                }
            } else if (saveArticleShiftElement.serialNumbersMismatchOccurred()) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    startGetItemDeliveryProcedure(selectedItem, null, false);
                    new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.serial_numbers_mismatch)).show();
                }
            } else {
                // Success. With closeWindow the screen is popped. Otherwise the buttons come back
                // and the name is cleared, which runs the name watcher to clear the selection,
                // barcode, lot and delivery rows, while the quantity and remarks are kept. Auto
                // scanning then starts the next item.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (closeWindow) {
                        mainActivity.popBackStack();
                    } else {
                        itemNameTextView.setText("");
                        allButtonsContainer.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        if (!SettingsFragment.isManualScanMode(activity)) {
                            startScanning(SCAN);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the stock-level error with a single OK button. It does nothing when the fragment is
     * detached and does not change the visibility of the buttons or progress bar.
     */
    private void showAmountTooLargeDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(getString(R.string.stock_level_error))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * No matching item in the target warehouse: the user is asked whether to copy it. Yes starts
     * the copy with progress still shown; No or cancelling brings the buttons back. With a found
     * item, it collects the deliveries with positive allocations, checks the fields again and
     * starts the save.
     */
    private void onGetItemWithSameNameBarcodeAndUnitExecuted(StockItem foundItem) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (foundItem == null) {
                new AlertDialog.Builder(activity).setMessage(getString(R.string.copy_item_to_warehouse_question))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startCopyItemToWarehouse(selectedItem, toWarehouse);
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                allButtonsContainer.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                allButtonsContainer.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {

                // A location id of -1 is passed when locations are not supported. Otherwise the id
                // comes from the location text that the button already validated.
                final int locationId;
                if (SelectedWarehouseData.getInstance().isSupportLocation()) {
                    locationId = targetLocationsByCode.get(itemTargetLocation.getText().toString()).getId();
                }
                else {
                    locationId = -1;
                }

                // Only deliveries with a positive allocation are sent. The field check runs again
                // only when deliveries exist, and on failure the buttons come back and the save is
                // skipped.
                List<DocumentElement> documentElements = new ArrayList<DocumentElement>();
                List<DocumentElement> documentElements_store = SelectedWarehouseData.getInstance().getItemDelivery();
                if (documentElements_store != null && documentElements_store.size() > 0) {

                    for (DocumentElement documentElement : documentElements_store) {
                        if (documentElement.getQuantityEdit() > 0) {
                            documentElements.add(documentElement);
                        }
                    }

                    if (!areFieldsValid()) {
                        allButtonsContainer.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                }

                // The selected item's id and the found destination item's id are passed together
                // with the parsed quantity, remarks, location and chosen serials.
                startSaveArticleShiftElement(AndroidUserData.getInstance().getUser(activity), document.getId(),
                        selectedItem.getId(), foundItem.getId(), parseDouble( itemQuantityEditText.getText().toString()),
                        remarks.getText().toString(),locationId, chosenSerialNumbers, documentElements);
            }
        }
    }

    /**
     * Collects the deliveries to offer serials from by walking the stored list from last to first.
     * It takes each delivery with a positive allocation until the collected sum reaches the
     * quantity. For example, quantity 5 with allocations A 4, B 0, C 3 collects C (3), skips B,
     * then A (7) and stops. A shortfall shows the stock dialog instead of fetching serials.
     */
    private void startGetSerialsForDeliverysProcedure() {

        double quantity = parseDouble( itemQuantityEditText.getText().toString());
        List<DocumentElement> deliverys = new ArrayList<DocumentElement>();
        List<DocumentElement> documentElements = SelectedWarehouseData.getInstance().getItemDelivery();
        double RestQuantity = 0;

        // A quantity of 0 ends the loop at once, so serials are requested for an empty delivery
        // list.
        for (int i = documentElements.size() - 1; i > -1; i--) {
            DocumentElement document = documentElements.get(i);
            if (RestQuantity < quantity) {
                if (document.getQuantityEdit() > 0) {
                    deliverys.add(document);
                    RestQuantity += document.getQuantityEdit();
                }
            } else
                break;
        }

        // On a shortfall the buttons stay visible, because they are hidden only in the else branch
        // that starts the fetch.
        if (quantity > RestQuantity)
            showAmountTooLargeDialog();
        else {
            allButtonsContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            SelectedWarehouseData.getInstance().setCurrentItem(selectedItem);
            GetSerialsForDeliverysProcedure getSerialsForDeliverysProcedure = new GetSerialsForDeliverysProcedure(deliverys);
            new ProcedureExecutionAsyncTask(getSerialsForDeliverysProcedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Brings the buttons back and opens the serial picker for the quantity cast to int. The
     * quantity is whole at this point because the save buttons checked it with isQuantityFraction
     * first.
     */
    private void onGetSerialsForDeliverysProcedureExecuted(List<SerialNumber> serialNumbers) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            allButtonsContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            showChooseSerialNumbersFragment(activity, (int) parseDouble( itemQuantityEditText.getText().toString()), serialNumbers);
        }
    }

    /**
     * The picker is added over R.id.container and placed on the back stack, so popBackStack in
     * either callback returns to this screen. Choosing serials stores them and continues to the
     * target item lookup; cancelling only closes the picker.
     */
    private void showChooseSerialNumbersFragment(final AppCompatActivity activity, int quantity, List<SerialNumber> serialNumbers) {
        ChooseSerialNumbersFragment chooseSerialNumbersFragment = ChooseSerialNumbersFragment.newInstance(quantity, serialNumbers, new ChooseSerialNumbersFragment.Listener() {
            @Override
            public void onSerialNumbersChosen(List<SerialNumber> chosenSerialNumbers) {
                mainActivity.popBackStack();
                AddInterbranchTransferElementFragment.this.chosenSerialNumbers = chosenSerialNumbers;
                startGetItemWithSameNameBarcodeUnit(selectedItem, toWarehouse);
            }

            @Override
            public void onSerialNumbersCancel() {
                mainActivity.popBackStack();
                itemAfterTextChangedDisabled = false;
            }
        });
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, chooseSerialNumbersFragment, ChooseSerialNumbersFragment.class.getName());
        fragmentTransaction.addToBackStack(ChooseSerialNumbersFragment.class.getName());
        fragmentTransaction.commit();
    }

    /**
     * Runs the save on the thread pool. It leaves the progress display alone, because the lookup
     * that leads here already hid the buttons.
     */
    private void startSaveArticleShiftElement(int userId, int documentId, int targetItemId,
                                              int withItemId, double quantity, String remarks, int locationId,
                                              List<SerialNumber> chosenSerialNumbers,
                                              List<DocumentElement> documentElements) {
        SaveArticleShiftElement saveArticleShiftElement = new SaveArticleShiftElement(userId, documentId,
                targetItemId, withItemId, quantity, remarks, locationId, chosenSerialNumbers, documentElements);
        new ProcedureExecutionAsyncTask(saveArticleShiftElement, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startCopyItemToWarehouse(StockItem item, Warehouse warehouse) {
        CopyItemToWarehouse copyItemToWarehouse = new CopyItemToWarehouse(item, warehouse);
        new ProcedureExecutionAsyncTask(copyItemToWarehouse, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddLocationClicked(Location location) {
        startAddLocationProcedure(location);
    }

    private void startAddLocationProcedure(Location location) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        AddLocationProcedure addLocationProcedure = new AddLocationProcedure(location);
        new ProcedureExecutionAsyncTask(addLocationProcedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The new code is written before the locations reload, so at this moment the location watcher
     * does not find it in the map yet. The buttons come back only when the reload finishes.
     */
    private void onAddLocationProcedureExecuted(Location location) {
        itemTargetLocation.setText(location.getCode());
        set_focus_TextCount();

        startGetLocationsProcedure();
    }

    private void startGetLocationsProcedure() {
        GetLocationsProcedure getLocationsProcedure = new GetLocationsProcedure(toWarehouse);
        new ProcedureExecutionAsyncTask(getLocationsProcedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Refills targetLocationsByCode in place, with the last location winning when two share a
     * code. It then replaces the suggestion adapter and attaches the dropdown observer again.
     */
    private void onGetLocationsProcedureExecuted(List<Location> locations) {
        targetLocationsByCode.clear();
        for (Location location : locations) {
            targetLocationsByCode.put(location.getCode(), location);
        }

        ArrayAdapter<Location> spinnerAdapterAdapter = new ArrayAdapter<Location>(getActivity(), R.layout.spinner_dropdown_item, new ArrayList(targetLocationsByCode.values()));
        itemTargetLocation.setAdapter(spinnerAdapterAdapter);
        alwaysCloseDropDownOnLocationMatch(itemTargetLocation);
        allButtonsContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Passes the failure to MainActivity together with the procedure and this listener. The
     * buttons stay hidden, and nothing happens when the fragment is detached.
     */
    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener,
                                   Exception e) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.onConnectionFailed(procedure, listener, e);
        }
    }

    //  Key listener
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The shortcut keys configured in settings act only while the buttons are visible, so they
        // cannot start a second save while a procedure is running. A handled key returns true.
        if (allButtonsContainer.getVisibility() == View.VISIBLE && (keyCode == Keyboard.getKeyCode(SettingsFragment.getInsertNextShortcut(getActivity())))) {
            addNextButton.performClick();
            return true;
        } else if (allButtonsContainer.getVisibility() == View.VISIBLE && (keyCode == Keyboard.getKeyCode(SettingsFragment.getSaveAndExitShortcut(getActivity())))) {
            addAndExitButton.performClick();
            return true;
        }
        return false;
    }

    /**
     * Stores the fetched deliveries in SelectedWarehouseData, where the quantity watcher, lot
     * check, serial picking and save all read them. It then rebuilds the rows and sets the
     * starting quantity: first a count read from GS1, then the count setting if it is 0 or more,
     * otherwise the total quantity the procedure reports. Writing the quantity runs the quantity
     * watcher, which shares it out, and clearing the lot runs the lot check.
     */
    private void onGetItemDeliveryProcedureExecuted(GetItemDeliveryProcedure getItemDeliveryProcedure) {
        FragmentActivity activity = getActivity();
        if (activity != null) {

            itemDeliveries = getItemDeliveryProcedure.getDeliveryItems();
            SelectedWarehouseData.getInstance().setItemDelivery(itemDeliveries);

            deliveriesContainer.removeAllViews();

            // pole numeru partii widoczne tylko gdy ktoras dostawa ma numer serii
            WidocznoscNumerSeriiLotNumber(itemDeliveries);

            int documentId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
            listAdapter = new AddInterbranchTransferElementFragment.ReceiptsListInterbranchTransferFragmentAdapter(
                    getActivity(), itemDeliveries, documentId);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View view = new View(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                view.setLayoutParams(layoutParams);
                view.setBackgroundColor(Color.BLACK);
                deliveriesContainer.addView(view);
                deliveriesContainer.addView(listAdapter.getView(i, null, null));
            }

            ElementStrings.ParseResult gtinf = getItemDeliveryProcedure.getGtin();
            getItemDeliveryProcedure.getGetGtin();

            // Without GS1 data in this result, any count saved earlier is dropped, so it cannot
            // apply to an item chosen by name or scan later.
            if (gtinf == null || gtinf.isEmpty()) {
                editTextCountToSet = null;
            }
            String am = "";
            if (gtinf != null) {
                if (!gtinf.isEmpty()) {
                    am = ElementStrings.getNumber(gtinf);
                    if (gtinf != null) {
                        if (!gtinf.isEmpty()) {
                            if (am != null) {
                                if (am.equals(""))
                                    am = "";
                            }
                        }
                    }
                }
            }

            // ustawienie poczatkowej wartosci i partii
            allButtonsContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // Remembered because writing the quantity below runs the quantity watcher, which hides
            // the fraction error. It is shown again at the end.
            boolean centerTopToast = quantityIsFractionError.getVisibility() == View.VISIBLE;

            // The count from GS1 is used once and then cleared.
            if (editTextCountToSet != null && !TextUtils.isEmpty(editTextCountToSet)) {
                itemQuantityEditText.setText(editTextCountToSet);
                editTextCountToSet = null;
            } else {
                if (SettingsFragment.isCountOnRemove1(getActivity()) >= 0) {
                    int get = SettingsFragment.isCountOnRemove1(getActivity());
                    itemQuantityEditText.setText(String.valueOf(get));
                } else {
                    double currentQuantity = getItemDeliveryProcedure.getTotalQuantity();
                    itemQuantityEditText.setText("" + currentQuantity);
                }
            }
            if (itemLotNumber != null) {
                itemLotNumber.setText("");
            }

            set_focus_location();
            if (centerTopToast) {
                quantityIsFractionError.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Acts only when an item name is shown. With location support, focus moves to the location
     * field after 500 ms, otherwise to the quantity. A pending post is removed first, so only the
     * latest request runs.
     */
    private void set_focus_location() {
        if (itemNameTextView != null) {
            String code_name = itemNameTextView.getText().toString();
            code_name.trim();
            if (!(TextUtils.isEmpty(code_name))) {
                if (SelectedWarehouseData.getInstance().isSupportLocation()) {
                    try {
                        handler_location.removeCallbacks(runnable_location);
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment removeCallbacks: " + e.getMessage());
                    }

                    try {
                        handler_location.postDelayed(runnable_location, 500);
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment postDelayed: " + e.getMessage());
                    }
                } else {
                    set_focus_TextCount();
                }
            }
        }
    }


    /**
     * Cancels any pending focus change to the quantity and schedules a new one after 500 ms, so
     * quick repeated calls produce a single focus change.
     */
    private void set_focus_TextCount() {
        try {
            handler_quantity.removeCallbacks(runnable_quantity);
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment removeCallbacks: " + e.getMessage());
        }

        try {
            handler_quantity.postDelayed(runnable_quantity, 500);
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment postDelayed: " + e.getMessage());
        }
    }

    /**
     * Runs from handler_quantity and does nothing once the fragment is detached. It focuses the
     * quantity and puts the caret at the end of the text.
     */
    private Runnable runnable_quantity = new Runnable() {
        @Override
        public void run() {

            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (itemQuantityEditText != null) {
                                itemQuantityEditText.requestFocus();

                                String count_str = itemQuantityEditText.getText().toString();
                                if (!TextUtils.isEmpty(count_str)) {
                                    int pos = count_str.length();
                                    itemQuantityEditText.setSelection(pos);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(LomagApplication.APP_TAG, "runnable_quantity: " + ex.toString());
                        }
                    }
                });
            }

        }
    };

    /**
     * Location counterpart of runnable_quantity: it focuses the target location and puts the caret
     * at the end of the text.
     */
    private Runnable runnable_location = new Runnable() {
        @Override
        public void run() {

            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (itemTargetLocation != null) {
                                itemTargetLocation.requestFocus();

                                String code_lok_str = itemTargetLocation.getText().toString();

                                if (!TextUtils.isEmpty(code_lok_str)) {
                                    int pos = code_lok_str.length();
                                    itemTargetLocation.setSelection(pos);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(LomagApplication.APP_TAG, "runnable_location: " + ex.toString());
                        }
                    }
                });
            }

        }
    };

    /**
     * Builds delivery row views only for the manual LinearLayout rendering, since every caller
     * passes a null convertView. For document type id 9 each row has an editable quantity; its
     * edits update the shared DocumentElement, and the sum is written back to the main quantity
     * through ustawIlosc.
     */
    private class ReceiptsListInterbranchTransferFragmentAdapter extends BaseAdapter {
        private final LinkedList<DocumentElement> receiptsList;
        private final Context mContext;
        private final int documentId;
        /**
         * A single last-committed text shared by all rows. A focus change whose text equals the
         * last one committed on any row is ignored, so typing "2" in one row and then "2" in
         * another skips the second row.
         */
        private String lvPoleLast;

        public ReceiptsListInterbranchTransferFragmentAdapter(Context context,
                                                              List<DocumentElement> receiptsList, int documentId) {
            // The list passed in must be a LinkedList, because any other List implementation fails
            // this cast with a ClassCastException.
            this.receiptsList = (LinkedList<DocumentElement>) receiptsList;
            this.mContext = context;
            this.documentId = documentId;
        }

        @Override
        public int getCount() {
            return receiptsList.size();
        }

        @Override
        public Object getItem(int position) {
            return receiptsList.get(position);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        /**
         * For document type id 9, it returns before filling any text when the main quantity is 0,
         * so such rows stay blank. Otherwise it sets the row's quantity, wires its edit handling
         * and fills the common delivery fields.
         */
        private void setData(ReceiptsListInterbranchTransferFragmentAdapter.RecepitHolder holder, DocumentElement documentElement, int position) {
            if (documentId == 9) {
                final String itemCount = itemQuantityEditText.getText().toString();
                if (itemCount == ""
                        || itemQuantityEditText.getText().toString() == null) {
                    return;
                }
                double quantity = parseDouble( itemQuantityEditText.getText().toString());
                String lotNumberForFilling = "";
                if (itemLotNumber != null) {
                    lotNumberForFilling = itemLotNumber.getText().toString();
                }

                if (quantity == 0) {
                    return;
                }
                // For a main quantity of exactly 1 with no lot, this overrides the watcher's
                // allocation: the first row gets the count setting (1 when the setting is
                // negative) and every other row gets 0. For example, with the setting at -1, the
                // first row shows 1.00 and the rest 0.00.
                if (quantity == 1 && TextUtils.isEmpty(lotNumberForFilling)) {
                    double SetFor0 = 0;
                    if (position == 0) {
                        if (SettingsFragment.isCountOnRemove1(getActivity()) >= 0) {
                            SetFor0 = SettingsFragment.isCountOnRemove1(getActivity());
                        } else {
                            SetFor0 = 1;
                        }
                        holder.editTextItemQuantityEdit.setText(String.format(Locale.US, "%.2f", SetFor0));
                    } else
                        holder.editTextItemQuantityEdit.setText(String.format(Locale.US, "%.2f", SetFor0));
                    documentElement.setQuantityEdit(SetFor0);
                } else
                    // ustawia sie ilosci z metody
                    holder.editTextItemQuantityEdit.setText(String.format(Locale.US, "%.2f", documentElement.getQuantityEdit()));

                // The row's EditText takes the delivery id as its view id, which is how the focus
                // listener finds the matching delivery.
                holder.editTextItemQuantityEdit.setId(documentElement.getId());
                // Runs on every focus gain and loss. Empty or unparsable text counts as 0. A value
                // above the delivery's count, or a fractional value for items that need whole
                // units, sets an error and keeps the old allocation. The sum over all rows is then
                // written to the main quantity field.
                holder.editTextItemQuantityEdit.setOnFocusChangeListener(
                        (v, hasFocus) -> {
                            int idElementDokumentu = v.getId();
                            EditText editText = (EditText) v;
                            String lvPoleInput = editText.getText().toString();

                            if (lvPoleLast == null || !lvPoleLast.equals(lvPoleInput)) {
                                editText.setError(null);
                                double quantity_temp = 0;

                                if ("".equals(lvPoleInput)) {
                                    quantity_temp = 0;
                                } else {
                                    try {
                                        quantity_temp = parseDouble(lvPoleInput);
                                    } catch (Exception ex) {
                                        Log.e(LomagApplication.APP_TAG, "ReceiptsListInterbranchTransferFragmentAdapter " + ex.toString());
                                        quantity_temp = 0;
                                    }
                                }
                                double sum_temp = 0;
                                for (DocumentElement documentElement_temp : receiptsList) {
                                    if (documentElement_temp.getId() == idElementDokumentu) {
                                        // Whole units are required when serials are supported and
                                        // the item is serial-tracked, or when it is not
                                        // serial-tracked but has a whole count and an initial
                                        // state of 0. For example, 1.5 on such an item shows the
                                        // quantity error.
                                        if (documentElement_temp != null
                                                && SelectedWarehouseData.getInstance().isSupportSerials()
                                                && (SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains(documentElement_temp.getItem().getId())
                                                || !SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains(documentElement_temp.getItem().getId()) && documentElement_temp.getCount() == Math.floor(documentElement_temp.getCount()) &&
                                                SelectedWarehouseData.getInstance().getItemsFromIds().get(documentElement_temp.getItem().getId()).getInitialState() == 0)) {
                                            if (quantity_temp % 1 != 0.0){
                                                editText.setError(getResources().getString(R.string.quantity_condition_exceeded));
                                            } else if (documentElement_temp.getCount() >= quantity_temp) {
                                                documentElement_temp.setQuantityEdit(quantity_temp);
                                            } else {
                                                editText.setError(getResources().getString(R.string.maximum_condition_exceeded));
                                            }
                                        } else if (documentElement_temp.getCount() >= quantity_temp) {
                                            documentElement_temp.setQuantityEdit(quantity_temp);
                                        } else {
                                            editText.setError(getResources().getString(R.string.maximum_condition_exceeded));
                                        }
                                    }
                                    // The sum includes every row's current allocation, so rows
                                    // that were not edited still count toward the main quantity.
                                    sum_temp = sum_temp + documentElement_temp.getQuantityEdit();
                                }
                                lvPoleLast = lvPoleInput;

                                ustawIlosc(sum_temp);
                            }
                        });
            }
            // Counts and prices use two decimals in Locale.US, so they always show a dot separator
            // whatever the device locale is.
            holder.textViewQuantity.setText(String.format(Locale.US, "%.2f", documentElement.getCount()));
            holder.textViewPrice.setText(String.format(Locale.US, "%.2f", documentElement.getUnitPrice()));

            if (documentElement.getDocument() != null) {
                try {
                    if (documentElement.getDocument().getDate() == null) {
                        holder.textViewDocDate.setText("");
                    } else {
                        holder.textViewDocDate.setText(Constants_Data.date_Formatter_display_Dot.format(documentElement.getDocument().getDate()));
                    }
                } catch (Exception ex) {
                    Log.e(LomagApplication.APP_TAG, "textViewDocDate " + ex.toString());
                }
                holder.textViewDocCode.setText(documentElement.getDocument().getDocName());
            }

            if (documentElement.getLocation() != null) {
                holder.textViewLocCode.setText(documentElement.getLocation().getCode());
                holder.textViewLocDesc.setText(documentElement.getLocation().getName());
            }

            if (documentElement.getSeriesNr() != null) {
                holder.textViewLotNr.setText(documentElement.getSeriesNr());
            }

            if (documentElement.getValidationDate() != null) {
                holder.textViewExpDate.setText(Constants_Data.date_Formatter_display_Dot.format(documentElement.getValidationDate()));
            }
        }

        private void setViewsVisibility(ReceiptsListInterbranchTransferFragmentAdapter.RecepitHolder holder) {
            if (SelectedWarehouseData.getInstance().isSupportLocation()) {
                holder.relativeLayoutLocationData.setVisibility(View.VISIBLE);
            } else {
                holder.relativeLayoutLocationData.setVisibility(View.GONE);
            }

            if (SelectedWarehouseData.getInstance().isSupportSeries()) {
                holder.linearLayoutLotNrs.setVisibility(View.VISIBLE);
            } else {
                holder.linearLayoutLotNrs.setVisibility(View.GONE);
            }
        }

        /**
         * For document type id 9 it uses the layout with editable quantities and binds those extra
         * views; for other ids editTextItemQuantityEdit stays null, and setData reads it only in
         * the id 9 branch. A recycled convertView reuses the holder stored in its tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DocumentElement documentElement = receiptsList.get(position);
            ReceiptsListInterbranchTransferFragmentAdapter.RecepitHolder holder = new ReceiptsListInterbranchTransferFragmentAdapter.RecepitHolder();
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                if (documentId == 9) {
                    convertView = inflater.inflate(R.layout.list_item_select_supplies, null);
                } else {
                    convertView = inflater.inflate(R.layout.list_item_receipt_preview_item, null);
                }
                holder.linearLayoutDocumentData = (LinearLayout) convertView.findViewById(R.id.linearLayoutDocumentData);
                holder.linearLayoutLotNrs = (LinearLayout) convertView.findViewById(R.id.linearLayoutLotNrs);
                holder.relativeLayoutLocationData = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutLocation);
                holder.linearLayoutQuantityAndPrice = (LinearLayout) convertView.findViewById(R.id.linearLayoutQuantityAndPrice);
                if (documentId == 9) {
                    holder.linearLayoutSelectSupplies = (LinearLayout) convertView.findViewById(R.id.linearLayoutSelectSupplies);
                    holder.editTextItemQuantityEdit = (EditText) convertView.findViewById(R.id.editTextItemQuantityEdit);
                }
                holder.textViewDocCode = (TextView) convertView.findViewById(R.id.textViewDocName);
                holder.textViewDocDate = (TextView) convertView.findViewById(R.id.textViewDocDate);
                holder.textViewExpDate = (TextView) convertView.findViewById(R.id.textViewExpDate);
                holder.textViewLocCode = (TextView) convertView.findViewById(R.id.textViewItemLocalizationCode);
                holder.textViewLocDesc = (TextView) convertView.findViewById(R.id.textViewItemLocalizationDesc);
                holder.textViewLotNr = (TextView) convertView.findViewById(R.id.textViewLotNumber);
                holder.textViewQuantity = (TextView) convertView.findViewById(R.id.textViewItemQuantity);
                holder.textViewPrice = (TextView) convertView.findViewById(R.id.textViewItemPrice);
                setViewsVisibility(holder);
            } else {
                holder = (ReceiptsListInterbranchTransferFragmentAdapter.RecepitHolder) convertView.getTag();
            }
            setData(holder, documentElement, position);
            convertView.setTag(holder);
            return convertView;
        }

        private class RecepitHolder {
            protected LinearLayout linearLayoutDocumentData;
            protected LinearLayout linearLayoutLotNrs;
            protected LinearLayout linearLayoutSelectSupplies;
            protected RelativeLayout relativeLayoutLocationData;
            protected LinearLayout linearLayoutQuantityAndPrice;
            protected EditText editTextItemQuantityEdit;
            protected TextView textViewDocCode;
            protected TextView textViewDocDate;
            protected TextView textViewExpDate;
            protected TextView textViewLocCode;
            protected TextView textViewLocDesc;
            protected TextView textViewLotNr;
            protected TextView textViewQuantity;
            protected TextView textViewPrice;
        }
    }

    /**
     * Reads a quantity with either separator: "" becomes 0, "2,5" becomes 2.5, and "3," becomes
     * "3." and then "3.0". Any other non-numeric text, such as "1,000.5" (which becomes
     * "1.000.5"), throws NumberFormatException to the caller.
     */
    private double parseDouble(String stringToConvert) {
        stringToConvert = stringToConvert.isEmpty() ? "0" : stringToConvert.replace(',', '.');
        if(stringToConvert.charAt(stringToConvert.length() -1) == '.')
            stringToConvert += "0";
        if(stringToConvert.charAt(stringToConvert.length() -1) == ',')
            stringToConvert += "0";
        return Double.parseDouble(stringToConvert);
    }

    /**
     * Raises the one-shot flag first, so writing the rows' total does not make the quantity
     * watcher share it out again.
     */
    private void ustawIlosc(double zmienIlosc) {
        itemAfterTextChangedDisabled = true;
        itemQuantityEditText.setText(Constants_Data.decimalFormat.format(zmienIlosc));
    }

    /**
     * Interface implemented by parent activity
     */
    public interface AddInterbranchTransferElementFragmentListener {
        /**
         * Called at the end of onCreateView with this fragment, once all listeners are attached.
         */
        void onAddInterbranchTransferElementFragmentCreated(AddInterbranchTransferElementFragment addDocumentElementFragment);
        /**
         * Called with the resolved barcode when no item matches it. Both callers pass null as the
         * second argument.
         */
        void onNoItemWithBarcode(String barcode, String getGtin);
        /**
         * Called by the lot scan button; the scan itself is left to the host activity.
         */
        void onScanLotNrMMClickedOnAddDocumentFragment();
    }

}
