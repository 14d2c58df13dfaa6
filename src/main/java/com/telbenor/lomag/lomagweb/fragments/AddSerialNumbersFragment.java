/*
 * Lets the user build a list of serial numbers for the current document element until a required
 * count is reached, then passes that list to the host activity. The mode comes from the current
 * document type id and, for the type isInv accepts, from the sign of quant_diff computed in init.
 * In add mode, typed or scanned serials are checked against serials already known for the item. In
 * remove mode, a background chain first loads delivery items, then the serials for those
 * deliveries, and offers them in an autocomplete field. Shared state lives in the
 * SelectedWarehouseData singleton: the session's serial list, the available serials and the
 * current element and document type.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.SerialNrListAdapter;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemDeliveryProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetSerialsForDeliverysProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts both as the list adapter's size-change listener and as the callback target for the
 * background procedures it starts.
 */
public class AddSerialNumbersFragment extends Fragment implements SerialNrListAdapter.OnSerialNrChangedListener, ProcedureExecutionAsyncTask.ProcedureExecutionListener {
    /**
     * Bundle keys read in init: comma-separated delivery element ids (may be empty), the required
     * serial count, and the finishAfter flag handed back through the listener.
     */
    public static String TAG_DOC_IDS = "doc_ids";
    public static String TAG_HOW_MUCH_REQUIRED = "how_much";
    public static String TAG_FINISH_AFTER = "finish_after";
    private MainActivity mainActivity;
    /**
     * Set in onAttach; every button, the scan and search icons and connection failures delegate to
     * it, so it must be set before any click.
     */
    AddSerialFragmentListener mListener;
    private SerialNrListAdapter adapter;
    private TextView textViewRemainingSerials;
    private TextView textViewNoSerialError;
    private ImageView imageViewScan;
    private ImageView imageSearchForSerial;
    private EditText editTextAddSerial;
    private AutoCompleteTextView autoCompleteTextViewSerial;
    private ListView listViewSerialNumbers;
    private RelativeLayout relativeLayoutCancelButton;
    private RelativeLayout relativeLayoutOkButton;
    private RelativeLayout relativeLayoutSkipButton;
    private RelativeLayout relativeLayoutAddButton;
    private RelativeLayout relativeLayoutAddAuto;
    private TextView textViewCancelButton;
    private TextView textViewOkButton;
    private TextView textViewSkipButton;
    private TextView textViewAddButton;
    private TextView textViewAddAuto;
    /**
     * When empty, remove mode chooses deliveries itself from the item's delivery history instead
     * of using given ids.
     */
    private String str_doc_ids = "";
    /**
     * Target count for the list; init may replace it with the inventory difference.
     */
    private int how_much_required;
    private boolean finishAfter;
    /**
     * Built only once the serials for the chosen deliveries have arrived.
     */
    private ArrayAdapter<SerialNumber> serialRemoveAdapter;
    /**
     * Written into the autocomplete field on each onResume and then reset to empty, so a value is
     * applied only once.
     */
    private String chosenSerial = "";
    /**
     * Enables the clickable layout and recolours its label, because the layout itself shows no
     * disabled look.
     */
    private void setEnabled(boolean enabled, RelativeLayout relativeLayout, TextView textView){
        relativeLayout.setEnabled(enabled);
        if(enabled){
            textView.setTextColor(getResources().getColor(R.color.black));
        }else{
            textView.setTextColor(getResources().getColor(R.color.disable_text_color));

        }

    }
    /**
     * True only while the list holds exactly the required count; both text watchers read it so
     * that typing cannot re-enable Add on a complete list.
     */
    private boolean allSerial = false;

