/*
 * Holds six certificate text fields and offers them as an object built by ItemUtils.objectOf, as
 * one concatenated string, and through field-by-field equality and hashing. Every key and label
 * comes from a table in the companion object, filled once when the class loads. Building that
 * table decodes two length-prefixed blocks of characters, each with its own XOR key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class CertificateInfo(private val id: String, private val subject: String, private val issuer: String, private val validFrom: String, private val validTo: String, private val sha256fingerprint: String) {

    fun toJson(): fR {
        // Each field is paired with a key read from stringTable by fixed index, so the table must
        // be built before this runs.
        return ItemUtils.objectOf(stringTable[6] to id, stringTable[17] to subject, stringTable[0] to issuer, stringTable[1] to validFrom, stringTable[4] to validTo, stringTable[2] to sha256fingerprint)
    }

    override fun toString(): String {
        return stringTable[9] + id + stringTable[11] + subject + stringTable[16] + issuer + stringTable[5] + validFrom + stringTable[14] + validTo + stringTable[7] + sha256fingerprint
    }

    /**
     * Uses the same six fields as equals, so equal instances always get equal hashes.
     */
    override fun hashCode(): Int {
        var result: Int = id?.hashCode() ?: 0
        result = 31 * result + (subject?.hashCode() ?: 0)
        result = 31 * result + (issuer?.hashCode() ?: 0)
        result = 31 * result + (validFrom?.hashCode() ?: 0)
        result = 31 * result + (validTo?.hashCode() ?: 0)
        result = 31 * result + (sha256fingerprint?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CertificateInfo) return false

        val i = other
        return id == i.id && subject == i.subject && issuer == i.issuer && validFrom == i.validFrom && validTo == i.validTo && sha256fingerprint == i.sha256fingerprint
    }


    companion object {
        private val stringTable: Array<String>

        // Decodes the string table from two length-prefixed blocks, each with its own key
        init {
            // Holds 18 slots, and offset fills them in decode order.
            val xs = arrayOfNulls<String>(18)
            var offset = 0
            var s = ""
            var len = s.length
            // c is the length of the next segment. After each segment, the character at idx gives
            // the length of the one after it.
            var c = ('\u0006').code
            var idx = -1
            var key = 1
            var secondBlock = false
            while(true) {
                idx++
                val part = s.substring(idx, idx + c)
                xs[offset++] = decodeString(key, prepareChars(part))
                idx += c
                if (idx < len) {
                    c = s[idx].code
                    continue
                }
                // When the first block runs out, decoding switches to the second block with key
                // 83. The second block running out ends the loop.
                if (secondBlock) break
                s = ""
                len = s.length
                c = ('\t').code
                idx = -1
                key = 83
                secondBlock = true
            }
            stringTable = @Suppress("UNCHECKED_CAST") (xs as Array<String>)
        }


        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character segment is first XORed with 88 before decodeString runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 88).toChar()
            }
            return chars
        }

        private fun decodeString(someNum: Int, input: CharArray): String {
            val len = input.size
            val xs = input
            var idx = 0
            while(idx < len){
                // The value mixed in repeats every 7 positions. For example, idx 8 gives 8 % 7 =
                // 1, so the character is XORed with the key XOR 110.
                xs[idx] = (xs[idx].code xor (someNum xor (when (idx % 7) {
                0 -> 85
                1 -> 110
                2 -> 47
                3 -> 125
                4 -> 49
                5 -> 103
                else -> 88
            }))).toChar()
                idx++
            }
            // Interning makes equal decoded strings share one instance.
            return String(xs).intern()
        }
    }
}
