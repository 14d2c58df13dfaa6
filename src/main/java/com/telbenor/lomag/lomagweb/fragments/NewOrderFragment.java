/*
 * Drives the form for starting a new order-type document: the user picks a contact person by name
 * or NIP, edits a suggested number and remarks, and chooses a payment type and a status. The
 * button then opens the articles screen with the collected OrderData. On creation the form is
 * locked and four server procedures are sent in parallel. The main company reply starts a chain
 * that runs, one after another, contact persons, number format, matching existing numbers, item
 * names and codes, and serial-number items; only the last step unlocks the form. Payment types and
 * statuses fill their spinners separately, each requesting its default entry once the full list is
 * in, and every request reports back here and is sorted by procedure type. Shared state such as
 * the current document type, the warehouse and the adding flags lives in the SelectedWarehouseData
 * singleton, which this screen both reads and resets.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.ContactPersonAdapter;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddElementFromSerialNrProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetAccountSettingsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetContactPersonProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDocumentNrFormatProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsNamesAndCodes;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSerialNrSupport;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMainCompanyProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMatchingDocOrderNrProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetOrderStatusDefaultProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetOrderStatusProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPaymentTypesDefaultProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPaymentTypesProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.IsDocNrProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetContactPersonResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetItemNameAndCodesResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.OrderData;
import com.telbenor.lomag.lomagweb.db.toobjects.OrderStatus;
import com.telbenor.lomag.lomagweb.db.toobjects.PaymentTypes;
import com.telbenor.lomag.lomagweb.db.toobjects.SettingsObject;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.DocumentNrCounting;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Every request started with this as listener reports back through onProcedureExecuted or
 * onConnectionFailed. GetResultInterface is the channel for the separate tasks that turn
 * ResultSets into contact persons and item names.
 */
public class NewOrderFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, GetResultInterface, OnKeyDownListener {

    /**
     * Host callback used by onAddDocumentProcedure outside item mode; onAttach requires the host
     * activity to implement it.
     */
    public interface NewOrderFragmentListener {
        void onAddNewOrderButtonClicked(NewOrderFragment newOrderFragment);
    }

    /**
     * Set in onAttach from the same object as mainActivity.
     */
    private NewOrderFragmentListener listener;
    /**
     * Number format expanded by NumeracjaZeWzoru, still holding its $ placeholders. It is set in
     * onGetDocumentNrFormatProcedure and passed to findNextDocumentNr. It stays null when the
     * format setting is missing.
     */
    private String pattern;

    private AutoCompleteTextView autoCompleteTextViewDocumentContactPerson;
    private TextView textViewContactPerson;
    private EditText editTextDocumentNr;
    private EditText editTextDocumentRemarks;
    private ImageView addAccount;
    /**
     * Acts as the add-items button; its enabled state also tells onKeyDown whether the form is
     * currently usable.
     */
    private RelativeLayout relativeLayoutAddItems;

    private TextView textViewContactPersonError;
    private TextView textviewExistsDocNrError;

    private ProgressBar progressBar;

    /**
     * Full payment types as loaded; a spinner position maps to an entry here by index, because
     * paymentTypes_name_list is built in the same order.
     */
    private ArrayList<PaymentTypes> paymentTypes_list = new ArrayList<>();
    private ArrayList<OrderStatus> orderStatusArrayList = new ArrayList<>();

    /**
     * Entries flagged as default; used only to pick the initial spinner position.
     */
    private ArrayList<PaymentTypes> paymentTypes_Default_list = new ArrayList<>();
    private ArrayList<OrderStatus> orderStatus_Default_ArrayList = new ArrayList<>();

    private Spinner spnr_Payment;
    private Spinner spnr_Status;

    /**
     * Index into the full list chosen from the defaults, 0 until a default matches. It is
     * reapplied every time a spinner adapter is set.
     */
    private int selected_value_position_paymentTypes = 0;
    private int selected_value_position_orderStatus = 0;

    /**
     * Display names in the same order as the full lists, fed to the spinner adapters; null until
     * the full list has been read.
     */
    private String [] paymentTypes_name_list;
    private String [] orderStatus_name_list;

