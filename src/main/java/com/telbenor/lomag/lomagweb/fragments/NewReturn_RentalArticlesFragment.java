/*
 * Drives a form for returning rented articles: the user picks an item by name, typed barcode or
 * scan, sees how many units are still rented, optionally picks a warehouse location, enters a
 * quantity and saves one return line. Lookups run as asynchronous procedures started from
 * onCreateView, onResume and the item pickers. Every result comes back through
 * onProcedureExecuted, which sends it to a handler by procedure type. Saving chains Add_item,
 * Get_Amounts_AsyncTask, add_Item_values and checkForSerials, then either opens serial entry or
 * creates the document and its line, ending in onAddSaveReturnRentalDocumentElementProcedure. The
 * shared rentalDocumentLines object is filled step by step along that chain, and rentalDocument_ID
 * tells whether a document already exists.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.connect.DBConnectionClass;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddCreateDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddSaveReturnRentalDocumentElementProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemIssueInfo;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsNamesAndCodes;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsRentedListProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsRentedSelectionProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsRentedTotalCount;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSerialNrSupport;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetRentalPriceDefaultProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetRentalUnitsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetSerialNumberSupport;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetItemNameAndCodesResultProcedureAsyncTask;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.Param_Data;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalDocumentLines;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalDocuments;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalUnits;
import com.telbenor.lomag.lomagweb.db.toobjects.Return_Rental_Item_Data;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.BeepManager;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.Keyboard;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;

import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Receives three kinds of callbacks: finished procedures (onProcedureExecuted and
 * onConnectionFailed), the item name and code loader (onGetItemsNamesAndCodesGotResult; the group,
 * contact-person and document-number callbacks have empty bodies here), and hardware keys
 * forwarded by the host through onKeyDown.
 */
