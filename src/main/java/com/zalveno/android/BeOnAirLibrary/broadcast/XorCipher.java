/*
 * Obscures control-channel text by XORing its bytes with bytes of a shared key and wrapping the
 * result in Base64; decode reverses encode when both use the same key.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class XorCipher {

    private String key;

    public XorCipher(String key) {
        this.key = key;
    }

    public String encode(String text) {
        byte[] keyBytes = new byte[0];
        try {
            keyBytes = key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] textBytes = text.getBytes();

        int textMask = textBytes.length - 1;
        int keyMask = keyBytes.length - 1;

        byte[] encodes = new byte[textBytes.length];

        for (int i = 0; i < textBytes.length; i++) {
            int t = textBytes[i] & 0xff;
            // The key index is (i mod (keyLength - 1)) ANDed with (textLength - 1), since % binds
            // tighter than &. With a 5-byte key and 8-byte text, i = 6 gives 6 % 4 = 2, then 2 & 7
            // = 2. decode uses the same rule over an equal length, so it picks the same key bytes.
            int k = keyBytes[i % keyMask & textMask] & 0xff;
            encodes[i] = (byte) (t ^ k);
        }

        return Base64.encodeToString(encodes, Base64.DEFAULT);
    }

    public String decode(byte[] bytes) {
        byte[] keyBytes = new byte[0];
        try {
            keyBytes = key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] encodes = Base64.decode(bytes, Base64.DEFAULT);

        int encodeMask = encodes.length - 1;
        int keyMask = keyBytes.length - 1;
        byte[] decodes = new byte[encodes.length];

        for (int i = 0; i < encodes.length; i++) {
            int e = encodes[i] & 0xff;
            int k = keyBytes[i % keyMask & encodeMask] & 0xff;
            decodes[i] = (byte) (e ^ k);
        }

        return new String(decodes);

    }

}