    /**
     * Person resolved from the text field by getContactPersonID or validateContactPerson, and
     * handed to the document in createDocumentFromFields.
     */
    private ContactPerson currentlySelectedConntactPerson;
    /**
     * DefaultCurrency account setting, or null; its value is parsed as an integer currency id when
     * the order is built.
     */
    private SettingsObject settingsObject_Default_Currency;
    private MainActivity mainActivity;
    /**
     * Lookup by exact display name. Empty names are never stored, so an empty field never matches,
     * and a later person with the same name replaces an earlier one.
     */
    private HashMap<String, ContactPerson> contactPersonNames = new HashMap<>();
    /**
     * Lookup by NIP, filled under the same rules, so the user can type a NIP instead of a name.
     */
    private HashMap<String, ContactPerson> contactPersonsByNIP = new HashMap<>();
    /**
     * Holds the main company result, not the contact list. Element 0 supplies the company id for
     * the order and the account name used when building the number pattern.
     */
    private ArrayList<ContactPerson> contactPersonArrayList = new ArrayList<>();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The add-items layout is enabled only after the loading chain finishes and while no
        // submit is running, so the shortcut can't fire into a half-loaded or busy form.
        if (relativeLayoutAddItems.isEnabled()) {
            // The shortcut is read from settings on every key press, so a changed setting applies
            // without reopening this screen.
            if (keyCode == Keyboard.getKeyCode((SettingsFragment
                    .getAddItemsShortcut(getActivity())))) {
                // performClick runs the same listener as a tap, including all validation.
                relativeLayoutAddItems.performClick();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Dispatches by concrete procedure type. returnedValue is cast unchecked, so each branch
     * relies on its procedure returning the type its handler expects. Several handlers read the
     * result from the procedure object instead of from returnedValue.
     */
    @Override
    public void onProcedureExecuted(Object returnedValue, Procedure executedProcedure) {
        if (executedProcedure instanceof GetDocumentNrFormatProcedure) {
            onGetDocumentNrFormatProcedure((SettingsObject) returnedValue);

        } else if (executedProcedure instanceof GetMatchingDocOrderNrProcedure) {
            onGetMatchingDocOrderNrProcedure((ArrayList<Document>) returnedValue);

        } else if (executedProcedure instanceof GetItemsNamesAndCodes) {
            onGetItemsNamesAndCodesProcedure((ResultSet) returnedValue);

        } else if (executedProcedure instanceof GetItemsWithSerialNrSupport) {
            onGetItemsWithSerialNrSupportProcedure();

        } else if (executedProcedure instanceof AddDocumentProcedure) {
            onAddDocumentProcedure();

        } else if (executedProcedure instanceof GetContactPersonProcedure) {
            onGetContactPersonProcedure((ResultSet) returnedValue);

        } else if (executedProcedure instanceof IsDocNrProcedure) {
            onIsDocNrProcedure((IsDocNrProcedure) executedProcedure);

        } else if (executedProcedure instanceof GetPaymentTypesProcedure) {
            // The default request is sent from here, once the full list has arrived, because the
            // default handler finds its position by searching paymentTypes_list.
            startGetPaymentTypesDefaultProcedure();
            onGetPaymentTypesProcedure((GetPaymentTypesProcedure) executedProcedure);

        } else if (executedProcedure instanceof GetPaymentTypesDefaultProcedure) {
            onGetPaymentTypesDefaultProcedure((GetPaymentTypesDefaultProcedure) executedProcedure);

        } else if (executedProcedure instanceof GetOrderStatusProcedure) {
            // Same arrangement as for payment types: the default lookup searches
            // orderStatusArrayList.
            startGetOrderStatusDefaultProcedure();
            onGetOrderStatusProcedure((GetOrderStatusProcedure) executedProcedure);

        } else if (executedProcedure instanceof GetOrderStatusDefaultProcedure) {
            onGetOrderStatusDefaultProcedure((GetOrderStatusDefaultProcedure) executedProcedure);

        } else if (executedProcedure instanceof GetAccountSettingsProcedure) {
            onGetAccountSettingsProcedure((GetAccountSettingsProcedure) executedProcedure);

        } else if (executedProcedure instanceof GetMainCompanyProcedure) {
            onGetMainCompanyProcedure((GetMainCompanyProcedure) executedProcedure);

        }
    }

    /**
     * Failures are handed to the host activity together with the procedure and listener, so the
     * activity has everything needed to deal with them.
     */
    @Override
    public void onConnectionFailed(Procedure failedProcedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception exception) {
        Log.i(LomagApplication.APP_TAG, "NewOrderFragment - onConnectionFailed - procedure:" + failedProcedure);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((MainActivity) activity).onConnectionFailed(failedProcedure, listener, exception);
        }
    }

    /**
     * Both host roles come from one object. A host that is not MainActivity or doesn't implement
     * the listener fails here with a clearer ClassCastException message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
            listener = (NewOrderFragmentListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement NewOrderFragmentListener");
        }
    }

    /**
     * Same assignments for the older Activity-based attach callback.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            listener = (NewOrderFragmentListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement NewOrderFragmentListener");
        }
    }

    /**
     * Part of GetResultInterface; this screen loads no item groups.
     */
    @Override
    public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> param) {
    }

    /**
     * Runs once the contact persons ResultSet has been parsed. Both maps are added to without
     * being cleared, so a reload after adding an account adds or overwrites entries. It then
     * attaches the suggestions adapter and continues the chain with the number format request;
     * when the fragment is already detached, the chain goes no further.
     */
    @Override
    public void onGetContactPersonsGotResult(ArrayList<ContactPerson> result) {
        Log.e(LomagApplication.APP_TAG, "NewOrderFragment - onGetContactPersonsGotResult " + result.size());
        for (ContactPerson contactPerson : result) {

            if (!contactPerson.getName().isEmpty()) {
                contactPersonNames.put(contactPerson.getName(), contactPerson);
            }
            if (!contactPerson.getNIP().isEmpty()) {
                contactPersonsByNIP.put(contactPerson.getNIP(), contactPerson);
            }
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            autoCompleteTextViewDocumentContactPerson.setAdapter(new ContactPersonAdapter(activity,
                    result));
            // Suggestions start after one typed character; the field's click listener covers the
            // empty case.
            autoCompleteTextViewDocumentContactPerson.setThreshold(1);
            startGetDocNrFormatProcedure();
        }
    }

