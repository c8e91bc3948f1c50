package com.valmerix.rvdb

/**
 * Marker for an RTDB-style listener. Call
 * [DatabaseReference.removeEventListener] to detach.
 */
public interface EventListener
