/*
 * Holds the result of one update check: the auto-update flag, the chosen entry or null, and the
 * download object. Equality and hashing cover all three fields.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class UpdateInfo(private val autoUpdate: Boolean, val update: AppInfo?, val download: fR) {
    override fun toString() = "$TO_STRING_HEAD$autoUpdate$TO_STRING_SEPARATOR_1$update$TO_STRING_SEPARATOR_2$download"

    /**
     * For a null update, Kotlin's nullable hashCode gives 0, so this never throws.
     */
    override fun hashCode() = (((if (autoUpdate) 1 else 0) * 31 + update.hashCode()) * 31) + download.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is UpdateInfo && autoUpdate == other.autoUpdate && update == other.update && download == other.download
    }

    companion object {
        private const val TO_STRING_HEAD = ""
        private const val TO_STRING_SEPARATOR_1 = ""
        private const val TO_STRING_SEPARATOR_2 = ""
    }
}
