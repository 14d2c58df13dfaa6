/*
 * Shows a scrollable, searchable list of documents and starts adding wares to a chosen document.
 * Paging and searching are handed to a ListActualDocumentsDataLoader, which listens to the list's
 * scrolling and receives the search text and filter ids. Adding a ware writes the chosen document
 * into the SelectedWarehouseData singleton and then chains background procedures. Item names and
 * codes are fetched first and processed by a result task. Items with serial-number support follow,
 * and for document type id 9 the target warehouse's locations come after that. The last step hands
 * control to the host activity through DocumentsFragmentListener.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.DocumentsItemsListAdapter;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetActualDocumentsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsNamesAndCodes;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSerialNrSupport;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetLocationsProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetItemNameAndCodesResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.ListActualDocumentsDataLoader;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Serves as the adapter's button listener, as the GetResultInterface receiver and as the listener
 * of every procedure it starts, so each step of the add-ware chain comes back through this one
 * instance.
 */
public class DocumentsPreviewFragment extends Fragment implements DocumentsItemsListAdapter.DocumentItemsListListener, GetResultInterface,
        ProcedureExecutionAsyncTask.ProcedureExecutionListener{
    /**
     * Host activity, cast in onAttach; every navigation, delete and connection-failure decision is
     * forwarded to it.
     */
    DocumentsFragmentListener mListener;
    private MainActivity mainActivity;
    private List<Document> items;
    private ListView listViewDocumentItem;
    private DocumentsItemsListAdapter adapter;
    private ProgressBar progressBar;
    private RelativeLayout documentsPreviewMainLayout;

    private ListActualDocumentsDataLoader dataLoader;

    private EditText searchDocEditText;
    private GetActualDocumentsProcedure procedure;
    private ProcedureExecutionAsyncTask procedureAsyncTask;
    /**
     * Document types read from SelectedWarehouseData in onCreateView; the filter dialog lists them
     * and maps the typed name back to an id.
     */
    private ArrayList<DocumentType> documentType;

    public DocumentsPreviewFragment() {
        // Required empty public constructor
    }

    /**
     * Callbacks the hosting activity has to implement; onAttach throws ClassCastException when it
     * doesn't.
     */
    public interface DocumentsFragmentListener {
        void onDocumentsConnectionFaild(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception e);
        void onActualStockFramentCreated(DocumentsPreviewFragment fragment);
        void onEditItemClicked(Document document);
        void addWareItemToDocument();
        void addWareItemToInterbranchTransferDocument(Map<String, Location> locationsHashMap);
        void onDeleteClicked(Document currentDocument);
        void onAddInvoiceClicked(Document currentDocument);
        void onAddOfferOrderClicked(Document currentDocument);
        void onAddRentalClicked(Document currentDocument);
    }

    /**
     * Both onAttach overloads make the same casts, so the listener is set whichever one the
     * framework calls. A host that is not a MainActivity implementing DocumentsFragmentListener
     * fails here, at attach time, rather than at first use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
            mListener = (DocumentsFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ActualStockFragmentListener");
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            mListener = (DocumentsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ActualStockFragmentListener");
        }

    }


    /**
     * Order matters here. findViews must run before setList and setOtherViews, which use the list
     * view and search field. setList must run before setOtherViews because the search watcher
     * calls the loader created there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_documents_preview, null);
        findViews(view);
        SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(true);
        setList();
        setOtherViews();
        mListener.onActualStockFramentCreated(this);
        progressBar.setVisibility(View.GONE);
        documentsPreviewMainLayout.setVisibility(View.VISIBLE);
        setHasOptionsMenu(true);
        // Read once per view creation; the filter dialog uses this snapshot.
        documentType = SelectedWarehouseData.getInstance().getDocumentTypeList();
        ArrayList<Integer> backgroundDocument = new ArrayList<>();
        // Replaces the shared list with a fresh empty one each time the view is created, so
        // entries from an earlier visit do not carry over.
        SelectedWarehouseData.getInstance().setBackgroundDocument(backgroundDocument);
        return view;
    }

    @Override
    public void onResume() {
        // Runs on every resume, not only once, so returning from another screen restores this
        // screen's title and hidden menu items.
        setActionBar();
        super.onResume();
    }

    private void setList() {
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.footer_list_loading, null, false);
        items = new LinkedList<Document>();
        // The footer is added before setAdapter because older ListView versions only accept
        // footers added before an adapter is set. The same footer view goes to the adapter and the
        // loader.
        listViewDocumentItem.addFooterView(footerView);
        adapter = new DocumentsItemsListAdapter(getActivity(), items, footerView, this);
        listViewDocumentItem.setAdapter(adapter);
        // The loader gets the search field, adapter, footer, list view and host listener it works
        // with; the three numbers are passed through as given.
        dataLoader = new ListActualDocumentsDataLoader(searchDocEditText, adapter, 200, 50, 200, footerView, listViewDocumentItem, mListener, getActivity());
        // As the scroll listener, the loader is told of every scroll of the document list.
        listViewDocumentItem.setOnScrollListener(dataLoader);

    }
    /**
     * Shows the up arrow and this screen's title and hides the activity's menu and refresh items.
     * invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, so the change
     * takes effect.
     */
    private void setActionBar() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.documents);
        ((MainActivity)getActivity()).setMenuVisibility(false);
        ((MainActivity)getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();
    }

    private void findViews(View view) {
        listViewDocumentItem = (ListView) view.findViewById(R.id.listViewDocumentItems);
        searchDocEditText = (EditText) view.findViewById(R.id.editTextSearchDoc);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarDocPreview);
        documentsPreviewMainLayout = (RelativeLayout) view.findViewById(R.id.documentsPreviewMainLayout);
    }

    @Override
    public void onEditButtonClicked(Document currentDocument) {
        mListener.onEditItemClicked(currentDocument);
    }

    /**
     * Makes the chosen document current in the shared singleton and shows the progress bar while
     * the procedure chain runs. The chain starts with the selected warehouse's item names and
     * codes and ends in onGetItemsWithSerialNrSupportProcedure.
     */
    @Override
    public void addWareToDocument(Document currentDocument) {
        progressBar.setVisibility(View.VISIBLE);
        documentsPreviewMainLayout.setVisibility(View.GONE);
        SelectedWarehouseData.getInstance().setItemAddedToInv(null);
        SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(true);
        // The type stored here is read back in onGetItemsWithSerialNrSupportProcedure to choose
        // between the plain path and the target-location path.
        SelectedWarehouseData.getInstance().setCurrentDocType(currentDocument.getDocumentType());
        SelectedWarehouseData.getInstance().setCurrentDocument(currentDocument);
        SelectedWarehouseData.getInstance().setTargetWarehouse(currentDocument.getTargetWarehouse());
        // Serials kept from another document would be hidden from this one's serial chooser.
        SelectedWarehouseData.getInstance().setSeriesNrList(null);

        // Document type id 5 also clears the serials on inventory, the used-on-inventory map and
        // the ready-to-save and first-time flags, so that state starts fresh for this document.
        if (currentDocument.getDocumentType().getId() == 5){
            SelectedWarehouseData.getInstance().setSerialsOnInv(null);
            SelectedWarehouseData.getInstance().setWasUsedOnInventory(new HashMap<>());
            SelectedWarehouseData.getInstance().setIsReadyToSaveDoc(false);
            SelectedWarehouseData.getInstance().setFirstTimeAddingItems(false);

        }
        startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
    }

    @Override
    public void onAddButtonInvoiceClicked(Document currentDocument) {
        SelectedWarehouseData.getInstance().setItemAddedToInv(null);
        SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(true);
        SelectedWarehouseData.getInstance().setCurrentDocType(currentDocument.getDocumentType());
        SelectedWarehouseData.getInstance().setCurrentDocument(currentDocument);
        mListener.onAddInvoiceClicked(currentDocument);
    }

    @Override
    public void onAddButtonOfferOrderClicked(Document currentDocument) {
        SelectedWarehouseData.getInstance().setItemAddedToInv(null);
        SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(true);
        SelectedWarehouseData.getInstance().setCurrentDocType(currentDocument.getDocumentType());
        SelectedWarehouseData.getInstance().setCurrentDocument(currentDocument);
        mListener.onAddOfferOrderClicked(currentDocument);
    }

    @Override
    public void onAddButtonRentalClicked(Document currentDocument) {
        SelectedWarehouseData.getInstance().setItemAddedToInv(null);
        SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(true);
        SelectedWarehouseData.getInstance().setCurrentDocType(currentDocument.getDocumentType());
        SelectedWarehouseData.getInstance().setCurrentDocument(currentDocument);
        mListener.onAddRentalClicked(currentDocument);
    }

    /**
     * The delete itself is handled by the host. After it returns, the UI thread is held for one
     * second, and then the loader is given an empty search text with the enter flag off.
     */
    @Override
    public void onDeleteClicked(Document currentDocument) {
        mListener.onDeleteClicked(currentDocument);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        dataLoader.setSearchText("", false);
    }

    /**
     * Second step of the chain. Its result is not read in onProcedureExecuted; only its completion
     * moves the chain on.
     */
    private void startGetItemsWithSerialNrSupportProcedure() {
        ProcedureExecutionAsyncTask asynctask = new ProcedureExecutionAsyncTask(new GetItemsWithSerialNrSupport(null), this);
        asynctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Extra step for type id 9: fetches the target warehouse's locations, and onProcedureExecuted
     * passes the resulting list to onGetLocationsProcedureExecuted.
     */
    private void startGetLocationsProcedure(Warehouse targetWarehouse) {
        GetLocationsProcedure getLocationsProcedure = new GetLocationsProcedure(targetWarehouse);
        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(getLocationsProcedure, this);
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Arrives through GetResultInterface after the names-and-codes result has been processed, and
     * moves the chain to the serial-number step.
     */
    @Override
    public void onGetItemsNamesAndCodesGotResult() {
        startGetItemsWithSerialNrSupportProcedure();
    }

    @Override
    public void onGetContactPersonsGotResult(ArrayList<ContactPerson> contactPersonslist) {

    }

    @Override
    public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> stockItemGroups) {

    }

    /**
     * A non-null list, even an empty one, restarts the chain from the names-and-codes fetch; null
     * is ignored.
     */
    @Override
    public void onGetMatchingDocNrProcedureResult(ArrayList<Document> tempArrayList) {
        if (tempArrayList != null){
            startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
        }
    }

    private void startGetItemsNamesAndCodesProcedure(Warehouse selectedWarehouse) {
        ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(new GetItemsNamesAndCodes(selectedWarehouse), this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Dispatches on the procedure's class and casts the result to what that procedure yields: a
     * ResultSet for names and codes, or a List<Location> for locations. The serial step is skipped
     * when the fragment is no longer attached, since its alert dialog needs an activity.
     */
    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {
        FragmentActivity activity = getActivity();
        if (procedure instanceof GetItemsNamesAndCodes) {
            onGetItemsNamesAndCodesProcedure((ResultSet)result);
        } else if (procedure instanceof GetItemsWithSerialNrSupport) {
            if (activity != null) {
                onGetItemsWithSerialNrSupportProcedure(activity);
            }
        } else if(procedure instanceof GetLocationsProcedure) {
            onGetLocationsProcedureExecuted((List<Location>) result);
        }
    }

    /**
     * The result set goes to a separate task that receives this fragment as its
     * GetResultInterface.
     */
    private void onGetItemsNamesAndCodesProcedure(ResultSet result) {
        GetItemNameAndCodesResultProcedureAsyncTask getItemNameAndCodesResultProcedureAsyncTask = new GetItemNameAndCodesResultProcedureAsyncTask(
                this, result);
        getItemNameAndCodesResultProcedureAsyncTask.execute();
    }

    /**
     * For document type id 9 a target warehouse is required. Without one, the list is shown again
     * and an alert ends the chain; with one, the locations fetch follows. Every other type goes
     * straight to the host's addWareItemToDocument.
     */
    private void onGetItemsWithSerialNrSupportProcedure(Activity activity) {
        if(SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 9){
            Warehouse target = SelectedWarehouseData.getInstance().getTargetWarehouse();
            if(target == null){
                progressBar.setVisibility(View.GONE);
                documentsPreviewMainLayout.setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.unknown_target_warehouse))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }
            else {
                // Start procedure to get target locations
                startGetLocationsProcedure(target);
            }
        } else {
            mListener.addWareItemToDocument();
        }
    }

    /**
     * Keys locations by code for the host, so if two locations share a code the later one replaces
     * the earlier. Example: codes A1, B2, A1 give a two-entry map whose A1 entry is the third
     * location.
     */
    private void onGetLocationsProcedureExecuted(List<Location> locations) {
        Map<String, Location> locationsHashMap = new HashMap<>();
        for (Location location: locations
                ) {
            locationsHashMap.put(location.getCode(), location);
        }
        mListener.addWareItemToInterbranchTransferDocument(locationsHashMap);
    }

    /**
     * Passes the failed procedure, this fragment as its listener and the exception up to the host
     * unchanged.
     */
    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception e) {
        mListener.onDocumentsConnectionFaild(procedure, listener, e);
    }



    /**
     * Wires the search field so that a typed newline becomes an enter-flagged search, and then
     * focuses the field.
     */
    private void setOtherViews() {
        searchDocEditText.addTextChangedListener(new TextWatcher() {

            boolean isEnter = false;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // A trailing newline marks enter. The text is replaced with its trimmed form,
                // which also drops leading spaces. That setText fires afterTextChanged again,
                // reaching the else branch, which sends the trimmed text with isEnter true and
                // then clears the flag. Example: "AB12\n" becomes "AB12" and the loader gets
                // ("AB12", true); typing "AB1" alone gives ("AB1", false).
                if (str.endsWith("\n")) {
                    isEnter = true;
                    searchDocEditText.setText(str.trim());
                } else {
                    dataLoader.setSearchText(s.toString(), isEnter);
                    isEnter = false;
                }
            }
        });
        // Focus goes to the search field so typed input lands there at once.
        searchDocEditText.requestFocus();


    }

    /**
     * Clearing first removes the activity's own items, so only the menu_search_document items show
     * while this fragment is visible.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // remove all menu-items from the action-bar
        menu.clear();
        inflater.inflate(R.menu.menu_search_document, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every item opens the filter dialog; the item id is read but never compared.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(LomagApplication.APP_TAG, "WarehouseActualPreviewFragment - onOptionsItemSelected");

        item.getItemId();
        showFilterDialog();

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the filter dialog with two auto-complete fields, one for document type and one for
     * date range. On OK, the typed text is matched back to ids and passed to the loader.
     */
    private void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(this.getResources().getString(R.string.search_filter));
        LayoutInflater infalter = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = infalter.inflate(R.layout.dialog_filter_document, null);
        builder.setView(dialogView);

        AutoCompleteTextView spinnerType = (AutoCompleteTextView) dialogView.findViewById(R.id.spinnerDocumentType);

        ArrayAdapter<DocumentType> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, documentType);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerType.setAdapter(spinnerAdapter);
        // A click on an empty field opens the full dropdown; otherwise the existing text is
        // selected from its end back to its start.
        spinnerType.setOnClickListener(v -> {
            if(spinnerType.getText().toString().isEmpty()) {
                spinnerType.showDropDown();
            } else {
                spinnerType.setSelection(spinnerType.getText().length(),0);
            }
        });

        AutoCompleteTextView spinnerDate = (AutoCompleteTextView) dialogView.findViewById(R.id.spinnerDocumentDate);
        // The date ranges reuse DocumentType only as name and id pairs, with ids 1 to 6 in display
        // order; id 0 is left to mean no date filter.
        ArrayList<DocumentType> dates = new ArrayList<>();
        DocumentType documentType1 = new DocumentType();
        documentType1.setName(this.getResources().getString(R.string.search_today));
        documentType1.setId(1);
        dates.add(documentType1);
        DocumentType documentType2 = new DocumentType();
        documentType2.setName(this.getResources().getString(R.string.search_last7day));
        documentType2.setId(2);
        dates.add(documentType2);
        DocumentType documentType3 = new DocumentType();
        documentType3.setName(this.getResources().getString(R.string.search_thismounth));
        documentType3.setId(3);
        dates.add(documentType3);
        DocumentType documentType4 = new DocumentType();
        documentType4.setName(this.getResources().getString(R.string.search_lastmounth));
        documentType4.setId(4);
        dates.add(documentType4);
        DocumentType documentType5 = new DocumentType();
        documentType5.setName(this.getResources().getString(R.string.search_thisyear));
        documentType5.setId(5);
        dates.add(documentType5);
        DocumentType documentType6 = new DocumentType();
        documentType6.setName(this.getResources().getString(R.string.search_all));
        documentType6.setId(6);
        dates.add(documentType6);

        ArrayAdapter<DocumentType> dateAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, dates);
        dateAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerDate.setAdapter(dateAdapter);
        spinnerDate.setOnClickListener(v -> {
            if(spinnerDate.getText().toString().isEmpty()) {
                spinnerDate.showDropDown();
            } else {
                spinnerDate.setSelection(spinnerDate.getText().length(),0);
            }
        });

        // Matches the typed names back to ids by trimmed, case-insensitive comparison, taking the
        // first match; blank or unmatched text leaves the id at 0. Example: " invoice" typed when
        // a type named "Invoice" has id 3, with the date left blank, gives typeId 3 and dateId 0,
        // so the loader gets (3, 0).
        builder.setPositiveButton(this.getResources().getString(R.string.ok), (dialog, which) -> {
            String typeName = spinnerType.getText().toString();
            int typeId = 0;
            if(!TextUtils.isEmpty(typeName)){
                for(int i=0; i<(documentType.size()); i++){
                    if(documentType.get(i).getName().trim().equalsIgnoreCase(typeName.trim())) {
                        typeId = documentType.get(i).getId();
                        break;
                    }
                }
            }

            String dateName = spinnerDate.getText().toString();
            int dateId = 0;
            if(!TextUtils.isEmpty(dateName)){
                for(int i=0; i<(dates.size()); i++){
                    if(dates.get(i).getName().trim().equalsIgnoreCase(dateName.trim())){
                        dateId = dates.get(i).getId();
                        break;
                    }
                }
            }

            // When neither field matches, the loader is not called at all, so whatever filter it
            // already had stays in place.
            if(typeId > 0 || dateId > 0){
                dataLoader.setDocumentType(typeId, dateId);
            }

        });
        builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

}
