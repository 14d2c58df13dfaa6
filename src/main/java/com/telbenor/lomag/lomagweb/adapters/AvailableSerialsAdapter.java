/*
 * Shows serial numbers as list rows, each with the serial text and an add button, sorted once when
 * the adapter is built. getView inflates a row only when no view is offered for reuse, keeps its
 * views in a holder stored as the row's tag, and tags the add button with the current position on
 * every bind. The button's single click handler reads that tag to find the serial number and
 * passes it to the AvailableSerialsListener given by the caller.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AvailableSerialsAdapter extends BaseAdapter
{
    private final Context mContext;
    private List<SerialNumber> mSerialArray;
    private AvailableSerialsListener listener;

    public AvailableSerialsAdapter(Context context, List<SerialNumber> dataArray, AvailableSerialsListener listener)
    {
        // Sorts the caller's own list in place by upper-cased serial, so "ab2" comes after "AB1";
        // a null serial makes the comparator throw a NullPointerException.
        Collections.sort(dataArray, new Comparator<SerialNumber>() {
            @Override
            public int compare(SerialNumber serialNumber, SerialNumber t1) {
                return serialNumber.getSerialNr().toUpperCase().compareTo(t1.getSerialNr().toUpperCase());
            }
        });

        mSerialArray = dataArray;
        mContext = context;
        this.listener = listener;
    }

    public void setItem(int position, SerialNumber item)
    {
        mSerialArray.set(position, item);
        notifyDataSetChanged();
    }

    public void removeAll()
    {
        // Empties the list shared with the caller in place; unlike setItem it does not call
        // notifyDataSetChanged.
        mSerialArray.clear();
    }

    @Override
    public int getCount()
    {
        return mSerialArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mSerialArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    private void findViews(View view, StockHolder objectHolder)
    {
        objectHolder.textViewName = (TextView)view.findViewById(R.id.textViewSerialName);
        objectHolder.imageViewAdd = (ImageView)view.findViewById(R.id.imageViewAdd);
    }

    private void setData(SerialNumber serialData, StockHolder objectHolder) {
        objectHolder.textViewName.setText(serialData.getSerialNr());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SerialNumber serialData = mSerialArray.get(position);
        StockHolder objectHolder = new StockHolder();

        if (convertView == null)
        {
            final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_item_searched_serial, null);
            findViews(convertView, objectHolder);

            // Attached once per inflated row; because the row is later reused for other positions,
            // the handler resolves the item at click time from the button's tag rather than
            // capturing serialData.
            objectHolder.imageViewAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // the row may have been recycled, so take the item from the current tag
                    Integer position = (Integer)view.getTag();
                    listener.onAddButtonClicked(mSerialArray.get(position));
                }
            });
        }

        else
            objectHolder = (StockHolder)convertView.getTag();

        setData(serialData, objectHolder);
        // Runs on every bind, fresh or recycled, so the click handler sees the position the row
        // shows now.
        objectHolder.imageViewAdd.setTag(position);

        // The stored holder is what the else branch reads back when this view is reused, sparing
        // findViewById calls.
        convertView.setTag(objectHolder);

        return convertView;
    }

    private class StockHolder
    {
        protected TextView textViewName;
        protected ImageView imageViewAdd;
    }

    public interface AvailableSerialsListener
    {
        void onAddButtonClicked(SerialNumber serialNumber);
    }
}
