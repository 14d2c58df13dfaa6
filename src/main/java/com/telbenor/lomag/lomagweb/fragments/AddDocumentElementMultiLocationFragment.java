/*
 * Screen for one multi-location document line. The user fills two autocomplete location fields by
 * typing, by picking from a dropdown, or by a scanner. The fragment then builds a DocumentElement
 * in multi mode 3 and hands it to the hosting activity. updateLocations installs location lists
 * into static adapters and into a static map from code to entry, which every validator and text
 * watcher reads. Typed text is matched by the part before the first ';'. Most branches depend on
 * the document type id and the location-support flag in the SelectedWarehouseData singleton, which
 * also holds the selected location, the items to move and which field (1 or 2) a scan should fill.
 * Background procedures report back through onProcedureExecuted, and host callbacks go through the
 * listener captured in onAttach.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetActualWarehouseItemsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemDeliveryProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemWithSameNameBarcodeUnit;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetSerialsForDeliverysProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.BeepManager;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.LocationMulti;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Implements ProcedureExecutionListener so every procedure task started here reports back to
 * onProcedureExecuted or onConnectionFailed on this same instance. It implements OnKeyDownListener
 * so configured shortcut keys can trigger the two add buttons.
 */
public class AddDocumentElementMultiLocationFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {

    private RelativeLayout allButtonsContainer;
    private ProgressBar progressBar;
    private EditText editTextRemarks;
    private AutoCompleteTextView spinnerLocalization;
    private AutoCompleteTextView spinnerLocalization2;
    /**
     * Static, so both location adapters outlive a single fragment instance. onCreateView reuses
     * them for doc types 2 and 10, while setInstanceStateValues on a fresh start and
     * deleteAdapters clear them again.
     */
    private static ArrayAdapter<DocumentElement> locationAdapter;
    private static ArrayAdapter<DocumentElement> locationAdapter2;
    private TextView textViewLocationError;
    private TextView textViewLocationError2;
    private ImageView imageViewTextRemarks;
    private ImageView imageViewScanLocation;
    private ImageView imageViewScanLocation2;
    private ImageView imageviewAddLocalization;
    private ImageView imageviewAddLocalization2;
    private RelativeLayout relativeLayoutAddAndExit;
    private RelativeLayout relativeLayoutAddNext;
    /**
     * Item the element is built for. It is taken from invItem in onResume or restored from
     * SelectedWarehouseData after recreation, and it is passed to the delivery and serial
     * procedures.
     */
    private StockItem currentItem;
    private StockItem invItem;
    private TextView textViewLocalization;
    private TextView textViewLocalization2;
    private TextView textViewAddNext;
    private TextView textViewAddAndExit;
    /**
     * Host callbacks, assigned in onAttach. Every listener call in this class assumes the fragment
     * is attached.
     */
    AddDocumentElementMultiLocationFragmentListener mListener;
    /**
     * Bundle keys written in onSaveInstanceState and read back in setInstanceStateValues; both
     * places must use the same three keys.
     */
    private static final String REMARKS_SAVE_INSTANCE_TAG = "remarks";
    private static final String LOCATION_SAVE_INSTANCE_TAG = "location";
    private static final String LOCATION_SAVE_INSTANCE_TAG2 = "location2";
    private ListView listViewRecepitItems;
    /**
     * Preview of the items to move. setItemMultiLocation replaces it, deleteAdapters clears it,
     * and onCreateView either reuses it or replaces it with an empty one.
     */
    private ReceiptsListAdapterFragment recepitsListAdapter;
    private TextView textViewRecepitTableLabel;
    /**
     * Delivery rows of the current item. The list is replaced whenever GetItemDeliveryProcedure
     * completes, and for every doc type except 27 it is walked from the end in
     * startGetSerialsForDeliverysProcedure.
     */
    private List<DocumentElement> itemDeliveries = new ArrayList<>();
    /**
     * Serials picked in the chooser. Each element built by createDocElementFromFields carries this
     * list, which stays empty until a choice is made.
     */
    private List<SerialNumber> chosenSerialNumbers = new ArrayList<>();
    private MainActivity mainActivity;
    /**
     * Item lookups by name and by code. onCreateView reloads both from SelectedWarehouseData, and
     * the public setters replace them and rebuild stockItemsAdapter.
     */
    private HashMap<String, StockItem> itemsFromNames = new HashMap<>();
    private HashMap<String, StockItem> itemsFromCodes = new HashMap<>();
    private BeepManager beepManager;
    /**
     * True while a scanned code is being written into a field by setLocation. A text watcher
     * clears it once the code matches a location, and an item click on either field clears it as
     * well.
     */
    private boolean scan_location = false;
    /**
     * Set to true only while the invItem block of onResume runs, and reset at its end.
     */
    private boolean fromItem = false;

    /**
     * Public and static, so this adapter of non-archived items is shared beyond this instance. It
     * is rebuilt by setStockItemsAdapter and in onCreateView.
     */
    public static ArrayAdapter<StockItem> stockItemsAdapter;
    /**
     * Maps a location code to its wrapper element and is rebuilt by updateLocations. Being static,
     * a map filled by one instance stays visible to the next. Every lookup strips everything from
     * the first ';' before using the text as key.
     */
    private static HashMap<String, DocumentElement> locationMap;

    /**
     * A null map leaves the current adapter untouched. Otherwise the map values are copied into a
     * list, archived items are removed and a new adapter replaces the static one. Whichever setter
     * ran last therefore decides what the adapter shows.
     */
    private void setStockItemsAdapter(HashMap<String, StockItem> itemsMap) {
        if (itemsMap != null) {
            ArrayList<StockItem> itemsList = new ArrayList<>(itemsMap.values());
            filterArchiveStockItems(itemsList);
            stockItemsAdapter = new ArrayAdapter<StockItem>(getActivity(), android.R.layout.simple_list_item_1, itemsList);
        }
    }

    /**
     * Progress bar and button row are shown alternately, so the add buttons are hidden while a
     * procedure runs.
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
     * Replaces the names map and rebuilds the shared item adapter from its values.
     */
    public void setItemsFromNames(HashMap<String, StockItem> itemsFromNames) {
        this.itemsFromNames = itemsFromNames;
        setStockItemsAdapter(itemsFromNames);
    }

    /**
     * Replaces the codes map and rebuilds the shared item adapter from its values, overriding
     * whatever setItemsFromNames built.
     */
    public void setItemsFromCodes(HashMap<String, StockItem> itemsFromCodes) {
        this.itemsFromCodes = itemsFromCodes;
        setStockItemsAdapter(itemsFromCodes);
    }

    /**
     * Single callback for every task started here, dispatched on the procedure's class. Delivery
     * results are read back from the procedure object. Serial results arrive as the result
     * argument, which is cast unchecked to a list of SerialNumber. Any other procedure class falls
     * through without action.
     */
    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {
        if (procedure instanceof GetItemDeliveryProcedure) {
            onGetItemDeliveryProcedureExecuted((GetItemDeliveryProcedure) procedure);
        } else if (procedure instanceof GetSerialsForDeliverysProcedure) {
            onGetSerialsForDeliverysProcedureExecuted((List<SerialNumber>) result);
        }
    }

