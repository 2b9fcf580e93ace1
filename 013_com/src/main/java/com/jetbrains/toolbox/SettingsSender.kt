/*
 * Writes a sorted list of product descriptors into a Zga document. It walks three nested objects
 * of the session config to reach one section. It then collects descriptors of the entries whose
 * names ToolManager matches, keyed by version code. The configured section is added under its own
 * id when that id is nonzero and new, and the values are stored, ordered by id, under a single
 * key. All keys are read from a companion array built once from two masked blocks.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import kotlin.jvm.internal.Lambda

internal class SettingsSender(private val session: SettingsStore, private val entries: List<ProductInfo2>) : Lambda<Unit>(1), Function1<Zga, Unit> {

    companion object {
        private val decodedStrings: Array<String> = buildDecodedStrings()

        // Each block holds length-prefixed chunks that are decoded with the block's key.
        private fun buildDecodedStrings(): Array<String> {
            val result = Array(8) { "" }
            var index = 0
            var encoded = ""
            var cursor = 0
            var size = 9
            while (true) {
                result[index++] = decodeString(25, toXorChars(encoded.substring(cursor, cursor + size)))
                cursor += size
                if (cursor >= encoded.length) {
                    break
                }
                size = encoded[cursor++].code
            }
            encoded = ""
            cursor = 0
            size = 33
            while (true) {
                result[index++] = decodeString(21, toXorChars(encoded.substring(cursor, cursor + size)))
                cursor += size
                if (cursor >= encoded.length) {
                    break
                }
                size = encoded[cursor++].code
            }
            return result
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x0e).toChar()
            }
            return chars
        }

        private fun decodeString(xor: Int, chunk: CharArray): String {
            val limit = chunk.size
            var index = 0
            while (true) {
                if (limit <= index) {
                    return String(chunk).intern()
                }
                val label = when {
                    index % 7 == 0 -> 19
                    index % 7 == 1 -> 27
                    index % 7 == 2 -> 77
                    index % 7 == 3 -> 88
                    index % 7 == 4 -> 85
                    index % 7 == 5 -> 108
                    else -> 14
                }
                chunk[index] = (chunk[index].code xor (xor xor label)).toChar()
                index++
            }
        }
    }

    override fun invoke(document: Zga) {
        val section = session
            .getConfig()
            .Zc(decodedStrings[7])
            .asObjectOrEmpty()
            .Zc(decodedStrings[4])
            .asObjectOrEmpty()
            .Zc(decodedStrings[3])
            .asObjectOrEmpty()
        // An id of 0 blocks adding the section below.
        val id = section.Zc(decodedStrings[5]).getInt()
        val known = entries
            .filter { ToolManager.isMatch(it.getName()) }
            .associate { it.getVersionCode() to it.getDescriptor() }
        // The configured entry is only added when it has a non-empty value and is not already listed.
        val shouldAdd = id != 0 && section.Zc(decodedStrings[1]).getStringOrDefault().isNotEmpty() && !known.containsKey(id)
        val merged = if (shouldAdd) known + (id to section) else known
        // toSortedMap orders by id ascending: known {3 to a, 1 to b} plus id 2 gives values b,
        // section, a.
        val values = merged.toSortedMap().values
        // The ordered values are wrapped in ItemsWriter and passed through buildObject; the result
        // goes to document.Za with key decodedStrings[2].
        document.Za(decodedStrings[2], buildObject(ItemsWriter(values)))
    }
}
