/*
 * Shows a list of HostBean entries as rows with each host's name and IP address. The list given to
 * the constructor or setItems becomes the backing store itself, cast to ArrayList, and addHost
 * appends to that same list and redraws. getView reuses a recycled row's holder or inflates a new
 * row, and setData refreshes both texts on every bind.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.network_discovery.HostBean;

import java.util.ArrayList;
import java.util.List;

public class HostsListAdapter extends BaseAdapter {

    private ArrayList<HostBean> mHosts;
    private final Context mContext;

    private View footerView;

    private class HostsHolder {
        protected TextView hostName;
        protected TextView hostIp;
    }


    public HostsListAdapter(Context context, List<HostBean> hosts, View footerView) {
        // Any List that is not an ArrayList makes this cast throw ClassCastException.
        this.mHosts = (ArrayList<HostBean>) hosts;
        this.mContext = context;
        this.footerView = footerView;
    }

    @Override
    public int getCount() {
        return mHosts.size();
    }

    @Override
    public Object getItem(int i) {
        return mHosts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    private void findViews(View view, final HostsHolder holder) {
        holder.hostName = (TextView) view
                .findViewById(R.id.textViewName);
        holder.hostIp = (TextView) view
                .findViewById(R.id.textViewIp);
    }

    private void setData(HostBean item, HostsHolder holder) {

        holder.hostName.setText(item.hostname);
        holder.hostIp.setText(item.ipAddress);


    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final HostBean item = mHosts.get(i);
        HostsHolder holder = new HostsHolder();

        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.list_item_hosts, null);
            findViews(view, holder);
        } else {
            holder = (HostsHolder) view.getTag();
        }
        setData(item, holder);
        view.setTag(holder);
        return view;
    }

    /**
     * Since mHosts is the caller's own list, the caller sees the added host as well.
     */
    public void addHost(HostBean host) {
        this.mHosts.add(host);
        notifyDataSetChanged();
    }

    public void setItems(List<HostBean> hosts){
        this.mHosts = (ArrayList<HostBean>) hosts;
        notifyDataSetChanged();
    }
}
