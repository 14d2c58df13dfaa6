/*
 * Pages actual documents into the list adapter. The inherited scroll check calls startLoadData,
 * which runs a GetActualDocumentsProcedure for the range with the current search text, enter flag
 * and type and date filters. Results are appended to the adapter and mark the range loaded.
 * Changing the search or a filter goes through resetData, which zeroes the counters, cancels the
 * running task and empties the adapter, so the next scroll reloads from row 0. Connection failures
 * hide the footer and go to the fragment listener.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.DocumentsItemsListAdapter;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetActualDocumentsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPhotosProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.fragments.DocumentsPreviewFragment;

import java.util.List;

public class ListActualDocumentsDataLoader extends ListAbstractDataLoader  implements ProcedureExecutionAsyncTask.ProcedureExecutionListener {

    private final View loadingFooter;
    private final EditText searchDocEditText;
    boolean loadingMore = false;
    private DocumentsItemsListAdapter adapter;
    private GetActualDocumentsProcedure procedure;
    private ProcedureExecutionAsyncTask procedureAsyncTask;
    private DocumentsPreviewFragment.DocumentsFragmentListener mListener;
    private Context context;
    private String searchText;
    private boolean enter = false;

    public ListActualDocumentsDataLoader(EditText searchDocEditText, DocumentsItemsListAdapter adapter, int partSize, int safeBuffer, int loaded, View loadingFooter, ListView list, DocumentsPreviewFragment.DocumentsFragmentListener mListener, Context context) {
        this.adapter = adapter;
        this.searchDocEditText = searchDocEditText;
        // loaded starts at 0 whatever value is passed in.
        this.loaded = 0;
        this.procedure = new GetActualDocumentsProcedure(context);
        // A task exists from the start, so resetData can cancel it before any load has run.
        this.procedureAsyncTask = new ProcedureExecutionAsyncTask(this.procedure, this);
        this.loadingFooter = loadingFooter;
        this.partSize = partSize;
        this.safeBuffer = safeBuffer;
        this.searchText = "";
        this.enter = false;
        this.mListener = mListener;
        this.context = context;
    }


    @Override
    public void onProcedureExecuted(Object result, Procedure procedure) {
        if (procedure instanceof GetActualDocumentsProcedure) {
           List items = (List) result;
           // The whole requested range counts as loaded even if fewer rows came back.
           loaded = loadedAndLoading;
           loadingFooter.setVisibility(View.GONE);
           adapter.addItems(items,((GetActualDocumentsProcedure) procedure).getVersion(),searchText,documentTypeId,documentDateId,enter);

            searchDocEditText.setHint("");
            // A result of 3000 rows or more sets the hint to doc_load_count filled with 3000;
            // otherwise the hint stays empty.
            if (searchDocEditText != null && items != null && items.size() >= 3000){
                searchDocEditText.setHint(String.format(context.getString(R.string.doc_load_count),String.valueOf(3000)));
            }
        }else if (procedure instanceof GetPhotosProcedure) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener loader, Exception e) {
        loadingFooter.setVisibility(View.GONE);
        mListener.onDocumentsConnectionFaild(procedure, loader, e);
    }

    @Override
    public void startLoadData(int fromRecord, int toRecord) {
        this.procedure.setRange(fromRecord, toRecord, adapter.getDataVersion(), searchText,documentTypeId, documentDateId, enter);
        // An AsyncTask runs only once, so each range needs a new task.
        this.procedureAsyncTask = new ProcedureExecutionAsyncTask(this.procedure, this);
        this.procedureAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        this.loadingFooter.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetData() {
        loaded = 0;
        loadedAndLoading = 0;
        // A fresh procedure replaces the one the cancelled task holds, so the next setRange never
        // touches that task's object.
        this.procedure = new GetActualDocumentsProcedure(context);
        this.procedureAsyncTask.setCancelHandeled(true);
        this.procedureAsyncTask.cancel(true);
        adapter.removeAll();
        adapter.notifyDataSetChanged();
        this.loadingFooter.setVisibility(View.GONE);
    }


    public void setSearchText(String text, boolean enterBox) {
        searchText = text;
        enter = enterBox;
        resetData();
    }


    /**
     * Both filters stay 0 until setDocumentType is called.
     */
    private int documentTypeId;
    private int documentDateId;
    public void setDocumentType(int typeId,int dateId) {
        documentTypeId = typeId;
        documentDateId = dateId;
        resetData();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }
}
