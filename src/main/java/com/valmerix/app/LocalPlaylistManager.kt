/*
 * Keeps song URI strings as one string set in private preferences, and each change reads the whole
 * set, edits it and writes it back.
 */
package com.valmerix.app

import android.content.Context
import android.content.SharedPreferences

class LocalPlaylistManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("dj_playlist", Context.MODE_PRIVATE)

    fun getSongs(): List<String> {
        val set = prefs.getStringSet("songs", mutableSetOf()) ?: mutableSetOf()
        // Because the songs are kept as a set, the list order is not guaranteed and duplicates
        // never appear.
        return set.toMutableList()
    }

    fun addSong(uri: String) {
        // The stored set is copied before it is edited, because the set returned by getStringSet
        // must not be modified.
        val set = prefs.getStringSet("songs", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        set.add(uri)
        prefs.edit().putStringSet("songs", set).apply()
    }

    fun removeSong(uri: String) {
        val set = prefs.getStringSet("songs", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        set.remove(uri)
        prefs.edit().putStringSet("songs", set).apply()
    }

    fun clearAll() {
        prefs.edit().remove("songs").apply()
    }
}
