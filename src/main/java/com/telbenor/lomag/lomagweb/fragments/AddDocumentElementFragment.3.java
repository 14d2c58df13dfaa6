package com.telbenor.lomag.lomagweb.fragments;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPWDocumentProposedItemPrice;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPZDocumentProposedItemPrice;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.gs1.ElementStrings;
import com.telbenor.lomag.lomagweb.utils.BeepManager;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the user an interface which allows them to add a Document Element to the current document.
 * It prompts for a name and a barcode.
 */
public class AddDocumentElementFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {

    /**
     * Static, so it is shared by every instance of this fragment.
     */
    private static HashMap <String, DocumentElement> locationMap = null;
    AddDocumentElementFragmentListener mListener;
    public static ArrayAdapter<StockItem> stockItemsAdapter;
    private AutoCompleteTextView autoCompleteTextViewName;
    private EditText textViewDate;
    private EditText editTextLotNumber;
    private EditText editTextCount;
    private EditText editTextIssueQuantity;
    private EditText editTextPrice;
    private EditText editTextIssueValue;
    private TextView textViewActualUnit;
    private TextView textViewIssueUnit;
    private TextView textViewNameError;
    private TextView textViewBarcodeError;
    private AutoCompleteTextView spinnerLocalization;
    private TextView textViewLocationError;
    private TextView textViewQuantityTimesPriceReceiveError;
    private TextView textViewQuantityTimesPriceIssueError;
    private EditText editTextBarcode;
    private HashMap<String, StockItem> itemsFromNames = new HashMap<>();
    private HashMap<String, StockItem> itemsFromCodes = new HashMap<>();
    private StockItem currentItem;

    /**
     * Manager for beep/vibration feedback.
     */
    private BeepManager beepManager;

    private boolean fromItem = false;
    private boolean fromCode = false;

    private ElementStrings.ParseResult gtinToAdd = null;
    private String editTextCountToSet;
    boolean itemAfterTextChangedDisabled = false;

    boolean itemAfterBarcodeTextChangedDisabled = false;

    boolean addTextChangedListenerDisabled = false;

    private String dateFormatExpiration = "dd/MM/yyyy";

    private boolean isLocationValid() {
        int document_type_id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        // Issue documents, types 2 and 10, are checked by isLocationValidOnIssue instead.
        if (SelectedWarehouseData.getInstance().isSupportLocation() && (document_type_id == 2 || document_type_id == 10)) {
            return isLocationValidOnIssue();
        }

        if (SelectedWarehouseData.getInstance().isSupportLocation()) {

            // Only the text before the first ';' is the map key. For example, "A-01;Shelf 3"
            // becomes "A-01".
            String location_key = spinnerLocalization.getText().toString();
            try {
                if (location_key.contains(";")) {
                    location_key = location_key.substring(0, location_key.indexOf(";"));
                }
            } catch (Exception e) {
                Log.e(LomagApplication.APP_TAG, "isLocationValid - location_key");
            }

            DocumentElement docEl = null;

            if (location_key != null && locationMap != null) {
                docEl = locationMap.get(location_key);
            }

            if (docEl == null) {
                textViewLocationError.setText(getString(R.string.location_code_no_loc_error));
                textViewLocationError.setVisibility(View.VISIBLE);
                return false;
            } else {
                textViewLocationError.setVisibility(View.GONE);
            }
        }
        // When locations are not supported, this check always passes.
        return true;
    }

