/*
 * Collects exactly numSerialNumbersToChoose serial numbers from a supplied list, by autocomplete
 * typing, a child picker screen, a camera scan or an automatic fill. Each entry path ends in the
 * same sequence: build or receive a SerialNumber, reject it when it is not in serialNumbers or is
 * already in chosenSerialNumbers, otherwise append it and call updateUserInterface. Typed and
 * scanned entries skip the membership check when the current document type id is 7, while picker
 * results are always checked. updateUserInterface recomputes the remaining count, switches which
 * buttons are usable and redraws the chosen rows. The SelectedWarehouseData singleton supplies the
 * document type, picking mode and included deliveries, and Save or Cancel hand control back to the
 * listener given to newInstance.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.ScanningActivity;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.utils.CodeFormatsGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be attached to a MainActivity, because onAttach casts the host and popBackStack is called
 * on it.
 */
public class ChooseSerialNumbersFragment extends Fragment {

    //listeners
    public interface Listener {
        /**
         * Receives the fragment's own chosenSerialNumbers list, not a copy; Save is only enabled
         * once the list size equals the requested count.
         */
        void onSerialNumbersChosen(List<SerialNumber> chosenSerialNumbers);

        /**
         * Called from the Cancel button; this fragment does not remove itself here.
         */
        void onSerialNumbersCancel();

    }

    private Listener listener;
    /**
     * Target count; the remaining count shown is this minus chosenSerialNumbers.size(), so a
     * target of 3 with one chosen shows 2.
     */
    private int numSerialNumbersToChoose;

    /**
     * Grows only through the add paths and the automatic fill, and shrinks through each row's
     * remove button; its size drives every enable/disable decision.
     */
    private List<SerialNumber> chosenSerialNumbers = new ArrayList<>();

    /**
     * Candidate list held by reference from the caller; it backs the autocomplete adapter, the
     * picker and all membership checks.
     */
    private List<SerialNumber> serialNumbers;

    private AutoCompleteTextView serialNumberText;
    private MainActivity mainActivity;
    private ImageView chooseSerialNumberButton;
    private ImageView scanSerialNumberButton;

    private TextView serialNumberDoesNotExistError;
    private TextView serialNumberIsOnListError;

    private LinearLayout automaticallyChooseSerialNumbersButton;

    private LinearLayout serialNumbersContainer;
    private LinearLayout saveSerialNumbersButton;
    private LinearLayout cancelSerialNumbersButton;

    private LinearLayout addSerialNumberButton;

    private TextView remainingSerialNumbersLabel;

