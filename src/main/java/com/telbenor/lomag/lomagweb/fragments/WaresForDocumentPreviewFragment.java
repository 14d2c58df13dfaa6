/*
 * Shows the stock items of one warehouse document in a paged, searchable list and lets the user
 * remove or edit them. onCreateView reads the document id and type id (and, for some types, an
 * algorithm id) from the arguments and builds an adapter plus a loader that fills it as the list
 * scrolls and when the search text changes. A removal is confirmed in a dialog, run as an async
 * procedure, and answered by reloading the list. An edit stores the item and document in the
 * shared SelectedWarehouseData singleton and hands off to the host activity; onItemEdited later
 * writes the changed item back at the position stored there.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.WarehouseItemsForDocumentAdapter;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.delete.RemoveStockItemFromDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.utils.ListWaresForDocumentDataLoader;

import java.util.LinkedList;
import java.util.List;

public class WaresForDocumentPreviewFragment extends Fragment implements WarehouseItemsForDocumentAdapter.WarehouseItemsForDocumentListListener, ProcedureExecutionAsyncTask.ProcedureExecutionListener
{
    private EditText searchDocEditText;
    private ListView listViewStockItems;
    /**
     * Id of the shown document, read from the "IDRuchuMagazynowego" argument; it is passed both to
     * the loader and to each removal procedure.
     */
    private int idRuchuMagazynowego;
    private List<Integer> mBackground;
    private List<StockItem> items;
    private int documentTypeId;
    /**
     * Stays 0 unless the type id is 17, 18 or 20, the only types for which it is read from the
     * arguments and handed to the loader.
     */
    private int get_idAlgorithm = 0;
    private WarehouseItemsForDocumentAdapter adapter;
    private ListWaresForDocumentDataLoader dataLoader;
    private WaresForDocumentPreviewFragmentListener mListener;
    private MainActivity mainActivity;
    private Document document;

    /**
     * Must be called before an edit is handled, because onEditButtonClicked reads this document
     * for types 14 to 16.
     */
    public void setDocument(Document document) {
        this.document = document;
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host must be a MainActivity that also implements the listener, or attachment
            // fails with this exception. androidx's onAttach(Context) forwards to the Activity
            // overload when the host is an activity, so both casts can run with the same values.
            mainActivity = (MainActivity) context;
            mListener = (WaresForDocumentPreviewFragmentListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement WaresForDocumentPreviewFragmentListener");
        }
    }
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            mainActivity = (MainActivity) activity;
            mListener = (WaresForDocumentPreviewFragmentListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement WaresForDocumentPreviewFragmentListener");
        }
    }

    public interface WaresForDocumentPreviewFragmentListener
    {
        void onEditOfferOrderClicked(StockItem stockItem, Document document);
    }

    @Override
    public void onDeleteButtonClicked(final StockItem item)
    {
        // Nothing is removed until the user confirms. The procedure's outcome comes back through
        // onProcedureExecuted or onConnectionFailed.
        new AlertDialog.Builder(getActivity())
                .setMessage(String.format(getString(R.string.remove_item), item.getName()))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        RemoveStockItemFromDocumentProcedure procedure = new RemoveStockItemFromDocumentProcedure(idRuchuMagazynowego, item, documentTypeId);
                        new ProcedureExecutionAsyncTask(procedure, WaresForDocumentPreviewFragment.this).execute();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    @Override
    public void onEditButtonClicked(StockItem stockItem)
    {
        //Items of document types 25 and 26 are not editable
        if(documentTypeId != 25 && documentTypeId != 26)
        {
            // Only types 14, 15 and 16 lead anywhere. Every other editable type is ignored here.
            // Both the item and the document go into the singleton before the host is told, so the
            // editing screen can read them from there.
            if(documentTypeId == 14 || documentTypeId == 16 || documentTypeId == 15)
            {
                SelectedWarehouseData.getInstance().setItemAddedToInv(stockItem);
                SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);

                SelectedWarehouseData.getInstance().setCurrentDocType(document.getDocumentType());
                SelectedWarehouseData.getInstance().setCurrentDocument(document);

                mListener.onEditOfferOrderClicked(stockItem, document);
            }
        }
    }

    @Override
    public void onProcedureExecuted(Object result, Procedure procedure)
    {
        // The procedure's result is ignored; a finished removal only resets the loader, which
        // reloads the list from the start.
        if (procedure instanceof RemoveStockItemFromDocumentProcedure)
        {
            updateItems();
        }
    }

    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception xceptionCausedFailure)
    {
        FragmentActivity activity = getActivity();
        // A fragment that is no longer attached has no activity, and getString would throw, so the
        // failure is dropped.
        if (activity == null)
        {
            return;
        }
        // A failed removal gets its own dialog here. Any other procedure is passed to MainActivity
        // together with the original listener.
        if (procedure instanceof RemoveStockItemFromDocumentProcedure)
        {
            new AlertDialog.Builder(activity).setMessage(getString(R.string.some_items_were_not_removed)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        else
        {
            ((MainActivity) activity).onConnectionFailed(procedure, listener, xceptionCausedFailure);
        }
    }

    private void findViews(View view)
    {
        listViewStockItems = (ListView) view.findViewById(R.id.listViewWarehouseItems);
        searchDocEditText = (EditText) view.findViewById(R.id.editTextSearchDoc);
    }

    /**
     * Runs on every resume, so the host's action bar is restored after returning from another
     * screen. It assumes the host has a support action bar.
     */
    private void setActionBar()
    {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.wares_of_document);
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        // Rebuilds the options menu so the menu and refresh visibility flags set just above take
        // effect.
        getActivity().invalidateOptionsMenu();
    }

    public void updateItems()
    {
        // The loader exists only after onCreateView, so a call made earlier does nothing.
        if (dataLoader != null)
        {
            dataLoader.resetData();
        }
    }

    @Override
    public void onResume()
    {
        setActionBar();
        super.onResume();
    }

    public void onItemEdited(StockItem stockItem)
    {
        // The position comes from the singleton, not from this fragment, so it must have been
        // stored there when the edit started. The edited element is then cleared.
        adapter.setItem(SelectedWarehouseData.getInstance().getEditedItemPos(), stockItem);
        SelectedWarehouseData.getInstance().setEditedElement(null);
    }

    private void setList()
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerList = inflater.inflate(R.layout.footer_list_loading, null, false);
        items = new LinkedList<StockItem>();
        // The loading footer is added before setAdapter because older ListView versions reject
        // footers added after an adapter is set.
        listViewStockItems.addFooterView(footerList);
        adapter = new WarehouseItemsForDocumentAdapter(getActivity(), items, footerList, this, documentTypeId);
        listViewStockItems.setAdapter(adapter);
        // The loader gets the same adapter and footer, so it can append pages and show or hide the
        // loading row. It becomes the scroll listener below, which lets scrolling trigger the next
        // page.
        dataLoader = new ListWaresForDocumentDataLoader(get_idAlgorithm, adapter, 200, 50, 200, footerList, listViewStockItems, this, getActivity());
        dataLoader.setDocId(idRuchuMagazynowego);
        dataLoader.setocumentTypeId(documentTypeId);

        if(documentTypeId == 17 || documentTypeId == 18 || documentTypeId == 20) dataLoader.setInvoice_Algorithm(get_idAlgorithm);

        listViewStockItems.setOnScrollListener(dataLoader);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Bundle.getInt returns 0 for a missing key, so absent arguments give a document id or
        // type of 0 rather than an error.
        View view = inflater.inflate(R.layout.fragment_actual_wares_by_document, null);
        findViews(view);
        idRuchuMagazynowego = getArguments().getInt("IDRuchuMagazynowego");

        documentTypeId = getArguments().getInt("documentTypeId");

        if (documentTypeId == 17 || documentTypeId == 18 || documentTypeId == 20)
            get_idAlgorithm = getArguments().getInt("idAlgorithm");

        Log.v("testy2223", "id " + idRuchuMagazynowego);
        Log.v("testy2223", "documentTypeId " + documentTypeId);
        Log.v("testy2223", "get_idAlgorithm " + get_idAlgorithm);
        // The order matters: findViews must run before setList, which uses the list view. setList
        // must run before setOtherViews, whose text watcher calls the loader.
        setList();
        setOtherViews();
        return view;
    }

    private void setOtherViews()
    {
        searchDocEditText.addTextChangedListener(new TextWatcher()
        {
            // Carries an Enter press from the call that strips the newline to the nested call that
            // setText triggers.
            boolean isEnter = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String numberText = s.toString();
                // A trailing newline marks an Enter press; strip it and search on the resulting change
                if (numberText.endsWith("\n"))
                {
                    // For example, typing Enter after "abc" gives "abc\n". Here the flag is set,
                    // and setText("abc") fires this method again, which reaches the else branch
                    // and calls setSearchText("abc", true). trim also drops leading and trailing
                    // spaces.
                    isEnter = true;
                    searchDocEditText.setText(numberText.trim());
                }
                else
                {

                    // Ordinary typing reaches here with isEnter false. The flag is cleared after
                    // each search, so only the search directly after an Enter press is marked.
                    dataLoader.setSearchText(s.toString(), isEnter);
                    isEnter = false;
                }
            }
        });

        // Focus goes to the search field so the user can type or scan straight away.
        searchDocEditText.requestFocus();
    }
}
