/*
 * AsyncTask that, on a background thread, takes a multicast lock on the first WifiManager passed
 * to execute, builds the device's IPv4 address from the Wi-Fi connection info and creates a JmDNS
 * instance bound to it. On the UI thread it reports busy before the work starts. Afterwards it
 * reports not busy, then hands over the JmDNS instance, which is null when the manager is missing
 * or an IOException occurred. The lock stays held after the task ends until the owner calls
 * release.
 */
package com.zalveno.android.BeOnAirLibrary.dialogs;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;

public class ServiceLookupTask extends AsyncTask<WifiManager, Void, JmDNS> {
    public static interface Listener {
        public void onServiceFound(JmDNS mdns);
        public void onBusyChanged(boolean busy);
    }

    private Listener listener;
    private JmDNS mdns;
    private WifiManager.MulticastLock multicastLock;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Busy is cleared before the result is handed over, so whatever progress state onServiceFound
     * sets is the one that stays.
     */
    protected void deliverResult(JmDNS mdns) {
        if(listener != null) {
            listener.onBusyChanged(false);
            listener.onServiceFound(this.mdns);
        }
    }

    protected JmDNS discover(WifiManager... wifiManagers) {
        WifiManager wifiManager;

        try {

                wifiManager=wifiManagers[0];

            if (wifiManager != null) {
                multicastLock = wifiManager.createMulticastLock("BeOnAir JmDNS Multicastlock");
                // The lock is reference-counted, so each acquire needs exactly one release. It is
                // held while discovery runs, until release.
                multicastLock.setReferenceCounted(true);
                multicastLock.acquire();
                {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int intaddr = wifiInfo.getIpAddress();
                    // The code puts the lowest byte first, as the first octet: 0x0101A8C0 becomes
                    // 192, 168, 1, 1. Masking with 0xff drops the sign bits that >> shifts in for
                    // the top byte.
                    byte[] byteaddr = new byte[]{
                            (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff),
                            (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff)};

                    // permit network access on this thread for the host name lookup
                    StrictMode.ThreadPolicy threadPolicy =
                            new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(threadPolicy);

                    InetAddress addr = InetAddress.getByAddress(byteaddr);

                    // The name passed to JmDNS is the InetAddress text of a forward lookup of the
                    // reverse-resolved host name, in the form "name/address".
                    mdns= JmDNS.create(addr, InetAddress.getByName(addr.getHostName()).toString());
                }
            }
        } catch (IOException e) {
            Log.e(StreamListDialog.class.getSimpleName(), "IOException", e);
        }
        return mdns;
    }

    /**
     * Releases the multicast lock once discovery has stopped.
     */
    public void release() {
        if(multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    @Override
    protected JmDNS doInBackground(WifiManager... wifiManagers) {
        return discover(wifiManagers);
    }

    @Override
    protected void onPostExecute(JmDNS mdns) {
        deliverResult(mdns);
    }

    @Override
    protected void onPreExecute() {
        if(listener != null) {
            listener.onBusyChanged(true);
        }
    }
}
