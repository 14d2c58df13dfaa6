/*
 * Lists invoices, one row each with number, payment type, net and gross value, status, contact
 * person and three dates. It works on the caller's list, which setItem and removeAll change in
 * place. getView inflates or reuses a row, caches its views in an InvoiceHolder kept as the tag,
 * and fills them through setData. Tapping a row reads the position stored in the row's tag, looks
 * the invoice up in the list and hands it to the InvoiceListListener.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceData;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.util.List;

public class InvoiceListAdapter extends BaseAdapter {

    private List<InvoiceData> invoiceDataList;
    private final Context mContext;
    /**
     * Receives the tapped invoice; the click handler calls it directly, so it must be supplied.
     */
    private InvoiceListAdapter.InvoiceListListener listener;

    public InvoiceListAdapter(Context context, List<InvoiceData> invoiceDataList, InvoiceListAdapter.InvoiceListListener invoiceViewlistener) {
        this.invoiceDataList = invoiceDataList;
        mContext = context;
        this.listener = invoiceViewlistener;
    }

    /**
     * position must be below getCount; the redraw shows the replaced invoice.
     */
    public void setItem(int position, InvoiceData object) {
        invoiceDataList.set(position, object);
        notifyDataSetChanged();
    }

    public void removeAll() {
        invoiceDataList.clear();
    }

    @Override
    public int getCount() {
        return invoiceDataList.size();
    }

    @Override
    public Object getItem(int position) {

        return invoiceDataList.get(position);

    }

    private void findViews(View convertView, InvoiceHolder viewHolder) {

        viewHolder.ll_invoice_item = convertView.findViewById(R.id.ll_invoice_item);

        viewHolder.txt_documentNumber =  convertView.findViewById(R.id.txt_documentNumber);
        viewHolder.txt_payment_type = convertView.findViewById(R.id.txt_payment_type);
        viewHolder.txt_net_value = convertView.findViewById(R.id.txt_net_value);
        viewHolder.txt_gross_value = convertView.findViewById(R.id.txt_gross_value);
        viewHolder.txt_state = convertView.findViewById(R.id.txt_state);
        viewHolder.txt_contact_person = convertView.findViewById(R.id.txt_contact_person);
        viewHolder.txt_Date_of_sale = convertView.findViewById(R.id.txt_Date_of_sale);
        viewHolder.txt_date_of_issue = convertView.findViewById(R.id.txt_date_of_issue);
        viewHolder.txt_payment_deadline = convertView.findViewById(R.id.txt_payment_deadline);

    }

    /**
     * Each date goes through the shared display formatter, and a null date gives an empty field
     * rather than stale text. Any exception is logged and stops the remaining writes, so later
     * fields may keep the previous row's text.
     */
    private void setData(InvoiceData object, InvoiceHolder holder) {
        try{
            holder.txt_documentNumber.setText(object.get_number());
            holder.txt_payment_type.setText(object.get_payment_name());
            // Net and gross values are shown through String.valueOf, with no fixed number of
            // decimals.
            holder.txt_net_value.setText(String.valueOf(object.get_net_value()));
            holder.txt_gross_value.setText(String.valueOf(object.get_gross_value()));
            holder.txt_state.setText(object.get_invoice_status());
            holder.txt_contact_person.setText(object.get_account_person_name());
            holder.txt_Date_of_sale.setText(object.get_date_invoice() == null ? "" : Constants_Data.date_time_Formatter_display.format(object.get_date_invoice()));
            holder.txt_date_of_issue.setText(object.get_date_issue() == null ? "" : Constants_Data.date_time_Formatter_display.format(object.get_date_issue()) );
            holder.txt_payment_deadline.setText(object.get_date_payment() == null ? "" : Constants_Data.date_time_Formatter_display.format(object.get_date_payment()) );
        }catch (Exception e){
            Log.e("setData ", "" + e.toString());
        }
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        InvoiceData object = invoiceDataList.get(position);
        InvoiceListAdapter.InvoiceHolder viewHolder = new InvoiceListAdapter.InvoiceHolder();

        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_invoice_item, null);

            findViews(convertView,viewHolder);

        } else {
            viewHolder = (InvoiceListAdapter.InvoiceHolder) convertView.getTag();
        }

        // A new click handler is set on every bind, replacing the old one. It reads the position
        // from the tag at click time, e.g. a row bound at index 4 passes invoiceDataList.get(4).
        viewHolder.ll_invoice_item.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer position = (Integer) v.getTag();
                InvoiceData selectedInvoice = invoiceDataList.get(position);
                listener.onAddButtonClicked(selectedInvoice);
            }
        });

        setData(object,viewHolder);

        // Written on every bind, so a reused row reports the position it shows now.
        viewHolder.ll_invoice_item.setTag(Integer.valueOf(position));

        convertView.setTag(viewHolder);
        return convertView;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    private class InvoiceHolder {
        protected LinearLayout ll_invoice_item;
        protected TextView txt_documentNumber;
        protected TextView txt_payment_type;
        protected TextView txt_net_value;
        protected TextView txt_gross_value;
        protected TextView txt_state;

        protected TextView txt_contact_person;

        protected TextView txt_Date_of_sale;
        protected TextView txt_date_of_issue;
        protected TextView txt_payment_deadline;

    }

    public interface InvoiceListListener {
        void onAddButtonClicked(InvoiceData invoiceData);
    }
}
