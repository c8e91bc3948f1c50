/*
 * Exception type for storage failures; it carries only a message.
 */
package com.valmerix.rvstorage

class StorageException(msg: String) : Exception(msg)
