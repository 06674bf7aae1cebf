package com.pellelio.britainroadatlas.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellelio.britainroadatlas.R;

/**
 * The map legend in the side panel of large landscape screens.
 */
public class LegendFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.legend, container, false);
    }
}
