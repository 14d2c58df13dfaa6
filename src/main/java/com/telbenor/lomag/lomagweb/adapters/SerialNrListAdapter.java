/*
 * Shows a list of serial numbers the user can remove, and reports every change in count to an
 * OnSerialNrChangedListener. The backing list must be an ArrayList and is shared with the caller.
 * addSerial appends to it, and each row's remove icon deletes the entry at its position both here
 * and in the warehouse singleton's serial number list. The two lists therefore have to hold the
 * same entries in the same order.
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
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SerialNrListAdapter extends BaseAdapter{

    private final ArrayList<SerialNumber> serials;
    private final Context mContext;
    private SerialNrListAdapter.OnSerialNrChangedListener listener;

    public SerialNrListAdapter(Context context, List<SerialNumber> appSerialList, SerialNrListAdapter.OnSerialNrChangedListener listener){
        // The cast throws ClassCastException unless an ArrayList is passed; the list is kept by
        // reference.
        this.serials = (ArrayList<SerialNumber>) appSerialList;
        mContext =  context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return serials.size();
    }

    /**
     * Appends, redraws, then reports the new size, e.g. adding to two serials reports 3. Only this
     * list grows; the warehouse list is left as it is.
     */
    public void addSerial(SerialNumber serial){
        serials.add(serial);
        notifyDataSetChanged();
        listener.onSerialNrChanged(getCount());
    }

    @Override
    public Object getItem(int position) {
        return serials.get(position);
    }

    /**
     * Returns the backing list itself.
     */
    public Collection<SerialNumber> getSerials() {
        return serials;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final SerialNumber object = serials.get(position);
        SerialHolder viewHolder = new SerialHolder();

        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_serial, null);

            viewHolder.textViewName = (TextView) convertView.findViewById(R.id.textViewSerialName);
            viewHolder.imageViewRemove = (ImageView) convertView.findViewById(R.id.imageViewRemove);

        } else {
            viewHolder = (SerialHolder) convertView.getTag();
        }

        viewHolder.textViewName.setText(object.getSerialNr());

        // A new handler is set on every bind and captures the position this row was bound at.
        viewHolder.imageViewRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // remove from this list and from the shared warehouse list at the same index
                serials.remove(position);
                // Removing by the same index relies on the warehouse list mirroring this one; an
                // index past its end throws.
                SelectedWarehouseData.getInstance().getSerialNumbersList().remove(position);
                notifyDataSetChanged();
                // Reports the size after removal, e.g. removing one of three serials reports 2.
                listener.onSerialNrChanged(serials.size());

            }
        });

        convertView.setTag(viewHolder);
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class SerialHolder {
        protected TextView textViewName;
        protected ImageView imageViewRemove;
    }

    public interface OnSerialNrChangedListener {
        void onSerialNrChanged(int count);
    }
}
