/*
 * Pairs two strings; pairs are equal only when both key and value match.
 */
package com.jetbrains.toolbox

data class KeyValuePair2(val key: String, val value: String) {
    override fun hashCode(): Int {
        var result: Int = key.hashCode()
        // The factor 31 makes the hash order-sensitive, so swapped pairs usually differ.
        result = 31 * result + value.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is KeyValuePair2) return false

        if (key != other.key || value != other.value) {
            return false
        }
        
        return true
    }
}
