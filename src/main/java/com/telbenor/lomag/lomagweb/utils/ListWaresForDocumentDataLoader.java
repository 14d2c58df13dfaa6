/*
 * Loads the wares of one document in parts, filtered by document id, document type, algorithm id
 * and search text, then fetches photos for each part. The ware list procedure and the photo
 * procedure both report to onProcedureExecuted, which tells them apart by type. A ware result
 * appends its items and starts the photo request for them, and a photo result attaches image files
 * to matching adapter items by id. The document setters only store values, which the next
 * startLoadData uses, while setSearchText resets everything. Failures of either procedure reach
 * the listener given to the constructor.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.adapters.WarehouseItemsForDocumentAdapter;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPhotosProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetWaresListForOneDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ListWaresForDocumentDataLoader extends ListAbstractDataLoader implements ProcedureExecutionAsyncTask.ProcedureExecutionListener {

    /**
     * Zero until set; startLoadData sends whatever value is current at that moment.
     */
    private int docId = 0;
    private int documentTypeId = 0;
    private int idAlgorithm = 0;
    private GetWaresListForOneDocumentProcedure procedure;
    private WarehouseItemsForDocumentAdapter adapter;
    private ProcedureExecutionAsyncTask procedureAsyncTask;
    private View loadingFooter;
    private String searchText;
    private boolean enter;
    private ProcedureExecutionAsyncTask.ProcedureExecutionListener mListener;
    private Context context;

    public ListWaresForDocumentDataLoader(int idAlgorithm, WarehouseItemsForDocumentAdapter adapter, int partSize, int smartBuffer, int dataVersion, View loadingFooter, ListView listView, final ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Context context) {
        this.adapter = adapter;
        loaded = 0;
        procedure = new GetWaresListForOneDocumentProcedure(context);
        this.loadingFooter = loadingFooter;
        this.partSize = partSize;
        safeBuffer = smartBuffer;
        this.docId = 0;
        this.documentTypeId = 0;
        this.mListener = listener;
        this.context = context;
        this.idAlgorithm = idAlgorithm;
        this.searchText = "";
        this.enter = false;
    }

    /**
     * Only stores the id; rows already loaded are not reloaded.
     */
    public void setInvoice_Algorithm(int idAlgorithm) {
        this.idAlgorithm = idAlgorithm;
    }

    public void setDocId(int docId) {
        this.docId = docId;
    }

    public void setocumentTypeId(int documentTypeId) {
        this.documentTypeId = documentTypeId;
    }

    @Override
    public void startLoadData(int i, int i2) {
        // The adapter's data version is captured for each request so the returned part can be
        // tagged with it.
        procedure.setRange(i, i2, adapter.getDataVersion(), docId, documentTypeId, idAlgorithm, searchText);
        procedureAsyncTask = new ProcedureExecutionAsyncTask(procedure, this);
        procedureAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        loadingFooter.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetData() {
        loaded = 0;
        loadedAndLoading = 0;
        // A new procedure instance keeps later setRange calls from altering the object that a
        // cancelled task still holds.
        procedure = new GetWaresListForOneDocumentProcedure(context);
        if (procedureAsyncTask != null) {
            // The task is flagged through setCancelHandeled before cancellation is requested.
            procedureAsyncTask.setCancelHandeled(true);
            procedureAsyncTask.cancel(true);
        }

        adapter.removeAll();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView absListView, int first, int visible, int total) {
        super.onScroll(absListView, first, visible, total);
    }

    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {
        if (procedure instanceof GetWaresListForOneDocumentProcedure) {

            // This procedure already returns parsed StockItem objects, so no ResultSet is read
            // here; the footer is hidden on success as well as on failure.
            List<StockItem> items = (List<StockItem>) result;
            loaded = loadedAndLoading;
            loadingFooter.setVisibility(View.GONE);
            adapter.addItems(items, ((GetWaresListForOneDocumentProcedure) procedure).getVersion() ,searchText);

            // Photos are requested only for this part's items and for the currently selected
            // warehouse; this task uses execute rather than the thread pool executor.
            GetPhotosProcedure proc = new GetPhotosProcedure(context, items,SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
            ProcedureExecutionAsyncTask as = new ProcedureExecutionAsyncTask(proc, this);
            as.execute();
        } else if (procedure instanceof GetPhotosProcedure) {
            GetPhotosProcedure proc = (GetPhotosProcedure) procedure;
            HashMap<Integer, File> images = proc.getImages();

            // Scans every item in the adapter, not just the latest part, and sets an image
            // wherever the map holds the item's id; items without an entry keep their current
            // image. If resetData emptied the adapter in the meantime, nothing is matched.
            for (int i = 0; i < adapter.getCount(); i++) {
                StockItem item = (StockItem) adapter.getItem(i);
                if (images.containsKey(item.getId())) {
                    item.setImage(images.get(item.getId()));
                }
            }

            // Redraws the rows so the new images appear.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception reason) {
        Log.i(LomagApplication.APP_TAG, "ListActualStockDataLoader - onConnectionFailed");
        loadingFooter.setVisibility(View.GONE);
        // Failures of both the ware list and the photo procedure arrive here.
        mListener.onConnectionFailed(procedure, listener, reason);
    }

    public void setSearchText(String text, boolean enter) {
        this.searchText = text;
        this.enter = enter;
        resetData();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
