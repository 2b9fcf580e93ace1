package com.jetbrains.toolbox.feed

import kotlinx.serialization.json.JsonObject

object SafeRemoteFeedItemSerializer : SafeSerializerWrapper<RemoteFeedItem>(RemoteFeedItem.serializer()) {
    // Per-thread OS filter; items whose OS is rejected are skipped before full deserialization.
    internal val osPrefilter = ThreadLocal<(String) -> Boolean>()

    /**
     * Keeps the item when this thread has no filter set or the object has no OS string under
     * package.os.
     */
    override fun prefilter(obj: JsonObject): Boolean {
        val filter = osPrefilter.get() ?: return true
        val os = extractOsString(obj, "package", "os") ?: return true
        return filter(os)
    }
}
