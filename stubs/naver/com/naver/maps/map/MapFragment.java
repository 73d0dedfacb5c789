// Stand-in for the Naver map SDK class com.naver.maps.map.MapFragment: an androidx Fragment whose view
// is the map's plain view; getMapAsync calls back with the NaverMap once that view exists.
package com.naver.maps.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NaverMapOptions options;
    private NaverMap map;

    public MapFragment() {
    }

    public static MapFragment newInstance(NaverMapOptions options) {
        MapFragment fragment = new MapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map view is a bare FrameLayout with no map drawn in it, whereas the SDK's fragment
        // holds a MapView that renders the map.
        FrameLayout surface = new FrameLayout(inflater.getContext());
        if (map == null) {
            map = new NaverMap(options != null && options.camera != null ? options.camera : NaverMap.DEFAULT_CAMERA);
        }
        map.bind(surface);
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
    }

    @Override
    public void onDestroyView() {
        map.bind(null);
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            deliver(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }
}
