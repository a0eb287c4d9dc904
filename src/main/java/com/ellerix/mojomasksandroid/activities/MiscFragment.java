package com.ellerix.mojomasksandroid.activities;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.ellerix.miscutilsandroid.MiscUtils;

import java.util.List;

/**
 * Key and value rows with the device readings of {@link MiscUtils}: orientation, screen size,
 * screen density and one row per key hash of the app's signatures. keyList and valList are
 * index-aligned. A tap copies the value.
 */
public class MiscFragment extends ListFragment {
    List<String> keyList, valList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Rebuilt each time the view is created, so the readings follow the current orientation.
        keyList = Lists.newArrayList();
        valList = Lists.newArrayList();

        keyList.add("Orientation: ");
        if (MiscUtils.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            valList.add("portrait");
        } else {
            valList.add("landscape");
        }

        keyList.add("Screen size: ");
        valList.add(MiscUtils.getScreenSizeString(getActivity()));

        keyList.add("Screen density: ");
        valList.add(MiscUtils.getScreenDensityString(getActivity()));

        // One row per signature. The hashes end with a newline, which is trimmed for display and
        // copying.
        for (String keyHash : MiscUtils.getKeyHashes(getActivity(), getActivity().getPackageName())) {
            keyList.add("Key hash: ");
            valList.add(keyHash.trim());
        }

        setListAdapter(new ArrayAdapter<String>(getActivity(), 0,
                keyList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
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
        });

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String key = keyList.get(position);
        String value = valList.get(position);
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Misc info", value);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), key + " copied to clipboard", Toast.LENGTH_SHORT).show();
    }
}
