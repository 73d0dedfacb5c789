// Stand-in for the Google Maps SDK's com.google.android.gms.maps.SupportMapFragment: an androidx
// Fragment whose view is the stand-in GoogleMap's plain view. getMapAsync hands the GoogleMap to
// the callback on the main thread once the fragment's view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map = null;
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return map.getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null)
            deliver();
    }

    /** As the SDK does, the callbacks run later on the main thread, not inside the caller. */
    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (map == null || !isAdded() || waiting.isEmpty())
                    return;
                List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(waiting);
                waiting.clear();
                for (OnMapReadyCallback callback : callbacks)
                    callback.onMapReady(map);
            }
        });
    }
}
