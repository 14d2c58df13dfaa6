/*
 * Shows stock items for a chosen date and time, together with a search box, in a list that a
 * ListStockDataLoader fills page by page. Building the list waits on a background
 * GetDedicatedColumnProcedure. onCreateView starts it, and when onProcedureExecuted receives the
 * result, the column names are collected and only then are the footer, adapter and loader created.
 * Until then dataLoader is null, which is why the text, date and time handlers check it before
 * passing on new search values. The host must be a MainActivity that implements
 * ActualStockFragmentListener; it receives connection failures and is also handed to the loader.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.WarehouseItemsListAdapter;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDedicatedColumnProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DedicatedColumn;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.utils.ListStockDataLoader;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the procedure listener so that the fragment itself can be the callback for the task
 * it starts in startGetDedicatedColumnProcedure.
 */
public class WarehousePreviewFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener {
    private ListView listViewStockItems;
    private EditText editTextSearch;
    private Button buttonDate,buttonTime;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * setDatePicker and setTimePicker each assign a fresh Calendar, but both dialog listeners read
     * this field when they fire, so they edit the instance created by setTimePicker. Picking a
     * date keeps the chosen hour and minute, picking a time keeps the chosen day, and each sends
     * the combined moment to the loader.
     */
    private Calendar choosedDate;
    private List<StockItem> items;
    private ListStockDataLoader dataLoader;
    private MainActivity mainActivity;
    private WarehouseItemsListAdapter adapter;
    private View view;

