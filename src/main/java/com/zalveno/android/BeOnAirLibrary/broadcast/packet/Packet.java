/*
 * Common contract for every packet: each one exposes a string id.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast.packet;

public interface Packet {
    String getId();
}
