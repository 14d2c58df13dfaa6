/*
 * Runs the screen that starts a new interbranch transfer document. It loads its data through a
 * chain of asynchronous procedure calls, then lets the user enter an account, a document number, a
 * target warehouse and remarks. When the user presses one of the add buttons, it checks that the
 * number is free and validates the fields. It may load target locations, then saves the document
 * header and opens a fragment for adding items or serial numbers. Every request runs in a
 * ProcedureExecutionAsyncTask with this fragment as listener, and onProcedureExecuted dispatches
 * each result by the procedure's class. State shared with other screens lives in the
 * SelectedWarehouseData singleton.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.ContactPersonAdapter;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddInterbranchTransferDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetContactPersonProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDocumentNrFormatProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsNamesAndCodes;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSerialNrSupport;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetLocationsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMainCompanyProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMatchingDocNrProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetWarehouseIdsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.IsDocNrProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetContactPersonResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetItemNameAndCodesResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.SettingsObject;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.DocumentNrCounting;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives results from three interfaces: raw procedure results, converted lists from the result
 * tasks, and key presses forwarded by the activity.
 */
public class InterbranchTransferNewDocumentFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, GetResultInterface, OnKeyDownListener {
   private DocumentType documentType;
   /**
    * Holds the main-company list from GetMainCompanyProcedure. Only its first entry is read, and
    * only to supply the account name for the document number format.
    */
   private ArrayList<ContactPerson> contactPersonArrayList=new ArrayList<ContactPerson>();
   private MainActivity mainActivity;
   private AutoCompleteTextView contactPersonTextView;
   private EditText documentNumberEditText;
   private EditText remarksEditText;
   private ImageView addAccount;
   private Spinner toWarehouseSpinner;
   /**
    * Lookup tables filled by onGetContactPersonsGotResult. Accounts with an empty name or empty
    * NIP are left out of the matching table, so the empty string is never a key. A duplicate name
    * or NIP keeps the account listed last.
    */
   private HashMap<String, ContactPerson> contactPersonNames = new HashMap<String, ContactPerson>();
   private HashMap<String, ContactPerson> contactPersonsByNIP = new HashMap<String, ContactPerson>();
   /**
    * Set when the number-format setting arrives, and read again by
    * onGetMatchingDocumentNrProcedure to compute the next free number.
    */
   private String documentNrFormat;
   private TextView contactPersonErrorTextView;
   private TextView documentNumberErrorTextView;
   /**
    * Set only by validateContactPerson. It stays null when the field is empty, and that null is
    * then stored on the new document.
    */
   private ContactPerson currentlySelectedConntactPerson;
   private TextView targetWarehouseErrorTextView;
   /**
    * Filled from the target warehouse's locations just before the document is saved, and passed on
    * to the element-adding fragment.
    */
   private Map<String, Location> targetLocationsByCode = new HashMap<>();
   /**
    * Replaced with the shared set of serial-tracked item ids when loading ends, and passed on to
    * the element-adding fragment.
    */
   private Set<Integer> itemsWithSerialNumbers =  new HashSet<Integer>();
   private LinearLayout relativeLayoutAddSerialNrs;
   private LinearLayout addItemsLinearLayout;
   private ScrollView buttonsScrollView;
   private ProgressBar progressBar;
   /**
    * The document type is set only here and is read elsewhere without a null check, so create this
    * fragment through this factory.
    */
   public static InterbranchTransferNewDocumentFragment newInstance() {
      InterbranchTransferNewDocumentFragment fragment = new InterbranchTransferNewDocumentFragment();
      fragment.documentType = new DocumentType();
      fragment.documentType.makeInterbranchTransfer();
      return fragment;
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      // Clears the shared element-adding state left over from an earlier document screen before
      // this one starts.
      SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);
      SelectedWarehouseData.getInstance().setItemAddedToInv(null);
      View view = inflater.inflate(R.layout.fragment_interbranch_transfer_new_document, null);
      buttonsScrollView = (ScrollView) view.findViewById(R.id.buttonsScrollView);
      progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

