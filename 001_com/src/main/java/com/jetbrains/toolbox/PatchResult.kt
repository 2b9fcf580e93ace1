/*
 * Bundles an optional channel, an app descriptor and an optional patch set, with equality and
 * hashing over all three and two string forms.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor

class PatchResult(val info: Channel?, val status: AppDescriptor, val patchSet: PatchSet?) {
    fun describe(): String {
        // Yields the channel id, or the text null when info is absent, directly followed by the
        // descriptor's JSON.
        return "${info?.channelId}${status.toJsonString()}}"
    }

    override fun toString(): String {
        return "$info$status$patchSet"
    }

    override fun hashCode(): Int {
        // Null fields contribute 0, consistent with equals treating two nulls as equal.
        var result = info?.hashCode() ?: 0
        result = 31 * result + status.hashCode()
        result = 31 * result + (patchSet?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PatchResult) return false

        if (info != other.info) return false
        if (status != other.status) return false
        if (patchSet != other.patchSet) return false

        return true
    }
}
