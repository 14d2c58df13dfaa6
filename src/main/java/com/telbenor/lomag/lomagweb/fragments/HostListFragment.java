/*
 * Lists hosts found by a network search and reports the one the user taps to the host activity.
 * Hosts arrive through addHost or setItems, or are carried over from the previous static adapter
 * when the view is recreated. A loading footer stays visible until finishAdding, or setItems with
 * finished set, hides it; restart shows it again. The finished flag lives in a field, so a view
 * created after the search ended starts with the footer hidden.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.HostsListAdapter;
import com.telbenor.lomag.lomagweb.network_discovery.HostBean;

import java.util.ArrayList;

public class HostListFragment extends Fragment {
    private HostListFragmentFragmentListener mListener;
    private ListView listViewHostList;
    /**
     * The adapter is static; each new view creates a fresh one with its own context and footer
     * view, carrying over the hosts the previous adapter held.
     */
    public static HostsListAdapter adapter;
    private MainActivity mainActivity;
    private ArrayList<HostBean> hosts;
    View footerView;
    private ProgressBar progressBar;
    /**
     * True once the search has ended; onCreateView and onResume read it to decide the footer's
     * visibility.
     */
    private boolean finished;

    public HostListFragment() {
    }

    public interface HostListFragmentFragmentListener {
        void onHostChoosed(HostBean host);
        void onHostListFragmentCreated(HostListFragment fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_host_names, null);
        findViews(view);
        LayoutInflater infalter = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = infalter.inflate(R.layout.footer_list_loading, null, false);
        Log.i(LomagApplication.APP_TAG, "HostListFragment -- onCreateView -- finishedSearching:" + finished);
        if (finished) {
            footerView.setVisibility(View.GONE);
        } else {
            footerView.setVisibility(View.VISIBLE);
        }
        // hosts is null only if setItems has not run. In that case the previous adapter's entries
        // are copied, so a recreated view keeps what was already found. Example: an old adapter
        // with three hosts yields a new list of those three.
        if (hosts == null) {
            hosts = new ArrayList<>();
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    hosts.add((HostBean) adapter.getItem(i));
                }
            }
        }
        // The footer is added before setAdapter, as older ListView versions require.
        listViewHostList.addFooterView(footerView);
        adapter = new HostsListAdapter(getActivity(), hosts, footerView);
        listViewHostList.setAdapter(adapter);
        listViewHostList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond the adapter count belong to the footer row, so tapping
                // the footer is ignored.
                if (position < adapter.getCount()) {
                    mListener.onHostChoosed((HostBean) adapter.getItem(position));
                }
            }
        });

        // Tells the host about this fragment only after the new adapter is set, so hosts it pushes
        // through addHost reach the adapter of this view.
        mListener.onHostListFragmentCreated(this);
        return view;
    }

    private void findViews(View view) {
        listViewHostList = (ListView) view.findViewById(R.id.listViewHosts);
    }

    private void setActionBar() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.host_search);
        ((MainActivity)getActivity()).setMenuVisibility(false);
        ((MainActivity)getActivity()).setRefreashVisibility(true);
        getActivity().invalidateOptionsMenu();
    }

    public void addHost(HostBean bean) {
         adapter.addHost(bean);
    }
    public void finishAdding() {
        finished = true;
        if (footerView != null) {
            Log.i(LomagApplication.APP_TAG, "HostListFragment -- finishAdding -- hiding footer");
            footerView.setVisibility(View.GONE);
        }
    }
    @Override
    public void onResume() {
        // Rechecks the flag on every resume, so a search that ended while the fragment was paused
        // leaves no footer showing.
        if (finished) {
            if (footerView != null) {
                Log.i(LomagApplication.APP_TAG, "HostListFragment -- onResume -- hiding footer");
                footerView.setVisibility(View.GONE);
            }
        }
        setActionBar();
        super.onResume();
    }

    /**
     * Marks the search as running again and shows the footer if a view exists; hosts already
     * listed are left in place.
     */
    public void restart() {
        finished = false;
        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
        }
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
            mListener = (HostListFragmentFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement HostListFragmentFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
            mListener = (HostListFragmentFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HostListFragmentFragmentListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
    }

    /**
     * Can run before the view exists. In that case only the flag and list are stored, and
     * onCreateView later uses them for the footer and the new adapter. The footer is only hidden
     * here, never shown, so passing false keeps its current visibility.
     */
    public void setItems(ArrayList<HostBean> hosts, boolean finished) {
        this.finished = finished;
        if (footerView != null && finished) {
            Log.i(LomagApplication.APP_TAG, "HostListFragment -- onCreateView -- setItems:" + finished);
            footerView.setVisibility(View.GONE);
        }
        this.hosts = hosts;
        if ( adapter != null) {
            adapter.setItems(hosts);
        }
    }


}
