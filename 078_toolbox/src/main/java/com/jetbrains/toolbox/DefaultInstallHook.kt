/*
 * Implements ComponentFactory with a prepare step that does nothing, a pending-info lookup and a
 * name taken from a string table. The table is built once, when the companion initializes:
 * buildStrings cuts chunks and passes each through toChars and then decode. getName reads slot 3,
 * which exists because the table is allocated with four slots.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class DefaultInstallHook : ComponentFactory {
    override fun onPrepare(info: fR, item: Checks) {
    }

    /**
     * Yields null whenever the item's handle holds no value, so only items with a set handle get a
     * fresh ItemUtils.newObject result.
     */
    override fun findPendingInfo(item: Checks): fR? =
        if (item.getHandle().getValue() != null) ItemUtils.newObject() else null

    override fun getName() = strings[3]

    companion object {
        private val strings = buildStrings()

        // Decodes the string table from two blobs of length-prefixed encrypted chunks
        private fun buildStrings(): Array<String> {
            val result = Array(4) { "" }
            var index = 0
            var encoded = ""
            var length = encoded.length
            // The first chunk's length comes from this constant. Each later length is read from
            // the character just before its chunk.
            var chunk = '\u0016'.code
            var pos = -1
            var key = 87
            var second = false
            while (true) {
                pos++
                result[index++] = decode(key, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = encoded[pos].code
                    continue
                }
                // The first time the data runs out, the loop switches to the second blob with its
                // own first length and key; the second time, it stops.
                if (second) {
                    break
                }
                second = true
                encoded = ""
                length = encoded.length
                chunk = '\n'.code
                pos = -1
                key = 53
            }
            return result
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 0x56 before decode applies its
                // positional masks.
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 18
                    1 -> 9
                    2 -> 123
                    3 -> 71
                    4 -> 48
                    5 -> 16
                    else -> 86
                }
                // Each character is XORed with key xor mask, and the mask repeats every seven
                // positions; with key 87, position 0 uses 87 xor 18 = 69.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
