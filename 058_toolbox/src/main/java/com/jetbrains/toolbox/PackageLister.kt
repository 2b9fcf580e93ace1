/*
 * Reads three string lists from a JSON source, each under a key taken from a table that the
 * companion decodes when the class is first initialised. Every property access queries the source
 * again, so nothing is cached. queryList calls fail when the node's c check is false or its array
 * is empty, and passes the key and the serialized source into the message.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class PackageLister(private val source: fR) {
    val names: List<String>
        get() = queryList(source, strings[5])

    val aliases: List<String>
        get() = queryList(source, strings[6])

    val flags: List<String>
        get() = queryList(source, strings[1])

    /**
     * Works in three steps: it looks the key up with a, checks the result, and then maps each
     * array element through getStringOr.
     */
    private fun queryList(json: fR, key: String): List<String> {
        val node = json.a(key)
        if (!node.c()) {
            // The message joins a decoded prefix, the key, a decoded separator and the whole
            // source written out as text.
            fail(strings[8] + key + strings[2] + TreeSerializer.writeString(json))
        }

        // This check runs only after the c check above, and a present but empty array is reported
        // separately.
        if (JsonHelper.isEmpty(JsonHelper.asArray(node))) {
            fail(strings[4] + key + strings[7] + TreeSerializer.writeString(json))
        }

        return JsonHelper.asArray(node).map { JsonHelper.getStringOr(it) }
    }

    companion object {
        private lateinit var strings: Array<String>

        init {
            // The table has 9 slots, filled in chunk order across both blocks.
            val decoded = arrayOfNulls<String>(9)
            var index = 0
            var packed = ""
            var packedLength = "".length
            var chunkLength = 6
            var offset = -1
            // Two packed blocks of length-prefixed chunks, each block decoded with its own key
            outer@ while (true) {
                // The first block is read with key 84 and a starting chunk length of 6, and the
                // second block with key 81 and a length of 47.
                var key = 84
                offset++
                var chunk = packed.substring(offset, offset + chunkLength)
                var lastBlock = false
                while (true) {
                    decoded[index++] = decodeString(key, toXorChars(chunk))
                    offset += chunkLength
                    if (offset < packedLength) {
                        chunkLength = packed[offset].toInt()
                        if (!lastBlock) {
                            continue@outer
                        }
                    } else if (lastBlock) {
                        @Suppress("UNCHECKED_CAST")
                        strings = decoded as Array<String>
                        break@outer
                    } else {
                        packed = ""
                        packedLength = "".length
                        chunkLength = '/'.toInt()
                        offset = -1
                    }
                    key = 81
                    offset++
                    chunk = packed.substring(offset, offset + chunkLength)
                    lastBlock = true
                }
            }
        }

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character chunk is xored with 0x30 before decoding.
            if (chars.size < 2) {
                val c = chars[0]
                chars[0] = (c.toInt() xor 0x30).toChar()
            }

            return chars
        }

        // XORs each char with the block key combined with a position-dependent value
        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            // The mask cycles every 7 characters; for example, with key 84, position 0 uses 84 xor
            // 50 = 102.
            for (i in chars.indices) {
                val c = chars[i]

                chars[i] =
                    (c.toInt() xor when (i % 7) {
                        0 -> key xor 50
                        1 -> key xor 45
                        2 -> key xor 65
                        3 -> key xor 61
                        4 -> key xor 57
                        5 -> key xor 3
                        else -> key xor 48
                    }).toChar()
            }

            return String(chars).intern()
        }
    }
}
