/*
 * Wraps a list of quality levels. Two filters are equal only when their lists hold equal levels in
 * the same order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality

data class SelfUpdateFilter(
    val levels: List<ApplicationQuality>
) {
    override fun hashCode(): Int {
        return levels.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelfUpdateFilter) return false
        if (levels != other.levels) return false
        return true
    }
}
