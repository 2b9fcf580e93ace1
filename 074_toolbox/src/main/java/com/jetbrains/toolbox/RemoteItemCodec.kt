/*
 * Converts feed data between forms: a Segment becomes a FeedEntry, a ChannelInfo becomes a
 * ProgressInfo2, and a JSON object yields a FeedItem read from a field named in a table. The table
 * is built when the object initializes, using a length-prefixed XOR scheme. The conversions return
 * null for null input, and parseItem also returns null for an item that decodes but is not valid.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.FeedEntry
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.ProgressInfo2

object RemoteItemCodec {
    fun wrapItem(item: Segment?): FeedEntry? {
        if (item == null) return null
        val tail = item.tail
        val body = item.body
        // The size comes from the tail's totalSize when a tail exists; otherwise it is the body
        // layout's position.
        val der = if (tail != null) tail.totalSize() else body.layout.position
        return FeedEntry(body, der)
    }

    fun toProgress(progress: ChannelInfo?): ProgressInfo2? {
        if (progress == null) return null
        // The first flag is always true; url, title and enabled are copied across.
        return ProgressInfo2(true, progress.url, progress.title, progress.enabled)
    }

    // Obfuscated string table, decoded once when the object is loaded.
    private val strings: Array<String?> = arrayOfNulls<String>(2).also {
        decodeAll(it, "", 3, 50)
    }

    fun parseItem(obj: JsonObject): FeedItem? {
        // There is no catch here, so decoding errors reach the caller.
        val feedItem = JsonHelpers.json.decodeFromJsonElement(
            FeedItem.serializer(),
            JsonHelpers.asJsonObject(obj.get(strings[1]))
        )
        // Only items that decode but report isValid false become null.
        if (!feedItem.isValid) return null
        return feedItem
    }

    // Each entry is preceded by its length as a char, except the first one.
    private fun decodeAll(target: Array<String?>, encoded: String, firstLength: Int, key: Int) {
        var count = 0
        var length = firstLength
        var pos = 0
        while (true) {
            // Each chunk's length comes from the char before it, except the first, which uses
            // firstLength.
            target[count++] = decode(key, prepare(encoded.substring(pos, pos + length)))
            pos += length
            if (pos >= encoded.length) {
                return
            }
            length = encoded[pos].code
            pos++
        }
    }

    private fun prepare(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            // Single-character chunks get an extra XOR with 0x2e before the shared decode step.
            cs[0] = (cs[0].code xor 0x2e).toChar()
        }
        return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            val mask = when (index % 7) {
                0 -> 29
                1 -> 59
                2 -> 67
                3 -> 107
                4 -> 111
                5 -> 21
                else -> 46
            }
            // Each char is XORed with key XOR a mask chosen by index modulo 7.
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
