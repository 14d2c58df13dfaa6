/*
 * Backs a list view of stock items, showing each item's name, barcode, initial quantity with its
 * measure unit and, depending on a settings check, its initial price. The constructor sorts the
 * caller's list in place by upper-cased name and keeps that same list object, so setItem and
 * removeAll act on it directly. getView inflates a row only when no recycled view is given and
 * caches the row's child views in a holder stored as the view's tag. Each bind writes the row
 * index onto the add icon, and the icon's click handler reads that tag back to hand the matching
 * item to the listener.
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
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.fragments.SettingsFragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WarehouseItemsNotOnInventoryAdapter extends BaseAdapter {
    private List<StockItem> mStockArray;
    private WarehouseItemsNotOnInventoryListener listener;
    private final Context mContext;


    public WarehouseItemsNotOnInventoryAdapter(Context context, List<StockItem> stockArray, WarehouseItemsNotOnInventoryListener listener) {
        // Names are compared upper-cased, so "apple" sorts before "Banana" as APPLE before BANANA;
        // every item needs a non-null name or the comparison throws.
        Collections.sort(stockArray, new Comparator<StockItem>() {
            public int compare(StockItem a, StockItem b) {
                return (a.getName().toUpperCase().compareTo(b.getName().toUpperCase()));
            }
        });
        mStockArray = stockArray;
        mContext = context;
        this.listener = listener;
    }

    /**
     * key is the list index; the entry is replaced and the view refreshed, and an index outside
     * 0..size-1 throws IndexOutOfBoundsException.
     */
    public void setItem(int key, StockItem item) {

        mStockArray.set(key, item);
        notifyDataSetChanged();
    }

    /**
     * Clears the same list object the constructor received, so the caller's reference sees it
     * empty as well.
     */
    public void removeAll() {
         mStockArray.clear();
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
        // The row id is simply the position, so ids change when items are reordered.
        return position;
    }

    /**
     * Caches the child views of one inflated row so that findViewById runs once per row, not on
     * every bind.
     */
    private class StockHolder {
        protected TextView textViewName;
        protected TextView textViewCount;
        protected TextView textViewPrice;
        protected TextView textViewPricaeLabel;
        protected TextView textViewBarcode;
        protected ImageView imageViewAdd;

    }

    private void findViews(View convertView, StockHolder holder) {
        holder.textViewName = (TextView) convertView.findViewById(R.id.textViewItemName);
        holder.imageViewAdd = (ImageView) convertView.findViewById(R.id.imageViewItemAdd);
        holder.textViewBarcode = (TextView) convertView.findViewById(R.id.textViewItemBarcode);
        holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewItemCount);
        holder.textViewPrice = (TextView) convertView.findViewById(R.id.textViewItemPrice);
        holder.textViewPricaeLabel = (TextView) convertView.findViewById(R.id.textViewItemPriceLabel);


    }
    private void setData(StockItem stockItem, StockHolder holder) {

        // Formats with the default locale to two decimals, e.g. 12.5 becomes "12.50", or "12,50"
        // where the locale uses a decimal comma.
        holder.textViewPrice.setText(String.format("%.2f",stockItem.getInitialPrice()));
        // Quantity and unit name share one string, e.g. 3 with unit "kg" gives "3.00 kg".
        holder.textViewCount.setText(String.format("%.2f %s", stockItem.getInitialState(), stockItem.getMeassureUnit().getName()));
        holder.textViewName.setText(stockItem.getName());
        holder.textViewBarcode.setText(stockItem.getBarcode());
    }

    @Override
    public View getView(int index, View convertView, ViewGroup arg2) {
        StockItem stock = mStockArray.get(index);
        StockHolder holder = new StockHolder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.list_item_not_on_inv_element, null);
            findViews(convertView, holder);
            // Price visibility is decided only when a row is first inflated; a recycled row keeps
            // whatever was set then.
            if(!SettingsFragment.isPriceIncluded(mContext))
            {
                holder.textViewPrice.setVisibility(View.GONE);
                holder.textViewPricaeLabel.setVisibility(View.GONE);
            }
            else {
                holder.textViewPrice.setVisibility(View.VISIBLE);
                holder.textViewPricaeLabel.setVisibility(View.VISIBLE);
            }
            // The listener is attached once per inflated row, so it cannot capture one item; it
            // reads the index from the view's tag because the row is reused for other positions.
            holder.imageViewAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    // The item is looked up at click time, so after setItem at that index the new
                    // item is passed.
                    listener.onAddButtonClicked(mStockArray.get(position));
                }
            });

        } else {
            holder = (StockHolder) convertView.getTag();
        }
        setData(stock, holder);
        // The tag is refreshed on every bind, so a recycled row's icon points at its current index
        // and not the one it was inflated for.
        holder.imageViewAdd.setTag(index);
        // Storing the holder lets a later call with this view as convertView reuse the cached
        // child views.
        convertView.setTag(holder);
        return convertView;
    }
    /**
     * Callback through which the adapter reports which item's add icon was tapped.
     */
    public interface  WarehouseItemsNotOnInventoryListener
    {
        public void onAddButtonClicked(StockItem item);
    }
}