    /**
     * Titles the action bar from the current document type id: 14, 15 and 16 have their own
     * titles, and any other id gets the app name. It then turns on the up arrow and hides the
     * host's menu and refresh items.
     */
    private void setActionBar() {

        DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();

        int stringId;
        if (docType.getId() == 14){
            stringId = R.string.supplier_order;
        } else if (docType.getId() == 15){
            stringId = R.string.customer_order;
        } else if (docType.getId() == 16){
            stringId = R.string.Offer_title;
        } else {
            stringId = R.string.app_name;
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(stringId);

        //hide menu
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        // Makes the activity rebuild its options menu so the visibility flags just set take
        // effect.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        // Sets title and menu state each time the fragment resumes, before the superclass call.
        setActionBar();
        super.onResume();
    }

    /**
     * Locks or unlocks every input at once. Callers pair it with the progress bar: disabled while
     * a request runs, enabled when it ends or fails.
     */
    private void enableViews(boolean enable) {
        spnr_Payment.setEnabled(enable);
        spnr_Status.setEnabled(enable);
        editTextDocumentNr.setEnabled(enable);
        editTextDocumentRemarks.setEnabled(enable);
        autoCompleteTextViewDocumentContactPerson.setEnabled(enable);
        addAccount.setEnabled(enable);
        relativeLayoutAddItems.setEnabled(enable);
    }

    private void findViews(View rootView) {
        autoCompleteTextViewDocumentContactPerson = (AutoCompleteTextView) rootView.findViewById(R.id.autoCompleteTextViewContactPerson);
        editTextDocumentNr = (EditText) rootView.findViewById(R.id.editTextNr);
        editTextDocumentRemarks = (EditText) rootView.findViewById(R.id.editTextRemarks);
        relativeLayoutAddItems = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutButtonAdd);
        textViewContactPersonError = (TextView) rootView.findViewById(R.id.textViewContactPersonError);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarAddDoc);

        textviewExistsDocNrError = (TextView) rootView.findViewById(R.id.textViewDocNrError);

        spnr_Payment = (Spinner) rootView.findViewById(R.id.spnr_Payment);
        spnr_Status = (Spinner) rootView.findViewById(R.id.spnr_Status);

