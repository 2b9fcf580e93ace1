/*
 * Describes a release by version, channel and time, with value equality over all three fields.
 */
package com.jetbrains.toolbox

import java.time.Instant

/**
 * Details of a release.
 */
class ReleaseInfo(val version: String, val channel: EntryPath, val releasedAt: Instant) {

    override fun toString(): String {
        // Puts a fixed label from the companion array in front of each field.
        return strings[2] + version + strings[5] + channel + strings[1] + releasedAt
    }

    override fun hashCode(): Int {
        // Folds the version and channel hashes with multiplier 31, then does the same with the
        // timestamp, in declaration order.
        val result = 31 * version.hashCode() + channel.hashCode()
        return 31 * result + releasedAt.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is ReleaseInfo) {
            return false
        } else {
            // Instances are equal only when version, channel and release time all match.
            return version == other.version && channel == other.channel && releasedAt == other.releasedAt
        }
    }

    companion object {
        private var strings = arrayOf(">uTv\u001C4om;\u001BA$", "\u0016n\rQ\$M{%\u0000\u000C4\"", "bF{\u001A`i~[e8i(", "\u001EX8dwY\rU{'\tKc8n/H9o", "_\u001A\u001Ea\u0015+6", "{l\u001DI ~\u00064{qh6\u00039")
    }
}
