/*
 * Loads warehouse item names and ids in parts for a removal list, filtered by search text.
 * startLoadData fills the procedure with a row range and the adapter's data version, then runs it
 * on the thread pool. onProcedureExecuted hands the returned ResultSet to an inner task, which
 * reads it in the background and appends the items on the UI thread. The inherited counters loaded
 * and loadedAndLoading track progress: a fully read part sets loaded to loadedAndLoading, and a
 * failed read rolls loadedAndLoading back. resetData clears the counters, the adapter and the last
 * started request, and each search change calls it.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.adapters.WarehouseItemsToRemoveListAdapter;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetWarehouseItemsNamesProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.fragments.WarehouseItemsToRemoveFragment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

public class ListItemToRemoveDataLoader extends ListAbstractDataLoader implements ProcedureExecutionAsyncTask.ProcedureExecutionListener {

    private GetWarehouseItemsNamesProcedure procedure;
    private WarehouseItemsToRemoveListAdapter adapter;
    private ListView listView;
    private View loadingFooter;
    /**
     * Starts empty, and each new value passed to setSearchText discards every row already shown.
     */
    private String searchText;
    private WarehouseItemsToRemoveFragment.WarehouseItemsToRemoveFragmentListener mListener;
    /**
     * Holds only the most recently started request, so resetData can cancel only that one.
     */
    private ProcedureExecutionAsyncTask procedureAsyncTask;

    public ListItemToRemoveDataLoader(WarehouseItemsToRemoveListAdapter adapter, int partSize, int safeBuffer, View loadingFooter, ListView listView, WarehouseItemsToRemoveFragment.WarehouseItemsToRemoveFragmentListener listener) {
        this.adapter = adapter;
        this.loaded = 0;
        this.procedure = new GetWarehouseItemsNamesProcedure();
        this.listView = listView;
        this.loadingFooter = loadingFooter;
        this.partSize = partSize;
        this.safeBuffer = safeBuffer;
        this.searchText = "";
        this.mListener = listener;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
        resetData();
    }

    @Override
    public void startLoadData(int startIndex, int endIndex) {
        // RowNum starts at 1 and BETWEEN includes both ends, so a part starts one after the rows loaded.
        procedure.setRange(startIndex + 1, endIndex, adapter.getDataVersion(), searchText);
        // A new task is built for every part because an AsyncTask instance can run only once; the
        // thread pool executor lets it run alongside other AsyncTasks instead of queuing behind
        // them.
        procedureAsyncTask = new ProcedureExecutionAsyncTask(procedure, this);
        procedureAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        loadingFooter.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetData() {
        loaded = 0;
        loadedAndLoading = 0;
        // A fresh procedure object keeps the next setRange call from changing the object that a
        // cancelled or running task still holds and passes back to the result callback.
        procedure = new GetWarehouseItemsNamesProcedure();

        if (procedureAsyncTask != null) procedureAsyncTask.cancel(true);

        adapter.removeAll();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView absListView, int first, int visible, int total) {
        super.onScroll(absListView, first, visible, total);
    }

    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {
        ResultSet rs = (ResultSet) result;
        // Reading rows in a second task keeps the ResultSet iteration off the calling thread; a
        // null ResultSet is passed on and yields an empty list.
        GetWarehouseItemsNamesResultTask task = new GetWarehouseItemsNamesResultTask((GetWarehouseItemsNamesProcedure) procedure, rs);
        task.execute();
    }

    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception reason) {
        loadingFooter.setVisibility(View.GONE);
        // Hands the fragment this loader rather than the listener argument it received.
        mListener.onRemoveFragmentConnectionFailed(procedure, this, reason);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private class GetWarehouseItemsNamesResultTask extends AsyncTask<Void, Void, LinkedList<StockItem>> {

        GetWarehouseItemsNamesProcedure procedure;
        ResultSet resultSet;

        public GetWarehouseItemsNamesResultTask(GetWarehouseItemsNamesProcedure procedure, ResultSet resultSet) {
            this.procedure = procedure;
            this.resultSet = resultSet;
        }

        @Override
        protected LinkedList<StockItem> doInBackground(Void... params) {
            LinkedList<StockItem> list = new LinkedList<>();

            try {
                if (resultSet != null) {
                    while (resultSet.next()) {

                        // Columns are read by label, so each row becomes a StockItem carrying only
                        // a name and an id.
                        String wareName = resultSet.getString("Nazwa");
                        int wareId = resultSet.getInt("IdTowaru");

                        StockItem ware = new StockItem();
                        ware.setName(wareName);
                        ware.setId(wareId);

                        list.add(ware);
                    }

                    // Reached only after every row was read, so loaded advances to cover the whole
                    // requested part; with a null ResultSet both counters stay as they were.
                    loaded = loadedAndLoading;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                // A failed read drops the rows already collected and rolls loadedAndLoading back,
                // so the counters again describe only parts that were fully added.
                list.clear();
                loadedAndLoading = loaded;
            }
            return list;
        }

        @Override
        protected void onPostExecute(LinkedList<StockItem> stockItems) {
            Log.i(LomagApplication.APP_TAG, "ListActualStockDataLoader - onPostExecuted - adding items dd:" + stockItems.size());
            // Runs on the UI thread; the items are tagged with the version captured when this part
            // was requested, and an empty list is still passed on.
            adapter.addItems(stockItems, procedure.getVersion());
        }
    }
}
