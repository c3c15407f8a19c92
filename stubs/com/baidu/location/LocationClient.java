/*
 * Stand-in for the positioning SDK's client (the phone's positioning, a device): fixes come
 * from Android's LocationManager, the address from Geocoder. Listeners are called on the main
 * thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final LocationManager manager;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private volatile BDLocation lastLocation;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    public LocationClient(Context context) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(context);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    /**
     * Follows the providers the option allows, and asks for a first fix.
     */
    public void start() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.removeUpdates(updates);
                    for (String provider : providers()) {
                        // The span goes straight to LocationManager as the minimum time between
                        // updates, so a span of 0 asks for every fix a provider gives, unlike the
                        // positioning SDK, where 0 means a single fix.
                        manager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
                    }
                } catch (SecurityException e) {
                    // no location permission: no fixes
                }
            }
        });
        requestLocation();
    }

    public void stop() {
        manager.removeUpdates(updates);
    }

    /**
     * Delivers the newest fix the enabled providers hold, on the main thread.
     */
    public void requestLocation() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Location newest = null;
                try {
                    for (String provider : providers()) {
                        Location location = manager.getLastKnownLocation(provider);
                        if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                            newest = location;
                        }
                    }
                } catch (SecurityException e) {
                    // no location permission: no fix
                }
                // With no fix held or no permission, listeners are not called at all, unlike the
                // positioning SDK, which answers with a location carrying an error type.
                if (newest != null) {
                    deliver(newest);
                }
            }
        });
    }

    public BDLocation getLastKnownLocation() {
        return lastLocation;
    }

    private String[] providers() {
        return option.openGps ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER};
    }

    private void deliver(Location location) {
        Address address = null;
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }
            } catch (IOException e) {
                // no address for this fix
            }
        }
        lastLocation = new BDLocation(location, address);
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(lastLocation);
        }
    }
}
