/*
 * Drives a form that adds one article line to a rental document: the user picks a stock item by
 * name, typed barcode or scan, then sets quantity, rental unit, VAT rate, prices and deposits, and
 * the line is saved through database procedures. Each query runs as a ProcedureExecutionAsyncTask,
 * and its result returns to onProcedureExecuted, which branches on the procedure's class. Item
 * lookup tables, the current item, the current document and the doc type are shared through the
 * SelectedWarehouseData singleton. A save runs in this order: Add_item, then checkForSerials
 * (optionally through MainActivity.showAddSerialNrFragment, with set_Serial_Numbers continuing),
 * then AddCreateDocumentProcedure while the document has no id, then
 * AddSaveRentalDocumentElementProcedure.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.telbenor.lomag.lomagweb.db.procedures.add.AddCreateDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddSaveRentalDocumentElementProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemIssueInfo;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsNamesAndCodes;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsTotalCount;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSerialNrSupport;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetRentalPriceDefaultProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetRentalUnitsDefaultProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetRentalUnitsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetVatRatesProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetItemNameAndCodesResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.ItemElement;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalDocumentLines;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalDocuments;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalUnits;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements three callbacks. ProcedureExecutionListener receives procedure results and connection
 * failures, GetResultInterface receives the parsed item names and codes, and OnKeyDownListener
 * receives hardware-key shortcuts. onAttach requires the host to be a MainActivity that also
 * implements NewRentalArticlesFragmentListener.
 */
public class NewRentalArticlesFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, GetResultInterface, OnKeyDownListener {

    private boolean back_full = false;

    /**
     * Becomes true once AddCreateDocumentProcedure has returned a new document id. From then on
     * Add_item no longer builds a Document and saves lines straight to rentalDocument_ID.
     */
    private boolean rental_placed = false;

    /**
     * Set by the pressed button: true for add-and-exit, false for add-next.
     * onAddSaveRentalDocumentElementProcedure reads it to choose between popping back and
     * reopening a fresh form for the same document; resetPrices clears it.
     */
    private boolean isExist = false;

    /**
     * Read only in onProcedureExecuted. While it is false, a finished GetRentalUnitsProcedure
     * chains into GetRentalUnitsDefaultProcedure so that a default unit gets preselected.
     */
    private boolean isRental_Edited = false;

    /**
     * Values for calculation_basedId. Focusing a net price or net deposit field selects the net
     * basis, and focusing a gross price or gross deposit field selects the gross basis. The basis
     * decides which way prices are recomputed when the count is confirmed and when a line is
     * saved.
     */
    private static int BASED_ON_NetPrice = 1;
    private static int BASED_ON_GrossPrice = 2;
    private int calculation_basedId = BASED_ON_NetPrice;

    private RelativeLayout relativeLayoutAddAndExit, relativeLayoutAddNext;
    private ImageView imageViewScanCode;
    private ProgressBar progressBar;
    private TextView textViewNameError, textViewBarcodeError, txt_current_stock;
    private Spinner spinnerItem_settlement_unit;
    /**
     * Static and public, so every instance shares it. display_item_adapter replaces it each time
     * it runs, and the name field's click listener reads the picked item from it by position.
     */
    public static ArrayAdapter<StockItem> stockItemsAdapter;

    /**
     * Set true by set_Serial_Numbers and, at the end of onCreateView, when the document already
     * has an id. While it is true, onCreateView skips all view setup and onResume leaves the
     * views' enabled state alone.
     */
    private boolean isItem_SN = false;

    private boolean barcode_isexist = false;

    private BeepManager beepManager;

    /**
     * The item the line is being built for. A name pick or a known barcode sets it, and
     * resetPrices and set_Serial_Numbers clear it. When it is null, Add_item falls back to looking
     * it up by the typed name.
     */
    private StockItem currentItem;
    private String str_unitPrice = "0";

    /**
     * Both maps are replaced in display_item_adapter by the ones held in SelectedWarehouseData.
     * Code keys are looked up after trim and lowercase, while name keys are compared against the
     * raw field text.
     */
    private HashMap<String, StockItem> itemsFromNames = new HashMap<>();
    private HashMap<String, StockItem> itemsFromCodes = new HashMap<>();

    private AutoCompleteTextView autoCompleteTextViewName;
    private EditText editTextBarcode, editTextDialogItemCount, editTextRemarks, edtNetPrice, edtGrossPrice, edtNet_value, editTextGrossValue, edt_net_deposit, edt_gross_deposit;


    private DocumentElement documentElement;
    private DocumentType docType;
    private String[] rental_unit_name_list;
    /**
     * rentalDocuments is the header passed in as JSON and later updated with the inserted id.
     * rentalDocumentLines is a single line object reused for each save and filled field by field
     * in Add_item.
     */
    private RentalDocuments rentalDocuments = new RentalDocuments();
    private RentalDocumentLines rentalDocumentLines = new RentalDocumentLines();

    /**
     * Units in the same order as spinnerItem_settlement_unit, so a spinner position indexes this
     * list directly; rental_unit_name_list holds the matching names.
     */
    private ArrayList<RentalUnits> rentalUnitsArrayList = new ArrayList<>();
    /**
     * Serial numbers handed to set_Serial_Numbers, sent with the line to
     * AddSaveRentalDocumentElementProcedure. It stays null when none were supplied, and
     * resetPrices sets it back to null.
     */
    private Collection<SerialNumber> serial_numbers = null;

    /**
     * Price from GetItemIssueInfo (unit price plus margin), which display_item_data uses as the
     * net price when the item has no rental net price. itemTotalCount is the stock figure that
     * fillItemCount writes into txt_current_stock.
     */
    private double unitPrice = 0;
    private double itemTotalCount=0;
    /**
     * Spinner position of the rental unit to preselect. Both unit result handlers and
     * display_item_data write it, and each applies it with setSelection.
     */
    private int selected_value_position_unit = 0;

    private Spinner spinnerVatRates;

    /**
     * Null until VAT rates load. Every price calculation checks it and uses a new VatRates
     * instance when it is null or empty.
     */
    private ItemElementAdapter vatRatesAdapter;
    private NewRentalArticlesFragmentListener listener;
    /**
     * Starts with zero price and margin; each GetItemIssueInfo result overwrites both fields.
     */
    private GetItemIssueInfo.Result curItemIssueInfo = new GetItemIssueInfo.Result(0.0, 0.0);

    private Gson gson = new Gson();


    /**
     * Database id of the rental document, taken from the arguments when positive and otherwise
     * from AddCreateDocumentProcedure. A positive value makes saves add lines directly instead of
     * creating the document first.
     */
    private int rentalDocument_ID = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TypeToken gives Gson the target type for fromJson.
        Type typeRentalDoc = new TypeToken<RentalDocuments>() {
        }.getType();

