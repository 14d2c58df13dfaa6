/*
 * Sizes a list view's height to fit its rows by measuring each row and writing the sum into the
 * view's layout params. Two methods do this in one flat pass over a list adapter's rows.
 * setListViewHeight instead walks the groups and children of an expandable list and measures the
 * state it will have once one group is toggled.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class FormControler {
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        View listItem = null;
        int itemHeight = 0;
        // UNSPECIFIED mode makes the list width only a hint, so each row reports its natural size.
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int i;
        for (i = 0; i < listAdapter.getCount(); i++) {
            // Passing the previous row back as the convert view lets the adapter recycle it, so
            // one view may be measured again and again.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i==0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(measureSpecWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            listItem.measure(measureSpecWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
            // itemHeight keeps the height of the first row that measured above zero.
            if (itemHeight<=0) {
                itemHeight = listItem.getMeasuredHeight();
            }
        }

        totalHeight+= (itemHeight + (listView.getDividerHeight() * i));
        ViewGroup.LayoutParams params = listView.getLayoutParams();


        totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
        params.height = totalHeight;
        // Setting the params back makes the view lay out again at the new height.
        listView.setLayoutParams(params);
    }

    public static void setExpandableListViewHeightBasedOnChildren(ExpandableListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        View listItem = null;
        int itemHeight = 0;
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int i;
        for (i = 0; i < listAdapter.getCount(); i++) {
            // This is the same flat pass as above, run over the rows that the expandable view's
            // own list adapter exposes.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i==0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(measureSpecWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            listItem.measure(measureSpecWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
            if (itemHeight<=0) {
                itemHeight = listItem.getMeasuredHeight();
            }
        }

        totalHeight+= (itemHeight + (listView.getDividerHeight() * i));


        ViewGroup.LayoutParams params = listView.getLayoutParams();

        totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }

    public static void setListViewHeight(ExpandableListView listView, int group) {
        ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        int totalHeight = 0;
        // EXACTLY at the current width makes rows wrap to the list width, so multi-line rows
        // measure tall enough.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            // No convert view is offered, so nothing is reused between groups.
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += groupItem.getMeasuredHeight();

            // Children count only when the group will be open after `group` is toggled: an open
            // group other than `group`, or `group` itself while it is still collapsed. With groups
            // 0 and 1, group 0 open and `group` 0, neither group's children are added.
            if (((listView.isGroupExpanded(i)) && (i != group))
                    || ((!listView.isGroupExpanded(i)) && (i == group))) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null, listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                    totalHeight += listItem.getMeasuredHeight();
                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        totalHeight = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        // Totals under 10 fall back to 200 before the 1.4 scale: a total of 5 gives 280, and 300
        // gives 420.
        params.height = (int) (((totalHeight<10)?200:totalHeight) * 1.4);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
