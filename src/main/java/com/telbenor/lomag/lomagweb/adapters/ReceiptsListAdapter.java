/*
 * Shows receipt entries, each with quantity and unit price, plus document name and date, location
 * code and name, lot number and expiry date where present. The constructor casts the caller's list
 * to a LinkedList and keeps it as the backing data. getView inflates or reuses a row and caches
 * its views in a RecepitHolder stored as the tag. On inflation it also sets the location and lot
 * sections' visibility from the warehouse settings, and setData fills the fields on every bind.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ReceiptsListAdapter extends BaseAdapter{

    /**
     * Never reassigned, and the adapter has no method that changes its contents; any change comes
     * through the caller's list.
     */
    private final LinkedList<DocumentElement> receiptsList;
    private final Context mContext;

    public ReceiptsListAdapter(Context context, List<DocumentElement> receiptsList){
        // The cast throws ClassCastException unless the caller passes a LinkedList.
        this.receiptsList = (LinkedList<DocumentElement>) receiptsList;
        mContext =  context;
    }

    @Override
    public int getCount() {
        return receiptsList.size();
    }

    @Override
    public Object getItem(int position) {
        // LinkedList.get walks the list from the nearer end, so each lookup takes time in
        // proportion to that distance.
        return receiptsList.get(position);
    }

    private void setData(final RecepitHolder holder, DocumentElement object){

        // Locale.US fixes the dot as the decimal separator, and two places are kept, e.g. a count
        // of 3.456 shows as "3.46".
        holder.textViewQuantity.setText(String.format(Locale.US, "%.2f", object.getCount()));
        holder.textViewPrice.setText(String.format(Locale.US, "%.2f", object.getUnitPrice()));

        // Document, location, series and validation date may each be null. Each value is shown
        // when present and its fields are cleared otherwise.
        if (object.getDocument() != null) {

            // Only the date formatting is guarded: a failure is logged under the app tag, the date
            // field keeps its prior text, and the document name is still written.
            try {
                if (object.getDocument().getDate() == null) {
                    holder.textViewDocDate.setText("");
                } else {
                    holder.textViewDocDate.setText(Constants_Data.date_Formatter_display_Dot.format(object.getDocument().getDate()));
                }
            } catch (Exception e) {
                Log.e(LomagApplication.APP_TAG, "textViewDocDate " + e.toString());
            }
            holder.textViewDocCode.setText(object.getDocument().getDocName());
        } else {
            holder.textViewDocDate.setText("");
            holder.textViewDocCode.setText("");
        }

        // Each optional field is cleared when absent, so a reused row never shows the previous
        // entry's data.
        if (object.getLocation() != null) {
            holder.textViewLocCode.setText(object.getLocation().getCode());
            holder.textViewLocDesc.setText(object.getLocation().getName());
        } else {
            holder.textViewLocCode.setText("");
            holder.textViewLocDesc.setText("");
        }

        if (object.getSeriesNr() != null) {
            holder.textViewLotNr.setText(object.getSeriesNr());
        } else {
            holder.textViewLotNr.setText("");
        }

        if (object.getValidationDate() != null) {
            holder.textViewExpDate.setText(Constants_Data.date_Formatter_display_Dot.format(object.getValidationDate()));
        } else {
            holder.textViewExpDate.setText("");
        }
    }

    /**
     * Reads the location and series flags from the warehouse singleton. It is called only when a
     * row layout is inflated, so each row keeps the settings in force at that moment.
     */
    private void setViewsVisibility(RecepitHolder holder){

        if (SelectedWarehouseData.getInstance().isSupportLocation()) {
            holder.relativeLayoutLocationData.setVisibility(View.VISIBLE);
        }else{
            holder.relativeLayoutLocationData.setVisibility(View.GONE);
        }

        if (SelectedWarehouseData.getInstance().isSupportSeries()) {
            holder.linearLayoutLotNrs.setVisibility(View.VISIBLE);
        }else{
            holder.linearLayoutLotNrs.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        DocumentElement object = receiptsList.get(position);
        RecepitHolder viewHolder = new RecepitHolder();

        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_receipt_preview_item, null);

            // The holder is filled only here, once per inflated layout.
            viewHolder.linearLayoutDocumentData = (LinearLayout) convertView.findViewById(R.id.linearLayoutDocumentData);
            viewHolder.linearLayoutLotNrs = (LinearLayout) convertView.findViewById(R.id.linearLayoutLotNrs);
            viewHolder.relativeLayoutLocationData = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutLocation);
            viewHolder.linearLayoutQuantityAndPrice = (LinearLayout) convertView.findViewById(R.id.linearLayoutQuantityAndPrice);
            viewHolder.textViewDocCode = (TextView) convertView.findViewById(R.id.textViewDocName);
            viewHolder.textViewDocDate = (TextView) convertView.findViewById(R.id.textViewDocDate);

            viewHolder.textViewExpDate = (TextView) convertView.findViewById(R.id.textViewExpDate);

            viewHolder.textViewLocCode = (TextView) convertView.findViewById(R.id.textViewItemLocalizationCode);
            viewHolder.textViewLocDesc = (TextView) convertView.findViewById(R.id.textViewItemLocalizationDesc);
            viewHolder.textViewLotNr = (TextView) convertView.findViewById(R.id.textViewLotNumber);
            viewHolder.textViewQuantity = (TextView) convertView.findViewById(R.id.textViewItemQuantity);
            viewHolder.textViewPrice =  (TextView) convertView.findViewById(R.id.textViewItemPrice);
            setViewsVisibility(viewHolder);
        } else {
            // A reused view keeps the holder and visibility it got when it was inflated.
            viewHolder = (RecepitHolder) convertView.getTag();
        }

        setData(viewHolder,object);

        // Stores the holder so the next reuse of this view finds its cached children.
        convertView.setTag(viewHolder);
        return convertView;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    private class RecepitHolder {
        protected TextView textViewDocCode;
        protected TextView textViewDocDate;
        protected TextView textViewLotNr;
        protected TextView textViewExpDate;
        protected TextView textViewLocCode;

        protected TextView textViewLocDesc;
        protected TextView textViewQuantity;
        protected TextView textViewPrice;
        protected LinearLayout linearLayoutDocumentData;
        protected LinearLayout linearLayoutLotNrs;
        protected RelativeLayout relativeLayoutLocationData;
        protected LinearLayout linearLayoutQuantityAndPrice;
    }
}