        try {
            Bundle arguments = getArguments();
            if (arguments != null) {

                String rentalDocumnetsJson = arguments.getString("RentalDocuments");
                if (!TextUtils.isEmpty(rentalDocumnetsJson)) {
                    this.rentalDocuments = gson.fromJson(rentalDocumnetsJson, typeRentalDoc);
                    if (rentalDocuments != null) {
                        if (rentalDocuments.get_idDocument() > 0) {
                            back_full = false;
                            this.rentalDocument_ID = rentalDocuments.get_idDocument();
                            rentalDocumentLines.set_id_Document(rentalDocument_ID);
                            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - onCreate rentalDocument_ID " + rentalDocument_ID);

                        } else {
                            back_full = true;
                        }

                    }
                }

            }

        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment getArguments " + e.toString());
        }

    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        if (i == Keyboard.getKeyCode(SettingsFragment.getInsertNextShortcut(getActivity()))) {
            if (relativeLayoutAddNext.isEnabled())
                relativeLayoutAddNext.performClick();
            return true;
        } else if (i == Keyboard.getKeyCode(SettingsFragment.getSaveAndExitShortcut(getActivity()))) {
            if (relativeLayoutAddAndExit.isEnabled())
                relativeLayoutAddAndExit.performClick();
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onProcedureExecuted(Object arg,
                                    Procedure procedure) {
        if (procedure instanceof GetVatRatesProcedure) {
            hideProgressBar();
            onGetVatRatesProcedureExecuted((GetVatRatesProcedure) procedure);
        } else if (procedure instanceof GetRentalUnitsProcedure) {
            onGetRentalUnitsProcedureExecuted((GetRentalUnitsProcedure) procedure);

            // Defaults load only after the full unit list, because
            // onGetRentalUnitsDefaultProcedureExecuted looks up the default ids in
            // rentalUnitsArrayList to find a spinner position.
            if (!isRental_Edited)
                startGetRentalUnitsDefaultProcedure();
        } else if (procedure instanceof GetRentalUnitsDefaultProcedure) {
            onGetRentalUnitsDefaultProcedureExecuted((GetRentalUnitsDefaultProcedure) procedure);
        } else if (procedure instanceof GetItemsNamesAndCodes) {
            onGetItemsNamesAndCodesProcedure((ResultSet) arg);
        } else if (procedure instanceof GetItemsWithSerialNrSupport) {
            // Hides the bar that startGetItemsNamesAndCodesProcedure showed; this is the last step
            // of the names-and-codes chain started in onResume.
            hideProgressBar();
            onGetItemsWithSerialNrSupportProcedure();
        } else if (procedure instanceof GetItemIssueInfo) {
            final GetItemIssueInfo.Result result = (GetItemIssueInfo.Result) arg;
            boolean firstTime = curItemIssueInfo.unitPrice > 0;
            curItemIssueInfo.profitMargin = result.profitMargin;
            curItemIssueInfo.unitPrice = result.unitPrice;

            // Unit price plus margin: unitPrice 10.0 with profitMargin 0.2 gives 10.0 + 10.0 * 0.2
            // = 12.0. The value is kept as text in str_unitPrice and as a double, and stored on
            // the line. display_item_data then redraws the item so the net price field can fall
            // back to it.
            unitPrice = Double.parseDouble(str_unitPrice = String.valueOf(curItemIssueInfo.unitPrice + curItemIssueInfo.unitPrice * curItemIssueInfo.profitMargin));
            rentalDocumentLines.set_unitPrice(unitPrice);
            display_item_data(currentItem);


        } else if (procedure instanceof GetRentalPriceDefaultProcedure) {

            onGetRentalPriceDefaultProcedure((GetRentalPriceDefaultProcedure) procedure);
        } else if (procedure instanceof GetItemsTotalCount) {
            hideProgressBar();
            // The count result is read for whichever item is current when it arrives, keyed by
            // that item's id. With no current item the result is dropped.
            if(currentItem!=null) {
                itemTotalCount = ((GetItemsTotalCount) procedure).getTotalCount(currentItem.getId());
                Log.e(LomagApplication.APP_TAG, "itemId: " + currentItem.getId());
                Log.e(LomagApplication.APP_TAG, "itemTotalCount: " + itemTotalCount);
                fillItemCount();

            }
        } else if (procedure instanceof AddCreateDocumentProcedure) {

            onAddCreateDocumentProcedure((AddCreateDocumentProcedure) procedure);

        } else if (procedure instanceof AddSaveRentalDocumentElementProcedure) {
            onAddSaveRentalDocumentElementProcedure((AddSaveRentalDocumentElementProcedure) procedure);

        }


    }


    /**
     * Writes the stock figure as the double's default string, e.g. 3.0; Add_item later parses this
     * text back for its stock check. Exceptions are ignored.
     */
    private void fillItemCount() {
        try {

            txt_current_stock.setText(itemTotalCount + "");
        } catch (Exception ignored) {
        }
    }


    /**
     * Shows progress bar
     */
    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides progress bar
     */
    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionFailed(Procedure procedure,
                                   ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception e) {
        Log.i(LomagApplication.APP_TAG,
                "NewRentalArticlesFragment - onConnectionFailed - procedure:"
                        + procedure);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((MainActivity) activity).onConnectionFailed(procedure, listener, e);
        }

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            this.mainActivity = (MainActivity) activity;
            this.listener = (NewRentalArticlesFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NewRentalArticlesFragmentListener");
        }
    }

