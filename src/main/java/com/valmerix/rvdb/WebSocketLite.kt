/*
 * Implements a small WebSocket client over TLS. connect opens TCP, wraps it in TLS, checks the
 * host name, sends the HTTP Upgrade request and checks the status line, then starts a daemon
 * thread running readLoop. readLoop parses frames, unmasks and joins fragments, hands complete
 * messages to onMessage or onBinary and answers pings. sendFrame, sendPong and close write only
 * under writeLock, so frames from different threads never interleave. isOpen is the shared
 * shutdown flag: closeQuietly clears it and closes the socket, which ends the reader.
 */
package com.valmerix.rvdb

import android.os.Build
import android.util.Base64

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.SecureRandom

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Минимальный RFC6455-клиент для text/binary-кадров.
 */
class WebSocketLite private constructor(
    private val sock: Socket,
    private val input: InputStream,
    private val out: BufferedOutputStream
) {
    private val rnd = SecureRandom()
    /**
     * Guards writes to out, so a header and its payload from one call stay contiguous on the wire.
     */
    private val writeLock = Any()
    /**
     * Volatile because the reader thread polls it while close on another thread clears it through
     * closeQuietly.
     */
    @Volatile var isOpen = true
        private set

    /**
     * These callbacks run on the reader thread; while one is null, messages of that type are
     * dropped.
     */
    var onMessage: ((String) -> Unit)? = null
    var onBinary: ((ByteArray) -> Unit)? = null
    var onClose: (() -> Unit)? = null

    /**
     * JvmName keeps these helpers from clashing with the generated getter isOpen and the setters
     * setOnMessage and setOnClose.
     */
    @JvmName("openNow") fun isOpen(): Boolean = isOpen
    @JvmName("onMessageSet") fun setOnMessage(l: (String) -> Unit) { onMessage = l }
    @JvmName("onCloseSet") fun setOnClose(l: () -> Unit) { onClose = l }

    fun send(text: String) {
        val data = text.toByteArray(Charsets.UTF_8)
        // Opcode 0x1 marks text; the whole message goes out as one final frame.
        sendFrame(0x1, data)
    }

    fun sendBinary(payload: ByteArray) {
        sendFrame(0x2, payload)
    }

    private fun sendFrame(opcode: Int, payload: ByteArray) {
        synchronized(writeLock) {
            try {
                val frame = ArrayList<Byte>()
                val fin = 0x80
                // First byte is the FIN bit 0x80 plus the opcode, e.g. 0x81 for text.
                frame.add((opcode or fin).toByte())
                val mask = 0x80
                // The length uses the shortest form: up to 125 inline, up to 65535 after code 126
                // in two big-endian bytes, else code 127 and eight bytes; e.g. 300 bytes gives
                // 0xFE, 0x01, 0x2C.
                if (payload.size <= 125) {
                    frame.add((payload.size or mask).toByte())
                } else if (payload.size <= 0xFFFF) {
                    frame.add((126 or mask).toByte())
                    frame.add(((payload.size shr 8) and 0xFF).toByte())
                    frame.add((payload.size and 0xFF).toByte())
                } else {
                    frame.add((127 or mask).toByte())
                    val l = payload.size.toLong()
                    for (i in 7 downTo 0) frame.add(((l shr (i * 8)) and 0xFF).toByte())
                }
                // RFC 6455 requires client frames to be masked, so each frame gets a fresh random
                // key after the length.
                val maskKey = ByteArray(4).also { rnd.nextBytes(it) }
                frame.addAll(maskKey.asList())
                out.write(frame.toByteArray())
                val masked = ByteArray(payload.size)
                // Each byte is XORed with key byte i mod 4, e.g. byte 5 uses key[1].
                for (i in payload.indices) masked[i] = (payload[i].toInt() xor maskKey[i % 4].toInt()).toByte()
                out.write(masked)
                out.flush()
            } catch (_: Exception) {
                // Closing the socket makes the blocked read in readLoop fail, which ends the
                // connection.
                try { sock.close() } catch (_: Exception) {}
            }
        }
    }

    private fun readLoop() {
        try {
            val msg = ByteArrayOutputStream()
            // Opcode of the frame that started the current message, so continuation frames know
            // whether to deliver text or binary.
            var fragOpcode = 0
            while (isOpen) {
                // A header is two bytes; EOF at either one ends the loop without an exception.
                val b1 = input.read()
                if (b1 == -1) break
                val b2 = input.read()
                if (b2 == -1) break
                val fin = (b1 and 0x80) != 0
                val opcode = b1 and 0x0F
                val masked = (b2 and 0x80) != 0
                // The low 7 bits hold the length, or 126/127 to select a 16- or 64-bit extended
                // length that follows.
                var len = (b2 and 0x7F).toLong()
                if (len == 126L) {
                    len = ((readByte() shl 8) or readByte()).toLong()
                } else if (len == 127L) {
                    var l = 0L
                    for (i in 0 until 8) l = (l shl 8) or readByte().toLong()
                    len = l
                }
                val maskKey = if (masked) ByteArray(4) { readByte().toByte() } else null
                // Rejects a length that went negative from the 64-bit form or that would push the
                // joined message past array size; with 100 bytes buffered, len may be at most
                // Int.MAX_VALUE minus 108.
                if (len < 0 || len > (Int.MAX_VALUE - 8 - msg.size()).toLong()) throw IllegalStateException("frame too large")
                val payload = readPayload(len.toInt())
                if (maskKey != null) {
                    // A masked incoming frame is decoded with the same XOR that sendFrame uses.
                    for (i in payload.indices) payload[i] = (payload[i].toInt() xor maskKey[i % 4].toInt()).toByte()
                }
                // Ping and close don't touch msg, so they can arrive between fragments without
                // breaking a partial message; pong and unknown opcodes are read and dropped.
                when (opcode) {
                    0x1, 0x2 -> {
                        msg.write(payload)
                        if (fin) {
                            // A final frame delivers and resets the buffer; a non-final one leaves
                            // its bytes waiting for continuations.
                            val data = msg.toByteArray(); msg.reset()
                            if (opcode == 0x2) {
                                onBinary?.invoke(data)
                            } else {
                                onMessage?.invoke(String(data, Charsets.UTF_8))
                            }
                        }
                        fragOpcode = opcode
                    }
                    0x0 -> { // continuation
                        msg.write(payload)
                        if (fin) {
                            val data = msg.toByteArray(); msg.reset()
                            if (fragOpcode == 0x2) {
                                onBinary?.invoke(data)
                            } else {
                                onMessage?.invoke(String(data, Charsets.UTF_8))
                            }
                        }
                    }
                    // No close frame is sent back; finally still closes the socket and fires
                    // onClose.
                    0x8 -> return // close
                    0x9 -> sendPong(payload)          // ping
                }
            }
        } catch (_: Exception) {
            // ниже в finally вызываем onClose
        } finally {
            // onClose fires only if still open, i.e. on EOF, a read error, a send failure or a
            // close frame, not after close().
            val wasOpen = isOpen
            closeQuietly()
            if (wasOpen) onClose?.invoke()
        }
    }

    private fun readByte(): Int {
        val v = input.read()
        if (v == -1) throw IllegalStateException("eof")
        return v
    }

    private fun readPayload(len: Int): ByteArray {
        // Reads in chunks of at most 8192 bytes because one read can return fewer bytes than
        // asked; len 0 skips the loop and yields an empty array.
        val buf = ByteArrayOutputStream(minOf(len, 8192))
        val chunk = ByteArray(minOf(len, 8192))
        var remaining = len
        while (remaining > 0) {
            val n = input.read(chunk, 0, minOf(remaining, chunk.size))
            // EOF before the declared length is an error.
            if (n == -1) throw IllegalStateException("eof")
            buf.write(chunk, 0, n)
            remaining -= n
        }
        return buf.toByteArray()
    }

    private fun sendPong(data: ByteArray) {
        // Control frames carry at most 125 bytes, so a longer ping is answered with an empty pong.
        val payload = if (data.size <= 125) data else ByteArray(0)
        synchronized(writeLock) {
            try {
                out.write(0x8A) // FIN + pong
                // The length fits the 7-bit form here; 0x80 sets the mask bit.
                out.write((payload.size or 0x80))
                val key = ByteArray(4).also { rnd.nextBytes(it) }
                out.write(key)
                val masked = ByteArray(payload.size)
                for (i in payload.indices) masked[i] = (data[i].toInt() xor key[i % 4].toInt()).toByte()
                out.write(masked); out.flush()
            } catch (_: Exception) {}
        }
    }

    fun close() {
        try {
            // Write errors are ignored so the socket is still closed below.
            synchronized(writeLock) {
                // close-кадр без тела (без кода статуса)
                out.write(0x88)
                out.write((0x80 or 0x00))
                val key = ByteArray(4) { 0 }
                out.write(key)
                out.flush()
            }
        } catch (_: Exception) {}
        closeQuietly()
    }

    private fun closeQuietly() {
        // The flag check makes every call after the first a no-op, since both close and readLoop's
        // finally reach it.
        if (!isOpen) return
        isOpen = false
        try { sock.close() } catch (_: Exception) {}
    }

    companion object {
        /**
         * Открыть WSS-соединение.
         * Делаем ВРУЧНУЮ:
         *  - TCP connect
         *  - SSLSocketFactory.createSocket(socket, host, port, true) (auto-close)
         *  - обязательный Hostname Verify
         *  - handshake HTTP/1.1 Upgrade
         */
        fun connect(uri: URI, connectTimeoutMs: Int = 10000): WebSocketLite {
            val host = uri.host
            // A URI without a port reports -1, so 443 is used.
            val port = if (uri.port > 0) uri.port else 443
            val tcp = Socket().apply {
                tcpNoDelay = true
                connect(InetSocketAddress(host, port), connectTimeoutMs)
            }
            try {
            val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(tcp, host, port, true) as SSLSocket
            // This timeout bounds the TLS handshake and the wait for the response headers.
            ssl.soTimeout = connectTimeoutMs

            // Включаем hostname verification (API 24+).
            val sp = ssl.sslParameters
            if (Build.VERSION.SDK_INT >= 24) {
                sp.endpointIdentificationAlgorithm = "HTTPS"
            }
            ssl.sslParameters = sp

            ssl.startHandshake()
            // Проверка имени хоста для API < 24
            if (Build.VERSION.SDK_INT < 24) {
                val v = HttpsURLConnection.getDefaultHostnameVerifier()
                if (!v.verify(host, ssl.session)) { try { ssl.close() } catch (_: Exception) {}; throw SSLPeerUnverifiedException("Hostname not verified") }
            }

            // The key is 16 random bytes, Base64-encoded to 24 characters, as RFC 6455 requires.
            val secKeyBytes = ByteArray(16)
            SecureRandom().nextBytes(secKeyBytes)
            val secKey = Base64.encodeToString(secKeyBytes, Base64.NO_WRAP)
            val path = uri.rawPath ?: "/"
            val query = uri.rawQuery
            val request = buildString {
                append("GET ").append(path).append(if (query != null) "?$query" else "").append(" HTTP/1.1\r\n")
                // Host always carries the port, e.g. host:443 even for the default.
                append("Host: ").append(host).append(':').append(port).append("\r\n")
                append("Upgrade: websocket\r\n")
                append("Connection: Upgrade\r\n")
                append("Sec-WebSocket-Key: ").append(secKey).append("\r\n")
                append("Sec-WebSocket-Version: 13\r\n\r\n")
            }

            val out = BufferedOutputStream(ssl.outputStream)
            out.write(request.toByteArray(Charsets.US_ASCII))
            out.flush()

            val input = ssl.inputStream
            // читаем заголовки ответа
            val statusLine = readLine(input) ?: throw IllegalStateException("no response")
            // Only the status line is checked for 101; the other headers are read and discarded up
            // to the blank line or EOF.
            if (!statusLine.contains("101")) throw IllegalStateException("handshake failed: $statusLine")
            var line: String?
            while (true) { line = readLine(input); if (line.isNullOrEmpty()) break }

            // после handshake снимаем таймаут — чтение фоновое, долгое
            ssl.soTimeout = 0
            val ws = WebSocketLite(ssl, input, out)
            // Daemon, so an open connection doesn't keep the process alive; messages arriving
            // before callbacks are set are dropped.
            Thread({ ws.readLoop() }, "rv-ws-read").apply { isDaemon = true }.start()
            return ws
            } catch (e: Exception) {
                // Any failure after the TCP connect closes the raw socket before rethrowing.
                try { tcp.close() } catch (_: Exception) {}
                throw e
            }
        }

        /**
         * Reads a header line byte by byte, each byte becoming one char, skipping \r and stopping
         * at \n; returns null only on EOF before any byte, and a line over 8192 chars is cut, its
         * rest read as the next line.
         */
        private fun readLine(input: InputStream): String? {
            val sb = StringBuilder(64)
            var c: Int
            while (true) {
                c = input.read()
                if (c == -1) return if (sb.isEmpty()) null else sb.toString()
                if (c == '\r'.code) continue
                if (c == '\n'.code) break
                sb.append(c.toChar())
                if (sb.length > 8192) break
            }
            return sb.toString()
        }
    }
}
