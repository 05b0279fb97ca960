/*
 * Runs LocationUtils.getLocationInfo under Robolectric against shadowed telephony and location
 * services. setUp first clears the singleton. It then stubs a ready SIM on operator 46001 with a
 * GSM cell, turns the network provider off, and turns the GPS provider on with a last-known fix.
 * Only then does it fetch the instance, so the instance is bound to this test's application. setUp
 * grants no permissions. Each test grants what it needs, and grants add up within a test.
 */
package com.newland.rkl.processor.nl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.newland.rkl.config.LocationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {
    private Application app;
    private ShadowTelephonyManager telephony;
    private ShadowLocationManager locations;
    private LocationUtils utils;

    @Before
    public void setUp() throws Exception {
        // The singleton keeps the first test's context; each test starts a fresh one.
        Field instance = LocationUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        // Operator 46001 splits into MCC 460 and MNC 01, and the results show the MNC as 1.
        telephony.setNetworkOperator("46001");
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 12345);
        telephony.setCellLocation(cell);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Only GPS is on at first, so GPS results come from this fix unless a test turns the
        // network provider on.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(113.930001, 22.533));
        utils = LocationUtils.getInstance(app);
    }

    private static Location location(double longitude, double latitude) {
        Location location = new Location("test");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return location;
    }

    @Test
    public void cellLocationGivesMccMncLacCid() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With both permissions, the GSM cell fills the last two fields: LAC 4660 and CID 12345.
        assertEquals("460,1,4660,12345", utils.getLocationInfo(LocationType.CELL_LOCATION));
    }

    @Test
    public void cellLocationWithoutPermissionCdmaAndNoSim() {
        // Without permission the operator fields are still read, but LAC and CID fall back to 0.
        assertEquals("460,1,0,0", utils.getLocationInfo(LocationType.CELL_LOCATION));
        // Coarse alone does not reach the cell lookup, which needs fine location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("460,1,0,0", utils.getLocationInfo(LocationType.CELL_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        CdmaCellLocation cdma = new CdmaCellLocation();
        cdma.setCellLocationData(77, 0, 0, 13824, 9);
        telephony.setCellLocation(cdma);
        // setCellLocationData takes base station id 77, a latitude, a longitude, system id 13824
        // and network id 9. The result orders them as system, network, base station.
        assertEquals("460,13824,9,77", utils.getLocationInfo(LocationType.CELL_LOCATION));
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no SIM and no phone type, the MNC also becomes 0 while the MCC stays 460.
        assertEquals("460,0,0,0", utils.getLocationInfo(LocationType.CELL_LOCATION));
    }

    @Test
    public void gpsGivesLongitudeLatitudeOfLastKnownLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Longitude comes first and five decimals are kept: 113.930001 becomes 113.93000 and
        // 22.533 becomes 22.53300.
        assertEquals("113.93000,22.53300", utils.getLocationInfo(LocationType.GPS));
    }

    @Test
    public void gpsPrefersNetworkAndIsEmptyWithoutPermissionOrProvider() {
        // Without location permission the result is empty, even though GPS holds a fix.
        assertEquals("", utils.getLocationInfo(LocationType.GPS));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(19.04, 47.5));
        // Once the network provider is on, its fix wins over the GPS fix that is still stored.
        assertEquals("19.04000,47.50000", utils.getLocationInfo(LocationType.GPS));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off the result is empty, and the stored fixes are not used.
        assertEquals("", utils.getLocationInfo(LocationType.GPS));
    }
}
