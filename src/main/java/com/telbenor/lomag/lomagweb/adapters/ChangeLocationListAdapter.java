/*
 * Lists the elements of a location-change document, one row each with quantity, total value, item
 * name and code, source and destination location codes and lot number. getView inflates a row only
 * when none is offered for reuse, collects its views in a holder kept as the row's tag, and
 * decides which views are shown once at that point from the current document type and the
 * warehouse flags in SelectedWarehouseData. setData then fills the texts on every bind, so the
 * values follow the position while visibility stays as it was decided when the row was inflated.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;

import java.util.List;
import java.util.Locale;

public class ChangeLocationListAdapter extends BaseAdapter
{
    private final List<DocumentElement> receiptsList;
    private final Context mContext;

    public ChangeLocationListAdapter(Context context, List<DocumentElement> dataArray)
    {
        receiptsList = dataArray;
        mContext = context;
    }

    @Override
    public int getCount()
    {
        return receiptsList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return receiptsList.get(position);
    }

    private void setData(ChangeLocationHolder holder, DocumentElement element)
    {
        // Both numbers are formatted with Locale.US and two decimals, so 3.456 becomes "3.46" with
        // a decimal point whatever the device locale.
        holder.textViewQuantity.setText(String.format(Locale.US, "%.2f", element.getCount()));

        holder.textViewItemPrice.setText(String.format(Locale.US, "%.2f", element.getTotalValue()));

        // Name, code, locations and lot number are cleared first and written only when the element
        // has a document. A null location or lot leaves that view empty.
        holder.textViewItemName.setText("");
        holder.textViewItemCode.setText("");
        holder.textViewItemLocalizationDest.setText("");
        holder.textViewItemLocalizationSource.setText("");
        holder.textViewLotNumber.setText("");

        if (element.getDocument() != null)
        {
            holder.textViewItemName.setText(element.getItem().getName());

            holder.textViewItemCode.setText(element.getItem().getBarcode());

            if (element.getLocationDestination() != null)
                holder.textViewItemLocalizationDest.setText(element.getLocationDestination().getCode());

            if (element.getLocation() != null)
                holder.textViewItemLocalizationSource.setText(element.getLocation().getCode());

            if (element.getSeriesNr() != null)
                holder.textViewLotNumber.setText(element.getSeriesNr());
        }
    }

    /**
     * Visibility comes from global state, not from the element, and this runs only when a row is
     * first inflated, so a reused row keeps the visibility decided then. INVISIBLE hides a view
     * but keeps its space in the layout.
     */
    private void setViewsVisibility(ChangeLocationHolder holder)
    {
        // Defaults: location block shown, lot label and value hidden; the branches below change
        // only what differs from these.
        holder.relativeLayoutLocationData.setVisibility(View.VISIBLE);
        holder.textViewItemLotNumberLabel.setVisibility(View.INVISIBLE);
        holder.textViewLotNumber.setVisibility(View.INVISIBLE);

        // Document type id 27 keeps the destination location and hides the source location; every
        // other type hides the destination and decides the rest from the warehouse's location and
        // series support.
        if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() != 27)
        {
            holder.textViewItemLocalizationDestLabel.setVisibility(View.INVISIBLE);
            holder.textViewItemLocalizationDest.setVisibility(View.INVISIBLE);

            // When the warehouse supports neither locations nor series, the whole location block
            // is hidden; with series support the lot label and value are made visible inside it.
            if (!SelectedWarehouseData.getInstance().isSupportLocation() && !SelectedWarehouseData.getInstance().isSupportSeries())
                holder.relativeLayoutLocationData.setVisibility(View.INVISIBLE);

            if (SelectedWarehouseData.getInstance().isSupportLocation())
            {

            }

            if (SelectedWarehouseData.getInstance().isSupportSeries())
            {
                holder.textViewItemLotNumberLabel.setVisibility(View.VISIBLE);
                holder.textViewLotNumber.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // For type 27 the lot views stay hidden from the defaults above, whatever the series
            // flag.
            holder.textViewItemLocalizationSourceLabel.setVisibility(View.INVISIBLE);
            holder.textViewItemLocalizationSource.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final DocumentElement element = receiptsList.get(position);
        ChangeLocationHolder holder = new ChangeLocationHolder();

        if (convertView == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_item_change_location_preview_item, null);

            // Views are looked up only once per inflated row and kept in the holder for every
            // later bind.
            holder.linearLayoutDocumentData = convertView.findViewById(R.id.linearLayoutDocumentData);
            holder.linearLayoutLotNrs = (LinearLayout)convertView.findViewById(R.id.linearLayoutLotNrs);
            holder.relativeLayoutLocationData = convertView.findViewById(R.id.relativeLayoutLocation);
            holder.linearLayoutQuantityAndPrice = convertView.findViewById(R.id.linearLayoutQuantityAndPrice);

            holder.textViewItemLocalizationDest = (TextView)convertView.findViewById(R.id.textViewItemLocalizationDest);
            holder.textViewItemLocalizationSourceLabel = (TextView)convertView.findViewById(R.id.textViewItemLocalizationSourceLabel);
            holder.textViewItemLocalizationSource = (TextView)convertView.findViewById(R.id.textViewItemLocalizationSource);
            holder.textViewItemCode = (TextView)convertView.findViewById(R.id.textViewItemCode);
            holder.textViewItemLocalizationDestLabel = (TextView)convertView.findViewById(R.id.textViewItemLocalizationDestLabel);
            holder.textViewQuantity = (TextView)convertView.findViewById(R.id.textViewItemQuantity);
            holder.textViewItemPrice = (TextView)convertView.findViewById(R.id.textViewItemPrice);
            holder.textViewItemName = (TextView)convertView.findViewById(R.id.textViewItemName);

            holder.textViewItemLotNumberLabel = (TextView)convertView.findViewById(R.id.textViewItemLotNumberLabel);
            holder.textViewLotNumber = (TextView)convertView.findViewById(R.id.textViewLotNumber);

            setViewsVisibility(holder);
        }
        else
            holder = (ChangeLocationHolder)convertView.getTag();

        setData(holder, element);

        // This tag is what the else branch above reads back when the view is reused.
        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Holds the views of one inflated row so rebinding a reused row needs no lookups.
     */
    private class ChangeLocationHolder
    {
        protected LinearLayout linearLayoutDocumentData;
        protected LinearLayout linearLayoutLotNrs;
        protected RelativeLayout relativeLayoutLocationData;
        protected LinearLayout linearLayoutQuantityAndPrice;
        protected TextView textViewItemLocalizationSourceLabel;
        protected TextView textViewItemLocalizationDest;
        protected TextView textViewItemLocalizationSource;
        protected TextView textViewItemCode;
        protected TextView textViewItemLocalizationDestLabel;
        protected TextView textViewQuantity;
        protected TextView textViewItemPrice;
        protected TextView textViewItemName;
        protected TextView textViewItemLotNumberLabel;
        protected TextView textViewLotNumber;
    }
}
