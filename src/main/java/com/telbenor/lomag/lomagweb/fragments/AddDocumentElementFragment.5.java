package com.telbenor.lomag.lomagweb.fragments;
import android.app.DatePickerDialog;
import android.database.DataSetObserver;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.utils.FormControler;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Form for one document element. Which field groups show, and which checks run, depend on the
 * current document type id from SelectedWarehouseData and on the warehouse's location and series
 * support.
 */
public class AddDocumentElementFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener,
        OnKeyDownListener {

    /**
     * Static, so one map is shared by every instance of this fragment and outlives any single
     * view. The location drop-down is only auto-opened while it holds entries.
     */
    private static HashMap<String, DocumentElement> locationMap;
    /**
     * filterItemDelivery replaces this list as a whole rather than editing it, and hands the same
     * list to SelectedWarehouseData and to the adapter.
     */
    private List<DocumentElement> itemDeliveries = new ArrayList<DocumentElement>();
    private StockItem currentItem;
    private boolean scan_location = false;
    private boolean shouldSaveLotNr = true;
    /**
     * When this is 0, filterArchiveStockItems drops archived items for every document type. It is
     * also the default quantity in filterItemDelivery.
     */
    private double itemTotalCount;
    /**
     * Both flags are reset to false in filterItemDelivery, after the quantity has been set.
     */
    boolean itemAfterTextChangedDisabled = false;
    boolean addTextChangedListenerDisabled = false;
    /**
     * The same pattern prefills the expiration date and parses it back when the picker opens, so
     * the field text must stay in this day-first form.
     */
    private String dateFormatExpiration = "dd/MM/yyyy";

    private ProgressBar progressBar;
    private RelativeLayout allButtonsContainer;
    private RelativeLayout relativeLayoutAddNext;
    private EditText editTextBarcode;
    private AutoCompleteTextView autoCompleteTextViewName;
    private EditText editTextCount;
    private EditText editTextPrice;
    private EditText editTextValue;
    private EditText editTextActualState;
    private EditText editTextIssueQuantity;
    private EditText editTextIssueValue;
    private EditText editTextIssueLeftOnStock;
    private ImageView imageViewScanCode;
    private ImageView imageViewScanLocation;
    private ImageView imageViewScanLotNr;

    private LinearLayout linearLayoutAddActualStateAndValue;

    private LinearLayout linearLayoutAddQuantityAndPrice;
    private LinearLayout linearLayoutIssueQuantityAndValue;
    private LinearLayout linearLayoutLotNumbers;
    private LinearLayout linearLayoutIssueLeftOnStock;
    private LinearLayout linearLayoutTextRemarks2;

    private RelativeLayout relativeLayoutIssueValue;
    private RelativeLayout relativeLayoutValue;
    private RelativeLayout relativeLayoutPrice;
    private RelativeLayout relativeLayoutMinStateWarning;
    private EditText editTextRemarks;
    private ImageView imageViewTextRemarks;
    private EditText editTextLotNumber;
    private CheckBox expirationDateCheckBox;
    private RelativeLayout buttonExpDate;
    private EditText textViewDate;

    private TextView textViewIssueLeftOnStockLabel;
    private TextView textViewLocalization;
    private AutoCompleteTextView spinnerLocalization;
    private ImageView imageviewAddLocalization;
    private TextView textViewActualUnit;
    private TextView textViewIssueUnit;
    private TextView textViewNameError;
    private TextView textViewBarcodeError;
    private TextView textViewCount;
    private TextView textViewWrongCountError;
    private TextView textViewWrongIssueError;
    private TextView textViewLocationError;
    private TextView textViewQuantityTimesPriceReceiveError;
    private TextView textViewQuantityTimesPriceIssueError;
    private RelativeLayout relativeLayoutAddAndExit;
    private RelativeLayout relativeLayoutCancel;
    private TextView textViewAddNext;
    private TextView textViewAddAndExit;
    private ListView listViewRecepitItems;
    private ExpandableListView expListView;
    private TextView textViewRecepitTableLabel;
    private TextView textViewPickingTableLabel;
    private TextView textViewPhotoLabel;
    private ImageView imageViewPhoto;

    private ReceiptsListAdapterFragment recepitsListAdapter;

    /**
     * Every widget field is null until this runs, so it has to come before any other method here.
     */
    private void findViews(View view, View view_limit) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        allButtonsContainer = (RelativeLayout) view.findViewById(R.id.allButtonsContainer);
        relativeLayoutAddNext = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddNext);
        editTextBarcode = (EditText) view.findViewById(R.id.editTextDialogBarcode);
        autoCompleteTextViewName = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextViewName);
        editTextCount = (EditText) view.findViewById(R.id.editTextCount);
        editTextPrice = (EditText) view.findViewById(R.id.editTextDialogPrice);
        editTextActualState = (EditText) view.findViewById(R.id.editTextActualState);
        editTextValue = (EditText) view.findViewById(R.id.editTextValue);
        editTextIssueLeftOnStock = (EditText) view.findViewById(R.id.editTextIssueLeftOnStock);
        editTextIssueQuantity = (EditText) view.findViewById(R.id.editTextIssueQuantity);
        editTextIssueValue = (EditText) view.findViewById(R.id.editTextIssueValue);
        imageViewScanCode = (ImageView) view.findViewById(R.id.imageViewScanCode);
        imageViewScanLocation = (ImageView) view.findViewById(R.id.imageViewScanLocation);
        imageViewScanLotNr = (ImageView) view.findViewById(R.id.imageViewScanLotNr);

        linearLayoutAddActualStateAndValue = (LinearLayout) view.findViewById(R.id.linearLayoutAddActualStateAndValue);
        linearLayoutAddQuantityAndPrice = (LinearLayout) view.findViewById(R.id.linearLayoutAddQuantityAndPrice);
        linearLayoutIssueLeftOnStock = (LinearLayout) view.findViewById(R.id.linearLayoutIssueLeftOnStock);
        linearLayoutIssueQuantityAndValue = (LinearLayout) view
                .findViewById(R.id.linearLayoutIssueQuantityAndValue);
        linearLayoutTextRemarks2 = (LinearLayout) view
                .findViewById(R.id.linearLayoutTextRemarks2);

        relativeLayoutIssueValue = (RelativeLayout) view.findViewById(R.id.relativeLayoutIssueValue);
        relativeLayoutValue = (RelativeLayout) view.findViewById(R.id.relativeLayoutValue);
        relativeLayoutPrice = (RelativeLayout) view.findViewById(R.id.relativeLayoutPrice);
        relativeLayoutMinStateWarning = (RelativeLayout) view.findViewById(R.id.relativeLayoutMinimalStateWarning);
        editTextRemarks = (EditText) view.findViewById(R.id.editTextRemarks);
        imageViewTextRemarks = (ImageView) view.findViewById(R.id.imageViewTextRemarks);

        linearLayoutLotNumbers = view.findViewById(R.id.linearLayoutSeriesSupport);
        editTextLotNumber = (EditText) view.findViewById(R.id.editTextLotNumber);
        expirationDateCheckBox = (CheckBox) view.findViewById(R.id.expirationDateCheckBox);
        buttonExpDate = view.findViewById(R.id.buttonExpirationDate);
        textViewDate = view.findViewById(R.id.textViewDate);

        textViewIssueLeftOnStockLabel = (TextView) view.findViewById(R.id.textViewIssueLeftOnStockLabel);
        textViewLocalization = (TextView) view.findViewById(R.id.textViewLocation);
        spinnerLocalization = (AutoCompleteTextView) view.findViewById(R.id.spinnerWarehouseLocation);
        imageviewAddLocalization = (ImageView) view.findViewById(R.id.imageViewAddLocation);
        textViewActualUnit = (TextView) view.findViewById(R.id.textViewActualUnit);
        textViewIssueUnit = (TextView) view.findViewById(R.id.textViewIssueUnit);
        textViewNameError = (TextView) view.findViewById(R.id.textViewNoNameError);
        textViewBarcodeError = (TextView) view.findViewById(R.id.textViewNoBarcodeError);
        textViewCount = (TextView) view.findViewById(R.id.textViewCount);
        textViewWrongCountError = (TextView) view.findViewById(R.id.textViewWrongCount);
        textViewWrongIssueError = (TextView) view.findViewById(R.id.textViewWrongIssueCount);

        textViewLocationError = (TextView) view.findViewById(R.id.textViewLocationError);
        textViewQuantityTimesPriceReceiveError = (TextView) view.findViewById(R.id.textViewQuantityTimesPriceReceiveError);
        textViewQuantityTimesPriceIssueError = (TextView) view.findViewById(R.id.textViewQuantityTimesPriceIssueError);
        relativeLayoutAddAndExit = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddAndExit);

        relativeLayoutCancel = (RelativeLayout) view.findViewById(R.id.relativeLayoutCancel);

        textViewAddNext = (TextView) view.findViewById(R.id.textViewAddNext);
        textViewAddAndExit = (TextView) view.findViewById(R.id.textViewAddAndExit);

        listViewRecepitItems = (ListView) view.findViewById(R.id.listViewItemsReceiptPreview);
        expListView = (ExpandableListView) view.findViewById(R.id.exListViewItemsReceiptPreview);
        textViewRecepitTableLabel = (TextView) view.findViewById(R.id.textViewReceiptsPreview);
        textViewPickingTableLabel = (TextView) view.findViewById(R.id.textViewReceiptsPicking);
        textViewPhotoLabel = (TextView) view.findViewById(R.id.textViewPhotoLabel);
        imageViewPhoto = (ImageView) view.findViewById(R.id.imageViewPhoto);
    }

    /**
     * getResources throws IllegalStateException once the fragment is detached. The view's enabled
     * state is set before that point, so in that case only the text colour is skipped and the call
     * just logs.
     */
    private void setEnabled(boolean enable, RelativeLayout view, TextView description) {
        try {
            view.setEnabled(enable);
            if (enable) {
                description.setTextColor(getResources().getColor(R.color.black));
            } else {
                description.setTextColor(getResources().getColor(R.color.disable_text_color));
            }
        } catch (IllegalStateException e) {
            Log.e(LomagApplication.APP_TAG, "This fragment is not added anymore");
        }
    }

    /**
     * For items listed in getItemsWithSerialsIds, the quantity must be a whole number. Type 2
     * checks the issue quantity field, and every other type checks the count field. Nothing
     * changes when currentItem is null or not in that list, so the buttons keep their previous
     * state.
     */
    private void serialPreparation() {
        Log.i(LomagApplication.APP_TAG,
                "item:" + currentItem + " " + SelectedWarehouseData.getInstance().getItemsWithSerialsIds() );
        if (currentItem != null) {
            if (SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains(currentItem.getId())) {
                int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                if (docTypeId == 2) {
                    double eFrom = parseDouble(editTextIssueQuantity.getText().toString());
                    // Example: "2.5" gives floor 2.0, which differs from 2.5, so the error shows
                    // and both add buttons are disabled. "3" passes and re-enables them.
                    if (eFrom != Math.floor(eFrom)) {
                        textViewWrongIssueError.setVisibility(View.VISIBLE);
                        setEnabled(false, relativeLayoutAddNext, textViewAddNext);
                        setEnabled(false, relativeLayoutAddAndExit, textViewAddAndExit);
                    } else {
                        textViewWrongIssueError.setVisibility(View.GONE);
                        setEnabled(true, relativeLayoutAddNext, textViewAddNext);
                        setEnabled(true, relativeLayoutAddAndExit, textViewAddAndExit);
                    }
                } else {
                    double eFrom = parseDouble(editTextCount.getText().toString());
                    if (eFrom != Math.floor(eFrom)) {
                        textViewWrongCountError.setVisibility(View.VISIBLE);
                        setEnabled(false, relativeLayoutAddNext, textViewAddNext);
                        setEnabled(false, relativeLayoutAddAndExit, textViewAddAndExit);
                    } else {
                        textViewWrongCountError.setVisibility(View.GONE);
                        setEnabled(true, relativeLayoutAddNext, textViewAddNext);
                        setEnabled(true, relativeLayoutAddAndExit, textViewAddAndExit);
                    }
                }
            }
        }
    }

    /**
     * The blocks below run in order and later ones override earlier ones. Turning price off hides
     * the value fields that the type block showed. The location block resets the add-location
     * icon. Missing series support hides the lot fields shown for the first group of types.
     */
    private void setViewsVisibility() {
        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

        textViewPhotoLabel.setVisibility(View.GONE);
        imageViewPhoto.setVisibility(View.GONE);

        // shouldSaveLotNr is only assigned inside this branch. For any other type it keeps its
        // last value, which starts as true.
        if (docTypeId == 1 || docTypeId == 5 || docTypeId == 7 || docTypeId == 27 || docTypeId == 11) {
            linearLayoutAddQuantityAndPrice.setVisibility(View.VISIBLE);
            linearLayoutAddActualStateAndValue.setVisibility(View.VISIBLE);
            linearLayoutIssueQuantityAndValue.setVisibility(View.GONE);
            linearLayoutIssueLeftOnStock.setVisibility(View.GONE);

            if (docTypeId == 5 || docTypeId == 7) {
                editTextValue.setEnabled(false);
                editTextPrice.setEnabled(false);
                textViewLocationError.setVisibility(View.VISIBLE);
            } else {
                textViewLocationError.setVisibility(View.GONE);
            }
            if (docTypeId != 27) {
                linearLayoutLotNumbers.setVisibility(View.VISIBLE);
                shouldSaveLotNr = true;
            } else {
                linearLayoutLotNumbers.setVisibility(View.GONE);
                shouldSaveLotNr = false;
            }
        } else if (docTypeId == 2 || docTypeId == 10) {
            linearLayoutAddQuantityAndPrice.setVisibility(View.GONE);
            linearLayoutAddActualStateAndValue.setVisibility(View.GONE);

            linearLayoutIssueQuantityAndValue.setVisibility(View.VISIBLE);
            linearLayoutIssueLeftOnStock.setVisibility(View.VISIBLE);
            // Both branches of the location block below set this icon again, so its final state
            // comes from there.
            imageviewAddLocalization.setVisibility(View.INVISIBLE);
            textViewLocationError.setVisibility(View.VISIBLE);
            linearLayoutLotNumbers.setVisibility(View.GONE);
            if (docTypeId == 10) {
                relativeLayoutIssueValue.setVisibility(View.INVISIBLE);
            }
        }
        // This runs after the type block, so with prices off the price and value fields stay
        // hidden whatever the type.
        if (!SettingsFragment.isPriceIncluded(getActivity())) {
            relativeLayoutMinStateWarning.setVisibility(View.GONE);
            relativeLayoutIssueValue.setVisibility(View.GONE);
            relativeLayoutPrice.setVisibility(View.GONE);
            relativeLayoutValue.setVisibility(View.GONE);
        }
        if (SelectedWarehouseData.getInstance().isSupportLocation()) {
            if (docTypeId == 1 || docTypeId == 11 || docTypeId == 27) {
                imageviewAddLocalization.setVisibility(View.VISIBLE);
                textViewLocalization.setVisibility(View.VISIBLE);
                spinnerLocalization.setVisibility(View.VISIBLE);
                imageViewScanLocation.setVisibility(View.VISIBLE);
            } else {
                if (docTypeId == 2 || docTypeId == 10) {
                    imageviewAddLocalization.setVisibility(View.GONE);
                    textViewLocalization.setVisibility(View.VISIBLE);
                    spinnerLocalization.setVisibility(View.VISIBLE);
                    imageViewScanLocation.setVisibility(View.VISIBLE);
                } else {
                    textViewLocalization.setVisibility(View.GONE);
                    spinnerLocalization.setVisibility(View.GONE);
                    imageviewAddLocalization.setVisibility(View.INVISIBLE);
                    imageViewScanLocation.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            textViewLocalization.setVisibility(View.GONE);
            spinnerLocalization.setVisibility(View.GONE);
            imageviewAddLocalization.setVisibility(View.INVISIBLE);
            imageViewScanLocation.setVisibility(View.INVISIBLE);
        }
        // Because this comes last for the lot fields, a warehouse without series support hides
        // them for every type.
        if (!SelectedWarehouseData.getInstance().isSupportSeries()) {
            if (linearLayoutLotNumbers != null) {
                linearLayoutLotNumbers.setVisibility(View.GONE);
            }
        }
        // The add-location icon always ends up disabled, even when it is visible.
        imageviewAddLocalization.setEnabled(false);
    }


    /**
     * The expiration picker is only wired for types 1, 5, 7, 27 and 11 when series are supported.
     * The date field starts as today's date, and the picker opens on whatever date the field
     * parses to.
     */
    private void initSeriesFields() {
        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormatExpiration);
        int docTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (docTypeId == 1 || docTypeId == 5 || docTypeId == 7 || docTypeId == 27 || docTypeId == 11) {
            if (SelectedWarehouseData.getInstance().isSupportSeries()) {
                textViewDate.setText(sdf.format(new Date()));
                buttonExpDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // If the field text no longer matches dateFormatExpiration, a
                            // ParseException is thrown, only the stack trace is printed and no
                            // picker opens.
                            Date date = sdf.parse(textViewDate.getText().toString());
                            Calendar calendarExpDate = Calendar.getInstance();
                            calendarExpDate.setTime(date);
                            int year = calendarExpDate.get(Calendar.YEAR);
                            // Calendar.MONTH is zero-based, which matches what DatePickerDialog
                            // expects, so it is passed through unchanged. For example, March is 2.
                            int month = calendarExpDate.get(Calendar.MONTH);
                            int dayOfMonth = calendarExpDate.get(Calendar.DAY_OF_MONTH);

                            DatePickerDialog picker = new DatePickerDialog(getActivity(),
                                    R.style.AppTheme_Date, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month,
                                                      int dayOfMonth) {
                                    Calendar calendarExpDate = Calendar.getInstance();
                                    // The month from onDateSet is also zero-based, so Calendar.set
                                    // takes it directly. The current time of day stays in the
                                    // Calendar, but the format drops it.
                                    calendarExpDate.set(year, month, dayOfMonth);
                                    textViewDate.setText(sdf.format(calendarExpDate.getTime()));
                                }
                            }, year, month, dayOfMonth);
                            picker.setTitle(R.string.select_date);
                            picker.show();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Filters the list in place. Archived items are removed when the type id is 1 or when
     * itemTotalCount is 0. Non-archived items are always kept.
     */
    private void filterArchiveStockItems(ArrayList<StockItem> items) {
        DocumentType docType = SelectedWarehouseData.getInstance().getCurrentDocType();

        Iterator<StockItem> itemIterator = items.iterator();
        StockItem item = null;
        while (itemIterator.hasNext()) {
            item = itemIterator.next();
            if ((item.isArchiv() && docType.getId() == 1)
                    || (item.isArchiv() && itemTotalCount == 0))
                itemIterator.remove();
        }
    }

    private void setSpinnerLocalizationListeners() {
        spinnerLocalization.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a location clears the scan flag and rebuilds the delivery list for the
                // new location text.
                try {
                    scan_location = false;
                    set_focus_TextCount();
                    filterItemDelivery(itemTotalCount);
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "spinnerLocalization setOnItemClickListener " + e.toString());
                }

            }
        });
    }

    /**
     * Type 2 with picking mode 4 only sets the quantity and does not rebuild any list. Types 1, 5,
     * 7, 11 and 27 do nothing here. For other types, nothing happens when getItemAllDelivery is
     * null or empty. A setting of 0 or more from isCountOnRemove1 replaces iTotalCount as the
     * quantity.
     */
    private void filterItemDelivery(double iTotalCount) {
        int id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        int modePicking = SelectedWarehouseData.getInstance().getModeWzPicking();
        if (id == 2 && modePicking == 4) {
            if (SettingsFragment.isCountOnRemove1(getActivity()) >= 0) {
                ustawIlosc(SettingsFragment.isCountOnRemove1(getActivity()));
            } else {
                ustawIlosc(iTotalCount);
            }
        } else if (id != 5 && id != 7 && id != 1 && id != 11 && id != 27) {
            List<DocumentElement> itemStockDelivery = SelectedWarehouseData.getInstance().getItemAllDelivery();
            if (itemStockDelivery != null && itemStockDelivery.size() > 0) {
                List<DocumentElement> tmpItemDeliveries = new LinkedList<DocumentElement>();
                for (DocumentElement it : itemStockDelivery) {
                    // This resets the edit quantity on every delivery, including ones filtered out
                    // below. These are the element objects from SelectedWarehouseData's list, so
                    // the reset shows wherever that list is used.
                    it.setQuantityEdit(0);
                    if (!TextUtils.isEmpty(spinnerLocalization.getText().toString())) {
                        if (it.getLocation() != null) {
                            // A delivery matches on a case-insensitive equal code, or when its
                            // code followed by ";" appears in the text. For example, "A1;B2;"
                            // matches both A1 and B2. The second test is case-sensitive.
                            if (it.getLocation().getCode().equalsIgnoreCase(spinnerLocalization.getText().toString())
                                    || spinnerLocalization.getText().toString()
                                    .indexOf(it.getLocation().getCode() + ";") > -1) {
                                tmpItemDeliveries.add(it);
                            }
                        }
                    } else {
                        tmpItemDeliveries.add(it);
                    }
                }
                itemDeliveries = tmpItemDeliveries;
                if (SettingsFragment.isCountOnRemove1(getActivity()) >= 0) {
                    ustawIlosc(SettingsFragment.isCountOnRemove1(getActivity()));
                } else {
                    ustawIlosc(iTotalCount);
                }
                // These are cleared only after ustawIlosc, so any text change it causes sees the
                // flags' earlier values.
                addTextChangedListenerDisabled = false;
                itemAfterTextChangedDisabled = false;
                SelectedWarehouseData.getInstance().setItemDelivery(itemDeliveries);
                recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), itemDeliveries, id);
                listViewRecepitItems.setAdapter(recepitsListAdapter);
                // The height depends on the rows, so it is recomputed after each new adapter.
                FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            }
        }
    }

    /**
     * Focus is requested at once, and the drop-down opens 500 ms later on the UI thread. By then
     * the fragment may be detached, hence the null check on the activity.
     */
    private void alwaysOpenropDownOnLocalizationMatch(final AutoCompleteTextView spinnerLocalization) {
        if (locationMap != null && locationMap.size() > 0) {
            spinnerLocalization.requestFocus();
            // The no-argument Handler binds to the calling thread's Looper, so this must be called
            // from a thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    spinnerLocalization.showDropDown();
                                } catch (Exception e) {
                                    Log.e(LomagApplication.APP_TAG, "alwaysOpenropDownOnLocalizationMatch: " + e.toString());
                                }
                            }
                        });
                }
            }, 500);
        }
    }

    /**
     * The adapter must already be set, and each call registers one more observer on it. Items are
     * cast to DocumentElement, so the adapter must hold only those.
     */
    private void alwaysCloseDropDownOnLocalizationMatch(final AutoCompleteTextView spinnerLocalization) {
        spinnerLocalization.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Close the drop-down once the typed text exactly matches the only suggestion
                if (spinnerLocalization.getAdapter().getCount() == 1) {
                    DocumentElement item = (DocumentElement) spinnerLocalization.getAdapter().getItem(0);
                    String code = item.getLocation().getCode();
                    if (spinnerLocalization.getText().toString().equals(code)) {
                        spinnerLocalization.dismissDropDown();
                    }
                }
            }
        });
    }
}
