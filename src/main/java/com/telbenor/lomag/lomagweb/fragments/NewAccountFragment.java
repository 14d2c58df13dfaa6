/*
 * Shows a form for creating an account, starting with a given name and a document type, and saves
 * it through procedures that run in the background. onCreateView builds the form, hides it behind
 * a progress bar and asks for the country list. From then on onProcedureExecuted drives a chain of
 * steps, telling results apart by procedure class. The countries fill the spinner, then the
 * account country query picks the default entry and the form comes back. A save result either asks
 * about a duplicate name or TIN, or passes the name to the listener and closes the screen.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddAccountProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetAccountCountryProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetCountriesProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.Country;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

/**
 * Gets the result of each procedure it starts through ProcedureExecutionListener, and
 * save-shortcut key presses through onKeyDown.
 */
public class NewAccountFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {
    /**
     * Set in onAttach; used to close this screen by popping the back stack.
     */
    private MainActivity mainActivity;
    /**
     * Gets the saved account name; it is null when the fragment was not made by newInstance.
     */
    private Listener listener;

    /**
     * Put into the name field once the form is built; the user may edit it before saving.
     */
    private String initialAccountName;
    /**
     * Its id decides which account type box starts checked.
     */
    private DocumentType documentType;

    /**
     * The form and the progress bar are shown one at a time: the bar while a procedure runs, the
     * form otherwise.
     */
    private ScrollView widgetsContainer;
    private ProgressBar progressBar;

    private EditText newAccountName;

    /**
     * Warnings shown by a failed save check. They are hidden again as soon as the user edits the
     * name or toggles any type box.
     */
    private TextView nameCannotBeEmpty;
    private TextView noAccountType;

    private CheckBox customer;
    private CheckBox supplier;
    private CheckBox employee;
    private EditText streetAndNumber;

    private EditText town;

    private EditText postcode;

    private Spinner country;

    private EditText contactPerson;

    private EditText phone;

    private EditText fax;

    private EditText wwwAddress;

    private EditText email;

    private EditText tin;

    private EditText businessRegistryNumber;

    private EditText remarks;

    /**
     * Clickable save area; the keyboard shortcut in onKeyDown also clicks it.
     */
    private LinearLayout save;

