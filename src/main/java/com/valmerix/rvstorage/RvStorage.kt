package com.valmerix.rvstorage

/** Singleton entry point for storage references. */
class RvStorage private constructor() {
    companion object {
        @Volatile private var inst: RvStorage? = null
        val instance: RvStorage get() = inst ?: synchronized(this) { inst ?: RvStorage().also { inst = it } }
    }
    fun getReference(): StorageReference = StorageReference("misc")
}
