package com.telbenor.lomag.lomagweb.fragments;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemPickingProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsTotalCount;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.utils.FormControler;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddDocumentElementFragment extends Fragment implements OnKeyDownListener,
        ProcedureExecutionAsyncTask.ProcedureExecutionListener {

    /**
     * Static, so the adapter and the location data are shared by every instance and outlive a
     * single fragment.
     */
    public static ArrayAdapter<StockItem> stockItemsAdapter;
    private static ArrayAdapter<DocumentElement> locationAdapter;
    private static HashMap<String, DocumentElement> locationMap;
    private List<DocumentElement> itemDeliveries = new ArrayList<>(), itemDeliveriesAll = new ArrayList<>(),
            itemDeliveriesCollect = new ArrayList<>();
    AddDocumentElementFragmentListener mListener;
    private StockItem currentItem;
    private AutoCompleteTextView autoCompleteTextViewName, spinnerLocalization;
    private ListView listViewRecepitItems;
    private TextView textViewRecepitTableLabel = null, textViewPickingTableLabel = null, textViewLocationError;
    private ReceiptsListAdapterFragment recepitsListAdapter;
    private EditText editTextCount, editTextBarcode, editTextIssueQuantity;
    private EditText editTextIssueLeftOnStock, editTextActualState;
    private StockItem invItem;
    private RelativeLayout relativeLayoutAddNext, relativeLayoutAddAndExit, allButtonsContainer;
    private LinearLayout linearLayoutAddQuantityAndPrice, linearLayoutTextRemarks2, linearLayoutIssueLeftOnStock;
    private ProgressBar progressBar;
    private double itemTotalCount;
    private ExpandableListView expListView;
    private ListViewAdapter extListViewAdapter;
    private HashMap<String, StockItem> itemsFromNames = new HashMap<>();
    private HashMap<String, StockItem> itemsFromCodes = new HashMap<>();
    private boolean fromItem = false;
    private Handler handler_location = new Handler();
    boolean itemAfterTextChangedDisabled = false;
    boolean itemAfterTextQuantityChangedDisabled = false;
    boolean itemAfterBarcodeTextChangedDisabled = false;
    boolean addTextChangedListenerDisabled = false;

    private void onGetItemPickingProcedureExecuted(GetItemPickingProcedure procedure) {
        // Skipped once the fragment has no activity, because getString and the adapters below need
        // one.
        if (getActivity() != null) {
            itemDeliveries = procedure.getDeliveryItems();
            itemDeliveriesAll = procedure.getDeliveryItemsAll();
            itemDeliveriesCollect = procedure.getDeliveryItemsCollect();
            LinkedList<DocumentElement> deliveryDistinctItems = procedure.getDeliveryDistinctItems();

            SelectedWarehouseData.getInstance().setItemDelivery(itemDeliveries);
            SelectedWarehouseData.getInstance().setItemAllDelivery(itemDeliveries);

            allButtonsContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // A default quantity of 1 goes into whichever quantity field the current layout shows,
            // with the receiving field checked first.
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
                HashMap<String, List<DocumentElement>> childrenByBarcode = new HashMap<>();
                // Groups keep the order in which each barcode first appears, and each header is
                // also the first child of its own group. Example: barcodes A1, B1, A2 give headers
                // [A1, B1] and children A -> [A1, A2], B -> [B1].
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

                extListViewAdapter = new ListViewAdapter(getActivity(), headers, childrenByBarcode);
                expListView.setAdapter(extListViewAdapter);
                FormControler.setExpandableListViewHeightBasedOnChildren(expListView);
                expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                        FormControler.setListViewHeight(parent, groupPosition);
                        // Returning false leaves the group click unhandled, so ExpandableListView
                        // still expands or collapses the group after the height change.
                        return false;
                    }
                });

                // In picking mode 4 the lower list shows collected elements and the grouped list
                // shows deliveries. In every other case the lower list shows the deliveries.
                recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), itemDeliveriesCollect, docTypeId);
                listViewRecepitItems.setAdapter(recepitsListAdapter);
                FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            } else {
                recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), itemDeliveries, docTypeId);
                listViewRecepitItems.setAdapter(recepitsListAdapter);
                FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            }

            int distinctCount = deliveryDistinctItems.size();
            itemsFromNames = new HashMap<>();
            int pickedCount = 0;

            for (int i = 0; i < deliveryDistinctItems.size(); i++) {
                DocumentElement distinctElement = deliveryDistinctItems.get(i);
                if (distinctElement != null && distinctElement.getItem() != null) {
                    itemsFromNames.put(distinctElement.getItem().getName(), distinctElement.getItem());
                    // A distinct item counts as picked only when its count has reached
                    // getItemQuantityWZ() and an element with the same item id is among the
                    // deliveries. The break counts it once even if several deliveries share that
                    // id. Example: 3 distinct items, 2 reached their quantity, 1 of those
                    // delivered gives "(1/3)".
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
            setItemsFromNames(itemsFromNames);

            // In picking mode 4 the name lookup is rebuilt from the deliveries, replacing the
            // distinct-item names set just above. When two items share a name, the later one wins.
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

                // The label is hidden only when the adapter exists and is empty. Otherwise it
                // shows picked/distinct, and the receipts label shows collected/distinct.
                if (extListViewAdapter != null && extListViewAdapter.isEmpty()) {
                    textViewPickingTableLabel.setVisibility(View.GONE);
                } else {
                    textViewPickingTableLabel.setText(getString(R.string.order_picking_count) + " (" + pickedCount
                            + "/" + distinctCount + ")");
                    textViewPickingTableLabel.setVisibility(View.VISIBLE);
                }

                if (recepitsListAdapter != null && recepitsListAdapter.isEmpty()) {
                    textViewRecepitTableLabel.setVisibility(View.GONE);
                } else {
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

            autoCompleteTextViewName.setAdapter(stockItemsAdapter);
            // Suggestions appear after the first typed character.
            autoCompleteTextViewName.setThreshold(1);

            set_focus_location();
        }
    }

    private void set_focus_location() {

        String barcode = autoCompleteTextViewName.getText().toString();
        barcode.trim();

        if (!TextUtils.isEmpty(barcode)) {
            int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
            boolean supportLocation = SelectedWarehouseData.getInstance().isSupportLocation();
            if (supportLocation) {
                if (docTypeId == 1 || docTypeId == 11) {
                    // With locations already loaded for receipts, the adapter is detached and
                    // reattached with the typed text restored before the dropdown is opened.
                    if (locationMap != null && locationMap.size() > 0) {

                        String locValue = spinnerLocalization.getText().toString();
                        spinnerLocalization.setAdapter(null);
                        spinnerLocalization.setAdapter(locationAdapter);

                        spinnerLocalization.setText(locValue);
                        alwaysOpenropDownOnLocalizationMatch(spinnerLocalization);

                    } else {
                        try {
                            // Pending location work is removed before the new post, so rapid calls
                            // leave a single run 500 ms after the last one.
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
                    // Document types without a location step, or warehouses without location
                    // support, go straight to the quantity field.
                    set_focus_TextCount();
                }
            } else {
                set_focus_TextCount();
            }
        }
    }

    private void set_focus_TextCount() {

        String barcode = autoCompleteTextViewName.getText().toString().trim();

        if (!TextUtils.isEmpty(barcode)) {
            int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
            // Receipts, inventories and location changes focus the count field; issues focus the
            // issue quantity field. Other types move focus nowhere.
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

    private void set_focus_editTextDialogBarcode() {
        String barcode = autoCompleteTextViewName.getText().toString().trim();

        // The barcode field gets focus only while no item name has been entered.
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

    private void fillItemCount() {

        try {
            double count = -1;

            editTextActualState.setText(itemTotalCount + "");

            if (SettingsFragment.isCountOnRemove1(getActivity()) >= 0) {
                // The smaller of the setting and the stock is cut to a whole number. Example:
                // setting 1 and stock 5.5 put 1.0 in the issue field; setting 3 and stock 2.5 give
                // 2.0.
                count = (int) Math.min(SettingsFragment.isCountOnRemove1(getActivity()), itemTotalCount);
                // The flag is raised right before each programmatic setText of the issue quantity.
                itemAfterTextQuantityChangedDisabled = true;
                editTextIssueQuantity.setText(String.valueOf(count));
            } else {
                count = itemTotalCount;
                itemAfterTextQuantityChangedDisabled = true;
                editTextIssueQuantity.setText(String.valueOf(count));
            }

            if (editTextIssueLeftOnStock != null && itemTotalCount > 0) {
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                // Example: 5.5 - 1.0 is shown as "4.50". When there is no stock the left-on-stock
                // field is not touched.
                editTextIssueLeftOnStock.setText(String.format(Locale.US, "%.2f", (itemTotalCount - count)));
            }
        } catch (Exception e) {

        }

        set_focus_location();
    }

    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener outListener, Exception e) {
        // A failed connection is only logged; the form is left as it is.
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment.onConnectionFailed: " + e.getMessage());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Shortcut keys are read from settings on every key press, so a changed setting applies at
        // once. A match is consumed by returning true.
        if (keyCode == Keyboard.getKeyCode(SettingsFragment.getInsertNextShortcut(getActivity()))) {
            relativeLayoutAddNext.performClick();
            return true;
        } else if (keyCode == Keyboard.getKeyCode(SettingsFragment.getSaveAndExitShortcut(getActivity()))) {
            relativeLayoutAddAndExit.performClick();
            return true;
        }
        return false;
    }

    public void onItemDearchive(StockItem item) {
        // Nothing happens when there is no archival map, when the item is null, or when no
        // archival entry has the same id.
        if (SelectedWarehouseData.getInstance().getItemsArchival() != null) {

            if (item != null) {
                HashMap<String, StockItem> itemsArchival = SelectedWarehouseData.getInstance().getItemsArchival();

                HashMap<String, StockItem> itemsArchivalNew = new HashMap<>();

                StockItem newItem = null;

                // Every entry whose item has the same id is dropped from the rebuilt map, and the
                // last one found is the one restored.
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

                    // The restored item is registered under its trimmed, lower-cased barcode, its
                    // name and its id, both here and in SelectedWarehouseData, before the barcode
                    // is processed again.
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

                    onBarcodeChanged(newItem.getBarcode(), null, true);
                }
            }
        }
    }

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


    @Override
    public void onResume() {
        Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - onResume");
        setActionBar();
        // invItem is consumed once and set to null, so later resumes do not fill the form again.
        if (invItem != null) {
            addTextChangedListenerDisabled = false;
            itemAfterTextChangedDisabled = false;
            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment - onResume " + fromItem);
            // fromItem stays true only while the form is being filled from invItem.
            fromItem = true;
            currentItem = invItem;
            invItem = null;

            mListener.onDownloadPhoto(currentItem);

            autoCompleteTextViewName.setText(currentItem.getName());

            // The flag is raised right before the barcode is set from code.
            itemAfterBarcodeTextChangedDisabled = true;
            editTextBarcode.setText(currentItem.getBarcode());

            SelectedWarehouseData.getInstance().setCurrentItem(currentItem);

            set_focus_location();

            int currentDocType = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
            int modeWZ = SelectedWarehouseData.getInstance().getModeWzPicking();
            // Picking mode 4 on issues loads deliveries through the picking procedure, so the
            // per-item delivery request is skipped.
            if (currentDocType != 2 || modeWZ != 4) {
                startGetItemDeliveryProcedure(currentItem);
                mListener.onGetItemDelivery(currentItem,
                        SelectedWarehouseData.getInstance().getCurrentDocument().getDate());
            }
            fromItem = false;
        }
        set_focus_editTextDialogBarcode();
        super.onResume();
    }

    private void startGetItemsTotalCountProcedure(StockItem _item, Date date) {

        Log.e(LomagApplication.APP_TAG, "[startGetItemsTotalCountProcedure] itemId: " + _item.getId());
        GetItemsTotalCount procedure = new GetItemsTotalCount(_item, date);
        ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(procedure, this);
        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other tasks. Results come back to this fragment as the listener.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean isLocationValidOnIssue() {


        // Without loaded locations there is nothing to check against, so the issue is allowed.
        if (locationMap != null && !locationMap.isEmpty()) {

            String editTextString = spinnerLocalization.getText().toString().trim();

            // Location check on issue
            String location_key = spinnerLocalization.getText().toString().trim();


            if (editTextString.isEmpty()) {
                return true;
            } else {
                try {
                    // Only the text before the first ';' is the location key. Example: "A01;5" is
                    // looked up as "A01". An empty entry has already returned true, so no location
                    // is accepted as valid.
                    if (location_key.contains(";")) {
                        location_key = location_key.substring(0, location_key.indexOf(";"));
                    }
                } catch (Exception e) {

                    Log.e(LomagApplication.APP_TAG, "isLocationValidOnIssue - location_key");
                }
            }

            DocumentElement selectedLocDoc = locationMap.get(location_key);
            if (selectedLocDoc != null) {
                // The location must hold at least the quantity being issued. A key missing from
                // locationMap is rejected with its own message.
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
}