    private void onGetSerialsForDeliverysProcedureExecuted(List<SerialNumber> result) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // A null activity means the fragment is detached; the check keeps a result that arrives
        // after detachment from opening the chooser.
        if (activity != null) {
            allButtonsContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            showChooseSerialNumbersFragment(activity, 1, result);
        }
    }

    private void onGetItemDeliveryProcedureExecuted(GetItemDeliveryProcedure procedure) {
        if (getActivity() != null) {
            // Replaces the whole delivery list with the procedure's rows, brings the button row
            // back and moves focus to the location field.
            itemDeliveries = procedure.getDeliveryItems();
            allButtonsContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            set_focus_location();
        }
    }

    /**
     * Only acts when location support is on. For types 1 and 11 with a loaded map, the adapter is
     * rebound and the dropdown opened. For types 2 and 10, or for 1 and 11 without a map, focus is
     * requested after a delay. Other types, or no location support, go to set_focus_TextCount.
     */
    private void set_focus_location() {
        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

        if (SelectedWarehouseData.getInstance().isSupportLocation()) {
            if (docTypeId == 1 || docTypeId == 11) {
                if (locationMap != null && locationMap.size() > 0) {
                    String temp = spinnerLocalization.getText().toString();
                    // Detaching and reattaching the adapter, with the text saved around it,
                    // rebinds the field to the current static adapter without losing what was
                    // typed.
                    spinnerLocalization.setAdapter(null);
                    spinnerLocalization.setAdapter(locationAdapter);
                    spinnerLocalization.setText(temp);
                    alwaysOpenropDownOnLocalizationMatch(spinnerLocalization);
                } else {
                    // Removing any pending runnable before posting keeps at most one delayed focus
                    // request queued, so several calls within 500 ms result in a single focus
                    // move.
                    try {
                        handler_location.removeCallbacks(runnable_location);
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment removeCallbacks: " + e.getMessage());
                    }
                    try {
                        handler_location.postDelayed(runnable_location, 500);
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment postDelayed: " + e.getMessage());
                    }
                }
            } else if (docTypeId == 2 || docTypeId == 10) {
                try {
                    handler_location.removeCallbacks(runnable_location);
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment removeCallbacks: " + e.getMessage());
                }
                try {
                    handler_location.postDelayed(runnable_location, 500);
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment postDelayed: " + e.getMessage());
                }
            } else {
                set_focus_TextCount();
            }
        } else {
            set_focus_TextCount();
        }
    }

    /**
     * Created together with the fragment object and bound to that thread's looper; used only to
     * delay runnable_location.
     */
    private Handler handler_location = new Handler();

    /**
     * Focuses the first location field and places the cursor after its text. For example, the text
     * "B-02" of length 4 gives selection 4, so further typing or a scan appends. It does nothing
     * when detached, and exceptions are logged instead of propagated.
     */
    private Runnable runnable_location = new Runnable() {
        @Override
        public void run() {
            Activity appCompatActivity = getActivity();
            if (appCompatActivity != null) {
                appCompatActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (spinnerLocalization != null) {
                                spinnerLocalization.requestFocus();
                                String nationString = spinnerLocalization.getText().toString();
                                if (!TextUtils.isEmpty(nationString)) {
                                    int position = nationString.length();
                                    spinnerLocalization.setSelection(position);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(LomagApplication.APP_TAG, "runnable_location: " + e.toString());
                        }
                    }
                });
            }
        }
    };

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

    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception e) {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment.onConnectionFailed: " + e.getMessage());
    }

    /**
     * Interface that must be implemented by hosting activities.
     */
    public interface AddDocumentElementMultiLocationFragmentListener {

        void onScanClickedOnAddRemark();

        void onAddDocElementAndExitClicked(DocumentElement documentElement);

        void onAddDocElementNextClicked(DocumentElement documentElement);

        /**
         * Receives the location field's text, which the add-location click handlers clear just
         * before the call.
         */
        void onAddNewLocationButtonClicked(String nip);

        void onScanLocationClickedOnAddDocumentMultiFragment();

        /**
         * Called at the end of onCreateView with this instance, after every view listener is in
         * place.
         */
        void onAddDocumentElementMultiLocationFragmentCreated(AddDocumentElementMultiLocationFragment addDocumentElementFragment);

        /**
         * Called with a location and the mode from SelectedWarehouseData when field 1 resolves to
         * a known location or onResume handles invItem.
         */
        void onGetItemByLocation(Location selectedLocation, int mode);

        void onBackPressed();

        void onNoItemWithBarcode(String barcode, String errorInfo);

        void onGetLocations();

        void onDownloadPhoto(StockItem item);
    }

    /**
     * Sets the up arrow and picks the title by doc type id; ids without a branch keep whatever
     * title the bar had. The method casts the activity to AppCompatActivity and MainActivity, so
     * it only works while attached to a MainActivity.
     */
    private void setActionBar() {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - setActionBar");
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
        // Rebuilds the options menu so the menu and refresh visibility flags just set take effect.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        Log.e(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - onResume");
        setActionBar();
        if (invItem != null) {
            Log.e(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - onResume " + fromItem);
            fromItem = true;
            currentItem = invItem;
            invItem = null;
            mListener.onDownloadPhoto(currentItem);
            SelectedWarehouseData.getInstance().setCurrentItem(currentItem);
            set_focus_location();
            Location location = SelectedWarehouseData.getInstance().getSelectedLocation();
            mListener.onGetItemByLocation(location, SelectedWarehouseData.getInstance().getMode());
            fromItem = false;
        }
        super.onResume();
    }

    /**
     * Lenient check used for types 2 and 10. It returns true without any lookup when the map is
     * missing or empty, or when the field is blank after trimming. Otherwise the code before the
     * first ';' must be a map key; for example, "R-5;top" is looked up as "R-5". A miss shows the
     * error label and returns false, and a hit hides the label.
     */
    private boolean isLocationValidOnIssue() {
        if (locationMap != null && !locationMap.isEmpty()) {
            String locationCode = spinnerLocalization.getText().toString().trim();
            String location_key = spinnerLocalization.getText().toString().trim();
            if (locationCode.isEmpty()) {
                return true;
            } else {
                try {
                    if (location_key.contains(";")) {
                        location_key = location_key.substring(0, location_key.indexOf(";"));
                    }
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "isLocationValidOnIssue - location_key");
                }
                DocumentElement loc = locationMap.get(location_key);
                if (loc == null) {
                    textViewLocationError.setText(getString(R.string.location_code_no_loc_error));
                    textViewLocationError.setVisibility(View.VISIBLE);
                    return false;
                } else {
                    textViewLocationError.setVisibility(View.GONE);
                }
                return true;
            }
        }
        return true;
    }


    /**
     * Same lenient check as isLocationValidOnIssue, applied to the second field and its own error
     * label.
     */
    private boolean isLocationValidOnIssue2() {
        if (locationMap != null && !locationMap.isEmpty()) {
            String locationCode = spinnerLocalization2.getText().toString().trim();
            String location_key = spinnerLocalization2.getText().toString().trim();
            if (locationCode.isEmpty()) {
                return true;
            } else {
                try {
                    if (location_key.contains(";")) {
                        location_key = location_key.substring(0, location_key.indexOf(";"));
                    }
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "isLocationValidOnIssue - location_key");
                }
                DocumentElement loc = locationMap.get(location_key);
                if (loc == null) {
                    textViewLocationError2.setText(getString(R.string.location_code_no_loc_error));
                    textViewLocationError2.setVisibility(View.VISIBLE);
                    return false;
                } else {
                    textViewLocationError2.setVisibility(View.GONE);
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Dispatches on doc type. Types 2 and 10 use the lenient check. Other types with location
     * support require a match, and here the field is not trimmed: an empty field is looked up like
     * any other key. Without location support the result is true.
     */
    private boolean isLocationValid() {
        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

        if (SelectedWarehouseData.getInstance().isSupportLocation() && (docTypeId == 2 || docTypeId == 10)) {
            return isLocationValidOnIssue();
        } else if (SelectedWarehouseData.getInstance().isSupportLocation()) {
            String location_key = spinnerLocalization.getText().toString();
            try {
                if (location_key.contains(";")) {
                    location_key = location_key.substring(0, location_key.indexOf(";"));
                }
            } catch (Exception e) {
                Log.e(LomagApplication.APP_TAG, "isLocationValid - location_key");
            }
            // On this path locationMap may not be loaded yet; a missing map counts as no match.
            DocumentElement loc = locationMap != null ? locationMap.get(location_key) : null;
            if (loc == null) {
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
     * Mirror of isLocationValid for the second field, writing to the second error label.
     */
    private boolean isLocationValid2() {
        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (SelectedWarehouseData.getInstance().isSupportLocation() && (docTypeId == 2 || docTypeId == 10)) {
            return isLocationValidOnIssue2();
        } else if (SelectedWarehouseData.getInstance().isSupportLocation()) {
            String location_key = spinnerLocalization2.getText().toString();
            try {
                if (location_key.contains(";")) {
                    location_key = location_key.substring(0, location_key.indexOf(";"));
                }
            } catch (Exception e) {
                Log.e(LomagApplication.APP_TAG, "isLocationValid - location_key");
            }
            DocumentElement loc = locationMap != null ? locationMap.get(location_key) : null;
            if (loc == null) {
                textViewLocationError2.setText(getString(R.string.location_code_no_loc_error));
                textViewLocationError2.setVisibility(View.VISIBLE);
                return false;
            } else {
                textViewLocationError2.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * Gate for both add buttons. Both error labels are hidden first so only the current failure
     * shows. Each later check stops at its first failure with one message: both fields must
     * resolve to a location with a non-zero id, the ids must differ, shared data must hold at
     * least one item, and the pair must not already be queued.
     */
    private boolean areFieldsValid() {
        textViewLocationError.setVisibility(View.GONE);
        textViewLocationError2.setVisibility(View.GONE);
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - areFieldsValid");
        // The && short-circuits: when the first field fails, the second is not checked, so only
        // the first error label appears.
        boolean valid = isLocationValid() && isLocationValid2();
        if (valid) {
            Location destinationLocation = null;
            String location_key = spinnerLocalization.getText().toString();
            try {
                if (location_key.contains(";")) {
                    location_key = location_key.substring(0, location_key.indexOf(";"));
                }
            } catch (Exception e) {
                Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
            }
            // Keys are resolved again here because the lenient check accepts a blank field. A
            // blank field leaves its location null, which the null checks below then reject.
            if (locationMap != null && locationMap.containsKey(location_key)) {
                DocumentElement loc = locationMap.get(location_key);
                destinationLocation = loc.getLocation();
            }
            Location sourceLocation = null;
            String location_key2 = spinnerLocalization2.getText().toString();
            try {
                if (location_key2.contains(";")) {
                    location_key2 = location_key2.substring(0, location_key2.indexOf(";"));
                }
            } catch (Exception e) {
                Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
            }
            if (locationMap != null && locationMap.containsKey(location_key2)) {
                DocumentElement loc = locationMap.get(location_key2);
                sourceLocation = loc.getLocation();
            }

            // An id of 0 is rejected the same way as no location at all.
            if (destinationLocation == null || destinationLocation.getId() == 0) {
                textViewLocationError.setText(getString(R.string.location_must_select));
                textViewLocationError.setVisibility(View.VISIBLE);
                return false;
            }

            if (sourceLocation == null || sourceLocation.getId() == 0) {
                textViewLocationError2.setText(getString(R.string.location_must_select));
                textViewLocationError2.setVisibility(View.VISIBLE);
                return false;
            }

            // Example: the texts "A;x" and "A;y" both resolve through key "A" to the same id and
            // are rejected here.
            if (destinationLocation.getId() == sourceLocation.getId()) {
                textViewLocationError.setText(getString(R.string.location_code_must_diff));
                textViewLocationError.setVisibility(View.VISIBLE);
                return false;
            }

            // The items to move come from shared data rather than from this screen; a null or
            // empty list blocks saving.
            List<StockItem> stockItemList = SelectedWarehouseData.getInstance().getItemMultiLocation();
            if (stockItemList == null || stockItemList.size() == 0) {
                textViewLocationError.setText(getString(R.string.select_location_no_item));
                textViewLocationError.setVisibility(View.VISIBLE);
                return false;
            }

            List<LocationMulti> locationMultiList = SelectedWarehouseData.getInstance().getAddMultiLocation();
            if (locationMultiList != null && locationMultiList.size() > 0) {
                for (LocationMulti locationMulti : locationMultiList) {
                    // The first field's id is compared with getDestination and the second's with
                    // getSource. A pair already present in the list is rejected, with the message
                    // on the first label.
                    if (locationMulti.getDestination() == destinationLocation.getId() && locationMulti.getSource() == sourceLocation.getId()) {
                        textViewLocationError.setText(getString(R.string.change_location_multi_error));
                        textViewLocationError.setVisibility(View.VISIBLE);
                        return false;
                    }
                }
            }

        }
        return valid;
    }

    /**
     * Builds the element the add buttons hand to the host and relies on areFieldsValid having
     * passed. Both keys are resolved again from locationMap: the first field goes to setLocation
     * and the second to setLocationDestination. Count, unit price and total are zero, multi mode
     * is 3, the item list comes from shared data and no validation date is set.
     */
    private DocumentElement createDocElementFromFields() {
        SelectedWarehouseData.getInstance().getCurrentDocType().getId();

        String remark = editTextRemarks.getText().toString();
        User user = new User();
        // The user id is looked up through AndroidUserData for the hosting activity.
        user.setId(AndroidUserData.getInstance().getUser(getActivity()));
        Location location = null;
        String location_key = spinnerLocalization.getText().toString();
        try {
            if (location_key.contains(";")) {
                location_key = location_key.substring(0, location_key.indexOf(";"));
            }
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
        }
        if (locationMap != null && locationMap.containsKey(location_key)) {
            DocumentElement loc = locationMap.get(location_key);
            location = loc.getLocation();
        }

        Location locationDestination = null;
        String location_key2 = spinnerLocalization2.getText().toString();
        try {
            if (location_key2.contains(";")) {
                location_key2 = location_key2.substring(0, location_key2.indexOf(";"));
            }
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
        }
        if (locationMap != null && locationMap.containsKey(location_key2)) {
            DocumentElement loc = locationMap.get(location_key2);
            locationDestination = loc.getLocation();
        }

        DocumentElement documentElement = new DocumentElement(getActivity());
        documentElement.setItem(currentItem);
        documentElement.setCount(parseDouble("0"));
        documentElement.setUnitPrice(parseDouble("0"));
        documentElement.setDocument(SelectedWarehouseData.getInstance().getCurrentDocument());
        documentElement.setUser(user);
        documentElement.setRemarks(remark);
        documentElement.setTotalValue(parseDouble("0"));
        documentElement.setLocation(location);
        documentElement.setLocationDestination(locationDestination);
        documentElement.setChosenSerialNumbers(chosenSerialNumbers);
        documentElement.setModeMulti(3);
        documentElement.setItemMultiLocation(SelectedWarehouseData.getInstance().getItemMultiLocation());
        documentElement.setValidationDate(null);
        return documentElement;
    }

    /**
     * Binds every view field. It must run before any other method touches the views, which
     * onCreateView ensures by calling it first.
     */
    private void findViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        allButtonsContainer = (RelativeLayout) view.findViewById(R.id.allButtonsContainer);
        relativeLayoutAddNext = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddNext);
        imageViewScanLocation = (ImageView) view.findViewById(R.id.imageViewScanLocation);
        imageViewScanLocation2 = (ImageView) view.findViewById(R.id.imageViewScanLocation2);
        editTextRemarks = (EditText) view.findViewById(R.id.editTextRemarks);
        imageViewTextRemarks = (ImageView) view.findViewById(R.id.imageViewTextRemarks);
        textViewLocalization = (TextView) view.findViewById(R.id.textViewLocation);
        textViewLocalization2 = (TextView) view.findViewById(R.id.textViewLocation2);
        spinnerLocalization = (AutoCompleteTextView) view.findViewById(R.id.spinnerWarehouseLocation);
        spinnerLocalization2 = (AutoCompleteTextView) view.findViewById(R.id.spinnerWarehouseLocation2);
        imageviewAddLocalization = (ImageView) view.findViewById(R.id.imageViewAddLocation);
        imageviewAddLocalization2 = (ImageView) view.findViewById(R.id.imageViewAddLocation2);
        textViewLocationError = (TextView) view.findViewById(R.id.textViewLocationError);
        textViewLocationError2 = (TextView) view.findViewById(R.id.textViewLocationError2);
        relativeLayoutAddAndExit = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddAndExit);
        textViewAddNext = (TextView) view.findViewById(R.id.textViewAddNext);
        textViewAddAndExit = (TextView) view.findViewById(R.id.textViewAddAndExit);
        listViewRecepitItems = (ListView) view.findViewById(R.id.listViewItemsReceiptPreview);
        textViewRecepitTableLabel = (TextView) view.findViewById(R.id.textViewReceiptsPreview);
    }

    /**
     * Sets invisible all unnecessary components.
     */
    private void setViewsVisibility() {
        // Works in two passes. The first sets error label visibility by type: shown for 5, 7, 2
        // and 10 and hidden for 1, 11 and 27, with the add icons made invisible for 2 and 10. The
        // second, driven by location support, shows labels, fields, scan and add icons for 1, 11
        // and 27, and the same without add icons for 2 and 10. Everything is hidden for other
        // types or without support.
        int id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (id == 1 || id == 5 || id == 7
                || id == 27 || id == 11) {
            if (id == 7 || id == 5) {
                textViewLocationError.setVisibility(View.VISIBLE);
                textViewLocationError2.setVisibility(View.VISIBLE);
            } else {
                textViewLocationError.setVisibility(View.GONE);
                textViewLocationError2.setVisibility(View.GONE);
            }
        } else if (id == 2 || id == 10) {
            imageviewAddLocalization.setVisibility(View.INVISIBLE);
            imageviewAddLocalization2.setVisibility(View.INVISIBLE);
            textViewLocationError.setVisibility(View.VISIBLE);
            textViewLocationError2.setVisibility(View.VISIBLE);
        }
        if (SelectedWarehouseData.getInstance().isSupportLocation()) {
            if (id == 1 || id == 11 || id == 27) {
                imageviewAddLocalization.setVisibility(View.VISIBLE);
                imageviewAddLocalization2.setVisibility(View.VISIBLE);
                textViewLocalization.setVisibility(View.VISIBLE);
                textViewLocalization2.setVisibility(View.VISIBLE);
                spinnerLocalization.setVisibility(View.VISIBLE);
                spinnerLocalization2.setVisibility(View.VISIBLE);
                imageViewScanLocation.setVisibility(View.VISIBLE);
                imageViewScanLocation2.setVisibility(View.VISIBLE);
            } else if (id == 2 || id == 10) {
                imageviewAddLocalization.setVisibility(View.GONE);
                imageviewAddLocalization2.setVisibility(View.GONE);
                textViewLocalization.setVisibility(View.VISIBLE);
                textViewLocalization2.setVisibility(View.VISIBLE);
                spinnerLocalization.setVisibility(View.VISIBLE);
                spinnerLocalization2.setVisibility(View.VISIBLE);
                imageViewScanLocation.setVisibility(View.VISIBLE);
                imageViewScanLocation2.setVisibility(View.VISIBLE);
            } else {
                textViewLocalization.setVisibility(View.GONE);
                textViewLocalization2.setVisibility(View.GONE);
                spinnerLocalization.setVisibility(View.GONE);
                spinnerLocalization2.setVisibility(View.GONE);
                imageviewAddLocalization.setVisibility(View.INVISIBLE);
                imageviewAddLocalization2.setVisibility(View.INVISIBLE);
                imageViewScanLocation.setVisibility(View.INVISIBLE);
                imageViewScanLocation2.setVisibility(View.INVISIBLE);
            }
        } else {
            textViewLocalization.setVisibility(View.GONE);
            textViewLocalization2.setVisibility(View.GONE);
            spinnerLocalization.setVisibility(View.GONE);
            spinnerLocalization2.setVisibility(View.GONE);
            imageviewAddLocalization.setVisibility(View.INVISIBLE);
            imageviewAddLocalization2.setVisibility(View.INVISIBLE);
            imageViewScanLocation.setVisibility(View.INVISIBLE);
            imageViewScanLocation2.setVisibility(View.INVISIBLE);
        }

        // The add icons stay disabled until a location list is present; updateLocations, or a
        // reused adapter in onCreateView, enables them.
        imageviewAddLocalization.setEnabled(false);
        imageviewAddLocalization2.setEnabled(false);
    }

    /**
     * Filters out items that are marked as archived from the given list.
     *
     * @param itemsList List of items which archive items should be filtered out.
     */
    private void filterArchiveStockItems(ArrayList<StockItem> itemsList) {
        // Both branches remove the item, so every archived item is dropped whatever the doc type.
        // Removal goes through the iterator, which avoids a ConcurrentModificationException during
        // the loop.
        DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
        Iterator<StockItem> iterator = itemsList.iterator();
        while (iterator.hasNext()) {
            StockItem item = iterator.next();
            if (item.isArchiv() && docType.getId() == 1) {
                iterator.remove();
            } else if (item.isArchiv()) {
                iterator.remove();
            }
        }
    }

    /**
     * Item click on the first field. When the text watcher has just handled the same choice, it
     * leaves itemAfterTextChangedDisabled set; the click consumes the flag and returns, so
     * onGetItemByLocation runs once per choice. AutoCompleteTextView writes the chosen text before
     * calling this listener, which is what makes that order hold.
     */
    private void setSpinnerLocalizationListeners() {
        spinnerLocalization.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    if (itemAfterTextChangedDisabled) {
                        itemAfterTextChangedDisabled = false;
                        return;
                    }
                    scan_location = false;
                    Log.d(LomagApplication.APP_TAG, "position: " + position);
                    Log.d(LomagApplication.APP_TAG, "getCount: " + locationAdapter.getCount());
                    // The position refers to the adapter's filtered list, the same list the
                    // dropdown shows, so getItem returns the row that was tapped.
                    DocumentElement loc = locationAdapter.getItem(position);
                    SelectedWarehouseData.getInstance().setSelectedLocation(loc.getLocation());
                    mListener.onGetItemByLocation(loc.getLocation(), SelectedWarehouseData.getInstance().getMode());
                    set_focus_TextCount();
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "spinnerLocalization setOnItemClickListener " + e.toString());
                }
            }
        });
    }

    /**
     * Choosing in the second field does no lookup of its own and only ends any pending scan state;
     * the field is checked by its text watcher and at save.
     */
    private void setSpinnerLocalizationListeners2() {
        spinnerLocalization2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    scan_location = false;
                    set_focus_TextCount();
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "spinnerLocalization2 setOnItemClickListener " + e.toString());
                }
            }
        });
    }


    /**
     * Adapter for the list of items in preview.
     */
    private class ReceiptsListAdapterFragment extends BaseAdapter {
        private Context mContext;
        private LinkedList<StockItem> receiptsList = new LinkedList<>();

        /**
         * The list is cast to LinkedList, so callers must pass a LinkedList or a
         * ClassCastException is thrown. The adapter keeps that list object as its data.
         */
        public ReceiptsListAdapterFragment(Context context, List<StockItem> receiptsList, int id) {
            this.receiptsList = (LinkedList<StockItem>) receiptsList;
            this.mContext = context;
        }

        /**
         * Caches the row's views so recycled rows skip findViewById.
         */
        private class RecepitHolder {
            protected LinearLayout linearLayoutItemName;
            protected LinearLayout linearLayoutItemCode;
            protected LinearLayout linearLayoutItemQuantity;
            protected TextView textViewItemName;
            protected TextView textViewItemCode;
            protected TextView textViewItemQuantity;
        }

        @Override
        public int getCount() {
            return receiptsList.size();
        }

        @Override
        public Object getItem(int i) {
            return receiptsList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Sets data to views contained in row.
         *
         * @param holder  holder for views in this row.
         * @param item    item that the row represents.
         * @param counter number of this row.
         */
        private void setData(ReceiptsListAdapterFragment.RecepitHolder holder, StockItem item, int counter) {
            holder.textViewItemName.setText(item.getName());
            holder.textViewItemCode.setText(item.getBarcode());

            // Shows the item's initial state with two decimals in US format, so 3.5 becomes "3.50"
            // with a dot whatever the device locale.
            holder.textViewItemQuantity.setText(String.format(Locale.US, "%.2f", item.getInitialState()));
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View rowView = v;
            final ReceiptsListAdapterFragment.RecepitHolder holder;
            final StockItem item = receiptsList.get(position);
            if (rowView == null) {
                rowView = LayoutInflater.from(mContext).inflate(R.layout.list_item_select_multi_location, null);
                holder = new ReceiptsListAdapterFragment.RecepitHolder();
                holder.linearLayoutItemName = (LinearLayout) rowView.findViewById(R.id.linearLayoutItemName);
                holder.linearLayoutItemCode = (LinearLayout) rowView.findViewById(R.id.linearLayoutItemCode);
                holder.linearLayoutItemQuantity = (LinearLayout) rowView.findViewById(R.id.linearLayoutItemQuantity);
                holder.textViewItemName = (TextView) rowView.findViewById(R.id.textViewItemName);
                holder.textViewItemCode = (TextView) rowView.findViewById(R.id.textViewItemCode);
                holder.textViewItemQuantity = (TextView) rowView.findViewById(R.id.textViewItemQuantity);
            } else {
                holder = (ReceiptsListAdapterFragment.RecepitHolder) rowView.getTag();
            }
            setData(holder, item, position);
            rowView.setTag(holder);
            return rowView;
        }
    }

    /**
     * Set by the first field's text watcher after it requested items for a matched location. The
     * next item click or a cancelled serial chooser clears it.
     */
    boolean itemAfterTextChangedDisabled = false;

    /**
     * Reacts to every change of the first field, whether typed, picked or written by setLocation.
     * Empty text and the literal "null" in any case are ignored, and nothing happens while
     * locationMap is not loaded. The part before ';' is looked up, and a key of exactly five
     * spaces is replaced by null first.
     */
    private void setSpinnerLocalizationOnTextChangedListener() {
        spinnerLocalization.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable destinationLocation) {
                String location = destinationLocation.toString();
                location.trim();
                if (TextUtils.isEmpty(location) || location.equalsIgnoreCase("null") || location.equalsIgnoreCase("NULL")) {
                    return;
                }
                if (locationMap != null && !locationMap.isEmpty()) {
                    String location_key = location;
                    try {
                        if (location_key.contains(";")) {
                            location_key = location_key.substring(0, location_key.indexOf(";"));
                        }
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "addTextChangedListener - afterTextChanged");
                    }
                    if (location_key.equalsIgnoreCase("     ")) {
                        location_key = null;
                    }
                    DocumentElement loc = locationMap.get(location_key);
                    int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

                    // For types 2 and 10, a match is only logged and a miss shows the error; on a
                    // match this branch leaves the label as it was. Other types hide the error on
                    // a match, and when the text came from a scan they move focus on and end the
                    // scan state.
                    if (SelectedWarehouseData.getInstance().isSupportLocation() && (docTypeId == 2 || docTypeId == 10)) {
                        if (loc != null) {
                            Log.e("loc.getCount() ", loc.getCount() + " ");
                        } else {
                            textViewLocationError.setText(getString(R.string.location_code_no_loc_error));
                            textViewLocationError.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (loc != null) {
                            textViewLocationError.setVisibility(View.GONE);
                            if (scan_location == true) {
                                set_focus_TextCount();
                                scan_location = false;
                            }
                        } else {
                            textViewLocationError.setText(getString(R.string.location_code_no_loc_error));
                            textViewLocationError.setVisibility(View.VISIBLE);
                        }
                    }
                    // Any match, whatever the type, becomes the selected location in shared data
                    // and triggers an item request. The flag tells the item click that follows a
                    // dropdown choice that this work is already done.
                    if (loc != null) {
                        itemAfterTextChangedDisabled = true;
                        SelectedWarehouseData.getInstance().setSelectedLocation(loc.getLocation());
                        mListener.onGetItemByLocation(loc.getLocation(), SelectedWarehouseData.getInstance().getMode());
                    }
                }
            }

        });
    }

    /**
     * Uses the same matching and error display as the first field's watcher, on the second error
     * label. A match here changes no shared state and triggers no item request.
     */
    private void setSpinnerLocalizationOnTextChangedListener2() {
        spinnerLocalization2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String location = editable.toString();
                location.trim();
                if (TextUtils.isEmpty(location) || location.equalsIgnoreCase("null") || location.equalsIgnoreCase("NULL")) {
                    return;
                }
                if (locationMap != null && !locationMap.isEmpty()) {
                    String location_key = location;
                    try {
                        if (location_key.contains(";")) {
                            location_key = location_key.substring(0, location_key.indexOf(";"));
                        }
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "addTextChangedListener - afterTextChanged");
                    }
                    if (location_key.equalsIgnoreCase("     ")) {
                        location_key = null;
                    }

                    DocumentElement loc = locationMap.get(location_key);
                    int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

                    if (SelectedWarehouseData.getInstance().isSupportLocation() && (docTypeId == 2 || docTypeId == 10)) {
                        if (loc != null) {
                            Log.e("loc.getCount() ", loc.getCount() + " ");
                        } else {
                            textViewLocationError2.setText(getString(R.string.location_code_no_loc_error));
                            textViewLocationError2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (loc != null) {
                            textViewLocationError2.setVisibility(View.GONE);
                            if (scan_location == true) {
                                set_focus_TextCount();
                                scan_location = false;
                            }
                        } else {
                            textViewLocationError2.setText(getString(R.string.location_code_no_loc_error));
                            textViewLocationError2.setVisibility(View.VISIBLE);
                        }

                    }
                }
            }
        });
    }

    /**
     * Only acts with a loaded map. Focus is requested at once, and the dropdown is shown 500 ms
     * later on the UI thread, skipped if the fragment has been detached by then. The parameter
     * shadows the field of the same name, so the view passed in is the one opened.
     */
    private void alwaysOpenropDownOnLocalizationMatch(AutoCompleteTextView spinnerLocalization) {
        if (locationMap != null && locationMap.size() > 0) {
            spinnerLocalization.requestFocus();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity appCompatActivity = getActivity();
                    if (appCompatActivity != null) {
                        appCompatActivity.runOnUiThread(new Runnable() {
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
                }
            }, 500);
        }
    }

    /**
     * Registers a new observer on every call, so two calls add two observers. When filtering
     * leaves exactly one entry and the field text equals that entry's code exactly, for example
     * "A-01" against a single remaining "A-01", the dropdown closes. An adapter of DocumentElement
     * must already be set, since it is dereferenced and cast.
     */
    private void alwaysCloseDropDownOnLocalizationMatch(AutoCompleteTextView spinnerLocalization) {
        spinnerLocalization.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (spinnerLocalization.getAdapter().getCount() == 1) {
                    String locationOnlyOptionId = ((DocumentElement) spinnerLocalization.getAdapter().getItem(0)).getLocation().getCode();
                    if (spinnerLocalization.getText().toString().equals(locationOnlyOptionId)) {
                        spinnerLocalization.dismissDropDown();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - onCreateView");

        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.header_add_doc_multi_location_elements, null);
        beepManager = new BeepManager(getActivity());
        beepManager.updatePrefs();
        itemsFromCodes = SelectedWarehouseData.getInstance().getItemsFromCodes();
        itemsFromNames = SelectedWarehouseData.getInstance().getItemsFromNames();
        findViews(view);
        setViewsVisibility();
        // Runs before the text watchers are attached below, so restoring the saved texts triggers
        // no location lookup or item request.
        setInstanceStateValues(savedInstanceState);
        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (SelectedWarehouseData.getInstance().isSupportLocation() && (docTypeId != 2 && docTypeId != 10)) {
            mListener.onGetLocations();
        } else {
            if (locationAdapter != null) {
                spinnerLocalization.setAdapter(locationAdapter);
                imageviewAddLocalization.setEnabled(true);
                imageviewAddLocalization2.setEnabled(true);
                if (locationAdapter2 != null) {
                    spinnerLocalization2.setAdapter(locationAdapter2);
                }
            }
        }
        // AutoCompleteTextView treats a threshold at or below zero as one, so filtering starts
        // with the first typed character.
        spinnerLocalization.setThreshold(0);
        spinnerLocalization2.setThreshold(0);

        // Only doc type 2 reattaches a cached preview adapter at this point; the preview adapter
        // is settled again near the end of this method.
        if (recepitsListAdapter != null && docTypeId == 2) {
            listViewRecepitItems.setAdapter(recepitsListAdapter);
        }
        // The item adapter is built from the item-by-id map in shared data; the names map only
        // decides whether this block runs. Archived items are dropped first, and each remaining
        // name is logged.
        if (itemsFromNames != null) {
            Log.e(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - itemsFromNames " + itemsFromNames.size());
            ArrayList<StockItem> stockItemsList = new ArrayList<>(SelectedWarehouseData.getInstance().getItemsFromIds().values());
            Log.e(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - stockItemsList " + stockItemsList.size());
            filterArchiveStockItems(stockItemsList);
            for (int i = 0; i < stockItemsList.size(); i++) {
                StockItem stockItem = stockItemsList.get(i);
                Log.e(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - stockItem " + stockItem.getName());
            }
            stockItemsAdapter = new ArrayAdapter<StockItem>(getActivity(), android.R.layout.simple_list_item_1, stockItemsList);
        }
        setSpinnerLocalizationListeners();
        setSpinnerLocalizationOnTextChangedListener();
        setSpinnerLocalizationListeners2();
        setSpinnerLocalizationOnTextChangedListener2();

        // Handles Enter, Next, Done and an action id equal to IME_FLAG_NO_EXTRACT_UI. Empty or
        // "null" text only runs validation to display the error; other text goes on to
        // set_focus_TextCount. Returning true consumes the action, so the keyboard's default
        // handling is skipped.
        spinnerLocalization.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_FLAG_NO_EXTRACT_UI) {
                    String location = spinnerLocalization.getText().toString();
                    location.trim();
                    if (TextUtils.isEmpty(location) || location.equalsIgnoreCase("null") || location.equalsIgnoreCase("NULL")) {
                        isLocationValid();
                        return true;
                    }
                    set_focus_TextCount();
                    return true;
                }
                return false;
            }
        });
        // Same editor handling for the second field, validated with isLocationValid2.
        spinnerLocalization2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_FLAG_NO_EXTRACT_UI) {
                    String location = spinnerLocalization2.getText().toString();
                    location.trim();
                    if (TextUtils.isEmpty(location) || location.equalsIgnoreCase("null") || location.equalsIgnoreCase("NULL")) {
                        isLocationValid2();
                        return true;
                    }
                    set_focus_TextCount();
                    return true;
                }
                return false;
            }
        });

        // Validates, then disables this button before the hand-over so a second tap cannot submit
        // again. Every doc type branch passes a fresh element to onAddDocElementAndExitClicked.
        // For doc type 2 the static adapters are then dropped, so the next screen rebuilds them.
        relativeLayoutAddAndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - onAddButtonClicked");
                if (areFieldsValid()) {
                    enableViews(false);
                    SelectedWarehouseData.getInstance().setFinishAfter(true);
                    int id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                    if (id == 7) {
                        mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                        if (isIssue()) {
                            deleteAdapters();
                        }
                    } else if (id == 27) {
                        mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                        if (isIssue()) {
                            deleteAdapters();
                        }
                    } else {
                        mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                        if (isIssue()) {
                            deleteAdapters();
                        }
                    }
                    Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - onAddButtonClicked - perform add");
                }
            }
        });

        // Same validation and hand-over as save-and-exit, to the same host method. It differs in
        // also clearing the finish-after-document flag in shared data and in leaving the button
        // enabled.
        relativeLayoutAddNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - onAddButtonClicked");
                if (areFieldsValid()) {
                    SelectedWarehouseData.getInstance().setFinishAfter(true);
                    SelectedWarehouseData.getInstance().setFinishAfterDocument(false);
                    int id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                    if (id == 7) {
                        mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                        if (isIssue()) {
                            deleteAdapters();
                        }
                    } else if (id == 27) {
                        mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                        if (isIssue()) {
                            deleteAdapters();
                        }
                    } else {
                        mListener.onAddDocElementAndExitClicked(createDocElementFromFields());
                        if (isIssue()) {
                            deleteAdapters();
                        }
                    }
                    Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - onAddButtonClicked - perform add");
                }
            }
        });

        // The remark icon only notifies the host; set_remarks is the public way to write text into
        // the remark field.
        imageViewTextRemarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onScanClickedOnAddRemark();
            }
        });
        // Clears the field and records in shared data that the scan belongs to field 1;
        // setLocation and updateLocations read that value to pick the field to fill.
        imageViewScanLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinnerLocalization.setText("");
                SelectedWarehouseData.getInstance().setSelectLocation(1);
                mListener.onScanLocationClickedOnAddDocumentMultiFragment();
            }
        });
        // Same as the first scan icon, but marks field 2 as the target.
        imageViewScanLocation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinnerLocalization2.setText("");
                SelectedWarehouseData.getInstance().setSelectLocation(2);
                mListener.onScanLocationClickedOnAddDocumentMultiFragment();
            }
        });

        // Clears the field and marks field 1 as the target, then passes the field's now-cleared
        // text to the host.
        imageviewAddLocalization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinnerLocalization.setText("");
                SelectedWarehouseData.getInstance().setSelectLocation(1);
                mListener.onAddNewLocationButtonClicked(spinnerLocalization.getText().toString());
            }
        });

        // Same as the first add icon, for field 2.
        imageviewAddLocalization2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinnerLocalization2.setText("");
                SelectedWarehouseData.getInstance().setSelectLocation(2);
                mListener.onAddNewLocationButtonClicked(spinnerLocalization2.getText().toString());
            }
        });
        docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        // A new empty preview adapter is created and the label hidden unless a cached adapter
        // exists and the type is 2, 10 or 27. In that case the cached adapter is shown, and the
        // label depends on whether it has rows.
        if (recepitsListAdapter == null || (docTypeId != 2 && docTypeId != 10 && docTypeId != 27)) {
            recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), new LinkedList<StockItem>(), docTypeId);
            listViewRecepitItems.setAdapter(recepitsListAdapter);
            textViewRecepitTableLabel.setVisibility(View.GONE);
        } else {
            listViewRecepitItems.setAdapter(recepitsListAdapter);
            if (recepitsListAdapter.isEmpty()) {
                textViewRecepitTableLabel.setVisibility(View.GONE);
            } else {
                textViewRecepitTableLabel.setVisibility(View.VISIBLE);
            }
        }
        mListener.onAddDocumentElementMultiLocationFragmentCreated(this);
        return view;
    }

    /**
     * Only the save-and-exit button is toggled; the add-next button keeps its state.
     */
    private void enableViews(boolean b) {
        relativeLayoutAddAndExit.setEnabled(b);
    }

    /**
     * Gathers delivery rows from the end of the list until their quantities sum to at least 1.
     * Type 27 uses the shared itemDelivery list, skips rows whose edited quantity is not positive
     * and sums the edited quantities. Other types take itemDeliveries rows and sum getCount.
     * Example: quantities 0.4, 0.3, 0.5 are taken as 0.5, 0.3, 0.4 for a total of 1.2, so all
     * three are sent.
     */
    private void startGetSerialsForDeliverysProcedure() {
        double quantity = 0.0;
        List<DocumentElement> itemDeliveryList = new ArrayList<>();
        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (docTypeId == 27) {
            List<DocumentElement> itemDelivery = SelectedWarehouseData.getInstance().getItemDelivery();
            for (int i = (itemDelivery.size() - 1); i > -1; i--) {
                if (quantity < 1) {
                    DocumentElement documentElement = itemDelivery.get(i);
                    if (documentElement.getQuantityEdit() > 0) {
                        itemDeliveryList.add(documentElement);
                        quantity += documentElement.getQuantityEdit();
                    }
                } else {
                    break;
                }
            }
        } else {
            for (int i = (itemDeliveries.size() - 1); i > -1; i--) {
                if (quantity < 1) {
                    itemDeliveryList.add(itemDeliveries.get(i));
                    quantity += itemDeliveries.get(i).getCount();
                } else {
                    break;
                }
            }
        }
        // A total below 1, including the 0 of an empty list, shows the stock-level dialog and
        // starts nothing.
        if (1 > quantity) {
            showAmountTooLargeDialog();
        } else {
            allButtonsContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            SelectedWarehouseData.getInstance().setCurrentItem(currentItem);
            // The delivery and serial procedures run together on the thread pool, and each result
            // reaches onProcedureExecuted independently, in whichever order they finish.
            startGetItemDeliveryProcedure(currentItem);
            ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(new GetSerialsForDeliverysProcedure(itemDeliveryList), this);
            procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Adds the chooser on top of the container and on the back stack, so popBackStack in either
     * callback removes it and returns here. Choosing stores the serials for the next element and
     * starts GetItemWithSameNameBarcodeUnit for the current item and warehouse. Cancelling resets
     * itemAfterTextChangedDisabled.
     */
    private void showChooseSerialNumbersFragment(AppCompatActivity appCompatActivity, int deliveryDocId, List<SerialNumber> neededSerialNumbersList) {
        ChooseSerialNumbersFragment chooseSerialNumbersFragment = ChooseSerialNumbersFragment.newInstance(deliveryDocId, neededSerialNumbersList, new ChooseSerialNumbersFragment.Listener() {
            @Override
            public void onSerialNumbersChosen(List<SerialNumber> serialNumbers) {
                mainActivity.popBackStack();
                chosenSerialNumbers = serialNumbers;
                Warehouse warehouse = SelectedWarehouseData.getInstance().getSelectedWarehouse();
                startGetItemWithSameNameBarcodeUnit(currentItem, warehouse);
            }

            @Override
            public void onSerialNumbersCancel() {
                mainActivity.popBackStack();
                itemAfterTextChangedDisabled = false;
            }
        });
        FragmentTransaction transaction = appCompatActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, chooseSerialNumbersFragment, ChooseSerialNumbersFragment.class.getName());
        transaction.addToBackStack(ChooseSerialNumbersFragment.class.getName());
        transaction.commit();
    }

    /**
     * Hides the buttons behind the progress bar; the result returns through onProcedureExecuted.
     */
    private void startGetItemWithSameNameBarcodeUnit(StockItem item, Warehouse warehouse) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        GetItemWithSameNameBarcodeUnit getItemWithSameNameBarcodeUnit = new GetItemWithSameNameBarcodeUnit(item, warehouse, null);
        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(getItemWithSameNameBarcodeUnit, this);
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing when detached, since the dialog builder needs an activity.
     */
    private void showAmountTooLargeDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(getString(R.string.stock_level_error));
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    /**
     * Queries the item's deliveries as of the current document's date. The task runs on the thread
     * pool rather than the default serial executor, so it does not wait behind other AsyncTasks.
     */
    private void startGetItemDeliveryProcedure(StockItem item) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        GetItemDeliveryProcedure getItemDeliveryProcedure = new GetItemDeliveryProcedure(item, null, false, SelectedWarehouseData.getInstance().getCurrentDocument().getDate(), getActivity());
        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(getItemDeliveryProcedure, this);
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the stock at a location in the current mode from shared data; the result arrives in
     * onProcedureExecuted.
     */
    private void startGetItemByLocationProcedure(Location location) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        GetActualWarehouseItemsProcedure procedure = new GetActualWarehouseItemsProcedure(getActivity(), location, SelectedWarehouseData.getInstance().getMode());
        ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(procedure, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On recreation, the field texts and remarks come back from the bundle and currentItem from
     * shared data. Any exception during the restore is swallowed, and focus is set afterwards. On
     * a fresh start, the static adapters are cleared so lists from an earlier instance are not
     * shown.
     */
    private void setInstanceStateValues(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                spinnerLocalization.setText(savedInstanceState.getString(LOCATION_SAVE_INSTANCE_TAG));
                spinnerLocalization2.setText(savedInstanceState.getString(LOCATION_SAVE_INSTANCE_TAG2));
                editTextRemarks.setText(savedInstanceState.getString(REMARKS_SAVE_INSTANCE_TAG));
                currentItem = SelectedWarehouseData.getInstance().getCurrentItem();
            } catch (Exception ignore) {
            }
            set_focus_location();
        } else {
            locationAdapter = null;
            locationAdapter2 = null;
            recepitsListAdapter = null;
        }
    }

    /**
     * Installs a new location list. For doc type 1, archived locations are removed from the passed
     * list itself, so that list must support removal. The previously selected location is swapped
     * for the entry with the same code from the new list. Each location is wrapped in a
     * DocumentElement with count -1 before the adapters and map are built.
     */
    public void updateLocations(List<Location> locations) {
        Location lastSelectedLocation = null;
        lastSelectedLocation = SelectedWarehouseData.getInstance().getSelectedLocation();
        DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
        ArrayList<DocumentElement> docElementList = new ArrayList<>();
        Iterator<Location> iterator = locations.iterator();
        while (iterator.hasNext()) {
            Location location = iterator.next();
            if (docType.getId() == 1 && location.isArchive()) {
                iterator.remove();
            }
            if (lastSelectedLocation != null && location.getCode().equals(lastSelectedLocation.getCode())) {
                lastSelectedLocation = location;
            }
        }
        for (Location location : locations) {
            final DocumentElement documentElement = new DocumentElement(getActivity());
            documentElement.setLocation(location);
            documentElement.setCount(-1);
            docElementList.add(documentElement);
        }
        // Both adapters wrap the same list object, while each keeps its own filter state.
        locationAdapter = new ArrayAdapter<DocumentElement>(getActivity(), R.layout.spinner_item, docElementList);
        locationAdapter2 = new ArrayAdapter<DocumentElement>(getActivity(), R.layout.spinner_item, docElementList);
        locationMap = new HashMap<String, DocumentElement>();
        for (DocumentElement doc_loc : docElementList) {
            try {
                Log.e("ul gl getCode ", doc_loc.getLocation().getCode());
                Log.e("ul gl getCount ", doc_loc.getCount() + " ");
            } catch (Exception e) {
                Log.e("ul de location ", e.toString());
            }
            // Keyed by code, so if two locations share a code, the later one replaces the earlier
            // in the map.
            locationMap.put(doc_loc.getLocation().getCode(), doc_loc);
        }
        locationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        locationAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        imageviewAddLocalization.setEnabled(true);
        imageviewAddLocalization2.setEnabled(true);

        spinnerLocalization.getText().toString();
        spinnerLocalization.setAdapter(locationAdapter);
        // The restored code goes into whichever field the last scan or add click marked. Writing
        // it into the first field fires that field's text watcher, which can request items again.
        if (lastSelectedLocation != null) {
            if (SelectedWarehouseData.getInstance().getSelectLocation() == 1) {
                spinnerLocalization.setText(lastSelectedLocation.getCode());
            } else if (SelectedWarehouseData.getInstance().getSelectLocation() == 2) {
                spinnerLocalization2.setText(lastSelectedLocation.getCode());
            }
        }
        spinnerLocalization2.setAdapter(locationAdapter2);
        set_focus_TextCount();
    }

    private void set_focus_TextCount() {
    }

    /**
     * @param s string to convert to double
     * @return double-parsed string
     */
    private double parseDouble(String s) {
        // Empty input yields 0.0. Commas become dots and a trailing dot gets a zero, so "12,"
        // becomes "12." and then "12.0", giving 12.0. Any other text that Double.parseDouble
        // rejects throws NumberFormatException.
        if (s.isEmpty()) {
            return 0.0;
        }
        s = s.replace(',', '.');
        if (s.charAt(s.length() - 1) == '.') {
            s += "0";
        }
        if (s.charAt(s.length() - 1) == ',') {
            s += "0";
        }
        return Double.parseDouble(s);
    }

    /**
     * Ignores empty text and a missing view. Otherwise it replaces the remark, focuses the field
     * and puts the cursor at the end; five characters give selection 5.
     */
    public void set_remarks(String intent_text) {
        try {
            if (!TextUtils.isEmpty(intent_text)) {
                if (editTextRemarks != null) {
                    editTextRemarks.setText(intent_text);
                    int position = editTextRemarks.getText().toString().length();
                    editTextRemarks.requestFocus();
                    editTextRemarks.setSelection(position);
                }
            }
        } catch (Exception e) {
            Log.i(LomagApplication.APP_TAG, "AddItemFragment - setRemarks " + e.toString());
        }
    }

    /**
     * Entry point for a scanned location code. The target is the field marked in shared data by
     * the scan or add buttons, 1 or 2; any other value, or a field not yet created, does nothing.
     * scan_location is set before the text, so the text watcher sees it while handling that text.
     */
    public void setLocation(String locationCode) {
        if (SelectedWarehouseData.getInstance().getSelectLocation() == 1) {
            if (spinnerLocalization != null) {
                scan_location = true;
                spinnerLocalization.setText(locationCode);
                set_focus_TextCount();
            }
        } else if (SelectedWarehouseData.getInstance().getSelectLocation() == 2) {
            if (spinnerLocalization2 != null) {
                scan_location = true;
                spinnerLocalization2.setText(locationCode);
                set_focus_TextCount();
            }
        }
    }

    /**
     * For types 2, 10 and 27, the preview switches to a new adapter over the given list, which
     * must be a LinkedList. Other types keep the adapter set in onCreateView. The label then
     * follows whether the adapter has rows, so an adapter must already be present.
     */
    public void setItemMultiLocation(List<StockItem> stockItemList) {
        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (docTypeId == 2 || docTypeId == 10 || docTypeId == 27) {
            recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), stockItemList, docTypeId);
            listViewRecepitItems.setAdapter(recepitsListAdapter);
        }
        if (recepitsListAdapter.isEmpty()) {
            textViewRecepitTableLabel.setVisibility(View.GONE);
        } else {
            textViewRecepitTableLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when a fragment is first attached to its activity.
     * onCreate(Bundle) will be called after this.
     *
     * @param context activity hosting this fragment.
     */
    @Override
    public void onAttach(Context context) {
        // Both casts must succeed: the host must be a MainActivity and implement the listener, or
        // a ClassCastException with an explanatory message is thrown. In androidx,
        // super.onAttach(context) also calls onAttach(Activity) when the host is an activity, so
        // both overloads normally run and store the same objects.
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - onAttach");
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
            mListener = (AddDocumentElementMultiLocationFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AddDocumentElementMultiLocationFragmentListener");
        }
    }

    /**
     * Called when a fragment is first attached to its activity.
     * onCreate(Bundle) will be called after this.
     *
     * @param activity activity hosting this fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        // Same casts for the Activity overload; running them twice stores the same objects again.
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - onAttach");
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            mListener = (AddDocumentElementMultiLocationFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddDocumentElementMultiLocationFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - onDestroyView");
        super.onDestroyView();
    }

    /**
     * Called to save the state of this fragment.
     * Both location codes and the remarks are being saved.
     *
     * @param savedInstanceState bundle to save the values to.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves only when the views exist, since the fields are null before onCreateView has run;
        // the keys match those read in setInstanceStateValues.
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementMultiLocationFragment - onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        if (spinnerLocalization != null) {
            savedInstanceState.putString(LOCATION_SAVE_INSTANCE_TAG, spinnerLocalization.getText().toString());
            savedInstanceState.putString(LOCATION_SAVE_INSTANCE_TAG2, spinnerLocalization2.getText().toString());
            savedInstanceState.putString(REMARKS_SAVE_INSTANCE_TAG, editTextRemarks.getText().toString());
        }
    }

    /**
     * Clears the static location adapters and the preview adapter so the next instance rebuilds
     * them; locationMap itself is kept.
     */
    private void deleteAdapters() {
        locationAdapter = null;
        locationAdapter2 = null;
        recepitsListAdapter = null;
    }

    /**
     * True only for doc type 2; type 10, which other checks group with 2, is not included here.
     */
    private boolean isIssue() {
        if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 2) {
            return true;
        } else {
            return false;
        }
    }
}
