/*
 * Holds a serializable string pair whose equality and hash both depend on key and value, and whose
 * text form joins the two with strings from a companion cache. The cache is filled once, when the
 * companion initializes, by two blob decodes in a row, the second starting at the slot where the
 * first stopped.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
class KeyValuePair(val key: String = "", val value: String = "") {

    /**
     * Copies key into value, so key "a" gives value "a" as well.
     */
    constructor(key: String = "") : this(key, key)

    override fun toString(): String {
        return "${stringCache[2]}$key${stringCache[3]}$value"
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        // Worked example: "a".hashCode() is 97, so key "a" with an empty value gives 97 * 31 + 0 =
        // 3007.
        result = result * 31 + value.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeyValuePair) return false

        return key == other.key && value == other.value
    }

    companion object {

        private object StringDeobfuscator {

            private fun toCharArray(keyElem: String): CharArray {
                val elem = keyElem.toCharArray()
                if (elem.size < 2)
                    // Only single-character entries have their first char flipped here; longer
                    // ones pass through unchanged.
                    elem[0] = (elem[0].code xor 0x6a).toChar()
                return elem
            }

            fun decrypt(eKey: Int, eStr: CharArray): String {
                val e2Key = eKey
                val e2Str = eStr
                // Each char is XORed with eKey XORed with a mask picked by index mod 7, so index 8
                // uses eKey xor 117; the passed array is changed in place.
                for (i in e2Str.indices) e2Str[i] = (e2Str[i].code xor (e2Key xor when (i % 7) {
                    0 -> 6
                    1 -> 117
                    2 -> 55
                    3 -> 6
                    4 -> 16
                    5 -> 20
                    else -> 106
                })).toChar()
                return String(e2Str).intern()
            }

            // Entries after the first are each preceded by a char holding their length.
            fun decodeBlob(blob: String, firstLength: Int, eKey: Int, target: Array<String?>, start: Int): Int {
                var slot = start
                var length = firstLength
                var index = 0
                while (true) {
                    target[slot++] = decrypt(eKey, toCharArray(blob.substring(index, index + length)))
                    index += length
                    if (index >= blob.length) return slot
                    length = blob[index].code
                    index++
                }
            }

        }

        private val stringCache: Array<String?> =
            arrayOfNulls<String>(8).also {
                val next = StringDeobfuscator.decodeBlob("", 5, 9, it, 0)
                StringDeobfuscator.decodeBlob("", 4, 16, it, next)
            }
    }
}
