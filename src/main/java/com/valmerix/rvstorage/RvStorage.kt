/*
 * Provides one lazily created, shared RvStorage whose references all start at the empty root path.
 */
package com.valmerix.rvstorage

/** Singleton entry point for storage references. */
class RvStorage private constructor() {
    companion object {
        @Volatile private var inst: RvStorage? = null
        /**
         * Double-checked locking on a volatile field ensures only one instance is ever created
         * across threads.
         */
        val instance: RvStorage get() = inst ?: synchronized(this) { inst ?: RvStorage().also { inst = it } }
        @JvmName("instanceOf") fun getInstance(): RvStorage = instance
    }
    fun getReference(): StorageReference = StorageReference("")
    val reference: StorageReference @JvmName("rootReference") get() = getReference()
}
