package com.telbenor.lomag.lomagweb.fragments;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemIssueInfo;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
import com.telbenor.lomag.lomagweb.utils.FormControler;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for entering one element of the current document. It receives GetItemIssueInfo results
 * as the procedure listener, and it is also registered as a key-down listener.
 */
public class AddDocumentElementFragment extends Fragment
        implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {
    private LinearLayout linearLayoutIssueLeftOnStock;
    private LinearLayout linearLayoutAddQuantityAndPrice;

    private TextView textViewQuantityTimesPriceIssueError;
    private EditText editTextIssueQuantity;
    private EditText editTextIssueValue;
    private EditText editTextIssueLeftOnStock;
    private EditText textViewDate;
    /**
     * Deliveries that the issue-quantity watcher allocates for document types 2 and 10. Their
     * quantityEdit values carry the allocation into SelectedWarehouseData.
     */
    private List<DocumentElement> itemDeliveries = new ArrayList<>();
    /**
     * Deliveries used in picking mode (type 2, mode 4) for the unit price and the availability
     * sums.
     */
    private List<DocumentElement> itemDeliveriesAll = new ArrayList<DocumentElement>();
    private StockItem currentItem;
    private double itemTotalCount;

    private List<SerialNumber> chosenSerialNumbers = new ArrayList<SerialNumber>();
    private boolean fromIssueQuantity = false;
    /**
     * Static, so every instance of this fragment shares it. Keys are the location text before the
     * first ';'.
     */
    private static HashMap<String, DocumentElement> locationMap;
    private ListView listViewRecepitItems;
    private ReceiptsListAdapterFragment recepitsListAdapter;
    private EditText editTextCount;
    private EditText editTextRemarks;
    private CheckBox expirationDateCheckBox;

    private EditText editTextValue;
    private AutoCompleteTextView spinnerLocalization;
    private EditText editTextPrice;
    private EditText editTextLotNumber;
    private TextView textViewIssueLeftOnStockLabel;
    private boolean shouldSaveLotNr = true;
    /**
     * Set just before a programmatic setText, so the next afterTextChanged consumes it and returns
     * early.
     */
    boolean itemAfterTextQuantityChangedDisabled = false;

    /**
     * From the user's inputs, create an item that is to be added to the document
     * being entered.
     */
    private DocumentElement createDocElementFromFields() {
        //get the values for the newly created item from the edittext views
        int currentDocTypeId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        String priceStr = editTextPrice.getText().toString().trim();
        String value = editTextValue.getText().toString().trim();
        String countStr = "";

        int docId = currentDocTypeId;
        int doc_sub_type = SelectedWarehouseData.getInstance().getModeWzPicking();
        // In picking mode the price comes from the first delivery of the current item, not from
        // editTextPrice. If no delivery matches, priceStr keeps the editTextPrice text.
        if (docId == 2 && doc_sub_type == 4) {
            // take the unit price from the first delivery of the current item
            List<DocumentElement> itemDelivery = itemDeliveriesAll;
            if (currentItem != null) {
                if (itemDelivery != null) {
                    for (DocumentElement de : itemDelivery) {
                        if (de.getItem() == null) {
                            continue;
                        }
                        if (currentItem.getId() == (de.getItem().getId())) {
                            priceStr = Double.toString(de.getUnitPrice());
                            break;

                        }
                    }
                }
            }

        } else if (docId == 2 || docId == 10) {
            // Types 2 and 10 outside picking mode take the price from the issue value field.
            priceStr = editTextIssueValue.getText().toString().trim();
        }

        // The add block is checked first. When neither block is visible, the count is "0".
        if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
            countStr = editTextCount.getText().toString().trim();
        } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
            countStr = editTextIssueQuantity.getText().toString().trim();
        } else {
            countStr = "0";
        }
        String remarks = editTextRemarks.getText().toString();

        //get current user
        User currentUser = new User();
        // The user carries only its id.
        currentUser.setId(AndroidUserData.getInstance().getUser(getActivity()));

        String location_key = spinnerLocalization.getText().toString();
        try {
            // Text such as "A1;Shelf" becomes the key "A1". A key that is not in locationMap
            // leaves location null.
            if (location_key.contains(";")) {
                location_key = location_key.substring(0, location_key.indexOf(";"));
            }
        } catch (Exception ex) {
            Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
        }

        Location location = null;
        if (locationMap != null && locationMap.containsKey(location_key)) {
            location = locationMap.get(location_key).getLocation();
        }

        //parse document item data to item object
        DocumentElement doc_element = new DocumentElement(getActivity());
        // A price that fails to parse is logged and stays 0. The unit price is set even when it is
        // 0, but only a positive price is copied to the item.
        double priceConv = 0d;
        if (!TextUtils.isEmpty(priceStr)) {
            try {
                priceConv = parseDouble(priceStr);
            } catch (Exception ex) {
                Log.e(LomagApplication.APP_TAG, "createDocElementFromFields " + ex.toString());
            }
            // count price only for valid price
            if (priceConv > 0) {
                // Expects currentItem to be set whenever a positive price is entered.
                currentItem.setPriceFromDoc(priceConv);
            }
        }
        
        doc_element.setItem(currentItem);
        // An empty count means 0.
        doc_element.setCount(countStr.equals("") ? 0 : parseDouble(countStr));
        doc_element.setUnitPrice(priceConv);
        doc_element.setDocument(SelectedWarehouseData.getInstance().getCurrentDocument());
        doc_element.setUser(currentUser);
        doc_element.setRemarks(remarks);
        doc_element.setTotalValue(parseDouble(value));
        doc_element.setSeriesNr(editTextLotNumber.getText().toString());

        doc_element.setLocation(location);
        doc_element.setChosenSerialNumbers(chosenSerialNumbers);

        int docType = SelectedWarehouseData.getInstance().getModeWzPicking();
        // Greedy picking from the selected location, in list order. For a count of 7 and
        // deliveries of 5 and 4, the first gets 5 and the second gets the remaining 2. If stock is
        // short, fewer items are picked than the count, and nothing reports it.
        if (docId == 2 && docType == 4) {
            List<DocumentElement> itemDelivery = SelectedWarehouseData.getInstance().getItemDelivery();
            // if a location is selected, pick up items only from that location,
            // otherwise no deliveries are assigned
            if (location != null) {
                List<DocumentElement> pickedItems = new ArrayList<>();
                // resetujemy dane
                for (DocumentElement de : itemDelivery) {
                    // Clears earlier allocations on the shared delivery objects, so quantities
                    // from a previous pass are not carried over.
                    if (de.getQuantityEdit() > 0) {
                        de.setQuantityEdit(0d);
                    }
                }

                Double totalItemQuantity = doc_element.getCount();
                for (DocumentElement de : itemDelivery) {
                    Location loc = de.getLocation();
                    // Deliveries without a location are never picked here.
                    if (loc == null) {
                        continue;
                    }
                    if (loc.getId() == location.getId()) {
                        if (de.getItem().getId() == currentItem.getId()) {
                            double quantity = de.getCount();
                            if (quantity > 0) {
                                // Only the remainder is taken from a delivery larger than it. A
                                // delivery equal to the remainder is taken whole, and the check
                                // below then stops the loop.
                                if (quantity > totalItemQuantity) {
                                    de.setQuantityEdit(totalItemQuantity);
                                    quantity = 0;
                                    pickedItems.add(de);
                                    break;
                                }
                                de.setQuantityEdit(quantity);
                                pickedItems.add(de);
                                totalItemQuantity -= quantity;
                            }
                            if (totalItemQuantity == 0) {
                                break;
                            }
                        }
                    }
                }

                doc_element.setItemDelivery(pickedItems);
            } else {
                doc_element.setItemDelivery(new ArrayList<DocumentElement>());
            }
        } else if (docId == 2 || docId == 10 || docId == 27) {

            List<DocumentElement> itemDelivery = SelectedWarehouseData.getInstance().getItemDelivery();
            List<DocumentElement> pickedItems = new ArrayList<>();

            for (DocumentElement de : itemDelivery) {
                if (de.getQuantityEdit() > 0) {
                    pickedItems.add(de);
                }
            }
            doc_element.setItemDelivery(pickedItems);
        } else if (docId == 5 || docId == 7) {
            doc_element.setItemDelivery(new ArrayList<DocumentElement>());
        }


        // Expects dd/MM/yyyy text. A date that fails to parse clears both the validation date and
        // the lot number.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatExpiration);
        try {
            if (expirationDateCheckBox.isChecked()) {
                doc_element.setValidationDate(dateFormat.parse(textViewDate.getText().toString()));
            } else {
                doc_element.setValidationDate(null);
            }
        } catch (ParseException e) {
            doc_element.setValidationDate(null);
            doc_element.setSeriesNr(null);
        }
        // When lot data must not be saved, both fields are cleared whatever was entered.
        if (!shouldSaveLotNr) {
            doc_element.setValidationDate(null);
            doc_element.setSeriesNr(null);
        }

        return doc_element;
    }

    private String dateFormatExpiration = "dd/MM/yyyy";

    private void setListenersForIssueFields() {
        editTextIssueQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every text change, including the programmatic one that is skipped below.
                serialPreparation();
                editTextIssueQuantity.setError(null);
                if (itemAfterTextQuantityChangedDisabled) {
                    itemAfterTextQuantityChangedDisabled = false;
                    return;
                }

                double countDouble = parseDouble(editTextIssueQuantity.getText().toString());
                if (currentItem != null) {
                    // Services have no stock, so the left-on-stock field is hidden.
                    if (currentItem.isService()) {
                        editTextIssueLeftOnStock.setVisibility(View.GONE);
                        textViewIssueLeftOnStockLabel.setVisibility(View.GONE);

                    } else {
                        editTextIssueLeftOnStock.setVisibility(View.VISIBLE);
                        textViewIssueLeftOnStockLabel.setVisibility(View.VISIBLE);

                        // Clamps the quantity to the stock. The int cast drops fractions: with
                        // 12.5 in stock, an input of 20 becomes "12". The nested callback from
                        // setText is skipped, and left-on-stock is not recomputed in this pass.
                        if (countDouble > itemTotalCount && !fromIssueQuantity) {
                            // clamp the quantity to the stock; the resulting text change is skipped
                            int count = (int) itemTotalCount;
                            itemAfterTextQuantityChangedDisabled = true;
                            editTextIssueQuantity.setText(String.valueOf(count));
                            fromIssueQuantity = true;
                        } else {
                            if (currentItem != null) {

                                int docId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                                int docType = SelectedWarehouseData.getInstance().getModeWzPicking();
                                Location location = null;

                                String location_key = spinnerLocalization.getText().toString();
                                try {
                                    if (location_key.contains(";")) {
                                        location_key = location_key.substring(0, location_key.indexOf(";"));
                                    }
                                } catch (Exception ex) {
                                    Log.e(LomagApplication.APP_TAG, "createDocElementFromFields - location_key");
                                }

                                if (locationMap != null && locationMap.containsKey(location_key)) {
                                    location = locationMap.get(location_key).getLocation();
                                }

                                // In picking mode with a known location, the entered quantity is
                                // checked against the item's quantity in that location. With 10
                                // available and 4 already on the document, entering 7 gives 4 + 7
                                // > 10, so the error is shown. Matching deliveries are expected to
                                // have a location.
                                if (docId == 2 && docType == 4 && location != null) {
                                    if (itemDeliveriesAll != null) {
                                        double sum_all_qu = 0;
                                        double sum_all_item_quantity = 0;
                                        for (DocumentElement de : itemDeliveriesAll) {
                                            if (de.getItem() == null) {
                                                continue;
                                            }
                                            if (currentItem.getId() == (de.getItem().getId())) {
                                                if (location.getId() == de.getLocation().getId()) {
                                                    sum_all_qu += de.getItemQuantity();
                                                    sum_all_item_quantity += de.getItem().getItemQuantityWZ();
                                                }
                                            }
                                        }


                                        double current_item_quantity = (double) parseDouble(editTextIssueQuantity.getText().toString());

                                        // the quantity may not exceed what is available in the location
                                        if (!currentItem.isService()
                                                && (current_item_quantity > sum_all_qu || (current_item_quantity + sum_all_item_quantity > sum_all_qu))) {
                                            editTextIssueQuantity.setError(getResources().getString(R.string.quantity_greater_than_in_location));
                                        } else {
                                            // Locale.US keeps a dot separator: 12.5 - 3 gives
                                            // "9.50".
                                            editTextIssueLeftOnStock.setText(String.format(Locale.US, "%.2f", (itemTotalCount - countDouble)));
                                        }
                                    }
                                } else {
                                    editTextIssueLeftOnStock.setText(String.format(Locale.US, "%.2f", (itemTotalCount - countDouble)));
                                }
                            } else {
                                editTextIssueLeftOnStock.setText("0.00");
                            }
                        }
                    }
                } else {
                    editTextIssueLeftOnStock.setText("0.00");
                }

                // Reset here, so the suppression applies to a single callback at most.
                if (fromIssueQuantity) {
                    fromIssueQuantity = false;
                }

                if (currentItem != null) {
                    String item_quantity = editTextIssueQuantity.getText().toString();
                    if (!item_quantity.equals("")) {
                        int docId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                        int docType = SelectedWarehouseData.getInstance().getModeWzPicking();
                        // Picking mode ignores the location in this check and compares against the
                        // ordered counts. The value field is overwritten for each matching
                        // delivery, so the last match decides: a price of 2.5 and a quantity of 4
                        // give "10.0".
                        if (docId == 2 && docType == 4) {
                            if (itemDeliveriesAll != null) {
                                double sum_all_qu = 0;
                                double sum_all_item_quantity = 0;
                                for (DocumentElement de : itemDeliveriesAll) {
                                    if (de.getItem() == null) {
                                        continue;
                                    }
                                    if (currentItem.getId() == (de.getItem().getId())) {
                                        if (editTextIssueValue != null) {
                                            editTextIssueValue.setText(String.valueOf(de.getUnitPrice() * parseDouble(item_quantity)));
                                            Log.e(LomagApplication.APP_TAG, "editTextIssueValue : " + editTextIssueValue.getText().toString());
                                        }
                                        sum_all_qu += de.getCount();
                                        sum_all_item_quantity += de.getItem().getItemQuantityWZ();

                                    }
                                }

                                double current_item_quantity = (double) parseDouble(editTextIssueQuantity.getText().toString());
                                if (!currentItem.isService()) {
                                    if (current_item_quantity > sum_all_qu || (current_item_quantity + sum_all_item_quantity > sum_all_qu)) {
                                        editTextIssueQuantity.setError(getResources().getString(R.string.quantity_greater_than_in_order));
                                    }
                                }
                            }

                        } else if (docId == 2 || docId == 10) {
                            double quantity = (double) parseDouble(editTextIssueQuantity.getText().toString());
                            editTextIssueQuantity.setError(null);

                            // This return, and each return below, skips the GetItemIssueInfo call
                            // and the hiding of the error label. For types 2 and 10, the procedure
                            // only runs after a successful allocation.
                            if (quantity == 0) {
                                return;
                            } else if (itemDeliveries != null && itemDeliveries.size() > 0) {
                                double totalQuantityEdit = 0;
                                double totalQuantity = 0;
                                for (DocumentElement de : itemDeliveries) {
                                    totalQuantityEdit += de.getQuantityEdit();
                                    totalQuantity += de.getCount();
                                }

                                // An unchanged total needs no reallocation.
                                if (quantity == totalQuantityEdit) {
                                    return;
                                }

                                double totalItemQuantity = quantity;
                                // First check against all deliveries, whatever their location.
                                if (totalItemQuantity > totalQuantity) {
                                    editTextIssueQuantity.setError(getResources().getString(R.string.maximum_condition_exceeded));
                                    return;
                                }

                                String mode = "";

                                for (DocumentElement de : itemDeliveries) {
                                    if (de.getQuantityEdit() > 0) {
                                        de.setQuantityEdit(0);
                                    }
                                    // The mode is read from the last delivery, so all deliveries
                                    // are assumed to share one.
                                    mode = de.getMode(); // LIFO, FIFO, FEFO
                                }

                                // Any mode other than FIFO allocates from the end of the list. The
                                // list is reversed back once allocation succeeds.
                                if (mode != null && !mode.equals("FIFO")) {
                                    Collections.reverse(itemDeliveries);
                                }

                                // distribute the quantity over deliveries matching the entered location(s)
                                String location = spinnerLocalization.getText().toString().trim();
                                for (DocumentElement de : itemDeliveries) {
                                    double qu = de.getCount();
                                    if (qu > 0) {
                                        // A delivery matches if it has no location, if the
                                        // location text is empty, if its code equals the text
                                        // (ignoring case), or if the text contains the code
                                        // followed by ';'. The text "A1;B2" therefore matches A1
                                        // only.
                                        if (de.getLocation() == null || TextUtils.isEmpty(location) ||
                                                (de.getLocation().getCode().equalsIgnoreCase(location))
                                                        || location.indexOf(de.getLocation().getCode() + ";") > -1) {
                                            // Same greedy rule as in createDocElementFromFields:
                                            // whole deliveries first, then only the remainder from
                                            // the last one.
                                            if (qu > totalItemQuantity) {
                                                de.setQuantityEdit(totalItemQuantity);
                                                totalItemQuantity = 0;
                                                break;
                                            } else {
                                                de.setQuantityEdit(qu);
                                                totalItemQuantity -= qu;
                                            }
                                        }

                                    }
                                    if (totalItemQuantity == 0) {
                                        break;
                                    }
                                }
                                // A leftover quantity means the matching locations cannot cover
                                // the entry. The allocation is then not published.
                                if (totalItemQuantity > 0) {
                                    editTextIssueQuantity.setError(getResources().getString(R.string.maximum_condition_exceeded));
                                    return;
                                } else {

                                    if (mode != null && !mode.equals("FIFO")) {
                                        Collections.reverse(itemDeliveries);
                                    }

                                    // Publishes the allocation. createDocElementFromFields later
                                    // picks the entries whose quantityEdit is > 0.
                                    SelectedWarehouseData.getInstance().setItemDelivery(itemDeliveries);

                                    // uruchomienie listy
                                    recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), itemDeliveries, docId);
                                    listViewRecepitItems.setAdapter(recepitsListAdapter);
                                    // required to display list view properly in scrollview
                                    FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
                                }
                            } else {
                                return;
                            }

                        }


                        // Picking mode never queries issue info. The result is delivered to this
                        // fragment as the listener, and the task runs on the thread pool executor.
                        if (docId != 2 || docType != 4) {
                            GetItemIssueInfo getItemIssueInfo = new GetItemIssueInfo(currentItem.getId(), parseDouble(item_quantity));
                            new ProcedureExecutionAsyncTask(getItemIssueInfo, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
                // Reached only when no early return happened above.
                textViewQuantityTimesPriceIssueError.setVisibility(View.GONE);
            }
        });
    }

}
