// Stand-in for Google Maps' MapView (Play services can't run here): a plain, map-coloured view
// that hands its one GoogleMap to getMapAsync callbacks. It draws no tiles, markers or lines.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final int MAP_BACKGROUND = 0xFFE8E4D8;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(MAP_BACKGROUND);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(MAP_BACKGROUND);
    }

    /** Nothing is restored: the map keeps no saved state. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Empty: the library's MapView resumes drawing here, but this one never draws, so there is
     * nothing to resume.
     */
    public void onResume() {
    }

    public void onLowMemory() {
    }

    /** Stops the map's location updates; pending getMapAsync callbacks never run. */
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (map != null) {
            map.release();
        }
    }

    /**
     * The callback runs later on the main thread, as it does with a real map, so the caller's
     * onCreateView finishes first. Every callback gets the same GoogleMap.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (map == null) {
                    map = new GoogleMap(MapView.this);
                }
                callback.onMapReady(map);
            }
        });
    }
}
