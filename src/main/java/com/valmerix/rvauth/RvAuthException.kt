package com.valmerix.rvauth

/** Thrown / returned when an authentication operation fails. */
class RvAuthException(msg: String) : Exception(msg)
