/*
 * Checks how LocationHelper.requestLocationSettings reacts when the location settings check fails
 * with a resolvable error. A Robolectric shadow swaps in a settings client whose check always
 * fails with the exception held in SettingsCheck.failure. The check helper sets that shared static
 * before each call, runs the main looper so the helper's listeners see the failure, and returns
 * what activity was started for a result.
 */
package com.zalveno.android.BeOnAirLibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationHelperTest.SettingsCheck.class, instrumentedPackages = "com.google.android.gms.location")
public class LocationHelperTest {

    /** Play services' settings check, answering with the failure that the test sets. */
    @Implements(LocationServices.class)
    public static class SettingsCheck {
        /**
         * Static because the shadowed method is static; each requestLocationSettings call sees
         * whatever was stored here last.
         */
        static ApiException failure;

        @Implementation
        public static SettingsClient getSettingsClient(Activity activity) {
            return new SettingsClient() {
                @Override
                public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                    // An already failed task, so the helper's failure path runs without any real
                    // settings lookup.
                    return Tasks.forException(failure);
                }

                @Override
                public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
                    return null;
                }
            };
        }
    }

    private ShadowActivity.IntentForResult check(Activity activity, int status, PendingIntent resolution) {
        SettingsCheck.failure = new ResolvableApiException(new Status(status, null, resolution));
        LocationHelper.requestLocationSettings(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivityForResult removes the intent it returns, so each check sees only
        // what its own call started, or null if nothing was.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void onlyResolutionRequiredStartsTheResolution() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);

        // Of the three status codes only 6 may start the resolution, whose PendingIntent's intent
        // must come back with request code 1.
        assertNull(check(activity, 8, resolution));
        assertNull(check(activity, 17, resolution));
        ShadowActivity.IntentForResult started = check(activity, 6, resolution);
        assertEquals("resolve", started.intent.getAction());
        assertEquals(1, started.requestCode);
    }
}
