/*
 * Adds a serial-numbered item to an existing interbranch transfer document, taking the serial from
 * typing or a camera scan and a target location from an auto-complete field. Add-and-exit or
 * add-next reads the location, checks the serial against the target warehouse, and, when the user
 * agrees, first copies the item to that warehouse. The final add runs as a database procedure.
 * Each procedure runs off the main thread through ProcedureExecutionAsyncTask, and its result
 * returns to onProcedureExecuted. That callback picks the next step from the procedure's class.
 * The closeWindow and toLocation fields carry the click's choices across these steps, and the
 * buttons stay hidden behind a progress bar until the chain ends.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.ScanningActivity;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddLocationProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddSerialsToInterbranchTransferDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.CopyItemToWarehouse;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemWithSameNameBarcodeUnit;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetLocationsProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.BeepManager;
import com.telbenor.lomag.lomagweb.utils.CodeFormatsGenerator;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the listener for every procedure it starts. It also takes hardware key presses from the
 * host through OnKeyDownListener.
 */
public class AddInterbranchTransferSerialNrElementFragment extends Fragment implements  ProcedureExecutionAsyncTask.ProcedureExecutionListener, NewLocationDialogFragment.NewLocationDialogFragmentListener, OnKeyDownListener {

    /**
     * Callbacks the host activity must implement. The shown code calls only
     * onAddInterbranchTransferSerialNrElementFragmentCreated, at the end of onCreateView.
     */
    public interface AddInterbranchTransferSerialNrElementFragmentListener {
        void onGetLocations();
        void onNoItemWithBarcode(String barcode, String token);
        void onAddInterbranchTransferSerialNrElementFragmentCreated(AddInterbranchTransferSerialNrElementFragment addInterbranchTransferSerialNrElementFragment);
    }

    /**
     * Set in onAttach by casting the host activity, so it is non-null once the fragment is
     * attached.
     */
    AddInterbranchTransferSerialNrElementFragmentListener mListener;

    private EditText editTextSerialNr;
    private ImageView imageViewScan;
    private LinearLayout addAndExitButton;
    private LinearLayout addNextButton;
    private ScrollView allButtonsContainer;
    private ProgressBar progressBar;


    private Document document;
    /**
     * Location chosen when a button was clicked. It is kept here because the add procedure starts
     * later, from the lookup callback. It may be null when the warehouse does not support
     * locations.
     */
    private Location toLocation;
    /**
     * Item returned by the last GetItemWithSameNameBarcodeUnit run. Its id is used for the add,
     * and it is the item offered for copying into the target warehouse.
     */
    private StockItem selectedItem;
    private Map<String, StockItem> itemsFromNames;
    private Map<String, StockItem> itemsFromBarcodes;
    private Set<Integer> itemsWithSerialNumbers;
    /**
     * Target-warehouse locations keyed by code. They fill the location field in onCreateView.
     */
    private Map<String, Location> targetLocationsByCode;
    private Warehouse toWarehouse;
    /**
     * Set by the clicked button before the lookup starts. Once the serial is added, true pops the
     * fragment and false resets the form for the next serial.
     */
    boolean closeWindow;
    private ImageView addTargetLocation;
    private AutoCompleteTextView itemTargetLocation;
    private ImageView scanItemTargetLocation;
    private LinearLayout targetLocationContainer;
    private MainActivity mainActivity;

    private List<SerialNumber> chosenSerialNumbers = new ArrayList<>();

    private List<DocumentElement> itemDeliveries = new ArrayList<>();

    private TextView quantityIsFractionError;
    private TextView itemTargetLocationError;

    private TextView textViewLocation2;

    private EditText remarks;
    private RelativeLayout rlItemLotNUmber;
    private BeepManager beepManager;

    private boolean barcode_isexist = false;
    /**
     * Cleared when a location is picked from the drop-down or when typed text matches a known
     * location.
     */
    private boolean scan_location = false;
    /**
     * Static, so the adapter and the map below are shared by every instance of this fragment. Each
     * call to updateLocations replaces them.
     */
    private static ArrayAdapter<DocumentElement> locationAdapter2;
    /**
     * Maps a location code to its DocumentElement wrapper. The text watcher and areFieldsValid
     * resolve the typed or scanned code through it.
     */
    private static HashMap<String, DocumentElement> locationMap;
    private AutoCompleteTextView spinnerLocalization2;
    private TextView textViewLocationError2;

    private Handler handler_quantity = new Handler();
    private  Handler handler_location = new Handler();


