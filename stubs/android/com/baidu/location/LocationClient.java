// Stand-in for the Baidu location SDK's LocationClient: start() reports Android's newest last known location once, with its Geocoder address, to the registered listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /** Without a known location or without the location permission nothing is reported. */
    public void start() {
        // Reports at most once per start(). The Baidu SDK repeats the fix every scanSpan
        // milliseconds when that is 1000 or more.
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    Location newest = null;
                    for (String provider : manager.getProviders(true)) {
                        Location location = manager.getLastKnownLocation(provider);
                        if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                            newest = location;
                        }
                    }
                    if (newest == null) {
                        return;
                    }
                    String addrStr = "";
                    if (option.isNeedAddress && Geocoder.isPresent()) {
                        List<Address> addresses = new Geocoder(context).getFromLocation(newest.getLatitude(), newest.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                            addrStr = addresses.get(0).getAddressLine(0);
                        }
                    }
                    final BDLocation bdLocation = new BDLocation(addrStr);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (started) {
                                for (BDLocationListener listener : listeners) {
                                    listener.onReceiveLocation(bdLocation);
                                }
                            }
                        }
                    });
                } catch (SecurityException | IOException e) {
                }
            }
        }).start();
    }

    public void stop() {
        started = false;
    }
}
