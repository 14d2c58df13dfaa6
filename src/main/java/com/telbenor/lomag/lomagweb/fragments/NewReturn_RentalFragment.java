/*
 * Collects the header of a rental or return-rental document (number, remarks, contact person,
 * status and dates) and hands it to the host activity as a RentalDocuments object, which opens the
 * article screen. Besides the chained lookups, two more run alongside them from onCreateView: the
 * rental status list, which then triggers the default-status lookup, and the default-currency
 * setting. Every result arrives in onProcedureExecuted and is routed by procedure type. State
 * shared with other screens lives in the SelectedWarehouseData singleton: the current document
 * type, the selected warehouse and the account-mandatory flag set by the number-format step. The
 * docType field is filled in onResume, so call_add_item relies on the screen having been resumed
 * before the user can add items.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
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
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsNamesAndCodes;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSerialNrSupport;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMainCompanyProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMatchingDocNrProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetRentalStatusDefaultProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetRentalStatusProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetContactPersonResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetItemNameAndCodesResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalDocuments;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalStatus;
import com.telbenor.lomag.lomagweb.db.toobjects.SettingsObject;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.DocumentNrCounting;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Screen for the header of a new document of the current type, read from SelectedWarehouseData.
 * Several lookups run in a fixed chain: main company, then contact persons, then the number format, then matching
 * numbers, then item names and codes, then items with serial numbers. The form stays disabled
 * behind the progress bar until the last step finishes. If any step gets a null result or throws,
 * the chain stops and the form stays disabled.
 */
public class NewReturn_RentalFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener, GetResultInterface {

    /**
     * Opens the new-account screen; it is disabled together with the rest of the form while
     * lookups run.
     */
    private ImageView addAccount;
    private EditText editTextDocumentNr, editTextDocumentRemarks;
    /**
     * The error text under the issue date is also the one display_date_error shows when the return
     * date falls before the rental date.
     */
    private TextView textViewContactPersonError, textviewExistsDocNrError, txt_date_of_issue, txt_date_of_issue_Error, txt_rental_date,txt_return_date;
    private Spinner spnr_Status;
    private RelativeLayout relativeLayoutAddItems, ll_header_add_edit_item_bottom;
    private AutoCompleteTextView autoCompleteTextViewDocumentContactPerson;
    private ProgressBar progressBar;
    /**
     * ll_rental_date_main wraps the rental and return date rows and is hidden as soon as the views
     * are found, so on this screen only the issue date can be picked.
     */
    private LinearLayout ll_date_of_issue, ll_rental_date_main, ll_rental_date,ll_return_date;

    /**
     * All four dates start at the moment the screen is created, with seconds forced to 59. Each
     * picker dialog writes its result into one of the last three.
     */
    private Date date_current, date_of_issue, date_rental, date_return_rental;
    private Calendar calendar_current;
    private SwitchDateTimeDialogFragment dateTimeFragment;
    /**
     * Says which date the shared picker dialog is editing: 1 is the issue date, 2 the rental date
     * and 3 the return date. It is set before the dialog is built, and it is read again when OK is
     * pressed.
     */
    private int date_selection = 1;


    private static final String TAG_DATETIME_FRAGMENT = "TAG_DATETIME_FRAGMENT";

    private DocumentType docType;
    private ContactPerson currentlySelectedConntactPerson;
    /**
     * Replaced by a new instance each time the user goes on to add items, so fields set on an
     * earlier attempt do not carry over.
     */
    private RentalDocuments rentalDocuments = new RentalDocuments();

    /**
     * Spinner index of the status to preselect. It is set while matching an existing status id or
     * a default status id against rentalStatusArrayList.
     */
    private int selected_value_position_status= 0;
    /**
     * Parallel to rentalStatusArrayList: the name at index i belongs to the status at index i, so
     * a spinner position can be turned back into a status id.
     */
    private String[] rental_status_name_list;
    /**
     * Keeps the raw numbering pattern, still containing its '$' markers, for findNextDocumentNr.
     * The wildcard form sent to the database is built from a local copy.
     */
    private String pattern;
    /**
     * Contact persons keyed by name, and in the next map by NIP. Entries with an empty key are
     * skipped. When two persons share a key, the one received later replaces the earlier one.
     */
    private HashMap<String, ContactPerson> contactPersonNames = new HashMap<>();
    private HashMap<String, ContactPerson> contactPersonsByNIP = new HashMap<>();

    private Gson gson = new Gson();
    private boolean isRental_Edited = false;
    /**
     * Holds the main-company result. The account name of its first entry becomes the
     * contact-person code used to build the document number pattern.
     */
    private ArrayList<ContactPerson> contactPersonArrayList  = new ArrayList<>();
    /**
     * Filled by the status lookup. It stays empty if that lookup fails, and then call_add_item
     * cannot resolve a status for the spinner position.
     */
    private ArrayList<RentalStatus> rentalStatusArrayList  = new ArrayList<>();
    private ArrayList<RentalStatus> rentalStatus_Default_ArrayList;