    private boolean isBarcodeValid() {
        // The text is reset each call because the archival branch replaces it.
        textViewBarcodeError.setText(getString(R.string.wrong_barcode));
        textViewBarcodeError.setVisibility(View.GONE);

        String barcode = editTextBarcode.getText().toString().trim().toLowerCase();

        // An empty barcode is valid, since the item can be chosen by name alone.
        if(TextUtils.isEmpty(barcode))
        {
            return true;
        }

        HashMap<String, StockItem> itemsArchival = SelectedWarehouseData.getInstance().getItemsArchival();
        // Archival codes are checked first, so they get their own message even if they are also in
        // itemsFromCodes.
        if (itemsArchival != null && itemsArchival.containsKey(barcode)) {
            beepManager.playBeepSoundAndVibrate();
            textViewBarcodeError.setVisibility(View.VISIBLE);
            textViewBarcodeError.setText(getString(R.string.archival_item));
            Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - areFieldsValid - wrong barcode");
            return false;
        }
        else if (!itemsFromCodes.containsKey(barcode)) {
            beepManager.playBeepSoundAndVibrate();
            textViewBarcodeError.setVisibility(View.VISIBLE);
            Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - areFieldsValid - wrong barcode");
            return false;
        }

        return true;
    }

    private boolean isItemNameValid() {
        // The match is exact and case-sensitive against the known item names.
        if (autoCompleteTextViewName.getText().toString().equals("") || !itemsFromNames.containsKey(autoCompleteTextViewName.getText().toString())) {
            textViewNameError.setVisibility(View.VISIBLE);
            return false;
        }
        textViewNameError.setVisibility(View.GONE);
        return true;
    }


    /**
     * Checks if price, quantity and value (quantity x price or issue quantity x issue price) don't exceed 99999999999
     *
     * @return true if value constraint given above is satisfied, false otherwise
     */
    private boolean isValueConstraintSatisfied() {
        int documentTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        // The limit is 11 nines. For example, a price of 1000000 times a quantity of 100000 gives
        // 1e11, which exceeds it and fails. This method shows the error labels but never hides
        // them.
        final double VALUE_MAX = 99999999999L;

        // Receipt types compare price times count. Issue types 2 and 10 compare issue value times
        // issue quantity. All other types always pass.
        if (documentTypeId == 1 || documentTypeId == 11 || documentTypeId == 5
                || documentTypeId == 7 || documentTypeId == 27) {
            double price = parseDouble(editTextPrice.getText().toString());
            double quantity = parseDouble(editTextCount.getText().toString());

            if (!(price <= VALUE_MAX && quantity <= VALUE_MAX && price * quantity <= VALUE_MAX)) {
                textViewQuantityTimesPriceReceiveError.setVisibility(View.VISIBLE);
                return false;
            }

            return true;
        } else if (documentTypeId == 2 || documentTypeId == 10) {
            double issuePrice = parseDouble(editTextIssueValue.getText().toString());
            double issueQuantity = parseDouble(editTextIssueQuantity.getText().toString());

            if (!(issuePrice <= VALUE_MAX && issueQuantity <= VALUE_MAX && issuePrice * issueQuantity <= VALUE_MAX)) {
                textViewQuantityTimesPriceIssueError.setVisibility(View.VISIBLE);
                return false;
            }

            return true;
        }

        return true;
    }

    /**
     * Checks if the passed fields are valid or not.
     *
     * @return true if the fields contain valid arguments, false otherwise
     */
    private boolean areFieldsValid() {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - areFieldsValid");
        // The checks short-circuit in this order. After the first failure, the later checks and
        // their error labels are not updated.
        return isBarcodeValid() && isItemNameValid() && isLocationValid() && isValueConstraintSatisfied();
    }