      addItemsLinearLayout = (LinearLayout) view.findViewById(R.id.addItemsLinearLayout);
      addItemsLinearLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Hides the buttons before the check starts, so a second tap or shortcut cannot start
            // another check while this one runs. The SN flag chosen here later decides which
            // element fragment opens after the save.
            buttonsScrollView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            SelectedWarehouseData.getInstance().setSN( false);
            SelectedWarehouseData.getInstance().setMode(SelectedWarehouseData.MODE_ITEMS);
            // Mode 1 here and 2 for the serial button go into IsDocNrProcedure together with the
            // entered number.
            startIsDocNrProcedure( documentNumberEditText.getText().toString(), 1);
         }
      });
      relativeLayoutAddSerialNrs = (LinearLayout) view.findViewById(R.id.relativeLayoutButtonAddSerialNr);
      relativeLayoutAddSerialNrs.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            buttonsScrollView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            SelectedWarehouseData.getInstance().setSN( true);
            SelectedWarehouseData.getInstance().setMode(SelectedWarehouseData.MODE_SERIALS);
            startIsDocNrProcedure( documentNumberEditText.getText().toString(), 2);
         }
      });
      relativeLayoutAddSerialNrs.setVisibility(View.GONE); // tylko jeśli dokument jest z nr seryjnymi więc nie domyślnie
      try {
         // The serial button shows only when the serial mode is "Global" and serials are
         // supported. Any exception while these settings are read leaves the button hidden.
         if (SelectedWarehouseData.getInstance().getSerialSupportMode().equals("Global")) {
            if (SelectedWarehouseData.getInstance().isSupportSerials())
               relativeLayoutAddSerialNrs.setVisibility(View.VISIBLE);
         }
      } catch(Exception e){}

      contactPersonTextView = (AutoCompleteTextView)view.findViewById(R.id.contactPersonTextView);
      contactPersonTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            String enteredValue = contactPersonTextView.getText().toString();
            // When the field loses focus, a known NIP is swapped for its account name, so the
            // field shows a name.
            if (( hasFocus == false) && contactPersonsByNIP.containsKey(enteredValue)) {
               contactPersonTextView.setText(contactPersonsByNIP.get(enteredValue).getName());
            }
         }
      });
      contactPersonTextView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // With a threshold of 1 an empty field shows no suggestions, so a tap on an empty
            // field opens the full list.
            if (contactPersonTextView.getText().toString().isEmpty()) {
               contactPersonTextView.showDropDown();
            }
         }
      });
      addAccount = (ImageView) view.findViewById(R.id.addAccount);
      addAccount.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The account name entered so far is passed in as the starting value for the new
            // account. After the account is added, the contact persons are reloaded. This reruns
            // the rest of the loading chain, which recalculates the document number and overwrites
            // the number field.
            NewAccountFragment newAccount = NewAccountFragment.newInstance(contactPersonTextView.getText().toString(), documentType,new NewAccountFragment.Listener() {
               @Override
               public void onAccountAdded(String accountName) {
                  buttonsScrollView.setVisibility(View.GONE);
                  progressBar.setVisibility(View.VISIBLE);
                  contactPersonTextView.setText(accountName);
                  startGetContactPersonProcedure();
               }
            });
            // The new-account screen is added over this one instead of replacing it, so this
            // fragment keeps its views and fields while the other screen is open.
            fragmentTransaction.add(R.id.container, newAccount, NewAccountFragment.class.getName());
            fragmentTransaction.addToBackStack(NewAccountFragment.class.getName());
            fragmentTransaction.commit();
         }
      });
      contactPersonErrorTextView = (TextView) view.findViewById(R.id.contactPersonErrorTextView);
      contactPersonTextView.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            // Any edit hides the account error that validation showed earlier. The number field
            // and the warehouse spinner below do the same for their own errors.
            contactPersonErrorTextView.setVisibility(View.GONE);
         }
      });
      documentNumberEditText = (EditText)view.findViewById(R.id.documentNumberEditText);
      documentNumberErrorTextView = (TextView) view.findViewById(R.id.documentNumberErrorTextView);
      documentNumberEditText.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            documentNumberErrorTextView.setVisibility(View.GONE);
         }
      });
      targetWarehouseErrorTextView = (TextView) view.findViewById(R.id.targetWarehouseErrorTextView);
      toWarehouseSpinner = (Spinner) view.findViewById(R.id.toWarehouseSpinner);
      remarksEditText = (EditText)view.findViewById(R.id.remarksEditText);
      // Buttons stay hidden until onGetItemsWithSerialNrSupportProcedure runs at the end of the
      // loading chain.
      buttonsScrollView.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      // Loading runs as a chain of callbacks: main company, then contact persons, then number
      // format, then matching numbers, then warehouses, then item names and codes, then serial
      // items. Only the last step shows the buttons again.
      startGetMainCompanyProcedure();
      return view;
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      try {
         // The activity is stored for its back-stack and connection-failure handling, so this
         // fragment can attach only to MainActivity. Any other host throws at once.
         mainActivity = (MainActivity)context;
      } catch (ClassCastException e) {
         throw new ClassCastException(context.toString() + " must implement CorrectionInvoiceLineListFragment");
      }
   }

   @Override
   public void onAttach(Activity context) {
      super.onAttach(context);
      try {
         mainActivity = (MainActivity)context;
      } catch (ClassCastException e) {
         throw new ClassCastException(context.toString() + " must implement CorrectionInvoiceLineListFragment");
      }
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = false;
      // Both shortcuts are accepted only while the buttons are visible, so they do nothing
      // during loading or while a request is running. The serial shortcut also depends on the
      // serial settings.
      if ((buttonsScrollView.getVisibility() == View.VISIBLE) && (keyCode == Keyboard.getKeyCode(SettingsFragment.getAddItemsShortcut(getActivity())))) {
         // performClick runs the same listener as a tap, including the shared SN flag and mode
         // setup.
         addItemsLinearLayout.performClick();
         handled = true;
      }
      else if ((buttonsScrollView.getVisibility() == View.VISIBLE) && (SelectedWarehouseData.getInstance().getSerialSupportMode().equals("Global")) && (SelectedWarehouseData.getInstance().isSupportSerials()) && (keyCode == Keyboard.getKeyCode(SettingsFragment.getSNShortcut(getActivity())))) {
         relativeLayoutAddSerialNrs.performClick();
         handled = true;
      }
      return handled;
   }

   @Override
   public void onProcedureExecuted(Object result, Procedure procedure) {
      if (procedure instanceof GetContactPersonProcedure) {
         onGetContactPersonProcedure((ResultSet) result);
      }
      else if (procedure instanceof GetDocumentNrFormatProcedure) {
         onGetDocumentNrFormatProcedure((SettingsObject)result);
      }
      else if (procedure instanceof GetMatchingDocNrProcedure) {
         onGetMatchingDocumentNrProcedure((ArrayList<Document>)result);
      }
      else if (procedure instanceof GetWarehouseIdsProcedure) {
         onGetWarehouseIdsProcedure((ArrayList<Warehouse>)result);
      }
      else if (procedure instanceof GetItemsNamesAndCodes) {
         onGetItemsNamesAndCodesProcedure((ResultSet)result);
      }
      else if (procedure instanceof GetItemsWithSerialNrSupport) {
         onGetItemsWithSerialNrSupportProcedure();
      }
      else if (procedure instanceof IsDocNrProcedure) {
         onIsDocNrProcedure((IsDocNrProcedure) procedure);
      }
      else if (procedure instanceof GetLocationsProcedure) {
         onGetLocationsProcedure((List<Location>)result);
      }
      else if (procedure instanceof AddInterbranchTransferDocumentProcedure) {
         // If the fragment has been detached by the time the save returns, no navigation happens.
         if (getActivity() != null) {
            // Removes the top back-stack entry before the element screen replaces the container
            // content.
            mainActivity.popBackStack();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
               // fragment Dodaj pozycje dokumentu
            if (SelectedWarehouseData.getInstance().getSN()) {
               // The document and the item name and code maps come from SelectedWarehouseData. The
               // item maps were filled there during loading. The target warehouse is whatever the
               // spinner shows at this moment.
               fragmentTransaction.replace(R.id.container, AddInterbranchTransferSerialNrElementFragment.newInstance( SelectedWarehouseData.getInstance().getCurrentDocument(), SelectedWarehouseData.getInstance().getItemsFromNames(), SelectedWarehouseData.getInstance().getItemsFromCodes(), itemsWithSerialNumbers, targetLocationsByCode, (Warehouse) toWarehouseSpinner.getSelectedItem()), AddInterbranchTransferSerialNrElementFragment.class.getName());
               fragmentTransaction.addToBackStack(AddInterbranchTransferSerialNrElementFragment.class.getName());
               fragmentTransaction.commit();

            } else {
               fragmentTransaction.replace(R.id.container, AddInterbranchTransferElementFragment.newInstance( SelectedWarehouseData.getInstance().getCurrentDocument(), SelectedWarehouseData.getInstance().getItemsFromNames(), SelectedWarehouseData.getInstance().getItemsFromCodes(), itemsWithSerialNumbers, targetLocationsByCode, (Warehouse) toWarehouseSpinner.getSelectedItem()), AddInterbranchTransferElementFragment.class.getName());
               fragmentTransaction.addToBackStack(AddInterbranchTransferElementFragment.class.getName());
               fragmentTransaction.commit();
            }
         }
      }
      else if (procedure instanceof GetMainCompanyProcedure) {
         onGetMainCompanyProcedure((GetMainCompanyProcedure)procedure);
      }
   }

   private void startGetMainCompanyProcedure()
   {
      GetMainCompanyProcedure getMainCompanyProcedure = new GetMainCompanyProcedure();
      // Each request runs on the thread-pool executor and reports back through onProcedureExecuted
      // or onConnectionFailed on this fragment. The other start methods below follow the same
      // pattern.
      ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(getMainCompanyProcedure, this);
      procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   @Override
   public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception ex) {
      FragmentActivity fragmentActivity = getActivity();
      // A failure that arrives after the fragment is detached is dropped, and MainActivity handles
      // the rest.
      if (fragmentActivity != null) {
         ((MainActivity)fragmentActivity).onConnectionFailed(procedure,listener,ex);
      }
   }

   private void startGetContactPersonProcedure() {
      GetContactPersonProcedure getContactPersonProcedure = new GetContactPersonProcedure( documentType);
      ProcedureExecutionAsyncTask getContactPersonAsyncTask = new ProcedureExecutionAsyncTask(getContactPersonProcedure, this);
      getContactPersonAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void onGetContactPersonProcedure(ResultSet result) {
      // The ResultSet is turned into ContactPerson objects by a second task. That task calls
      // onGetContactPersonsGotResult, and its plain execute() uses the default serial executor.
      GetContactPersonResultProcedureAsyncTask getContactPersonResultProcedureAsyncTask = new GetContactPersonResultProcedureAsyncTask(this, result);
      getContactPersonResultProcedureAsyncTask.execute();
   }

   @Override
   public void onGetContactPersonsGotResult(ArrayList<ContactPerson> result) {
      // Each account is indexed by name and by NIP, so validation can accept either one. A NIP
      // typed in gets replaced by the name.
      for (ContactPerson contactPerson : result) {
         if (contactPerson.getName().isEmpty() == false)
            contactPersonNames.put(contactPerson.getName(), contactPerson);
         if (contactPerson.getNIP().isEmpty() == false)
            contactPersonsByNIP.put(contactPerson.getNIP(), contactPerson);
      }
      FragmentActivity fragmentActivity = getActivity();
      // The chain continues only while the fragment is attached, because the adapter needs an
      // activity.
      if (fragmentActivity != null) {
         ContactPersonAdapter adapter = new ContactPersonAdapter(fragmentActivity, result);
         contactPersonTextView.setAdapter(adapter);
         contactPersonTextView.setThreshold(1);
         contactPersonTextView.requestFocus();
         startGetDocNrFormatProcedure();
      }
   }

   /**
    * This screen loads no item groups, so this callback does nothing.
    */
   @Override
   public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> result) {

   }

   private void startGetDocNrFormatProcedure() {
      // Asks for the number-format setting stored under this key for this document type.
      GetDocumentNrFormatProcedure getDocumentNrFormatProcedure = new GetDocumentNrFormatProcedure("PrzesuniecieMM");
      ProcedureExecutionAsyncTask getDocumentNrFormatAsyncTask = new ProcedureExecutionAsyncTask(getDocumentNrFormatProcedure, this);
      getDocumentNrFormatAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void onGetDocumentNrFormatProcedure(SettingsObject result) {
      // Reset first, so a missing setting leaves the account optional.
      SelectedWarehouseData.getInstance().setAccountMandatory(false);
      if (result != null) {
         SelectedWarehouseData.getInstance().setAccountMandatory(result.getAccountMandatory());
         String contactPersonName = "";
         // contactPersonArrayList is filled by the main-company request, which returns before
         // the contact-person chain starts. If it returned no company, the list is empty and an
         // empty account name goes into the number format.
         if (contactPersonArrayList.size() > 0) {
            ContactPerson contactPersonSelected= contactPersonArrayList.get(0);
            contactPersonName = contactPersonSelected.getNameAccount();

         }
         // The format is filled in from the document type, the source warehouse name, the
         // setting's pattern and the main company's account name. Only the dollar signs are
         // handled below.
         documentNrFormat = DocumentNrCounting.NumeracjaZeWzoru(documentType, SelectedWarehouseData.getInstance().getSelectedWarehouse().getName(), result.getValue(), contactPersonName);

         // Builds a search pattern from the format. The first $ becomes [0-9]% and each later $
         // becomes _. For example, "X$$$" becomes "X[0-9]%$$" and then "X[0-9]%__".
         String namePattern = documentNrFormat.replaceFirst("\\$", "[0-9]%");
         namePattern = namePattern.replaceAll("\\$","_");
         startGetMatchingDocNrProcedure(namePattern);
      } else {
         // Without a setting there is no number format, so the number lookup is skipped and the
         // field stays as the user left it.
         startGetWarehouseIdsProcedure();
      }
   }

   private void startGetMatchingDocNrProcedure(String namePattern) {
      GetMatchingDocNrProcedure getMatchingDocNrProcedure = new GetMatchingDocNrProcedure( namePattern);
      ProcedureExecutionAsyncTask getMatchingDocNrAsyncTask = new ProcedureExecutionAsyncTask(getMatchingDocNrProcedure, this);
      getMatchingDocNrAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void startGetWarehouseIdsProcedure() {
      // The warehouse procedure needs the activity, so the request starts only while the fragment
      // is attached.
      FragmentActivity fragmentActivity = getActivity();
      if (fragmentActivity != null) {
         GetWarehouseIdsProcedure getWarehouseIdsProcedure = new GetWarehouseIdsProcedure( fragmentActivity);
         ProcedureExecutionAsyncTask getWarehouseIdsTask = new ProcedureExecutionAsyncTask(getWarehouseIdsProcedure, this);
         getWarehouseIdsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
   }

   /**
    * Matching numbers arrive through onProcedureExecuted instead, so this interface callback does
    * nothing.
    */
   @Override
   public void onGetMatchingDocNrProcedureResult(ArrayList<Document> result) {

   }

   private void onGetMatchingDocumentNrProcedure(ArrayList<Document> result) {
      // The chain moves on to warehouses only when the list is non-null.
      if (result != null) {
         // The next number comes from the matching documents and the format worked out earlier.
         // The number goes into the field, where the user can still edit it.
         String documentNumber = DocumentNrCounting.findNextDocumentNr( result, documentNrFormat);
         documentNumberEditText.setText(documentNumber);
         startGetWarehouseIdsProcedure();
      }
   }

   private void onGetWarehouseIdsProcedure(ArrayList<Warehouse> result) {
      FragmentActivity fragmentActivity = getActivity();
      if (fragmentActivity != null) {
         // The spinner lists every warehouse the procedure returned. validateWarehouses then
         // rejects the source warehouse as target unless locations are supported.
         ArrayAdapter<Warehouse> spinnerArrayAdapter = new ArrayAdapter<Warehouse>(fragmentActivity, R.layout.spinner_item, result);
         spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         AdapterView.OnItemSelectedListener warehouseSpinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               // Picking any entry hides the target-warehouse error shown by validation.
               targetWarehouseErrorTextView.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
         };
         toWarehouseSpinner.setAdapter(spinnerArrayAdapter);
         toWarehouseSpinner.setOnItemSelectedListener(warehouseSpinnerSelectedListener);
         // Items are loaded for the source warehouse, not for the spinner's target.
         startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
      }
   }

   private void startGetItemsNamesAndCodesProcedure(Warehouse warehouse) {
      GetItemsNamesAndCodes getItemsNamesAndCodes = new GetItemsNamesAndCodes(warehouse);
      ProcedureExecutionAsyncTask getItemsAndCodesTask = new ProcedureExecutionAsyncTask(getItemsNamesAndCodes, this);
      getItemsAndCodesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void onGetItemsNamesAndCodesProcedure(ResultSet result) {
      // Converts the item ResultSet on a second task, which calls onGetItemsNamesAndCodesGotResult
      // when it is done.
      GetItemNameAndCodesResultProcedureAsyncTask getItemNameAndCodesResultProcedureAsyncTask = new GetItemNameAndCodesResultProcedureAsyncTask(this, result);
      getItemNameAndCodesResultProcedureAsyncTask.execute();
   }

   @Override
   public void onGetItemsNamesAndCodesGotResult() {
      // Loading serial-tracked items is the last step of the chain.
      startGetItemsWithSerialNrSupportProcedure();
   }

   private void startGetItemsWithSerialNrSupportProcedure() {
      GetItemsWithSerialNrSupport getItemsWithSerialNrSupportProcedure = new GetItemsWithSerialNrSupport(null);
      ProcedureExecutionAsyncTask getItemsWithSerialNrsTask = new ProcedureExecutionAsyncTask(getItemsWithSerialNrSupportProcedure, this);
      getItemsWithSerialNrsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void onGetItemsWithSerialNrSupportProcedure() {
      // The procedure's result object is not used here. The ids are read from
      // SelectedWarehouseData.
      itemsWithSerialNumbers =  SelectedWarehouseData.getInstance().getItemsWithSerialsIds();
      // Loading is complete, so the buttons and the keyboard shortcuts become available.
      buttonsScrollView.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
   }

   private void startIsDocNrProcedure(String docNr, int mode) {
      IsDocNrProcedure isDocNrProcedure = new IsDocNrProcedure( docNr, mode);
      ProcedureExecutionAsyncTask isDocNrTask = new ProcedureExecutionAsyncTask(isDocNrProcedure, this);
      isDocNrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void onIsDocNrProcedure(IsDocNrProcedure isDocNrProcedure) {
      if (isDocNrProcedure.isResult()) {
         // The error shows and the buttons come back, so the user can edit the number and try
         // again.
         buttonsScrollView.setVisibility(View.VISIBLE);
         progressBar.setVisibility(View.GONE);
         // document number is already taken, raise an Error
         documentNumberErrorTextView.setVisibility(View.VISIBLE);
      }
      else {
         documentNumberErrorTextView.setVisibility(View.GONE);
         // warehouses are only validated when the contact person is valid
         boolean contactPersonIsValid = validateContactPerson();
         // The short-circuit skips the warehouse check, and its error view, when the account is
         // invalid.
         boolean warehouseIsValid = contactPersonIsValid && validateWarehouses();
         if (contactPersonIsValid && warehouseIsValid) {
            // account is mandatory but none was selected
            if ((SelectedWarehouseData.getInstance().getAccountMandatory()) && currentlySelectedConntactPerson == null) {
               progressBar.setVisibility(View.GONE);
               buttonsScrollView.setVisibility(View.VISIBLE);
               AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
               builder.setMessage(getString(R.string.account_mandatory_error))
                  .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                     })
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .show();
            }
            else {
               // With location support, the target warehouse's locations are fetched first, and
               // their handler then saves the document. Otherwise the document is saved straight
               // away.
               if (SelectedWarehouseData.getInstance().isSupportLocation()) {
                  startGetLocationsProcedure((Warehouse) toWarehouseSpinner.getSelectedItem());
               } else {
                  // The document date is the moment the add button passed validation.
                  startAddInterbranchTransferDocumentProcedure( new Date());
               }
            }
         }
         else {
            // The validators have already shown their error views, so only the buttons need
            // restoring.
            buttonsScrollView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
         }
      }

   }

   private boolean validateContactPerson() {
      // Cleared first, so a failed check never leaves an account from an earlier attempt.
      currentlySelectedConntactPerson = null;
      // entered value may be an account name or its NIP; an empty value selects no account
      String enteredValue = contactPersonTextView.getText().toString();
      ContactPerson contactPerson;
      // A value that is not an account name is tried as a NIP. For example, a NIP typed in matches
      // through contactPersonsByNIP, and the field is rewritten to that account's name.
      if ((enteredValue.isEmpty() == false) && (!contactPersonNames.containsKey(enteredValue))) {
         if (contactPersonsByNIP.containsKey(enteredValue)) {
            contactPerson = contactPersonsByNIP.get(enteredValue);
            currentlySelectedConntactPerson = contactPerson;
            contactPersonErrorTextView.setVisibility(View.GONE);
            contactPersonTextView.setText(currentlySelectedConntactPerson.getName());
            return true;
         }
         else {
            contactPersonErrorTextView.setVisibility(View.VISIBLE);
            return false;
         }
      }
      else {
         // Reached for a known name or an empty field. The empty string is never a key, so an
         // empty field gives null and still passes.
         contactPerson = contactPersonNames.get(enteredValue);
         currentlySelectedConntactPerson = contactPerson;
         contactPersonErrorTextView.setVisibility(View.GONE);
         return true;
      }
   }

   private boolean validateWarehouses() {
      Warehouse fromWarehouse = SelectedWarehouseData.getInstance().getSelectedWarehouse();
      Warehouse toWarehouse  = (Warehouse) toWarehouseSpinner.getSelectedItem();
      // The same warehouse on both sides is rejected only when locations are not supported.
      if ((fromWarehouse.getId() == toWarehouse.getId()) && (SelectedWarehouseData.getInstance().isSupportLocation() == false)) {
         targetWarehouseErrorTextView.setVisibility(View.VISIBLE);
         return false;
      }
      else {
         targetWarehouseErrorTextView.setVisibility(View.GONE);
         return true;
      }
   }

   private void startGetLocationsProcedure(Warehouse warehouse) {
      GetLocationsProcedure getLocationsProcedure = new GetLocationsProcedure(warehouse);
      ProcedureExecutionAsyncTask getLocationsTask = new ProcedureExecutionAsyncTask(getLocationsProcedure, this);
      getLocationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void onGetLocationsProcedure(List<Location> locations) {
      // Locations are keyed by code, so a repeated code keeps the last location. The map is not
      // cleared before it is filled.
      for (Location location : locations) {
         targetLocationsByCode.put(location.getCode(), location);
      }
      startAddInterbranchTransferDocumentProcedure( new Date());
   }

   private void startAddInterbranchTransferDocumentProcedure(Date date) {
      // The document is built from the current field values at the moment of the save.
      AddInterbranchTransferDocumentProcedure addInterbranchTransferProcedure = new AddInterbranchTransferDocumentProcedure( createDocumentFromFields( date));
      ProcedureExecutionAsyncTask addInterbranchTransferTask = new ProcedureExecutionAsyncTask(addInterbranchTransferProcedure, this);
      addInterbranchTransferTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private Document createDocumentFromFields(Date date) {
      Document document = new Document();
      document.setName( documentNumberEditText.getText().toString());
      document.setDocumentType(documentType);
      document.setDate( date);
      document.setRemarks( remarksEditText.getText().toString());
      // This may be null when no account was entered and accounts are not mandatory.
      document.setContactPerson(currentlySelectedConntactPerson);
      document.setWarehouse( SelectedWarehouseData.getInstance().getSelectedWarehouse());

      User user = new User();
      // Only the user id is set on the new User, and it comes from the stored Android user data.
      user.setId(AndroidUserData.getInstance().getUser(getActivity()));
      document.setUser( user);
      return document;
   }

   private void onGetMainCompanyProcedure(GetMainCompanyProcedure getMainCompanyProcedure)
   {
      // Failures are only logged, so the chain always continues to the contact persons. The
      // company list then keeps its earlier value, which starts as empty.
      try {
         contactPersonArrayList= getMainCompanyProcedure.getGetMainCompanyList();
         if (contactPersonArrayList.size() > 0){
            Log.e(LomagApplication.APP_TAG, "onGetMainCompanyProcedure getId: " + contactPersonArrayList.get(0).getId());
         }
      }
      catch (Exception ex){
         Log.e("onGetMainCompanyProc ", "" + ex.toString());
      }
      // Runs after the company list is stored, so onGetDocumentNrFormatProcedure can read the
      // company's account name later in the chain.
      startGetContactPersonProcedure();
   }

}
