package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddDocumentRelationsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemDeliveryProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemPickingProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemWithSameNameBarcodeUnit;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetSerialsForDeliverysProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentRelations;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.FormControler;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AddDocumentElementFragment extends Fragment implements  ProcedureExecutionAsyncTask.ProcedureExecutionListener,
        OnKeyDownListener
{
    /**
     * These are static, so they outlive this fragment instance and are shared by all instances.
     * locationAdapter is cleared only on a start without saved state, and locationMap is replaced
     * on each updateLocations call.
     */
    private static ArrayAdapter<DocumentElement> locationAdapter;
    private static HashMap<String, DocumentElement> locationMap;

    /**
     * itemDeliveriesAll feeds the type 2 mode 4 branch of the serial lookup. itemDeliveries feeds
     * the types other than 2, 10 and 27.
     */
    private List<DocumentElement> itemDeliveries = new ArrayList<DocumentElement>();
    private List<DocumentElement> itemDeliveriesAll = new ArrayList<DocumentElement>();
    private List<SerialNumber> chosenSerialNumbers = new ArrayList<SerialNumber>();

    private ListViewAdapter extListViewAdapter;
    private ReceiptsListAdapterFragment recepitsListAdapter;

    private AutoCompleteTextView autoCompleteTextViewName;
    private AutoCompleteTextView spinnerLocalization;
    private EditText editTextPrice;
    private EditText editTextValue;
    private EditText editTextIssueValue;
    private EditText editTextCount;
    private EditText editTextIssueQuantity;
    private EditText editTextIssueLeftOnStock;
    private EditText editTextBarcode;
    private EditText editTextRemarks;
    private EditText textViewDate;
    private EditText editTextLotNumber;
    private EditText editTextActualState;
    private ImageView imageViewPhoto;
    private TextView textViewPhotoLabel;
    private ImageView imageviewAddLocalization;

    private LinearLayout linearLayoutAddQuantityAndPrice;
    private LinearLayout linearLayoutIssueLeftOnStock;
    private RelativeLayout allButtonsContainer;

    private ListView listViewRecepitItems;

    private MainActivity mainActivity;

    private RelativeLayout relativeLayoutAddAndExit;

    private ProgressBar progressBar;

    private StockItem currentItem;

    /**
     * Compares each shared delivery element that has an item with the form quantity and returns
     * the ok or bad picking message.
     */
    private String budujKomunikatPodsumowanie() {
        String komunikat = "";
        String komunikatFull = "";
        int wiersze = 0;
        List<DocumentElement> docElements = SelectedWarehouseData.getInstance().getItemDelivery();
        for (DocumentElement docElement : docElements)
        {
            StockItem stockItem = docElement.getItem();
            if (stockItem != null)
            {
                double iloscFormularza = 0.0f;

                // For the item being edited, the form quantity is the typed value plus any
                // positive getItemQuantityWZ, while other items use getItemQuantityWZ alone. For
                // example, typed 3, stored 2 and document count 10 give "Name: 5.00/10.00".
                if (currentItem != null && currentItem.getId() == stockItem.getId()) {
                    double ilePobralem;
                    String ilePobralemStr = "0";

                    // The visible layout decides which field holds the quantity, and with neither
                    // visible the quantity stays 0.
                    if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
                        ilePobralemStr = editTextCount.getText().toString().trim();
                    } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
                        ilePobralemStr = editTextIssueQuantity.getText().toString().trim();
                    }
                    if (ilePobralemStr.equals("")) {
                        ilePobralem = 0.0f;
                    } else {
                        ilePobralem = parseDouble(ilePobralemStr);
                    }
                    iloscFormularza += ilePobralem;
                    if (stockItem.getItemQuantityWZ() > 0) {
                        iloscFormularza += stockItem.getItemQuantityWZ();
                    }
                }
                else
                {
                    iloscFormularza += stockItem.getItemQuantityWZ();
                }

                double iloscWZ = docElement.getCount();
                // Only items still short of the element count are listed, and equal or larger form
                // quantities count as complete.
                if ((iloscFormularza != iloscWZ) && (iloscFormularza < iloscWZ))
                {
                    String nowyKomukikat = stockItem.getName() + ": " + String.format(Locale.US,"%.2f", iloscFormularza) + "/" + String.format(Locale.US,"%.2f",iloscWZ);
                    // A text already in the message is not added again, and wiersze counts only
                    // the entries actually appended.
                    if (komunikatFull.indexOf(nowyKomukikat) == -1)
                    {
                        if (!komunikatFull.equals("")) komunikatFull += ", ";
                        wiersze++;
                        komunikatFull += nowyKomukikat;
                    }
                }
            }
        }
        String nazwaDokumentu = SelectedWarehouseData.getInstance().getDocWzNamePicking();
        // With any short entry, the bad message gets the entry count and the picking document
        // name. Otherwise the ok message gets the picking document name and the current document
        // name.
        if (wiersze > 0) {
            komunikat = String.format(getString(R.string.set_picking_bad), String.valueOf(wiersze), nazwaDokumentu) + ": " + komunikatFull;
        }
        else
        {
            komunikat = String.format(getString(R.string.set_picking_ok), nazwaDokumentu, SelectedWarehouseData.getInstance().getCurrentDocument().getDocName());
        }
        return komunikat;
    }
    /**
     * Collects delivery entries for currentItem against the typed quantity, then starts the serial
     * lookup or shows the too-large dialog.
     */
    private void startGetSerialsForDeliverysProcedure() {
        // Stays 0 when neither quantity layout is visible, so any entry list then passes the size
        // check.
        double ilosc = 0.0f;
        if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
            ilosc = parseDouble(editTextCount.getText().toString());
        } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
            ilosc = parseDouble(editTextIssueQuantity.getText().toString());
        }
        List<DocumentElement> itemDeliveryNumbers = new ArrayList<DocumentElement>();
        int idDokumentTypu = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        int modePicking = SelectedWarehouseData.getInstance().getModeWzPicking();
        double sumaTemp = 0.0f;

        if ((idDokumentTypu == 2) && (modePicking == 4))
        {
            Set<Integer> itemsWithSerialsIds = SelectedWarehouseData.getInstance().getItemsWithSerialsIds();
            SelectedWarehouseData.getInstance().getSeriesNrList();
            // Every matching entry is collected from the end of the list with no cap on the sum.
            // currentItem must be set, because it is dereferenced for each non-null element.
            for (int i = itemDeliveriesAll.size() - 1; i > -1; i--)
            {
                DocumentElement dodc = itemDeliveriesAll.get(i);
                if ( (dodc == null) || (dodc.getItem() == null) ) continue;
                if ((currentItem.getId() == dodc.getItem().getId()) && (itemsWithSerialsIds.contains(dodc.getItem().getId())) )
                {
                    // przy chowaniu kopiujemy referencje, a nie klony
                    DocumentElement docEl = itemDeliveriesAll.get(i);
                    itemDeliveryNumbers.add(docEl);
                    sumaTemp += docEl.getCount();
                }
            }
        }
        else if ((idDokumentTypu != 2) && (idDokumentTypu != 10) && (idDokumentTypu != 27)) {
            Set<Integer> itemsWithSerialsIds = SelectedWarehouseData.getInstance().getItemsWithSerialsIds();
            for (int i = itemDeliveries.size() - 1; i > -1; i--) {
                DocumentElement dodc = itemDeliveries.get(i);
                if ((dodc != null) && (dodc.getItem() != null)) {
                    if (currentItem.getId() == dodc.getItem().getId() && (itemsWithSerialsIds.contains(dodc.getItem().getId()))) {
                        // Entries are taken from the end of the list until the running sum reaches
                        // the requested quantity, and the last one taken may overshoot. For
                        // example, requested 5 with counts 3, 3, 3 takes two entries for a sum of
                        // 6.
                        if (sumaTemp < ilosc) {
                            itemDeliveryNumbers.add(itemDeliveries.get(i));
                            sumaTemp += itemDeliveries.get(i).getCount();
                        }
                    }
                }
            }
        }
        else {
            // This branch reads the shared delivery list and does not filter by item id. It sums
            // getQuantityEdit instead of getCount and skips entries whose edit quantity is zero or
            // negative.
            List <DocumentElement> itemDeliveryElements = SelectedWarehouseData.getInstance().getItemDelivery();
            for (int i = itemDeliveryElements.size() - 1; i > -1; i--) {
                if (sumaTemp < ilosc) {
                    DocumentElement dodc = itemDeliveryElements.get(i);
                    if (dodc.getQuantityEdit() > 0) {
                        itemDeliveryNumbers.add(dodc);
                        sumaTemp += dodc.getQuantityEdit();
                    }
                }
            }
        }
        // Proceeds unless the requested quantity exceeds what the collected entries cover, and
        // document type 7 always proceeds. With type 2 in mode 4 the sum is uncapped, so it stops
        // only when the matching entries hold less than requested.
        if (!((ilosc > sumaTemp) && (idDokumentTypu != 7)))
        {
            allButtonsContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            SelectedWarehouseData.getInstance().setCurrentItem(currentItem);
            // Both tasks run on the thread pool, so their results can reach this fragment's
            // listener callbacks in either order.
            if (!((idDokumentTypu == 2) && (modePicking == 4))) startGetItemDeliveryProcedure(currentItem);
            SelectedWarehouseData.getInstance().setIncludedDeliveries(itemDeliveryNumbers);
            GetSerialsForDeliverysProcedure getSerialsForDeliverysProcedure = new GetSerialsForDeliverysProcedure(itemDeliveryNumbers);
            new ProcedureExecutionAsyncTask(getSerialsForDeliverysProcedure, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            showAmountTooLargeDialog();
        }
    }

    private void enableViews(boolean enable) {
        relativeLayoutAddAndExit.setEnabled(enable);
    }

    /**
     * The too-large dialog and the serial cancel path reset the first and third flags to false.
     * Restoring state sets the barcode flag before writing the barcode text.
     */
    boolean itemAfterTextChangedDisabled = false;
    boolean itemAfterBarcodeTextChangedDisabled = false;
    boolean addTextChangedListenerDisabled = false;

