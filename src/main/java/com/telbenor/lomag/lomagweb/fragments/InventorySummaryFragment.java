/*
 * Shows the result of an inventory count as a list that compares each counted item's new quantity
 * and value with its stock before the count, plus totals and Save and Cancel buttons. onCreateView
 * binds the views, then setList builds one summary row per counted item from the
 * SelectedWarehouseData singleton, then setOtherViews sums those rows and wires the buttons, then
 * setViewsVisibility hides the value columns when prices are turned off. The host activity must be
 * a MainActivity that implements InventorySummaryFragmentListener; onAttach stores it, and both
 * buttons hand their action to it.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.adapters.InventorySummaryAdapter;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.InvSummaryObject;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InventorySummaryFragment extends Fragment {

    private ListView listViewInvSummary;
    /**
     * Set in onAttach and used by the Save and Cancel buttons, so it is present whenever the
     * buttons can be clicked.
     */
    InventorySummaryFragmentListener listener;
    private MainActivity mainActivity;
    private InventorySummaryAdapter adapter;

    private @Nullable List<InventorySummaryAdapter> items;
    /**
     * Rebuilt from scratch on each setList call and shared with the adapter, holding one entry per
     * item used in the inventory.
     */
    @Nullable ArrayList<InvSummaryObject> invSummaryList ;

    private RelativeLayout buttonSaveChanges;
    private RelativeLayout buttonDeleteInventory;

    private TextView textViewNewQuantity;
    private TextView textViewOldQuantity;
    private TextView textViewNewValue;
    private TextView textViewOldValue;

    private LinearLayout linearLayoutValues;
    private LinearLayout linearLayoutValuesLabel;

    private ProgressBar progressBar;

    /**
     * Must run before setList and setOtherViews, which use these fields; the delete field is bound
     * to the buttonCancelInventory id.
     */
    private void findViews(View v) {

        listViewInvSummary = (ListView) v.findViewById(R.id.listViewSummary);
        buttonSaveChanges = (RelativeLayout) v.findViewById(R.id.buttonSaveChanges);
        buttonDeleteInventory = (RelativeLayout) v.findViewById(R.id.buttonCancelInventory);

        linearLayoutValues = (LinearLayout) v.findViewById(R.id.linearLayoutValues);
        linearLayoutValuesLabel = (LinearLayout) v.findViewById(R.id.linearLayoutValuesLabel);

        textViewNewQuantity = (TextView) v.findViewById(R.id.textViewNewQuantity);
        textViewOldQuantity = (TextView) v.findViewById(R.id.textViewOldQuantity);
        textViewNewValue = (TextView) v.findViewById(R.id.textViewNewValue);
        textViewOldValue = (TextView) v.findViewById(R.id.textViewOldValue);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBarInvSummary);
    }

    /**
     * Only hides the value rows; nothing here makes them visible again, so a fresh view is needed
     * after prices are switched back on.
     */
    private void setViewsVisibility() {

        boolean showPrice =SettingsFragment.isPriceIncluded(getActivity());

        if (!showPrice) {
            linearLayoutValues.setVisibility(View.GONE);
            linearLayoutValuesLabel.setVisibility(View.GONE);
        }
    }

    private void setActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.inv_summary);
        ((MainActivity) getActivity()).setMenuVisibility(false);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        // Rebuilds the options menu so the menu and refresh visibility flags set above take effect
        // at once.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The MainActivity cast comes first, so a host that is not a MainActivity fails here with
        // the same listener message.
        try {
            mainActivity = (MainActivity) context;
            listener = (InventorySummaryFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement InventorySummaryFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This older Activity overload runs the same checks, so the fields are filled whichever
        // callback the platform calls.
        try {
            mainActivity = (MainActivity) activity;
            listener = (InventorySummaryFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement InventorySummaryFragmentListener");
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the title and up button come back after returning from another
        // screen.
        setActionBar();
        super.onResume();
    }

    private void setList() {

        // Both maps are keyed by item id: the first holds the counted element and the second holds
        // the stock item, so every counted id must also be in itemsFromIds.
        HashMap<Integer, DocumentElement> wasUsedOnInventory=SelectedWarehouseData.getInstance().getWasUsedOnInventory();
        HashMap<Integer,StockItem> itemsFromIds=SelectedWarehouseData.getInstance().getItemsFromIds();

        invSummaryList = new ArrayList<>();

        for (Map.Entry<Integer, DocumentElement> entry : wasUsedOnInventory.entrySet()) {


            InvSummaryObject invObject=new InvSummaryObject();

            invObject.setNewElement(entry.getValue());

            StockItem item=itemsFromIds.get(entry.getKey());

            // The old element rebuilds the pre-count state from the stock item: its count is the
            // initial state and its unit price is derived below.
            DocumentElement oldElement=new DocumentElement(getActivity());
            oldElement.setItem(item);
            // The initial price is a total, so it is divided by the quantity, e.g. 50 over 4 gives
            // 12.5; a zero quantity keeps 0 instead of dividing by zero.
            double unitPrice=0;

            if (item.getInitialState()!=0){
                unitPrice=item.getInitialPrice()/item.getInitialState();
            }

            oldElement.setUnitPrice(unitPrice);
            oldElement.setCount(item.getInitialState());

            invObject.setOldElement(oldElement);

            invSummaryList.add(invObject);

        }

        // The adapter gets this list, and setOtherViews reads the rows back through getInvObjects,
        // so this must run first.
        adapter=new InventorySummaryAdapter(getActivity(),invSummaryList);

        listViewInvSummary.setAdapter(adapter);
    }

    /**
     * Totals all rows for the four summary labels, then wires the buttons.
     */
    private void setOtherViews(){

        double oldValue=0;
        double newValue=0;
        double oldQuantity=0;
        double newQuantity=0;

        List<InvSummaryObject> invSummaryObjects=adapter.getInvObjects();

        for (InvSummaryObject obj : invSummaryObjects){

            newQuantity+=obj.getNewElement().getCount();

            // Example with old 4 at 12.5 and new 6 at 15: the delta of 2 adds 2*15 + 4*12.5 = 80.
            // A count of 3 at 15 instead takes the else branch and adds 45. Added units are valued
            // at the new price and kept stock at the old price.
            double delta=obj.getNewElement().getCount()-obj.getOldElement().getCount();

            if (delta>0){
                newValue+=delta*obj.getNewElement().getUnitPrice();

                newValue+=obj.getOldElement().getUnitPrice()*obj.getOldElement().getCount();
            } else {

                newValue+=obj.getNewElement().getUnitPrice()*obj.getNewElement().getCount();
            }

            oldQuantity+=obj.getOldElement().getCount();

            oldValue+=obj.getOldElement().getUnitPrice()*obj.getOldElement().getCount();
        }

        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        textViewOldValue.setText(String.format(Locale.US,"%.2f",oldValue));
        textViewNewValue.setText(String.format(Locale.US,"%.2f",newValue));
        textViewOldQuantity.setText(String.format(Locale.US,"%.2f",oldQuantity));
        textViewNewQuantity.setText(String.format(Locale.US,"%.2f",newQuantity));


        buttonDeleteInventory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the inventory only happens after the user confirms in the deletion
                // dialog.
                DialogUtils.showDocumentDeletionConfirmation(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelInventory();
                    }
                });
            }
        });

        buttonSaveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled and the progress bar shown right after the request, so
                // Save or Cancel can't be sent again; nothing in this class turns them back on.
                listener.onSaveInventory();
                buttonSaveChanges.setClickable(false);
                buttonDeleteInventory.setClickable(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params of the root come only from the layout
        // file.
        View mainView = inflater.inflate(R.layout.fragment_inv_summary_dialog, null);

        findViews(mainView);
        setList();
        setOtherViews();
        setViewsVisibility();

        return mainView;
    }

    /***
     * Interface for InventorySummaryFragment. Implemented by MainActivity, which reacts on these commands.
     * Can not be attached without implementing this interface.
     */
    public interface InventorySummaryFragmentListener {
        void onAddInvSumFragmentCreated(InventorySummaryFragment fragment);
        void onSaveInventory();

        void onCancelInventory();
    }

}
