/*
 * Shows a dialog for entering one serial number, typed or read with the camera scanner, and, when
 * the current document type has id 27, a warehouse location chosen from an autocomplete list. The
 * creator passes a listener through newInstance. The dialog tells that listener when it is created
 * and asks it for locations. The public updateLocations fills a static code-to-element map, which
 * both the live text check and the Add button use to resolve the typed location. Add hands the
 * number and resolved location to the listener and closes, Cancel notifies and closes, and scan
 * results arrive through onActivityResult and overwrite the serial field.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.ScanningActivity;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.CodeFormatsGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AddSerialNrDialogFragment extends DialogFragment {

    private boolean scan_location = false;
    private Button buttonAdd;
    private Button buttonCancel;
    private ImageView imageViewScan;
    private EditText editTextSerialNr;
    private TextView textViewLocation2;
    private AutoCompleteTextView spinnerLocalization2;
    private TextView textViewLocationError2;
    /**
     * Static, so the adapter and the map outlive one dialog: a new dialog sees the previous
     * dialog's locations until updateLocations replaces them.
     */
    private static ArrayAdapter<DocumentElement> locationAdapter2;
    private static HashMap<String, DocumentElement> locationMap;
    /**
     * Set only by newInstance, so it is null after the system recreates the fragment, which
     * onCreateView checks first.
     */
    AddSerialNrDialogFragmentListener listener;
    private Warehouse selectedWarehouse;

    /**
     * Listener and warehouse go straight into fields rather than into arguments, so neither
     * survives recreation.
     */
    public static AddSerialNrDialogFragment newInstance(AddSerialNrDialogFragmentListener listener, Warehouse warehouse){
        AddSerialNrDialogFragment dialog = new AddSerialNrDialogFragment();
        dialog.listener = listener;
        dialog.selectedWarehouse = warehouse;

        return dialog;
    }

    private void findViews(View view){
        buttonAdd = (Button)view.findViewById(R.id.buttonAdd);
        buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
        editTextSerialNr = (EditText)view.findViewById(R.id.editTextSerialNr);
        imageViewScan = (ImageView)view.findViewById(R.id.imageViewScanCode);
        spinnerLocalization2 = (AutoCompleteTextView)view.findViewById(R.id.spinnerWarehouseLocation2);
        textViewLocationError2 = (TextView)view.findViewById(R.id.textViewLocationError2);
        textViewLocation2 = (TextView) view.findViewById(R.id.textViewLocation2);
    }

    private void setListeners(){
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LomagApplication.APP_TAG, "AddSerialNrDialogFragment - onAddSerialNrClicked - location: " + editTextSerialNr.getText());
                String serialNr = editTextSerialNr.getText().toString();

                // Text after the first ';' is dropped so the key matches a location code, e.g.
                // "A-01;Shelf" becomes "A-01".
                String location_key = spinnerLocalization2.getText().toString().trim();
                try {
                    if (location_key.contains(";"))
                        location_key = location_key.substring(0, location_key.indexOf(";"));
                }catch (Exception e){
                    Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
                }
                Location location = null;
                // For document type 27 a location is mandatory: an unknown code, a null map or a
                // location with id 0 shows the error and returns with the dialog still open. This
                // check looks only at the type, not at isSupportLocation. For any other type,
                // location stays null and is passed as such.
                if(SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 27) {
                    if ((locationMap != null) && locationMap.containsKey(location_key)) {
                        location = locationMap.get(location_key).getLocation();
                    }
                    if ((location == null) || (location.getId() == 0)){
                        textViewLocationError2.setText(getString(R.string.location_must_select));
                        textViewLocationError2.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                listener.onAddSerialNrClicked(serialNr, location);
                AddSerialNrDialogFragment.this.dismiss();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClicked();
                AddSerialNrDialogFragment.this.dismiss();
            }
        });
        // Focus goes to the serial field and the window asks for a visible soft keyboard, so the
        // user can type at once.
        editTextSerialNr.requestFocus();
        imageViewScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This request code is the one onActivityResult matches to route the barcode into
                // the serial field.
                startScanning(307);
            }
        });
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The location row is shown only for type 27, the same case in which Add demands a
        // location.
        if(SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 27) {
            spinnerLocalization2.setVisibility(View.VISIBLE);
            textViewLocation2.setVisibility(View.VISIBLE);
        } else {
            spinnerLocalization2.setVisibility(View.GONE);
            textViewLocation2.setVisibility(View.GONE);
        }
    }
    /**
     * Null-checked because a result can arrive when the view was never built, e.g. after the
     * listener-less dismissal in onCreateView returned no view.
     */
    private void setCode(String code) {
        if (editTextSerialNr != null) {
            editTextSerialNr.setText(code);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system (e.g. on rotation), the dialog has lost what newInstance handed
        // it, so it closes and the user opens it again.
        if (listener == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_new_serial_nr, null);
        findViews(view);
        setListeners();
        getDialog().setTitle(R.string.serial_nr_add);
        // Locations are requested only when the warehouse supports them and the type is 27.
        // Otherwise the map keeps whatever an earlier dialog left, or stays null.
        int movementId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (SelectedWarehouseData.getInstance().isSupportLocation() && (movementId == 27))
            listener.onGetLocations();

        setSpinnerLocalizationListeners2();
        spinnerLocalization2.addTextChangedListener(new TextWatcher() {
            // Validates as the user types. Only when the text is non-empty, the map has entries,
            // the warehouse supports locations and the type is 27 does it act: the error line
            // shows while the key before ';' is not a known code and hides once it is.
            public void afterTextChanged(Editable input) {
                String location_key = input.toString();
                location_key.trim();
                if (!TextUtils.isEmpty(location_key) && !location_key.equalsIgnoreCase("null") && !location_key.equalsIgnoreCase("NULL")) {
                    if ((locationMap != null) && (!locationMap.isEmpty())) {
                        try {
                            if (location_key.contains(";"))
                                location_key = location_key.substring(0, location_key.indexOf(";"));
                        }catch (Exception e){
                            Log.e(LomagApplication.APP_TAG, "addTextChangedListener - afterTextChanged");
                        }
                        // A key of exactly five spaces becomes null, so the lookup below finds no
                        // entry and the error is shown.
                        if (location_key.equalsIgnoreCase("     "))
                            location_key = null;
                        DocumentElement f = locationMap.get(location_key);
                        int movementId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                        if(SelectedWarehouseData.getInstance().isSupportLocation() && (movementId == 27)) {
                            if (f != null) {
                                textViewLocationError2.setVisibility(View.GONE);
                                if (scan_location)
                                    scan_location = false;
                            } else {
                                textViewLocationError2.setText(getString(R.string.location_code_no_loc_error));
                                textViewLocationError2.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence c, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence c, int start, int before, int count) {
            }
        });

        // Called last, after views, adapter hooks and listeners exist, so a listener that calls
        // back into this fragment finds its views in place.
        listener.onAddSerialNrDialogFragmentCreated(this);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Picking a suggestion only clears the scan flag; the location itself is read again from the
     * field's text when Add is pressed.
     */
    private void setSpinnerLocalizationListeners2() {
        spinnerLocalization2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try{
                    scan_location = false;
                } catch (Exception e){
                    Log.e(LomagApplication.APP_TAG, "spinnerLocalization2 setOnItemClickListener " + e.toString());
                }
            }
        });
    }

    /**
     * Builds the suggestion list from resultList. For document type 1, archived locations are
     * removed from resultList itself, so the caller's list shrinks too. Each remaining location is
     * wrapped in a DocumentElement with count -1.00 and keyed by its code. If two locations share
     * a code, the map keeps only the later one, while the adapter still lists both.
     */
    public void updateLocations(List<Location> resultList) {
        Location currentLocation = SelectedWarehouseData.getInstance().getSelectedLocation();
        DocumentType currentDocType = SelectedWarehouseData.getInstance().getCurrentDocType();
        ArrayList<DocumentElement> elemList = new ArrayList<>();
        Iterator<Location> i = resultList.iterator();
        while (i.hasNext()) {
            Location location = i.next();
            if (currentDocType.getId() == 1 && location.isArchive()) {
                i.remove();
            }
            if (currentLocation != null && location.getCode().equals(currentLocation.getCode())) {
                currentLocation = location;
            }
        }

        for (Location location : resultList) {
            DocumentElement doc_element = new DocumentElement(getActivity());
            doc_element.setLocation(location);
            doc_element.setCount(-1.00);
            elemList.add(doc_element);
        }

        // ArrayAdapter
        locationAdapter2 = new ArrayAdapter<DocumentElement>(getActivity(), R.layout.spinner_item, elemList);
        locationMap = new HashMap(); // location code -> element
        for (DocumentElement f : elemList) {

            try {
                Log.e("ul gl getCode ", f.getLocation().getCode());
                Log.e("ul gl getCount ", f.getCount() + " ");
            } catch (Exception e) {
                Log.e("ul de location ", e.toString());
            }

            locationMap.put(f.getLocation().getCode(), f);

        }
        locationAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // Setting the adapter replaces any suggestions this field showed before.
        spinnerLocalization2.setAdapter(locationAdapter2);
    }

    /**
     * Without camera permission, the request code is stored in SelectedWarehouseData and the
     * permission is requested through the activity with request code 4, so the answer goes to the
     * activity's permission callback and no scan starts on this path. With permission,
     * ScanningActivity starts with the formats from CodeFormatsGenerator, and its result returns
     * to this fragment under the same code.
     */
    private void startScanning(int code) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            SelectedWarehouseData.getInstance().setCode(code);
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 4);
        }else {
            Intent intent = new Intent(getActivity(), ScanningActivity.class);
            intent.putExtra("SCAN_FORMATS", CodeFormatsGenerator.generateScanFormats(getActivity()));
            startActivityForResult(intent, code);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Only an OK result for the scan request fills the field, taking the "barcode" extra.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 307)) {
            setCode(result.getStringExtra("barcode"));
        }
    }

    /**
     * Implemented by the opener: onGetLocations asks for the location list,
     * onAddSerialNrDialogFragmentCreated hands over this instance once its view exists, and the
     * other two report the user's choice just before the dialog closes.
     */
    public interface AddSerialNrDialogFragmentListener{
        void onAddSerialNrClicked(String serialNr, Location location);
        void onGetLocations();
        void onCancelClicked();
        void onAddSerialNrDialogFragmentCreated(AddSerialNrDialogFragment fragment);
    }

}