private void showChooseSerialNumbersFragment(AppCompatActivity appCompatActivity, int ilePotrzeba, List <SerialNumber> serialNumbers) {
        // Serial numbers already in getSeriesNrList are filtered out by a case-insensitive match.
        // A null or empty input list is passed on unchanged.
        Collection<SerialNumber> skasowane = SelectedWarehouseData.getInstance().getSeriesNrList();
        if ((skasowane != null) && (skasowane.size() > 0))
        {
            // pomijamy numery, ktore sa juz na liscie skasowanych
            if ((serialNumbers!= null) && (serialNumbers.size() > 0))
            {
                List<SerialNumber>  serialNumbersTmp = new ArrayList<SerialNumber>();
                for (SerialNumber ser: serialNumbers)
                {
                    boolean jestJuzOdkancelowany = false;
                    for (SerialNumber skas: skasowane)
                    {
                        if (ser.getSerialNr().equalsIgnoreCase(skas.getSerialNr()))
                        {
                            jestJuzOdkancelowany = true;
                            break;
                        }
                    }
                    if (!jestJuzOdkancelowany) serialNumbersTmp.add(ser);
                }
                // Only the local reference is replaced, and the caller's list is left as it was.
                serialNumbers = serialNumbersTmp;
            }
        }
        ChooseSerialNumbersFragment chooseSerialNumbersFragment = ChooseSerialNumbersFragment.newInstance(ilePotrzeba, serialNumbers, new ChooseSerialNumbersFragment.Listener() {
            @Override
            public void onSerialNumbersChosen(List<SerialNumber> serialNumbers) {
                mainActivity.popBackStack();
                // The chosen serials are kept for the GetItemWithSameNameBarcodeUnit lookup that
                // starts next.
                chosenSerialNumbers = serialNumbers;
                Warehouse warehouse = SelectedWarehouseData.getInstance().getSelectedWarehouse();
                startGetItemWithSameNameBarcodeUnit(currentItem,  warehouse);
            }

            @Override
            public void onSerialNumbersCancel() {
                mainActivity.popBackStack();
                addTextChangedListenerDisabled = false;
                itemAfterTextChangedDisabled = false;
                int idDokumentTypu = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                int modePicking = SelectedWarehouseData.getInstance().getModeWzPicking();
                // Except for types 5 and 7 and for type 2 in mode 4, cancelling restores the list
                // saved in getItemDeliveryBefore and rebuilds the adapter. A null saved list
                // leaves the current one.
                if ((idDokumentTypu != 5) && (idDokumentTypu != 7) && !((idDokumentTypu == 2) && (modePicking == 4)))
                {
                    List<DocumentElement> docElements = SelectedWarehouseData.getInstance().getItemDeliveryBefore();
                    if (docElements != null) {
                        SelectedWarehouseData.getInstance().setItemDelivery(docElements);
                        recepitsListAdapter = new ReceiptsListAdapterFragment(AddDocumentElementFragment.this.getActivity(), docElements, idDokumentTypu);
                        listViewRecepitItems.setAdapter(recepitsListAdapter);
                        FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
                    }
                }
            }
        });
        FragmentTransaction fm = appCompatActivity.getSupportFragmentManager().beginTransaction();
        // Using add rather than replace keeps this fragment and its views under the chooser. The
        // back-stack entry is what the listener pops.
        fm.add(R.id.container, chooseSerialNumbersFragment, ChooseSerialNumbersFragment.class.getName());
        fm.addToBackStack(ChooseSerialNumbersFragment.class.getName());
        fm.commit();
    }

    private void startGetItemWithSameNameBarcodeUnit(StockItem localStockItemDelivery, Warehouse warehouse) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        GetItemWithSameNameBarcodeUnit getItemWithSameNameBarcodeUnit = new GetItemWithSameNameBarcodeUnit(localStockItemDelivery,  warehouse,null);
        new ProcedureExecutionAsyncTask(getItemWithSameNameBarcodeUnit, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

   private void showAmountTooLargeDialog() {
        FragmentActivity activity = getActivity();
        // When detached, nothing is shown and the flags are left as they are.
        if (activity == null) return;
        addTextChangedListenerDisabled = false;
        itemAfterTextChangedDisabled = false;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.stock_level_error))

                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();    }

    private void startGetItemDeliveryProcedure(StockItem localStockItemDelivery) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        String selectedUnit = null;
        boolean delIfZero = false;

        GetItemDeliveryProcedure getItemDeliveryProcedure = new GetItemDeliveryProcedure(localStockItemDelivery, selectedUnit, delIfZero, SelectedWarehouseData.getInstance().getCurrentDocument().getDate(), getActivity() );
        new ProcedureExecutionAsyncTask(getItemDeliveryProcedure, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the picking lookup and, once, adds a relation between the current document and this
     * item id.
     */
    private void startGetItemPickingProcedure(int itemId) {
        allButtonsContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        GetItemPickingProcedure pickingProcedure = new GetItemPickingProcedure(itemId, getActivity());
        new ProcedureExecutionAsyncTask(pickingProcedure, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The relation is added only while getAddWzPicking is false. The flag is set as soon as
        // the task is started, not when it completes, so later calls skip this block.
        if (               !SelectedWarehouseData.getInstance().getAddWzPicking()           )
        {
            ArrayList<DocumentRelations> docRelList = new ArrayList<DocumentRelations>();
            Log.e("id1 ID1",""+SelectedWarehouseData.getInstance().getCurrentDocument().getId());
            Log.e("id2 ID2",""+itemId);

            DocumentRelations docRel = new DocumentRelations();
            docRel.set_id_1(SelectedWarehouseData.getInstance().getCurrentDocument().getId());
            docRel.set_id_type_1(2);
            docRel.set_id_2(itemId);
            docRel.set_id_type_2(15);
            docRel.set_idRelation(13);
            docRelList.add(docRel);
            if (docRelList.size() > 0) {
                AddDocumentRelationsProcedure addDocumentRelationsProcedure = new AddDocumentRelationsProcedure(docRelList,getActivity());
                new ProcedureExecutionAsyncTask(addDocumentRelationsProcedure, AddDocumentElementFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                SelectedWarehouseData.getInstance().setAddWzPicking(true);
            }
        }
    }


    private void editTextCountsetFocus(){
        if (editTextRemarks != null)
            editTextRemarks.requestFocus();
        if(editTextCount!=null) {
            editTextCount.clearFocus();
            editTextCount.requestFocus();
            // setSelection(length, 0) selects the whole text with the cursor at the start, so
            // typing replaces the old value.
            editTextCount.setSelection(editTextCount.getText().length(), 0);

        }

        try {
            Activity act=getActivity();
            if(act==null) return;
            Object systemService = act.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodManager mgr = null;
            if(systemService!=null) {
                mgr = (InputMethodManager) systemService;
            }else {
                return;
            }
            // toggleSoftInput hides the keyboard if it is already shown. A missing activity or
            // service returns without touching it, and any exception is logged and ignored.
            if(mgr!=null) mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } catch (Exception ex){
                Log.e("showSoftKeyboard Exception", ex.toString());
            }
    }// editTextCountsetFocus()

    private void editTextIssueQuantitysetFocus(){
        if (editTextRemarks != null)
            editTextRemarks.requestFocus();
        if(editTextIssueQuantity!=null) {
            editTextIssueQuantity.clearFocus();
            editTextIssueQuantity.requestFocus();
            editTextIssueQuantity.setSelection(editTextIssueQuantity.getText().length(), 0);
        }
        try {
            Activity act=getActivity();
            if(act==null) return;
            Object systemService = act.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodManager mgr = null;
            if(systemService!=null) {
                mgr = (InputMethodManager) systemService;
            }else {
                return;
            }
            if(mgr!=null) mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception ex){
            Log.e("showSoftKeyboard Exception", ex.toString());
        }
    }// editTextIssueQuantitysetFocus()

    private void editTextBarcodesetFocus(){
        if(editTextBarcode!=null) {
            editTextBarcode.clearFocus();
            editTextBarcode.requestFocus();
            editTextBarcode.setSelection(editTextBarcode.getText().length(), 0);
        }
        try {
            Activity act=getActivity();
            if(act==null) return;
            Object systemService = act.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodManager mgr = null;
            if(systemService!=null) {
                mgr = (InputMethodManager) systemService;
            }else {
                return;
            }
            if(mgr!=null) mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception ex){
            Log.e("showSoftKeyboard Exception", ex.toString());
        }
    }

    private void setInstanceStateValues(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // One try covers every field, so the first failure leaves the remaining fields
            // unrestored and is swallowed.
            try {
                spinnerLocalization.setText(savedInstanceState.getString("location"));
                itemAfterBarcodeTextChangedDisabled = true;
                editTextBarcode.setText(savedInstanceState.getString("barcode"));
                autoCompleteTextViewName.setText(savedInstanceState.getString("name"));
                editTextCount.setText(savedInstanceState.getString("quantity"));
                editTextValue.setText(savedInstanceState.getString("value"));
                editTextPrice.setText(savedInstanceState.getString("price"));
                editTextIssueValue.setText(savedInstanceState.getString("value_issue"));
                editTextRemarks.setText(savedInstanceState.getString("remarks"));
                editTextIssueLeftOnStock.setText(savedInstanceState.getString("left_on_stock"));
                textViewDate.setText(savedInstanceState.getString("exp_date"));
                editTextLotNumber.setText(savedInstanceState.getString("lot_nrs"));
                editTextActualState.setText(savedInstanceState.getString("act_state"));
                String pathName = "";
                pathName = savedInstanceState.getString("photo_path");
                // currentItem comes from shared data and must be non-null when a photo path was
                // saved. Otherwise the exception ends restoring at this point.
                currentItem = SelectedWarehouseData.getInstance().getCurrentItem();
                if (pathName != null) {
                    currentItem.setImage(new File(pathName));
                    imageViewPhoto.setVisibility(View.VISIBLE);
                    textViewPhotoLabel.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage("file://" + currentItem.getImage().getAbsolutePath(), imageViewPhoto);
                }
                // Defaults to 1, and a saved value replaces it only if it is non-empty and an
                // integer. Text such as "1.5" fails parsing and leaves 1.
                editTextIssueQuantity.setText("1");
                String valueStr = "1";
                valueStr = savedInstanceState.getString("quantity_issue");

                if (!TextUtils.isEmpty(valueStr)) {
                    int value = Integer.parseInt(valueStr);
                    editTextIssueQuantity.setText(String.valueOf(value));
                }

            } catch (Exception ex) {
            }
            set_focus_location();
        } else {
            // Without saved state, adapters left by an earlier instance are dropped. The static
            // locationAdapter would otherwise survive.
            locationAdapter = null;
            recepitsListAdapter = null;
            extListViewAdapter = null;
        }
    }

    public void updateLocations(List<Location> locations) {
        Location selectedLocation = SelectedWarehouseData.getInstance().getSelectedLocation();
        DocumentType actualDocumentType = SelectedWarehouseData.getInstance().getCurrentDocType();
        ArrayList<DocumentElement> elements = new ArrayList<>();
        // For document type 1, archived locations are removed from the caller's list itself. The
        // selected location is swapped for the entry with the same code, so later reads use the
        // fresh object.
        for (Iterator<Location> iter = locations.iterator(); iter.hasNext();) {
            Location location = iter.next();
            if (actualDocumentType.getId() == 1) {
                if (location.isArchive()) iter.remove();
            }
            if (selectedLocation != null) {
                if (location.getCode().equals(selectedLocation.getCode())) {
                    selectedLocation = location;
                }
            }
        }
        for (Location location : locations) {
            DocumentElement stock = new DocumentElement(getActivity());
            stock.setLocation(location);
            stock.setCount(-1.0f);
            elements.add(stock);
        }

        locationAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, elements);
        locationMap = new HashMap<>();
        for (DocumentElement documentElement : elements) {
            try {
                Log.e("ul gl getCode ", documentElement.getLocation().getCode());
                Log.e("ul gl getCount ", documentElement.getCount()+" ");
            } catch (Exception ex) {
                Log.e("ul de location ", ex.toString());
            }
            // Keyed by location code, so with duplicate codes the later element wins.
            locationMap.put(documentElement.getLocation().getCode(), documentElement);
        }
        locationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        imageviewAddLocalization.setEnabled(true);
        String locationStr = spinnerLocalization.getText().toString();
        spinnerLocalization.setAdapter(locationAdapter);
        // The text typed before the adapter change is put back, then replaced by the selected
        // location's code when there is one.
        spinnerLocalization.setText(locationStr);
        if (selectedLocation != null) {
            spinnerLocalization.setText(selectedLocation.getCode());
        }
        set_focus_TextCount();

        alwaysCloseDropDownOnLocalizationMatch(spinnerLocalization);

    }

    /**
     * Sums the counts and count times unit price. For example, counts 2 and 3 at prices 10 and 4
     * give (5.0, 32.0), and an empty list gives (0.0, 0.0).
     */
    private Pair<Double,Double> getActualStockAndValue(List<DocumentElement> organizedDocumentElementsList) {
        double stockAmount = 0;
        double stockValue = 0;

        for (DocumentElement organizedDocumentElement : organizedDocumentElementsList) {
            stockAmount += organizedDocumentElement.getCount();
            stockValue += organizedDocumentElement.getCount()*organizedDocumentElement.getUnitPrice();
        }

        return new Pair<>(stockAmount, stockValue);
    }

}
