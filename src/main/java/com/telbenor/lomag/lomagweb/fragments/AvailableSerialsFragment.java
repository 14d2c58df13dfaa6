/*
 * Lists the serial numbers available in the shared SelectedWarehouseData and lets the user pick
 * one. The host must be a MainActivity that also implements AvailableSerialsFragmentListener,
 * since onAttach casts to both. The adapter calls onAddButtonClicked for a row, and the fragment
 * forwards that serial to the host through onSerialChosen. onResume sets up the action bar each
 * time the screen comes back.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.AvailableSerialsAdapter;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AvailableSerialsFragment extends Fragment implements AvailableSerialsAdapter.AvailableSerialsListener{

    private MainActivity mainActivity;
    private ListView listViewAvaliableSerials;
    private AvailableSerialsAdapter adapter;
    AvailableSerialsFragmentListener mListener;
    private List<SerialNumber> serials;

    public interface AvailableSerialsFragmentListener{
        void onSerialChosen(SerialNumber s);
    }

    @Override
    public void onAddButtonClicked(SerialNumber s) {
        mListener.onSerialChosen(s);
    }

    private void findViews(View v){
        listViewAvaliableSerials = (ListView)v.findViewById(R.id.listViewAvailableSerials);
    }

    /**
     * Shows the up arrow, sets the title and hides MainActivity's menu and refresh items;
     * invalidateOptionsMenu comes last so the menu is rebuilt with those flags.
     */
    private void setActionBar(){
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.available_serials);
        ((MainActivity)getActivity()).setMenuVisibility(false);
        ((MainActivity)getActivity()).setRefreashVisibility(false);
        ((AppCompatActivity)getActivity()).invalidateOptionsMenu();
    }

    /**
     * Both overloads do the same casts. A ClassCastException from either cast, the MainActivity
     * one included, is rethrown with the listener message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            mainActivity = (MainActivity) context;
            mListener = (AvailableSerialsFragmentListener) context;
        }catch (ClassCastException cc){
            throw new ClassCastException(context.toString() + " must implement AvailableSerialsFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            mainActivity = (MainActivity) activity;
            mListener = (AvailableSerialsFragmentListener) activity;
        }catch (ClassCastException cc){
            throw new ClassCastException(activity.toString() + " must implement AvailableSerialsFragmentListener");
        }
    }

    @Override
    public void onResume() {
        setActionBar();
        super.onResume();
    }

    /**
     * The shared collection is copied into a new list when the view is created, so later changes
     * to it appear only after the view is rebuilt.
     */
    private void setList(){
        Collection<SerialNumber> list = SelectedWarehouseData.getInstance().getAvaliableSerialNrList();
        ArrayList<SerialNumber> listForSeriaLNumbers = new ArrayList<>(list);
        adapter = new AvailableSerialsAdapter(getActivity(), listForSeriaLNumbers, this);
        listViewAvaliableSerials.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_avaliable_serials, null);
        findViews(view);
        setList();
        return view;
    }
}
