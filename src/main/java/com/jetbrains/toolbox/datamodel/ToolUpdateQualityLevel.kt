/*
 * Describes one quality level: a selected flag, the item and quality it maps to, and optional
 * channel settings; equals and hashCode cover all four fields in declaration order.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateQualityLevel(val selected: Boolean, val item: ApplicationManagerModelApplicationQuality, val appQuality: ApplicationQuality,
                                  val settings: ChannelSettings?) {
    override fun hashCode(): Int {
        // true seeds the hash with 1, false with 0.
        var result = (if (this.selected) 1 else 0).toInt()
        result = result * 31 + item.hashCode()
        result = result * 31 + appQuality.hashCode()
        // Null settings add 0, so a prior result of 10 becomes 310.
        result = result * 31 + if (this.settings != null) this.settings!!.hashCode() else 0
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolUpdateQualityLevel) return false

        val that = other as ToolUpdateQualityLevel?

        if (selected != that!!.selected) return false
        if (item != that.item) return false
        if (appQuality != that.appQuality) return false
        if (settings != that.settings) return false

        return true
    }
}
