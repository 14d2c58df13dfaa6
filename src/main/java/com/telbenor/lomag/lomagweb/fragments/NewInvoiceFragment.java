/*
 * Builds the header form for a new invoice, a correction invoice or a pro forma invoice, then
 * passes the filled InvoiceData to MainActivity, which opens the line-items screen. onCreateView
 * locks the form and starts four database procedures on the thread pool. Every raw result comes
 * back through onProcedureExecuted, which sends it to a handler. The main-company result starts a
 * chain of loads (contact persons, number format, matching document numbers, item names and codes,
 * serial-number items), and the last step unlocks the form. Meanwhile the status and payment-type
 * lists, plus their account defaults outside corrections, fill the spinners. Those handlers and
 * call_add_item share the spinner positions, payment_type_days, the contact maps and the
 * calendars, and call_add_item reads them when the user moves on.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.ContactPersonAdapter;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetAccountSettingsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetContactPersonProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDocumentNrFormatProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetInvoiceStatusDefaultProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetInvoiceStatusProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsNamesAndCodes;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSerialNrSupport;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMainCompanyProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMatchingDocInvoiceNrProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPaymentTypesDefaultProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPaymentTypesProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetContactPersonResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetItemNameAndCodesResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceData;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceStatus;
import com.telbenor.lomag.lomagweb.db.toobjects.PaymentTypes;
import com.telbenor.lomag.lomagweb.db.toobjects.SettingsObject;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.DocumentNrCounting;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements three callback interfaces so that one object receives raw procedure results, the
 * parsed contact and item results, and key presses forwarded by the activity.
 */
