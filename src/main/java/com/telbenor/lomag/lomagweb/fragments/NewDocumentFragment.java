/*
 * Builds the header of a new warehouse document (number, contact person, remarks and, in picking
 * mode, an order) and then hands off to item, serial-number or location entry. On creation the
 * form is locked and a chain of asynchronous procedures starts: main company, contact persons,
 * number format, matching numbers, item names and codes, then serial-supporting items. Each result
 * handler starts the next step, and the last one unlocks the form. Nearly all shared state lives
 * in the SelectedWarehouseData singleton, which this fragment and the screens it opens both read.
 * A button click checks the number with IsDocNrProcedure, then adds the document, and
 * onAddDocumentProcedure chooses the next screen.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.ChangeLocationListAdapter;
import com.telbenor.lomag.lomagweb.adapters.ContactPersonAdapter;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddElementFromSerialNrProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddSerialsToLocationChangeDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetActualDocumentsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetContactPersonProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDocumentNrFormatProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsNamesAndCodes;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSerialNrSupport;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMainCompanyProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMatchingDocNrProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.IsDocNrProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetContactPersonResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetItemNameAndCodesResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.SettingsObject;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.DocumentNrCounting;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is the listener for nearly all procedures it starts. It is also the
 * GetResultInterface receiver for the helper tasks that turn ResultSets into lists, so every step
 * of the loading chain comes back through a method of this class. Hardware key presses reach it
 * through OnKeyDownListener.
 */
public class NewDocumentFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, GetResultInterface, OnKeyDownListener {

    /**
     * Maps the two configurable shortcut keys to clicks on the add-items and add-serials buttons.
     * Both checks need the add-items button to be enabled, which happens only after the loading
     * chain ends, so shortcuts pressed during loading fall through. Returning false lets the
     * caller handle the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (relativeLayoutAddItems.isEnabled() && keyCode == Keyboard.getKeyCode(SettingsFragment.getAddItemsShortcut(getActivity()))) {
            relativeLayoutAddItems.performClick();
            return true;
        } else if (relativeLayoutAddSerialNrs.getVisibility() == View.VISIBLE && relativeLayoutAddItems.isEnabled() &&
                SelectedWarehouseData.getInstance().getSerialSupportMode().equals("Global") &&
                SelectedWarehouseData.getInstance().isSupportSerials() &&
                keyCode == Keyboard.getKeyCode(SettingsFragment.getSNShortcut(getActivity()))) {
            // Reached only when the serial button is visible and the warehouse uses global serial
            // mode with serial support, the same conditions setViewsVisibility uses to show it.
            relativeLayoutAddSerialNrs.performClick();
            return true;
        }
        return false;
    }

    /**
     * Dispatches each finished procedure by its class and casts the result to what that procedure
     * yields. Contact persons and item names give ResultSets, orders and matching numbers give
     * document lists, and the number format gives a SettingsObject. For add-document and
     * serial-support procedures the result is not read; completion alone is the signal. Procedures
     * of other classes are ignored here, because the serial procedures report to their own
     * listeners.
     */
    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {
        if (procedure instanceof GetContactPersonProcedure) {
            onGetContactPersonProcedure((ResultSet) result);
        } else if (procedure instanceof GetActualDocumentsProcedure) {
            // Copied into an ArrayList because onGetDocumentGotResult takes that type while the
            // procedure returns a List.
            ArrayList<Document> docList = new ArrayList<Document>((List<Document>) result);
            onGetDocumentGotResult(docList);
        } else if (procedure instanceof GetDocumentNrFormatProcedure) {
            onGetDocumentNrFormatProcedure((SettingsObject) result);
        } else if (procedure instanceof GetMatchingDocNrProcedure) {
            onGetMatchingDocumentNrProcedure((ArrayList<Document>) result);
        } else if (procedure instanceof GetItemsNamesAndCodes) {
            onGetItemsNamesAndCodesProcedure((ResultSet) result);
        } else if (procedure instanceof GetItemsWithSerialNrSupport) {
            onGetItemsWithSerialNrSupportProcedure();
        } else if (procedure instanceof AddDocumentProcedure) {
            onAddDocumentProcedure();
        } else if (procedure instanceof IsDocNrProcedure) {
            onIsDocNrProcedure((IsDocNrProcedure) procedure);
        } else if (procedure instanceof GetMainCompanyProcedure) {
            onGetMainCompanyProcedure((GetMainCompanyProcedure) procedure);
        }
    }

    /**
     * First handler of the loading chain. It stores the main-company list, whose first entry's
     * account name later fills the identifier in the document number pattern. A failed read is
     * only logged and the previous list is kept; the chain goes on to the contact persons either
     * way.
     */
    private void onGetMainCompanyProcedure(GetMainCompanyProcedure procedure) {
        List<ContactPerson> documents;
        try {
            documents = procedure.getGetMainCompanyList();
            contactPersonArrayList = (ArrayList<ContactPerson>) documents;
            if (contactPersonArrayList.size() > 0) {
                Log.e(LomagApplication.APP_TAG, "onGetMainCompanyProcedure getId: " + contactPersonArrayList.get(0).getId());
            }
        } catch (Exception e) {
            Log.e("onGetMainCompanyProc ", "" + e.toString());
        }
        startGetContactPersonProcedure();
    }

