package com.valmerix.rvauth

/** Wraps a Google id token for [RvAuth.signInWithCredential]. */
object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String, accessToken: String?): AuthCredential = AuthCredential(idToken, accessToken)
}