public class NewReturn_RentalArticlesFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener,
        GetResultInterface, OnKeyDownListener
{
    private MainActivity mainActivity;
    private NewReturn_RentalArticlesFragmentListener listener;
    private RelativeLayout relativeLayoutAddAndExit;
    private RelativeLayout relativeLayoutAddNext;
    private ProgressBar progressBar;
    private TextView textViewNameError;
    private TextView textViewBarcodeError;
    private TextView textViewLocalization;
    private TextView textViewLocationError;
    private AutoCompleteTextView spinnerLocalization;
    private ImageView imageviewAddLocalization;
    private ImageView imageViewScanLocation;
    private ImageView imageViewScanCode;
    private TextView txt_rented;
    private AutoCompleteTextView autoCompleteTextViewName;
    private EditText editTextBarcode;
    private EditText editTextCount;
    private EditText editTextRemarks;
    private EditText edt_gross_amount;
    private EditText edt_net_amount;

    /**
     * Starts with zero price and zero margin. The GetItemIssueInfo result overwrites both fields,
     * and the unit price derived from them is stored in str_unitPrice, in unitPrice and on
     * rentalDocumentLines.
     */
    private GetItemIssueInfo.Result curItemIssueInfo = new GetItemIssueInfo.Result(0, 0);
    private String str_unitPrice = "0";
    /**
     * Holds the rented lines of the current item in the order the GetItemsRentedListProcedure
     * result lists them, and get_gross_amount_net_amount spreads the entered quantity over them in
     * that order. Picking an item from the name list replaces it with an empty list, so both add
     * buttons refuse to save until the list result has arrived.
     */
    private ArrayList<Return_Rental_Item_Data> rental_item_dataArrayList = new ArrayList<>();
    private ArrayList<StockItem> stockItemsList = new ArrayList<>();
    /**
     * Lookup maps are taken from SelectedWarehouseData each time display_item_adapter or
     * onBarcodeChanged runs. The code map is queried with trimmed, lower-cased text, while the
     * name map is queried with the exact text of the name field.
     */
    private HashMap<String, StockItem> itemsFromNames = new HashMap<>();
    private HashMap<String, StockItem> itemsFromCodes = new HashMap<>();
    /**
     * Static, so the adapter outlives this instance and is replaced whenever display_item_adapter
     * builds a new one. The name field's click listener reads the clicked item from it by
     * position.
     */
    public static ArrayAdapter<StockItem> stockItemsAdapter;

    /**
     * Static, so a later instance of this fragment reuses the location list in onCreateView before
     * onGetLocations has answered. locationMap keys are location codes, and every lookup uses the
     * text before the first ';' of the location field.
     */
    private static ArrayAdapter<DocumentElement> locationAdapter;
    private static HashMap<String, DocumentElement> locationMap;
    private boolean back_full = false;
    /**
     * False until AddCreateDocumentProcedure reports the new document. While false,
     * add_Item_values builds a Document and a DocumentElement in SelectedWarehouseData and goes
     * through checkForSerials instead of saving the line directly.
     */
    private boolean rental_placed = false;
    /**
     * Set by the add-and-exit button and cleared by add-next and by resetPrices. After a saved
     * line it decides between leaving the screen and reopening it for the next article.
     */
    private boolean isExist = false;
    /**
     * True while the item came from the name list, so onBarcodeChanged skips reloading it when the
     * barcode text changes. Every scan path resets it to false first.
     */
    private boolean fromItem = false;
    private boolean isRental_Edited = false;
    /**
     * Once true, onCreateView only re-enables the views and skips finding views, wiring listeners
     * and starting lookups. It is set by set_Serial_Numbers and at the end of onCreateView when a
     * document id is already known.
     */
    private boolean isItem_SN = false;
    /**
     * Marks location text that came from the scanner through setLocation. The location watcher
     * then moves focus to the quantity field once the code matches, and clears the flag.
     */
    private boolean scan_location = false;
    private boolean barcode_isexist = false;

    private RentalDocuments rentalDocuments = new RentalDocuments();
    private RentalDocumentLines rentalDocumentLines = new RentalDocumentLines();
    /**
     * Stays null unless set_Serial_Numbers supplies a collection. It is passed as it stands to
     * AddSaveReturnRentalDocumentElementProcedure and set back to null by resetPrices.
     */
    private Collection<SerialNumber> serial_numbers = null;
    private BeepManager beepManager;

    private StockItem currentItem;
    private double unitPrice = 0;
    private double itemTotalCount = 0;
    private DocumentType docType;
    /**
     * Filled from the GetSerialNumberSupport result for the selected item. Any value above zero
     * makes checkForSerials open the serial entry screen before saving.
     */
    private Integer serialSupport = 0;
    private DocumentElement documentElement;

    private Gson gson = new Gson();
    /**
     * Zero means no document has been created for this return yet. It takes its id from the
     * arguments in onCreate or from the create-document result, and any value above zero sends
     * saves straight to add_RentalDocumentLines.
     */
    private int rentalDocument_ID = 0;

    private static int BASED_ON_NetPrice = 1;
    private static int BASED_ON_GrossPrice = 2;
    private int calculation_basedId = BASED_ON_NetPrice;

    private Handler handler_quantity = new Handler();
    /**
     * handler_location and runnable_location give a delayed focus move to the location field.
     * set_focus_location removes any pending post before posting again, so quick repeated calls
     * lead to a single focus change 500 ms after the last one.
     */
    private Handler handler_location = new Handler();

    /**
     * Totals summed by get_gross_amount_net_amount on a background thread and written to the
     * amount fields in onPostExecute; each run starts them again from zero.
     */
    private double gross_amount = 0f;
    private double net_amount = 0f;
    /**
     * Comma-separated ids of the rented lines the entered quantity was spread over, for example
     * "12,15". It is rebuilt on each amount calculation and handed to the serial entry screen.
     */
    private String str_doc_ids = "";
    /**
     * Rental units loaded from GetRentalUnitsProcedure in onCreateView. The amount calculation
     * looks up a unit's length in minutes and its full-units flag here by id; while the list is
     * empty no unit matches and no amount is added.
     */
    private ArrayList<RentalUnits> rentalUnitsArrayList = new ArrayList<>();
    private Runnable runnable_location = new Runnable() {

        @Override
        public void run() {
            try
            {
                // The runnable runs 500 ms after being posted, when the fragment may already be
                // detached; getActivity then returns null and nothing happens. The focus change
                // itself is sent to the UI thread through runOnUiThread.
                final FragmentActivity activity = getActivity();
                if (activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try
                            {
                                if (spinnerLocalization != null)
                                {
                                    spinnerLocalization.requestFocus();
                                    String str = spinnerLocalization.getText().toString();
                                    if (!TextUtils.isEmpty(str))
                                    {
                                        int length = str.length();
                                        // Puts the caret after the last character so a scanned or
                                        // typed code can be extended without moving the cursor;
                                        // for "A01" the caret goes to position 3.
                                        spinnerLocalization.setSelection(length);
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                Log.e(LomagApplication.APP_TAG, "runnable_location: " + e.toString());
                            }
                        }
                    });
                }
            }
            catch(Exception e)
            {
                Log.e(LomagApplication.APP_TAG, "runnable_location: " + e.toString());
            }
        }
    };


    /**
     * Looks up the item when the barcode field holds a known code
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Lookups use the trimmed lower-cased text, matching how setBarcode and
            // onBarcodeChanged key into itemsFromCodes. The literal text "null", in any case, is
            // treated like an empty field.
            String text =  s.toString().trim().toLowerCase();
            if( !TextUtils.isEmpty( text ) && !text.equalsIgnoreCase( "null" )&& !text.equalsIgnoreCase("NULL") )
            {
                // Only known codes act here. An unknown code typed into the field is left alone
                // until the user presses Done, which reports it through onNoItemWithBarcode.
                // fromItem is cleared so that onBarcodeChanged really loads the item.
                if ( itemsFromCodes.containsKey( s.toString().trim().toLowerCase() ))
                {
                    fromItem = false;
                    Log.e("onBarcodeChanged  afterTextChanged contains text ",s.toString() );
                    onBarcodeChanged( s.toString() );
                }
            }
        }
    };

    /**
     * callback interface for the NewReturn_RentalArticlesFragment
     */
    public interface NewReturn_RentalArticlesFragmentListener
    {
        void onAddNewReturn_RentalArticlesButtonClicked(NewReturn_RentalArticlesFragmentListener f);

        /**
         * Called with a null message whenever a typed or scanned code is absent from
         * itemsFromCodes.
         */
        void onNoItemWithBarcode(String barcode, String message);

        void onScanClickedOnRetrunRentalArticlesFragment();
        void onScanLocationClickedOnReturn_RentalArticlesFragment();
        /**
         * Requested from onCreateView while the form is still disabled; updateLocations is the
         * public method here that fills the location list.
         */
        void onGetLocations();
        /**
         * Called after an item is picked unless the current document type id is 1 or 11. The
         * name-list path passes the current time and the barcode path passes the date of the
         * current document.
         */
        void onGetItemDelivery(StockItem stockItem, Date date);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // rentalDocuments arrives as JSON under "RentalDocuments". An id above zero means the
        // return document already exists, so lines saved here attach to it. A parse failure is
        // only logged, and the fragment keeps its empty defaults.
        super.onCreate(savedInstanceState);

        // The TypeToken gives Gson the target type for fromJson.
        Type resultType = new TypeToken<RentalDocuments>()
        {
        }.getType();

        try {
            Bundle arguments = getArguments();
            if (arguments != null)
            {
                String rentalDocumentsJson = arguments.getString("RentalDocuments");
                if (!TextUtils.isEmpty(rentalDocumentsJson))
                {
                    rentalDocuments = gson.fromJson(rentalDocumentsJson, resultType);
                    if ( rentalDocuments != null )
                    {
                        if ( rentalDocuments.get_idDocument() > 0 )
                        {
                            back_full = false;
                            rentalDocument_ID = rentalDocuments.get_idDocument();

                            // The issued date becomes now; it is sent as the date to
                            // GetItemsRentedTotalCount when an item is picked.
                            Calendar now  =  Calendar.getInstance();
                            Date  dt = new Date(now.getTimeInMillis());

                            rentalDocuments.set_issuedDate( dt);
                            // -1 is the value this class writes for no rental unit and no
                            // location, and add_RentalDocumentLines sets it again before every
                            // save.
                            rentalDocumentLines.set_idRentalUnit(-1);
                            rentalDocumentLines.set_idWarehouseLocation(-1);
                            rentalDocumentLines.set_id_Document(rentalDocument_ID);
                            Log.e(LomagApplication.APP_TAG,"NewReturn_RentalArticlesFragment - onCreate rentalDocument_ID " + rentalDocument_ID);
                        }
                        else
                        {
                            back_full = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment getArguments " + e.toString());
        }
    }

    private void fillItemCount()
    {
        try
        {
             // Shows the double as Java prints it, so a total of 3 appears as "3.0". Afterwards
             // focus moves on through set_focus_location.
             txt_rented.setText(itemTotalCount + "");
        }
        catch (Exception e)
        {
            Log.e(LomagApplication.APP_TAG, "fillItemCount " + e.toString());
        }
        set_focus_location();
    }

    private void setSpinnerLocalizationListeners()
    {
        // Choosing a location from the dropdown is not a scan, so scan_location is cleared before
        // focus moves to the quantity field.
        spinnerLocalization.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try
                {
                    scan_location = false;
                    set_focus_TextCount();

                    DocumentElement loc = locationAdapter.getItem(position);
                }
                catch (Exception e)
                {
                    Log.e(LomagApplication.APP_TAG, "spinnerLocalization setOnItemClickListener " + e.toString());
                }
            }
        });

    }

    public void setDeliveryPrice(List<DocumentElement> documentElements, double docTotalNet, double docTotalGross)
    {
        if(SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 26) // Return Rental document type
        {
            if (SelectedWarehouseData.getInstance().isSupportLocation()){
            }
        }
    }

    /**
     * Rebuilds the location adapter with the summed counts per location
     *
     * @param documentElements document elements whose counts are summed per location
     */
    private void updateLocationsCount(List<DocumentElement> documentElements)
    {
        // Every element's count is added under a default location with id -1, giving a grand
        // total, and again under its own location when that has a non-empty code. For counts A=2
        // and B=3 the map holds default 5, A 2 and B 3. Keys are matched through Location's equals
        // and hashCode, as HashMap requires.
        HashMap<Location,Double> locationsMap = new HashMap<>();
        Location defaultLocation = new Location();
        defaultLocation.setId(-1);

        for(DocumentElement documentElement:documentElements){
            addNewOrUpdate(locationsMap,defaultLocation,documentElement.getCount());
            if(documentElement.getLocation()!=null && !documentElement.getLocation().getCode().isEmpty()){
                addNewOrUpdate(locationsMap,documentElement.getLocation(),documentElement.getCount());
            }
        }

        List<DocumentElement> list = new ArrayList<>();
        // Entries are removed while being copied, so locationsMap ends empty and each location
        // becomes one DocumentElement carrying its summed count.
        for (Iterator<Map.Entry<Location, Double>> it = locationsMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Location, Double> entry = it.next();
            DocumentElement loc = new DocumentElement(getActivity());
            loc.setLocation(entry.getKey());
            loc.setCount(entry.getValue());
            list.add(loc);
            it.remove();
        }

        // The adapter and the code map are rebuilt only while attached, since ArrayAdapter needs a
        // context; when detached, the old static adapter stays in place.
        if(getActivity()!=null) {
            locationAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, list);
            locationMap = new HashMap<>();
            for (DocumentElement loc : list) {
                try
                {
                   Log.e( "updateLocationsCount getLocation  getCode ", loc.getLocation().getCode());
                   Log.e( "updateLocationsCount getLocation  getCount ", loc.getCount() + " ");
                }
                catch (Exception e)
                {
                    Log.e("updateLocationsCount DocumentElement  location ", e.toString());
                }
                locationMap.put(loc.getLocation().getCode(), loc);
            }
            locationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinnerLocalization.setAdapter(locationAdapter);
            spinnerLocalization.setThreshold(1);
            alwaysCloseDropDownOnLocalizationMatch(spinnerLocalization);
        }
    }

    /**
     * Fills the location list from the host. The given list is changed in place: for document type
     * 26 archived locations are removed through the iterator. The list entry whose code equals the
     * warehouse's selected location replaces currentPosition, so that code is shown in the field
     * afterwards.
     */
    public void updateLocations(List<Location> locationList){
        Location currentPosition = SelectedWarehouseData.getInstance().getSelectedLocation();
        DocumentType documentType = SelectedWarehouseData.getInstance().getCurrentDocType();
        List<DocumentElement> list = new ArrayList<>();
        for (Iterator<Location> iterator = locationList.iterator(); iterator.hasNext(); ) {
            Location location = iterator.next();

            if (documentType.getId() == 26 && location.isArchive()){
                iterator.remove();
            }

            if(currentPosition!=null && location.getCode().equals(currentPosition.getCode())){
                currentPosition = location;
            }
        }


        for (Location loc : locationList) {
            DocumentElement documentElement  = new DocumentElement(getActivity());
            documentElement.setLocation(loc);
            // A count of -1 marks plain locations with no summed quantity, unlike the entries
            // built by updateLocationsCount.
            documentElement.setCount(-1);
            list.add(documentElement);
        }
        locationAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, list);
        locationMap = new HashMap<>();
        for (DocumentElement loc : list) {
            try
            {
                Log.e( "updateLocations getLocation  getCode ", loc.getLocation().getCode());
                Log.e( "updateLocations getLocation  getCount ", loc.getCount() + " ");
            }
            catch (Exception e)
            {
                Log.e("updateLocations DocumentElement  location ", e.toString());
            }
            locationMap.put(loc.getLocation().getCode(), loc);
        }

        locationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        imageviewAddLocalization.setEnabled(true);
        // The text is read before the adapter is swapped and written back after it, so a code the
        // user already typed or scanned is kept. A matching selected location then overrides it.
        String value = spinnerLocalization.getText().toString();
        spinnerLocalization.setAdapter(locationAdapter);
        spinnerLocalization.setText(value);
        if (currentPosition != null){
            spinnerLocalization.setText(currentPosition.getCode());
        }

        set_focus_TextCount();

        // Each call registers a new observer on the newly built adapter.
        alwaysCloseDropDownOnLocalizationMatch(spinnerLocalization);
    }

    /**
     * Fix for making sure the dropdown closes on single matching value change.
     * The user will notice no dropdown when there's no other alternative while typing
     *
     * @param spinnerLocalization text view
     */
    private void alwaysCloseDropDownOnLocalizationMatch(final AutoCompleteTextView spinnerLocalization)
    {
        spinnerLocalization.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                // After filtering, when only one location is left and the field already holds
                // exactly its code, the dropdown closes because there is nothing else to choose.
                // With the single match "A01", the text "A01" closes it and the text "A0" leaves
                // it open.
                if(spinnerLocalization.getAdapter().getCount()==1 ){
                    String newLocationCode = ((DocumentElement) spinnerLocalization.getAdapter().getItem(0)).getLocation().getCode();
                    if(spinnerLocalization.getText().toString().equals(newLocationCode)){
                        spinnerLocalization.dismissDropDown();
                    }
                }
            }
        });
    }

    private void set_focus_location()
    {
        // Nothing happens while the name field is empty, so focus only moves once an item is
        // shown. With location support and document type 26, focus goes to the location field
        // after the delay; otherwise it goes straight to the quantity.
        String item_name =  autoCompleteTextViewName.getText().toString();
        item_name.trim();
        if( !TextUtils.isEmpty(item_name) )
        {
            int documentId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
            Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment isSupportLocation: " + SelectedWarehouseData.getInstance().isSupportLocation());
            if (SelectedWarehouseData.getInstance().isSupportLocation())
            {
                if(documentId == 26) // Return Rental
                {
                    try
                    {
                        handler_location.removeCallbacks(runnable_location);
                    }
                    catch (Exception e)
                    {
                        Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment removeCallbacks: " + e.getMessage());
                    }
                    try
                    {
                        handler_location.postDelayed(runnable_location, 500);
                    }
                    catch (Exception e)
                    {
                        Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment postDelayed: " + e.getMessage());
                    }

                }
                else
                {
                    set_focus_TextCount();
                }
            }
            else
            {
                set_focus_TextCount();
            }
        }

    }

    private void set_focus_TextCount()
    {
        String item_name =  autoCompleteTextViewName.getText().toString();
        item_name.trim();
        if( !TextUtils.isEmpty(item_name) )
        {
            // Moves focus to the quantity only for document type 26 and only while an item name is
            // present.
            if(SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 26) // Return Rental
            {
                editTextCountsetFocus();
            }
        }
    }

    private void editTextCountsetFocus()
    {
        // Focus goes briefly to remarks, then the count field is cleared and refocused, so
        // requestFocus takes effect even if the count field already held focus.
        if(editTextRemarks != null)
        {
            editTextRemarks.requestFocus();
        }
        if(editTextCount != null)
        {
            editTextCount.clearFocus();
            editTextCount.requestFocus();
            // setSelection(length, 0) spans the whole text, so the first digit typed replaces the
            // old quantity: "1" is replaced by "5" instead of becoming "15".
            editTextCount.setSelection(editTextCount.getText().length(),0);
        }
        try {
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                Object service = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (service != null) {
                    InputMethodManager imm = (InputMethodManager) service;
                    if (imm != null) {
                        // SHOW_FORCED opens the soft keyboard for the count field; any failure
                        // getting the service is only logged.
                        imm.showSoftInput(editTextCount, InputMethodManager.SHOW_FORCED);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("showSoftKeyboard Exception",e.toString());
        }
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception e)
    {
        Log.i(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment - onConnectionFailed - procedure:" + procedure);
        // Passes the failure to MainActivity only while attached; after detaching it is logged and
        // dropped.
        FragmentActivity activity = getActivity();
        if (activity != null)
            ((MainActivity) activity).onConnectionFailed(procedure, listener, e);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host must be a MainActivity and implement
            // NewReturn_RentalArticlesFragmentListener; otherwise the ClassCastException is
            // rethrown with a message naming this fragment. Both onAttach overloads set the same
            // two fields in the same way.
            mainActivity = (MainActivity)context;
            listener = (NewReturn_RentalArticlesFragmentListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NewReturn_RentalArticlesFragment");
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mainActivity = (MainActivity) activity;
            listener = (NewReturn_RentalArticlesFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewReturn_RentalArticlesFragment");
        }
    }

    private void setActionBar() {
        int title;
        docType = SelectedWarehouseData.getInstance().getCurrentDocType();
        // Type 25 shows rental_title, type 26 shows return_rental_title, and any other type shows
        // the app name. The up button is enabled and the main menu and refresh are hidden. It
        // casts getActivity(), so it must run while attached.
        if(docType.getId() == 25){
            title = R.string.rental_title;
        }
        else if (docType.getId() == 26)
        {
            title = R.string.return_rental_title;
        }
        else{
            title = R.string.app_name;
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);

        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment onStop ");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment onStart ");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment onPause ");
    }

    @Override
    public void onResume() {
        Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment onResume ");

        // Each resume reloads the item names and codes and the rented item selection, so changes
        // made elsewhere show up. It then re-enables the inputs that onCreateView disabled.
        setActionBar();

        final Warehouse warehouseCurrent = SelectedWarehouseData.getInstance().getSelectedWarehouse();
        startGetItemsNamesAndCodesProcedure(warehouseCurrent);
        Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment onResume isItem_SN " + isItem_SN);
        startGetItemsRentedSelectionProcedure();
        enableViews(true);

        super.onResume();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedState) {
        View view = inflater.inflate(R.layout.fragment_return_rental_add_articles, null);
        Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment onCreateView ");
        beepManager = new BeepManager(getActivity());

        beepManager.updatePrefs();

        Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment onCreateView isItem_SN " + isItem_SN);
        // First creation builds the whole form. The views start disabled with the progress bar
        // showing, and onResume enables them.
        if ( isItem_SN == false )
        {
            findViews(view);
            enableViews(false);
            setData();
            showProgressBar();
            listener.onGetLocations();

            // A location adapter left by an earlier instance is shown at once; updateLocations
            // replaces it when the host responds.
            if(locationAdapter!=null){
                spinnerLocalization.setAdapter(locationAdapter);
                imageviewAddLocalization.setEnabled(true);
            }
            spinnerLocalization.setThreshold(0);
            startGetRentalUnitsProcedure();
            setAddItemsListener();

            display_item_adapter();
            setSpinnerLocalizationListeners();
            SelectedWarehouseData.getInstance().setAddingDocumentElementFlag(false);
            SelectedWarehouseData.getInstance().setItemAddedToInv(null);
            SelectedWarehouseData.getInstance().setFirstTimeAddingItems(true);

            autoCompleteTextViewName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking an item starts five lookups: rented lines, rented total, serial
                    // support, issue info and default rental price. Their results arrive in any
                    // order, and each handler updates only its own part of the form.
                    Log.e(LomagApplication.APP_TAG, "position: " + position);
                    Log.e(LomagApplication.APP_TAG, "getCount: " + stockItemsAdapter.getCount());

                    final StockItem item = stockItemsAdapter.getItem(position);
                    // Reset to empty until the rented list result arrives, so saving before then
                    // shows no_item_to_return.
                    rental_item_dataArrayList = new ArrayList<>();

                    int id_cont_person = rentalDocuments.get_idAccount();
                    String str_accountID = null;
                    // The account filter is sent only for ids above zero; otherwise it stays null.
                    if(id_cont_person > 0)
                    {
                        str_accountID = String.valueOf(id_cont_person);
                    }

                    String document_number = null;
                    startGetItemsRentedListProcedure(document_number, item.getId());
                    startGetItemsRentedTotalCount(item.getId(),rentalDocuments.get_issuedDate(),str_accountID);
                    startGetSerialNrSupport(item.getId());

                    fromItem = true;
                    currentItem = item;
                    // The watcher is detached while the barcode is filled in, so setting the
                    // item's own barcode does not run onBarcodeChanged again.
                    editTextBarcode.removeTextChangedListener(textWatcher);
                    editTextBarcode.setText(item.getBarcode());
                    editTextBarcode.addTextChangedListener(textWatcher);


                    Log.e(LomagApplication.APP_TAG, "get_idDocument: " + rentalDocuments.get_idDocument());
                    Log.e(LomagApplication.APP_TAG, "item_getId: " + item.getId() );
                    Log.e(LomagApplication.APP_TAG, "item getName: " + item.getName() );
                    Log.e(LomagApplication.APP_TAG, "item getBarcode: " + item.getBarcode() );
                    Log.e(LomagApplication.APP_TAG, "item getBuyPrice: " + item.getBuyPrice() );
                    Log.e(LomagApplication.APP_TAG, "item getSellPrice: " + item.getSellPrice());
                    Log.e(LomagApplication.APP_TAG, "item get_sugestedPurcahsePrice: " + item.get_sugestedPurcahsePrice());

                    SelectedWarehouseData.getInstance().setCurrentItem(item);
                    display_item_data(item);

                    String text = editTextCount.getText().toString();
                    // The quantity text is read through parseDouble, so an empty field counts as 0
                    // and "2," becomes 2.0.
                    GetItemIssueInfo procedureItemInfo = new GetItemIssueInfo(currentItem.getId(), parseDouble(text));
                    new ProcedureExecutionAsyncTask(procedureItemInfo, NewReturn_RentalArticlesFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                    GetRentalPriceDefaultProcedure procedure_default_price = new GetRentalPriceDefaultProcedure(String.valueOf(currentItem.getId()));
                    new ProcedureExecutionAsyncTask( procedure_default_price, NewReturn_RentalArticlesFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );

                    int documentId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                    // Delivery info is requested for every document type except ids 1 and 11.
                    if(documentId!=1 ){
                        if(documentId!=11 ){
                            listener.onGetItemDelivery(item,new Date());
                        }
                    }
                }
            });
            // Outside manual scan mode the scanner opens as soon as the form is built.
            if(!SettingsFragment.isManualScanMode(getActivity())){
                fromItem = false;
                listener.onScanClickedOnRetrunRentalArticlesFragment();
            }
        }
        else
        {
            enableViews(true);
        }

        // Once a document id is known, later onCreateView calls on this instance take the short
        // path.
        if( rentalDocument_ID > 0 )
        {
            isItem_SN = true;
        }

        return view;
    }

    /**
     * Switches the item inputs and both add buttons together. setAddItemsListener disables them
     * during a save, and each failure path turns them back on. The location field is not part of
     * this set.
     */
    private void enableViews(boolean enabled){
        imageViewScanCode.setEnabled(enabled);
        autoCompleteTextViewName.setEnabled(enabled);
        editTextBarcode.setEnabled(enabled);
        editTextCount.setEnabled(enabled);
        editTextRemarks.setEnabled(enabled);
        txt_rented.setEnabled(enabled);
        editTextRemarks.setEnabled(enabled);
        relativeLayoutAddAndExit.setEnabled(enabled);
        relativeLayoutAddNext.setEnabled(enabled);
    }

    private void findViews(View view)
    {

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        relativeLayoutAddAndExit = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddAndExit);
        relativeLayoutAddNext = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddNext);
        textViewNameError = (TextView) view.findViewById(R.id.textViewNoNameError);
        textViewBarcodeError = (TextView) view.findViewById(R.id.textViewNoBarcodeError);
        textViewLocalization = (TextView) view.findViewById(R.id.textViewLocation);
        textViewLocationError = (TextView) view.findViewById(R.id.textViewLocationError);
        spinnerLocalization = (AutoCompleteTextView) view.findViewById(R.id.spinnerWarehouseLocation);
        imageviewAddLocalization = (ImageView) view.findViewById(R.id.imageViewAddLocation);
        imageViewScanLocation = (ImageView) view.findViewById(R.id.imageViewScanLocation);
        imageViewScanCode = (ImageView) view.findViewById(R.id.imageViewScanCode);
        txt_rented = (TextView) view.findViewById(R.id.txt_rented);
        autoCompleteTextViewName = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextViewName);
        editTextBarcode = (EditText) view.findViewById(R.id.editTextDialogBarcode);
        editTextCount = (EditText) view.findViewById(R.id.editTextCount);
        editTextRemarks = (EditText) view.findViewById(R.id.editTextRemarks);
        edt_gross_amount = (EditText) view.findViewById(R.id.edt_gross_amount);
        edt_net_amount = (EditText) view.findViewById(R.id.edt_net_amount);


        // Later setText calls on the barcode field run through textWatcher unless it is detached
        // first, as the name-list click does.
        editTextBarcode.addTextChangedListener( textWatcher );

        spinnerLocalization.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Validates the location as it is typed. The part before the first ';' is looked
                // up in locationMap, so "A01;2" checks "A01". A known code hides the error and, if
                // it was scanned, moves focus to the quantity; an unknown code shows
                // location_code_no_loc_error. Nothing is checked while the map is null or empty.
                String location = s.toString();
                location.trim();

                textViewLocationError.setVisibility(View.GONE);
                if ( !TextUtils.isEmpty( location ) && !location.equalsIgnoreCase( "null" )&& !location.equalsIgnoreCase("NULL") )
                {
                    if(locationMap != null && !locationMap.isEmpty())
                    {
                        String location_key_val = location;
                        try
                        {
                            if (location_key_val.contains(";"))
                            {
                                int key_pos = location_key_val.indexOf(";");
                                location_key_val = location_key_val.substring(0, key_pos);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e(LomagApplication.APP_TAG,"addTextChangedListener - afterTextChanged");
                        }
                        DocumentElement loc = locationMap.get(location_key_val);

                        int documentId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                        if (SelectedWarehouseData.getInstance().isSupportLocation()&& documentId == 26) // Return Rental
                        {

                            if(loc != null)
                            {
                                Log.e("loc.getCount() ", loc.getCount() + " ");
                                if(scan_location){
                                    set_focus_TextCount();
                                    scan_location = false;
                                }
                                textViewLocationError.setVisibility(View.GONE);
                            }
                            else {
                                textViewLocationError.setText(getString(R.string.location_code_no_loc_error));
                                textViewLocationError.setVisibility(View.VISIBLE);
                            }
                        }
                        else{
                            if(loc != null){
                                textViewLocationError.setVisibility(View.GONE);
                                if(scan_location){
                                    set_focus_TextCount();
                                    scan_location = false;
                                }

                            }
                            else {
                                textViewLocationError.setText(getString(R.string.location_code_no_loc_error));
                                textViewLocationError.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                }
            }

        });
        spinnerLocalization.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // For the accepted action codes, a non-empty location just moves focus to the
                // quantity without a lookup, and an empty field goes through isLocationValid.
                // Returning true stops the action from being handled further.
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (actionId == EditorInfo.IME_FLAG_NO_EXTRACT_UI)) {

                    String location = spinnerLocalization.getText().toString();
                    location.trim();

                    if ( !TextUtils.isEmpty( location ) && !location.equalsIgnoreCase( "null" )&& !location.equalsIgnoreCase("NULL") )
                    {
                        textViewLocationError.setVisibility(View.GONE);
                        set_focus_TextCount();
                    }
                    else
                    {
                        isLocationValid();
                    }
                    return true;
                }
                return false;
            }
        });

        editTextBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // On Done, a known code loads the item, an unknown one is reported to the host
                // through onNoItemWithBarcode, and an empty field only clears the barcode error.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String text = editTextBarcode.getText().toString();
                    text = text.trim();
                    if( !TextUtils.isEmpty( text ) && !text.equalsIgnoreCase( "null" )&& !text.equalsIgnoreCase("NULL") )
                    {
                        editTextBarcode.setSelection(text.length());
                        if ( itemsFromCodes.containsKey( text.trim().toLowerCase() ))
                        {
                            fromItem = false;
                            onBarcodeChanged( text );
                        }
                        else
                        {
                            barcode_isexist = true;
                            listener.onNoItemWithBarcode( editTextBarcode.getText().toString(), null );
                        }
                    }
                    else
                    {
                        isBarcodeValid();
                    }
                    return true;
                }
                return false;
            }
        });
        editTextCount.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                     // Done on the quantity recalculates the amounts without saving, but only when
                     // the count is above zero and not above the rented total shown. With 3
                     // rented, entering 5 shows returned_amount_exceeds, and entering 0 does
                     // nothing.
                     String str_curent_quantity = editTextCount.getText().toString().trim();
                     String str_quantity = txt_rented.getText().toString().trim();
                     if( !TextUtils.isEmpty( str_curent_quantity ) && !( Double.parseDouble(str_curent_quantity) <= 0 ))
                     {
                         if (Double.parseDouble(str_curent_quantity) > Double.parseDouble(str_quantity))
                         {
                             Toast.makeText(getActivity(), getString(R.string.returned_amount_exceeds), Toast.LENGTH_LONG).show();
                         }
                         else
                         {
                             showProgressBar();
                             new Get_Amounts_AsyncTask(false).execute();
                         }
                     }
                    return true;
                }
                return false;
            }
        });

        // Both scan buttons only ask the host to start scanning; the results come back through
        // setBarcode and setLocation.
        imageViewScanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromItem = false;
                listener.onScanClickedOnRetrunRentalArticlesFragment();
            }
        });
        imageViewScanLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onScanLocationClickedOnReturn_RentalArticlesFragment();
            }
        });
    }

    /**
     * Sets scan_location before setText, so the location watcher, which runs inside setText,
     * treats the code as scanned. Does nothing before the views exist.
     */
    public void setLocation(String location) {
        if (spinnerLocalization != null) {
            scan_location = true;
            spinnerLocalization.setText(location);
            set_focus_TextCount();
        }
    }

    private void setData()
    {
        // Location controls are visible only when the warehouse supports locations and the
        // document type is 26. In every case the add-location image stays hidden and is disabled
        // until updateLocations enables it.
        int documentId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

        boolean supportLocation = SelectedWarehouseData.getInstance().isSupportLocation();
        Log.e(LomagApplication.APP_TAG, "isSupportLocation: " + supportLocation);
        Log.e(LomagApplication.APP_TAG, "documentId: " + documentId);
        if(supportLocation)
        {
            if(documentId == 26) // Return Rental
            {
                imageviewAddLocalization.setVisibility(View.GONE);

                textViewLocalization.setVisibility(View.VISIBLE);
                spinnerLocalization.setVisibility(View.VISIBLE);

                imageViewScanLocation.setVisibility(View.VISIBLE);
            }
            else
            {
                textViewLocalization.setVisibility(View.GONE);
                spinnerLocalization.setVisibility(View.GONE);
                imageviewAddLocalization.setVisibility(View.GONE);
                imageViewScanLocation.setVisibility(View.GONE);
            }
        }
        else
        {
            textViewLocalization.setVisibility(View.GONE);
            spinnerLocalization.setVisibility(View.GONE);
            imageviewAddLocalization.setVisibility(View.GONE);
            imageViewScanLocation.setVisibility(View.GONE);
        }
        imageviewAddLocalization.setEnabled(false);
    }


    private void setAddItemsListener() {

        relativeLayoutAddAndExit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // isExist records which button was pressed. The inputs are disabled while the save
                // runs, and with no rented lines loaded they are re-enabled and no_item_to_return
                // is shown.
                isExist = true;
                enableViews(false);
                if ( rental_item_dataArrayList.size() > 0 )
                {
                    Add_item();
                }
                else
                {
                    enableViews(true);
                    Toast.makeText(getActivity(), getString(R.string.no_item_to_return), Toast.LENGTH_LONG).show();
                }
            }
        });

        relativeLayoutAddNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                isExist = false;
                enableViews(false);
                if ( rental_item_dataArrayList.size() > 0 )
                {
                    Add_item();
                }
                else
                {
                    enableViews(true);
                    Toast.makeText(getActivity(), getString(R.string.no_item_to_return), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private boolean isLocationValidOnIssue()
    {
        // With no location map there is nothing to check, so the location counts as valid. An
        // empty field is also valid and means no location. Otherwise the text before the first ';'
        // must be a known code.
        if(locationMap != null && !locationMap.isEmpty()) {
            String location = spinnerLocalization.getText().toString().trim();
            String location_key_val = spinnerLocalization.getText().toString().trim();

            if(location.isEmpty())
            {
                return true;
            }

            try
            {
                if (location_key_val.contains(";"))
                {
                    int key_pos = location_key_val.indexOf(";");
                    location_key_val = location_key_val.substring(0, key_pos);
                }
            }
            catch (Exception e)
            {
                Log.e(LomagApplication.APP_TAG,"isLocationValidOnIssue - location_key");
            }


            DocumentElement loc = locationMap.get(location_key_val);

            if (loc == null) {
                textViewLocationError.setText(getString(R.string.location_code_no_loc_error));
                textViewLocationError.setVisibility(View.VISIBLE);
                return false;
            } else {
                textViewLocationError.setVisibility(View.GONE);
            }
        }
        return true;
    }

    private boolean isLocationValid() {
        int documentId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        // For document type 26 an empty location is allowed through isLocationValidOnIssue. For
        // other types with location support, the text before the first ';' must match a code in
        // locationMap. Without location support the method returns true.
        if (SelectedWarehouseData.getInstance().isSupportLocation()&& documentId == 26) // Return Rental
        {
            return isLocationValidOnIssue();
        }
        if (SelectedWarehouseData.getInstance().isSupportLocation())
        {

            String location_key_val = spinnerLocalization.getText().toString();
            try
            {
                if (location_key_val.contains(";"))
                {
                    int key_pos = location_key_val.indexOf(";");
                    location_key_val = location_key_val.substring(0, key_pos);
                }
            }
            catch (Exception e)
            {
                Log.e(LomagApplication.APP_TAG,"isLocationValid - location_key");
            }


            DocumentElement loc = locationMap.get(location_key_val);

            if (loc == null) {
                textViewLocationError.setText(getString(R.string.location_code_no_loc_error));
                textViewLocationError.setVisibility(View.VISIBLE);
                return false;
            } else {
                textViewLocationError.setVisibility(View.GONE);
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int pressedKeyCode, KeyEvent keyEvent) {
        // Keys are compared with the shortcuts configured in settings. A matching key is consumed
        // even when its button is disabled, so it is not passed on to other handlers.
        if(pressedKeyCode == Keyboard.getKeyCode(SettingsFragment.getInsertNextShortcut(getActivity()))){
            if (relativeLayoutAddNext.isEnabled())
                relativeLayoutAddNext.performClick();
            return true;
        }
        if(pressedKeyCode == Keyboard.getKeyCode(SettingsFragment.getSaveAndExitShortcut(getActivity()))){
            if (relativeLayoutAddAndExit.isEnabled())
                relativeLayoutAddAndExit.performClick();
            return true;
        }
        return false;
    }

    /**
     * Adds the quantity to a location already in the map, else puts the location with that quantity
     * @param locationsCountMap  : key is the location, value is the quantity (double)
     * @param location : location whose quantity is updated
     * @param quantity : quantity to add
     */
    private void addNewOrUpdate(HashMap<Location,Double> locationsCountMap, Location location, double quantity){
        // For a map holding L=2, adding 3 to L stores 5; a location not yet in the map is stored
        // with the quantity alone.
        if (locationsCountMap.containsKey(location)){
            locationsCountMap.put(location,locationsCountMap.get(location)+quantity);
        }else{
            locationsCountMap.put(location, quantity);
        }
    }

    private boolean isBarcodeValid() {
        // An empty barcode is valid because the item can be chosen by name. An unknown one beeps,
        // takes focus and shows the barcode error.
        if (TextUtils.isEmpty(editTextBarcode.getText().toString())) {
            textViewBarcodeError.setVisibility(View.GONE);
            return true;
        }

        if (!itemsFromCodes.containsKey(editTextBarcode.getText().toString().trim().toLowerCase())) {
            beepManager.playBeepSoundAndVibrate();
            editTextBarcode.requestFocus();
            textViewBarcodeError.setVisibility(View.VISIBLE);
            Log.i(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment - areFieldsValid - wrong barcode");
            return false;
        }
        textViewBarcodeError.setVisibility(View.GONE);
        return true;
    }

    //region Handling form scenario
    private boolean areFieldsValid() {
        Log.i(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment - areFieldsValid");

        // && stops at the first failing check, so only that field's error is shown and it gets
        // focus. The order is barcode, then name, then location.
        return isBarcodeValid() && isItemNameValid() && isLocationValid();
    }


    private boolean isItemNameValid() {
        // The name must match a key of itemsFromNames exactly, including case.
        if (!autoCompleteTextViewName.getText().toString().equals("") &&
                itemsFromNames.containsKey(autoCompleteTextViewName.getText().toString())) {
            textViewNameError.setVisibility(View.GONE);
            return true;
        }
        autoCompleteTextViewName.requestFocus();
        textViewNameError.setVisibility(View.VISIBLE);

        return false;
    }
    //endregion

    private void resetPrices()
    {
        // Returns the form to its start state after a save or an unknown code. The item is
        // cleared, the amounts and rented total are set to "0.00", the quantity goes back to "1"
        // and focus goes to the empty barcode field. Outside manual scan mode the scanner opens
        // again.
        enableViews(true);
        SelectedWarehouseData.getInstance().setCurrentItem(null);
        currentItem = null;
        serial_numbers = null;

        autoCompleteTextViewName.setText("");
        editTextBarcode.setText("");
        editTextRemarks.setText("");

        edt_gross_amount.setText("0.00");
        edt_net_amount.setText("0.00");
        txt_rented.setText("0.00");
        editTextCount.setText("1");

        isExist = false;

        int pos = editTextBarcode.getText().toString().length();
        editTextBarcode.requestFocus();
        editTextBarcode.setSelection(pos);

        textViewNameError.setVisibility(View.GONE);
        textViewBarcodeError.setVisibility(View.GONE);
        if(!SettingsFragment.isManualScanMode(getActivity())){
            fromItem = false;
            listener.onScanClickedOnRetrunRentalArticlesFragment();
        }
    }

    private void display_item_data(final StockItem item)
    {
            try {

                // Shows the name and moves focus to the quantity with its text selected. Each item
                // lookup result calls this again, so focus returns to the quantity every time.
                autoCompleteTextViewName.setText(item.getName());
             } catch (Exception e) {
                Log.e("display_item_data  ", e.toString());
            }
        editTextCountsetFocus();
        textViewNameError.setVisibility(View.GONE);
        textViewBarcodeError.setVisibility(View.GONE);
    }

    private void onGetItemsRentedListProcedure(GetItemsRentedListProcedure procedure) {
        // The new rented lines trigger a recalculation without saving, so the amount fields follow
        // the selected item.
        rental_item_dataArrayList = procedure.getRental_items();
        new Get_Amounts_AsyncTask(false).execute();
    }

    private void onGetItemsRentedSelectionProcedure(GetItemsRentedSelectionProcedure procedure) {
        stockItemsList = procedure.getItems();
        display_item_adapter();
    }

    private void display_item_adapter() {
        // Re-reads both item maps from SelectedWarehouseData and builds the name adapter only when
        // items and a context are present. A barcode already in the field is replayed through
        // setBarcode, so a code scanned before the maps loaded is resolved once they arrive.
        try {
            itemsFromCodes = SelectedWarehouseData.getInstance().getItemsFromCodes();
            itemsFromNames = SelectedWarehouseData.getInstance().getItemsFromNames();
            if (itemsFromNames != null && stockItemsList.size() > 0) {
                if (getActivity() != null) {
                    stockItemsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, stockItemsList);
                    autoCompleteTextViewName.setAdapter(stockItemsAdapter);
                    autoCompleteTextViewName.setThreshold(1);
                }
            }

            String barcod = editTextBarcode.getText().toString();
            if (!TextUtils.isEmpty(barcod)) {
                setBarcode(barcod);
            }
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "display_item_adapter " + e.toString());
        }
    }

    public void setBarcode(String barcode_str)
    {
        try
        {
            // Entry point for scanned codes. Null becomes empty, and the code is lower-cased
            // before being written to the field. A known code loads the item, while an unknown one
            // is reported to the host. Exceptions are only logged.
            String code = barcode_str == null ? "" : barcode_str;
            code = code.trim();
            if( !TextUtils.isEmpty( code ) && !code.equalsIgnoreCase( "null" )&& !code.equalsIgnoreCase("NULL") )
            {
                if (editTextBarcode != null)
                {
                    code = code.toLowerCase();
                    editTextBarcode.setText( code );
                    if ( itemsFromCodes.containsKey( code ))
                    {
                        onBarcodeChanged( code );
                    }
                    else
                    {
                        barcode_isexist = true;
                        listener.onNoItemWithBarcode( editTextBarcode.getText().toString(), null );
                    }
                }
            }
            else
            {
                isBarcodeValid();
            }
        }
        catch (Exception e)
        {
            Log.e(LomagApplication.APP_TAG, "setBarcode " + e.toString());
        }
    }

    private void startGetItemsRentedListProcedure(String document_number, int item_id)
    {
        showProgressBar();
        String str_accountID = null;

        // The account filter is sent only when the document has an account id, and rented lines
        // are requested as of now.
        if(rentalDocuments.get_idAccount() != 0)
        {
            str_accountID = String.valueOf(rentalDocuments.get_idAccount());
        }

        if(!TextUtils.isEmpty(str_accountID))
        {
            Log.e(LomagApplication.APP_TAG, "[startGetItemsTotalCountProcedure] str_accountID: " + str_accountID );
        }
        GetItemsRentedListProcedure pro = new GetItemsRentedListProcedure(document_number, item_id,new Date(), str_accountID);
        new ProcedureExecutionAsyncTask(pro, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetItemsRentedSelectionProcedure()
    {
        final Warehouse warehouseCurrent = SelectedWarehouseData.getInstance().getSelectedWarehouse();
        showProgressBar();
        String str_accountID = null;
        if(rentalDocuments.get_idAccount() != 0)
        {
            str_accountID = String.valueOf(rentalDocuments.get_idAccount());
        }

        if(!TextUtils.isEmpty(str_accountID))
        {
            Log.e(LomagApplication.APP_TAG, "[startGetItemsTotalCountProcedure] str_accountID: " + str_accountID );
        }
        Log.e(LomagApplication.APP_TAG, "[startGetItemsTotalCountProcedure] warehouse.getId: " + warehouseCurrent.getId() );

        // Loads the items that can be returned for this document's account in the selected
        // warehouse. The result replaces stockItemsList and rebuilds the name adapter.
        GetItemsRentedSelectionProcedure pro = new GetItemsRentedSelectionProcedure(new Date(), str_accountID, warehouseCurrent);
        new ProcedureExecutionAsyncTask(pro, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetItemsRentedTotalCount(int item_id, Date date, String str_accountID)
    {
        GetItemsRentedTotalCount capped = new GetItemsRentedTotalCount(item_id,date, str_accountID);
        new ProcedureExecutionAsyncTask(capped, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetSerialNrSupport(int item_id) {
        GetSerialNumberSupport procedure = new GetSerialNumberSupport(item_id);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts a chain. The result set goes to GetItemNameAndCodesResultProcedureAsyncTask, whose
     * callback rebuilds the name adapter and then runs GetItemsWithSerialNrSupport. That last
     * result hides the progress bar shown here.
     */
    private void startGetItemsNamesAndCodesProcedure(Warehouse warehouse) {
        showProgressBar();
        new ProcedureExecutionAsyncTask(new GetItemsNamesAndCodes(warehouse), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetItemsWithSerialNrSupportProcedure() {
        new ProcedureExecutionAsyncTask(new GetItemsWithSerialNrSupport(null), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onGetItemsNamesAndCodesProcedure(ResultSet resultSet) {
        GetItemNameAndCodesResultProcedureAsyncTask task = new GetItemNameAndCodesResultProcedureAsyncTask(this, resultSet);
        task.execute();
    }

    @Override
    public void onGetItemsNamesAndCodesGotResult() {
        try {
            display_item_adapter();
        } catch (Exception e) {
            Log.e("onGetItemsWithSerialNrSupportProcedure  ", e.toString());
        }
        startGetItemsWithSerialNrSupportProcedure();
    }

    private void onGetItemsWithSerialNrSupportProcedure() {
    }

    private double parseDouble(String text) {
        // Accepts decimal commas: "2,5" becomes 2.5, and a trailing separator is completed, so
        // "2," reads as 2.0. Empty text gives 0. Other unreadable text still throws
        // NumberFormatException.
        if (text.isEmpty()) {
            return 0;
        }
        text = text.replace(',', '.');
        if (text.charAt(text.length() - 1) == '.') {
            text += "0";
        }
        if (text.charAt(text.length() - 1) == ',') {
            text += "0";
        }
        return Double.parseDouble(text);
    }

    private void showOKDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.show();

    }

    @Override
    public void onProcedureExecuted(Object obj, Procedure procedure)
    {
        // Serial support is checked on its own, before the chain of else-ifs in which each
        // procedure type goes to one handler.
        if (procedure instanceof GetSerialNumberSupport)
        {
            serialSupport = (Integer) obj;
        }

        if (procedure instanceof GetItemsRentedTotalCount)
        {
            onGetItemsRentedTotalCount( (GetItemsRentedTotalCount) procedure);
        }
        else if (procedure instanceof GetItemsNamesAndCodes)
        {
            onGetItemsNamesAndCodesProcedure((ResultSet) obj);
        }
        else if (procedure instanceof GetItemsWithSerialNrSupport)
        {
            hideProgressBar();
            onGetItemsWithSerialNrSupportProcedure();
       }
       else if (procedure instanceof GetRentalUnitsProcedure)
        {
            onGetRentalUnitsProcedureExecuted((GetRentalUnitsProcedure) procedure);
        }
        else  if (procedure instanceof GetItemIssueInfo)
        {
            GetItemIssueInfo.Result result = (GetItemIssueInfo.Result) obj;

            curItemIssueInfo.profitMargin = result.profitMargin;
            curItemIssueInfo.unitPrice = result.unitPrice;
            // The price is the unit price plus its margin share: unitPrice 10 and profitMargin 0.2
            // give "12.0". unitPrice becomes 12.0 and is stored on the line, where add_Item_values
            // later reads it as the element's unit price.
            str_unitPrice = String.valueOf(curItemIssueInfo.unitPrice +  curItemIssueInfo.unitPrice * curItemIssueInfo.profitMargin);
            unitPrice = Double.parseDouble(str_unitPrice);

            rentalDocumentLines.set_unitPrice(unitPrice);

            display_item_data(currentItem);
        }
        else  if (procedure instanceof GetRentalPriceDefaultProcedure)
        {
            onGetRentalPriceDefaultProcedure((GetRentalPriceDefaultProcedure)procedure);
        }
        else if (procedure instanceof AddCreateDocumentProcedure)
        {
            onAddCreateDocumentProcedure( (AddCreateDocumentProcedure) procedure);
        }
        else if (procedure instanceof AddSaveReturnRentalDocumentElementProcedure)
        {
            onAddSaveReturnRentalDocumentElementProcedure((AddSaveReturnRentalDocumentElementProcedure) procedure);
        }
        else if (procedure instanceof GetItemsRentedSelectionProcedure)
        {
            onGetItemsRentedSelectionProcedure((GetItemsRentedSelectionProcedure) procedure);
        }
        else if (procedure instanceof GetItemsRentedListProcedure)
        {
            // Progress is hidden before the list handler starts a recalculation with
            // Get_Amounts_AsyncTask(false).
            hideProgressBar();
            onGetItemsRentedListProcedure((GetItemsRentedListProcedure) procedure);
        }
    }

    @Override
    public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> groupItemsList) {

    }

    @Override
    public void onGetContactPersonsGotResult(ArrayList<ContactPerson> contactPersonsList) {

    }

    @Override
    public void onGetMatchingDocNrProcedureResult(ArrayList<Document> matchingDocNrList) {

    }

    /**
     * Being used for the situation in which the barcode is scanned and it is matched to an item
     *
     * @param barcode_str scanned barcode
     */
    private void onBarcodeChanged(String barcode_str)
    {
        try
        {
            String text =  barcode_str == null ? "" : barcode_str;
            text = text.trim().toLowerCase();

            Log.e("onBarcodeChanged  text fromItem",text + " " + fromItem);

            // The maps are re-read here because a scan can arrive before this instance copied them
            // in display_item_adapter.
            itemsFromCodes = SelectedWarehouseData.getInstance().getItemsFromCodes();
            itemsFromNames = SelectedWarehouseData.getInstance().getItemsFromNames();

            if( !TextUtils.isEmpty( text ) && !text.equalsIgnoreCase( "null" )&& !text.equalsIgnoreCase("NULL") )
            {
                if ( itemsFromCodes.containsKey( text ))
                {
                    // An item chosen from the name list is not loaded again. A scanned or typed
                    // code starts the same five lookups as a name-list pick. An unknown non-empty
                    // code clears the form through resetPrices.
                    if( !fromItem )
                    {
                        StockItem item = itemsFromCodes.get(text);
                        autoCompleteTextViewName.setText(item.getName());
                        currentItem = item;
                        Log.e(LomagApplication.APP_TAG, "onBarcodeChanged item getId: " + item.getId());
                        SelectedWarehouseData.getInstance().setCurrentItem(item);

                        int id_cont_person = rentalDocuments.get_idAccount();
                        String str_accountID = null;
                        if(id_cont_person > 0)
                        {
                            str_accountID = String.valueOf(id_cont_person);
                        }

                        startGetItemsRentedListProcedure(null, item.getId());
                        startGetItemsRentedTotalCount(item.getId(),rentalDocuments.get_issuedDate(),str_accountID);
                        startGetSerialNrSupport(item.getId());

                        String text_quantity = editTextCount.getText().toString();

                        GetItemIssueInfo procedureItemInfo = new GetItemIssueInfo(currentItem.getId(), parseDouble(text_quantity));
                        new ProcedureExecutionAsyncTask(procedureItemInfo, NewReturn_RentalArticlesFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        GetRentalPriceDefaultProcedure procedure_default_price = new GetRentalPriceDefaultProcedure(String.valueOf(currentItem.getId()));
                        new ProcedureExecutionAsyncTask( procedure_default_price, NewReturn_RentalArticlesFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );

                        display_item_data(item);

                        int documentId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
                        if(documentId!=1 ){
                            if(documentId!=11 ){
                                // Unlike the name-list path, delivery info here uses the date of
                                // the current document.
                                listener.onGetItemDelivery(item, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());
                            }
                        }
                    }
                }
                else
                {
                    resetPrices();
                }
            }
        }
        catch (Exception e)
        {
            Log.e("onBarcodeChanged  ", e.toString());
        }
    }

    private void executeProcedure(Procedure procedure) {
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void Add_item()
    {
        String text = editTextCount.getText().toString();
        String str_rented =  txt_rented.getText().toString().trim();
        // The form must pass the barcode, name and location checks first. Services skip the limit
        // on rented units; for other items a quantity above the rented total, such as 3 against
        // "2.0", shows returned_amount_exceeds. Zero, negative or empty quantities show
        // price_times_quantity_lower_bound. Every refusal re-enables the inputs.
        if (areFieldsValid())
        {
            boolean isService = currentItem.isService();
            if( !TextUtils.isEmpty(text) && !( Double.parseDouble(text) <= 0 ) )
            {
                if ( !isService && Double.parseDouble(text) > Double.parseDouble(str_rented)  )
                {
                    Toast.makeText(getActivity(), getString(R.string.returned_amount_exceeds), Toast.LENGTH_LONG).show();
                    enableViews(true);
                }
                else
                {
                    showProgressBar();

                    // Passing true makes the task run add_Item_values after the amounts are
                    // written, so the line is built from freshly computed totals.
                    new Get_Amounts_AsyncTask(true).execute();
                }
            }
            else
            {
                Toast.makeText(getActivity(), getString(R.string.price_times_quantity_lower_bound), Toast.LENGTH_LONG).show();
                enableViews(true);
            }
        }
        else
        {
            enableViews(true);
        }
    }

    private void add_Item_values() {
        try
        {
                Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment - rentalDocument_ID " + rentalDocument_ID);

                Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment item_getId: " + currentItem.getId() );
                Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment item getName: " + currentItem.getName() );
                Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment item getName: " + currentItem.getName() );

                // The location id is taken from locationMap using the text before the first ';'.
                // No match, or an id of zero or less, is stored as -1.
                String location_key_val = "";
                try
                {
                    location_key_val = spinnerLocalization.getText().toString();
                    if (location_key_val.contains(";"))
                    {
                        int key_pos = location_key_val.indexOf(";");
                        location_key_val = location_key_val.substring(0, key_pos);
                    }
                }
                catch (Exception e)
                {
                    Log.e(LomagApplication.APP_TAG,"Add_item - location_key");
                }



                Location warehouseLocation  =  null;

                if( locationMap != null && locationMap.containsKey(location_key_val) )
                {
                    warehouseLocation = locationMap.get(location_key_val).getLocation();
                }

                if (warehouseLocation == null)
                {
                    rentalDocumentLines.set_idWarehouseLocation(-1);
                }
                else
                {
                    if( warehouseLocation.getId() <= 0)
                    {
                        rentalDocumentLines.set_idWarehouseLocation(-1);
                    }
                    else
                    {
                        rentalDocumentLines.set_idWarehouseLocation(warehouseLocation.getId());
                    }
                }

                // Prices and amounts are parsed back from the formatted amount fields. The net
                // field fills both net price and net amount, and the gross field fills both gross
                // values. A fresh GUID and a zero discount are set each time.
                rentalDocumentLines.set_net_price(Double.parseDouble(edt_net_amount.getText().toString()));
                rentalDocumentLines.set_gross_price(Double.parseDouble(edt_gross_amount.getText().toString()));


                rentalDocumentLines.set_idItem(currentItem.getId());
                rentalDocumentLines.set_Quantity(Double.parseDouble(editTextCount.getText().toString()));

                rentalDocumentLines.set_net_amount(Double.parseDouble(edt_net_amount.getText().toString()));
                rentalDocumentLines.set_gross_amount(Double.parseDouble(edt_gross_amount.getText().toString()));

                rentalDocumentLines.set_idUser(AndroidUserData.getInstance().getUser(getActivity()));
                rentalDocumentLines.set_Remarks(editTextRemarks.getText().toString());

                rentalDocumentLines.setGuid(Constants_Data.getGuid());
                rentalDocumentLines.set_discount(0);

                // Before the document exists, a Document built from rentalDocuments and a
                // DocumentElement for this line are placed in SelectedWarehouseData, and
                // checkForSerials decides whether serial numbers are needed. Once the document
                // exists, the line is saved directly when its id is known.
                if( !rental_placed )
                {
                    User user = new User();
                    user.setId(AndroidUserData.getInstance().getUser(getActivity()));

                    DocumentElement docElement = new DocumentElement(getActivity());
                    docElement.setItem(currentItem);
                    docElement.setCount(rentalDocumentLines.get_Quantity());
                    docElement.setUnitPrice(rentalDocumentLines.get_unitPrice());
                    docElement.setDocument(SelectedWarehouseData.getInstance().getCurrentDocument());
                    docElement.setUser(user);
                    docElement.setRemarks(rentalDocumentLines.get_Remarks());
                    docElement.setTotalValue(0);
                    docElement.setValidationDate(null);
                    docElement.setSeriesNr(null);

                    if(warehouseLocation == null)
                    {
                        docElement.setLocation(null);
                    }
                    else
                    {
                        docElement.setLocation(warehouseLocation);
                    }

                    Document doc = new Document();
                    doc.setName(rentalDocuments.get_documentNumber());
                    doc.setDocumentType(SelectedWarehouseData.getInstance().getCurrentDocType());
                    doc.setDate(new Date());
                    doc.setRemarks(rentalDocuments.get_remarks());
                    doc.setContactPerson(rentalDocuments.getContactPerson());
                    doc.setWarehouse(SelectedWarehouseData.getInstance().getSelectedWarehouse());
                    doc.setUser(user);

                    SelectedWarehouseData.getInstance().setCurrentDocument(doc);
                    SelectedWarehouseData.getInstance().setCurrentDocType(doc.getDocumentType());
                    checkForSerials(docElement, true);
                }
                else
                {
                    if( rentalDocument_ID > 0 )
                    {
                        add_RentalDocumentLines();
                    }
                }
        }
        catch (Exception e)
        {
            // Any failure while building the line, such as amount text Double.parseDouble cannot
            // read, hides progress and re-enables the form so the user can try again.
            Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment - Add_item " + e.toString());
            hideProgressBar();
            enableViews(true);
        }
    }

    private void add_RentalDocumentLines()
    {
        if ( rentalDocumentLines != null )
        {
            // Each save gets a new GUID. The rental unit is sent as -1, and any location id of
            // zero or below becomes -1. serial_numbers is sent as it stands, possibly null.
            rentalDocumentLines.setGuid(Constants_Data.getGuid());
            rentalDocumentLines.set_idRentalUnit(-1);
            if ( rentalDocumentLines.get_idWarehouseLocation() <= 0 )
                rentalDocumentLines.set_idWarehouseLocation(-1);
            executeProcedure( new AddSaveReturnRentalDocumentElementProcedure(rentalDocumentLines, serial_numbers, getActivity() ) );
        }
    }

    public void set_Serial_Numbers(Collection<SerialNumber> serObj)
    {
        // Called by the host with serial numbers from the serial entry screen. The current item is
        // cleared. The line is then saved to the existing document; with no id yet, the document
        // is created first and onAddCreateDocumentProcedure saves the line.
        isItem_SN = true;
        serial_numbers = null;
        serial_numbers = serObj;
        SelectedWarehouseData.getInstance().setCurrentItem(null);
        currentItem = null;
        if ( serial_numbers != null )
        {
            for (SerialNumber serialNumber : serial_numbers)
            {
                String str_getSerialNr = serialNumber.getSerialNr();
                if (!TextUtils.isEmpty(str_getSerialNr))
                {
                    Log.e(LomagApplication.APP_TAG, "NewReturn_RentalArticlesFragment str_getSerialNr " + str_getSerialNr);
                }
            }
        }
        if( rentalDocument_ID > 0 )
        {
            add_RentalDocumentLines();
        }
        else
        {
            add_Rental();
        }

    }

    private void add_Rental()
    {

        if( rentalDocuments != null )
        {
            // Only creates the document; the line follows when onAddCreateDocumentProcedure
            // receives the new id.
            executeProcedure( new AddCreateDocumentProcedure(rentalDocuments, getActivity() ) );
        }
    }


    private void checkForSerials(DocumentElement docElement, boolean saveAndExit) {
        // With serial support, the element and the finish flag go to SelectedWarehouseData and the
        // serial screen opens with ceil(count) entries, so 2.5 units ask for 3; the numbers come
        // back through set_Serial_Numbers. Without it, the line is saved at once, creating the
        // document first if needed.
        if (serialSupport > 0)
        {
            SelectedWarehouseData.getInstance().setCurrentDocElement(docElement);
            SelectedWarehouseData.getInstance().setFinish(saveAndExit);
            ((MainActivity) getActivity()).showAddSerialNrFragment((int) Math.ceil(docElement.getCount()),docElement,saveAndExit,str_doc_ids);
        }
        else
        {
            if( rentalDocument_ID > 0 )
                add_RentalDocumentLines();
            else
                add_Rental();
        }
    }


    private void get_gross_amount_net_amount()
    {
        // Runs in doInBackground, so its JDBC query stays off the UI thread. The entered quantity
        // is spread over the rented lines in order: each line takes up to its own quantity and
        // passes the rest on. With lines of 2 and 5 and a return of 4, the first line takes 2, the
        // second takes 2, and a third line would get nothing.
        str_doc_ids = "";
        ArrayList<Param_Data> param_data_list = new ArrayList<>();


        gross_amount = 0;
        net_amount = 0;
        double return_quantity = 0;
        double limit_quantity = 0;
        double edit = 0;
        Date rental_date = null;
        RentalUnits rentalUnits = null;
        String str_Quantity = editTextCount.getText().toString().trim();
        if ( TextUtils.isEmpty(str_Quantity) )
        {
            str_Quantity = "0";
        }
        limit_quantity = Double.parseDouble(str_Quantity);
        // For a zero or empty quantity no lines are touched, both totals stay 0 and an empty
        // parameter list is stored.
        if ( limit_quantity > 0 )
        {

            Param_Data param_data = new Param_Data();

            Log.e("get_gross_amount_net_amount rental_item_dataArrayList  ", "" + rental_item_dataArrayList.size());
            double factor = 0;
            for (int i = 0; i < rental_item_dataArrayList.size(); i++)
            {
                Log.e("get_gross_amount_net_amount i  ", "" + i);
                Return_Rental_Item_Data return_rental_item_data = rental_item_dataArrayList.get(i);

                int rental_item_getId = return_rental_item_data.getId();
                Log.e("get_gross_amount_net_amount rental_item_getId  ", "" + rental_item_getId);

                Log.e("get_gross_amount_net_amount rental_item str_getDocument_number  ", "" + return_rental_item_data.getDocument_number());

                double limit = return_rental_item_data.getQuantity();
                double edit_value = return_rental_item_data.getEdit_value();
                double priceNet = return_rental_item_data.getNet_price();
                double priceGross = return_rental_item_data.getGross_price();
                rental_date = return_rental_item_data.getRental_date();

                edit = 0;
                Log.e("get_gross_amount_net_amount rental_item limit  ", "" + limit);
                Log.e("get_gross_amount_net_amount rental_item edit  ", "" + edit_value);

                // Once the quantity is used up, later lines get -1 markers and are skipped by the
                // return_quantity >= 0 checks below.
                if (limit_quantity <= 0)
                {
                    return_quantity = -1;
                    limit_quantity = -1;
                    edit = -1;
                }
                else
                {
                    param_data = new Param_Data();
                    param_data.setIntParam(String.valueOf(rental_item_getId));
                    param_data.setDecParam(String.valueOf(edit_value));
                    // edit is what this line takes and return_quantity is what remains. Limit 5
                    // with 2 left gives edit 2 and remainder 0; limit 2 with 4 left gives edit 2
                    // and remainder 2. Equal values give edit equal to the limit and remainder 0.
                    if( limit > limit_quantity)
                    {
                        Log.e("get_gross_amount_net_amount rental_item  ", " less");

                        return_quantity = 0;
                        edit = limit_quantity;
                        param_data.setDecParam(String.valueOf(edit));
                    }
                    else
                    {
                        if ( limit < limit_quantity)
                        {
                            Log.e("get_gross_amount_net_amount rental_item  ", " greater");
                            return_quantity = limit_quantity - limit;
                            edit = limit;
                            param_data.setDecParam(String.valueOf(edit));
                        }
                        else
                        {
                            Log.e("get_gross_amount_net_amount rental_item  ", " equall");
                            return_quantity = limit_quantity - limit;
                            edit = limit;
                            param_data.setDecParam(String.valueOf(edit));
                        }
                    }

                    Log.e("get_gross_amount_net_amount rental_item edit after  ", "" + edit);

                    if ( TextUtils.isEmpty(str_doc_ids) )
                    {
                        str_doc_ids = String.valueOf(return_rental_item_data.getId());
                    }
                    else
                    {
                        str_doc_ids += "," + return_rental_item_data.getId();
                    }
                    // the quantity left over goes to the next rented line
                    limit_quantity = return_quantity;
                }
                Log.e("get_gross_amount_net_amount rental_item return_quantity  ", "" + return_quantity);
                Log.e("get_gross_amount_net_amount rental_item edit  ", "" + edit);
                // Lines with a remainder of zero or more and a rental date are priced. The line
                // that uses up the quantity still counts, since its remainder is 0.
                if ( return_quantity >= 0 && rental_date != null)
                {
                    RentalDocumentLines rentalDocumentLines_amount = new RentalDocumentLines();
                    PreparedStatement stmt = null;
                    try
                    {
                        // Reads the rows of dbo.RentalDocumentLines linked to this rented line
                        // through the shared static connection. When several rows match, the last
                        // row's values are kept, and its VAT id is copied to the line being saved.
                        // Closing the statement in finally also closes its result set, as JDBC
                        // specifies.
                        stmt = DBConnectionClass.connection.prepareStatement("SELECT * FROM dbo.RentalDocumentLines WHERE IDRelatedDocumentLine = ?");
                        stmt.setInt(1, rental_item_getId);
                        ResultSet result = stmt.executeQuery();
                        if (result != null) {
                            Log.e("get_gross_amount_net_amount result.getFetchSize() ", "" + result.getFetchSize());
                            while (result.next())
                            {
                                try
                                {
                                    rentalDocumentLines_amount.set_id(result.getInt("IDRentalDocumentLine"));
                                    rentalDocumentLines_amount.set_id_Document(result.getInt("IDRelatedDocumentLine"));
                                    rentalDocumentLines_amount.set_net_price(result.getDouble("PriceNet"));
                                    rentalDocumentLines_amount.set_gross_price(result.getDouble("PriceGross"));

                                    rentalDocumentLines_amount.set_net_deposite(result.getDouble("DepositNet"));
                                    rentalDocumentLines_amount.set_gross_deposite(result.getDouble("DepositGross"));

                                    rentalDocumentLines_amount.set_idVat(result.getInt("IDVat"));
                                    rentalDocumentLines_amount.set_idRentalUnit(result.getInt("IDRentalUnit"));

                                    rentalDocumentLines.set_idVat(rentalDocumentLines_amount.get_idVat());

                                    Log.e("get_gross_amount_net_amount rentalDocumentLines_amount_getId  ", "" + rentalDocumentLines_amount.get_id());
                                    Log.e("get_gross_amount_net_amount rentalDocumentLines_amount_get_idVat  ", "" + rentalDocumentLines_amount.get_idVat());
                                }
                                catch (Exception e)
                                {
                                    Log.e("get_gross_amount_net_amount result ", e.toString());
                                }
                            }
                        }
                    }
                    catch (SQLException e)
                    {
                        Log.e("get_gross_amount_net_amount PreparedStatement SQLException ", e.toString());
                    }
                    catch (Exception e)
                    {
                        Log.e("get_gross_amount_net_amount PreparedStatement Exception ", e.toString());
                    }
                    finally
                    {
                        if (stmt != null)
                        {
                            try
                            {
                                stmt.close();
                            }
                            catch (SQLException e)
                            {
                                Log.e("get_gross_amount_net_amount close SQLException ", e.toString());
                            }
                        }
                    }

                    // The row's rental unit id picks the matching entry in rentalUnitsArrayList,
                    // which supplies the unit length in minutes and the full-units flag.
                    int get_idRentalUnit = rentalDocumentLines_amount.get_idRentalUnit();
                    if ( get_idRentalUnit > 0)
                    {
                        for (int j = 0; j < rentalUnitsArrayList.size(); j++) {
                            RentalUnits temp_rental_units_elem = rentalUnitsArrayList.get(j);
                            if (temp_rental_units_elem.get_idRentalUnit() == get_idRentalUnit)
                            {
                                rentalUnits = temp_rental_units_elem;
                                break;
                            }
                        }
                    }
                    double priceNet_deposite = 0;
                    double priceGross_deposite = 0;

                    priceNet_deposite = rentalDocumentLines_amount.get_net_deposite();
                    priceGross_deposite = rentalDocumentLines_amount.get_gross_deposite();
                    priceGross_deposite = rentalDocumentLines_amount.get_gross_deposite();
                    priceGross_deposite = rentalDocumentLines_amount.get_gross_deposite();
                    // Without a rental unit the loop ends here, so this line and any later lines
                    // add no amount and no parameter entry.
                    if (rentalUnits == null)
                    {
                        break;
                    }

                    Date dateTo = rentalDocuments.get_dateTo();


                    // The rental period runs from the line's rental date to the document's dateTo
                    // and is measured in minutes by Constants_Data.
                    long get_date_difference_in_minutes = Constants_Data.get_date_difference_in_minutes(dateTo.getTime() - rental_date.getTime());

                    int get_minutes = rentalUnits.get_minutes();

                    Log.e("get_gross_amount_net_amount get_idRentalUnit : ", "" + get_idRentalUnit);
                    Log.e("get_gross_amount_net_amount get_minutes : ", "" + get_minutes);
                    Log.e("get_gross_amount_net_amount get_issuedDate : ", "" + dateTo.toLocaleString());
                    Log.e("get_gross_amount_net_amount elapsedMinutes : ", "" + rental_date.toLocaleString());
                    Log.e("get_gross_amount_net_amount elapsedMinutes : ", "" + (int) get_date_difference_in_minutes);


                    // The period is divided by the unit length, then rounded down for full units
                    // and up otherwise. For example, 150 minutes with a 60-minute unit give 2.5,
                    // which becomes 2 for full units and 3 otherwise.
                    if (rentalUnits.get_minutes() > 0) {
                        factor = (double) get_date_difference_in_minutes / (double) get_minutes;
                    }

                    boolean is_full_units = rentalUnits.is_fullUnits();
                    Log.e("get_gross_amount_net_amount is_fullUnits() : ", "" + rentalUnits.is_fullUnits());

                    Log.e("get_gross_amount_net_amount before factor ", factor + " ");
                    if (is_full_units) {
                        factor = Math.floor(factor);
                    } else {
                        factor = Math.ceil(factor);
                    }
                    Log.e("get_gross_amount_net_amount after factor ", factor + " ");
                    Log.e("get_gross_amount_net_amount priceNet ", priceNet + " ");
                    Log.e("get_gross_amount_net_amount priceGross ", priceGross + " ");
                    Log.e("get_gross_amount_net_amount edit ", edit + " ");
                    // One Param_Data is added per priced line, holding the rented line id and the
                    // quantity taken from it.
                    if ( return_quantity >= 0 )
                    {
                        param_data_list.add(param_data);
                        Log.e("get_gross_amount_net_amount param_data_list  ", "add ");
                    }

                    if ( return_quantity >= 0 )
                    {
                        Log.e("get_gross_amount_net_amount multiply  ", "add ");
                        // Each priced line adds price times factor times quantity taken: a net
                        // price of 10, a factor of 3 and 2 units add 60 to net_amount. Gross is
                        // summed the same way.
                        net_amount = net_amount + (priceNet * factor * edit);
                        gross_amount = gross_amount + (priceGross * factor * edit);
                    }
                }
            }
            Log.e("get_gross_amount_net_amount net_amount ", net_amount + " ");
            Log.e("get_gross_amount_net_amount gross_amount ", gross_amount + " ");
        }
        Log.e("get_gross_amount_net_amount str_doc_ids ", str_doc_ids + " ");

        // The parameter list replaces any earlier one on the shared line, even when it is empty,
        // and is sent with the line when it is saved.
        rentalDocumentLines.setParams(param_data_list);

    }

    private void onAddSaveReturnRentalDocumentElementProcedure(AddSaveReturnRentalDocumentElementProcedure procedure) {
        Log.e("NewReturn_RentalArticlesFragment  onAddSaveReturnRentalDocumentElementProcedure", procedure.getGetInsertedDocumentId() + " ");
        // After a saved line, add-and-exit only pops this screen. Add-next clears the form, pops
        // it and opens a new instance with the same rentalDocuments, which now holds the document
        // id, so the next article goes into the same document.
        hideProgressBar();
        Constants_Data.hideSoftKeyboard(getActivity());

        if(isExist)
        {
            mainActivity.popBackStack();
        }
        else
        {
            resetPrices();
            mainActivity.popBackStack();

            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((MainActivity) activity).showNewReturnRentalArticlesFragment(rentalDocuments);
            }

        }
    }

    private void onAddCreateDocumentProcedure(AddCreateDocumentProcedure procedure) {
        // The new id is stored in the three places later saves read. rental_placed is set, so
        // add_Item_values saves lines directly from now on, and the pending line is saved.
        int insertedDocumentId = procedure.getGetInsertedDocumentId();
        rentalDocument_ID = insertedDocumentId;
        rental_placed = true;
        rentalDocuments.set_idDocument(insertedDocumentId);
        rentalDocumentLines.set_id_Document(insertedDocumentId);
        add_RentalDocumentLines();
        Log.e("NewReturn_RentalArticlesFragment  onAddCreateDocumentProcedure", insertedDocumentId + " ");
    }

    private void onGetRentalPriceDefaultProcedure(GetRentalPriceDefaultProcedure procedure)
    {
        StockItem si = procedure.getGetStockItem();
        // Results that arrive with no item selected are ignored. Default rental prices, unit and
        // deposits are copied only when the result is for the item still selected, so a late
        // answer for an earlier item leaves the current one unchanged. The form is refreshed
        // either way.
        if ( currentItem == null )
        {
            return;
        }
        if ( currentItem.getId() == si.getId())
        {
            currentItem.setRent_Price_net(si.getRent_Price_net());
            currentItem.setRent_Price_gross(si.getRent_Price_gross());

            currentItem.setRent_Unit_id(si.getRent_Unit_id());
            currentItem.setRent_Deposit_net(si.getRent_Deposit_net());
            currentItem.setRent_Deposit_gross(si.getRent_Deposit_gross());
        }
        display_item_data(currentItem);
    }

    private void startGetRentalUnitsProcedure() {
        GetRentalUnitsProcedure procedure = new GetRentalUnitsProcedure();
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onGetRentalUnitsProcedureExecuted(GetRentalUnitsProcedure procedure) {
        try {
            // A failure reading the units is logged, and the list stays as it was.
            rentalUnitsArrayList = procedure.getGetRentalUnitsList();
            Log.e(LomagApplication.APP_TAG, "rentalUnitsArrayList: " + rentalUnitsArrayList.size());
        } catch (Exception e) {
            Log.e( "onGetOrderStatusProcedure  ",e.toString());
        }
    }

    private void onGetItemsRentedTotalCount(GetItemsRentedTotalCount procedure)
    {
        // The rented total fills txt_rented, which is the limit that Add_item and the quantity
        // Done action check against.
        itemTotalCount = procedure.getRented_item_total();
        fillItemCount();
    }

    public long printDifference(Date startDate, Date endDate){
        // Returns startDate minus endDate in whole minutes, truncated by TimeUnit, so 90,500 ms
        // gives 1. The result is negative when startDate is at least a minute earlier.
        long different = startDate.getTime() - endDate.getTime();
        long currentTime = TimeUnit.MILLISECONDS.toMinutes(different);

        Log.e("startDate : ", "" + startDate.toLocaleString());
        Log.e("endDate : ", "" + endDate.toLocaleString());
        Log.e("different : ", "" + different);
        Log.e("toMinutes : ", "" + currentTime);

        return currentTime;
    }

    /**
     * Runs the amount calculation off the UI thread and writes the results on the UI thread. With
     * is_add_Item_values true it continues into add_Item_values and leaves the progress bar
     * showing until the save answers. With false it only refreshes the amounts and hides progress.
     */
    private class Get_Amounts_AsyncTask extends AsyncTask<Void, Void , Void>
    {

        private boolean is_add_Item_values = false;
        public Get_Amounts_AsyncTask(boolean is_add_Item_values) {
            this.is_add_Item_values = is_add_Item_values;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            get_gross_amount_net_amount();
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);
            // An empty rented list shows no_item_to_return here, and the amount fields are still
            // set to the zero totals.
            if ( rental_item_dataArrayList.size() <= 0 )
            {
                Toast.makeText(getActivity(), getString(R.string.no_item_to_return), Toast.LENGTH_LONG).show();
            }

            // Formatted with Constants_Data.decimalFormat; add_Item_values parses these texts back
            // with Double.parseDouble, so they are written before it runs.
            edt_net_amount.setText(String.valueOf(Constants_Data.decimalFormat.format(net_amount)));
            edt_gross_amount.setText(String.valueOf(Constants_Data.decimalFormat.format(gross_amount)));
            if ( is_add_Item_values )
            {
                add_Item_values();
            }
            else
            {
                hideProgressBar();
            }
        }
    }



}
