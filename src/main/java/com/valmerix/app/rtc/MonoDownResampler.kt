package com.valmerix.app.rtc

/**
 * Kanal-Mittelung (→ Mono) + linearer Resample → MONO 16-bit LE @ dstHz.
 *
 * Stateful (Tail-Puffer + Abtast-Position) — eine Instanz pro Stream, vom Dekodier-Thread genutzt.
 */
internal class MonoDownResampler(
    private val srcHz: Int,
    private val dstHz: Int,
    private val channels: Int,
) {
    /**
     * Source samples per output sample, e.g. 44100 / 24000 = 1.8375.
     */
    private val step = srcHz.toDouble() / dstHz
    private var frac = 0.0                       // Position, relativ zum Tail-Anfang
    private var tail = FloatArray(0)             // vom letzten Block mitgeführte Mono-Samples

    fun process(pcm: ByteArray): ByteArray {
        val ch = if (channels < 1) 1 else channels
        val n = pcm.size / (ch * 2)
        if (n <= 0) return ByteArray(0)

        // Kanäle je Frame zu Mono mitteln
        val mono = FloatArray(n)
        var p = 0
        for (i in 0 until n) {
            var sum = 0
            repeat(ch) {
                // Little-endian: the low byte is masked to 0..255 and the high byte shifted;
                // toShort restores the sign.
                sum += ((pcm[p].toInt() and 0xFF) or (pcm[p + 1].toInt() shl 8)).toShort().toInt()
                p += 2
            }
            // Averaging instead of summing keeps the mono value in the 16-bit range.
            mono[i] = sum.toFloat() / ch
        }

        // Puffer: vorheriger Tail (für Interpolation über die Blockgrenze) + neue Mono-Samples
        val buf = FloatArray(tail.size + mono.size)
        tail.copyInto(buf, 0)
        mono.copyInto(buf, tail.size)
        val total = buf.size
        // Upper bound on output samples. The +1 absorbs rounding, and the result is trimmed if
        // fewer are written.
        val outMax = ((total - frac) / step).toInt().coerceAtLeast(0) + 1
        val out = ByteArray(outMax * 2)
        var outLen = 0
        while (true) {
            val i = frac.toInt()
            // Interpolation needs buf[i + 1]; a position without it waits for the next block.
            if (i + 1 >= total) break
            val t = (frac - i).toFloat()
            val v = (buf[i] * (1f - t) + buf[i + 1] * t).toInt().coerceIn(-32768, 32767)
            out[outLen++] = (v and 0xFF).toByte()
            out[outLen++] = ((v shr 8) and 0xFF).toByte()
            frac += step
        }
        // über den Blockrand hinaus relevanten Tail mitführen (Index+1 benötigt), Rest rebasen
        val keepFrom = frac.toInt().coerceAtMost(total)
        // Samples from floor(frac) on are carried over and frac is rebased, so the next block
        // resumes at the same position.
        tail = FloatArray(total - keepFrom).also { buf.copyInto(it, 0, keepFrom, total) }
        frac -= keepFrom
        return if (outLen == outMax * 2) out else out.copyOf(outLen)
    }
}
