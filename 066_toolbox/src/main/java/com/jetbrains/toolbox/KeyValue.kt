/*
 * Immutable pair of a string key and a string value, with a shared EMPTY instance.
 */
package com.jetbrains.toolbox

data class KeyValue(
    val key: String,
    val value: String
) {
    companion object {
        @JvmStatic
        val EMPTY: KeyValue = KeyValue("", "")
    }
}