public class NewInvoiceFragment extends Fragment
        implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener, GetResultInterface {

    /**
     * Argument key under which the caller passes the invoice as Gson JSON; it is read only in
     * onCreate.
     */
    private static final String INVOICE_DATA_KEY = "InvoiceData";

    /**
     * Parallel to invoiceStatusArrayList by index, so one spinner position selects the same entry
     * in both.
     */
    private String[] invoiceStatus_name_list; //wszystkie statusy
    /**
     * Parallel to paymentTypes_list by index; the payment spinner adapter is built from it.
     */
    private String[] paymentTypes_name_list; //wszystkie typy platnosci


    /**
     * Both start at 0, the first entry. Correction invoices set them from the stored invoice,
     * other invoices from the account defaults, and every adapter rebuild applies them again.
     */
    private int selected_value_position_paymentTypes = 0, selected_value_position_status = 0; //pozycja aktywnego statusu i typu w tablicy wszystkich

    //z bazy
    private ArrayList<InvoiceStatus> invoiceStatusArrayList = new ArrayList<InvoiceStatus>(); //wszystkie statusy
    /**
     * Filled only for non-correction invoices; it is used only to move the selected payment
     * position and its day count.
     */
    private ArrayList<PaymentTypes> paymentTypes_Default_list; //domyslne typy platnosci na koncie
    /**
     * Filled only for non-correction invoices; it is used only to move the selected status
     * position.
     */
    private ArrayList<InvoiceStatus> invoiceStatus_Default_ArrayList; //domyslne statusy
    /**
     * Replaced as a whole by onGetPaymentTypesProcedure; payment spinner positions index into it.
     */
    private ArrayList<PaymentTypes> paymentTypes_list = new ArrayList<PaymentTypes>(); //wszystkie typy platnosci


    private TextView txt_source_invoice, lbl_source_invoice;

    private Spinner spnr_Payment, spnr_Status;

    /**
     * Set in onGetDocumentNrFormatProcedure and read in onGetMatchingDocInvoiceNrProcedure, so the
     * second handler depends on the first having run.
     */
    private String pattern;

    /**
     * Account setting whose value call_add_item parses as an integer currency id; it stays null
     * until the setting is returned.
     */
    private SettingsObject settingsObject_Default_Currency;
    private AutoCompleteTextView autoCompleteTextViewDocumentContactPerson;
    private ProgressBar progressBar;
    private TextView textviewExistsDocNrError;
    private EditText editTextDocumentNr;
    private EditText editTextDocumentRemarks;
    private RelativeLayout relativeLayoutAddItems;

    private RelativeLayout ll_header_add_edit_item_bottom;
    private TextView textViewContactPersonError;

    /**
     * The date pickers replace these Calendar objects instead of changing them, and call_add_item
     * reads whichever instance is current at tap time.
     */
    private Calendar cal_Date_of_sale;
    private Calendar cal_date_of_issue;
    private Calendar cal_payment_deadline;
    /**
     * Captured once in onCreate and never updated. It is the "today" used for default dates,
     * picker start dates and the sale-date check.
     */
    private Calendar calendar_current;

    private TextView txt_date_of_issue;
    private TextView txt_Date_of_sale;
    private TextView txt_payment_deadline;
    private TextView txtDate_of_sale_Error;
    /**
     * Set by validateContactPerson and getContactPersonID. Null means the field is empty or
     * matched nothing, which the account-mandatory check rejects.
     */
    private ContactPerson currentlySelectedConntactPerson;
    private Date date_current;

    private LinearLayout ll_Date_of_sale;
    private LinearLayout ll_date_of_issue;
    private LinearLayout ll_payment_deadline;
    private ImageView addAccount;

    /**
     * Lookups by display name and by getNIP value, so the contact field accepts either. Blank keys
     * are skipped, and a later duplicate replaces an earlier one.
     */
    private HashMap<String, ContactPerson> contactPersonNames = new HashMap<>();
    private HashMap<String, ContactPerson> contactPersonsByNIP = new HashMap<>();

    /**
     * Set only when the arguments carried a positive invoice id.
     */
    private int invoiceId; //id edytowanej faktury
    /**
     * Days added to the issue date to get the payment deadline; 0 or less leaves the deadline on
     * the issue date.
     */
    private int payment_type_days = 0;
    private Gson gson = new Gson();
    /**
     * Starts empty and may be replaced by the parsed argument; call_add_item fills it and passes
     * it on to the next screen.
     */
    private InvoiceData invoiceData = new InvoiceData();
    /**
     * When true, setData prefills the form from the stored invoice and the account-default
     * procedures are not requested.
     */
    private boolean isCorrectionInvoice = false;

    /**
     * Holds the list from GetMainCompanyProcedure. Its first element supplies idCompany and the
     * account name used for numbering.
     */
    private ArrayList<ContactPerson> contactPersonArrayList = new ArrayList<>();
    /**
     * Stored in onAttach, where the cast throws if the host is not MainActivity.
     */
    private MainActivity mainActivity;

    /**
     * The framework recreates fragments through a public no-argument constructor, so data arrives
     * only through the arguments bundle.
     */
    public NewInvoiceFragment() {
        super();
    }


    /**
     * The host activity, cast to the listener interface in onAttach.
     */
    private NewInvoiceFragmentListener mListener;

    /**
     * The host must implement this; onAttach throws ClassCastException otherwise.
     */
    public interface NewInvoiceFragmentListener {
        void onAddNewInvoiceButtonClicked(NewInvoiceFragment newInvoiceFragment);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All calendars start at the current moment, which for new invoices become the default
        // sale, issue and deadline dates.
        cal_Date_of_sale = Calendar.getInstance();
        cal_date_of_issue = Calendar.getInstance();
        cal_payment_deadline = Calendar.getInstance();
        calendar_current = Calendar.getInstance();
        date_current = new Date(calendar_current.getTimeInMillis());

        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                String arguments = bundle.getString(INVOICE_DATA_KEY);
                if (!TextUtils.isEmpty(arguments)) {
                    // The TypeToken gives Gson the target type for deserialising the JSON
                    // argument.
                    final Type typeItemData = new TypeToken<InvoiceData>() {
                    }.getType();
                    InvoiceData invoiceData_xx = gson.fromJson(arguments, typeItemData);
                    // The field takes the parsed value before the null check below.
                    this.invoiceData = invoiceData_xx;
                    // Only a positive id marks an existing invoice; a parsed object with id 0 is
                    // kept but leaves the correction flag false.
                    if (invoiceData_xx != null && this.invoiceData.get_idInvoice() > 0) {
                        if (this.invoiceData.isCorrection()) {
                            this.isCorrectionInvoice = true;
                        }
                        invoiceId = this.invoiceData.get_idInvoice();
                        Log.e(LomagApplication.APP_TAG, "NewInvoiceFragment - onCreate invoiceId " + invoiceId);
                    }
                }
            }
        } catch (Exception e) {
            // fromJson throws before the assignment above, so a parse failure leaves the empty
            // InvoiceData in place and the form opens as a new invoice.
            Log.e(LomagApplication.APP_TAG, "NewInvoiceFragment getArguments " + e.toString());
        }
    }

    /**
     * Single entry point for every ProcedureExecutionAsyncTask started here. Dispatch is by
     * procedure class, and each branch casts the result to what that procedure returns. Some
     * handlers read from the procedure object, others from o.
     */
    @Override
    public void onProcedureExecuted(Object o, Procedure p) {
        if (p instanceof GetContactPersonProcedure) {
            onGetContactPersonProcedure((ResultSet) o);
        } else if (p instanceof GetInvoiceStatusProcedure) {
            onGetInvoiceStatusProcedure((GetInvoiceStatusProcedure) p);
            // The default-status request must follow the full list, because its handler looks up
            // positions in that list. Corrections keep their stored status, so the default is not
            // fetched.
            if (!isCorrectionInvoice) {
                startGetInvoiceStatusDefaultProcedure();
            }
        } else if (p instanceof GetPaymentTypesProcedure) {
            onGetPaymentTypesProcedure((GetPaymentTypesProcedure) p);
            // Same ordering as for statuses: the default handler searches paymentTypes_list, so it
            // runs after the list is stored. Corrections keep their stored payment type.
            if (!isCorrectionInvoice) {
                startGetPaymentTypesDefaultProcedure();
            }
        } else if (p instanceof GetInvoiceStatusDefaultProcedure) {
            onGetInvoiceStatusDefaultProcedure((GetInvoiceStatusDefaultProcedure) p);
        } else if (p instanceof GetPaymentTypesDefaultProcedure) {
            onGetPaymentTypesDefaultProcedure((GetPaymentTypesDefaultProcedure) p);
        } else if (p instanceof GetDocumentNrFormatProcedure) {
            onGetDocumentNrFormatProcedure((SettingsObject) o);
        } else if (p instanceof GetMatchingDocInvoiceNrProcedure) {
            onGetMatchingDocInvoiceNrProcedure((ArrayList<Document>) o);
        } else if (p instanceof GetItemsNamesAndCodes) {
            onGetItemsNamesAndCodesProcedure((ResultSet) o);
        } else if (p instanceof GetItemsWithSerialNrSupport) {
            // Last step of the loading chain; its result is not read, and the handler only unlocks
            // the form.
            onGetItemsWithSerialNrSupportProcedure();
        } else if (p instanceof GetAccountSettingsProcedure) {
            onGetAccountSettingsProcedure((GetAccountSettingsProcedure) p);
        } else if (p instanceof GetMainCompanyProcedure) {
            onGetMainCompanyProcedure((GetMainCompanyProcedure) p);
        }
    }

    /**
     * Logs the failure and passes it, with the procedure and listener, to MainActivity; it does
     * nothing when the fragment is detached.
     */
    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception exception) {
        Log.i(LomagApplication.APP_TAG, "NewOrderFragment - onConnectionFailed - procedure:" + procedure);
        FragmentActivity activity = getActivity();
        if (activity != null)
            ((MainActivity) activity).onConnectionFailed(procedure, listener, exception);
    }


    /**
     * Called by GetItemNameAndCodesResultProcedureAsyncTask once it has processed the item result
     * set; the chain continues with the serial-number items.
     */
    @Override
    public void onGetItemsNamesAndCodesGotResult() {
        startGetItemsWithSerialNrSupportProcedure();
    }


    /**
     * Called by GetContactPersonResultProcedureAsyncTask with the parsed contacts. The maps are
     * not cleared, so entries from an earlier load stay unless overwritten. Each call also
     * requests the number format again, so reloading after an account is added recomputes the
     * document number.
     */
    @Override
    public void onGetContactPersonsGotResult(ArrayList<ContactPerson> result) {
        Log.e(LomagApplication.APP_TAG, "NewOrderFragment - onGetContactPersonsGotResult " + result.size());
        for (ContactPerson contactPerson : result) {
            // Blank names and blank NIP values are not indexed, so an empty field never matches a
            // contact through these maps.
            if (!contactPerson.getName().isEmpty())
                contactPersonNames.put(contactPerson.getName(), contactPerson);
            if (!contactPerson.getNIP().isEmpty())
                contactPersonsByNIP.put(contactPerson.getNIP(), contactPerson);
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            ContactPersonAdapter contactPersonAdapter = new ContactPersonAdapter(activity, result);

            autoCompleteTextViewDocumentContactPerson.setAdapter(contactPersonAdapter);
            autoCompleteTextViewDocumentContactPerson.setThreshold(1); // start searching from 1 letter
            // Reached only while an activity is attached; if the fragment is detached, the chain
            // stops here.
            startGetDocNrFormatProcedure();
        }
    }


    /**
     * End of the loading chain: unlocks the form that onCreateView or the account-added callback
     * locked.
     */
    private void onGetItemsWithSerialNrSupportProcedure() {
        try {
            enableViews(true);
            progressBar.setVisibility(View.GONE);

        } catch (Exception e) {

            Log.e("onGetItemsWithSerialNrSupportProcedure  ", e.toString());
        }
    }


    /**
     * Picks the title from the current document type id (18, 17 or 20, the types listed in
     * call_add_item); any other id falls back to the app name. Needs an attached MainActivity with
     * a support action bar.
     */
    private void setActionBar() {
        DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
        int titleID = R.string.app_name;
        if (docType.getId() == 18)
            titleID = R.string.correction_invoice;
        else if (docType.getId() == 17)
            titleID = R.string.invoice_order;
        else if (docType.getId() == 20)
            titleID = R.string.pro_forma_title;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(titleID);
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        // Rebuilds the options menu so that the menu and refresh visibility flags set just above
        // take effect.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Key presses forwarded by the activity. When the add-items area is enabled and the key
     * matches the shortcut stored in settings, it simulates a click and consumes the event. Any
     * other key returns false and is left to the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (relativeLayoutAddItems.isEnabled() && keyCode == Keyboard.getKeyCode(SettingsFragment.getAddItemsShortcut(getActivity()))) {
            relativeLayoutAddItems.performClick();
            return true;
        }
        return false;
    }


    /**
     * The same casts are repeated in the Activity overload, so the host is captured whichever
     * overload the framework calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A MainActivity that lacks the listener interface fails on the second cast; either
            // failure is rethrown with a message naming the interface.
            mainActivity = (MainActivity) context;
            mListener = (NewInvoiceFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NewInvoiceFragmentListener");
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


        try {
            mainActivity = (MainActivity) activity;
            mListener = (NewInvoiceFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewInvoiceFragmentListener");
        }
    }

    @Override
    public void onResume() {
        // The action bar is configured before the framework resume on every resume.
        setActionBar();
        super.onResume();
    }

    /**
     * Order matters: views are found before setData and the listeners use them, and the form is
     * locked last so that the loading chain can unlock it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root view.
        View fragmentView = inflater.inflate(R.layout.fragment_new_invoice, null);

        findViews(fragmentView);

        setData();

        setAddItemsListener();

        // Four independent requests on the thread pool, whose results can arrive in any order.
        // Only the main-company request leads on to unlocking the form.
        startGetMainCompanyProcedure();
        startGetDefaultCurrencyProcedure();
        startGetInvoiceStatusProcedure();
        startGetPaymentTypesProcedure();
        // Resets the per-document flags in the SelectedWarehouseData singleton before item entry
        // begins.
        SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);
        SelectedWarehouseData.getInstance().setItemAddedToInv(null);
        SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);
        progressBar.setVisibility(View.VISIBLE);
        // The form stays locked until onGetItemsWithSerialNrSupportProcedure runs at the end of
        // the chain.
        enableViews(false);

        return fragmentView;
    }

    /**
     * Toggles every input control, including the three date rows and both add-items areas; used to
     * block input during loading and during the handoff.
     */
    private void enableViews(boolean value) {
        spnr_Payment.setEnabled(value);
        spnr_Status.setEnabled(value);
        editTextDocumentNr.setEnabled(value);
        editTextDocumentRemarks.setEnabled(value);
        autoCompleteTextViewDocumentContactPerson.setEnabled(value);
        addAccount.setEnabled(value);
        relativeLayoutAddItems.setEnabled(value);
        ll_header_add_edit_item_bottom.setEnabled(value);
        ll_date_of_issue.setEnabled(value);
        ll_payment_deadline.setEnabled(value);
        ll_Date_of_sale.setEnabled(value);
    }

    private void findViews(View v) {

        lbl_source_invoice = (TextView) v.findViewById(R.id.lbl_source_invoice);
        txt_source_invoice = (TextView) v.findViewById(R.id.txt_source_invoice);
        autoCompleteTextViewDocumentContactPerson = (AutoCompleteTextView) v.findViewById(R.id.autoCompleteTextViewContactPerson);
        editTextDocumentNr = (EditText) v.findViewById(R.id.editTextNr);
        editTextDocumentRemarks = (EditText) v.findViewById(R.id.editTextRemarks);
        relativeLayoutAddItems = (RelativeLayout) v.findViewById(R.id.relativeLayoutButtonAdd);
        ll_header_add_edit_item_bottom = v.findViewById(R.id.ll_header_add_edit_item_bottom);
        textViewContactPersonError = (TextView) v.findViewById(R.id.textViewContactPersonError);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBarAddDoc);
        textviewExistsDocNrError = (TextView) v.findViewById(R.id.textViewDocNrError);

        spnr_Payment = (Spinner) v.findViewById(R.id.spnr_Payment);
        spnr_Status = (Spinner) v.findViewById(R.id.spnr_Status);
        addAccount = (ImageView) v.findViewById(R.id.addAccount);

        txt_Date_of_sale = (TextView) v.findViewById(R.id.txt_Date_of_sale);
        txt_date_of_issue = (TextView) v.findViewById(R.id.txt_date_of_issue);
        txt_payment_deadline = (TextView) v.findViewById(R.id.txt_payment_deadline);
        txtDate_of_sale_Error = (TextView) v.findViewById(R.id.txtDate_of_sale_Error);

        ll_date_of_issue = (LinearLayout) v.findViewById(R.id.ll_date_of_issue);
        ll_payment_deadline = (LinearLayout) v.findViewById(R.id.ll_payment_deadline);

        ll_Date_of_sale = (LinearLayout) v.findViewById(R.id.ll_Date_of_sale);
    }

    /**
     * Runs before any spinner adapter exists. For corrections, the stored invoice supplies the
     * contact, remarks, source number and all three dates, and none of those dates may be null.
     * For other invoices only the sale and issue dates are shown, and the deadline text waits for
     * the payment type.
     */
    private void setData() {

        if (isCorrectionInvoice) {
            lbl_source_invoice.setVisibility(View.VISIBLE);
            txt_source_invoice.setVisibility(View.VISIBLE);

            autoCompleteTextViewDocumentContactPerson.setText(invoiceData.get_account_person_name());
            editTextDocumentRemarks.setText(invoiceData.get_remarks());
            // The spinners have no adapter yet; the status and payment handlers apply these
            // positions again after installing their adapters.
            spnr_Payment.setSelection(selected_value_position_paymentTypes);
            spnr_Status.setSelection(selected_value_position_status);

            Date date_invoice = invoiceData.get_date_invoice();
            Date date_issue = invoiceData.get_date_issue();
            Date date_payment = invoiceData.get_date_payment();

            // The calendars take the stored dates, so call_add_item sends them back unchanged
            // unless the user picks new ones.
            cal_Date_of_sale.setTimeInMillis(date_invoice.getTime());
            cal_date_of_issue.setTimeInMillis(date_issue.getTime());
            cal_payment_deadline.setTimeInMillis(date_payment.getTime());

            txt_source_invoice.setText(invoiceData.get_number());
            txt_Date_of_sale.setText(Constants_Data.date_time_Formatter_display.format(date_invoice));
            txt_date_of_issue.setText(Constants_Data.date_time_Formatter_display.format(date_issue));
            txt_payment_deadline.setText(Constants_Data.date_time_Formatter_display.format(date_payment));
        } else {
            // The calendars already hold the current time from onCreate, matching the texts set
            // below.
            lbl_source_invoice.setVisibility(View.GONE);
            txt_source_invoice.setVisibility(View.GONE);

            txt_Date_of_sale.setText(Constants_Data.date_time_Formatter_display.format(date_current));
            txt_date_of_issue.setText(Constants_Data.date_time_Formatter_display.format(date_current));
        }
    }

    private void display_payment_deadline() {

        // Always recomputed from the issue date. Example: an issue date of 10 March with a 14-day
        // payment type gives 24 March, and 0 days gives the issue date itself. Only payment-type
        // selection and the default-payment handler call this, so picking a new issue date does
        // not move the deadline.
        cal_payment_deadline.setTimeInMillis(cal_date_of_issue.getTimeInMillis());
        if (payment_type_days > 0) {
            cal_payment_deadline.add(Calendar.DATE, payment_type_days);
        }

        Date payment_deadline = new Date(cal_payment_deadline.getTimeInMillis());
        // The deadline uses date_Formatter_display, while the sale and issue dates use
        // date_time_Formatter_display.
        txt_payment_deadline.setText(Constants_Data.date_Formatter_display.format(payment_deadline));
    }

    /**
     * Called once from onCreateView, before any data has loaded, so the listeners read lists and
     * maps that fill in later.
     */
    private void setAddItemsListener() {

        autoCompleteTextViewDocumentContactPerson.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Any edit hides the contact error that validateContactPerson shows.
                textViewContactPersonError.setVisibility(View.GONE);
            }
        });

        autoCompleteTextViewDocumentContactPerson.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the field loses focus and holds a known NIP value, the text is replaced
                // with that contact's name; validation still accepts either form.
                String nipTxt = autoCompleteTextViewDocumentContactPerson.getText().toString();
                if (!hasFocus) {
                    // code to execute when EditText loses focus
                    if (contactPersonsByNIP.containsKey(nipTxt)) {
                        ContactPerson contactPersonTmp = contactPersonsByNIP.get(nipTxt);
                        Log.e(LomagApplication.APP_TAG, " autoCompleteTextViewDocumentContactPerson - getId " + contactPersonTmp.getId());
                        autoCompleteTextViewDocumentContactPerson.setText(contactPersonTmp.getName());
                    }
                }
            }
        });

        autoCompleteTextViewDocumentContactPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String editText = autoCompleteTextViewDocumentContactPerson.getText().toString();
                // With threshold 1 the list opens only after typing, so a click on an empty field
                // opens the full list instead.
                if (editText.isEmpty())
                    autoCompleteTextViewDocumentContactPerson.showDropDown();
            }
        });

        addAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Passes the typed text and the current document type to the new-account screen.
                // On success the form is locked, the new name is shown and contacts are reloaded,
                // which reruns numbering and ends by unlocking the form.
                NewAccountFragment newAccountFragment = NewAccountFragment.newInstance(autoCompleteTextViewDocumentContactPerson.getText().toString(), SelectedWarehouseData.getInstance().getCurrentDocType(), new NewAccountFragment.Listener() {
                    @Override
                    public void onAccountAdded(String name) {
                        progressBar.setVisibility(View.VISIBLE);
                        enableViews(false);
                        autoCompleteTextViewDocumentContactPerson.setText(name);
                        startGetContactPersonProcedure();
                    }
                });
                // Added on top of this fragment instead of replacing it, and put on the back stack
                // so that Back returns here.
                transaction.add(R.id.container, newAccountFragment, NewAccountFragment.class.getName());
                transaction.addToBackStack(NewAccountFragment.class.getName());
                transaction.commit();

            }
        });

        //obsluga rozwijania listy pozycji typu platnosci
        spnr_Payment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int spinner_position, long id) {

                Log.e(LomagApplication.APP_TAG, "NewInvoiceFragment - spinnerVatRates setOnItemSelectedListener " + spinner_position);
                try {
                    // Takes the day count at the spinner's index; a failed lookup is logged and
                    // the previous day count stays.
                    payment_type_days = paymentTypes_list.get(spinner_position).get_Days();

                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "spnr_Payment.setOnItemSelectedListener " + e.toString());
                }

                // Every payment type selection overwrites the deadline, including a date the user
                // picked by hand. A correction invoice keeps its stored deadline while its own
                // payment type is selected.
                if (!isCorrectionInvoice || spinner_position != selected_value_position_paymentTypes)
                    display_payment_deadline();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e(LomagApplication.APP_TAG, "NewInvoiceFragment - spinnerVatRates onNothingSelected ");
            }
        });


        //obsluga wyboru daty sprzedazy
        ll_Date_of_sale.setOnClickListener(new View.OnClickListener() {
            // Every picker opens on today's date from calendar_current, not on the date currently
            // chosen.
            public void onClick(View v) {

                Log.e(LomagApplication.APP_TAG, "txt_Date_of_sale  ");
                int mYear = calendar_current.get(Calendar.YEAR);
                int mMonth = calendar_current.get(Calendar.MONTH);
                int mDay = calendar_current.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.AppTheme_Date,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // A new Calendar keeps the current time of day; only the year, the
                                // zero-based month and the day come from the picker.
                                cal_Date_of_sale = Calendar.getInstance();
                                cal_Date_of_sale.set(year, monthOfYear, dayOfMonth);


                                // A positive day difference means the sale date is after today,
                                // which shows the warning; today or earlier hides it.
                                long diff_mills = cal_Date_of_sale.getTimeInMillis() - calendar_current.getTimeInMillis();
                                long days = Constants_Data.get_date_difference_in_days(diff_mills);
                                if (days <= 0) {
                                    txtDate_of_sale_Error.setVisibility(View.GONE);
                                } else {
                                    txtDate_of_sale_Error.setVisibility(View.VISIBLE);
                                }

                                String startDateString = Constants_Data.date_time_Formatter_display.format(cal_Date_of_sale.getTime());
                                txt_Date_of_sale.setText(startDateString);


                            }
                        }, mYear, mMonth, mDay);


                // Days before the current time (less one second) cannot be picked.
                datePickerDialog.getDatePicker().setMinDate(Constants_Data.getCurrent_TimeInMillis_FULL() - 1000);
                datePickerDialog.setTitle(R.string.date_of_sale_title);
                datePickerDialog.show();
            }
        });


        //obsluga wyboru daty wystawienia
        ll_date_of_issue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.e(LomagApplication.APP_TAG, "txt_date_of_issue  ");
                int mYear = calendar_current.get(Calendar.YEAR);
                int mMonth = calendar_current.get(Calendar.MONTH);
                int mDay = calendar_current.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.AppTheme_Date,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Like the sale date, this keeps the current time of day. The
                                // deadline is not recalculated from the new issue date.
                                cal_date_of_issue = Calendar.getInstance();
                                cal_date_of_issue.set(year, monthOfYear, dayOfMonth);

                                String startDateString = Constants_Data.date_time_Formatter_display.format(cal_date_of_issue.getTime());
                                txt_date_of_issue.setText(startDateString);


                            }
                        }, mYear, mMonth, mDay);


                datePickerDialog.getDatePicker().setMinDate(Constants_Data.getCurrent_TimeInMillis_FULL() - 1000);
                datePickerDialog.setTitle(R.string.date_of_issue_title);
                datePickerDialog.show();
            }
        });

        //obsluga wyboru terminu platnosci
        ll_payment_deadline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.e(LomagApplication.APP_TAG, "payment_deadline  ");
                int mYear = calendar_current.get(Calendar.YEAR);
                int mMonth = calendar_current.get(Calendar.MONTH);
                int mDay = calendar_current.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.AppTheme_Date,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Sets the deadline directly, independent of payment_type_days.
                                // The calendar object is replaced, and call_add_item reads the new
                                // instance.
                                cal_payment_deadline = Calendar.getInstance();
                                cal_payment_deadline.set(year, monthOfYear, dayOfMonth);

                                String startDateString = Constants_Data.date_Formatter_display.format(cal_payment_deadline.getTime());
                                txt_payment_deadline.setText(startDateString);


                            }
                        }, mYear, mMonth, mDay);


                datePickerDialog.getDatePicker().setMinDate(Constants_Data.getCurrent_TimeInMillis_FULL() - 1000);
                datePickerDialog.setTitle(R.string.payment_deadline);
                datePickerDialog.show();
            }
        });

        // Both add-items controls run the same handoff.
        ll_header_add_edit_item_bottom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                call_add_item();

            }
        });


        //Listener do obslugi przycisku przejscia do wprowadzania pozycji
        relativeLayoutAddItems.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                call_add_item();

            }
        });
    }

    /**
     * Validates the contact, copies the form and shared fields into invoiceData, removes this
     * screen and opens the correction line list for corrections or the invoice articles screen
     * otherwise. An exception unlocks the form; a failed validation unlocks it itself.
     */
    private void call_add_item() {

        // Locked first so a second tap cannot start a second handoff; each early exit below
        // unlocks it again.
        progressBar.setVisibility(View.VISIBLE);
        enableViews(false);

        FragmentActivity activity = getActivity();
        if (activity != null) {

            try {
                Warehouse selectedWarehouse = SelectedWarehouseData.getInstance().getSelectedWarehouse();

                // An empty or unmatched field gives 0 here (see getContactPersonID); the
                // validation that follows decides whether that is allowed.
                int contactPersonID = getContactPersonID();
                Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - contactPersonID " + contactPersonID);

                boolean isValidContactPerson = validateContactPerson();

                if (!isValidContactPerson) {
                    return;
                }

                // An empty field passes validation with a null selection, so accounts made
                // mandatory by the number format are enforced here.
                if (SelectedWarehouseData.getInstance().getAccountMandatory() && currentlySelectedConntactPerson == null) {
                    progressBar.setVisibility(View.GONE);
                    enableViews(true);

                    new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.account_mandatory_error)).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    return;
                }

                // Snapshots of the three calendars as they are at tap time.
                Date date_sale = new Date(cal_Date_of_sale.getTimeInMillis());
                Date date_issue = new Date(cal_date_of_issue.getTimeInMillis());
                Date date_payment = new Date(cal_payment_deadline.getTimeInMillis());

                Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - date_of_sale " + date_sale.getTime());
                Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - date_of_issue " + date_issue.getTime());
                Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - date_of_issue " + date_payment.getTime());


                DocumentType doc_Type = SelectedWarehouseData.getInstance().getCurrentDocType();
                invoiceData.set_idInvoice_type(doc_Type.getId()); //typ dokumentu 17 - faktura, 18 - korekta faktury, 20 - faktura proforma
                // Spinner positions index the lists their adapters were built from, so both lists
                // must have loaded; otherwise the exception is caught below and the form unlocked.
                invoiceData.set_idInvoice_status(invoiceStatusArrayList.get(spnr_Status.getSelectedItemPosition()).get_id());
                invoiceData.set_invoice_status(invoiceStatusArrayList.get(spnr_Status.getSelectedItemPosition()).get_name());
                invoiceData.set_idPayment_Type(paymentTypes_list.get(spnr_Payment.getSelectedItemPosition()).get_id());
                // 0 is stored when no contact matched.
                invoiceData.set_idAccount(contactPersonID);
                invoiceData.set_number(editTextDocumentNr.getText().toString());
                invoiceData.set_remarks(editTextDocumentRemarks.getText().toString());
                // The user id is read from the AndroidUserData singleton for the attached
                // activity.
                invoiceData.set_idUser(AndroidUserData.getInstance().getUser(getActivity()));
                invoiceData.set_idWarehouse(selectedWarehouse.getId());
                invoiceData.set_date_invoice(date_sale);
                invoiceData.set_date_issue(date_issue);
                invoiceData.set_date_payment(date_payment);


                try {
                    // The first main-company entry becomes the company on the invoice; with an
                    // empty list, idCompany keeps its previous value.
                    if (contactPersonArrayList.size() > 0)
                        invoiceData.set_idCompany(contactPersonArrayList.get(0).getId());
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - set_idCurrency " + e.toString());
                }

                try {
                    //idCurrency i idVatCurrency z domyslnej waluty konta
                    if (settingsObject_Default_Currency != null) {
                        // A value that is not an integer throws, is logged, and the handoff
                        // continues without a currency; a setting that has not arrived yet also
                        // leaves both ids unset.
                        invoiceData.set_idCurrency(Integer.parseInt(settingsObject_Default_Currency.getValue()));
                        invoiceData.set_idVatCurrency(Integer.parseInt(settingsObject_Default_Currency.getValue()));
                    }
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - set_idCurrency " + e.toString());
                }


                // This screen is removed before the next one is shown, so Back from the line items
                // does not return to this header form.
                mainActivity.popBackStack();

                MainActivity mainActivity = (MainActivity) activity;
                if (isCorrectionInvoice) {
                    mainActivity.showCorrectionInvoiceLineListFragment(this.invoiceData);
                } else
                    mainActivity.showInvoiceArticlesFragment(this.invoiceData);
            } catch (Exception e) {
                Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - setAddItemsListener " + e.toString());
                progressBar.setVisibility(View.GONE);
                enableViews(true);
            }
        }
    }

    /**
     * Startuje procedure do pobierania domyslnych statusow z konta
     */
    private void startGetInvoiceStatusDefaultProcedure() {
        // Like every start method here, it runs on the shared thread pool so several requests can
        // overlap, and its result comes back through onProcedureExecuted.
        GetInvoiceStatusDefaultProcedure procedure = new GetInvoiceStatusDefaultProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Startuje procedure do pobierania domyslnych typow platnosci na koncie (uzywane do terminu platnosci)
     */
    private void startGetPaymentTypesDefaultProcedure() {
        // Result goes to onGetPaymentTypesDefaultProcedure, which also sets the first deadline for
        // new invoices.
        GetPaymentTypesDefaultProcedure procedure = new GetPaymentTypesDefaultProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Startuje procedure do pobrania statusów faktur
     */
    private void startGetInvoiceStatusProcedure() {
        // Result goes to onGetInvoiceStatusProcedure, which then requests the defaults unless this
        // is a correction.
        GetInvoiceStatusProcedure procedure = new GetInvoiceStatusProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Startuje procedure do pobrania typow platnosci
     */
    private void startGetPaymentTypesProcedure() {
        // Result goes to onGetPaymentTypesProcedure, which then requests the defaults unless this
        // is a correction.
        GetPaymentTypesProcedure procedure = new GetPaymentTypesProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Startuje procedure do pobierania kontrahentow
     */
    private void startGetContactPersonProcedure() {
        // Filtered by the current document type. It is called from the main-company handler and
        // again after a new account is added.
        GetContactPersonProcedure procedure = new GetContactPersonProcedure(SelectedWarehouseData.getInstance().getCurrentDocType());
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Wywolywane, gdy pobrana zostanie informacja o zdefiniowanej liscie kontrahentow
     *
     * @param resultSet wynik
     */
    private void onGetContactPersonProcedure(ResultSet resultSet) {
        // Parsing the result set is handed to another task, started with execute() and so run on
        // AsyncTask's serial executor; it calls onGetContactPersonsGotResult when done.
        GetContactPersonResultProcedureAsyncTask getContactPersonResultProcedureAsyncTask = new GetContactPersonResultProcedureAsyncTask(this, resultSet);
        getContactPersonResultProcedureAsyncTask.execute();
    }

    /**
     * Wywolywane, gdy pobrana zostanie lista statusow faktur
     *
     * @param procedure wynik
     */
    private void onGetInvoiceStatusProcedure(GetInvoiceStatusProcedure procedure) {
        try {
            // The list is replaced, so positions found against an earlier list no longer apply.
            invoiceStatusArrayList = procedure.getGetInvoiceStatusList();
            Log.e(LomagApplication.APP_TAG, "invoiceStatusArrayList: " + invoiceStatusArrayList.size());

            invoiceStatus_name_list = new String[invoiceStatusArrayList.size()];
            for (int i = 0; i < invoiceStatusArrayList.size(); i++) {
                InvoiceStatus invoiceStatus = invoiceStatusArrayList.get(i);
                invoiceStatus_name_list[i] = invoiceStatus.get_name();
                // For corrections, the stored status is matched by name, ignoring case, and its id
                // is written back into invoiceData; with several matches the last one wins.
                if (isCorrectionInvoice && invoiceData.get_invoice_status().equalsIgnoreCase(invoiceStatus.get_name())) {
                    invoiceData.set_idInvoice_status(invoiceStatus.get_id());
                    selected_value_position_status = i;
                }
            }

            if (invoiceStatus_name_list != null) {
                try {

                    ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, invoiceStatus_name_list);
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spnr_Status.setAdapter(spinnerAdapter);
                    // Applies the correction's position or the initial 0; for new invoices the
                    // default-status handler may move it later.
                    spnr_Status.setSelection(selected_value_position_status);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            Log.e("onGetOrderStatusProcedure  ", e.toString());
        }
    }

    private void onGetPaymentTypesProcedure(GetPaymentTypesProcedure procedure) {
        try {
            // The list is replaced, and the spinner listener and call_add_item index into this new
            // list.
            paymentTypes_list = procedure.getPaymentTypesList();
            Log.e(LomagApplication.APP_TAG, "paymentTypes_list: " + paymentTypes_list.size());

            paymentTypes_name_list = new String[paymentTypes_list.size()];
            for (int i = 0; i < paymentTypes_list.size(); i++) {
                PaymentTypes paymentTypes = paymentTypes_list.get(i);
                Log.e(LomagApplication.APP_TAG, i + " paymentTypes: " + paymentTypes.get_Days());
                paymentTypes_name_list[i] = paymentTypes.get_name();

                // Corrections match the stored payment type by id and take its days; new invoices
                // start with the first type's days until the account default arrives.
                if (isCorrectionInvoice) {
                    if (invoiceData.get_idPayment_Type() == paymentTypes.get_id()) {
                        payment_type_days = paymentTypes.get_Days();
                        selected_value_position_paymentTypes = i;
                    }
                } else {
                    if (i == 0) {
                        payment_type_days = paymentTypes.get_Days();
                    }
                }
            }

            if (paymentTypes_name_list != null) {
                ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, paymentTypes_name_list);
                spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                spnr_Payment.setAdapter(spinnerAdapter);
                // Applies the correction's position, or 0 until the default handler moves it.
                spnr_Payment.setSelection(selected_value_position_paymentTypes);
            }

        } catch (Exception e) {
            Log.e("onGetPaymentTypesProcedure ", "" + e.toString());
        }
    }


    /**
     * Wywolywane, gdy pobrana zostanie informacja o domyslnym statusie faktury z karty konta uzytkownika
     *
     * @param procedure
     */
    private void onGetInvoiceStatusDefaultProcedure(GetInvoiceStatusDefaultProcedure procedure) {
        try {
            // Requested only for non-correction invoices, after the full list has been stored.
            invoiceStatus_Default_ArrayList = procedure.getGetInvoiceStatusList();
            Log.e(LomagApplication.APP_TAG, "invoiceStatus_Default_ArrayList: " + invoiceStatus_Default_ArrayList.size());

            // Each default is searched in the full list. The break stops the inner search at the
            // first match, but a later default overwrites the position. Example: defaults with ids
            // 3 and 7 at full-list positions 2 and 5 leave position 5. A default absent from the
            // list changes nothing.
            for (int i = 0; i < invoiceStatus_Default_ArrayList.size(); i++) {

                InvoiceStatus invoiceStatus_default = invoiceStatus_Default_ArrayList.get(i);

                for (int j = 0; j < invoiceStatusArrayList.size(); j++) {
                    InvoiceStatus invoiceStatus = invoiceStatusArrayList.get(j);

                    if (invoiceStatus_default.get_id() == invoiceStatus.get_id()) {
                        selected_value_position_status = j;
                        break;
                    }
                }
            }

            // The adapter is rebuilt from the existing names only so that the new position can be
            // applied.
            if (invoiceStatus_name_list != null) {
                try {

                    ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, invoiceStatus_name_list);

                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spnr_Status.setAdapter(spinnerAdapter);
                    spnr_Status.setSelection(selected_value_position_status);
                } catch (Exception e) {
                    Log.e("onGetInvoiceStatusDefaultProcedure invoiceStatus_name_list  ", e.toString());
                }
            }
        } catch (Exception e) {
            Log.e("onGetInvoiceStatusDefaultProcedure onGetOrderStatusProcedure  ", e.toString());
        }
    }

    /**
     * Wywolywane, gdy zostanie pobrana lista domyslnych metod platnosci konta
     *
     * @param procedure
     */
    private void onGetPaymentTypesDefaultProcedure(GetPaymentTypesDefaultProcedure procedure) {
        try {
            paymentTypes_Default_list = procedure.getPaymentTypesList();
            Log.e(LomagApplication.APP_TAG, "selected_value_position_paymentTypes: " + paymentTypes_Default_list.size());

            // As with statuses, the last default found in the full list wins. Its day count is
            // taken from the default entry, not from the full-list entry.
            for (int i = 0; i < paymentTypes_Default_list.size(); i++) {
                PaymentTypes paymentTypes_default = paymentTypes_Default_list.get(i);

                for (int j = 0; j < paymentTypes_list.size(); j++) {
                    PaymentTypes paymentTypes = paymentTypes_list.get(j);

                    if (paymentTypes_default.get_id() == paymentTypes.get_id()) {
                        payment_type_days = paymentTypes_default.get_Days();
                        selected_value_position_paymentTypes = j;
                        break;
                    }
                }
            }

            if (paymentTypes_name_list != null) {
                ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, paymentTypes_name_list);
                spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                spnr_Payment.setAdapter(spinnerAdapter);
                spnr_Payment.setSelection(selected_value_position_paymentTypes);
                // New invoices get their first deadline here; corrections keep the stored one.
                if (!isCorrectionInvoice)
                    display_payment_deadline();
            }

        } catch (Exception e) {
            Log.e("onGetPaymentTypesProcedure ", "" + e.toString());
        }
    }

    /**
     * Resolves the contact field to an account id: by name first, then by NIP value. An empty
     * field enters the first branch, but blank names are never indexed, so the lookup gives null,
     * getId throws, the catch logs it and 0 is returned. Unmatched text also returns 0.
     */
    private int getContactPersonID() {
        int contactPersonID = 0;
        try {
            String name = autoCompleteTextViewDocumentContactPerson.getText().toString();
            if (name.isEmpty() || contactPersonNames.containsKey(name)) {
                currentlySelectedConntactPerson = contactPersonNames.get(name);
                contactPersonID = currentlySelectedConntactPerson.getId();
            } else if (contactPersonsByNIP.containsKey(name)) {
                currentlySelectedConntactPerson = contactPersonsByNIP.get(name);
                contactPersonID = currentlySelectedConntactPerson.getId();
            }
            Log.e(LomagApplication.APP_TAG, " getContactPersonID " + contactPersonID);
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, " getContactPersonID " + e.toString());
        }
        return contactPersonID;
    }

    /**
     * Wykonuje walidacje kontrahenta
     *
     * @return czy prawidlowy
     */
    private boolean validateContactPerson() {
        // Cleared first so that a failed validation never leaves the previous contact selected.
        currentlySelectedConntactPerson = null;
        String name = autoCompleteTextViewDocumentContactPerson.getText().toString();
        // Empty text is accepted with no contact; call_add_item rejects it later only when an
        // account is mandatory.
        if (name.isEmpty() || contactPersonNames.containsKey(name)) {
            currentlySelectedConntactPerson = contactPersonNames.get(name);
            textViewContactPersonError.setVisibility(View.GONE);
            return true;
        } else if (contactPersonsByNIP.containsKey(name)) {
            // A NIP match is accepted and the field is rewritten to the contact's name.
            currentlySelectedConntactPerson = contactPersonsByNIP.get(name);
            textViewContactPersonError.setVisibility(View.GONE);
            autoCompleteTextViewDocumentContactPerson.setText(currentlySelectedConntactPerson.getName());
            return true;
        } else {
            // Unlocks the form that call_add_item locked; the error stays visible until the field
            // is edited.
            progressBar.setVisibility(View.GONE);
            enableViews(true);
            textViewContactPersonError.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * Pobiera wzor numeracji dokumentu
     */
    private void startGetDocNrFormatProcedure() {
        // Maps the document type id to the setting name that GetDocumentNrFormatProcedure queries.
        // Unknown ids are logged and use the same name as id 1.
        GetDocumentNrFormatProcedure procedure;
        DocumentType currentDocType = SelectedWarehouseData.getInstance().getCurrentDocType();
        if (currentDocType.getId() == 1)
            procedure = new GetDocumentNrFormatProcedure("Dostawa");
        else if (currentDocType.getId() == 2)
            procedure = new GetDocumentNrFormatProcedure("Sprzedaz");
        else if (currentDocType.getId() == 5)
            procedure = new GetDocumentNrFormatProcedure("Remanent");
        else if (currentDocType.getId() == 6)
            procedure = new GetDocumentNrFormatProcedure("Korekta");
        else if (currentDocType.getId() == 11)
            procedure = new GetDocumentNrFormatProcedure("PrzychodWewnetrzny");
        else if (currentDocType.getId() == 10)
            procedure = new GetDocumentNrFormatProcedure("RozchodWewnetrzny");
        else if (currentDocType.getId() == 14)
            procedure = new GetDocumentNrFormatProcedure("ZamowienieDoDostawcy");
        else if (currentDocType.getId() == 15)
            procedure = new GetDocumentNrFormatProcedure("ZamowienieOdOdbiorcy");
        else if (currentDocType.getId() == 16)
            procedure = new GetDocumentNrFormatProcedure("Oferta");
        else if (currentDocType.getId() == 18)
            procedure = new GetDocumentNrFormatProcedure("KorektaFaktury");
        else if (currentDocType.getId() == 17)
            procedure = new GetDocumentNrFormatProcedure("Faktura");
        else if (currentDocType.getId() == 20)
            procedure = new GetDocumentNrFormatProcedure("FakturaProforma");
        else {
            Log.e(LomagApplication.APP_TAG, "NewOrderFragment - startGetDocNrFormatProcedure -unknown doc type");
            procedure = new GetDocumentNrFormatProcedure("Dostawa");
        }
        // Result goes to onGetDocumentNrFormatProcedure.
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Result goes to onGetItemsNamesAndCodesProcedure, which hands it to another task for parsing.
     */
    private void startGetItemsNamesAndCodesProcedure(Warehouse warehouse) {
        new ProcedureExecutionAsyncTask(new GetItemsNamesAndCodes(warehouse), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetItemsWithSerialNrSupportProcedure() {
        // The result of this request is used only to unlock the form.
        new ProcedureExecutionAsyncTask(new GetItemsWithSerialNrSupport(null), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Pobiera dokumenty pasujace do wzoru
     *
     * @param pattern wzor
     */
    private void startGetMatchingDocInvoiceNrProcedure(String pattern) {
        // Receives the LIKE mask built in onGetDocumentNrFormatProcedure; the result goes to
        // onGetMatchingDocInvoiceNrProcedure.
        GetMatchingDocInvoiceNrProcedure procedure = new GetMatchingDocInvoiceNrProcedure(pattern);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Wywolywane, gdy pobrana zostanie informacja o wzorze numeracji
     *
     * @param docFormat
     */
    private void onGetDocumentNrFormatProcedure(SettingsObject docFormat) {
        // Reset before checking, so a missing format leaves the account optional.
        SelectedWarehouseData.getInstance().setAccountMandatory(false);
        if (docFormat != null) {

            SelectedWarehouseData.getInstance().setAccountMandatory(docFormat.getAccountMandatory());

            try {

                Log.e("docFormat.getValue() ", "" + docFormat.getValue());
                Log.e("SelectedWarehouseData.getCurrentDocType() ", "" + SelectedWarehouseData.getInstance().getCurrentDocType());
                Log.e("SelectedWarehouseData.getName() ", "" + SelectedWarehouseData.getInstance().getSelectedWarehouse().getName());

            } catch (Exception e) {
                Log.e("logs onGetDocumentNrFormatProcedure ", "" + e.toString());
            }

            try {
                String accountName = "";

                // The first main-company entry's account name goes into the pattern; with no
                // entry, an empty name is passed.
                if (contactPersonArrayList.size() > 0)
                    accountName = contactPersonArrayList.get(0).getNameAccount();
                // Built from the document type, the warehouse name, the stored format and that
                // account name; it is kept in the pattern field for the next handler.
                String pattern_temp = DocumentNrCounting.NumeracjaZeWzoru(SelectedWarehouseData.getInstance().getCurrentDocType(), SelectedWarehouseData.getInstance().getSelectedWarehouse().getName(), docFormat.getValue(), accountName);

                if (!TextUtils.isEmpty(pattern_temp))
                    Log.e("onGetDocumentNrFormatProcedure pattern ", "" + pattern_temp);
                pattern = pattern_temp;

                // Turns the pattern into a LIKE mask: the first $ becomes [0-9]% and each
                // remaining $ becomes _, which in LIKE matches a single character while % matches
                // any run. Example: A$$$B becomes A[0-9]%$$B and then A[0-9]%__B.
                String pattern_regex = pattern.replaceFirst("\\$", "[0-9]%");
                String pattern_sql = pattern_regex.replaceAll("\\$", "_");

                startGetMatchingDocInvoiceNrProcedure(pattern_sql);

            } catch (Exception e) {

                Log.e("onGetDocumentNrFormatProcedure ", "" + e.toString());

            }


        } else {
            // Without a format, the number field is left as it is and the chain goes straight to
            // loading items.
            startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
        }
    }


    /**
     * Wywolywane, gdy pobrana informacja o listce dokumentów
     *
     * @param documents
     */
    private void onGetMatchingDocInvoiceNrProcedure(ArrayList<Document> documents) {
        // The chain to item loading continues only inside this branch.
        if (documents != null) {
            try {

                Log.e("onGetMatchingDocumentNrProcedure documents ", "" + documents.size());

                for (int i = 0; i < documents.size(); i++) {
                    Document document = documents.get(i);
                    Log.e("getId ", "" + document.getId());
                    Log.e("getDocName ", document.getDocName());
                }

            } catch (Exception e) {

                Log.e("onGetMatchingDocumentNrProcedure documents array ", e.toString());

            }

            try {
                Log.e("onGetMatchingDocumentNrProcedure pattern ", pattern);
                // Derives the next number from the matching documents and the unmasked pattern,
                // replacing whatever is in the number field.
                String nextDocumentNr = DocumentNrCounting.findNextDocumentNr(documents, pattern);
                editTextDocumentNr.setText(nextDocumentNr);
                startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
            } catch (Exception e) {

                Log.e("onGetMatchingDocumentNrProcedure ", e.toString());

            }


        }
    }

    /**
     * Required by GetResultInterface; this screen takes no action on group results.
     */
    @Override
    public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> stockItemGroups) {

    }

    /**
     * Required by GetResultInterface; matching numbers reach this screen through
     * onGetMatchingDocInvoiceNrProcedure instead.
     */
    @Override
    public void onGetMatchingDocNrProcedureResult(ArrayList<Document> documents) {

    }

    /**
     * Parsing runs in another task, which calls onGetItemsNamesAndCodesGotResult when done.
     */
    private void onGetItemsNamesAndCodesProcedure(ResultSet resultSet) {
        GetItemNameAndCodesResultProcedureAsyncTask getItemNameAndCodesResultProcedureAsyncTask = new GetItemNameAndCodesResultProcedureAsyncTask(this, resultSet);
        getItemNameAndCodesResultProcedureAsyncTask.execute();
    }

    private void startGetDefaultCurrencyProcedure() {
        // Result goes to onGetAccountSettingsProcedure; if the user moves on before it arrives,
        // call_add_item leaves the currency unset.
        GetAccountSettingsProcedure procedure = new GetAccountSettingsProcedure("DefaultCurrency");
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onGetAccountSettingsProcedure(GetAccountSettingsProcedure procedure) {
        try {

            // Stored as returned; a null setting is kept and checked in call_add_item.
            settingsObject_Default_Currency = procedure.getsettings_onject();
            if (settingsObject_Default_Currency != null) {

                Log.e(LomagApplication.APP_TAG, "onGetAccountSettingsProcedure settingsObject_Default_Currency: " + settingsObject_Default_Currency.getValue());

            }
        } catch (Exception e) {

            Log.e("onGetAccountSettingsProcedure ", "" + e.toString());

        }
    }


    private void startGetMainCompanyProcedure() {
        GetMainCompanyProcedure procedure = new GetMainCompanyProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the main-company list, then starts the contact load outside the try, so the chain
     * continues even when reading the list fails.
     */
    private void onGetMainCompanyProcedure(GetMainCompanyProcedure procedure) {
        try {

            contactPersonArrayList = procedure.getGetMainCompanyList();
            if (contactPersonArrayList.size() > 0) {
                Log.e(LomagApplication.APP_TAG, "onGetMainCompanyProcedure getId: " + contactPersonArrayList.get(0).getId());
            }

        } catch (Exception e) {

            Log.e("onGetMainCompanyProc ", "" + e.toString());

        }
        startGetContactPersonProcedure();
    }


}
