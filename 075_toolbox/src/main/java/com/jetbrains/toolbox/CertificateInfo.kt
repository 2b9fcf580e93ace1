/*
 * Holds six certificate text fields and offers them as an fR object, as one concatenated string,
 * and as a value for equality and hashing. Every key and label comes from the companion's STRINGS
 * table. That table is built once, when the class loads, by walking source text in length-prefixed
 * chunks and XOR-decoding each chunk. The members use STRINGS only after that load step, so they
 * never see a partly filled table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class CertificateInfo(
    private val id: String,
    private val subject: String,
    private val issuer: String,
    private val validFrom: String,
    private val validTo: String,
    private val sha256fingerprint: String) {

    /**
     * Each field is paired with a key from STRINGS. The indices are not in field order, so
     * changing one index moves that field under a different key.
     */
    fun toJsonObject(): fR = objectOf(
        STRINGS[10] to id,
        STRINGS[15] to subject,
        STRINGS[3] to issuer,
        STRINGS[8] to validFrom,
        STRINGS[11] to validTo,
        STRINGS[5] to sha256fingerprint
    )

    /**
     * A STRINGS label is placed before each field value, so the output's wording depends entirely
     * on the decoded table.
     */
    override fun toString(): String {
        return "${STRINGS[1]}$id${STRINGS[13]}$subject${STRINGS[0]}$issuer${STRINGS[12]}$validFrom" +
            "${STRINGS[4]}$validTo${STRINGS[16]}$sha256fingerprint"
    }

    /**
     * Compares all six fields, the same set that hashCode uses, so objects that are equal here
     * also hash equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CertificateInfo) return false
        return id == other.id && subject == other.subject && issuer == other.issuer &&
            validFrom == other.validFrom && validTo == other.validTo && sha256fingerprint == other.sha256fingerprint
    }

    /**
     * Folds the six field hashes with the usual multiplier of 31, in the same order as equals.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + subject.hashCode()
        result = 31 * result + issuer.hashCode()
        result = 31 * result + validFrom.hashCode()
        result = 31 * result + validTo.hashCode()
        result = 31 * result + sha256fingerprint.hashCode()
        return result
    }

    private companion object {
        // Encoded string constants, decoded once when the class is loaded
        private val STRINGS: Array<String>

        init {
            // Has eighteen slots, and the unchecked cast at the end treats every slot as filled.
            val decoded = arrayOfNulls<String>(18)
            var index = 0
            var source = ""
            var sourceLength = "".length
            var chunkLength = '\t'.code
            var offset = -1
            // Each pass skips a prefix character, reads chunkLength characters, then reads the
            // next prefix. Stage -1 decodes with key 31. When its source ends, the second source
            // starts with length 20, and stage 0 decodes with key 105 until the end.
            outer@ while (true) {
                var key = 31
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val value = decode(key, toChars(chunk))
                    when (stage) {
                        0 -> {
                            decoded[index++] = value
                            offset += chunkLength
                            if (offset < sourceLength) {
                                chunkLength = source[offset].code
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            decoded[index++] = value
                            offset += chunkLength
                            if (offset < sourceLength) {
                                chunkLength = source[offset].code
                                continue@outer
                            }
                            source = ""
                            sourceLength = "".length
                            chunkLength = '\u0014'.code
                            offset = -1
                        }
                    }
                    key = 105
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            STRINGS = decoded as Array<String>
        }

        /**
         * A one-character chunk gets an extra XOR with 0x57 before decode runs.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        /**
         * The mask repeats every seven positions. For example, with key 31, position 0 is XORed
         * with 31 xor 54 = 41, and position 7 uses the same value again.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 102
                    2 -> 104
                    3 -> 32
                    4 -> 32
                    5 -> 99
                    else -> 87
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
