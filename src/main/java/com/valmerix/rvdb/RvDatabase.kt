/*
 * A lazily created singleton built with double-checked locking that hands out DatabaseReference
 * objects. The persistence, connectivity and log-level calls have empty bodies.
 */
package com.valmerix.rvdb

class RvDatabase private constructor() {
    private val cache = HashMap<String, DatabaseReference>()

    /**
     * Slashes are trimmed at both ends, so "/a/b/" and "a/b" name the same path.
     */
    fun getReference(path: String): DatabaseReference = DatabaseReference.create(path.trim('/'))
    fun getReference(): DatabaseReference = DatabaseReference.create("")
    /**
     * The JvmName stops this getter from clashing with getReference() on the JVM.
     */
    val reference: DatabaseReference @JvmName("rootReference") get() = getReference()
    fun setPersistenceEnabled(b: Boolean) {}
    fun getApp(): Any = this
    fun goOnline() {}
    fun goOffline() {}
    fun setLogLevel(l: Any) {}

    companion object {
        @Volatile private var inst: RvDatabase? = null
        fun getInstance(): RvDatabase = inst ?: synchronized(this) {
            inst ?: RvDatabase().also { inst = it }
        }
        val instance: RvDatabase @JvmName("sharedInstance") get() = getInstance()
    }
}
