/*
 * Skips patch items whose top-level os value the shared per-thread OS filter rejects.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.json.JsonObject

object SafeRemotePatchItemSerializer : SafeSerializerWrapper<RemotePatchItem>(RemotePatchItem.serializer()) {
    override fun prefilter(obj: JsonObject): Boolean {
        val filter = SafeRemoteFeedItemSerializer.osPrefilter.get() ?: return true
        // When no os string is extracted, the item is kept.
        val os = extractOsString(obj, "os") ?: return true
        return filter(os)
    }
}
