/*
 * Pages warehouse stock items into the list adapter the same way as the documents loader. Here
 * each range is sent one-based, together with the search option and the dedicated column and key
 * lists. Each page that arrives starts a second GetPhotosProcedure for the selected warehouse, and
 * its images are then attached to adapter items by id. No task exists until the first load, so
 * resetData checks for one before cancelling.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.adapters.WarehouseItemsListAdapter;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetActualWarehouseItemsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPhotosProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DedicatedColumn;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.fragments.WarehouseActualPreviewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListActualStockDataLoader extends ListAbstractDataLoader implements ProcedureExecutionAsyncTask.ProcedureExecutionListener{

    private View loadingFooter;
    private WarehouseItemsListAdapter adapter;
    private GetActualWarehouseItemsProcedure procedure;
    private ProcedureExecutionAsyncTask procedureAsyncTask;
    private WarehouseActualPreviewFragment.ActualStockFragmentListener mListener;
    private Context context;
    private String searchText;
    private int optionSearch = 1;
    /**
     * The constructor keeps the caller's lists themselves, not copies, so later changes by the
     * caller reach the next range sent.
     */
    private ArrayList<DedicatedColumn> dedicatedColumnList = new ArrayList<>();
    private ArrayList<String> dedicatedKeyList  = new ArrayList<>();

    public ListActualStockDataLoader(ArrayList<DedicatedColumn> dedicatedColumnList, ArrayList<String> dedicatedKeyList, int optionSearch, WarehouseItemsListAdapter adapter, int partSize, int safeBuffer, int loaded, View loadingFooter, ListView list, WarehouseActualPreviewFragment.ActualStockFragmentListener mListener, Context context) {
        this.adapter = adapter;
        // loaded starts at 0 whatever value is passed in.
        this.loaded = 0;
        this.procedure = new GetActualWarehouseItemsProcedure(context);
        this.loadingFooter = loadingFooter;
        this.partSize = partSize;
        this.safeBuffer = safeBuffer;
        this.searchText = "";
        this.dedicatedColumnList = dedicatedColumnList;
        this.dedicatedKeyList = dedicatedKeyList;
        this.mListener = mListener;
        this.optionSearch = optionSearch;
        this.context = context;
    }

    /**
     * The new text and option apply from the next range, and resetData empties the list so that
     * range starts at row 0.
     */
    public void setSearchText(String text, int optionSearch) {
        searchText = text;
        this.optionSearch = optionSearch;
        resetData();
    }

    /**
     * With partSize 50 the first call is (0, 50), sent as rows 1 to 50, and the next is (50, 100),
     * sent as rows 51 to 100.
     */
    @Override
    public void startLoadData(int fromRecord, int toRecord) {
        // RowNum starts at 1 and BETWEEN includes both ends, so a part starts one after the rows loaded.
        this.procedure.setRange(fromRecord + 1, toRecord, adapter.getDataVersion(), searchText, optionSearch, dedicatedColumnList, dedicatedKeyList);
        // An AsyncTask runs only once, so every range gets a new one.
        this.procedureAsyncTask = new ProcedureExecutionAsyncTask(this.procedure, this);
        this.procedureAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        this.loadingFooter.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetData() {
        loaded = 0;
        loadedAndLoading = 0;
        // A fresh procedure replaces the one the cancelled task holds, so later setRange calls
        // never change that task's object.
        this.procedure = new GetActualWarehouseItemsProcedure(context);
        if (this.procedureAsyncTask != null) {
            this.procedureAsyncTask.setCancelHandeled(true);
            this.procedureAsyncTask.cancel(true);
        }
        adapter.removeAll();
        adapter.notifyDataSetChanged();
        this.loadingFooter.setVisibility(View.GONE);
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        super.onScroll(absListView, i, i1, i2);
    }

    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {

        if (procedure instanceof GetActualWarehouseItemsProcedure) {
            List<StockItem> items = (List<StockItem>) result;
            // The whole requested range counts as loaded even if fewer rows arrived.
            loaded = loadedAndLoading;
            adapter.addItems(items, ((GetActualWarehouseItemsProcedure) procedure).getVersion(), searchText);

            // The photo lookup covers just this page's items and uses the warehouse selected when
            // the page arrives. execute() runs it on AsyncTask's default serial executor rather
            // than the thread pool used for pages.
            GetPhotosProcedure procedure2 = new GetPhotosProcedure(context, items, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
            new ProcedureExecutionAsyncTask(procedure2, this).execute();
        } else if (procedure instanceof GetPhotosProcedure) {
            HashMap<Integer, File> imaged = ((GetPhotosProcedure) procedure).getImages();
            // Every adapter item is checked, not only the last page, so any item whose id matches
            // this lookup gets its image. Items with id 0 or below, or with no image in the map,
            // keep what they had.
            for (int i=0;i<adapter.getCount();i++){
                StockItem item = ((StockItem) adapter.getItem(i));
                if (item != null && imaged != null && item.getId()>0 ){
                    if (imaged.get(item.getId()) != null){
                        item.setImage(imaged.get(item.getId()));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener loader, Exception e) {
        Log.i(LomagApplication.APP_TAG , "ListActualStockDataLoader - onConnectionFailed");
        // Hiding the footer ends the loading display; the listener decides what to do with the
        // failure.
        loadingFooter.setVisibility(View.GONE);
        mListener.onActualStockConnectionFaild(procedure, loader, e);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

}