    /**
     * Host activity, cast in onAttach; it receives the serial-number flow.
     */
    NewDocumentFragmentListener listener;
    private EditText editTextDocumentNr, editTextDocumentRemarks;
    private TextView textViewContactPerson;
    private AutoCompleteTextView autoCompleteTextViewDocumentContactPerson;
    private TextView textOrderNr;
    private AutoCompleteTextView editOrderNr;
    /**
     * Contact persons keyed by display name. Empty names are skipped, and a later entry with the
     * same name replaces the earlier one.
     */
    private HashMap<String, ContactPerson> contactPersonNames = new HashMap<>();
    /**
     * The same contact persons keyed by their getNIP value, used to turn typed text of that kind
     * into the person's name.
     */
    private HashMap<String, ContactPerson> contactPersonsByNIP = new HashMap<>();
    /**
     * Main-company list from GetMainCompanyProcedure, not the contact list; only its first entry
     * is read.
     */
    private ArrayList<ContactPerson> contactPersonArrayList = new ArrayList<>();
    /**
     * Orders offered in the order field, keyed by document name. Filled by onGetDocumentGotResult
     * and read on validation and on text changes.
     */
    private HashMap<String, Document> orderByNumber = new HashMap<>();
    private TextView textViewContactPersonError;
    private RelativeLayout relativeLayoutAddItems;
    private RelativeLayout relativeLayoutAddSerialNrs;
    private RelativeLayout relativeLayoutAddLocalization;
    private RelativeLayout relativeLayoutButtonAdd_bottom;
    private ProgressBar progressBar;
    private ImageView addAccount;
    private TextView textviewExistsDocNrError;
    private LinearLayout linearLayoutAutocompleteContact;
    private MainActivity mainActivity;
    /**
     * Contact chosen for the new document. It is reset to null at the start of each
     * validateContactPerson and copied into the document by createDocumentFromFields.
     */
    private ContactPerson currentlySelectedConntactPerson;
    /**
     * Number pattern built from the format settings. It is kept so that findNextDocumentNr gets
     * the unreplaced form once the matching query returns.
     */
    private String pattern;
    /**
     * Current document type id, read once in onCreateView; it selects which serial procedure
     * startAddSerialNrProcedure runs.
     */
    private int documentId;
    private TextView textViewAddItems;
    private TextView textViewReceiptsPreview;
    private ListView listViewItemsReceiptPreview;
    private ChangeLocationListAdapter recepitsListAdapter;
    /**
     * Mode read from SelectedWarehouseData in onCreateView. Value 6 fills the form from the
     * current document instead of starting a fresh one.
     */
    private int modeAdditional;

