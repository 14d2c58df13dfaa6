/*
 * Fills a spinner from a string array and builds its drop-down rows from the given layout
 * resource, whose root must be a TextView. In the drop-down list the first entry is squeezed to
 * one pixel high, so it can only be seen as the closed spinner's value. Each drop-down row is
 * tagged with the spinner index passed to the constructor.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerArrayAdapter extends ArrayAdapter<String> {

    private static final int ITEM_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Layout resource used both by the superclass and for inflating drop-down rows; the cast in
     * getDropDownView needs its root to be a TextView.
     */
    private int textViewResourceId;
    /**
     * Index of this spinner, stored so it can be written onto each drop-down row as a string tag.
     */
    private int position_spinner;

    public SpinnerArrayAdapter(int position_spinner, Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.textViewResourceId = resource;
        this.position_spinner = position_spinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView == null) {
            // Inflating against the parent without attaching gives the view layout params, which
            // the height changes below rely on.
            view = (TextView) LayoutInflater.from(getContext()).inflate(textViewResourceId, parent, false);

        } else {
            view = (TextView) convertView;
        }
        // The tag is the spinner index as a string, for example "2"; it is the same for every row
        // of this spinner.
        view.setTag(position_spinner + "");
        view.setText(getItem(position));
        // the first entry is collapsed in the drop-down list
        if (position == 0)
        {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = 1;
            view.setLayoutParams(layoutParams);
        }else{
            // A recycled row may have been the collapsed first entry, so its height must be put
            // back to wrap content here or it would stay one pixel high.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = ITEM_HEIGHT;
            view.setLayoutParams(layoutParams);
        }
        return view;
    }
}
