/*
 * Shows the lines of an existing invoice and saves them as a new correction document linked back
 * to that invoice. The invoice arrives as JSON in the arguments, and its lines are fetched by a
 * background procedure into the static list. The adapter, the edit and delete handlers and the
 * save chain all read that list. Every procedure reports back through onProcedureExecuted, which
 * picks the next handler by the procedure's class. Saving is a strict chain in which each step
 * starts only from the previous step's callback: add invoice, edit invoice, add lines, add
 * relation, update values, then leave the screen.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.InvoiceLineListAdapter;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddDocumentRelationsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddInvoiceArticleProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddInvoiceProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.delete.DeleteInvoiceArticleProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.edit.EditInvoiceProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.edit.EditInvoiceValuesProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetInvoiceListLineProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentRelations;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceData;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceLines;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Serves as the row listener for the adapter, as the callback for every procedure it starts and as
 * the key handler for the two configured shortcuts; it must be attached to a MainActivity.
 */
public class CorrectionInvoiceLineListFragment extends Fragment implements
        InvoiceLineListAdapter.InvoiceLineListListener, ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {

    /**
     * Shared by every instance through the class. onCreate replaces it with an empty list, the
     * load result replaces it again, and deletes remove from it in place, so a newly created
     * fragment reloads its lines.
     */
    public static ArrayList<InvoiceLines> invoiceLinesArrayList = new ArrayList<>();
    private RelativeLayout relativeLayoutButtonAdd;
    private RelativeLayout relativeLayoutAddAndExit;
    private LinearLayout linearLayoutButtons;
    private ListView listViewInvoiceList;
    private EditText editTextSearchInvoice;
    private ImageView imageViewSearchIcon;
    private ProgressBar progressBar;
    private TextView txt_no_data;

    private CorrectionInvoiceLineListListener mListener;
    /**
     * Set in onAttach and used at the end of the save chain to pop the back stack.
     */
    private MainActivity mainActivity;
    private InvoiceLineListAdapter invoiceLineListAdapter;
    private DefaultDataMemory ddm;

    /**
     * Starts as an empty object and is replaced only when the arguments carry non-empty JSON; the
     * save chain later writes the algorithm id, the new-line flag and the correction id into this
     * same object.
     */
    private InvoiceData invoiceData = new InvoiceData();
    private Gson gson = new Gson();
    /**
     * Holds the id of the invoice being corrected until the first save step returns; after that it
     * holds the id of the newly inserted correction document.
     */
    private int invoiceId = 0;
    /**
     * Starts from the stored default and becomes "Netto" or "Brutto" when the arguments carry an
     * invoice whose id is above zero; add_Order maps it back to a numeric algorithm id.
     */
    private String getInvoiceAlgorithmValue = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ddm = new DefaultDataMemory(getActivity());
        getInvoiceAlgorithmValue = ddm.getInvoiceAlgorithmValue();
        // Resetting the static list here makes onCreateView see it as empty and start a fresh
        // load.
        invoiceLinesArrayList = new ArrayList<InvoiceLines>();
        Log.e(LomagApplication.APP_TAG, "CorrectionInvoiceLineListFragment - DefaultDataMemory getInvoiceAlgorithmValue " + getInvoiceAlgorithmValue);

        Type type = new TypeToken<InvoiceData>() {
        }.getType();
        // Requires an arguments bundle; a missing or empty "InvoiceData" string leaves the empty
        // InvoiceData and an invoiceId of 0 in place.
        String jsonInvoiceData = getArguments().getString("InvoiceData");
        if (!TextUtils.isEmpty(jsonInvoiceData)) {
            invoiceData = gson.fromJson(jsonInvoiceData, type);

            // Only a parsed invoice with a positive id sets the algorithm string and the id used
            // to fetch its lines.
            if (invoiceData != null && invoiceData.get_idInvoice() > 0) {
                get_algorithm_ID();
                invoiceId = invoiceData.get_idInvoice();
                Log.e(LomagApplication.APP_TAG, "CorrectionInvoiceLineListFragment - onCreate invoiceId " + invoiceId);
            }

        }
    }

    /**
     * Turns the invoice's numeric algorithm id into the string form that add_Order reads. 1 gives
     * "Brutto", while 0 and every other value give "Netto", so an id of 5 is later sent back as 0.
     */
    private void get_algorithm_ID() {
        int get_algorithm_id = invoiceData.get_idAlgorithm();
        if (get_algorithm_id == 0) {
            getInvoiceAlgorithmValue = "Netto";
        } else if (get_algorithm_id == 1) {
            getInvoiceAlgorithmValue = "Brutto";
        } else {
            getInvoiceAlgorithmValue = "Netto";
        }
        Log.e(LomagApplication.APP_TAG, "CorrectionInvoiceLineListFragment - get_algorithm_ID getInvoiceAlgorithmValue " + get_algorithm_id + " " + getInvoiceAlgorithmValue);
    }

    /**
     * Single entry point for procedure results. Dispatch is by runtime class, and a procedure of
     * any other class is ignored.
     */
    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {

        if (procedure instanceof GetInvoiceListLineProcedure) {
            onGetInvoiceListLineProcedureProcedure((GetInvoiceListLineProcedure) procedure);
        } else if (procedure instanceof DeleteInvoiceArticleProcedure) {
            onDeleteInvoiceArticleProcedure((DeleteInvoiceArticleProcedure) procedure);
        } else if (procedure instanceof AddInvoiceProcedure) {
            onAddInvoiceProcedureExecuted((AddInvoiceProcedure) procedure);
        } else if (procedure instanceof AddInvoiceArticleProcedure) {
            onAddInvoiceArticleProcedureExecuted((AddInvoiceArticleProcedure) procedure);
        } else if (procedure instanceof EditInvoiceProcedure) {
            onEditInvoiceProcedureExecuted((EditInvoiceProcedure) procedure);
        } else if (procedure instanceof AddDocumentRelationsProcedure) {
            onAddDocumentRelationsProcedureExecuted((AddDocumentRelationsProcedure) procedure);
        } else if (procedure instanceof EditInvoiceValuesProcedure) {
            onEditInvoiceValuesProcedure((EditInvoiceValuesProcedure) procedure);
        }
    }


    /**
     * Forwards the failed procedure and this listener to MainActivity; nothing happens if the
     * fragment is already detached.
     */
    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutor, Exception exception) {

        Log.i(LomagApplication.APP_TAG, "NewOrderFragment - onConnectionFailed - procedure:" + procedure);
        FragmentActivity activity = getActivity();

        if (activity != null) {
            ((MainActivity) activity).onConnectionFailed(procedure, procedureExecutor, exception);
        }
    }



    /**
     * Shows the back arrow and the line-selection title and hides the activity's menu and refresh
     * items; invalidateOptionsMenu redraws the menu so the hidden items disappear.
     */
    private void setActionBar() {
        SelectedWarehouseData.getInstance().getCurrentDocType();


        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.select_invoiceline);

        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Compares the key with the insert-next and save-and-exit shortcuts from settings. A matching
     * key returns true even while its button is disabled, so the click is skipped but the key
     * still counts as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        if (keyCode == Keyboard.getKeyCode(SettingsFragment.getInsertNextShortcut(getActivity()))) {
            if (relativeLayoutButtonAdd.isEnabled())
                relativeLayoutButtonAdd.performClick();
            return true;
        } else if (keyCode == Keyboard.getKeyCode(SettingsFragment.getSaveAndExitShortcut(getActivity()))) {
            if (relativeLayoutAddAndExit.isEnabled())
                relativeLayoutAddAndExit.performClick();
            return true;
        }

        return false;
    }

    /**
     * Both attach overloads cast the host to MainActivity and rethrow a ClassCastException
     * carrying the host's name if it is another kind of activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mainActivity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CorrectionInvoiceLineListFragment");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mainActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CorrectionInvoiceLineListFragment");
        }
    }


    /**
     * Runs on every return to this screen, so the action bar is set again and the list is rebound
     * to whatever the static list holds at that moment.
     */
    @Override
    public void onResume() {
        super.onResume();
        setActionBar();
        display_array_list();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_correction_invoice_list, null);

        findViews(view);
        setAddItemsListener();

        // Resets shared selection state before any lines are added from the article screen.
        SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);

        SelectedWarehouseData.getInstance().setItemAddedToInv(null);
        SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);

        // An empty list means nothing has been loaded yet, so the buttons stay disabled until the
        // load callback re-enables them. A non-empty list is reused without a server call.
        if (invoiceLinesArrayList.size() <= 0) {
            progressBar.setVisibility(View.VISIBLE);
            enableViews(false);
            startGetInvoiceLineListProcedure();
        } else {
            enableViews(true);
        }

        return view;
    }

    /**
     * Toggles both action buttons together; they stay disabled while a load or the save chain
     * runs, so a second tap cannot start another chain.
     */
    private void enableViews(boolean enableLayout) {
        relativeLayoutButtonAdd.setEnabled(enableLayout);
        relativeLayoutAddAndExit.setEnabled(enableLayout);
    }

    private void findViews(View view) {
        txt_no_data = (TextView) view.findViewById(R.id.txt_no_data);
        editTextSearchInvoice = (EditText) view.findViewById(R.id.editTextSearchInvoice);
        imageViewSearchIcon = (ImageView) view.findViewById(R.id.imageViewSearchIcon);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        listViewInvoiceList = (ListView) view.findViewById(R.id.listViewInvoiceList);
        relativeLayoutButtonAdd = (RelativeLayout) view.findViewById(R.id.relativeLayoutButtonAdd);
        relativeLayoutAddAndExit = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddAndExit);
        linearLayoutButtons = (LinearLayout) view.findViewById(R.id.linearLayoutButtons);
    }


    private void setAddItemsListener() {
        // Save and exit disables the buttons and shows the spinner before the chain starts. Only
        // exceptions thrown while starting the chain are caught here, and those restore the
        // buttons.
        relativeLayoutAddAndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableViews(false);
                progressBar.setVisibility(View.VISIBLE);
                if (getActivity() != null) {
                    try {
                        add_Order();
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - setAddItemsListener " + e.toString());
                        progressBar.setVisibility(View.GONE);
                        enableViews(true);
                    }
                }
            }
        });

        relativeLayoutButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    try {
                        // Marks the invoice as receiving a new line, so the article screen adds a
                        // line instead of editing one.
                        invoiceData.setNewInvoiceLine(true);
                        ((MainActivity) activity).showInvoiceArticlesFragment(invoiceData);

                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - setAddItemsListener " + e.toString());
                    }

                }
            }
        });

    }

    /**
     * Runs on the thread pool executor, so this task does not queue behind other AsyncTasks on the
     * default serial executor.
     */
    private void startGetInvoiceLineListProcedure() {
        GetInvoiceListLineProcedure getInvoiceLineListProcedure = new GetInvoiceListLineProcedure(getActivity(), invoiceId);
        new ProcedureExecutionAsyncTask(getInvoiceLineListProcedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the static list with the fetched lines rather than merging them into it.
     */
    private void onGetInvoiceListLineProcedureProcedure(GetInvoiceListLineProcedure getInvoiceLineListProcedure) {
        progressBar.setVisibility(View.GONE);
        enableViews(true);
        invoiceLinesArrayList = getInvoiceLineListProcedure.getGetInvoiceLineList();
        display_array_list();
    }

    /**
     * Builds a new adapter on each call and shows the no-data text when the list is empty. Because
     * onResume also calls it, that text is visible next to the spinner while the first load is
     * still running.
     */
    private void display_array_list() {
        Log.e("invoiceLinesArrayList ", "" + invoiceLinesArrayList.size());
        invoiceLineListAdapter = new InvoiceLineListAdapter(getActivity(), invoiceLinesArrayList, this);
        listViewInvoiceList.setAdapter(invoiceLineListAdapter);
        if (invoiceLinesArrayList.size() <= 0) {
            txt_no_data.setVisibility(View.VISIBLE);
        } else {
            txt_no_data.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the new-line flag and passes the tapped line, so the article screen edits it.
     */
    @Override
    public void onEditButtonClicked(InvoiceLines invoiceLines) {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                //show invoice article
                invoiceData.setNewInvoiceLine(false);
                ((MainActivity) activity).showInvoiceArticlesFragment(invoiceData, invoiceLines);

            } catch (Exception e) {
                Log.e(LomagApplication.APP_TAG, " relativeLayoutAddItems - setAddItemsListener " + e.toString());
            }

        }
    }

    /**
     * Asks for confirmation, showing the line's item name. A yes removes the line only from the
     * in-memory list, so the line is simply left out when the save chain sends the lines.
     */
    @Override
    public void onDeleteButtonClicked(final InvoiceLines invoiceLines) {
        new AlertDialog.Builder(getActivity())
                .setMessage(String.format(getString(R.string.remove_item), invoiceLines.get_nameItem()))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        for (int i = 0; i < invoiceLinesArrayList.size(); i++) {
                            // Lines are matched by their line id, and only the first match is
                            // removed; for example, with ids 3, 7 and 9 and a tap on 7, the list
                            // becomes 3 and 9.
                            if (invoiceLinesArrayList.get(i).get_idInvoiceLines() == invoiceLines.get_idInvoiceLines()) {
                                invoiceLinesArrayList.remove(i);
                                break;
                            }
                        }
                        invoiceLineListAdapter.setupdate(invoiceLinesArrayList);
                        if (invoiceLinesArrayList.size() <= 0) {
                            txt_no_data.setVisibility(View.VISIBLE);
                        } else {
                            txt_no_data.setVisibility(View.GONE);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void startDeleteInvoiceArticleProcedure(ArrayList<InvoiceLines> invoiceLinesArrayListToDelete) {
        DeleteInvoiceArticleProcedure deleteInvoiceArticleProcedure = new DeleteInvoiceArticleProcedure(invoiceLinesArrayListToDelete, getActivity());
        new ProcedureExecutionAsyncTask(deleteInvoiceArticleProcedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hides the spinner, re-enables the buttons and redraws the list from the static list.
     */
    private void onDeleteInvoiceArticleProcedure(DeleteInvoiceArticleProcedure deleteInvoiceArticleProcedure) {
        progressBar.setVisibility(View.GONE);
        enableViews(true);
        display_array_list();
    }


    /**
     * Shared launcher for every step of the save chain; each result returns through
     * onProcedureExecuted.
     */
    private void executeProcedure(Procedure procedure) {
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * First save step, which inserts the invoice data as a new document.
     */
    private void add_Order() {

        ArrayList<InvoiceData> invoiceArrayListTmp = new ArrayList<InvoiceData>();

        if (invoiceData != null) {

            // Maps the string back to the numeric id; a value matching neither word leaves the
            // stored algorithm id as it was.
            if (getInvoiceAlgorithmValue.equalsIgnoreCase("Netto")) {
                invoiceData.set_idAlgorithm(0);
            } else if (getInvoiceAlgorithmValue.equalsIgnoreCase("Brutto")) {
                invoiceData.set_idAlgorithm(1);
            }
            // The procedure takes a list, so the single invoice is wrapped in one.
            invoiceArrayListTmp.add(invoiceData);
        }

        if (invoiceArrayListTmp.size() > 0) {
            AddInvoiceProcedure addInvoiceProcedure = new AddInvoiceProcedure(invoiceArrayListTmp, getActivity());
            executeProcedure(addInvoiceProcedure);
        }

    }

    /**
     * The inserted id becomes both invoiceId and the correction id, so the following steps refer
     * to the new document. The original invoice id stays in the invoice's own id field.
     */
    private void onAddInvoiceProcedureExecuted(AddInvoiceProcedure addTransOfWareProcedure) {

        invoiceId = addTransOfWareProcedure.getGetInsertedInvoiceId();
        invoiceData.set_idCorrection(invoiceId);
        Log.e("onAddInvoiceProcedureExecuted orderId ", "" + invoiceId);

        EditInvoiceProcedure();

    }

    /**
     * Second step, which sends the invoice with its correction id through EditInvoiceProcedure
     * using option value 2; its callback starts the line insert.
     */
    public void EditInvoiceProcedure() {

        ArrayList<InvoiceData> orderListTmp = new ArrayList<InvoiceData>();
        if (invoiceData != null) {
            invoiceData.set_idCorrection(invoiceId);
            orderListTmp.add(invoiceData);
        }
        if (orderListTmp.size() > 0) {
            EditInvoiceProcedure updateOrderProcedure = new EditInvoiceProcedure(orderListTmp, getActivity(), 2);
            executeProcedure(updateOrderProcedure);
        }
    }

    /**
     * Moves the chain on to the line insert once the invoice edit has reported back.
     */
    private void onEditInvoiceProcedureExecuted(EditInvoiceProcedure editInvoiceProcedure) {
        Log.e("onAddInvoiceProcedureExecuted orderId ", "" + invoiceId);

        AddInvoiceArticlesProcedure();
    }

    /**
     * Third step, which stores the collected lines under the new document.
     */
    public void AddInvoiceArticlesProcedure() {

        // Every line is moved to the new document's id before it is sent; for example, lines read
        // from invoice 40 become lines of correction 57 when the insert returned 57.
        for (int i = 0; i < invoiceLinesArrayList.size(); i++) {
            invoiceLinesArrayList.get(i).set_idInvoice(invoiceId);
        }

        // With an empty list no lines are sent, and the chain goes straight on to the relation
        // step.
        if (invoiceLinesArrayList.size() > 0) {
            AddInvoiceArticleProcedure addOrderArticleProcedure = new AddInvoiceArticleProcedure(invoiceLinesArrayList, getActivity());
            executeProcedure(addOrderArticleProcedure);
        } else {
            AddDocumentRelationsProcedure();
        }

    }

    /**
     * Moves the chain on to the relation step once the lines are stored.
     */
    private void onAddInvoiceArticleProcedureExecuted(AddInvoiceArticleProcedure addTransOfWareArticlesProcedure) {
        AddDocumentRelationsProcedure();
    }

    /**
     * Fourth step, which records one relation between the two documents.
     */
    public void AddDocumentRelationsProcedure() {

        ArrayList<DocumentRelations> documentRelationsArrayList = new ArrayList<DocumentRelations>();
        Log.e("onAddInvoiceProcedureExecuted get_idCorrection ID1", "" + invoiceData.get_idCorrection());
        Log.e("onAddInvoiceProcedureExecuted get_idInvoice ID2", "" + invoiceData.get_idInvoice());

        // links the new correction document with the invoice it corrects
        DocumentRelations documentRelations = new DocumentRelations();
        // id_1 holds the correction id set after the insert, and id_2 holds the original invoice
        // id, which no step of the chain overwrites. Type 18 goes with id_1 and type 17 with id_2.
        documentRelations.set_id_1(invoiceData.get_idCorrection());
        documentRelations.set_id_type_1(18);
        documentRelations.set_id_2(invoiceData.get_idInvoice());
        documentRelations.set_id_type_2(17);
        documentRelationsArrayList.add(documentRelations);

        if (documentRelationsArrayList.size() > 0) {
            AddDocumentRelationsProcedure addDocumentRelationsProcedure = new AddDocumentRelationsProcedure(documentRelationsArrayList, getActivity());
            executeProcedure(addDocumentRelationsProcedure);
        }

    }

    /**
     * Fifth step, which pushes the invoice values with the correction-invoice option; its callback
     * closes the screen.
     */
    private void onAddDocumentRelationsProcedureExecuted(AddDocumentRelationsProcedure addDocumentRelationsProcedure) {

        ArrayList<InvoiceData> updateInvoiceProcedure = new ArrayList<InvoiceData>();

        if (invoiceData != null) {
            updateInvoiceProcedure.add(invoiceData);
        }

        if (updateInvoiceProcedure.size() > 0) {

            EditInvoiceValuesProcedure editInvoiceValuesProcedure = new EditInvoiceValuesProcedure(updateInvoiceProcedure, getActivity(), EditInvoiceValuesProcedure.Options_Correction_Invoice);
            executeProcedure(editInvoiceValuesProcedure);

        }

    }

    /**
     * Last step, which hides the keyboard and pops the back stack, so the screen closes only after
     * every server step has reported back.
     */
    private void onEditInvoiceValuesProcedure(EditInvoiceValuesProcedure updateInvoiceProcedure) {

        Constants_Data.hideSoftKeyboard(getActivity());

        mainActivity.popBackStack();

    }

    /**
     * Callbacks for editing or adding a correction invoice, each receiving the invoice data.
     */
    public interface CorrectionInvoiceLineListListener {
        void onEditCorrectionInvoiceButtonClicked(InvoiceData invoiceData);

        void onAddCorrectionInvoiceButtonClicked(InvoiceData invoiceData);
    }
}
