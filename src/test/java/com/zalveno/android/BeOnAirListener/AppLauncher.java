/*
 * Fakes the Wi-Fi connection info, resolves and starts the launcher activity, pumps the main
 * looper in a timed loop, then dumps two view trees through the recursive print.
 */
package com.zalveno.android.BeOnAirListener;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * Starts the app under Robolectric, the Android host here (the README's start command; not one of
 * the tests): opens the launcher activity as the launcher intent does, with the device's Wi-Fi
 * address at 127.0.0.1, lets discovery run for ten seconds and prints the texts on the screen and
 * in the stream list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // Anything that reads WifiManager.getConnectionInfo then gets 127.0.0.1.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the package's launcher entry rather than a fixed class;
        // the cast is unchecked.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Each of the 100 rounds sleeps 100 ms, then runs whatever background threads have posted
        // to the main looper, so results are handled as they arrive.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== screen");
        print(activity.getWindow().getDecorView());
        System.out.println("== stream list");
        // Reads the most recently shown dialog; if none was shown this throws a
        // NullPointerException.
        print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Prints depth first and skips hidden views along with their children. AdapterView is tested
     * before ViewGroup because it is one, but its children hold only laid-out rows, while the
     * adapter gives every item's string form; buttons and other TextView subclasses print their
     * text.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.println(adapter.getItem(i));
            }
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
