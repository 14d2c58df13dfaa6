/*
 * Lists the selected warehouse's stock items whose keys are absent from the was-used-on-inventory
 * map, and forwards a row's add button to the hosting activity. The list is computed once per view
 * creation from two maps held by SelectedWarehouseData. The host must implement
 * WarehouseItemsNotOnInventoryFragmentListener; onAttach enforces this, and the host is told when
 * the view has been created.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.WarehouseItemsNotOnInventoryAdapter;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WarehouseItemsNotOnInvFragment extends Fragment
        implements WarehouseItemsNotOnInventoryAdapter.WarehouseItemsNotOnInventoryListener
{
    private View view;
    private MainActivity mainActivity;

    WarehouseItemsNotOnInventoryFragmentListener mListener;
    private ListView listViewItemsNotOnInv;
    private List<StockItem> items;
    private WarehouseItemsNotOnInventoryAdapter adapter;

    @Override
    public void onAddButtonClicked(StockItem item)
    {
        mListener.onAddStockItem(item);
    }

    /**
     * onActualStockFramentCreated has the same name as the stock fragment's callback but takes
     * this fragment type, so a host implementing both interfaces has two overloads.
     */
    public static interface WarehouseItemsNotOnInventoryFragmentListener
    {
        void onAddStockItem(StockItem item);
        void onActualStockFramentCreated(WarehouseItemsNotOnInvFragment fragment);
    }

    private void findViews()
    {
        listViewItemsNotOnInv = (ListView) view.findViewById(R.id.listViewItemsNotOnInv);
    }

    private void setActionBar()
    {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.missing_element);
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        ((AppCompatActivity) getActivity()).invalidateOptionsMenu();
    }

    /**
     * Both attach overloads make the same casts. A host that is not a MainActivity implementing
     * the listener throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
            mListener = (WarehouseItemsNotOnInventoryFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement WarehouseItemsNotOnInventoryFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mainActivity = (MainActivity) activity;
            mListener = (WarehouseItemsNotOnInventoryFragmentListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement WarehouseItemsNotOnInventoryFragmentListener");
        }
    }

    @Override
    public void onResume()
    {
        setActionBar();
        super.onResume();
    }

    private void setList()
    {
        // Both maps are keyed by integers. An item is kept only if its key is missing from
        // usedItemsList, whatever DocumentElement is stored there. Example: items {1: A, 2: B, 3:
        // C} and used {2: X} give [A, C], in HashMap iteration order, which is not sorted by key.
        HashMap<Integer, StockItem> itemsList = SelectedWarehouseData.getInstance().getItemsFromIds();
        HashMap<Integer, DocumentElement> usedItemsList = SelectedWarehouseData.getInstance().getWasUsedOnInventory();

        List<StockItem> nonUsedItems = new ArrayList<StockItem>();
        Iterator it = itemsList.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry pair = (Map.Entry) it.next();
            Integer pos = (Integer) pair.getKey();
            StockItem item = (StockItem) pair.getValue();

            if(!usedItemsList.containsKey(pos))
                nonUsedItems.add(item);
        }

        // The list is a snapshot taken when the view is created; later changes to either map show
        // only after the view is recreated.
        items = nonUsedItems;

        adapter = new WarehouseItemsNotOnInventoryAdapter(getActivity(), items, this);
        listViewItemsNotOnInv.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // setList runs before the host is notified, so the adapter already exists when the host
        // receives the fragment.
        view = inflater.inflate(R.layout.fragment_items_not_on_inv, null);
        findViews();
        setList();
        mListener.onActualStockFramentCreated(WarehouseItemsNotOnInvFragment.this);
        return view;
    }
}
