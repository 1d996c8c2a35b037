/*
 * Helpers for an Android activity. One checks the device location settings against a high-accuracy
 * request and, when the problem is resolvable, shows the system resolution dialog. Two overloads
 * pack integers into little-endian byte arrays. The settings check is asynchronous and returns at
 * once, with its outcome arriving later through the activity.
 */
package com.zalveno.android.BeOnAirLibrary.util;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocationHelper {
    // Checks the location settings and asks the user to resolve them if required
    public static void requestLocationSettings(final Activity activity){

        // A short-lived client is connected here and disconnected in the completion callback, so
        // it lives only for one check.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true).build();

        Task<LocationSettingsResponse> locationSettingsResponseTask =
                LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest);
        locationSettingsResponseTask
                .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        googleApiClient.disconnect();
                        try {
                            // getResult returns normally when the settings already satisfy the
                            // request and throws ApiException otherwise.
                            task.getResult(ApiException.class);
                        } catch (ApiException exception) {
                            // Only RESOLUTION_REQUIRED is handled; any other status is dropped without a log.
                            switch (exception.getStatusCode()) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                                        // The dialog's outcome comes back to the activity's
                                        // onActivityResult with request code 1, which the caller
                                        // must handle to learn whether location was turned on.
                                        resolvable.startResolutionForResult(activity,1);
                                    } catch (IntentSender.SendIntentException e) {
                                        Log.e("LocationServices", exception.getMessage(), exception);
                                    }
                                    break;

                            }
                        }
                    }
                });
    }


    // turn an integer into 4 bytes (little endian)
    public static byte[] toBytes(int i)
    {
        byte[] result = new byte[4];

        // Each step shifts the wanted byte down and masks it, so 258 (0x00000102) gives {2, 1, 0,
        // 0}; masking also discards sign bits, so -1 gives four 0xFF bytes.
        result[0] = (byte) (i & 0xFF);
        result[1] = (byte) ((i >> 8) & 0xFF);
        result[2] = (byte) ((i >> 16) & 0xFF);
        result[3] = (byte) ((i >> 24) & 0xFF);
        return result;
    }
    // turn a short into 2 bytes (little endian)
    public static byte[] toBytes(short value)
    {
        // The short is widened to int before shifting, and the mask keeps only the low byte, so -2
        // becomes {0xFE, 0xFF} and 258 becomes {2, 1}. The argument must be short-typed to select
        // this overload over the int one.
        return new byte[] { (byte)(value & 0xff), (byte)((value >>> 8) & 0xff) };
    }
}
