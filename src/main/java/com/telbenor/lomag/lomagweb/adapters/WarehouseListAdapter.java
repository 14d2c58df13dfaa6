/*
 * Lists warehouses by name, sorted case-insensitively once at construction by comparing
 * upper-cased names. The constructor sorts the caller's list in place and keeps that same object,
 * which must be an ArrayList. getView inflates a row only when no recycled view is supplied,
 * caching its name and image views in a holder kept as the view's tag, and then binds the
 * warehouse name.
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
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WarehouseListAdapter extends BaseAdapter {
    private final ArrayList<Warehouse> mStockArray;
    private final Context mContext;

    public WarehouseListAdapter(Context context, List<Warehouse> stockArray) {
        // Upper-casing makes "alpha" sort before "Beta"; each warehouse needs a non-null name or
        // the comparison throws.
        Collections.sort(stockArray, new Comparator<Warehouse>() {
            public int compare(Warehouse a, Warehouse b) {
                return (a.getName().toUpperCase().compareTo(b.getName().toUpperCase()));
            }
        });
        // A list that is not an ArrayList makes this cast throw ClassCastException.
        mStockArray = (ArrayList<Warehouse>) stockArray;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mStockArray.size();
    }

    @Override
    public Object getItem(int index) {
        return mStockArray.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids shift if the list order changes.
        return position;
    }

    private class StockHolder {
        protected TextView textViewName;
        protected ImageView imageViewChecked;


    }

    @Override
    public View getView(int index, View convertView, ViewGroup arg2) {
        Warehouse stock = mStockArray.get(index);
        // This fresh holder is used only on inflation; a recycled view brings its own holder from
        // its tag.
        StockHolder holder = new StockHolder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.list_item_warehouse, null);

            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewWarehouseName);
            holder.imageViewChecked = (ImageView) convertView.findViewById(R.id.imageViewSelectedWarehouse);
        } else {
            holder = (StockHolder) convertView.getTag();
        }
        holder.textViewName.setText(mStockArray.get(index).getName());
        // Keeping the holder on the view lets a later recycled call skip findViewById.
        convertView.setTag(holder);
        return convertView;
    }
}
