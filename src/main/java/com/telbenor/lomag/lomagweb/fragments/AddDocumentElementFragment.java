/*
 * Drives the form for adding one element to the current warehouse document: an item found by a
 * scanned or typed code (including GS1 element strings) or by a name suggestion, with its
 * quantity, price or value, location, lot number and expiration date. Picking an item starts
 * background procedures through ProcedureExecutionAsyncTask, and onProcedureExecuted routes each
 * result back to fill stock totals, proposed prices, deliveries, picking lists or serial numbers.
 * Shared state sits in the SelectedWarehouseData singleton and in static location and suggestion
 * adapters, and several boolean flags make text watchers skip changes the code writes itself.
 * Saving validates the fields, builds a DocumentElement and hands it to the hosting MainActivity
 * through AddDocumentElementFragmentListener; items with serial numbers first go through a chooser
 * fragment and a final item lookup.
 */
package com.telbenor.lomag.lomagweb.fragments;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddDocumentRelationsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemDeliveryProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemIssueInfo;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemPickingProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemWithSameNameBarcodeUnit;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsTotalCount;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPWDocumentProposedItemPrice;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPZDocumentProposedItemPrice;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetSerialsForDeliverysProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentRelations;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.gs1.ElementStrings;
import com.telbenor.lomag.lomagweb.utils.BeepManager;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.DialogUtils;
import com.telbenor.lomag.lomagweb.utils.FormControler;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AddDocumentElementFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {

    /**
     * Keys for the saved instance state. onSaveInstanceState and setInstanceStateValues write and
     * read the same strings as literals, so a key changed here must also be changed in both of
     * those methods or the fields stop being restored.
     */
    private static final String BARCODE_SAVE_INSTANCE_TAG = "barcode";
    private static final String PHOTO_PATH_INSTANCE_TAG = "photo_path";
    private static final String NAME_SAVE_INSTANCE_TAG = "name";
    private static final String QUANTITY_SAVE_INSTANCE_TAG = "quantity";
    private static final String LOT_NR_SAVE_INSTANCE_TAG = "lot_nrs";
    private static final String LOCATION_SAVE_INSTANCE_TAG = "location";
    private static final String ACTUAL_STATE_SAVE_INSTANCE_TAG = "act_state";
    private static final String PRICE_SAVE_INSTANCE_TAG = "price";
    private static final String VALUE_SAVE_INSTANCE_TAG = "value";
    private static final String REMARKS_SAVE_INSTANCE_TAG = "remarks";
    private static final String VALUE_ISSUE_SAVE_INSTANCE_TAG = "value_issue";
    private static final String QUANTITY_ISSUE_SAVE_INSTANCE_TAG = "quantity_issue";
    private static final String LEFT_ON_STOCK_SAVE_INSTANCE_TAG = "left_on_stock";
    private static final String EXP_DATE_SAVE_INSTANCE_TAG = "exp_date";


    /**
     * Maps a location code to a DocumentElement holding that location and a count: -1 when built
     * by updateLocations, a stock figure when built from deliveries. It is static, so it outlives
     * the view; updateLocations, showPickingLocations and updateLocationsCount each replace it.
     * Validation and the location watchers look codes up here after cutting the field text at the
     * first ';'.
     */
    private static HashMap<String, DocumentElement> locationMap;
    /**
     * Drop-down adapter for the location field, static like locationMap. setInstanceStateValues
     * clears it when the view is created without saved state and deleteAdapters clears it after a
     * type 2 save; types 2 and 10 reuse it in onCreateView instead of asking the host for
     * locations.
     */
    private static ArrayAdapter<DocumentElement> locationAdapter;
    /**
     * Name suggestions for the item field. setStockItemsAdapter and onCreateView replace it,
     * hashMapsUpdated appends a newly added item to it, and the name click handler reads the
     * chosen entry from it by position.
     */
    public static ArrayAdapter<StockItem> stockItemsAdapter;
    /**
     * Set in onAttach from the host activity, which must implement the interface; every call
     * through it assumes the fragment is attached.
     */
    AddDocumentElementFragmentListener mListener;
    private ListView listViewRecepitItems;
    private MainActivity mainActivity;
    /**
     * Deliveries of the current item as last loaded or filtered; an issue quantity typed into the
     * form is spread over these. itemDeliveriesAll and itemDeliveriesCollect are filled only by
     * the picking procedure, the first with all picking rows and the second with the rows already
     * collected, which the lower list shows.
     */
    private List<DocumentElement> itemDeliveries = new ArrayList<>();
    private List<DocumentElement> itemDeliveriesAll = new ArrayList<>();
    private List<DocumentElement> itemDeliveriesCollect = new ArrayList<>();
    /**
     * Serial numbers picked in ChooseSerialNumbersFragment; createDocElementFromFields and the
     * serial-flow completion both attach them to the saved element.
     */
    private List<SerialNumber> chosenSerialNumbers = new ArrayList<>();
    private EditText editTextBarcode;
    private AutoCompleteTextView spinnerLocalization;
    private EditText editTextCount, editTextLotNumber;
    private EditText editTextIssueQuantity, editTextIssueValue, editTextIssueLeftOnStock;
    private EditText editTextActualState;
    private EditText editTextValue, editTextPrice;
    private EditText editTextRemarks;
    private Document document;
    private AutoCompleteTextView autoCompleteTextViewName;
    /**
     * itemsFromNames is keyed by the exact item name, itemsFromCodes by the barcode trimmed and
     * lower-cased, which is why every code lookup lower-cases the text first. Both start as the
     * maps held by SelectedWarehouseData and are replaced through the setters.
     */
    private HashMap<String, StockItem> itemsFromNames = new HashMap<>();
    private HashMap<String, StockItem> itemsFromCodes = new HashMap<>();
    /**
     * Item handed over by setInvItem; onResume loads it into the form once and then clears it.
     */
    private StockItem invItem;
    private RelativeLayout buttonExpDate;
    private CheckBox expirationDateCheckBox;
    private EditText textViewDate;
    private LinearLayout linearLayoutAddQuantityAndPrice, linearLayoutAddActualStateAndValue, linearLayoutIssueQuantityAndValue;
    private LinearLayout linearLayoutIssueLeftOnStock;
    private ImageView imageViewScanCode, imageViewScanLocation, imageViewScanLotNr, imageviewAddLocalization;
    private ImageView imageViewTextRemarks;
    private RelativeLayout relativeLayoutMinStateWarning, relativeLayoutPrice, relativeLayoutValue, relativeLayoutIssueValue, relativeLayoutCancel, relativeLayoutAddAndExit;
    private LinearLayout linearLayoutLotNumbers, linearLayoutTextRemarks2;
    private RelativeLayout relativeLayoutAddNext;
    private TextView textViewCount, textViewIssueUnit, textViewActualUnit, textViewNameError, textViewWrongCountError, textViewLocalization,
            textViewQuantityTimesPriceReceiveError, textViewQuantityTimesPriceIssueError, textViewWrongIssueError, textViewLocationError, textViewBarcodeError, textViewAddAndExit, textViewAddNext, textViewIssueLeftOnStockLabel;
    private ProgressBar progressBar;
    private RelativeLayout allButtonsContainer;
    /**
     * Set when a location arrives through setLocation; the location watcher then moves focus to
     * the quantity once and clears it. Choosing from the drop-down clears it too.
     */
    private boolean scan_location = false;
    /**
     * True while an item chosen by name (or through setInvItem) is being loaded, so
     * onBarcodeChanged does not load the item a second time and only refreshes the unit labels and
     * the price or stock fetch.
     */
    private boolean fromItem = false;
    private boolean fromCode = false;
    /**
     * Marks that the issue quantity was just clamped to the stock, so the rewrite of the field is
     * not clamped again; the issue quantity watcher resets it at the end of each run.
     */
    private boolean fromIssueQuantity = false;
    /**
     * One-shot flags between the price and value watchers: the watcher writing into the other
     * field sets that field's flag first, and the other watcher consumes it instead of
     * recomputing, which keeps price and value from updating each other in a loop.
     */
    private boolean changingPriceAuto = false;
    private boolean changingValueAuto = false;
    /**
     * True once setDeliveryPrice has derived price and value from the item's deliveries; while it
     * holds, price edits for types 5, 7 and 27 and count edits for types 5 and 7 recompute from
     * the deliveries again. resetPrices clears it.
     */
    private boolean isActual = false;
    /**
     * Whether the lot number and expiration date go into the saved element;
     * createDocElementFromFields drops both when this is false. setViewsVisibility sets it per
     * type and the count watcher updates it for types 5 and 7.
     */
    private boolean shouldSaveLotNr = true;

    private TextView textViewRecepitTableLabel;
    private ImageView imageViewPhoto;
    private TextView textViewPhotoLabel;
    private ReceiptsListAdapterFragment recepitsListAdapter;

    /**
     * Unit price and profit margin of the last issue-info result, both starting at zero. They are
     * kept across results so an issue value the user changed can be turned into a margin and
     * applied to the next unit price.
     */
    private GetItemIssueInfo.Result curItemIssueInfo = new GetItemIssueInfo.Result(0, 0);
    /**
     * Item currently loaded in the form. Every path that selects an item sets it and mirrors it
     * into SelectedWarehouseData through setCurrentItem; fetches, validation and the built element
     * all read it.
     */
    private StockItem currentItem;
    private TextView textViewPickingTableLabel;

    private Handler handler_quantity = new Handler();
    /**
     * Posts runnable_location. set_focus_location removes any pending post before posting, so
     * several calls within 500 ms focus the location field only once.
     */
    private Handler handler_location = new Handler();
    private boolean barcode_isexist = false;


    /**
     * Stock total of the current item as reported by GetItemsTotalCount or by the delivery
     * procedure. It caps issue quantities, feeds the left-on-stock figure and is read by
     * filterArchiveStockItems.
     */
    private double itemTotalCount;

    private ExpandableListView expListView;
    private ListViewAdapter extListViewAdapter;

    /**
     * Parse result of a scanned code that matched no item. It is kept until hashMapsUpdated fills
     * the new item's expiration date, lot and quantity from it, and is then cleared.
     */
    private ElementStrings.ParseResult gtinToAdd = null;
    private BeepManager beepManager;

    /**
     * itemAfterTextChangedDisabled makes the count watcher return for as long as it is true; the
     * watcher never clears it, so whoever sets it must clear it, as ustawIlosc does around its
     * write and the item-loading paths do.
     */
    boolean itemAfterTextChangedDisabled = false;
    /**
     * One-shot skip shared by the issue quantity and issue value watchers: whichever of them runs
     * first consumes it. It is set right before code writes into either field.
     */
    boolean itemAfterTextQuantityChangedDisabled = false;
    /**
     * One-shot skip for the barcode watcher, set before code rewrites the barcode field with a
     * normalized code so the watcher does not look the item up again.
     */
    boolean itemAfterBarcodeTextChangedDisabled = false;
    /**
     * While true the delivery rows ignore edits and skip refilling (see pobierzCzyBlokada), and
     * onGetItemDeliveryProcedureExecuted leaves the quantity fields alone. The save handlers set
     * it; onBarcodeChanged, the name listeners and the serial-flow cancel clear it.
     */
    boolean addTextChangedListenerDisabled = false;

    /**
     * Pattern for showing and parsing the expiration date. initSeriesFields, onBarcodeChanged and
     * hashMapsUpdated write dates with it and createDocElementFromFields parses the field with it,
     * so all sides change together.
     */
    private String dateFormatExpiration = "dd/MM/yyyy";

    /**
     * Quantity read from a GS1 code, as text. While it is set the delivery result writes it into
     * the count field instead of the default quantity and the stock-total fetch is skipped; the
     * delivery result clears it after use.
     */
    private String editTextCountToSet;

    // Focuses the location field on the UI thread and moves the cursor to its end.
    private Runnable runnable_location = new Runnable() {
        @Override
        public void run() {
            // The runnable runs 500 ms after being posted, when the fragment may have left its
            // activity; getActivity() is then null and nothing happens.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Focus and selection changes are made on the UI thread; any exception there is only
            // logged.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (spinnerLocalization != null) {
                            spinnerLocalization.requestFocus();
                            String locationText = spinnerLocalization.getText().toString();
                            if (!TextUtils.isEmpty(locationText)) {
                                spinnerLocalization.setSelection(locationText.length());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "runnable_location: " + e.toString());
                    }
                }
            });
        }
    };

    TextWatcher textWatcher_fake = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Watches the barcode field and loads the item as soon as the text matches a known code. Codes
     * that match nothing are left to the editor action, which reports them to the host.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String barcode = editable.toString().trim();

            // Consumes the one-shot skip, so exactly one change after a programmatic write is
            // ignored.
            if (itemAfterBarcodeTextChangedDisabled) {
                itemAfterBarcodeTextChangedDisabled = false;
                return;
            }

            // Empty text and the literal word null are ignored.
            if (TextUtils.isEmpty(barcode) || barcode.equalsIgnoreCase("null") || barcode.equalsIgnoreCase("NULL")) {
                return;
            }

            ElementStrings.ParseResult parseResult = null;
            // GS1 human-readable codes put application identifiers in parentheses; removing them
            // leaves the plain element string for parsing.
            String cleanedBarcode = barcode.replace("(", "").replace(")", "");

            // Only strings of 14 or more characters are tried as GS1 element strings; a parse
            // failure is logged and the text is used as typed.
            if (cleanedBarcode.length() >= 14) {
                try {
                    parseResult = ElementStrings.parse(cleanedBarcode);
                } catch (Exception e) {
                    Log.i(LomagApplication.APP_TAG, "afterTextChanged ElementStrings.parse " + e.toString());
                }
                if (parseResult != null && !parseResult.isEmpty()) {
                    // The item number from the element string replaces the scanned text; when the
                    // parse yields none, the bracket-free text is used.
                    barcode = ElementStrings.getNumber(parseResult);
                    if (TextUtils.isEmpty(barcode)) {
                        barcode = cleanedBarcode;
                    }
                }
            }

            // Lower-cased to match the key format of itemsFromCodes.
            String code = barcode.trim().toLowerCase();
            boolean codeFound = itemsFromCodes.containsKey(code);

            // A 14-digit GTIN may be stored without its leading digit
            if (!codeFound && code.length() == 14) {
                // For example "05901234567890" is shortened to "5901234567890" and compared with
                // the end of each stored code. On a match the field is rewritten with the
                // shortened code under the one-shot skip flag, so this watcher does not run again
                // on its own write.
                code = code.substring(1);
                for (String key : itemsFromCodes.keySet()) {
                    if (!TextUtils.isEmpty(key) && key.endsWith(code)) {
                        itemAfterBarcodeTextChangedDisabled = true;
                        editTextBarcode.setText(code);
                        codeFound = true;
                        break;
                    }
                }
            }

            // Only a match loads the item. fromItem is cleared so onBarcodeChanged does the full
            // load (name, photo, GS1 data, deliveries) rather than the reduced one used after a
            // name pick.
            if (codeFound) {
                fromItem = false;
                onBarcodeChanged(code, parseResult, true);
            }
        }
    };


    /**
     * Callbacks into the host activity: the fragment asks it for locations, photos and scans, and
     * hands it finished elements or a deletion request. onAttach throws ClassCastException when
     * the host does not implement it.
     */
    public interface AddDocumentElementFragmentListener {
        void onDeleteClicked(Document document);

        void onGetLocations();

        void onAddNewLocationButtonClicked(String text);

        /**
         * Receives the element built from the form, or null when the cancel button has deleted the
         * document; onAddDocElementAndExitClicked receives the element when the user finishes
         * instead of continuing.
         */
        void onAddDocElementNextClicked(DocumentElement documentElement);

        void onAddDocElementAndExitClicked(DocumentElement documentElement);

        void onAddDocumentElementFragmentCreated(AddDocumentElementFragment thisFragment);

        void onBackPressed();

        void onDownloadPhoto(StockItem stockItem);

        void onScanClickedOnAddDocumentFragment();

        void onGetUnitConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener addDocumentElementFragment, Exception e);

        void onGetItemDelivery(StockItem item, Date documentDate);

        void onScanLocationClickedOnAddDocumentFragment();

        void onScanLotNrClickedOnAddDocumentFragment();

        /**
         * Reports a code or name that matches no item. The barcode paths pass the code and null;
         * the name field, on losing focus, passes null and the typed name as the second argument.
         */
        void onNoItemWithBarcode(String barcode, String lotNumber);

        void onScanClickedOnAddRemark();
    }

    /**
     * Rebuilds the name suggestions from the values of the given map, dropping archival items as
     * filterArchiveStockItems decides. A null map keeps the current adapter; threshold 1 shows
     * suggestions after the first character.
     */
    private void setStockItemsAdapter(HashMap<String, StockItem> items) {
        if (items != null) {
            ArrayList<StockItem> itemsList = new ArrayList<>(items.values());
            filterArchiveStockItems(itemsList);
            stockItemsAdapter = new AutoSuggestAdapter(getActivity(),
                    R.layout.document_elem, itemsList);

            autoCompleteTextViewName.setAdapter(stockItemsAdapter);
            autoCompleteTextViewName.setThreshold(1);
        }
    }

    /**
     * Hides the button bar while a procedure runs so no save can start mid-fetch; hideProgressBar
     * brings it back.
     */
    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        allButtonsContainer.setVisibility(View.GONE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        allButtonsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * setItemsFromNames and setItemsFromCodes each rebuild the single suggestion adapter from
     * their own map, so the suggestions reflect whichever setter ran last.
     */
    public void setItemsFromNames(HashMap<String, StockItem> itemsFromNames) {
        this.itemsFromNames = itemsFromNames;

        setStockItemsAdapter(itemsFromNames);
    }

    /**
     * Only stored here; onResume applies it when the fragment next resumes.
     */
    public void setInvItem(StockItem invItem) {
        this.invItem = invItem;
    }

    /**
     * Replaces the code map used by every barcode lookup; the suggestions are rebuilt from its
     * values too.
     */
    public void setItemsFromCodes(HashMap<String, StockItem> itemsFromCodes) {
        this.itemsFromCodes = itemsFromCodes;

        setStockItemsAdapter(itemsFromCodes);
    }


    /**
     * Single entry point for results of the procedures started here, dispatched by the procedure's
     * class. Results of other procedures, such as the relation-adding one, are ignored.
     */
    @Override
    public void onProcedureExecuted(Object resultData, Procedure procedure) {

        if (procedure instanceof GetItemIssueInfo) {
            GetItemIssueInfo.Result itemIssueInfo = (GetItemIssueInfo.Result) resultData;

            // The issue value as the user last saw or typed it; an empty field counts as 0.
            double value = parseDouble(editTextIssueValue.getText().toString());

            // When a unit price is already known and the field holds a value, the margin implied
            // by that value is kept: unit price 10 and value 12 give (12 - 10) / 10 = 0.2.
            // Otherwise the margin comes from the result.
            if (curItemIssueInfo.unitPrice != 0 && value != 0) {
                double newProfitMargin = (value - curItemIssueInfo.unitPrice) / curItemIssueInfo.unitPrice;
                curItemIssueInfo.profitMargin = newProfitMargin;
            } else {
                curItemIssueInfo.profitMargin = itemIssueInfo.profitMargin;
            }
            // The new unit price is then applied with that margin: with margin 0.2 and a new unit
            // price of 15 the field becomes 15 + 15 * 0.2 = 18.0.
            curItemIssueInfo.unitPrice = itemIssueInfo.unitPrice;

            // Set so the issue value watcher skips the write below; the flag is shared with the
            // issue quantity watcher.
            itemAfterTextQuantityChangedDisabled = true;

            editTextIssueValue.setText(String.valueOf(curItemIssueInfo.unitPrice + curItemIssueInfo.unitPrice * curItemIssueInfo.profitMargin));

            Log.e(LomagApplication.APP_TAG, "editTextIssueValue : " + editTextIssueValue.getText().toString());


        } else if (procedure instanceof GetPWDocumentProposedItemPrice) {

            // The proposed price is shown and the stock total is fetched next, so the progress bar
            // shown by onBarcodeChanged stays up until GetItemsTotalCount returns and hides it.
            double price = (double) resultData;

            editTextPrice.setText("" + price);

            startGetItemsTotalCountProcedure(currentItem, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());

        } else if (procedure instanceof GetPZDocumentProposedItemPrice) {
            // Same as the branch above, for the other proposed-price procedure.
            double price = (double) resultData;

            editTextPrice.setText("" + price);

            startGetItemsTotalCountProcedure(currentItem, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());


        } else if (procedure instanceof GetItemsTotalCount) {

            // The total is read by the current item's id from the finished procedure rather than
            // from resultData.
            GetItemsTotalCount tempProc = (GetItemsTotalCount) procedure;
            itemTotalCount = tempProc.getTotalCount(currentItem.getId());
            Log.e(LomagApplication.APP_TAG, "itemId: " + currentItem.getId());
            Log.e(LomagApplication.APP_TAG, "itemTotalCount: " + itemTotalCount);

            // Fills actual state, issue quantity and left on stock from itemTotalCount before the
            // button bar returns.
            fillItemCount();

            hideProgressBar();
        } else if (procedure instanceof GetItemDeliveryProcedure) {
            onGetItemDeliveryProcedureExecuted((GetItemDeliveryProcedure) procedure);

        } else if (procedure instanceof GetItemPickingProcedure) {

            onGetItemPickingProcedureExecuted((GetItemPickingProcedure) procedure);
        } else if (procedure instanceof GetSerialsForDeliverysProcedure) {

            onGetSerialsForDeliverysProcedureExecuted((List<SerialNumber>) resultData);
        } else if (procedure instanceof GetItemWithSameNameBarcodeUnit) {

            onGetItemWithSameNameBarcodeAndUnitExecuted(((GetItemWithSameNameBarcodeUnit) procedure).getFoundItem());
        }

    }

    /**
     * Last step of the serial flow. The element stored with setDocumentToSave before the serial
     * fetch gets the chosen serials and goes to the host; getFinishAfter, set by the button that
     * started the save, decides between finishing and adding the next element. A null item from
     * the lookup stops here and nothing is saved.
     */
    private void onGetItemWithSameNameBarcodeAndUnitExecuted(StockItem foundItem) {
        if (getActivity() == null || foundItem == null) {
            return;
        }

        DocumentElement documentElementToSave = SelectedWarehouseData.getInstance().getDocumentToSave();
        documentElementToSave.setChosenSerialNumbers(chosenSerialNumbers);

        if (SelectedWarehouseData.getInstance().getFinishAfter()) {
            mListener.onAddDocElementAndExitClicked(documentElementToSave);
        } else {
            mListener.onAddDocElementNextClicked(documentElementToSave);
        }

        // After a type 2 save the location adapter and lists are dropped so the next form starts
        // empty.
        if (isIssue()) {
            deleteAdapters();
        }
    }

    private void onGetSerialsForDeliverysProcedureExecuted(List<SerialNumber> serialNumbers) {

        // A detached fragment drops the result.
        AppCompatActivity activity = ((AppCompatActivity) getActivity());

        if (activity == null) {
            return;
        }

        allButtonsContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // The quantity comes from whichever quantity layout is visible and is truncated to an
        // integer: 3.0 gives 3 and 2.7 gives 2.
        int quantity = 0;

        if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
            double quantitydouble = parseDouble(editTextCount.getText().toString());
            quantity = (int) quantitydouble;

        } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
            double quantitydouble = parseDouble(editTextIssueQuantity.getText().toString());
            quantity = (int) quantitydouble;
        }

        showChooseSerialNumbersFragment(activity, quantity, serialNumbers);

    }

    /**
     * Stores the item's deliveries and, unless the type is 7 or a save blocked row edits, fills
     * the quantity field before moving focus on.
     */
    private void onGetItemDeliveryProcedureExecuted(GetItemDeliveryProcedure tempProc) {
        if (getActivity() == null) {
            return;
        }

        itemDeliveries = tempProc.getDeliveryItems();

        allButtonsContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // The GS1 quantity kept in editTextCountToSet wins; otherwise a non-negative count setting
        // is used, and a negative one falls back to the deliveries' total. With the setting at -1
        // and deliveries totalling 12, the quantity field shows 12.0.
        if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() != 7 && !addTextChangedListenerDisabled) {
            if (!(editTextCountToSet != null && !TextUtils.isEmpty(editTextCountToSet))) {
                if (SettingsFragment.isCountOnRemove1(getActivity()) >= 0) {
                    int qty = SettingsFragment.isCountOnRemove1(getActivity());

                    itemTotalCount = tempProc.getTotalQuantity();

                    if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
                        editTextCount.setText(String.valueOf(qty));
                    } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
                        editTextIssueQuantity.setText(String.valueOf(qty));
                    }

                    Log.e(LomagApplication.APP_TAG, "itemTotalCount: " + itemTotalCount);
                } else {
                    itemTotalCount = tempProc.getTotalQuantity();

                    if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
                        editTextCount.setText("" + itemTotalCount);
                    } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
                        editTextIssueQuantity.setText("" + itemTotalCount);
                    }

                    Log.e(LomagApplication.APP_TAG, "itemTotalCount: " + itemTotalCount);
                }
            } else {
                // The GS1 quantity is written into the count field and cleared, so it serves only
                // this load.
                editTextCount.setText(editTextCountToSet);
                editTextCountToSet = null;
            }
        }

        // Focus then moves to the location field or the quantity field depending on type and
        // location support.
        set_focus_location();

    }

    /**
     * Handles the picking-document load: stores the lists, builds the grouped view for type 2 in
     * mode 4 or the plain receipts list otherwise, rebuilds the name suggestions and writes the
     * picked-against-total counters into the list labels.
     */
    private void onGetItemPickingProcedureExecuted(GetItemPickingProcedure procedure) {
        if (getActivity() != null) {
            itemDeliveries = procedure.getDeliveryItems();
            itemDeliveriesAll = procedure.getDeliveryItemsAll();
            itemDeliveriesCollect = procedure.getDeliveryItemsCollect();
            LinkedList<DocumentElement> deliveryDistinctItems = procedure.getDeliveryDistinctItems();

            // SelectedWarehouseData receives itemDeliveries both as the current deliveries and as
            // the full delivery list; showPickingLocations and filterItemDelivery read the latter.
            SelectedWarehouseData.getInstance().setItemDelivery(itemDeliveries);
            SelectedWarehouseData.getInstance().setItemAllDelivery(itemDeliveries);

            allButtonsContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // Every picking load restarts the quantity at 1 in whichever quantity field is
            // visible.
            if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
                editTextCount.setText("1");
            } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
                editTextIssueQuantity.setText("1");
            }

            int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
            int modeWZ = SelectedWarehouseData.getInstance().getModeWzPicking();

            if (docTypeId == 2 && modeWZ == 4) {
                // one group per barcode, the first element of each barcode is the group header
                List<DocumentElement> headers = new ArrayList<>();
                // Rows sharing a barcode form one group and the first one seen becomes its header.
                // With rows A (code x), B (code y) and C (code x) the headers are [A, B] and the
                // map holds x -> [A, C] and y -> [B]; each header is also its group's first child.
                HashMap<String, List<DocumentElement>> childrenByBarcode = new HashMap<>();
                for (DocumentElement element : itemDeliveries) {
                    String barcode = element.getItem().getBarcode();
                    List<DocumentElement> children;
                    if (childrenByBarcode.containsKey(barcode)) {
                        children = childrenByBarcode.get(barcode);
                    } else {
                        children = new ArrayList<>();
                        headers.add(element);
                    }
                    children.add(element);
                    childrenByBarcode.put(barcode, children);
                }

                // The expandable list sits in a scrolling form, so its height is set from its rows
                // after the adapter is attached and again on each group click.
                extListViewAdapter = new ListViewAdapter(getActivity(), headers, childrenByBarcode);
                expListView.setAdapter(extListViewAdapter);
                FormControler.setExpandableListViewHeightBasedOnChildren(expListView);
                expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                        FormControler.setListViewHeight(parent, groupPosition);
                        return false;
                    }
                });

                // In picking mode the flat list shows the rows already collected; otherwise it
                // shows the deliveries.
                recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), itemDeliveriesCollect, docTypeId);
                listViewRecepitItems.setAdapter(recepitsListAdapter);
                FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            } else {
                recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), itemDeliveries, docTypeId);
                listViewRecepitItems.setAdapter(recepitsListAdapter);
                FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            }

            // distinctCount is the number of distinct items on the picking document; pickedCount
            // counts those already fully picked.
            int distinctCount = deliveryDistinctItems.size();
            itemsFromNames = new HashMap<>();
            int pickedCount = 0;

            for (int i = 0; i < deliveryDistinctItems.size(); i++) {
                DocumentElement distinctElement = deliveryDistinctItems.get(i);
                if (distinctElement != null && distinctElement.getItem() != null) {
                    itemsFromNames.put(distinctElement.getItem().getName(), distinctElement.getItem());
                    // An item counts as fully picked when the distinct row's count is at least its
                    // item's getItemQuantityWZ: count 5 against 5 qualifies, count 3 against 5
                    // does not.
                    if (distinctElement.getCount() >= distinctElement.getItem().getItemQuantityWZ()) {
                        // counted as picked only when the item is also among the deliveries
                        for (int j = 0; j < itemDeliveries.size(); j++) {
                            DocumentElement delivery = itemDeliveries.get(j);
                            if (delivery != null && delivery.getItem() != null
                                    && delivery.getItem().getId() == distinctElement.getItem().getId()) {
                                pickedCount++;
                                break;
                            }
                        }
                    }
                }
            }
            // The name suggestions first offer the picking document's distinct items.
            setItemsFromNames(itemsFromNames);

            // In picking mode they are rebuilt again from the delivery rows, so a name can only be
            // chosen from items in the deliveries; a later row with the same name replaces an
            // earlier one.
            if (docTypeId == 2 && modeWZ == 4) {
                itemsFromNames = new HashMap<>();
                for (int i = 0; i < itemDeliveries.size(); i++) {
                    DocumentElement element = itemDeliveries.get(i);
                    if (element != null && element.getItem() != null) {
                        itemsFromNames.put(element.getItem().getName(), element.getItem());
                    }
                }
                setItemsFromNames(itemsFromNames);

                linearLayoutTextRemarks2.setVisibility(View.VISIBLE);

                if (extListViewAdapter != null && extListViewAdapter.isEmpty()) {
                    textViewPickingTableLabel.setVisibility(View.GONE);
                } else {
                    // Shows picked against distinct items after the label text, for example
                    // "(2/5)".
                    textViewPickingTableLabel.setText(getString(R.string.order_picking_count) + " (" + pickedCount
                            + "/" + distinctCount + ")");
                    textViewPickingTableLabel.setVisibility(View.VISIBLE);
                }

                if (recepitsListAdapter != null && recepitsListAdapter.isEmpty()) {
                    textViewRecepitTableLabel.setVisibility(View.GONE);
                } else {
                    // The lower label counts the collected rows against distinct items, for
                    // example "(3/5)".
                    textViewRecepitTableLabel.setText(getString(R.string.order_picking_count2) + " ("
                            + itemDeliveriesCollect.size() + "/" + distinctCount + ")");
                    textViewRecepitTableLabel.setVisibility(View.VISIBLE);
                }
            } else {
                if (recepitsListAdapter != null && recepitsListAdapter.isEmpty()) {
                    textViewRecepitTableLabel.setVisibility(View.GONE);
                } else {
                    textViewRecepitTableLabel.setText(getString(R.string.order_picking_count) + " (" + pickedCount
                            + "/" + distinctCount + ")");
                    textViewRecepitTableLabel.setVisibility(View.VISIBLE);
                }
            }

            // The field is bound to the static adapter, which setItemsFromNames replaced above.
            autoCompleteTextViewName.setAdapter(stockItemsAdapter);
            autoCompleteTextViewName.setThreshold(1);

            set_focus_location();
        }
    }

    /**
     * Moves focus once an item is in the name field. With location support, types 1 and 11 with
     * locations loaded reopen the drop-down on the current text; types 1 and 11 without loaded
     * locations, and types 2 and 10, focus the location field after 500 ms. Every other case goes
     * straight to the quantity field.
     */
    private void set_focus_location() {

        String barcode = autoCompleteTextViewName.getText().toString();
        barcode.trim();

        if (!TextUtils.isEmpty(barcode)) {
            int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
            boolean supportLocation = SelectedWarehouseData.getInstance().isSupportLocation();
            if (supportLocation) {
                if (docTypeId == 1 || docTypeId == 11) {
                    if (locationMap != null && locationMap.size() > 0) {

                        String locValue = spinnerLocalization.getText().toString();
                        // Clearing and setting the adapter again makes the field use the current
                        // static adapter; the text read first is written back afterwards.
                        spinnerLocalization.setAdapter(null);
                        spinnerLocalization.setAdapter(locationAdapter);

                        spinnerLocalization.setText(locValue);
                        alwaysOpenropDownOnLocalizationMatch(spinnerLocalization);

                    } else {
                        try {
                            // A pending post is removed first so only the latest request runs.
                            handler_location.removeCallbacks(runnable_location);

                        } catch (Exception e) {
                            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment removeCallbacks: " + e.getMessage());
                        }
                        try {
                            handler_location.postDelayed(runnable_location, 500);
                        } catch (Exception e) {
                            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment postDelayed: " + e.getMessage());
                        }
                    }
                } else if (docTypeId == 2 || docTypeId == 10) {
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
            } else {
                set_focus_TextCount();
            }
        }
    }

    /**
     * Focuses the quantity field after 500 ms: the count field for types 1, 5, 11, 7 and 27 and
     * the issue quantity field for types 2 and 10. Other types, and an empty name, do nothing.
     */
    private void set_focus_TextCount() {

        String barcode = autoCompleteTextViewName.getText().toString().trim();

        if (!TextUtils.isEmpty(barcode)) {
            int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
            if (docTypeId == 1 || docTypeId == 5
                    || docTypeId == 11 || docTypeId == 7
                    || docTypeId == 27) {

                try {
                    editTextCount.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editTextCountsetFocus();
                        }
                    }, 500);
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment postDelayed: " + e.getMessage());
                }

            } else if (docTypeId == 2
                    || docTypeId == 10) {

                editTextIssueQuantity.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editTextIssueQuantitysetFocus();
                    }
                }, 500);
            }
        }

    }

    /**
     * Called from onResume: with no item name yet, focus goes to the barcode field after 500 ms.
     */
    private void set_focus_editTextDialogBarcode() {
        String barcode = autoCompleteTextViewName.getText().toString().trim();

        if (TextUtils.isEmpty(barcode)) {
            try {
                editTextBarcode.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editTextBarcodesetFocus();
                    }
                }, 500);
            } catch (Exception e) {
                Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment postDelayed: " + e.getMessage());
            }

        }
    }

    /**
     * Writes the loaded stock total into the actual-state field and derives the issue quantity
     * from it. A non-negative count setting is capped at the total and cut to an integer: setting
     * 1 and total 7 give 1 and 6.00 left on stock, setting 5 and total 2.5 give 2. A negative
     * setting issues the whole total, leaving 0.00. Left on stock is written only for a positive
     * total, and any exception is swallowed so focus still moves.
     */
    private void fillItemCount() {

        try {
            double count = -1;

            editTextActualState.setText(itemTotalCount + "");

            if (SettingsFragment.isCountOnRemove1(getActivity()) >= 0) {
                count = (int) Math.min(SettingsFragment.isCountOnRemove1(getActivity()), itemTotalCount);
                // Each write follows the skip flag so the issue watcher does not clamp or
                // redistribute the value.
                itemAfterTextQuantityChangedDisabled = true;
                editTextIssueQuantity.setText(String.valueOf(count));
            } else {
                count = itemTotalCount;
                itemAfterTextQuantityChangedDisabled = true;
                editTextIssueQuantity.setText(String.valueOf(count));
            }

            if (editTextIssueLeftOnStock != null && itemTotalCount > 0) {
                editTextIssueLeftOnStock.setText(String.format(Locale.US, "%.2f", (itemTotalCount - count)));
            }
        } catch (Exception e) {

        }

        set_focus_location();
    }

    /**
     * A failed procedure is only logged; the form is not changed here.
     */
    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener outListener, Exception e) {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment.onConnectionFailed: " + e.getMessage());
    }

    /**
     * Maps the two shortcut keys from settings to the Add-next and Add-and-exit buttons by
     * clicking them, so shortcuts go through the same validation; returning true reports the key
     * as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == Keyboard.getKeyCode(SettingsFragment.getInsertNextShortcut(getActivity()))) {
            relativeLayoutAddNext.performClick();
            return true;
        } else if (keyCode == Keyboard.getKeyCode(SettingsFragment.getSaveAndExitShortcut(getActivity()))) {
            relativeLayoutAddAndExit.performClick();
            return true;
        }
        return false;
    }

    /**
     * Brings an archival item back: rebuilds the archival map without it (matched by id), clears
     * its archival flag, adds it to the code, name and id maps both here and in
     * SelectedWarehouseData, and then loads it as if its code had been scanned. Nothing happens
     * when there is no archival map, the item is null or no entry has its id.
     */
    public void onItemDearchive(StockItem item) {
        if (SelectedWarehouseData.getInstance().getItemsArchival() != null) {

            if (item != null) {
                HashMap<String, StockItem> itemsArchival = SelectedWarehouseData.getInstance().getItemsArchival();

                HashMap<String, StockItem> itemsArchivalNew = new HashMap<>();

                StockItem newItem = null;

                for (Map.Entry<String, StockItem> stringStockItemEntry : itemsArchival.entrySet()) {
                    String sKey = stringStockItemEntry.getKey();
                    StockItem stockItem = stringStockItemEntry.getValue();

                    if (stockItem != null && item.getId() == stockItem.getId()) {
                        newItem = stockItem;
                    } else {
                        itemsArchivalNew.put(sKey, stockItem);
                    }
                }

                if (newItem != null) {

                    newItem.setArchiv(false);

                    SelectedWarehouseData.getInstance().setItemsArchivalIds(itemsArchivalNew);

                    // The code key is trimmed and lower-cased like every other key of
                    // itemsFromCodes, so later lookups find it.
                    itemsFromCodes.put(newItem.getBarcode().trim().toLowerCase(), newItem);
                    setItemsFromCodes(itemsFromCodes);
                    SelectedWarehouseData.getInstance().setItemsFromCodes(itemsFromCodes);

                    itemsFromNames.put(newItem.getName(), newItem);
                    setItemsFromNames(itemsFromNames);
                    SelectedWarehouseData.getInstance().setItemsFromNames(itemsFromNames);

                    HashMap<Integer, StockItem> itemsFromIds = null;
                    itemsFromIds = SelectedWarehouseData.getInstance().getItemsFromIds();
                    if (itemsFromIds == null)
                        itemsFromIds = new HashMap<Integer, StockItem>();

                    itemsFromIds.put(newItem.getId(), newItem);
                    SelectedWarehouseData.getInstance().setItemsFromIds(itemsFromIds);

                    // raw_code_changed true makes onBarcodeChanged use the code as it is, without
                    // GS1 parsing.
                    onBarcodeChanged(newItem.getBarcode(), null, true);
                }
            }
        }
    }

    /**
     * Sets the up button and a title chosen by document type, then hides the host's menu and
     * refresh items; invalidateOptionsMenu makes the host rebuild its menu with those settings.
     * The host must be a MainActivity.
     */
    private void setActionBar() {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - setActionBar");

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 1) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.receive_title);
        } else if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 2) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.release_title);
        } else if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 5) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.inv_title);
        } else if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 7) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.inventory_sheet_title);
        } else if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 27) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.change_location_title);
        } else if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 11) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.internal_goods_pw_title);
        } else if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 10) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.internal_goods_rw_title);
        }

        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Runs each time the fragment becomes active, after the view exists, so the title and menu are
     * set again every time.
     */
    @Override
    public void onResume() {
        Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - onResume");
        setActionBar();
        // Applies an item handed over through setInvItem exactly once, in the same way as a pick
        // from the name suggestions.
        if (invItem != null) {
            addTextChangedListenerDisabled = false;
            itemAfterTextChangedDisabled = false;
            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - onResume " + fromItem);
            // Marks the load as item-driven while this block runs; it is reset at the end of the
            // block.
            fromItem = true;
            currentItem = invItem;
            invItem = null;

            mListener.onDownloadPhoto(currentItem);

            autoCompleteTextViewName.setText(currentItem.getName());

            // The barcode is written under the skip flag so the barcode watcher does not look the
            // item up again.
            itemAfterBarcodeTextChangedDisabled = true;
            editTextBarcode.setText(currentItem.getBarcode());

            SelectedWarehouseData.getInstance().setCurrentItem(currentItem);

            set_focus_location();

            int currentDocType = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
            int modeWZ = SelectedWarehouseData.getInstance().getModeWzPicking();
            // Outside picking mode the deliveries are fetched both here and by the host through
            // onGetItemDelivery.
            if (currentDocType != 2 || modeWZ != 4) {
                startGetItemDeliveryProcedure(currentItem);
                mListener.onGetItemDelivery(currentItem,
                        SelectedWarehouseData.getInstance().getCurrentDocument().getDate());
            }
            fromItem = false;
        }
        // Runs on every resume, also when no item was pending.
        set_focus_editTextDialogBarcode();
        super.onResume();
    }

    /**
     * Starts GetItemsTotalCount for the item and date on the thread pool; onProcedureExecuted
     * stores the total in itemTotalCount and calls fillItemCount.
     */
    private void startGetItemsTotalCountProcedure(StockItem _item, Date date) {

        Log.e(LomagApplication.APP_TAG, "[startGetItemsTotalCountProcedure] itemId: " + _item.getId());
        GetItemsTotalCount procedure = new GetItemsTotalCount(_item, date);
        ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(procedure, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Location check for issue types. With no known locations, or an empty location field, any
     * entry passes. Otherwise the text before the first ';' must be a known code whose stock
     * covers the issue quantity: a location holding 3 fails an issue quantity of 5 and names its
     * code in the error.
     */
    private boolean isLocationValidOnIssue() {


        if (locationMap != null && !locationMap.isEmpty()) {

            String editTextString = spinnerLocalization.getText().toString().trim();

            // Location check on issue
            String location_key = spinnerLocalization.getText().toString().trim();


            if (editTextString.isEmpty()) {
                return true;
            } else {
                try {
                    // "A1;xyz" is cut to "A1", the code part used as the map key.
                    if (location_key.contains(";")) {
                        location_key = location_key.substring(0, location_key.indexOf(";"));
                    }
                } catch (Exception e) {

                    Log.e(LomagApplication.APP_TAG, "isLocationValidOnIssue - location_key");
                }
            }

            DocumentElement selectedLocDoc = locationMap.get(location_key);
            if (selectedLocDoc != null) {
                if (selectedLocDoc.getCount() >= parseDouble(editTextIssueQuantity.getText().toString())) {
                    textViewLocationError.setVisibility(View.GONE);
                    return true;
                } else {
                    textViewLocationError.setText(String.format(getString(R.string.location_code_error), selectedLocDoc.getLocation().getCode()));
                    textViewLocationError.setVisibility(View.VISIBLE);
                    return false;
                }
            } else {
                textViewLocationError.setText(getString(R.string.location_code_no_loc_error));
                textViewLocationError.setVisibility(View.VISIBLE);
                return false;
            }
        }

        return true;
    }

    /**
     * Types 2 and 10 with location support use the stock check above. Other types with location
     * support only need a known code, so an empty field fails unless an empty code is in the map;
     * without location support the check always passes.
     */
    private boolean isLocationValid() {
        int document_type_id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (SelectedWarehouseData.getInstance().isSupportLocation() && (document_type_id == 2 || document_type_id == 10)) {
            return isLocationValidOnIssue();
        }

        if (SelectedWarehouseData.getInstance().isSupportLocation()) {

            String location_key = spinnerLocalization.getText().toString();
            try {
                if (location_key.contains(";")) {
                    location_key = location_key.substring(0, location_key.indexOf(";"));
                }
            } catch (Exception e) {
                Log.e(LomagApplication.APP_TAG, "isLocationValid - location_key");
            }

            DocumentElement docEl = null;

            if (location_key != null && locationMap != null) {
                docEl = locationMap.get(location_key);
            }

            if (docEl == null) {
                textViewLocationError.setText(getString(R.string.location_code_no_loc_error));
                textViewLocationError.setVisibility(View.VISIBLE);
                return false;
            } else {
                textViewLocationError.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * Resets the error to the generic text and hides it, then checks the code. An empty field
     * passes, leaving the decision to the name check; a code of an archival item fails with its
     * own message; a code not in itemsFromCodes fails. Each failure beeps and vibrates.
     */
    private boolean isBarcodeValid() {
        textViewBarcodeError.setText(getString(R.string.wrong_barcode));
        textViewBarcodeError.setVisibility(View.GONE);

        String barcode = editTextBarcode.getText().toString().trim().toLowerCase();

        if(TextUtils.isEmpty(barcode))
        {
            return true;
        }

        HashMap<String, StockItem> itemsArchival = SelectedWarehouseData.getInstance().getItemsArchival();
        if (itemsArchival != null && itemsArchival.containsKey(barcode)) {
            beepManager.playBeepSoundAndVibrate();
            textViewBarcodeError.setVisibility(View.VISIBLE);
            textViewBarcodeError.setText(getString(R.string.archival_item));
            Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - areFieldsValid - wrong barcode");
            return false;
        }
        else if (!itemsFromCodes.containsKey(barcode)) {
            beepManager.playBeepSoundAndVibrate();
            textViewBarcodeError.setVisibility(View.VISIBLE);
            Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - areFieldsValid - wrong barcode");
            return false;
        }

        return true;
    }

    /**
     * The name must match a key of itemsFromNames exactly, case included; an empty name fails.
     */
    private boolean isItemNameValid() {
        if (autoCompleteTextViewName.getText().toString().equals("") || !itemsFromNames.containsKey(autoCompleteTextViewName.getText().toString())) {
            textViewNameError.setVisibility(View.VISIBLE);
            return false;
        }
        textViewNameError.setVisibility(View.GONE);
        return true;
    }

    /**
     * Checks if price, quantity and value (quantity x price or issue quantity x issue price) don't exceed 99999999999
     *
     * @return true if value constraint given above is satisfied, false otherwise
     */
    private boolean isValueConstraintSatisfied() {
        // Types 1, 11, 5, 7 and 27 check price and count, types 2 and 10 the issue value and issue
        // quantity; other types pass.
        int documentTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        // As a double the limit is 99999999999.0. Price 1000000 with quantity 100000 gives 1e11,
        // one over the limit, and shows the error.
        final double VALUE_MAX = 99999999999L;

        if (documentTypeId == 1 || documentTypeId == 11 || documentTypeId == 5
                || documentTypeId == 7 || documentTypeId == 27) {
            double price = parseDouble(editTextPrice.getText().toString());
            double quantity = parseDouble(editTextCount.getText().toString());

            if (!(price <= VALUE_MAX && quantity <= VALUE_MAX && price * quantity <= VALUE_MAX)) {
                textViewQuantityTimesPriceReceiveError.setVisibility(View.VISIBLE);
                return false;
            }

            return true;
        } else if (documentTypeId == 2 || documentTypeId == 10) {
            double issuePrice = parseDouble(editTextIssueValue.getText().toString());
            double issueQuantity = parseDouble(editTextIssueQuantity.getText().toString());

            if (!(issuePrice <= VALUE_MAX && issueQuantity <= VALUE_MAX && issuePrice * issueQuantity <= VALUE_MAX)) {
                textViewQuantityTimesPriceIssueError.setVisibility(View.VISIBLE);
                return false;
            }

            return true;
        }

        return true;
    }

    /**
     * Checks if the passed fields are valid or not.
     *
     * @return true if the fields contain valid arguments, false otherwise
     */
    private boolean areFieldsValid() {
        // The checks run in this order and stop at the first failure, so only that check's message
        // becomes visible.
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - areFieldsValid");
        return isBarcodeValid() && isItemNameValid() && isLocationValid() && isValueConstraintSatisfied();
    }

    /**
     * Extra check for type 27. It fails with a dialog when an element already on the document for
     * the same item moves stock out of the chosen location into the location that one of the
     * current allocations takes from.
     */
    private boolean areFieldsValidChange() {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - areFieldsValidChange");

        Location location = null;
        String location_key = spinnerLocalization.getText().toString();
        try {
            if (location_key.contains(";")) {
                location_key = location_key.substring(0, location_key.indexOf(";"));
            }
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
        }

        // The location is resolved from the text before the first ';'; an unknown code leaves it
        // null and the check passes.
        if (locationMap != null && locationMap.containsKey(location_key)) {
            location = locationMap.get(location_key).getLocation();
        }

        if (location != null) {
            List<DocumentElement> listItemDelivery = SelectedWarehouseData.getInstance().getItemDelivery();
            List<DocumentElement> mListDocElement = SelectedWarehouseData.getInstance().getListDocElemet();

            if (mListDocElement != null && mListDocElement.size() > 0) {
                // Every existing element is compared with every allocated delivery of the same
                // item.
                for (DocumentElement docEl : mListDocElement) {

                    for (DocumentElement deliveryEl : listItemDelivery) {

                        if (deliveryEl.getQuantityEdit() > 0 && docEl.getItem() != null && deliveryEl.getItem().getId() == docEl.getItem().getId()) {
                            Location locDestDocEl = docEl.getLocationDestination();
                            Location locDocEl = docEl.getLocation();
                            Location locDeliveryEl = deliveryEl.getLocation();

                            if (locDestDocEl != null && locDocEl != null && locDestDocEl.getId() > 0 && locDocEl.getId() == location.getId() &&
                                    locDeliveryEl != null && locDeliveryEl.getId() == locDestDocEl.getId()) {

                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString(R.string.change_location_error))
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                                        .setIcon(android.R.drawable.ic_dialog_alert).show();

                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Central item loader for a code. ean is the code, parsedResult a GS1 parse the caller already
     * made, and raw_code_changed true means the caller already normalized the code so it is not
     * parsed again here. The two edit-blocking flags are cleared first so the count watcher and
     * the rows react again.
     */
    private void onBarcodeChanged(String ean, ElementStrings.ParseResult parsedResult, boolean raw_code_changed)
    {
        if (ean == null) {
            ean = "";
        }
        String text = ean.trim().toLowerCase();
        addTextChangedListenerDisabled = false;
        itemAfterTextChangedDisabled = false;

        if (!TextUtils.isEmpty(text) && !text.equalsIgnoreCase("null") && !text.equalsIgnoreCase("NULL")) {

            // Only codes of 13 characters, or 14 or more, get GS1 handling. Without a parse result
            // and with raw_code_changed false the code is parsed here; a result passed in with
            // raw_code_changed false yields no number, so the text stays as given;
            // raw_code_changed true keeps the text as the number.
            if (text.length() >= 14 || text.length() == 13) {
                String number;

                if (parsedResult == null && !raw_code_changed) {
                    parsedResult = ElementStrings.parse(text);
                    if (parsedResult == null || parsedResult.isEmpty()) {
                        number = null;
                    } else {
                        number = ElementStrings.getNumber(parsedResult);
                        if(TextUtils.isEmpty(number))
                        {
                            number = text;
                        }
                    }
                } else if (!raw_code_changed) {
                    number = null;
                } else {
                    number = text;
                }

                // A non-empty number from a parse replaces the text, and the barcode field is
                // updated under the skip flag when it differs.
                if (parsedResult != null && !parsedResult.isEmpty() && number != null && !number.equals("")) {
                    if (editTextBarcode != null && !editTextBarcode.getText().toString().trim().equals(number.trim())) {
                        itemAfterBarcodeTextChangedDisabled = true;
                        editTextBarcode.setText(number);
                    }
                    text = number;
                }
            }

            StockItem mStockItem = null;
            boolean containsKey = false;
            //Wyszukiwanie po numerze EAN. Jesli liczba znakow wynosi 13 - wyszukaj kod konczacy sie podanym 13-znakowym kodem EAN
            if (text.length() >= 14) {
                // Codes of 14 or more characters must match a key exactly.
                containsKey = itemsFromCodes.containsKey(text);
                mStockItem = itemsFromCodes.get(text);
            } else if (text.length() == 13) {
                // A 13-character code matches the first key that ends with it, so "5901234567890"
                // finds the key "05901234567890"; map iteration order decides when several keys
                // end the same way.
                for(Map.Entry<String, StockItem> entry : itemsFromCodes.entrySet()) {
                    String key = entry.getKey();

                    if(!TextUtils.isEmpty(key) && key.endsWith(text))
                    {
                        mStockItem = entry.getValue();
                        containsKey = true;
                        break;
                    }
                }

                if(containsKey)
                {
                    // The field is set to the 13-character code under the skip flag.
                    itemAfterBarcodeTextChangedDisabled = true;
                    editTextBarcode.setText(text);
                }
            } else {
                // Other lengths need an exact key.
                containsKey = itemsFromCodes.containsKey(text);
                mStockItem = itemsFromCodes.get(text);
            }

            // Cleared so a quantity from an earlier code is not reused; the GS1 branch below may
            // set it again.
            editTextCountToSet = null;

            Log.e(LomagApplication.APP_TAG, "onBarcodeChanged -text " + text);

            if (containsKey) {
                Log.e(LomagApplication.APP_TAG, "onBarcodeChanged -fromItem " + fromItem);

                // A name pick has already loaded the item itself, so with fromItem set only the
                // unit labels and the price or stock fetch below run.
                if (!fromItem) {
                    try {
                        mListener.onDownloadPhoto(mStockItem);
                        fromCode = true;

                        // Writing the name puts the item into the name field, which
                        // set_focus_location and isItemNameValid read.
                        autoCompleteTextViewName.setText(mStockItem.getName());

                        // Data carried in the GS1 code overrides the form: best-before date, lot
                        // and a quantity converted for the item's unit, where only a quantity
                        // above zero is used and also kept in editTextCountToSet so the delivery
                        // result does not overwrite it. The date and lot are also stored on the
                        // StockItem object itself, the same instance held in itemsFromCodes.
                        if (parsedResult != null && !parsedResult.isEmpty()) {
                            Date bestBeforeDate = ElementStrings.getBestBefore(parsedResult);

                            if (bestBeforeDate != null) {
                                mStockItem.setExpiration_date(bestBeforeDate);

                                if (textViewDate != null) {
                                    SimpleDateFormat myFormat = new SimpleDateFormat(dateFormatExpiration);
                                    String new_date = myFormat.format(bestBeforeDate);
                                    textViewDate.setText(new_date);
                                }
                            }

                            String lot = ElementStrings.getLot(parsedResult);
                            if (lot != null && !TextUtils.isEmpty(lot)) {
                                mStockItem.setLot_number(lot);
                                if (editTextLotNumber != null) {
                                    editTextLotNumber.setText(lot);
                                }
                            }

                            MeasureUnit measureUnit = mStockItem.getMeassureUnit();
                            if (measureUnit != null) {
                                String measure_name = measureUnit.getName().toLowerCase();

                                BigDecimal quantity = ElementStrings.getQuantity(parsedResult, measure_name, getActivity());

                                if (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0) {
                                    editTextCountToSet = quantity.toString();
                                    if (editTextCount != null) {
                                        editTextCount.setText(quantity.toString());
                                    }

                                    if (editTextIssueQuantity != null) {
                                        editTextIssueQuantity.setText(quantity.toString());
                                    }
                                }
                            }
                        }

                        currentItem = mStockItem;
                        set_focus_location();

                        SelectedWarehouseData.getInstance().setCurrentItem(currentItem);
                        int document_type_id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                        int mode = SelectedWarehouseData.getInstance().getModeWzPicking();
                        // Outside picking mode the deliveries are fetched here and by the host; in
                        // picking mode the locations come from the picking rows already loaded.
                        if (document_type_id != 2 || mode != 4) {
                            startGetItemDeliveryProcedure(currentItem);

                            Date maxDate = SelectedWarehouseData.getInstance().getCurrentDocument().getDate();
                            mListener.onGetItemDelivery(currentItem, maxDate);
                        } else {
                            showPickingLocations(currentItem);
                        }
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "onBarcodeChanged " + e.toString());
                    }
                }

                // Unit labels follow the current item's measure unit and are cleared for a unit
                // with an empty name; with no unit the labels keep their old text.
                MeasureUnit measureUnit = currentItem.getMeassureUnit();
                if (measureUnit != null) {
                    String str_unit_name = measureUnit.getName();
                    if (TextUtils.isEmpty(str_unit_name)) {
                        textViewActualUnit.setText("");
                        textViewIssueUnit.setText("");
                    } else {
                        Log.e(LomagApplication.APP_TAG, "onBarcodeChanged str_unit_name  " + str_unit_name);
                        textViewActualUnit.setText(str_unit_name);
                        textViewIssueUnit.setText(str_unit_name);
                    }
                }
            } else {
                // A code that matches no item puts price, value and quantities back to their
                // defaults of 0.00 and 1.
                resetPrices();
            }
        }

        // Runs on every call once an item is loaded, also when the code was empty or unknown, and
        // starts one fetch with the progress bar shown.
        if (currentItem != null) {

            int document_type_id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

            // Types 11 and 1 fetch a proposed price first; its result then triggers the
            // stock-total fetch.
            if(document_type_id == 11)
            {
                // pobierz cene sugerowana ... PW
                showProgressBar();
                new ProcedureExecutionAsyncTask(new GetPWDocumentProposedItemPrice(currentItem.getId()), this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            else if(document_type_id == 1)
            {
                // pobierz cene sugerowana ... PZ
                showProgressBar();
                new ProcedureExecutionAsyncTask(new GetPZDocumentProposedItemPrice(currentItem.getId()), this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            else
            {
                // pobieramy ilosc ogolem, jesli ilosc nie zostala ustawiona z kodu i towar nie jest usluga
                if(editTextCountToSet == null && !currentItem.isService()) {
                    // Services, and codes that carried a quantity, skip the stock-total fetch, so
                    // no progress bar is shown for them.
                    showProgressBar();
                    startGetItemsTotalCountProcedure(currentItem, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());
                }
            }
        }
    }

    /**
     * Loads the given item into the form after adding it to the name suggestions: fills name and
     * code, applies once the GS1 data kept in gtinToAdd from an unmatched scan, and fetches
     * deliveries and stock.
     */
    public void hashMapsUpdated(StockItem stItem) {
        stockItemsAdapter.add(stItem);

        autoCompleteTextViewName.setText(stItem.getName());

        itemAfterBarcodeTextChangedDisabled = true;
        // The code is written under the skip flag.
        editTextBarcode.setText(stItem.getBarcode());

        // Reset before the GS1 data below may set a quantity again.
        editTextCountToSet = null;
        addTextChangedListenerDisabled = false;
        itemAfterTextChangedDisabled = false;

        /*
         * Aktualizacja pol danymi z odczytanego kodu GS1.
         */
        if (gtinToAdd != null) {
            Date bestBeforeDate = ElementStrings.getBestBefore(gtinToAdd);

            if (bestBeforeDate != null) {
                stItem.setExpiration_date(bestBeforeDate);

                if (textViewDate != null) {
                    SimpleDateFormat myFormat = new SimpleDateFormat(dateFormatExpiration);
                    String new_date = myFormat.format(bestBeforeDate);
                    textViewDate.setText(new_date);
                }
            }

            String lot = ElementStrings.getLot(gtinToAdd);
            if (lot != null && !TextUtils.isEmpty(lot)) {
                stItem.setLot_number(lot);
                if (editTextLotNumber != null) {
                    editTextLotNumber.setText(lot);
                }
            }

            MeasureUnit measureUnit = stItem.getMeassureUnit();
            if (measureUnit != null) {
                String measure_name = measureUnit.getName().toLowerCase();
                BigDecimal quantity = ElementStrings.getQuantity(gtinToAdd, measure_name, getActivity());

                if (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0) {
                    editTextCountToSet = quantity.toString();

                    if (editTextCount != null) {
                        editTextCount.setText(quantity.toString());
                    }

                    if (editTextIssueQuantity != null) {
                        editTextIssueQuantity.setText(quantity.toString());
                    }
                }
            }
            // Cleared so the GS1 data applies to this one item only.
            gtinToAdd = null;
        }

        currentItem = stItem;
        set_focus_location();
        SelectedWarehouseData.getInstance().setCurrentItem(currentItem);

        // The progress bar is shown first, and hidden again below when neither fetch runs.
        showProgressBar();
        int document_type_id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        int mode = SelectedWarehouseData.getInstance().getModeWzPicking();
        if (document_type_id != 2 || mode != 4) {
            startGetItemDeliveryProcedure(currentItem);
        }

        // Without a GS1 quantity the stock total is fetched and its result hides the bar. With
        // one, picking mode starts no fetch and hides the bar right away, while other modes wait
        // for the delivery result, which hides it.
        if(editTextCountToSet == null)
        {
            startGetItemsTotalCountProcedure(currentItem, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());
        }
        else if (document_type_id == 2 && mode == 4)
        {
            hideProgressBar();
        }
    }

    /**
     * From the user's inputs, create an item that is to be added to the document
     * being entered.
     */
    private DocumentElement createDocElementFromFields() {
        //get the values for the newly created item from the edittext views
        int currentDocTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        // Price defaults to the receive price field; the picking branch and the issue branch below
        // override it.
        String priceStr = editTextPrice.getText().toString().trim();
        String value = editTextValue.getText().toString().trim();
        String countStr = "";

        int docId = currentDocTypeId;
        int doc_sub_type = SelectedWarehouseData.getInstance().getModeWzPicking();
        if (docId == 2 && doc_sub_type == 4) {
            // take the unit price from the first delivery of the current item
            List<DocumentElement> itemDelivery = itemDeliveriesAll;
            if (currentItem != null) {
                if (itemDelivery != null) {
                    for (DocumentElement de : itemDelivery) {
                        if (de.getItem() == null) {
                            continue;
                        }
                        // The first row of itemDeliveriesAll with the current item's id supplies
                        // the price, so the issue value field is not used in picking mode.
                        if (currentItem.getId() == (de.getItem().getId())) {
                            priceStr = Double.toString(de.getUnitPrice());
                            break;

                        }
                    }
                }
            }

        } else if (docId == 2 || docId == 10) {
            // Types 2 and 10 outside picking mode take the price from the issue value field.
            priceStr = editTextIssueValue.getText().toString().trim();
        }

        // The count comes from whichever quantity layout is visible, or is 0 when neither is.
        if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
            countStr = editTextCount.getText().toString().trim();
        } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
            countStr = editTextIssueQuantity.getText().toString().trim();
        } else {
            countStr = "0";
        }
        String remarks = editTextRemarks.getText().toString();

        //get current user
        User currentUser = new User();
        // Only the user id is set on a fresh User object.
        currentUser.setId(AndroidUserData.getInstance().getUser(getActivity()));

        // The location is looked up by the text before the first ';', as everywhere in this class;
        // an unknown code leaves it null.
        String location_key = spinnerLocalization.getText().toString();
        try {
            if (location_key.contains(";")) {
                location_key = location_key.substring(0, location_key.indexOf(";"));
            }
        } catch (Exception ex) {
            Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
        }

        Location location = null;
        if (locationMap != null && locationMap.containsKey(location_key)) {
            location = locationMap.get(location_key).getLocation();
        }

        //parse document item data to item object
        DocumentElement doc_element = new DocumentElement(getActivity());
        double priceConv = 0d;
        if (!TextUtils.isEmpty(priceStr)) {
            try {
                // An unparsable price is logged and left at 0.
                priceConv = parseDouble(priceStr);
            } catch (Exception ex) {
                Log.e(LomagApplication.APP_TAG, "createDocElementFromFields " + ex.toString());
            }
            // count price only for valid price
            if (priceConv > 0) {
                currentItem.setPriceFromDoc(priceConv);
            }
        }
        
        doc_element.setItem(currentItem);
        // A count that is not a number makes parseDouble throw NumberFormatException out of this
        // method.
        doc_element.setCount(countStr.equals("") ? 0 : parseDouble(countStr));
        doc_element.setUnitPrice(priceConv);
        doc_element.setDocument(SelectedWarehouseData.getInstance().getCurrentDocument());
        doc_element.setUser(currentUser);
        doc_element.setRemarks(remarks);
        // The value is taken as typed; nothing here checks it against count times price.
        doc_element.setTotalValue(parseDouble(value));
        doc_element.setSeriesNr(editTextLotNumber.getText().toString());

        doc_element.setLocation(location);
        doc_element.setChosenSerialNumbers(chosenSerialNumbers);

        int docType = SelectedWarehouseData.getInstance().getModeWzPicking();
        if (docId == 2 && docType == 4) {
            List<DocumentElement> itemDelivery = SelectedWarehouseData.getInstance().getItemDelivery();
            // if a location is selected, pick up items only from that location,
            // otherwise no deliveries are assigned
            if (location != null) {
                List<DocumentElement> pickedItems = new ArrayList<>();
                // resetujemy dane
                for (DocumentElement de : itemDelivery) {
                    if (de.getQuantityEdit() > 0) {
                        de.setQuantityEdit(0d);
                    }
                }

                // The form quantity is spread over the current item's rows at the chosen location,
                // in list order. With 7 to pick and rows of 5 and 4, the first gets 5 and the
                // second 2 (its 4 exceeds the 2 left), and only these rows go into the element.
                Double totalItemQuantity = doc_element.getCount();
                for (DocumentElement de : itemDelivery) {
                    Location loc = de.getLocation();
                    if (loc == null) {
                        continue;
                    }
                    if (loc.getId() == location.getId()) {
                        if (de.getItem().getId() == currentItem.getId()) {
                            double quantity = de.getCount();
                            if (quantity > 0) {
                                if (quantity > totalItemQuantity) {
                                    de.setQuantityEdit(totalItemQuantity);
                                    quantity = 0;
                                    pickedItems.add(de);
                                    break;
                                }
                                de.setQuantityEdit(quantity);
                                pickedItems.add(de);
                                totalItemQuantity -= quantity;
                            }
                            if (totalItemQuantity == 0) {
                                break;
                            }
                        }
                    }
                }

                doc_element.setItemDelivery(pickedItems);
            } else {
                doc_element.setItemDelivery(new ArrayList<DocumentElement>());
            }
        } else if (docId == 2 || docId == 10 || docId == 27) {

            // Types 2, 10 and 27 keep only the deliveries that carry an allocated quantity.
            List<DocumentElement> itemDelivery = SelectedWarehouseData.getInstance().getItemDelivery();
            List<DocumentElement> pickedItems = new ArrayList<>();

            for (DocumentElement de : itemDelivery) {
                if (de.getQuantityEdit() > 0) {
                    pickedItems.add(de);
                }
            }
            doc_element.setItemDelivery(pickedItems);
        } else if (docId == 5 || docId == 7) {
            // Types 5 and 7 carry an empty delivery list; the remaining types leave the element's
            // delivery list as the constructor made it.
            doc_element.setItemDelivery(new ArrayList<DocumentElement>());
        }


        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatExpiration);
        try {
            // An unchecked box saves no date. A date that does not match dateFormatExpiration
            // drops both the date and the lot number.
            if (expirationDateCheckBox.isChecked()) {
                doc_element.setValidationDate(dateFormat.parse(textViewDate.getText().toString()));
            } else {
                doc_element.setValidationDate(null);
            }
        } catch (ParseException e) {
            doc_element.setValidationDate(null);
            doc_element.setSeriesNr(null);
        }
        // When the lot section is not to be saved, both values are dropped whatever was typed.
        if (!shouldSaveLotNr) {
            doc_element.setValidationDate(null);
            doc_element.setSeriesNr(null);
        }

        return doc_element;
    }

    /**
     * Installs the issue quantity watcher, which recomputes left on stock, checks the quantity and
     * spreads it over deliveries, and finally asks for issue info so the issue value can follow.
     */
    private void setListenersForIssueFields() {
        editTextIssueQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole-number check for serial items runs on every change, including one that
                // the skip flag below discards.
                serialPreparation();
                editTextIssueQuantity.setError(null);
                // Consumes the one-shot skip set by code that wrote this field, such as
                // fillItemCount and ustawIlosc.
                if (itemAfterTextQuantityChangedDisabled) {
                    itemAfterTextQuantityChangedDisabled = false;
                    return;
                }

                double countDouble = parseDouble(editTextIssueQuantity.getText().toString());
                if (currentItem != null) {
                    // Services have no stock, so the left-on-stock row is hidden for them.
                    if (currentItem.isService()) {
                        editTextIssueLeftOnStock.setVisibility(View.GONE);
                        textViewIssueLeftOnStockLabel.setVisibility(View.GONE);

                    } else {
                        editTextIssueLeftOnStock.setVisibility(View.VISIBLE);
                        textViewIssueLeftOnStockLabel.setVisibility(View.VISIBLE);

                        // An entry above the stock total is replaced by the total cut to an
                        // integer: with 4.5 in stock, 6 becomes 4. fromIssueQuantity stops a
                        // second clamp in the same cycle and is reset below.
                        if (countDouble > itemTotalCount && !fromIssueQuantity) {
                            // clamp the quantity to the stock; the resulting text change is skipped
                            int count = (int) itemTotalCount;
                            itemAfterTextQuantityChangedDisabled = true;
                            editTextIssueQuantity.setText(String.valueOf(count));
                            fromIssueQuantity = true;
                        } else {
                            if (currentItem != null) {

                                int docId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                                int docType = SelectedWarehouseData.getInstance().getModeWzPicking();
                                Location location = null;

                                String location_key = spinnerLocalization.getText().toString();
                                try {
                                    if (location_key.contains(";")) {
                                        location_key = location_key.substring(0, location_key.indexOf(";"));
                                    }
                                } catch (Exception ex) {
                                    Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
                                }

                                if (locationMap != null && locationMap.containsKey(location_key)) {
                                    location = locationMap.get(location_key).getLocation();
                                }

                                // In picking mode with a known location, the entered quantity is
                                // checked against the item's quantity in that location. With 10
                                // available and 4 already on the document, entering 7 gives 4 + 7
                                // > 10, so the error is shown. Deliveries without a location are
                                // skipped.
                                if (docId == 2 && docType == 4 && location != null) {
                                    if (itemDeliveriesAll != null) {
                                        double sum_all_qu = 0;
                                        double sum_all_item_quantity = 0;
                                        for (DocumentElement de : itemDeliveriesAll) {
                                            if (de.getItem() == null) {
                                                continue;
                                            }
                                            if (currentItem.getId() == (de.getItem().getId())) {
                                                if (de.getLocation() != null && location.getId() == de.getLocation().getId()) {
                                                    sum_all_qu += de.getItemQuantity();
                                                    sum_all_item_quantity += de.getItem().getItemQuantityWZ();
                                                }
                                            }
                                        }


                                        double current_item_quantity = parseDouble(editTextIssueQuantity.getText().toString());

                                        // the quantity may not exceed what is available in the location
                                        if (!currentItem.isService()
                                                && (current_item_quantity > sum_all_qu || (current_item_quantity + sum_all_item_quantity > sum_all_qu))) {
                                            editTextIssueQuantity.setError(getResources().getString(R.string.quantity_greater_than_in_location));
                                        } else {
                                            // Within the limit, left on stock is the total minus
                                            // the entry: 10 and 3 give 7.00.
                                            editTextIssueLeftOnStock.setText(String.format(Locale.US, "%.2f", (itemTotalCount - countDouble)));
                                        }
                                    }
                                } else {
                                    editTextIssueLeftOnStock.setText(String.format(Locale.US, "%.2f", (itemTotalCount - countDouble)));
                                }
                            } else {
                                editTextIssueLeftOnStock.setText("0.00");
                            }
                        }
                    }
                } else {
                    editTextIssueLeftOnStock.setText("0.00");
                }

                if (fromIssueQuantity) {
                    fromIssueQuantity = false;
                }

                if (currentItem != null) {
                    String item_quantity = editTextIssueQuantity.getText().toString();
                    if (!item_quantity.equals("")) {
                        int docId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                        int docType = SelectedWarehouseData.getInstance().getModeWzPicking();
                        // Picking mode: the issue value becomes unit price times quantity for each
                        // of the item's rows, so the last matching row's price stays, and the
                        // quantity is checked against the row counts summed here, where the
                        // location check above summed getItemQuantity.
                        if (docId == 2 && docType == 4) {
                            if (itemDeliveriesAll != null) {
                                double sum_all_qu = 0;
                                double sum_all_item_quantity = 0;
                                for (DocumentElement de : itemDeliveriesAll) {
                                    if (de.getItem() == null) {
                                        continue;
                                    }
                                    if (currentItem.getId() == (de.getItem().getId())) {
                                        if (editTextIssueValue != null) {
                                            editTextIssueValue.setText(String.valueOf(de.getUnitPrice() * parseDouble(item_quantity)));
                                            Log.e(LomagApplication.APP_TAG, "editTextIssueValue : " + editTextIssueValue.getText().toString());
                                        }
                                        sum_all_qu += de.getCount();
                                        sum_all_item_quantity += de.getItem().getItemQuantityWZ();

                                    }
                                }

                                double current_item_quantity = parseDouble(editTextIssueQuantity.getText().toString());
                                if (!currentItem.isService()) {
                                    if (current_item_quantity > sum_all_qu || (current_item_quantity + sum_all_item_quantity > sum_all_qu)) {
                                        editTextIssueQuantity.setError(getResources().getString(R.string.quantity_greater_than_in_order));
                                    }
                                }
                            }

                        } else if (docId == 2 || docId == 10) {
                            // Types 2 and 10 spread the quantity over the item's deliveries. A
                            // zero quantity stops here without asking for issue info.
                            double quantity = parseDouble(editTextIssueQuantity.getText().toString());
                            editTextIssueQuantity.setError(null);

                            if (quantity == 0) {
                                return;
                            } else if (itemDeliveries != null && itemDeliveries.size() > 0) {
                                double totalQuantityEdit = 0;
                                double totalQuantity = 0;
                                for (DocumentElement de : itemDeliveries) {
                                    totalQuantityEdit += de.getQuantityEdit();
                                    totalQuantity += de.getCount();
                                }

                                // An entry equal to the quantity already spread changes nothing,
                                // so both the spread and the issue-info request are skipped.
                                if (quantity == totalQuantityEdit) {
                                    return;
                                }

                                double totalItemQuantity = quantity;
                                // More than all deliveries hold together is rejected at once.
                                if (totalItemQuantity > totalQuantity) {
                                    editTextIssueQuantity.setError(getResources().getString(R.string.maximum_condition_exceeded));
                                    return;
                                }

                                String mode = "";

                                // Earlier allocations are cleared; the mode of the last row
                                // decides the order for the whole list.
                                for (DocumentElement de : itemDeliveries) {
                                    if (de.getQuantityEdit() > 0) {
                                        de.setQuantityEdit(0);
                                    }
                                    mode = de.getMode(); // LIFO, FIFO, FEFO
                                }

                                // For a mode other than FIFO the list is reversed so the spread
                                // starts at its other end, and it is reversed back after a
                                // successful spread; a null mode keeps the order.
                                if (mode != null && !mode.equals("FIFO")) {
                                    Collections.reverse(itemDeliveries);
                                }

                                // distribute the quantity over deliveries matching the entered location(s)
                                String location = spinnerLocalization.getText().toString().trim();
                                // Rows without a location, or every row when the location field is
                                // empty, qualify; otherwise the code must equal the field text,
                                // ignoring case, or appear in it followed by ';'. With rows of 5,
                                // 3 and 4 in FIFO order and 7 entered, the first gets 5 and the
                                // second 2.
                                for (DocumentElement de : itemDeliveries) {
                                    double qu = de.getCount();
                                    if (qu > 0) {
                                        if (de.getLocation() == null || TextUtils.isEmpty(location) ||
                                                (de.getLocation().getCode().equalsIgnoreCase(location))
                                                        || location.indexOf(de.getLocation().getCode() + ";") > -1) {
                                            if (qu > totalItemQuantity) {
                                                de.setQuantityEdit(totalItemQuantity);
                                                totalItemQuantity = 0;
                                                break;
                                            } else {
                                                de.setQuantityEdit(qu);
                                                totalItemQuantity -= qu;
                                            }
                                        }

                                    }
                                    if (totalItemQuantity == 0) {
                                        break;
                                    }
                                }
                                // Leftover quantity means the qualifying rows could not cover the
                                // entry; the error is shown and the partial spread stays on the
                                // row objects without being stored.
                                if (totalItemQuantity > 0) {
                                    editTextIssueQuantity.setError(getResources().getString(R.string.maximum_condition_exceeded));
                                    return;
                                } else {

                                    if (mode != null && !mode.equals("FIFO")) {
                                        Collections.reverse(itemDeliveries);
                                    }

                                    // The new spread becomes the shared delivery list and the row
                                    // list is rebuilt to show it.
                                    SelectedWarehouseData.getInstance().setItemDelivery(itemDeliveries);

                                    // uruchomienie listy
                                    recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), itemDeliveries, docId);
                                    listViewRecepitItems.setAdapter(recepitsListAdapter);
                                    // required to display list view properly in scrollview
                                    FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
                                }
                            } else {
                                return;
                            }

                        }


                        // Outside picking mode issue info is requested for the item and quantity;
                        // onProcedureExecuted then recomputes the issue value.
                        if (docId != 2 || docType != 4) {
                            GetItemIssueInfo getItemIssueInfo = new GetItemIssueInfo(currentItem.getId(), parseDouble(item_quantity));
                            new ProcedureExecutionAsyncTask(getItemIssueInfo, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
                // Any change hides the value-limit error until the next save check.
                textViewQuantityTimesPriceIssueError.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Finds every view of the form in the first argument, the layout that onCreateView returns; a
     * view id absent from that layout leaves its field null.
     */
    private void findViews(View view, View view_limit) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        allButtonsContainer = (RelativeLayout) view.findViewById(R.id.allButtonsContainer);
        relativeLayoutAddNext = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddNext);
        editTextBarcode = (EditText) view.findViewById(R.id.editTextDialogBarcode);
        autoCompleteTextViewName = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextViewName);
        editTextCount = (EditText) view.findViewById(R.id.editTextCount);
        editTextPrice = (EditText) view.findViewById(R.id.editTextDialogPrice);
        editTextActualState = (EditText) view.findViewById(R.id.editTextActualState);
        editTextValue = (EditText) view.findViewById(R.id.editTextValue);
        editTextIssueLeftOnStock = (EditText) view.findViewById(R.id.editTextIssueLeftOnStock);
        editTextIssueQuantity = (EditText) view.findViewById(R.id.editTextIssueQuantity);
        editTextIssueValue = (EditText) view.findViewById(R.id.editTextIssueValue);
        imageViewScanCode = (ImageView) view.findViewById(R.id.imageViewScanCode);
        imageViewScanLocation = (ImageView) view.findViewById(R.id.imageViewScanLocation);
        imageViewScanLotNr = (ImageView) view.findViewById(R.id.imageViewScanLotNr);

        linearLayoutAddActualStateAndValue = (LinearLayout) view.findViewById(R.id.linearLayoutAddActualStateAndValue);
        linearLayoutAddQuantityAndPrice = (LinearLayout) view.findViewById(R.id.linearLayoutAddQuantityAndPrice);
        linearLayoutIssueLeftOnStock = (LinearLayout) view.findViewById(R.id.linearLayoutIssueLeftOnStock);
        linearLayoutIssueQuantityAndValue = (LinearLayout) view
                .findViewById(R.id.linearLayoutIssueQuantityAndValue);
        linearLayoutTextRemarks2 = (LinearLayout) view
                .findViewById(R.id.linearLayoutTextRemarks2);

        relativeLayoutIssueValue = (RelativeLayout) view.findViewById(R.id.relativeLayoutIssueValue);
        relativeLayoutValue = (RelativeLayout) view.findViewById(R.id.relativeLayoutValue);
        relativeLayoutPrice = (RelativeLayout) view.findViewById(R.id.relativeLayoutPrice);
        relativeLayoutMinStateWarning = (RelativeLayout) view.findViewById(R.id.relativeLayoutMinimalStateWarning);
        editTextRemarks = (EditText) view.findViewById(R.id.editTextRemarks);
        imageViewTextRemarks = (ImageView) view.findViewById(R.id.imageViewTextRemarks);

        linearLayoutLotNumbers = view.findViewById(R.id.linearLayoutSeriesSupport);
        editTextLotNumber = (EditText) view.findViewById(R.id.editTextLotNumber);
        expirationDateCheckBox = (CheckBox) view.findViewById(R.id.expirationDateCheckBox);
        buttonExpDate = view.findViewById(R.id.buttonExpirationDate);
        textViewDate = view.findViewById(R.id.textViewDate);

        textViewIssueLeftOnStockLabel = (TextView) view.findViewById(R.id.textViewIssueLeftOnStockLabel);
        textViewLocalization = (TextView) view.findViewById(R.id.textViewLocation);
        spinnerLocalization = (AutoCompleteTextView) view.findViewById(R.id.spinnerWarehouseLocation);
        imageviewAddLocalization = (ImageView) view.findViewById(R.id.imageViewAddLocation);
        textViewActualUnit = (TextView) view.findViewById(R.id.textViewActualUnit);
        textViewIssueUnit = (TextView) view.findViewById(R.id.textViewIssueUnit);
        textViewNameError = (TextView) view.findViewById(R.id.textViewNoNameError);
        textViewBarcodeError = (TextView) view.findViewById(R.id.textViewNoBarcodeError);
        textViewCount = (TextView) view.findViewById(R.id.textViewCount);
        textViewWrongCountError = (TextView) view.findViewById(R.id.textViewWrongCount);
        textViewWrongIssueError = (TextView) view.findViewById(R.id.textViewWrongIssueCount);

        textViewLocationError = (TextView) view.findViewById(R.id.textViewLocationError);
        textViewQuantityTimesPriceReceiveError = (TextView) view.findViewById(R.id.textViewQuantityTimesPriceReceiveError);
        textViewQuantityTimesPriceIssueError = (TextView) view.findViewById(R.id.textViewQuantityTimesPriceIssueError);
        relativeLayoutAddAndExit = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddAndExit);

        relativeLayoutCancel = (RelativeLayout) view.findViewById(R.id.relativeLayoutCancel);

        textViewAddNext = (TextView) view.findViewById(R.id.textViewAddNext);
        textViewAddAndExit = (TextView) view.findViewById(R.id.textViewAddAndExit);

        listViewRecepitItems = (ListView) view.findViewById(R.id.listViewItemsReceiptPreview);
        expListView = (ExpandableListView) view.findViewById(R.id.exListViewItemsReceiptPreview);
        textViewRecepitTableLabel = (TextView) view.findViewById(R.id.textViewReceiptsPreview);
        textViewPickingTableLabel = (TextView) view.findViewById(R.id.textViewReceiptsPicking);
        textViewPhotoLabel = (TextView) view.findViewById(R.id.textViewPhotoLabel);
        imageViewPhoto = (ImageView) view.findViewById(R.id.imageViewPhoto);
    }

    /**
     * Enables or disables a button and greys its label. getResources() throws
     * IllegalStateException once the fragment is detached; that case is logged and the enabled
     * state already set stays.
     */
    private void setEnabled(boolean enable, RelativeLayout view, TextView description) {
        try {
            view.setEnabled(enable);
            if (enable) {
                description.setTextColor(getResources().getColor(R.color.black));
            } else {
                description.setTextColor(getResources().getColor(R.color.disable_text_color));
            }
        } catch (IllegalStateException e) {
            Log.e(LomagApplication.APP_TAG, "This fragment is not added anymore");
        }
    }

    /**
     * For items with serial numbers only whole quantities are allowed: 2.5 shows the error and
     * disables both save buttons, 3 hides it and enables them. Type 2 checks the issue quantity,
     * every other type the count field; items without serials leave the buttons as they are.
     */
    private void serialPreparation() {
        Log.i(LomagApplication.APP_TAG,
                "item:" + currentItem + " " + SelectedWarehouseData.getInstance().getItemsWithSerialsIds() );
        if (currentItem != null) {
            if (SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains(currentItem.getId())) {
                int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                if (docTypeId == 2) {
                    double eFrom = parseDouble(editTextIssueQuantity.getText().toString());
                    if (eFrom != Math.floor(eFrom)) {
                        textViewWrongIssueError.setVisibility(View.VISIBLE);
                        setEnabled(false, relativeLayoutAddNext, textViewAddNext);
                        setEnabled(false, relativeLayoutAddAndExit, textViewAddAndExit);
                    } else {
                        textViewWrongIssueError.setVisibility(View.GONE);
                        setEnabled(true, relativeLayoutAddNext, textViewAddNext);
                        setEnabled(true, relativeLayoutAddAndExit, textViewAddAndExit);
                    }
                } else {
                    double eFrom = parseDouble(editTextCount.getText().toString());
                    if (eFrom != Math.floor(eFrom)) {
                        textViewWrongCountError.setVisibility(View.VISIBLE);
                        setEnabled(false, relativeLayoutAddNext, textViewAddNext);
                        setEnabled(false, relativeLayoutAddAndExit, textViewAddAndExit);
                    } else {
                        textViewWrongCountError.setVisibility(View.GONE);
                        setEnabled(true, relativeLayoutAddNext, textViewAddNext);
                        setEnabled(true, relativeLayoutAddAndExit, textViewAddAndExit);
                    }
                }
            }
        }
    }

    /**
     * Shows the fields matching the document type, then hides price fields when prices are
     * switched off in settings, location fields without location support and lot fields without
     * series support.
     */
    private void setViewsVisibility() {
        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

        textViewPhotoLabel.setVisibility(View.GONE);
        imageViewPhoto.setVisibility(View.GONE);

        if (docTypeId == 1 || docTypeId == 5 || docTypeId == 7 || docTypeId == 27 || docTypeId == 11) {
            linearLayoutAddQuantityAndPrice.setVisibility(View.VISIBLE);
            linearLayoutAddActualStateAndValue.setVisibility(View.VISIBLE);
            linearLayoutIssueQuantityAndValue.setVisibility(View.GONE);
            linearLayoutIssueLeftOnStock.setVisibility(View.GONE);

            // Types 5 and 7 take price and value from the deliveries (see setDeliveryPrice), so
            // both fields are read-only for them.
            if (docTypeId == 5 || docTypeId == 7) {
                editTextValue.setEnabled(false);
                editTextPrice.setEnabled(false);
                textViewLocationError.setVisibility(View.VISIBLE);
            } else {
                textViewLocationError.setVisibility(View.GONE);
            }
            // Type 27 has no lot section and never saves lot or date.
            if (docTypeId != 27) {
                linearLayoutLotNumbers.setVisibility(View.VISIBLE);
                shouldSaveLotNr = true;
            } else {
                linearLayoutLotNumbers.setVisibility(View.GONE);
                shouldSaveLotNr = false;
            }
        } else if (docTypeId == 2 || docTypeId == 10) {
            linearLayoutAddQuantityAndPrice.setVisibility(View.GONE);
            linearLayoutAddActualStateAndValue.setVisibility(View.GONE);

            linearLayoutIssueQuantityAndValue.setVisibility(View.VISIBLE);
            linearLayoutIssueLeftOnStock.setVisibility(View.VISIBLE);
            imageviewAddLocalization.setVisibility(View.INVISIBLE);
            textViewLocationError.setVisibility(View.VISIBLE);
            linearLayoutLotNumbers.setVisibility(View.GONE);
            // Type 10 keeps the issue value's space in the layout but hides it.
            if (docTypeId == 10) {
                relativeLayoutIssueValue.setVisibility(View.INVISIBLE);
            }
        }
        if (!SettingsFragment.isPriceIncluded(getActivity())) {
            relativeLayoutMinStateWarning.setVisibility(View.GONE);
            relativeLayoutIssueValue.setVisibility(View.GONE);
            relativeLayoutPrice.setVisibility(View.GONE);
            relativeLayoutValue.setVisibility(View.GONE);
        }
        if (SelectedWarehouseData.getInstance().isSupportLocation()) {
            if (docTypeId == 1 || docTypeId == 11 || docTypeId == 27) {
                imageviewAddLocalization.setVisibility(View.VISIBLE);
                textViewLocalization.setVisibility(View.VISIBLE);
                spinnerLocalization.setVisibility(View.VISIBLE);
                imageViewScanLocation.setVisibility(View.VISIBLE);
            } else {
                if (docTypeId == 2 || docTypeId == 10) {
                    imageviewAddLocalization.setVisibility(View.GONE);
                    textViewLocalization.setVisibility(View.VISIBLE);
                    spinnerLocalization.setVisibility(View.VISIBLE);
                    imageViewScanLocation.setVisibility(View.VISIBLE);
                } else {
                    textViewLocalization.setVisibility(View.GONE);
                    spinnerLocalization.setVisibility(View.GONE);
                    imageviewAddLocalization.setVisibility(View.INVISIBLE);
                    imageViewScanLocation.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            textViewLocalization.setVisibility(View.GONE);
            spinnerLocalization.setVisibility(View.GONE);
            imageviewAddLocalization.setVisibility(View.INVISIBLE);
            imageViewScanLocation.setVisibility(View.INVISIBLE);
        }
        if (!SelectedWarehouseData.getInstance().isSupportSeries()) {
            if (linearLayoutLotNumbers != null) {
                linearLayoutLotNumbers.setVisibility(View.GONE);
            }
        }
        // The add-location button starts disabled; updateLocations, showPickingLocations and
        // onCreateView enable it once a location adapter exists.
        imageviewAddLocalization.setEnabled(false);
    }

    /**
     * For types 1, 5, 7, 27 and 11 with series support, the date field starts at today and its
     * button opens a date picker set to the date in the field; the chosen day is written back in
     * the same pattern. A field that does not parse prints the exception and opens nothing.
     */
    private void initSeriesFields() {
        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormatExpiration);
        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (docTypeId == 1 || docTypeId == 5 || docTypeId == 7 || docTypeId == 27 || docTypeId == 11) {
            if (SelectedWarehouseData.getInstance().isSupportSeries()) {
                textViewDate.setText(sdf.format(new Date()));
                buttonExpDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Date date = sdf.parse(textViewDate.getText().toString());
                            Calendar calendarExpDate = Calendar.getInstance();
                            calendarExpDate.setTime(date);
                            int year = calendarExpDate.get(Calendar.YEAR);
                            int month = calendarExpDate.get(Calendar.MONTH);
                            int dayOfMonth = calendarExpDate.get(Calendar.DAY_OF_MONTH);

                            DatePickerDialog picker = new DatePickerDialog(getActivity(),
                                    R.style.AppTheme_Date, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month,
                                                      int dayOfMonth) {
                                    Calendar calendarExpDate = Calendar.getInstance();
                                    calendarExpDate.set(year, month, dayOfMonth);
                                    // Months are 0-based in both the picker and Calendar.set, so
                                    // the picked month passes through unchanged.
                                    textViewDate.setText(sdf.format(calendarExpDate.getTime()));
                                }
                            }, year, month, dayOfMonth);
                            picker.setTitle(R.string.select_date);
                            picker.show();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes archival items from the list in place. Type 1 drops every archival item; other types
     * drop them only while itemTotalCount is 0, a value that belongs to the item last loaded into
     * the form rather than to each listed item.
     */
    private void filterArchiveStockItems(ArrayList<StockItem> items) {
        DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();

        Iterator<StockItem> itemIterator = items.iterator();
        StockItem item = null;
        while (itemIterator.hasNext()) {
            item = itemIterator.next();
            if ((item.isArchiv() && docType.getId() == 1)
                    || (item.isArchiv() && itemTotalCount == 0))
                itemIterator.remove();
        }
    }

    /**
     * Choosing a location from the drop-down clears the scan flag, focuses the quantity and
     * refilters the deliveries for that location.
     */
    private void setSpinnerLocalizationListeners() {
        spinnerLocalization.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    scan_location = false;
                    set_focus_TextCount();
                    filterItemDelivery(itemTotalCount);
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "spinnerLocalization setOnItemClickListener " + e.toString());
                }

            }
        });
    }

    /**
     * Applies the location field to the deliveries and resets the quantity. Picking mode only
     * resets the quantity. The remaining types outside 5, 7, 1, 11 and 27 rebuild itemDeliveries
     * from the full delivery list with every allocation cleared: with "B2" in the field only rows
     * whose code is B2, any case, or whose code plus ';' appears in the text stay, and rows
     * without a location drop out. An empty field keeps all rows.
     */
    private void filterItemDelivery(double iTotalCount) {
        int id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        int modePicking = SelectedWarehouseData.getInstance().getModeWzPicking();
        if (id == 2 && modePicking == 4) {
            if (SettingsFragment.isCountOnRemove1(getActivity()) >= 0) {
                // A non-negative count setting replaces the total as the new quantity.
                ustawIlosc(SettingsFragment.isCountOnRemove1(getActivity()));
            } else {
                ustawIlosc(iTotalCount);
            }
        } else if (id != 5 && id != 7 && id != 1 && id != 11 && id != 27) {
            List<DocumentElement> itemStockDelivery = SelectedWarehouseData.getInstance().getItemAllDelivery();
            if (itemStockDelivery != null && itemStockDelivery.size() > 0) {
                List<DocumentElement> tmpItemDeliveries = new LinkedList<DocumentElement>();
                for (DocumentElement it : itemStockDelivery) {
                    it.setQuantityEdit(0);
                    if (!TextUtils.isEmpty(spinnerLocalization.getText().toString())) {
                        if (it.getLocation() != null) {
                            if (it.getLocation().getCode().equalsIgnoreCase(spinnerLocalization.getText().toString())
                                    || spinnerLocalization.getText().toString()
                                    .indexOf(it.getLocation().getCode() + ";") > -1) {
                                tmpItemDeliveries.add(it);
                            }
                        }
                    } else {
                        tmpItemDeliveries.add(it);
                    }
                }
                itemDeliveries = tmpItemDeliveries;
                if (SettingsFragment.isCountOnRemove1(getActivity()) >= 0) {
                    ustawIlosc(SettingsFragment.isCountOnRemove1(getActivity()));
                } else {
                    ustawIlosc(iTotalCount);
                }
                // Row edits are unblocked before the row list is rebuilt.
                addTextChangedListenerDisabled = false;
                itemAfterTextChangedDisabled = false;
                SelectedWarehouseData.getInstance().setItemDelivery(itemDeliveries);
                recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), itemDeliveries, id);
                listViewRecepitItems.setAdapter(recepitsListAdapter);
                FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            }
        }
    }

    /**
     * Focuses the location field now and opens its drop-down 500 ms later on the UI thread.
     * Nothing happens without known locations, and the delayed step is dropped if the fragment has
     * left its activity by then.
     */
    private void alwaysOpenropDownOnLocalizationMatch(final AutoCompleteTextView spinnerLocalization) {
        if (locationMap != null && locationMap.size() > 0) {
            spinnerLocalization.requestFocus();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    spinnerLocalization.showDropDown();
                                } catch (Exception e) {
                                    Log.e(LomagApplication.APP_TAG, "alwaysOpenropDownOnLocalizationMatch: " + e.toString());
                                }
                            }
                        });
                }
            }, 500);
        }
    }

    /**
     * Picking mode: the locations offered for the item are those of the order's deliveries, whether
     * the item was chosen by name or scanned.
     */
    private void showPickingLocations(StockItem stockItem) {
        // Only picking rows of the given item that have a location count, and the first row per
        // location id is kept, so the map and drop-down hold one entry per location. Each matching
        // row also writes its unit price into the issue value, so the last one stays.
        List<DocumentElement> pickingItems = SelectedWarehouseData.getInstance().getItemAllDelivery();
        if (pickingItems != null) {
            ArrayList<DocumentElement> allData = new ArrayList<>();
            ArrayList<Integer> locationAdded = new ArrayList<>();
            for (DocumentElement pickingItem : pickingItems) {

                if (pickingItem.getItem() != null && stockItem.getId() == pickingItem.getItem().getId()) {

                    if (pickingItem.getLocation() != null && !locationAdded.contains(pickingItem.getLocation().getId())) {
                        locationAdded.add(pickingItem.getLocation().getId());
                        allData.add(pickingItem);
                    }
                    if (editTextIssueValue != null) {
                        editTextIssueValue.setText(String.valueOf(pickingItem.getUnitPrice()));
                        Log.e(LomagApplication.APP_TAG, "editTextIssueValue : " + editTextIssueValue.getText().toString());
                    }
                }
            }

            // The map is keyed by code; two locations with the same code and different ids leave
            // the later row in the map.
            locationMap = new HashMap<>();
            for (DocumentElement d : allData) {
                try{
                    Log.e("ul gl getCode ", d.getLocation().getCode());
                    Log.e("ul gl getCount ", d.getCount() + " ");
                } catch (Exception ignore) {
                    Log.e("ul de location ", ignore.toString());
                }
                // allData only holds rows with a location, so getLocation() is not null here.
                locationMap.put(d.getLocation().getCode(), d);
            }

            //Update the localisations adapter
            locationAdapter = new ArrayAdapter<DocumentElement>(getActivity(), R.layout.spinner_item, allData);
            // The new adapter replaces the static one; the field text is kept across the swap.
            locationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

            imageviewAddLocalization.setEnabled(true);
            //Set adapter to localisation drop-down list
            String barcode_val = spinnerLocalization.getText().toString();
            spinnerLocalization.setAdapter(locationAdapter);
            spinnerLocalization.setText(barcode_val);

            //Focus to Issue quantity
            set_focus_TextCount();

            // Closes the list automatically once the text equals the code of the single remaining
            // suggestion.
            alwaysCloseDropDownOnLocalizationMatch(spinnerLocalization);
        }
    }

    /**
     * Registers an observer on the field's current adapter that closes the drop-down when
     * filtering leaves one entry whose location code equals the text exactly, case included. Each
     * call adds another observer to that adapter.
     */
    private void alwaysCloseDropDownOnLocalizationMatch(final AutoCompleteTextView spinnerLocalization) {
        spinnerLocalization.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Close the drop-down once the typed text exactly matches the only suggestion
                if (spinnerLocalization.getAdapter().getCount() == 1) {
                    DocumentElement item = (DocumentElement) spinnerLocalization.getAdapter().getItem(0);
                    String code = item.getLocation().getCode();
                    if (spinnerLocalization.getText().toString().equals(code)) {
                        spinnerLocalization.dismissDropDown();
                    }
                }
            }
        });
    }

    /**
     * Builds the form. Shared save state is cleared, the item maps are loaded, views are found in
     * the header layout, visibility is set and saved state restored, which must follow findViews
     * and on a fresh start drops the static adapters before anything reuses them. Then locations
     * and the picking document are requested, the name suggestions and every listener are
     * attached, and the receipt lists are prepared.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onCreateView");
        // Clears the element kept for the serial flow and the included deliveries so a new form
        // never saves leftovers from an earlier one.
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

        // Visibility depends only on document type and settings, so it is set before saved values
        // are restored.
        setViewsVisibility();
//----------------------------------------------------------------------------------------------------------------------

        setInstanceStateValues(savedInstanceState);

        // With location support, types other than 2 and 10 ask the host for locations through
        // onGetLocations; types 2 and 10 reuse the static location adapter from an earlier load
        // instead.
        int currentDocTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        //Location support
        //Get locations for locations drop-down list
        if (SelectedWarehouseData.getInstance().isSupportLocation() && currentDocTypeId != 2 && currentDocTypeId != 10){
            mListener.onGetLocations();
        } else {
            // The static adapter from an earlier load is reused and the add-location button
            // enabled.
            if (locationAdapter != null){
                spinnerLocalization.setAdapter(locationAdapter);

                imageviewAddLocalization.setEnabled(true);
            }
        }
        spinnerLocalization.setThreshold(0);


        // A receipts adapter this fragment instance still holds is shown again for type 2.
        if (recepitsListAdapter != null && currentDocTypeId == 2) {
            if (listViewRecepitItems != null) {
                listViewRecepitItems.setAdapter(recepitsListAdapter);
                FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            }
        }

        //PICKING
        if (docTypeId == 2 && mode == 4) {
            // Picking mode loads the picking document when its id is known;
            // onGetItemPickingProcedureExecuted fills the lists.
            int wzPickingId = SelectedWarehouseData.getInstance().getDocWzPicking();
            if (wzPickingId > 0) {
                startGetItemPickingProcedure(wzPickingId);
            }
        }
//----------------------------------------------------------------------------------------------------------------------
        if (itemsFromNames != null) {
            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - itemsFromNames " + itemsFromNames.size());
            // The suggestions come from all items by id with archival ones filtered out, not from
            // the name map; the null check on itemsFromNames only decides whether the adapter is
            // built.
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
                int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                addTextChangedListenerDisabled = false;
                itemAfterTextChangedDisabled = false;

                if (!hasFocus) {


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

                // The clicked item comes from the filtered adapter by position; the instance with
                // the same id in getItemsFromIds replaces it when that list still contains it
                // after archival filtering.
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
                // fromItem is set just before, so the onBarcodeChanged call below only refreshes
                // the unit labels and the price or stock fetch; photo, name and deliveries are
                // handled here.
                currentItem = stockItem;

                SelectedWarehouseData.getInstance().setCurrentItem(currentItem);

                //Perform download the photo
                mListener.onDownloadPhoto(stockItem);
                autoCompleteTextViewName.setText(currentItem.getName());

                //Perform post StockItem selection procedures
                //Clear the previous localization value
                spinnerLocalization.setText("");
                // The barcode watcher is detached while the code is written so no lookup runs for
                // it.
                editTextBarcode.removeTextChangedListener(textWatcher);
                itemAfterBarcodeTextChangedDisabled = true;
                editTextBarcode.setText(stockItem.getBarcode());
                editTextBarcode.addTextChangedListener(textWatcher);

                onBarcodeChanged(stockItem.getBarcode(), null, true);
                int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                int modeWzPicking = SelectedWarehouseData.getInstance().getModeWzPicking();

                // Picking mode offers the locations of the picking rows; other modes fetch
                // deliveries here and through the host.
                if (docTypeId == 2 && modeWzPicking == 4) {

                    showPickingLocations(stockItem);


                } else {
                    //Fetch data and set them to the localization list
                    startGetItemDeliveryProcedure(stockItem);

                    mListener.onGetItemDelivery(stockItem, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());
                }
            }
        });

        editTextBarcode.addTextChangedListener(textWatcher);
        // Checks a typed or scanned location whenever the field's text changes.
        spinnerLocalization.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String code = editable.toString().trim();

                // Non-empty text is checked only once locations are known; empty text instead
                // reapplies the delivery filter with no location.
                if (!TextUtils.isEmpty(code) && !code.equalsIgnoreCase("null") && !code.equalsIgnoreCase("NULL")) {

                    if (locationMap != null && !locationMap.isEmpty()) {

                        try {
                            // Text from the first ';' on is ignored for the lookup.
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

                        // Issue types need enough stock at the location: a location holding 2
                        // passes an issue quantity of 2 and fails one of 3. A passing check moves
                        // focus to the quantity field.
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
                            // Other types only need a known code; focus moves to the quantity only
                            // after a scan, which also clears the scan flag.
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
                    filterItemDelivery(itemTotalCount);
                }
            }
        });
        // Confirming the location field: a filled field moves on to the quantity, an empty one
        // runs the location check so its error shows. The listed actions are consumed; others
        // return false.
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

       // Confirming the barcode field, or any hardware key-down reaching it, resolves the code as
       // the watcher does. A known code loads the item; an unmatched one keeps its GS1 data in
       // gtinToAdd for hashMapsUpdated and is reported to the host. An empty field only shows the
       // barcode validation state.
       editTextBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction( TextView exampleView, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE             // Complete
                        || actionId == EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        || event != null && event.getAction() == KeyEvent.ACTION_DOWN)  // hardware key
                {
                    String code = editTextBarcode.getText().toString();
                    code = code.trim();

                    if(!TextUtils.isEmpty(code) && !code.equalsIgnoreCase("null") && !code.equalsIgnoreCase("NULL")) {

                    addTextChangedListenerDisabled = false;
                    itemAfterTextChangedDisabled = false;


                    editTextBarcode.setSelection(code.length());

                    //Strip the GS1 brackets from the scanned code
                    String gs1_Code = code.replace("(", "").replace(")", "");

                    ElementStrings.ParseResult result = null;
                    // Codes of 14 or more characters are tried as GS1; a failed parse is logged
                    // and the code is used as typed.
                    if (gs1_Code.length() >= 14) {
                        try {
                            result = ElementStrings.parse(gs1_Code);
                        } catch (Exception e) {
                            Log.i(LomagApplication.APP_TAG, "editTextBarcode ElementStrings.parse " + e.toString());
                        }
                    }

                    if (result != null && !result.isEmpty()) {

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

                    // Lower-cased for the key lookup; a 14-character code that is not found is
                    // retried by its last 13 characters, as in the watcher.
                    code = code.trim().toLowerCase();

                    boolean contained = itemsFromCodes.containsKey(code);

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
                        // raw_code_changed false with a null parse result lets onBarcodeChanged
                        // parse a 13-character or longer code again.
                        onBarcodeChanged(code, null, false);
                    } else {
                        gtinToAdd = result;
                        barcode_isexist = true;
                        // The host receives the code as the field now shows it, after GS1
                        // normalization.
                        mListener.onNoItemWithBarcode(editTextBarcode.getText().toString(), null);
                    }

                    }else {
                       isBarcodeValid();
                    }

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
                // For types other than 5, 7 and 27 the value follows price times count: 2.5 and 4
                // give 10.00. The value watcher is told to skip that write so it does not turn it
                // back into a price.
                if (!changingPriceAuto) {

                    //Jesli to dokument PZK lub PZK SPRZEDAZ to wartossc liczymy dalej inaczej
                    DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
                    if (docType.getId() != 5 && docType.getId() != 7 && docType.getId() != 27) {
                        try {
                            double price = parseDouble(editTextPrice.getText().toString());
                            double quantity = parseDouble(editTextCount.getText().toString());
                            double total = price * quantity;

                            //set new total value
                            changingValueAuto = true;
                            editTextValue.setText(String.format(Locale.US, "%.2f", total));
                        } catch (NumberFormatException e) {
                            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - editTextPrice - afterTextChanged - NumberFormatException", e);
                        }
                    } else {
                        // Types 5, 7 and 27 recompute price and value from the deliveries once
                        // setDeliveryPrice has run.
                        if (isActual) {
                            Pair<Double, Double> actualStockAndValue = getActualStockAndValue(SelectedWarehouseData.getInstance().getItemDelivery());
                            setDeliveryPrice(SelectedWarehouseData.getInstance().getItemDelivery(), actualStockAndValue.first, actualStockAndValue.second);
                        }
                    }
                } else {
                    // Consumes the skip set by the value watcher.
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

                // A value typed by the user sets the price to value divided by count: 10 over 4
                // gives 2.50, and a zero count gives 0.00. The price watcher then skips its own
                // recalculation.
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
                // Returns for as long as the flag is set; unlike the one-shot flags it is not
                // cleared here.
                if (itemAfterTextChangedDisabled) {
                    return;
                }

                int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                // Type 27 spreads the count over the deliveries instead of computing a value.
                if (docTypeId == 27) {
                    //Zmiana ilości
                    String countText = editTextCount.getText().toString();
                    String kier = "";
                    if (countText == "" || editTextCount.getText().toString() == null){
                        return;
                    }

                    // A zero count stops here, as does an empty delivery list below.
                    double enteredQuantity = parseDouble(editTextCount.getText().toString());
                    editTextCount.setError(null);
                    if (enteredQuantity == 0) {
                        return;
                    }
                    List<DocumentElement> deliveries = SelectedWarehouseData.getInstance().getItemDelivery();
                    if (deliveries == null || deliveries.size() <= 0) {
                        return;
                    }

                    double allocatedQuantity = 0;
                    double availableQuantity = 0;
                    for (DocumentElement documentElement : deliveries) {
                        allocatedQuantity = allocatedQuantity + documentElement.getQuantityEdit();
                        availableQuantity = availableQuantity + documentElement.getCount();
                    }
                    // When the entry equals allocatedQuantity, the current allocation already matches. An
                    // entry above availableQuantity is more than all deliveries hold.
                    if (enteredQuantity == allocatedQuantity){
                        return;
                    }
                    if (enteredQuantity > availableQuantity) {
                        editTextCount.setError(getResources().getString(R.string.maximum_condition_exceeded));
                        return;
                    }
                    // Earlier allocations are cleared and the last row's mode decides the order; a
                    // non-null mode other than FIFO reverses the list for the spread and back
                    // afterwards. With rows of 4 and 6 in FIFO order and 5 entered, the first gets
                    // 4 and the second 1.
                    for (DocumentElement documentElement1 : deliveries) {
                        if (documentElement1.getQuantityEdit() > 0) documentElement1.setQuantityEdit(0D);
                        kier = documentElement1.getMode();
                    }
                    if(kier != null && !kier.equals("FIFO")){
                        Collections.reverse(deliveries);
                    }
                    double remainingQuantity = enteredQuantity;
                    for (DocumentElement documentElement : deliveries) {
                        double ilo = documentElement.getCount();


                        if (ilo > 0) {
                            if (ilo > remainingQuantity) {
                                documentElement.setQuantityEdit(remainingQuantity);
                                break;
                            }
                            documentElement.setQuantityEdit(ilo);
                            remainingQuantity = remainingQuantity - ilo;

                        }
                        if (remainingQuantity == 0) break;

                    }


                    if(kier != null && !kier.equals("FIFO")){
                        Collections.reverse(deliveries);
                    }
                    // The spread is stored as the shared delivery list and shown in the rebuilt
                    // row list.
                    SelectedWarehouseData.getInstance().setItemDelivery(deliveries);
                    recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), deliveries, docTypeId);
                    listViewRecepitItems.setAdapter(recepitsListAdapter);
                    FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);

                }else{
                // Other types first run the whole-number check for serial items.
                serialPreparation();
                //Jesli to dokument PZK to wartossc liczymy dalej inaczej
                DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
                // Types other than 5 and 7 recompute the value as price times count: 2.50 and 4
                // give 10.00.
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
                    // Types 5 and 7 recompute price and value from the deliveries once
                    // setDeliveryPrice has run.
                    if (isActual) {
                        Pair<Double, Double> actualStockAndValue = getActualStockAndValue(SelectedWarehouseData.getInstance().getItemDelivery());
                        setDeliveryPrice(SelectedWarehouseData.getInstance().getItemDelivery(), actualStockAndValue.first, actualStockAndValue.second);
                    }

                    // Lot number fields are shown only when the quantity exceeds the item's total count
                    if (currentItem !=null) {
                        // Series support switched off, or type 27, also hides the section; with 3
                        // in stock a count of 4 shows it and a count of 3 hides it.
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
                // The flag is set again after the branches, so the next value change from any
                // source is skipped once.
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
        // Tapping the field runs the same focus routine as the automatic move, which also opens
        // the keyboard.
        editTextCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextCountsetFocus();
            }
        });
        // The issue value field only consumes the shared skip flag and hides the value-limit
        // error; it recomputes nothing.
        editTextIssueValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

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

                // Views stay disabled until the end of this handler. The early returns for a null
                // summary skip the re-enable.
                enableViews(false);
                Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onAddButtonClicked");
                int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                int modeWzPicking = SelectedWarehouseData.getInstance().getModeWzPicking();

                Log.e(LomagApplication.APP_TAG, "relativeLayoutAddAndExit.setOnClickListener - start");

                // areFieldsValid shows the error of the first failing check; the invalid case
                // continues in the branch at the end.
                if (areFieldsValid() ) {
                    if (docTypeId == 27) {
                        if (!areFieldsValidChange()) {
                            enableViews(true);
                            return;
                        }
                    }

                    // Blocks row edits and the count watcher while the element is built and handed
                    // over; loading the next item clears both again.
                    addTextChangedListenerDisabled = true;
                    itemAfterTextChangedDisabled = true;

                    // Outside picking mode only deliveries with an allocated quantity stay in the
                    // shared list.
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
                    // Tells the serial-flow completion to finish after saving; the document-level
                    // finish flag is restored from the global copy that Add-next made.
                    SelectedWarehouseData.getInstance().setFinishAfter(true);
                    if (SelectedWarehouseData.getInstance().getFinishAfterDocumentGlobal()) {
                        SelectedWarehouseData.getInstance().setFinishAfterDocument(SelectedWarehouseData.getInstance().getFinishAfterDocumentGlobal());
                    }

                    // Picking mode asks for confirmation with a summary of items still short of
                    // the picking document before saving.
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

                                        // Items needing serial numbers are saved in two steps: the
                                        // built element is stored, serials are fetched and chosen,
                                        // and onGetItemWithSameNameBarcodeAndUnitExecuted hands
                                        // the element over. Every other case goes straight to the
                                        // host.
                                        if (currentItem == null || !SelectedWarehouseData.getInstance().isSupportSerials() || !itemsWithSerialsIds.contains(currentItem.getId())) {
                                            mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                                            if (isIssue()) {
                                                deleteAdapters();
                                            }
                                        } else {
                                            // Skips the next issue quantity or issue value change.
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

                        // These types go through the serial check; all other types are saved
                        // directly.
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

                    // Invalid fields still lead to a save when both name and barcode are empty,
                    // with the picking summary first in picking mode.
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
        // Same save as Add-and-exit without the picking summary, marking the save as one that does
        // not finish.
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

                    // mode is the picking mode read when the view was created, while modeWzPicking
                    // below is read at click time. The deliveries before filtering are kept with
                    // setItemDeliveryBefore so a cancelled serial choice can restore them.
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

                    // The document-level finish flag moves into its global copy and is cleared, so
                    // Add-and-exit can restore it later.
                    SelectedWarehouseData.getInstance().setFinishAfter(false);
                    if (SelectedWarehouseData.getInstance().getFinishAfterDocument()) {
                        SelectedWarehouseData.getInstance().setFinishAfterDocumentGlobal(SelectedWarehouseData.getInstance().getFinishAfterDocument());
                    }
                    SelectedWarehouseData.getInstance().setFinishAfterDocument(false);
                    // Same type list and serial rule as Add-and-exit.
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

        // After confirmation the current document is deleted through the host, and
        // onAddDocElementNextClicked(null) tells it no element was added.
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

        // A new scan clears the location and makes the next code do a full load.
        imageViewScanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromItem = false;
                spinnerLocalization.setText("");
                mListener.onScanClickedOnAddDocumentFragment();
            }
        });

        // The old location is cleared before the host starts the location scan.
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

        // Re-shows a receipts adapter this instance still holds for types 2, 10 and 27, with the
        // label only when it has rows. Otherwise empty lists are attached: picking mode resets the
        // shared deliveries, the flat list and the grouped list, and other types except 5 and 7
        // reset the shared deliveries and the flat list.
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
        // Shows the loaded photo full size when the current item has one.
        imageViewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentItem != null && currentItem.getImage() != null) {
                    DialogUtils.showImageDialog(getActivity(), currentItem.getImage().getAbsolutePath());
                }
            }
        });

        //Notify main activity
        mListener.onAddDocumentElementFragmentCreated(this);

        // The host is told the fragment exists once every view and listener is set up; the header
        // layout holds every view found above and is what the fragment shows.
        return headerView;
    }

    /**
     * Builds the picking summary over the shared delivery list. For each row the form quantity is
     * the item's getItemQuantityWZ plus, for the current item, the amount in the visible quantity
     * field. Rows below their count are listed as "Name: done/count": with 2 in the field,
     * getItemQuantityWZ of 1 and a row count of 5 the line reads 3.00/5.00. Any listed row gives
     * the shortfall message with the number of lines and the picking document's name; none gives
     * the completion message naming both documents.
     */
    private String budujKomunikatPodsumowanie() {
        String komunikat = "";
        String komunikatFull = "";
        int wiersze = 0;
        List<DocumentElement> docElements = SelectedWarehouseData.getInstance().getItemDelivery();
        for (DocumentElement docElement : docElements)
        {
            StockItem stockItem = docElement.getItem();
            if (stockItem != null)
            {
                double iloscFormularza = 0.0f;

                if (currentItem != null && currentItem.getId() == stockItem.getId()) {
                    double ilePobralem;
                    String ilePobralemStr = "0";

                    if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
                        ilePobralemStr = editTextCount.getText().toString().trim();
                    } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
                        ilePobralemStr = editTextIssueQuantity.getText().toString().trim();
                    }
                    if (ilePobralemStr.equals("")) {
                        ilePobralem = 0.0f;
                    } else {
                        ilePobralem = parseDouble(ilePobralemStr);
                    }
                    iloscFormularza += ilePobralem;
                    // A non-positive getItemQuantityWZ is not added for the current item; other
                    // items add it whatever its sign.
                    if (stockItem.getItemQuantityWZ() > 0) {
                        iloscFormularza += stockItem.getItemQuantityWZ();
                    }
                }
                else
                {
                    iloscFormularza += stockItem.getItemQuantityWZ();
                }

                double iloscWZ = docElement.getCount();
                if ((iloscFormularza != iloscWZ) && (iloscFormularza < iloscWZ))
                {
                    String nowyKomukikat = stockItem.getName() + ": " + String.format(Locale.US,"%.2f", iloscFormularza) + "/" + String.format(Locale.US,"%.2f",iloscWZ);
                    // Identical lines are listed once, even when they come from different rows.
                    if (komunikatFull.indexOf(nowyKomukikat) == -1)
                    {
                        if (!komunikatFull.equals("")) komunikatFull += ", ";
                        wiersze++;
                        komunikatFull += nowyKomukikat;
                    }
                }
            }
        }
        String nazwaDokumentu = SelectedWarehouseData.getInstance().getDocWzNamePicking();
        if (wiersze > 0) {
            komunikat = String.format(getString(R.string.set_picking_bad), String.valueOf(wiersze), nazwaDokumentu) + ": " + komunikatFull;
        }
        else
        {
            komunikat = String.format(getString(R.string.set_picking_ok), nazwaDokumentu, SelectedWarehouseData.getInstance().getCurrentDocument().getDocName());
        }
        return komunikat;
    }

    /**
     * Collects the deliveries whose serial numbers may be offered and starts
     * GetSerialsForDeliverysProcedure for them; the quantity comes from the visible quantity
     * field.
     */
    private void startGetSerialsForDeliverysProcedure() {
        double ilosc = 0.0f;
        if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
            ilosc = parseDouble(editTextCount.getText().toString());
        } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
            ilosc = parseDouble(editTextIssueQuantity.getText().toString());
        }
        List<DocumentElement> itemDeliveryNumbers = new ArrayList<DocumentElement>();
        int idDokumentTypu = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        int modePicking = SelectedWarehouseData.getInstance().getModeWzPicking();
        double sumaTemp = 0.0f;

        // Picking mode takes every row of the current item from itemDeliveriesAll, from the end of
        // the list, with no limit on the sum.
        if ((idDokumentTypu == 2) && (modePicking == 4))
        {
            Set<Integer> itemsWithSerialsIds = SelectedWarehouseData.getInstance().getItemsWithSerialsIds();
            SelectedWarehouseData.getInstance().getSeriesNrList();
            for (int i = itemDeliveriesAll.size() - 1; i > -1; i--)
            {
                DocumentElement dodc = itemDeliveriesAll.get(i);
                if ( (dodc == null) || (dodc.getItem() == null) ) continue;
                if ((currentItem.getId() == dodc.getItem().getId()) && (itemsWithSerialsIds.contains(dodc.getItem().getId())) )
                {
                    // przy chowaniu kopiujemy referencje, a nie klony
                    DocumentElement docEl = itemDeliveriesAll.get(i);
                    itemDeliveryNumbers.add(docEl);
                    sumaTemp += docEl.getCount();
                }
            }
        }
        else if ((idDokumentTypu != 2) && (idDokumentTypu != 10) && (idDokumentTypu != 27)) {
            // Types other than 2, 10 and 27 take the item's rows from itemDeliveries, from the
            // end, while their counts stay below the quantity: with 5 wanted and counts 2, 2 and
            // 2, all three are taken, since the sum is still 4 before the third.
            Set<Integer> itemsWithSerialsIds = SelectedWarehouseData.getInstance().getItemsWithSerialsIds();
            for (int i = itemDeliveries.size() - 1; i > -1; i--) {
                DocumentElement dodc = itemDeliveries.get(i);
                if ((dodc != null) && (dodc.getItem() != null)) {
                    if (currentItem.getId() == dodc.getItem().getId() && (itemsWithSerialsIds.contains(dodc.getItem().getId()))) {
                        if (sumaTemp < ilosc) {
                            itemDeliveryNumbers.add(itemDeliveries.get(i));
                            sumaTemp += itemDeliveries.get(i).getCount();
                        }
                    }
                }
            }
        }
        else {
            // Types 2, 10 and 27 take the allocated rows of the shared list, from the end, summing
            // their allocated quantities while the sum stays below the quantity.
            List <DocumentElement> itemDeliveryElements = SelectedWarehouseData.getInstance().getItemDelivery();
            for (int i = itemDeliveryElements.size() - 1; i > -1; i--) {
                if (sumaTemp < ilosc) {
                    DocumentElement dodc = itemDeliveryElements.get(i);
                    if (dodc.getQuantityEdit() > 0) {
                        itemDeliveryNumbers.add(dodc);
                        sumaTemp += dodc.getQuantityEdit();
                    }
                }
            }
        }
        // Type 7 always proceeds; other types stop with the stock dialog when the collected rows
        // cover less than the quantity.
        if (!((ilosc > sumaTemp) && (idDokumentTypu != 7)))
        {
            allButtonsContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            SelectedWarehouseData.getInstance().setCurrentItem(currentItem);
            // Outside picking mode the deliveries are fetched again alongside the serials.
            if (!((idDokumentTypu == 2) && (modePicking == 4))) startGetItemDeliveryProcedure(currentItem);
            // The collected rows are stored for the later steps of the save.
            SelectedWarehouseData.getInstance().setIncludedDeliveries(itemDeliveryNumbers);
            GetSerialsForDeliverysProcedure getSerialsForDeliverysProcedure = new GetSerialsForDeliverysProcedure(itemDeliveryNumbers);
            new ProcedureExecutionAsyncTask(getSerialsForDeliverysProcedure, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            showAmountTooLargeDialog();
        }
    }

    /**
     * Only the Add-and-exit button is switched; Add-next keeps its state.
     */
    private void enableViews(boolean enable) {
        relativeLayoutAddAndExit.setEnabled(enable);
    }