    /**
     * Sets fields directly instead of using an arguments Bundle, so listener and lists exist only
     * for an instance built here.
     */
    public static ChooseSerialNumbersFragment newInstance(int numSerialNumbersToChoose, List<SerialNumber> serialNumbers, Listener listener) {
        ChooseSerialNumbersFragment f = new ChooseSerialNumbersFragment();
        f.listener = listener;
        f.numSerialNumbersToChoose = numSerialNumbersToChoose;
        f.serialNumbers = serialNumbers;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system (e.g. on rotation), the chooser has lost what newInstance handed
        // it, so it closes and shows the screen that opened it.
        if (listener == null) {
            mainActivity.popBackStack();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_choose_serial_numbers, null);

        remainingSerialNumbersLabel = view.findViewById(R.id.remainingSerialNumbersLabel);
        // Resets a flag on the shared SelectedWarehouseData each time this view is created.
        SelectedWarehouseData.getInstance().setAdding(false);

        serialNumberText = view.findViewById(R.id.serialNumberText);
        // Suggestions show each SerialNumber through its toString().
        serialNumberText.setAdapter(new ArrayAdapter(
                getActivity(),
                android.R.layout.simple_list_item_1,
                serialNumbers));
        // Suggestions appear after a single typed character.
        serialNumberText.setThreshold(1);

        serialNumberText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                hideErrorsLabels();
                if (editable.length() > 0) {
                    // A line break in the text acts as Enter: the trimmed text is written back and
                    // submitted. Writing it back re-enters this watcher, and with the line breaks
                    // trimmed from the ends the nested call only hides the errors.
                    if ((editable.toString().indexOf("\n") > -1) || (editable.toString().indexOf("\r") > -1)) {
                        String text = editable.toString().trim();
                        serialNumberText.setText(text);
                        addSerialNumberButtonFunction(text);
                    }
                }
            }
        });

        chooseSerialNumberButton = view.findViewById(R.id.chooseSerialNumberButton);
        chooseSerialNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideErrorsLabels();

                // The picker's callback applies the membership and duplicate checks without the
                // document-type exception used for typed and scanned entries.
                ChooseOneSerialNumberFragment f = ChooseOneSerialNumberFragment.newInstance(serialNumbers, new ChooseOneSerialNumberFragment.Listener() {
                    @Override
                    public void onSerialNumberChosen(SerialNumber serialNumber) {

                        // Closes the picker first so this screen is visible again before any error
                        // label is shown.
                        mainActivity.popBackStack();

                        if (!serialNumbers.contains(serialNumber)) {
                            serialNumberDoesNotExistError.setVisibility(View.VISIBLE);
                            return;
                        }

                        if (chosenSerialNumbers.contains(serialNumber)) {
                            serialNumberIsOnListError.setText(getString(R.string.serial_in_use, serialNumber.toString()));
                            serialNumberIsOnListError.setVisibility(View.VISIBLE);
                            return;
                        }

                        chosenSerialNumbers.add(serialNumber);
                        updateUserInterface();
                    }
                });

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // add rather than replace keeps this fragment's view and chosen list alive under
                // the picker.
                transaction.add(R.id.container, f, ChooseOneSerialNumberFragment.class.getName());
                transaction.addToBackStack(ChooseOneSerialNumberFragment.class.getName());
                transaction.commit();
            }
        });

        scanSerialNumberButton = view.findViewById(R.id.scanSerialNumberButton);
        scanSerialNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorsLabels();
                // 303 is the request code that onActivityResult matches to accept the scanned
                // barcode.
                startScanning(303);
            }
        });

        serialNumberDoesNotExistError = view.findViewById(R.id.serialNumberDoesNotExistError);
        serialNumberIsOnListError = view.findViewById(R.id.serialNumberIsOnListError);

        addSerialNumberButton = view.findViewById(R.id.addSerialNumberButton);
        addSerialNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSerialNumberButtonFunction(serialNumberText.getText().toString().trim());
            }
        });

        automaticallyChooseSerialNumbersButton = (LinearLayout) view.findViewById(R.id.automaticallyChooseSerialNumbersButton);
        // The button is only enabled while nothing is chosen (see updateUserInterface), so the
        // fill starts from an empty list and needs no clearing.
        automaticallyChooseSerialNumbersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideErrorsLabels();

                int curentDocType = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                int modeWzPicking = SelectedWarehouseData.getInstance().getModeWzPicking();

                // For these document type and picking-mode combinations the fill takes the first
                // entries of serialNumbers in list order, up to the target count.
                if (curentDocType == 5 || curentDocType == 7 || (curentDocType == 2 && modeWzPicking == 4)) {
                    for (int i = 0; i < serialNumbers.size(); i++) {
                        // With five candidates and a target of 3, indices 0 to 2 are added and
                        // index 3 breaks the loop; with only two candidates, both are added and
                        // the count stays short.
                        if (i < numSerialNumbersToChoose) {
                            SerialNumber sn = serialNumbers.get(i);
                            chosenSerialNumbers.add(sn);
                        } else {
                            break;
                        }
                    }
                } else {
                    // pobieramy liste elementow dolaczonych do dokumentu
                    List<DocumentElement> elementsIncludedOnWz = SelectedWarehouseData.getInstance().getIncludedDeliveries();
                    int numSerialNumbers = 0;
                    //tworzymy mape "ilosci wybranych numrow seryjnych"
                    if (elementsIncludedOnWz != null) {
                        // Counter per included element id, starting at zero, so no element
                        // receives more serials than its getQuantityEdit().
                        Map<Integer, Integer> countQuantitySerials = new HashMap<>();
                        for (int j = 0; j < elementsIncludedOnWz.size(); j++) {
                            DocumentElement elem = elementsIncludedOnWz.get(j);
                            if (elem != null) {
                                countQuantitySerials.put(elem.getId(), 0);
                            }
                        }
                        // Walks the serials in order and assigns each to the first included
                        // element with the same id that still has room. Example: element A with
                        // quantity 1 and element B with quantity 2, serials s1(A), s2(A), s3(B),
                        // target 3: s1 is taken, s2 is skipped because A is full, s3 is taken,
                        // giving 2.
                        for (int k = 0; k < serialNumbers.size(); k++) {
                            SerialNumber sn = serialNumbers.get(k);
                            if (sn != null) {
                                for (int j = 0; j < elementsIncludedOnWz.size(); j++) {
                                    DocumentElement elem = elementsIncludedOnWz.get(j);
                                    if (elem != null) {
                                        Integer c = countQuantitySerials.get(elem.getId());
                                        //dodajemy i zwiekszamy pod warunkiem, ze dla danego elementu nie przekroczymy jego ilosci
                                        if (elem.getId() == sn.getDocElementId() && c < elem.getQuantityEdit()) {
                                            countQuantitySerials.put(elem.getId(), c + 1);
                                            chosenSerialNumbers.add(sn);
                                            numSerialNumbers++;
                                        }
                                    }
                                    // Both loops stop as soon as the target count is reached, so
                                    // later serials are never inspected.
                                    if (numSerialNumbersToChoose <= numSerialNumbers) {
                                        break;
                                    }
                                }
                            }
                            if (numSerialNumbersToChoose <= numSerialNumbers) {
                                break;
                            }
                        }
                    } else {
                        // Without included deliveries the fill falls back to the same
                        // first-N-in-order rule as the branch above.
                        for (int i = 0; i < serialNumbers.size(); i++) {
                            if (i < numSerialNumbersToChoose) {
                                SerialNumber sn = serialNumbers.get(i);
                                chosenSerialNumbers.add(sn);
                            } else {
                                break;
                            }
                        }
                    }
                }
                updateUserInterface();
            }
        });

        serialNumbersContainer = (LinearLayout) view.findViewById(R.id.serialNumbersContainer);

        saveSerialNumbersButton = (LinearLayout) view.findViewById(R.id.saveSerialNumbersButton);
        saveSerialNumbersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reachable only when remaining is zero, because updateUserInterface disables Save
                // otherwise.
                listener.onSerialNumbersChosen(chosenSerialNumbers);
            }
        });

        cancelSerialNumbersButton = (LinearLayout) view.findViewById(R.id.cancelSerialNumbersButton);
        cancelSerialNumbersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSerialNumbersCancel();
            }
        });

        // Initial state: errors hidden, remaining count and button states computed from the empty
        // list, focus scheduled on the text field.
        hideErrorsLabels();
        updateUserInterface();
        set_focus_serialNumberText();

        return view;
    }

    /**
     * Created with the fragment, so it uses the looper of the thread that built it; it serves only
     * the delayed focus request.
     */
    private Handler handler_serialNumberText = new Handler();
    private Runnable runnable_serialNumberText = new Runnable() {
        @Override
        public void run() {
            // The delayed run can fire after the fragment is detached, in which case getActivity()
            // is null and nothing is done.
            FragmentActivity activity = ChooseSerialNumbersFragment.this.getActivity();
            if (null != activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (serialNumberText != null) {
                                serialNumberText.requestFocus();
                                // Requesting, clearing and requesting focus again forces a fresh
                                // focus change on the field even if it already had focus.
                                serialNumberText.clearFocus();
                                serialNumberText.requestFocus();
                                // Sets the selection between the end of the current text and its
                                // start.
                                serialNumberText.setSelection(serialNumberText.getText().length(), 0);
                            }
                        } catch (Exception e) {
                            Log.e(LomagApplication.APP_TAG, "runnable_quantity: " + e.toString());
                        }
                    }
                });
            }
        }
    };

    /**
     * Removing any pending run first means repeated calls leave a single focus request, about one
     * second after the latest call.
     */
    private void set_focus_serialNumberText() {
        try {
            handler_serialNumberText.removeCallbacks(runnable_serialNumberText);
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment removeCallbacks: " + e.getMessage());
        }
        try {
            handler_serialNumberText.postDelayed(runnable_serialNumberText, 1000);
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "AddDocumentElementFragment postDelayed: " + e.getMessage());
        }
    }

    /**
     * Shared by the Add button and the line-break handling in the text watcher. Unlike the scan
     * path, a successful add also clears the field and refocuses it.
     */
    public void addSerialNumberButtonFunction(String serial) {

        hideErrorsLabels();

        SerialNumber serialNumber = new SerialNumber();
        serialNumber.setSerialNr(serial);

        if (!TextUtils.isEmpty(serial)) {
            // Case-insensitive, trimmed match against the candidates; on a hit the new object
            // takes the candidate's docElementId and id, so contains() and the duplicate check
            // compare it the same way as the listed entry through SerialNumber.equals. Empty text
            // skips the lookup.
            for (SerialNumber s : serialNumbers) {
                if (serial.trim().equalsIgnoreCase(s.getSerialNr().trim())) {
                    serialNumber.setDocElementId(s.getDocElementId());
                    serialNumber.setId(s.getId());
                    break;
                }
            }
        }

        // With document type id 7 a number not found in the list is still accepted, carrying only
        // its text.
        if ((SelectedWarehouseData.getInstance().getCurrentDocType().getId() != 7)) {
            if (!serialNumbers.contains(serialNumber)) {
                serialNumberDoesNotExistError.setVisibility(View.VISIBLE);
                return;
            }
        }

        // Duplicates are refused with the number named in the error label rather than added twice.
        if (chosenSerialNumbers.contains(serialNumber)) {
            serialNumberIsOnListError.setText(getString(R.string.serial_in_use, serialNumber.toString()));
            serialNumberIsOnListError.setVisibility(View.VISIBLE);
            return;
        }

        chosenSerialNumbers.add(serialNumber);
        updateUserInterface();
        // Clearing the text fires the watcher with empty input, which only hides the error labels.
        serialNumberText.setText("");
        set_focus_serialNumberText();
    }

    /**
     * This overload and the Activity one below both cast the host the same way; the repeated
     * assignment is harmless when both run.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ChooseSerialNumbersFragment");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChooseSerialNumbersFragment");
        }
    }

    /**
     * Accepts only a successful result for request code 303 from startScanning, and reads the
     * scanned text from the "barcode" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 303) {

            SerialNumber serialNumber = new SerialNumber();
            serialNumber.setSerialNr(data.getStringExtra("barcode"));

            // Same lookup, document-type exception and duplicate check as
            // addSerialNumberButtonFunction, but the text field is neither cleared nor refocused.
            if (!TextUtils.isEmpty(data.getStringExtra("barcode"))) {
                for (SerialNumber s : serialNumbers) {
                    if ( (data.getStringExtra("barcode")).trim().equalsIgnoreCase(s.getSerialNr().trim()) ) {
                        serialNumber.setDocElementId(s.getDocElementId());
                        serialNumber.setId(s.getId());
                        break;
                    }
                }
            }
            if ((SelectedWarehouseData.getInstance().getCurrentDocType().getId() != 7)) {
                if (!serialNumbers.contains(serialNumber)) {
                    serialNumberDoesNotExistError.setVisibility(View.VISIBLE);
                    return;
                }
            }

            if (chosenSerialNumbers.contains(serialNumber)) {
                serialNumberIsOnListError.setText(getString(R.string.serial_in_use, serialNumber.toString()));
                serialNumberIsOnListError.setVisibility(View.VISIBLE);
                return;
            }

            chosenSerialNumbers.add(serialNumber);
            updateUserInterface();
        }
    }

    /**
     * Called at the start of each user action, so an error stays visible only until the next
     * input; GONE also frees the labels' space.
     */
    private void hideErrorsLabels() {
        serialNumberDoesNotExistError.setVisibility(View.GONE);
        serialNumberIsOnListError.setVisibility(View.GONE);
    }

    /**
     * At zero remaining, every input is disabled and only Save works, with a black label.
     * Otherwise the label is red, Save is off and the inputs are on.
     */
    private void updateUserInterface() {
        int remainingSerialNumbers = numSerialNumbersToChoose - chosenSerialNumbers.size();
        remainingSerialNumbersLabel.setText(getString(R.string.remaining_serials, remainingSerialNumbers));
        if (remainingSerialNumbers == 0) {
            remainingSerialNumbersLabel.setTextColor(Color.BLACK);
            disableButton(chooseSerialNumberButton);
            disableButton(scanSerialNumberButton);
            disableButton(addSerialNumberButton);
            disableButton(automaticallyChooseSerialNumbersButton);
            enableButton(saveSerialNumbersButton);
        } else {
            remainingSerialNumbersLabel.setTextColor(Color.RED);
            enableButton(chooseSerialNumberButton);
            enableButton(scanSerialNumberButton);
            enableButton(addSerialNumberButton);
            // Automatic fill is offered only while the chosen list is empty, so it never mixes
            // with manual picks.
            if (chosenSerialNumbers.size() > 0) {
                disableButton(automaticallyChooseSerialNumbersButton);
            } else {
                enableButton(automaticallyChooseSerialNumbersButton);
            }
            disableButton(saveSerialNumbersButton);
        }

        // Runs on every state change, so the rows always mirror chosenSerialNumbers.
        updateSerialNumbersContainer();
    }

    private void updateSerialNumbersContainer() {
        // Rows are rebuilt from scratch each time instead of being updated in place.
        this.serialNumbersContainer.removeAllViews();
        for (final SerialNumber serialNumber: chosenSerialNumbers) {
            View v = View.inflate(getActivity(), R.layout.choose_serial_numbers_fragment_remove_item, null);

            // This local row label shadows the serialNumberText input field.
            TextView serialNumberText = (TextView) v.findViewById(R.id.serialNumberText);
            serialNumberText.setText(serialNumber.toString());

            ImageView removeSerialNumberButton = (ImageView) v.findViewById(R.id.removeSerialNumberButton);
            removeSerialNumberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the element equal to this row's captured object, then refreshes,
                    // which re-enables the inputs once remaining is above zero.
                    chosenSerialNumbers.remove(serialNumber);
                    updateUserInterface();
                }
            });

            this.serialNumbersContainer.addView(v);
        }
    }

    /**
     * setEnabled on a ViewGroup does not reach its children, so each child is switched too for the
     * whole button to appear and act disabled.
     */
    private void disableButton(LinearLayout button) {
        button.setEnabled(false);
        for (int i = 0; i < button.getChildCount(); i++) {
            button.getChildAt(i).setEnabled(false);
        }
    }
    private void enableButton(LinearLayout button) {
        button.setEnabled(true);
        for (int i = 0; i < button.getChildCount(); i++) {
            button.getChildAt(i).setEnabled(true);
        }
    }

    private void disableButton(ImageView button) {
        button.setEnabled(false);
    }
    private void enableButton(ImageView button) {
        button.setEnabled(true);
    }

    /**
     * Without the camera permission it only asks for it, with request code 4, and the answer goes
     * to the activity rather than to this fragment. The scan request code is kept on
     * SelectedWarehouseData meanwhile.
     */
    private void startScanning(int code) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            SelectedWarehouseData.getInstance().setCode(code);
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    4);
        } else {
            Intent i = new Intent(getActivity(), ScanningActivity.class);
            i.putExtra("SCAN_FORMATS", CodeFormatsGenerator.generateScanFormats(getActivity()));
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult with the given code.
            startActivityForResult(i, code);
        }
    }
}
