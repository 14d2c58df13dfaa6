/*
 * Loads stock rows in parts for a chosen date and search text into the stock list adapter.
 * startLoadData fills the procedure with the row range, the adapter's data version, the formatted
 * date and the search text, then runs it on the thread pool. The result arrives in
 * onProcedureExecuted, which parses the rows directly on the callback thread and appends them.
 * Changing the search text or date calls resetData, which zeroes the inherited counters, cancels
 * the last request and empties the adapter. SQL errors while reading rows take the same failure
 * path as connection errors.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telbenor.lomag.lomagweb.adapters.WarehouseItemsListAdapter;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetWarehouseItemsProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.fragments.WarehousePreviewFragment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class ListStockDataLoader extends ListAbstractDataLoader implements ProcedureExecutionAsyncTask.ProcedureExecutionListener {

    private GetWarehouseItemsProcedure procedure;
    private WarehouseItemsListAdapter adapter;
    private ProcedureExecutionAsyncTask procedureAsyncTask;
    private ListView listView;
    private String searchText;
    private Date date;
    private View loadingFooter;
    private int dataVersion;
    /**
     * Produces local date and time down to seconds, with a literal T separator and no zone or
     * milliseconds.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private WarehousePreviewFragment.ActualStockFragmentListener mListener;

    public ListStockDataLoader(WarehouseItemsListAdapter adapter, int partSize, int smartBuffer, int dataVersion, View loadingFooter, ListView listView, WarehousePreviewFragment.ActualStockFragmentListener listener) {
        this.adapter = adapter;
        loaded = 0;
        this.procedure = new GetWarehouseItemsProcedure();
        this.listView = listView;
        this.loadingFooter = loadingFooter;
        this.partSize = partSize;
        safeBuffer = smartBuffer;
        searchText = "";
        // The search date defaults to the moment the loader is built.
        date = new Date();
        this.mListener = listener;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
        resetData();
    }

    public void setSearchDate(Date date) {
        this.date = date;
        resetData();
    }

    @Override
    public void startLoadData(int i, int i2) {
        // Both range bounds are passed as received, unlike the item-to-remove loader, which shifts
        // the start by one.
        procedure.setRange(i, i2, adapter.getDataVersion(), dateFormatter.format(date), searchText);
        procedureAsyncTask = new ProcedureExecutionAsyncTask(procedure, this);
        procedureAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        loadingFooter.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetData() {
        loaded = 0;
        loadedAndLoading = 0;
        // A new procedure instance keeps later setRange calls away from the object that a
        // cancelled task still holds.
        procedure = new GetWarehouseItemsProcedure();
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

        // Results from any other procedure type reaching this listener are ignored.
        if (procedure instanceof GetWarehouseItemsProcedure) {

            GetWarehouseItemsProcedure proc = (GetWarehouseItemsProcedure) procedure;
            try {
                LinkedList<StockItem> stockItems = new LinkedList<>();

                if (rs != null) {
                    while (rs.next()) {
                        // Columns are read by position in this order: barcode, name, unit name,
                        // stock state and price; the unit name is wrapped in a new MeasureUnit.
                        String barcode = rs.getString(1);
                        String name = rs.getString(2);
                        String meassureUnit = rs.getString(3);
                        double state = rs.getDouble(4);
                        double price = rs.getDouble(5);

                        StockItem item = new StockItem();
                        item.setName(name);
                        item.setBarcode(barcode);
                        item.setInitialPrice(price);
                        item.setInitialState(state);

                        MeasureUnit unit = new MeasureUnit();
                        unit.setName(meassureUnit);
                        item.setMeassureUnit(unit);

                        stockItems.add(item);
                    }

                    // The part counts as loaded only after every row was read; a null ResultSet
                    // adds nothing and leaves both counters unchanged.
                    loaded = loadedAndLoading;
                    adapter.addItems(stockItems, proc.getVersion(), searchText);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                // Rows read before the error are discarded, loaded is not advanced, and the footer
                // is hidden through the failure path.
                onConnectionFailed(procedure, this, e);
            }
        }
    }

    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception reason) {
        loadingFooter.setVisibility(View.GONE);
        // Forwards the listener it receives, which is this loader when called from the SQL error
        // path.
        mListener.onActualStockConnectionFaild(procedure, listener, reason);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
