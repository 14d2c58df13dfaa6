package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.gs1.ElementStrings;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.FormControler;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddDocumentElementFragment extends Fragment implements
        ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {

    private MainActivity mainActivity;
    AddDocumentElementFragmentListener mListener;
    private AutoCompleteTextView spinnerLocalization;
    /**
     * Static, so it is shared by all instances and outlives the view.
     */
    private static HashMap<String, DocumentElement> locationMap;
    private StockItem currentItem;
    private double itemTotalCount;//ilość zapasu przedmiotu obecnie wybranego
    private EditText editTextBarcode;
    private EditText editTextCount;
    private EditText editTextValue;
    private EditText editTextPrice;
    private EditText editTextIssueValue;
    private EditText editTextIssueQuantity;
    private EditText editTextIssueLeftOnStock;
    private EditText textViewDate;
    private EditText editTextRemarks;
    private AutoCompleteTextView autoCompleteTextViewName;
    private EditText editTextLotNumber;
    private EditText editTextActualState;
    private LinearLayout linearLayoutIssueLeftOnStock;
    private LinearLayout linearLayoutAddQuantityAndPrice;

    private TextView textViewRecepitTableLabel;
    private ListView listViewRecepitItems;
    private ReceiptsListAdapterFragment recepitsListAdapter;
    private ImageView imageViewPhoto;
    private TextView textViewPhotoLabel;
    private ListViewAdapter extListViewAdapter;

    private boolean scan_location = false;

    //zmienna informuje czy ostatnia modyfikacja została zmieniona autoamtycznie
    private boolean changingPriceAuto = false;
    private boolean changingValueAuto = false;



    private boolean isActual = false;

    private boolean barcode_isexist = false;//gdy kod nie znajduje się w tabeli. mozna mieć tylko 1 do dodania indeks po którym podpinamy kody nie istniejace elementy
    private ElementStrings.ParseResult gtinToAdd = null;//parsowanie kodu nie istniejacego w tabelach pozycji

    boolean itemAfterTextChangedDisabled = false;
    boolean itemAfterTextQuantityChangedDisabled = false;
    boolean itemAfterBarcodeTextChangedDisabled = false;
    boolean addTextChangedListenerDisabled = false;




    /**
     * Writes the quantity into whichever panel is visible. The disable flags stop the field
     * listeners from reacting to this programmatic change.
     */
    private void ustawIlosc(double ilosc){
      if(linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
          itemAfterTextChangedDisabled = true;
          editTextCount.setText(Constants_Data.decimalFormat.format(ilosc));
          itemAfterTextChangedDisabled = false;
      }else if(linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE){
          itemAfterTextQuantityChangedDisabled = true;

          editTextIssueQuantity.setText(Constants_Data.decimalFormat.format(ilosc));
          // The left-on-stock figure is recomputed only when stock is known to be positive. For
          // example, stock 10 and quantity 3 gives "7.00".
          if(editTextIssueLeftOnStock != null && itemTotalCount > 0) {
              if(currentItem != null) {
                  // Locale.US forces a dot separator, so parseDouble can read the text back.
                  editTextIssueLeftOnStock.
                          setText(String.format(Locale.US, "%.2f", (itemTotalCount - ilosc)));
              }else{
                  editTextIssueLeftOnStock.setText("0.00");
              }
          }

      }
    }



    private double parseDouble(String toParse){
        // An empty field reads as 0, and a trailing dot gets a 0 appended, so partly typed numbers
        // like "3." still parse.
        if (toParse.isEmpty()) {
            toParse= "0";
        }else{
            if(toParse.charAt(toParse.length()-1) == '.'){
                toParse += '0';
            }
            if(toParse.charAt(toParse.length()-1) == ','){
                toParse += '0';
            }

        }
        return Double.parseDouble(toParse);
    }

    public void setBarcode(String barcode) {

        addTextChangedListenerDisabled=false;
        itemAfterTextChangedDisabled=false;
        barcode=barcode.trim();
        // Empty input and the literal text "null" skip the lookup and only run validation.
        if(TextUtils.isEmpty(barcode)||barcode.equalsIgnoreCase("null")||barcode.equalsIgnoreCase("NULL")){

            isBarcodeValid();


        }else if (editTextBarcode != null) {
            ElementStrings.ParseResult gtinParseResult = null;
            String barcodeWithoutBrackets = barcode.replace("(", "").replace(")", "");
            // Only 13-character and 14-or-more-character codes are tried as GS1 element strings,
            // with brackets removed first. If parsing fails or yields no number, the raw code is
            // kept.
            if (barcodeWithoutBrackets.length() >= 14 || barcodeWithoutBrackets.length() == 13) {
                try {
                    gtinParseResult = ElementStrings.parse(barcodeWithoutBrackets);
                }catch(Exception e){
                    Log.i(LomagApplication.APP_TAG, "setBarcode ElementStrings.parse " + e.toString());
                    gtinParseResult = null;
                }
                if (gtinParseResult != null && !gtinParseResult.isEmpty()) {
                    barcode = ElementStrings.getNumber(gtinParseResult);
                    if (TextUtils.isEmpty(barcode)) barcode = barcodeWithoutBrackets;
                }
            }

            // Blocks the barcode field's listener while the text is set from here.
            itemAfterBarcodeTextChangedDisabled =true;

            // Codes are looked up lowercased and trimmed, so keys in itemsFromCodes must be stored
            // the same way.
            String ean = barcode.trim().toLowerCase();
            boolean barcodeExist = itemsFromCodes.containsKey(ean);
            // a 14-digit code may be stored without its leading digit
            if (!barcodeExist && ean.length()==14) {
                // For example, "05901234123457" becomes "5901234123457", which then matches any
                // stored key ending in it. The shortened code is what the field shows even if
                // nothing matches.
                ean=ean.substring(1);

                for (Map.Entry<String, StockItem> entry : itemsFromCodes.entrySet()) {
                    String k = entry.getKey();
                    if (!TextUtils.isEmpty(k) && k.endsWith(ean)) {
                        barcodeExist = true;
                        break;
                    }
                }
            }

            editTextBarcode.setText(ean);

            if (barcodeExist) {
                onBarcodeChanged(ean, gtinParseResult, true);
            } else {
                // When no item matches, the parse result is kept and this flag is set to true, and
                // the listener receives the un-lowercased barcode.
                gtinToAdd = gtinParseResult;
                barcode_isexist = true;
                mListener.onNoItemWithBarcode(barcode, null);
            }
        }
    }

    public void setLotNr(String lotNr) {
        if (editTextLotNumber != null) {
            editTextLotNumber.setText(lotNr);
            // The cursor goes to the end, so typing continues after the inserted text.
            int pos = editTextLotNumber.getText().toString().length();
            editTextLotNumber.requestFocus();
            editTextLotNumber.setSelection(pos);

        }
    }

    public void set_remarks(String remarks) {
        try {
            // Empty remarks are ignored, so existing text is not wiped.
            if (TextUtils.isEmpty(remarks)) return;
            if (editTextRemarks != null) {
                editTextRemarks.setText(remarks);
                int pos = editTextRemarks.getText().toString().length();
                editTextRemarks.requestFocus();
                editTextRemarks.setSelection(pos);
            }
        }catch (Exception e) {
            Log.i(LomagApplication.APP_TAG, "AddItemFragment - setRemarks " + e.toString());

        }
    }

    public void setLocation(String location) {
        if(spinnerLocalization != null) {
            // Marks the location as coming from a scan before the text changes, then moves the
            // focus on to the quantity.
            scan_location = true;
            spinnerLocalization.setText(location);
            set_focus_TextCount();

        }
    }
    public void setImage(StockItem item) {
        // The image is shown only if it belongs to the item still being edited, since a download
        // may finish after the selection changed. In every other case the photo is hidden.
        if(item.getImage() != null && currentItem != null && item.getId() == currentItem.getId()) {
            currentItem.setImage(item.getImage());
            imageViewPhoto.setVisibility(View.VISIBLE);
            textViewPhotoLabel.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + item.getImage().getAbsolutePath(), imageViewPhoto);
        } else {
            imageViewPhoto.setVisibility(View.GONE);
            textViewPhotoLabel.setVisibility(View.GONE);
        }
    }
    private void resetPrices() {
        editTextValue.setText("0.00");
        editTextPrice.setText("0.00");
        editTextIssueValue.setText("0.00");
        editTextCount.setText("1");
        editTextIssueQuantity.setText("1");
        // Clearing isActual marks the delivery prices as needing a refresh for the new item.
        isActual = false;
    }




    /**
     * Counts for the same key are summed, so repeated locations add up.
     */
    private void addNewOrUpdate(HashMap<Location, Double> collection, Location location, double count){
        if(collection.containsKey(location)){
            collection.put(location, collection.get(location)+count);
        }else{
            collection.put(location, count);
        }
    }

    /**
     * Static, so every instance of this fragment shares it and it outlives the view.
     */
    private static ArrayAdapter<DocumentElement> locationAdapter;

    private void updateLocationsCount(List<DocumentElement> locations){

        int docType_ID = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        final HashMap<Location, Double> locationsWithQuantityNotZero = new HashMap<>();
        Location totalLocationStack = new Location();
        totalLocationStack.setId(-1);
        // For these types each location gets its own quantity. The other types also add every row
        // to an extra entry with id -1 that holds the overall total.
        if(docType_ID == 1 || docType_ID == 11 || docType_ID == 2||docType_ID == 10){



            for (DocumentElement locationWithQuantity : locations) {

                // Rows without a location or with an empty code add nothing to the per-location
                // sums.
                if (locationWithQuantity.getLocation() != null && !locationWithQuantity.getLocation().getCode().isEmpty()) {
                    Location loc = locationWithQuantity.getLocation();
                    addNewOrUpdate(locationsWithQuantityNotZero, loc, locationWithQuantity.getCount());

                }
            }
        }else{
            for(DocumentElement locationWithQuantity: locations) {


                addNewOrUpdate(locationsWithQuantityNotZero, totalLocationStack, locationWithQuantity.getCount());

                if(locationWithQuantity.getLocation() != null && !locationWithQuantity.getLocation().getCode().isEmpty()) {
                    Location loc = locationWithQuantity.getLocation();
                    addNewOrUpdate(locationsWithQuantityNotZero, loc, locationWithQuantity.getCount());

                }
            }
        }


        ArrayList<DocumentElement> locationArrayList = new ArrayList<>();
        // Each entry is removed as soon as it is copied, so the map is empty after this loop.
        for(Iterator<Map.Entry<Location, Double>> it = locationsWithQuantityNotZero.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Location, Double> element = it.next();
            DocumentElement elementToAdd = new DocumentElement(this.getActivity());
            elementToAdd.setLocation(element.getKey());
            elementToAdd.setCount(element.getValue());
            locationArrayList.add(elementToAdd);
            it.remove();
        }

        if(getActivity()!=null){
            locationAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, locationArrayList);
            // locationMap is rebuilt only for these types. It is keyed by location code, so a
            // repeated code keeps the last element.
            if(docType_ID != 1 && docType_ID != 11 && docType_ID != 27) {
                locationMap = new HashMap<>();
                for (DocumentElement element : locationArrayList) {
                    try {
                        Log.e("ulc gl getCode ", element.getLocation().getCode());
                        Log.e("ulc gl getCount ", element.getCount() + " ");
                    }catch (Exception e){}
                    locationMap.put(element.getLocation().getCode(), element);
                }
            }

            locationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);


            // The typed text is saved before swapping the adapter and put back afterwards, so a
            // refresh does not wipe what the user entered.
            String text=spinnerLocalization.getText().toString();
            spinnerLocalization.setAdapter(null);
            spinnerLocalization.setAdapter(locationAdapter);

            spinnerLocalization.setText(text);
            alwaysOpenropDownOnLocalizationMatch(spinnerLocalization);


        }
    }

    private boolean isIssue() {
        int docType_ID = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        return docType_ID == 2;
    }

    private HashMap<String, StockItem> itemsFromCodes=new HashMap<>();
    public void setDeliveryPrice(List<DocumentElement> consignments, double quantity, double value) {


        int docType_ID = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

        // Only these document types list their consignments. The listener block stops the adapter
        // rebuild from being handled as user input.
        if (docType_ID == 2 || docType_ID == 10 || docType_ID == 27) {
            addTextChangedListenerDisabled=true;
            SelectedWarehouseData.getInstance().setItemDelivery(consignments);
            recepitsListAdapter = new ReceiptsListAdapterFragment(getActivity(), consignments, docType_ID);
            listViewRecepitItems.setAdapter(recepitsListAdapter);
            FormControler.setListViewHeightBasedOnChildren(listViewRecepitItems);
            addTextChangedListenerDisabled=false;
        }

        // The check uses the adapter field, so a list from an earlier call can still make the
        // label visible.
        if (recepitsListAdapter != null && !recepitsListAdapter.isEmpty()) {
            textViewRecepitTableLabel.setVisibility(View.VISIBLE);
        } else {
            textViewRecepitTableLabel.setVisibility(View.GONE);
        }


        // Locations are recounted only when the warehouse supports them and for the same types
        // that updateLocationsCount treats as per-location.
        if(SelectedWarehouseData.getInstance().isSupportLocation() && (docType_ID == 1 || docType_ID == 11 || docType_ID == 2||docType_ID == 10)) updateLocationsCount(consignments);

        isActual = true;
        double currentItemQuantity = parseDouble(editTextCount.getText().toString());
        double currentPrice = parseDouble(editTextPrice.getText().toString());


        // The entered quantity is above the stock total, so the extra units are valued at the
        // price already in the field. For example, stock 8 with value 22, entering 10 at 3.00
        // gives (10 - 8) * 3 + 22 = 28.00.
        if (currentItemQuantity > quantity) {
            // odbieram więcej niż mamy na stanie
            changingValueAuto = true;
            editTextPrice.setEnabled(true); //cena jednostkowa pozostaje taka jak byla
            editTextValue.setText(String.format(Locale.US, "%.2f",(currentItemQuantity - quantity) * currentPrice + value));

        } else {

            // A copy is trimmed, so the caller's consignment list is left unchanged.
            LinkedList<DocumentElement> consignmentsCopy = new LinkedList<>(consignments);
            int i = consignments.size() - 1;

            // remove the surplus quantity and its value, starting from the end of the consignment list
            while (currentItemQuantity < quantity) {
                DocumentElement rec = consignmentsCopy.getLast();
                consignmentsCopy.removeLast();
                double toTakeFromConsignment = Math.min(quantity - currentItemQuantity, rec.getCount());
                quantity -= toTakeFromConsignment;
                value -= toTakeFromConsignment * rec.getUnitPrice();
                // i starts at size - 1 and drops once per pass, so the loop runs at most once per
                // consignment, even if some surplus is left.
                if(--i==-1)break;// koniec consignment nie można z niego odebrać

            }
            if(docType_ID==5 || docType_ID==7){
                editTextValue.setEnabled(false);
                editTextPrice.setEnabled(false);
            }
            // Marks the following setText calls as automatic, so the field listeners can tell them
            // apart from user typing.
            changingValueAuto = true;
            editTextValue.setText(String.format(Locale.US, "%.2f", value));
            changingPriceAuto = true;
            // The price keeps six decimals while the value keeps two, so value / quantity is not
            // rounded twice. A zero quantity gives 0.0 instead of dividing by zero.
            editTextPrice.setText(String.format(Locale.US, "%f", quantity != 0 ? (value / quantity) : 0.0));
        }


    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface AddDocumentElementFragmentListener {
        public void onAddDocElementAndExitClicked(DocumentElement elem);
        public void onAddDocElementNextClicked(DocumentElement elem);
        public void onNoItemWithBarcode(String barcode, String currentLocation);
        public void onScanClickedOnAddDocumentFragment();
        public void onScanLotNrClickedOnAddDocumentFragment();
        public void onScanLocationClickedOnAddDocumentFragment();
        public void onScanClickedOnAddRemark();
        public void onBackPressed();
        public void onGetItemDelivery(StockItem item, Date issueDate);
        public void onAddNewLocationButtonClicked(String locationName);
        public void onGetUnitConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener callback, Exception transactionFailedException);
        public void onGetLocations();
        public void onDownloadPhoto(StockItem currentItem);
        public void onAddDocumentElementFragmentCreated(AddDocumentElementFragment fragment);
        public void onDeleteClicked(Document element);
    }

    @Override
    public void onAttach(Context context) {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onAttach");
        super.onAttach(context);
        try{
            // The host must be a MainActivity and implement the listener. A failed cast is
            // rethrown with a clearer message.
            mainActivity = (MainActivity)context;
            mListener = (AddDocumentElementFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AddDocumentElementFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onAttach");
        super.onAttach(activity);
        try{
            mainActivity = (MainActivity)activity;
            mListener = (AddDocumentElementFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddDocumentElementFragmentListener");
        }
    }



    @Override
    public void onDestroyView() {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(LomagApplication.APP_TAG, "AddDocumentElementFragment - onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Nothing is saved before the view exists. photo_path is null when the current item has no
        // image.
        if(spinnerLocalization != null) {
            outState.putString("location", spinnerLocalization.getText().toString());
            outState.putString("barcode", editTextBarcode.getText().toString());
            outState.putString("quantity", editTextCount.getText().toString());
            outState.putString("value", editTextValue.getText().toString());
            outState.putString("value_issue", editTextIssueValue.getText().toString());
            outState.putString("price", editTextPrice.getText().toString());
            outState.putString("quantity_issue", editTextIssueQuantity.getText().toString());
            outState.putString("remarks", editTextRemarks.getText().toString());
            outState.putString("name", autoCompleteTextViewName.getText().toString());
            outState.putString("left_on_stock", editTextIssueLeftOnStock.getText().toString());
            outState.putString("exp_date", textViewDate.getText().toString());
            outState.putString("lot_nrs", editTextLotNumber.getText().toString());
            outState.putString("act_state", editTextActualState.getText().toString());
            outState.putString("photo_path", currentItem != null && currentItem.getImage() != null ? currentItem.getImage().getAbsolutePath() : null);
        }
    }

    private void deleteAdapters() {
        // locationAdapter is static, so clearing it here affects every instance.
        locationAdapter=null;
        recepitsListAdapter=null;
        extListViewAdapter=null;

    }

    private boolean pobierzCzyBlokada(){
        return addTextChangedListenerDisabled;
    }



    public class AutoSuggestAdapter extends ArrayAdapter {
        private Context context;
        private int resource;
        private ArrayList<StockItem> items;
        private List<StockItem> tempItems, suggestions;

        public AutoSuggestAdapter(Context context, int resource, ArrayList<StockItem> objects) {
            super(context, resource, 0, objects);
            this.context = context;
            this.resource = resource;
            this.items = objects;
            // tempItems keeps the full set for filtering, because clear() and add() change the
            // list that was passed in, which items also refers to.
            tempItems = new ArrayList<StockItem>(objects);
            suggestions = new ArrayList<StockItem>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resource, parent, false);
            }
            StockItem stockItem = items.get(position);

            if (stockItem != null) {
                // A name is shown only when the row layout itself is a TextView.
                if (convertView instanceof TextView) {
                    String name = stockItem.getName();
                    ((TextView) convertView).setText(name);
                }


            }
             return convertView;
        }

        @Override
        public Filter getFilter() {
            return nameFilter;
        }

        /**
         * Custom Filter implementation for custom suggestions we provide.
         */
        Filter nameFilter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((StockItem) resultValue).getName();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if (constraint != null) {
                    try {
                        suggestions.clear();
                        for (StockItem stockItem : tempItems) {
                            // Note: change the "contains" to "startsWith" to only show items starting with query
                            if (stockItem != null && stockItem.getName().trim().toLowerCase().contains(constraint.toString().trim().toLowerCase())) {
                                suggestions.add(stockItem);
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<StockItem> filterList = (ArrayList<StockItem>) results.values;
                // Empty results leave the previous suggestions showing.
                if (results != null && results.count > 0) {
                    try {
                        clear();
                        for (StockItem stockItem : filterList) {
                            add(stockItem);
                            notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };


    }


}
