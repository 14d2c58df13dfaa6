/*
 * Shows a form for database connection details (server, user, password, database, port, SQL
 * instance), fills it from stored defaults, and checks it when Connect is tapped. If the save box
 * is ticked, it stores the values, then passes a ConnectionData to the hosting activity. The host
 * must be MainActivity and implement NetworkSettingsFragmentListener, because onAttach casts it to
 * both. The fragment reports its created, started and destroyed events to that listener. The
 * activity can call back in through setServerName, set_Network_Settings and setViewsEnabled.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.db.connect.DBConnectionClass;
import com.telbenor.lomag.lomagweb.db.toobjects.ConnectionData;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.NetworkUtils;

import java.util.Locale;


public class NetworkSettingsFragment extends Fragment {

    /**
     * Preference store shared with the save checkbox listener. It is created in onCreateView and
     * created again in setDefaultData before any programmatic setChecked call can reach the
     * listener.
     */
    private DefaultDataMemory ddm;
    private EditText editTextDatabaseName;
    private EditText editTextPassword;
    private EditText editTextServerName;
    private EditText editTextUser;
    private EditText editTextSQLInstanceName;
    private EditText editTextPortNr;
    private TextView textViewVersion;

    private RelativeLayout relativeLayoutConnect;

    private TextView textViewConnect;

    private TextView textViewNoServerNameError;
    private TextView textViewNoPasswordError;
    private TextView textViewNoDBNameError;
    private TextView textViewNoUserError;
    private ImageView imageViewSearchServer;


    private LinearLayout ll_ScanSettings;

    private CheckBox checkBoxSaveSettings, checkBoxHideThisScreen;
    private MainActivity mainActivity;

    /**
     * Server name waiting to be shown. setServerName sets it, and onResume writes it into the
     * server field once and then clears it.
     */
    private String ip;

    /**
     * Only stores the value and touches no view, so it works before the view exists; the text
     * appears on the next onResume.
     */
    public void setServerName(String serverName) {
        this.ip = serverName;
    }

    public NetworkSettingsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Must run before setDefaultData and setListeners, which dereference the fields bound here.
     * Listeners attached here also fire when code calls setChecked, not only on user taps.
     */
    private void findViews(View v) {
        editTextDatabaseName = v.findViewById(R.id.editTextDBName);
        editTextPassword = v.findViewById(R.id.editTextPassword);
        editTextServerName = v.findViewById(R.id.editTextServerName);
        editTextUser = v.findViewById(R.id.editTextUser);
        editTextSQLInstanceName = v.findViewById(R.id.editTextSQLInstanceName);
        editTextPortNr = v.findViewById(R.id.editTextPortNr);

        ll_ScanSettings = v.findViewById(R.id.ll_ScanSettings);


        relativeLayoutConnect = v.findViewById(R.id.relativeLayoutButtonConnect);
        checkBoxSaveSettings = v.findViewById(R.id.checkBoxSaveSettings);
        checkBoxHideThisScreen = v.findViewById(R.id.checkBoxHideThisScreen);
        textViewNoServerNameError = v.findViewById(R.id.textViewServerNameError);
        textViewNoPasswordError = v.findViewById(R.id.textViewPasswordError);
        textViewNoDBNameError = v.findViewById(R.id.textViewDBNameError);
        textViewNoUserError = v.findViewById(R.id.textViewUserError);
        textViewConnect = v.findViewById(R.id.textViewConnect);
        imageViewSearchServer = v.findViewById(R.id.imageViewSearchServer);
        textViewVersion = v.findViewById(R.id.textViewVersion);


        // The saved-options flag follows the checkbox at once, so unticking it marks stored values
        // as not saved even if Connect is never pressed.
        checkBoxSaveSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ddm.setHasSavedOptions(true);
                } else {
                    ddm.setHasSavedOptions(false);
                }
            }
        });

        // Writes the hide-screen preference as soon as the box changes, independent of the save
        // box and of a successful connect.
        checkBoxHideThisScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SettingsFragment.set_Hide_Connection_Screen_KEY(getActivity(), true);
                } else {
                    SettingsFragment.set_Hide_Connection_Screen_KEY(getActivity(), false);
                }
            }
        });

    }

    /**
     * Three cases. With saved options, all six fields are filled and the save box is ticked. With
     * nothing saved on a first run, the save box is ticked but the flag is reset. Otherwise the
     * save box is left unticked.
     */
    private void setDefaultData() {
        try {

            ddm = new DefaultDataMemory(getActivity());

            if (SettingsFragment.isHide_Connection_Screen_KEY(getActivity())) {
                checkBoxHideThisScreen.setChecked(true);
            } else {
                checkBoxHideThisScreen.setChecked(false);
            }

            if (ddm.hasSavedOptions()) {
                editTextDatabaseName.setText(ddm.getDefaultDBName());
                editTextPassword.setText(ddm.getDefaultPassword());
                editTextServerName.setText(ddm.getDefaultServerName());
                editTextUser.setText(ddm.getDefaultUser());
                editTextPortNr.setText(ddm.getDefaultPortNr());
                editTextSQLInstanceName.setText(ddm.getDefaultSQLInstanceName());
                checkBoxSaveSettings.setChecked(true);
                if (SettingsFragment.isHide_Connection_Screen_KEY(getActivity())) {
                    checkBoxHideThisScreen.setChecked(true);
                } else {
                    checkBoxHideThisScreen.setChecked(false);
                }
            } else {
                if (ddm.isFirstTime()) {
                    checkBoxSaveSettings.setChecked(true);
                    ddm.setHasSavedOptions(false);
                } else {
                    checkBoxSaveSettings.setChecked(false);
                }
            }

            textViewVersion.setText(String.format(getResources().getString(R.string.version), "1.3.47", Locale.getDefault()));

        } catch (Exception ex) {
            // Any exception is only logged, so the form can be left partly filled with the fields
            // set before the failure.
            Log.e(LomagApplication.APP_TAG, "NetworkSettingsFragment setDefaultData " + ex.toString());
        }
    }

    @Override
    public void onStart() {
        // mListener is assigned in onAttach, which the framework runs before onStart, so the
        // activity hears of the start before the base class does.
        mListener.onNetworkSettingsStarted();
        super.onStart();
    }


    /**
     * Runs on every onResume, so coming back to this screen resets the action bar and hides the
     * activity's menu items. invalidateOptionsMenu makes the menu rebuild with the new visibility
     * flags.
     */
    private void setActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.network_settings_name);
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setNetwork_ConnectionVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();


    }

    @Override
    public void onResume() {
        setActionBar();
        // A pending server name replaces the field text. The cursor is then placed after its last
        // character: for "srv01" the length is 5, so the selection goes to 5. Clearing ip stops
        // later resumes from overwriting the user's edits.
        if (ip != null) {
            editTextServerName.setText(ip);
            int pos = editTextServerName.getText().toString().length();
            editTextServerName.setSelection(pos);
            ip = null;
        }
        super.onResume();


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_network_settings, null);

        // Makes sure ddm is non-null before findViews attaches listeners that use it.
        ddm = new DefaultDataMemory(getActivity());

        findViews(v);
        setViewsVisibility();
        // Calling setChecked here can fire the checkbox listeners registered in findViews, which
        // write back to the stored preferences. On a first run with nothing saved, the saved-options
        // flag is set back to false after the save box is checked, so nothing counts as saved yet.
        setDefaultData();
        setListeners();


        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setNetwork_ConnectionVisibility(false);


        getActivity().invalidateOptionsMenu();

        // With no network, the activity shows its dialog, but the form is still built and returned
        // so the user can edit it.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            mainActivity.showNoInternetDialog();
        }


        // Hands the fragment itself to the activity, which can then push a server name, scanned
        // settings or an enabled state into it.
        mListener.onNetworkSettingsFragmentCreated(this);
        return v;
    }

    /**
     * Fills the connection fields from a scanned code of the form
     * server|user|password|database|port[|instance].
     */
    public void set_Network_Settings(String str_barcode) {
        // All six fields are cleared first, so a rejected code still wipes whatever was entered
        // before the toast appears.
        editTextServerName.setText("");
        editTextUser.setText("");
        editTextPassword.setText("");
        editTextDatabaseName.setText("");
        editTextPortNr.setText("");
        editTextSQLInstanceName.setText("");
        if (!TextUtils.isEmpty(str_barcode)) {
            // The pipe is escaped because split takes a regular expression. Trailing empty parts
            // are dropped: "a|b|c|d|e|" gives 5 parts and is accepted, while "a|b|c|d|" gives 4
            // and is rejected. Empty inner parts stay, so "a||c|d|e" sets an empty user.
            String[] sarray = str_barcode.split("\\|");
            Log.e(LomagApplication.APP_TAG, "NetworkSettingsFragment barcode " + sarray.length);
            // With exactly 5 parts the instance field stays empty from the clearing above; any
            // other count shows the wrong-format toast.
            if (sarray.length == 6 || sarray.length == 5) {

                for (int i = 0; i < sarray.length; i++) {
                    String str = sarray[i];

                    if (i == 0) {
                        editTextServerName.setText(str);
                    } else if (i == 1) {
                        editTextUser.setText(str);
                    } else if (i == 2) {
                        editTextPassword.setText(str);
                    } else if (i == 3) {
                        editTextDatabaseName.setText(str);
                    } else if (i == 4) {
                        editTextPortNr.setText(str);
                    } else if (i == 5) {
                        editTextSQLInstanceName.setText(str);
                    }

                    // Index 2 is the password, so it is masked in the log while the other parts
                    // are logged as they are.
                    Log.e(LomagApplication.APP_TAG, "NetworkSettingsFragment str_barcode " + (i == 2 ? "***" : str));
                }


            } else {
                Toast.makeText(getActivity(), R.string.wrong_format, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.wrong_format, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts sit in the try block. If the host is not MainActivity or does not
            // implement the listener, the rethrown exception gives the same message about the
            // listener.
            mainActivity = (MainActivity) context;
            mListener = (NetworkSettingsFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NetworkSettingsFragmentListener");
        }
    }

    /**
     * With androidx, onAttach(Context) calls this overload when the host is an activity, so the
     * same two fields are assigned twice with the same object.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mainActivity = (MainActivity) activity;
            mListener = (NetworkSettingsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NetworkSettingsFragmentListener");
        }
    }

    /**
     * Disabling the layout stops its click listener from firing; the text colour only mirrors the
     * enabled state.
     */
    private void setEnabled(boolean isEnabled, RelativeLayout r, TextView tv) {
        r.setEnabled(isEnabled);
        if (isEnabled)
            tv.setTextColor(getResources().getColor(R.color.black));
        else
            tv.setTextColor(getResources().getColor(R.color.disable_text_color));
    }

    /**
     * Affects the connect control alone; the scan row and the search icon stay clickable.
     */
    public void setViewsEnabled(boolean b) {
        setEnabled(b, relativeLayoutConnect, textViewConnect);
    }

    /**
     * Each method is called by this fragment: created from onCreateView, started from onStart, and
     * destroyed from onDestroyView. The connect callback runs after validation, scan from the scan
     * row, and searchHosts or onNoInternetConnection from the search icon.
     */
    public interface NetworkSettingsFragmentListener {
        void onNetworkSettingsFragmentCreated(NetworkSettingsFragment nsf);

        void onNoInternetConnection();

        void onConncetButtonClicked(ConnectionData cd);

        void onNetworkSettingsStarted();

        void onNetworkSettingsFragmentDestroyed();

        void onScanSettings();

        void searchHosts();

    }

    /**
     * Same object as mainActivity, seen through the callback interface; it stays null until
     * onAttach.
     */
    private NetworkSettingsFragmentListener mListener;


    public void setProgressWisible(boolean isVisible) {
    }

    @Override
    public void onDestroyView() {
        // Sent when the view is torn down, which can happen while the fragment itself is kept, for
        // example on the back stack.
        mListener.onNetworkSettingsFragmentDestroyed();


        super.onDestroyView();
    }

    private void setListenerForNetworkSearch() {
        Log.i(LomagApplication.APP_TAG, "NetworkSettingsFragment -- setListenerForNetworkSearch");
        imageViewSearchServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(LomagApplication.APP_TAG, "NetworkSettingsFragment -- onClick search server");
                searchForNetwork();
            }
        });
    }

    /**
     * The connectivity check decides which of the two callbacks runs; exactly one is called for
     * each tap.
     */
    private void searchForNetwork() {
        if (DBConnectionClass.hasInternetConnection(getActivity())) {
            mListener.searchHosts();
        } else {
            mListener.onNoInternetConnection();
        }
    }


    private void setViewsVisibility() {
    }

    private void setListeners() {
        Log.i(LomagApplication.APP_TAG, "NetworkSettingsFragment - setListeners");

        setListenerForNetworkSearch();

        // The keyboard is hidden before the connect flow starts, so any error labels shown by
        // validation are not covered by it.
        relativeLayoutConnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Constants_Data.hideSoftKeyboard(getActivity());
                onButtonConnectClicked();
            }
        });

        ll_ScanSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants_Data.hideSoftKeyboard(getActivity());
                mListener.onScanSettings();
            }
        });
    }


    /**
     * Server, user, password and database name are required, while port and instance may be empty.
     * isEmpty does not trim, so a field holding only spaces passes.
     */
    private boolean areFieldsValid(ConnectionData connectionData) {
        Log.i(LomagApplication.APP_TAG, "NetworkSettingsFragment - areFieldsValid");

        textViewNoServerNameError.setVisibility(View.GONE);
        textViewNoUserError.setVisibility(View.GONE);
        textViewNoPasswordError.setVisibility(View.GONE);
        textViewNoDBNameError.setVisibility(View.GONE);
        if (connectionData.getServerName().isEmpty()
                || connectionData.getUser().isEmpty() || connectionData.getPassword().isEmpty() ||
                connectionData.getDbName().isEmpty()) {
            // Error labels are hidden at the start of each check and shown here only for fields
            // that are still empty.
            if (connectionData.getServerName().isEmpty())
                textViewNoServerNameError.setVisibility(View.VISIBLE);
            if (connectionData.getUser().isEmpty())
                textViewNoUserError.setVisibility(View.VISIBLE);
            if (connectionData.getPassword().isEmpty())
                textViewNoPasswordError.setVisibility(View.VISIBLE);
            if (connectionData.getDbName().isEmpty())
                textViewNoDBNameError.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    /**
     * Takes the raw text without trimming or parsing; the port stays a string and is not checked
     * as a number here.
     */
    private ConnectionData createConnectionDataFromFields() {
        String serverName = editTextServerName.getText().toString();
        String user = editTextUser.getText().toString();
        String password = editTextPassword.getText().toString();
        String dbName = editTextDatabaseName.getText().toString();
        String sqlInstanceName = editTextSQLInstanceName.getText().toString();
        String portNr = editTextPortNr.getText().toString();

        ConnectionData connectionData = new ConnectionData();

        connectionData.setServerName(serverName);
        connectionData.setUser(user);
        connectionData.setPassword(password);
        connectionData.setDbName(dbName);
        connectionData.setSqlInstanceName(sqlInstanceName);
        connectionData.setPortNr(portNr);

        return connectionData;
    }

    /**
     * Builds the data, validates it, then stores all six values and both flags only if the save
     * box is ticked. It notifies the listener last. When validation fails it returns without
     * notifying, leaving only the error labels.
     */
    private void onButtonConnectClicked() {
        Log.i(LomagApplication.APP_TAG, "NetworkSettingsFragment - onButtonConnectClicked");

        ConnectionData connectionData = createConnectionDataFromFields();

        if (areFieldsValid(connectionData)) {
            if (checkBoxSaveSettings.isChecked()) {
                DefaultDataMemory def = new DefaultDataMemory(getActivity());
                def.setHasSavedOptions(true);
                def.setDefaultServerName(connectionData.getServerName());
                def.setDefaultUser(connectionData.getUser());
                def.setDefaultPassword(connectionData.getPassword());
                def.setDefaultDBName(connectionData.getDbName());
                def.setDefaultPortNr(connectionData.getPortNr());
                def.setDefaultSQLInstanceName(connectionData.getSqlInstanceName());
                // Writes the hide preference again from the current box state, matching what the
                // checkbox listener already stored.
                if (checkBoxHideThisScreen.isChecked()) {
                    SettingsFragment.set_Hide_Connection_Screen_KEY(getActivity(), true);
                } else {
                    SettingsFragment.set_Hide_Connection_Screen_KEY(getActivity(), false);
                }
            }
            mListener.onConncetButtonClicked(connectionData);
        }
    }

}
