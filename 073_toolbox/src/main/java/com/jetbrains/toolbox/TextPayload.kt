/*
 * Wraps one serializable string as an Environment value, with equality and hashing based only on
 * that string. toString puts an entry from a six-slot string table in front of the text. The
 * companion fills that table once, at class initialization, by running chunks of two character
 * blocks through prepareChars and then decodeString.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
class TextPayload(private val text: String) : Environment() {
    
    override fun toString(): String {
        return "${strings[4]}$text"
    }
    
    override fun hashCode(): Int {
        return text.hashCode()
    }
    
    override fun equals(other: Any?): Boolean {
        // Identity short-cut first; otherwise equal only to another TextPayload with an equal
        // string, which keeps equals in step with hashCode.
        if (this !== other) {
            return other is TextPayload && text == other.text
        }
        return true
    }
    
    companion object {
        private val strings: Array<String> = Array(6) {
            ""
        }
        
        private fun prepareChars(s: String): CharArray {
            val cs: CharArray = s.toCharArray()
            // Only one-character chunks get this extra XOR with 0xb, applied before decodeString's
            // per-position pass.
            if (cs.size < 2) {
                cs[0] = (cs[0].toInt() xor 0xb).toChar()
            }
            
            return cs
        }
        
        // XORs each char with the key and a position-dependent value
        private fun decodeString(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                // The mask repeats every seven characters: at position 9, 9 % 7 = 2 picks 69,
                // which is then XORed with the key.
                val i3: Int = i2 % 7
                val i7: Int = (
                    when (i3) {
                        0 -> 20
                        1 -> 8
                        2 -> 69
                        3 -> 95
                        4 -> 92
                        5 -> 118
                        else -> 11
                    }
                ) xor i
                cs[i2] = (cs[i2].toInt() xor i7).toChar()
            }
            
            return String(cs).intern()
        }
        
        // Fills the string table from length-prefixed chunks of two encoded blocks
        init {
            var index = 0
            var encoded: String = ""
            var length: Int = "".length
            var chunkLength: Int = 4
            var offset = -1
            outer@ while (true) {
                var key: Int = 35
                offset = offset + 1
                // The first chunk's length comes from the initial chunkLength; each later chunk
                // follows a one-character length prefix, which the offset increment skips.
                var chunk: String = encoded.substring(offset, offset + chunkLength)
                var stage: Int = -1
                while (true) {
                    val decoded: String = decodeString(key, prepareChars(chunk))
                    when (stage) {
                        0 -> {
                            strings[index++] = decoded
                            offset = offset + chunkLength
                            // In stage 0 the inner loop keeps key 97, and running past the end of
                            // the second block ends initialization.
                            if (offset < length) {
                                chunkLength = encoded[offset].toInt()
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            // Stage -1 handles the first block with key 35: while input remains,
                            // it reads the next length and restarts the outer loop, which sets key
                            // back to 35.
                            strings[index++] = decoded
                            offset = offset + chunkLength
                            if (offset < length) {
                                chunkLength = encoded[offset].toInt()
                                continue@outer
                            }
                            // First block used up: switch to the second block with chunk length
                            // 36, then fall through to key 97 and stage 0.
                            encoded = ""
                            length = "".length
                            chunkLength = 36
                            offset = -1
                        }
                    }
                    
                    key = 97
                    offset = offset + 1
                    chunk = encoded.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
        }
    }
}