    /**
     * Stored from the DefaultCurrency account setting. Here its value is only logged.
     */
    private SettingsObject settingsObject_Default_Currency;
    private NewReturn_RentalFragmentListener mListener;
    private MainActivity mainActivity;


    /**
     * Sets up the starting dates before any view exists. Each instant has its seconds and
     * milliseconds overwritten, so the value chosen now survives as the displayed default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendar_current = Calendar.getInstance();
        calendar_current.set(Calendar.SECOND, 59);
        calendar_current.set(Calendar.MILLISECOND, 59);
        date_current = new Date(calendar_current.getTimeInMillis());
        date_of_issue = new Date(calendar_current.getTimeInMillis());
        date_rental = new Date(calendar_current.getTimeInMillis());

        // A fresh Calendar is read for the return date, so it can be a few milliseconds later than
        // the other three dates.
        calendar_current = Calendar.getInstance();
        calendar_current.set(Calendar.SECOND, 59);
        calendar_current.set(Calendar.MILLISECOND, 59);
        date_return_rental = new Date(calendar_current.getTimeInMillis());
        try {
            // The arguments bundle is only fetched here, not read. Any exception is logged and the
            // screen goes on with the default dates.
            getArguments();
        } catch (Exception ex) {
            Log.e(LomagApplication.APP_TAG, "NewReturn_RentalFragment getArguments " + ex.toString());
        }
    }

    /**
     * Single entry point for every procedure started by this screen. The procedure's class picks
     * the handler, and each handler casts the untyped result to what that procedure returns.
     */
    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {

        if (procedure instanceof GetContactPersonProcedure) {
            onGetContactPersonProcedure((ResultSet)result);
        } else if (procedure instanceof GetRentalStatusProcedure) {
            onGetRentalStatusProcedure((GetRentalStatusProcedure) procedure);
            // The default status is looked up only after the status list has arrived, because its
            // handler searches rentalStatusArrayList for the default ids.
            if (!isRental_Edited) {
                startGetRentalStatusDefaultProcedure();
            }
        }
        else if (procedure instanceof GetRentalStatusDefaultProcedure) {
            onGetRentalStatusDefaultProcedure((GetRentalStatusDefaultProcedure) procedure);
        } else if (procedure instanceof GetDocumentNrFormatProcedure) {
            onGetDocumentNrFormatProcedure((SettingsObject) result);
        } else if (procedure instanceof GetMatchingDocNrProcedure) {
            onGetMatchingDocNrProcedure((ArrayList<Document>) result);
        } else if (procedure instanceof GetItemsNamesAndCodes) {
            onGetItemsNamesAndCodesProcedure((ResultSet) result);
        } else if (procedure instanceof GetItemsWithSerialNrSupport) {
            onGetItemsWithSerialNrSupportProcedure();
        }else if (procedure instanceof GetAccountSettingsProcedure) {
            onGetAccountSettingsProcedure((GetAccountSettingsProcedure)procedure);
        }else if (procedure instanceof GetMainCompanyProcedure) {
            onGetMainCompanyProcedure((GetMainCompanyProcedure)procedure);
        }
    }