    /**
     * Hands the arguments over as plain fields, not a Bundle, so only this instance holds them;
     * the null check in onCreateView depends on this.
     */
    public static NewAccountFragment newInstance(String accountName, DocumentType documentType, Listener listener) {
        NewAccountFragment newAccountFragment = new NewAccountFragment();

        newAccountFragment.initialAccountName = accountName;
        newAccountFragment.documentType = documentType;
        newAccountFragment.listener = listener;

        return newAccountFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system (e.g. on rotation), the screen has lost what newInstance handed
        // it, so it closes and shows the screen that opened it.
        if (listener == null) {
            mainActivity.popBackStack();
            return null;
        }
        View view = inflater.inflate(R.layout.new_account, null);
        Constants_Data.hideSoftKeyboard(getActivity());

        //region Get the widgets
        widgetsContainer = (ScrollView) view.findViewById(R.id.widgetsContainer);
        widgetsContainer.setVisibility(View.VISIBLE);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        newAccountName = view.findViewById(R.id.newAccountName);

        // Any edit hides the empty-name warning; only the next failed save shows it again.
        newAccountName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The lookup of nameCannotBeEmpty below runs before this can fire, because the
                // first text change is the setText near the end of onCreateView.
                nameCannotBeEmpty.setVisibility(View.GONE);
            }
        });

        nameCannotBeEmpty = (TextView) view.findViewById(R.id.nameCannotBeEmpty);
        nameCannotBeEmpty.setVisibility(View.GONE);

        noAccountType = (TextView) view.findViewById(R.id.noAccountType);
        noAccountType.setVisibility(View.GONE);

        customer = (CheckBox) view.findViewById(R.id.customer);
        // Checking or unchecking any of the three type boxes hides the no-type warning.
        customer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                noAccountType.setVisibility(View.GONE);
            }
        });

        supplier = (CheckBox) view.findViewById(R.id.supplier);
        supplier.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                noAccountType.setVisibility(View.GONE);
            }
        });

        employee = (CheckBox) view.findViewById(R.id.employee);
        employee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                noAccountType.setVisibility(View.GONE);
            }
        });

        // Preselect the account type from the document type id
        if (documentType.getId() == 1) {
            // Ids 1 and 14 check supplier; 2, 9, 15, 16, 17, 18 and 20 check customer; 10 and 11
            // check employee. Any other id leaves all three unchecked, so the user must pick one
            // before saving.
            supplier.setChecked(true);
        } else if (documentType.getId() == 2) {
            customer.setChecked(true);
        } else if (documentType.getId() == 11 ||
                documentType.getId() == 10) {
            employee.setChecked(true);
        } else if (documentType.getId() == 9) {
            customer.setChecked(true);
        } else if (documentType.getId() == 15 ||
                documentType.getId() == 16) {
            customer.setChecked(true);
        } else if (documentType.getId() == 14) {
            supplier.setChecked(true);
        } else if (documentType.getId() == 17 ||
                documentType.getId() == 18 ||
                documentType.getId() == 20) {
            customer.setChecked(true);
        }

        streetAndNumber = (EditText) view.findViewById(R.id.streetAndNumber);

        town = (EditText) view.findViewById(R.id.town);

        postcode = (EditText) view.findViewById(R.id.postcode);

        // Gets its items only after GetCountriesProcedure returns; until then it is empty.
        country = (Spinner) view.findViewById(R.id.country);

        contactPerson = (EditText) view.findViewById(R.id.contactPerson);

        phone = (EditText) view.findViewById(R.id.phone);

        fax = (EditText) view.findViewById(R.id.fax);

        wwwAddress = (EditText) view.findViewById(R.id.wwwAddress);

        email = (EditText) view.findViewById(R.id.email);

        tin = (EditText) view.findViewById(R.id.tin);

        businessRegistryNumber = (EditText) view.findViewById(R.id.businessRegistryNumber);

        remarks = (EditText) view.findViewById(R.id.remarks);

        save = (LinearLayout) view.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and an empty name comes first, so one click shows at
                // most one warning.
                if (isNameEmpty()) {
                    nameCannotBeEmpty.setVisibility(View.VISIBLE);
                } else {
                    if (!isAccountTypeSelected()) {
                        noAccountType.setVisibility(View.VISIBLE);
                    } else {
                        // Hiding the form also turns off the save shortcut in onKeyDown until a
                        // result shows the form again.
                        widgetsContainer.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);

                        // The first attempt passes true so the procedure checks for a duplicate
                        // name or TIN. The yes buttons in onProcedureExecuted then send the same
                        // fields again with false.
                        startAddAccountProcedure(true, newAccountName.getText().toString(),
                                customer.isChecked(), supplier.isChecked(), employee.isChecked(), streetAndNumber.getText().toString(),
                                town.getText().toString(), postcode.getText().toString(), (Country) country.getSelectedItem(),
                                contactPerson.getText().toString(), phone.getText().toString(), fax.getText().toString(),
                                wwwAddress.getText().toString(), email.getText().toString(), tin.getText().toString(),
                                businessRegistryNumber.getText().toString(), remarks.getText().toString());
                    }
                }
            }
        });
        //endregion

        newAccountName.setText(initialAccountName);

        // The form stays hidden until the account country result arrives, two procedures later.
        widgetsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        startGetCountriesProcedure();

        return view;
    }

    //region Add new account
    //region MainActivity
    @Override
    public void onAttach(Context activity) {
        // Either overload stores the host as MainActivity; a host of any other class fails here
        // with a ClassCastException.
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewAccountFragment");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewAccountFragment");
        }
    }
    //endregion

    //region Shoutcuts
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The shortcut fires only while the save view and the form are both VISIBLE. Returning false passes
        // other keys, and the shortcut key in other states, back to the caller.
        if (save.getVisibility() == View.VISIBLE && widgetsContainer.getVisibility() == View.VISIBLE) {
            // The shortcut key is read from settings on each press, so a changed setting takes
            // effect at once.
            if (keyCode == Keyboard.getKeyCode(SettingsFragment.getSaveShortcut(getActivity()))) {
                save.performClick();
                return true;
            }
        }

        return false;
    }
    //endregion

    //region ProcedureExecutionListener
    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {
        // A null activity means the fragment is detached, so a late result is dropped and no views
        // are touched.
        FragmentActivity activity = getActivity();

        if (activity != null) {
            if (procedure instanceof GetCountriesProcedure) {
                // The spinner items are the Country objects themselves, so getSelectedItem and
                // getItemAtPosition can be cast back to Country.
                ArrayAdapter<Country> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, ((GetCountriesProcedure) procedure).getCountries());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                country.setAdapter(adapter);

                // Second step of the load chain; it starts only once the spinner has items to
                // choose from.
                startGetAccountCountryProcedure();
            } else {
                if (procedure instanceof GetAccountCountryProcedure) {
                    // Fallback id, used when the query returns no country.
                    int countryId = 616;
                    Country accountCountry = ((GetAccountCountryProcedure) procedure).getCountry();

                    if (accountCountry != null) {
                        countryId = accountCountry.id;
                    }

                    // A linear search by id. With items whose ids are 10, 616 and 42 and no
                    // account country, position 1 is selected. If no id matches, the spinner's
                    // selection is left as it is.
                    for (int i = 0; i < country.getCount(); i++) {
                        // This local variable hides the field, which is why the spinner is reached
                        // through this.country.
                        Country country = (Country) this.country.getItemAtPosition(i);

                        if (country.id == countryId) {
                            this.country.setSelection(i);

                            break;
                        }
                    }

                    // Last step of the load chain: the form becomes usable and the save shortcut
                    // works.
                    widgetsContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    newAccountName.requestFocus();
                } else {
                    if (procedure instanceof AddAccountProcedure) {
                        AddAccountProcedure addAccountProcedure = (AddAccountProcedure) procedure;

                        // A name clash is checked before a TIN clash, so each result shows at most
                        // one dialog.
                        if (addAccountProcedure.doesAccountExist()) {
                            new AlertDialog.Builder(activity)
                                    .setMessage(getString(R.string.new_account_account_exist, newAccountName.getText().toString()))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            // Sends the current field values again; the form is
                                            // hidden behind the progress bar, so they cannot
                                            // change in between.
                                            startAddAccountProcedure(false, newAccountName.getText().toString(),
                                                    customer.isChecked(), supplier.isChecked(), employee.isChecked(), streetAndNumber.getText().toString(),
                                                    town.getText().toString(), postcode.getText().toString(), (Country) country.getSelectedItem(),
                                                    contactPerson.getText().toString(), phone.getText().toString(), fax.getText().toString(),
                                                    wwwAddress.getText().toString(), email.getText().toString(), tin.getText().toString(),
                                                    businessRegistryNumber.getText().toString(), remarks.getText().toString());
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            // No keeps the entered data and takes the user back to
                                            // the form.
                                            widgetsContainer.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            // Reached only when the name is not reported as existing.
                            if (addAccountProcedure.doesTINExist()) {
                                new AlertDialog.Builder(activity)
                                        .setMessage(getString(R.string.new_account_tin_exist, tin.getText().toString()))
                                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                startAddAccountProcedure(false, newAccountName.getText().toString(),
                                                        customer.isChecked(), supplier.isChecked(), employee.isChecked(), streetAndNumber.getText().toString(),
                                                        town.getText().toString(), postcode.getText().toString(), (Country) country.getSelectedItem(),
                                                        contactPerson.getText().toString(), phone.getText().toString(), fax.getText().toString(),
                                                        wwwAddress.getText().toString(), email.getText().toString(), tin.getText().toString(),
                                                        businessRegistryNumber.getText().toString(), remarks.getText().toString());
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                widgetsContainer.setVisibility(View.VISIBLE);
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            } else {
                                // Reports the name as it now stands in the field, then closes this
                                // screen.
                                listener.onAccountAdded(newAccountName.getText().toString());

                                mainActivity.popBackStack();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception ex) {
        // Passed on to the host, with the listener it was given; dropped when the fragment is
        // detached.
        FragmentActivity activity = getActivity();

        if (activity != null) {
            ((MainActivity) activity).onConnectionFailed(procedure, procedureExecutionListener, ex);
        }
    }
    //endregion

    //region Checks
    private boolean isNameEmpty() {
        // Compares the untrimmed text, so a name made only of spaces counts as filled in.
        return newAccountName.getText().toString().equals("");
    }

    private boolean isAccountTypeSelected() {
        // At least one type is needed; any mix of the three is allowed.
        return customer.isChecked() || supplier.isChecked() || employee.isChecked();
    }
    //endregion

    //region Procedures
    private void startAddAccountProcedure(boolean checkDuplicates, String accountName, boolean isCustomer, boolean isSupplier, boolean isEmployee,
                                          String streetAndNumber, String town, String postcode, Country country,
                                          String contactPerson, String phone, String fax, String wwwSite, String email,
                                          String tin, String businessRegistryNumber, String remarks) {
        // Each call builds a new procedure and a new task; the result comes back through
        // onProcedureExecuted.
        AddAccountProcedure addAccountProcedure = new AddAccountProcedure(checkDuplicates, accountName, isCustomer, isSupplier, isEmployee,
                streetAndNumber, town, postcode, country, contactPerson, phone, fax, wwwSite, email,
                tin, businessRegistryNumber, remarks);
        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(addAccountProcedure, this);
        // Runs on the thread pool, so these tasks do not queue behind other AsyncTasks on the
        // default serial executor.
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetCountriesProcedure() {
        GetCountriesProcedure getCountriesProcedure = new GetCountriesProcedure();
        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(getCountriesProcedure, this);
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetAccountCountryProcedure() {
        GetAccountCountryProcedure getAccountCountryProcedure = new GetAccountCountryProcedure(1);
        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(getAccountCountryProcedure, this);
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    //endregion
    //endregion

    //region Listener
    public interface Listener {
        /**
         * Called once with the saved name, just before this screen is popped.
         */
        public void onAccountAdded(String accountName);
    }
    //endregion
}
