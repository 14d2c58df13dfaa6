/*
 * Collects the header of a new rental or rental-return document and then hands it to the screen
 * where articles are added. On creation the fragment fires several background procedures, and each
 * result handler starts the next one in a fixed chain: main company, then contact persons, then
 * the document-number format, then matching numbers, then item names, then serial-number items.
 * The last step of that chain re-enables the form. Status and default-status lookups, and the
 * default-currency lookup, run beside this chain. All results come back through
 * onProcedureExecuted, which routes each one by the type of procedure.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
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
 * Acts as the listener for raw procedure results and as the GetResultInterface target for the
 * tasks that turn result sets into objects. It also receives key presses forwarded by the
 * activity.
 */
public class NewRentalFragment extends Fragment
		implements ProcedureExecutionAsyncTask.ProcedureExecutionListener,
		OnKeyDownListener, GetResultInterface {
	/**
	 * Shown from onCreateView until the end of the loading chain, and again while the form is
	 * being handed on.
	 */
	private ProgressBar progressBar;
	/**
	 * Spinner labels, built in the same order as rentalStatusArrayList so that a spinner position
	 * indexes both.
	 */
	private String[] rental_status_name_list;
	private MainActivity mainActivity;
	private Spinner spnr_Status;
	private TextView textViewContactPersonError;
	/**
	 * Contact persons keyed by exact display name; entries with an empty name are never added, so
	 * the key "" is never present.
	 */
	private HashMap<String, ContactPerson> contactPersonNames = new HashMap<>();
	/**
	 * Contact persons keyed by NIP, so typing a NIP can resolve to the same person as typing the
	 * name.
	 */
	private HashMap<String, ContactPerson> contactPersonsByNIP = new HashMap<>();
	private AutoCompleteTextView autoCompleteTextViewDocumentContactPerson;
	private ImageView addAccount;
	private EditText editTextDocumentNr;
	private EditText editTextDocumentRemarks;
	private RelativeLayout relativeLayoutAddItems;
	private RelativeLayout ll_header_add_edit_item_bottom;
	private TextView textviewExistsDocNrError;
	private Gson gson = new Gson();
	/**
	 * Numbering pattern produced in onGetDocumentNrFormatProcedure and read later in
	 * onGetMatchingDocNrProcedure to compute the next free number.
	 */
	private String pattern;
	private NewRentalFragmentListener mListener;
	/**
	 * Set by getContactPersonID and validateContactPerson; null when the typed text matches no
	 * known name or NIP.
	 */
	private ContactPerson currentlySelectedConntactPerson;
	private TextView txt_date_of_issue,txt_rental_date,txt_return_date;
	private TextView txt_date_of_issue_Error;
	private LinearLayout ll_rental_date_main;
	private LinearLayout ll_date_of_issue,ll_rental_date,ll_return_date;
	private SwitchDateTimeDialogFragment dateTimeFragment;
	private Calendar calendar_current;
	private static final String TAG_DATETIME_FRAGMENT = "TAG_DATETIME_FRAGMENT";
	/**
	 * Tells the shared date dialog which of the three dates a confirmed pick updates.
	 */
	private int date_selection = 1;
	private Date date_current;
	/**
	 * When false, the form shows default dates and the default status is requested; when true, the
	 * status already held in rentalDocuments is selected instead.
	 */
	private boolean isRental_Edited = false;
	/**
	 * Main-company rows; the first entry's account name feeds the document-number pattern.
	 */
	private ArrayList<ContactPerson> contactPersonArrayList = new ArrayList<>();
	private Date date_of_issue;
	private Date date_rental;
	private Date date_return_rental;
	/**
	 * Full list of statuses backing the spinner; call_add_item indexes it by the spinner's
	 * selected position.
	 */
	private ArrayList<RentalStatus> rentalStatusArrayList = new ArrayList<>();
	/**
	 * Spinner position chosen either by the edit match or by the default-status lookup, and
	 * applied when an adapter is set.
	 */
	private int selected_value_position_status = 0;
	private ArrayList<RentalStatus> rentalStatus_Default_ArrayList;
	private RentalDocuments rentalDocuments = new RentalDocuments();
	private DocumentType docType;
	private SettingsObject settingsObject_Default_Currency;

	/**
	 * Starts every date at the current minute, with seconds and milliseconds zeroed, so the first
	 * display and later comparisons use whole minutes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The issue, rental and return dates all start from the same truncated instant, so they
		// are equal until the user changes them.
		calendar_current = Calendar.getInstance();
		calendar_current.set(Calendar.SECOND, 0);
		calendar_current.set(Calendar.MILLISECOND, 0);
		date_current = new Date(calendar_current.getTimeInMillis());
		date_of_issue = new Date(calendar_current.getTimeInMillis());
		date_rental = new Date(calendar_current.getTimeInMillis());


		// A fresh Calendar gives the return date its own Date object, built the same way as the
		// others.
		calendar_current = Calendar.getInstance();
		calendar_current.set(Calendar.SECOND, 0);
		calendar_current.set(Calendar.MILLISECOND, 0);
		date_return_rental = new Date(calendar_current.getTimeInMillis());

		try {
			getArguments();
		} catch (Exception e) {
			Log.e(LomagApplication.APP_TAG, "NewRentalFragment getArguments " + e.toString());
		}
	}

	/**
	 * Each procedure result is routed by its concrete type; the cast on result depends on that
	 * type, so a new procedure must get its own branch here.
	 */
	@Override
	public void onProcedureExecuted(Object result, Procedure procedure) {
		if (procedure instanceof GetContactPersonProcedure) {
			onGetContactPersonProcedure((ResultSet) result);
		} else if (procedure instanceof GetRentalStatusProcedure) {
			onGetRentalStatusProcedure((GetRentalStatusProcedure) procedure);
			// The default-status lookup is started only after the full status list has arrived, so
			// its ids can be matched against positions in rentalStatusArrayList.
			if(!isRental_Edited) {
				startGetRentalStatusDefaultProcedure();
			}
		} else if (procedure instanceof GetRentalStatusDefaultProcedure) {
			onGetRentalStatusDefaultProcedure((GetRentalStatusDefaultProcedure) procedure);
		} else if (procedure instanceof GetDocumentNrFormatProcedure) {
			onGetDocumentNrFormatProcedure((SettingsObject) result);
		} else if (procedure instanceof GetMatchingDocNrProcedure) {
			onGetMatchingDocNrProcedure((ArrayList<Document>) result);
		} else if (procedure instanceof GetItemsNamesAndCodes) {
			onGetItemsNamesAndCodesProcedure((ResultSet) result);
		} else if (procedure instanceof GetItemsWithSerialNrSupport) {
			onGetItemsWithSerialNrSupportProcedure();
		} else  if(procedure instanceof GetAccountSettingsProcedure) {
			onGetAccountSettingsProcedure((GetAccountSettingsProcedure)procedure);
		} else  if(procedure instanceof GetMainCompanyProcedure) {
			onGetMainCompanyProcedure((GetMainCompanyProcedure)procedure);
		}
	}

	/**
	 * Connection errors are passed to MainActivity, together with this listener, only while the
	 * fragment is attached to an activity.
	 */
	@Override
	public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception e) {

		Log.i(LomagApplication.APP_TAG, "NewRentalFragment - onConnectionFailed - procedure:" + procedure);
		FragmentActivity activity = getActivity();
		if(activity != null)
			((MainActivity) activity).onConnectionFailed(procedure, procedureExecutionListener, e);
	}

	/**
	 * Called once item names and codes have been converted; moves the loading chain on to the
	 * serial-number step.
	 */
	@Override
	public void onGetItemsNamesAndCodesGotResult() {
		startGetItemsWithSerialNrSupportProcedure();
	}

	/**
	 * Builds both lookup maps from the converted contact list. A later person with the same name
	 * or NIP replaces the earlier one in its map.
	 */
	@Override
	public void onGetContactPersonsGotResult(ArrayList<ContactPerson> contactPersons) {
		Log.e(LomagApplication.APP_TAG, "NewRentalFragment - onGetContactPersonsGotResult " + contactPersons.size());
		for (ContactPerson contactPerson : contactPersons) {
			if (!contactPerson.getName().isEmpty())
				contactPersonNames.put(contactPerson.getName(), contactPerson);
			if (!contactPerson.getNIP().isEmpty())
				contactPersonsByNIP.put(contactPerson.getNIP(), contactPerson);
		}
		// The adapter is set and the document-number step started only while attached, so a
		// detached fragment ends the chain here.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			autoCompleteTextViewDocumentContactPerson.setAdapter(new ContactPersonAdapter(activity, contactPersons));
			// A threshold of 1 makes suggestions appear after a single typed character.
			autoCompleteTextViewDocumentContactPerson.setThreshold(1);
			startGetDocNrFormatProcedure();
		}
	}

	@Override
	public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> stockItemGroups_list) {

	}

	/**
	 * Last link of the loading chain: the form becomes usable and the progress bar is hidden.
	 * Exceptions, for example from views that no longer exist, are only logged.
	 */
	private void onGetItemsWithSerialNrSupportProcedure() {
		try {
			enableViews(true);
			progressBar.setVisibility(View.GONE);
		} catch (Exception e) {
			Log.e("onGetItemsWithSerialNrSupportProcedure  ", e.toString());
		}
	}

	@Override
	public void onGetMatchingDocNrProcedureResult(ArrayList<Document> docs_array) {

	}


	/**
	 * Implemented by the hosting activity; onAttach fails if the context does not implement it.
	 */
	public interface NewRentalFragmentListener {
		public void onAddNewRentalButtonClicked(NewRentalFragment fragment);
	}

	/**
	 * Sets the title from the current document type held in SelectedWarehouseData: id 25 gets
	 * rental_title, id 26 gets return_rental_title, and any other id keeps app_name. It also hides
	 * the activity's menu and refresh items and redraws the options menu.
	 */
	private void setActionBar() {
		int actionBarTitle = R.string.app_name;

		// Also stores the document type in the docType field; call_add_item uses that field when
		// it builds the document.
		docType = SelectedWarehouseData.getInstance().getCurrentDocType() ;

		if(docType.getId() == 25)
			actionBarTitle = R.string.rental_title;
		else if(docType.getId() == 26)
			actionBarTitle = R.string.return_rental_title;

		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(actionBarTitle);
		((MainActivity) getActivity()).setMenuVisibility(false);
		((MainActivity) getActivity()).setRefreashVisibility(false);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * The configured add-items shortcut acts like a tap on the add button, but only while that
	 * button is enabled, so presses during loading are ignored.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (relativeLayoutAddItems.isEnabled() && keyCode == Keyboard.getKeyCode(SettingsFragment.getAddItemsShortcut(getActivity()))) {
			relativeLayoutAddItems.performClick();
			handled = true;
		}

		return handled;
	}

	/**
	 * The host must be a MainActivity that also implements NewRentalFragmentListener; any other
	 * host fails here with a ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mainActivity = (MainActivity) context;
			mListener = (NewRentalFragmentListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement NewRentalFragmentListener");
		}
	}

	/**
	 * Same check for the older overload that receives an Activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mainActivity = (MainActivity) activity;
			mListener = (NewRentalFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NewRentalFragmentListener");
		}
	}

	/**
	 * The title is set again on every resume because it is read from the shared
	 * SelectedWarehouseData at that moment.
	 */
	@Override
	public void onResume() {
		setActionBar();
		super.onResume();
	}

	/**
	 * Views must be found before setData and the listeners run, because both use the fields that
	 * findViews fills.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_rental, null);

		findViews(result);
		setData();
		setAddItemsListener();

		// The main-company procedure starts the contact, numbering and item chain; the currency
		// lookup runs beside it.
		startGetMainCompanyProcedure();
		startGetDefaultCurrencyProcedure();

		// Resets the shared add-items state so that the next articles screen starts a fresh
		// session.
		SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);
		SelectedWarehouseData.getInstance().setItemAddedToInv(null);
		SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);

		// Status loading runs beside the main chain and fills the spinner on its own.
		startGetRentalStatusProcedure();

		// The form stays locked until onGetItemsWithSerialNrSupportProcedure re-enables it.
		progressBar.setVisibility(View.VISIBLE);
		enableViews(false);
		return result;
	}

	/**
	 * Locks or unlocks every input together, so no field can be edited while a procedure chain is
	 * running.
	 */
	private void enableViews(boolean enabled) {
		spnr_Status.setEnabled(enabled);
		editTextDocumentNr.setEnabled(enabled);
		editTextDocumentRemarks.setEnabled(enabled);
		autoCompleteTextViewDocumentContactPerson.setEnabled(enabled);
		addAccount.setEnabled(enabled);
		relativeLayoutAddItems.setEnabled(enabled);
		ll_header_add_edit_item_bottom.setEnabled(enabled);
		ll_date_of_issue.setEnabled(enabled);
		ll_rental_date.setEnabled(enabled);
		ll_return_date.setEnabled(enabled);
		ll_date_of_issue.setEnabled(enabled);
	}

	/**
	 * All lookups are done against the inflated root; a missing id in fragment_rental leaves the
	 * matching field null.
	 */
	private void findViews(View result) {
		autoCompleteTextViewDocumentContactPerson = (AutoCompleteTextView) result.findViewById(R.id.autoCompleteTextViewContactPerson);
		editTextDocumentNr = (EditText) result.findViewById(R.id.editTextNr);
		editTextDocumentRemarks = (EditText) result.findViewById(R.id.editTextRemarks);
		relativeLayoutAddItems = (RelativeLayout) result.findViewById(R.id.relativeLayoutButtonAdd);
		ll_header_add_edit_item_bottom = result.findViewById(R.id.ll_header_add_edit_item_bottom);
		ll_rental_date_main= result.findViewById(R.id.ll_rental_date_main);
		textViewContactPersonError = (TextView) result.findViewById(R.id.textViewContactPersonError);
		progressBar = (ProgressBar) result.findViewById(R.id.progressBarAddDoc);
		textviewExistsDocNrError = (TextView) result.findViewById(R.id.textViewDocNrError);
		spnr_Status = (Spinner) result.findViewById(R.id.spnr_Status);
		addAccount = (ImageView) result.findViewById(R.id.addAccount);
		txt_date_of_issue_Error = (TextView) result.findViewById(R.id.txt_date_of_issue_Error);
		txt_date_of_issue = (TextView) result.findViewById(R.id.txt_date_of_issue);
		txt_rental_date = (TextView) result.findViewById(R.id.txt_rental_date);
		txt_return_date = (TextView) result.findViewById(R.id.txt_return_date);
		ll_date_of_issue= result.findViewById(R.id.ll_date_of_issue);
		ll_rental_date= result.findViewById(R.id.ll_rental_date);
		ll_return_date= result.findViewById(R.id.ll_return_date);
	}

	/**
	 * Default dates are written only for a new rental; the edit path leaves the three date views
	 * untouched.
	 */
	private void setData() {

		if(!isRental_Edited){
			txt_date_of_issue.setText(Constants_Data.date_time_Formatter_display.format(date_of_issue));
			txt_rental_date.setText(Constants_Data.date_time_Formatter_display.format(date_rental));
			txt_return_date.setText(Constants_Data.date_time_Formatter_display.format(date_return_rental));
		}
	}

	/**
	 * Wires the contact field, the new-account button, the three date rows and both add-item
	 * buttons.
	 */
	private void setAddItemsListener() {
		autoCompleteTextViewDocumentContactPerson.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Any edit hides the "unknown contact" error until the next validation.
				textViewContactPersonError.setVisibility(View.GONE);
			}
		});

		autoCompleteTextViewDocumentContactPerson.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				// When focus leaves the field and the text is an exact NIP, the text is replaced
				// by that person's name so that a later lookup by name succeeds.
				String text = autoCompleteTextViewDocumentContactPerson.getText().toString();
				if (!b && contactPersonsByNIP.containsKey(text)) {
					Log.e(LomagApplication.APP_TAG, " autoCompleteTextViewDocumentContactPerson - getId " + contactPersonsByNIP.get(text).getId());
					autoCompleteTextViewDocumentContactPerson.setText(contactPersonsByNIP.get(text).getName());
				}
			}
		});

		autoCompleteTextViewDocumentContactPerson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping an empty field opens the full suggestion list without any typing.
				if (autoCompleteTextViewDocumentContactPerson.getText().toString().isEmpty())
					autoCompleteTextViewDocumentContactPerson.showDropDown();
			}
		});

		addAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the new-account form on top of this one, prefilled with the typed text,
				// and adds it to the back stack so Back returns here.
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(R.id.container, NewAccountFragment.newInstance(autoCompleteTextViewDocumentContactPerson.getText().toString(), SelectedWarehouseData.getInstance().getCurrentDocType(), new NewAccountFragment.Listener() {
					@Override
					public void onAccountAdded(String contactPersonNameAndNIP) {
						// After an account is added, the form is locked, the new name and NIP are
						// put in the field, and contacts are reloaded. The reload re-runs the
						// chain from contact persons onward, so the document number is computed
						// again.
						progressBar.setVisibility(View.VISIBLE);
						enableViews(false);
						autoCompleteTextViewDocumentContactPerson.setText(contactPersonNameAndNIP);
						startGetContactPersonProcedure();
					}
				}), NewAccountFragment.class.getName());
				fragmentTransaction.addToBackStack(NewAccountFragment.class.getName());
				fragmentTransaction.commit();
			}
		});

		// date_selection: 1 -> date of issue, 2 -> rental date, 3 -> return date
		ll_date_of_issue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(LomagApplication.APP_TAG, "ll_date_of_issue  ");
				// Each date row sets date_selection before building the dialog, because both the
				// dialog title and the confirm handler depend on it.
				date_selection=1;
				set_request_date();
				dateTimeFragment.startAtCalendarView();
				dateTimeFragment.setDefaultDateTime(date_of_issue);
				dateTimeFragment.show(mainActivity.get_fragmentManager(), TAG_DATETIME_FRAGMENT);
			}
		});
		ll_rental_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(LomagApplication.APP_TAG, "ll_rental_date  ");
				date_selection=2;

				set_request_date();
				dateTimeFragment.startAtCalendarView();
				dateTimeFragment.setDefaultDateTime(date_rental);
				dateTimeFragment.show(mainActivity.get_fragmentManager(), TAG_DATETIME_FRAGMENT);
			}
		});
		ll_return_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(LomagApplication.APP_TAG, "ll_return_date  ");
				date_selection=3;

				set_request_date();
				dateTimeFragment.startAtCalendarView();
				dateTimeFragment.setDefaultDateTime(date_return_rental);
				dateTimeFragment.show(mainActivity.get_fragmentManager(), TAG_DATETIME_FRAGMENT);
			}
		});

		// Both add buttons lead to the same validation and hand-off.
		ll_header_add_edit_item_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				call_add_item();
			}
		});

		relativeLayoutAddItems.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						call_add_item();
					}
				});
	}
	/**
	 * Builds a new dialog on each call, with its title chosen by date_selection. It uses 24-hour
	 * mode and a confirm handler that writes into the matching date field.
	 */
	private void set_request_date(){
		dateTimeFragment = (SwitchDateTimeDialogFragment) mainActivity.get_fragmentManager().findFragmentByTag(TAG_DATETIME_FRAGMENT);

		if(date_selection==1) {
			dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
					getString(R.string.date_of_issue_title),
					getString(android.R.string.ok),
					getString(android.R.string.cancel)
			);
		}else if(date_selection==2) {
			dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
					getString(R.string.rental_date),
					getString(android.R.string.ok),
					getString(android.R.string.cancel)
			);
		}else if(date_selection==3) {
			dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
					getString(R.string.return_date),
					getString(android.R.string.ok),
					getString(android.R.string.cancel)
			);
		}else {
			dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
					getString(R.string.label_datetime_dialog),
					getString(android.R.string.ok),
					getString(android.R.string.cancel)
			);
		}

		dateTimeFragment.set24HoursMode(true);
		dateTimeFragment.setStyle(SwitchDateTimeDialogFragment.STYLE_NORMAL, R.style.AppTheme_Date);
		dateTimeFragment.setHighlightAMPMSelection(true);
		// Picks are limited to 2015-01-01 through the end of the tenth year from now.
		dateTimeFragment.setMinimumDateTime(new GregorianCalendar(2015, Calendar.JANUARY, 1).getTime());
		dateTimeFragment.setMaximumDateTime(new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR) + 10, Calendar.DECEMBER, 31).getTime());
		dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {

			@Override
			public void onPositiveButtonClick(Date date) {
				// Seconds are zeroed so a picked date has the same minute precision as the
				// defaults set in onCreate.
				date.setSeconds(0);
				if(date_selection==1) {
					date_of_issue = date;
					txt_date_of_issue.setText(Constants_Data.date_time_Formatter_display.format(date_of_issue));
				}else if(date_selection==2) {
					date_rental = date;
					// Only the rental and return dates are compared, so only changes to those two
					// dates re-check the order; an issue-date change does not.
					display_date_error();
					txt_rental_date.setText(Constants_Data.date_time_Formatter_display.format(date_rental));
				}else if(date_selection==3) {
					date_return_rental = date;
					display_date_error();
					txt_return_date.setText(Constants_Data.date_time_Formatter_display.format(date_return_rental));
				}

			}

			@Override
			public void onNegativeButtonClick(Date date) {
				// Do nothing
			}

			@Override
			public void onNeutralButtonClick(Date date) {

			}
		});

	}
	/**
	 * Compares return date minus rental date. For example, a rental at 10:00 and a return at 09:30
	 * give a difference of -1,800,000 ms. The difference is converted by
	 * Constants_Data.get_date_difference_in_seconds, and a negative result shows the error view
	 * and returns true.
	 */
	private boolean display_date_error(){
		boolean error = false;

		Calendar calendarFrom = Calendar.getInstance();
		calendarFrom.setTimeInMillis(date_rental.getTime());

		Calendar calendarTo = Calendar.getInstance();
		calendarTo.setTimeInMillis(date_return_rental.getTime());
		long difference = calendarTo.getTimeInMillis() - calendarFrom.getTimeInMillis();
		long seconds = Constants_Data.get_date_difference_in_seconds(difference);
		Log.e(LomagApplication.APP_TAG, " dateTimeFragment - diff " + difference);
		Log.e(LomagApplication.APP_TAG, " dateTimeFragment - seconds " + seconds);
		if (seconds < 0) {
			txt_date_of_issue_Error.setVisibility(View.VISIBLE);
			error = true;
		} else {
			txt_date_of_issue_Error.setVisibility(View.GONE);
		}

		return error;
	}

	/**
	 * Resolves the contact first, because that call also sets currentlySelectedConntactPerson,
	 * which the mandatory-account check reads.
	 */
	private void call_add_item(){
		boolean error=false;
		int idContactPerson = getContactPersonID();
		error = display_date_error();

		// A mandatory account with no resolved contact blocks the hand-off with a dialog. A
		// date-order error blocks it silently, because display_date_error has already shown its
		// own message.
		if (SelectedWarehouseData.getInstance().getAccountMandatory() && currentlySelectedConntactPerson == null) {
			progressBar.setVisibility(View.GONE);
			enableViews(true);
			new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.account_mandatory_error))
					.setPositiveButton(getString(R.string.ok),  (dialog, which) -> dialog.dismiss())
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		} else if (!error) {
			progressBar.setVisibility(View.VISIBLE);
			enableViews(false);
			FragmentActivity activity = getActivity();
			if(activity != null) {
				try {
					Warehouse selectedWarehouse = SelectedWarehouseData.getInstance().getSelectedWarehouse();
					MainActivity activity1 = (MainActivity) activity;

					// A new RentalDocuments is built from the current form values. The status id
					// and name come from the spinner position, which indexes
					// rentalStatusArrayList.
					rentalDocuments = new RentalDocuments();
					rentalDocuments.setDocumentType(docType);
					rentalDocuments.setDocumentTypeID(docType.getId());
					rentalDocuments.set_documentNumber(editTextDocumentNr.getText().toString());
					rentalDocuments.set_remarks(editTextDocumentRemarks.getText().toString().trim());
					rentalDocuments.set_idUser(AndroidUserData.getInstance().getUser(getActivity()));
					rentalDocuments.set_idWarehouse(selectedWarehouse.getId());

					rentalDocuments.set_issuedDate(date_of_issue);
					rentalDocuments.set_dateFrom(date_rental);
					rentalDocuments.set_dateTo(date_return_rental);
					rentalDocuments.set_idStatus(rentalStatusArrayList.get(spnr_Status.getSelectedItemPosition()).get_idRentalStatus());
					rentalDocuments.set_status_name(rentalStatusArrayList.get(spnr_Status.getSelectedItemPosition()).get_name());
					rentalDocuments.set_idAccount(idContactPerson);
					rentalDocuments.setContactPerson(currentlySelectedConntactPerson);

					// This form is popped from the back stack before the articles screen opens.
					// Any exception while building the document unlocks the form again instead.
					mainActivity.popBackStack();
					activity1.showNewRentalArticlesFragment(rentalDocuments);
				} catch (Exception e) {
					Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - setAddItemsListener " + e.toString());
					progressBar.setVisibility(View.GONE);
					enableViews(true);
				}
			}

		}
	}

	/**
	 * Each start method wraps its procedure in a ProcedureExecutionAsyncTask on the shared thread
	 * pool; the result returns through onProcedureExecuted.
	 */
	private void startGetRentalStatusProcedure() {
		GetRentalStatusProcedure getRentalStatusProcedure = new GetRentalStatusProcedure();
		ProcedureExecutionAsyncTask procedureExecutionAsyncTask =
				new ProcedureExecutionAsyncTask(getRentalStatusProcedure, this);

		procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private void startGetRentalStatusDefaultProcedure() {
		GetRentalStatusDefaultProcedure getRentalStatusProcedure = new GetRentalStatusDefaultProcedure();
		ProcedureExecutionAsyncTask procedureExecutionAsyncTask =
				new ProcedureExecutionAsyncTask(getRentalStatusProcedure, this);

		procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void startGetContactPersonProcedure() {
		// Contacts are requested for the document type currently held in SelectedWarehouseData.
		GetContactPersonProcedure procedure = new GetContactPersonProcedure(SelectedWarehouseData.getInstance().getCurrentDocType());
		ProcedureExecutionAsyncTask procedureExecutionAsyncTask =
				new ProcedureExecutionAsyncTask(procedure, this);

		procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Fills the spinner labels. When editing, it finds the position whose id matches the one in
	 * rentalDocuments by comparing their string forms; the last match wins. Exceptions in building
	 * the list end the method without touching the spinner.
	 */
	private void onGetRentalStatusProcedure(GetRentalStatusProcedure procedure) {
		try {
			rentalStatusArrayList = procedure.getGetRentalStatusList();
			Log.e(LomagApplication.APP_TAG, "rentalStatusArrayList: " + rentalStatusArrayList.size());
			rental_status_name_list = new String[rentalStatusArrayList.size()];
			for (int i = 0; i < rentalStatusArrayList.size(); i++) {
				RentalStatus orderStatus = rentalStatusArrayList.get(i);
				rental_status_name_list[i] = orderStatus.get_name();
				if(isRental_Edited && String.valueOf(rentalDocuments.get_idStatus()).equalsIgnoreCase(String.valueOf(orderStatus.get_idRentalStatus())) ){
					rentalDocuments.set_idStatus(orderStatus.get_idRentalStatus());
					selected_value_position_status = i;
				}
			}
			if (rental_status_name_list == null)
				return;

		} catch (Exception e) {
			Log.e("onGetOrderStatusProcedure  ", e.toString());
			return;
		}

		try {
			// Errors while setting the adapter are ignored, so the spinner may stay empty.
			ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, rental_status_name_list);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spnr_Status.setAdapter(adapter);
			spnr_Status.setSelection(selected_value_position_status);
		} catch (Exception e) {

		}
	}
	/**
	 * Looks up, for each default status, its position in the full list; a later default overrides
	 * an earlier one. For example, defaults with ids 3 then 7, where id 7 is at position 2, select
	 * position 2. The adapter is then rebuilt with that selection.
	 */
	private void onGetRentalStatusDefaultProcedure(GetRentalStatusDefaultProcedure procedure) {
		try {
			rentalStatus_Default_ArrayList = procedure.getGetRentalStatusList();
			Log.e(LomagApplication.APP_TAG, "rentalStatus_Default_ArrayList: " + rentalStatus_Default_ArrayList.size());
			for (int i = 0; i < rentalStatus_Default_ArrayList.size(); i++) {
				RentalStatus orderStatus = rentalStatus_Default_ArrayList.get(i);
				for (int i2 = 0; i2 < rentalStatusArrayList.size(); i2++) {
					RentalStatus orderStatus2 = rentalStatusArrayList.get(i2);
					if(orderStatus.get_idRentalStatus()==orderStatus2.get_idRentalStatus()) {
						selected_value_position_status = i2;
						break;
					}
				}
			}
			if (rental_status_name_list == null)
				return;

		} catch (Exception e) {
			Log.e("onGetRentalStatusDefaultProcedure  ", e.toString());
			return;
		}

		try {
			ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, rental_status_name_list);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spnr_Status.setAdapter(adapter);
			spnr_Status.setSelection(selected_value_position_status);
		} catch (Exception e) {
			Log.e("onGetRentalStatusDefaultProcedure rentalStatus_name_list  ", e.toString());
		}
	}

	/**
	 * Converting the result set happens in another task, which calls onGetContactPersonsGotResult
	 * when done.
	 */
	private void onGetContactPersonProcedure(ResultSet contactPersonResultSet) {
		GetContactPersonResultProcedureAsyncTask task = new GetContactPersonResultProcedureAsyncTask(this, contactPersonResultSet);
		task.execute();
	}

	/**
	 * Returns the id of the person whose name or NIP equals the typed text, or 0 if there is none.
	 * Empty text tries the name map, finds nothing because empty names are never stored, and the
	 * resulting exception leaves the id at 0 and the person null.
	 */
	private int getContactPersonID() {
		int idContactPerson = 0;
		currentlySelectedConntactPerson = null;

		try {
			String accountName = autoCompleteTextViewDocumentContactPerson.getText().toString();
			if (accountName.isEmpty() || contactPersonNames.containsKey(accountName)) {
				currentlySelectedConntactPerson = contactPersonNames.get(accountName);
				idContactPerson = currentlySelectedConntactPerson.getId();
			} else if (contactPersonsByNIP.containsKey(accountName)) {
				currentlySelectedConntactPerson = contactPersonsByNIP.get(accountName);
				idContactPerson = currentlySelectedConntactPerson.getId();
			}
			Log.e(LomagApplication.APP_TAG, " getContactPersonID " + idContactPerson);
		} catch (Exception e) {
			Log.e(LomagApplication.APP_TAG, " getContactPersonID " + e.toString());
		}

		return idContactPerson;
	}

	/**
	 * Same lookup as getContactPersonID, but it shows the error view and unlocks the form on no
	 * match, and swaps a NIP for the person's name.
	 */
	private boolean validateContactPerson() {
		boolean isValidated = true;

		String accountName = autoCompleteTextViewDocumentContactPerson.getText().toString();
		if (accountName.isEmpty() || contactPersonNames.containsKey(accountName)) {
			currentlySelectedConntactPerson = contactPersonNames.get(accountName);
			textViewContactPersonError.setVisibility(View.GONE);
		} else if (contactPersonsByNIP.containsKey(accountName)) {
			currentlySelectedConntactPerson = contactPersonsByNIP.get(accountName);
			textViewContactPersonError.setVisibility(View.GONE);
			autoCompleteTextViewDocumentContactPerson.setText(currentlySelectedConntactPerson.getName());
		} else {
			progressBar.setVisibility(View.GONE);
			enableViews(true);
			textViewContactPersonError.setVisibility(View.VISIBLE);
			isValidated = false;
		}

		return isValidated;
	}

	/**
	 * Maps the current document-type id to the settings key used for its number format. Unknown
	 * ids are logged and fall back to the "Dostawa" key.
	 */
	private void startGetDocNrFormatProcedure() {
		GetDocumentNrFormatProcedure procedure;
		DocumentType docType;

		docType = SelectedWarehouseData.getInstance().getCurrentDocType();

		Log.e(LomagApplication.APP_TAG, "NewRentalFragment - docType.getId() " + docType.getId());

		if (docType.getId() == 1)
			procedure = new GetDocumentNrFormatProcedure("Dostawa");
		else if (docType.getId() == 2)
			procedure = new GetDocumentNrFormatProcedure("Sprzedaz");

		else if (docType.getId() == 5)
			procedure = new GetDocumentNrFormatProcedure("Remanent");
		else if (docType.getId() == 6)
			procedure = new GetDocumentNrFormatProcedure("Korekta");
		else if (docType.getId() == 11)
			procedure = new GetDocumentNrFormatProcedure("PrzychodWewnetrzny");
		else if (docType.getId() == 10)
			procedure = new GetDocumentNrFormatProcedure("RozchodWewnetrzny");

		else if (docType.getId() == 14)
			procedure = new GetDocumentNrFormatProcedure("ZamowienieDoDostawcy");
		else if (docType.getId() == 15)
			procedure = new GetDocumentNrFormatProcedure("ZamowienieOdOdbiorcy");
		else if (docType.getId() == 16)
			procedure = new GetDocumentNrFormatProcedure("Oferta");

		else if (docType.getId() == 18)
			procedure = new GetDocumentNrFormatProcedure("KorektaFaktury");
		else if (docType.getId() == 17)
			procedure = new GetDocumentNrFormatProcedure("Faktura");
		else if (docType.getId() == 20)
			procedure = new GetDocumentNrFormatProcedure("FakturaProforma");

		else if (docType.getId() == 25)
			procedure = new GetDocumentNrFormatProcedure("Wypozyczenie");
		else if (docType.getId() == 26)
			procedure = new GetDocumentNrFormatProcedure("ZwrotWypozyczenia");
		else {
			Log.e(LomagApplication.APP_TAG, "NewRentalFragment - startGetDocNrFormatProcedure -unknown doc type");
			procedure = new GetDocumentNrFormatProcedure("Dostawa");
		}
		ProcedureExecutionAsyncTask procedureExecutionAsyncTask =
				new ProcedureExecutionAsyncTask(procedure, this);

		procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private void startGetItemsNamesAndCodesProcedure(Warehouse warehouse) {
		GetItemsNamesAndCodes procedure = new GetItemsNamesAndCodes(warehouse);
		ProcedureExecutionAsyncTask procedureExecutionAsyncTask =
				new ProcedureExecutionAsyncTask(procedure, this);

		procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private void startGetItemsWithSerialNrSupportProcedure() {
		GetItemsWithSerialNrSupport procedure = new GetItemsWithSerialNrSupport(null);
		ProcedureExecutionAsyncTask procedureExecutionAsyncTask =
				new ProcedureExecutionAsyncTask(procedure, this);

		procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The argument is a pattern with wildcards, built by onGetDocumentNrFormatProcedure.
	 */
	private void startGetMatchingDocNrProcedure(String docNrMathPattern) {
		GetMatchingDocNrProcedure procedure = new GetMatchingDocNrProcedure(docNrMathPattern);
		ProcedureExecutionAsyncTask procedureExecutionAsyncTask =
				new ProcedureExecutionAsyncTask(procedure, this);

		procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The account-mandatory flag is cleared first, so a missing format leaves it false. Without a
	 * format, numbering is skipped and the chain jumps straight to item names.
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
				String nameAccount = "";
				// The first main-company entry, if any, supplies the account name used by the
				// numbering template.
				if (contactPersonArrayList.size() > 0)
					nameAccount = contactPersonArrayList.get(0).getNameAccount();
				String docNrPattern = DocumentNrCounting.NumeracjaZeWzoru(
						SelectedWarehouseData.getInstance().getCurrentDocType(),
						SelectedWarehouseData.getInstance().getSelectedWarehouse().getName(),
						docFormat.getValue(),
						nameAccount
				);
				if (!TextUtils.isEmpty(docNrPattern))
					Log.e("onGetDocumentNrFormatProcedure pattern ", "" + docNrPattern);
				pattern = docNrPattern;
				// The first "$" becomes "[0-9]%" and each remaining "$" becomes "_". For example,
				// "R$$$" becomes "R[0-9]%__". An exception here is only logged, and the chain does
				// not continue.
				startGetMatchingDocNrProcedure(docNrPattern.replaceFirst("\\$", "[0-9]%").replaceAll("\\$", "_"));
			} catch (Exception e) {
				Log.e("onGetDocumentNrFormatProcedure ", "" + e.toString());
			}
		} else {
			startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
		}
	}

	/**
	 * With a non-null list, fills the document number from the matches and the stored pattern,
	 * then continues to item names. A null list does not continue the chain.
	 */
	private void onGetMatchingDocNrProcedure(ArrayList<Document> docs) {
		if(docs != null) {
			try {
				Log.e("onGetMatchingDocumentNrProcedure documents ", "" + docs.size());

				for (int i = 0; i < docs.size(); i++) {
					Document doc = docs.get(i);
					Log.e("getId ", "" + doc.getId());
					Log.e("getDocName ", doc.getDocName());
				}
			} catch (Exception e) {
				Log.e("onGetMatchingDocumentNrProcedure documents array ", e.toString());
			}
			try {
				Log.e("onGetMatchingDocumentNrProcedure pattern ", pattern);
				editTextDocumentNr.setText(DocumentNrCounting.findNextDocumentNr(docs, pattern));
				startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
			} catch (Exception e) {
				Log.e("onGetMatchingDocumentNrProcedure ", e.toString());
			}
		}
	}

	/**
	 * Item rows are converted in a separate task, which calls onGetItemsNamesAndCodesGotResult
	 * when done.
	 */
	private void onGetItemsNamesAndCodesProcedure(ResultSet docNamesResultSet) {
		GetItemNameAndCodesResultProcedureAsyncTask task = new GetItemNameAndCodesResultProcedureAsyncTask(this, docNamesResultSet);
		task.execute();
	}

	/**
	 * Requests the account setting named "DefaultCurrency"; its result is kept in
	 * settingsObject_Default_Currency.
	 */
	private void startGetDefaultCurrencyProcedure() {
	{
		GetAccountSettingsProcedure procedure;
			procedure = new GetAccountSettingsProcedure("DefaultCurrency");


		ProcedureExecutionAsyncTask procedureExecutionAsyncTask =
				new ProcedureExecutionAsyncTask(procedure, this);

		procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	}

	/**
	 * Stores the currency setting, which may be null. Here it is only logged.
	 */
	private void onGetAccountSettingsProcedure(GetAccountSettingsProcedure procedure) {
				try{

						settingsObject_Default_Currency = procedure.getsettings_onject();
						if(settingsObject_Default_Currency != null){
							Log.e(LomagApplication.APP_TAG, "onGetAccountSettingsProcedure settingsObject_Default_Currency: " + settingsObject_Default_Currency.getValue());
						}
				}catch (Exception e){
					Log.e("onGetAccountSettingsProcedure ", ""+e.toString());
				}

	}


	/**
	 * First link of the loading chain, started from onCreateView.
	 */
	private void startGetMainCompanyProcedure () {
		GetMainCompanyProcedure procedure;
		procedure = new GetMainCompanyProcedure();

		ProcedureExecutionAsyncTask procedureExecutionAsyncTask =
				new ProcedureExecutionAsyncTask(procedure, this);

		procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Keeps the main-company list for document numbering. Contacts are requested afterwards even
	 * if reading this list failed, so the chain always moves on.
	 */
	private void onGetMainCompanyProcedure(GetMainCompanyProcedure procedure) {
				try{

							contactPersonArrayList = procedure.getGetMainCompanyList();
						if(contactPersonArrayList.size()>0){
							Log.e(LomagApplication.APP_TAG, "onGetMainCompanyProcedure getId: " + contactPersonArrayList.get(0).getId());
						}
				}catch (Exception e){
					Log.e("onGetMainCompanyProc ", ""+e.toString());
				}
				startGetContactPersonProcedure();
	}

}