    private MainActivity mainActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mainActivity = (MainActivity) activity;
            this.listener = (NewRentalArticlesFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NewRentalArticlesFragmentListener");
        }
    }


    /**
     * Picks the title from the current document type in SelectedWarehouseData: id 25 gives the
     * rental title, 26 the return-rental title, and any other id keeps the app name. The host must
     * be an AppCompatActivity with a support action bar and also a MainActivity. Menu and refresh
     * actions are hidden before the options menu is rebuilt.
     */
    private void setActionBar() {
        int title = R.string.app_name;
        docType = SelectedWarehouseData.getInstance().getCurrentDocType();
        if (docType.getId() == 25) {
            title = R.string.rental_title;
        } else if (docType.getId() == 26) {
            title = R.string.return_rental_title;
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment onStop ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment onStart ");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment onPause ");
    }

    @Override
    public void onResume() {
        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment onResume ");
        setActionBar();
        startGetItemsNamesAndCodesProcedure(SelectedWarehouseData
                .getInstance().getSelectedWarehouse());
        if (!isItem_SN)
            enableViews(true);

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rental_add_articles, null);
        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment onCreateView ");

        beepManager = new BeepManager(getActivity());
        beepManager.updatePrefs();
        if (!isItem_SN) {
            findViews(view);
            // Input stays disabled until VAT rates arrive, because every price calculation reads
            // the VAT spinner's adapter; onGetVatRatesProcedureExecuted enables it again.
            enableViews(false);
            setData();
            showProgressBar();

            startGetVatRatesProcedure();

            startGetRentalUnitsProcedure();

            setAddItemsListener();

            display_item_adapter();

            SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(
                    false);
            SelectedWarehouseData.getInstance().setItemAddedToInv(null);
            SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);


            autoCompleteTextViewName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.e(LomagApplication.APP_TAG, "position: " + position);
                    Log.e(LomagApplication.APP_TAG, "getCount: " + stockItemsAdapter.getCount());
                    StockItem item = stockItemsAdapter.getItem(position);

                    fromItem = true;
                    currentItem = item;

                    // The watcher is detached while the picked item's barcode is written.
                    // Otherwise afterTextChanged would clear fromItem and run onBarcodeChanged for
                    // the same item a second time.
                    editTextBarcode.removeTextChangedListener(textWatcher);
                    editTextBarcode.setText(item.getBarcode());
                    editTextBarcode.addTextChangedListener(textWatcher);

                    Log.e(LomagApplication.APP_TAG, "get_idDocument: " + rentalDocuments.get_idDocument());
                    Log.e(LomagApplication.APP_TAG, "item_getId: " + item.getId());
                    Log.e(LomagApplication.APP_TAG, "item getName: " + item.getName());
                    Log.e(LomagApplication.APP_TAG, "item getBarcode: " + item.getBarcode());
                    Log.e(LomagApplication.APP_TAG, "item getBuyPrice: " + item.getBuyPrice());
                    Log.e(LomagApplication.APP_TAG, "item getSellPrice: " + item.getSellPrice());
                    Log.e(LomagApplication.APP_TAG, "item get_sugestedPurcahsePrice: " + item.get_sugestedPurcahsePrice());

                    SelectedWarehouseData.getInstance().setCurrentItem(item);
                    display_item_data(item);

                    // Three lookups start in parallel for the picked item: issue price and margin
                    // for the typed quantity, stock on today's date, and the item's default rental
                    // price, unit and deposits. Both the issue-info and rental-price results
                    // redraw the item, so the fields settle on whichever of them arrives last.
                    String quantity = editTextDialogItemCount.getText().toString();
                    GetItemIssueInfo getItemIssueInfo = new GetItemIssueInfo(currentItem.getId(), parseDouble(quantity));
                    new ProcedureExecutionAsyncTask(getItemIssueInfo, NewRentalArticlesFragment.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                    startGetItemsTotalCountProcedure(currentItem, new Date());

                    GetRentalPriceDefaultProcedure getRentalPriceDefaultProcedure = new GetRentalPriceDefaultProcedure(String.valueOf(currentItem.getId()));
                    new ProcedureExecutionAsyncTask(getRentalPriceDefaultProcedure, NewRentalArticlesFragment.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                }
            });


            if (!SettingsFragment.isManualScanMode(getActivity())) {
                fromItem = false;
                listener.onScanClickedOnRentalArticlesFragment();
            }
        }

        // Marks an instance whose document already exists, so that later view creations of this
        // instance skip the setup above.
        if (rentalDocument_ID > 0)
            isItem_SN = true;

        return view;
    }


    /**
     * Toggles every input and both save buttons together. The buttons are disabled while a save
     * runs, which also makes onKeyDown drop its shortcut clicks. The value fields edtNet_value and
     * editTextGrossValue are not part of this toggle.
     */
    private void enableViews(boolean b) {
        spinnerItem_settlement_unit.setEnabled(b);
        spinnerVatRates.setEnabled(b);
        imageViewScanCode.setEnabled(b);
        autoCompleteTextViewName.setEnabled(b);
        editTextBarcode.setEnabled(b);
        editTextDialogItemCount.setEnabled(b);
        editTextRemarks.setEnabled(b);
        edtGrossPrice.setEnabled(b);
        edtNetPrice.setEnabled(b);
        relativeLayoutAddAndExit.setEnabled(b);
        relativeLayoutAddNext.setEnabled(b);

        edt_net_deposit.setEnabled(b);
        edt_gross_deposit.setEnabled(b);

    }

    /**
     * Looks up the form views and attaches the editor and focus listeners. Each IME "done" handler
     * recomputes derived amounts and moves focus along the form: count to net price, net price to
     * gross price, net deposit to gross deposit. Done on the gross deposit or gross price closes
     * the keyboard.
     */
    private void findViews(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        relativeLayoutAddAndExit = view.findViewById(R.id.relativeLayoutAddAndExit);
        relativeLayoutAddNext = view.findViewById(R.id.relativeLayoutAddNext);
        textViewNameError = view.findViewById(R.id.textViewNoNameError);
        textViewBarcodeError = view.findViewById(R.id.textViewNoBarcodeError);
        spinnerItem_settlement_unit = view.findViewById(R.id.spinnerItem_settlement_unit);
        spinnerVatRates = view.findViewById(R.id.spinnerItemVatRate);
        imageViewScanCode = view.findViewById(R.id.imageViewScanCode);
        txt_current_stock = view.findViewById(R.id.txt_current_stock);
        autoCompleteTextViewName = view.findViewById(R.id.autoCompleteTextViewName);
        editTextBarcode = view.findViewById(R.id.editTextDialogBarcode);
        editTextDialogItemCount = view.findViewById(R.id.editTextCount);
        editTextRemarks = view.findViewById(R.id.editTextRemarks);
        edtNetPrice = view.findViewById(R.id.edtNetPrice);
        edtGrossPrice = view.findViewById(R.id.edtGrossPrice);
        edtNet_value = view.findViewById(R.id.edtNet_value);
        editTextGrossValue = view.findViewById(R.id.editTextGrossValue);

        edt_net_deposit = view.findViewById(R.id.edt_net_deposit);
        edt_gross_deposit = view.findViewById(R.id.edt_gross_deposit);

        // Fires on every change of the barcode text, including programmatic setText calls.
        editTextBarcode.addTextChangedListener(textWatcher);
        editTextBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String text = editTextBarcode.getText().toString().trim().toLowerCase();
                    if (TextUtils.isEmpty(text) || text.equalsIgnoreCase("null") || text.equalsIgnoreCase("NULL")) {
                        isBarcodeValid();
                    } else {
                        editTextBarcode.setSelection(text.length());
                        if (itemsFromCodes.containsKey(text)) {
                            fromItem = false;
                            onBarcodeChanged(text);
                        } else {
                            barcode_isexist = true;
                            listener.onNoItemWithBarcode(editTextBarcode.getText().toString(), null);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        editTextDialogItemCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String text = editTextDialogItemCount.getText().toString().trim();
                    // Only a positive count triggers recalculation. On the net basis the net
                    // value, and then the gross figures, follow from the net price; on the gross
                    // basis the net price is derived back from the gross price.
                    if (!TextUtils.isEmpty(text) && !(Double.parseDouble(text) <= 0)) {

                        if (calculation_basedId == BASED_ON_NetPrice)
                            get_net_value(true);
                        else if (calculation_basedId == BASED_ON_GrossPrice)
                            get_net_price(true);

                        String net = edtNetPrice.getText().toString();
                        int flag = net.length();
                        // Focus moves on to the net price only when it already holds a positive
                        // amount.
                        if (!TextUtils.isEmpty(net) && !(Double.parseDouble(net) <= 0)) {
                            edtNetPrice.requestFocus();
                            edtNetPrice.setSelection(flag);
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


                    String net = edtNetPrice.getText().toString();

                    // A positive net price updates, in turn, the net value, the gross price and
                    // the gross value through get_net_value(true).
                    if (!TextUtils.isEmpty(net) && !(Double.parseDouble(net) <= 0)) {

                        get_net_value(true);


                        String gross = edtGrossPrice.getText().toString();
                        int flag = gross.length();
                        if (!TextUtils.isEmpty(gross) && !(Double.parseDouble(gross) <= 0)) {
                            edtGrossPrice.requestFocus();
                            edtGrossPrice.setSelection(flag);
                        }
                    }


                    return true;
                }
                return false;
            }
        });
        // Entering the net price switches to the net basis, so the next count confirmation or save
        // derives gross figures from net ones.
        edtNetPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e(LomagApplication.APP_TAG, "setOnFocusChangeListener edtNetPrice " + hasFocus);
                if (hasFocus) {
                    calculation_basedId = BASED_ON_NetPrice;
                }
            }
        });


        edt_net_deposit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String net = edt_net_deposit.getText().toString();

                    // Derives the gross deposit from a positive net deposit. get_gross_Deposite
                    // already moves focus to the gross field when its result is positive, and the
                    // check below repeats that.
                    if (!TextUtils.isEmpty(net) && !(Double.parseDouble(net) <= 0)) {

                        get_gross_Deposite();


                        String gross = edt_gross_deposit.getText().toString();
                        int flag = gross.length();
                        if (!TextUtils.isEmpty(gross) && !(Double.parseDouble(gross) <= 0)) {
                            edt_gross_deposit.requestFocus();
                            edt_gross_deposit.setSelection(flag);
                        }
                    }


                    return true;
                }
                return false;
            }
        });
        // The deposit fields share the price basis: focusing either net field selects the net
        // basis, and focusing either gross field selects the gross basis.
        edt_net_deposit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e(LomagApplication.APP_TAG, "setOnFocusChangeListener edtNetPrice " + hasFocus);
                if (hasFocus) {
                    calculation_basedId = BASED_ON_NetPrice;
                }
            }
        });

        edt_gross_deposit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e(LomagApplication.APP_TAG, "setOnFocusChangeListener edtGrossPrice " + hasFocus);
                if (hasFocus) {
                    calculation_basedId = BASED_ON_GrossPrice;
                }
            }
        });

        edt_gross_deposit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String net = edt_gross_deposit.getText().toString();

                    // A positive gross deposit is converted back to net with the currently
                    // selected VAT rate.
                    if (!TextUtils.isEmpty(net) && !(Double.parseDouble(net) <= 0)) {

                        get_net_Deposite(false);
                        Constants_Data.hideSoftKeyboard(getActivity());


                    }
                    return true;
                }
                return false;
            }
        });

        edtGrossPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e(LomagApplication.APP_TAG, "setOnFocusChangeListener edtGrossPrice " + hasFocus);
                if (hasFocus) {
                    calculation_basedId = BASED_ON_GrossPrice;
                }
            }
        });

        edtGrossPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String net = edtGrossPrice.getText().toString();

                    // A positive gross price runs the reverse calculation. get_net_price(false)
                    // derives the net price and then the net value without rewriting the gross
                    // price, and get_gross_value then multiplies the gross price by the quantity.
                    if (!TextUtils.isEmpty(net) && !(Double.parseDouble(net) <= 0)) {

                        get_net_price(false);
                        get_gross_value();
                        Constants_Data.hideSoftKeyboard(getActivity());
                    }

                    return true;
                }
                return false;
            }
        });
        // Clearing fromItem lets a barcode that arrives later through setBarcode load its item.
        imageViewScanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromItem = false;
                listener.onScanClickedOnRentalArticlesFragment();
            }
        });


    }

    /**
     * Both buttons disable the form before saving, so a second tap cannot start another save. They
     * differ only in isExist, which decides what happens after the line is stored. The validation
     * and error paths in Add_item re-enable the form.
     */
    private void setAddItemsListener() {
        relativeLayoutAddAndExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                isExist = true;
                enableViews(false);
                Add_item();

            }
        });
        relativeLayoutAddNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                isExist = false;
                enableViews(false);
                Add_item();
            }
        });
    }

    /**
     * Starts procedure to get default rental units
     */
    private void startGetRentalUnitsDefaultProcedure() {

        GetRentalUnitsDefaultProcedure getRentalUnitsDefaultProcedure = new GetRentalUnitsDefaultProcedure();
        new ProcedureExecutionAsyncTask(getRentalUnitsDefaultProcedure, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Loads all rental units. The result fills the unit spinner and, while isRental_Edited is
     * false, starts the default-unit load.
     */
    private void startGetRentalUnitsProcedure() {

        GetRentalUnitsProcedure getRentalUnitsProcedure = new GetRentalUnitsProcedure();
        new ProcedureExecutionAsyncTask(getRentalUnitsProcedure, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Starts procedure to get VAT rates
     */
    private void startGetVatRatesProcedure() {
        GetVatRatesProcedure procedure = new GetVatRatesProcedure();
        new ProcedureExecutionAsyncTask(procedure, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Default units from the last default-unit load; only their ids are used, to find spinner
     * positions.
     */
    private ArrayList<RentalUnits> rentalUnits_DefultsArrayList = new ArrayList<>();

    /**
     * Matches each default unit id against the loaded units and records the spinner position and
     * id on the line. The inner loop stops at the first match but the outer loop continues, so
     * with several defaults the last one that matches wins. The spinner adapter is then rebuilt
     * from the existing name list; failures are only logged.
     */
    private void onGetRentalUnitsDefaultProcedureExecuted(
            GetRentalUnitsDefaultProcedure procedure) {

        try {
            rentalUnits_DefultsArrayList = procedure.getGetRentalUnitsList();
            Log.e(LomagApplication.APP_TAG, "rentalUnits_DefultsArrayList: " + rentalUnits_DefultsArrayList.size());
            for (int i = 0; i < rentalUnits_DefultsArrayList.size(); i++) {
                RentalUnits rentalUnits_Default = rentalUnits_DefultsArrayList
                        .get(i);
                for (int t = 0; t < rentalUnitsArrayList
                        .size(); t++) {
                    RentalUnits rentalUnits = rentalUnitsArrayList.get(t);
                    if (rentalUnits_Default.get_idRentalUnit() == rentalUnits.get_idRentalUnit()) {
                        rentalDocumentLines.set_idRentalUnit(rentalUnits.get_idRentalUnit());
                        selected_value_position_unit = t;
                        break;
                    }
                }
            }

            if (rental_unit_name_list != null) {
                try {

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                            getActivity(), R.layout.spinner_item, rental_unit_name_list);

                    dataAdapter
                            .setDropDownViewResource(R.layout.spinner_dropdown_item);

                    spinnerItem_settlement_unit.setAdapter(dataAdapter);
                    spinnerItem_settlement_unit.setSelection(selected_value_position_unit);

                } catch (Exception e) {
                    Log.e("onGetInvoiceStatusDefaultProcedure invoiceStatus_name_list  ", e.toString());
                }
            }

        } catch (Exception e) {
            Log.e("onGetInvoiceStatusDefaultProcedure onGetOrderStatusProcedure  ", e.toString());
        }
    }

    /**
     * Replaces the unit list, rebuilds the name array in the same order, and preselects the unit
     * whose id equals the line's current unit id, compared as strings. With no match, the previous
     * position stays. If building the list fails, the method returns before touching the spinner.
     */
    private void onGetRentalUnitsProcedureExecuted(
            GetRentalUnitsProcedure resultProcedure) {

        try {

            rentalUnitsArrayList = resultProcedure.getGetRentalUnitsList();

            Log.e(LomagApplication.APP_TAG, "rentalUnitsArrayList: " + rentalUnitsArrayList.size());

            rental_unit_name_list = new String[rentalUnitsArrayList
                    .size()];
            for (int i = 0; i < rentalUnitsArrayList.size(); i++) {
                RentalUnits rentalUnit = rentalUnitsArrayList.get(i);
                rental_unit_name_list[i] = rentalUnit.get_name();

                if (String.valueOf(rentalDocumentLines.get_idRentalUnit()).equalsIgnoreCase(String.valueOf(rentalUnit.get_idRentalUnit()))) {
                    rentalDocumentLines.set_idRentalUnit(rentalUnit.get_idRentalUnit());
                    selected_value_position_unit = i;
                }

            }

            if (rental_unit_name_list == null)
                return;
        } catch (Exception e) {
            Log.e("onGetOrderStatusProcedure  ", e.toString());
            return;
        }

        try {

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                    getActivity(), R.layout.spinner_item, rental_unit_name_list);
            dataAdapter
                    .setDropDownViewResource(R.layout.spinner_dropdown_item);

            spinnerItem_settlement_unit.setAdapter(dataAdapter);
            spinnerItem_settlement_unit.setSelection(selected_value_position_unit);

        } catch (Exception ignored) {
        }

    }

    /**
     * Enables the form first, even when the fragment is already detached, then fills the VAT
     * spinner. Selecting a rate recomputes net value, gross price and gross value from the net
     * price, and the gross deposit from the net deposit, so changing the VAT rate keeps net
     * amounts and moves gross ones.
     */
    private void onGetVatRatesProcedureExecuted(
            GetVatRatesProcedure procedure) {
        enableViews(true);
        if (getActivity() == null)
            return;
        ArrayList<ItemElement> vatRates = procedure.getVatRates();
        if (vatRates != null) {

            vatRatesAdapter = new ItemElementAdapter(
                    getActivity(), R.layout.spinner_item, vatRates);
            spinnerVatRates.setAdapter(vatRatesAdapter);
            spinnerVatRates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - spinnerVatRates setOnItemSelectedListener " + position);

                    get_net_value(true);
                    get_gross_price();
                    get_gross_Deposite();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - spinnerVatRates onNothingSelected ");

                }
            });
        }
    }

    /**
     * Checks if barcode is valid
     *
     * @return true if barcode is valid false otherwise
     */
    private boolean isBarcodeValid() {
        // An empty barcode counts as valid, because an item may be chosen by name alone; the final
        // return covers that case. A non-empty code is valid only when its trimmed, lowercased
        // form is a key of itemsFromCodes. Otherwise the method beeps, vibrates, focuses the field
        // and shows the error.
        if (TextUtils.isEmpty(editTextBarcode.getText().toString()))
            textViewBarcodeError.setVisibility(View.GONE);
        else if (!itemsFromCodes.containsKey(editTextBarcode.getText().toString().trim().toLowerCase())) {
            beepManager.playBeepSoundAndVibrate();
            editTextBarcode.requestFocus();
            textViewBarcodeError.setVisibility(View.VISIBLE);
            Log.i(LomagApplication.APP_TAG, "NewRentalArticlesFragment - areFieldsValid - wrong barcode");
            return false;
        } else {
            textViewBarcodeError.setVisibility(View.GONE);
            return true;
        }
        return true;
    }

    private boolean areFieldsValid() {
        Log.i(LomagApplication.APP_TAG,
                "NewRentalArticlesFragment - areFieldsValid");
        // The && short-circuits: when the barcode check fails, the name check and its error label
        // are skipped.
        return isBarcodeValid() && isItemNameValid();
    }

    private boolean isItemNameValid() {
        // The name must equal a key of itemsFromNames exactly, with case and spaces as typed.
        // Picking a suggestion writes the item's own name, which passes this check.
        if (autoCompleteTextViewName.getText().toString().equals("")
                || !itemsFromNames.containsKey(autoCompleteTextViewName.getText().toString())) {
            autoCompleteTextViewName.requestFocus();
            textViewNameError.setVisibility(View.VISIBLE);
            return false;
        } else {
            textViewNameError.setVisibility(View.GONE);
            return true;
        }
    }


    /**
     * Returns the form to its starting state. It clears the item, serials and texts, sets amounts
     * to 0.00 and quantity to 1, and puts the cursor in the barcode field. Clearing the barcode
     * fires textWatcher, which ignores empty text. In automatic scan mode the host is asked to
     * scan the next item at once.
     */
    private void resetPrices() {
        enableViews(true);
        SelectedWarehouseData.getInstance().setCurrentItem(null);
        currentItem = null;
        serial_numbers = null;
        autoCompleteTextViewName.setText("");
        editTextBarcode.setText("");
        editTextRemarks.setText("");
        edtNetPrice.setText("0.00");
        edtGrossPrice.setText("0.00");
        edtNet_value.setText("0.00");
        editTextGrossValue.setText("0.00");
        txt_current_stock.setText("0.00");
        edt_net_deposit.setText("0.00");
        edt_gross_deposit.setText("0.00");

        editTextDialogItemCount.setText("1");
        isExist = false;
        int flag = editTextBarcode.getText().toString().length();
        editTextBarcode.requestFocus();
        editTextBarcode.setSelection(flag);
        textViewNameError.setVisibility(View.GONE);
        textViewBarcodeError.setVisibility(View.GONE);

        if (!SettingsFragment.isManualScanMode(getActivity())) {
            fromItem = false;
            listener.onScanClickedOnRentalArticlesFragment();
        }
    }

    private void display_item_data(StockItem item) {
        // Fills the form from an item's rental defaults. Deposits start at 0 and take the item's
        // amounts when non-zero. The net price takes the item's rental net price or, when that is
        // 0, unitPrice. The gross field is left as it was when the item has no gross rental price.
        try {

            autoCompleteTextViewName
                    .setText(item.getName());


            edt_net_deposit.setText(String.valueOf(0));
            edt_gross_deposit.setText(String.valueOf(0));
            if (item.getRent_Deposit_net() != 0)
                edt_net_deposit.setText(String
                        .valueOf(Constants_Data.decimalFormat.format(item.getRent_Deposit_net())));
            if (item.getRent_Deposit_gross() != 0)
                edt_gross_deposit.setText(String
                        .valueOf(Constants_Data.decimalFormat.format(item.getRent_Deposit_gross())));

            if (item.getRent_Price_net() != 0)
                edtNetPrice.setText(String
                        .valueOf(Constants_Data.decimalFormat.format(item.getRent_Price_net())));
            else
                edtNetPrice.setText(String
                        .valueOf(Constants_Data.decimalFormat.format(unitPrice)));

            if (item.getRent_Price_gross() != 0)
                edtGrossPrice.setText(String
                        .valueOf(Constants_Data.decimalFormat.format(item.getRent_Price_gross())));

            // Recomputing with true rewrites the gross price from the net price and VAT, so an
            // item's own gross price is replaced: net 100 at a 23 percent rate always shows 123,
            // whatever gross the item carries.
            get_net_value(true);

            // An item without its own rental unit (id 0) takes the first loaded unit. Otherwise
            // the spinner position of the item's unit is looked up; an id not in the list stays on
            // the line but leaves the previous spinner position.
            if (item.getRent_Unit_id() == 0) {
                if (rentalUnitsArrayList.size() > 0) {
                    RentalUnits rentalUnits = rentalUnitsArrayList.get(0);
                    rentalDocumentLines.set_idRentalUnit(rentalUnits.get_idRentalUnit());
                    selected_value_position_unit = 0;

                }
            } else {
                if (item.getRent_Unit_id() != 0)
                    rentalDocumentLines.set_idRentalUnit(item.getRent_Unit_id());
                for (int i = 0; i < rentalUnitsArrayList.size(); i++) {
                    RentalUnits rentalUnits = rentalUnitsArrayList.get(i);
                    rental_unit_name_list[i] = rentalUnits.get_name();
                    if (rentalDocumentLines.get_idRentalUnit() == rentalUnits.get_idRentalUnit()) {
                        rentalDocumentLines.set_idRentalUnit(rentalUnits.get_idRentalUnit());
                        selected_value_position_unit = i;
                    }
                }
            }
            spinnerItem_settlement_unit.setSelection(selected_value_position_unit);
        } catch (Exception e) {
            Log.e("display_item_data  ", e.toString());
        }

        // Moves focus to the quantity, so the next entry after choosing an item is the count.
        editTextCountsetFocus();

        textViewNameError.setVisibility(View.GONE);
        textViewBarcodeError.setVisibility(View.GONE);
    }

    /**
     * Focus goes to the remarks field and then back to the quantity, so the quantity gains focus
     * again even if it already had it. setSelection(length, 0) selects the whole quantity text so
     * typing replaces it, and the soft keyboard is forced open.
     */
    private void editTextCountsetFocus() {
        if (editTextRemarks != null) {
            editTextRemarks.requestFocus();
        }
        if (editTextDialogItemCount != null) {
            editTextDialogItemCount.clearFocus();
            editTextDialogItemCount.requestFocus();
            editTextDialogItemCount.setSelection(editTextDialogItemCount
                    .getText().length(), 0);
        }
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Object systemService = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (systemService != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) systemService;
                    if (inputMethodManager != null)
                        inputMethodManager.showSoftInput(editTextDialogItemCount,
                                InputMethodManager.SHOW_FORCED);
                }
            }
        } catch (Exception e) {
            Log.e("showSoftKeyboard Exception", e.toString());
        }

    }

    /**
     * Display AutoSuggestAdapter
     */
    private void display_item_adapter() {
        // Takes the lookup tables from SelectedWarehouseData and replaces the static
        // stockItemsAdapter. A threshold of 1 shows suggestions after the first typed character. A
        // barcode already in the field goes through setBarcode again so it is checked against the
        // new tables.
        itemsFromCodes = SelectedWarehouseData.getInstance().getItemsFromCodes();
        itemsFromNames = SelectedWarehouseData.getInstance().getItemsFromNames();
        if (itemsFromNames != null) {
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - itemsFromNames " + itemsFromNames.size());
            // Suggestions are built from the values of getItemsFromIds; the loop below only logs
            // each name.
            ArrayList<StockItem> stockItemsList = new ArrayList<>(SelectedWarehouseData.getInstance().getItemsFromIds().values());

            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - stockItemsList " + stockItemsList.size());

            for (int i = 0; i < stockItemsList.size(); i++) {
                StockItem stockItem = stockItemsList.get(i);

                Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - stockItem " + stockItem.getName());

            }

            stockItemsAdapter = new AutoSuggestAdapter(getActivity(),
                    android.R.layout.simple_list_item_1, stockItemsList);

            autoCompleteTextViewName.setAdapter(stockItemsAdapter);
            autoCompleteTextViewName.setThreshold(1);
        }

        String s = editTextBarcode.getText().toString().trim();
        if (!TextUtils.isEmpty(s)) {
            setBarcode(s);
        }

    }

    /**
     * Takes a barcode from outside the form. The code is trimmed and lowercased before lookup, so
     * " ABC12 " becomes "abc12". Writing it into the field also fires textWatcher, which loads a
     * known code before the explicit onBarcodeChanged call below. An unknown code is reported
     * through onNoItemWithBarcode, and exceptions are only logged.
     */
    public void setBarcode(String barcode) {
        try {
            if (barcode == null)
                barcode = "";
            barcode = barcode.trim().toLowerCase();

            if (TextUtils.isEmpty(barcode) || barcode.equalsIgnoreCase("null") || barcode.equalsIgnoreCase("NULL")) {
                isBarcodeValid();
            } else {
                if (editTextBarcode != null) {
                    editTextBarcode.setText(barcode);
                    if (itemsFromCodes.containsKey(barcode)) {
                        onBarcodeChanged(barcode);
                    } else {
                        barcode_isexist = true;
                        listener.onNoItemWithBarcode(editTextBarcode.getText().toString(), null);
                    }
                }

            }
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "setBarcode " + e.toString());
        }
    }

    /**
     * Starts procedure which gets the total count of the given item
     *
     * @param item   item whose count will be fetched
     * @param onDate date of the count
     */
    private void startGetItemsTotalCountProcedure(StockItem item, Date onDate) {
        // The bar shown here is hidden by the GetItemsTotalCount branch of onProcedureExecuted.
        showProgressBar();
        Log.e(LomagApplication.APP_TAG, "[startGetItemsTotalCountProcedure] itemId: " + item.getId());

        GetItemsTotalCount getItemsTotalCount = new GetItemsTotalCount(item, onDate);
        new ProcedureExecutionAsyncTask(getItemsTotalCount, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Starts procedure which gets items names and codes
     *
     * @param warehouse warehouse witch items will be fetched
     */
    private void startGetItemsNamesAndCodesProcedure(Warehouse warehouse) {
        showProgressBar();
        new ProcedureExecutionAsyncTask(
                new GetItemsNamesAndCodes(warehouse), this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Starts procedure which gets items with serial number support
     */
    private void startGetItemsWithSerialNrSupportProcedure() {
        // Called with null as the warehouse argument; in this class its completion only hides the
        // progress bar.
        new ProcedureExecutionAsyncTask(
                new GetItemsWithSerialNrSupport(null), this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Hands the raw ResultSet to GetItemNameAndCodesResultProcedureAsyncTask, passing this
     * fragment as the GetResultInterface that receives its callbacks.
     */
    private void onGetItemsNamesAndCodesProcedure(ResultSet resultSet) {
        new GetItemNameAndCodesResultProcedureAsyncTask(this, resultSet)
                .execute();
    }

    /**
     * Of the GetResultInterface callbacks, only onGetItemsNamesAndCodesGotResult does work here;
     * this one and the next two have empty bodies.
     */
    @Override
    public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> stockItemGroupsArrayList) {

    }

    @Override
    public void onGetMatchingDocNrProcedureResult(ArrayList<Document> documentsNr) {

    }

    @Override
    public void onGetContactPersonsGotResult(ArrayList<ContactPerson> contactPersonsNr) {

    }


    @Override
    public void onGetItemsNamesAndCodesGotResult() {

        try {
            display_item_adapter();

        } catch (Exception e) {
            Log.e("onGetItemsWithSerialNrSupportProcedure  ", e.toString());

        }
        startGetItemsWithSerialNrSupportProcedure();
    }


    /**
     * Lenient parser for the quantity text. Empty text gives 0, commas become dots, and a trailing
     * dot gets a zero: "2," becomes "2." and then "2.0", giving 2.0, while "2,5" gives 2.5. Any
     * other invalid text still throws NumberFormatException.
     */
    private double parseDouble(String str) {
        if (str.isEmpty()) {
            return 0;
        } else {
            str = str.replace(',', '.');
            if (str.charAt(str.length() - 1) == '.') {
                str = str + "0";
            }
            if (str.charAt(str.length() - 1) == ',') {
                str = str + "0";
            }
            return Double.parseDouble(str);
        }
    }


    private void showOKDialog(String title) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(title)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whickButton) {
                                dialog.dismiss();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }


    /**
     * Spinner adapter for VAT rates that maps each element's id to its list position, so
     * getPosition works by id rather than by object equality.
     */
    private class ItemElementAdapter extends ArrayAdapter<ItemElement> {

        private HashMap<Integer, Integer> posMap = new HashMap<Integer, Integer>();
        private int maxItemPos = 0;

        public ItemElementAdapter(Context context, int textViewResourceId,
                                  List<ItemElement> objects) {
            super(context, textViewResourceId, objects);

            int pos = 0;
            for (ItemElement item : objects) {
                posMap.put(item.getId(), pos);
                ++pos;
            }
            maxItemPos = pos;
        }

        @Override
        public int getPosition(ItemElement item) {
            Log.i(LomagApplication.APP_TAG,
                    "NewRentalArticlesFragment - getPosition - item:" + item);
            // A null element or an id that is not in the map gives position 0, the first rate.
            return (item != null && posMap.containsKey(item.getId())) ? posMap
                    .get(item.getId()) : 0;
        }

        @Override
        public void add(ItemElement object) {
            super.add(object);
            // An appended element takes the next position after the existing ones.
            posMap.put(object.getId(), maxItemPos++);
        }
    }


    /**
     * Callbacks the host activity must provide. onScanClickedOnRentalArticlesFragment is called
     * for the scan icon and in automatic scan mode, and onNoItemWithBarcode for a code that is not
     * in itemsFromCodes.
     */
    public interface NewRentalArticlesFragmentListener {
        void onAddNewRentalArticlesButtonClicked(NewRentalArticlesFragment newRentalArticlesFragment);

        void onScanClickedOnRentalArticlesFragment();

        void onNoItemWithBarcode(String barcode, String customBarcodePrefixSufix);


    }

    /**
     * Final step of a save. For add-and-exit it pops this fragment. For add-next it resets the
     * form, pops, and opens a new instance with rentalDocuments, which now carries the document
     * id, so the next line goes straight to that document.
     */
    private void onAddSaveRentalDocumentElementProcedure(AddSaveRentalDocumentElementProcedure procedure) {
        int DocumentElement = procedure.getGetInsertedDocumentId();
        Log.e("NewRentalArticle  onAddSaveRentalDocumentElementProcedure", DocumentElement + " ");
        hideProgressBar();
        Constants_Data.hideSoftKeyboard(getActivity());
        if (isExist) {
            mainActivity.popBackStack();
        } else {
            resetPrices();
            mainActivity.popBackStack();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((MainActivity) activity).showNewRentalArticlesFragment(rentalDocuments);
            }
        }
    }


    /**
     * Stores the new document's id on the fragment, the header and the line, marks the rental as
     * placed, and saves the pending line. Creating the document and adding its first line thus
     * happen within one button press.
     */
    private void onAddCreateDocumentProcedure(AddCreateDocumentProcedure procedure) {

        int RentalDocuments = procedure.getGetInsertedDocumentId();
        rentalDocument_ID = RentalDocuments;
        rental_placed = true;
        rentalDocuments.set_idDocument(rentalDocument_ID);
        rentalDocumentLines.set_id_Document(rentalDocument_ID);

        add_RentalDocumentLines();
        Log.e("NewRentalArticle  onAddCreateDocumentProcedure", RentalDocuments + " ");

    }

    /**
     * Copies rental price, unit and deposit defaults onto currentItem only when the result's item
     * id matches, since another item may have been picked while the query ran. The current item is
     * redrawn in either case, and a null current item ends the method first.
     */
    private void onGetRentalPriceDefaultProcedure(GetRentalPriceDefaultProcedure procedure) {

        StockItem item = procedure.getGetStockItem();
        if (currentItem == null)
            return;

        if (currentItem.getId() == item.getId()) {
            currentItem.setRent_Price_net(item.getRent_Price_net());
            currentItem.setRent_Price_gross(item.getRent_Price_gross());
            currentItem.setRent_Unit_id(item.getRent_Unit_id());

            currentItem.setRent_Deposit_net(item.getRent_Deposit_net());
            currentItem.setRent_Deposit_gross(item.getRent_Deposit_gross());

        }
        display_item_data(currentItem);
    }


    /**
     * Loads the item for a known barcode: fills the name, makes the item current here and in
     * SelectedWarehouseData, starts the stock count and fills the fields. Unlike a name pick, it
     * starts neither the issue-info nor the rental-price lookup. With fromItem set, nothing
     * happens; an unknown non-empty code resets the form.
     */
    private void onBarcodeChanged(String barcode) {

        try {
            if (barcode == null)
                barcode = "";
            barcode = barcode.trim().toLowerCase();
            Log.e("onBarcodeChanged  text fromItem", barcode + " " + fromItem);

            if (!TextUtils.isEmpty(barcode) && !barcode.equalsIgnoreCase("null") && !barcode.equalsIgnoreCase("NULL")) {

                if (itemsFromCodes.containsKey(barcode)) {

                    if (!fromItem) {

                        final StockItem item = itemsFromCodes.get(barcode);
                        autoCompleteTextViewName.setText(item.getName());

                        currentItem = item;
                        Log.e(LomagApplication.APP_TAG, "onBarcodeChanged item getId: " + item.getId());
                        SelectedWarehouseData.getInstance().setCurrentItem(item);

                        startGetItemsTotalCountProcedure(currentItem, new Date());
                        display_item_data(item);

                        DocumentType currentDocType = SelectedWarehouseData.getInstance().getCurrentDocType();
                        int curDocType = currentDocType.getId();
                    }

                } else {
                    resetPrices();
                }
            }


        } catch (Exception e) {
            Log.e("onBarcodeChanged  ", e.toString());
        }
    }


    /**
     * Converts the gross deposit to net with the selected VAT rate: net = gross / (1 + rate /
     * 100), so 123 at 23 percent gives 123 / 1.23 = 100. If the field text does not parse, the
     * catch writes 0.0 into the net deposit.
     */
    private void get_net_Deposite(boolean get_gros_value) {

        VatRates selectedVatRate = new VatRates();
        try {
            if (vatRatesAdapter != null)
                if (vatRatesAdapter.getCount() > 0) {
                    int rate_id = spinnerVatRates.getSelectedItemPosition();
                    // A spinner with no selection reports -1; the first rate is used instead.
                    if (rate_id == -1)
                        rate_id = 0;
                    selectedVatRate = (VatRates) vatRatesAdapter.getItem(rate_id);
                }


            double vat_rate = selectedVatRate.getRate();
            String name = selectedVatRate.getName();

            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_Deposite vat_rate getId " + selectedVatRate.getId());
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_Deposite vat_rate " + vat_rate);
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_Deposite getName " + name);


            double vat = 0;
            if (vat_rate != 0)
                vat = (vat_rate * 1) / 100;

            double gros_Deposite_value = Double.parseDouble(edt_gross_deposit.getText().toString());
            double net = gros_Deposite_value / (1 + vat);

            edt_net_deposit.setText(String
                    .valueOf(Constants_Data.decimalFormat.format(net)));
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - net_Deposite " + net);

        } catch (Exception e) {
            edt_net_deposit.setText("0.0");
        }
    }

    /**
     * Derives the net price from the gross price with the same formula, so gross 61.50 at 23
     * percent gives 50. It then recomputes the net value, and with true it also rewrites the gross
     * price from that net price and updates the gross value.
     */
    private void get_net_price(boolean get_gros_value) {

        VatRates selectedVatRate = new VatRates();
        try {
            if (vatRatesAdapter != null)
                if (vatRatesAdapter.getCount() > 0) {
                    int rate_id = spinnerVatRates.getSelectedItemPosition();
                    if (rate_id == -1)
                        rate_id = 0;
                    selectedVatRate = (VatRates) vatRatesAdapter.getItem(rate_id);
                }


            double vat_rate = selectedVatRate.getRate();
            String name = selectedVatRate.getName();

            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_price vat_rate getId " + selectedVatRate.getId());
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_price vat_rate " + vat_rate);
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_price getName " + name);


            double vat = 0;


            if (vat_rate != 0)
                vat = (vat_rate * 1) / 100;
            double gros = Double.parseDouble(edtGrossPrice.getText().toString());
            double net = gros / (1 + vat);

            edtNetPrice.setText(String
                    .valueOf(Constants_Data.decimalFormat.format(net)));
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_price " + net);

            get_net_value(get_gros_value);

        } catch (Exception e) {
            edtNetPrice.setText("0.0");
        }
    }

    /**
     * Net value is net price times quantity, e.g. 12.50 * 3 = 37.50, with empty fields counting as
     * 0. The VAT rate read here is used only for logging.
     */
    private void get_net_value(boolean get_gros_value) {
        VatRates selectedVatRate = new VatRates();
        try {

            if (vatRatesAdapter != null)
                if (vatRatesAdapter.getCount() > 0) {
                    int rate_id = spinnerVatRates.getSelectedItemPosition();
                    if (rate_id == -1)
                        rate_id = 0;
                    selectedVatRate = (VatRates) vatRatesAdapter.getItem(rate_id);
                }


            double vat_rate = selectedVatRate.getRate();
            String name = selectedVatRate.getName();
            String net_price_t = edtNetPrice.getText().toString();
            String count_t = editTextDialogItemCount.getText().toString();

            double count = 0;
            double net_price = 0;
            if (!TextUtils.isEmpty(count_t))
                count = Double.parseDouble(count_t);
            if (!TextUtils.isEmpty(net_price_t))
                net_price = Double.parseDouble(net_price_t);

            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_value vat_rate getId " + selectedVatRate.getId());
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_value vat_rate " + vat_rate);
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_value getName " + name);


            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_value net_price " + net_price);

            double net_value = net_price * count;

            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_value net_value " + net_value);

            edtNet_value.setText(String
                    .valueOf(Constants_Data.decimalFormat.format(net_value)));
            // Callers pass false when the gross price is the user's own input, so it is not
            // replaced by one recomputed from the derived net price.
            if (get_gros_value)
                get_gross_price();

        } catch (Exception e) {
            edtNet_value.setText("0.0");
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_value " + e.toString());
        }
    }


    /**
     * Gross deposit = net + net * rate / 100, so 200 at 8 percent gives 216. When the result is
     * positive, the gross deposit field takes focus with the cursor at the end.
     */
    private void get_gross_Deposite() {

        VatRates selectedVatRate = new VatRates();
        try {
            if (vatRatesAdapter != null)
                if (vatRatesAdapter.getCount() > 0) {
                    int rate_id = spinnerVatRates.getSelectedItemPosition();
                    if (rate_id == -1)
                        rate_id = 0;
                    selectedVatRate = (VatRates) vatRatesAdapter.getItem(rate_id);
                }


            double vat_rate = selectedVatRate.getRate();
            String name = selectedVatRate.getName();

            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_Deposite vat_rate getId " + selectedVatRate.getId());
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_Deposite vat_rate " + vat_rate);
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_Deposite getName " + name);


            double net = Double.parseDouble(edt_net_deposit.getText().toString());

            double vat = 0;
            if (vat_rate != 0)
                vat = (vat_rate * net) / 100;
            double gross = net + vat;


            edt_gross_deposit.setText(String
                    .valueOf(Constants_Data.decimalFormat.format(gross)));

            String deposite = edt_gross_deposit.getText().toString();
            int flag = deposite.length();
            if (!TextUtils.isEmpty(deposite) && !(Double.parseDouble(deposite) <= 0)) {
                edt_gross_deposit.requestFocus();
                edt_gross_deposit.setSelection(flag);
            }
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - edt_gross_deposit " + gross);


        } catch (Exception e) {
            edt_gross_deposit.setText("0.0");
        }
    }

    /**
     * Same formula for the unit price: net 50 at 23 percent gives 61.50. A positive result focuses
     * the gross price field. On success it finishes by recomputing the gross value, so callers get
     * both gross figures.
     */
    private void get_gross_price() {

        VatRates selectedVatRate = new VatRates();
        try {
            if (vatRatesAdapter != null)
                if (vatRatesAdapter.getCount() > 0) {
                    int rate_id = spinnerVatRates.getSelectedItemPosition();
                    if (rate_id == -1)
                        rate_id = 0;
                    selectedVatRate = (VatRates) vatRatesAdapter.getItem(rate_id);
                }


            double vat_rate = selectedVatRate.getRate();
            String name = selectedVatRate.getName();

            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_gross_price vat_rate getId " + selectedVatRate.getId());
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_gross_price vat_rate " + vat_rate);
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_gross_price getName " + name);


            double net = Double.parseDouble(edtNetPrice.getText().toString());

            double vat = 0;


            if (vat_rate != 0)
                vat = (vat_rate * net) / 100;

            double gross = net + vat;


            edtGrossPrice.setText(String
                    .valueOf(Constants_Data.decimalFormat.format(gross)));

            String gros = edtGrossPrice.getText().toString();
            int flag = gros.length();
            if (!TextUtils.isEmpty(gros) && !(Double.parseDouble(gros) <= 0)) {
                edtGrossPrice.requestFocus();
                edtGrossPrice.setSelection(flag);
            }
            get_gross_value();
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_gross_price " + gross);


        } catch (Exception e) {
            edtGrossPrice.setText(
                    "0.0");
        }
    }

    /**
     * Gross value is gross price times quantity, e.g. 61.50 * 2 = 123.00. A zero or empty price or
     * count gives 0.
     */
    private void get_gross_value() {
        try {

            String gross_count_t = edtGrossPrice.getText().toString();
            String count_t = editTextDialogItemCount.getText().toString();
            double count = 0;
            double net_price = 0;
            if (!TextUtils.isEmpty(count_t))
                count = Double.parseDouble(count_t);
            if (!TextUtils.isEmpty(gross_count_t))
                net_price = Double.parseDouble(gross_count_t);


            double gross_value = 0;
            if (net_price != 0)
                if (count != 0)
                    gross_value = net_price * count;

            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_net_value gross_value " + gross_value);

            editTextGrossValue.setText(String
                    .valueOf(Constants_Data.decimalFormat.format(gross_value)));

        } catch (Exception e) {
            editTextGrossValue.setText("0.0");
            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - get_gross_value " + e.toString());
        }
    }

    /**
     * Runs the procedure on the thread pool with this fragment as listener; the result arrives in
     * onProcedureExecuted.
     */
    private void executeProcedure(Procedure procedure) {
        new ProcedureExecutionAsyncTask(procedure, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Validates the form and saves it as one rental line. Barcode and name must be valid and the
     * quantity positive. For a non-service item the quantity must also not exceed the stock shown,
     * so quantity 5 with stock 3.0 shows the amount-exceeded toast and re-enables the form.
     * Derived amounts are recomputed on the current basis before the line is filled, so stored
     * values match the fields.
     */
    private void Add_item() {

        String count_t = editTextDialogItemCount.getText().toString();
        String txt_current_stock_t = txt_current_stock.getText().toString();
        String net_price = edtNetPrice.getText().toString();
        String gross_price = edtGrossPrice.getText().toString();


        if (areFieldsValid()) {
            // An item that was only typed by name is resolved from the name table here.
            if (currentItem == null)
                currentItem = itemsFromNames.get(autoCompleteTextViewName.getText().toString());
            boolean isService = currentItem.isService();

            if (TextUtils.isEmpty(count_t) || (parseDouble(count_t) <= 0)) {
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(getActivity(), getString(R.string.price_times_quantity_lower_bound), 1).show();
                enableViews(true);

            } else {
                // Services skip the stock check. The stock text comes from fillItemCount;
                // resetPrices sets it to 0.00, so until a new count arrives any positive quantity
                // of a non-service item exceeds it.
                if (!isService && (parseDouble(count_t) > Double.parseDouble(txt_current_stock_t))) {
                    Toast.makeText(getActivity(), getString(R.string.rental_amount_exceeds), 1).show();
                    enableViews(true);
                    return;
                } else {
                    showProgressBar();

                    if (calculation_basedId == BASED_ON_NetPrice) {
                        get_net_value(true);
                        get_gross_Deposite();
                    } else if (calculation_basedId == BASED_ON_GrossPrice) {
                        get_net_price(true);
                        get_net_Deposite(true);
                    }

                    try {

                        VatRates selectedVatRate = new VatRates();
                        int idvat_rate = 0;
                        // VAT id, name and rate are copied onto the line only when rates are
                        // loaded; otherwise the VAT id stays 0.
                        if (vatRatesAdapter != null)
                            if (vatRatesAdapter.getCount() > 0) {
                                int rate_id = spinnerVatRates.getSelectedItemPosition();
                                if (rate_id == -1)
                                    rate_id = 0;
                                selectedVatRate = (VatRates) vatRatesAdapter.getItem(rate_id);
                                idvat_rate = selectedVatRate.getId();
                                rentalDocumentLines.set_vat_name(selectedVatRate.getName());
                                rentalDocumentLines.set_vat_rate(selectedVatRate.getRate());

                            }

                        rentalDocumentLines.set_idVat(idvat_rate);
                        RentalUnits rentalUnits = new RentalUnits();
                        int idRentalUnit = 0;

                        // The unit comes from rentalUnitsArrayList at the spinner's position. With
                        // no units loaded, the line gets unit id 0.
                        if (rentalUnitsArrayList.size() > 0) {
                            rentalUnits = rentalUnitsArrayList
                                    .get(spinnerItem_settlement_unit.getSelectedItemPosition());
                            idRentalUnit = rentalUnits.get_idRentalUnit();
                            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment RentalUnits get_name: " + rentalUnits.get_name());
                            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment RentalUnits get_minutes: " + rentalUnits.get_minutes());
                            rentalDocumentLines.set_rentalUnit_name(rentalUnits.get_name());
                        }
                        rentalDocumentLines.set_idRentalUnit(idRentalUnit);

                        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment idRentalUnit: " + idRentalUnit);


                        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - vat_rate getId " + idvat_rate);
                        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - rentalDocument_ID " + rentalDocument_ID);

                        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment item_getId: " + currentItem.getId());
                        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment item getName: " + currentItem.getName());
                        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment item getName: " + currentItem.getName());

                        rentalDocumentLines.set_idItem(currentItem.getId());
                        rentalDocumentLines.set_Quantity(Double.parseDouble(editTextDialogItemCount.getText().toString()));


                        rentalDocumentLines.set_net_price(Double.parseDouble(edtNetPrice.getText().toString()));
                        rentalDocumentLines.set_gross_price(Double.parseDouble(edtGrossPrice.getText().toString()));

                        rentalDocumentLines.set_net_deposite(Double.parseDouble(edt_net_deposit.getText().toString()));
                        rentalDocumentLines.set_gross_deposite(Double.parseDouble(edt_gross_deposit.getText().toString()));


                        rentalDocumentLines.set_idUser(AndroidUserData.getInstance().getUser(getActivity()));


                        rentalDocumentLines.set_Remarks(editTextRemarks.getText().toString());
                        rentalDocumentLines.set_discount(0);

                        // Before the document is placed, the line is mirrored into a
                        // DocumentElement. A Document is built from the header, the current doc
                        // type, the warehouse and the user, and both are published in
                        // SelectedWarehouseData. checkForSerials then decides how the save
                        // continues.
                        if (!rental_placed) {
                            User user = new User();
                            user.setId(AndroidUserData.getInstance().getUser(getActivity()));
                            DocumentElement documentElement = new DocumentElement(getActivity());
                            documentElement.setItem(currentItem);
                            documentElement.setCount(rentalDocumentLines.get_Quantity());
                            documentElement.setUnitPrice(rentalDocumentLines.get_unitPrice());
                            documentElement.setDocument(SelectedWarehouseData
                                    .getInstance().getCurrentDocument());

                            documentElement.setUser(user);
                            documentElement.setRemarks(rentalDocumentLines.get_Remarks());
                            documentElement.setTotalValue(0.0d);
                            documentElement.setValidationDate(null);
                            documentElement.setSeriesNr(null);
                            documentElement.setLocation(null);

                            Document document = new Document();
                            document.setName(rentalDocuments.get_documentNumber());
                            document.setDocumentType(SelectedWarehouseData
                                    .getInstance().getCurrentDocType());
                            document.setDate(new Date());
                            document.setRemarks(rentalDocuments.get_remarks());

                            document.setContactPerson(rentalDocuments.getContactPerson());
                            document.setWarehouse(SelectedWarehouseData
                                    .getInstance().getSelectedWarehouse());
                            document.setUser(user);

                            SelectedWarehouseData.getInstance().setCurrentDocument(
                                    document);
                            SelectedWarehouseData.getInstance().setCurrentDocType(
                                    document.getDocumentType());

                            checkForSerials(documentElement, true);
                        } else {
                            // Once the document is placed, later saves from this instance add the
                            // line directly, without going through checkForSerials.
                            if (rentalDocument_ID > 0)
                                add_RentalDocumentLines();
                        }


                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - Add_item " + e.toString());
                        hideProgressBar();
                        enableViews(true);
                    }


                }
            }


        } else enableViews(true);

    }

    /**
     * Sends the filled line together with any stored serial numbers; completion arrives in
     * onAddSaveRentalDocumentElementProcedure.
     */
    private void add_RentalDocumentLines() {
        if (rentalDocumentLines != null) {
            executeProcedure(new AddSaveRentalDocumentElementProcedure(rentalDocumentLines, serial_numbers, getActivity()));
        }
    }

    /**
     * Takes the serial numbers for the pending line and continues the save. It sets isItem_SN so a
     * recreated view skips its setup, and clears the current item. It then adds the line to the
     * existing document or creates the document first. Every number is kept, and those with empty
     * text are just not logged.
     */
    public void set_Serial_Numbers(Collection<SerialNumber> serial_numbers) {
        isItem_SN = true;
        this.serial_numbers = serial_numbers;

        SelectedWarehouseData.getInstance().setCurrentItem(null);
        currentItem = null;
        if (serial_numbers != null) {
            for (SerialNumber serialNumber : serial_numbers) {

                String str_getSerialNr = serialNumber.getSerialNr();
                if (!TextUtils.isEmpty(str_getSerialNr))
                    Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment str_getSerialNr " + str_getSerialNr);
            }
        }

        if (rentalDocument_ID > 0)
            add_RentalDocumentLines();
        else add_Rental();

    }

    /**
     * Creates the document header; onAddCreateDocumentProcedure then stores the new id and saves
     * the pending line.
     */
    private void add_Rental() {
        if (rentalDocuments != null) {
            executeProcedure(new AddCreateDocumentProcedure(rentalDocuments, getActivity()));
        }
    }

    /**
     * Decides whether showAddSerialNrFragment runs before saving. With serial support on, it runs
     * when the item is in the serial-item id set. It also runs when the item is not in that set
     * but the quantity is whole and the item's initial state in getItemsFromIds is 0: 2.0
     * qualifies, 2.5 does not. It receives ceil(count) and arg_1; otherwise the save continues
     * directly.
     */
    private void checkForSerials(DocumentElement docElement, boolean arg_1) {
        boolean b = false;
        if (docElement != null
                && SelectedWarehouseData.getInstance().isSupportSerials()) {
            if ((SelectedWarehouseData.getInstance()
                    .getItemsWithSerialsIds()
                    .contains(docElement.getItem().getId()))
                    || ((!SelectedWarehouseData.getInstance()
                    .getItemsWithSerialsIds()
                    .contains(docElement.getItem().getId()))
                    && (docElement.getCount() == Math.floor(
                    docElement.getCount()))
                    && SelectedWarehouseData.getInstance()
                    .getItemsFromIds()
                    .get(
                            docElement.getItem().getId()).getInitialState() == 0
            )) {
                b = true;
            }
            if (b) {
                SelectedWarehouseData.getInstance().setCurrentDocElement(
                        docElement);
                SelectedWarehouseData.getInstance().setFinish(arg_1);
                ((MainActivity) getActivity()).showAddSerialNrFragment(
                        (int) Math.ceil(docElement.getCount()), docElement, arg_1,
                        "");
            } else {
                if (rentalDocument_ID > 0)
                    add_RentalDocumentLines();
                else add_Rental();
            }

        } else {
            if (rentalDocument_ID > 0)
                add_RentalDocumentLines();
            else add_Rental();
        }
    }

    private void onGetItemsWithSerialNrSupportProcedure() {

    }

    private void setData() {


    }


    /**
     * Name-suggestion adapter whose filter matches item names by substring, ignoring case and
     * surrounding spaces. items is the list the adapter displays and is changed by filtering;
     * tempItems is a copy of the full list taken at construction, so each query searches all items
     * again.
     */
    public class AutoSuggestAdapter extends ArrayAdapter<StockItem> {
        private Context context;
        private int resource;
        private ArrayList<StockItem> items, tempItems;
        private List<StockItem> suggestions;

        public AutoSuggestAdapter(Context context, int resource,
                                  ArrayList<StockItem> items) {
            super(context, resource, 0, items);
            this.context = context;
            this.resource = resource;
            this.items = items;
            tempItems = new ArrayList<>(items);
            suggestions = new ArrayList<>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(resource, parent, false);
            }
            StockItem item = items.get(position);
            if (item != null && view instanceof TextView) {
                ((TextView) view).setText(item.getName());
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            return nameFilter;
        }

        /**
         * Custom Filter implementation for custom suggestions we provide.
         */
        Filter nameFilter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The name, not toString, goes into the field on selection, and that name is what
                // isItemNameValid later looks up.
                return ((StockItem) resultValue).getName();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if (constraint != null) {
                    List<StockItem> suggestions = new ArrayList<>();
                    for (StockItem people : tempItems) {
                        if (people != null && people.getName().trim().toLowerCase()
                                .contains(constraint.toString().trim().toLowerCase()))
                            suggestions.add(people);
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                List<StockItem> filterList = (ArrayList<StockItem>) results.values;
                if (results != null && results.count > 0) {
                    clear();
                    for (StockItem people : filterList) {
                        add(people);
                        notifyDataSetChanged();
                    }
                }
            }
        };
    }

    /**
     * Text watcher interface
     */
    private boolean fromItem = false;
    /**
     * Reacts only to text that, trimmed and lowercased, is a known code, so partial or unknown
     * input typed into the field does not reset the form. It clears fromItem so the code's item is
     * loaded.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {


            String barcode = s.toString().trim().toLowerCase();
            if (!TextUtils.isEmpty(barcode) && !barcode.equalsIgnoreCase("null") && !barcode.equalsIgnoreCase("NULL") && itemsFromCodes.containsKey(s.toString().trim().toLowerCase())) {
                fromItem = false;
                Log.e("onBarcodeChanged  afterTextChanged contains text ", s.toString());
                onBarcodeChanged(s.toString());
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


}
