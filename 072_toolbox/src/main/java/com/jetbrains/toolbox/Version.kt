/*
 * Wraps a raw fR value and reads a number and a label from it through keys in the string table.
 * Ordering and hasVersion use only the number. Equality and hashing use only raw, so two Versions
 * with equal numbers but different raw values are unequal, and neither one is older than the
 * other.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class Version(val raw: fR) {

    fun hasVersion(): Boolean {
        // A number of zero or below means there is no version.
        return getNumber() > 0
    }

    fun getNumber(): Int {
        return getInt(raw.a(strings[0]))
    }

    fun getLabel(): String {
        return getString(raw.a(strings[2]))
    }

    fun isOlderThan(other: Version): Boolean {
        // The comparison is strict, so equal numbers give false in both directions.
        return this.getNumber() < other.getNumber()
    }
    override fun equals(other: Any?): Boolean {
        if(this === other) return true;
        // Matching requires the exact same class, so a subclass instance is never equal to a
        // Version. hashCode is based on raw in the same way, which keeps the two consistent.
        if(javaClass != other?.javaClass) return false;
        other as Version;
        if(raw != other.raw) return false;
        return true;
    }
    override fun hashCode(): Int {
        return raw.hashCode();
    }

    companion object {
        private val strings: Array<String>

        init {
            // Two runs of length-prefixed chunks, each run decoded with its own key
            val result = arrayOfNulls<String>(4)
            var count = 0
            // The strings are decoded in two runs, each with its own initial length and key.
            var data = ""
            var length = "".length
            var chunk = '\u000b'
            var pos = -1
            var key = 79
            var secondRun = false
            while (true) {
                pos++
                result[count++] = decodeString(key, toXorChars(data.substring(pos, pos + chunk.code)))
                pos += chunk.code
                if (pos < length) {
                    chunk = data[pos]
                    continue
                }
                if (secondRun) {
                    break
                }
                data = ""
                length = "".length
                chunk = '\u0004'
                pos = -1
                key = 120
                secondRun = true
            }
            strings = result as Array<String>
        }

        private fun toXorChars(toDecode: String): CharArray {
            var decodedEncryptedCharArray = toDecode.toCharArray()
            // A one-character slice gets an extra fixed XOR first.
            if (decodedEncryptedCharArray.size < 2) {

                decodedEncryptedCharArray[0] = (decodedEncryptedCharArray[0].code xor 0x24).toChar()
            }
            return decodedEncryptedCharArray
        }

        private fun decodeString(xorcharsum: Int, encryptedChars: CharArray): String {
            var i = 0
            while (i < encryptedChars.size) {
                // Each character is XORed with the key combined with a mask that repeats every
                // seven positions, and the decoded text is interned.
                encryptedChars[i] = (encryptedChars[i].code xor (xorcharsum xor when (i % 7) {
                    0 -> 0x67
                    1 -> 0x2E
                    2 -> 0x12
                    3 -> 0x6D
                    4 -> 0x24
                    5 -> 0x27
                    else -> 0x24
                })).toChar()
                i++
            }

            return String(encryptedChars).intern()
        }
    }
}
