package com.ellerix.mojomasksandroid.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellerix.mojomasksandroid.R;

/**
 * Info panel of the main screen. Its view starts hidden; MainActivity shows and hides it. The
 * panel's buttons name MainActivity's public handlers with android:onClick.
 */
public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        view.setVisibility(View.GONE);
        return view;
    }
}
