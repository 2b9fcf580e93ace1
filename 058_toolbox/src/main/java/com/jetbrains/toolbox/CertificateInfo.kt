/*
 * Holds six text fields describing a certificate and turns them into either a keyed attribute
 * object or a labelled string. Both conversions take their keys and labels from a string table
 * that the companion object builds once, when the class is first used, by decoding packed text.
 * Equality and hashing cover the same six fields, so two instances with matching text behave the
 * same as map keys.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

data class CertificateInfo(
    val id: String,
    val subject: String,
    val issuer: String,
    val validFrom: String,
    val validTo: String,
    val sha256fingerprint: String
) {
    
    /**
     * Pairs each field with a key picked from the table by index and passes the six pairs to
     * JsonHelper.createObject. These indices must stay in step with the table's layout.
     */
    fun toAttributes(): fR {
        return JsonHelper.createObject(
            lookupStrings[0] to this.id,
            lookupStrings[8] to this.subject,
            lookupStrings[4] to this.issuer,
            lookupStrings[11] to this.validFrom,
            lookupStrings[9] to this.validTo,
            lookupStrings[6] to this.sha256fingerprint
        )
    }
    
    /**
     * Each field follows a label taken from the table, so the output changes if table entries
     * move.
     */
    override fun toString(): String {
        return lookupStrings[13] + this.id + 
               lookupStrings[7] + this.subject + 
               lookupStrings[15] + this.issuer + 
               lookupStrings[2] + this.validFrom + 
               lookupStrings[10] + this.validTo + 
               lookupStrings[12] + this.sha256fingerprint + ""
    }
    
    /**
     * Folds the field hashes from left to right with multiplier 31: with field hashes a to f, the
     * result is a·31⁵ + b·31⁴ + c·31³ + d·31² + e·31 + f, wrapping on Int overflow.
     */
    override fun hashCode(): Int = (((((this.id.hashCode() * 31 + 
                                   this.subject.hashCode()) * 31 + 
                                   this.issuer.hashCode()) * 31 + 
                                   this.validFrom.hashCode()) * 31 + 
                                   this.validTo.hashCode()) * 31 + 
                                   this.sha256fingerprint.hashCode())
    
    /**
     * Compares every field that hashCode uses, so equal objects always produce equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || 
               other is CertificateInfo && 
               this.id == other.id && 
               this.subject == other.subject && 
               this.issuer == other.issuer && 
               this.validFrom == other.validFrom && 
               this.validTo == other.validTo && 
               this.sha256fingerprint == other.sha256fingerprint
    }
    
    companion object {
        private const val xorMask = 0xd

        /**
         * Filled once when the companion initializes; both conversions read it by fixed index.
         */
        private val lookupStrings: Array<String> = decodeStrings()

        // Decodes the class's obfuscated string table in two passes with different keys.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(18)
            var count = 0
            var encoded = ""
            var encodedLength = "".length
            // The packed text stores each entry as one length character followed by that many
            // characters; this is the length of the first entry.
            var chunkLength = 2
            var pos = -1
            outer@ while (true) {
                var key = 57
                pos++
                var chunk = encoded.substring(pos, pos + chunkLength)
                var stage = -1
                while (true) {
                    val value = decrypt(key, prepare(chunk))
                    if (stage == 0) {
                        decoded[count++] = value
                        pos += chunkLength
                        if (pos < encodedLength) {
                            // The character after an entry gives the next entry's length.
                            chunkLength = encoded[pos].code
                        } else {
                            return decoded as Array<String>
                        }
                    } else {
                        decoded[count++] = value
                        pos += chunkLength
                        if (pos < encodedLength) {
                            chunkLength = encoded[pos].code
                            continue@outer
                        }
                        // When the first source runs out, decoding moves to the second source,
                        // whose first entry is 7 characters, and uses key 43 from then on.
                        encoded = ""
                        encodedLength = "".length
                        chunkLength = 7
                        pos = -1
                    }
                    key = 43
                    pos++
                    chunk = encoded.substring(pos, pos + chunkLength)
                    stage = 0
                }
            }
        }
        
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character's key changes with its position modulo 7, so equal characters at
                // different positions decode to different results.
                val mix = when (i % 7) {
                    0 -> 119
                    1 -> 7
                    2 -> 44
                    3 -> 5
                    4 -> 25
                    5 -> 92
                    else -> 13
                }
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
        
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-character entries get the extra xor with xorMask before decrypt.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor xorMask).toChar()
            }
            return chars
        }
    }
}
