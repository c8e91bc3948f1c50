package com.valmerix.rvauth

/** A sign-in credential from an identity provider, exchanged for a session by [RvAuth.signInWithCredential]. */
class AuthCredential(val idToken: String?, val accessToken: String?)
