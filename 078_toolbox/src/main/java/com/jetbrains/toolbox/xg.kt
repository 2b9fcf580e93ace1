/*
 * Pulls one host out of a property map, trims it at a delimiter and adds it to a shared set unless
 * a pattern check rejects it. The property keys, delimiters and pattern come from a fourteen-entry
 * string table that the companion decodes once from two packed batches, each with its own XOR key.
 * invoke reads that table by index and also consults ProductDescriptor.getState().
 */
package com.jetbrains.toolbox

import kotlin.text.Regex

/**
 * Callback that receives a properties map and adds the host value found in it to the given set,
 * skipping hosts matched by a pattern.
 */
private class HostCollector(
    private val hosts: MutableSet<String>
): (String, Map<String, String>) -> Unit {
	companion object {
        private val strings: Array<String>

        init {
            val result = Array(14) { "" }
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 14
            var key = 97
            var offset = -1
            var lastBatch = false
            // each entry is prefixed by its length, except the first one of each batch
            while (true) {
                offset++
                result[index++] = decodeChars(key, toXorChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // A length char follows each chunk. When the first batch runs out, a second batch
                // with key 73 fills the remaining slots, and finishing that batch ends the loop.
                if (offset < length) {
                    chunkLength = encoded[offset].toInt()
                } else if (lastBatch) {
                    break
                } else {
                    // the remaining entries come from a second batch with its own key
                    encoded = ""
                    length = encoded.length
                    chunkLength = 4
                    key = 73
                    offset = -1
                    lastBatch = true
                }
            }
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x73).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 89
                    1 -> 101
                    2 -> 36
                    3 -> 38
                    4 -> 87
                    5 -> 107
                    else -> 115
                }
                // Each char is XORed with the key combined with one of seven masks chosen by
                // position, so position 8 reuses mask 101, the same as position 1.
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

	override fun invoke(source: String, args: Map<String, String>) {
        val stl = ProductDescriptor.getState()
		var host: String
		// If the map has the key strings[10], its value's a check decides whether to go on. If the
		// key is missing, processing goes on only if getState() returned null.
		if (!(args[strings[10]]?.a(strings[2]) ?: (stl == null))) return
        host = args[strings[7]] ?: return
        // If the a check holds, the host is read from another key and cut at strings[4]; otherwise
        // it is cut at strings[13]. A missing key ends the call without adding anything.
        host = if (host.a(strings[5])) {
            host = args[strings[12]] ?: return
            host.substring(0, host.b(strings[4]))
        } else {
            host.substring(0, host.b(strings[13]))
        }
        if (!Regex(strings[0]).b(host)) {
            // The target is a set, so a host already collected is not added twice.
            hosts += host.a("" as CharSequence)
        }
	}
}