    @Override
    public void onSerialNrChanged(int serialNrSize) {
        // Only exact equality counts as complete. Example: required 5 with 3 entries shows 2
        // remaining and keeps Ok disabled; at 5 entries Ok is enabled, while Add and scan are
        // disabled and the counter is hidden.
        if (how_much_required - serialNrSize == 0) {
            setEnabled(true,relativeLayoutOkButton,textViewOkButton);
            setEnabled(false, relativeLayoutAddButton,textViewAddButton);
            imageViewScan.setEnabled(false);
            textViewRemainingSerials.setVisibility(View.GONE);
            allSerial = true;
        } else {
            allSerial = false;
            setEnabled(false, relativeLayoutOkButton,textViewOkButton);
            setEnabled(true, relativeLayoutAddButton,textViewAddButton);
            imageViewScan.setEnabled(true);
            textViewRemainingSerials.setVisibility(View.VISIBLE);
            textViewRemainingSerials.setText(String.format(Locale.US, getString(R.string.remaining_serials), how_much_required - serialNrSize));
        }
    }

    public boolean isFinishAfter() {
        return finishAfter;
    }

    /**
     * The host activity must implement this; onAttach casts to it and throws if the host does not.
     */
    public interface AddSerialFragmentListener {
        void onSerialNrOkClicked(Collection<SerialNumber> serialNumbers, DocumentElement docElem, boolean finishAfter);

        void onSerialNumberCheckFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception e);

        void onSerialNrCancelClicked(DocumentElement docElem, boolean finishAfter);

        void onSerialScanButtonClicked();

        void onSearchSerialButtonClicked();

        void onSerialFragmentCreated(AddSerialNumbersFragment fragment);

