/*
 * Produces a device location string for a given LocationType. It returns either
 * "mcc,mnc,lac,cellId" from the telephony service, or "longitude,latitude" with five decimals from
 * the location service. One lazily created instance keeps the Context and the last coordinates. On
 * the GPS path, getGpsLocationInfo picks a provider and checks permissions. requestLocation then
 * either takes the last known fix or registers the listener and blocks on lock for up to ten
 * seconds until onLocationChanged notifies it. Because coordinates persist between calls, a
 * timed-out wait returns the previous values, or 0.00000,0.00000 on first use.
 */
package com.newland.rkl.processor.nl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.newland.rkl.config.LocationType;

import java.util.List;

public class LocationUtils {
    public static final int LOCATION_CODE = 301;
    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed instance.
     */
    private volatile static LocationUtils instance;
    private Context context;
    // 当前使用的位置提供者
    private String provider = null;
    // 纬度
    private double latitude;
    // 经度
    private double longitude;
    // 服务，提供对位置的访问
    private LocationManager locationManager;
    /**
     * Monitor shared by the wait in requestLocation and the notify in the listener; notify only
     * wakes a thread already waiting on it.
     */
    private final Object lock = new Object();
    /**
     * Registered for every enabled provider in requestLocation and unregistered in
     * getGpsLocationInfo once the wait ends.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Coordinates are stored before the notify, so the woken thread formats the new
                // fix.
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                synchronized (lock) {
                    lock.notify();
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private LocationUtils(Context context) {
        this.context = context;
    }

    /**
     * The Context from the first call is kept for the life of the instance; contexts passed on
     * later calls are ignored.
     */
    public static LocationUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationUtils.class) {
                if (instance == null) {
                    instance = new LocationUtils(context);
                }
            }
        }
        return instance;
    }

    public String getLocationInfo(LocationType locationType) {
        // Stays empty for a type that is neither CELL_LOCATION nor GPS.
        String value = "";
        if (locationType == LocationType.CELL_LOCATION) {
            value = getCellLocationInfo();
        } else if (locationType == LocationType.GPS) {
            value = getGpsLocationInfo();
        } else {
            Log.d("LocationUtils", String.format("Unsupported location type: %s", locationType));
        }
        Log.d("LocationUtils", String.format("Location: %s", value));
        return value;
    }

    /**
     * 判断是否有sim卡
     */
    public boolean hasSimCard(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        boolean result = true;
        // Any other state, for example a PIN-locked card, counts as a SIM being present.
        if (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
            result = false; // 没有SIM卡
        }
        Log.d("try", result ? "SIM card" : "no SIM card");
        return result;
    }

    /**
     * 获取GPS信息
     */
    private String getGpsLocationInfo() {
        // Reassigned on every call; requestLocation depends on this field being set before it
        // runs.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers, so a disabled GPS is never chosen.
        List<String> providers = locationManager.getProviders(true);
        // 选择位置提供程序，优先网络模式
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            // Network wins when both are enabled. The choice only decides whose last known fix is
            // read, because requestLocation listens on both.
            provider = LocationManager.NETWORK_PROVIDER;
            Log.d("LocationUtils", "Location provider: Network");
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
            Log.d("LocationUtils", "Location provider: GPS");
        } else {
            Log.d("LocationUtils", "No available location provider.");
            return "";
        }

        // Below API 23 permissions are granted at install, so the runtime check runs only on newer
        // systems, and it needs both fine and coarse location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) ||
                    (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED)) {
                Log.d("LocationUtils", "GPS permission required.");
                return "";
            }
            requestLocation(provider);
        } else {
            requestLocation(provider);
        }
        // Example: longitude 116.4 and latitude 39.9 format as "116.40000,39.90000".
        String gpsPosition = String.format("%.5f,%.5f", longitude, latitude);
        // Unregisters the listener whether the wait ended with a fix or by timeout.
        locationManager.removeUpdates(locationListener);
        return gpsPosition;
    }

    /**
     * 获取基站信息
     */
    @SuppressLint("MissingPermission")
    private String getCellLocationInfo() {

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int lac = 0;
        int cellId = 0;
        // With no SIM or an empty operator string, the defaults produce "460,0,lac,cellId".
        int mcc = 460;
        int mnc = 0;
        if (hasSimCard(context)) {
            /*
             *  获取移动国家码和移动网络码.
             */
            String networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator != null && !networkOperator.equals("")) {
                // The operator string is the MCC followed by the MNC. For example, "46001" gives
                // mcc 460 and mnc 1, since parseInt drops the leading zero.
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
                mnc = Integer.parseInt(networkOperator.substring(3));
            }
        }

        // Both branches run the same lookup. Only API 23 and above checks runtime permissions
        // first, and if either is missing it returns the SIM-derived codes with lac and cellId
        // left at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) ||
                    (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED)) {
                Log.d("LocationUtils", "Location permission required.");
                return String.format("%d,%d,%d,%d", mcc, mnc, lac, cellId);
            }
            // For CDMA the base station ID fills cellId and the network ID fills lac, while the
            // system ID overwrites the mnc taken from the operator string.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                // 转型为电信网络位置，获取基站识别ID
                CdmaCellLocation location = (CdmaCellLocation) telephonyManager.getCellLocation();
                if (location != null) {
                    // 获得服务商所提供的基站识别ID
                    cellId = location.getBaseStationId();
                    // 获取NID. NID称为网络识别号，用来区分不同的电信网络
                    lac = location.getNetworkId();
                    // 获取SID.SID称系统识别码
                    mnc = location.getSystemId();
                }
            } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                assert telephonyManager != null;
                // 转型为GSM网络位置，获取基站识别ID
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                // A null cell location leaves lac and cellId at 0.
                if (location != null) {
                    // 获得服务商所提供的基站识别ID
                    cellId = location.getCid();
                    // 获取LAC. LAC译为区域位置码
                    lac = location.getLac();
                }
            } else {
                Log.d("LocationUtils", "Unknown phone type.");
            }
        } else {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                // 转型为电信网络位置，获取基站识别ID
                CdmaCellLocation location = (CdmaCellLocation) telephonyManager.getCellLocation();
                if (location != null) {
                    // 获得服务商所提供的基站识别ID
                    cellId = location.getBaseStationId();
                    // 获取NID. NID称为网络识别号，用来区分不同的电信网络
                    lac = location.getNetworkId();
                    // 获取SID.SID称系统识别码
                    mnc = location.getSystemId();
                }
            } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                assert telephonyManager != null;
                // 转型为GSM网络位置，获取基站识别ID
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                if (location != null) {
                    // 获得服务商所提供的基站识别ID
                    cellId = location.getCid();
                    // 获取LAC. LAC译为区域位置码
                    lac = location.getLac();
                }
            } else {
                Log.d("LocationUtils", "Unknown phone type.");
            }
        }
        // Example: mcc 460, mnc 1, lac 4100 and cellId 8211 give "460,1,4100,8211".
        String cellPosition = String.format("%d,%d,%d,%d", mcc, mnc, lac, cellId);
        return cellPosition;
    }

    /**
     * Uses the last known fix of the chosen provider when one exists. Otherwise it listens on
     * every enabled provider and blocks the calling thread. It requires locationManager to have
     * been set by getGpsLocationInfo.
     */
    private void requestLocation(String provider) {

        // 获取最后所知位置，用于初始化
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        } else {
            Log.d("LocationUtils", "Location is null, requestLocationUpdates");

            List<String> providers = locationManager.getProviders(true);
            // 绑定监听器
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                // Callbacks arrive on the main looper, so if this runs on the main thread, no fix
                // can be delivered until the wait below times out.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0
                        , locationListener, Looper.getMainLooper());
                Log.d("LocationUtils", "requestLocationUpdates: Network");
            }
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                        locationListener, Looper.getMainLooper());
                Log.d("LocationUtils", "requestLocationUpdates: GPS");
            }
            //阻塞当前线程,等待获取到位置信息后唤醒,最多等待10秒
            synchronized (lock) {
                try {
                    // Returns on notify or after 10000 ms; on timeout or interrupt the coordinates
                    // keep whatever values they held before.
                    lock.wait(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
