/*
 * Lists warehouses taken from the SelectedWarehouseData singleton, sorted by name without regard
 * to case, or shows a no-warehouse text when that list is empty. A tap on a row first checks
 * network availability, then passes the warehouse at that position to the host; without a network,
 * the main activity shows its no-internet dialog instead. The host must be a MainActivity that
 * implements WarehouseSelectionFragmentListener. It is told when the view is created and again
 * when it is destroyed.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.WarehouseListAdapter;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WarehouseSelectionFragment extends Fragment {

    private ListView listViewStockSelection;
    private TextView textviewNoWarehouse;
    private MainActivity mainActivity;
    private WarehouseSelectionFragmentListener mListener;
    private ArrayList<Warehouse> warehouses;
    private WarehouseListAdapter adapter;

    public interface WarehouseSelectionFragmentListener {
        void onWarehouseSelectionFragmentCreated(WarehouseSelectionFragment frag);
        void onWarehouseSelectionFragmentDestroyed();
        void onWarehouseSelected(Warehouse warehouse);
        void onWarehouseSelectionBackPressed();
    }

    /**
     * The androidx base onAttach(Context) forwards to onAttach(Activity) when the host is an
     * activity, so both overrides run and set the same references.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
            mListener = (WarehouseSelectionFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement StockSelectionFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            mListener = (WarehouseSelectionFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StockSelectionFragmentListener");
        }
    }
    private void findViews(View view)
    {
        listViewStockSelection = (ListView) view.findViewById(R.id.listViewWarehouseSelection);
        textviewNoWarehouse = (TextView) view.findViewById(R.id.textViewNoWarehouse);
    }

    /**
     * Shows the up arrow and sets the title, hides the activity's menu and refresh items, and then
     * invalidates the options menu so those changes are applied when it is rebuilt.
     */
    private void setActionBar()
    {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.warehouse_selection);
        ((MainActivity)getActivity()).setMenuVisibility(false);
        ((MainActivity)getActivity()).setRefreashVisibility(false);
        ((AppCompatActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        setActionBar();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_stock,null);
        findViews(view);

        // Read again each time the view is created, so the screen reflects the singleton's current
        // list.
        warehouses = SelectedWarehouseData.getInstance().getWarehousesList();


        // Any exception in this block, such as one from a null list, is only logged. The adapter
        // is still created below with the same reference.
        try {
            if (warehouses.isEmpty())
            {
                listViewStockSelection.setVisibility(View.GONE);
                textviewNoWarehouse.setVisibility(View.VISIBLE);
            }
            else{

                Log.e("WarehouseSelectionFragment  onCreateView warehouses.size() " , "  "+warehouses.size());

                // Upper-casing both names makes the order ignore case. For example, "beta" sorts
                // before "Gamma" because "BETA" is less than "GAMMA", whereas a plain compareTo
                // would put "Gamma" first, since capital letters have lower code points.
                Collections.sort(warehouses, new Comparator<Warehouse> () {
                    @Override
                    public int compare(Warehouse o1, Warehouse o2) {
                        return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                    }
                });

                // This loop only logs each warehouse's id and name, and its failures are logged
                // separately so they cannot skip the rest of the setup.
                try {

                    for (int i=0;i<warehouses.size();i++)
                    {
                        Warehouse w=warehouses.get(i);
                        Log.e("WarehouseSelectionFragment  onCreateView warehouse.getId() "+i , "  "+w.getId());
                        Log.e("WarehouseSelectionFragment  onCreateView warehouse.getName() "+i , "  "+w.getName());
                    }

                }
                catch (Exception ex)
                {
                    Log.e("WarehouseSelectionFragment  display all warehouse " , "  "+ex.toString());

                }
            }
        }
        catch (Exception ex)
        {
            Log.e("WarehouseSelectionFragment  warehouses.size() " , "  "+ex.toString());
        }


        // The adapter receives the list after sorting, so a row's position is its index in
        // warehouses, which the click handler relies on.
        adapter = new WarehouseListAdapter(getActivity(),warehouses);
        listViewStockSelection.setAdapter(adapter);

        listViewStockSelection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.e("WarehouseSelectionFragment listViewStockSelection ", " position "+position);

                try {
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {

                        // The size check keeps a position outside the list from reaching get();
                        // such a tap does nothing.
                        if (!warehouses.isEmpty() && warehouses.size() > position) {
                            Log.e("WarehouseSelectionFragment  warehouses.size() ", "  " + warehouses.size());

                            mListener.onWarehouseSelected(warehouses.get(position));

                        }
                    } else {
                        // Without a network the host is not told of any selection.
                        mainActivity.showNoInternetDialog();
                    }
                }
                catch(Exception ex)
                {
                    Log.e("WarehouseSelectionFragment  listViewStockSelection onItemClick " , "  "+ex.toString());
                }
            }
        });


        // The host is told about creation only after the adapter and click listener are in place.
        mListener.onWarehouseSelectionFragmentCreated(this);
        return view;
    }

    /**
     * The host is notified before the base class tears down the view.
     */
    @Override
    public void onDestroyView() {
        mListener.onWarehouseSelectionFragmentDestroyed();
        super.onDestroyView();
    }

    /**
     * No state is saved here; the list is rebuilt from the singleton on the next onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
