/*
 * Shows a list of serial numbers, one row each, where every row's add icon reports its serial to a
 * listener. The list and the listener both come from newInstance and are held only in fields.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;

import java.util.List;

public class ChooseOneSerialNumberFragment extends Fragment {

    private List<SerialNumber> serialNumbers;
    private Listener listener;

    /**
     * The list is kept by reference, not copied, so changes made to it before the view is built
     * show up in the rows.
     */
    public static ChooseOneSerialNumberFragment newInstance(List<SerialNumber> serialNumbers, Listener listener)
    {
        ChooseOneSerialNumberFragment fragment = new ChooseOneSerialNumberFragment();
        fragment.serialNumbers = serialNumbers;
        fragment.listener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system (e.g. on rotation), the picker has lost what newInstance handed
        // it, so it closes and shows the screen that opened it.
        if (listener == null) {
            getParentFragmentManager().popBackStack();
            return null;
        }
        View v = inflater.inflate(R.layout.choose_one_serial_number_fragment, null);

        LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.serialNumbersContainer);
        // Rows are added to the container in list order. Because s is final, each click handler
        // reports its own serial. Choosing a row does not close the fragment, so the listener
        // decides what happens next and can be called again for another row.
        for(final SerialNumber s: serialNumbers){
            View serialItem = View.inflate(getActivity(), R.layout.choose_one_serial_number_fragment_add_item, null);
            TextView serialNumberText = (TextView)serialItem.findViewById(R.id.serialNumberText);
            serialNumberText.setText(s.toString());
            ImageView addSerialNumber = (ImageView) serialItem.findViewById(R.id.addSerialNumberButton);
            addSerialNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSerialNumberChosen(s);
                }
            });
            linearLayout.addView(serialItem);
        }
        return v;
    }

    public interface Listener{
        void onSerialNumberChosen(SerialNumber s);
    }
}
