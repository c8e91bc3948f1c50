package com.valmerix.app.rv

/** Exception carrying a ValmeRix error message. */
class RvException(msg: String) : Exception(msg)
