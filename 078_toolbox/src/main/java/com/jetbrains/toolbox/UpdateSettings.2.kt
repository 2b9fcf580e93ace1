/*
 * Holds the auto-update flag and the quality level, which UpdateChecker3 uses as the inclusive
 * upper bound for each entry's stats.c().
 */
package com.jetbrains.toolbox

class UpdateSettings(val isAutoUpdate: Boolean, val qualityLevel: Int) {
    override fun toString() = "$TO_STRING_HEAD$isAutoUpdate$TO_STRING_SEPARATOR$qualityLevel"

    /**
     * Same scheme as a data class: true with level 3 hashes to 1*31+3 = 34.
     */
    override fun hashCode() = (if (isAutoUpdate) 1 else 0) * 31 + qualityLevel.hashCode()

    override fun equals(other: Any?) = (this === other) || (other is UpdateSettings && isAutoUpdate.equals(other.isAutoUpdate) && qualityLevel.equals(other.qualityLevel))

    companion object {
        private const val TO_STRING_HEAD = ""
        private const val TO_STRING_SEPARATOR = ""
    }
}
