/*
 * Lets a user pick a stock item by scan, typed barcode or name, fills in its rental price, deposit
 * and unit, and saves it as a line of a rental. Every database call runs as a
 * ProcedureExecutionAsyncTask on the thread pool, and its result comes back to
 * onProcedureExecuted, which dispatches on the procedure's class. The net and gross fields are
 * kept in step through the selected VAT rate and calculation_basedId, which follows the price or
 * deposit field that last gained focus. Saving is a chain of procedures, each started from the
 * previous one's callback, and its end either closes the screen or clears the form. Item lookups
 * go through the maps held by the SelectedWarehouseData singleton, queried with trimmed,
 * lower-cased barcode text or the exact item name.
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
import com.telbenor.lomag.lomagweb.db.procedures.add.AddDocumentElementProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddRentalArticleProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddRentalProcedure;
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
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The host activity must be a MainActivity that also implements NewRentalArticlesFragmentListener,
 * since onAttach casts to both; async results, item-map results and key events all arrive through
 * the three implemented interfaces.
 */
public class NewRentalArticlesFragment_OLD extends Fragment implements ProcedureExecutionAsyncTask
        .ProcedureExecutionListener, GetResultInterface, OnKeyDownListener {

    /**
     * The two values calculation_basedId can take: 1 means net price and net deposit drive the
     * gross fields, 2 means the gross fields drive the net ones.
     */
    private static int BASED_ON_NetPrice=1;
    private static int BASED_ON_GrossPrice=2;

    /**
     * Host callbacks: onScanClickedOnRentalArticlesFragment is sent when a scan is requested by
     * the icon or by automatic scan mode, and onNoItemWithBarcode when a barcode has no match in
     * itemsFromCodes, always with a null totalPrice here.
     */
    public interface NewRentalArticlesFragmentListener {
        void onScanClickedOnRentalArticlesFragment();
        void onNoItemWithBarcode(String barcode, String totalPrice);
        void onAddNewRentalArticlesButtonClicked(NewRentalArticlesFragment_OLD fragment);
    }
    private NewRentalArticlesFragmentListener listener;
    private MainActivity mainActivity;
    private ProgressBar progressBar;
    private RelativeLayout relativeLayoutAddNext, relativeLayoutAddAndExit;
    private AutoCompleteTextView autoCompleteTextViewName;
    private BeepManager beepManager;
    /**
     * Unit names in the same order as rentalUnitsArrayList, so spinner position i stands for
     * rentalUnitsArrayList.get(i).
     */
    private String[] rental_unit_name_list;
    private TextView textViewNameError;
    private TextView textViewBarcodeError;
    private Spinner spinnerItem_settlement_unit;
    private TextView txt_current_stock;
    private Spinner spinnerVatRates;
    private ImageView imageViewScanCode;
    /**
     * Static, so every instance shares one adapter; onDestroyView clears it only while this view's
     * name field still uses it.
     */
    public static ArrayAdapter<StockItem> stockItemsAdapter;
    private EditText editTextBarcode;
    private EditText editTextCount;
    private  EditText edtNet_value;
    private EditText edtNetPrice;
    private EditText edtGrossPrice;
    private EditText editTextRemarks;
    private EditText edt_net_deposit;
    private EditText edt_gross_deposit;
    /**
     * The item being edited, set by a name pick or a barcode match; Add_item and the async
     * callbacks read it, so it must be set before a save or before a lookup result arrives.
     */
    private StockItem currentItem;
    private EditText editTextGrossValue;
    private DocumentElement documentElement;
    private ItemElementAdapter vatRatesAdapter;
    /**
     * Latest GetItemIssueInfo result, starting at zero price and zero margin; only its two fields
     * are overwritten, the object itself is kept.
     */
    private GetItemIssueInfo.Result curItemIssueInfo = new GetItemIssueInfo.Result(0, 0);
    /**
     * Text form of the issue-info unit price; it becomes the DocumentElement unit price, and a
     * barcode match resets it to "0" until the new issue info arrives.
     */
    private String str_unitPrice="0";
    /**
     * True after a pick from the name list; onBarcodeChanged only loads an item while it is false,
     * and the barcode listeners and the scan paths set it false.
     */
    private boolean fromItem;
    private HashMap<String, StockItem> itemsFromNames = new HashMap<>();
    private HashMap<String, StockItem> itemsFromCodes = new HashMap<>();
    private boolean barcode_isexist;
    private boolean back_full=false;
    /**
     * Rental header: taken from the "RentalDocuments" argument or left empty; it supplies number,
     * remarks and contact to the new document and receives that document's id before
     * AddRentalProcedure runs.
     */
    private RentalDocuments rentalDocuments=new RentalDocuments();
    /**
     * Once true it stays true for the life of the fragment; it is set by a positive rental id in
     * the arguments or after AddRentalProcedure, and makes Add_item skip creating a document and
     * rental.
     */
    private boolean rental_placed=false;
    /**
     * Set by the button that started the save: true pops the back stack when the rental article is
     * stored, false clears the form for another article.
     */
    private boolean isExist =false;
    /**
     * While false, the arrival of the unit list starts the default-unit lookup; while true, the
     * unit already in rentalDocumentLines is preselected instead.
     */
    private boolean isRental_Edited = false;
    private ArrayList<RentalUnits> rentalUnitsArrayList=new ArrayList<>();
    private ArrayList<RentalUnits> rentalUnits_DefultsArrayList=new ArrayList<>();
    /**
     * One line object reused for every save: Add_item fills its values, the document-element
     * callback adds the element id, and add_Rental_Articles sends it.
     */
    private  RentalDocumentLines rentalDocumentLines =new RentalDocumentLines();
    /**
     * Numeric copy of str_unitPrice; display_item_data shows it as net price when the item has no
     * rental net price.
     */
    private double unitPrice =0;
    private double itemTotalCount=0;
    /**
     * Spinner index of the chosen unit; when no unit matches it keeps the index from the previous
     * item.
     */
    int selected_value_position_unit=0;
    private Gson gson= new Gson();


    /**
     * Id of the stored rental, 0 until the arguments or AddRentalProcedure give one; Add_item
     * passes it on when a rental is already placed.
     */
    private int rentalId=0;
    /**
     * Starts in net mode, so until a gross field gains focus the gross price and deposit are
     * derived from the net ones.
     */
    private int calculation_basedId= BASED_ON_NetPrice;


    /**
     * Reads the rental header from the "RentalDocuments" JSON argument; a parse error is only
     * logged, leaving the empty RentalDocuments the field started with.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The anonymous TypeToken subclass keeps the target type at run time, so Gson can build a
        // RentalDocuments from the JSON text.
        Type fragmentclass_item = new TypeToken<RentalDocuments>() {
        }.getType();
        Bundle bundle;

        try {
            bundle = this.getArguments();
            if (bundle != null) {
                String result_fragmentclass_item = bundle.getString("RentalDocuments");

                if (!TextUtils.isEmpty(result_fragmentclass_item)) {
                    rentalDocuments = gson.fromJson(result_fragmentclass_item, fragmentclass_item);

                    if (rentalDocuments != null) {
                        // A positive id means the rental is already stored, so later articles are
                        // added to it without creating a new document.
                        if (rentalDocuments.getId() > 0) {
                            back_full = false;
                            rentalId=rentalDocuments.getId();
                            Log.e(LomagApplication.APP_TAG, "NewRentalArticlesFragment - onCreate rentalId "+rentalId);

                            rental_placed=true;

                        } else {
                            back_full = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment getArguments " + e.toString());
        }

    }


    /**
     * Two separate if chains: the first handles lookups for lists and defaults, the second item
     * prices, stock count and the save chain, so every result is tested against both; results
     * whose class matches no branch are ignored.
     */
    @Override
    public void onProcedureExecuted(Object result_object, Procedure procedure) {
        if (procedure instanceof GetVatRatesProcedure) {
            onGetVatRatesProcedureExecuted((GetVatRatesProcedure) procedure);
        } else if (procedure instanceof GetRentalUnitsProcedure) {
            onGetRentalUnitsProcedureExecuted((GetRentalUnitsProcedure) procedure);

            // The default unit is looked up only after the unit list has arrived, because its
            // handler matches defaults against rentalUnitsArrayList by id.
            if (!isRental_Edited) {
                startGetRentalUnitsDefaultProcedure();
            }
        }
        else if (procedure instanceof GetRentalUnitsDefaultProcedure) {
            onGetRentalUnitsDefaultProcedureExecuted((GetRentalUnitsDefaultProcedure) procedure);

        } else if (procedure instanceof GetItemsNamesAndCodes) {
            onGetItemsNamesAndCodesProcedure((ResultSet) result_object);
        }else if (procedure instanceof GetItemsWithSerialNrSupport) {
            onGetItemsWithSerialNrSupportProcedure();
        }
        // The issue-info result replaces the unit price used as fallback net price and as the
        // warehouse element price.
        if (procedure instanceof GetItemIssueInfo) {
            GetItemIssueInfo.Result itemIssueInfo = (GetItemIssueInfo.Result) result_object;
            curItemIssueInfo.profitMargin = itemIssueInfo.profitMargin;
            curItemIssueInfo.unitPrice = itemIssueInfo.unitPrice;

            // Price plus price times margin: with unitPrice 10 and profitMargin 0.25 this gives
            // 12.5, stored as the string "12.5" and parsed back to 12.5.
            double unit_price_total = curItemIssueInfo.unitPrice + curItemIssueInfo.unitPrice * curItemIssueInfo.profitMargin;
            str_unitPrice = String.valueOf(unit_price_total);
            unitPrice = Double.parseDouble(str_unitPrice);
            // Redisplays the item, so an item without a rental net price now shows the new
            // unitPrice.
            display_item_data(currentItem);

        }else if (procedure instanceof GetRentalPriceDefaultProcedure) {
            onGetRentalPriceDefaultProcedure((GetRentalPriceDefaultProcedure) procedure);

        }
        else if (procedure instanceof GetItemsTotalCount){
            // The count is read for the current item's id, so a reply that arrives after another
            // item was chosen is read for the newer item.
            itemTotalCount = ((GetItemsTotalCount) procedure).getTotalCount(currentItem.getId());
            Log.e(LomagApplication.APP_TAG, "itemId: " + currentItem.getId());
            Log.e(LomagApplication.APP_TAG, "itemTotalCount: " + itemTotalCount);
            fillItemCount();
            hideProgressBar();

        }
        else if (procedure instanceof AddDocumentProcedure) {
            onAddDocumentProcedure((AddDocumentProcedure) procedure);

        } else if (procedure instanceof AddRentalProcedure) {
            onAddRentalProcedureExecuted((AddRentalProcedure) procedure);

        }else if (procedure instanceof AddRentalArticleProcedure) {
            onAddRentalArticleProcedureExecuted((AddRentalArticleProcedure) procedure);

        } else if (procedure instanceof AddDocumentElementProcedure) {
            onAddDocumentElementProcedureExecuted((AddDocumentElementProcedure) procedure);
        }
    }

    /**
     * Shows the count with plain string conversion, so 5 units appear as "5.0"; any error while
     * setting the text is ignored.
     */
    private void fillItemCount() {
        try {
            txt_current_stock.setText(""+itemTotalCount);

        }catch (Exception e){

        }
    }

    private void showProgressBar() {
        progressBar.setVisibility(ProgressBar.VISIBLE);

    }
    private void hideProgressBar() {
        progressBar.setVisibility(ProgressBar.GONE);
    }

    /**
     * Passes failures to MainActivity for handling; when the fragment is detached, getActivity is
     * null and the failure is only logged.
     */
    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener,
                                   Exception dbException) {
        Log.i(LomagApplication.APP_TAG, "NewRentalFragment - onConnectionFailed - procedure:" + procedure);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((MainActivity) activity).onConnectionFailed(procedure, listener, dbException);
        }
    }

    /**
     * Both the Context and the Activity overloads of onAttach are present, and each casts the host
     * to MainActivity and to the listener; a failed cast is thrown again with a message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
            listener = (NewRentalArticlesFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NewRentalFragmentListener");
        }
    }

    /**
     * Same casts as the Context overload, for the Activity form of the callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            listener = (NewRentalArticlesFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NewRentalFragmentListener");
        }
    }
    /**
     * Sets the action bar title from the current document type, turns on the up arrow and hides
     * the menu and refresh items of MainActivity; it needs an attached AppCompatActivity with a
     * support action bar.
     */
    private void setActionBar() {
        DocumentType currentDocType = SelectedWarehouseData.getInstance().getCurrentDocType();
        int stringId = 0;

        // Document type 25 shows R.string.rental_title, 26 shows R.string.return_rental_title, and
        // any other id shows the app name.
        if (currentDocType.getId() == 25) {
            stringId = R.string.rental_title;
        }
        else if (currentDocType.getId() == 26){
            stringId = R.string.return_rental_title;
        } else {
            stringId = R.string.app_name;
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(stringId);

        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();
    }
    /**
     * Runs at each resume, so the item names and codes are reloaded from the selected warehouse
     * whenever the screen comes back.
     */
    @Override
    public void onResume() {
        Log.e(LomagApplication.APP_TAG, "onResume: ");


        setActionBar();
        // The reply arrives at onGetItemsNamesAndCodesGotResult, which rebuilds the name adapter
        // and re-applies any barcode already typed.
        startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());

        super.onResume();
    }
    /**
     * Builds the form, keeps it disabled and shows progress until the VAT rates arrive, and starts
     * the VAT and unit lookups in parallel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rental_add_articles, null);

        // The BeepManager reads its preferences once here; isBarcodeValid uses it to signal an
        // unknown barcode.
        beepManager = new BeepManager(getActivity());
        beepManager.updatePrefs();


        findViews(view);

        // Inputs stay disabled until onGetVatRatesProcedureExecuted enables them, so no price can
        // be computed before a VAT list exists.
        enableViews(false);
        setData();
        progressBar.setVisibility(ProgressBar.VISIBLE);
        // The VAT and unit lookups run at the same time; their results may arrive in either order.
        startGetVatRatesProcedure();
        startGetRentalUnitsProcedure();
        setAddItemsListener();
        display_item_adapter();
        // Resets shared SelectedWarehouseData flags for a new round of adding items before any
        // item is chosen.
        SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);
        SelectedWarehouseData.getInstance().setItemAddedToInv(null);
        SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);

        // A pick from the name suggestions: the item becomes current, its barcode is written into
        // the barcode field, and three lookups start, each of whose results redisplays the item.
        autoCompleteTextViewName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(LomagApplication.APP_TAG, "position: " + position);
                Log.e(LomagApplication.APP_TAG, "getCount: " + stockItemsAdapter.getCount());

                // The position refers to the adapter's filtered list, and ArrayAdapter.getItem
                // returns from that list, so it matches the row tapped.
                StockItem stockItem = stockItemsAdapter.getItem(position);
                fromItem = true;

                currentItem = stockItem;

                editTextBarcode.setText(stockItem.getBarcode());

                Log.e(LomagApplication.APP_TAG, "get_idDocument: " + rentalDocuments.get_idDocument());
                Log.e(LomagApplication.APP_TAG, "item_getId: " + stockItem.getId());
                Log.e(LomagApplication.APP_TAG, "item getName: " + stockItem.getName());
                Log.e(LomagApplication.APP_TAG, "item getBarcode: " + stockItem.getBarcode());
                Log.e(LomagApplication.APP_TAG, "item getBuyPrice: " + stockItem.getBuyPrice());
                Log.e(LomagApplication.APP_TAG, "item getSellPrice: " + stockItem.getSellPrice());
                Log.e(LomagApplication.APP_TAG, "item get_sugestedPurcahsePrice: " + stockItem.get_sugestedPurcahsePrice());

                SelectedWarehouseData.getInstance().setCurrentItem(stockItem);

                display_item_data(stockItem);

                String qta = editTextCount.getText().toString();

                // The count text passes through parseDouble, so an empty field counts as 0 and
                // "3." as 3.0.
                GetItemIssueInfo getItemIssueInfoProcedure = new GetItemIssueInfo(currentItem.getId(), parseDouble(qta));

                ProcedureExecutionAsyncTask getItemIssueInfo = new ProcedureExecutionAsyncTask(getItemIssueInfoProcedure, NewRentalArticlesFragment_OLD.this);
                getItemIssueInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // The stock-count lookup shows the progress bar, and its result hides it again.
                startGetItemsTotalCountProcedure(currentItem, new Date());

                GetRentalPriceDefaultProcedure priceDefaultProcedure = new GetRentalPriceDefaultProcedure(String.valueOf(currentItem.getId()));
                ProcedureExecutionAsyncTask priceDefaultProcedureAsyncTask = new ProcedureExecutionAsyncTask(priceDefaultProcedure, NewRentalArticlesFragment_OLD.this);
                priceDefaultProcedureAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });


        // When manual scan mode is off, the host is asked for a scan as soon as the view is built.
        if (!SettingsFragment.isManualScanMode(getActivity())) {
            fromItem = false;
            listener.onScanClickedOnRentalArticlesFragment();
        }

        return view;
    }


    /**
     * Turns every input and both add buttons on or off together; the computed value fields and the
     * stock text are not changed.
     */
    private void enableViews(boolean isEnabled) {
        spinnerItem_settlement_unit.setEnabled(isEnabled);
        spinnerVatRates.setEnabled(isEnabled);
        imageViewScanCode.setEnabled(isEnabled);
        autoCompleteTextViewName.setEnabled(isEnabled);
        editTextBarcode.setEnabled(isEnabled);
        editTextCount.setEnabled(isEnabled);
        editTextRemarks.setEnabled(isEnabled);
        edtGrossPrice.setEnabled(isEnabled);
        edtNetPrice.setEnabled(isEnabled);

        relativeLayoutAddAndExit.setEnabled(isEnabled);
        relativeLayoutAddNext.setEnabled(isEnabled);

        edt_net_deposit.setEnabled(isEnabled);
        edt_gross_deposit.setEnabled(isEnabled);

    }

    /**
     * Looks up all views and also wires the input listeners, so it must run before any method that
     * touches these fields.
     */
    private void findViews(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        relativeLayoutAddAndExit= view.findViewById(R.id.relativeLayoutAddAndExit);
        relativeLayoutAddNext= view.findViewById(R.id.relativeLayoutAddNext);
        textViewNameError = view.findViewById(R.id.textViewNoNameError);
        textViewBarcodeError = view.findViewById(R.id.textViewNoBarcodeError);
        spinnerItem_settlement_unit = view.findViewById(R.id.spinnerItem_settlement_unit);
        spinnerVatRates = view.findViewById(R.id.spinnerItemVatRate);
        imageViewScanCode = view.findViewById(R.id.imageViewScanCode);
        txt_current_stock=view.findViewById(R.id.txt_current_stock);
        autoCompleteTextViewName = view.findViewById(R.id.autoCompleteTextViewName);
        editTextBarcode = view.findViewById(R.id.editTextDialogBarcode);
        editTextCount = view.findViewById(R.id.editTextCount);
        editTextRemarks = view.findViewById(R.id.editTextRemarks);
        edtNetPrice = view.findViewById(R.id.edtNetPrice);
        edtGrossPrice = view.findViewById(R.id.edtGrossPrice);
        edtNet_value = view.findViewById(R.id.edtNet_value);
        editTextGrossValue = view.findViewById(R.id.editTextGrossValue);
        edt_net_deposit = view.findViewById(R.id.edt_net_deposit);
        edt_gross_deposit = view.findViewById(R.id.edt_gross_deposit);

        // The watcher also fires on text set from code, as in setBarcode, the name pick and
        // resetPrices; only text that is an exact key of itemsFromCodes loads an item, so typing
        // part of a barcode does nothing.
        editTextBarcode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String text = s.toString().trim().toLowerCase();
                // Empty text, including the empty field left by resetPrices, and the literal word
                // "null" are ignored.
                if (TextUtils.isEmpty(text) || text.equalsIgnoreCase("null") || text.equalsIgnoreCase("NULL")) {

                } else {
                    if (itemsFromCodes.containsKey(s.toString().trim().toLowerCase())){
                        fromItem=false;
                        Log.e("onBarcodeChanged  afterTextChanged contains text ", s.toString().trim().toLowerCase());
                        onBarcodeChanged(s.toString());

                    }
                }

            }
        });
        // The keyboard's Done key checks the typed barcode: a known one loads the item, an unknown
        // one is passed to the host.
        editTextBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String barcode = editTextBarcode.getText().toString().trim().toLowerCase();
                    // Empty or "null" text only runs isBarcodeValid, which hides the barcode error
                    // because an empty barcode counts as valid.
                    if (TextUtils.isEmpty(barcode) || barcode.equalsIgnoreCase("null") || barcode.equalsIgnoreCase("NULL")) {
                        isBarcodeValid();
                    } else {
                        editTextBarcode.setSelection(barcode.length());
                        if (itemsFromCodes.containsKey(barcode)) {
                            fromItem=false;
                            onBarcodeChanged(barcode);
                        } else {
                            barcode_isexist = true;
                            // barcode_isexist is set and the host gets the barcode as typed,
                            // before lower-casing.
                            listener.onNoItemWithBarcode(editTextBarcode.getText().toString(), null);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // Done on the count recomputes the prices for the new count and then moves focus to the
        // net price when that price is positive.
        editTextCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String editText_count = editTextCount.getText().toString();

                    if (!TextUtils.isEmpty(editText_count)) {
                        // A count of zero or less leaves all values as they are but still consumes
                        // the Done key.
                        if (Double.parseDouble(editText_count) <= 0) {
                            return true;
                        } else {

                            // In net mode, count 2, net price 10 and VAT 23 give net value 20,
                            // gross price 12.3 and gross value 24.6 before formatting; in gross
                            // mode the net price is derived from the gross price first.
                            if (calculation_basedId==BASED_ON_NetPrice){
                                get_net_value(true);

                            }else if (calculation_basedId==BASED_ON_GrossPrice){
                                get_net_price(true);

                            }

                            String net_price = edtNetPrice.getText().toString();

                            int position=0;

                            position = net_price.length();

                            // Focus moves on only for a positive net price, with the cursor at the
                            // end of its text.
                            if (!TextUtils.isEmpty(net_price)) {
                                if (Double.parseDouble(net_price) <= 0) {
                                    return true;
                                } else {
                                    edtNetPrice.requestFocus();
                                    edtNetPrice.setSelection(position);
                                }
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        });


        // Done on the net price recomputes net value, gross price and gross value, then moves
        // focus to the gross price when that is positive.
        edtNetPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String editText_net_price = edtNetPrice.getText().toString();

                    if (!TextUtils.isEmpty(editText_net_price)) {
                        if (Double.parseDouble(editText_net_price) <= 0) {
                            return true;
                        } else {

                            // Passing true also recomputes the gross price from this net price.
                            get_net_value(true);

                            String grossPrice = edtGrossPrice.getText().toString();

                            int position=0;

                            position = grossPrice.length();

                            if (!TextUtils.isEmpty(grossPrice)) {
                                if (Double.parseDouble(grossPrice) <= 0) {
                                    return true;
                                } else {
                                    edtGrossPrice.requestFocus();
                                    edtGrossPrice.setSelection(position);
                                }
                            }
                        }
                    }

                    return true;
                }
                return false;
            }
        });

        // Focus on the net price switches to net mode, which Add_item and the count field use to
        // decide which side to recompute.
        edtNetPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e(LomagApplication.APP_TAG, "setOnFocusChangeListener edtNetPrice "+hasFocus);

                if (hasFocus){
                    calculation_basedId=BASED_ON_NetPrice;
                }
            }
        });

        // Done on the net deposit recomputes the gross deposit; get_gross_Deposite already focuses
        // the gross deposit, and this handler does so again.
        edt_net_deposit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String editText_net_price = edt_net_deposit.getText().toString();

                    if (!TextUtils.isEmpty(editText_net_price)) {
                        if (Double.parseDouble(editText_net_price) <= 0) {
                            return true;
                        } else {

                            get_gross_Deposite();

                            String grossPrice = edt_gross_deposit.getText().toString();

                            int position=0;

                            position = grossPrice.length();

                            if (!TextUtils.isEmpty(grossPrice)) {
                                if (Double.parseDouble(grossPrice) <= 0) {
                                    return true;
                                } else {
                                    edt_gross_deposit.requestFocus();
                                    edt_gross_deposit.setSelection(position);
                                }
                            }
                        }

                    }

                    return true;
                }
                return false;
            }
        });

        // The deposit fields set the same calculation_basedId as the price fields, so the field
        // focused last decides the mode for both prices and deposits.
        edt_net_deposit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e(LomagApplication.APP_TAG, "setOnFocusChangeListener edtNetPrice "+hasFocus);

                if (hasFocus){
                    calculation_basedId=BASED_ON_NetPrice;
                }
            }
        });

        // Focus on the gross deposit switches to gross mode for prices and deposits alike.
        edt_gross_deposit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e(LomagApplication.APP_TAG, "setOnFocusChangeListener edtGrossPrice "+hasFocus);

                if (hasFocus){
                    calculation_basedId=BASED_ON_GrossPrice;
                }
            }
        });

        // Done on the gross deposit derives the net deposit from it and hides the keyboard; zero
        // or less changes nothing.
        edt_gross_deposit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String editText_Gross_price = edt_gross_deposit.getText().toString();

                    if (!TextUtils.isEmpty(editText_Gross_price)) {
                        if (Double.parseDouble(editText_Gross_price) <= 0) {
                            return true;
                        } else {
                            // The argument has no effect on get_net_Deposite; it only recomputes
                            // the net deposit.
                            get_net_Deposite(false);
                            Constants_Data.hideSoftKeyboard(getActivity());

                        }
                    }
                    return true;
                }
                return false;
            }
        });


        // Focus on the gross price switches to gross mode.
        edtGrossPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e(LomagApplication.APP_TAG, "setOnFocusChangeListener edtGrossPrice "+hasFocus);

                if (hasFocus){
                    calculation_basedId=BASED_ON_GrossPrice;
                }
            }
        });




        // Done on the gross price derives the net price and recomputes the gross value, then hides
        // the keyboard.
        edtGrossPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String editText_Gross_price = edtGrossPrice.getText().toString();

                    if (!TextUtils.isEmpty(editText_Gross_price)) {
                        if (Double.parseDouble(editText_Gross_price) <= 0) {
                            return true;
                        } else {
                            // false stops get_net_price from recomputing the gross price from the
                            // rounded net price, so the gross price keeps the typed value.
                            get_net_price(false);
                            get_gross_value();
                            Constants_Data.hideSoftKeyboard(getActivity());

                        }
                    }
                    return true;
                }
                return false;

            }
        });


        // The scan icon asks the host for a scan; the result comes back through setBarcode.
        imageViewScanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromItem = false;
                listener.onScanClickedOnRentalArticlesFragment();
            }
        });

    }
    /**
     * Both add buttons disable the form and save the same way; only the isExist flag they set
     * differs.
     */
    private void setAddItemsListener() {
        relativeLayoutAddAndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
    private void setData() {
    }
    /**
     * Runs only from the unit-list branch of onProcedureExecuted, so the default is matched
     * against a list already loaded.
     */
    private void startGetRentalUnitsDefaultProcedure() {
        GetRentalUnitsDefaultProcedure getRentalUnitsDefaultProcedure = new GetRentalUnitsDefaultProcedure();
        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(getRentalUnitsDefaultProcedure, this);
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    private void startGetRentalUnitsProcedure() {

        GetRentalUnitsProcedure getRentalUnitsProcedure = new GetRentalUnitsProcedure();
        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(getRentalUnitsProcedure, this);
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void startGetVatRatesProcedure() {
        GetVatRatesProcedure getVatRatesProcedure = new GetVatRatesProcedure();

        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(getVatRatesProcedure, this);
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * For each default unit, the inner loop stops at its first match in rentalUnitsArrayList; the
     * outer loop goes on, so the last default that matches decides the position.
     */
    private void onGetRentalUnitsDefaultProcedureExecuted(GetRentalUnitsDefaultProcedure getVatRatesProcedure) {


        try {
            RentalUnits getRentalUnits=null;
            rentalUnits_DefultsArrayList = getVatRatesProcedure.getGetRentalUnitsList();
            Log.e(LomagApplication.APP_TAG, "rentalUnits_DefultsArrayList: " + rentalUnits_DefultsArrayList.size());

            // With defaults whose ids sit at positions 3 and 1 of the unit list, the position ends
            // as 1.
            for (int i = 0; i < rentalUnits_DefultsArrayList.size(); i++) {

                RentalUnits curRentalUnits_DefultsArrayList = rentalUnits_DefultsArrayList.get(i);

                for (int j = 0; j < rentalUnitsArrayList.size(); j++) {

                     getRentalUnits = rentalUnitsArrayList.get(j);

                     if (curRentalUnits_DefultsArrayList.get_idRentalUnit()==getRentalUnits.get_idRentalUnit()){

                         selected_value_position_unit=j;
                         break;

                     }

                }

            }



            // The spinner adapter is rebuilt from the names so the default position can be
            // selected; any error is logged and the previous spinner state stays.
            if (rental_unit_name_list != null) {
                try {
                    ArrayAdapter<String> rentalscheadapter1 = new ArrayAdapter<String>
                            (getActivity(), R.layout.spinner_item, rental_unit_name_list);
                    rentalscheadapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spinnerItem_settlement_unit.setAdapter(rentalscheadapter1);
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
     * Stores the unit list, builds the name array in the same order and fills the spinner; a
     * failure, such as a null list, is only logged.
     */
    private void onGetRentalUnitsProcedureExecuted(GetRentalUnitsProcedure getRentalUnitsProcedure) {

        try {
            rentalUnitsArrayList = getRentalUnitsProcedure.getGetRentalUnitsList();
            Log.e(LomagApplication.APP_TAG, "rentalUnitsArrayList: " + rentalUnitsArrayList.size());
            // The name array always has the list's length, and display_item_data later rewrites
            // its entries by the same index.
            rental_unit_name_list = new String[rentalUnitsArrayList.size()];

            for (int i = 0; i < rentalUnitsArrayList.size(); i++) {

                RentalUnits curRentalUnits = rentalUnitsArrayList.get(i);

                rental_unit_name_list[i] = curRentalUnits.get_name();


                String currentIdUnits = String.valueOf(curRentalUnits.get_idRentalUnit());

                String rentalIdUnits = String.valueOf(rentalDocumentLines.get_idRentalUnit());

                // While editing, the unit already in rentalDocumentLines is preselected by
                // comparing ids as strings.
                if (isRental_Edited) {

                    if (rentalIdUnits.equalsIgnoreCase(currentIdUnits)) {

                        rentalDocumentLines.set_idRentalUnit(curRentalUnits.get_idRentalUnit());
                        selected_value_position_unit = i;
                    }
                }

            }
            if (rental_unit_name_list != null) {
                try {
                    ArrayAdapter<String> rentalscheadapter1 = new ArrayAdapter<String>
                            (getActivity(), R.layout.spinner_item, rental_unit_name_list);
                    rentalscheadapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spinnerItem_settlement_unit.setAdapter(rentalscheadapter1);
                    spinnerItem_settlement_unit.setSelection(selected_value_position_unit);
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            Log.e("onGetOrderStatusProcedure  ", e.toString());

        }

    }

    /**
     * The VAT list arriving is what enables the form and hides the progress bar started in
     * onCreateView; both happen before the check for a detached fragment.
     */
    private void onGetVatRatesProcedureExecuted(GetVatRatesProcedure getVatRatesProcedure) {
        // Hiding the progress bar here does not wait for the unit lookup, which may still be
        // running.
        progressBar.setVisibility(View.GONE);
        enableViews(true);
        if (getActivity() == null) {
            return;
        }
        ArrayList<ItemElement> vatRates = getVatRatesProcedure.getVatRates();
        if (vatRates != null) {
            vatRatesAdapter = new ItemElementAdapter(getActivity(), R.layout.spinner_item, vatRates);
            spinnerVatRates.setAdapter(vatRatesAdapter);
            // Each selection, including the first one Spinner reports after the adapter is set,
            // recomputes net value, gross price, gross value and gross deposit with the new rate;
            // the gross deposit field takes focus when positive.
            spinnerVatRates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
                    Log.e(LomagApplication.APP_TAG, "NewRentalFragment - spinnerVatRates setOnItemSelectedListener " + position);

                   get_net_value(true);
                   get_gross_price();
                   get_gross_Deposite();

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    Log.e(LomagApplication.APP_TAG, "NewRentalFragment - spinnerVatRates onNothingSelected ");

                }
            });
        }
    }
    /**
     * An empty barcode is accepted and clears the error; otherwise the trimmed, lower-cased text
     * must be a key of itemsFromCodes, or the device beeps, the field takes focus and the error
     * shows.
     */
    private boolean isBarcodeValid() {
        if (TextUtils.isEmpty(editTextBarcode.getText().toString())) {
            textViewBarcodeError.setVisibility(View.GONE);

            return true;
        }
        String symbol = editTextBarcode.getText().toString().trim().toLowerCase();
        if (!itemsFromCodes.containsKey(symbol)) {
            beepManager.playBeepSoundAndVibrate();
            editTextBarcode.requestFocus();
            textViewBarcodeError.setVisibility(View.VISIBLE);
            Log.i(LomagApplication.APP_TAG, "NewRentalFragment - areFieldsValid - wrong barcode");
            return false;
        }
        textViewBarcodeError.setVisibility(View.GONE);
        return true;
    }
    /**
     * The && stops at an invalid barcode, so the name field's error and focus only appear once the
     * barcode passes; an empty barcode with a known name is valid.
     */
    private boolean areFieldsValid() {
        Log.i(LomagApplication.APP_TAG, "NewRentalFragment - areFieldsValid");
        return isBarcodeValid() && isItemNameValid();
    }
    /**
     * The name must be an exact, case-sensitive key of itemsFromNames; an empty name is always
     * rejected.
     */
    private boolean isItemNameValid() {
        if (!autoCompleteTextViewName.getText().toString().equals("") && itemsFromNames.containsKey(autoCompleteTextViewName.getText().toString())) {
            textViewNameError.setVisibility(View.GONE);
            return true;
        }
        autoCompleteTextViewName.requestFocus();
        textViewNameError.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Clears the form for the next article: prices and values to "0.00", count to "1", focus to
     * the empty barcode field and errors hidden; currentItem, rentalDocumentLines and the unit
     * selection keep their values until another item replaces them.
     */
    private void resetPrices(){

        enableViews(true);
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
        editTextCount.setText("1");

        isExist=false;

        // The barcode text was just cleared, so the cursor goes to position 0.
        int position = editTextBarcode.getText().toString().length();
        editTextBarcode.requestFocus();
        editTextBarcode.setSelection(position);
        textViewNameError.setVisibility(View.GONE);
        textViewBarcodeError.setVisibility(View.GONE);

        // In automatic scan mode the next scan is requested at once, so the user can go straight
        // to the next article.
        if (!SettingsFragment.isManualScanMode(getActivity())) {
            fromItem = false;
            listener.onScanClickedOnRentalArticlesFragment();
        }
    }
    /**
     * Fills the form from an item's rental fields, where 0 means no value, then selects its unit
     * and moves focus to the count; any error inside is logged and the focus and error-hiding
     * steps still run.
     */
    private void display_item_data(StockItem stockItem) {

        try {

            autoCompleteTextViewName.setText(stockItem.getName());

            // Both deposits start as "0" so a previous item's deposit never stays when the new
            // item has none.
            edt_net_deposit.setText(String.valueOf(0));
            edt_gross_deposit.setText(String.valueOf(0));
            if (stockItem.getRent_Deposit_net()!=0){
                edt_net_deposit.setText(String.valueOf(Constants_Data.decimalFormat.format(stockItem.getRent_Deposit_net())));
            }
            if (stockItem.getRent_Deposit_gross()!=0){
                edt_gross_deposit.setText(String.valueOf(Constants_Data.decimalFormat.format(stockItem.getRent_Deposit_gross())));
            }

            // A missing rental net price falls back to unitPrice, which is 0 right after a barcode
            // match and the issue-info price once that lookup returns.
            if (stockItem.getRent_Price_net()!=0){
                edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(stockItem.getRent_Price_net())));

            }else {
                edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(unitPrice)));
            }

            // The gross price is only preset when the item has one, and get_net_value(true) just
            // below rewrites it from the net price and VAT.
            if (stockItem.getRent_Price_gross()!=0){
                edtGrossPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(stockItem.getRent_Price_gross())));
            }

            // With rental net price 0, unitPrice 12.5, count 1 and VAT 8, this gives net value
            // 12.5 and gross price 13.5 before formatting.
            get_net_value(true);

            // The item's unit id is matched against the loaded units; with no match the spinner
            // keeps the previous position, and with the unit list not yet loaded the loop does
            // nothing.
            rentalDocumentLines.set_idRentalUnit(stockItem.getRent_Unit_id());
            for (int i = 0; i < rentalUnitsArrayList.size(); i++) {

                RentalUnits curRentalUnits = rentalUnitsArrayList.get(i);

                rental_unit_name_list[i] = curRentalUnits.get_name();

                String currentIdUnits = String.valueOf(curRentalUnits.get_idRentalUnit());

                String rentalIdUnits = String.valueOf(rentalDocumentLines.get_idRentalUnit());

                if (rentalIdUnits.equalsIgnoreCase(currentIdUnits)) {

                    rentalDocumentLines.set_idRentalUnit(curRentalUnits.get_idRentalUnit());
                    selected_value_position_unit = i;
                }

            }

            spinnerItem_settlement_unit.setSelection(selected_value_position_unit);

        }catch (Exception e){
            Log.e("display_item_data  ", e.toString());

        }

        // Runs outside the try, so focus still goes to the count after an error.
        editTextCountsetFocus();

        textViewNameError.setVisibility(View.GONE);
        textViewBarcodeError.setVisibility(View.GONE);

    }

    /**
     * Moves focus to the count, selects its whole text and toggles the soft keyboard with
     * SHOW_FORCED.
     */
    private void editTextCountsetFocus(){
        // Focusing remarks first and then clearing focus makes the count take focus anew.
        if (editTextRemarks!=null) {
            editTextRemarks.requestFocus();
        }
        if (editTextCount!=null) {
            editTextCount.clearFocus();
            editTextCount.requestFocus();
            // The selection runs from the end back to 0, so all of the count is selected and the
            // next keystroke replaces it.
            editTextCount.setSelection(editTextCount.getText().length(), 0);
        }
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // toggleSoftInput toggles, so the keyboard's state afterwards depends on its
                    // state before the call.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        } catch (Exception e) {
            Log.e("showSoftKeyboard Exception", e.toString());
        }
    }

    /**
     * Takes the shared item maps from SelectedWarehouseData in place of this fragment's empty
     * ones, builds the name suggestions and reapplies any barcode already typed.
     */
    private void display_item_adapter() {
        itemsFromCodes = SelectedWarehouseData.getInstance().getItemsFromCodes();
        itemsFromNames = SelectedWarehouseData.getInstance().getItemsFromNames();

        if (itemsFromNames != null) {

            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - itemsFromNames " + itemsFromNames.size());

            // The suggestions are built from the by-id map's values, so each item appears once and
            // in that map's order.
            ArrayList<StockItem> stockItemsList = new ArrayList<StockItem>(SelectedWarehouseData.getInstance()
                    .getItemsFromIds().values());

            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - stockItemsList " + stockItemsList.size());
            for (int i = 0; i < stockItemsList.size(); i++) {
                StockItem curStockItem = stockItemsList.get(i);
                Log.e(LomagApplication.APP_TAG, "NewRentalFragment - stockItem " + curStockItem.getName());
            }

            stockItemsAdapter = new ArrayAdapter<StockItem>(getActivity(),
                    android.R.layout.simple_list_item_1, stockItemsList);
            autoCompleteTextViewName.setAdapter(stockItemsAdapter);
            // Suggestions appear after one typed character.
            autoCompleteTextViewName.setThreshold(1);
        }
        // A barcode typed or scanned before the maps arrived is matched again now through
        // setBarcode.
        String editTextBarcodeS = editTextBarcode.getText().toString();
        if (!TextUtils.isEmpty(editTextBarcodeS)) {
            setBarcode(editTextBarcodeS);
        }
    }


    /**
     * Public entry for scan results from the host: null becomes "", the text is trimmed and
     * lower-cased, written into the field and either loads the item or is reported to the host as
     * unknown.
     */
    public void setBarcode(String text) {
        try {
            if (text == null) {
                text = "";
            }
            // The lower-cased text is what the field shows afterwards, so barcodes appear in lower
            // case.
            text = text.trim().toLowerCase();
            if (TextUtils.isEmpty(text) || text.equalsIgnoreCase("null") || text.equalsIgnoreCase("NULL")) {
                isBarcodeValid();
            } else {
                if (editTextBarcode != null) {
                    editTextBarcode.setText(text);
                    if (itemsFromCodes.containsKey(text)) {
                        onBarcodeChanged(text);
                    } else {
                        // No item has this barcode; the host gets the field's text, which is the
                        // lower-cased barcode set just above.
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
     * Shows the progress bar, hidden again when GetItemsTotalCount returns, and asks for the
     * item's count at the given date.
     */
    private void startGetItemsTotalCountProcedure(StockItem currentItem, Date date) {
        showProgressBar();
        Log.e(LomagApplication.APP_TAG, "[startGetItemsTotalCountProcedure] itemId: " + currentItem.getId());
        ProcedureExecutionAsyncTask getItemsTotalCountTask = new ProcedureExecutionAsyncTask(new GetItemsTotalCount(currentItem, date), this);
        getItemsTotalCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Reloads names and codes for the warehouse; the ResultSet goes on to
     * onGetItemsNamesAndCodesProcedure.
     */
    private void startGetItemsNamesAndCodesProcedure(Warehouse selectedWarehouse) {


        GetItemsNamesAndCodes getItemsNamesAndCodes = new GetItemsNamesAndCodes(selectedWarehouse);
        ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(getItemsNamesAndCodes, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * The serial-number lookup runs with a null argument, and its result handler does nothing.
     */
    private void startGetItemsWithSerialNrSupportProcedure() {


        GetItemsWithSerialNrSupport getItemsWithSerialNrSupport = new GetItemsWithSerialNrSupport(null);
        ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(getItemsWithSerialNrSupport, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The ResultSet is handed to a second task that receives this fragment as its
     * GetResultInterface.
     */
    private void onGetItemsNamesAndCodesProcedure(ResultSet resultSet) {
        GetItemNameAndCodesResultProcedureAsyncTask resultTask =
                new GetItemNameAndCodesResultProcedureAsyncTask(this, resultSet);
        resultTask.execute();

    }

    /**
     * Rebuilds the name adapter from the maps in SelectedWarehouseData; an error is logged and the
     * serial-number lookup still starts.
     */
    @Override
    public void onGetItemsNamesAndCodesGotResult() {

        try {
            display_item_adapter();

        } catch (Exception e) {
            Log.e("onGetItemsWithSerialNrSupportProcedure  ", e.toString());
        }

        // Started after the adapter is rebuilt, so it always follows a names-and-codes reload.
        startGetItemsWithSerialNrSupportProcedure();


    }

    /**
     * Only the names-and-codes result is used here; this and the next two GetResultInterface
     * callbacks have empty bodies.
     */
    @Override
    public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> stockItemGroups) {

    }


    @Override
    public void onGetMatchingDocNrProcedureResult(ArrayList<Document> matchingDocuments) {

    }

    @Override
    public void onGetContactPersonsGotResult(ArrayList<ContactPerson> contactPersons) {

    }

    private void onGetItemsWithSerialNrSupportProcedure() {


    }

    /**
     * Number parser for user text: an empty string is 0, and a trailing '.' is completed, so "3."
     * becomes "3.0" and parses to 3.0.
     */
    private double parseDouble(String value) {
        if (value.isEmpty()) {
            return 0;
        }
        // A trailing separator is completed with "0" so a number still being typed can be parsed.
        if (value.charAt(value.length() - 1) == '.') {
            value += "0";
        }
        if (value.charAt(value.length() - 1) == ',') {
            value += "0";
        }
        return Double.parseDouble(value);
    }

    /**
     * Shows a message with one OK button that only dismisses the dialog.
     */
    private void showOKDialog(String message) {
        new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * After the warehouse element is stored, the cached stock of its item is updated, the element
     * id is put on the rental line, and the rental article is saved.
     */
    private void onAddDocumentElementProcedureExecuted(AddDocumentElementProcedure addDocumentElementProcedure) {


            Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
            // Stops the chain with a stock-level message only when the procedure reports too large
            // an amount and the fragment in R.id.container is an AddDocumentElementFragment.
            if (addDocumentElementProcedure.isAmountTooLarge() && (curFragment instanceof AddDocumentElementFragment)) {
                showOKDialog(getString(R.string.stock_level_error));
                return;
            }

            DocumentElement docElement = addDocumentElementProcedure.getDocElement();

            DocumentType currentDocType = SelectedWarehouseData.getInstance().getCurrentDocType();

            HashMap<String, StockItem> itemsFromCodes = SelectedWarehouseData.getInstance().getItemsFromCodes();

            HashMap<String, StockItem> itemsFromNames = SelectedWarehouseData.getInstance().getItemsFromNames();

            HashMap<Integer, StockItem> itemsFromIds = SelectedWarehouseData.getInstance().getItemsFromIds();

            StockItem item = null;
            if (itemsFromIds != null) {
                item = itemsFromIds.get(docElement.getItem().getId());

                // Types 1 and 11 add to the cached stock and value, types 2, 10 and 25 subtract;
                // for type 25, a count of 3 at unit price 4 on a stock of 10 leaves 7 and lowers
                // the value by 12.
                if (currentDocType.getId() == 1 || currentDocType.getId() == 11) {
                    item.setInitialState(item.getInitialState() + docElement.getCount());
                    item.setInitialPrice(item.getInitialPrice() + docElement.getCount() * docElement.getUnitPrice());
                } else if (currentDocType.getId() == 2 || currentDocType.getId() == 10 || currentDocType.getId() == 25) {
                    item.setInitialState(item.getInitialState() - docElement.getCount());
                    item.setInitialPrice(item.getInitialPrice() - docElement.getCount() * docElement.getUnitPrice());
                }
                // The updated item is put back under its barcode, name and id, so later lookups
                // through any of the three maps return it.
                itemsFromCodes.put(item.getBarcode(), item);
                itemsFromNames.put(item.getName(), item);
                itemsFromIds.put(item.getId(), item);
            }

        // The inserted element id is stored on the rental line through set_id_Document before the
        // line is sent.
        rentalDocumentLines.set_id_Document(addDocumentElementProcedure.getId_getInsertedElement());

        add_Rental_Articles();



    }

    /**
     * Last step of the save chain: Add and exit hides the keyboard and leaves the screen, Add next
     * clears the form, which also enables it again.
     */
    private void onAddRentalArticleProcedureExecuted(AddRentalArticleProcedure addRentalArticleProcedure) {
        if (isExist) {
            Constants_Data.hideSoftKeyboard(getActivity());
            mainActivity.popBackStack();
        }else {
            resetPrices();
        }

    }
    /**
     * This step runs after the rental record is stored, or with the placed rental's id for a later
     * article. It builds the warehouse element from the current item, the count and str_unitPrice,
     * not from the rental price fields.
     */
    private void onAddRentalProcedureExecuted(AddRentalProcedure addRentalProcedure) {

        Log.e("onAddRentalProcedureExecuted  ", "onAddRentalProcedureExecuted");

        // Later articles go into this rental and its document.
        rentalId = addRentalProcedure.getGetInsertedRentalId();
        rental_placed = true;

        // An empty count is saved as 0; other text goes through parseDouble.
        String editTextCountS = editTextCount.getText().toString();

        documentElement = new DocumentElement(getActivity());
        User user = new User();
        user.setId(AndroidUserData.getInstance().getUser(getActivity()));
        documentElement.setItem(currentItem);
        documentElement.setCount(editTextCountS.equals("") ? 0 : parseDouble(editTextCountS));
        // The warehouse element uses the issue-info price, which is 0 when that lookup has not
        // returned since the last barcode match.
        documentElement.setUnitPrice(Double.parseDouble(str_unitPrice));
        documentElement.setDocument(SelectedWarehouseData.getInstance().getCurrentDocument());
        documentElement.setUser(user);
        documentElement.setRemarks(editTextRemarks.getText().toString());

        // No serial numbers are passed and checkAmount is false.
        startAddDocumentElementProcedure(documentElement, null, false);


    }
    /**
     * Copies the rental defaults into currentItem only when the reply is for that item, so a reply
     * for an earlier item leaves it unchanged; the form is redisplayed either way.
     */
    private void onGetRentalPriceDefaultProcedure(GetRentalPriceDefaultProcedure getRentalPriceDefaultProcedure) {
        StockItem stockItem=getRentalPriceDefaultProcedure.getGetStockItem();
        // Comparing ids also covers the case where the user chose another item while this lookup
        // was running.
        if (currentItem.getId()==stockItem.getId()){

            currentItem.setRent_Price_net(stockItem.getRent_Price_net());
            currentItem.setRent_Price_gross(stockItem.getRent_Price_gross());
            currentItem.setRent_Unit_id(stockItem.getRent_Unit_id());
            currentItem.setRent_Deposit_net(stockItem.getRent_Deposit_net());
            currentItem.setRent_Deposit_gross(stockItem.getRent_Deposit_gross());

        }

        // Redisplaying sets prices, deposits and unit from the defaults just copied.
        display_item_data(currentItem);




    }
    /**
     * The inserted document id goes onto the rental header before it is saved, so the rental
     * refers to the new document.
     */
    private void onAddDocumentProcedure(AddDocumentProcedure addDocumentProcedure) {


        rentalDocuments.set_idDocument(addDocumentProcedure.getGetInsertedDocumentId());

        Log.e("onAddDocumentProcedure  ", "onAddDocumentProcedure");

        add_Rental();

    }


    /**
     * Loads the item for a known barcode: name, current item, stock count, form values, then the
     * issue-info and rental-default lookups, whose results redisplay the form; errors are logged.
     */
    private void onBarcodeChanged(String text) {
        try {
            if (text == null) {
                text = "";
            }
            text = text.trim().toLowerCase();
            Log.e("onBarcodeChanged  text fromItem", text+" "+fromItem);
            if (TextUtils.isEmpty(text) || text.equalsIgnoreCase("null") || text.equalsIgnoreCase("NULL")) {

            } else {
                if (itemsFromCodes.containsKey(text)) {
                    // Runs only while fromItem is false; a pick from the name list sets it true.
                    if (fromItem==false) {
                        StockItem stockItem = itemsFromCodes.get(text);

                        autoCompleteTextViewName.setText(stockItem.getName());
                        currentItem = stockItem;
                        Log.e(LomagApplication.APP_TAG, "onBarcodeChanged item getId: " + stockItem.getId());

                        SelectedWarehouseData.getInstance().setCurrentItem(stockItem);

                        // The price is reset so the form does not show the previous item's
                        // issue-info price while the new one is loading.
                        str_unitPrice = "0";
                        unitPrice = 0;
                        startGetItemsTotalCountProcedure(currentItem, new Date());
                        // Shows the item at once with what is known; the net price may read 0
                        // until one of the two lookups below returns.
                        display_item_data(stockItem);

                        GetItemIssueInfo getItemIssueInfoProcedure = new GetItemIssueInfo(currentItem.getId(), parseDouble(editTextCount.getText().toString()));
                        ProcedureExecutionAsyncTask getItemIssueInfo = new ProcedureExecutionAsyncTask(getItemIssueInfoProcedure, NewRentalArticlesFragment_OLD.this);
                        getItemIssueInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        GetRentalPriceDefaultProcedure priceDefaultProcedure = new GetRentalPriceDefaultProcedure(String.valueOf(currentItem.getId()));
                        ProcedureExecutionAsyncTask priceDefaultProcedureAsyncTask = new ProcedureExecutionAsyncTask(priceDefaultProcedure, NewRentalArticlesFragment_OLD.this);
                        priceDefaultProcedureAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        SelectedWarehouseData.getInstance().getCurrentDocType().getId();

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
     * Derives the net deposit from the gross deposit as gross / (1 + rate / 100): a gross deposit
     * of 123 at rate 23 gives 100; any parse error writes "0.0".
     */
    private void get_net_Deposite(boolean setCursorSize) {
        VatRates currentVatRate = new VatRates();

        try {

            if (vatRatesAdapter != null && vatRatesAdapter.getCount() > 0) {
                // A spinner with nothing selected reports -1, so the first VAT rate is used; with
                // no VAT list a new VatRates is used instead.
                currentVatRate = (VatRates) vatRatesAdapter.getItem(spinnerVatRates.getSelectedItemPosition() == -1 ? 0 : spinnerVatRates.getSelectedItemPosition());
            }
            double vat_rate = currentVatRate.getRate();
            String vat_name = currentVatRate.getName();
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_Deposite vat_rate getId " + currentVatRate.getId());
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_Deposite vat_rate " + vat_rate);
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_Deposite getName " + vat_name);



            double gross_deposit = Double.parseDouble(edt_gross_deposit.getText().toString());
            // A rate of 0 gives a divisor of exactly 1, so the net deposit equals the gross one.
            double vat_price = 1d + (vat_rate != 0 ? vat_rate * 1d / 100 : 0);
            double deposit_net = (gross_deposit / vat_price);

            edt_net_deposit.setText(String.valueOf(Constants_Data.decimalFormat.format(deposit_net)));


            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - net_Deposite " + deposit_net);

        } catch (Exception e) {
            // Any failure, such as gross text that does not parse, leaves "0.0" in the net
            // deposit.
            edt_net_deposit.setText("0.0");

        }

    }


    /**
     * Derives the net price from the gross price the same way as the deposit: 123 at rate 23 gives
     * 100, which then feeds get_net_value.
     */
    private void get_net_price(boolean setCursorSize) {
        VatRates currentVatRate = new VatRates();

        try {

            if (vatRatesAdapter != null && vatRatesAdapter.getCount() > 0) {
                currentVatRate = (VatRates) vatRatesAdapter.getItem(spinnerVatRates.getSelectedItemPosition() == -1 ? 0 : spinnerVatRates.getSelectedItemPosition());
            }
            double vat_rate = currentVatRate.getRate();
            String vat_name = currentVatRate.getName();
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_price vat_rate getId " + currentVatRate.getId());
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_price vat_rate " + vat_rate);
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_price getName " + vat_name);



            double gross_price = Double.parseDouble(edtGrossPrice.getText().toString());
            double vat_price = 1d + (vat_rate != 0 ? vat_rate * 1d / 100 : 0);
            double net_price = (gross_price / vat_price);

            edtNetPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(net_price)));


            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_price " + net_price);
            // The flag is passed on: true also rewrites the gross price from this net price, false
            // keeps the typed gross price.
            get_net_value(setCursorSize);




        } catch (Exception e) {
            edtNetPrice.setText("0.0");

        }


    }

    /**
     * Net value is count times net price, with an empty field counting as 0: count 3 and net price
     * 2.5 give 7.5; with the flag true the gross price and gross value follow.
     */
    private void get_net_value(boolean setCursorSize) {

        VatRates currentVatRate = new VatRates();


        try {



            if (vatRatesAdapter != null && vatRatesAdapter.getCount() > 0) {
                currentVatRate = (VatRates) vatRatesAdapter.getItem(spinnerVatRates.getSelectedItemPosition() == -1 ? 0 : spinnerVatRates.getSelectedItemPosition());
            }
            double vat_rate = currentVatRate.getRate();
            String vat_name = currentVatRate.getName();

            String net_gross = edtNetPrice.getText().toString();
            String editTextCountS = editTextCount.getText().toString();

            double qta=0;
            if (!TextUtils.isEmpty(editTextCountS)){
                 qta=Double.parseDouble(editTextCountS);
            }
            double net_price=0;
            if (!TextUtils.isEmpty(net_gross)){
                net_price=Double.parseDouble(net_gross);
            }

            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_value vat_rate getId " + currentVatRate.getId());
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_value vat_rate " + vat_rate);
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_value getName " + vat_name);
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_value net_price " + net_price);

            // The VAT rate read above only goes to the log here; the net value does not depend on
            // it.
            double net_value = (qta * net_price);
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_value net_value " + net_value);
            edtNet_value.setText(String.valueOf(Constants_Data.decimalFormat.format(net_value)));

            // Only the true case continues the chain into get_gross_price and get_gross_value.
            if (setCursorSize) {

                get_gross_price();
            }

        } catch (Exception e) {
            edtNet_value.setText("0.0");
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_value "+e.toString());
        }
    }


    /**
     * Gross deposit is net plus net times rate / 100: 100 at rate 23 gives 123; when the result is
     * positive, the gross deposit field takes focus with the cursor at the end.
     */
    private void get_gross_Deposite() {

        VatRates currentVatRate = new VatRates();

        try {

            if (vatRatesAdapter != null && vatRatesAdapter.getCount() > 0) {
                currentVatRate = (VatRates) vatRatesAdapter.getItem(spinnerVatRates.getSelectedItemPosition() == -1 ? 0 : spinnerVatRates.getSelectedItemPosition());
            }
            double vat_rate = currentVatRate.getRate();
            String vat_name = currentVatRate.getName();
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_Deposite vat_rate getId " + currentVatRate.getId());
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_Deposite vat_rate " + vat_rate);
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_Deposite getName " + vat_name);


            double price = Double.parseDouble(edt_net_deposit.getText().toString());
            // Rate 0 adds nothing, so the gross deposit equals the net deposit.
            double vat_price = (vat_rate == 0 ? 0 : vat_rate * price / 100);
            double deposit_gross = (price + vat_price);

            edt_gross_deposit.setText(String.valueOf(Constants_Data.decimalFormat.format(deposit_gross)));

            String grossPrice = edt_gross_deposit.getText().toString();
            int position=0;
            position = grossPrice.length();

            // The formatted text is parsed back to decide whether the field takes focus; a parse
            // error ends in the catch and writes "0.0".
            if (!TextUtils.isEmpty(grossPrice)) {
                if (Double.parseDouble(grossPrice) <= 0) {

                } else { edt_gross_deposit.requestFocus();
                    edt_gross_deposit.setSelection(position);
                }
            }

            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - edt_gross_deposit " + deposit_gross);

        } catch (Exception e) {
            edt_gross_deposit.setText("0.0");

        }

    }


    /**
     * Gross price is net price plus VAT, then the gross value is recomputed; when the result is
     * positive the gross price field takes focus.
     */
    private void get_gross_price() {

        VatRates currentVatRate = new VatRates();

        try {

            if (vatRatesAdapter != null && vatRatesAdapter.getCount() > 0) {
                currentVatRate = (VatRates) vatRatesAdapter.getItem(spinnerVatRates.getSelectedItemPosition() == -1 ? 0 : spinnerVatRates.getSelectedItemPosition());
            }
            double vat_rate = currentVatRate.getRate();
            String vat_name = currentVatRate.getName();
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_gross_price vat_rate getId " + currentVatRate.getId());
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_gross_price vat_rate " + vat_rate);
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_gross_price getName " + vat_name);


            double price = Double.parseDouble(edtNetPrice.getText().toString());
            // With net price 12.5 and rate 8, VAT is 1 and the gross price 13.5.
            double vat_price = (vat_rate == 0 ? 0 : vat_rate * price / 100);
            double common_price = (price + vat_price);

            edtGrossPrice.setText(String.valueOf(Constants_Data.decimalFormat.format(common_price)));

            String grossPrice = edtGrossPrice.getText().toString();
            int position=0;
            position = grossPrice.length();

            if (!TextUtils.isEmpty(grossPrice)) {
                if (Double.parseDouble(grossPrice) <= 0) {

                } else { edtGrossPrice.requestFocus();
                    edtGrossPrice.setSelection(position);
                }
            }
            // The gross value always follows a new gross price, so both stay in step with the
            // count.
            get_gross_value();

            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_gross_price " + common_price);

        } catch (Exception e) {
            edtGrossPrice.setText("0.0");

        }

    }

    /**
     * Gross value is count times gross price, and 0 when either is 0 or empty: 13.5 times 2 gives
     * 27.
     */
    private void get_gross_value() {
        try {
            String grossPrice = edtGrossPrice.getText().toString();
            String editTextCountS = editTextCount.getText().toString();

            double qta=0;
            if (!TextUtils.isEmpty(editTextCountS)){
                qta=Double.parseDouble(editTextCountS);
            }

            double gross_price=0;
            if (!TextUtils.isEmpty(grossPrice)){
                gross_price=Double.parseDouble(grossPrice);
            }

            double gross_value=0;

            // Either factor being zero skips the product and leaves the value at 0.
            if (gross_price !=0 && qta !=0) {
                gross_value = gross_price * qta;
            }
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_net_value gross_value " + gross_value);
            editTextGrossValue.setText(String.valueOf(Constants_Data.decimalFormat.format(gross_value)));
        } catch (Exception e) {
            editTextGrossValue.setText("0.0");
            Log.e(LomagApplication.APP_TAG, "NewRentalFragment - get_gross_value " + e.toString());
        }


    }
    /**
     * Runs any procedure on the thread pool with this fragment as listener; the result returns to
     * onProcedureExecuted.
     */
    private void executeProcedure(final Procedure procedure) {
        ProcedureExecutionAsyncTask exportArticleTask = new ProcedureExecutionAsyncTask(procedure, this);
        exportArticleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saving is a chain of callbacks, one procedure after another. AddDocumentProcedure runs, then
     * onAddDocumentProcedure starts AddRentalProcedure. Its result builds a DocumentElement for
     * AddDocumentElementProcedure, and that result starts AddRentalArticleProcedure. The last step
     * either closes the screen or resets the form. Views stay disabled for the whole chain; only
     * resetPrices, a validation failure or an error while reading the fields enables them again.
     */
    private void Add_item() {


        // The three strings are read before the recompute below; the saved values are read again
        // afterwards from the fields.
        String editTextCountS = editTextCount.getText().toString();
        String net_price = edtNetPrice.getText().toString();
        String gross_price = edtGrossPrice.getText().toString();
        // Needs a known barcode, or an empty one, and an exact item name; a failed check enables
        // the form again.
        if (areFieldsValid()) {
                if (!TextUtils.isEmpty(editTextCountS)) {
                    // A count of zero or less stops the save with a message and enables the form
                    // again.
                    if (Double.parseDouble(editTextCountS) <= 0) {
                        Toast.makeText(getActivity(), getString(R.string.price_times_quantity_lower_bound), Toast.LENGTH_LONG).show();

                        enableViews(true);
                    }else {

                        // The progress bar stays visible through the save chain; the catch below
                        // hides it on failure.
                        progressBar.setVisibility(ProgressBar.VISIBLE);

                        // The derived fields are recomputed from the side the user last edited, so
                        // the saved values match what the form shows.
                        if (calculation_basedId==BASED_ON_NetPrice){

                            get_net_value(true);
                            get_gross_Deposite();

                        }else if (calculation_basedId==BASED_ON_GrossPrice){

                            get_net_price(true);

                            get_net_Deposite(true);

                        }

                        try {
                            VatRates vat_rates = new VatRates();
                            int vat_rate = 0;
                            // The line stores the VAT rate's id, not its percentage; with no VAT
                            // list the id stays 0.
                            if (vatRatesAdapter != null && vatRatesAdapter.getCount() > 0) {
                                vat_rates = (VatRates) vatRatesAdapter.getItem(spinnerVatRates.getSelectedItemPosition() == -1 ? 0 : spinnerVatRates.getSelectedItemPosition());

                                vat_rate = (vat_rates.getId());
                            }

                            Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - gross_price vat_rate getId " + vat_rate);
                            Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - orderId " + rentalId);
                            Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment item_getId: " + currentItem.getId());
                            Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment item getName: " + currentItem.getName());

                            // Values are parsed from the fields as formatted by the recompute;
                            // text that does not parse ends in the catch, which enables the form
                            // again.
                            rentalDocumentLines.set_idItem(currentItem.getId());
                            rentalDocumentLines.set_Quantity(Double.parseDouble(editTextCount.getText().toString()));
                            rentalDocumentLines.set_net_price(Double.parseDouble(edtNetPrice.getText().toString()));
                            rentalDocumentLines.set_gross_price(Double.parseDouble(edtGrossPrice.getText().toString()));
                            rentalDocumentLines.set_net_deposite(Double.parseDouble(edt_net_deposit.getText().toString()));
                            rentalDocumentLines.set_gross_deposite(Double.parseDouble(edt_gross_deposit.getText().toString()));
                            rentalDocumentLines.set_idVat(vat_rate);
                            rentalDocumentLines.set_idUser(AndroidUserData.getInstance().getUser(getActivity()));
                            rentalDocumentLines.set_Remarks(editTextRemarks.getText().toString());
                            rentalDocumentLines.set_discount(0);

                            // The document and the rental are created only when none is placed
                            // yet (from the arguments or an earlier article); otherwise only the
                            // warehouse line and its rental line are added.
                            if (!rental_placed) {
                                startAddDocumentProcedure(new Date());
                            } else {
                                // A rental already exists, so its id is wrapped in an
                                // AddRentalProcedure and passed straight to the callback, and the
                                // rest of the chain runs as if the rental had just been stored.
                                AddRentalProcedure placedRental = new AddRentalProcedure();
                                placedRental.setGetInsertedRentalId(rentalId);
                                onAddRentalProcedureExecuted(placedRental);
                            }

                        } catch (Exception e) {
                            // Errors in building the line are logged, and progress and inputs are
                            // restored so the user can try again.
                            Log.e(LomagApplication.APP_TAG, "NewOrderArticlesFragment - Add_item " + e.toString());
                            hideProgressBar();
                            enableViews(true);
                        }





                    }
                }else {
                    Toast.makeText(getActivity(), getString(R.string.price_times_quantity_lower_bound), Toast.LENGTH_LONG).show();
                    enableViews(true);
                }
            }else {
                enableViews(true);
            }
        }

    /**
     * Wraps the element, serial numbers and amount flag in an AddDocumentElementProcedure;
     * onAddDocumentElementProcedureExecuted gets the result.
     */
    private void startAddDocumentElementProcedure(DocumentElement docElement,
                                                  Collection<SerialNumber> serialNumbersForAdding, boolean checkAmount) {
        Procedure addDocumentElementProcedure = new AddDocumentElementProcedure(docElement,
                serialNumbersForAdding, checkAmount, getActivity());
        executeProcedure(addDocumentElementProcedure);
    }
    /**
     * Marks the current document as empty in SelectedWarehouseData before the new document is
     * inserted.
     */
    private void startAddDocumentProcedure(Date date) {
        SelectedWarehouseData.getInstance().setCurrentDocumentEmpty(true);

        AddDocumentProcedure procedure = new AddDocumentProcedure(createDocumentFromFields(date));
        ProcedureExecutionAsyncTask addDocumentTask = new ProcedureExecutionAsyncTask(procedure, this);
        addDocumentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Builds the document header from the rental: its number becomes the document name, plus its
     * remarks and contact, the current document type and warehouse, the given date and the
     * logged-in user.
     */
    private Document createDocumentFromFields(Date date) {

        Document document = new Document();

        document.setName(rentalDocuments.get_documentNumber());
        DocumentType currentDocType = SelectedWarehouseData.getInstance().getCurrentDocType();
        document.setDocumentType(currentDocType);

        document.setDate(date);
        document.setRemarks(rentalDocuments.get_remarks());

        document.setContactPerson(rentalDocuments.getContactPerson());

        Warehouse warehouse = SelectedWarehouseData.getInstance().getSelectedWarehouse();
        document.setWarehouse(warehouse);
        User user = new User();
        user.setId(AndroidUserData.getInstance().getUser(getActivity()));
        document.setUser(user);

        return document;
    }

    /**
     * Sends the one reused rental line as a list; the list is empty, and nothing is sent, only
     * when rentalDocumentLines is null.
     */
    private void add_Rental_Articles() {

        ArrayList<RentalDocumentLines> rentalArticlesList = new ArrayList<>();

        if (rentalDocumentLines != null) {
            rentalArticlesList.add(rentalDocumentLines);
        }

        if (rentalArticlesList.size() > 0) {
            AddRentalArticleProcedure procedure=new AddRentalArticleProcedure(rentalArticlesList,getActivity());
            executeProcedure(procedure);
        }

    }
    /**
     * Sends the rental header as a one-element list; onAddRentalProcedureExecuted receives the
     * result.
     */
    private void add_Rental() {


        ArrayList<RentalDocuments> rentalArrayList = new ArrayList<>();

        if (rentalDocuments != null) {
            rentalArrayList.add(rentalDocuments);
        }

        if (rentalArrayList.size() > 0) {
            AddRentalProcedure procedure=new AddRentalProcedure(rentalArrayList,getActivity());
            executeProcedure(procedure);
        }



    }

    /**
     * VAT spinner adapter that finds positions by item id instead of by equals, keeping an
     * id-to-position map beside the list.
     */
    private class ItemElementAdapter extends ArrayAdapter<ItemElement> {

        private HashMap<Integer, Integer> posMap = new HashMap<Integer, Integer>();
        private int maxItemPos;
        /**
         * Positions follow list order: ids 5 and 9 map to 0 and 1; with duplicate ids the later
         * position wins.
         */
        public ItemElementAdapter(Context context, int resource, List<ItemElement> objects) {
            super(context, resource, objects);

            int i = 0;
            for (ItemElement item : objects) {
                posMap.put(item.getId(), i++);
            }
            maxItemPos = i;
        }

        /**
         * An element with id 9 from the example gives 1, and null or an unknown id gives 0.
         */
        @Override
        public int getPosition(ItemElement item) {
            Log.i(LomagApplication.APP_TAG, "NewRentalFragment - getPosition - item:" + item);
            if (item != null && posMap.containsKey(item.getId())) {
                return posMap.get(item.getId());
            }
            return 0;
        }

        /**
         * add appends at the end, so the new item's position is the next index; only the
         * constructor and add keep the map in step.
         */
        @Override
        public void add(ItemElement item) {
            super.add(item);
            posMap.put(item.getId(), maxItemPos++);
        }
    }


    /**
     * Clears the shared static adapter only when this view's name field still uses it, so an
     * adapter set by another instance stays.
     */
    @Override
    public void onDestroyView() {
        if (autoCompleteTextViewName != null && autoCompleteTextViewName.getAdapter() == stockItemsAdapter) {
            stockItemsAdapter = null;
        }
        super.onDestroyView();
    }

    /**
     * Returns false for every key, so key events are not consumed by this fragment.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
