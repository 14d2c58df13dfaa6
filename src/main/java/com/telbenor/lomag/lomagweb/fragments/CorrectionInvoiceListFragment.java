/*
 * Lists invoices so the user can pick one to base a correction invoice on. Each onResume sets up
 * the action bar, shows the progress bar and runs GetInvoiceListProcedure through
 * ProcedureExecutionAsyncTask on the thread pool. The result returns through onProcedureExecuted,
 * which builds an InvoiceListAdapter over the fetched list and switches the empty-list text on or
 * off. Tapping add on a row hands that InvoiceData to the host activity through
 * CorrectionInvoiceListListener. Connection failures go to MainActivity. Views are bound in
 * onCreateView, which must run before onResume touches progressBar.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.InvoiceListAdapter;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetInvoiceListProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceData;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.util.ArrayList;

public class CorrectionInvoiceListFragment extends Fragment implements InvoiceListAdapter.InvoiceListListener, ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {

    /**
     * Host activity that receives the chosen invoice, assigned in onAttach.
     */
    private CorrectionInvoiceListListener mListener;
    private TextView txt_no_data;
    private EditText editTextSearchInvoice;
    private ImageView imageViewSearchIcon;
    private ProgressBar progressBar;
    private ListView listViewInvoiceList;
    private LinearLayout linearLayoutButtons;
    private MainActivity mainActivity;

    /**
     * Starts empty and is replaced as a whole by each procedure result, never appended to.
     */
    private ArrayList<InvoiceData> invoiceDataArrayList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {

        // The result argument is ignored and the list is read from the procedure object itself;
        // other procedure types are dropped.
        if (procedure instanceof GetInvoiceListProcedure) {
            onGetInvoiceListProcedure((GetInvoiceListProcedure) procedure);
        }
    }

    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception exception) {
        Log.i(LomagApplication.APP_TAG, "NewOrderFragment - onConnectionFailed - procedure:" + procedure);
        // getActivity returns null once the fragment is detached, for example when the task
        // finishes after the user leaves, so the failure is only forwarded while attached.
        FragmentActivity fragmentActivity = getActivity();
        if (null != fragmentActivity) {
            ((MainActivity) fragmentActivity).onConnectionFailed(procedure, procedureExecutionListener, exception);
        }
    }

    private void setActionBar() {
        SelectedWarehouseData.getInstance().getCurrentDocType();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.select_invoice);
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        // Rebuilds the options menu so the menu and refresh visibility flags set above take
        // effect.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must both be a MainActivity and implement CorrectionInvoiceListListener; if
        // either cast fails, attaching throws a ClassCastException.
        try {
            mainActivity = (MainActivity) context;
            mListener = (CorrectionInvoiceListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NewInvoiceFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // androidx's onAttach(Context) calls this overload when the host is an activity, so these
        // assignments can run a second time with the same object.
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            mListener = (CorrectionInvoiceListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NewInvoiceFragmentListener");
        }
    }

    @Override
    public void onResume() {
        setActionBar();
        // Shown before each request and hidden again only in onGetInvoiceListProcedure, so the
        // list is fetched afresh every time the screen resumes.
        progressBar.setVisibility(View.VISIBLE);
        startGetInvoiceListProcedure();

        super.onResume();
    }

    public interface CorrectionInvoiceListListener {
        void onAddCorrectionInvoiceButtonClicked(InvoiceData invoiceDataSelected);
    }

    private InvoiceListAdapter invoiceListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_correction_invoice_list, null);

        findViews(v);

        setAddItemsListener();

        // Resets the shared warehouse state so that adding items starts over as a first-time add
        // with no item carried over.
        SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);
        SelectedWarehouseData.getInstance().setItemAddedToInv(null);
        SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);


        return v;
    }

    private void findViews(View v) {
        txt_no_data = (TextView) v.findViewById(R.id.txt_no_data);
        editTextSearchInvoice = (EditText) v.findViewById(R.id.editTextSearchInvoice);
        imageViewSearchIcon = (ImageView) v.findViewById(R.id.imageViewSearchIcon);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        listViewInvoiceList = (ListView) v.findViewById(R.id.listViewInvoiceList);
        linearLayoutButtons = (LinearLayout) v.findViewById(R.id.linearLayoutButtons);
        // The button row is never shown on this screen.
        linearLayoutButtons.setVisibility(View.GONE);
    }

    private void startGetInvoiceListProcedure() {
        GetInvoiceListProcedure getInvoiceListProcedure = new GetInvoiceListProcedure(getActivity());
        // Passing this routes the async result to onProcedureExecuted or onConnectionFailed.
        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(getInvoiceListProcedure, this);
        // Runs on the thread pool rather than AsyncTask's default serial executor, so it does not
        // wait behind other queued tasks.
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onGetInvoiceListProcedure(GetInvoiceListProcedure getInvoiceListProcedure) {
        invoiceDataArrayList = getInvoiceListProcedure.getGetInvoiceList();

        Log.e("invoiceDataArrayList ", invoiceDataArrayList.size() + "");

        // A new adapter is built on each load instead of refreshing the old one, so it always
        // reflects the latest list.
        invoiceListAdapter = new InvoiceListAdapter(getActivity(), invoiceDataArrayList, this);
        listViewInvoiceList.setAdapter(invoiceListAdapter);
        progressBar.setVisibility(View.GONE);

        // Zero invoices show the no-data text, while three invoices hide it and show only the
        // list.
        if (invoiceDataArrayList.size() <= 0) {
            txt_no_data.setVisibility(View.VISIBLE);
        } else {
            txt_no_data.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAddButtonClicked(InvoiceData invoiceData) {

        // Forwards the row's invoice unchanged to the host.
        mListener.onAddCorrectionInvoiceButtonClicked(invoiceData);
    }

    private void setAddItemsListener() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false leaves every key event unconsumed, so it passes on to other handlers.
        return false;
    }
}