    /**
     * Refuses a location change when a listed element of the same item uses the chosen location as
     * source, has a destination, and a delivery with quantityEdit above 0 sits at that
     * destination. If the location is not in the map, the change is allowed.
     */
    private boolean areFieldsValidChange() {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - areFieldsValidChange");

        Location location = null;
        String location_key = spinnerLocalization.getText().toString();
        try {
            if (location_key.contains(";")) {
                location_key = location_key.substring(0, location_key.indexOf(";"));
            }
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
        }

        if (locationMap != null && locationMap.containsKey(location_key)) {
            location = locationMap.get(location_key).getLocation();
        }

        if (location != null) {
            List<DocumentElement> listItemDelivery = SelectedWarehouseData.getInstance().getItemDelivery();
            List<DocumentElement> mListDocElement = SelectedWarehouseData.getInstance().getListDocElemet();

            if (mListDocElement != null && mListDocElement.size() > 0) {
                for (DocumentElement docEl : mListDocElement) {

                    for (DocumentElement deliveryEl : listItemDelivery) {

                        if (deliveryEl.getQuantityEdit() > 0 && docEl.getItem() != null && deliveryEl.getItem().getId() == docEl.getItem().getId()) {
                            Location locDestDocEl = docEl.getLocationDestination();
                            Location locDocEl = docEl.getLocation();
                            Location locDeliveryEl = deliveryEl.getLocation();

                            if (locDestDocEl != null && locDocEl != null && locDestDocEl.getId() > 0 && locDocEl.getId() == location.getId() &&
                                    locDeliveryEl != null && locDeliveryEl.getId() == locDestDocEl.getId()) {

                                // The user is told why the change is refused, and the method
                                // returns false.
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString(R.string.change_location_error))
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                                        .setIcon(android.R.drawable.ic_dialog_alert).show();

                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    private void onBarcodeChanged(String ean, ElementStrings.ParseResult parsedResult, boolean raw_code_changed)
    {
        if (ean == null) {
            ean = "";
        }
        String text = ean.trim().toLowerCase();
        addTextChangedListenerDisabled = false;
        itemAfterTextChangedDisabled = false;

        if (!TextUtils.isEmpty(text) && !text.equalsIgnoreCase("null") && !text.equalsIgnoreCase("NULL")) {

            // Codes of 13 chars, or 14 and more, may be GS1 data or a GTIN, so they are parsed
            // before lookup. Shorter codes are looked up exactly as typed, after trimming and
            // lowercasing.
            if (text.length() >= 14 || text.length() == 13) {
                String number;

                // No parse result was passed and the text was not typed by hand, so the text is
                // parsed here. If parsing yields nothing, number stays null and the text is looked
                // up unchanged.
                if (parsedResult == null && !raw_code_changed) {
                    parsedResult = ElementStrings.parse(text);
                    if (parsedResult == null || parsedResult.isEmpty()) {
                        number = null;
                    } else {
                        number = ElementStrings.getNumber(parsedResult);
                        // A GS1 string with no usable number falls back to the whole text as the
                        // lookup key.
                        if(TextUtils.isEmpty(number))
                        {
                            number = text;
                        }
                    }
                } else if (!raw_code_changed) {
                    number = null;
                } else {
                    number = text;
                }

                if (parsedResult != null && !parsedResult.isEmpty() && number != null && !number.equals("")) {
                    if (editTextBarcode != null && !editTextBarcode.getText().toString().trim().equals(number.trim())) {
                        // The flag is raised just before the programmatic setText, so anything
                        // reacting to that change already sees it set. Keep this order.
                        itemAfterBarcodeTextChangedDisabled = true;
                        editTextBarcode.setText(number);
                    }
                    text = number;
                }
            }

            StockItem mStockItem = null;
            boolean containsKey = false;
            //Wyszukiwanie po numerze EAN. Jesli liczba znakow wynosi 13 - wyszukaj kod konczacy sie podanym 13-znakowym kodem EAN
            if (text.length() >= 14) {
                containsKey = itemsFromCodes.containsKey(text);
                mStockItem = itemsFromCodes.get(text);
            } else if (text.length() == 13) {
                // A 13-char code matches a stored key that ends with it, such as a 14-char key
                // with one extra leading char. HashMap order is unspecified, so if several keys
                // share the suffix, any one of them may be picked.
                for(Map.Entry<String, StockItem> entry : itemsFromCodes.entrySet()) {
                    String key = entry.getKey();

                    if(!TextUtils.isEmpty(key) && key.endsWith(text))
                    {
                        mStockItem = entry.getValue();
                        containsKey = true;
                        break;
                    }
                }

                if(containsKey)
                {
                    itemAfterBarcodeTextChangedDisabled = true;
                    editTextBarcode.setText(text);
                }
            } else {
                containsKey = itemsFromCodes.containsKey(text);
                mStockItem = itemsFromCodes.get(text);
            }

            // Cleared on every scan. It is set only when GS1 data carries a positive quantity, and
            // later it decides whether the total count is fetched.
            editTextCountToSet = null;

            Log.e(LomagApplication.APP_TAG, "onBarcodeChanged -text " + text);

            if (containsKey) {
                Log.e(LomagApplication.APP_TAG, "onBarcodeChanged -fromItem " + fromItem);

                // When the name field chose the item, the name, fields and current item are not
                // overwritten. Only the unit labels below are refreshed.
                if (!fromItem) {
                    try {
                        mListener.onDownloadPhoto(mStockItem);
                        // fromCode is set before the name text is written, so the name change can
                        // be told apart from typing.
                        fromCode = true;

                        autoCompleteTextViewName.setText(mStockItem.getName());

                        if (parsedResult != null && !parsedResult.isEmpty()) {
                            Date bestBeforeDate = ElementStrings.getBestBefore(parsedResult);

                            if (bestBeforeDate != null) {
                                mStockItem.setExpiration_date(bestBeforeDate);

                                if (textViewDate != null) {
                                    SimpleDateFormat myFormat = new SimpleDateFormat(dateFormatExpiration);
                                    String new_date = myFormat.format(bestBeforeDate);
                                    textViewDate.setText(new_date);
                                }
                            }

                            String lot = ElementStrings.getLot(parsedResult);
                            if (lot != null && !TextUtils.isEmpty(lot)) {
                                mStockItem.setLot_number(lot);
                                if (editTextLotNumber != null) {
                                    editTextLotNumber.setText(lot);
                                }
                            }

                            MeasureUnit measureUnit = mStockItem.getMeassureUnit();
                            if (measureUnit != null) {
                                String measure_name = measureUnit.getName().toLowerCase();

                                BigDecimal quantity = ElementStrings.getQuantity(parsedResult, measure_name, getActivity());

                                // Only a quantity above zero is applied. A zero or negative
                                // quantity leaves the count fields alone and lets the total-count
                                // fetch run.
                                if (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0) {
                                    editTextCountToSet = quantity.toString();
                                    if (editTextCount != null) {
                                        editTextCount.setText(quantity.toString());
                                    }

                                    if (editTextIssueQuantity != null) {
                                        editTextIssueQuantity.setText(quantity.toString());
                                    }
                                }
                            }
                        }

                        currentItem = mStockItem;
                        set_focus_location();

                        // The item is published to the shared warehouse data before the delivery
                        // lookup starts.
                        SelectedWarehouseData.getInstance().setCurrentItem(currentItem);
                        int document_type_id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                        int mode = SelectedWarehouseData.getInstance().getModeWzPicking();
                        // The delivery lookup is skipped only for document type 2 in picking mode
                        // 4.
                        if (document_type_id != 2 || mode != 4) {
                            startGetItemDeliveryProcedure(currentItem);

                            // Deliveries are limited by the current document's date.
                            Date maxDate = SelectedWarehouseData.getInstance().getCurrentDocument().getDate();
                            mListener.onGetItemDelivery(currentItem, maxDate);
                        }
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "onBarcodeChanged " + e.toString());
                    }
                }

                MeasureUnit measureUnit = currentItem.getMeassureUnit();
                if (measureUnit != null) {
                    String str_unit_name = measureUnit.getName();
                    if (TextUtils.isEmpty(str_unit_name)) {
                        textViewActualUnit.setText("");
                        textViewIssueUnit.setText("");
                    } else {
                        Log.e(LomagApplication.APP_TAG, "onBarcodeChanged str_unit_name  " + str_unit_name);
                        textViewActualUnit.setText(str_unit_name);
                        textViewIssueUnit.setText(str_unit_name);
                    }
                }
            } else {
                // An unknown code clears the prices but keeps currentItem.
                resetPrices();
            }
        }

        // This also runs for an empty code, using the item chosen earlier.
        if (currentItem != null) {

            int document_type_id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

            // Types 11 and 1 fetch a proposed price instead of the total count. The result arrives
            // through this fragment's listener callback.
            if(document_type_id == 11)
            {
                // pobierz cene sugerowana ... PW
                showProgressBar();
                new ProcedureExecutionAsyncTask(new GetPWDocumentProposedItemPrice(currentItem.getId()), this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            else if(document_type_id == 1)
            {
                // pobierz cene sugerowana ... PZ
                showProgressBar();
                new ProcedureExecutionAsyncTask(new GetPZDocumentProposedItemPrice(currentItem.getId()), this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            else
            {
                // pobieramy ilosc ogolem, jesli ilosc nie zostala ustawiona z kodu i towar nie jest usluga
                if(editTextCountToSet == null && !currentItem.isService()) {
                    showProgressBar();
                    startGetItemsTotalCountProcedure(currentItem, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());
                }
            }
        }
    }


    /**
     * Called after a new item is added to the stock. It selects the item and fills the fields the
     * same way a scan of its barcode would.
     */
    public void hashMapsUpdated(StockItem stItem) {
        stockItemsAdapter.add(stItem);

        autoCompleteTextViewName.setText(stItem.getName());

        // The flag is raised before setText, for the same reason as in onBarcodeChanged.
        itemAfterBarcodeTextChangedDisabled = true;
        editTextBarcode.setText(stItem.getBarcode());

        editTextCountToSet = null;
        addTextChangedListenerDisabled = false;
        itemAfterTextChangedDisabled = false;

        /*
         * Aktualizacja pol danymi z odczytanego kodu GS1.
         */
        if (gtinToAdd != null) {
            Date bestBeforeDate = ElementStrings.getBestBefore(gtinToAdd);

            if (bestBeforeDate != null) {
                stItem.setExpiration_date(bestBeforeDate);

                if (textViewDate != null) {
                    SimpleDateFormat myFormat = new SimpleDateFormat(dateFormatExpiration);
                    String new_date = myFormat.format(bestBeforeDate);
                    textViewDate.setText(new_date);
                }
            }

            String lot = ElementStrings.getLot(gtinToAdd);
            if (lot != null && !TextUtils.isEmpty(lot)) {
                stItem.setLot_number(lot);
                if (editTextLotNumber != null) {
                    editTextLotNumber.setText(lot);
                }
            }

            MeasureUnit measureUnit = stItem.getMeassureUnit();
            if (measureUnit != null) {
                String measure_name = measureUnit.getName().toLowerCase();
                BigDecimal quantity = ElementStrings.getQuantity(gtinToAdd, measure_name, getActivity());

                if (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0) {
                    editTextCountToSet = quantity.toString();

                    if (editTextCount != null) {
                        editTextCount.setText(quantity.toString());
                    }

                    if (editTextIssueQuantity != null) {
                        editTextIssueQuantity.setText(quantity.toString());
                    }
                }
            }
            // Pending GS1 data is applied once and then dropped.
            gtinToAdd = null;
        }

        currentItem = stItem;
        set_focus_location();
        SelectedWarehouseData.getInstance().setCurrentItem(currentItem);

        // The progress bar is shown in every case, even when neither fetch below runs.
        showProgressBar();
        int document_type_id = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        int mode = SelectedWarehouseData.getInstance().getModeWzPicking();
        if (document_type_id != 2 || mode != 4) {
            startGetItemDeliveryProcedure(currentItem);
        }

        // Unlike onBarcodeChanged, this does not check the document type or whether the item is a
        // service.
        if(editTextCountToSet == null)
        {
            startGetItemsTotalCountProcedure(currentItem, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());
        }
    }
}
