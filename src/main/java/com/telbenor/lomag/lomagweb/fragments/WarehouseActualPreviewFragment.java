/*
 * Shows the current stock of the selected warehouse as a searchable list that loads through
 * ListActualStockDataLoader. Creating the view starts an async request for the warehouse's
 * dedicated columns. Only when that result arrives are the adapter and the loader built, using the
 * column list, the column keys and the current search mode. After that, typing in the search
 * field, choosing a search mode in the options menu, or calling updateItems drives the loader.
 * Add, remove, scan, edit and preview actions go to the hosting activity through
 * ActualStockFragmentListener. Until the column result arrives, adapter and dataLoader are null.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.WarehouseItemsListAdapter;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDedicatedColumnProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DedicatedColumn;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.utils.ListActualStockDataLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Serves as the adapter's row-button listener and as the listener of its own procedure task, so it
 * receives both the row edit and preview clicks and the dedicated-column result.
 */
public class WarehouseActualPreviewFragment extends Fragment
implements WarehouseItemsListAdapter.WarehouseItemsListListener, ProcedureExecutionAsyncTask.ProcedureExecutionListener
{
	private View view;
	private MainActivity mainActivity;
	private ListView listViewStockItems;
	private WarehouseItemsListAdapter adapter;
	/**
	 * Host activity, set in onAttach; every user action on this screen is forwarded to it.
	 */
	ActualStockFragmentListener mListener;
	private EditText editTextSearch;
	/**
	 * LinkedList handed to the adapter in setList; null until the column result arrives.
	 */
	private List<StockItem> items;
	private FrameLayout frameLayoutAddItem;
	private FrameLayout frameLayoutRemoveItem;
	private ImageView imageViewScan;
	private ListActualStockDataLoader dataLoader;
	private Menu menu;
    private MenuItem search_item;
    private MenuItem search_location;
    private MenuItem search_receipt;
    private MenuItem search_by_serial_no;
    private MenuItem search_by_dedicated_field;
    /**
     * Replaced as a whole when the column result arrives; dedicated_Key_list then holds each
     * column's get_column() value at the same index.
     */
    private ArrayList<DedicatedColumn> dedicatedColumn_list = new ArrayList<DedicatedColumn>();
	private ArrayList<String> dedicated_Key_list = new ArrayList<String>();
    /**
     * Search mode matching the menu entries: 1 item, 2 location, 3 receipt, 4 serial number, 5
     * dedicated field. It starts at item search and is read by onCreateOptionsMenu to decide which
     * entry to check.
     */
    private int option_search = 1;
    private ImageView imageViewSearchIcon;

	/**
	 * Contract the host activity must implement; onAttach casts the context to it and throws if
	 * the cast fails.
	 */
	public static interface ActualStockFragmentListener
	{
		public void onScanButtonClicked();
		public void onAddItemsLayoutClicked();
		public void onRemoveItemsLayoutClicked(String warehouseName, StockItem item);
		public void onEditItemClicked(StockItem warehouseItem);
		void onActualStockConnectionFaild(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception e);
		void onActualStockFramentCreated(WarehouseActualPreviewFragment fragment);
		void onPreviewButtonClicked(StockItem item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * If the procedure returned a null column list, the size() call would throw a
	 * NullPointerException; the generic catch reports it the same way as a SQLException.
	 */
	@Override
	public void onProcedureExecuted(Object result, Procedure procedure) {
		try {
			// Only the dedicated-column result is handled. A failure leaves the list unbuilt and is
			// reported like a failed request, so the user can try again.
			if (procedure instanceof GetDedicatedColumnProcedure) {
				onGetDedicatedColumnProcedureExecuted((GetDedicatedColumnProcedure) procedure);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e("onProcedureExecuted  SQLException ", e.toString());
			mListener.onActualStockConnectionFaild(procedure, this, e);
		}catch (Exception e) {
			e.printStackTrace();
			Log.e("onProcedureExecuted Exception ", e.toString());
			mListener.onActualStockConnectionFaild(procedure, this, e);
		}
	}

	/**
	 * Passed to the listener. setList is not reached on this path, so adapter and dataLoader stay
	 * null.
	 */
	@Override
	public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, final Exception e)
	{
		Log.i(LomagApplication.APP_TAG, "WarehousePreview - onConnectionFailed");
		mListener.onActualStockConnectionFaild(procedure, procedureExecutionListener, e);
	}

	/**
	 * Needs onCreateView to have run. Setting the text fires the search watcher, so the barcode
	 * becomes the search text.
	 */
	public void setBarcode(String barcode)
	{
		editTextSearch.setText(barcode);
	}

	private void findViews()
	{
		listViewStockItems = (ListView) view.findViewById(R.id.listViewWarehouseItems);
		editTextSearch = (EditText) view.findViewById(R.id.editTextSearch);
		frameLayoutAddItem = (FrameLayout) view.findViewById(R.id.frameLayoutAddItem);
		frameLayoutRemoveItem = (FrameLayout) view.findViewById(R.id.frameLayoutRemoveItems);
		imageViewScan = (ImageView) view.findViewById(R.id.imageViewScanIcon);
		imageViewSearchIcon = (ImageView) view.findViewById(R.id.imageViewSearchIcon);
        // Cleared before setOtherViews attaches the watcher, so this does not start a search.
        editTextSearch.setText("");
	}


	private void setActionBar()
	{
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.actual_state);
		((MainActivity) getActivity()).setMenuVisibility(false);
		((MainActivity) getActivity()).setRefreashVisibility(false);
		// Makes the activity rebuild the menu, which runs onCreateOptionsMenu and re-checks the
		// entry for option_search.
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Both attach overloads make the same two casts; a host that is not a MainActivity
	 * implementing ActualStockFragmentListener gets a ClassCastException here.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mainActivity = (MainActivity) context;
			mListener = (ActualStockFragmentListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement ActualStockFragmentListener");
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mainActivity = (MainActivity) activity;
			mListener = (ActualStockFragmentListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement ActualStockFragmentListener");
		}
	}

	/**
	 * Resets the loader's data; before the column result arrives there is no loader and the call
	 * does nothing.
	 */
	public void updateItems()
	{
		if(dataLoader != null)
			dataLoader.resetData();
	}

	@Override
	public void onResume()
	{
		setActionBar();
		super.onResume();
	}

	/**
	 * Expects setList to have run, since adapter is used without a null check. The row position
	 * comes from SelectedWarehouseData, whose edited element is then cleared.
	 */
	public void onItemEdited(StockItem restoredItem)
	{
        adapter.setOption_search(option_search);
		adapter.setItem(SelectedWarehouseData.getInstance().getEditedItemPos(), restoredItem);

		SelectedWarehouseData.getInstance().setEditedElement(null);
	}

	/**
	 * The footer view is shared by the adapter and the loader. The loader is also registered as
	 * the list's scroll listener, so scroll events reach it.
	 */
	private void setList()
	{
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.footer_list_loading, null, false);

		items = new LinkedList<StockItem>();

		// The footer is added before setAdapter, which older Android versions require.
		listViewStockItems.addFooterView(footerView);
        adapter = new WarehouseItemsListAdapter(dedicatedColumn_list,dedicated_Key_list,option_search,getActivity(), items, footerView, this);
        adapter.setOption_search(option_search);
        listViewStockItems.setAdapter(adapter);

		dataLoader = new ListActualStockDataLoader(dedicatedColumn_list, dedicated_Key_list, option_search, adapter,200, 50, 200, footerView, listViewStockItems, mListener, getActivity());
		listViewStockItems.setOnScrollListener(dataLoader);

		// Starts the first load with whatever text is already typed, including text entered while
		// the column request was running.
		dataLoader.setSearchText(editTextSearch.getText().toString(), option_search);
	}

	private void setOtherViews()
	{
		editTextSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				final String text = s.toString();
				// A trailing newline, e.g. "123\n", is replaced by "123". setText fires this
				// watcher again with "123", which then takes the else branch and searches. trim
				// also strips leading spaces.
				if(text.endsWith("\n"))
					editTextSearch.setText(text.trim());
				else
                {
                    // adapter and dataLoader do not exist before setList runs; setList then uses
                    // the current text.
                    if (adapter == null) return;
                    adapter.setOption_search(option_search);
					dataLoader.setSearchText(s.toString(), option_search);
                }
			}
		});

		editTextSearch.requestFocus();

		frameLayoutAddItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.onAddItemsLayoutClicked();
			}
		});


		frameLayoutRemoveItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No row shows a toast. With exactly one row, that row is passed with the search
				// text; with more, the item is null and only the search text goes to the listener.
				if(adapter == null) return;
				if(adapter.getCount() == 0)
					Toast.makeText(getActivity(), R.string.no_items_to_remove, Toast.LENGTH_LONG).show();
				else if(adapter.getCount() == 1)
					mListener.onRemoveItemsLayoutClicked(editTextSearch.getText().toString(), (StockItem) adapter.getItem(0));
				else
					mListener.onRemoveItemsLayoutClicked(editTextSearch.getText().toString(), null);
			}
		});

		imageViewScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.onScanButtonClicked();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Views are looked up first because every later step uses them. The column request only
		// starts here; the list itself is built in onGetDedicatedColumnProcedureExecuted once the
		// result comes back.
		view = inflater.inflate(R.layout.fragment_actual_warehouse_preview, null);
		findViews();
		startGetDedicatedColumnProcedure();
		setOtherViews();
		mListener.onActualStockFramentCreated(WarehouseActualPreviewFragment.this);

		setPermissions();
		this.setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu theMenu, MenuInflater inflater) {
		// Cleared first so the inflated search menu replaces whatever entries were there.
		theMenu.clear();
		inflater.inflate(R.menu.menu_search_stock, theMenu);
		menu = theMenu;

        // get the search option menu items
		search_item = menu.findItem(R.id.action_search_item);
        search_location = menu.findItem(R.id.action_search_location);
        search_receipt = menu.findItem(R.id.action_search_receipt);
        search_by_serial_no= menu.findItem(R.id.action_search_by_serial_no);
        search_by_dedicated_field = menu.findItem(R.id.action_search_by_dedicated_field);

		// Location search is shown only if the warehouse supports locations
        if (SelectedWarehouseData.getInstance().isSupportLocation())
        {
            search_location.setVisible(true);
        }
        else
        {
            search_location.setVisible(false);
        }

        // Every entry is unchecked, then exactly one is checked from option_search. A value
        // outside 1..5 checks item search without changing option_search.
        search_item.setChecked(false);
        search_location.setChecked(false);
        search_receipt.setChecked(false);
        search_by_serial_no.setChecked(false);
        search_by_dedicated_field.setChecked(false);

        if (option_search == 1)
        {
            search_item.setChecked(true);
        }
        else if (option_search == 2)
        {
            search_location.setChecked(true);
        }
        else if (option_search == 3)
        {
            search_receipt.setChecked(true);
        }
        else if (option_search == 4)
        {
            search_by_serial_no.setChecked(true);
        }
        else if (option_search == 5)
        {
            search_by_dedicated_field.setChecked(true);
        }
        else
            search_item.setChecked(true);

		super.onCreateOptionsMenu(theMenu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.i(LomagApplication.APP_TAG, "WarehouseActualPreviewFragment - onOptionsItemSelected");

		// Clearing the text fires the watcher with the previous option_search before the switch
		// runs. Once the list exists, a selection therefore searches for "" under the old mode,
		// then again under the new one. Other menu ids only clear the text and go to super.
		editTextSearch.setText("");

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.action_search_item:
			{
                option_search = 1;
                // search_item and its siblings are set in onCreateOptionsMenu, which must run
                // before any selection. If the list is not built yet, only option_search changes,
                // and setList uses it later.
                search_item.setChecked(true);
                if (adapter == null) break;
                adapter.setOption_search(option_search);
                dataLoader.setSearchText("", option_search);
				break;
			}
			case R.id.action_search_location:
			{
                option_search = 2;
                search_location.setChecked(true);
                if (adapter == null) break;
                adapter.setOption_search(option_search);
                dataLoader.setSearchText("", option_search);
				break;
			}
			case R.id.action_search_receipt:
			{
                option_search = 3;
                search_receipt.setChecked(true);
                if (adapter == null) break;
                adapter.setOption_search(option_search);
                dataLoader.setSearchText("", option_search);
				break;
			}
            case R.id.action_search_by_serial_no:
            {
                option_search = 4;
                search_by_serial_no.setChecked(true);
                if (adapter == null) break;
                adapter.setOption_search(option_search);
                dataLoader.setSearchText("", option_search);
                break;
            }
            case R.id.action_search_by_dedicated_field:
            {
                option_search = 5;
                search_by_dedicated_field.setChecked(true);
                if (adapter == null) break;
                adapter.setOption_search(option_search);
                dataLoader.setSearchText("", option_search);
                break;
            }
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onEditButtonClicked(StockItem item)
	{
		mListener.onEditItemClicked(item);
	}

	@Override
	public void onPreviewButtonClicked(StockItem item)
	{
		mListener.onPreviewButtonClicked(item);
	}

	/**
	 * Hides the add and remove buttons when the stored permission set lacks the matching entry;
	 * the checks compare against the exact strings held by DefaultDataMemory.
	 */
	private void setPermissions()
	{
		Set<String> perrmissions;
		DefaultDataMemory memory = new DefaultDataMemory(getActivity());
		perrmissions = memory.getPerrmissions();

		if(perrmissions.contains("Dodaj Towar"))
			;
		else
			frameLayoutAddItem.setVisibility(View.GONE);

		if(perrmissions.contains("Usuń Towar"))
			;
		else
			frameLayoutRemoveItem.setVisibility(View.GONE);
	}

	private void startGetDedicatedColumnProcedure()
	{
		// The argument 2 is passed to the procedure as given. executeOnExecutor with the thread
		// pool lets this task run alongside other AsyncTasks instead of queuing on the default
		// serial executor.
		GetDedicatedColumnProcedure getDedicatedColumnProcedure = new GetDedicatedColumnProcedure(getActivity(), 2);
		ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(getDedicatedColumnProcedure, this);
		procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void onGetDedicatedColumnProcedureExecuted(GetDedicatedColumnProcedure getDedicatedColumnProcedure) throws SQLException
	{
		// The result can arrive after the fragment is detached. setList needs the activity, so the
		// result is dropped in that case.
		if (getActivity() == null) return;

		dedicatedColumn_list = new ArrayList<DedicatedColumn>();
		dedicated_Key_list = new ArrayList<String>();
		// The empty list created just above is replaced by the procedure's own list. The key list
		// stays the new empty one and is filled below, one key per column. An empty result gives
		// two empty lists and still builds the list.
		dedicatedColumn_list = getDedicatedColumnProcedure.getDedicatedColumn_List();
		for (int i = 0; i < dedicatedColumn_list.size(); i++)
		{
			DedicatedColumn dedicatedColumn = dedicatedColumn_list.get(i);
			dedicatedColumn.get_type();
			Log.e("onGetDedicatedColumnProcedureExecuted  dedicatedColumn.get_column() ", dedicatedColumn.get_column());
			Log.e("onGetDedicatedColumnProcedureExecuted  dedicatedColumn.get_name() ", dedicatedColumn.get_name());
			Log.e("onGetDedicatedColumnProcedureExecuted  dedicatedColumn.get_table_name() ", dedicatedColumn.get_table_name());
			Log.e("onGetDedicatedColumnProcedureExecuted  dedicatedColumn.get_type() ", dedicatedColumn.get_type());
			dedicated_Key_list.add(dedicatedColumn.get_column());
		}

		for (int i = 0; i < dedicated_Key_list.size(); i++)
		{
			Log.e("onGetDedicatedColumnProcedureExecuted  dedicated_Key_list.get(i) ", dedicated_Key_list.get(i));
		}
		// Runs last, after both lists are filled, because the adapter and loader are constructed
		// with these list references.
		setList();
	}
}
