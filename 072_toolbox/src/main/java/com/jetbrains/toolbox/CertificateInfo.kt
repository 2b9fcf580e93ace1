/*
 * Holds six certificate fields as strings and exposes them two ways. toProperties pairs each field
 * with a key from the shared strings table and hands the pairs to Collections.jsonObjectOf.
 * toString joins other table entries with the same fields into one line. equals and hashCode both
 * cover all six fields, so instances with equal fields behave as one map key. The table is built
 * once by decodeStrings when the companion object loads, before any method can read it.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class CertificateInfo(
    private val id: String,
    private val subject: String,
    private val issuer: String,
    private val validFrom: String,
    private val validTo: String,
    private val sha256fingerprint: String
) {

    fun toProperties(): fR {
        // The key indices follow no field order and differ from those used by toString, so
        // changing one table slot affects only one of the two outputs.
        return Collections.jsonObjectOf(
            strings[16] to id,
            strings[17] to subject,
            strings[3] to issuer,
            strings[14] to validFrom,
            strings[6] to validTo,
            strings[8] to sha256fingerprint
        )
    }

    override fun toString(): String {
        return strings[13] + id +
                strings[15] + subject +
                strings[12] + issuer +
                strings[5] + validFrom +
                strings[11] + validTo +
                strings[10] + sha256fingerprint + ""
    }

    override fun hashCode(): Int {
        // This 31-multiplier fold must cover the same fields as equals, or equal objects could
        // land in different hash buckets.
        var result = id.hashCode()
        result = 31 * result + subject.hashCode()
        result = 31 * result + issuer.hashCode()
        result = 31 * result + validFrom.hashCode()
        result = 31 * result + validTo.hashCode()
        result = 31 * result + sha256fingerprint.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return this === other || (other is CertificateInfo &&
                id == other.id && subject == other.subject &&
                issuer == other.issuer && validFrom == other.validFrom &&
                validTo == other.validTo && sha256fingerprint == other.sha256fingerprint)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the encoded string table; each chunk is preceded by its length
        private fun decodeStrings(): Array<String> {
            // The loop fills the 18 slots in chunk order across both segments, so the chunk count
            // must equal 18 for the unchecked cast to hold no null entries.
            val result = arrayOfNulls<String>(18)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 6
            var index = -1
            var key = 41
            var lastSegment = false
            while (true) {
                // Each pass decodes one chunk of chunkLength chars that starts just after index,
                // then reads the next chunk's length from the following char. When the data runs
                // out, the loop switches once to a second segment with its own key and starting
                // length, and it stops after that segment.
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastSegment) break
                data = ""
                length = "".length
                chunkLength = 2
                index = -1
                key = 112
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 79
                    1 -> 112
                    2 -> 40
                    3 -> 57
                    4 -> 34
                    5 -> 50
                    else -> 24
                }
                // Each char is XORed with the key combined with a mask chosen by position modulo
                // 7, so positions 0 and 7 share mask 79 and position 8 uses 112.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
