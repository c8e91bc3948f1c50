/*
 * Formats a string for display, turning an empty value into a dash.
 */
package com.valmerix.app

internal object EmptyToDash : (String) -> CharSequence { override fun invoke(s: String) = s.ifEmpty { "-" } }
