/*
 * Holds a list of app entries with a timestamp and gives value equality and hashing over both
 * fields, so two results with equal items and the same timestamp are treated as equal.
 */
package com.jetbrains.toolbox

class CachedResult(val items: List<AppEntry>, val timestamp: Long) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CachedResult

        if (items != other.items) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = items.hashCode()
        // Mixes both field hashes with multiplier 31, using the same fields that equals compares.
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String {
        return stringTable[1] + items + stringTable[0] + timestamp + ""
    }

    private companion object {
        private val stringTable = arrayOf("SpK@At4OZ\\<lQJt", "^\"i+s")
    }
}