    /**
     * Builds the fragment by setting its fields directly. A null map or set is replaced with an
     * empty one, so later calls such as targetLocationsByCode.values() in onCreateView need no
     * null check.
     */
    public static AddInterbranchTransferSerialNrElementFragment newInstance(Document document, Map<String, StockItem> itemsFromNames, Map<String, StockItem> itemsFromBarcodes, Set<Integer> itemsWithSerialNumbers, Map<String, Location> targetLocationsByCode, Warehouse toWarehouse) {
        AddInterbranchTransferSerialNrElementFragment addDeliveryElementFragment = new AddInterbranchTransferSerialNrElementFragment();
        addDeliveryElementFragment.document = document;
        addDeliveryElementFragment.itemsFromNames = itemsFromNames != null ? itemsFromNames : new HashMap<String, StockItem>();
        addDeliveryElementFragment.itemsFromBarcodes = itemsFromBarcodes != null ? itemsFromBarcodes : new HashMap<String, StockItem>();
        addDeliveryElementFragment.itemsWithSerialNumbers = itemsWithSerialNumbers != null ? itemsWithSerialNumbers : new HashSet<Integer>();
        addDeliveryElementFragment.targetLocationsByCode = targetLocationsByCode != null ? targetLocationsByCode : new HashMap<String, Location>();
        addDeliveryElementFragment.toWarehouse = toWarehouse;
        return addDeliveryElementFragment;
    }

    /**
     * Requires the host to be a MainActivity that also implements the listener interface.
     * Otherwise the ClassCastException is rethrown with the host's name in the message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
            mListener = (AddInterbranchTransferSerialNrElementFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NewOrderArticlesFragmentListener");
        }
    }

    /**
     * Same casts as the Context overload, for platform versions that still call the deprecated
     * Activity callback.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            mListener = (AddInterbranchTransferSerialNrElementFragmentListener) activity;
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
     * Rebuilds the location drop-down from the given list. On documents whose current type id is
     * 1, archived locations are removed from the passed list itself, through its iterator. Each
     * remaining location is wrapped in a DocumentElement. The adapter shows them, and locationMap
     * indexes them by code; with duplicate codes, the last one wins in the map.
     */
    public void updateLocations(List<Location> locations) {


        Location selectedLocation = SelectedWarehouseData.getInstance().getSelectedLocation();
        DocumentType currentDocType = SelectedWarehouseData.getInstance().getCurrentDocType();

        ArrayList<DocumentElement> locations_tmp = new ArrayList<>();

        Iterator<Location> iterator = locations.iterator();
        while(iterator.hasNext())
        {
            Location loc = iterator.next();
            // Removing through the iterator avoids a ConcurrentModificationException. Callers
            // should pass a list they own; onCreateView passes a fresh copy of
            // targetLocationsByCode's values.
            if(currentDocType.getId() == 1)
            {
                if(loc.isArchive())
                    iterator.remove();
            }
            if(selectedLocation != null && loc.getCode().equals(selectedLocation.getCode()))
            {
                selectedLocation = loc;
            }
        }

        for (Location l : locations) {
            DocumentElement de = new DocumentElement(getActivity());
            de.setLocation(l);
            de.setCount(-1);
            locations_tmp.add(de);
        }

        // ArrayAdapter shows each entry through the DocumentElement's toString.
        locationAdapter2 = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, locations_tmp);

        locationMap = new HashMap<>();
        for(DocumentElement de : locations_tmp)
        {
            try {
                Log.e("ul gl getCode ", de.getLocation().getCode());
                Log.e("ul gl getCount ", de.getCount() + " ");
            }catch (Exception e)
            {
                Log.e("ul de location ", e.toString());
            }
            // The debug logging above is wrapped in try/catch, but this put is not, so an element
            // with a null location still throws here.
            locationMap.put(de.getLocation().getCode(), de);
        }

        locationAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerLocalization2.setAdapter(locationAdapter2);
    }

    private void setCode(String code) {
        if (editTextSerialNr != null) {
            editTextSerialNr.setText(code);
        }

    }

    /**
     * Without the CAMERA permission, stores the request code in the SelectedWarehouseData
     * singleton and asks for the permission with request code 4, so nothing is scanned on that
     * call. With the permission, opens ScanningActivity with the barcode formats built from the
     * settings. The result arrives in onActivityResult under the given code.
     */
    private void startScanning(int code) {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            SelectedWarehouseData.getInstance().setCode(code);
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    4);
        } else {
            Intent intent = new Intent(getActivity(), ScanningActivity.class);
            intent.putExtra("SCAN_FORMATS", CodeFormatsGenerator.generateScanFormats(getActivity()));
            startActivityForResult(intent, code);
        }
    }

    /**
     * Puts the returned barcode into the serial field only for request code 307 with RESULT_OK.
     * Code 307 is the one the scan icon uses.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 307) {
            setCode(data.getStringExtra("barcode"));
        }
    }


    /**
     * Picking a drop-down entry clears scan_location. The text watcher then validates the chosen
     * text.
     */
    private void setSpinnerLocalizationListeners2() {
        spinnerLocalization2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                            AddInterbranchTransferSerialNrElementFragment.this.scan_location = false;


                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "spinnerLocalization2 setOnItemClickListener " + e.toString());
                }
            }
        });


    }


    /**
     * Inflates the form and wires scanning, location validation and both add buttons. It fills the
     * location list from targetLocationsByCode. When manual scan mode is off, it opens the scanner
     * at once with code 301. The host is notified last, after every view is ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_interbranch_transfer_serial_nr_new_element, null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.interbranch_transfer);
        beepManager = new BeepManager(getActivity());
        beepManager.updatePrefs();

        allButtonsContainer = view.findViewById(R.id.allButtonsContainer);
        progressBar = view.findViewById(R.id.progressBar);
        editTextSerialNr = (EditText) view.findViewById(R.id.editTextSerialNr);
        imageViewScan = (ImageView) view.findViewById(R.id.imageViewScanCode);
        spinnerLocalization2 = (AutoCompleteTextView) view.findViewById(R.id.spinnerWarehouseLocation2);
        textViewLocationError2 =  (TextView) view.findViewById(R.id.textViewLocationError2);
        textViewLocation2 =  view.findViewById(R.id.textViewLocation2);
        addAndExitButton = view.findViewById(R.id.addAndExitButton);
        addNextButton = view.findViewById(R.id.addNextButton);

        // A copy is passed because updateLocations may remove archived entries from the list it
        // gets.
        updateLocations(new ArrayList<>(targetLocationsByCode.values()));
        editTextSerialNr.requestFocus();
        imageViewScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanning(307);
            }
        });


        // Location widgets appear only when the selected warehouse supports locations. Without
        // that support, a missing location does not block the add buttons.
        if (SelectedWarehouseData.getInstance().isSupportLocation()) {
            spinnerLocalization2.setVisibility(View.VISIBLE);
            textViewLocation2.setVisibility(View.VISIBLE);
        } else {
            spinnerLocalization2.setVisibility(View.GONE);
            textViewLocation2.setVisibility(View.GONE);
        }


        setSpinnerLocalizationListeners2();


        // Validates the location text on each change by looking up its code in locationMap. The
        // error line updates only while locations are supported and the map is non-empty.
        spinnerLocalization2.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String name = s.toString();
                name.trim();
                if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase("null") && !name.equalsIgnoreCase("NULL")) {
                    if (locationMap != null && !locationMap.isEmpty()) {

                        try {
                            // Scanned location codes may carry extra data after a semicolon, and
                            // only the part before it is the key. For example, "A-01;5" is looked
                            // up as "A-01".
                            if (name.contains(";")) {
                                name = name.substring(0, name.indexOf(";"));
                            }
                        }catch (Exception e)
                        {
                            Log.e(LomagApplication.APP_TAG, "addTextChangedListener - afterTextChanged" );
                        }
                        String name_tmp = name;
                        // Text of exactly five spaces is looked up under a null key instead.
                        if(name.equalsIgnoreCase("     ")) name_tmp=null;

                        DocumentElement de = locationMap.get(name_tmp);

                        // A match hides the error and clears scan_location. No match shows the "no
                        // location with this code" message.
                        if (SelectedWarehouseData.getInstance().isSupportLocation()) {
                            if (de != null) {
                                textViewLocationError2.setVisibility(View.GONE);
                                if(AddInterbranchTransferSerialNrElementFragment.this.scan_location)
                                {
                                    AddInterbranchTransferSerialNrElementFragment.this.scan_location = false;
                                }
                            } else {
                                textViewLocationError2.setText(getString(R.string.location_code_no_loc_error));
                                textViewLocationError2.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });

        // Add-and-exit: validates the location, then starts the item lookup with closeWindow set,
        // so the fragment closes after a successful add.
        addAndExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before the early return, so a missing location beeps and the click does
                // nothing more. The serial is passed as typed, without trimming.
                Location toLocation = areFieldsValid();
                String itemSerialNumber = editTextSerialNr.getText().toString();
                // A null location blocks the click only when locations are supported. Otherwise
                // the add goes on with a null location.
                if (toLocation == null && SelectedWarehouseData.getInstance().isSupportLocation()) {
                    beepManager.playBeepSoundAndVibrate();
                    return;
                }
                closeWindow = true;
                // Stored in the field because onGetItemWithSameNameBarcodeAndUnitExecuted, not
                // this handler, starts the add procedure.
                AddInterbranchTransferSerialNrElementFragment.this.toLocation = toLocation;
                startGetItemWithSameNameBarcodeUnit(itemSerialNumber, toWarehouse);
            }
        });

        // Add-next does the same as add-and-exit, but clears closeWindow, so the form is reset
        // after the add.
        addNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location toLocation = areFieldsValid();
                String itemSerialNumber = editTextSerialNr.getText().toString();
                if (toLocation == null && SelectedWarehouseData.getInstance().isSupportLocation()) {
                    beepManager.playBeepSoundAndVibrate();
                    return;
                }
                closeWindow = false;
                AddInterbranchTransferSerialNrElementFragment.this.toLocation = toLocation;
                startGetItemWithSameNameBarcodeUnit(itemSerialNumber, toWarehouse);
            }
        });


        // With manual scan mode off, the camera opens as soon as the form is created, under
        // request code 301.
        if (!SettingsFragment.isManualScanMode(getActivity())) {
            startScanning(301);
        }

        mListener.onAddInterbranchTransferSerialNrElementFragmentCreated(this);

        return view;
    }


    /**
     * Resolves the location field to a Location. It trims the text, cuts it at the first semicolon
     * and looks the rest up in locationMap, returning null when nothing matches. With location
     * support on, it shows the "must select" error for a null result or a location whose id is 0.
     * The caller decides whether to continue.
     */
    private Location areFieldsValid() {
        Log.i(LomagApplication.APP_TAG, "AddSerialNrDialogFragment - onAddSerialNrClicked - location: " + editTextSerialNr.getText());

        Location toLocation = null;
        String location_key = this.spinnerLocalization2.getText().toString().trim();
        try {
            if (location_key.contains(";")) {
                location_key = location_key.substring(0, location_key.indexOf(";"));
            }
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
        }

        // locationMap may be null if updateLocations has not run yet. The check then leaves
        // toLocation null.
        if (locationMap != null && locationMap.containsKey(location_key)) {
            DocumentElement de = locationMap.get(location_key);
            toLocation = de.getLocation();
        }

        if (SelectedWarehouseData.getInstance().isSupportLocation() && (toLocation == null || toLocation.getId() == 0)) {
                textViewLocationError2.setText(getString(R.string.location_must_select));
                textViewLocationError2.setVisibility(View.VISIBLE);
        }
        return toLocation;
    }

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

    /**
     * Hides the buttons and shows the progress bar, which also disables the keyboard shortcuts in
     * onKeyDown. It then looks up the code in the given warehouse on the thread pool. The result
     * comes back to onProcedureExecuted, and the buttons reappear only in the branches that end
     * the chain.
     */
    private void startGetItemWithSameNameBarcodeUnit(String code, Warehouse warehouse) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        GetItemWithSameNameBarcodeUnit procedure = new GetItemWithSameNameBarcodeUnit(null, warehouse, code);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Routes each finished procedure to its next step: lookup result, then copy or add; copy, then
     * repeat the lookup; add, then close or reset. Results of any other procedure class are
     * ignored here.
     */
    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {
        if (procedure instanceof GetItemWithSameNameBarcodeUnit) {
            GetItemWithSameNameBarcodeUnit getItemWithSameNameBarcodeAndUnitProcedure = (GetItemWithSameNameBarcodeUnit) procedure;
            // Saved before the branch so the copy dialog and the add call can use the selected
            // item.
            selectedItem = getItemWithSameNameBarcodeAndUnitProcedure.getSelectedItem();
            onGetItemWithSameNameBarcodeAndUnitExecuted(getItemWithSameNameBarcodeAndUnitProcedure.getFoundItem());
        }
        else if (procedure instanceof CopyItemToWarehouse) {
            // After the item is copied into the target warehouse, the lookup runs again with the
            // current serial text, so a found item now goes straight on to the add.
            startGetItemWithSameNameBarcodeUnit(editTextSerialNr.getText().toString(), toWarehouse);
        }
        else if (procedure instanceof AddSerialsToInterbranchTransferDocumentProcedure) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Closing pops the fragment, so the progress bar is not reset. Add-next clears the
                // serial and location fields and hides the location label and error. It shows the
                // buttons again, confirms with a toast, and reopens the scanner unless manual mode
                // is on.
                if (closeWindow) {
                    mainActivity.popBackStack();
                } else {
                    editTextSerialNr.setText("");
                    spinnerLocalization2.setText("");
                    textViewLocation2.setVisibility(View.GONE);
                    textViewLocationError2.setVisibility(View.GONE);
                    editTextSerialNr.requestFocus();
                    Toast.makeText(getActivity(), getString(R.string.serial_nr_has_add), Toast.LENGTH_LONG).show();
                    allButtonsContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    if (!SettingsFragment.isManualScanMode(activity)) {
                        startScanning(301);
                    }
                }
            }
        }
    }

    private void showAmountTooLargeDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        new AlertDialog.Builder(activity).setMessage(getString(R.string.stock_level_error)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Picks the next step from the lookup result. No found item and no selected item shows the "no
     * serial" toast and gives back the buttons. No found item but a selected item asks whether to
     * copy that item into the target warehouse. A found item starts the add. Nothing happens if
     * the fragment is no longer attached.
     */
    private void onGetItemWithSameNameBarcodeAndUnitExecuted(StockItem foundItem) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (foundItem == null) {
                if (selectedItem == null) {
                    allButtonsContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.serial_nr_no_serial), Toast.LENGTH_LONG).show();
                }
                else {
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.copy_item_to_warehouse_question))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // A yes answer copies the item. Its completion in
                                    // onProcedureExecuted repeats the lookup.
                                    startCopyItemToWarehouse(selectedItem, toWarehouse);
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // A no answer ends the chain, so the buttons must come back
                                    // here, or the progress bar stays up.
                                    allButtonsContainer.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
            else {
                // The serial is read from the field again at this point. The source warehouse is
                // the one selected in SelectedWarehouseData, and the item id comes from
                // selectedItem, not foundItem.
                String itemSerialNumber = editTextSerialNr.getText().toString();
                startAddSerialsToInterbranchTransferDocument( toLocation, itemSerialNumber, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId(),toWarehouse.getId(), document.getId(), selectedItem.getId());
            }
        }
    }

    /**
     * Runs the add on the thread pool. Completion goes to the
     * AddSerialsToInterbranchTransferDocumentProcedure branch of onProcedureExecuted.
     */
    private void startAddSerialsToInterbranchTransferDocument(Location toLocation, String itemSerialNumber, int fromWarehouseId, int toWarehouseId, int documentId, int itemId) {

        AddSerialsToInterbranchTransferDocumentProcedure procedure = new AddSerialsToInterbranchTransferDocumentProcedure(toLocation, itemSerialNumber, fromWarehouseId, toWarehouseId, documentId, itemId);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies the selected item into the target warehouse on the thread pool. The result is handled
     * in the CopyItemToWarehouse branch of onProcedureExecuted.
     */
    private void startCopyItemToWarehouse(StockItem selectedItem, Warehouse toWarehouse) {
        CopyItemToWarehouse procedure = new CopyItemToWarehouse(selectedItem, toWarehouse);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddLocationClicked(Location location) {
        startAddLocationProcedure(location);
    }

    private void startAddLocationProcedure(Location location) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        AddLocationProcedure procedure = new AddLocationProcedure(location);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onAddLocationProcedureExecuted(Location location) {
        itemTargetLocation.setText(location.getCode());
        startGetLocationsProcedure();
    }

    private void startGetLocationsProcedure() {
        GetLocationsProcedure procedure = new GetLocationsProcedure(toWarehouse);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onGetLocationsProcedureExecuted(List<Location> locations) {
        targetLocationsByCode.clear();
        for (Location location: locations) {
            targetLocationsByCode.put(location.getCode(), location);
        }
        ArrayAdapter<Location> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item, new ArrayList<>(targetLocationsByCode.values()));
        itemTargetLocation.setAdapter(adapter);
        alwaysCloseDropDownOnLocationMatch(itemTargetLocation);

        allButtonsContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
   
    /**
     * Passes connection failures to MainActivity with the procedure and listener. It is skipped
     * when the fragment is detached.
     */
    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception exception) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((MainActivity) activity).onConnectionFailed(procedure, procedureExecutionListener, exception);
        }
    }

    /**
     * Maps the shortcut keys set in Settings to the two buttons. The keys work only while the
     * buttons are visible, so a key press during a running procedure is ignored rather than
     * starting a second chain. Returning true marks the key as consumed; other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (allButtonsContainer.getVisibility() == View.VISIBLE  && keyCode == Keyboard.getKeyCode(SettingsFragment.getInsertNextShortcut(getActivity()))) {
            addNextButton.performClick();
            return true;
        }

        if (allButtonsContainer.getVisibility() == View.VISIBLE  && keyCode == Keyboard.getKeyCode(SettingsFragment.getSaveAndExitShortcut(getActivity()))) {
            addAndExitButton.performClick();
            return true;
        }
        return false;
    }
}
