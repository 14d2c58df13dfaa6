/*
 * Shows an inventory comparison list in which each row pairs an old and a new stock element of the
 * same item, with their quantities and, when the price setting is on, their values. The
 * constructor sorts the supplied list in place by item name and keeps that same list as its
 * backing data, so the caller, setItem and getInvObjects all see one list. getView inflates or
 * reuses a row and caches its child views in a StockHolder stored as the view tag. setData then
 * fills the row and tints it green when the formatted figures differ.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.db.toobjects.InvSummaryObject;
import com.telbenor.lomag.lomagweb.fragments.SettingsFragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InventorySummaryAdapter extends BaseAdapter {

    private List<InvSummaryObject> mInvSummaryArray;
    private final Context mContext;

    public InventorySummaryAdapter(Context context, List<InvSummaryObject> invSummaries) {
        // Sorts the caller's own list, not a copy, ignoring case: "apple" and "Banana" compare as
        // "APPLE" and "BANANA", so apple comes first. Each element needs a non-null old element,
        // item and name, or the sort throws.
        Collections.sort(invSummaries, new Comparator<InvSummaryObject>() {
            @Override
            public int compare(InvSummaryObject o1, InvSummaryObject o2) {
                return o1.getOldElement().getItem().getName().toUpperCase().compareTo(
                        o2.getOldElement().getItem().getName().toUpperCase())  ;
            }
        });
        mInvSummaryArray = invSummaries;
        mContext = context;
    }

    /**
     * Replaces one entry in the shared list and asks the list to redraw; position must be below
     * the current size.
     */
    public void setItem(int position, InvSummaryObject object) {
        mInvSummaryArray.set(position, object);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mInvSummaryArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mInvSummaryArray.get(position);
    }

    /**
     * Looks each child view up once per inflated layout, so reused rows skip these lookups.
     */
    private void findViews(View convertView, StockHolder viewHolder){

        viewHolder.textViewName = convertView.findViewById(R.id.textViewName);

        viewHolder.textViewNewQuantity = convertView.findViewById(R.id.textViewNewQuantity);

        viewHolder.textViewOldQuantity = convertView.findViewById(R.id.textViewOldQuantity);

        viewHolder.textViewNewValue = convertView.findViewById(R.id.textViewNewValue);

        viewHolder.textViewOldValue = convertView.findViewById(R.id.textViewOldValue);
        viewHolder.linearLayoutValues = convertView.findViewById(R.id.linearLayoutValues);

        viewHolder.linearLayoutBackround = convertView.findViewById(R.id.linearLayoutBackground);
    }

    private void setData(final InvSummaryObject object, StockHolder holder){

        holder.textViewName.setText(object.getOldElement().getItem().getName());

        // Quantities are compared as formatted text, so the unit name counts and differences below
        // the second decimal vanish: 2.001 kg and 2.004 kg both become "2.00 kg". No locale is
        // given, so the decimal separator follows the device default.
        String oldQuantity = String.format("%.2f %s",object.getOldElement().getCount(), object.getOldElement().getItem().getMeassureUnit().getName());
        String newQuantity = String.format("%.2f %s",object.getNewElement().getCount(), object.getNewElement().getItem().getMeassureUnit().getName());

        // The old value is unit price times count, e.g. 2.50 × 4 gives "10.00".
        String oldValue = String.format("%.2f", object.getOldElement().getUnitPrice() * object.getOldElement().getCount() );
        String newValue;
        // The new element's stored total is used only when the quantity text changed; otherwise
        // the old value text is reused as is.
        if (!newQuantity.equals(oldQuantity)) {
            newValue = String.format("%.2f",object.getNewElement().getTotalValue());
        }else {
            newValue = oldValue;
        }

        holder.textViewOldQuantity.setText(
                String.format( "%.2f %s",object.getOldElement().getCount(), object.getOldElement().getItem().getMeassureUnit().getName()));

        holder.textViewNewQuantity.setText(
                String.format( "%.2f %s",object.getNewElement().getCount(), object.getNewElement().getItem().getMeassureUnit().getName()));

        holder.textViewNewValue.setText(newValue);

        holder.textViewOldValue.setText(oldValue);

        // The price setting is read on every bind, so a change shows on the next redraw.
        if (!SettingsFragment.isPriceIncluded(mContext)) {
            holder.linearLayoutValues.setVisibility(View.GONE);
        }

        // highlight rows whose quantity (or value, when prices are shown) changed
        if (newQuantity.equals(oldQuantity)) {

            if (!SettingsFragment.isPriceIncluded(mContext)) {
                // Every branch sets a background, so a reused row never keeps the tint of the item
                // it showed before.
                holder.linearLayoutBackround.setBackgroundColor(mContext.getResources().getColor(R.color.main_background_color));
            }else {
                // When the quantity strings match, newValue was copied from oldValue above, so
                // this comparison is equal here.
                if (newValue.equals(oldValue)) {
                    holder.linearLayoutBackround.setBackgroundColor(mContext.getResources().getColor(R.color.main_background_color));
                } else {
                    holder.linearLayoutBackround.setBackgroundColor(mContext.getResources().getColor(R.color.green));
                }
            }

        }else {
            holder.linearLayoutBackround.setBackgroundColor(mContext.getResources().getColor(R.color.green));
        }
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        InvSummaryObject object = mInvSummaryArray.get(position);
        // This holder is filled only when a layout is inflated; a reused view brings its own
        // holder back from the tag.
        StockHolder viewHolder = new StockHolder();

        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_inv_summary, null);

            findViews(convertView,viewHolder);
        } else {
            viewHolder = (StockHolder) convertView.getTag();
        }

        setData(object,viewHolder);

        // Stores the holder so the next reuse of this view finds its cached children.
        convertView.setTag(viewHolder);
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class StockHolder {
        protected TextView textViewName;
        protected TextView textViewOldQuantity;
        protected TextView textViewNewQuantity;
        protected TextView textViewOldValue;
        protected TextView textViewNewValue;
        protected LinearLayout linearLayoutBackround;
        protected LinearLayout linearLayoutValues;
    }

    /**
     * Returns the backing list itself, in sorted order and with any setItem replacements.
     */
    public List<InvSummaryObject> getInvObjects() {
        return this.mInvSummaryArray;
    }
}
