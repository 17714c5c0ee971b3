// Stand-in for the Google Maps library (not served here): a plain fragment that draws no map. It
// hands its GoogleMap to the callbacks on the main thread once its view exists, as the real fragment
// does.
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

    // Like the real fragment, the map goes to its callbacks later on the main thread, never from
    // within getMapAsync.
    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
            callbacks.clear();
            for (OnMapReadyCallback callback : ready)
                callback.onMapReady(map);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map = new GoogleMap(view.getContext());
        view.post(deliver);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (map != null)
            getView().post(deliver);
    }
}
