// Stand-in for the Google Maps library (not served here): a plain fragment that draws no map. It
// hands its GoogleMap to the callback once its view exists, as the real fragment does.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(200, 220, 200));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map = new GoogleMap(view.getContext());
        view.post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks)
                    callback.onMapReady(map);
                callbacks.clear();
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map != null && callbacks.isEmpty())
            callback.onMapReady(map);
        else
            callbacks.add(callback);
    }
}