    /**
     * Logs the failed procedure and passes the failure on to MainActivity. If the fragment is
     * already detached, the failure is only logged.
     */
    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception exception) {
        Log.i(LomagApplication.APP_TAG, "NewReturn_RentalFragment - onConnectionFailed - procedure:" + procedure);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((MainActivity)activity).onConnectionFailed(procedure, listener, exception);
        }
    }

    /**
     * Called once the item names and codes have been processed in the background. It starts the
     * serial-number lookup, the last link in the loading chain.
     */
    @Override
    public void onGetItemsNamesAndCodesGotResult() {
        startGetItemsWithSerialNrSupportProcedure();
    }

    /**
     * Part of GetResultInterface. This screen starts no group lookup, so there is nothing to do.
     */
    @Override
    public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> stockItemGroups) {
    }

    /**
     * Indexes the processed contact persons by name and NIP for later lookups of what the user
     * typed, then fills the suggestions. The chain only moves on to the number-format lookup while
     * the fragment is still attached; otherwise it stops here with the form disabled.
     */
    @Override
    public void onGetContactPersonsGotResult(ArrayList<ContactPerson> contactPersons) {
        Log.e(LomagApplication.APP_TAG, "NewReturn_RentalFragment - onGetContactPersonsGotResult "+contactPersons.size());
        for (ContactPerson contactPerson : contactPersons) {
            if (!contactPerson.getName().isEmpty()) {
                contactPersonNames.put(contactPerson.getName(), contactPerson);
            }
            if (!contactPerson.getNIP().isEmpty()) {
                contactPersonsByNIP.put(contactPerson.getNIP(), contactPerson);
            }

        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            autoCompleteTextViewDocumentContactPerson.setAdapter(new ContactPersonAdapter(activity, contactPersons));
            // A threshold of 1 makes suggestions appear after the first typed character.
            autoCompleteTextViewDocumentContactPerson.setThreshold(1); //will start working from first character
            startGetDocNrFormatProcedure();
        }

    }

    /**
     * Matching document numbers reach this screen through onProcedureExecuted instead, so this
     * callback has nothing to do.
     */
    @Override
    public void onGetMatchingDocNrProcedureResult(ArrayList<Document> documents) {
    }

    /**
     * Final step of the loading chain: the form becomes usable and the spinner is hidden.
     */
    private void onGetItemsWithSerialNrSupportProcedure() {
        try {
            enableViews(true);
            progressBar.setVisibility(View.GONE);
        } catch (Exception ex) {
            Log.e("onGetItemsWithSerialNrSupportProcedure  ", ex.toString());
        }
    }

    /**
     * Also reads the current document type into the docType field, which call_add_item later
     * copies into the document. Type 25 gets the rental title, type 26 the return-rental title,
     * and any other type keeps the app name.
     */
    private void setActionBar() {
        docType = SelectedWarehouseData.getInstance().getCurrentDocType();
        int titleId = R.string.app_name;
        if (docType.getId() == 25) {
            titleId = R.string.rental_title;
        }
        else if (docType.getId() == 26) {
            titleId = R.string.return_rental_title;
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(titleId);
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The add-items shortcut works only while the add-items button is enabled, so it has no effect
     * during loading. Any key that does not match the shortcut from the settings is not consumed
     * and returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (relativeLayoutAddItems.isEnabled()) {
            if (keyCode == Keyboard.getKeyCode(SettingsFragment.getAddItemsShortcut(getActivity()))) {
                relativeLayoutAddItems.performClick();
                return true;
            }
        }
        return false;
    }


    /**
     * Callback the host activity must implement; onAttach checks this by casting.
     */
    public interface NewReturn_RentalFragmentListener {

        void onAddNewReturn_RentalButtonClicked(NewReturn_RentalFragmentListener listener);
    }

    /**
     * Keeps the host both as MainActivity and as the listener. A host that is not both fails here
     * with a ClassCastException that names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            mainActivity = (MainActivity) context;
            // Instantiate the NewReturn_RentalFragmentListener so we can send events to the host
            mListener = (NewReturn_RentalFragmentListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NewReturn_RentalFragment");
        }
    }

    /**
     * Same casts as the Context overload, for hosts that attach through the Activity overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            mainActivity = (MainActivity) activity;
            // Instantiate the NewReturn_RentalFragmentListener so we can send events to the host
            mListener = (NewReturn_RentalFragmentListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NewReturn_RentalFragment");
        }
    }
    @Override
    public void onResume() {
        // The action bar is updated before super.onResume(). This also refreshes docType every
        // time the screen comes back into view.
        setActionBar();
        super.onResume();
    }

    /**
     * Starts the loading chain with the main-company lookup, and runs the default-currency and
     * rental-status lookups alongside it. It also resets the item-adding flags in
     * SelectedWarehouseData, so the article screen opened later starts as a first-time addition.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rental, null);
        findViews(rootView);
        setData();
        setAddItemsListener();
        startGetMainCompanyProcedure();
        startGetDefaultCurrencyProcedure();

        SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);
        SelectedWarehouseData.getInstance().setItemAddedToInv(null);
        SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);

        startGetRentalStatusProcedure();

        // The form stays disabled until onGetItemsWithSerialNrSupportProcedure re-enables it at
        // the end of the chain.
        progressBar.setVisibility(View.VISIBLE);
        enableViews(false);

        return rootView;
    }

    /**
     * Turns all inputs on or off together. Loading, adding an account and submitting the form call
     * this with false, and the end of the chain, failures and validation call it with true.
     */
    private void enableViews(boolean enable) {
        spnr_Status.setEnabled(enable);
        editTextDocumentNr.setEnabled(enable);
        editTextDocumentRemarks.setEnabled(enable);
        autoCompleteTextViewDocumentContactPerson.setEnabled(enable);
        addAccount.setEnabled(enable);
        relativeLayoutAddItems.setEnabled(enable);
        ll_header_add_edit_item_bottom.setEnabled(enable);
        ll_date_of_issue.setEnabled(enable);
        ll_rental_date.setEnabled(enable);
        ll_return_date.setEnabled(enable);
        ll_date_of_issue.setEnabled(enable);
    }

    /**
     * Resolves every view used by the screen. It must run before setData and setAddItemsListener,
     * which use these fields straight away.
     */
    private void findViews(View rootView) {
        autoCompleteTextViewDocumentContactPerson = rootView.findViewById(R.id.autoCompleteTextViewContactPerson);
        editTextDocumentNr = rootView.findViewById(R.id.editTextNr);
        editTextDocumentRemarks = rootView.findViewById(R.id.editTextRemarks);
        relativeLayoutAddItems = rootView.findViewById(R.id.relativeLayoutButtonAdd);
        ll_header_add_edit_item_bottom = rootView.findViewById(R.id.ll_header_add_edit_item_bottom);
        ll_rental_date_main = rootView.findViewById(R.id.ll_rental_date_main);
        textViewContactPersonError = rootView.findViewById(R.id.textViewContactPersonError);
        progressBar = rootView.findViewById(R.id.progressBarAddDoc);
        textviewExistsDocNrError = rootView.findViewById(R.id.textViewDocNrError);
        spnr_Status = rootView.findViewById(R.id.spnr_Status);
        addAccount = rootView.findViewById(R.id.addAccount);

        txt_date_of_issue_Error = rootView.findViewById(R.id.txt_date_of_issue_Error);
        txt_date_of_issue = rootView.findViewById(R.id.txt_date_of_issue);
        txt_rental_date = rootView.findViewById(R.id.txt_rental_date);
        txt_return_date = rootView.findViewById(R.id.txt_return_date);

        ll_date_of_issue = rootView.findViewById(R.id.ll_date_of_issue);
        ll_rental_date = rootView.findViewById(R.id.ll_rental_date);
        ll_return_date = rootView.findViewById(R.id.ll_return_date);


        ll_rental_date_main.setVisibility(View.GONE);
    }

    /**
     * Shows the starting date in all three date labels when a new document is created.
     */
    private void setData() {
        if (!isRental_Edited) {
            Log.e(LomagApplication.APP_TAG,"date_of_issue - date_current "+ Constants_Data.dateFormatter.format(date_current));

            txt_date_of_issue.setText(Constants_Data.date_time_Formatter_display.format(date_current));
            txt_rental_date.setText(Constants_Data.date_time_Formatter_display.format(date_current));
            txt_return_date.setText(Constants_Data.date_time_Formatter_display.format(date_current));
        }
    }

    /**
     * Wires the contact-person field, the new-account button, the three date rows and both
     * add-items buttons.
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
            public void afterTextChanged(Editable s) {
                // Any edit of the contact-person text hides an earlier "unknown contact person"
                // error.
                textViewContactPersonError.setVisibility(View.GONE);
            }
        });
        autoCompleteTextViewDocumentContactPerson.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // When the field loses focus and the text is exactly a known NIP, it is replaced by
            // that person's name. A later lookup by name then finds the same person.
            public void onFocusChange(View view, boolean hasFocus) {
                String key = autoCompleteTextViewDocumentContactPerson.getText().toString();
                if (!hasFocus && contactPersonsByNIP.containsKey(key)) {
                    Log.e(LomagApplication.APP_TAG," autoCompleteTextViewDocumentContactPerson - getId "+ contactPersonsByNIP.get(key).getId());
                    autoCompleteTextViewDocumentContactPerson.setText(contactPersonsByNIP.get(key).getName());
                }
            }
        });

        autoCompleteTextViewDocumentContactPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a threshold of 1 nothing is suggested for empty text, so a tap on the empty
                // field opens the full list.
                if (autoCompleteTextViewDocumentContactPerson.getText().toString().isEmpty()) {
                    autoCompleteTextViewDocumentContactPerson.showDropDown();
                }
            }
        });
        // Opens the new-account screen on top of this one, prefilled with the typed text, and adds
        // it to the back stack so Back returns here.
        addAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                String name = autoCompleteTextViewDocumentContactPerson.getText().toString();
                fragmentTransaction.add(R.id.container, NewAccountFragment.newInstance(name, SelectedWarehouseData.getInstance().getCurrentDocType(), new NewAccountFragment.Listener() {
                    @Override
                    public void onAccountAdded(String name) {
                        progressBar.setVisibility(View.VISIBLE);
                        enableViews(false);
                        autoCompleteTextViewDocumentContactPerson.setText(name);
                        startGetContactPersonProcedure();
                    }
                }), NewAccountFragment.class.getName());
                fragmentTransaction.addToBackStack(NewAccountFragment.class.getName());
                fragmentTransaction.commit();
            }
        });

        // Each date row sets date_selection before building the dialog, because set_request_date
        // picks the title from it and the OK handler picks the target date from it.
        ll_date_of_issue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.e(LomagApplication.APP_TAG, "ll_date_of_issue  ");
                date_selection = 1;
                set_request_date();
                dateTimeFragment.startAtCalendarView();
                dateTimeFragment.setDefaultDateTime(date_of_issue);
                dateTimeFragment.show(mainActivity.get_fragmentManager(), TAG_DATETIME_FRAGMENT);
            }
        });

        ll_rental_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.e(LomagApplication.APP_TAG, "ll_rental_date  ");
                date_selection = 2;
                set_request_date();
                dateTimeFragment.startAtCalendarView();
                dateTimeFragment.setDefaultDateTime(date_rental);
                dateTimeFragment.show(mainActivity.get_fragmentManager(), TAG_DATETIME_FRAGMENT);
            }
        });
        ll_return_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.e(LomagApplication.APP_TAG, "ll_return_date  ");
                date_selection = 3;
                set_request_date();
                dateTimeFragment.startAtCalendarView();
                dateTimeFragment.setDefaultDateTime(date_return_rental);
                dateTimeFragment.show(mainActivity.get_fragmentManager(), TAG_DATETIME_FRAGMENT);
            }
        });

        // Both add-items controls go through call_add_item, so validation and document building
        // happen in one place.
        ll_header_add_edit_item_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call_add_item();
            }
        });


        relativeLayoutAddItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call_add_item();
            }
        });
    }


    /**
     * Builds a new picker dialog each time it is called, titled for the date being edited. A
     * selection other than 1, 2 or 3 gets a generic title.
     */
    private void set_request_date() {
        dateTimeFragment = (SwitchDateTimeDialogFragment) mainActivity.get_fragmentManager().findFragmentByTag(TAG_DATETIME_FRAGMENT);

        if (date_selection == 1) {
            dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                    getString(R.string.date_of_issue_title),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel)
            );
        } else if (date_selection == 2) {
            dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                    getString(R.string.rental_date),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel)
            );
        } else if (date_selection == 3) {
            dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                    getString(R.string.return_date),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel)
            );
        }
        else {
            dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                    getString(R.string.label_datetime_dialog),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel)
            );
        }

