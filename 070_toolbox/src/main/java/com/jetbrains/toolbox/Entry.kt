/*
 * Holds a list of project records and a numeric timestamp, with equality and hash built from both
 * fields.
 */
package com.jetbrains.toolbox

class Entry(val items: List<ProjectRecord>, val timestamp: Long) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Entry

        // Lists compare element by element in order, so the same records in a different order make
        // the entries unequal.
        if (items != other.items) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = items.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String = buildString {
        append("Entry(items=")
        append(items)
        append(", timestamp=")
        append(timestamp)
        append(')')
    }
}
