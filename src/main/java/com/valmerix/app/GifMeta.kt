/*
 * Sums the frame delays of a GIF byte array into an animation length in milliseconds. totalMs
 * checks the signature with looksGif, skips the header and any global colour table, then walks the
 * blocks: each graphic control extension sets a pending delay, and each image descriptor adds it
 * and resets it to zero. Truncated data or an unknown block gives null.
 */
package com.valmerix.app

import kotlin.text.Charsets

object GifMeta {

    fun looksGif(b: ByteArray?): Boolean {
        if (b == null || b.size < 6) return false
        val s = String(b, 0, 6, Charsets.US_ASCII)
        return s == "GIF87a" || s == "GIF89a"
    }

    /** Returns total animation duration in ms, or null if not a valid GIF or it has no frames. */
    fun totalMs(b: ByteArray): Long? {
        try {
            if (!looksGif(b)) return null
            var p = 13
            if (p > b.size) return null
            val packed = b[10].toInt() and 0xFF
            // The table holds 2^(n+1) RGB entries, so low bits 2 give 8 × 3 = 24 bytes to skip.
            if (packed and 0x80 != 0) p += (1 shl ((packed and 0x07) + 1)) * 3
            var total = 0L
            var frames = 0
            var delay = 0L
            while (p < b.size) {
                val b0 = b[p].toInt() and 0xFF
                when {
                    b0 == 0x21 -> {
                        p += 2
                        if (p > b.size) return null
                        val lbl = b[p - 1].toInt() and 0xFF
                        if (lbl == 0xF9) {
                            p += 6
                            if (p > b.size) return null
                            val bsize = b[p - 6].toInt() and 0xFF
                            if (bsize >= 4) {
                                delay =
                                    (((b[p - 3].toInt() and 0xFF) shl 8) or (b[p - 4].toInt() and 0xFF)).toLong()
                            }
                        } else {
                            p = skipSubBlocks(b, p) ?: return null
                        }
                    }

                    b0 == 0x2C -> {
                        // The descriptor's tenth byte is the packed field holding the local colour
                        // table flag.
                        p += 10
                        if (p > b.size) return null
                        val pk = b[p - 1].toInt() and 0xFF
                        if (pk and 0x80 != 0) p += (1 shl ((pk and 0x07) + 1)) * 3
                        // Skips the LZW minimum code size byte that comes before the image data
                        // sub-blocks.
                        p++
                        p = skipSubBlocks(b, p) ?: return null
                        total += delay * 10
                        frames++
                        delay = 0
                    }

                    b0 == 0x3B -> return if (frames > 0) total else null
                    else -> return null
                }
            }
            return if (frames > 0) total else null
        } catch (_: Throwable) {
            return null
        }
    }

    /**
     * Returns the index just past the zero-length terminator, or null if a block runs past the end
     * or no terminator is found.
     */
    private fun skipSubBlocks(b: ByteArray, start: Int): Int? {
        var p = start
        while (p < b.size) {
            val len = b[p].toInt() and 0xFF
            p++
            if (len == 0) return p
            p += len
            if (p > b.size) return null
        }
        return null
    }
}
