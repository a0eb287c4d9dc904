/*
 * Shows the fields of the mask that is current when the view is created as a list of key and value
 * rows. The two parallel lists are filled in the same order, so the same position in each gives a
 * label and its value. With no current mask no adapter is set and the list stays empty.
 */
package com.ellerix.mojomasksandroid.activities;

import android.app.ListFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;

import java.util.List;

public class MaskInfoFragment extends ListFragment {
    /**
     * keyList and valList must keep the same length and order; the adapter's row count comes from
     * keyList alone.
     */
    List<String> keyList = Lists.newArrayList();
    List<String> valList = Lists.newArrayList();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MaskModel currentMask = MojoMasksApplication.getInstance().getMaskManager().getCurrentMask();
        if (currentMask != null) {
            // The lists are replaced rather than cleared, so an earlier view's data is discarded
            // each time the view is created.
            keyList = Lists.newArrayList();
            valList = Lists.newArrayList();
            keyList.add("productId: "); valList.add(currentMask.productId);
            keyList.add("maskType: "); valList.add(currentMask.type.toString());
            keyList.add("dateModified: "); valList.add(currentMask.dateModified.toString());
            keyList.add("name: "); valList.add(currentMask.name);
            keyList.add("thumbnail: "); valList.add(currentMask.thumbnailUrl);
            keyList.add("description: "); valList.add(currentMask.description);
            keyList.add("price: "); valList.add(currentMask.price);
            keyList.add("order: "); valList.add(Integer.toString(currentMask.order));
            keyList.add("model: "); valList.add(currentMask.model);

            // The resource id 0 is never inflated, because getView builds every row in code.
            ListAdapter adapter = new ArrayAdapter<String>(getActivity(), 0, keyList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each call makes a new row and ignores convertView, so views are not
                    // recycled; with nine rows this stays small.
                    TextView keyTextView = new TextView(getActivity());
                    TextView valTextView = new TextView(getActivity());

                    keyTextView.setText(keyList.get(position));
                    valTextView.setText(valList.get(position));
                    LinearLayout row = new LinearLayout(getActivity());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.addView(keyTextView);
                    row.addView(valTextView);
                    return row;
                }
            };
            setListAdapter(adapter);
        }

        // The ListFragment's default layout supplies the ListView that the adapter fills.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
