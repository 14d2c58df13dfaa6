/*
 * Shows a list of stock items that can be checked for removal. The list is filled page by page by
 * a ListItemToRemoveDataLoader, which acts as the list's scroll listener and starts from the
 * search text passed in the fragment arguments. The host activity must be a MainActivity that
 * implements the nested listener interface; onAttach casts it and keeps both references.
 * onCreateView builds the footer, adapter and loader, wires the remove button to hand the
 * adapter's checked items to the listener, and then announces the fragment through
 * onRemoveFragmentCreated. updateItems resets the loader, so it works only after onCreateView has
 * run.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.WarehouseItemsToRemoveListAdapter;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.utils.ListItemToRemoveDataLoader;

import java.util.ArrayList;
import java.util.List;

public class WarehouseItemsToRemoveFragment extends Fragment {

    /**
     * Argument key for the first search text. onCreateView reads it through getArguments(), so the
     * fragment must be created with an arguments Bundle, or that call fails with a
     * NullPointerException.
     */
    public final static String SEARCH_TEXT_TAG="search_text";

    private ListView listViewItemstoRemove;
    private TextView textviewNoWarehouse;
    private Button buttonRemove;
    private MainActivity mainActivity;
    /**
     * Refers to the same object as mainActivity. It is also handed to the data loader, so that
     * object receives the loader's calls as well as this fragment's.
     */
    private WarehouseItemsToRemoveFragmentListener mListener;
    private ArrayList<StockItem> items;
    private WarehouseItemsToRemoveListAdapter adapter;
    private ListItemToRemoveDataLoader dataLoader;

    public interface WarehouseItemsToRemoveFragmentListener {
        void onRemoveFragmentCreated(WarehouseItemsToRemoveFragment frag);
        void onRemoveFragmentBackPressed();
        void onRemoveFragmentConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception ex);
        void onRemoveButtonClicked(List<StockItem> items);
    }

    /**
     * The androidx base onAttach(Context) forwards to onAttach(Activity) when the host is an
     * activity, so both overrides run and assign the same two references.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A failed cast is rethrown with a message naming the required interface. A host that is
        // not a MainActivity fails on the first cast with that same message.
        try {
            mainActivity = (MainActivity) context;
            mListener = (WarehouseItemsToRemoveFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement WarehouseItemsToRemoveFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            mListener = (WarehouseItemsToRemoveFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement WarehouseItemsToRemoveFragmentListener");
        }
    }
    private void findViews(View view)
    {
        listViewItemstoRemove = (ListView) view.findViewById(R.id.listViewItemsToRemove);
        textviewNoWarehouse = (TextView) view.findViewById(R.id.textViewNoWarehouse);
        buttonRemove = (Button) view.findViewById(R.id.buttonRemoveItems);
    }

    /**
     * Shows the up arrow and sets the title, hides the activity's menu and refresh items, and then
     * invalidates the options menu so the activity rebuilds it with those settings.
     */
    private void setActionBar()
    {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.remove_stock_item);
        ((MainActivity)getActivity()).setMenuVisibility(false);
        ((MainActivity)getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();
    }
    @Override
    public void onResume() {
        // Runs on every resume, so the bar is set again when this fragment returns to the front
        // after another screen has changed it.
        setActionBar();
        super.onResume();
    }

    public void updateItems()
    {
        dataLoader.resetData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remove_items,null);
        findViews(view);

        LayoutInflater mInflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One footer row is created and handed to the list, the adapter and the loader, so all
        // three refer to the same loading view.
        View footerView = mInflater.inflate(R.layout.footer_list_loading, null, false);
        String extraText = getArguments().getString(SEARCH_TEXT_TAG);
        items = new ArrayList<>();
        // The footer is added before setAdapter, which older Android versions required for footers
        // to appear.
        listViewItemstoRemove.addFooterView(footerView);
        adapter = new WarehouseItemsToRemoveListAdapter(getActivity(),items,footerView);
        listViewItemstoRemove.setAdapter(adapter);
        // The loader is installed as the scroll listener on the next lines, so scrolling the list
        // is what drives further loading. The search text is set before that happens.
        dataLoader = new ListItemToRemoveDataLoader(adapter, 200, 50,
                footerView, listViewItemstoRemove,mListener);
        dataLoader.setSearchText(extraText);
        listViewItemstoRemove.setOnScrollListener(dataLoader);

        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever the adapter reports as checked at the moment of the click.
                mListener.onRemoveButtonClicked(adapter.getAllCheckedItems());
            }
        });


        // The host is notified last, after every field has been set, so it may call updateItems
        // from inside this callback.
        mListener.onRemoveFragmentCreated(this);
        return view;
    }

    /**
     * Only this field is rebound. The adapter keeps the list it was given in onCreateView.
     */
    public void setItems(ArrayList<StockItem> items)
    {
        this.items=items;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
