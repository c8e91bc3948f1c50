package com.valmerix.rvdb

class RvDatabase private constructor() {
    private val cache = HashMap<String, DatabaseReference>()

    fun getReference(path: String): DatabaseReference = DatabaseReference.create(path.trim('/'))
    fun getReference(): DatabaseReference = DatabaseReference.create("")
    fun setPersistenceEnabled(b: Boolean) {}
    fun getApp(): Any = this
    fun goOnline() {}
    fun goOffline() {}
    fun setLogLevel(l: Any) {}

    companion object {
        @Volatile private var instance: RvDatabase? = null
        fun getInstance(): RvDatabase = instance ?: synchronized(this) {
            instance ?: RvDatabase().also { instance = it }
        }
    }
}