// Assign values
        dateTimeFragment.set24HoursMode(true);
        dateTimeFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Date);
        dateTimeFragment.setHighlightAMPMSelection(true);
        // Selectable dates run from 1 January 2015 to the end of the tenth year from now.
        dateTimeFragment.setMinimumDateTime(new GregorianCalendar(2015, Calendar.JANUARY, 1).getTime());
        // Example: in a year Y the latest selectable moment is 31 December of Y + 10.
        dateTimeFragment.setMaximumDateTime(new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR) + 10, Calendar.DECEMBER, 31).getTime());

// Set listener for date
        dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                date.setSeconds(59);
                if (date_selection == 1) {
                    date_of_issue = date;
                    txt_date_of_issue.setText(Constants_Data.date_time_Formatter_display.format(date_of_issue));
                } else if (date_selection == 2) {
                    date_rental = date;
                    txt_rental_date.setText(Constants_Data.date_time_Formatter_display.format(date_rental));
                } else if (date_selection == 3) {
                    date_return_rental = date;
                    txt_return_date.setText(Constants_Data.date_time_Formatter_display.format(date_return_rental));
                }
            }

            @Override
            public void onNegativeButtonClick(Date date) {
                return;
            }

            @Override
            public void onNeutralButtonClick(Date date) {
                return;
            }
        });
    }

    /**
     * diff is the return date minus the rental date in milliseconds. Example: rental 10:00, return
     * 09:00 the same day gives diff = -3,600,000. If the seconds helper yields a negative count,
     * the error under the issue date is shown and true is returned; otherwise the error is hidden.
     */
    private boolean display_date_error() {

        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(date_rental.getTime());

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(date_return_rental.getTime());

        long diff = calendar2.getTimeInMillis() - calendar1.getTimeInMillis();
        long seconds = Constants_Data.get_date_difference_in_seconds(diff);

        Log.e(LomagApplication.APP_TAG, " dateTimeFragment - diff " + diff);
        Log.e(LomagApplication.APP_TAG, " dateTimeFragment - seconds " + seconds);

        boolean has_error = false;
        if (seconds < 0) {
            txt_date_of_issue_Error.setVisibility(View.VISIBLE);
            has_error = true;
        } else {
            txt_date_of_issue_Error.setVisibility(View.GONE);
        }

        return has_error;
    }

    /**
     * Resolves the contact person first. The form goes ahead when an account is not mandatory or a
     * person was found. It then builds the document from the form, removes this screen from the
     * back stack and opens the article screen.
     */
    private void call_add_item(){
        int contactPersonID = getContactPersonID();
        // The mandatory flag was set by the number-format step. When that step got no format, the
        // flag was reset to false, so any contact-person text is accepted.
        if (!SelectedWarehouseData.getInstance().getAccountMandatory() || currentlySelectedConntactPerson != null) {

            progressBar.setVisibility(View.VISIBLE);
            enableViews(false);

            FragmentActivity activity = getActivity();
            if (activity != null) {
                try {
                    Warehouse warehouse = SelectedWarehouseData.getInstance().getSelectedWarehouse();
                    MainActivity mainActivity = (MainActivity) activity;
                    rentalDocuments = new RentalDocuments();
                    rentalDocuments.setDocumentType(docType);
                    rentalDocuments.setDocumentTypeID(docType.getId());
                    rentalDocuments.set_documentNumber(editTextDocumentNr.getText().toString());
                    rentalDocuments.set_remarks(editTextDocumentRemarks.getText().toString().trim());
                    rentalDocuments.set_idUser(AndroidUserData.getInstance().getUser(getActivity()));
                    rentalDocuments.set_idWarehouse(warehouse.getId());
                    rentalDocuments.set_issuedDate(date_of_issue);
                    rentalDocuments.set_dateFrom(date_return_rental);
                    rentalDocuments.set_dateTo(date_return_rental);

                    // The spinner position indexes rentalStatusArrayList directly. If the status
                    // list never loaded, the spinner has no selection, the lookup throws, and the
                    // catch re-enables the form.
                    rentalDocuments.set_idStatus(rentalStatusArrayList.get(spnr_Status.getSelectedItemPosition()).get_idRentalStatus());
                    rentalDocuments.set_status_name(rentalStatusArrayList.get(spnr_Status.getSelectedItemPosition()).get_name());

                    rentalDocuments.set_idAccount(contactPersonID);
                    rentalDocuments.setContactPerson(currentlySelectedConntactPerson);
                    mainActivity.popBackStack();
                    mainActivity.showNewReturnRentalArticlesFragment(rentalDocuments);
                } catch (Exception ex) {
                    Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - setAddItemsListener " + ex.toString());
                    progressBar.setVisibility(View.GONE);
                    enableViews(true);
                }
            }
        } else {
            progressBar.setVisibility(View.GONE);
            enableViews(true);
            // A mandatory account with no matching person gives a dialog, and the form stays
            // editable.
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.account_mandatory_error))
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    private void startGetRentalStatusProcedure() {
        Procedure getOrderStatusProcedure = new GetRentalStatusProcedure();
        ProcedureExecutionAsyncTask procAsyncTask = new ProcedureExecutionAsyncTask(getOrderStatusProcedure, this);
        procAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetRentalStatusDefaultProcedure() {
        Procedure getOrderStatusProcedureDefault = new GetRentalStatusDefaultProcedure();
        ProcedureExecutionAsyncTask procAsyncTask = new ProcedureExecutionAsyncTask(getOrderStatusProcedureDefault, this);
        procAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void startGetContactPersonProcedure() {
        Procedure getContactPersonProcedure = new GetContactPersonProcedure(SelectedWarehouseData.getInstance().getCurrentDocType());
        ProcedureExecutionAsyncTask procAsyncTask = new ProcedureExecutionAsyncTask(getContactPersonProcedure, this);
        procAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies the status names into a parallel array for the spinner. When the document is being
     * edited, it remembers the index whose id matches the document's status. A failure while
     * reading the list returns early and leaves the spinner empty.
     */
    private void onGetRentalStatusProcedure(GetRentalStatusProcedure getOrderStatusProcedure) {
        try {
            rentalStatusArrayList = getOrderStatusProcedure.getGetRentalStatusList();
            Log.e(LomagApplication.APP_TAG, "rentalStatusArrayList: " +rentalStatusArrayList.size());

            rental_status_name_list = new String[rentalStatusArrayList.size()];

            for ( int i = 0; i < rentalStatusArrayList.size(); i++) {
                RentalStatus rentalStatus_value = rentalStatusArrayList.get(i);

                rental_status_name_list[i] = rentalStatus_value.get_name();

                if (isRental_Edited) {
                    // Ids are compared through their string forms, case-insensitively.
                    if (String.valueOf(rentalDocuments.get_idStatus()).equalsIgnoreCase(String.valueOf(rentalStatus_value.get_idRentalStatus()))) {
                        rentalDocuments.set_idStatus(rentalStatus_value.get_idRentalStatus());
                        selected_value_position_status = i;
                    }
                }
            }

            if (rental_status_name_list == null) return;
        } catch (Exception ex) {
            Log.e("onGetOrderStatusProcedure  ", ex.toString());
            return;
        }
        try {
            ArrayAdapter<String> rental_statusSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, rental_status_name_list);

            rental_statusSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spnr_Status.setAdapter(rental_statusSpinnerAdapter);
            spnr_Status.setSelection(selected_value_position_status);

        } catch (Exception ex) {
        }
    }

    /**
     * For each default status id, finds the matching position in rentalStatusArrayList. The outer
     * loop does not stop, so the last default with a match wins. Example: defaults with ids 3 and
     * 7, and statuses with ids 1, 3 and 7, give position 1 and then 2, so index 2 is selected.
     */
    private void onGetRentalStatusDefaultProcedure(GetRentalStatusDefaultProcedure getOrderStatusProcedureDefault) {
        try {
            rentalStatus_Default_ArrayList = getOrderStatusProcedureDefault.getGetRentalStatusList();
            Log.e(LomagApplication.APP_TAG, "rentalStatus_Default_ArrayList: " +rentalStatus_Default_ArrayList.size());

            RentalStatus rentalStatus_Default_value;

            for ( int i = 0; i < rentalStatus_Default_ArrayList.size(); i++) {
                rentalStatus_Default_value = rentalStatus_Default_ArrayList.get(i);

              for ( int k = 0; k < rentalStatusArrayList.size(); k++) {
                  RentalStatus rentalStatus_value =rentalStatusArrayList.get(k);
                        if (rentalStatus_Default_value.get_idRentalStatus() ==rentalStatus_value.get_idRentalStatus()) {
                            selected_value_position_status = k;
                            break;
                        }
                    }
            }

            // The names array is null only if the status step never built it. In that case the
            // spinner is left as it is.
            if (rental_status_name_list != null) {
                try {
                    ArrayAdapter<String> rental_statusSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, rental_status_name_list);
                    rental_statusSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spnr_Status.setAdapter(rental_statusSpinnerAdapter);
                    spnr_Status.setSelection(selected_value_position_status);
                } catch (Exception ex) {
                    Log.e("onGetRentalStatusDefaultProcedure rentalStatus_name_list  ", ex.toString());
                }
            }

        } catch (Exception ex) {
            Log.e("onGetRentalStatusDefaultProcedure  ", ex.toString());
        }
    }

    /**
     * The result set is turned into ContactPerson objects in a background task, which reports back
     * through onGetContactPersonsGotResult.
     */
    private void onGetContactPersonProcedure(ResultSet result) {
        new GetContactPersonResultProcedureAsyncTask(this, result).execute();
    }

    /**
     * Looks the typed text up by name first and then by NIP, keeping the match in
     * currentlySelectedConntactPerson. Empty text is looked up by name; empty names are never
     * stored, so this gives null, and the resulting exception is caught. Both empty and unknown
     * input end with ID 0 and no selected person.
     */
    private int getContactPersonID() {
        currentlySelectedConntactPerson = null;
        int contactPersonID = 0;
        try {
            String contactPersonInput = autoCompleteTextViewDocumentContactPerson.getText().toString();
            if (contactPersonInput.isEmpty() || contactPersonNames.containsKey(contactPersonInput)) {
                currentlySelectedConntactPerson = contactPersonNames.get(contactPersonInput);
                contactPersonID = currentlySelectedConntactPerson.getId();
            } else if (contactPersonsByNIP.containsKey(contactPersonInput)) {
                currentlySelectedConntactPerson = contactPersonsByNIP.get(contactPersonInput);
                contactPersonID = currentlySelectedConntactPerson.getId();
            }
            Log.e(LomagApplication.APP_TAG, " getContactPersonID " + contactPersonID);
        } catch (Exception ex) {
            Log.e(LomagApplication.APP_TAG, " getContactPersonID " + ex.toString());
        }
        return contactPersonID;
    }

    /**
     * Checks the typed text like getContactPersonID. An empty field counts as valid with no person
     * selected. A NIP match is also valid and its text is replaced by the person's name. Anything
     * else shows the error and gives the form back to the user.
     */
    private boolean validateContactPerson() {
        String contactPersonInput = autoCompleteTextViewDocumentContactPerson.getText().toString();
        if (contactPersonInput.isEmpty() || contactPersonNames.containsKey(contactPersonInput)) {
            currentlySelectedConntactPerson = contactPersonNames.get(contactPersonInput);
            textViewContactPersonError.setVisibility(View.GONE);
            return true;
        } else if (contactPersonsByNIP.containsKey(contactPersonInput)) {
            currentlySelectedConntactPerson = contactPersonsByNIP.get(contactPersonInput);
            textViewContactPersonError.setVisibility(View.GONE);
            autoCompleteTextViewDocumentContactPerson.setText(currentlySelectedConntactPerson.getName());
            return true;
        } else {
            progressBar.setVisibility(View.GONE);
            enableViews(true);
            textViewContactPersonError.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Maps the document type id to the settings key of its numbering format. Unknown ids are
     * logged and fall back to the key used for id 1, so a format lookup always starts.
     */
    private void startGetDocNrFormatProcedure() {
        ProcedureExecutionAsyncTask procAsyncTask = null;
        DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
        Log.e(LomagApplication.APP_TAG, "NewReturn_RentalFragment - docType.getId() "+docType.getId());
        if (docType.getId() == 1) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("Dostawa"), this);
        } else if (docType.getId() == 2) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("Sprzedaz"), this);
        } else if (docType.getId() == 5) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("Remanent"), this);
        } else if (docType.getId() == 6) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("Korekta"), this);
        } else if (docType.getId() == 11) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("PrzychodWewnetrzny"), this);
        } else if (docType.getId() == 10) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("RozchodWewnetrzny"), this);
        } else if (docType.getId() == 14) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("ZamowienieDoDostawcy"), this);
        } else if (docType.getId() == 15) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("ZamowienieOdOdbiorcy"), this);
        } else if (docType.getId() == 16) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("Oferta"), this);
        } else if (docType.getId() == 18) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("KorektaFaktury"), this);
        } else if (docType.getId() == 17) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("Faktura"), this);
        } else if (docType.getId() == 20) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("FakturaProforma"), this);
        } else if (docType.getId() == 25) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("Wypozyczenie"), this);
        } else if (docType.getId() == 26) {
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("ZwrotWypozyczenia"), this);
        } else {
            Log.e(LomagApplication.APP_TAG, "NewReturn_RentalFragment - startGetDocNrFormatProcedure -unknown doc type");
            procAsyncTask = new ProcedureExecutionAsyncTask(new GetDocumentNrFormatProcedure("Dostawa"), this);
        }
        procAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetItemsNamesAndCodesProcedure(Warehouse warehouse) {
        ProcedureExecutionAsyncTask procAsyncTask = new ProcedureExecutionAsyncTask(new GetItemsNamesAndCodes(warehouse), this);
        procAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetItemsWithSerialNrSupportProcedure() {
        ProcedureExecutionAsyncTask procAsyncTask = new ProcedureExecutionAsyncTask(new GetItemsWithSerialNrSupport(null), this);
        procAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetMatchingDocNrProcedure(String pattern) {
        ProcedureExecutionAsyncTask procAsyncTask = new ProcedureExecutionAsyncTask(new GetMatchingDocNrProcedure(pattern), this);
        procAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The account-mandatory flag is reset first, so a missing format leaves accounts optional.
     * With no format, numbering is skipped and the chain goes straight to the item lookup. With a
     * format, the numbering pattern is built, and the numbers already used for it are fetched.
     */
    private void onGetDocumentNrFormatProcedure(SettingsObject docFormat) {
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
                String contactPersonCode = "";
                // The code comes from the main-company result, which finishes before the
                // contact-person chain starts. If that result is empty, the code stays empty.
                if (contactPersonArrayList.size() > 0) {
                    ContactPerson contact = contactPersonArrayList.get(0);
                    contactPersonCode = contact.getNameAccount();
                }
                // The pattern combines the document type, the warehouse name, the stored format
                // and the main-company code. A null pattern throws on the replace below; that is
                // caught and the chain stops.
                String pattern = DocumentNrCounting.NumeracjaZeWzoru(SelectedWarehouseData.getInstance().getCurrentDocType(), SelectedWarehouseData.getInstance().getSelectedWarehouse().getName(), docFormat.getValue(), contactPersonCode);
                if (!TextUtils.isEmpty(pattern)) {
                    Log.e("onGetDocumentNrFormatProcedure pattern ", "" + pattern);
                }
                this.pattern = pattern;
                // Makes a wildcard query from the pattern: the first '$' becomes "[0-9]%" and each
                // later '$' becomes "_". Example: "WY/$/$" becomes "WY/[0-9]%/_".
                pattern = pattern.replaceFirst("\\$", "[0-9]%").replaceAll("\\$", "_");
                startGetMatchingDocNrProcedure(pattern);
            } catch (Exception e) {
                Log.e("onGetDocumentNrFormatProcedure ", "" + e.toString());
            }
        } else {
            startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
        }
    }

    /**
     * Works out the next free number from the existing numbers and the raw pattern, fills the
     * number field and continues the chain with the item lookup. A null list, or a failure in this
     * step, stops the chain with the form disabled.
     */
    private void onGetMatchingDocNrProcedure(ArrayList<Document> documents) {
        if (documents != null) {
            try {
                Log.e("onGetMatchingDocumentNrProcedure documents ", "" + documents.size());
                for (int i = 0; i < documents.size(); i++) {
                    Document doc = documents.get(i);
                    Log.e("getId ", "" + doc.getId());
                    Log.e("getDocName ", doc.getDocName());
                }
            } catch (Exception e1) {
                Log.e("onGetMatchingDocumentNrProcedure documents array ", "" + e1.toString());
            }
            // The logging loop above has its own try, so a failure while logging cannot prevent
            // the number from being set.
            try {
                Log.e("onGetMatchingDocumentNrProcedure pattern ", pattern);
                String next_doc_number = DocumentNrCounting.findNextDocumentNr(documents, pattern);
                editTextDocumentNr.setText(next_doc_number);
                startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
            } catch (Exception ex) {
                Log.e("onGetMatchingDocumentNrProcedure ", ex.toString());
            }
        }
    }

    /**
     * Like the contact-person result, the item result set is processed in a background task, which
     * reports back through onGetItemsNamesAndCodesGotResult.
     */
    private void onGetItemsNamesAndCodesProcedure(ResultSet resultSet) {
        new GetItemNameAndCodesResultProcedureAsyncTask(this, resultSet).execute();
    }

    private void startGetDefaultCurrencyProcedure() {
        ProcedureExecutionAsyncTask procAsyncTask = new ProcedureExecutionAsyncTask(new GetAccountSettingsProcedure("DefaultCurrency"), this);
        procAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the default-currency setting. A missing setting leaves the field null, and errors are
     * only logged.
     */
    private void onGetAccountSettingsProcedure(GetAccountSettingsProcedure getAccountSettingsProcedure) {

        try {
            settingsObject_Default_Currency = getAccountSettingsProcedure.getsettings_onject();
            if (settingsObject_Default_Currency != null) {
                Log.e(LomagApplication.APP_TAG, "onGetAccountSettingsProcedure settingsObject_Default_Currency: " + settingsObject_Default_Currency.getValue());

            }
        } catch (Exception ex) {
            Log.e("onGetAccountSettingsProcedure ", "" + ex.toString());
        }
    }

    private void startGetMainCompanyProcedure() {
        Procedure getMainCompanyProcedure = new GetMainCompanyProcedure();
        ProcedureExecutionAsyncTask procAsyncTask = new ProcedureExecutionAsyncTask(getMainCompanyProcedure, this);
        procAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps the main-company list for the numbering code, then starts the contact-person lookup.
     * That call is outside the try, so the chain goes on even when reading the main company fails.
     */
    private void onGetMainCompanyProcedure(GetMainCompanyProcedure getMainCompanyProcedure) {

        try {
            contactPersonArrayList = getMainCompanyProcedure.getGetMainCompanyList();

            if (contactPersonArrayList.size() > 0) {
                ContactPerson contactPerson = contactPersonArrayList.get(0);
                Log.e(LomagApplication.APP_TAG, "onGetMainCompanyProcedure getId: " + contactPerson.getId());

            }
        } catch (Exception ex) {
            Log.e("onGetMainCompanyProc ", "" + ex.toString());
        }
        startGetContactPersonProcedure();
    }
}