    /**
     * Sets which buttons and fields show for the current document type and modes. Each rule sits
     * in its own try block, so a failure in one rule, such as a missing document type, does not
     * stop the others. The serial and location buttons are first set GONE and shown again only
     * when their condition holds.
     */
    private void setViewsVisibility() {
        SelectedWarehouseData data = SelectedWarehouseData.getInstance();
        relativeLayoutAddSerialNrs.setVisibility(View.GONE);
        try {
            // Serial entry is offered only for type ids 2, 10 and 27, and only with global serial
            // mode and serial support.
            if ((data.getCurrentDocType().getId() == 2 || data.getCurrentDocType().getId() == 10
                    || data.getCurrentDocType().getId() == 27) && data.getSerialSupportMode().equals("Global")
                    && data.isSupportSerials()) {
                relativeLayoutAddSerialNrs.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        relativeLayoutAddLocalization.setVisibility(View.GONE);
        try {
            if (data.getCurrentDocType().getId() == 27) {
                relativeLayoutAddLocalization.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        try {
            int modeWzPicking = SelectedWarehouseData.getInstance().getModeWzPicking();
            // For type 2 with picking mode 4 the contact label and serial button are hidden and
            // the order fields stay. In every other case the order fields are hidden.
            if (data.getCurrentDocType().getId() == 2 && modeWzPicking == 4) {
                // picking by order: items are refilled from the selected order
                textViewAddItems.setText(R.string.refill_items);
                relativeLayoutAddSerialNrs.setVisibility(View.GONE);
                textViewContactPerson.setVisibility(View.GONE);
            } else {
                textOrderNr.setVisibility(View.GONE);
                editOrderNr.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        try {
            // The bottom save button shows only when modeAdditional is 6. The preview label and
            // list are shown whenever the layout has them.
            if (relativeLayoutButtonAdd_bottom != null) {
                relativeLayoutButtonAdd_bottom.setVisibility(View.GONE);
                if (modeAdditional == 6) {
                    relativeLayoutButtonAdd_bottom.setVisibility(View.VISIBLE);
                }
            }
            if (textViewReceiptsPreview != null && listViewItemsReceiptPreview != null) {
                textViewReceiptsPreview.setVisibility(View.VISIBLE);
                listViewItemsReceiptPreview.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Passes connection failures to MainActivity. The call is skipped when the fragment is no
     * longer attached, so a late callback does not cast a null activity.
     */
    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception exp) {
        Log.i(LomagApplication.APP_TAG, "NewDocumentFragment - onConnectionFailed - procedure:" + procedure);
        FragmentActivity activity = getActivity();
        if(activity != null) {
            ((MainActivity) activity).onConnectionFailed(procedure, procedureExecutionListener, exp);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            listener = (NewDocumentFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewDocumentFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            listener = (NewDocumentFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewDocumentFragmentListener");
        }
    }

    /**
     * Item names and codes are processed; the chain moves on to the serial-supporting items.
     */
    @Override
    public void onGetItemsNamesAndCodesGotResult() {
        startGetItemsWithSerialNrSupportProcedure();
    }

    /**
     * Implemented by the host; called when the serial-number flow should start once the document
     * is added.
     */
    public interface NewDocumentFragmentListener {
        void onAddNewSerialButtonClicked(NewDocumentFragment fragment);
    }

    @Override
    public void onGetContactPersonsGotResult(ArrayList<ContactPerson> contactPersonsList) {
        Log.e(LomagApplication.APP_TAG, "NewDocumentFragment - onGetContactPersonsGotResult " + contactPersonsList.size());
        for (ContactPerson currentContactPerson : contactPersonsList) {
            if (!currentContactPerson.getName().isEmpty())
                contactPersonNames.put(currentContactPerson.getName(), currentContactPerson);
            if (!currentContactPerson.getNIP().isEmpty())
                contactPersonsByNIP.put(currentContactPerson.getNIP(), currentContactPerson);
        }
        // Without an attached activity the adapter cannot be built and nothing further is started.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            autoCompleteTextViewDocumentContactPerson.setAdapter(new ContactPersonAdapter(
                    fragmentActivity, contactPersonsList));
            // Suggestions appear after one typed character.
            autoCompleteTextViewDocumentContactPerson.setThreshold(1);
            if (modeAdditional != 6) {
                startGetDocNrFormatProcedure();
            } else {
                // Set here, once suggestions exist, from the person onCreateView took from the
                // current document.
                if (currentlySelectedConntactPerson != null) {
                    autoCompleteTextViewDocumentContactPerson.setText(currentlySelectedConntactPerson.getName());
                }
                Document currentDoc = SelectedWarehouseData.getInstance().getCurrentDocument();
                if (currentDoc != null) {
                    String remarks = currentDoc.getRemarks();
                    if (!TextUtils.isEmpty(remarks)) {
                        editTextDocumentRemarks.setText(remarks);
                    }
                }
                progressBar.setVisibility(View.GONE);
                enableViews(true);
            }
        }
    }

    @Override
    public void onGetMatchingDocNrProcedureResult(ArrayList<Document> documentsList) {
    }

    /**
     * Fills the order field from the loaded orders. Entries with id 0 or below are left out of
     * both the map and the suggestions. Two orders with the same name both appear as suggestions,
     * but the map keeps only the later one.
     */
    public void onGetDocumentGotResult(ArrayList<Document> documents) {
        Log.e(LomagApplication.APP_TAG, "NewDocumentFragment - onGetDocumentGotResult " + documents.size());
        List<String> docNames = new ArrayList<String>();
        for (Document currentDoc : documents) {
            if (currentDoc.getId() > 0) {
                orderByNumber.put(currentDoc.getDocName(), currentDoc);
                docNames.add(currentDoc.getDocName());
            }
        }
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            // Rows use document_elem as their layout; matching is by substring, as done in
            // AutoSuggestAdapter.
            AutoSuggestAdapter autoSuggestAdapter = new AutoSuggestAdapter(fragmentActivity, R.layout.document_elem, docNames);
            editOrderNr.setAdapter(autoSuggestAdapter);
            editOrderNr.setThreshold(0);
        }
    }

    @Override
    public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> itemsList) {
    }

    /**
     * Shows the up arrow and app title, hides the activity's menu and refresh items, then
     * invalidates the options menu so the change is applied.
     */
    private void setActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        // The bar is set up again on every resume.
        setActionBar();
        super.onResume();
    }

    /**
     * Looks up the views from the inflated layout. It must run before setViewsVisibility and the
     * listener setup, which use these fields; addAccount is found later in onCreateView.
     */
    private void findViews(View view) {
        autoCompleteTextViewDocumentContactPerson = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextViewContactPerson);
        editTextDocumentNr = (EditText) view.findViewById(R.id.editTextNr);
        textOrderNr = (TextView) view.findViewById(R.id.textOrderNr);
        textViewContactPerson = (TextView) view.findViewById(R.id.textViewContactPerson);
        editOrderNr = (AutoCompleteTextView) view.findViewById(R.id.editOrderNr);
        editTextDocumentRemarks = (EditText) view.findViewById(R.id.editTextRemarks);
        relativeLayoutAddItems = (RelativeLayout) view.findViewById(R.id.relativeLayoutButtonAdd);
        relativeLayoutAddSerialNrs = (RelativeLayout) view.findViewById(R.id.relativeLayoutButtonAddSerialNr);
        relativeLayoutAddLocalization = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddLocalization);
        linearLayoutAutocompleteContact = (LinearLayout) view.findViewById(R.id.linearLayoutAutocompleteContact);
        textViewContactPersonError = (TextView) view.findViewById(R.id.textViewContactPersonError);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarAddDoc);
        textviewExistsDocNrError = (TextView) view.findViewById(R.id.textViewDocNrError);
        textViewAddItems = (TextView) view.findViewById(R.id.textViewAddItems);
        relativeLayoutButtonAdd_bottom = (RelativeLayout) view.findViewById(R.id.relativeLayoutButtonAdd_bottom);
        textViewReceiptsPreview = (TextView) view.findViewById(R.id.textViewReceiptsPreview);
        listViewItemsReceiptPreview = (ListView) view.findViewById(R.id.listViewItemsReceiptPreview);
    }

    /**
     * Toggles the inputs together, including the add-items button, whose enabled state also gates
     * the shortcuts in onKeyDown. The serial and location buttons are left as they are.
     */
    private void enableViews(boolean enable) {
        editTextDocumentNr.setEnabled(enable);
        editTextDocumentRemarks.setEnabled(enable);
        autoCompleteTextViewDocumentContactPerson.setEnabled(enable);
        addAccount.setEnabled(enable);
        relativeLayoutAddItems.setEnabled(enable);
    }

    /**
     * Add-items click. It validates the order and contact fields, locks the form, puts the session
     * in item mode without serials and checks the number; the rest runs in onIsDocNrProcedure.
     */
    private void setAddItemsListener() {
        relativeLayoutAddItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (areFieldsValid()) {
                    progressBar.setVisibility(View.VISIBLE);
                    enableViews(false);
                    SelectedWarehouseData.getInstance().setSN(false);
                    SelectedWarehouseData.getInstance().setMode(SelectedWarehouseData.MODE_ITEMS);
                    startIsDocNrProcedure(editTextDocumentNr.getText().toString(), IsDocNrProcedure.MODE_ADD_ITEMS);
                }
            }
        });
    }

    /**
     * Checks the order field, and after it the contact, only for type 2 with picking mode 4; every
     * other case returns true without checks. The picked order id is reset to 0 first, so an order
     * from an earlier attempt is not reused. Example: "Z/1" that is not a key of orderByNumber
     * sets isOK to false and shows the order error, while a known order stores its id and name in
     * SelectedWarehouseData.
     */
    private boolean areFieldsValid() {
        boolean isOK = true;
        SelectedWarehouseData.getInstance().setDocWzPicking(0);
        int modeWzPicking = SelectedWarehouseData.getInstance().getModeWzPicking();
        if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 2 &&
                modeWzPicking == 4) {
            // The order text is matched as typed, without trimming.
            String order = editOrderNr.getText().toString();
            if (orderByNumber.containsKey(order)) {
                Document document = orderByNumber.get(order);
                if (document != null && document.getId() > 0) {
                    SelectedWarehouseData.getInstance().setDocWzPicking(document.getId());
                    SelectedWarehouseData.getInstance().setDocWzNamePicking(document.getDocName());
                } else {
                    isOK = false;
                }
            } else {
                isOK = false;
            }
            if (!isOK) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.order_picking_error))
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            } else {
                // validateContactPerson runs first and may select the contact from the typed text,
                // so the mandatory test sees that choice.
                if (validateContactPerson() && SelectedWarehouseData.getInstance().getAccountMandatory() && currentlySelectedConntactPerson == null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.account_mandatory_error))
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    isOK = false;
                }
            }

        }

        return isOK;
    }

    /**
     * Serial click. No fields are validated here; the session is put in serial mode, and the
     * number check decides whether the document is added before the listener starts the serial
     * flow.
     */
    private void setAddSerialNumbersListener() {
        relativeLayoutAddSerialNrs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                enableViews(false);
                SelectedWarehouseData.getInstance().setSN(true);
                SelectedWarehouseData.getInstance().setMode(SelectedWarehouseData.MODE_SERIALS);
                startIsDocNrProcedure(editTextDocumentNr.getText().toString(), IsDocNrProcedure.MODE_ADD_SERIALS);
            }
        });
    }

    /**
     * Location click. It works like the item click but in multi-location mode, so
     * onAddDocumentProcedure opens the multi-location entry screen.
     */
    private void setAddMultiLocationListener() {
        relativeLayoutAddLocalization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                enableViews(false);
                SelectedWarehouseData.getInstance().setSN(false);
                SelectedWarehouseData.getInstance().setMode(SelectedWarehouseData.MODE_MULTI_LOCALIZATION);
                startIsDocNrProcedure(editTextDocumentNr.getText().toString(), IsDocNrProcedure.MODE_MULTI_LOCALIZATION);
            }
        });
    }

    /**
     * Bottom save button, bound only when the layout has it. It sets modeAdditionalMulti to 7 and
     * goes straight to startAddingDoc, skipping the number check. With 7 set,
     * onAddDocumentProcedure only pops the back stack and opens no entry screen.
     */
    private void setSaveListener() {
        if (relativeLayoutButtonAdd_bottom != null) {
            relativeLayoutButtonAdd_bottom.setOnClickListener(view -> {
                progressBar.setVisibility(View.VISIBLE);
                enableViews(false);
                SelectedWarehouseData.getInstance().setModeAdditionalMulti(7);
                startAddingDoc();
            });
        }
    }

    /**
     * Builds the form, resets or restores the session state, wires the listeners, locks the inputs
     * and starts the loading chain. The inputs are unlocked by the chain's last step.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears serials left from a previous document before anything reads them.
        SelectedWarehouseData.getInstance().setSeriesNrList(null);
        documentId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        modeAdditional = SelectedWarehouseData.getInstance().getModeAdditional();
        View linearLayout = inflater.inflate(R.layout.fragment_new_document, null);
        findViews(linearLayout);
        setViewsVisibility();
        // Outside mode 6 the session starts fresh: no pending element, no inventory item and an
        // empty element list.
        if (modeAdditional != 6) {
            SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);
            SelectedWarehouseData.getInstance().setItemAddedToInv(null);
            SelectedWarehouseData.getInstance().clearListDocElemet();
        } else {
            // Mode 6 refills the number, contact and remarks from the current document. The
            // contact's name is looked up in contactPersonsByNIP, which is still empty on first
            // creation, so the field text normally comes later from onGetContactPersonsGotResult.
            Document document = SelectedWarehouseData.getInstance().getCurrentDocument();
            if (document != null) {
                editTextDocumentNr.setText(document.getDocName());
                String nip = "";
                if (document.getContactPerson() != null) {
                    nip = document.getContactPerson().getName();
                    currentlySelectedConntactPerson = document.getContactPerson();
                }
                if (!TextUtils.isEmpty(nip) && contactPersonsByNIP.containsKey(nip)) {
                    autoCompleteTextViewDocumentContactPerson.setText(contactPersonsByNIP.get(nip).getName());
                }
                String remarks = document.getRemarks();
                if (!TextUtils.isEmpty(remarks)) {
                    editTextDocumentRemarks.setText(remarks);
                }
            }
        }
        // Hides the number error as soon as the number is edited.
        editTextDocumentNr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                textviewExistsDocNrError.setVisibility(View.GONE);
            }
        });

        setAddItemsListener();
        setAddSerialNumbersListener();
        setAddMultiLocationListener();
        setSaveListener();
        autoCompleteTextViewDocumentContactPerson.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                textViewContactPersonError.setVisibility(View.GONE);
            }
        });
        // When the field loses focus, a value that is a key of contactPersonsByNIP is replaced by
        // that person's name.
        autoCompleteTextViewDocumentContactPerson.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                String enteredValue = autoCompleteTextViewDocumentContactPerson.getText().toString();
                if (!b && contactPersonsByNIP.containsKey(enteredValue))
                    autoCompleteTextViewDocumentContactPerson.setText(contactPersonsByNIP.get(enteredValue).getName());
            }
        });
        // Tapping an empty field lists all suggestions, since typing alone would stay below the
        // one-character threshold.
        autoCompleteTextViewDocumentContactPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enteredValue = autoCompleteTextViewDocumentContactPerson.getText().toString();

                if (enteredValue.isEmpty()) {
                    autoCompleteTextViewDocumentContactPerson.showDropDown();
                }
            }
        });
        editOrderNr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed text that names a known order picks that order's contact. The lookup key
                // is the order's contact person name or, failing that, its contractor name. It is
                // tried first in the NIP map and then in the name map. Example: an order with no
                // contact person and contractor name "K1" that is a key of contactPersonNames
                // selects that person and writes the name into the contact field.
                String enteredValue = editable.toString().trim();

                if (orderByNumber.containsKey(enteredValue)) {
                    Document document = orderByNumber.get(enteredValue);
                    String nip = "";
                    if (document.getContactPerson() != null) {
                        nip = document.getContactPerson().getName();
                    } else if (document.getContractorName() != null) {
                        nip = document.getContractorName();
                    }
                    if (!TextUtils.isEmpty(nip)) {
                        if (contactPersonsByNIP.containsKey(nip)) {
                            currentlySelectedConntactPerson = contactPersonsByNIP.get(nip);
                            autoCompleteTextViewDocumentContactPerson.setText(currentlySelectedConntactPerson.getName());
                        } else if (contactPersonNames.containsKey(nip)) {
                            currentlySelectedConntactPerson = contactPersonNames.get(nip);
                            autoCompleteTextViewDocumentContactPerson.setText(currentlySelectedConntactPerson.getName());
                        }
                    }
                }
            }
        });
        editOrderNr.setOnFocusChangeListener((view, b) -> {
            String enteredValue = editOrderNr.getText().toString();
            if (!b && orderByNumber.containsKey(enteredValue)) {
                Document document = orderByNumber.get(enteredValue);
                if (document != null) {
                    editOrderNr.setText(document.getDocName());
                }
            }
        });
        // Tapping an empty order field shows all loaded orders.
        editOrderNr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enteredValue = editOrderNr.getText().toString();

                if (enteredValue.isEmpty()) {
                    editOrderNr.showDropDown();
                }
            }
        });
        // Opens NewAccountFragment over this one, prefilled with the contact text and the document
        // type.
        addAccount = (ImageView) linearLayout.findViewById(R.id.addAccount);
        addAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container, NewAccountFragment.newInstance(autoCompleteTextViewDocumentContactPerson.getText().toString(),
                        SelectedWarehouseData.getInstance().getCurrentDocType(), new NewAccountFragment.Listener() {
                            @Override
                            public void onAccountAdded(String nameOfTheAccount) {
                                progressBar.setVisibility(View.VISIBLE);
                                editTextDocumentNr.setEnabled(false);
                                editTextDocumentRemarks.setEnabled(false);
                                autoCompleteTextViewDocumentContactPerson.setEnabled(false);
                                addAccount.setEnabled(false);
                                relativeLayoutAddItems.setEnabled(false);
                                autoCompleteTextViewDocumentContactPerson.setText(nameOfTheAccount);
                                startGetContactPersonProcedure();
                                int modeWzPicking = SelectedWarehouseData.getInstance().getModeWzPicking();
                                if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 2 &&
                                        modeWzPicking == 4) {
                                    startGetDocumentsProcedure(15);
                                }
                            }
                        }), NewAccountFragment.class.getName());
                transaction.addToBackStack(NewAccountFragment.class.getName());
                transaction.commit();
            }
        });
        // Types 5 and 7 have no contact person: the label, field and add-account icon are hidden
        // and focus goes to the number. Hiding the field also turns off the mandatory-account
        // check in startAddingDoc, which needs the field to be visible.
        if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() != 5 &&
                SelectedWarehouseData.getInstance().getCurrentDocType().getId() != 7) {
            autoCompleteTextViewDocumentContactPerson.requestFocus();
        } else {
            textViewContactPerson = (TextView) linearLayout.findViewById(R.id.textViewContactPerson);
            textViewContactPerson.setVisibility(View.GONE);
            autoCompleteTextViewDocumentContactPerson.setVisibility(View.GONE);
            addAccount.setVisibility(View.GONE);
            editTextDocumentNr.requestFocus();
        }
        // The inputs stay locked until the loading chain ends, in
        // onGetItemsWithSerialNrSupportProcedure or, in mode 6, in onGetContactPersonsGotResult.
        progressBar.setVisibility(View.VISIBLE);
        editTextDocumentNr.setEnabled(false);
        editTextDocumentRemarks.setEnabled(false);
        autoCompleteTextViewDocumentContactPerson.setEnabled(false);
        addAccount.setEnabled(false);
        relativeLayoutAddItems.setEnabled(false);
        // A new document starts with the first-time flag set. That flag makes onIsDocNrProcedure
        // check the number and makes onAddDocumentProcedure reset the serial maps.
        if (modeAdditional != 6) {
            SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);
            SelectedWarehouseData.getInstance().setModeAdditionalMulti(0);
        }
        List<DocumentElement> documentElements = SelectedWarehouseData.getInstance().getListDocElemet();
        // The preview lists the elements already held in the session.
        recepitsListAdapter = new ChangeLocationListAdapter(getActivity(), documentElements);
        listViewItemsReceiptPreview.setAdapter(recepitsListAdapter);

        int modeWzPicking = SelectedWarehouseData.getInstance().getModeWzPicking();
        if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 2 &&
                modeWzPicking == 4) {
            // Picking mode needs the order list; this request runs alongside the chain, and 15 is
            // passed through as the procedure's count.
            startGetDocumentsProcedure(15);
        }
        // The contact person chain starts when this request returns, so its result is there when
        // the number pattern is built.
        startGetMainCompanyProcedure();
        return linearLayout;
    }

    /**
     * Head of the loading chain; its result arrives in onGetMainCompanyProcedure.
     */
    private void startGetMainCompanyProcedure() {
        GetMainCompanyProcedure procedure = new GetMainCompanyProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs after the document is added, or directly from onIsDocNrProcedure once it exists. Each
     * call clears the ready-to-save, picking and multi-location flags and then opens the next
     * screen. The serial flag goes to the listener; item mode opens element entry with scanning;
     * multi-location mode opens its own screen; type 27 opens element entry. modeAdditionalMulti 7
     * only pops the back stack.
     */
    private void onAddDocumentProcedure() {
        //initialize maps with serials and items used in receipts, once per new document
        if (SelectedWarehouseData.getInstance().isFirstTimeAddingItems()) {
            SelectedWarehouseData.getInstance().setSerialsOnInv(null);
            SelectedWarehouseData.getInstance().setWasUsedOnInventory(new HashMap<>());
        }
        SelectedWarehouseData.getInstance().setIsReadyToSaveDoc(false);
        SelectedWarehouseData.getInstance().setFirstTimeAddingItems(false);
        //reset variables
        SelectedWarehouseData.getInstance().setAddWzPicking(false);
        SelectedWarehouseData.getInstance().setAddMultiLocation(null);
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            // The serial flag is tested first, so a serial click always goes to the listener
            // whatever the mode.
            if (SelectedWarehouseData.getInstance().getSN()) {
                listener.onAddNewSerialButtonClicked(NewDocumentFragment.this);
            } else if (SelectedWarehouseData.getInstance().getMode() == SelectedWarehouseData.MODE_ITEMS && SelectedWarehouseData.getInstance().getCurrentDocType().getId() != 27) {
                MainActivity mainFragment = (MainActivity) fragmentActivity;
                mainFragment.popBackStack();
                int modeAdditional = SelectedWarehouseData.getInstance().getModeAdditionalMulti();
                if (modeAdditional != 7) {
                    mainFragment.showAddDocumentElementFragment(null);
                    if (!SettingsFragment.isManualScanMode(mainFragment)) {
                        mainFragment.startScanning(301);
                    }
                }
            } else if (SelectedWarehouseData.getInstance().getMode() == SelectedWarehouseData.MODE_MULTI_LOCALIZATION) {
                MainActivity mainFragment = (MainActivity) fragmentActivity;
                mainFragment.popBackStack();
                int modeAdditional = SelectedWarehouseData.getInstance().getModeAdditionalMulti();
                if (modeAdditional != 7) {
                    mainFragment.showAddDocumentElementMultiLocationFragment(null);
                }
            } else if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 27) {
                MainActivity mainFragment = (MainActivity) fragmentActivity;
                mainFragment.popBackStack();
                int modeAdditional = SelectedWarehouseData.getInstance().getModeAdditionalMulti();
                if (modeAdditional != 7) {
                    mainFragment.showAddDocumentElementFragment(null);
                    if (!SettingsFragment.isManualScanMode(mainFragment)) {
                        mainFragment.startScanning(301);
                    }
                }
            } else {
                listener.onAddNewSerialButtonClicked(NewDocumentFragment.this);
            }
        }
    }

    /**
     * Resolves the typed contact text and returns whether it is acceptable. Empty text or a known
     * name is accepted, and the person is the map entry; for empty text that is null, because
     * empty names are never stored. A known NIP key is accepted and rewritten as the name.
     * Anything else shows the contact error, unlocks the form and returns false.
     */
    private boolean validateContactPerson() {
        currentlySelectedConntactPerson = null;
        String enteredContactPersonText = autoCompleteTextViewDocumentContactPerson.getText().toString();
        String order = "";
        int modeWzPicking = SelectedWarehouseData.getInstance().getModeWzPicking();
        // In picking mode an empty contact field falls back to the selected order's contractor
        // name, so the order alone can supply the contact.
        if (TextUtils.isEmpty(enteredContactPersonText) &&
                SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 2 &&
                modeWzPicking == 4) {
            order = editOrderNr.getText().toString();
            if (orderByNumber.containsKey(order)) {
                Document document = orderByNumber.get(order);
                if (document != null && document.getContractorName() != null) {
                    enteredContactPersonText = document.getContractorName();
                }
            }
        }
        if (enteredContactPersonText.isEmpty() == false &&
                contactPersonNames.containsKey(enteredContactPersonText) == false) {
            if (contactPersonsByNIP.containsKey(enteredContactPersonText)) {
                currentlySelectedConntactPerson = contactPersonsByNIP.get(enteredContactPersonText);
                textViewContactPersonError.setVisibility(View.GONE);
                autoCompleteTextViewDocumentContactPerson.setText(currentlySelectedConntactPerson.getName());
                return true;
            } else {
                progressBar.setVisibility(View.GONE);
                relativeLayoutAddItems.setEnabled(true);
                editTextDocumentNr.setEnabled(true);
                editTextDocumentRemarks.setEnabled(true);
                autoCompleteTextViewDocumentContactPerson.setEnabled(true);
                addAccount.setEnabled(true);
                textViewContactPersonError.setVisibility(View.VISIBLE);

                return false;
            }
        } else {
            currentlySelectedConntactPerson = contactPersonNames.get(enteredContactPersonText);
            textViewContactPersonError.setVisibility(View.GONE);
            return true;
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
     * Asks for existing document names matching the prepared pattern; the list comes back to
     * onGetMatchingDocumentNrProcedure.
     */
    private void startGetMatchingDocNrProcedure(String pattern) {
        GetMatchingDocNrProcedure procedure = new GetMatchingDocNrProcedure(pattern);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetContactPersonProcedure() {
        GetContactPersonProcedure procedure = new GetContactPersonProcedure(SelectedWarehouseData.getInstance().getCurrentDocType());
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * count is passed through unchanged to GetActualDocumentsProcedure.
     */
    private void startGetDocumentsProcedure(int count) {
        GetActualDocumentsProcedure procedure = new GetActualDocumentsProcedure(getActivity(), count);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marks the current document as empty before the add. The new document is built from the form
     * as it stands at this moment.
     */
    private void startAddDocumentProcedure(Date date) {
        SelectedWarehouseData.getInstance().setCurrentDocumentEmpty(true);
        AddDocumentProcedure procedure = new AddDocumentProcedure(createDocumentFromFields(date));
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Picks the format key for the document type id. An unknown id logs an error and falls back to
     * the key used for type 1, so the chain still goes on.
     */
    private void startGetDocNrFormatProcedure() {
        GetDocumentNrFormatProcedure procedure;
        DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
        if (docType.getId() == 1) {
            procedure = new GetDocumentNrFormatProcedure("Dostawa");
        } else if (docType.getId() == 2) {
            procedure = new GetDocumentNrFormatProcedure("Sprzedaz");
        } else if (docType.getId() == 5) {
            procedure = new GetDocumentNrFormatProcedure("Remanent");
        } else if (docType.getId() == 6) {
            procedure = new GetDocumentNrFormatProcedure("Korekta");
        } else if (docType.getId() == 7) {
            procedure = new GetDocumentNrFormatProcedure("ArkuszSpisowy");
        } else if (docType.getId() == 27) {
            procedure = new GetDocumentNrFormatProcedure("ZmianaLokalizacji");
        } else if (docType.getId() == 11) {
            procedure = new GetDocumentNrFormatProcedure("PrzychodWewnetrzny");
        } else if (docType.getId() == 10) {
            procedure = new GetDocumentNrFormatProcedure("RozchodWewnetrzny");
        } else {
            Log.e(LomagApplication.APP_TAG, "NewDocumentFragment - startGetDocNrFormatProcedure -unknown doc type");
            procedure = new GetDocumentNrFormatProcedure("Dostawa");
        }
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks whether the number exists; the answer arrives in onIsDocNrProcedure, and mode is passed
     * through to the procedure.
     */
    private void startIsDocNrProcedure(String nr, int mode) {
        IsDocNrProcedure procedure = new IsDocNrProcedure(nr, mode);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the progress bar is hidden; the inputs keep their current enabled state.
     */
    public void cancelClicked() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Adds one serial to the open document. Type 27 uses the location-change procedure with the
     * location the serial leaves; every other type adds an element from the serial. On a true
     * result both listeners show a confirmation, replace the session's serial list with this
     * single serial and rebuild the preview from the element list. Any other result shows the
     * no-serial message, and the form is unlocked either way.
     */
    public void startAddSerialNrProcedure(final String serial, Location locationWithSerialNrRemoved) {
        if (documentId == 27) {
            AddSerialsToLocationChangeDocumentProcedure procedure = new AddSerialsToLocationChangeDocumentProcedure(
                    serial, locationWithSerialNrRemoved);
            new ProcedureExecutionAsyncTask(procedure, new ProcedureExecutionAsyncTask.ProcedureExecutionListener() {
                @Override
                public void onProcedureExecuted(Object result, Procedure procedure) {
                    progressBar.setVisibility(View.GONE);
                    AddSerialsToLocationChangeDocumentProcedure localProcedure = (AddSerialsToLocationChangeDocumentProcedure) procedure;
                    if (result.equals(true)) {
                        //save serial nr on list of serials added to current doc:
                        Toast.makeText(getActivity(),
                                String.format(getString(R.string.serial_nr_added_successfully), serial), Toast.LENGTH_LONG).show();
                        enableViews(true);
                        Collection<SerialNumber> collection = new ArrayList<SerialNumber>();
                        SerialNumber sn = new SerialNumber();
                        sn.setSerialNr(serial);
                        collection.add(sn);
                        SelectedWarehouseData.getInstance().setSeriesNrList(collection);
                        List<DocumentElement> documentElements = SelectedWarehouseData.getInstance().getListDocElemet();
                        recepitsListAdapter = new ChangeLocationListAdapter(getActivity(), documentElements);
                        listViewItemsReceiptPreview.setAdapter(recepitsListAdapter);
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.serial_nr_no_serial), Toast.LENGTH_LONG).show();
                        enableViews(true);
                    }
                }

                // Connection failures are forwarded the same way as in the fragment's own
                // onConnectionFailed.
                @Override
                public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception exp) {
                    Log.i(LomagApplication.APP_TAG, "NewDocumentFragment - onConnectionFailed - procedure:" + procedure);
                    FragmentActivity activity = getActivity();
                    if(activity != null) {
                        ((MainActivity) activity).onConnectionFailed(procedure, procedureExecutionListener, exp);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AddElementFromSerialNrProcedure procedure = new AddElementFromSerialNrProcedure(serial);
            new ProcedureExecutionAsyncTask(procedure, new ProcedureExecutionAsyncTask.ProcedureExecutionListener() {
                @Override
                public void onProcedureExecuted(Object result, Procedure procedure) {
                    progressBar.setVisibility(View.GONE);
                    AddElementFromSerialNrProcedure localProcedure = (AddElementFromSerialNrProcedure) procedure;
                    if (result.equals(true)) {
                        //save serial nr on list of serials added to current doc:
                        Toast.makeText(getActivity(),
                                String.format(getString(R.string.serial_nr_added_successfully), serial), Toast.LENGTH_LONG).show();
                        enableViews(true);
                        Collection<SerialNumber> collection = new ArrayList<SerialNumber>();
                        SerialNumber sn = new SerialNumber();
                        sn.setSerialNr(serial);
                        collection.add(sn);
                        SelectedWarehouseData.getInstance().setSeriesNrList(collection);
                        List<DocumentElement> documentElements = SelectedWarehouseData.getInstance().getListDocElemet();
                        recepitsListAdapter = new ChangeLocationListAdapter(getActivity(), documentElements);
                        listViewItemsReceiptPreview.setAdapter(recepitsListAdapter);
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.serial_nr_no_serial), Toast.LENGTH_LONG).show();
                        enableViews(true);
                    }
                }

                // Same forwarding as in the location-change branch above.
                @Override
                public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception exp) {
                    Log.i(LomagApplication.APP_TAG, "NewDocumentFragment - onConnectionFailed - procedure:" + procedure);
                    FragmentActivity activity = getActivity();
                    if(activity != null) {
                        ((MainActivity) activity).onConnectionFailed(procedure, procedureExecutionListener, exp);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void startGetItemsNamesAndCodesProcedure(Warehouse warehouse) {
        GetItemsNamesAndCodes procedure = new GetItemsNamesAndCodes(warehouse);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * null is passed as the procedure's argument. The result finishes the chain in
     * onGetItemsWithSerialNrSupportProcedure.
     */
    private void startGetItemsWithSerialNrSupportProcedure() {
        GetItemsWithSerialNrSupport procedure = new GetItemsWithSerialNrSupport(null);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the next free number from the documents that match the pattern, then moves the chain on
     * to item names and codes. The loop only logs. With a null list nothing further is started.
     */
    private void onGetMatchingDocumentNrProcedure(ArrayList<Document> documents) {
        if (documents != null) {
            Log.e("pattern ", pattern);
            try {
                Log.e("onGetMatchingDocumentNrProcedure documents.size() ", " " + documents.size());
                for (int i = 0; i < documents.size(); i++) {
                    Document currentDocument = documents.get(i);
                    currentDocument.getDocName();
                    Log.e("getId ", "" + currentDocument.getId());
                    Log.e("getDocName ", currentDocument.getDocName());
                }
            } catch (Exception e) {
                Log.e("onGetMatchingDocumentNrProcedure ", e.toString());
            }
            // findNextDocumentNr gets the pattern with its $ markers, not the query form used for
            // the request.
            editTextDocumentNr.setText(DocumentNrCounting.findNextDocumentNr(documents, pattern));
            startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
        }
    }

    /**
     * A helper task converts the ResultSet and gets this fragment as its GetResultInterface; the
     * chain resumes in onGetItemsNamesAndCodesGotResult.
     */
    private void onGetItemsNamesAndCodesProcedure(ResultSet result) {
        GetItemNameAndCodesResultProcedureAsyncTask getitemnameandcodesresultprocedureasynctask =
                new GetItemNameAndCodesResultProcedureAsyncTask(this, result);
        getitemnameandcodesresultprocedureasynctask.execute();
    }

    /**
     * Last step of the loading chain outside mode 6: hides the progress bar and unlocks the
     * inputs.
     */
    private void onGetItemsWithSerialNrSupportProcedure() {
        progressBar.setVisibility(View.GONE);
        editTextDocumentNr.setEnabled(true);
        editTextDocumentRemarks.setEnabled(true);
        autoCompleteTextViewDocumentContactPerson.setEnabled(true);
        addAccount.setEnabled(true);
        relativeLayoutAddItems.setEnabled(true);
    }

    /**
     * Once a document has been added, the first-time flag is false, and later clicks skip the
     * number check and go straight to the next screen. On first use a true result shows the number
     * error and unlocks the form, while a false result starts the add.
     */
    private void onIsDocNrProcedure(IsDocNrProcedure procedure) {
        if (!SelectedWarehouseData.getInstance().isFirstTimeAddingItems()) {
            onAddDocumentProcedure();
        } else {
            if (procedure.isResult()) {
                progressBar.setVisibility(View.GONE);
                relativeLayoutAddItems.setEnabled(true);
                editTextDocumentNr.setEnabled(true);
                editTextDocumentRemarks.setEnabled(true);
                autoCompleteTextViewDocumentContactPerson.setEnabled(true);
                addAccount.setEnabled(true);
                textviewExistsDocNrError.setVisibility(View.VISIBLE);
            } else {
                textviewExistsDocNrError.setVisibility(View.GONE);
                startAddingDoc();
            }
        }
    }

    /**
     * Called from the number check and from the bottom save button. The contact is validated
     * first. The add is blocked only when an account is mandatory, no person is selected and the
     * contact field and its layout are visible; otherwise the document is added with the current
     * time.
     */
    public void startAddingDoc() {
        if (validateContactPerson()) {
            // an account is mandatory, but none is selected while the contact field is shown
            if (SelectedWarehouseData.getInstance().getAccountMandatory() &&
                    currentlySelectedConntactPerson == null &&
                    linearLayoutAutocompleteContact.getVisibility() == View.VISIBLE &&
                    autoCompleteTextViewDocumentContactPerson != null &&
                    autoCompleteTextViewDocumentContactPerson.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
                enableViews(true);
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.account_mandatory_error))
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            } else {
                Date date = new Date();
                startAddDocumentProcedure(date);
            }
        }
    }

    /**
     * Builds the document from the form and the session, after clearing the session's element
     * list. In mode 6 the id of the current document is carried over; otherwise the id stays at
     * Document's default. The user id comes from AndroidUserData.
     */
    private Document createDocumentFromFields(Date date) {
        SelectedWarehouseData.getInstance().clearListDocElemet();
        Document doc = new Document();
        if (modeAdditional == 6) {
            Document document = SelectedWarehouseData.getInstance().getCurrentDocument();
            if (document != null) {
                doc.setId(document.getId());
            }
        }
        doc.setName(editTextDocumentNr.getText().toString());
        doc.setDocumentType(SelectedWarehouseData.getInstance().getCurrentDocType());
        doc.setDate(date);
        doc.setRemarks(editTextDocumentRemarks.getText().toString());
        doc.setContactPerson(currentlySelectedConntactPerson);
        doc.setWarehouse(SelectedWarehouseData.getInstance().getSelectedWarehouse());
        User user = new User();
        user.setId(AndroidUserData.getInstance().getUser(getActivity()));
        doc.setUser(user);
        return doc;
    }

    /**
     * A helper task turns the ResultSet into a list, and the chain resumes in
     * onGetContactPersonsGotResult.
     */
    private void onGetContactPersonProcedure(ResultSet result) {
        GetContactPersonResultProcedureAsyncTask getcontactpersonresultprocedurelistener = new GetContactPersonResultProcedureAsyncTask(this, result);
        getcontactpersonresultprocedurelistener.execute();
    }

    /**
     * Number-format step. accountMandatory is reset to false first, so a missing format leaves it
     * off. With a format, the pattern is built from the document type, warehouse name, format
     * value and the first main-company account name, which is empty when that list is empty; the
     * chain then runs the matching-number query. Without one, the number field is left as it is
     * and the chain skips to item names and codes.
     */
    private void onGetDocumentNrFormatProcedure(SettingsObject docFormat) {
        SelectedWarehouseData.getInstance().setAccountMandatory(false);
        if (docFormat != null) {
            SelectedWarehouseData.getInstance().setAccountMandatory(docFormat.getAccountMandatory());
            try {
                Log.e("onGetDocumentNrFormatProcedure docFormat.getValue() ", "" + docFormat.getValue());
                Log.e("onGetDocumentNrFormatProcedure SelectedWarehouseData.getCurrentDocType() ", "" + SelectedWarehouseData.getInstance().getCurrentDocType());
                Log.e("onGetDocumentNrFormatProcedure SelectedWarehouseData.getName() ", "" + SelectedWarehouseData.getInstance().getSelectedWarehouse().getName());
            } catch (Exception e) {
                Log.e("onGetDocumentNrFormatProcedure ", "" + e.toString());
            }
            String identifier = "";
            if (contactPersonArrayList.size() > 0)
                identifier = contactPersonArrayList.get(0).getNameAccount();
            pattern = DocumentNrCounting.NumeracjaZeWzoru(SelectedWarehouseData.getInstance().getCurrentDocType(),
                    SelectedWarehouseData.getInstance().getSelectedWarehouse().getName(),
                    docFormat.getValue(), identifier);
            // The first $ becomes "[0-9]%" and every later $ becomes "_". Example: the pattern
            // "A/$$$/2" is sent as "A/[0-9]%__/2".
            startGetMatchingDocNrProcedure(pattern.replaceFirst("\\$", "[0-9]%").replaceAll("\\$", "_"));
        } else {
            startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
        }
    }

    /**
     * Suggestion adapter for the order field. items is the list handed to ArrayAdapter, so
     * filtering clears and refills it. tempItems is a copy made at construction and is the full
     * set that every filter searches.
     */
    public class AutoSuggestAdapter extends ArrayAdapter {
        private Context context;
        private int resource;
        private List<String> items;
        private List<String> tempItems;
        private List<String> suggestions;

        public AutoSuggestAdapter(Context context, int resource, List<String> items) {
            super(context, resource, 0, items);
            this.context = context;
            this.resource = resource;
            this.items = items;
            tempItems = new ArrayList<String>(items);
            suggestions = new ArrayList<String>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is reused when given. Text is set only when the row layout's root is a
            // TextView.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resource, parent, false);
            }
            String country = items.get(position);
            if (country != null) {
                if (convertView instanceof TextView) {
                    ((TextView) convertView).setText(country);
                }
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return nameFilter;
        }

        /**
         * One filter instance serves every lookup on this adapter.
         */
        Filter nameFilter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return (String) resultValue;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if (constraint != null) {
                    List<String> suggestions = new ArrayList<String>();
                    for (String country : tempItems) {
                        if (country != null) {
                            if (country.trim().toLowerCase().contains(constraint.toString().trim().toLowerCase())) {
                                suggestions.add(country);
                            }
                        }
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
                List<String> filterList = (ArrayList<String>) results.values;
                if (results != null && results.count > 0) {
                    clear();
                    for (String country : filterList) {
                        add(country);
                        notifyDataSetChanged();
                    }
                }
            }
        };
    }
}
