// Stand-in for the Baidu Location SDK (LocationClient), written for this project: only the calls
// the app makes. It reports the device's position from Android's LocationManager. start() asks the
// GPS (if the option opens it) and network providers for updates, then every scan span reports the
// newest fix known (an update or getLastKnownLocation) to the registered listeners on the main
// thread; with no fix or no location permission it reports TypeCriteriaException. stop() ends
// updates and reports.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    // A new address lookup is made only after moving this far (metres).
    private static final float ADDRESS_DISTANCE = 100f;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> mListeners = new CopyOnWriteArrayList<BDAbstractLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();

    // Set while started (main thread); the worker thread requests updates and makes the results.
    private HandlerThread mThread = null;
    private Handler mWorker = null;

    // Worker thread only
    private Location mNewestFix = null;
    private Location mAddressFix = null;
    private Address mAddress = null;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    // A listener registered twice is called once.
    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void start() {
        if (mThread != null) return;
        final HandlerThread thread = new HandlerThread("LocationClient");
        thread.start();
        mThread = thread;
        final Handler worker = new Handler(thread.getLooper());
        mWorker = worker;
        final LocationClientOption option = mOption;
        worker.post(new Runnable() {
            @Override
            public void run() {
                requestUpdates(option, thread.getLooper());
                report(option, thread, worker);
            }
        });
    }

    public void stop() {
        if (mThread == null) return;
        mWorker.removeCallbacksAndMessages(null);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mUpdateListener);
        }
        mThread.quitSafely();
        mThread = null;
        mWorker = null;
    }

    private void requestUpdates(LocationClientOption option, Looper looper) {
        if (mLocationManager == null) return;
        long minTime = Math.max(option.scanSpan, 1000);
        if (option.isOpenGps) {
            requestProviderUpdates(LocationManager.GPS_PROVIDER, minTime, looper);
        }
        requestProviderUpdates(LocationManager.NETWORK_PROVIDER, minTime, looper);
    }

    private void requestProviderUpdates(String provider, long minTime, Looper looper) {
        try {
            mLocationManager.requestLocationUpdates(provider, minTime, 0f, mUpdateListener, looper);
        } catch (SecurityException e) {
            // no location permission: results report TypeCriteriaException
        } catch (IllegalArgumentException e) {
            // no such provider on this device
        }
    }

    // Makes one result on the worker thread and, with a scan span of 1000 ms or more, schedules
    // the next.
    private void report(final LocationClientOption option, final HandlerThread thread, final Handler worker) {
        final BDLocation result = makeResult(option);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mThread != thread) return; // stopped meanwhile
                for (BDAbstractLocationListener listener : mListeners) {
                    listener.onReceiveLocation(result);
                }
            }
        });
        if (option.scanSpan >= 1000) {
            worker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    report(option, thread, worker);
                }
            }, option.scanSpan);
        }
    }

    private BDLocation makeResult(LocationClientOption option) {
        Location fix = mNewestFix;
        if (option.isOpenGps) {
            fix = newer(fix, lastKnown(LocationManager.GPS_PROVIDER));
        }
        fix = newer(fix, lastKnown(LocationManager.NETWORK_PROVIDER));
        if (fix == null) {
            return new BDLocation(BDLocation.TypeCriteriaException, "no position available (no fix or no location permission)");
        }
        BDLocation result;
        if (LocationManager.GPS_PROVIDER.equals(fix.getProvider())) {
            result = new BDLocation(BDLocation.TypeGpsLocation, "gps location");
        } else {
            result = new BDLocation(BDLocation.TypeNetWorkLocation, "network location");
        }
        result.setPosition(fix.getLatitude(), fix.getLongitude());
        if (option.isNeedAddress) {
            Address address = lookupAddress(fix);
            if (address != null) {
                String city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
                result.setAddress(address.getCountryName(), address.getAdminArea(), city);
            }
        }
        return result;
    }

    private Location lastKnown(String provider) {
        if (mLocationManager == null) return null;
        try {
            return mLocationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // The newer of two fixes; a GPS fix wins a tie.
    private static Location newer(Location a, Location b) {
        if (a == null) return b;
        if (b == null) return a;
        if (a.getTime() != b.getTime()) return a.getTime() > b.getTime() ? a : b;
        return LocationManager.GPS_PROVIDER.equals(b.getProvider()) ? b : a;
    }

    // Blocking Geocoder lookup (worker thread), reused while the position stays close.
    @SuppressWarnings("deprecation")
    private Address lookupAddress(Location fix) {
        if (mAddressFix != null && mAddressFix.distanceTo(fix) < ADDRESS_DISTANCE) {
            return mAddress;
        }
        if (!Geocoder.isPresent()) return null;
        try {
            List<Address> list = new Geocoder(mContext, Locale.getDefault())
                    .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (list != null && !list.isEmpty()) {
                mAddress = list.get(0);
                mAddressFix = fix;
                return mAddress;
            }
        } catch (Exception e) {
            // no address service reachable
        }
        return null;
    }

    // Keeps the providers running and remembers their newest fix (worker thread).
    private final LocationListener mUpdateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mNewestFix = newer(mNewestFix, location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
}
