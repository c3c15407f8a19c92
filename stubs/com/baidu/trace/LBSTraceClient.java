/*
 * Stand-in for the route-tracking SDK's client and its server: while a trace is started, the
 * device's fixes (Android's LocationManager) are recorded for the trace's entity; queryDistance
 * answers the length of the recorded route in the time asked. A destroyed client starts no trace.
 * Answers come on the main thread.
 */
package com.baidu.trace;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LBSTraceClient {

    /** the tracking server's record: entity name to its fixes */
    private static final Map<String, List<Location>> tracks = new HashMap<String, List<Location>>();

    private final LocationManager manager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String entityName;
    private int gatherInterval = 5;
    private boolean destroyed;

    private final LocationListener recorder = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            synchronized (tracks) {
                List<Location> track = tracks.get(entityName);
                if (track == null) {
                    track = new ArrayList<Location>();
                    tracks.put(entityName, track);
                }
                Location fix = new Location(location);
                fix.setTime(System.currentTimeMillis());
                track.add(fix);
            }
        }
    };

    public LBSTraceClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationMode(LocationMode mode) {
    }

    /**
     * Only the gather interval is kept. packInterval, which in the SDK sets how often gathered
     * fixes are packed for sending, is ignored here.
     */
    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
    }

    public void setProtocolType(int type) {
    }

    public void setOnTrackListener(OnTrackListener listener) {
    }

    public void startTrace(Trace trace, final OnStartTraceListener listener) {
        final boolean started = entityName != null;
        if (!started && !destroyed) {
            entityName = trace.getEntityName();
            try {
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    manager.requestLocationUpdates(provider, gatherInterval * 1000L, 0, recorder, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                // no location permission: nothing to record
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    listener.onTraceCallback(10001, "client destroyed");
                } else {
                    listener.onTraceCallback(started ? 10006 : 0, started ? "trace already started" : "trace started");
                }
            }
        });
    }

    public void stopTrace(Trace trace, final OnStopTraceListener listener) {
        final boolean started = entityName != null;
        stopRecording();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    listener.onStopTraceSuccess();
                } else {
                    listener.onStopTraceFailed(10002, "trace not started");
                }
            }
        });
    }

    public void onDestroy() {
        stopRecording();
        destroyed = true;
    }

    private void stopRecording() {
        manager.removeUpdates(recorder);
        entityName = null;
    }

    /**
     * serviceId, isProcessed, processOption and supplementMode are ignored. The distance is the
     * plain sum between the recorded fixes in the window, whereas the SDK's server can return
     * processed or supplemented mileage on request.
     */
    public void queryDistance(long serviceId, String entityName, int isProcessed, String processOption,
                              String supplementMode, int startTime, int endTime, final OnTrackListener listener) {
        double distance = 0;
        Location previous = null;
        synchronized (tracks) {
            List<Location> track = tracks.get(entityName);
            for (Location fix : track == null ? new ArrayList<Location>() : track) {
                long second = fix.getTime() / 1000;
                if (second >= startTime && second <= endTime) {
                    if (previous != null) {
                        distance += previous.distanceTo(fix);
                    }
                    previous = fix;
                }
            }
        }
        final String answer = previous == null ? "{\"status\":3003,\"message\":\"no track for " + entityName + "\"}"
                : "{\"status\":0,\"distance\":" + distance + "}";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryDistanceCallback(answer);
            }
        });
    }
}
