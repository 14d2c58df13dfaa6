/*
 * Asks for the code and description of a new warehouse location, and can fill in the code from a
 * barcode scan. A code is turned down when it is blank, or when it matches a code in the list
 * given to newInstance, ignoring case and surrounding spaces. Otherwise a Location for the given
 * warehouse goes to the listener and the dialog closes. Scanning starts ScanningActivity with
 * request code 305, or first asks for camera permission, and a successful result replaces the code
 * field.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.ScanningActivity;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.CodeFormatsGenerator;

import java.util.List;

public class NewLocationDialogFragment extends DialogFragment {
    /**
     * Set only by newInstance; after a system re-creation it is null, which onCreateView checks.
     */
    NewLocationDialogFragmentListener listener;
    private TextView textViewNoLocationCodeError;
    private EditText editTextLocationCode;
    private EditText editTextLocationDesc;
    private ImageView imageViewScan;
    private Button buttonAdd;
    private Button buttonCancel;
    /**
     * Put into the code field by onCreateView.
     */
    private String initialLocationCode = "";
    /**
     * Existing locations for the duplicate check; when null, that check always passes.
     */
    private List<Location> selectedWarehouseLocations;
    private Warehouse selectedWarehouse;

    public static NewLocationDialogFragment newInstance(NewLocationDialogFragmentListener listener, String initialLocationCode, Warehouse selectedWarehouse, List<Location> warehouseLocations) {
        NewLocationDialogFragment f = new NewLocationDialogFragment();
        f.listener = listener;
        f.initialLocationCode = initialLocationCode;
        f.selectedWarehouse = selectedWarehouse;
        f.selectedWarehouseLocations = warehouseLocations;
        return f;
    }

    private void findViews(View view) {
        buttonAdd = (Button) view.findViewById(R.id.buttonSave);
        buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        editTextLocationCode = (EditText) view.findViewById(R.id.editTextLocationCode);
        editTextLocationDesc = (EditText) view.findViewById(R.id.editTextLocationDescription);
        textViewNoLocationCodeError = (TextView) view.findViewById(R.id.textViewEmptyLocationError);
        imageViewScan =  (ImageView) view.findViewById(R.id.imageViewScanCode);
    }

    /**
     * Example: an existing code " a1 " matches the input "A1", since both sides are upper-cased
     * and trimmed.
     */
    private boolean checkIfLocationCodeExists(String code) {
        if (selectedWarehouseLocations == null)
            return false;
        for (Location l : selectedWarehouseLocations) {
            if (l.getCode().toUpperCase().trim().equals(code.toUpperCase().trim()))
                return true;
        }
        return false;
    }
    private void setListeners()
    {
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the raw field text before any check.
                Log.i(LomagApplication.APP_TAG, "NewLocationDialogFragment - onAddLocationClicked - location: " + editTextLocationCode.getText());
                // The empty check ignores surrounding whitespace, so a code of only spaces fails it.
                // A valid code is still stored untrimmed.
                if (editTextLocationCode.getText().toString().trim().length() == 0) {
                    textViewNoLocationCodeError.setText(getString(R.string.empty_location_code));
                    textViewNoLocationCodeError.setVisibility(View.VISIBLE);
                } else if (checkIfLocationCodeExists(editTextLocationCode.getText().toString())) {
                    textViewNoLocationCodeError.setText(getString(R.string.location_exists));
                    textViewNoLocationCodeError.setVisibility(View.VISIBLE);
                } else {
                    // The description may be empty; only the code is checked.
                    String description = editTextLocationDesc.getText().toString();
                    String code = editTextLocationCode.getText().toString();
                    Location l = new Location(description, code, selectedWarehouse);
                    listener.onAddLocationClicked(l);
                    dismiss();
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // This focus, together with the visible soft-input mode set below, opens the keyboard on
        // the code field.
        editTextLocationCode.requestFocus();

        imageViewScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 305 is also the request code that onActivityResult matches.
                startScanning(305);
            }
        });

        // Called from onCreateView, once the dialog's window exists.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    private void setCode(String code) {
        // Skips the update when the views were never found.
        if(editTextLocationCode != null) {
            editTextLocationCode.setText(code);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system (e.g. on rotation), the dialog has lost what newInstance handed
        // it, so it closes and the user opens it again.
        if (listener == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_new_location, null);
        findViews(view);
        setListeners();

        getDialog().setTitle(R.string.add_warehouse_localization);
        editTextLocationCode.setText(initialLocationCode);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void startScanning(int code)
    {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission, the request code is stored in SelectedWarehouseData and
            // the permission is asked for from the activity with request code 4; no scan starts
            // here.
            SelectedWarehouseData.getInstance().setCode(code);
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    4);

        } else {
            Intent scanningIntent = new Intent(getActivity(), ScanningActivity.class);
            // Tells the scanner which barcode formats to read.
            scanningIntent.putExtra("SCAN_FORMATS",
                    CodeFormatsGenerator.generateScanFormats(getActivity()));
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(scanningIntent, code);
        }
    }

    //region Activity Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed scan leaves the code field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 305:
                    // The scanned text replaces whatever was typed.
                    setCode(intent.getStringExtra("barcode"));
                    break;
            }
        }
    }
    //endregion

    public interface NewLocationDialogFragmentListener {
        /**
         * Gets the new location, built from the untrimmed code and the description.
         */
        void onAddLocationClicked(Location l);
    }

}
