/*
 * Holds six text facts about one certificate and renders them in two forms: a keyed property node
 * through toPropertyMap, and a labelled line through toString. Both take their keys and labels
 * from a string table that the companion builds once, when the class is first used, by
 * XOR-decoding length-prefixed chunks in two passes.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * As a data class it still gets generated equals, hashCode and copy over all six private
 * properties, even though none of them can be read from outside.
 */
data class CertificateInfo(
    private val id: String,
    private val subject: String,
    private val issuer: String,
    private val validFrom: String,
    private val validTo: String,
    private val sha256fingerprint: String
) {
    fun toPropertyMap(): fR {
        // The table slot, not the order of the fields, decides which key each value gets, and the
        // six slots used here are all different.
        return PropertyNodes.nodeOf(
            strings[13] to id,
            strings[14] to subject,
            strings[10] to issuer,
            strings[17] to validFrom,
            strings[4] to validTo,
            strings[3] to sha256fingerprint
        )
    }

    override fun toString(): String {
        // Labels and values alternate, and each label comes from the table, so the text starts
        // with strings[7] and the fingerprint is the last value.
        return strings[7] + id + strings[5] + subject + strings[11] + issuer + strings[12] + validFrom + strings[6] + validTo + strings[15] + sha256fingerprint + ""
    }

    private companion object {
        // Decodes the string table in two passes, each a run of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            val resultStrings = Array<String>(18) { "" }
            var count = 0
            var source = ""
            var length = source.length
            // Only this first length is fixed in code; each later length is read from the
            // character just after the previous chunk.
            var chunkLength = 7
            var offset = -1
            var key = 87
            var secondPass = false
            while (true) {
                // Stepping one position skips the length character, so the first chunk, with
                // offset starting at -1, begins at index 0.
                offset++
                resultStrings[count++] = decodeChunk(key, prepareChunk(source.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = source[offset].code
                    continue
                }
                if (secondPass) {
                    break
                }
                // The second pass resets source, length, key and offset but not count, so its
                // strings fill the slots after those of the first pass.
                source = ""
                length = source.length
                chunkLength = 2
                offset = -1
                key = 29
                secondPass = true
            }
            return resultStrings
        }

        private fun prepareChunk(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 0x25 before the positional
                // step; longer chunks pass through unchanged.
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters, so position 9 uses the same mask as
                // position 2, which is 4, combined with the pass key.
                val mask = when (index % 7) {
                    0 -> 0x50
                    1 -> 19
                    2 -> 4
                    3 -> 0x65
                    4 -> 11
                    5 -> 0x61
                    else -> 0x25
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Applying XOR with the same value twice undoes it, so the step is its own inverse;
            // intern returns the pooled instance for equal text.
            return String(chars).intern()
        }

        private val strings: Array<String> = decodeStrings()
    }
}
