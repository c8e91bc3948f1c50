/*
 * Prefills the room name field from the roomNameCounter value, and leaves the field alone when
 * that value is missing or empty.
 */
package com.valmerix.app

import android.widget.EditText
import com.valmerix.rvdb.DataSnapshot

internal class RoomNameSuggester(
    private val etName: EditText
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        val next = snap.value?.toString() ?: ""
        if (next.isNotEmpty()) etName.setText("غرفة $next")
    }
}
