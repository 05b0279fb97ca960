/*
 * Lifecycle and scan-control hooks that a device driver exposes to the screen hosting it.
 */
package hu.ixsazo.backstagemobile.activity.main;

public interface DeviceDriver {
    void onPause();
    void suspendScan();
    void continueScan();
    void onResume();
}
