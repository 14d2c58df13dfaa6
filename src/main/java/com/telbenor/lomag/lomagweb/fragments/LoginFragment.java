/*
 * Login screen that accepts a typed or barcode-scanned "login|password" and checks it against a
 * user list stored on the device. Submitting checks the network and hands the raw fields to the
 * host through LoginFragmentListener; it doesn't validate them itself. The public
 * onUpdatedUserData then reloads the stored users, compares the MD5 of the password with the
 * stored value and, on a match, saves the logged user to DefaultDataMemory and AndroidUserData
 * before notifying the host. set_Login_Data fills the fields from a scan result supplied from
 * outside. The host must be a MainActivity that implements the listener, which onAttach checks.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.MD5Cypher;
import com.telbenor.lomag.lomagweb.utils.NetworkUtils;

import java.util.ArrayList;

public class LoginFragment extends Fragment {

    private LoginFragmentListener mListener;
    private MainActivity mainActivity;
    private EditText editTextPassword;
    private EditText editTextLogin;
    private RelativeLayout relativeLayoutLogin;
    private TextView textViewNoPasswordError;
    private LinearLayout ll_ScanLogin;

    /**
     * Filled by loadUsers in onCreateView and again in onUpdatedUserData; areFieldsValid iterates
     * it, so it must be loaded first.
     */
    ArrayList<User> users;

    public interface LoginFragmentListener {
        void onLoginFragmentCreated(LoginFragment fragment);

        void onLoginFragmentStarted();

        void onLogedIn(String userLogin, String userPassword);

        void onLoginButtonClicked(String userLogin, String userPassword);

        void onScanLogin();
    }

    private void findViews(View V) {
        editTextPassword = (EditText) V.findViewById(R.id.editTextPassword);
        editTextLogin = (EditText) V.findViewById(R.id.editTextLogin);
        relativeLayoutLogin = (RelativeLayout) V.findViewById(R.id.relativeLayoutButtonLogin);
        textViewNoPasswordError = (TextView) V.findViewById(R.id.textViewPasswordError);
        ll_ScanLogin = (LinearLayout) V.findViewById(R.id.ll_ScanLogin);

        // Pressing Done on the password keyboard submits the same way as the login button.
        editTextPassword.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onButtonLoginClicked();
                handled = true;
            }
            return handled;
        });

        // Scanners that end input with Enter or DPAD center are caught on key-down, and the Done
        // action below leads to the same parse.
        editTextLogin.setOnKeyListener((v, keyCode, event) -> {
            boolean handled = false;

            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {

                scannerCheckLogin();
                handled = true;
            }
            return handled;
        });

        editTextLogin.setOnEditorActionListener((v, actionId, event) -> {

            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                scannerCheckLogin();
                handled = true;
            }

            return handled;
        });
    }

    /**
     * Acts only when the text contains "|": line breaks are removed, then "user1|pass1\n" fills
     * login "user1" and password "pass1" and submits. "user1|" splits to one part, since trailing
     * empty parts are dropped, so nothing happens, and parts after the second are ignored.
     */
    private void scannerCheckLogin(){
        String str_barcode =editTextLogin.getText().toString();

        if (!TextUtils.isEmpty(str_barcode) && (str_barcode.contains("|"))) {
            str_barcode = str_barcode.replaceAll("\\r|\\n","");
            String[] array = str_barcode.split("\\|");
            if (array != null && array.length>=2) {
                editTextLogin.setText(array[0]);
                editTextPassword.setText(array[1]);

                onButtonLoginClicked();
            }
        }
    }

    /**
     * The four stored arrays are parallel, with index i describing one user; any length mismatch
     * throws instead of pairing data from different users.
     */
    private void loadUsers() {

        DefaultDataMemory memory = new DefaultDataMemory(getActivity());

        String[] dbUserLogins = memory.loadArray("users");
        String[] dbUserPasswords = memory.loadArray("passwords");
        int[] dbUserIds = memory.loadIntArray("user_ids");
        String[] dbUserNames = memory.loadArray("user_names");

        // Lengths are compared pairwise in a chain, which is enough to prove all four are equal.
        if ((dbUserLogins.length != dbUserPasswords.length)
                || (dbUserPasswords.length != dbUserIds.length)
                || (dbUserIds.length != dbUserNames.length)) {
            throw new RuntimeException("wrong users data");
        }

        users = new ArrayList<>();

        for (int i = 0; i < dbUserLogins.length; i++) {
            User u = new User();
            u.setLogin(dbUserLogins[i]);
            u.setPassword(dbUserPasswords[i]);
            u.setId(dbUserIds[i]);
            u.setName(dbUserNames[i]);
            users.add(u);
        }
    }

    private void setActionBar() {
        ((AppCompatActivity) getActivity())
                .getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity())
                .getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity())
                .getSupportActionBar().setTitle(R.string.logging_in);
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setNetwork_ConnectionVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        setActionBar();
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_login, null);

        findViews(mainView);

        setViewsVisibility();

        setListeners();

        // Users are loaded after the views are bound, so a bad stored list throws before the host
        // is told the fragment exists.
        loadUsers();
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setNetwork_ConnectionVisibility(false);
        getActivity().invalidateOptionsMenu();
        editTextLogin.requestFocus();
        // The host gets this instance only after the views are bound, so its calls to
        // set_Login_Data or onUpdatedUserData find the fields ready.
        mListener.onLoginFragmentCreated(this);

        return mainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mainActivity = (MainActivity) context;
            mListener = (LoginFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LoginFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mainActivity = (MainActivity) activity;
            mListener = (LoginFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LoginFragmentListener");
        }
    }

    private void setViewsVisibility() {

    }

    private void setListeners() {
        Log.i(LomagApplication.APP_TAG, "LoginFragment - setListeners");
        relativeLayoutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onButtonLoginClicked();
            }
        });

        ll_ScanLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the host starts scanning so it doesn't cover the
                // scanner view.
                Constants_Data.hideSoftKeyboard(getActivity());
                mListener.onScanLogin();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // Called on every start, not just the first, so the host is told each time the screen
        // returns.
        mListener.onLoginFragmentStarted();
    }

    /**
     * Returns the first user whose login matches exactly, case-sensitively, and whose stored hash
     * equals the MD5 of the typed password. With duplicate logins the earlier list entry wins.
     * When nothing matches it shows the error label and returns null.
     */
    private User areFieldsValid(String login, String password) {
        Log.i(LomagApplication.APP_TAG, "LoginFragment - areFieldsValid");

        String hashedPassword=MD5Cypher.MD5(password);

        for (User u : users) {
            // users without a stored password log in with an empty password
            if (u.getLogin().equals(login) && ((u.getPassword()==null && password.equals(""))
                    ||(u.getPassword()!=null && u.getPassword().equals(hashedPassword)))) {
                return u;
            }
        }

        textViewNoPasswordError.setVisibility(View.VISIBLE);
        return null;
    }


    private void onButtonLoginClicked() {
        Log.i(LomagApplication.APP_TAG, "LoginFragment - onButtonLoginClicked");
        // Without a network only the no-internet dialog appears, and the typed values stay in the
        // fields.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {

            String login = editTextLogin.getText().toString();
            String password = editTextPassword.getText().toString();

            mListener.onLoginButtonClicked(login, password);
        } else {
            mainActivity.showNoInternetDialog();
        }
    }

    /**
     * Reloads the stored users so data written since onCreateView is used, then validates. On a
     * match it stores the user's id and name, sets the shared user object and passes the plain
     * login and password to the host. On a mismatch only the error label appears.
     */
    public void onUpdatedUserData(String login, String password) {

        loadUsers();

        User user = areFieldsValid(login, password);
        if (user != null) {
            Constants_Data.hideSoftKeyboard(getActivity());

            DefaultDataMemory memory = new DefaultDataMemory(getActivity());

            memory.setLoggedUser(user.getId());
            memory.setLoggedName(user.getName());

            AndroidUserData androidUserData = AndroidUserData.getInstance();
            // The singleton may be null here, in which case only DefaultDataMemory records the
            // user.
            if (androidUserData != null) {
                androidUserData.setLoggedUser(user);
            }

            mListener.onLogedIn(login, password);
        }
    }

    /**
     * Both fields are cleared first, so a scan never mixes with typed text. Unlike
     * scannerCheckLogin, this method neither requires "|" nor strips line breaks. "user1" alone
     * sets only the login and still submits with an empty password.
     */
    public void set_Login_Data(String str_barcode) {
        editTextLogin.setText("");
        editTextPassword.setText("");
        if (!TextUtils.isEmpty(str_barcode)) {
            Log.e(LomagApplication.APP_TAG, "LoginFragment barcode received");
            String[] array = str_barcode.split("\\|");
            Log.e(LomagApplication.APP_TAG, "LoginFragment barcode " + array.length);
            // The array can be empty even for non-empty input: "|" or "||" split to zero parts,
            // since trailing empty parts are dropped, and that case gets the wrong-format toast.
            if (array.length > 0) {
                for (int i = 0; i < array.length; i++) {
                    String str_i_data = array[i];
                    if (i == 0) {
                        editTextLogin.setText(str_i_data);
                    } else if (i == 1) {
                        editTextPassword.setText(str_i_data);
                    }
                }

                // Submits once after the loop, whatever number of parts were read.
                onButtonLoginClicked();

            } else {
                Toast.makeText(getActivity(), R.string.wrong_format, Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(getActivity(), R.string.wrong_format, Toast.LENGTH_LONG).show();
        }
    }
}
