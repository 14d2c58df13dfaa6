package com.telbenor.lomag.lomagweb.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AddDocumentElementFragment extends Fragment implements
        ProcedureExecutionAsyncTask.ProcedureExecutionListener, OnKeyDownListener {

  /**
   * Expandable list adapter that renders grouped document elements and their
   * child entries.
   */
  public class ListViewAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<DocumentElement> lstGroups;
    private HashMap<String, List<DocumentElement>> lstItemsGroups;

    public ListViewAdapter(Context context, List<DocumentElement> lstGroups,
            HashMap<String, List<DocumentElement>> lstItemsGroups) {
      this.context = context;
      this.lstGroups = lstGroups;
      this.lstItemsGroups = lstItemsGroups;
    }

    @Override
    public int getGroupCount() {
      return lstGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      // children are looked up by the barcode of the group's item
      DocumentElement selGroup = (DocumentElement) getGroup(groupPosition);
      // Every group's barcode must have an entry in lstItemsGroups. A missing key makes get()
      // return null and size() throw a NullPointerException.
      return lstItemsGroups.get(selGroup.getItem().getBarcode()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      return lstGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      // children are looked up by the barcode of the group's item
      DocumentElement selGroup = (DocumentElement) getGroup(groupPosition);
      // Throws IndexOutOfBoundsException if childPosition is outside the list stored under that
      // barcode.
      return lstItemsGroups.get(selGroup.getItem().getBarcode())
              .get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
      // The id is just the position, so it changes whenever lstGroups is reordered. hasStableIds()
      // returns false to match.
      return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      // The child id is only unique within its own group, because every group's children start
      // again at 0.
      return childPosition;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
      View rowView = convertView;

      // Inflation happens only when there is no recycled row, so every field below is set on each
      // call to overwrite values left from an earlier group.
      if (rowView == null) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = mInflater.inflate(
                R.layout.list_item_select_picking_group, null);
      }

      DocumentElement group = (DocumentElement) getGroup(groupPosition);

      final TextView txtViewName = (TextView) rowView
              .findViewById(R.id.tvName);
      txtViewName.setTypeface(null, Typeface.BOLD);
      txtViewName.setText(group.getItem().getName());

      final TextView txtAmountDoc = (TextView) rowView
              .findViewById(R.id.tvAmountDoc);
      txtAmountDoc.setTypeface(null, Typeface.BOLD);
      // Locale.US always gives a dot decimal separator with two places, whatever the device
      // locale; 3.456 shows as "3.46".
      txtAmountDoc.setText(String.format(Locale.US,"%.2f",
              group.getCount()));

      final TextView txtViewBarcode = (TextView) rowView
              .findViewById(R.id.tvBarcode);
      txtViewBarcode.setTypeface(null, Typeface.BOLD);
      txtViewBarcode
              .setText(group.getItem().getBarcode());

      return rowView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
      View rowView = convertView;

      if (rowView == null) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = mInflater.inflate(
                R.layout.list_item_select_picking_item, null);
      }

      DocumentElement doc = (DocumentElement) getChild(groupPosition,
              childPosition);

      final TextView textViewQty = (TextView) rowView
              .findViewById(R.id.textViewItemQuantity);
      textViewQty.setTypeface(null, Typeface.BOLD);
      textViewQty.setText(String.format(Locale.US,"%.2f",
              doc.getItemQuantity()));

      final TextView txtViewPrice = (TextView) rowView
              .findViewById(R.id.textViewItemPrice);
      txtViewPrice.setTypeface(null, Typeface.BOLD);
      txtViewPrice.setText(String.format(Locale.US,"%.2f",
              doc.getUnitPrice()));

      final TextView txtLotNrItem = (TextView) rowView
              .findViewById(R.id.tvLotNumberItem);
      final TextView txtLotNrItemContent = (TextView) rowView
              .findViewById(R.id.tvLotNumber);

      final TextView txtExpDateItem = (TextView) rowView
              .findViewById(R.id.tvExpirationDateItem);
      final TextView txtExpDateItemContent = (TextView) rowView
              .findViewById(R.id.tvExpirationDate);

      final TextView txtDeliveryNoteItem = (TextView) rowView
              .findViewById(R.id.tvDeliveryItem);
      final TextView txtDeliveryNoteItemContent = (TextView) rowView
              .findViewById(R.id.tvDelivery);

      final TextView txtLocationCodeItem = (TextView) rowView
              .findViewById(R.id.tvLocationCodeItem);
      final TextView txtLocationCodeItemContent = (TextView) rowView
              .findViewById(R.id.tvLocationCode);

      // hide lot nr, exp date and location if no info is available
      if (doc.getSeriesNr() == null && doc.getValidationDate() == null
              && doc.getLocation() == null) {
        // Visibility is set in both branches because a recycled row may still carry the state of
        // the previous child.
        txtLotNrItem.setVisibility(View.GONE);
        txtLotNrItemContent.setVisibility(View.GONE);
        txtExpDateItem.setVisibility(View.GONE);
        txtExpDateItemContent.setVisibility(View.GONE);
        txtLocationCodeItem.setVisibility(View.GONE);
        txtLocationCodeItemContent.setVisibility(View.GONE);
      } else {
        txtLotNrItem.setVisibility(View.VISIBLE);
        // Text is cleared before each optional value is set, so a recycled row never keeps an
        // earlier child's lot number, date, delivery note or location.
        txtLotNrItem.setText("");
        if (doc.getSeriesNr() != null) {
          // get the detail from item not from parent
          txtLotNrItem.setText(doc.getSeriesNr());
        }
        txtLotNrItemContent.setVisibility(View.VISIBLE);

        txtExpDateItem.setVisibility(View.VISIBLE);
        txtExpDateItemContent.setVisibility(View.VISIBLE);
        txtExpDateItem.setText("");

        txtDeliveryNoteItem.setText("");
        txtLocationCodeItem.setVisibility(View.VISIBLE);
        txtLocationCodeItemContent.setVisibility(View.VISIBLE);
        txtLocationCodeItem.setText("");

        if (doc.getDocument() != null) {
          txtDeliveryNoteItem.setText(doc.getDocument().getDocName());
        }
        if (doc.getLocation() != null) {
          txtLocationCodeItem.setText(doc.getLocation().getCode());
        }

        if (doc.getValidationDate() != null) {
          // The date is shown with the shared display formatter from Constants_Data rather than a
          // local pattern.
          txtExpDateItem.setText(Constants_Data.date_Formatter_display_Dot
                  .format(doc.getValidationDate()));
        }
      }

      return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

      // Every child row accepts clicks.
      return true;
    }

  }
}
