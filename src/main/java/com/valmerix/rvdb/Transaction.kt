/*
 * A Handler's doTransaction receives MutableData and returns Success or Abort, both built through
 * the companion; onComplete, empty by default, gets the error, the committed flag and the
 * snapshot.
 */
package com.valmerix.rvdb

/** Транзакции */
interface Transaction {
    abstract class Result { abstract val isSuccess: Boolean }
    class Success : Result() { override val isSuccess = true }
    class Abort : Result() { override val isSuccess = false }

    fun interface Handler {
        fun doTransaction(currentData: MutableData): Result
        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {}
    }

    companion object {
        @JvmStatic
        fun success(mutableData: MutableData): Result { mutableData.commit(); return Success() }
        @JvmStatic
        fun success(): Result = Success()
        @JvmStatic
        fun abort(): Result = Abort()
    }
}
