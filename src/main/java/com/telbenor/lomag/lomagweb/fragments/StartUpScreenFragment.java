/*
 * Runs at startup to decide whether to connect straight away or send the user to network settings.
 * onCreateView loads the saved server, user, password, database, instance name and port into a
 * ConnectionData. It then asks the host to connect only when the network is available and the
 * server, user, password and database name are all non-empty. Otherwise it shows the host's
 * network settings screen. The host must be a MainActivity implementing
 * StartUpScreenFragmentListener, and both references are captured in onAttach.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.db.toobjects.ConnectionData;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
import com.telbenor.lomag.lomagweb.utils.NetworkUtils;

import java.util.ArrayList;

public class StartUpScreenFragment extends Fragment {


    ArrayList<User> users ;
    private StartUpScreenFragmentListener mListener;
    private MainActivity mainActivity;

    public interface StartUpScreenFragmentListener {
        void onConncetButtonClicked(ConnectionData connectionData);
        void onNoInternetConnection();
    }
    /**
     * Hides the menu and refresh controls, then calls invalidateOptionsMenu so the host rebuilds
     * its options menu with the new visibility.
     */
    private void setActionBar(){
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(R.string.startup_screen);
        ((MainActivity)getActivity()).setMenuVisibility(false);
        ((MainActivity)getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();

    }

    @Override
    public void onResume() {
        // Action bar setup runs before super.onResume.
        setActionBar();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_up, null);
        // Values come from DefaultDataMemory storage, not from views, so this works before
        // findViews runs.
        ConnectionData connectionData = createConnectionDataFromFields();
        findViews(view);
        setViewsVisibility();
        setListeners();
        ((MainActivity)getActivity()).setMenuVisibility(false);
        ((MainActivity)getActivity()).setNetwork_ConnectionVisibility(true);
         getActivity().invalidateOptionsMenu();
        // Three outcomes: network available with valid fields connects through the listener;
        // network available with any empty field, or no network at all, shows network settings.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (areFieldsValid(connectionData)) {
                mListener.onConncetButtonClicked(connectionData);
            } else {
                mainActivity.showNetworkSettingsFragment();

            }
        } else {
            mainActivity.showNetworkSettingsFragment();

        }
        return view;
    }

    /**
     * Checks only server name, user, password and database name; instance name and port may be
     * empty. For example, an empty password alone makes it return false.
     */
    private boolean areFieldsValid(ConnectionData connectionData) {
        Log.i(LomagApplication.APP_TAG, "NetworkSettingsFragment - areFieldsValid");
        boolean valid = true;

        // Calls isEmpty on each getter, so these values must be non-null.
        if(connectionData.getServerName().isEmpty()||
            connectionData.getUser().isEmpty()||
            connectionData.getPassword().isEmpty()||
            connectionData.getDbName().isEmpty()) {
            valid = false;
            new DefaultDataMemory(getActivity());
            // Clears the hide-connection flag, so SettingsFragment shows the connection-screen
            // checkbox unchecked next time.
            SettingsFragment.set_Hide_Connection_Screen_KEY(getActivity(), false );

            if (connectionData.getServerName().isEmpty()) {
                mainActivity.showNetworkSettingsFragment();
            }
            if (connectionData.getUser().isEmpty()) {
                mainActivity.showNetworkSettingsFragment();
            }
            if (connectionData.getPassword().isEmpty()) {
                mainActivity.showNetworkSettingsFragment();
            }
            if (connectionData.getDbName().isEmpty()) {
                mainActivity.showNetworkSettingsFragment();
            }

        }
        return valid;
    }


    /**
     * Copies the six stored defaults one to one into a new ConnectionData.
     */
    private ConnectionData createConnectionDataFromFields() {
        DefaultDataMemory ddm = new DefaultDataMemory(getActivity());

        String  currentServer = ddm.getCurrentServer();
        String  defaultUser = ddm.getDefaultUser();
        String  defaultPassword = ddm.getDefaultPassword();
        String  currentDB = ddm.getCurrentDB();
        String  defaultSQLInstanceName = ddm.getDefaultSQLInstanceName();
        String  defaultPortNr = ddm.getDefaultPortNr();

        ConnectionData connectionData = new ConnectionData();
        connectionData.setServerName(currentServer);
        connectionData.setUser(defaultUser);
        connectionData.setPassword(defaultPassword);
        connectionData.setDbName(currentDB);
        connectionData.setSqlInstanceName(defaultSQLInstanceName);
        connectionData.setPortNr(defaultPortNr);

        return connectionData;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be both a MainActivity and a listener; either failed cast is rethrown with
        // a message.
        try {
            mainActivity = (MainActivity) context;
            mListener = (StartUpScreenFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SplashFragment");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            mListener = (StartUpScreenFragmentListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SplashFragment");
        }
    }

    private void findViews(View view) {
    }

    private void setViewsVisibility() {

    }

    private void setListeners() {
        Log.i(LomagApplication.APP_TAG, "SplashFragment - setListeners");
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
