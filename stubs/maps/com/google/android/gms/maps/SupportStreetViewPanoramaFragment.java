// Stand-in for the Google Maps SDK's com.google.android.gms.maps.SupportStreetViewPanoramaFragment:
// an androidx Fragment with a plain view (no imagery) that holds a StreetViewPanorama (imported by
// the app as streetview.StreetViewPanorama) and hands it to the callback on the main thread once
// the fragment's view exists.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import streetview.PanoramaReadyCallback;
import streetview.StreetViewPanorama;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private StreetViewPanorama panorama = null;
    private final List<PanoramaReadyCallback> waiting = new ArrayList<PanoramaReadyCallback>();

    public SupportStreetViewPanoramaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panorama = new StreetViewPanorama();
        // The view is only a plain coloured rectangle with no Street View imagery, unlike the
        // SDK's fragment, which renders the panorama.
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(96, 110, 128));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        panorama = null;
    }

    public void getStreetViewPanoramaAsync(PanoramaReadyCallback callback) {
        waiting.add(callback);
        if (panorama != null)
            deliver();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (panorama == null || !isAdded() || waiting.isEmpty())
                    return;
                List<PanoramaReadyCallback> callbacks = new ArrayList<PanoramaReadyCallback>(waiting);
                waiting.clear();
                for (PanoramaReadyCallback callback : callbacks)
                    callback.onPanoramaReady(panorama);
            }
        });
    }
}
