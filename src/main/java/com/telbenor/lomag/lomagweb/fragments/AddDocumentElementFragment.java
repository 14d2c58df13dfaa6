package com.telbenor.lomag.lomagweb.fragments;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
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
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.gs1.ElementStrings;
import com.telbenor.lomag.lomagweb.utils.BeepManager;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AddDocumentElementFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {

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


    private static HashMap<String, DocumentElement> locationMap;
    private static ArrayAdapter<DocumentElement> locationAdapter;
    public static ArrayAdapter<StockItem> stockItemsAdapter;
    AddDocumentElementFragmentListener mListener;
    private ListView listViewRecepitItems;
    private MainActivity mainActivity;
    private List<DocumentElement> itemDeliveries = new ArrayList<>();
    private List<DocumentElement> itemDeliveriesAll = new ArrayList<>();
    private List<DocumentElement> itemDeliveriesCollect = new ArrayList<>();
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
    private HashMap<String, StockItem> itemsFromNames = new HashMap<>();
    private HashMap<String, StockItem> itemsFromCodes = new HashMap<>();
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
    private boolean scan_location = false;
    private boolean fromItem = false;
    private boolean fromCode = false;
    private boolean fromIssueQuantity = false;
    private boolean changingPriceAuto = false;
    private boolean changingValueAuto = false;
    private boolean isActual = false;
    private boolean shouldSaveLotNr = true;

    private TextView textViewRecepitTableLabel;
    private ImageView imageViewPhoto;
    private TextView textViewPhotoLabel;
    private ReceiptsListAdapterFragment recepitsListAdapter;

    private GetItemIssueInfo.Result curItemIssueInfo = new GetItemIssueInfo.Result(0, 0);
    private StockItem currentItem;
    private TextView textViewPickingTableLabel;

    private Handler handler_quantity = new Handler();
    private Handler handler_location = new Handler();
    private boolean barcode_isexist = false;


    private double itemTotalCount;

    private ExpandableListView expListView;
    private ListViewAdapter extListViewAdapter;

    private ElementStrings.ParseResult gtinToAdd = null;
    private BeepManager beepManager;

    boolean itemAfterTextChangedDisabled = false;
    boolean itemAfterTextQuantityChangedDisabled = false;
    boolean itemAfterBarcodeTextChangedDisabled = false;
    boolean addTextChangedListenerDisabled = false;

    private String dateFormatExpiration = "dd/MM/yyyy";

    private String editTextCountToSet;

    // Focuses the location field on the UI thread and moves the cursor to its end.
    private Runnable runnable_location = new Runnable() {
        @Override
        public void run() {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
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

            if (itemAfterBarcodeTextChangedDisabled) {
                itemAfterBarcodeTextChangedDisabled = false;
                return;
            }

            // Empty input and the literal text "null" in any letter case are ignored, so clearing
            // the field never triggers a lookup.
            if (TextUtils.isEmpty(barcode) || barcode.equalsIgnoreCase("null") || barcode.equalsIgnoreCase("NULL")) {
                return;
            }

            ElementStrings.ParseResult parseResult = null;
            // Parentheses are removed so that a human-readable GS1 string such as "(01)..." parses
            // the same as the raw digits.
            String cleanedBarcode = barcode.replace("(", "").replace(")", "");

            // Only strings of at least 14 characters are treated as GS1 element strings. Shorter
            // input is looked up as typed.
            if (cleanedBarcode.length() >= 14) {
                try {
                    parseResult = ElementStrings.parse(cleanedBarcode);
                } catch (Exception e) {
                    Log.i(LomagApplication.APP_TAG, "afterTextChanged ElementStrings.parse " + e.toString());
                }
                if (parseResult != null && !parseResult.isEmpty()) {
                    // If the parse yields no number, the cleaned string is used instead. If the
                    // parse yields nothing at all, the trimmed input is kept unchanged.
                    barcode = ElementStrings.getNumber(parseResult);
                    if (TextUtils.isEmpty(barcode)) {
                        barcode = cleanedBarcode;
                    }
                }
            }

            // The lookup uses the lowercased code, so keys in itemsFromCodes match only if they
            // are stored lowercase.
            String code = barcode.trim().toLowerCase();
            boolean codeFound = itemsFromCodes.containsKey(code);

            // A 14-digit GTIN may be stored without its leading digit
            if (!codeFound && code.length() == 14) {
                // For example, "05901234123457" (14 characters) becomes "5901234123457", and any
                // key ending with it counts as a match. The field is then set to this shortened
                // code, not to the matching key.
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

            if (codeFound) {
                fromItem = false;
                onBarcodeChanged(code, parseResult, true);
            }
        }
    };


    public interface AddDocumentElementFragmentListener {
        void onDeleteClicked(Document document);

        void onGetLocations();

        void onAddNewLocationButtonClicked(String text);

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

        void onNoItemWithBarcode(String barcode, String lotNumber);

        void onScanClickedOnAddRemark();
    }

    private void setStockItemsAdapter(HashMap<String, StockItem> items) {
        if (items != null) {
            ArrayList<StockItem> itemsList = new ArrayList<>(items.values());
            // Archived items are removed before the list reaches the suggestion adapter.
            filterArchiveStockItems(itemsList);
            // The adapter is static, so every instance of this fragment shares the last one built.
            // A null map leaves the previous adapter in place.
            stockItemsAdapter = new AutoSuggestAdapter(getActivity(),
                    R.layout.document_elem, itemsList);

            autoCompleteTextViewName.setAdapter(stockItemsAdapter);
            // Suggestions appear after the first typed character.
            autoCompleteTextViewName.setThreshold(1);
        }
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        // The buttons are hidden while a procedure runs, so no second request can be started until
        // a result arrives.
        allButtonsContainer.setVisibility(View.GONE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        allButtonsContainer.setVisibility(View.VISIBLE);
    }

    public void setItemsFromNames(HashMap<String, StockItem> itemsFromNames) {
        this.itemsFromNames = itemsFromNames;

        // Both this setter and setItemsFromCodes rebuild the name suggestions, so whichever is
        // called last decides what is offered.
        setStockItemsAdapter(itemsFromNames);
    }

    public void setInvItem(StockItem invItem) {
        this.invItem = invItem;
    }

    public void setItemsFromCodes(HashMap<String, StockItem> itemsFromCodes) {
        this.itemsFromCodes = itemsFromCodes;

        setStockItemsAdapter(itemsFromCodes);
    }


    @Override
    public void onProcedureExecuted(Object resultData, Procedure procedure) {

        if (procedure instanceof GetItemIssueInfo) {
            GetItemIssueInfo.Result itemIssueInfo = (GetItemIssueInfo.Result) resultData;

            double value = parseDouble(editTextIssueValue.getText().toString());

            if (curItemIssueInfo.unitPrice != 0 && value != 0) {
                double newProfitMargin = (value - curItemIssueInfo.unitPrice) / curItemIssueInfo.unitPrice;
                curItemIssueInfo.profitMargin = newProfitMargin;
            } else {
                curItemIssueInfo.profitMargin = itemIssueInfo.profitMargin;
            }
            curItemIssueInfo.unitPrice = itemIssueInfo.unitPrice;

            // Raised before the programmatic setText below, marking that change as not user input.
            itemAfterTextQuantityChangedDisabled = true;

            editTextIssueValue.setText(String.valueOf(curItemIssueInfo.unitPrice + curItemIssueInfo.unitPrice * curItemIssueInfo.profitMargin));

            Log.e(LomagApplication.APP_TAG, "editTextIssueValue : " + editTextIssueValue.getText().toString());


        } else if (procedure instanceof GetPWDocumentProposedItemPrice) {

            // The result is unboxed as a double, so a null result throws here.
            double price = (double) resultData;

            editTextPrice.setText("" + price);

            // The price step is chained to the total-count query. The progress bar is hidden only
            // when that second result arrives, and currentItem must still be set.
            startGetItemsTotalCountProcedure(currentItem, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());

        } else if (procedure instanceof GetPZDocumentProposedItemPrice) {
            double price = (double) resultData;

            editTextPrice.setText("" + price);

            startGetItemsTotalCountProcedure(currentItem, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());


        } else if (procedure instanceof GetItemsTotalCount) {

            GetItemsTotalCount tempProc = (GetItemsTotalCount) procedure;
            // Requires currentItem to be non-null. It is the item whose count was requested.
            itemTotalCount = tempProc.getTotalCount(currentItem.getId());
            Log.e(LomagApplication.APP_TAG, "itemId: " + currentItem.getId());
            Log.e(LomagApplication.APP_TAG, "itemTotalCount: " + itemTotalCount);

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

    private void onGetItemWithSameNameBarcodeAndUnitExecuted(StockItem foundItem) {
        // With no matching item found, nothing is saved and the listener is not called.
        if (getActivity() == null || foundItem == null) {
            return;
        }

        DocumentElement documentElementToSave = SelectedWarehouseData.getInstance().getDocumentToSave();
        // The chosen serial numbers are attached before the element is handed on, so both the
        // "next" and the "exit" paths receive them.
        documentElementToSave.setChosenSerialNumbers(chosenSerialNumbers);

        // The stored finish flag decides between adding and closing, or adding and starting the
        // next element.
        if (SelectedWarehouseData.getInstance().getFinishAfter()) {
            mListener.onAddDocElementAndExitClicked(documentElementToSave);
        } else {
            mListener.onAddDocElementNextClicked(documentElementToSave);
        }

        if (isIssue()) {
            deleteAdapters();
        }
    }

    private void onGetSerialsForDeliverysProcedureExecuted(List<SerialNumber> serialNumbers) {

        AppCompatActivity activity = ((AppCompatActivity) getActivity());

        if (activity == null) {
            return;
        }

        allButtonsContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        int quantity = 0;

        if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
            double quantitydouble = parseDouble(editTextCount.getText().toString());
            // The quantity is truncated to a whole number of serials. For example, 2.7 becomes 2.
            // If neither quantity layout is visible, 0 is passed.
            quantity = (int) quantitydouble;

        } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
            double quantitydouble = parseDouble(editTextIssueQuantity.getText().toString());
            quantity = (int) quantitydouble;
        }

        showChooseSerialNumbersFragment(activity, quantity, serialNumbers);

    }

    private void onGetItemDeliveryProcedureExecuted(GetItemDeliveryProcedure tempProc) {
        if (getActivity() == null) {
            return;
        }

        itemDeliveries = tempProc.getDeliveryItems();

        allButtonsContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // For document type id 7, or while the flag is raised, the quantity field is left
        // untouched and only focus moves to the location.
        if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() != 7 && !addTextChangedListenerDisabled) {
            // A pending count in editTextCountToSet takes precedence over the prefill and is
            // consumed once, then cleared. It always goes to editTextCount, whichever layout is
            // visible.
            if (!(editTextCountToSet != null && !TextUtils.isEmpty(editTextCountToSet))) {
                // A non-negative setting is used as a fixed default quantity. Otherwise, the total
                // delivered quantity from the result fills the field.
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
                editTextCount.setText(editTextCountToSet);
                editTextCountToSet = null;
            }
        }

        // Runs on every path that reaches here, so the location field gets focus once the delivery
        // data is in.
        set_focus_location();

    }

}