/**
 * Offers serial numbers for the save in a chooser fragment added over R.id.container with a
 * back-stack entry. Numbers whose text, ignoring case, appears in the list from getSeriesNrList
 * are left out first.
 */
private void showChooseSerialNumbersFragment(AppCompatActivity appCompatActivity, int ilePotrzeba, List <SerialNumber> serialNumbers) {
        Collection<SerialNumber> skasowane = SelectedWarehouseData.getInstance().getSeriesNrList();
        if ((skasowane != null) && (skasowane.size() > 0))
        {
            // pomijamy numery, ktore sa juz na liscie skasowanych
            if ((serialNumbers!= null) && (serialNumbers.size() > 0))
            {
                List<SerialNumber>  serialNumbersTmp = new ArrayList<SerialNumber>();
                for (SerialNumber ser: serialNumbers)
                {
                    boolean jestJuzOdkancelowany = false;
                    for (SerialNumber skas: skasowane)
                    {
                        if (ser.getSerialNr().equalsIgnoreCase(skas.getSerialNr()))
                        {
                            jestJuzOdkancelowany = true;
                            break;
                        }
                    }
                    if (!jestJuzOdkancelowany) serialNumbersTmp.add(ser);
                }
                serialNumbers = serialNumbersTmp;
            }
        }
        ChooseSerialNumbersFragment chooseSerialNumbersFragment = ChooseSerialNumbersFragment.newInstance(ilePotrzeba, serialNumbers, new ChooseSerialNumbersFragment.Listener() {
            @Override
            public void onSerialNumbersChosen(List<SerialNumber> serialNumbers) {
                // Confirming pops the chooser, keeps the chosen numbers and looks the item up once
                // more; the save finishes when that lookup returns.
                mainActivity.popBackStack();
                chosenSerialNumbers = serialNumbers;
                Warehouse warehouse = SelectedWarehouseData.getInstance().getSelectedWarehouse();
                startGetItemWithSameNameBarcodeUnit(currentItem,  warehouse);
            }

            @Override
            public void onSerialNumbersCancel() {
                // Cancelling pops the chooser, unblocks editing and, except for types 5 and 7 and
                // picking mode, restores the delivery list that Add-next saved before its
                // filtering.
                mainActivity.popBackStack();
                addTextChangedListenerDisabled = false;
                itemAfterTextChangedDisabled = false;
                int idDokumentTypu = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                int modePicking = SelectedWarehouseData.getInstance().getModeWzPicking();
                if ((idDokumentTypu != 5) && (idDokumentTypu != 7) && !((idDokumentTypu == 2) && (modePicking == 4)))
                {
                    List<DocumentElement> docElements = SelectedWarehouseData.getInstance().getItemDeliveryBefore();
                    if (docElements != null) {
                        SelectedWarehouseData.getInstance().setItemDelivery(docElements);
                        recepitsListAdapter = new ReceiptsListAdapterFragment(AddDocumentElementFragment.this.getActivity(), docElements, idDokumentTypu);
                        listViewRecepitItems.setAdapter(recepitsListAdapter);
                        FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
                    }
                }
            }
        });
        FragmentTransaction fm = appCompatActivity.getSupportFragmentManager().beginTransaction();
        // The chooser is added on top rather than replacing this fragment, so the form stays
        // underneath with its state when the chooser is popped.
        fm.add(R.id.container, chooseSerialNumbersFragment, ChooseSerialNumbersFragment.class.getName());
        fm.addToBackStack(ChooseSerialNumbersFragment.class.getName());
        fm.commit();
    }

    /**
     * Final lookup of the serial flow; its result handler saves the stored element.
     */
    private void startGetItemWithSameNameBarcodeUnit(StockItem localStockItemDelivery, Warehouse warehouse) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        GetItemWithSameNameBarcodeUnit getItemWithSameNameBarcodeUnit = new GetItemWithSameNameBarcodeUnit(localStockItemDelivery,  warehouse,null);
        new ProcedureExecutionAsyncTask(getItemWithSameNameBarcodeUnit, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

   /**
    * Reports that the stock is too small and unblocks editing so the quantity can be corrected.
    */
   private void showAmountTooLargeDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        addTextChangedListenerDisabled = false;
        itemAfterTextChangedDisabled = false;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.stock_level_error))

                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();    }

    /**
     * Loads the item's deliveries up to the current document's date with the button bar hidden;
     * the result handler stores them and sets the quantity.
     */
    private void startGetItemDeliveryProcedure(StockItem localStockItemDelivery) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        String selectedUnit = null;
        boolean delIfZero = false;

        GetItemDeliveryProcedure getItemDeliveryProcedure = new GetItemDeliveryProcedure(localStockItemDelivery, null, delIfZero, SelectedWarehouseData.getInstance().getCurrentDocument().getDate(), getActivity() );
        new ProcedureExecutionAsyncTask(getItemDeliveryProcedure, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts loading the picking document with the given id. Unless SelectedWarehouseData already
     * records it as done, a relation between the current document and that picking document is
     * also added with fixed type and relation ids, and the flag is set right after starting,
     * without waiting for the result.
     */
    private void startGetItemPickingProcedure(int itemId) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        GetItemPickingProcedure pickingProcedure = new GetItemPickingProcedure(itemId, getActivity());
        new ProcedureExecutionAsyncTask(pickingProcedure, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (               !SelectedWarehouseData.getInstance().getAddWzPicking()           )
        {
            ArrayList<DocumentRelations> docRelList = new ArrayList<DocumentRelations>();
            Log.e("id1 ID1",""+SelectedWarehouseData.getInstance().getCurrentDocument().getId());
            Log.e("id2 ID2",""+itemId);

            DocumentRelations docRel = new DocumentRelations();
            docRel.set_id_1(SelectedWarehouseData.getInstance().getCurrentDocument().getId());
            docRel.set_id_type_1(2);
            docRel.set_id_2(itemId);
            docRel.set_id_type_2(15);
            docRel.set_idRelation(13);
            docRelList.add(docRel);
            if (docRelList.size() > 0) {
                AddDocumentRelationsProcedure addDocumentRelationsProcedure = new AddDocumentRelationsProcedure(docRelList,getActivity());
                new ProcedureExecutionAsyncTask(addDocumentRelationsProcedure, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                SelectedWarehouseData.getInstance().setAddWzPicking(true);
            }
        }
    }

    /**
     * Focus goes to the remarks field and then back to the count field, with the cursor at the
     * end, and the soft keyboard is forced open; a detached fragment or an absent input service
     * stops before the keyboard step.
     */
    private void editTextCountsetFocus(){
        if (editTextRemarks != null)
            editTextRemarks.requestFocus();
        if(editTextCount!=null) {
            editTextCount.clearFocus();
            editTextCount.requestFocus();
            editTextCount.setSelection(editTextCount.getText().length(), 0);

        }

        try {
            Activity act=getActivity();
            if(act==null) return;
            Object systemService = act.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodManager mgr = null;
            if(systemService!=null) {
                mgr = (InputMethodManager) systemService;
            }else {
                return;
            }
            // showSoftInput opens the keyboard for the focused field. A missing activity or
            // service returns without touching it, and any exception is logged and ignored.
            if(mgr!=null) mgr.showSoftInput(editTextCount, InputMethodManager.SHOW_FORCED);
            } catch (Exception ex){
                Log.e("showSoftKeyboard Exception", ex.toString());
            }
    }// editTextCountsetFocus()

    /**
     * Same routine for the issue quantity field.
     */
    private void editTextIssueQuantitysetFocus(){
        if (editTextRemarks != null)
            editTextRemarks.requestFocus();
        if(editTextIssueQuantity!=null) {
            editTextIssueQuantity.clearFocus();
            editTextIssueQuantity.requestFocus();
            editTextIssueQuantity.setSelection(editTextIssueQuantity.getText().length(), 0);
        }
        try {
            Activity act=getActivity();
            if(act==null) return;
            Object systemService = act.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodManager mgr = null;
            if(systemService!=null) {
                mgr = (InputMethodManager) systemService;
            }else {
                return;
            }
            if(mgr!=null) mgr.showSoftInput(editTextIssueQuantity, InputMethodManager.SHOW_FORCED);
        } catch (Exception ex){
            Log.e("showSoftKeyboard Exception", ex.toString());
        }
    }// editTextIssueQuantitysetFocus()

    /**
     * Same routine for the barcode field, without the detour through remarks.
     */
    private void editTextBarcodesetFocus(){
        if(editTextBarcode!=null) {
            editTextBarcode.clearFocus();
            editTextBarcode.requestFocus();
            editTextBarcode.setSelection(editTextBarcode.getText().length(), 0);
        }
        try {
            Activity act=getActivity();
            if(act==null) return;
            Object systemService = act.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodManager mgr = null;
            if(systemService!=null) {
                mgr = (InputMethodManager) systemService;
            }else {
                return;
            }
            if(mgr!=null) mgr.showSoftInput(editTextBarcode, InputMethodManager.SHOW_FORCED);
        } catch (Exception ex){
            Log.e("showSoftKeyboard Exception", ex.toString());
        }
    }

    /**
     * Restores the form from saved state. The barcode goes in under the skip flag so it is not
     * looked up again, and the current item comes from SelectedWarehouseData and gets the saved
     * photo. Any exception ends the restore silently, leaving later fields unset. Without saved
     * state the static location adapter and the lists are dropped so nothing from an earlier form
     * shows.
     */
    private void setInstanceStateValues(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                spinnerLocalization.setText(savedInstanceState.getString("location"));
                itemAfterBarcodeTextChangedDisabled = true;
                editTextBarcode.setText(savedInstanceState.getString("barcode"));
                autoCompleteTextViewName.setText(savedInstanceState.getString("name"));
                editTextCount.setText(savedInstanceState.getString("quantity"));
                editTextValue.setText(savedInstanceState.getString("value"));
                editTextPrice.setText(savedInstanceState.getString("price"));
                editTextIssueValue.setText(savedInstanceState.getString("value_issue"));
                editTextRemarks.setText(savedInstanceState.getString("remarks"));
                editTextIssueLeftOnStock.setText(savedInstanceState.getString("left_on_stock"));
                textViewDate.setText(savedInstanceState.getString("exp_date"));
                editTextLotNumber.setText(savedInstanceState.getString("lot_nrs"));
                editTextActualState.setText(savedInstanceState.getString("act_state"));
                String pathName = "";
                pathName = savedInstanceState.getString("photo_path");
                currentItem = SelectedWarehouseData.getInstance().getCurrentItem();
                if (pathName != null) {
                    currentItem.setImage(new File(pathName));
                    imageViewPhoto.setVisibility(View.VISIBLE);
                    textViewPhotoLabel.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage("file://" + currentItem.getImage().getAbsolutePath(), imageViewPhoto);
                }
                // Defaults to 1, and a saved value replaces it only if it is non-empty and a
                // number.
                editTextIssueQuantity.setText("1");
                String valueStr = "1";
                valueStr = savedInstanceState.getString("quantity_issue");

                if (!TextUtils.isEmpty(valueStr)) {
                    parseDouble(valueStr);
                    editTextIssueQuantity.setText(valueStr);
                }

            } catch (Exception ex) {
            }
            // Focus then moves as after an item load.
            set_focus_location();
        } else {
            locationAdapter = null;
            recepitsListAdapter = null;
            extListViewAdapter = null;
        }
    }

    /**
     * Builds the location list from the given locations. For type 1 archival locations are removed
     * from the passed list itself, so it must be modifiable. The selected location is swapped for
     * the entry with the same code, each location is wrapped in an element with count -1, and map
     * and adapter are replaced; the field keeps its text, or shows the selected location's code
     * when there is one.
     */
    public void updateLocations(List<Location> locations) {
        Location selectedLocation = SelectedWarehouseData.getInstance().getSelectedLocation();
        DocumentType actualDocumentType = SelectedWarehouseData.getInstance().getCurrentDocType();
        ArrayList<DocumentElement> elements = new ArrayList<>();
        for (Iterator<Location> iter = locations.iterator(); iter.hasNext();) {
            Location location = iter.next();
            if (actualDocumentType.getId() == 1) {
                if (location.isArchive()) iter.remove();
            }
            if (selectedLocation != null) {
                if (location.getCode().equals(selectedLocation.getCode())) {
                    selectedLocation = location;
                }
            }
        }
        for (Location location : locations) {
            DocumentElement stock = new DocumentElement(getActivity());
            stock.setLocation(location);
            stock.setCount(-1.0f);
            elements.add(stock);
        }

        locationAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, elements);
        locationMap = new HashMap<>();
        for (DocumentElement documentElement : elements) {
            try {
                Log.e("ul gl getCode ", documentElement.getLocation().getCode());
                Log.e("ul gl getCount ", documentElement.getCount()+" ");
            } catch (Exception ex) {
                Log.e("ul de location ", ex.toString());
            }
            locationMap.put(documentElement.getLocation().getCode(), documentElement);
        }
        locationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        imageviewAddLocalization.setEnabled(true);
        String locationStr = spinnerLocalization.getText().toString();
        spinnerLocalization.setAdapter(locationAdapter);
        spinnerLocalization.setText(locationStr);
        // A selected location from SelectedWarehouseData overrides the kept text.
        if (selectedLocation != null) {
            spinnerLocalization.setText(selectedLocation.getCode());
        }
        set_focus_TextCount();

        alwaysCloseDropDownOnLocalizationMatch(spinnerLocalization);

    }

    /**
     * Sums count and count times unit price over the rows: 2 at 3.00 and 1 at 5.00 give (3, 11.0).
     */
    private Pair<Double,Double> getActualStockAndValue(List<DocumentElement> organizedDocumentElementsList) {
        double stockAmount = 0;
        double stockValue = 0;

        for (DocumentElement organizedDocumentElement : organizedDocumentElementsList) {
            stockAmount += organizedDocumentElement.getCount();
            stockValue += organizedDocumentElement.getCount()*organizedDocumentElement.getUnitPrice();
        }

        return new Pair<>(stockAmount, stockValue);
    }

    /**
     * Writes a quantity into the visible quantity field through Constants_Data.decimalFormat
     * without starting the recalculations. The count watcher runs during setText, so setting and
     * clearing its flag around the write is enough; the issue field uses the one-shot flag
     * instead. Left on stock becomes the total minus the quantity for a positive total: 10 and 4
     * give 6.00.
     */
    private void ustawIlosc(double ilosc){
      if(linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
          itemAfterTextChangedDisabled = true;
          editTextCount.setText(Constants_Data.decimalFormat.format(ilosc));
          itemAfterTextChangedDisabled = false;
      }else if(linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE){
          itemAfterTextQuantityChangedDisabled = true;

          editTextIssueQuantity.setText(Constants_Data.decimalFormat.format(ilosc));
          if(editTextIssueLeftOnStock != null && itemTotalCount > 0) {
              if(currentItem != null) {
                  editTextIssueLeftOnStock.
                          setText(String.format(Locale.US, "%.2f", (itemTotalCount - ilosc)));
              }else{
                  editTextIssueLeftOnStock.setText("0.00");
              }
          }

      }
    }

    /**
     * Lenient number parsing for the form: empty text is 0, commas become dots and a trailing dot
     * gets a zero, so "3," parses as 3.0. Any other text that is not a number throws
     * NumberFormatException, and null throws NullPointerException.
     */
    private double parseDouble(String toParse){
        if (toParse.isEmpty()) {
            toParse= "0";
        }else{
            toParse = toParse.replace(',', '.');
            if(toParse.charAt(toParse.length()-1) == '.'){
                toParse += '0';
            }
            if(toParse.charAt(toParse.length()-1) == ','){
                toParse += '0';
            }

        }
        return Double.parseDouble(toParse);
    }

    /**
     * Entry point for a scanned code. Empty text only shows the barcode validation state. Codes of
     * 13 characters or more are tried as GS1 and replaced by their item number, and a 14-character
     * code that is not found is retried by its last 13 characters. A known code loads the item
     * with the parse result; an unmatched one keeps the parse result for hashMapsUpdated and
     * reports the code to the host.
     */
    public void setBarcode(String barcode) {

        addTextChangedListenerDisabled=false;
        itemAfterTextChangedDisabled=false;
        barcode=barcode.trim();
        if(TextUtils.isEmpty(barcode)||barcode.equalsIgnoreCase("null")||barcode.equalsIgnoreCase("NULL")){

            isBarcodeValid();


        }else if (editTextBarcode != null) {
            ElementStrings.ParseResult gtinParseResult = null;
            String barcodeWithoutBrackets = barcode.replace("(", "").replace(")", "");
            if (barcodeWithoutBrackets.length() >= 14 || barcodeWithoutBrackets.length() == 13) {
                try {
                    gtinParseResult = ElementStrings.parse(barcodeWithoutBrackets);
                }catch(Exception e){
                    Log.i(LomagApplication.APP_TAG, "setBarcode ElementStrings.parse " + e.toString());
                    gtinParseResult = null;
                }
                if (gtinParseResult != null && !gtinParseResult.isEmpty()) {
                    barcode = ElementStrings.getNumber(gtinParseResult);
                    if (TextUtils.isEmpty(barcode)) barcode = barcodeWithoutBrackets;
                }
            }

            itemAfterBarcodeTextChangedDisabled =true;

            String ean = barcode.trim().toLowerCase();
            boolean barcodeExist = itemsFromCodes.containsKey(ean);
            // a 14-digit code may be stored without its leading digit
            if (!barcodeExist && ean.length()==14) {
                ean=ean.substring(1);

                for (Map.Entry<String, StockItem> entry : itemsFromCodes.entrySet()) {
                    String k = entry.getKey();
                    if (!TextUtils.isEmpty(k) && k.endsWith(ean)) {
                        barcodeExist = true;
                        break;
                    }
                }
            }

            // The field shows the normalized code, lower-cased and possibly shortened, under the
            // skip flag, whether or not it matched.
            editTextBarcode.setText(ean);

            if (barcodeExist) {
                onBarcodeChanged(ean, gtinParseResult, true);
            } else {
                gtinToAdd = gtinParseResult;
                barcode_isexist = true;
                mListener.onNoItemWithBarcode(barcode, null);
            }
        }
    }

    /**
     * Writes a scanned lot number and moves focus, with the cursor at its end.
     */
    public void setLotNr(String lotNr) {
        if (editTextLotNumber != null) {
            editTextLotNumber.setText(lotNr);
            int pos = editTextLotNumber.getText().toString().length();
            editTextLotNumber.requestFocus();
            editTextLotNumber.setSelection(pos);

        }
    }

    /**
     * Empty remarks leave the field as it is; errors are only logged.
     */
    public void set_remarks(String remarks) {
        try {
            if (TextUtils.isEmpty(remarks)) return;
            if (editTextRemarks != null) {
                editTextRemarks.setText(remarks);
                int pos = editTextRemarks.getText().toString().length();
                editTextRemarks.requestFocus();
                editTextRemarks.setSelection(pos);
            }
        }catch (Exception e) {
            Log.i(LomagApplication.APP_TAG, "AddItemFragment - setRemarks " + e.toString());

        }
    }

    /**
     * Writes a scanned location and focuses the quantity; the scan flag also lets the location
     * watcher move focus once the code is accepted.
     */
    public void setLocation(String location) {
        if(spinnerLocalization != null) {
            scan_location = true;
            spinnerLocalization.setText(location);
            set_focus_TextCount();

        }
    }

    /**
     * Shows a downloaded photo only when it belongs to the item currently in the form; a photo for
     * another item, or none, hides the photo views.
     */
    public void setImage(StockItem item) {
        if(item.getImage() != null && currentItem != null && item.getId() == currentItem.getId()) {
            currentItem.setImage(item.getImage());
            imageViewPhoto.setVisibility(View.VISIBLE);
            textViewPhotoLabel.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + item.getImage().getAbsolutePath(), imageViewPhoto);
        } else {
            imageViewPhoto.setVisibility(View.GONE);
            textViewPhotoLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Defaults used when a code matches no item; isActual false stops the delivery-based
     * recalculation until setDeliveryPrice runs again.
     */
    private void resetPrices() {
        editTextValue.setText("0.00");
        editTextPrice.setText("0.00");
        editTextIssueValue.setText("0.00");
        editTextCount.setText("1");
        editTextIssueQuantity.setText("1");
        isActual = false;
    }

    /**
     * Adds count to the total kept for location, starting a new total at count: adding 2 and then
     * 3 for the same key gives 5. Keys are compared with Location's own equals and hashCode.
     */
    private void addNewOrUpdate(HashMap<Location, Double> collection, Location location, double count){
        if(collection.containsKey(location)){
            collection.put(location, collection.get(location)+count);
        }else{
            collection.put(location, count);
        }
    }

    /**
     * Builds location totals from the deliveries and shows them in the drop-down. Types 1, 11, 2
     * and 10 sum the counts per location, skipping rows without a location or with an empty code;
     * other types also add every row to a total under a new Location with id -1.
     */
    private void updateLocationsCount(List<DocumentElement> locations){

        int docType_ID = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        final HashMap<Location, Double> locationsWithQuantityNotZero = new HashMap<>();
        Location totalLocationStack = new Location();
        totalLocationStack.setId(-1);
        if(docType_ID == 1 || docType_ID == 11 || docType_ID == 2||docType_ID == 10){



            for (DocumentElement locationWithQuantity : locations) {

                if (locationWithQuantity.getLocation() != null && !locationWithQuantity.getLocation().getCode().isEmpty()) {
                    Location loc = locationWithQuantity.getLocation();
                    addNewOrUpdate(locationsWithQuantityNotZero, loc, locationWithQuantity.getCount());

                }
            }
        }else{
            for(DocumentElement locationWithQuantity: locations) {


                addNewOrUpdate(locationsWithQuantityNotZero, totalLocationStack, locationWithQuantity.getCount());

                if(locationWithQuantity.getLocation() != null && !locationWithQuantity.getLocation().getCode().isEmpty()) {
                    Location loc = locationWithQuantity.getLocation();
                    addNewOrUpdate(locationsWithQuantityNotZero, loc, locationWithQuantity.getCount());

                }
            }
        }


        ArrayList<DocumentElement> locationArrayList = new ArrayList<>();
        // Each total becomes a DocumentElement, and the iterator's remove empties the temporary
        // map as it goes.
        for(Iterator<Map.Entry<Location, Double>> it = locationsWithQuantityNotZero.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Location, Double> element = it.next();
            DocumentElement elementToAdd = new DocumentElement(this.getActivity());
            elementToAdd.setLocation(element.getKey());
            elementToAdd.setCount(element.getValue());
            locationArrayList.add(elementToAdd);
            it.remove();
        }

        if(getActivity()!=null){
            locationAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, locationArrayList);
            // For types 1, 11 and 27 the map stays as it was, so validation keeps using the
            // earlier location list; the other types validate against these stock totals.
            if(docType_ID != 1 && docType_ID != 11 && docType_ID != 27) {
                locationMap = new HashMap<>();
                for (DocumentElement element : locationArrayList) {
                    try {
                        Log.e("ulc gl getCode ", element.getLocation().getCode());
                        Log.e("ulc gl getCount ", element.getCount() + " ");
                    }catch (Exception e){}
                    locationMap.put(element.getLocation().getCode(), element);
                }
            }

            locationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);


            // The field's text survives the adapter swap and the drop-down opens on it.
            String text=spinnerLocalization.getText().toString();
            spinnerLocalization.setAdapter(null);
            spinnerLocalization.setAdapter(locationAdapter);

            spinnerLocalization.setText(text);
            alwaysOpenropDownOnLocalizationMatch(spinnerLocalization);


        }
    }

    /**
     * Only type 2 counts here; type 10 saves keep their adapters.
     */
    private boolean isIssue() {
        int docType_ID = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        return docType_ID == 2;
    }

    /**
     * Called with the item's deliveries and their summed quantity and value. Types 2, 10 and 27
     * store the deliveries and show them, with row edits blocked during the rebuild; with location
     * support, types 1, 11, 2 and 10 also refresh the location totals. Price and value are then
     * derived from the count field.
     */
    public void setDeliveryPrice(List<DocumentElement> consignments, double quantity, double value) {


        int docType_ID = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

        if (docType_ID == 2 || docType_ID == 10 || docType_ID == 27) {
            addTextChangedListenerDisabled=true;
            SelectedWarehouseData.getInstance().setItemDelivery(consignments);
            recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), consignments, docType_ID);
            listViewRecepitItems.setAdapter(recepitsListAdapter);
            FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            addTextChangedListenerDisabled=false;
        }

        if (recepitsListAdapter != null && !recepitsListAdapter.isEmpty()) {
            textViewRecepitTableLabel.setVisibility(View.VISIBLE);
        } else {
            textViewRecepitTableLabel.setVisibility(View.GONE);
        }


        if(SelectedWarehouseData.getInstance().isSupportLocation() && (docType_ID == 1 || docType_ID == 11 || docType_ID == 2||docType_ID == 10)) updateLocationsCount(consignments);

        isActual = true;
        double currentItemQuantity = parseDouble(editTextCount.getText().toString());
        double currentPrice = parseDouble(editTextPrice.getText().toString());


        // Receiving more than the deliveries hold prices the extra at the current price: 10 in
        // stock worth 50 and 12 entered at 6 give (12 - 10) * 6 + 50 = 62.00. The value watcher
        // skips this write, so the price stays.
        if (currentItemQuantity > quantity) {
            // odbieram więcej niż mamy na stanie
            changingValueAuto = true;
            editTextPrice.setEnabled(true); //cena jednostkowa pozostaje taka jak byla
            editTextValue.setText(String.format(Locale.US, "%.2f",(currentItemQuantity - quantity) * currentPrice + value));

        } else {

            // Otherwise the surplus comes off the consignments from the last one backwards, on a
            // copy of the list. With 4 at 5.00 and 6 at 6.00 (10 worth 56) and 7 entered, 3 come
            // off the last at 6.00, leaving value 38.00 and price 38 / 7 = 5.428571.
            LinkedList<DocumentElement> consignmentsCopy = new LinkedList<>(consignments);
            int i = consignments.size() - 1;

            // remove the surplus quantity and its value, starting from the end of the consignment list
            while (currentItemQuantity < quantity) {
                DocumentElement rec = consignmentsCopy.getLast();
                consignmentsCopy.removeLast();
                double toTakeFromConsignment = Math.min(quantity - currentItemQuantity, rec.getCount());
                quantity -= toTakeFromConsignment;
                value -= toTakeFromConsignment * rec.getUnitPrice();
                // The counter ends the loop once every consignment has been used, even if the
                // quantity is still above the count.
                if(--i==-1)break;// koniec consignment nie można z niego odebrać

            }
            if(docType_ID==5 || docType_ID==7){
                editTextValue.setEnabled(false);
                editTextPrice.setEnabled(false);
            }
            // Both writes are flagged so neither watcher recomputes the other field; %f prints the
            // price with six decimals.
            changingValueAuto = true;
            editTextValue.setText(String.format(Locale.US, "%.2f", value));
            changingPriceAuto = true;
            editTextPrice.setText(String.format(Locale.US, "%f", quantity != 0 ? (value / quantity) : 0.0));
        }


    }

    /**
     * Both overloads set the same two fields from the host, so it does not matter which one runs
     * or whether both do. A host that is not a MainActivity implementing the listener fails with a
     * ClassCastException naming the host.
     */
    @Override
    public void onAttach(Context context) {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onAttach");
        super.onAttach(context);
        try{
            mainActivity = (MainActivity)context;
            mListener = (AddDocumentElementFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AddDocumentElementFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onAttach");
        super.onAttach(activity);
        try{
            mainActivity = (MainActivity)activity;
            mListener = (AddDocumentElementFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddDocumentElementFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onDestroyView");
        super.onDestroyView();
    }

    /**
     * Saves the field texts only once the views exist; the photo path is null when the current
     * item has no image. The literal keys match the constants at the top of the class.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if(spinnerLocalization != null) {
            outState.putString("location", spinnerLocalization.getText().toString());
            outState.putString("barcode", editTextBarcode.getText().toString());
            outState.putString("quantity", editTextCount.getText().toString());
            outState.putString("value", editTextValue.getText().toString());
            outState.putString("value_issue", editTextIssueValue.getText().toString());
            outState.putString("price", editTextPrice.getText().toString());
            outState.putString("quantity_issue", editTextIssueQuantity.getText().toString());
            outState.putString("remarks", editTextRemarks.getText().toString());
            outState.putString("name", autoCompleteTextViewName.getText().toString());
            outState.putString("left_on_stock", editTextIssueLeftOnStock.getText().toString());
            outState.putString("exp_date", textViewDate.getText().toString());
            outState.putString("lot_nrs", editTextLotNumber.getText().toString());
            outState.putString("act_state", editTextActualState.getText().toString());
            outState.putString("photo_path", currentItem != null && currentItem.getImage() != null ? currentItem.getImage().getAbsolutePath() : null);
        }
    }

    /**
     * Drops the static location adapter and this instance's lists; the next form builds new ones.
     */
    private void deleteAdapters() {
        locationAdapter=null;
        recepitsListAdapter=null;
        extListViewAdapter=null;

    }

    /**
     * Read by the delivery rows: while it is true they skip refilling and ignore edits.
     */
    private boolean pobierzCzyBlokada(){
        return addTextChangedListenerDisabled;
    }

    /**
     * Suggestion adapter matching item names by substring, ignoring case and surrounding spaces.
     * It filters over tempItems, a copy of the starting list, and replaces the shown rows with the
     * matches, so the full list stays available for the next query.
     */
    public class AutoSuggestAdapter extends ArrayAdapter {
        private Context context;
        private int resource;
        private ArrayList<StockItem> items;
        private List<StockItem> tempItems, suggestions;

        public AutoSuggestAdapter(Context context, int resource, ArrayList<StockItem> objects) {
            super(context, resource, 0, objects);
            this.context = context;
            this.resource = resource;
            this.items = objects;
            tempItems = new ArrayList<StockItem>(objects);
            suggestions = new ArrayList<StockItem>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resource, parent, false);
            }
            // Rows read items, the same list the base ArrayAdapter holds, so clear and add in
            // publishResults change what is shown.
            StockItem stockItem = items.get(position);

            if (stockItem != null) {
                if (convertView instanceof TextView) {
                    String name = stockItem.getName();
                    ((TextView) convertView).setText(name);
                }


            }
             return convertView;
        }

        @Override
        public Filter getFilter() {
            return nameFilter;
        }

        /**
         * Custom Filter implementation for custom suggestions we provide.
         */
        Filter nameFilter = new Filter() {
            // Writes the item's name into the field when a suggestion is chosen.
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((StockItem) resultValue).getName();
            }

            // Runs off the UI thread for each typed change; a null constraint returns empty
            // results. Matching uses contains, so "bolt" finds "Hex bolt M6".
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if (constraint != null) {
                    try {
                        suggestions = new ArrayList<StockItem>();
                        for (StockItem stockItem : tempItems) {
                            // Note: change the "contains" to "startsWith" to only show items starting with query
                            if (stockItem != null && stockItem.getName().trim().toLowerCase().contains(constraint.toString().trim().toLowerCase())) {
                                suggestions.add(stockItem);
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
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
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces the rows; a query without matches leaves the
                // previous suggestions in place.
                List<StockItem> filterList = (ArrayList<StockItem>) results.values;
                if (results != null && results.count > 0) {
                    try {
                        clear();
                        for (StockItem stockItem : filterList) {
                            add(stockItem);
                            notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };


    }

  /**
   * Expandable list adapter that renders grouped document elements and their
   * child entries.
   */
  public class ListViewAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<DocumentElement> lstGroups;
    /**
     * Children per group, keyed by the barcode of the group's header item, as built in
     * onGetItemPickingProcedureExecuted.
     */
    private HashMap<String, List<DocumentElement>> lstItemsGroups;

    public ListViewAdapter(Context context, List<DocumentElement> lstGroups,
            HashMap<String, List<DocumentElement>> lstItemsGroups) {
      this.context = context;
      this.lstGroups = lstGroups;
      this.lstItemsGroups = lstItemsGroups;
    }

    @Override
    public int getGroupCount() {
      return lstGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      // children are looked up by the barcode of the group's item
      DocumentElement selGroup = (DocumentElement) getGroup(groupPosition);
      // Every header's barcode must be a key of the map; otherwise get returns null and this
      // throws.
      return lstItemsGroups.get(selGroup.getItem().getBarcode()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      return lstGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      // children are looked up by the barcode of the group's item
      DocumentElement selGroup = (DocumentElement) getGroup(groupPosition);
      return lstItemsGroups.get(selGroup.getItem().getBarcode())
              .get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
      // Ids are positions and hasStableIds returns false, so the list does not track rows across
      // data changes.
      return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
      View rowView = convertView;

      // A row view is inflated only when none can be reused.
      if (rowView == null) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = mInflater.inflate(
                R.layout.list_item_select_picking_group, null);
      }

      DocumentElement group = (DocumentElement) getGroup(groupPosition);

      final TextView txtViewName = (TextView) rowView
              .findViewById(R.id.tvName);
      txtViewName.setTypeface(null, Typeface.BOLD);
      txtViewName.setText(group.getItem().getName());

      final TextView txtAmountDoc = (TextView) rowView
              .findViewById(R.id.tvAmountDoc);
      txtAmountDoc.setTypeface(null, Typeface.BOLD);
      // Group rows show the header row's item name, count with two decimals and barcode, all bold.
      txtAmountDoc.setText(String.format(Locale.US,"%.2f",
              group.getCount()));

      final TextView txtViewBarcode = (TextView) rowView
              .findViewById(R.id.tvBarcode);
      txtViewBarcode.setTypeface(null, Typeface.BOLD);
      txtViewBarcode
              .setText(group.getItem().getBarcode());

      return rowView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
      View rowView = convertView;

      if (rowView == null) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = mInflater.inflate(
                R.layout.list_item_select_picking_item, null);
      }

      DocumentElement doc = (DocumentElement) getChild(groupPosition,
              childPosition);

      final TextView textViewQty = (TextView) rowView
              .findViewById(R.id.textViewItemQuantity);
      textViewQty.setTypeface(null, Typeface.BOLD);
      textViewQty.setText(String.format(Locale.US,"%.2f",
              doc.getItemQuantity()));

      final TextView txtViewPrice = (TextView) rowView
              .findViewById(R.id.textViewItemPrice);
      txtViewPrice.setTypeface(null, Typeface.BOLD);
      txtViewPrice.setText(String.format(Locale.US,"%.2f",
              doc.getUnitPrice()));

      final TextView txtLotNrItem = (TextView) rowView
              .findViewById(R.id.tvLotNumberItem);
      final TextView txtLotNrItemContent = (TextView) rowView
              .findViewById(R.id.tvLotNumber);

      final TextView txtExpDateItem = (TextView) rowView
              .findViewById(R.id.tvExpirationDateItem);
      final TextView txtExpDateItemContent = (TextView) rowView
              .findViewById(R.id.tvExpirationDate);

      final TextView txtDeliveryNoteItem = (TextView) rowView
              .findViewById(R.id.tvDeliveryItem);
      final TextView txtDeliveryNoteItemContent = (TextView) rowView
              .findViewById(R.id.tvDelivery);

      final TextView txtLocationCodeItem = (TextView) rowView
              .findViewById(R.id.tvLocationCodeItem);
      final TextView txtLocationCodeItemContent = (TextView) rowView
              .findViewById(R.id.tvLocationCode);

      // hide lot nr, exp date and location if no info is available
      if (doc.getSeriesNr() == null && doc.getValidationDate() == null
              && doc.getLocation() == null) {
        txtLotNrItem.setVisibility(View.GONE);
        txtLotNrItemContent.setVisibility(View.GONE);
        txtExpDateItem.setVisibility(View.GONE);
        txtExpDateItemContent.setVisibility(View.GONE);
        txtLocationCodeItem.setVisibility(View.GONE);
        txtLocationCodeItemContent.setVisibility(View.GONE);
      } else {
        // Otherwise each label is made visible and cleared first and then filled where data
        // exists, so a reused view does not keep another row's text; the delivery document's name
        // is filled too.
        txtLotNrItem.setVisibility(View.VISIBLE);
        txtLotNrItem.setText("");
        if (doc.getSeriesNr() != null) {
          // get the detail from item not from parent
          txtLotNrItem.setText(doc.getSeriesNr());
        }
        txtLotNrItemContent.setVisibility(View.VISIBLE);

        txtExpDateItem.setVisibility(View.VISIBLE);
        txtExpDateItemContent.setVisibility(View.VISIBLE);
        txtExpDateItem.setText("");

        txtDeliveryNoteItem.setText("");
        txtLocationCodeItem.setVisibility(View.VISIBLE);
        txtLocationCodeItemContent.setVisibility(View.VISIBLE);
        txtLocationCodeItem.setText("");

        if (doc.getDocument() != null) {
          txtDeliveryNoteItem.setText(doc.getDocument().getDocName());
        }
        if (doc.getLocation() != null) {
          txtLocationCodeItem.setText(doc.getLocation().getCode());
        }

        if (doc.getValidationDate() != null) {
          txtExpDateItem.setText(Constants_Data.date_Formatter_display_Dot
                  .format(doc.getValidationDate()));
        }
      }

      return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

      return true;
    }

  }

    /**
     * Row list for deliveries or collected picking rows. Rows for types 2, 10 and 27 outside
     * picking mode carry an editable quantity that writes straight into the row's DocumentElement,
     * the same object the shared delivery list holds.
     */
    private class ReceiptsListAdapterFragment extends BaseAdapter {

        private final LinkedList<DocumentElement> receiptsList;
        private final Context mContext;
        private final LayoutInflater layoutInflater;
        /**
         * Last text handled by the focus listener; the same text is not handled twice in a row.
         */
        private String lvPoleLast;
        private boolean blokadaEdycji = false;
        /**
         * Quantity still to place when rows are filled automatically, carried from row to row:
         * with 7 to place and rows of 5 and 4, row 0 gets 5 and leaves 2, and row 1 gets 2.
         */
        private double iloscPoczatkowaDoUstawienia = 0;
        /**
         * Document type the adapter was created for; it fixes the row layout and whether
         * quantities can be edited.
         */
        private final int documentId;

        public ReceiptsListAdapterFragment(Context context, List<DocumentElement> receiptsList2, int templateDocumentId) {
            // A LinkedList is used as is; any other List type is copied into one.
            receiptsList = (receiptsList2 == null || receiptsList2 instanceof LinkedList)
                    ? (LinkedList<DocumentElement>) receiptsList2
                    : new LinkedList<DocumentElement>(receiptsList2);
            mContext = context;
            documentId = templateDocumentId;
            layoutInflater = LayoutInflater.from(context);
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
        public long getItemId(int position) {
            return position;
        }

        /**
         * View holder kept in each row's tag; quantityWatcher remembers the watcher attached to
         * the quantity field so a recycled row can remove it.
         */
        private class RecepitHolder {
            protected TextView textViewName;
            protected TextView textViewBarcode;
            protected TextView textViewDocDate;
            protected TextView textViewDocCode; // document name
            protected TextView textViewLocCode;
            protected TextView textViewLocDesc;
            protected TextView textViewLotNr;
            protected TextView textViewExpDate;
            protected TextView textViewQuantity;  // Quantity
            protected TextView textViewPrice;   // Unit price
            protected EditText editTextItemQuantityEdit;
            protected LinearLayout textViewAvgPriceLabel;
            protected LinearLayout linearLayoutDocumentData;
            protected LinearLayout linearLayoutSelectSupplies;
            protected LinearLayout linearLayoutLotNrs;
            protected LinearLayout linearLayoutQuantityAndPrice;
            protected RelativeLayout relativeLayoutLocationData;
            // add document picking mode = 4
            protected TextView tvAmountDocPicking;
            protected TextWatcher quantityWatcher;
        }

        /**
         * Fills one row; the whole fill is skipped while a save blocks row edits.
         */
        private void setData(final RecepitHolder holder, DocumentElement template, int listElementNumber) {

            if(pobierzCzyBlokada())
                return;
            final DocumentElement currentItemDocumentElement = (DocumentElement) getItem( listElementNumber );
            // suppresses the edit listeners while the row is being filled
            blokadaEdycji = true;

            int pickingMode = SelectedWarehouseData.getInstance().getModeWzPicking();

            // Only rows of types 2, 10 and 27 outside picking mode get the editable quantity and
            // its listeners.
            if (!(documentId == 2 && pickingMode == 4)
                    && ((documentId == 2) || (documentId == 10) || (documentId == 27))) {


                // The target is the form quantity. For row 0 a zero target becomes 1, or the count
                // setting when it is non-negative; other rows with text already in their field are
                // left as they are.
                double iloscDoUstawienia = 0;
                if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
                    if (editTextCount.getText().toString() == "" || editTextCount.getText().toString() == null) {
                        return;
                    }
                    iloscDoUstawienia = parseDouble(editTextCount.getText().toString());
                } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
                    if (editTextIssueQuantity.getText().toString() == "" || editTextIssueQuantity.getText().toString() == null) {
                        return;
                    }
                    iloscDoUstawienia = parseDouble( editTextIssueQuantity.getText().toString() );
                }
                if (iloscDoUstawienia == 0) {
                    if (listElementNumber == 0) {
                        iloscDoUstawienia = 1;
                        if(SettingsFragment.isCountOnRemove1( getActivity() ) >= 0) {
                            iloscDoUstawienia = SettingsFragment.isCountOnRemove1( getActivity() );
                        }
                    } else {
                        if (holder.editTextItemQuantityEdit != null && ! holder.editTextItemQuantityEdit.getText().toString().trim().equals( "" )) {
                            return;
                        }
                    }
                }
                // When the target equals the stock total, or the count setting, rows are filled
                // automatically from the top with the carried remainder; otherwise each row shows
                // its stored allocation.
                double itemTotalCountDouble = itemTotalCount;
                if(SettingsFragment.isCountOnRemove1( getActivity() ) >= 0) {
                    itemTotalCountDouble = SettingsFragment.isCountOnRemove1( getActivity() );
                }
                if (iloscDoUstawienia == itemTotalCountDouble) {
                    double iloscWRzedzie = 0.0;
                    if ((documentId == 2) || (documentId == 10) || (documentId == 27)) {
                        if (listElementNumber == 0 ) {
                            iloscWRzedzie = itemTotalCountDouble;
                            if (template.getCount() < itemTotalCountDouble) {
                                iloscWRzedzie = template.getCount();
                                iloscPoczatkowaDoUstawienia = itemTotalCountDouble - template.getCount();
                            }
                            holder.editTextItemQuantityEdit.setText( String.format( Locale.US, "%.2f", iloscWRzedzie) );
                        } else {
                            if (iloscPoczatkowaDoUstawienia > 0) {
                                iloscWRzedzie = iloscPoczatkowaDoUstawienia;
                                if (template.getCount() < iloscPoczatkowaDoUstawienia) {
                                    iloscWRzedzie = template.getCount();
                                    iloscPoczatkowaDoUstawienia = iloscPoczatkowaDoUstawienia - template.getCount();
                                }
                                holder.editTextItemQuantityEdit.setText( String.format( Locale.US, "%.2f", iloscWRzedzie) );
                            } else {
                                iloscWRzedzie = 0.0;
                                holder.editTextItemQuantityEdit.setText( String.format( Locale.US, "%.2f", iloscWRzedzie) );
                            }
                        }
                    } else {
                        iloscWRzedzie = 0.0;
                        holder.editTextItemQuantityEdit.setText( String.format( Locale.US, "%.2f", iloscWRzedzie) );

                    }

                    // The automatic amount is also stored as the row's allocation.
                    template.setQuantityEdit( iloscWRzedzie );

                } else {
                    holder.editTextItemQuantityEdit.setText( String.format( Locale.US, "%.2f",
                            template.getQuantityEdit() ) );
                }
                // The field gets the element's id as its view id, which the focus listener uses to
                // find the element.
                holder.editTextItemQuantityEdit.setId( template.getId() );
                // On each focus change the typed value is checked against its element and the sum
                // of all allocations becomes the form quantity: rows holding 2 and 3 give 5.
                holder.editTextItemQuantityEdit.setOnFocusChangeListener( (view, hasFocus) -> {
                    if(pobierzCzyBlokada())
                        return;
                    if (blokadaEdycji)
                        return;


                    int id = view.getId();
                    EditText ewys_edit = (EditText) view;
                    String lvPole = ewys_edit.getText().toString();
                    if (lvPoleLast != null && lvPoleLast.equals( lvPole ))
                        return;

                    ewys_edit.setError( null );

                    double ilosc = 0.0;
                    if ( ! "".equals( lvPole )) {
                        try {
                            ilosc = parseDouble( lvPole );
                        } catch (Exception e) {
                            Log.e( LomagApplication.APP_TAG, "ReceiptsListAdapterFragment " + e.toString() );
                            ilosc = 0.0;
                        }
                    }

                    double suma = 0;

                    for (DocumentElement doku : receiptsList) {
                        if (doku.getId() == id) {
                            // Whole numbers are required when serials are supported and the item
                            // either has serials or has a whole count and initial state 0, so 1.5
                            // then shows an error. A value above the row's count also shows an
                            // error; otherwise it becomes the row's allocation.
                            if (doku != null
                                    && SelectedWarehouseData.getInstance().isSupportSerials()
                                    && (SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains( doku.getItem().getId() )
                                        || (!SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains( doku.getItem().getId() )
                                            && doku.getCount() == Math.floor( doku.getCount() )
                                            && SelectedWarehouseData.getInstance().getItemsFromIds().get( doku.getItem().getId() ).getInitialState() == 0))
                                    && (ilosc % 1.0) != 0) {
                                ewys_edit.setError( AddDocumentElementFragment.this.getResources().getString( R.string.quantity_condition_exceeded ) );
                            } else if (doku.getCount() >= ilosc) {
                                doku.setQuantityEdit( ilosc );    // edited value
                            } else {
                                ewys_edit.setError( AddDocumentElementFragment.this.getResources().getString( R.string.maximum_condition_exceeded ) );
                            }
                        }
                        suma += doku.getQuantityEdit();
                    }

                    lvPoleLast = lvPole;
                    ustawIlosc(suma);
                } );

                // Views are recycled, so the watcher from an earlier binding is removed before a
                // new one is attached; it would otherwise keep writing into that earlier row's
                // element.
                if (holder.quantityWatcher != null) {
                    holder.editTextItemQuantityEdit.removeTextChangedListener(holder.quantityWatcher);
                }
                holder.quantityWatcher = new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    // Each typed change updates only this row's element and writes this row's
                    // allocation as the form quantity, where the focus listener writes the sum
                    // over all rows.
                    @Override
                    public void afterTextChanged(Editable s) {

                        if(pobierzCzyBlokada())
                            return;
                        if (blokadaEdycji)
                            return;

                        holder.editTextItemQuantityEdit.setError( null );

                        String lvPole = s.toString().trim();
                        double ilosc = 0.0;
                        if ( ! "".equals( lvPole )) {
                            try {
                                ilosc = parseDouble( lvPole );
                            } catch (Exception e) {
                                Log.e( LomagApplication.APP_TAG, "ReceiptsListAdapterFragment " + e.toString() );
                                ilosc = 0.0;
                            }
                        }

                        double suma = 0;

                        if (currentItemDocumentElement != null) {
                            DocumentElement doku = currentItemDocumentElement;

                            if (doku != null
                                    && SelectedWarehouseData.getInstance().isSupportSerials()
                                    && (SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains( doku.getItem().getId() )
                                        || (!SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains( doku.getItem().getId() )
                                            && doku.getCount() == Math.floor( doku.getCount() )
                                            && SelectedWarehouseData.getInstance().getItemsFromIds().get( doku.getItem().getId() ).getInitialState() == 0))
                                    && (ilosc % 1.0) != 0) {
                                holder.editTextItemQuantityEdit.setError( AddDocumentElementFragment.this.getResources().getString( R.string.quantity_condition_exceeded ) );
                            } else if (doku.getCount() >= ilosc) {
                                doku.setQuantityEdit( ilosc );    // edited value
                            } else {
                                holder.editTextItemQuantityEdit.setError( AddDocumentElementFragment.this.getResources().getString( R.string.maximum_condition_exceeded ) );
                            }

                            suma += doku.getQuantityEdit();
                            ustawIlosc(suma);
                        }
                    }
                };
                holder.editTextItemQuantityEdit.addTextChangedListener(holder.quantityWatcher);
            }

            // The remaining labels are filled for every row type, each only when the layout has
            // that view.
            if (holder.textViewQuantity != null) {
                    holder.textViewQuantity.setText(String.format( Locale.US, "%.2f", template.getCount()) );
            }

            if (holder.textViewName != null)
                holder.textViewName.setText( template.getItem().getName() );

            if (holder.textViewBarcode != null)
                holder.textViewBarcode.setText( template.getItem().getBarcode() );

            // Picking rows show getItemQuantityWZ against the row count, for example "1.00/5.00".
            if (holder.tvAmountDocPicking != null) {
                holder.tvAmountDocPicking.setText(
                        String.format( Locale.US, "%.2f", template.getItem().getItemQuantityWZ())+"/"+
                                String.format( Locale.US, "%.2f", template.getCount()) );
            }

            if (holder.textViewPrice != null)
                holder.textViewPrice.setText( String.format( Locale.US, "%.2f", template.getUnitPrice()) );

            if (template.getDocument() != null && holder.textViewDocDate != null) {
                try {
                    if (template.getDocument().getDate() == null)
                        holder.textViewDocDate.setText("");
                    else
                        holder.textViewDocDate.setText( Constants_Data.date_Formatter_display_Dot.format(
                                template.getDocument().getDate() ) );
                } catch (Exception e) {
                    Log.e( LomagApplication.APP_TAG, "textViewDocDate " + e.toString() );
                }
                if (holder.textViewDocCode != null)
                    holder.textViewDocCode.setText( template.getDocument().getDocName() );
            }

            if (template.getLocation() != null) {
                if (holder.textViewLocCode != null)
                    holder.textViewLocCode.setText( template.getLocation().getCode() );
                if (holder.textViewLocDesc != null)
                    holder.textViewLocDesc.setText( template.getLocation().getName() );
            }

            if (template.getSeriesNr() != null) {
                if (holder.textViewLotNr != null)
                    holder.textViewLotNr.setText( template.getSeriesNr() );
            }

            if (template.getValidationDate() != null && holder.textViewExpDate != null) {
                holder.textViewExpDate.setText( Constants_Data.date_Formatter_display_Dot.format( template.getValidationDate() ) );
            }

            // Edits are accepted again once the row is filled.
            blokadaEdycji = false;
        }

        /**
         * Shows a row's location and lot sections according to the warehouse's location and series
         * support.
         */
        private void setViewsVisibility(final RecepitHolder holder) {

            if (holder.relativeLayoutLocationData != null) {
                if ( SelectedWarehouseData.getInstance().isSupportLocation())
                    holder.relativeLayoutLocationData.setVisibility( View.VISIBLE );
                else
                    holder.relativeLayoutLocationData.setVisibility( View.GONE );
            }
            if (holder.linearLayoutLotNrs != null) {
                if (SelectedWarehouseData.getInstance().isSupportSeries())
                    holder.linearLayoutLotNrs.setVisibility( View.VISIBLE );
                else
                    holder.linearLayoutLotNrs.setVisibility( View.GONE );
            }

        }

        /**
         * Builds or reuses a row. New rows pick the picking, supplies or preview layout from the
         * picking mode and documentId and find their views once, while reused rows take their
         * holder from the tag; setData runs on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DocumentElement template = receiptsList.get( position );
            RecepitHolder recepitHolder;
            View rowView = convertView;
            if (rowView == null) {
                recepitHolder = new RecepitHolder();
                int pickingMode = SelectedWarehouseData.getInstance().getModeWzPicking();
                if( pickingMode == 4 &&
                        documentId == 2 ) {
                    rowView = layoutInflater.inflate( R.layout.list_item_select_picking, null );
                } else
                if ((documentId == 2) || (documentId == 10) || (documentId == 27)) {
                    rowView = layoutInflater.inflate( R.layout.list_item_select_supplies, null);
                } else {
                    rowView = layoutInflater.inflate( R.layout.list_item_receipt_preview_item, null );
                }
                recepitHolder.textViewAvgPriceLabel = rowView.findViewById( R.id.textViewAvgPriceLabel );

                recepitHolder.linearLayoutDocumentData = rowView.findViewById( R.id.linearLayoutDocumentData );
                recepitHolder.linearLayoutLotNrs = rowView.findViewById( R.id.linearLayoutLotNrs );
                recepitHolder.relativeLayoutLocationData = rowView.findViewById( R.id.relativeLayoutLocation );
                recepitHolder.linearLayoutQuantityAndPrice = rowView.findViewById(R.id.linearLayoutQuantityAndPrice);


                if(pickingMode == 4 &&
                        documentId == 2 ) {
                    recepitHolder.textViewName = rowView.findViewById( R.id.textViewItemName );
                    recepitHolder.textViewBarcode = rowView.findViewById( R.id.textViewBarcode );
                    recepitHolder.tvAmountDocPicking = rowView.findViewById(R.id.tvAmountDocPicking);
                } else if ((documentId == 2) || (documentId == 10) || (documentId == 27)) {
                    recepitHolder.linearLayoutSelectSupplies = rowView.findViewById( R.id.linearLayoutSelectSupplies );
                    recepitHolder.editTextItemQuantityEdit = rowView.findViewById( R.id.editTextItemQuantityEdit );
                }

                recepitHolder.textViewDocCode = rowView.findViewById( R.id.textViewDocName );
                recepitHolder.textViewDocDate = rowView.findViewById( R.id.textViewDocDate );
                recepitHolder.textViewExpDate = rowView.findViewById( R.id.textViewExpDate );
                recepitHolder.textViewLocCode =  rowView.findViewById( R.id.textViewItemLocalizationCode );
                recepitHolder.textViewLocDesc =  rowView.findViewById( R.id.textViewItemLocalizationDesc );
                recepitHolder.textViewLotNr =  rowView.findViewById( R.id.textViewLotNumber );
                recepitHolder.textViewQuantity =  rowView.findViewById( R.id.textViewItemQuantity );
                recepitHolder.textViewPrice =  rowView.findViewById( R.id.textViewItemPrice );

                setViewsVisibility( recepitHolder );
            } else {
                recepitHolder = (RecepitHolder) convertView.getTag();
            }
            setData( recepitHolder, template, position );
            rowView.setTag(recepitHolder);
            return rowView;
        }
    }

}
