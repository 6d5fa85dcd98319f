package app.belvalor.free.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Keeps the wifi radio and the CPU awake while music plays. Each lock is taken at most once and
 * released only while held, so repeated calls are safe.
 */
public class LockManager {

    private final WifiManager.WifiLock wifiLock;
    private final PowerManager.WakeLock wakeLock;

    public LockManager(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "belvalor:music_wifi");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belvalor:music_cpu");
    }

    public void acquireWifiAndCpu() {
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void releaseWifiAndCpu() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