        public void showSerialDialogAlreadyExists(SerialNumber serialNumber);
    }
    /**
     * Compares trimmed, lower-cased values against the shared singleton list rather than the
     * adapter, so " AB1 " matches "ab1"; the loop scans every entry without breaking early.
     */
    private boolean isAlreadyAdded(SerialNumber sn) {
        boolean isAlreadyAdded = false;
        Collection<SerialNumber> serialNumbers = SelectedWarehouseData.getInstance().getSerialNumbersList();
        for(SerialNumber serialNumber: serialNumbers){
            if(serialNumber.getSerialNr().trim().toLowerCase().equals(sn.getSerialNr().trim().toLowerCase())){

                isAlreadyAdded = true;

            }
        }
        return isAlreadyAdded;
    }
    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {
        try {
            if (procedure instanceof GetItemDeliveryProcedure) {
                onGetItemDeliveryProcedureExecuted((GetItemDeliveryProcedure) procedure);
            } else if (procedure instanceof GetSerialsForDeliverysProcedure) {
                // The result is cast without a check; this procedure's result is taken to be a
                // collection of serial numbers.
                onGetSerialsForDeliverysProcedureExecuted((Collection<SerialNumber>) result);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * First step of the remove-mode chain, queried with the current document's date; its result
     * arrives in onGetItemDeliveryProcedureExecuted.
     */
    private void startGetDeliveryItemProcedure(StockItem item, Date date) {
        executeProcedure(new GetItemDeliveryProcedure(item, null, false, date, getActivity()));
    }

    private void startGetSerialsForDeliveryProcedure(Collection<DocumentElement> deliverys) {
        executeProcedure(new GetSerialsForDeliverysProcedure(deliverys));
    }

    /**
     * Add mode shows only the plain field; every other case, including an inventory with no
     * difference, takes the remove-mode layout. The hidden field uses INVISIBLE so it keeps its
     * space. This must run after init, because the mode reads quant_diff.
     */
    private void setVisibility() {

        textViewNoSerialError.setVisibility(View.GONE);
        if (isModeAddSerial()) {

            autoCompleteTextViewSerial.setVisibility(View.GONE);
            relativeLayoutAddAuto.setVisibility(View.GONE);
            editTextAddSerial.setVisibility(View.VISIBLE);
            imageSearchForSerial.setVisibility(View.GONE);

        } else {//removing serial numbers

            autoCompleteTextViewSerial.setVisibility(View.VISIBLE);
            relativeLayoutAddAuto.setVisibility(View.VISIBLE);
            editTextAddSerial.setVisibility(View.INVISIBLE);
            imageSearchForSerial.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a Location only if either column holds a non-empty value; otherwise the element keeps
     * whatever location it had.
     */
    private void setLocationForDeliveryItem(DocumentElement elem, ResultSet rs) throws SQLException {
        String location_name = rs.getString("Nazwa lokalizacji");
        String location_code = rs.getString("Kod lokalizacji");
        if ((location_code != null && !location_code.isEmpty()) || (location_name != null && !location_name.isEmpty())) {
            Location loc = new Location();
            loc.setName(location_name);
            loc.setCode(location_code);
            elem.setLocation(loc);
        }

    }

    /**
     * Turns the delivery result into the set of deliveries whose serials may be removed, then
     * starts the second query with that set.
     */
    private void onGetItemDeliveryProcedureExecuted(GetItemDeliveryProcedure procedure) throws SQLException {
        LinkedList<DocumentElement> includedDeliverys = new LinkedList<>();

        if (TextUtils.isEmpty(str_doc_ids)) {
            List<DocumentElement> deliveryItems = procedure.getDeliveryItems();
            Log.e(LomagApplication.APP_TAG, "onGetItemDeliveryProcedureExecuted deliveryItems- " + deliveryItems.size());

            int quantityAdded = 0;
            // When the current element has a location, only deliveries with the same location code
            // qualify; with no location, every delivery qualifies.
            Location location = SelectedWarehouseData.getInstance().getCurrentDocElement().getLocation();
            SelectedWarehouseData.getInstance().getCurrentDocType().getId();
            // newest deliveries first, until the required quantity is covered
            for (int i = deliveryItems.size() - 1; i > -1; i--) {
                DocumentElement deliveryElem = deliveryItems.get(i);
                Location deliveryItemLocation = deliveryElem.getLocation();
                if (location != null) {
                    if (deliveryItemLocation != null) {

                        String loc = location.getCode();
                        String deliveryItemLoc = deliveryItemLocation.getCode();
                        if (loc.equals(deliveryItemLoc)) {
                            includedDeliverys.add(deliveryElem);
                            quantityAdded += deliveryElem.getCount();
                        }
                    }
                } else {
                    includedDeliverys.add(deliveryElem);
                    quantityAdded += deliveryElem.getCount();
                }
                // Stops once the counts cover the requirement. Example: required 5 and counts from
                // the newest 2, 2, 3 give 2, 4 and then 7, so three deliveries are included; a
                // skipped delivery with a different code adds nothing.
                if (quantityAdded >= how_much_required) {
                    break;
                }
            }
        } else {
            // Builds bare elements that carry only an id. The pieces are parsed as they stand, so
            // "4,7" gives ids 4 and 7, while a space after a comma makes parseInt throw.
            String[] doc_ids_strings = str_doc_ids.split(",");
            for (int i = 0; i < doc_ids_strings.length; i++) {
                DocumentElement elem = new DocumentElement();
                elem.setId(Integer.parseInt(doc_ids_strings[i]));
                includedDeliverys.add(elem);
            }
        }

        Log.e(LomagApplication.APP_TAG, "onGetItemDeliveryProcedureExecuted includedDeliverys - " + includedDeliverys.size());
        startGetSerialsForDeliveryProcedure(includedDeliverys);
    }

    /**
     * Stores the serials in the singleton so the autocomplete watcher can validate typed text
     * against them. If the fragment is no longer attached, nothing is stored and search and
     * Add-auto stay disabled.
     */
    private void onGetSerialsForDeliverysProcedureExecuted(Collection<SerialNumber> serialNumbers) throws SQLException {
        Log.e(LomagApplication.APP_TAG, "onGetSerialsForDeliverysProcedureExecuted - " + "onGetSerialsForDeliverysProcedureExecuted ");
        if (getActivity() != null) {

            SelectedWarehouseData.getInstance().setAvaliableSerialNrList(serialNumbers);
            imageSearchForSerial.setEnabled(true);
            setEnabled(true, relativeLayoutAddAuto,textViewAddAuto);
            // Copies the collection into a new list for the suggestion adapter; a threshold of 1
            // shows suggestions after the first character.
            serialRemoveAdapter = new ArrayAdapter<SerialNumber>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList(serialNumbers));
            autoCompleteTextViewSerial.setAdapter(serialRemoveAdapter);
            autoCompleteTextViewSerial.setThreshold(1);
        }
    }


    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception e) {
        mListener.onSerialNumberCheckFailed(procedure, procedureExecutionListener, e);
    }

    /**
     * Assumes the host is both an AppCompatActivity and a MainActivity; it shows the up arrow,
     * sets the title and hides the host's menu and refresh items.
     */
    private void setActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.serial_nrs);


        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        // Makes the activity rebuild its options menu so the new visibility flags take effect.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        // Runs on each resume, so the action bar is set again after returning from another screen.
        setActionBar();


        autoCompleteTextViewSerial.setText(chosenSerial);
        chosenSerial = "";
        super.onResume();
    }

    /**
     * Precondition: the views must already be found, because this writes to them; onCreateView
     * calls it right after inflating.
     */
    public void init(Bundle arguments) {
        str_doc_ids = arguments.getString(TAG_DOC_IDS);
        how_much_required = arguments.getInt(TAG_HOW_MUCH_REQUIRED);

        // Inventory case: quant_diff is the initial stock minus the counted quantity. Example:
        // initial 4 and counted 7 give -3, so 3 serials must be added; initial 10 and counted 7
        // give 3, which selects remove mode with the requirement left at 7.
        if (isInv()) {
            StockItem item = SelectedWarehouseData.getInstance().getItemsFromIds().get(SelectedWarehouseData.getInstance().getCurrentDocElement().getItem().getId());
            // The cast to int drops any fractional part of the initial state before the
            // subtraction.
            quant_diff = (int) item.getInitialState() - how_much_required;
            if (quant_diff < 0) {
                how_much_required = Math.abs(quant_diff);
            }
        }
        finishAfter = arguments.getBoolean(TAG_FINISH_AFTER);
        // Shows the full requirement at first; onSerialNrChanged overwrites it with the real
        // remainder once onCreateView loads the list.
        textViewRemainingSerials.setText(String.format(Locale.US, getString(R.string.remaining_serials), how_much_required));
        // Search and Add-auto stay disabled until the remove-mode serial query has delivered its
        // results.
        imageSearchForSerial.setEnabled(false);
        setEnabled(false, relativeLayoutAddAuto,textViewAddAuto);
        relativeLayoutSkipButton.setVisibility(View.GONE);
    }

    /**
     * Enables Add as text is typed, and treats a line break in the text as a submit.
     */
    private void addEditTextChangeListener() {
        editTextAddSerial.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text disables Add; non-empty text enables it only while the list is
                // incomplete.
                if (s.length() == 0) {
                    setEnabled(false, relativeLayoutAddButton,textViewAddButton);
                } else {
                    if (!allSerial) {
                        setEnabled(true, relativeLayoutAddButton,textViewAddButton);
                    }
                }
                // a line break (e.g. from a scanner) submits the serial
                if (s.length() > 0 && ((s.toString().indexOf("\n") > -1) || s.toString().indexOf("\r") > -1)) {
                    // In remove mode the autocomplete text is submitted instead; the trim in add
                    // mode removes the line break from the serial.
                    if (isModeAddSerial()) {
                        addSerial(s.toString().trim());
                    } else {
                        addSerial(autoCompleteTextViewSerial.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * In remove mode, keeps Add enabled only when the typed text matches an available serial,
     * compared after trimming and lower-casing; any other text shows the error label and disables
     * Add.
     */
    private void addAutoTextViewChangeListener() {
        autoCompleteTextViewSerial.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    setEnabled(false, relativeLayoutAddButton,textViewAddButton);
                } else {
                    if (!allSerial) {
                        setEnabled(true, relativeLayoutAddButton,textViewAddButton);
                        Collection<SerialNumber> avaliableAutoModeSerialNumbers = SelectedWarehouseData.getInstance().getAvaliableSerialNrList();
                        boolean hasValue = false;
                        // Before the available list has loaded it is null, so every non-empty text
                        // falls through to the error branch.
                        if (avaliableAutoModeSerialNumbers != null) {
                            for (SerialNumber serialNumber : avaliableAutoModeSerialNumbers) {
                                if (serialNumber.getSerialNr().trim().toLowerCase().equals(s.toString().trim().toLowerCase())) {
                                    hasValue = true;
                                    textViewNoSerialError.setVisibility(View.GONE);
                                    break;
                                }
                            }
                        }

                        if (!hasValue) {
                            textViewNoSerialError.setVisibility(View.VISIBLE);
                            setEnabled(false, relativeLayoutAddButton,textViewAddButton);
                        }

                    }
                }

            }
        });
    }

    /**
     * True for the four document type ids listed; these select remove mode. Each call reads the
     * singleton again, so the result follows the currently selected document type.
     */
    private boolean isIssue() {
        int docTypeID = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (docTypeID == 2 || docTypeID == 10 || docTypeID == 25 || docTypeID == 26) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for the two listed document type ids; these select add mode.
     */
    private boolean isRecepit() {
        int docTypeID = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (docTypeID == 1 || docTypeID == 11) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for a single document type id; for it, the mode depends on the sign of quant_diff.
     */
    private boolean isInv() {
        int docTypeID = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (docTypeID == 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the shared thread pool so it does not queue behind other AsyncTasks; results return
     * to onProcedureExecuted or onConnectionFailed on this fragment.
     */
    private void executeProcedure(Procedure procedure) {
        new ProcedureExecutionAsyncTask(procedure, AddSerialNumbersFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps the adapter, which feeds the on-screen list, and the singleton list, which feeds
     * duplicate checks and the restore in onCreateView, in step. Clearing both fields lets the
     * watchers disable Add again.
     */
    private void addSerial(SerialNumber serialNr) {
        adapter.addSerial(serialNr);
        SelectedWarehouseData.getInstance().getSerialNumbersList().add(serialNr);
        editTextAddSerial.setText("");
        autoCompleteTextViewSerial.setText("");
    }

    /**
     * A "Global" support mode rejects a serial found under any item, by its trimmed lower-cased
     * key. Other modes reject only serials already stored for this item id, compared by the raw
     * value with case intact. Both then reject duplicates within this session.
     */
    private boolean isSerialOk(SerialNumber serialNumber, StockItem stockItem) {
        if (SelectedWarehouseData.getInstance().getSerialSupportMode().equals("Global")) {
            if (SelectedWarehouseData.getInstance().getItemsForSerials().containsKey(serialNumber.getSerialNr().trim().toLowerCase())) {
                return false;
            }
        } else {
            if (SelectedWarehouseData.getInstance().getSerialsForItems().containsKey(stockItem.getId())) {
                // A double cast through a raw Set, because the map's value type does not match
                // Set<String>.
                Set<String> alreadyExistedSerial = (Set<String>) (Set) SelectedWarehouseData.getInstance().getSerialsForItems().get(stockItem.getId());
                if (alreadyExistedSerial.contains(serialNumber.getSerialNr())) {
                    return false;
                }
            }
        }
        if (isAlreadyAdded(serialNumber)) {
            return false;
        }
        return true;
    }

    /**
     * Shared path for typed, line-break and scanned input. Add mode runs the full stored-serial
     * check; remove mode checks only for duplicates in this session. A rejected serial goes to the
     * host's dialog.
     */
    private void addSerial(String serialStr) {
        SerialNumber serial = new SerialNumber();
        if (isModeAddSerial()) {
            serial.setSerialNr(serialStr);
            StockItem stockItem = SelectedWarehouseData.getInstance().getCurrentDocElement().getItem();

            if (isSerialOk(serial, stockItem)) {
                addSerial(serial);
            } else {
                mListener.showSerialDialogAlreadyExists(serial);
            }
        } else {
            serial.setSerialNr(serialStr);
            if (!isAlreadyAdded(serial)) {
                addSerial(serial);
            } else {
                mListener.showSerialDialogAlreadyExists(serial);
            }
        }
    }

    /**
     * Submits whichever field belongs to the current mode.
     */
    private void addAddButtonListener() {
        relativeLayoutAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isModeAddSerial()) {
                    addSerial(editTextAddSerial.getText().toString());
                } else {//removing serial numbers

                    addSerial(autoCompleteTextViewSerial.getText().toString());
                }
            }
        });
    }

    /**
     * Passes the current element to the host first, then drops the shared list so the next
     * fragment starts with a fresh empty list.
     */
    private void addCancelButtonListener() {
        relativeLayoutCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mListener.onSerialNrCancelClicked(SelectedWarehouseData.getInstance().getCurrentDocElement(), finishAfter);
                SelectedWarehouseData.getInstance().setSerialNumbersList(null);
            }
        });
    }

    /**
     * Records the mode in the singleton before passing the adapter's serials to the host. For an
     * inventory in add mode, the serials already stored for the item are appended, so the host
     * receives both counted and known serials.
     */
    private void addOkButtonListener() {
        relativeLayoutOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SelectedWarehouseData.getInstance().setAdding(isModeAddSerial());

                Collection<SerialNumber> serialNrList = adapter.getSerials();

                if (isInv() && isModeAddSerial()) {
                    if (SelectedWarehouseData.getInstance().getSerialsForItems().containsKey(SelectedWarehouseData.getInstance().getCurrentDocElement().getItem().getId())) {
                        Set<SerialNumber> serials = (Set<SerialNumber>) (Set) SelectedWarehouseData.getInstance().getSerialsForItems().get(SelectedWarehouseData.getInstance().getCurrentDocElement().getItem().getId());
                        for (SerialNumber serialNumber : serials) {
                            serialNrList.add(serialNumber);
                        }
                    }
                }
                mListener.onSerialNrOkClicked(serialNrList, SelectedWarehouseData.getInstance().getCurrentDocElement(), finishAfter);
                SelectedWarehouseData.getInstance().setSerialNumbersList(null);

            }
        });
    }

    /**
     * Completes the step with an empty list; it goes through the same callback as Ok, and the
     * shared list is then cleared.
     */
    private void addSkipButtonListener() {
        relativeLayoutSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedWarehouseData.getInstance().setAdding(isModeAddSerial());

                mListener.onSerialNrOkClicked(new ArrayList<>(), SelectedWarehouseData.getInstance().getCurrentDocElement(), finishAfter);
                SelectedWarehouseData.getInstance().setSerialNumbersList(null);
            }
        });
    }

    /**
     * Works only on an empty list. It adds available serials in iteration order up to the
     * requirement: with 3 required and 5 available, the first 3 are added; with fewer available,
     * all are added and Ok stays disabled.
     */
    private void addAddAutoButtonListener() {
        relativeLayoutAddAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.getSerials().isEmpty()) {
                    int current_quant_req = 0;
                    Collection<SerialNumber> avaliableAutoModeSerialNumbers = SelectedWarehouseData.getInstance().getAvaliableSerialNrList();
                    for (SerialNumber serialNumber : avaliableAutoModeSerialNumbers) {
                        addSerial(serialNumber);
                        current_quant_req++;
                        if (current_quant_req >= how_much_required) {
                            break;
                        }
                    }
                }
            }
        });
    }

    private void addScanButtonListener() {
        imageViewScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSerialScanButtonClicked();
            }
        });
    }

    private void addSearchButtonListener() {
        imageSearchForSerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSearchSerialButtonClicked();
            }
        });
    }

    /**
     * Registers every handler once for each created view; onCreateView calls it after init and
     * setVisibility.
     */
    private void addListeners() {
        addEditTextChangeListener();
        addAddButtonListener();
        addOkButtonListener();
        addCancelButtonListener();
        addScanButtonListener();
        addAutoTextViewChangeListener();
        addSearchButtonListener();
        addAddAutoButtonListener();
        addSkipButtonListener();
    }

    public AddSerialNumbersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_serial_numbers, null);
        textViewRemainingSerials = (TextView) view.findViewById(R.id.textViewRemainingSerialNr);
        imageViewScan = (ImageView) view.findViewById(R.id.imageViewScanCode);
        editTextAddSerial = (EditText) view.findViewById(R.id.editTextSerialNr);
        relativeLayoutAddButton = (RelativeLayout) view.findViewById(R.id.relativeLayoutButtonAdd);
        relativeLayoutAddAuto = (RelativeLayout) view.findViewById(R.id.relativeLayoutButtonAddAuto);
        autoCompleteTextViewSerial = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextViewSerialNr);
        listViewSerialNumbers = (ListView) view.findViewById(R.id.listViewSerialNumbers);
        textViewNoSerialError = (TextView) view.findViewById(R.id.textViewNoSerialSerialNr);
        imageSearchForSerial = (ImageView) view.findViewById(R.id.imageViewSearchSerialNr);
        textViewAddAuto = (TextView) view.findViewById(R.id.textViewAddAuto);
        textViewAddButton = (TextView) view.findViewById(R.id.textViewAdd);

        LayoutInflater inflaterFooter = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View footer = inflaterFooter.inflate(R.layout.footer_serial_list, null, false);

        relativeLayoutCancelButton = (RelativeLayout) footer.findViewById(R.id.relativeLayoutButtonCancel);
        relativeLayoutOkButton = (RelativeLayout) footer.findViewById(R.id.relativeLayoutButtonOk);
        relativeLayoutSkipButton = (RelativeLayout) footer.findViewById(R.id.relativeLayoutButtonSkip);
        textViewSkipButton = (TextView)footer.findViewById(R.id.textViewSkip);
        textViewOkButton = (TextView)footer.findViewById(R.id.textViewOk);
        textViewCancelButton = (TextView)footer.findViewById(R.id.textViewCancel);

        listViewSerialNumbers.addFooterView(footer);


        init(getArguments());
        setVisibility();
        addListeners();


        // Expects the singleton to hold an ArrayList; when none exists, an empty one is created
        // and stored so that later adds have a target.
        ArrayList<SerialNumber> serialNrList = (ArrayList<SerialNumber>) SelectedWarehouseData.getInstance().getSerialNumbersList();
        if(serialNrList==null){
            serialNrList = new ArrayList<>();
            SelectedWarehouseData.getInstance().setSerialNumbersList(serialNrList);
        }
        // Sets the initial button state from the restored size before the adapter exists.
        onSerialNrChanged(serialNrList.size());
        // The adapter gets its own copy, so its list and the singleton list are separate objects,
        // which is why addSerial writes to both.
        adapter = new SerialNrListAdapter(getActivity(), new ArrayList<SerialNumber>(serialNrList), this);
        listViewSerialNumbers.setAdapter(adapter);
        Log.e(LomagApplication.APP_TAG, "AddSerialNumbersFragment - " + "- isModeAddSerial:" + isModeAddSerial());

        Log.e(LomagApplication.APP_TAG, "AddSerialNumbersFragment -  - isModeRemoveSerial:" + isModeRemoveSerial());
        // Only remove mode loads deliveries; an inventory with no difference loads nothing and
        // shows no available serials.
        if (isModeRemoveSerial()) {
            startGetDeliveryItemProcedure(SelectedWarehouseData.getInstance().getCurrentDocElement().getItem(), SelectedWarehouseData.getInstance().getCurrentDocument().getDate());
        }

        editTextAddSerial.requestFocus();

        mListener.onSerialFragmentCreated(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
            mListener = (AddSerialFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AddSerialFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            mListener = (AddSerialFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddSerialFragmentListener");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Public entry for a scanned value; it goes through the same string path as typed input, so
     * the mode's checks apply.
     */
    public void onSerialScanned(String serial) {

        addSerial(serial);

    }

    /**
     * Written only by init in the inventory case; for other document types isInv is false, so the
     * mode methods never depend on it.
     */
    private int quant_diff;

    private boolean isModeAddSerial() {
        Log.e(LomagApplication.APP_TAG, "AddSerialNumbersFragment - " + "- isModeAddSerial: " + isRecepit() + " " + isInv() + " " + quant_diff);
        // The two id sets in isRecepit and isIssue are disjoint, so at most one of the two mode
        // methods returns true; with an inventory difference of zero, both return false.
        return ((isRecepit() || (isInv() && quant_diff < 0)));
    }

    private boolean isModeRemoveSerial() {
        Log.e(LomagApplication.APP_TAG, "AddSerialNumbersFragment - " + "- isModeRemoveSerial: " + isIssue() + " " + isInv() + " " + quant_diff);
        return ((isIssue() || (isInv() && quant_diff > 0)));
    }
}
