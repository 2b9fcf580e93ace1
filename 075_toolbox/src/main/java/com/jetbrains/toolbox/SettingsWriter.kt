/*
 * Writes an update filter's state into a Jackson ObjectNode, using keys held in a companion array.
 * The channel is written on every call. The version and platform are copied only when present, and
 * the skipped ids are written as a JSON array only when the list is non-empty, so absent data
 * leaves no key rather than a null. The key names are built once at class load by unpacking packed
 * text into five slots and XOR-decrypting each entry.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

private class SettingsWriter(
    private val filter: UpdateFilter
) : (ObjectNode) -> Unit {

    override fun invoke(properties: ObjectNode) {
        properties.put(k4, filter.getChannel())

        if (filter.versionField != null) {
            // The value is cast to JsonNode, so a value of any other type throws
            // ClassCastException here.
            properties.set<JsonNode>(k1, filter.versionField!!.value as JsonNode)
        }

        if (filter.platformOf() != null) {
            // platformOf() is called again here, so it must still return non-null after the check,
            // or the !! throws.
            properties.set<JsonNode>(k2, filter.platformOf()!!.value as JsonNode)
        }

        if (!filter.skippedIdsOf().isEmpty()) {
            properties.set<JsonNode>(
                k3,
                JsonUtils.arrayFrom(
                    filter.skippedIdsOf().map { id ->
                        JsonUtils.toElement(id)
                    }
                )
            )
        }
    }

    private companion object {
        val keys: Array<String> = unpackKeys()
        val k4 = keys[4]
        val k1 = keys[1]
        val k2 = keys[2]
        val k3 = keys[3]

        private fun unpackKeys(): Array<String> {
            val result = arrayOfNulls<String>(5)
            // The first call fills slots from 0 and returns the index where the second call, with
            // its own seed, continues.
            val next = unpack(result, 0, "", 9, 70)
            unpack(result, next, "", 14, 67)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Every entry after the first is preceded by a char holding its length.
        private fun unpack(into: Array<String?>, start: Int, packed: String, firstLength: Int, seed: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                into[count++] = decrypt(seed, prepare(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    break
                }
                length = packed[index].code
                index++
            }
            return count
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 25
                    1 -> 92
                    2 -> 3
                    3 -> 108
                    4 -> 110
                    5 -> 43
                    else -> 38
                }
                // The XOR mask is the seed combined with a key chosen by position modulo 7.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
