/*
 * Boolean callback that ignores its argument, for calls needing no follow-up.
 */
package com.valmerix.app

internal object NoOpBoolCallback : (Boolean) -> Unit { override fun invoke(flag: Boolean) {} }
