/*
 * Converts internal results into serialized UI types: a patch result becomes a TimedFeedItem with
 * a download size, a credential becomes a ProgressState, and a JSON object becomes an
 * AppDescriptor. A private string table is built when the object initializes and supplies the JSON
 * key that parseRemoteItem reads.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ProgressState
import com.jetbrains.toolbox.serialization.TimedFeedItem

object ItemMapper {
    fun toItemPair(item: PatchResult?): TimedFeedItem? {
        if (item == null) {
            return null
        }else{
            // The size comes from the patch set's total when a patch set exists, and otherwise
            // from the artifact's own size.
            val patchSet = item.getPatchSet()
            val descriptor = item.getStatus()
            return TimedFeedItem(descriptor, if (patchSet != null) patchSet.totalSize() else descriptor.getArtifact().getSize())
        }
    }

    fun toProgressInfo(progress: Credential?): ProgressState? {
        return if (progress == null) {
            null
        } else {
            // The first ProgressState argument is always true on this path.
            ProgressState(true, progress.getKey(), progress.getValue(), progress.isEnabled())
        }
    }

    fun parseRemoteItem(obj: JsonObject): AppDescriptor? {
        // The element under the table's second entry is normalized, then decoded with the shared
        // Json instance; descriptors that fail isValid are dropped as null.
        val result = getJson().decodeFromJsonElement(AppDescriptor.serializer(), normalizeElement(obj.get(strings[1])))

        return if (result.isValid()) result else null
    }

    private val strings: Array<String> = loadStrings()

    /**
     * Fills a two-entry table from length-prefixed chunks: the first chunk's length is fixed at 3,
     * and each later chunk is preceded by one char whose code gives its length.
     */
    private fun loadStrings(): Array<String> {
        val table = arrayOfNulls<String>(2)
        var count = 0
        val data = ""
        val length = data.length
        var chunk = '\u0003'.code
        var pos = -1
        while (true) {
            pos++
            table[count++] = decodeChars(5, toKeyChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= length) {
                break
            }
            chunk = data[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun toKeyChars(s: String): CharArray {
        val cs = s.toCharArray()
        // A single-char chunk gets an extra XOR with 0x10 before the main pass.
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x10).toChar()
        }
        return cs
    }

    private fun decodeChars(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            val mask = when (index % 7) {
                0 -> 114
                1 -> 96
                2 -> 51
                3 -> 60
                4 -> 37
                5 -> 89
                else -> 16
            }
            // Each char is XORed with key xor a mask chosen by index mod 7, so positions 0 and 7
            // use the same mask.
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
