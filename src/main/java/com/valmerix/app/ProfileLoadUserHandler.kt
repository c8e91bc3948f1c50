/*
 * Snapshot callback that passes the loaded user data straight to the fragment's refreshOwnedStore.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

internal class ProfileLoadUserHandler(
    private val fragment: ProfileFragment,
) : (DataSnapshot) -> Unit {
        override fun invoke(userData: DataSnapshot) {
            fragment.refreshOwnedStore(userData)
        }
    }
