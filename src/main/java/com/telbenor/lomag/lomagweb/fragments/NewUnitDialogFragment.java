/*
 * Shows a dialog that asks for a new unit name and hands the result to the hosting activity. On
 * attach, the host is cast both to MainActivity and to NewUnitDialogFragmentListener. onCreateView
 * then inflates the layout, binds the views and wires the listeners, and tells the host the dialog
 * exists. The Add button and the keyboard Done action run the same check. Empty input only reveals
 * the error label. Other input is cut to 20 characters, passed to onUnitAddButtonClicked, and then
 * the dialog is dismissed. Cancel only dismisses the dialog.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;

/**
 * Implementing OnEditorActionListener lets the soft keyboard's Done key submit the name the same
 * way the Add button does.
 */
public class NewUnitDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {

    private Button buttonAdd, buttonCancel;
    private EditText editTextNewUnit;
    private TextView textViewNoUnitError;
    private MainActivity mainActivity;
    /**
     * Set in onAttach, so both submit paths can rely on it once the fragment is attached.
     */
    NewUnitDialogFragmentListener listener;


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done is handled here; returning false for any other action lets the EditText
        // process it normally.
        if ( EditorInfo.IME_ACTION_DONE == actionId) {
            // With empty text the dialog stays open and the listener is not called.
            if (editTextNewUnit.getText().toString().length() == 0) {
                textViewNoUnitError.setVisibility(View.VISIBLE);
            } else {
                String newUnit = editTextNewUnit.getText().toString();
                // Unit names are limited to 20 characters
                if (newUnit.length() > 20) {
                    // For example, a 25-character name keeps its first 20 characters, while a name
                    // of exactly 20 is passed unchanged.
                    newUnit = newUnit.substring (0,20);
                }
                listener.onUnitAddButtonClicked(newUnit);
                dismiss();
            }
            // Returning true consumes the Done action, so the editor does not also run its default
            // handling for it.
            return true;
        }
        return false;
    }

    /**
     * The host activity must implement this, or onAttach throws ClassCastException.
     */
    public interface NewUnitDialogFragmentListener {
        void onUnitCancelButtonClicked();

        void onUnitAddButtonClicked(String unit);

        /**
         * Called from onCreateView with this instance once its views and listeners are set up.
         */
        void onNewUnitDialogCreated(NewUnitDialogFragment unitDialogFragment);
    }

    private void findViews(View view) {
        buttonAdd = view.findViewById(R.id.buttonAdd);
        buttonCancel = view.findViewById(R.id.buttonCancel);
        editTextNewUnit = view.findViewById(R.id.editTextNewUnit);
        textViewNoUnitError = view.findViewById(R.id.textViewNoUnitError);
    }

    private void setListeners() {
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LomagApplication.APP_TAG,"NewUnitDialogFragment - onAddUnitClicked - unit: " +
                        editTextNewUnit.getText());
                if (editTextNewUnit.getText().toString().length() == 0) {
                    textViewNoUnitError.setVisibility(View.VISIBLE);
                } else {
                    String newUnit = editTextNewUnit.getText().toString();
                    // Unit names are limited to 20 characters
                    if (newUnit.length() > 20) {
                        newUnit = newUnit.substring (0,20);
                    }
                    listener.onUnitAddButtonClicked(newUnit);
                    dismiss();
                }
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Focusing the field and asking for SOFT_INPUT_STATE_VISIBLE opens the keyboard as the
        // dialog appears; getDialog() is non-null here because this runs from onCreateView of a
        // shown dialog.
        editTextNewUnit.requestFocus();
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        editTextNewUnit.setOnEditorActionListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be a MainActivity as well as a listener; failing either cast rethrows
            // with a message naming the listener interface.
            mainActivity = (MainActivity) context;
            listener = (NewUnitDialogFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NewUnitDialogFragmentListener");
        }
    }

    /**
     * Older Activity-based overload; it assigns the same two fields as the Context version.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            listener = (NewUnitDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewUnitDialogFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        // Inflated with a null parent, so the layout's root is not attached to or measured against
        // the container.
        View view = inflater.inflate(R.layout.dialog_new_unit, null);
        findViews(view);
        setListeners();
        getDialog().setTitle(R.string.new_unit);
        // The host is notified only after findViews and setListeners, so it gets a fully wired
        // dialog.
        listener.onNewUnitDialogCreated(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
