/*
 * Carries a database error code and message, appending any details in parentheses.
 */
package com.valmerix.rvdb

class DatabaseError(val code: Int, val details: String?, msg: String) : Exception(
    if (details != null) "$msg ($details)" else msg
) {
    companion object {
        fun of(msg: String, code: Int = -1) = DatabaseError(code, null, msg)
    }
}
