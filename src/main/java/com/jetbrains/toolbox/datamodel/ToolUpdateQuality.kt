/*
 * Holds an optional selected quality plus a mutable list of levels, compared and hashed by both.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateQuality(val selected: ApplicationQuality?, val levels: MutableList<ToolUpdateQualityLevel>) {
    override fun hashCode(): Int {
        // A null selection contributes 0 before the levels hash is mixed in.
        var result = if (this.selected != null) this.selected!!.hashCode() else 0
        result =  result * 31 + levels.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolUpdateQuality) return false

        val that = other as ToolUpdateQuality?

        if (selected != that!!.selected) return false
        // List equality is element-wise and order-sensitive.
        if (levels != that.levels) return false

        return true
    }
}
