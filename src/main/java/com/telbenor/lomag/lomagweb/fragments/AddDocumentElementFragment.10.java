package com.telbenor.lomag.lomagweb.fragments;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AddDocumentElementFragment extends Fragment
                        implements ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {

    private LinearLayout linearLayoutIssueLeftOnStock;
    private LinearLayout linearLayoutAddQuantityAndPrice;
    private EditText editTextIssueQuantity;
    private EditText editTextCount;
    private double itemTotalCount;
    private StockItem currentItem;

    /**
     * Adapter for the element rows of a document. It also writes quantities edited in the rows
     * back to their DocumentElement objects.
     */
    private class ReceiptsListAdapterFragment extends BaseAdapter {

        private final LinkedList<DocumentElement> receiptsList;
        private final Context mContext;
        private final LayoutInflater layoutInflater;
        private String lvPoleLast;
        private boolean blokadaEdycji = false;
        private double iloscPoczatkowaDoUstawienia = 0;
        private final int documentId;

        public ReceiptsListAdapterFragment(Context context, List<DocumentElement> receiptsList2, int templateDocumentId) {
            // The caller must pass a LinkedList; any other List type fails this cast.
            receiptsList = (LinkedList<DocumentElement>) receiptsList2;
            mContext = context;
            documentId = templateDocumentId;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return receiptsList.size();
        }

        @Override
        public Object getItem(int position) {
            return receiptsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change when the list changes.
            return position;
        }

        private class RecepitHolder {
            protected TextView textViewName;
            protected TextView textViewBarcode;
            protected TextView textViewDocDate;
            protected TextView textViewDocCode; // document name
            protected TextView textViewLocCode;
            protected TextView textViewLocDesc;
            protected TextView textViewLotNr;
            protected TextView textViewExpDate;
            protected TextView textViewQuantity;  // Quantity
            protected TextView textViewPrice;   // Unit price
            protected EditText editTextItemQuantityEdit;
            protected LinearLayout textViewAvgPriceLabel;
            protected LinearLayout linearLayoutDocumentData;
            protected LinearLayout linearLayoutSelectSupplies;
            protected LinearLayout linearLayoutLotNrs;
            protected LinearLayout linearLayoutQuantityAndPrice;
            protected RelativeLayout relativeLayoutLocationData;
            // add document picking mode = 4
            protected TextView tvAmountDocPicking;
        }

        /**
         * Fills one row from its element. For editable document types it also sets the row's
         * quantity and attaches the edit listeners.
         */
        private void setData(final RecepitHolder holder, DocumentElement template, int listElementNumber) {

            // When pobierzCzyBlokada returns true the row keeps whatever it showed before.
            if(pobierzCzyBlokada())
                return;
            final DocumentElement currentItemDocumentElement = (DocumentElement) getItem( listElementNumber );
            // suppresses the edit listeners while the row is being filled
            blokadaEdycji = true;

            int pickingMode = SelectedWarehouseData.getInstance().getModeWzPicking();

            // Quantity editing covers documentId 2, 10 and 27, but not documentId 2 in picking
            // mode 4. This matches the layouts in getView, the only ones that bind
            // editTextItemQuantityEdit, which is used below without a null check.
            if (!(documentId == 2 && pickingMode == 4)
                    && ((documentId == 2) || (documentId == 10) || (documentId == 27))) {


                double iloscDoUstawienia = 0;
                if (linearLayoutAddQuantityAndPrice.getVisibility() == View.VISIBLE) {
                    if (editTextCount.getText().toString() == "" || editTextCount.getText().toString() == null) {
                        // This return comes after blokadaEdycji was set to true, and it stays true
                        // until a later setData call reaches the end. Until then both edit
                        // listeners of the adapter ignore input.
                        return;
                    }
                    iloscDoUstawienia = parseDouble(editTextCount.getText().toString());
                } else if (linearLayoutIssueLeftOnStock.getVisibility() == View.VISIBLE) {
                    if (editTextIssueQuantity.getText().toString() == "" || editTextIssueQuantity.getText().toString() == null) {
                        return;
                    }
                    iloscDoUstawienia = parseDouble( editTextIssueQuantity.getText().toString() );
                }
                // A zero quantity puts a default on row 0 only: 1, or the setting value when that
                // is 0 or more. A later row whose field already has text returns here and keeps
                // its text.
                if (iloscDoUstawienia == 0) {
                    if (listElementNumber == 0) {
                        iloscDoUstawienia = 1;
                        if(SettingsFragment.isCountOnRemove1( getActivity() ) >= 0) {
                            iloscDoUstawienia = SettingsFragment.isCountOnRemove1( getActivity() );
                        }
                    } else {
                        if (holder.editTextItemQuantityEdit != null && ! holder.editTextItemQuantityEdit.getText().toString().trim().equals( "" )) {
                            return;
                        }
                    }
                }
                double itemTotalCountDouble = itemTotalCount;
                // A setting of 0 or more replaces itemTotalCount as the target. A row 0 that
                // defaulted to that same setting then always takes the spreading branch.
                if(SettingsFragment.isCountOnRemove1( getActivity() ) >= 0) {
                    itemTotalCountDouble = SettingsFragment.isCountOnRemove1( getActivity() );
                }
                // When the quantity to set equals the total, it is spread over the rows in order:
                // each row takes at most its own count, and the rest is carried to the next row in
                // iloscPoczatkowaDoUstawienia. For example, with a total of 10, row 0 with count 4
                // gets 4.00 and 6 is carried; row 1 with count 5 then gets 5.00 and 1 is carried.
                if (iloscDoUstawienia == itemTotalCountDouble) {
                    double iloscWRzedzie = 0.0;
                    if ((documentId == 2) || (documentId == 10) || (documentId == 27)) {
                        if (listElementNumber == 0 ) {
                            iloscWRzedzie = itemTotalCountDouble;
                            if (template.getCount() < itemTotalCountDouble) {
                                iloscWRzedzie = template.getCount();
                                iloscPoczatkowaDoUstawienia = itemTotalCountDouble - template.getCount();
                            }
                            // Locale.US always writes a dot as the decimal separator, whatever the
                            // device locale.
                            holder.editTextItemQuantityEdit.setText( String.format( Locale.US, "%.2f", iloscWRzedzie) );
                        } else {
                            // The carried amount lives in the adapter between setData calls, so
                            // this relies on row 0 being bound before the later rows.
                            if (iloscPoczatkowaDoUstawienia > 0) {
                                iloscWRzedzie = iloscPoczatkowaDoUstawienia;
                                if (template.getCount() < iloscPoczatkowaDoUstawienia) {
                                    iloscWRzedzie = template.getCount();
                                    iloscPoczatkowaDoUstawienia = iloscPoczatkowaDoUstawienia - template.getCount();
                                }
                                holder.editTextItemQuantityEdit.setText( String.format( Locale.US, "%.2f", iloscWRzedzie) );
                            } else {
                                iloscWRzedzie = 0.0;
                                holder.editTextItemQuantityEdit.setText( String.format( Locale.US, "%.2f", iloscWRzedzie) );
                            }
                        }
                    } else {
                        iloscWRzedzie = 0.0;
                        holder.editTextItemQuantityEdit.setText( String.format( Locale.US, "%.2f", iloscWRzedzie) );

                    }

                    template.setQuantityEdit( iloscWRzedzie );

                } else {
                    // A quantity that differs from the total leaves the row showing the stored
                    // quantityEdit, so edits survive when the row is bound again.
                    holder.editTextItemQuantityEdit.setText( String.format( Locale.US, "%.2f",
                            template.getQuantityEdit() ) );
                }
                // The element id becomes the view id so the focus listener can match the field to
                // its element. Every element with that id is updated.
                holder.editTextItemQuantityEdit.setId( template.getId() );
                // Runs when the field gains or loses focus. It checks the typed quantity against
                // the matching element, then passes the total of all rows to ustawIlosc.
                holder.editTextItemQuantityEdit.setOnFocusChangeListener( (view, hasFocus) -> {
                    if(pobierzCzyBlokada())
                        return;
                    if (blokadaEdycji)
                        return;


                    int id = view.getId();
                    EditText ewys_edit = (EditText) view;
                    String lvPole = ewys_edit.getText().toString();
                    // lvPoleLast is shared by all rows, so the same text left in a different row
                    // is skipped too.
                    if (lvPoleLast != null && lvPoleLast.equals( lvPole ))
                        return;

                    ewys_edit.setError( null );

                    double ilosc = 0.0;
                    // Empty text counts as 0. Text that cannot be parsed is logged and also counts
                    // as 0.
                    if ( ! "".equals( lvPole )) {
                        try {
                            ilosc = parseDouble( lvPole );
                        } catch (Exception e) {
                            Log.e( LomagApplication.APP_TAG, "ReceiptsListAdapterFragment " + e.toString() );
                            ilosc = 0.0;
                        }
                    }

                    double suma = 0;

                    // The sum covers every row, including rows the user has not touched.
                    for (DocumentElement doku : receiptsList) {
                        if (doku.getId() == id) {
                            // A fractional quantity is rejected when serials are supported and
                            // either the item has serials, or it has none but its count is whole
                            // and its initial state is 0. A rejected or too large value keeps the
                            // old quantityEdit, and the old value is still added to the sum.
                            if (doku != null
                                    && SelectedWarehouseData.getInstance().isSupportSerials()
                                    && (SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains( doku.getItem().getId() )
                                        || (!SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains( doku.getItem().getId() )
                                            && doku.getCount() == Math.floor( doku.getCount() )
                                            && SelectedWarehouseData.getInstance().getItemsFromIds().get( doku.getItem().getId() ).getInitialState() == 0))
                                    && (ilosc % 1.0) != 0) {
                                ewys_edit.setError( AddDocumentElementFragment.this.getResources().getString( R.string.quantity_condition_exceeded ) );
                            } else if (doku.getCount() >= ilosc) {
                                doku.setQuantityEdit( ilosc );    // edited value
                            } else {
                                ewys_edit.setError( AddDocumentElementFragment.this.getResources().getString( R.string.maximum_condition_exceeded ) );
                            }
                        }
                        suma += doku.getQuantityEdit();
                    }

                    lvPoleLast = lvPole;
                    ustawIlosc(suma);
                } );

                // Runs on every text change. It checks the typed quantity against this row's
                // element only.
                holder.editTextItemQuantityEdit.addTextChangedListener( new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        if(pobierzCzyBlokada())
                            return;
                        if (blokadaEdycji)
                            return;

                        holder.editTextItemQuantityEdit.setError( null );

                        String lvPole = s.toString().trim();
                        double ilosc = 0.0;
                        if ( ! "".equals( lvPole )) {
                            try {
                                ilosc = parseDouble( lvPole );
                            } catch (Exception e) {
                                Log.e( LomagApplication.APP_TAG, "ReceiptsListAdapterFragment " + e.toString() );
                                ilosc = 0.0;
                            }
                        }

                        double suma = 0;

                        // This uses the element captured when the row was bound, not a lookup by
                        // id. The sum is only this row's quantity, unlike the focus listener,
                        // which totals all rows.
                        if (currentItemDocumentElement != null) {
                            DocumentElement doku = currentItemDocumentElement;

                            if (doku != null
                                    && SelectedWarehouseData.getInstance().isSupportSerials()
                                    && (SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains( doku.getItem().getId() )
                                        || (!SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains( doku.getItem().getId() )
                                            && doku.getCount() == Math.floor( doku.getCount() )
                                            && SelectedWarehouseData.getInstance().getItemsFromIds().get( doku.getItem().getId() ).getInitialState() == 0))
                                    && (ilosc % 1.0) != 0) {
                                holder.editTextItemQuantityEdit.setError( AddDocumentElementFragment.this.getResources().getString( R.string.quantity_condition_exceeded ) );
                            } else if (doku.getCount() >= ilosc) {
                                doku.setQuantityEdit( ilosc );    // edited value
                            } else {
                                holder.editTextItemQuantityEdit.setError( AddDocumentElementFragment.this.getResources().getString( R.string.maximum_condition_exceeded ) );
                            }

                            suma += doku.getQuantityEdit();
                            ustawIlosc(suma);
                        }
                    }
                });
            }

            if (holder.textViewQuantity != null) {
                    holder.textViewQuantity.setText(String.format( Locale.US, "%.2f", template.getCount()) );
            }

            if (holder.textViewName != null)
                holder.textViewName.setText( template.getItem().getName() );

            if (holder.textViewBarcode != null)
                holder.textViewBarcode.setText( template.getItem().getBarcode() );

            // Picking rows show the item's WZ quantity against the element count, for example
            // "3.00/10.00".
            if (holder.tvAmountDocPicking != null) {
                holder.tvAmountDocPicking.setText(
                        String.format( Locale.US, "%.2f", template.getItem().getItemQuantityWZ())+"/"+
                                String.format( Locale.US, "%.2f", template.getCount()) );
            }

            if (holder.textViewPrice != null)
                holder.textViewPrice.setText( String.format( Locale.US, "%.2f", template.getUnitPrice()) );

            // A date that fails to format is only logged, and the field keeps its earlier text.
            if (template.getDocument() != null && holder.textViewDocDate != null) {
                try {
                    if (template.getDocument().getDate() == null)
                        holder.textViewDocDate.setText("");
                    else
                        holder.textViewDocDate.setText( Constants_Data.date_Formatter_display_Dot.format(
                                template.getDocument().getDate() ) );
                } catch (Exception e) {
                    Log.e( LomagApplication.APP_TAG, "textViewDocDate " + e.toString() );
                }
                if (holder.textViewDocCode != null)
                    holder.textViewDocCode.setText( template.getDocument().getDocName() );
            }

            if (template.getLocation() != null) {
                if (holder.textViewLocCode != null)
                    holder.textViewLocCode.setText( template.getLocation().getCode() );
                if (holder.textViewLocDesc != null)
                    holder.textViewLocDesc.setText( template.getLocation().getName() );
            }

            if (template.getSeriesNr() != null) {
                if (holder.textViewLotNr != null)
                    holder.textViewLotNr.setText( template.getSeriesNr() );
            }

            if (template.getValidationDate() != null && holder.textViewExpDate != null) {
                holder.textViewExpDate.setText( Constants_Data.date_Formatter_display_Dot.format( template.getValidationDate() ) );
            }

            // Only a full pass turns the listeners back on; the early returns above skip this
            // line.
            blokadaEdycji = false;
        }

        private void setViewsVisibility(final RecepitHolder holder) {

            if (holder.relativeLayoutLocationData != null) {
                if ( SelectedWarehouseData.getInstance().isSupportLocation())
                    holder.relativeLayoutLocationData.setVisibility( View.VISIBLE );
                else
                    holder.relativeLayoutLocationData.setVisibility( View.GONE );
            }
            if (holder.linearLayoutLotNrs != null) {
                if (SelectedWarehouseData.getInstance().isSupportSeries())
                    holder.linearLayoutLotNrs.setVisibility( View.VISIBLE );
                else
                    holder.linearLayoutLotNrs.setVisibility( View.GONE );
            }

        }

        /**
         * The layout is chosen only when a new row is inflated, and a recycled row keeps the
         * layout it was built with. Views that a layout lacks are null in the holder, hence the
         * null checks in setData.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DocumentElement template = receiptsList.get( position );
            RecepitHolder recepitHolder;
            View rowView = convertView;
            if (rowView == null) {
                recepitHolder = new RecepitHolder();
                int pickingMode = SelectedWarehouseData.getInstance().getModeWzPicking();
                if( pickingMode == 4 &&
                        documentId == 2 ) {
                    rowView = layoutInflater.inflate( R.layout.list_item_select_picking, null );
                } else
                if ((documentId == 2) || (documentId == 10) || (documentId == 27)) {
                    rowView = layoutInflater.inflate( R.layout.list_item_select_supplies, null);
                } else {
                    rowView = layoutInflater.inflate( R.layout.list_item_receipt_preview_item, null );
                }
                recepitHolder.textViewAvgPriceLabel = rowView.findViewById( R.id.textViewAvgPriceLabel );

                recepitHolder.linearLayoutDocumentData = rowView.findViewById( R.id.linearLayoutDocumentData );
                recepitHolder.linearLayoutLotNrs = rowView.findViewById( R.id.linearLayoutLotNrs );
                recepitHolder.relativeLayoutLocationData = rowView.findViewById( R.id.relativeLayoutLocation );
                recepitHolder.linearLayoutQuantityAndPrice = rowView.findViewById(R.id.linearLayoutQuantityAndPrice);


                if(pickingMode == 4 &&
                        documentId == 2 ) {
                    recepitHolder.textViewName = rowView.findViewById( R.id.textViewItemName );
                    recepitHolder.textViewBarcode = rowView.findViewById( R.id.textViewBarcode );
                    recepitHolder.tvAmountDocPicking = rowView.findViewById(R.id.tvAmountDocPicking);
                } else if ((documentId == 2) || (documentId == 10) || (documentId == 27)) {
                    recepitHolder.linearLayoutSelectSupplies = rowView.findViewById( R.id.linearLayoutSelectSupplies );
                    recepitHolder.editTextItemQuantityEdit = rowView.findViewById( R.id.editTextItemQuantityEdit );
                }

                recepitHolder.textViewDocCode = rowView.findViewById( R.id.textViewDocName );
                recepitHolder.textViewDocDate = rowView.findViewById( R.id.textViewDocDate );
                recepitHolder.textViewExpDate = rowView.findViewById( R.id.textViewExpDate );
                recepitHolder.textViewLocCode =  rowView.findViewById( R.id.textViewItemLocalizationCode );
                recepitHolder.textViewLocDesc =  rowView.findViewById( R.id.textViewItemLocalizationDesc );
                recepitHolder.textViewLotNr =  rowView.findViewById( R.id.textViewLotNumber );
                recepitHolder.textViewQuantity =  rowView.findViewById( R.id.textViewItemQuantity );
                recepitHolder.textViewPrice =  rowView.findViewById( R.id.textViewItemPrice );

                setViewsVisibility( recepitHolder );
            } else {
                // Recycled rows get their holder from the tag set at the end of every call.
                recepitHolder = (RecepitHolder) convertView.getTag();
            }
            setData( recepitHolder, template, position );
            rowView.setTag(recepitHolder);
            return rowView;
        }
    }

    public interface AddDocumentElementFragmentListener {
        void onAddDocElementAndExitClicked(DocumentElement docElem);

        void onAddDocElementNextClicked(DocumentElement docElem);

        void onScanLotNrClickedOnAddDocumentFragment();

        void onScanClickedOnAddRemark();

        void onScanLocationClickedOnAddDocumentFragment();

        void onScanClickedOnAddDocumentFragment();

        void onNoItemWithBarcode(String barcode, String lotNr);

        void onDeleteClicked(Document document);

        void onGetItemDelivery(StockItem stockItem, Date validityDate);

        void onGetLocations();

        void onDownloadPhoto(StockItem stockItem);

        void onAddDocumentElementFragmentCreated(AddDocumentElementFragment addDocFragment);

        void onGetUnitConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener procedureExecutionListener, Exception ex);

        void onAddNewLocationButtonClicked(String locationTypeCode);

        void onBackPressed();

    }

}
