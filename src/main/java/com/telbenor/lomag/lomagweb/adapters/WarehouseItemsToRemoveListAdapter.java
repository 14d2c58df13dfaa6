/*
 * Shows stock items as a checkable list, keeping each item's checked state in a map keyed by item
 * id, and returns the checked items on request. Items arrive in batches through addItems, which
 * merges them, re-sorts by upper-cased name and hides the footer view. A version counter bumped by
 * removeAll lets the adapter drop batches fetched for an earlier list, so a loader reads
 * getDataVersion before fetching and passes that value back. Checked state survives row recycling
 * because it lives in the map, not in the row views.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class WarehouseItemsToRemoveListAdapter extends BaseAdapter {
    private ArrayList<StockItem> mStockArray;
    private final Context mContext;
    /**
     * Item id to last checked state; an absent id means unchecked, and removeAll does not clear
     * it, so a reloaded item with the same id keeps its check.
     */
    private HashMap<Integer,Boolean> isCheckedMap;
    /**
     * Example: a loader reads version 0, removeAll raises it to 1, and a later addItems(items, 0)
     * is ignored.
     */
    private int dataVersion;
    private View footerView;

    public WarehouseItemsToRemoveListAdapter(Context context, List<StockItem> stockArray,
                                             View footer) {
        Collections.sort(stockArray, new Comparator<StockItem>() {
            public int compare(StockItem a, StockItem b) {
                return (a.getName().toUpperCase().compareTo(b.getName().toUpperCase()));
            }
        });
        // The caller must pass an ArrayList or this cast throws ClassCastException; the sorted
        // list is shared, not copied.
        mStockArray = (ArrayList<StockItem>) stockArray;
        mContext = context;
        footerView = footer;
        dataVersion = 0;
        isCheckedMap = new HashMap<>();
    }

    public void addItems(List<StockItem> items, int version) {
        // items loaded for an older version of the list (before removeAll) are ignored
        if (dataVersion == version) {
            mStockArray.addAll(items);
            Collections.sort(mStockArray, new Comparator<StockItem>() {
                public int compare(StockItem a, StockItem b) {
                    return (a.getName().toUpperCase().compareTo(b.getName().toUpperCase()));
                }
            });
            notifyDataSetChanged();
            // The footer is hidden only when a batch for the current version is accepted.
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * Walks the list in its sorted order and keeps only items whose map value is true; items never
     * toggled are skipped.
     */
    public List<StockItem> getAllCheckedItems(){
        List<StockItem> items = new LinkedList<>();
        for(StockItem item: mStockArray){
            if(isCheckedMap.containsKey(item.getId())){
                if(isCheckedMap.get(item.getId()).booleanValue() == true)
                    items.add(item);
            }

        }
        return items;
    }

    public void removeAll() {
        // A fresh list replaces the old one, so the caller's original list is left untouched; the
        // version bump invalidates batches already in flight.
        mStockArray = new ArrayList<StockItem>();
        dataVersion++;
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
        return position;
    }

    private class StockHolder {
        protected CheckBox checkBoxItemName;

    }

    private void findViews(View convertView, StockHolder holder) {
        holder.checkBoxItemName = (CheckBox) convertView.findViewById(R.id.checkBoxItemToRemove);
    }


    private void setData(StockItem stockItem, StockHolder holder) {
        holder.checkBoxItemName.setText(stockItem.getName());
        // An id absent from the map shows as unchecked.
        holder.checkBoxItemName.setChecked(isCheckedMap.containsKey(stockItem.getId()) ?
                isCheckedMap.get(stockItem.getId()).booleanValue() :false);
    }

    @Override
    public View getView(int index, View convertView, ViewGroup arg2) {
        final StockItem stock = mStockArray.get(index);
        StockHolder holder = new StockHolder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.list_item_item_to_remove, null);
            findViews(convertView, holder);
        } else {
            holder = (StockHolder) convertView.getTag();
        }
        // The listener is replaced on every bind to capture this row's item, and it must be set
        // before setData: setChecked fires the current listener, so the old one would otherwise
        // write this item's state under the previous item's id.
        holder.checkBoxItemName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheckedMap.put(stock.getId(), isChecked);
            }
        });
        setData(stock, holder);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Loaders read this before fetching and hand it back to addItems so stale results can be
     * recognised.
     */
    public int getDataVersion(){
        return dataVersion;
    }
}