    /**
     * Passed unchanged to the adapter constructor; nothing in this class changes it.
     */
    private int option_search=1;
    private ArrayList<DedicatedColumn> dedicatedColumn_list=new ArrayList<DedicatedColumn>();
    /**
     * Filled by the procedure callback with one column name per dedicated column, in the same
     * order, and given to the adapter together with the column list.
     */
    private ArrayList<String> dedicated_Key_list=new ArrayList<String>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The result argument is not read; the procedure object itself carries the loaded columns.
     * Other procedure types are ignored. Any exception is only logged, which leaves the list
     * without footer, adapter or loader.
     */
    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {

        try {
            if (procedure instanceof GetDedicatedColumnProcedure) {
                onGetDedicatedColumnProcedureExecuted((GetDedicatedColumnProcedure) procedure);
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e("onProcedureExecuted  SQLException ",e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("onProcedureExecuted Exception ",e.toString());
        }
    }

    /**
     * Forwards the failed procedure, its listener and the exception to the host unchanged.
     */
    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception ex) {
        Log.i(LomagApplication.APP_TAG, "WarehousePreview - onConnectionFailed");
        mListener.onActualStockConnectionFaild(procedure, listener, ex);
    }

    public interface ActualStockFragmentListener {
        void onActualStockConnectionFaild(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception ex);
    }

    WarehousePreviewFragment.ActualStockFragmentListener mListener;

    private void findViews()
    {
        listViewStockItems = (ListView) view.findViewById(R.id.listViewWarehouseItems);
        editTextSearch = (EditText)view.findViewById(R.id.editTextSearch);
        buttonDate = (Button) view.findViewById(R.id.buttonDate);
        buttonTime = (Button) view.findViewById(R.id.buttonTime);
    }

    private void setActionBar()
    {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.warehouse_selection);
        ((MainActivity)getActivity()).setMenuVisibility(false);
        ((MainActivity)getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
            mListener = (WarehousePreviewFragment.ActualStockFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ActualStockFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            mListener = (WarehousePreviewFragment.ActualStockFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ActualStockFragmentListener");
        }
    }
    @Override
    public void onResume() {
        setActionBar();
        super.onResume();
    }

    /**
     * Runs from the procedure callback and never from onCreateView, because the adapter needs the
     * column lists in its constructor. The footer is added before setAdapter, as older Android
     * versions required.
     */
    private void setList()
    {
        LayoutInflater mInflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = mInflater.inflate(R.layout.footer_list_loading, null, false);
        items = new LinkedList<StockItem>();
        listViewStockItems.addFooterView(footerView);

        adapter = new WarehouseItemsListAdapter(dedicatedColumn_list,dedicated_Key_list,option_search,getActivity(),items,footerView,null);
        listViewStockItems.setAdapter(adapter);

        // The loader starts with no search text or date from the views. Text typed or a date or
        // time picked before this point is not forwarded, because the handlers skip a null loader.
        dataLoader = new ListStockDataLoader(adapter, 20,
                5,10, footerView, listViewStockItems, mListener);
        listViewStockItems.setOnScrollListener(dataLoader);
    }

    private void setDatePicker()
    {
        // Formats as two-digit day, two-digit month and four-digit year separated by dashes.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
        choosedDate = Calendar.getInstance();
        // The month from the dialog is zero-based like Calendar's, so it passes straight into
        // set(year, month, day), and the time fields already in the Calendar are left as they
        // were.
        datePickerDialog = new DatePickerDialog(getActivity(), R.style.AppTheme_Date, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                choosedDate.set(year,month,dayOfMonth);
                buttonDate.setText(dateFormatter.format(choosedDate.getTime()));
                if (dataLoader != null) dataLoader.setSearchDate(choosedDate.getTime());
            }
        },choosedDate.get(Calendar.YEAR),choosedDate.get(Calendar.MONTH),choosedDate.get(Calendar.DAY_OF_MONTH));
        // Until a date is picked, the button shows the current date.
        buttonDate.setText(dateFormatter.format(choosedDate.getTime()));
    }
    private void setTimePicker()
    {
        // The pattern kk gives hours 1 to 24, so five minutes past midnight shows as 24:05 rather
        // than 00:05.
        final SimpleDateFormat timeFormatter = new SimpleDateFormat("kk:mm");
        choosedDate = Calendar.getInstance();
        timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                choosedDate.set(Calendar.HOUR_OF_DAY,hourOfDay);
                choosedDate.set(Calendar.MINUTE,minute);
                buttonTime.setText(timeFormatter.format(choosedDate.getTime()));
                if (dataLoader != null) dataLoader.setSearchDate(choosedDate.getTime());
            }
        },choosedDate.get(Calendar.HOUR_OF_DAY),choosedDate.get(Calendar.MINUTE),true);
        buttonTime.setText(timeFormatter.format(choosedDate.getTime()));
    }

    private void setOtherViews()
    {
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Forwards the whole text after every change, not only the edited part.
                if (dataLoader != null) dataLoader.setSearchText(s.toString());            }
        });

        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        buttonTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickerDialog.show();
            }
        });
        // The dialogs are created here, in the same call as the click listeners. No click can be
        // handled before this method returns, so the dialogs exist before any show() call.
        setDatePicker();
        setTimePicker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because findViews reads it instead of taking a parameter.
        view = inflater.inflate(R.layout.fragment_warehouse_preview, null);

        findViews();

        // the list is set up once the dedicated columns have been loaded
        startGetDedicatedColumnProcedure();

        setOtherViews();

        return view;
    }

    /**
     * Runs on the thread pool executor rather than the default serial executor, so it does not
     * wait behind other queued AsyncTasks.
     */
    private void startGetDedicatedColumnProcedure() {
        GetDedicatedColumnProcedure procedure = new GetDedicatedColumnProcedure();
        ProcedureExecutionAsyncTask exTask =
                new ProcedureExecutionAsyncTask(procedure, this);
        exTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The result can arrive after the fragment has been detached. setList needs the activity for
     * the inflater and the adapter, so in that case nothing is built.
     */
    private void onGetDedicatedColumnProcedureExecuted(GetDedicatedColumnProcedure procedure) throws SQLException {
        if (getActivity() == null) return;

        // Replaces the empty list from the field initializer with the procedure's list, which is
        // the one the adapter receives in setList.
        dedicatedColumn_list = procedure.getDedicatedColumn_List();

        for (int i = 0; i < dedicatedColumn_list.size(); i++) {
            DedicatedColumn dedicatedColumn = dedicatedColumn_list.get(i);

            Log.e("onGetDedicatedColumnProcedureExecuted  dedicatedColumn.get_column() ",  dedicatedColumn.get_column());
            Log.e("onGetDedicatedColumnProcedureExecuted  dedicatedColumn.get_name() ",  dedicatedColumn.get_name() );
            Log.e("onGetDedicatedColumnProcedureExecuted  dedicatedColumn.get_table_name() ",  dedicatedColumn.get_table_name() );
            Log.e("onGetDedicatedColumnProcedureExecuted  dedicatedColumn.get_type() ",dedicatedColumn.get_type());


            dedicated_Key_list.add(dedicatedColumn.get_column());


        }

        for (int i = 0; i < dedicated_Key_list.size(); i++) {
            Log.e("onGetDedicatedColumnProcedureExecuted  dedicated_Key_list.get(i) ", dedicated_Key_list.get(i));

        }

        // Only now does the list get its footer, adapter and scroll loader.
        setList();
    }
}
