/*
 * Backs a list of contact persons, each row showing name and NIP, and narrows it by typed text
 * through its Filter. The constructor keeps the given list for display and a separate copy,
 * originalList, that filtering always searches, so each new constraint starts from the full set
 * rather than from the last result. publishResults swaps the displayed list, and the overridden
 * getCount, getItem and getView read only that displayed list.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;

import java.util.ArrayList;

public class ContactPersonAdapter extends ArrayAdapter<ContactPerson> implements Filterable
{
    /**
     * List currently displayed; starts as the caller's list and is replaced by each filter result.
     */
    private ArrayList<ContactPerson> contactPersons;

    private ArrayList<ContactPerson> originalList;
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                String constraintStr = constraint.toString().toLowerCase();
                ArrayList<ContactPerson> filteredItems = new ArrayList<>();
                for (ContactPerson contactPerson : originalList) {
                    if (contactPerson.getName().toLowerCase().contains(constraintStr)
                            || contactPerson.getNIP().startsWith(constraintStr))
                        filteredItems.add(contactPerson);
                }
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
            } else {
                // A null or empty constraint yields a fresh copy of every person.
                ArrayList<ContactPerson> list = new ArrayList<>(originalList);
                filterResults.values = list;
                filterResults.count = list.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null) {
                contactPersons = (ArrayList<ContactPerson>) results.values;
            } else {
                contactPersons = new ArrayList<ContactPerson>();
            }
            // Zero matches invalidates the data set instead of only notifying a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    public ContactPersonAdapter(Context myContext, ArrayList<ContactPerson> contactPersons) {
        // Resource 0 with no objects leaves ArrayAdapter's own storage empty; the overrides below
        // use contactPersons instead.
        super(myContext, 0);
        this.contactPersons = contactPersons;
        this.originalList = new ArrayList<>(contactPersons);
    }

    @Override
    public int getCount() {
        return contactPersons.size();
    }

    @Override
    public ContactPerson getItem(int position) {
        return contactPersons.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when given; the two text views are looked up on every bind since no
        // holder is kept.
        View listItem = convertView;
        if (listItem == null)
            listItem = LayoutInflater.from(getContext()).inflate(R.layout.contact_person, parent, false);

        ContactPerson current = contactPersons.get(position);

        TextView nameTextView = (TextView) listItem.findViewById(R.id.contactPersonName);
        nameTextView.setText(current.getName());

        TextView nipTextView = (TextView) listItem.findViewById(R.id.contactPersonNIP);
        nipTextView.setText(current.getNIP());

        return listItem;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
