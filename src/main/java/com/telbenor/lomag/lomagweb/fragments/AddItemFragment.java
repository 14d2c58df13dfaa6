/*
 * Runs the screen for creating, editing or previewing a stock item in the selected warehouse,
 * including a variable set of extra "dedicated" columns whose input rows are built at run time.
 * onCreateView reads the mode from SelectedWarehouseData, wires the widgets and starts several
 * database procedures on a thread pool; each result returns through onProcedureExecuted, which
 * dispatches on the procedure's class. Units, VAT rates and groups each set a flag, and
 * onDataLoaded downloads an edited item's details once all three flags are set, so spinner
 * positions can be resolved against filled adapters. Column definitions arrive next; in edit mode
 * their stored values are fetched before display_dedicated_columns builds one row per column, and
 * createStockItemFromFields later reads those rows back by the same index. Saving goes to the
 * listener, and for a new item it first passes a duplicate-barcode check.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telbenor.lomag.lomagweb.AddItemFragmentListenerHandler;
import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.ContactPersonAdapter;
import com.telbenor.lomag.lomagweb.adapters.SpinnerArrayAdapter;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetContactPersonProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDedicatedColumnComboProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDedicatedColumnProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDedicatedColumnTowarProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDedicatedComboDictProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemGroupsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsNamesAndCodes;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSelectedNameOrCodeProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMeassureUnitsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetVatRatesProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetWarehouseItemDetailsProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetContactPersonResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetGroupItemsResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetItemNameAndCodesResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.DedicatedColumn;
import com.telbenor.lomag.lomagweb.db.toobjects.DedicatedComboDict;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.ItemElement;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.VatRates;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import com.telbenor.lomag.lomagweb.utils.ScalingUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AddItemFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener,
    GetResultInterface, OnKeyDownListener {
  /**
   * Bundle key under which onSaveInstanceState stores editedId and from which onCreateView
   * restores it when the fragment is recreated.
   */
  public static String EDIT_ID = "EDIT_ID";
  /**
   * Load flags for the three lookups that must finish before an edited item's details can be
   * shown. onCreateView resets them to false, each result handler sets its own flag and then calls
   * onDataLoaded, which checks all three together.
   */
  boolean unitsLoaded;
  boolean vatRatesLoaded;
  boolean groupItemsLoaded;
  /**
   * Obtained in onResume and used by display_dedicated_columns to inflate each dedicated-column
   * row, so row building relies on onResume having run before the column definitions come back.
   */
  private LayoutInflater inflater;
  private EditText editTextItemBarcode;
  private EditText editTextItemName;
  private AutoCompleteTextView autoCompleteTextViewItemGroups;
  private Spinner spinnerUnit;
  private Spinner spinnerVatRates;
  private EditText editTextMinimalState;
  private EditText editTextMaximalState;
  private EditText editTextRemarks;
  private ImageView imageViewPhoto;
  private ImageView imageViewTakePhoto;
  private TextView textViewMinStateError;
  private TextView textViewMaxStateError;
  private ImageView imageViewItemRemarks;
  private ImageView imageViewAddUnit;
  private ImageView imageViewScan;
  private TextView textViewEmptyName;
  private TextView textViewEmptyBarcode;
  private RelativeLayout relativeLayoutAddItem;
  private RelativeLayout relativeLayoutButtonAdd_bottom;
  private TextView textViewButtonText;
  private TextView textViewAdd_bottom;
  private ProgressBar progressBar;
  /**
   * Static, so it outlives this fragment instance. onCreateView reuses a non-null adapter and
   * skips the units query; it is set back to null whenever an item is handed to the listener, so
   * the next form reloads units from the database.
   */
  public static ItemElementAdapter unitsAdapter;
  /**
   * Rebuilt on every VAT result. fillFromItem asks it for the position of the item's VAT rate,
   * which works through the id map in ItemElementAdapter.
   */
  public static ItemElementAdapter vatRatesAdapter;
  /**
   * Read by filterArchiveStockItems: while it equals 0, every archived item is removed from the
   * list that method filters.
   */
  private double itemTotalCount;
  private CheckBox checkbox_serial;
  private CheckBox checkbox_archival;
  private CheckBox checkbox_product;
  private CheckBox checkbox_service;
  /**
   * Item being edited or previewed, taken from SelectedWarehouseData in onCreateView; non-null
   * turns on the confirmation dialogs for the serial and service checkboxes, and checkboxGetValue
   * copies checkbox states into it.
   */
  private StockItem editedItem;
  private LinearLayout ll_dedicated_column_main;
  private DatePickerDialog datePickerDialog;
  private java.sql.Date sqlStartDate;
  private MainActivity mainActivity;
  /**
   * Starts at 1 so the row arrays below exist before any definitions arrive.
   * display_dedicated_columns replaces every array with one sized to the column count, and index i
   * in each array belongs to entry i of dedicatedColumn_list.
   */
  private int dedicated_column_size = 1;
  private LinearLayout[] parent_bp = new LinearLayout[dedicated_column_size];
  private LinearLayout[] ll_dedicated_column = new LinearLayout[dedicated_column_size];
  private LinearLayout[] ll_spinner_values = new LinearLayout[dedicated_column_size];
  private TextView[] txt_key_field = new TextView[dedicated_column_size];
  private EditText[] edt_value = new EditText[dedicated_column_size];
  private EditText[] edt_spnr_value = new EditText[dedicated_column_size];
  private ImageView[] img_dialog_item = new ImageView[dedicated_column_size];
  private Spinner[] spnr_value = new Spinner[dedicated_column_size];
  private ImageView[] img_Scan_Code = new ImageView[dedicated_column_size];
  private TextView[] txt_dtp_value = new TextView[dedicated_column_size];
  private CheckBox[] chk_value = new CheckBox[dedicated_column_size];
  private AutoCompleteTextView[] autocomplete_txt_value = new AutoCompleteTextView[dedicated_column_size];
  /**
   * Filled while an ItemLink row is built, from the item map in SelectedWarehouseData;
   * createStockItemFromFields searches it by name to append the matching item id to the saved
   * value.
   */
  private ArrayList<StockItem> stockItemsList = new ArrayList<>();
  private ArrayList<String> stockItemsNameList = new ArrayList<>();
  /**
   * Index of the Combo row whose dialog button was tapped last; the combo-history result handler
   * writes the chosen option into edt_spnr_value at this index.
   */
  private int selected_tag_img_dialog_item = -1;
  private HashMap<String, StockItem> itemsFromNames = new HashMap<>();
  private HashMap<String, StockItem> itemsFromCodes = new HashMap<>();
  /**
   * Index of the Date row tapped last; the single date picker writes its chosen date into the
   * txt_dtp_value entry at this index.
   */
  private int get_tag_txt_dtp_value = -1;
  /**
   * Target of the next scanned code: -1 means the main barcode field, any other value is the index
   * of the String row whose scan icon was tapped. setBarcode resets it to -1 after each delivery.
   */
  private int get_tag_img_Scan_Code_value = -1;
  /**
   * Stays -1 until an edited item or saved state supplies an id. It becomes the id of the saved
   * item and is the key for the query that loads stored dedicated-column values.
   */
  private int editedId = -1;
  /**
   * Starts true, so enableViews(true) does nothing until the views have been disabled once.
   */
  private boolean enabled = true;
  private boolean isEdit;
  private boolean isReadOnly;
  AddItemFragmentListener mListener;
  private SimpleDateFormat date_format_yyyy_MM_dd_HH_mm_ss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Display and entry format for Date rows: values shown in this form are parsed back with it on
   * save, and stored values are rewritten into it for display.
   */
  private SimpleDateFormat date_format_dd_MM_yyyy = new SimpleDateFormat("dd-MM-yyyy");
  /**
   * Format of stored date values read in edit mode before they are converted to the dd-MM-yyyy
   * display form.
   */
  private SimpleDateFormat date_format_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");
  private SimpleDateFormat date_format_HH_mm_ss = new SimpleDateFormat("HH:mm:ss");
  private ArrayList<ContactPerson> contactPerson_List = new ArrayList<>();
  private ArrayList<DedicatedComboDict> dedicatedComboDict_List = new ArrayList<>();
  /**
   * Column definitions in database order. That order fixes the index of every row array and of
   * each entry in stockItems_values_list, both when rows are filled and when values are read back.
   */
  private ArrayList<DedicatedColumn> dedicatedColumn_list = new ArrayList<>();
  /**
   * Column names collected from each definitions result and passed to the values query in edit
   * mode; each definitions result appends to it rather than replacing it.
   */
  private ArrayList<String> dedicated_Key_list = new ArrayList<>();
  /**
   * Options for a Combo row's history dialog, replaced by each combo-history result and shown
   * through a list dialog.
   */
  private ArrayList<String> dropdown_History_Combo_List = new ArrayList<>();
  /**
   * In edit mode, holds the stored values loaded for the columns, read by index while rows are
   * filled. createStockItemFromFields replaces it with values read from the widgets, one entry per
   * recognised column type.
   */
  private ArrayList<Object> stockItems_values_list = new ArrayList<>();
  /**
   * DecimalFormat pattern for Decimal and Expression rows, reset to "#.#" for every value and
   * lengthened when the column has a precision.
   */
  private String pattern;

  /**
   * Key code interface method.
   *
   * @param keyCode
   * @param event
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // When the top save button is enabled and the pressed key matches the save shortcut from
    // settings, the key acts as a click on that button. Returning true marks the key as handled.
    if (relativeLayoutAddItem.isEnabled()) {
      if (keyCode == Keyboard.getKeyCode(SettingsFragment.getSaveShortcut(getActivity()))) {
        relativeLayoutAddItem.performClick();
        return true;
      }
    }

    // Reached for the shortcut key only when the top button is disabled, for example after it was
    // clicked, so the bottom button then takes the shortcut.
    if (relativeLayoutButtonAdd_bottom.isEnabled()) {
      if (keyCode == Keyboard.getKeyCode(SettingsFragment.getSaveShortcut(getActivity()))) {
        relativeLayoutButtonAdd_bottom.performClick();
        return true;
      }
    }

    // Any other key, or both buttons disabled, leaves the key to the caller.
    return false;
  }

  @Override
  public void onGetItemsNamesAndCodesGotResult() {

  }

  @Override
  public void onGetContactPersonsGotResult(ArrayList<ContactPerson> contactPerson_List) {
    // Stores the contacts used by AccountLink rows, both for their suggestion list and for
    // name-to-id lookups when the item is saved.
    Log.e(LomagApplication.APP_TAG, "Additem - onGetContactPersonsGotResult " + contactPerson_List.size());
    this.contactPerson_List = contactPerson_List;
  }

  @Override
  public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> stockItemGroupsArrayList) {
    // A null list leaves the group field without suggestions, but the loaded flag below is still
    // set so onDataLoaded is not blocked.
    if (stockItemGroupsArrayList != null) {
      ArrayAdapter<StockItemGroups> arrayAdapterGroupItems =
          new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, stockItemGroupsArrayList);
      autoCompleteTextViewItemGroups.setAdapter(arrayAdapterGroupItems);
      // Suggestions appear from the first typed character.
      autoCompleteTextViewItemGroups.setThreshold(1);
    }
    // Marks groups as done; if units and VAT rates are already in, onDataLoaded starts the detail
    // download for an edited item.
    groupItemsLoaded = true;
    onDataLoaded();
  }

  /**
   * Processing of retrieved list of measure units.
   */
  private void onGetUnitsProcedureExecuted(GetMeassureUnitsProcedure proc) throws SQLException {
    // Results can arrive after the fragment is detached, when getActivity returns null and no
    // adapter can be built, so the result is dropped.
    if (getActivity() == null) return;

    List<ItemElement> list = proc.getUnits();
    if (list != null) {
      // Replaces the shared static adapter, so later calls to addUnit and fillFromItem work on
      // this new list.
      unitsAdapter = new ItemElementAdapter(getActivity(), R.layout.spinner_item, list);
      spinnerUnit.setAdapter(unitsAdapter);
    }
    // In preview mode, besides disabling, a touch listener that returns true consumes each touch
    // so the dropdown cannot be opened.
    if (isReadOnly) {
      spinnerUnit.setEnabled(false);
      spinnerUnit.setClickable(false);
      spinnerUnit.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });
    }
    // Marks units as done and lets onDataLoaded check whether all three lookups have finished.
    unitsLoaded = true;
    onDataLoaded();
  }

  /**
   * Processing of retrieved list of vat rates.
   */
  private void onGetVatRatesProcedureExecuted(GetVatRatesProcedure proc) throws SQLException {
    if (getActivity() == null) return;

    ArrayList<ItemElement> list = proc.getVatRates();

    if (list != null) {
      vatRatesAdapter = new ItemElementAdapter(getActivity(), R.layout.spinner_item, list);

      spinnerVatRates.setAdapter(vatRatesAdapter);
    }
    if (isReadOnly) {
      spinnerVatRates.setEnabled(false);
      spinnerVatRates.setClickable(false);
      spinnerVatRates.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });
    }
    vatRatesLoaded = true;
    onDataLoaded();
  }

  /**
   * Group rows are read on a further async task, which calls onGetGroupItemsGotResult with the
   * parsed list; that callback sets the groups flag.
   */
  private void onGetGroupItemsProcedureExecuted(ResultSet resultSet) throws SQLException {
    if (getActivity() == null) return;

    // Runs on the default executor, unlike the procedures started in this class, which use the
    // thread pool.
    new GetGroupItemsResultProcedureAsyncTask(this, resultSet).execute();
  }

  /**
   * Processing retrieved details of a stock item.
   *
   * @throws SQLException
   */
  private void onGetWarehouseItemDetailProcedureExecuted(GetWarehouseItemDetailsProcedure proc) throws SQLException {
    // Downloaded details fill the form; with none returned the form keeps its current values and
    // is still re-enabled.
    StockItem item = proc.getDownloadedStockItem();
    if (item != null) {
      fillFromItem(item);
    }
    // Reverses the disabling done when the download started and hides the progress bar; the save
    // buttons were made unclickable in onCreateView for edit mode and become clickable only now
    // that the form holds the item's data.
    enableViews(true);
    relativeLayoutAddItem.setClickable(true);
    relativeLayoutButtonAdd_bottom.setClickable(true);
    // A preview stays read-only once its details are in.
    if (isReadOnly) setViewAndChildrenEnabled(getView(), false);
  }

  /**
   * Result of the duplicate-barcode check started by onAddButtonClicked for a new item.
   */
  private void onGetItemsWithSelectedNameOrCodeProcedureExecuted(GetItemsWithSelectedNameOrCodeProcedure proc)
      throws SQLException {
    ArrayList<StockItem> list = proc.getItems();
    // Both buttons are re-enabled first, since the click handler disabled one, so the user can try
    // again after declining the duplicate dialog.
    relativeLayoutAddItem.setEnabled(true);
    relativeLayoutButtonAdd_bottom.setEnabled(true);

    if (list != null) {
      // No item uses this barcode, so the form is turned into a StockItem and handed to the
      // listener; the shared units adapter is cleared so the next form reloads units.
      if (list.isEmpty()) {
        Log
            .e(LomagApplication.APP_TAG,
                "onGetItemsWithSelectedNameOrCodeProcedureExecuted" + " createStockItemFromFields ");
        mListener.onAddItemButtonClicked(createStockItemFromFields());
        unitsAdapter = null;
      } else {
        // At least one item already uses the code; the first match's barcode is shown and the user
        // decides whether to add anyway. A null list does nothing beyond re-enabling the buttons.
        showExistingCodeDialog(list.get(0).getBarcode());
      }
    }
  }

  private void onGetDedicatedComboDictProcedureExecuted(GetDedicatedComboDictProcedure proc) throws SQLException {
    if (getActivity() == null) return;

    // Kept for ComboDef rows: get_dedicated_ComboDict picks from this list the entries whose
    // column name matches.
    dedicatedComboDict_List = proc.getDedicatedComboDict_List();
    Log
        .e(LomagApplication.APP_TAG, "onGetDedicatedComboDictProcedureExecuted - dedicatedComboDict_List " +
            dedicatedComboDict_List.size());
  }

  private void onGetDedicatedColumnProcedureExecuted(GetDedicatedColumnProcedure proc) throws SQLException {
    if (getActivity() == null) return;

    // Each definition's column name is added to the key list that the values query needs in edit
    // mode.
    dedicatedColumn_list = proc.getDedicatedColumn_List();
    for (int i = 0; i < dedicatedColumn_list.size(); i++) {
      DedicatedColumn dedicatedColumn = dedicatedColumn_list.get(i);
      String str_get_column = dedicatedColumn.get_column();
      dedicated_Key_list.add(str_get_column);
    }
    // In edit mode rows wait for the stored values, and display happens in the values handler; a
    // new item shows its rows at once with an empty values list, so every row starts blank or with
    // its default.
    if (isEdit) {
      startGetDedicatedColumnTowarProcedure(dedicated_Key_list);
    } else {
      display_dedicated_columns();
    }
  }

  private void onGetDedicatedColumnComboProcedureExecuted(GetDedicatedColumnComboProcedure proc)
      throws SQLException, Exception {
    if (getActivity() == null) return;

    try {
      // The history list becomes a CharSequence array because AlertDialog.Builder.setItems takes
      // one; the array is final so the click listener can read it.
      dropdown_History_Combo_List = proc.getDedicatedColumn_ComboList();
      int len = dropdown_History_Combo_List.size();
      final CharSequence[] stockItemsComboList = new CharSequence[len];
      for (int i = 0; i < dropdown_History_Combo_List.size(); i++) {
        String strGetValue_name = dropdown_History_Combo_List.get(i);
        Log.e("onGetDedicatedColumnComboProcedureExecuted dropdown_History_Combo_List ", "" + strGetValue_name);
        stockItemsComboList[i] = strGetValue_name;
      }
      for (int i = 0; i < len; i++) {
        Log.e("onGetDedicatedColumnComboProcedureExecuted dropdown_History_Combo_List ",
            "" + stockItemsComboList[i]);
      }
      try {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_option));
        builder.setItems(stockItemsComboList, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            // Writes the picked option into the Combo row recorded when its dialog button was
            // tapped, then closes the dialog.
            edt_spnr_value[selected_tag_img_dialog_item].setText(stockItemsComboList[item]);
            dialog.dismiss();
          }
        });
        builder.show();
      } catch (Exception e) {
        Log.e("onGetDedicatedColumnComboProcedureExecuted builder.show ", "" + e.toString());
      }
    } catch (Exception e) {
      Log.e("onGetDedicatedColumnComboProcedureExecuted dropdown_History_Combo_List ", "" + e.toString());
    }
  }

  private void onGetDedicatedColumnTowarProcedureExecuted(GetDedicatedColumnTowarProcedure proc) throws SQLException {
    if (getActivity() == null) return;

    // Stored values for the edited item; display_dedicated_columns reads entry i as the value of
    // column i, so this call must come before the rows are built.
    stockItems_values_list = proc.getStockItems_Values_List();
    for (int i = 0; i < stockItems_values_list.size(); i++) {
      try {
        // Entries that are not strings make the cast fail; the exception is swallowed and that
        // entry is simply not logged.
        Log.e("stockItems_values_list ", (String) stockItems_values_list.get(i));
      } catch (Exception ex) {

      }
    }
    display_dedicated_columns();
  }

  /**
   * Processing result of procedure.
   *
   * @param o
   * @param procedure
   */
  @Override
  public void onProcedureExecuted(Object o, Procedure procedure) {
    // Dispatches on the procedure's class. Names and codes, contacts and groups pass the raw
    // ResultSet o on to further async readers, while the other branches read parsed data from
    // getters on the procedure object itself.
    try {
      if (procedure instanceof GetItemsNamesAndCodes) {
        onGetItemsNamesAndCodesProcedure((ResultSet) o);
      } else if (procedure instanceof GetContactPersonProcedure) {
        onGetContactPersonProcedure((ResultSet) o);
      } else if (procedure instanceof GetDedicatedColumnComboProcedure) {
        onGetDedicatedColumnComboProcedureExecuted((GetDedicatedColumnComboProcedure) procedure);
      } else if (procedure instanceof GetDedicatedComboDictProcedure) {
        onGetDedicatedComboDictProcedureExecuted((GetDedicatedComboDictProcedure) procedure);
      } else if (procedure instanceof GetDedicatedColumnProcedure) {
        onGetDedicatedColumnProcedureExecuted((GetDedicatedColumnProcedure) procedure);
      } else if (procedure instanceof GetDedicatedColumnTowarProcedure) {
        onGetDedicatedColumnTowarProcedureExecuted((GetDedicatedColumnTowarProcedure) procedure);
      } else if (procedure instanceof GetMeassureUnitsProcedure) {
        onGetUnitsProcedureExecuted((GetMeassureUnitsProcedure) procedure);
      } else if (procedure instanceof GetItemGroupsProcedure) {
        onGetGroupItemsProcedureExecuted((ResultSet) o);
      } else if (procedure instanceof GetItemsWithSelectedNameOrCodeProcedure) {
        onGetItemsWithSelectedNameOrCodeProcedureExecuted((GetItemsWithSelectedNameOrCodeProcedure) procedure);
      } else if (procedure instanceof GetVatRatesProcedure) {
        onGetVatRatesProcedureExecuted((GetVatRatesProcedure) procedure);
      } else if (procedure instanceof GetWarehouseItemDetailsProcedure) {
        onGetWarehouseItemDetailProcedureExecuted((GetWarehouseItemDetailsProcedure) procedure);
      }
    } catch (SQLException e) {
      // Exceptions from any handler are logged and swallowed, so a failed result leaves the form
      // as it was, including any load flag still unset.
      e.printStackTrace();
      Log.e("onProcedureExecuted  SQLException ", e.toString());
    } catch (Exception ex) {
      ex.printStackTrace();
      Log.e("onProcedureExecuted Exception ", ex.toString());
    }
  }

  /**
   * Adds click listeners to options for taking photo.
   */
  private void addListenersForPhoto() {
    // Both photo actions are passed to the listener; the captured file's path is later read from
    // DefaultDataMemory by displayCurrentImage and createStockItemFromFields.
    imageViewTakePhoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onTakePhotoButtonClicked();
      }
    });
    imageViewPhoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onPhotoClicked();
      }
    });
  }

  /**
   * Processes failed attempt to establish connection.
   */
  @Override
  public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener,
                                 Exception excep) {
    // Forwards the failed procedure, this fragment as its listener and the exception to the
    // listener; nothing on the form itself changes.
    mListener.onGetUnitConnectionFailed(procedure, listener, excep);
  }

  /**
   * Sets action bar.
   */
  private void setActionBar() {
    // Shows the up arrow, hides the activity's menu and refresh items, and sets the title;
    // invalidateOptionsMenu makes the menu be rebuilt with those visibility changes.
    Log.i(LomagApplication.APP_TAG, "AddItemFragment - setActionBar");
    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.add_stock_item);
    // The add title is the default; preview mode takes priority over edit mode when choosing a
    // replacement.
    if (isReadOnly) {
      ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.preview_stock_item);
    } else if (isEdit) {
      ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.edit_stock_item);
    }
    ((MainActivity) getActivity()).setMenuVisibility(false);
    ((MainActivity) getActivity()).setRefreashVisibility(false);
    getActivity().invalidateOptionsMenu();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshed on every resume; display_dedicated_columns depends on it being set.
    inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    Log.i(LomagApplication.APP_TAG, "AddItemFragment - onResume");
    setActionBar();
  }

  /**
   * Checks validity of input data.
   */
  private boolean areFieldsValid() {
    Log.i(LomagApplication.APP_TAG, "AddItemFragment - areFieldsValid");
    // An empty name shows its error and blocks saving. The barcode is not checked here, so an item
    // can be saved with an empty code.
    if (editTextItemName.getText().toString().equals("")) {
      //set view as error
      textViewEmptyName.setVisibility(View.VISIBLE);
      return false;
    }

    // Empty or non-numeric text counts as 0 and passes; only a parsed value above 99999999999.0 is
    // rejected. For example "1e12" parses to 1000000000000, which is above the limit, so the
    // minimum error appears.
    double minimal_state = 0;
    try {
      minimal_state = Double.parseDouble(editTextMinimalState.getText().toString());

    } catch (NumberFormatException e) {
    }

    if (minimal_state > 99999999999.0) {
      textViewMinStateError.setVisibility(View.VISIBLE);
      return false;
    }

    // Same rule for the maximum; its error view is hidden again by the text watcher as soon as the
    // field is edited.
    double maximal_state = 0;
    try {
      maximal_state = Double.parseDouble(editTextMaximalState.getText().toString());
    } catch (NumberFormatException e) {
      //no valid number entered
    }
    if (maximal_state > 99999999999.0) {
      textViewMaxStateError.setVisibility(View.VISIBLE);
      return false;
    }

    return true;
  }

  /**
   * Creates stock item from input fields.
   */
  private StockItem createStockItemFromFields() {
    String name = editTextItemName.getText().toString();
    String barcode = editTextItemBarcode.getText().toString();
    String groupName = autoCompleteTextViewItemGroups.getText().toString();
    String str_minimum = editTextMinimalState.getText().toString();
    String str_maximal = editTextMaximalState.getText().toString();
    String str_remarks = editTextRemarks.getText().toString();
    MeasureUnit measureUnit = null;
    // With no selection (position -1) the first unit is used; a null or empty adapter leaves the
    // unit null.
    if (unitsAdapter != null && unitsAdapter.getCount() > 0) {
      measureUnit = (MeasureUnit) unitsAdapter.getItem(spinnerUnit.getSelectedItemPosition() == -1 ? 0 :
          spinnerUnit.getSelectedItemPosition());
    }

    // VAT rate follows the same fallback: -1 selects entry 0, and no adapter or no entries leaves
    // it null.
    VatRates vatRates = null;
    if (vatRatesAdapter != null && vatRatesAdapter.getCount() > 0) {
      vatRates = (VatRates) vatRatesAdapter.getItem(spinnerVatRates.getSelectedItemPosition() == -1 ? 0 :
          spinnerVatRates.getSelectedItemPosition());
    }

    // The item belongs to the currently selected warehouse.
    StockItem item = new StockItem();
    item.setStock(SelectedWarehouseData.getInstance().getSelectedWarehouse());
    item.setName(name);
    item.setBarcode(barcode);
    item.setMeassureUnit(measureUnit);
    item.setVatRate(vatRates);
    item.setSerialNumber(checkbox_serial.isChecked());
    item.setService(checkbox_service.isChecked());
    item.setProduct(checkbox_product.isChecked());
    item.setArchiv(checkbox_archival.isChecked());
    // The group is sent only by name, as a new StockItemGroups holding the typed text, whether or
    // not it matches a suggested group.
    StockItemGroups stockItemGroups = new StockItemGroups();
    stockItemGroups.setName(groupName);
    item.setStockItemGroup(stockItemGroups);
    // Non-numeric stock limits fall back to 0; for example "abc" gives a minimal state of 0, which
    // also means areFieldsValid accepted it.
    try {
      item.setMinimalState(Double.parseDouble(str_minimum));
    } catch (NumberFormatException ex) {
      //if the entered value is not a number, state is set to 0
      item.setMinimalState(0);
    }
    try {
      item.setMaximalState(Double.parseDouble(str_maximal));
    } catch (NumberFormatException ex) {
      //if the entered value is not a number, state is set to 0
      item.setMaximalState(0.0);
    }

    item.setRemarks(str_remarks);
    //get photo
    String photoPath = new DefaultDataMemory(getActivity()).getCurrentPhotoPath();
    if (photoPath != null && !photoPath.isEmpty()) {
      item.setImage(new File(photoPath));
    }
    try {
      // Rebuilt from the widgets in column order; each recognised type adds one entry, an empty
      // string when its widget is blank, so entry i lines up with definition i for the receiver.
      stockItems_values_list = new ArrayList<>();
      for (int List = 0; List < dedicatedColumn_list.size(); List++) {
        String get_value_name = dedicatedColumn_list.get(List).get_type();
        // String and Decimal both send the raw field text untrimmed.
        if (get_value_name.equalsIgnoreCase("String")) {
          String edt_value_str = edt_value[List].getText().toString();
          if (!TextUtils.isEmpty(edt_value_str)) {
            stockItems_values_list.add(edt_value_str);
          } else {
            stockItems_values_list.add("");
          }
        } else if (get_value_name.equalsIgnoreCase("Decimal")) {
          String edt_value_str = edt_value[List].getText().toString();
          if (!TextUtils.isEmpty(edt_value_str)) {
            stockItems_values_list.add(edt_value_str);
          } else {
            stockItems_values_list.add("");
          }
        } else if (get_value_name.equalsIgnoreCase("Combo")) {
          // Combo values are trimmed before sending.
          String edt_spnr_value_str = edt_spnr_value[List].getText().toString();
          if (TextUtils.isEmpty(edt_spnr_value_str)) {
            stockItems_values_list.add("");
          } else {
            edt_spnr_value_str = edt_spnr_value_str.trim();
            stockItems_values_list.add(edt_spnr_value_str);
          }
        } else if (get_value_name.equalsIgnoreCase("ComboDef")) {
          // String.valueOf turns the spinner choice into text; the blank first entry gives "" and
          // a null selection gives "null".
          stockItems_values_list.add(String.valueOf(spnr_value[List].getSelectedItem()));
        } else if (get_value_name.equalsIgnoreCase("Bool")) {
          // Bool columns send "true" or "false"; when displayed again, "true" or "1" checks the
          // box.
          String str_chk_value = String.valueOf(chk_value[List].isChecked());
          Log.e("str_chk_value ", str_chk_value);
          stockItems_values_list.add(str_chk_value);
        } else if (get_value_name.equalsIgnoreCase("Date")) {
          // Date columns send a java.sql.Date, not text: the dd-MM-yyyy display text is parsed and
          // its millisecond value wrapped; an unparsable text sends "".
          String str_txt_dtp_value = txt_dtp_value[List].getText().toString();
          if (!TextUtils.isEmpty(str_txt_dtp_value)) {
            try {
              Log.e(LomagApplication.APP_TAG, "AddItemFragment - onAddButtonClicked " + str_txt_dtp_value);
              java.util.Date date = date_format_dd_MM_yyyy.parse(str_txt_dtp_value);
              Log.e(LomagApplication.APP_TAG, "AddItemFragment - onAddButtonClicked " + date.getTime());
              // This also overwrites the field sqlStartDate with the last parsed date.
              sqlStartDate = new java.sql.Date(date.getTime());
              Log.e(LomagApplication.APP_TAG, "AddItemFragment - onAddButtonClicked " + sqlStartDate.getTime());
              stockItems_values_list.add(sqlStartDate);
            } catch (Exception ex) {
              Log.e(LomagApplication.APP_TAG, "AddItemFragment - onAddButtonClicked " + ex.toString());
              stockItems_values_list.add("");
            }
          } else {
            stockItems_values_list.add("");

          }
        } else if (get_value_name.equalsIgnoreCase("Link")) {
          // Link text is trimmed and repeated in braces, so "abc" becomes "abc {abc}"; when
          // displayed, everything from the first "{" on is cut off again.
          String edt_value_str = edt_value[List].getText().toString();
          if (!TextUtils.isEmpty(edt_value_str)) {
            edt_value_str = edt_value_str.trim();
            edt_value_str = edt_value_str + " {" + edt_value_str + "}";
            stockItems_values_list.add(edt_value_str);
          } else {
            stockItems_values_list.add("");
          }
        } else if (get_value_name.equalsIgnoreCase("ItemLink")) {
          // ItemLink text is matched case-insensitively against item names; with a match the id is
          // appended, so "Bolt" for id 12 becomes "Bolt{ID:12}", and without one the bare text is
          // sent.
          String edt_value_str = autocomplete_txt_value[List].getText().toString();
          try {
            if (!TextUtils.isEmpty(edt_value_str)) {
              edt_value_str = edt_value_str.trim();
              int ID = -1;
              // Every item is checked and the loop does not stop, so when several names match, the
              // last one's id is used.
              for (int i = 0; i < stockItemsList.size(); i++) {
                StockItem item_str = stockItemsList.get(i);
                if (edt_value_str.equalsIgnoreCase(item_str.getName())) {
                  ID = item_str.getId();
                }
              }
              if (ID == -1) {
                stockItems_values_list.add(edt_value_str);
              } else {
                edt_value_str = edt_value_str + "{ID:" + ID + "}";
                stockItems_values_list.add(edt_value_str);
              }
            } else {
              stockItems_values_list.add("");
            }
          } catch (Exception ex) {
            stockItems_values_list.add("");
            Log.e(LomagApplication.APP_TAG, "AddItemFragment - stockItems_values_list ITEMLINK " + ex.toString());
          }
        } else if (get_value_name.equalsIgnoreCase("AccountLink")) {
          // AccountLink works the same way against the contact list, appending "{AID:n}", for
          // example "Smith" for id 7 becomes "Smith{AID:7}".
          String edt_value_str = autocomplete_txt_value[List].getText().toString();
          try {
            if (!TextUtils.isEmpty(edt_value_str)) {
              edt_value_str = edt_value_str.trim();
              int ID = -1;
              for (int i = 0; i < contactPerson_List.size(); i++) {
                ContactPerson contactPerson = contactPerson_List.get(i);
                if (edt_value_str.equalsIgnoreCase(contactPerson.getName())) {
                  ID = contactPerson.getId();
                }
              }
              if (ID == -1) {
                stockItems_values_list.add(edt_value_str);
              } else {
                edt_value_str = edt_value_str + "{" + "AID:" + ID + "}";
                stockItems_values_list.add(edt_value_str);
              }
            } else {
              stockItems_values_list.add("");
            }
          } catch (Exception ex) {
            Log.e(LomagApplication.APP_TAG, "AddItemFragment - stockItems_values_list ACCOUNTLINK " + ex.toString());
            stockItems_values_list.add("");
          }
        } else if (get_value_name.equalsIgnoreCase("Expression")) {
          // Expression columns send the raw text, like Decimal.
          String edt_value_str = edt_value[List].getText().toString();
          if (!TextUtils.isEmpty(edt_value_str)) {
            stockItems_values_list.add(edt_value_str);
          } else {
            stockItems_values_list.add("");
          }
        }
      }
    } catch (Exception ex) {
      // An exception ends the loop, so the item is still returned with only the values gathered
      // before it.
      Log.e(LomagApplication.APP_TAG, "AddItemFragment - add stockItems_values_list " + ex.toString());
    }
    // Definitions and combo dictionary travel with the values, so the receiver can pair each value
    // with its column by index.
    item.setDedicatedColumnArrayList(dedicatedColumn_list);
    item.setDedicatedComboDictArrayList(dedicatedComboDict_List);
    item.setStockItems_values_list(stockItems_values_list);
    return item;
  }

  /**
   * Starts procedure which tries to add input item to database.
   */
  private void onAddButtonClicked() {
    Log.i(LomagApplication.APP_TAG, "AddItemFragment - onAddButtonClicked");
    // A new item is not added here: the barcode check runs first and
    // onGetItemsWithSelectedNameOrCodeProcedureExecuted either adds it or asks the user.
    startGetItemsWithTheSameNameAndCodeProcedure(editTextItemBarcode.getText().toString());
    Log.i(LomagApplication.APP_TAG, "AddItemFragment - onAddButtonClicked - perform add");
  }

  /**
   * Fill data basing upon details of a stock item.
   *
   * @param item
   */
  private void fillFromItem(StockItem item) {
    editTextItemBarcode.setText(item.getBarcode());
    editTextItemName.setText(item.getName());
    // US locale with two decimals gives a dot separator on every device, for example 5 becomes
    // "5.00", which Double.parseDouble reads back on save.
    editTextMaximalState.setText(String.format(Locale.US, "%.2f", item.getMaximalState()));
    editTextMinimalState.setText(String.format(Locale.US, "%.2f", item.getMinimalState()));
    if (item.getStockItemGroup() != null) {
      autoCompleteTextViewItemGroups.setText(item.getStockItemGroup().getName());
    }
    if (item.getMeassureUnit() != null) {
      // The position comes from the adapter's id map, which is why details are loaded only after
      // units and VAT rates; an unknown id selects entry 0.
      spinnerUnit.setSelection(unitsAdapter.getPosition(item.getMeassureUnit()));
    }
    if (item.getVatRate() != null) {
      spinnerVatRates.setSelection(vatRatesAdapter.getPosition(item.getVatRate()));
    }

    editTextRemarks.setText(item.getRemarks());
    if (item.getImage() != null) {
      // The stored image is shown from a file URL and its path becomes the current photo path, so
      // saving without a new photo keeps the same image.
      ImageLoader.getInstance().displayImage("file://" + item.getImage().getAbsolutePath(), imageViewPhoto);
      DefaultDataMemory data = new DefaultDataMemory(getActivity());
      data.setCurrentPhotoPath(item.getImage().getAbsolutePath());
    }
  }

  /**
   * Enable/disable fields.
   *
   * @param enabled
   */
  private void enableViews(boolean enabled) {
    // Returns early when the state is unchanged, so repeated calls do not redo the widget updates.
    if (this.enabled == enabled)
      return;

    this.enabled = enabled;
    relativeLayoutAddItem.setEnabled(enabled);
    relativeLayoutButtonAdd_bottom.setEnabled(enabled);
    editTextRemarks.setEnabled(enabled);
    editTextMaximalState.setEnabled(enabled);
    editTextMinimalState.setEnabled(enabled);
    editTextItemBarcode.setEnabled(enabled);
    editTextItemName.setEnabled(enabled);
    spinnerVatRates.setEnabled(enabled);
    spinnerUnit.setEnabled(enabled);
    autoCompleteTextViewItemGroups.setEnabled(enabled);
    // The progress bar is visible exactly while the fields are disabled.
    if (enabled) {
      progressBar.setVisibility(View.GONE);
    } else {
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Creates view.
   */

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    Log.i(LomagApplication.APP_TAG, "AddItemFragment - onCreateView");
    // Inflated without a parent container.
    View layout = inflater.inflate(R.layout.fragment_add_warehouse_item, null);

    // The edited element is taken and then cleared in the shared singleton, so a later form does
    // not pick up the same item again.
    editedItem = SelectedWarehouseData.getInstance().getEditedElement();
    SelectedWarehouseData.getInstance().setEditedElement(null);

    // These three queries start before the views are looked up; their handlers only store data,
    // and the names-and-codes callback does nothing.
    startGetItemsNamesAndCodesProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
    startGetContactPersonProcedure();
    startGetDedicatedComboDictProcedure();

    //get fields
    editTextItemBarcode = (EditText) layout.findViewById(R.id.editTextItemBarcode);
    editTextItemName = (EditText) layout.findViewById(R.id.editTextItemName);
    autoCompleteTextViewItemGroups = (AutoCompleteTextView) layout.findViewById(R.id.autoCompleteTextViewItemGroups);
    editTextMinimalState = (EditText) layout.findViewById(R.id.editTextMinimalState);
    textViewMinStateError = (TextView) layout.findViewById(R.id.textViewMinStateError);
    editTextMaximalState = (EditText) layout.findViewById(R.id.editTextMaximalState);
    textViewMaxStateError = (TextView) layout.findViewById(R.id.textViewMaxStateError);
    spinnerVatRates = (Spinner) layout.findViewById(R.id.spinnerItemVatRate);
    editTextRemarks = (EditText) layout.findViewById(R.id.editTextItemRemarks);
    imageViewItemRemarks = (ImageView) layout.findViewById(R.id.imageViewItemRemarks);
    progressBar = (ProgressBar) layout.findViewById(R.id.progressBar3);
    textViewButtonText = (TextView) layout.findViewById(R.id.textViewAdd);
    textViewAdd_bottom = (TextView) layout.findViewById(R.id.textViewAdd_bottom);
    imageViewAddUnit = (ImageView) layout.findViewById(R.id.imageViewAddUnit);
    relativeLayoutAddItem = (RelativeLayout) layout.findViewById(R.id.relativeLayoutButtonAdd);
    relativeLayoutButtonAdd_bottom = (RelativeLayout) layout.findViewById(R.id.relativeLayoutButtonAdd_bottom);
    spinnerUnit = (Spinner) layout.findViewById(R.id.spinnerItemUnit);
    imageViewScan = (ImageView) layout.findViewById(R.id.imageViewScanCode);
    textViewEmptyName = (TextView) layout.findViewById(R.id.textViewEmtyItemName);
    textViewEmptyBarcode = (TextView) layout.findViewById(R.id.textViewEmptyBarcode);
    imageViewPhoto = (ImageView) layout.findViewById(R.id.imageViewPhoto);
    imageViewTakePhoto = (ImageView) layout.findViewById(R.id.imageViewTakePhoto);
    checkbox_serial = (CheckBox) layout.findViewById(R.id.checkbox_serial);
    checkbox_archival = (CheckBox) layout.findViewById(R.id.checkbox_archival);
    checkbox_product = (CheckBox) layout.findViewById(R.id.checkbox_product);
    checkbox_service = (CheckBox) layout.findViewById(R.id.checkbox_service);

    ll_dedicated_column_main = (LinearLayout) layout.findViewById(R.id.ll_dedicated_column_main);
    //add listener for text change
    editTextMinimalState.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      /**
       * This method is called to notify you that, somewhere within $ s , the text has been changed.
       *
       * @param s
       * @param start  is the beginning of the changed text
       * @param before is starting position of the old text substring that has changed
       * @param count  is the length of the text that has been changed
       */
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      /**
       * This method is called to notify you that, within $ s , the text has been changed.
       *
       * @param s
       */
      @Override
      public void afterTextChanged(Editable s) {
        // Any edit of the minimum hides its error again, so the error stays until the user changes
        // the value.
        textViewMinStateError.setVisibility(View.GONE);
      }
    });
    editTextMaximalState.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      /**
       * This method is called to notify you that, somewhere within $ s , the text has been changed.
       *
       * @param s
       * @param start  is the beginning of the changed text
       * @param before is starting position of the old text substring that has changed
       * @param count  is the length of the text that has been changed
       */
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      /**
       * This method is called to notify you that, within $ s , the text has been changed.
       *
       * @param s
       */
      @Override
      public void afterTextChanged(Editable s) {
        // Same for the maximum and its error view.
        textViewMaxStateError.setVisibility(View.GONE);
      }
    });

    // Reset here because onCreateView can run again on the same instance, and stale flags would
    // let onDataLoaded fire too early.
    unitsLoaded = false;
    vatRatesLoaded = false;
    groupItemsLoaded = false;
    // A restored state supplies editedId; a fresh start clears the stored photo path so a photo
    // from an earlier form is not attached to this item.
    if (savedInstanceState != null) {
      editedId = savedInstanceState.getInt(EDIT_ID);
    } else {
      DefaultDataMemory memory = new DefaultDataMemory(getActivity());
      // Clearing happens only on a fresh start, so a photo taken before a rotation survives
      // recreation.
      memory.setCurrentPhotoPath(null);
    }

    // Edit mode relabels both buttons as save and keeps them unclickable until the item's details
    // are downloaded.
    if (SelectedWarehouseData.getInstance().isEdit()) {
      isEdit = true;
      if (editedItem != null) {
        editedId = editedItem.getId();
      }
      textViewButtonText.setText(R.string.save);
      textViewAdd_bottom.setText(R.string.save);
      // Clickability is restored in onGetWarehouseItemDetailProcedureExecuted.
      relativeLayoutAddItem.setClickable(false);
      relativeLayoutButtonAdd_bottom.setClickable(false);
      if (editedItem != null) {
        checkbox_archival.setChecked(editedItem.isArchiv());
        checkbox_service.setChecked(editedItem.isService());
        checkbox_product.setChecked(editedItem.isProduct());
        boolean has_serials = editedItem.isSerialNumber();
        checkbox_serial.setChecked(has_serials);
        // When the item is flagged for serials and already has serial numbers, both the serial and
        // service boxes are locked.
        if (has_serials && editedItem.isHasSerialNumber()) {
          checkbox_serial.setEnabled(false);
          checkbox_service.setEnabled(false);
        }
        // A service item hides and clears the product and serial boxes, the same rule the service
        // checkbox listener applies.
        if (editedItem.isService()) {
          checkbox_product.setChecked(false);
          checkbox_product.setVisibility(View.GONE);
          checkbox_serial.setChecked(false);
          checkbox_serial.setVisibility(View.GONE);
        }
      }
    } else {
      //prefill barcode / name passed in arguments
      Bundle args = getArguments();
      // A new item can start with a barcode and name passed in the arguments, for example from a
      // scan; missing keys leave the fields empty.
      if (args != null) {
        String barcode = args.getString(StockItem.BARCODE_NAME);
        String name = args.getString(StockItem.NAME_NAME);
        if (barcode != null) {
          editTextItemBarcode.setText(barcode);
        }

        if (name != null) {
          editTextItemName.setText(name);
        }
      }
    }
    // Warehouses without serial support hide the serial box in every mode.
    if (!SelectedWarehouseData.getInstance().isSupportSerials()) {
      if (checkbox_serial != null) {
        checkbox_serial.setVisibility(View.GONE);
      }
    }

    //add listener for add button
    relativeLayoutButtonAdd_bottom.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (areFieldsValid()) {
          // The clicked button is disabled against repeated taps. Edit mode hands the item over
          // straight away with editedId as its id; a new item goes through the barcode check,
          // whose result re-enables the buttons.
          relativeLayoutButtonAdd_bottom.setEnabled(false);
          if (isEdit) {
            Log
                .e(LomagApplication.APP_TAG,
                    "relativeLayoutButtonAdd_bottom" + " createStockItemFromFields ");
            StockItem stockItem = createStockItemFromFields();
            stockItem.setId(editedId);
            mListener.onSaveEditedItemClicked(stockItem);
            // Clearing the shared adapter makes the next form reload units.
            unitsAdapter = null;
          } else {
            onAddButtonClicked();
          }
        }
      }
    });

    // The top button runs the same steps as the bottom one.
    relativeLayoutAddItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (areFieldsValid()) {
          relativeLayoutAddItem.setEnabled(false);
          if (isEdit) {
            Log.e(LomagApplication.APP_TAG,
                "relativeLayoutAddItem" + " createStockItemFromFields ");
            StockItem stockItem = createStockItemFromFields();
            stockItem.setId(editedId);
            mListener.onSaveEditedItemClicked(stockItem);
            unitsAdapter = null;
          } else {
            onAddButtonClicked();
          }
        }
      }
    });
    imageViewAddUnit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onAddUnitButtonClicked();
      }
    });
    imageViewItemRemarks.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onScanCodeClickedRemarks();
      }
    });
    imageViewScan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The main scan icon resets the target to -1, so the scanned code lands in the barcode
        // field and not in a dedicated row.
        get_tag_img_Scan_Code_value = -1;
        mListener.onScanCodeClicked();
      }
    });

    // A shared adapter left from an earlier form is reused; since no units query runs then, the
    // flag is set and onDataLoaded called here directly.
    if (unitsAdapter == null) {
      startGetUnitsProcedure();
    } else {
      spinnerUnit.setAdapter(unitsAdapter);
      unitsLoaded = true;
      onDataLoaded();
    }

    addListenersForPhoto();
    // VAT rates and groups are requested each time, and the dedicated-column definitions start the
    // chain that ends in display_dedicated_columns.
    startGetVatRatesProcedure();
    startGetGroupItemsProcedure();
    startGetDedicatedColumnProcedure();
    // Registers this fragment with the listener once its views and queries are set up.
    mListener.onAddItemFragmentCreated(this);
    // Checking serial on an existing item asks for confirmation: Yes keeps it, while No or
    // cancelling unchecks the box, which runs this listener again with the box unchecked.
    this.checkbox_serial.setOnCheckedChangeListener((compoundButton, b) -> {
      if (checkbox_serial.isChecked() && editedItem != null) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
          new android.app.AlertDialog.Builder(activity)
              .setMessage(R.string.set_as_serial)
              .setPositiveButton(getString(R.string.yes), (dialog, which) -> dialog.dismiss()).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              checkbox_serial.setChecked(false);
              dialog.dismiss();
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              checkbox_serial.setChecked(false);
            }
          }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
          }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
      }
      // Whatever the dialog outcome, the current box states are copied into the edited item at
      // once.
      checkboxGetValue();
    });
    this.checkbox_service.setOnCheckedChangeListener((compoundButton, b) -> {
      // Checking service on an existing item asks first; Yes hides and clears product and serial,
      // while No or cancelling unchecks service again.
      if (checkbox_service.isChecked()) {
        if (editedItem != null) {
          FragmentActivity activity = getActivity();
          if (activity != null) {
            new android.app.AlertDialog.Builder(activity)
                .setMessage(R.string.set_as_service)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                  checkbox_product.setChecked(false);
                  checkbox_product.setVisibility(View.GONE);
                  checkbox_serial.setChecked(false);
                  checkbox_serial.setVisibility(View.GONE);
                  dialog.dismiss();
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    checkbox_service.setChecked(false);
                    dialog.dismiss();
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    checkbox_service.setChecked(false);
                  }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialog) {
                  }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
          }
        } else {
          // For a new item the service rule applies at once without a dialog.
          checkbox_product.setChecked(false);
          checkbox_product.setVisibility(View.GONE);
          checkbox_serial.setChecked(false);
          checkbox_serial.setVisibility(View.GONE);
        }
      } else {
        // Unchecking service shows the product and serial boxes again.
        checkbox_product.setVisibility(View.VISIBLE);
        checkbox_serial.setVisibility(View.VISIBLE);
      }
      checkboxGetValue();
    });

    // Archival and product changes are only mirrored into the edited item.
    this.checkbox_archival.setOnCheckedChangeListener((compoundButton, b) -> {
      checkbox_archival.isChecked();
      checkboxGetValue();
    });

    this.checkbox_product.setOnCheckedChangeListener((compoundButton, b) -> {
      checkbox_product.isChecked();
      checkboxGetValue();
    });

    // Preview mode is applied last: both save buttons are hidden and the whole tree disabled.
    // isReadOnly is set after the queries start, so their later results see it and keep their
    // widgets disabled.
    if (SelectedWarehouseData.getInstance().isReadOnly()) {
      isReadOnly = true;
      relativeLayoutButtonAdd_bottom.setVisibility(View.GONE);
      relativeLayoutAddItem.setVisibility(View.GONE);
      // Dedicated rows built later are disabled again by display_dedicated_columns, since they are
      // not in the tree yet.
      setViewAndChildrenEnabled(layout, false);
    }
    return layout;
  }

  /**
   * Copies all four checkbox states into the edited item; a new item (null) is skipped, as
   * createStockItemFromFields reads the boxes directly.
   */
  private void checkboxGetValue() {
    if (this.editedItem != null) {
      this.editedItem.setSerialNumber(checkbox_serial.isChecked());
      // Checking serial also clears the item's has-serial-numbers flag.
      if (checkbox_serial.isChecked()) {
        this.editedItem.setHasSerialNumbers(false);
      }
      this.editedItem.setProduct(checkbox_product.isChecked());
      this.editedItem.setArchiv(checkbox_archival.isChecked());
      this.editedItem.setService(checkbox_service.isChecked());
    }
  }

  /**
   * Starts loading details of the edited item once units, vat rates and groups are loaded.
   */
  private void onDataLoaded() {

    // Called after each of the three lookups; it starts the detail download when all flags are set
    // and an item is being edited. For a new item it never does anything.
    if (unitsLoaded && vatRatesLoaded && groupItemsLoaded && editedItem != null) {
      // An image file is prepared for the item's id first; an IOException is logged and the
      // download still starts.
      try {
        ((MainActivity) getActivity()).createImageFile(editedItem.getId());
      } catch (IOException e) {
        e.printStackTrace();
        Log.e(LomagApplication.APP_TAG, "IOError", e);
      }
      startGetStockItemDetailsProcedure(editedItem);
    }
  }

  /**
   * Set nested views disabled or enabled.
   */
  private static void setViewAndChildrenEnabled(View view, boolean enabled) {
    view.setEnabled(enabled);
    // Groups pass the state to every child recursively.
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        View child = viewGroup.getChildAt(i);
        setViewAndChildrenEnabled(child, enabled);
      }
    } else if (view instanceof EditText || view instanceof AutoCompleteTextView) {
      // AutoCompleteTextView is a subclass of EditText, so both land here and lose clickability
      // and focus, which keeps the keyboard from opening.
      view.setClickable(enabled);
      view.setFocusable(enabled);
      view.setFocusableInTouchMode(enabled);
    } else if (view instanceof Spinner) {
      // Spinners also stop being clickable and focusable so their dropdown cannot open.
      view.setClickable(enabled);
      view.setFocusable(enabled);
      view.setEnabled(enabled);
    }
  }

  /**
   * Launches asynchronous procedure which retrieves list of units.
   */
  private void startGetUnitsProcedure() {
    Procedure proc = new GetMeassureUnitsProcedure();
    ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(proc, this);
    // Every procedure in this class runs on the thread pool, so several can run at once and their
    // results can arrive in any order.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Launches asynchronous procedure which retrieves details of the stock item.
   */
  private void startGetStockItemDetailsProcedure(StockItem editedElement) {
    Procedure proc = new GetWarehouseItemDetailsProcedure(editedElement, getActivity());
    ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(proc, this);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    // The form is disabled with a progress bar until the details handler re-enables it.
    enableViews(false);
  }

  public void set_remarks(String strRemarks) {
    try {
      // Empty text is ignored; otherwise the remarks are replaced, focused, and the cursor placed
      // at the end.
      if (!TextUtils.isEmpty(strRemarks)) {
        if (editTextRemarks != null) {
          editTextRemarks.setText(strRemarks);
          // The length is read from the field after setText so the selection matches the text it
          // actually holds.
          int pos = editTextRemarks.getText().toString().length();
          editTextRemarks.requestFocus();
          editTextRemarks.setSelection(pos);
        }
      }
    } catch (Exception ex) {
      Log.i(LomagApplication.APP_TAG, "AddItemFragment - setRemarks " + ex.toString());
    }
  }

  /**
   * set Barcode in edt_value
   *
   * @param code
   */
  public void setBarcode(String code) {
    try {
      if (!TextUtils.isEmpty(code)) {
        //set value to Edit Layout
        if (get_tag_img_Scan_Code_value == -1) {
          // With no row chosen the code goes into the main barcode field.
          if (editTextItemBarcode != null) {
            editTextItemBarcode.setText(code);
          }
        } else {
          // Otherwise it goes to the String row whose scan icon was tapped.
          if (edt_value[get_tag_img_Scan_Code_value] != null) {
            edt_value[get_tag_img_Scan_Code_value].setText(code);
          }
        }
      }
    } catch (Exception ex) {
      Log.i(LomagApplication.APP_TAG, "AddItemFragment - setBarcode " + ex.toString());
    }
    // The target resets after every call, so the next scan goes to the barcode field unless a row
    // icon is tapped again.
    get_tag_img_Scan_Code_value = -1;
  }

  private void startGetContactPersonProcedure() {
    DocumentType documentType = new DocumentType();
    // The contact query is given a document type with an empty name.
    documentType.setName("");
    Procedure proc = new GetContactPersonProcedure(documentType);
    ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(proc, this);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void startGetDedicatedColumnTowarProcedure(ArrayList<String> dedicated_Key_list) {
    // Stored values are requested for the edited item's id and the collected column names.
    Procedure proc = new GetDedicatedColumnTowarProcedure(editedId, dedicated_Key_list);
    ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(proc, this);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void startGetDedicatedComboDictProcedure() {
    Procedure proc = new GetDedicatedComboDictProcedure();
    ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(proc, this);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void startGetDedicatedColumnComboProcedure(String Column) {
    // History values are requested for a single column, by its column name.
    Procedure proc = new GetDedicatedColumnComboProcedure(Column);
    ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(proc, this);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void startGetDedicatedColumnProcedure() {
    // Definitions drive which rows display_dedicated_columns builds.
    Procedure proc = new GetDedicatedColumnProcedure();
    ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(proc, this);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Launches asynchronous procedure which retrieves list of vat rates.
   */
  private void startGetVatRatesProcedure() {
    Procedure proc = new GetVatRatesProcedure();
    ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(proc, this);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void startGetGroupItemsProcedure() {
    // Groups are loaded for the selected warehouse.
    Procedure proc = new GetItemGroupsProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse());
    ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(proc, this);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Launches asynchronous procedure which retrieves list of items with the same code as the
   * input one.
   */
  private void startGetItemsWithTheSameNameAndCodeProcedure(String code) {
    // A probe item holding only the barcode is searched for in the selected warehouse.
    StockItem stockItem = new StockItem();
    stockItem.setBarcode(code);
    Procedure proc = new GetItemsWithSelectedNameOrCodeProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse(), stockItem);
    ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(proc, this);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void onAttach(Context activity) {
    Log.i(LomagApplication.APP_TAG, "AddItemFragment - onAttach");
    super.onAttach(activity);
    try {
      // The host must be a MainActivity; both the activity reference and the listener handler come
      // from it, and a different host raises a ClassCastException with a message.
      mainActivity = (MainActivity) activity;
      mListener = new AddItemFragmentListenerHandler((MainActivity) activity);
    } catch (ClassCastException e) {
      // The original exception is replaced by one carrying this message.
      throw new ClassCastException(AddItemFragmentListenerHandler.class.toString()
          + " must implement MainMenuFragmentListener");
    }
  }

  /**
   * Same setup for the older Activity overload of onAttach.
   */
  @Override
  public void onAttach(Activity activity) {
    Log.i(LomagApplication.APP_TAG, "AddItemFragment - onAttach");
    super.onAttach(activity);
    try {
      mainActivity = (MainActivity) activity;
      mListener = new AddItemFragmentListenerHandler((MainActivity) activity);
    } catch (ClassCastException e) {
      throw new ClassCastException(AddItemFragmentListenerHandler.class.toString()
          + " must implement MainMenuFragmentListener");
    }
  }

  @Override
  public void onDestroyView() {
    Log.i(LomagApplication.APP_TAG, "AddItemFragment - onDestroyView");
    // The listener is told before the base class tears the view down.
    mListener.onAddItemFragmentDestroyed();
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log.i(LomagApplication.APP_TAG, "AddItemFragment - onSaveInstanceState");
    // Keeps the edited id across recreation; onCreateView reads it back under EDIT_ID.
    outState.putInt(EDIT_ID, editedId);
    super.onSaveInstanceState(outState);
  }

  public void addUnit(MeasureUnit unit) {
    // Expects the shared units adapter to exist; the new unit is appended, the id map extended by
    // ItemElementAdapter.add, and the last entry selected.
    unitsAdapter.add(unit);
    spinnerUnit.setSelection(unitsAdapter.getCount() - 1);
    unitsAdapter.notifyDataSetChanged();
  }

  /**
   * Inform user that code is already used and let him choose whether the item should still be
   * added or creation should be aborted.
   */
  private void showExistingCodeDialog(String code) {
    Log.e(LomagApplication.APP_TAG, "AddItemFragment - showExistingCodeDialog");
    Log.e(LomagApplication.APP_TAG, "showExistingCodeDialog" + " createStockItemFromFields ");
    // The message shows the duplicate code; Yes builds the item from the form and hands it over
    // anyway, while No only closes the dialog and leaves the buttons enabled.
    new AlertDialog.Builder(getActivity())
        .setMessage(String.format(getString(R.string.code_already_exists), code))
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Log.e(LomagApplication.APP_TAG, "showExistingCodeDialog" +
                " onClick createStockItemFromFields ");
            // After a forced add the shared units adapter is cleared, as in the normal add path.
            mListener.onAddItemButtonClicked(createStockItemFromFields());
            unitsAdapter = null;
            dialog.dismiss();
          }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).setIcon(android.R.drawable.ic_dialog_alert).show();
  }

  /**
   * Callbacks to the hosting side; onAttach supplies an AddItemFragmentListenerHandler built from
   * the MainActivity.
   */
  public interface AddItemFragmentListener {
    /**
     * Fires when new item has been accepted and should be added.
     */
    void onAddItemButtonClicked(StockItem stockItem);

    /**
     * Fires request for adding new unit.
     */
    void onAddUnitButtonClicked();

    /**
     * Fires request for scanning code.
     */
    void onScanCodeClicked();

    /**
     * Fires request for scanning code into remarks.
     */
    void onScanCodeClickedRemarks();

    /**
     * Fires request for taking photo.
     */
    void onTakePhotoButtonClicked();

    /**
     * Fires request for displaying photo in full scale.
     */
    void onPhotoClicked();

    /**
     * Fires signal for saving changes made to stock item.
     */
    void onSaveEditedItemClicked(StockItem item);

    /**
     * Fires request for executing back action.
     */
    void onBackPressed();

    /**
     * Called when connection for a procedure fails.
     *
     * @param procedure
     * @param listener
     * @param excep
     */
    void onGetUnitConnectionFailed(Procedure procedure,
                                   ProcedureExecutionAsyncTask.ProcedureExecutionListener listener,
                                   Exception excep);

    /**
     * Called from onCreateView with this fragment; paired with onAddItemFragmentDestroyed from
     * onDestroyView.
     */
    void onAddItemFragmentCreated(AddItemFragment fragment);

    void onAddItemFragmentDestroyed();
  }

  public void displayCurrentImage() {
    DefaultDataMemory data = new DefaultDataMemory(getActivity());
    // Shows whatever path DefaultDataMemory holds as the current photo, through the image loader
    // with a file URL.
    ImageLoader.getInstance().displayImage("file://" + data.getCurrentPhotoPath(), imageViewPhoto);
  }

  public void createCompressedImage() {
    Log.i("compress", "compressing image");
    //get photo size
    DefaultDataMemory memory = new DefaultDataMemory(getActivity());
    int chosenSize;
    // The configured size is compared with the photo_sizes array: the first entry gives 400, the
    // second 800, any other value 1600.
    String setSize = SettingsFragment.getPhotoSize(getActivity());
    String[] possibleSizes = getActivity().getResources().getStringArray(R.array.photo_sizes);
    if (setSize.equals(possibleSizes[0])) {
      chosenSize = 400;
    } else if (setSize.equals(possibleSizes[1])) {
      chosenSize = 800;
    } else {
      chosenSize = 1600;
    }
    try {
      // The photo is decoded to fit within the chosen square, for example at most 800 by 800 for
      // the middle setting.
      Bitmap sourceBitmap = ScalingUtilities.decodeFile(memory.getCurrentPhotoPath(),
          chosenSize, chosenSize, ScalingUtilities.ScalingLogic.FIT);

      Log.i("compress", "" + sourceBitmap.getWidth() + "x" + sourceBitmap.getHeight());
      Bitmap destinationBitmap = null;
      // Only a bitmap still larger than the chosen size on either side is scaled again; a decoded
      // 1200x900 under the 1600 setting is recycled and the file left untouched.
      if (sourceBitmap.getWidth() > chosenSize || sourceBitmap.getHeight() > chosenSize) {
        destinationBitmap = ScalingUtilities.createScaledBitmap(sourceBitmap, chosenSize, chosenSize,
            ScalingUtilities.ScalingLogic.FIT);
      } else {
        sourceBitmap.recycle();
      }

      Log.i("compress", memory.getCurrentPhotoPath());
      //take path to save image
      File file = new File(memory.getCurrentPhotoPath());
      file.getAbsolutePath();

      //photo already fits the chosen size, keep the file as it is
      if (destinationBitmap == null) {
        // The early return keeps the original file when no scaled bitmap was made.
        return;
      }

      FileOutputStream out = null;
      try {
        //set output
        out = new FileOutputStream(file);
        //write compressed image
        destinationBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        // The file is overwritten in place with a JPEG at quality 85, so the current photo path
        // now points to the smaller image.
        out.flush();
        out.close();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Any Throwable during the whole process, including out-of-memory errors, is swallowed and
      // the file stays as it was.
      destinationBitmap.recycle();
    } catch (Throwable e) {
      //compression failures are ignored
    }
  }

  // get dedicated_ComboDict
  private ArrayList<String> get_dedicated_ComboDict(String str_get_column_name) {
    // Collects the dictionary values whose column name equals the given name, ignoring case, in
    // dictionary order; with no dictionary or no match the list is empty.
    // display_dedicated_columns passes the column's display name here.
    ArrayList<String> str_array_list = new ArrayList<>();
    String str_get_value_name = null;
    try {
      Log.e(LomagApplication.APP_TAG, "get_dedicated_ComboDict" +
          " dedicatedComboDict_List " + dedicatedComboDict_List.size());
      // An exception is logged and the values found so far are returned.
      if (dedicatedComboDict_List != null && dedicatedComboDict_List.size() > 0) {
        for (int i = 0; i < dedicatedComboDict_List.size(); i++) {
          DedicatedComboDict dedicatedComboDict = dedicatedComboDict_List.get(i);
          Log.e(LomagApplication.APP_TAG, "get_dedicated_ComboDict" +
              " str_get_column_name " + str_get_column_name);
          if (str_get_column_name.equalsIgnoreCase(dedicatedComboDict.get_column_name())) {
            str_get_value_name = dedicatedComboDict.get_value_name();
            Log.e(LomagApplication.APP_TAG, "get_dedicated_ComboDict" +
                " str_get_value_name " + str_get_value_name);
            str_array_list.add(str_get_value_name);
          }
        }
      }
    } catch (Exception ex) {
      Log.e(LomagApplication.APP_TAG, "get_dedicated_ComboDict" +
          " str_array_list " + ex.toString());
    }
    return str_array_list;
  }

  private void display_dedicated_columns() {
    try {
      ArrayList<String> list = new ArrayList<>();
      Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted"
          + " dedicatedColumn_list.size() "
          + dedicatedColumn_list.size());
      Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted stockItems_values_list.size " +
          stockItems_values_list.size());
      if (dedicatedColumn_list == null) return;

      // Every row array is replaced by one sized to the definitions, so row i's widgets are always
      // found at index i in each array.
      dedicated_column_size = dedicatedColumn_list.size();
      parent_bp = new LinearLayout[dedicated_column_size];
      ll_dedicated_column = new LinearLayout[dedicated_column_size];
      txt_key_field = new TextView[dedicated_column_size];
      edt_value = new EditText[dedicated_column_size];
      edt_spnr_value = new EditText[dedicated_column_size];
      img_dialog_item = new ImageView[dedicated_column_size];
      ll_spinner_values = new LinearLayout[dedicated_column_size];
      spnr_value = new Spinner[dedicated_column_size];
      txt_dtp_value = new TextView[dedicated_column_size];
      chk_value = new CheckBox[dedicated_column_size];
      autocomplete_txt_value = new AutoCompleteTextView[dedicated_column_size];
      img_Scan_Code = new ImageView[dedicated_column_size];

      // For each column the type is normalised first: recognised types keep their name, and empty
      // or unknown types are treated as String.
      for (int List = 0; List < dedicated_column_size; List++) {
        list = new ArrayList<String>();
        DedicatedColumn dedicatedColumn = dedicatedColumn_list.get(List);
        String str_get_table_name = dedicatedColumn.get_table_name();
        Log
            .e(LomagApplication.APP_TAG,"onGetDedicatedColumnProcedureExecuted"
                + " get_table_name " + str_get_table_name);
        String str_get_column_name = dedicatedColumn.get_column();
        String str_get_name = dedicatedColumn.get_name();
        String str_get_type = dedicatedColumn.get_type();
        String str_get_precision = dedicatedColumn.get_precision();
        if (!TextUtils.isEmpty(str_get_type)) {
          if (str_get_type.equalsIgnoreCase("String")) {
            list.add("String");
          } else if (str_get_type.equalsIgnoreCase("ComboDef")) {
            // Only ComboDef rows use this list later, as the spinner options; the other branches
            // just add a marker.
            list = get_dedicated_ComboDict(str_get_name);
          } else if (str_get_type.equalsIgnoreCase("Combo")) {
            // Combo rows take the current history list, which holds only what the last history
            // query returned.
            list = dropdown_History_Combo_List;
          } else if (str_get_type.equalsIgnoreCase("Decimal")) {
            list.add("Decimal");
          } else if (str_get_type.equalsIgnoreCase("Expression")) {
            list.add("Expression");
          } else if (str_get_type.equalsIgnoreCase("Bool")) {
            list.add("Bool");
          } else if (str_get_type.equalsIgnoreCase("Date")) {
            list.add("Date");
          } else if (str_get_type.equalsIgnoreCase("Link")) {
            list.add("Link");
          } else if (str_get_type.equalsIgnoreCase("ItemLink")) {
            list.add("ItemLink");
          } else if (str_get_type.equalsIgnoreCase("AccountLink")) {
            list.add("AccountLink");
          } else {
            // An unknown type is shown as a plain text row.
            str_get_type = "String";
          }
        } else {
          str_get_type = "String";
          Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
              " get_type null ");
        }
        Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
            " str_get_type " + str_get_type);

        // Each column inflates its own row, and every widget in it is tagged with the row index as
        // a string so click handlers can recover their row with Integer.parseInt.
        parent_bp[List] = (LinearLayout) inflater.inflate(R.layout.list_item_dedicated_column,
            null);
        ll_dedicated_column[List] =
            (LinearLayout) parent_bp[List].findViewById(R.id.ll_dedicated_column);
        img_dialog_item[List] = (ImageView) parent_bp[List].findViewById(R.id.img_dialog_item);
        txt_key_field[List] = (TextView) parent_bp[List].findViewById(R.id.txt_key_field);
        edt_value[List] = (EditText) parent_bp[List].findViewById(R.id.edt_value);
        edt_spnr_value[List] = (EditText) parent_bp[List].findViewById(R.id.edt_spnr_value);

        ll_spinner_values[List] =
            (LinearLayout) parent_bp[List].findViewById(R.id.ll_spinner_values);
        spnr_value[List] = (Spinner) parent_bp[List].findViewById(R.id.spnr_value);
        txt_dtp_value[List] = (TextView) parent_bp[List].findViewById(R.id.txt_dtp_value);
        chk_value[List] = (CheckBox) parent_bp[List].findViewById(R.id.chk_value);
        autocomplete_txt_value[List] =
            (AutoCompleteTextView) parent_bp[List].findViewById(R.id.autocomplete_txt_value);
        img_Scan_Code[List] = (ImageView) parent_bp[List].findViewById(R.id.img_Scan_Code);
        // The container's tag is an Integer, while all other widgets carry the index as a String.
        ll_dedicated_column[List].setTag(List);
        txt_key_field[List].setTag("" + List);
        edt_value[List].setTag("" + List);
        img_Scan_Code[List].setTag("" + List);
        spnr_value[List].setTag("" + List);
        edt_spnr_value[List].setTag("" + List);
        img_dialog_item[List].setTag("" + List);
        ll_spinner_values[List].setTag("" + List);
        txt_dtp_value[List].setTag("" + List);
        chk_value[List].setTag("" + List);
        autocomplete_txt_value[List].setTag("" + List);

        txt_key_field[List].setText(str_get_name);

        // All optional widgets start hidden; the type branch below shows only the ones it needs.
        edt_value[List].setInputType(InputType.TYPE_CLASS_TEXT);
        spnr_value[List].setVisibility(View.GONE);
        img_dialog_item[List].setVisibility(View.GONE);
        edt_spnr_value[List].setVisibility(View.GONE);
        ll_spinner_values[List].setVisibility(View.GONE);
        img_Scan_Code[List].setVisibility(View.GONE);
        edt_value[List].setVisibility(View.GONE);
        txt_dtp_value[List].setVisibility(View.GONE);
        chk_value[List].setVisibility(View.GONE);
        autocomplete_txt_value[List].setVisibility(View.GONE);

        //get values and set values
        if (str_get_type.equalsIgnoreCase("String")) {
          edt_value[List].setInputType(InputType.TYPE_CLASS_TEXT);
          try {
            // Stored values exist only in edit mode; an empty list leaves the field blank, and a
            // non-string entry makes the cast fail, which also blanks it.
            if (stockItems_values_list.size() > 0) {
              String str_value_item = (String) stockItems_values_list.get(List);
              if (!TextUtils.isEmpty(str_value_item)) {
                edt_value[List].setText(str_value_item);
              } else {
                edt_value[List].setText("");
              }
            } else {
              edt_value[List].setText("");
            }
          } catch (Exception ex) {
            edt_value[List].setText("");
            Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                " edt_value " + ex.toString());
          }
          // The scan icon records this row as the target, so the next setBarcode call writes the
          // scanned code into this row's field.
          img_Scan_Code[List].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String str_get_tag = v.getTag().toString();
              get_tag_img_Scan_Code_value = Integer.parseInt(str_get_tag);
              if (get_tag_img_Scan_Code_value != -1) {
                mListener.onScanCodeClicked();
              }
            }
          });
          edt_value[List].setVisibility(View.VISIBLE);
          img_Scan_Code[List].setVisibility(View.VISIBLE);
        } else if (str_get_type.equalsIgnoreCase("Decimal")) {
          // Decimal rows get a numeric keyboard and show the stored value rounded to the column's
          // precision.
          edt_value[List].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
          try {
            if (stockItems_values_list.size() > 0) {
              String str_value_item = (String) stockItems_values_list.get(List);
              if (!TextUtils.isEmpty(str_value_item)) {
                double d_value = Double.valueOf(str_value_item);
                // Without a usable precision one decimal place is kept, for example 2.345 shows as
                // "2.3".
                pattern = "#.#";
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
                Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                    " str_get_precision " + str_get_precision);
                if (!TextUtils.isEmpty(str_get_precision)) {
                  try {
                    // The pattern gets one "#" per digit of precision: precision 2 gives "#.##",
                    // so "3.14159" formats to "3.14".
                    String str_patteren = "#.";
                    int int_get_precision = Integer.parseInt(str_get_precision);
                    for (int in = 0; in < int_get_precision; in++) {
                      str_patteren = str_patteren + "#";
                    }
                    Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                        " str_patteren " + str_patteren);
                    pattern = str_patteren;
                  } catch (Exception ex_info) {
                    Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                        " str_patteren " + ex_info.toString());
                  }
                }
                // Locale.US symbols give a dot separator, so Double.valueOf can read the formatted
                // text back.
                DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
                String str_format_value = decimalFormat.format(d_value);
                // The formatted text is parsed back to a double and printed again in plain
                // notation, so smaller whole numbers show a trailing ".0". For example, 5 becomes
                // "5", then 5.0, then "5.0".
                double double_format_value = Double.valueOf(str_format_value);

                edt_value[List].setText(BigDecimal.valueOf(double_format_value).toPlainString());
              } else {
                edt_value[List].setText("");
              }
            } else {
              edt_value[List].setText("");
            }
          } catch (Exception ex) {
            edt_value[List].setText("");
            Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                " edt_value " + ex.toString());
          }

          edt_value[List].setVisibility(View.VISIBLE);
        } else if (str_get_type.equalsIgnoreCase("Bool")) {
          try {
            if (stockItems_values_list.size() > 0) {
              String str_get_value = (String) stockItems_values_list.get(List);
              if (!TextUtils.isEmpty(str_get_value)) {
                // "true" or "1" checks the box; any other text, an empty value or a failed cast
                // leaves it unchecked.
                if (str_get_value.equalsIgnoreCase("true") || str_get_value.equalsIgnoreCase("1")) {
                  chk_value[List].setChecked(true);
                } else if (str_get_value.equalsIgnoreCase("false") || str_get_value.equalsIgnoreCase("0")) {
                  chk_value[List].setChecked(false);
                } else {
                  chk_value[List].setChecked(false);
                }
              } else {
                chk_value[List].setChecked(false);
              }
            }
          } catch (Exception ex) {
            chk_value[List].setChecked(false);
            Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                " CheckBox " + ex.toString());
          }

          chk_value[List].setVisibility(View.VISIBLE);
          // The click listener only logs; the checked state is read when the item is saved.
          chk_value[List].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (((CheckBox) v).isChecked()) {
                Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                    " CheckBox true");
              } else {
                Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                    " CheckBox false");
              }
            }
          });
        } else if (str_get_type.equalsIgnoreCase("Date")) {
          txt_dtp_value[List].setVisibility(View.VISIBLE);
          // Today's date is the default, zero-padded into dd-MM-yyyy; Calendar months start at 0,
          // so day 5 with month index 2 gives "05-03-" followed by the year.
          Calendar calendar = Calendar.getInstance();
          final int get_year = calendar.get(Calendar.YEAR);
          final int get_month = calendar.get(Calendar.MONTH);
          final int get_day = calendar.get(Calendar.DAY_OF_MONTH);
          final int get_hour = calendar.get(Calendar.HOUR_OF_DAY);
          final int get_minute = calendar.get(Calendar.MINUTE);
          final int get_second = calendar.get(Calendar.SECOND);
          final java.util.Date currentDate = calendar.getTime();
          final java.sql.Date sqlStartDate = new java.sql.Date(currentDate.getTime());
          String get_changed_day = "";
          String get_changed_month = "";
          if (get_day < 10) {
            get_changed_day = "0" + get_day;
          } else {
            get_changed_day = "" + get_day;
          }
          if ((get_month + 1) < 10) {
            get_changed_month = "0" + (get_month + 1);
          } else {
            get_changed_month = "" + (get_month + 1);
          }
          try {
            if (stockItems_values_list.size() > 0) {
              String str_value_date = (String) stockItems_values_list.get(List);
              if (!TextUtils.isEmpty(str_value_date)) {
                Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                    " str_value_date " + str_value_date);
                // A stored value with a "." is cut before the first "." and parsed as yyyy-MM-dd;
                // SimpleDateFormat.parse reads from the start and ignores trailing text, so a time
                // part does not stop it.
                if (str_value_date.contains(".")) {
                  String str_value_new = str_value_date.substring(0, str_value_date.indexOf("."));
                  Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                      " str_value_new " + str_value_new);
                  try {
                    // The parsed date is shown in dd-MM-yyyy form; a parse failure is logged and
                    // the field keeps its current text.
                    java.util.Date date = date_format_yyyy_MM_dd.parse(str_value_new);
                    Log.e(LomagApplication.APP_TAG, "AddItemFragment - onAddButtonClicked " +
                        date.getTime());
                    String inActiveDate = date_format_dd_MM_yyyy.format(date);
                    txt_dtp_value[List].setText(inActiveDate);
                  } catch (Exception ex) {
                    Log.e(LomagApplication.APP_TAG, "AddItemFragment - onAddButtonClicked " +
                        ex.toString());
                  }
                } else {
                  try {
                    java.util.Date date = date_format_yyyy_MM_dd.parse(str_value_date);
                    Log.e(LomagApplication.APP_TAG, "AddItemFragment - onAddButtonClicked " +
                        date.getTime());
                    String inActiveDate = date_format_dd_MM_yyyy.format(date);
                    txt_dtp_value[List].setText(inActiveDate);
                  } catch (Exception ex) {
                    Log.e(LomagApplication.APP_TAG, "AddItemFragment - onAddButtonClicked " +
                        ex.toString());
                  }
                }
              } else {
                // An empty stored value or a new item shows today's date, so a Date row is never
                // saved empty unless its text fails to parse.
                txt_dtp_value[List].setText(get_changed_day + "-" + get_changed_month + "-" + get_year);
              }
            } else {
              txt_dtp_value[List].setText(get_changed_day + "-" + get_changed_month + "-" + get_year);
            }
          } catch (Exception ex) {
            txt_dtp_value[List].setText(get_changed_day + "-" + get_changed_month + "-" + get_year);
          }

          // One dialog field is reassigned for every Date row, so the last one built is the one
          // shown; it opens on today and writes into the row recorded in get_tag_txt_dtp_value.
          datePickerDialog = new DatePickerDialog(getActivity(), R.style.AppTheme_Date, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
              //DatePicker Dialog Set in TextView
              String str_day = "";
              String str_month = "";
              if (dayOfMonth < 10) {
                str_day = "0" + dayOfMonth;
              } else {
                str_day = "" + dayOfMonth;
              }
              if ((monthOfYear + 1) < 10) {
                str_month = "0" + (monthOfYear + 1);
              } else {
                str_month = "" + (monthOfYear + 1);
              }
              try {
                // Months are padded and shifted by one here too, so the text matches the
                // dd-MM-yyyy format used on save.
                if (get_tag_txt_dtp_value != -1) {
                  txt_dtp_value[get_tag_txt_dtp_value].setText((str_day + "-" + str_month + "-" + year));
                }
              } catch (Exception ex) {
                Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                    " onDateSet " + ex.toString());
              }

            }
          }, get_year, get_month, get_day);

          // Tapping a date row records its index before the dialog opens, which is how the shared
          // dialog knows where to write.
          txt_dtp_value[List].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              try {
                String str_get_tag = v.getTag().toString();
                get_tag_txt_dtp_value = Integer.parseInt(str_get_tag);
                if (get_tag_txt_dtp_value != -1) {
                  datePickerDialog.show();
                }
              } catch (Exception ex) {
                Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                    " txt_dtp_value setOnClickListener " + ex.toString());
              }

            }
          });
        } else if (str_get_type.equalsIgnoreCase("Link")) {
          // Link rows show the stored text cut at the first "{" and trimmed, undoing the save
          // format: "abc {abc}" shows as "abc".
          edt_value[List].setInputType(InputType.TYPE_CLASS_TEXT);
          try {
            if (stockItems_values_list.size() > 0) {
              String str_get_value = (String) stockItems_values_list.get(List);
              if (!TextUtils.isEmpty(str_get_value)) {
                if (str_get_value.contains("{")) {
                  str_get_value = str_get_value.substring(0, str_get_value.indexOf("{"));
                  str_get_value = str_get_value.trim();
                  edt_value[List].setText(str_get_value);
                } else {
                  edt_value[List].setText(str_get_value);
                }
              } else {
                edt_value[List].setText("");
              }
            } else {
              edt_value[List].setText("");
            }
          } catch (Exception ex) {
            edt_value[List].setText("");
            Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                " edt_value TYPE_LINK " + ex.toString());
          }
          edt_value[List].setVisibility(View.VISIBLE);
        } else if (str_get_type.equalsIgnoreCase("ItemLink")) {
          autocomplete_txt_value[List].setVisibility(View.VISIBLE);
          try {
            // ItemLink suggestions come from the item maps held in SelectedWarehouseData; the
            // adapter is built only when the names map is non-empty.
            itemsFromCodes =
                SelectedWarehouseData.getInstance().getItemsFromCodes();
            itemsFromNames =
                SelectedWarehouseData.getInstance().getItemsFromNames();
            if (itemsFromNames != null && itemsFromNames.size() > 0) {
              Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                  " itemsFromNames.size " + itemsFromNames.size());
              // Items are taken from the id map's values and kept in the stockItemsList field,
              // which the save path searches by name.
              stockItemsList =
                  new ArrayList<>(SelectedWarehouseData.getInstance().getItemsFromIds().values());
              if (stockItemsList.size() > 0) {
                Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                    " stockItemsList.size " + stockItemsList.size());
                stockItemsNameList = new ArrayList<>();
                for (int i = 0; i < stockItemsList.size(); i++) {
                  StockItem item = stockItemsList.get(i);
                  if (item != null) {
                    // Items with an empty name or the literal text "null" are left out of the
                    // suggestions.
                    if (!TextUtils.isEmpty(item.getName()) && !item.getName().equalsIgnoreCase("null")) {
                      stockItemsNameList.add(item.getName());
                    }
                  }
                }
                ArrayAdapter<String> arrayAdapterStockItems
                    = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, stockItemsNameList);
                autocomplete_txt_value[List].setAdapter(arrayAdapterStockItems);
                // Suggestions start after one character.
                autocomplete_txt_value[List].setThreshold(1);
              }
            }
          } catch (Exception ex) {
            Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                " stockItemsList " + ex.toString());
          }
          //set the stored value
          try {
            if (stockItems_values_list.size() > 0) {
              Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                  " stockItems_values_list.size " + stockItems_values_list.size());
              // The stored value is shown without its "{ID:n}" suffix, so "Bolt{ID:12}" shows as
              // "Bolt"; the id is added again on save.
              String str_get_value = (String) stockItems_values_list.get(List);
              if (!TextUtils.isEmpty(str_get_value)) {
                if (str_get_value.contains("{")) {
                  str_get_value = str_get_value.substring(0, str_get_value.indexOf("{"));
                  str_get_value = str_get_value.trim();
                }
                autocomplete_txt_value[List].setText(str_get_value);
              } else {
                autocomplete_txt_value[List].setText("");
              }
            } else {
              autocomplete_txt_value[List].setText("");
            }
          } catch (Exception ex) {
            autocomplete_txt_value[List].setText("");
            Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                " autocomplete_txt_value ITEMLINK" + ex.toString());
          }
        } else if (str_get_type.equalsIgnoreCase("AccountLink")) {
          autocomplete_txt_value[List].setVisibility(View.VISIBLE);
          // Contacts with a usable name go into this local list, which hides the field of the same
          // name in this branch.
          ArrayList<ContactPerson> stockItemsList = new ArrayList<>();
          for (int i = 0; i < contactPerson_List.size(); i++) {
            ContactPerson contactPerson = contactPerson_List.get(i);
            if (contactPerson != null) {
              if (!TextUtils.isEmpty(contactPerson.getName())
                  && !contactPerson.getName().equalsIgnoreCase("null")) {
                stockItemsList.add(contactPerson);
              }
            }
          }
          ContactPersonAdapter contactPersonAdapter
              = new ContactPersonAdapter(getActivity(), stockItemsList);
          autocomplete_txt_value[List].setAdapter(contactPersonAdapter);
          autocomplete_txt_value[List].setThreshold(1);
          try {
            if (stockItems_values_list.size() > 0) {
              String str_get_value = (String) stockItems_values_list.get(List);
              if (!TextUtils.isEmpty(str_get_value)) {
                // The "{AID:n}" suffix is cut off for display and added again on save.
                if (str_get_value.contains("{")) {
                  str_get_value = str_get_value.substring(0, str_get_value.indexOf("{"));
                  str_get_value = str_get_value.trim();
                  autocomplete_txt_value[List].setText(str_get_value);
                } else {
                  autocomplete_txt_value[List].setText(str_get_value);
                }
              } else {
                autocomplete_txt_value[List].setText("");
              }
            } else {
              autocomplete_txt_value[List].setText("");
            }
          } catch (Exception ex) {
            autocomplete_txt_value[List].setText("");
            Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                " autocomplete_txt_value ACCOUNTLINK " + ex.toString());
          }
        } else if (str_get_type.equalsIgnoreCase("Expression")) {
          // Expression rows are shown exactly like Decimal rows: numeric keyboard, precision
          // pattern and a round trip through double.
          edt_value[List].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
          try {
            if (stockItems_values_list.size() > 0) {
              String str_value_item = (String) stockItems_values_list.get(List);
              if (!TextUtils.isEmpty(str_value_item)) {
                Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                    " str_get_precision " + str_get_precision);
                double d_value = Double.valueOf(str_value_item);
                pattern = "#.#";
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
                if (!TextUtils.isEmpty(str_get_precision)) {
                  Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                      " str_get_precision " + str_get_precision);
                  try {
                    String str_patteren = "#.";
                    int int_get_precision = Integer.parseInt(str_get_precision);
                    for (int in = 0; in < int_get_precision; in++) {
                      str_patteren = str_patteren + "#";
                    }
                    Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                        " str_patteren " + str_patteren);
                    pattern = str_patteren;
                  } catch (Exception ex_info) {
                    Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                        " str_patteren " + ex_info.toString());
                  }
                }
                // Same format step as Decimal; for example "10" with precision 1 formats to "10",
                // which prints as "10.0".
                DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
                String str_format_value = decimalFormat.format(d_value);
                double double_format_value = Double.valueOf(str_format_value);
                edt_value[List].setText(BigDecimal.valueOf(double_format_value).toPlainString());
              } else {
                edt_value[List].setText("");
              }
            } else {
              edt_value[List].setText("");
            }
          } catch (Exception ex) {
            edt_value[List].setText("");
            Log.e(LomagApplication.APP_TAG, "onGetDedicatedColumnProcedureExecuted" +
                " edt_value " + ex.toString());
          }

          edt_value[List].setVisibility(View.VISIBLE);
        } else if (str_get_type.equalsIgnoreCase("Combo")) {
          //add drop down icon
          Log.e(LomagApplication.APP_TAG, " dropdown_History_Combo_List " + dropdown_History_Combo_List.size());
          // Combo rows show a text field with a dialog button instead of a spinner.
          ll_spinner_values[List].setVisibility(View.VISIBLE);
          img_dialog_item[List].setVisibility(View.VISIBLE);
          edt_spnr_value[List].setVisibility(View.VISIBLE);
          try {
            if (stockItems_values_list.size() > 0) {
              // The stored value is placed in the field as it is, without trimming or matching it
              // against the options.
              String strGet_value = (String) stockItems_values_list.get(List);
              try {
                edt_spnr_value[List].setText(strGet_value);
              } catch (Exception exception) {
                edt_spnr_value[List].setText("");
              }
            }
          } catch (Exception ex) {
          }

          //load history values of the column on click
          final String str_get_column = str_get_column_name;
          // The button records this row's index and requests the history for this column; the
          // result handler opens the picker and fills this row.
          img_dialog_item[List].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              try {
                String str_get_tag = v.getTag().toString();
                selected_tag_img_dialog_item = Integer.parseInt(str_get_tag);
                if (selected_tag_img_dialog_item != -1) {
                  startGetDedicatedColumnComboProcedure(str_get_column);
                }
              } catch (Exception ex) {
                Log.e(LomagApplication.APP_TAG, "img_dialog_item" +
                    " startGetDedicatedColumnComboProcedure " + ex.toString());
              }

            }
          });
        } else if (str_get_type.equalsIgnoreCase("ComboDef")) {
          // ComboDef rows use a spinner whose options come from the dictionary; without options
          // the spinner stays empty.
          spnr_value[List].setVisibility(View.VISIBLE);
          if (list != null && list.size() > 0) {
            //find index
            int index = 0;
            // The spinner's first entry is blank, so a match at list position i selects spinner
            // index i + 1; for example a stored "B" in ["A","B"] selects index 2, and no match
            // selects the blank entry.
            try {
              if (stockItems_values_list.size() > 0) {
                String find_combo_Key = (String) stockItems_values_list.get(List);
                for (int i = 0; i < list.size(); i++) {
                  String str_combo_Value = list.get(i);
                  if (str_combo_Value.equalsIgnoreCase(find_combo_Key)) {
                    // The search stops at the first case-insensitive match.
                    index = i + 1;
                    break;
                  }
                }
              }
            } catch (Exception ex) {
            }
            try {
              // The option array is one longer than the list so entry 0 can stay blank.
              String[] str_Drop_Down_item_array_select = new String[list.size() + 1];
              str_Drop_Down_item_array_select[0] = "";
              int pos = 0;
              for (int i = 0; i < list.size(); i++) {
                str_Drop_Down_item_array_select[pos + 1] = list.get(i);
                pos++;
              }
              // The adapter also receives the row index.
              SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(List, getActivity(),
                  R.layout.spinner_item, str_Drop_Down_item_array_select);
              spnr_value[List].setAdapter(adapter);
              spnr_value[List].setSelection(index);
            } catch (Exception ex) {
            }
          }
        }

        // The row's click listener only reads its tag.
        ll_dedicated_column[List].setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            v.getTag().toString();
          }
        });
        // Each row is appended to the container in column order.
        ll_dedicated_column_main.addView(parent_bp[List]);
        // In preview mode the whole container is disabled after each row is added, so rows built
        // after onCreateView also stay read-only.
        if (isReadOnly) {
          setViewAndChildrenEnabled(ll_dedicated_column_main, false);
        }
      }
    } catch (Exception ex) {
      Log.e(LomagApplication.APP_TAG, "display_dedicated_columns" +
          " get_type " + ex.toString());
    }
  }

  /**
   * Processing result of contact person procedure.
   *
   * @param result
   */
  private void onGetContactPersonProcedure(ResultSet result) {
    // Contact rows are read on a further async task, which calls onGetContactPersonsGotResult with
    // the parsed list.
    new GetContactPersonResultProcedureAsyncTask(this, result).execute();
  }

  @Override
  public void onGetMatchingDocNrProcedureResult(ArrayList<Document> documents) {
    //not used
  }

  /**
   * Filters archive items (if selected document type id is 1 or total count is 0).
   *
   * @param src List of elements to filter.
   */
  private void filterArchiveStockItems(ArrayList<StockItem> src) {
    // Walks the list with an iterator so removal during the loop is allowed.
    DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();
    Iterator<StockItem> iter = src.iterator();
    while (iter.hasNext()) {
      StockItem item = iter.next();
      // An archived item is removed when the current document type id is 1 or itemTotalCount is 0;
      // items that are not archived are kept.
      if ((item.isArchiv() && docType.getId() == 1) ||
          (item.isArchiv() && itemTotalCount == 0)) {
        iter.remove();
      }
    }
  }

  /**
   * Starts procedure which retrieves list of item names.
   */
  private void startGetItemsNamesAndCodesProcedure(Warehouse warehouse) {
    // Loads item names and codes for the given warehouse.
    GetItemsNamesAndCodes proc = new GetItemsNamesAndCodes(warehouse);
    new ProcedureExecutionAsyncTask(proc, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Processing retrieved list of item names.
   */
  private void onGetItemsNamesAndCodesProcedure(ResultSet item_result) {
    // Rows are parsed on a further async task that calls onGetItemsNamesAndCodesGotResult when
    // done.
    new GetItemNameAndCodesResultProcedureAsyncTask(this, item_result).execute();
  }

  /**
   * Adapter for units and VAT rates that finds positions by element id instead of by object
   * equality.
   */
  private class ItemElementAdapter extends ArrayAdapter<ItemElement> {
    /**
     * Maps element id to list position; with duplicate ids the later position overwrites the
     * earlier one.
     */
    private HashMap<Integer, Integer> posMap = new HashMap<>();
    private int maxItemPos;

    public ItemElementAdapter(Context context, int resource, List<ItemElement> objects) {
      super(context, resource, objects);
      int i = 0;
      for (ItemElement unit : objects) {
        posMap.put(unit.getId(), i++);
      }
      // The next free position, used when add appends a new element.
      maxItemPos = i;
    }

    @Override
    public int getPosition(ItemElement item) {
      Log.i(LomagApplication.APP_TAG, "AddItemFragment - getPosition - item:" + item);
      // A null element or an unknown id gives position 0, so the spinner then selects its first
      // entry.
      if (item != null && posMap.containsKey(item.getId())) {
        return posMap.get(item.getId());
      }
      return 0;
    }

    @Override
    public void add(ItemElement object) {
      super.add(object);
      // Keeps the id map in step with the list, so a unit added through addUnit can be found by
      // fillFromItem.
      posMap.put(object.getId(), maxItemPos++);
    }
  }
}
