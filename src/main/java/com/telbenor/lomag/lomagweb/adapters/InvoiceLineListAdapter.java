/*
 * Lists the lines of an invoice, one row each with a running number, item name, barcode, unit,
 * quantity, VAT rate, net and gross prices, and edit and delete icons. The adapter reads from a
 * list the caller supplies, which setupdate can swap and which setItem and removeAll change in
 * place. getView inflates or reuses a row, keeps its views in an InvoiceHolder stored as the tag,
 * and writes the row's current position into the icon tags on every bind. The icon click handlers,
 * attached once per inflated row, read that tag to find the line, record its position on it and
 * pass it to the InvoiceLineListListener.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceLines;

import java.util.List;

public class InvoiceLineListAdapter extends BaseAdapter {

    private List<InvoiceLines> invoiceLinesList;
    private final Context mContext;
    /**
     * Receives edit and delete requests; the click handlers call it directly, so it must not be
     * null.
     */
    private InvoiceLineListAdapter.InvoiceLineListListener listener;

    public InvoiceLineListAdapter(Context context, List<InvoiceLines> invoiceLinesList, InvoiceLineListAdapter.InvoiceLineListListener invoiceViewlistener) {
        this.invoiceLinesList = invoiceLinesList;
        mContext = context;
        this.listener = invoiceViewlistener;
    }

    /**
     * Keeps the given list by reference, so later changes the caller makes to it appear on the
     * next redraw.
     */
    public void setupdate(List<InvoiceLines> invoiceLinesList) {
        this.invoiceLinesList = invoiceLinesList;
        notifyDataSetChanged();
    }

    public void setItem(int position, InvoiceLines object) {
        invoiceLinesList.set(position, object);
        notifyDataSetChanged();
    }

    /**
     * Empties the backing list, which is the same list object the caller supplied.
     */
    public void removeAll() {
        invoiceLinesList.clear();
    }

    @Override
    public int getCount() {
        return invoiceLinesList.size();
    }

    @Override
    public Object getItem(int position) {

        return invoiceLinesList.get(position);

    }

    /**
     * Resolves every child view once per inflated layout, including both icons.
     */
    private void findViews(View convertView, InvoiceLineListAdapter.InvoiceHolder viewHolder) {

        viewHolder.ll_invoiceline_item = convertView.findViewById(R.id.ll_invoiceline_item);

        viewHolder.txt_number_short = convertView.findViewById(R.id.txt_number_short);
        viewHolder.txt_item_name = convertView.findViewById(R.id.txt_item_name);
        viewHolder.txt_barcode = convertView.findViewById(R.id.txt_barcode);
        viewHolder.txt_unit = convertView.findViewById(R.id.txt_unit);
        viewHolder.txt_quantity = convertView.findViewById(R.id.txt_quantity);
        viewHolder.txt_vat_rate = convertView.findViewById(R.id.txt_vat_rate);
        viewHolder.txt_net_price = convertView.findViewById(R.id.txt_net_price);
        viewHolder.txt_gross_price = convertView.findViewById(R.id.txt_gross_price);
        viewHolder.txt_net_value = convertView.findViewById(R.id.txt_net_value);
        viewHolder.txt_gross_value = convertView.findViewById(R.id.txt_gross_value);
        viewHolder.editInvoice = convertView.findViewById(R.id.editInvoice);
        viewHolder.removeInvoice = convertView.findViewById(R.id.removeInvoice);
    }

    /**
     * pos is the adapter position, so the first row shows 1. All writes share one try block: if a
     * getter throws, the error is logged and the later fields keep the text the reused row showed
     * before.
     */
    private void setData(InvoiceLines object, InvoiceLineListAdapter.InvoiceHolder holder, int pos) {
        try {
            // Logs both ids at error level on every bind.
            Log.e("get_idInvoiceLines ", "" + object.get_idInvoiceLines());
            Log.e("get_idInvoice ", "" + object.get_idInvoice());
            holder.txt_number_short.setText(String.valueOf(pos + 1));
            holder.txt_item_name.setText(String.valueOf(object.get_nameItem()));
            holder.txt_barcode.setText(String.valueOf(object.get_barcodeItem()));
            holder.txt_unit.setText(String.valueOf(object.get_unit_name()));
            holder.txt_quantity.setText(String.valueOf(object.get_Quantity()));
            holder.txt_vat_rate.setText(String.valueOf(object.get_vateRateName()));
            holder.txt_net_price.setText(String.valueOf(object.get_PriceNet()));
            holder.txt_gross_price.setText(String.valueOf(object.get_PriceGross()));
        } catch (Exception e) {
            Log.e("setData ", "" + e.toString());
        }
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        InvoiceLines object = invoiceLinesList.get(position);
        InvoiceLineListAdapter.InvoiceHolder viewHolder = new InvoiceLineListAdapter.InvoiceHolder();

        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_invoiceline_item, null);

            findViews(convertView, viewHolder);
            // Handlers are attached only on inflation; because they look the line up by tag at
            // click time, a reused row still acts on the line it currently shows.
            viewHolder.editInvoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Integer position = (Integer) v.getTag();

                    InvoiceLines selectedInvLine = invoiceLinesList.get(position);
                    // Stores the index on the line object so the listener knows where it sits,
                    // e.g. tapping the row at index 2 passes a line whose position is 2.
                    selectedInvLine.set_position(position);
                    listener.onEditButtonClicked(selectedInvLine);
                }
            });

            viewHolder.removeInvoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Integer position = (Integer) v.getTag();

                    InvoiceLines selectedInvLine = invoiceLinesList.get(position);
                    selectedInvLine.set_position(position);
                    listener.onDeleteButtonClicked(selectedInvLine);

                }
            });

        } else {
            viewHolder = (InvoiceLineListAdapter.InvoiceHolder) convertView.getTag();
        }

        setData(object, viewHolder, position);

        // Tags are refreshed on every bind, new or reused, which keeps the handlers above pointing
        // at the line now shown.
        viewHolder.ll_invoiceline_item.setTag(Integer.valueOf(position));
        viewHolder.editInvoice.setTag(Integer.valueOf(position));
        viewHolder.removeInvoice.setTag(Integer.valueOf(position));

        convertView.setTag(viewHolder);
        return convertView;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    private class InvoiceHolder {
        protected LinearLayout ll_invoiceline_item;

        protected ImageView editInvoice;
        protected ImageView removeInvoice;

        protected TextView txt_number_short;
        protected TextView txt_item_name;
        protected TextView txt_barcode;
        protected TextView txt_unit;
        protected TextView txt_quantity;
        protected TextView txt_vat_rate;
        protected TextView txt_net_price;
        protected TextView txt_gross_price;
        protected TextView txt_net_value;
        protected TextView txt_gross_value;

    }

    /**
     * Callbacks for the two row icons; each receives the tapped line with its list position
     * already set.
     */
    public interface InvoiceLineListListener {
        void onEditButtonClicked(InvoiceLines invoiceLines);
        void onDeleteButtonClicked(InvoiceLines invoiceLines);

    }

}