        addAccount = (ImageView) rootView.findViewById(R.id.addAccount);

    }

    /**
     * Returns the id of the person matching the field text, by name first and then by NIP, or 0.
     * Example: for a person A with NIP 123, typing 123 misses the name map and hits the NIP map;
     * typing A goes through the else branch; typing an unknown B returns 0 and leaves the previous
     * selection untouched.
     */
    private int getContactPersonID() {
        int contactPersonID = 0;
        try {
            String text = autoCompleteTextViewDocumentContactPerson.getText().toString();

            // Non-empty text that isn't a known name is tried as a NIP.
            if (!text.isEmpty() && !contactPersonNames.containsKey(text)) {
                if (contactPersonsByNIP.containsKey(text)) {
                    ContactPerson cp = contactPersonsByNIP.get(text);
                    currentlySelectedConntactPerson = cp;
                    contactPersonID = cp.getId();
                }
            } else {
                // Empty text also lands here. Since empty names are never stored, get returns null
                // and the selection becomes null. cp.getId() then throws, the catch logs it, and 0
                // is returned.
                ContactPerson cp = contactPersonNames.get(text);
                currentlySelectedConntactPerson = cp;
                contactPersonID = cp.getId();
            }
            Log.e(LomagApplication.APP_TAG, " getContactPersonID " + contactPersonID );
        } catch (Exception e){
            Log.e(LomagApplication.APP_TAG, " getContactPersonID " + e.toString());
        }
        // 0 stands for no contact person and is what goes into the order when nothing matched.
        return contactPersonID;
    }

    /**
     * Same lookup as getContactPersonID, but it starts from no selection and updates the error
     * label. Unknown non-empty text shows the error and returns false; a known name, a known NIP
     * or an empty field returns true.
     */
    private boolean validateContactPerson() {
        currentlySelectedConntactPerson = null;
        String text = autoCompleteTextViewDocumentContactPerson.getText().toString();
        if (!text.isEmpty() && !contactPersonNames.containsKey(text)) {
            if (contactPersonsByNIP.containsKey(text)) {
                ContactPerson cp = contactPersonsByNIP.get(text);
                currentlySelectedConntactPerson = cp;
                textViewContactPersonError.setVisibility(View.GONE);
                // Replaces a typed NIP with the person's name, so the field shows the name and
                // later lookups hit the name map.
                autoCompleteTextViewDocumentContactPerson.setText(cp.getName());
                return true;
            }
            // The form is unlocked here because the click handler returns right after a false
            // result.
            progressBar.setVisibility(View.GONE);
            enableViews(true);
            textViewContactPersonError.setVisibility(View.VISIBLE);
            return false;
        } else {
            // An empty field gives a null selection and still passes; the account-mandatory check
            // in the click handler decides whether that is allowed.
            ContactPerson cp = contactPersonNames.get(text);
            currentlySelectedConntactPerson = cp;
            textViewContactPersonError.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * Builds the order when the add-items layout is tapped. It checks the contact person and the
     * account-mandatory rule, collects every field into OrderData, and replaces this screen with
     * the order articles screen.
     */
    private void setAddItemsListener(){
        relativeLayoutAddItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is locked first; each failing check below unlocks it again before
                // returning.
                progressBar.setVisibility(View.VISIBLE);
                enableViews(false);

                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    try{
                        Warehouse se_wh = SelectedWarehouseData.getInstance().getSelectedWarehouse();

                        // Resolved before validation, while the field still holds what was typed;
                        // validateContactPerson may then swap a NIP for the name.
                        int contactPersonID = getContactPersonID();
                        Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - contactPersonID " + contactPersonID );

                        if (!validateContactPerson()) {
                            return;
                        }

                        SelectedWarehouseData instance = SelectedWarehouseData.getInstance();
                        // The flag is written in onGetDocumentNrFormatProcedure from the number
                        // format setting, and is false when that setting was missing.
                        boolean accountMandatory = instance.getAccountMandatory();
                        if (accountMandatory && currentlySelectedConntactPerson == null) {
                            progressBar.setVisibility(View.GONE);
                            enableViews(true);

                            new AlertDialog.Builder(getActivity())
                                    .setMessage(getString(R.string.account_mandatory_error))
                                    .setPositiveButton(getString(R.string.ok),
                                            (dialog, which) -> dialog.dismiss()).setIcon(android.R.drawable.ic_dialog_alert).show();
                            return;
                        }

                        // The order date is the current device time.
                        Calendar calendar = Calendar.getInstance();
                        java.util.Date utilDate = new java.util.Date(calendar.getTimeInMillis());
                        Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - calendar " + calendar.getTimeInMillis());
                        Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - date " + utilDate.getTime());

                        OrderData orderData = new OrderData();
                        // Order type is the current document type id.
                        orderData.set_idOrder_type(SelectedWarehouseData.getInstance().getCurrentDocType().getId());
                        // Spinner positions index straight into the loaded lists. With an empty
                        // spinner the position is -1, get throws, and the outer catch logs it and
                        // unlocks the form.
                        orderData.set_idOrder_status(orderStatusArrayList.get(spnr_Status.getSelectedItemPosition()).get_id());
                        orderData.set_idPayment_Type(paymentTypes_list.get(spnr_Payment.getSelectedItemPosition()).get_id());
                        // 0 when the field was empty or matched nobody.
                        orderData.set_idAccount(contactPersonID);
                        orderData.set_number(editTextDocumentNr.getText().toString());
                        orderData.set_remarks(editTextDocumentRemarks.getText().toString());
                        // User id comes from the stored Android user data for this activity.
                        orderData.set_idUser(AndroidUserData.getInstance().getUser(getActivity()));
                        orderData.set_idWarehouse(se_wh.getId());
                        orderData.set_date_sql(utilDate);

                        try {
                            // The company id comes from the main company result, not from the
                            // chosen contact person; it is left unset when that list is empty.
                            if (contactPersonArrayList.size() > 0) {
                                ContactPerson contactPerson = contactPersonArrayList.get(0);
                                orderData.set_idCompany(contactPerson.getId());
                            }

                        } catch (Exception e){
                            Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - set_idCurrency " + e.toString());
                        }

                        try {
                            // Currency stays unset when the setting is missing or its value is not
                            // an integer; parseInt's NumberFormatException is caught and logged.
                            if (settingsObject_Default_Currency != null){
                                orderData.set_idCurrency(Integer.parseInt(settingsObject_Default_Currency.getValue()));
                            }

                        } catch (Exception e){
                            Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - set_idCurrency " + e.toString());
                        }

                        // Pops this screen before opening the articles screen with the collected
                        // order. The form isn't unlocked on this path.
                        MainActivity mainActivity = (MainActivity)activity ;
                        mainActivity.popBackStack();
                        mainActivity.showOrderArticlesFragment(orderData, null);

                    } catch (Exception e){
                        Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - setAddItemsListener " + e.toString());
                        progressBar.setVisibility(View.GONE);
                        enableViews(true);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the form, wires its listeners, hides the contact person inputs for document type 5,
     * and sends the first four requests. It leaves the form locked behind the progress bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout parameters are not resolved
        // against container.
        View rootView = inflater.inflate(R.layout.fragment_new_order, null);
        findViews(rootView);

        // These four requests run in parallel on the thread pool. The spinners and currency fill
        // in on their own, and only the main company reply leads on to the rest of the loading
        // chain.
        startGetMainCompanyProcedure();
        startGetDefaultCurrencyProcedure();
        startGetOrderStatusProcedure();
        startGetPaymentTypesProcedure();
        // Clears shared adding state left over from an earlier document.
        SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);
        SelectedWarehouseData.getInstance().setItemAddedToInv(null);
        editTextDocumentNr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               // Any edit to the number hides the duplicate-number error.
               textviewExistsDocNrError.setVisibility(View.GONE);
            }
        });
        setAddItemsListener();
        autoCompleteTextViewDocumentContactPerson.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the contact field hides the unknown-contact error.
                textViewContactPersonError.setVisibility(View.GONE);
            }
        });
        autoCompleteTextViewDocumentContactPerson.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String text = autoCompleteTextViewDocumentContactPerson.getText().toString();
                // Leaving the field with a known NIP typed swaps in the matching name.
                if (!hasFocus && contactPersonsByNIP.containsKey(text)) {
                    Log.e(LomagApplication.APP_TAG, " autoCompleteTextViewDocumentContactPerson - getId " + contactPersonsByNIP.get(text).getId());
                    autoCompleteTextViewDocumentContactPerson.setText(contactPersonsByNIP.get(text).getName());
                }
            }
        });
        autoCompleteTextViewDocumentContactPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = autoCompleteTextViewDocumentContactPerson.getText().toString();
                // With an empty field a threshold of 1 would show nothing, so a tap opens the full
                // list.
                if (s.isEmpty()) {
                    autoCompleteTextViewDocumentContactPerson.showDropDown();
                }
            }
        });

        addAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the new account form on top of this one in R.id.container, adding it
                // rather than replacing it and putting it on the back stack. It passes the typed
                // text and the document type.
                FragmentTransaction f = getActivity().getSupportFragmentManager().beginTransaction();

                String text = autoCompleteTextViewDocumentContactPerson.getText().toString();
                DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
                f.add(R.id.container,NewAccountFragment.newInstance(text, docType, new NewAccountFragment.Listener() {
                    @Override
                    public void onAccountAdded(String newAccountName) {
                        // Locks the form and reloads contact persons so the new account reaches
                        // the maps. That reruns the whole chain through number format, next number
                        // and items, and the last step unlocks the form.
                        progressBar.setVisibility(View.VISIBLE);
                        enableViews(false);
                        autoCompleteTextViewDocumentContactPerson.setText(newAccountName);
                        startGetContactPersonProcedure();
                    }
                }), NewAccountFragment.class.getName());
                f.addToBackStack(NewAccountFragment.class.getName());
                f.commit();
            }
        });

        DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
        // Document type 5 has no contact person on this form: the input, its label and the
        // add-account button are hidden, and focus goes to the number field.
        if (docType.getId() == 5) {
            textViewContactPerson = (TextView) rootView.findViewById(R.id.textViewContactPerson);
            textViewContactPerson.setVisibility(View.GONE);
            autoCompleteTextViewDocumentContactPerson.setVisibility(View.GONE);
            addAccount.setVisibility(View.GONE);
            editTextDocumentNr.requestFocus();
        } else {
            autoCompleteTextViewDocumentContactPerson.requestFocus();
        }

        // The form starts locked until the chain reaches onGetItemsWithSerialNrSupportProcedure.
        progressBar.setVisibility(View.VISIBLE);
        enableViews(false);

        // onIsDocNrProcedure reads this flag: while it is true, a number check only shows or hides
        // the duplicate error; once it is false, the check moves on to onAddDocumentProcedure.
        SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);
        // The contact person chain, which unlocks the inputs, starts when the main company
        // request returns.
        return rootView;
    }

    /**
     * Clears the shared inventory and save state and ends the first-time flag. In item mode it
     * swaps this screen for the add-element screen and starts scanning unless manual scan mode is
     * set; otherwise it hands off to the host. When detached, the shared state is still reset but
     * nothing else happens.
     */
    private void onAddDocumentProcedure() {
        SelectedWarehouseData.getInstance().setSerialsOnInv(null);
        SelectedWarehouseData.getInstance().setWasUsedOnInventory(new HashMap<>());
        SelectedWarehouseData.getInstance().setIsReadyToSaveDoc(false);
        SelectedWarehouseData.getInstance().setFirstTimeAddingItems(false);
        FragmentActivity activity = getActivity();
        if (activity!= null) {
            if (SelectedWarehouseData.getInstance().getMode() == SelectedWarehouseData.MODE_ITEMS) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.popBackStack();
                mainActivity.showAddDocumentElementFragment(null);
                if (!SettingsFragment.isManualScanMode(mainActivity)) {
                    mainActivity.startScanning(301);
                }
            } else {
                listener.onAddNewOrderButtonClicked(this);
            }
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

    @Override
    public void onGetMatchingDocNrProcedureResult(ArrayList<Document> param) {
    }

    /**
     * Each start method wraps one procedure in a ProcedureExecutionAsyncTask on the shared thread
     * pool with this fragment as listener. This one asks for existing numbers matching the
     * wildcard form built in onGetDocumentNrFormatProcedure.
     */
    private void startGetMatchingDocOrderNrProcedure(String patters) {
        Procedure procedure = new GetMatchingDocOrderNrProcedure(patters);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sent only from the dispatch after the full status list arrives.
     */
    private void startGetOrderStatusDefaultProcedure(){
        Procedure procedure = new GetOrderStatusDefaultProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sent only from the dispatch after the full payment type list arrives.
     */
    private void startGetPaymentTypesDefaultProcedure(){
        Procedure procedure = new GetPaymentTypesDefaultProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetOrderStatusProcedure(){
        Procedure procedure = new GetOrderStatusProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetPaymentTypesProcedure(){
        Procedure procedure = new GetPaymentTypesProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The current document type goes with the request.
     */
    private void startGetContactPersonProcedure() {
        Procedure procedure = new GetContactPersonProcedure(SelectedWarehouseData.getInstance().getCurrentDocType());
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marks the shared current document as empty, then sends a document built from the form fields
     * at the given date.
     */
    private void startAddDocumentProcedure(java.util.Date date) {
        SelectedWarehouseData.getInstance().setCurrentDocumentEmpty(true);
        Procedure procedure = new AddDocumentProcedure(createDocumentFromFields(date));
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps the current document type id to the name of its number format setting. An unknown id
     * logs an error and falls back to the setting used for id 1.
     */
    private void startGetDocNrFormatProcedure() {
        Procedure procedure;
        DocumentType documentType = SelectedWarehouseData.getInstance().getCurrentDocType();
        if (documentType.getId() == 1) {
            procedure = new GetDocumentNrFormatProcedure("Dostawa");
        } else if (documentType.getId() == 2) {
            procedure = new GetDocumentNrFormatProcedure("Sprzedaz");
        } else if (documentType.getId() == 5) {
            procedure = new GetDocumentNrFormatProcedure("Remanent");
        } else if (documentType.getId() == 6) {
            procedure = new GetDocumentNrFormatProcedure("Korekta");
        } else if (documentType.getId() == 11) {
            procedure = new GetDocumentNrFormatProcedure("PrzychodWewnetrzny");
        } else if (documentType.getId()== 10) {
            procedure = new GetDocumentNrFormatProcedure("RozchodWewnetrzny");
        } else if (documentType.getId()== 14) {
            procedure = new GetDocumentNrFormatProcedure("ZamowienieDoDostawcy");
        } else if (documentType.getId()== 15) {
            procedure = new GetDocumentNrFormatProcedure("ZamowienieOdOdbiorcy");
        } else if (documentType.getId()== 16) {
            procedure = new GetDocumentNrFormatProcedure("Oferta");
        } else {
            //shouldn't get here
            Log.e(LomagApplication.APP_TAG, "NewOrderFragment - startGetDocNrFormatProcedure -unknown doc type");
            procedure = new GetDocumentNrFormatProcedure("Dostawa");
        }
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks whether the number already exists for the given document type; the answer is read in
     * onIsDocNrProcedure.
     */
    private void startIsDocNrProcedure(String docNr, int docType) {
        Procedure procedure = new IsDocNrProcedure(docNr, docType);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Public entry for adding an element by serial number. It uses its own listener, so its result
     * does not pass through onProcedureExecuted.
     */
    public void startAddSerialNrProcedure(final String serialNr) {
        Procedure procedure = new AddElementFromSerialNrProcedure(serialNr);
        new ProcedureExecutionAsyncTask(procedure, new ProcedureExecutionAsyncTask.ProcedureExecutionListener() {
            @Override
            public void onProcedureExecuted(Object returnedValue, Procedure executedProcedure) {
                progressBar.setVisibility(View.GONE);
                AddElementFromSerialNrProcedure thisProcedure = (AddElementFromSerialNrProcedure) executedProcedure;
                // The result is compared with Boolean true; any other value shows the no-serial
                // message. Both outcomes hide the progress bar and unlock the form.
                if (returnedValue.equals(true)) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.serial_nr_added_successfully), serialNr), Toast.LENGTH_LONG).show();
                    enableViews(true);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.serial_nr_no_serial), Toast.LENGTH_LONG).show();
                    enableViews(true);
                }
            }

            @Override
            public void onConnectionFailed(Procedure failedProcedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception exception) {
                Log.i(LomagApplication.APP_TAG, "NewOrderFragment - onConnectionFailed - procedure:" + failedProcedure);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((MainActivity) activity).onConnectionFailed(failedProcedure, listener, exception);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes the warehouse whose items are loaded; the parsed result comes back through
     * onGetItemsNamesAndCodesProcedure.
     */
    private void startGetItemsNamesAndCodesProcedure(Warehouse se_wh) {
        Procedure procedure = new GetItemsNamesAndCodes(se_wh);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetItemsWithSerialNrSupportProcedure() {
        // null is passed as the procedure argument. Its result isn't read here; its arrival ends
        // the loading chain.
        Procedure procedure = new GetItemsWithSerialNrSupport(null);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Logs the matching documents, derives the next free number, puts it in the number field, and
     * continues the chain with item names and codes.
     */
    private void onGetMatchingDocOrderNrProcedure(ArrayList<Document> result){
        try {
            if(result!=null){
                Log.e("onGetMatchingDocumentNrProcedure documents ", result.size() + "");
                for(int i=0; i<result.size(); i++){
                    Document docType = result.get(i);
                    Log.e("getId ", docType.getId()  + "");
                    Log.e("getDocName ", docType.getDocName());
                }
            }

        } catch (Exception e){
            Log.e("onGetMatchingDocumentNrProcedure documents array ", e.toString());
        }
        try {
            Log.e("onGetMatchingDocumentNrProcedure pattern ", pattern);
            // The next number comes from the matches and the raw pattern with $ placeholders, not
            // from the wildcard form sent to the query.
            String nextDocNr = DocumentNrCounting.findNextDocumentNr(result, pattern);
            editTextDocumentNr.setText(nextDocNr);

            Warehouse se_wh = SelectedWarehouseData.getInstance().getSelectedWarehouse();
            // When finding the number throws, the exception is logged and this request is not
            // sent.
            startGetItemsNamesAndCodesProcedure(se_wh);

        } catch (Exception e){
            Log.e("onGetMatchingDocumentNrProcedure ", e.toString());
        }
    }

    /**
     * Parsing runs in a separate task, which calls back onGetItemsNamesAndCodesGotResult.
     */
    private void onGetItemsNamesAndCodesProcedure(ResultSet result) {
        new GetItemNameAndCodesResultProcedureAsyncTask(this, result).execute();
    }

    /**
     * Next step of the chain once item names and codes are parsed.
     */
    @Override
    public void onGetItemsNamesAndCodesGotResult() {
        startGetItemsWithSerialNrSupportProcedure();
    }


    /**
     * Final step of the loading chain: hides the progress bar and unlocks every input.
     */
    private void onGetItemsWithSerialNrSupportProcedure(){
        try{
            progressBar.setVisibility(View.GONE);
            enableViews(true);

        } catch (Exception e){
            Log.e("onGetItemsWithSerialNrSupportProcedure  ", e.toString());
        }
    }

    /**
     * Outside the first pass it goes straight on to onAddDocumentProcedure. During the first pass,
     * a true result means the number is taken: the error shows and the form unlocks. Otherwise the
     * error is hidden.
     */
    private void onIsDocNrProcedure(IsDocNrProcedure isDocNrProcedure) {
        try {
            if (!SelectedWarehouseData.getInstance().isFirstTimeAddingItems()) {
                onAddDocumentProcedure();
            } else if (isDocNrProcedure.isResult()){
                progressBar.setVisibility(View.GONE);
                enableViews(true);
                textviewExistsDocNrError.setVisibility(View.VISIBLE);
            } else {
                textviewExistsDocNrError.setVisibility(View.GONE);
            }
        } catch (Exception e){
            Log.e("onIsDocNrProcedure  ", e.toString());
        }
    }

    /**
     * Builds a Document from the form fields with the current document type, warehouse and user.
     */
    private Document createDocumentFromFields(java.util.Date date) {
        Document document = new Document();
        // Called for its side effect of setting currentlySelectedConntactPerson, which the
        // document takes below; the returned id isn't needed.
        getContactPersonID();
        document.setName(editTextDocumentNr.getText().toString());
        DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
        document.setDocumentType(docType);
        document.setDate(date);
        document.setRemarks(editTextDocumentRemarks.getText().toString());
        document.setContactPerson(currentlySelectedConntactPerson);
        document.setWarehouse(SelectedWarehouseData.getInstance().getSelectedWarehouse());
        User user = new User();
        // Only the id is filled in this User.
        user.setId(AndroidUserData.getInstance().getUser(getActivity()));
        document.setUser(user);

        return document;
    }

    /**
     * Picks the spinner position of the default payment type, then rebuilds the spinner with that
     * selection.
     */
    private void onGetPaymentTypesDefaultProcedure(GetPaymentTypesDefaultProcedure getPaymentTypesDefaultProcedure) {
        try {
            paymentTypes_Default_list = getPaymentTypesDefaultProcedure.getPaymentTypesList();

            Log.e(LomagApplication.APP_TAG, "selected_value_position_paymentTypes: " + paymentTypes_Default_list.size());
            // For each default, the full list is scanned for the same id. break leaves only the
            // inner loop, so with several matching defaults the last one wins. Example: defaults
            // with ids 7 and 3 against a full list of ids 3, 5, 7 give position 2, then 0, so 0 is
            // kept.
            for(int i=0; i < paymentTypes_Default_list.size(); i++) {
                PaymentTypes paymentTypes = paymentTypes_Default_list.get(i);
                for(int z=0; z < paymentTypes_list.size(); z++) {
                    PaymentTypes payment_type = paymentTypes_list.get(z);

                    if (paymentTypes.get_id() == payment_type.get_id()){
                        selected_value_position_paymentTypes = z;
                        break;
                    }
                }
            }

            // Null means the full-list handler failed before building names; the spinner is then
            // left as it was.
            if (paymentTypes_name_list == null) {
                return;
            }
            // Rebuilt from the current names so the default position can be applied.
            ArrayAdapter<String> paymentTypes_adapter = new ArrayAdapter<String>(
                    getActivity(),               //Here is the Context
                    R.layout.spinner_item,      //Here any layout id i.e spinner_item
                    paymentTypes_name_list);

            paymentTypes_adapter
                    .setDropDownViewResource(R.layout.spinner_dropdown_item);

            spnr_Payment.setAdapter(paymentTypes_adapter);
            spnr_Payment.setSelection(selected_value_position_paymentTypes);

        }catch (Exception e){
            Log.e("onGetPaymentTypesProcedure ", "" + e.toString());
        }
    }

    /**
     * Picks the spinner position of the default status and rebuilds the status spinner with it.
     */
    private void onGetOrderStatusDefaultProcedure(GetOrderStatusDefaultProcedure getOrderStatusDefaultProcedure) {
        try {
            orderStatus_Default_ArrayList = getOrderStatusDefaultProcedure.getGetOrderStatusList();

            Log.e(LomagApplication.APP_TAG, "orderStatusArrayList: " + orderStatus_Default_ArrayList.size());
            // Same last-match rule as for payment types; with no match, the previous position (0
            // at start) stays.
            for(int i=0; i < orderStatus_Default_ArrayList.size(); i++) {
                OrderStatus orderStatus = orderStatus_Default_ArrayList.get(i);
                for(int z=0; z < orderStatusArrayList.size(); z++) {
                    OrderStatus order_status = orderStatusArrayList.get(z);

                    if (orderStatus.get_id() == order_status.get_id()){
                        selected_value_position_orderStatus = z;
                        break;
                    }
                }
            }

            if (orderStatus_name_list == null) {
                return;
            }
        }catch (Exception e){
            Log.e("onGetOrderStatusProcedure  ", e.toString());
            return;
        }
        try {
            ArrayAdapter<String> orderStatus_adapter = new ArrayAdapter<String>(
                    getActivity(),               //Here is the Context
                    R.layout.spinner_item,      //Here any layout id i.e spinner_item
                    orderStatus_name_list);

            orderStatus_adapter
                    .setDropDownViewResource(R.layout.spinner_dropdown_item);

            spnr_Status.setAdapter(orderStatus_adapter);
            spnr_Status.setSelection(selected_value_position_orderStatus);

        }catch (Exception e){
        }
    }

    /**
     * Stores the full status list and its names, then fills the status spinner and applies
     * whatever default position is known so far.
     */
    private void onGetOrderStatusProcedure(GetOrderStatusProcedure getOrderStatusProcedure) {
        try {
            orderStatusArrayList = getOrderStatusProcedure.getGetOrderStatusList();

            Log.e(LomagApplication.APP_TAG, "orderStatusArrayList: " + orderStatusArrayList.size());
            // Names line up with orderStatusArrayList by index, which is how a spinner position
            // picks the status id when the order is built.
            orderStatus_name_list = new String[orderStatusArrayList.size()];
            for(int i=0; i<orderStatusArrayList.size(); i++){
                OrderStatus orderStatus = orderStatusArrayList.get(i);
                orderStatus_name_list[i] = orderStatus.get_name();
            }

            if (orderStatus_name_list == null) {
                return;
            }
        }catch (Exception e){
            Log.e("onGetOrderStatusProcedure  ", e.toString());
            return;
        }
        try {
            ArrayAdapter<String> orderStatus_adapter = new ArrayAdapter<String>(
                    getActivity(),               //Here is the Context
                    R.layout.spinner_item,      //Here any layout id i.e spinner_item
                    orderStatus_name_list);

            orderStatus_adapter
                    .setDropDownViewResource(R.layout.spinner_dropdown_item);

            spnr_Status.setAdapter(orderStatus_adapter);
            spnr_Status.setSelection(selected_value_position_orderStatus);

        }catch (Exception e){
        }
    }

    /**
     * Stores the full payment type list and its names, then fills the payment spinner and applies
     * whatever default position is known so far.
     */
    private void onGetPaymentTypesProcedure(GetPaymentTypesProcedure getPaymentTypesProcedure) {
        try {
            paymentTypes_list = getPaymentTypesProcedure.getPaymentTypesList();

            Log.e(LomagApplication.APP_TAG, "paymentTypes_list: " + paymentTypes_list.size());
            // Names line up with paymentTypes_list by index, for the same reason as the status
            // names.
            paymentTypes_name_list = new String[paymentTypes_list.size()];
            for(int i=0; i<paymentTypes_list.size(); i++){
                PaymentTypes paymentTypes = paymentTypes_list.get(i);
                paymentTypes_name_list[i] = paymentTypes.get_name();
            }

            if (paymentTypes_name_list == null) {
                return;
            }
            ArrayAdapter<String> paymentTypes_adapter = new ArrayAdapter<String>(
                    getActivity(),               //Here is the Context
                    R.layout.spinner_item,      //Here any layout id i.e spinner_item
                    paymentTypes_name_list);

            paymentTypes_adapter
                    .setDropDownViewResource(R.layout.spinner_dropdown_item);

            spnr_Payment.setAdapter(paymentTypes_adapter);
            spnr_Payment.setSelection(selected_value_position_paymentTypes);

        }catch (Exception e){
            Log.e("onGetPaymentTypesProcedure ", "" + e.toString());
        }
    }

    /**
     * A separate task turns the ResultSet into ContactPerson objects and reports to
     * onGetContactPersonsGotResult.
     */
    private void onGetContactPersonProcedure(ResultSet result) {
        new GetContactPersonResultProcedureAsyncTask(this, result).execute();
    }

    /**
     * Applies the number format setting. It records whether an account is mandatory, expands the
     * format into pattern, and asks for existing numbers that match it.
     */
    private void onGetDocumentNrFormatProcedure(SettingsObject docFormat) {
        // Reset first, so a missing setting leaves the account optional.
        SelectedWarehouseData.getInstance().setAccountMandatory(false);
        if (docFormat!=null) {
            SelectedWarehouseData.getInstance().setAccountMandatory(docFormat.getAccountMandatory());

            try {
                Log.e("docFormat.getValue() ", "" + docFormat.getValue());
                Log.e("SelectedWarehouseData.getCurrentDocType() ", "" + SelectedWarehouseData.getInstance().getCurrentDocType());
                Log.e("SelectedWarehouseData.getName() ", "" + SelectedWarehouseData.getInstance().getSelectedWarehouse().getName());
            } catch (Exception e){
                Log.e("logs onGetDocumentNrFormatProcedure ", "" + e.toString());
            }
            try{

                String NazwaKontrahenta = "";

                // The main company's account name feeds the format; it stays empty when that list
                // is empty.
                if(contactPersonArrayList.size() > 0){
                    ContactPerson contactPerson = contactPersonArrayList.get(0);
                    NazwaKontrahenta = contactPerson.getNameAccount();
                }

                // Filled from document type, warehouse name, setting value and that name; the
                // result keeps its $ placeholders.
                pattern = DocumentNrCounting.NumeracjaZeWzoru(SelectedWarehouseData.getInstance().getCurrentDocType(),
                        SelectedWarehouseData.getInstance().getSelectedWarehouse().getName(),
                        docFormat.getValue(), NazwaKontrahenta);
                Log.e("onGetDocumentNrFormatProcedure pattern ", ""+pattern);

                // The first $ becomes [0-9]% and every later $ becomes _. Example: X/$$$ turns
                // into X/[0-9]%$$ and then into X/[0-9]%__.
                String patternReplaced = pattern.replaceFirst("\\$", "[0-9]%");
                Log.e("onGetDocumentNrFormatProcedure after this.pattern ", ""+patternReplaced);
                String patterns =  patternReplaced.replaceAll("\\$", "_");
                Log.e("onGetDocumentNrFormatProcedure at the end this.pattern ", ""+ patterns);
                startGetMatchingDocOrderNrProcedure(patterns);

            }catch (Exception e){
                Log.e("onGetDocumentNrFormatProcedure ", ""+e.toString());
            }
        } else {
            // Without a format no number is suggested: the chain skips straight to loading items
            // and the number field keeps what was typed.
            startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
        }
    }

    /**
     * The result lands in onGetAccountSettingsProcedure.
     */
    private void startGetDefaultCurrencyProcedure(){
        Procedure procedure = new GetAccountSettingsProcedure("DefaultCurrency");
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the setting, which may be null. Nothing waits on it, so an order built before it
     * arrives has no currency.
     */
    private void onGetAccountSettingsProcedure(GetAccountSettingsProcedure getAccountSettingsProcedure) {
        try {
            settingsObject_Default_Currency = getAccountSettingsProcedure.getsettings_onject();
            if (settingsObject_Default_Currency!=null) {
                Log.e(LomagApplication.APP_TAG, "onGetAccountSettingsProcedure settingsObject_Default_Currency: " + settingsObject_Default_Currency.getValue());
            }
        }catch (Exception e){
            Log.e("onGetAccountSettingsProcedure ", ""+e.toString());
        }
    }

    /**
     * First link of the loading chain; its reply starts the contact person request.
     */
    private void startGetMainCompanyProcedure(){
        Procedure procedure = new GetMainCompanyProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the main company list, then starts the contact person request. That call sits outside
     * the try, so it runs even when reading the list threw.
     */
    private void onGetMainCompanyProcedure(GetMainCompanyProcedure getMainCompanyProcedure) {
        try {
            contactPersonArrayList = getMainCompanyProcedure.getGetMainCompanyList();
            if (contactPersonArrayList.size() > 0){
                Log.e(LomagApplication.APP_TAG, "onGetMainCompanyProcedure getId: " + contactPersonArrayList.get(0).getId());

            }

        }catch (Exception e){
            Log.e("onGetMainCompanyProc ", ""+e.toString());
        }
        startGetContactPersonProcedure();
    }
}
