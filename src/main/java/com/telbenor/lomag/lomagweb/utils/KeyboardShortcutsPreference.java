/*
 * Edits five keyboard shortcut assignments in a dialog. Binding the dialog finds one spinner per
 * action and preselects the key that SettingsFragment has stored. The Save button writes all five
 * back through SettingsFragment unless two actions share a real key. Keys are compared by their
 * Keyboard code, so "None" and any unrecognised name count as unassigned. onClick reads the
 * spinner fields that onBindDialogView sets, so the dialog must be bound first.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.fragments.SettingsFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyboardShortcutsPreference extends DialogPreference {
    private Spinner insertNextKeys;
    private Spinner saveAndExitKeys;
    private Spinner addItemsKeys;
    private Spinner saveKeys;
    private Spinner snKeys;

    /**
     * The layout set here must contain the five spinner ids that onBindDialogView looks up.
     */
    public KeyboardShortcutsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.keyboard_shortcuts);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The preference itself persists nothing; values are stored only through the
        // SettingsFragment setters in onClick.
        setPersistent(false);
        setPositiveButtonText(R.string.save);
        setNegativeButtonText(R.string.cancel);

        this.insertNextKeys = (Spinner) view.findViewById(R.id.insertNextKeys);
        // A stored value without a matching code, "None" included, selects the first spinner entry
        // that also maps to 0.
        selectKey(SettingsFragment.getInsertNextShortcut(getContext()), insertNextKeys);

        this.saveAndExitKeys = (Spinner) view.findViewById(R.id.saveAndExitKeys);
        selectKey(SettingsFragment.getSaveAndExitShortcut(getContext()), saveAndExitKeys);

        this.addItemsKeys = (Spinner) view.findViewById(R.id.addItemsKeys);
        selectKey(SettingsFragment.getAddItemsShortcut(getContext()), addItemsKeys);

        this.saveKeys = (Spinner) view.findViewById(R.id.saveKeys);
        selectKey(SettingsFragment.getSaveShortcut(getContext()), saveKeys);

        this.snKeys = (Spinner) view.findViewById(R.id.snKeys);
        selectKey(SettingsFragment.getSNShortcut(getContext()), snKeys);

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Any other button leaves the stored shortcuts unchanged.
        if (i == DialogInterface.BUTTON_POSITIVE) {
            ArrayList<Integer> keyCodes = new ArrayList<>();
            // Each key defaults to "None", and a spinner with no selection adds no code, so it
            // neither saves a key nor joins the duplicate check.
            String insertNextKey = Keyboard.unknownKey();
            if (insertNextKeys.getSelectedItem() != null) {
                insertNextKey = insertNextKeys.getSelectedItem().toString();
                keyCodes.add(Keyboard.getKeyCode(insertNextKey));
            }
            String saveAndExitKey = Keyboard.unknownKey();
            if (saveAndExitKeys.getSelectedItem() != null) {
                saveAndExitKey = saveAndExitKeys.getSelectedItem().toString();
                keyCodes.add(Keyboard.getKeyCode(saveAndExitKey));
            }
            String addItemsKey = Keyboard.unknownKey();
            if (addItemsKeys.getSelectedItem() != null) {
                addItemsKey = addItemsKeys.getSelectedItem().toString();
                keyCodes.add(Keyboard.getKeyCode(addItemsKey));
            }
            String saveKey = Keyboard.unknownKey();
            if (saveKeys.getSelectedItem() != null) {
                saveKey = saveKeys.getSelectedItem().toString();
                keyCodes.add(Keyboard.getKeyCode(saveKey));
            }
            String snKey = Keyboard.unknownKey();
            if (snKeys.getSelectedItem() != null) {
                snKey = snKeys.getSelectedItem().toString();
                keyCodes.add(Keyboard.getKeyCode(snKey));
            }

            // On a clash none of the five is saved, not even the actions without a conflict.
            if (containsDuplicates(keyCodes)) {
                showDuplicatedKeyError();
            } else {
                SettingsFragment.setInsertNextShortcut(insertNextKey, getContext());
                SettingsFragment.setSaveAndExitShortcut(saveAndExitKey, getContext());
                SettingsFragment.setAddItemsShortcut(addItemsKey, getContext());
                SettingsFragment.setSaveShortcut(saveKey, getContext());
                SettingsFragment.setSnShortcut(snKey, getContext());
            }
        }
    }

    /**
     * Only the map's keys matter, and a repeat of any nonzero code returns at once: [F1, 0, 0, F1]
     * gives true, while [0, 0, F2] gives false.
     */
    private boolean containsDuplicates(ArrayList<Integer> keyCodes) {
        HashMap<Integer, Integer> counter = new HashMap<>();
        for (Integer keyCode : keyCodes) {
            if (Keyboard.isUnknownKeyCode(keyCode)) {
                continue;
            }
            if (counter.containsKey(keyCode)) {
                return true;
            } else {
                counter.put(keyCode, 1);
            }
        }
        return false;
    }

    /**
     * Matches by key code, not by text: "F3" selects the first entry whose text maps to
     * KEYCODE_F3, and with no match the current selection stays.
     */
    private void selectKey(String key, Spinner spinner) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (Keyboard.getKeyCode(spinner.getAdapter().getItem(i).toString()) == Keyboard.getKeyCode(key)) {
                spinner.setSelection(i);
                break;
            }
        }

    }

    private void showDuplicatedKeyError() {
        new AlertDialog.Builder(getContext())
                .setMessage(getContext().getString(R.string.duplicatedKeyError))
                .setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK only closes the error box; nothing from the shortcut dialog is saved.
                        dialogInterface.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
                .show();

    }

}
