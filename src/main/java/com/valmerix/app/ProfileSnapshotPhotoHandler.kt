/*
 * Loads the profile photo from a snapshot: its value, as a string, is loaded by Glide as a bitmap
 * into profileImage through ProfileSnapshotPhotoTarget.
 */
package com.valmerix.app

import com.bumptech.glide.Glide
import com.valmerix.rvdb.DataSnapshot

internal class ProfileSnapshotPhotoHandler(
    private val fragment: ProfileFragment,
) : (DataSnapshot) -> Unit {
        override fun invoke(photoSnap: DataSnapshot) {
            // Returns early when the fragment is detached or has no activity, and below when the
            // value is null or empty.
            if (!fragment.isAdded || fragment.activity == null) return
            val b64 = photoSnap.value?.toString()
            if (b64.isNullOrEmpty()) return
            Glide.with(fragment).asBitmap()
                .load(b64)
                .into(
                    ProfileSnapshotPhotoTarget(fragment,
                        fragment.profileImage)
                )
        }
    }
