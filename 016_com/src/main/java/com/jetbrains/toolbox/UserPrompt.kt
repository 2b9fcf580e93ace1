/*
 * Holds a prompt's id, title and whether it can be cancelled, as read-only values compared field
 * by field. toString joins three decoded labels from the companion table with those fields, and
 * hashCode and equals use the same three fields.
 */
package com.jetbrains.toolbox

class UserPrompt

(val id: String, val title: String, val cancelable: Boolean) {

    companion object {

        // Decodes the class's obfuscated string table
        private val strings: Array<String?> = run {
            // toString reads slots 4, 3 and 0 of these five.
            val decoded = arrayOfNulls<String>(5)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 13
            var offset = -1
            // The chunk length read at each offset decides where the next chunk starts, so every
            // length character sits right before its chunk.
            outer@ while (true) {
                var salt = 12
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val value = decodeChars(salt, prepareChars(chunk))
                    // Stage 0 means the second block; exhausting it stops the decoding for good.
                    if (stage == 0) {
                        decoded[count++] = value
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = data[offset].code
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[count++] = value
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = data[offset].code
                            continue@outer
                        }
                        // This resets to the start of the second block with a preset first chunk
                        // length of 8.
                        data = ""
                        length = "".length
                        chunkLength = 8
                        offset = -1
                    }
                    // The salt changes for the second block before its first chunk is read.
                    salt = 40
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            decoded
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk is pre-xored with this constant, and longer chunks pass
                // through unchanged.
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        private fun decodeChars(salt: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The character at each position is xored with salt xor the key for position
                // modulo 7.
                val key = when (index % 7) {
                    0 -> 122
                    1 -> 20
                    2 -> 51
                    3 -> 33
                    4 -> 23
                    5 -> 84
                    else -> 73
                }
                chars[index] = (chars[index].code xor (salt xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        // The output runs label, id, label, title, label, then true or false.
        return sb.append(strings[4]).append(this.id).append(strings[3]).append(this.title).append(strings[0]).append(this.cancelable).append("").toString()
    }

    override fun hashCode(): Int {
        // The Boolean adds 1 when true and 0 when false, e.g. two prompts differing only in
        // cancelable have hashes one apart.
        return ((this.id.hashCode() * 31) + this.title.hashCode()) * 31 + if (this.cancelable) 1 else 0
    }

    override fun equals(other: Any?): Boolean {
        // Equality needs the same id, title and cancelable flag; null or other types return false.
        if (this !== other) {
            if (other is UserPrompt) {
                val h = other
                if ((this.id == h.id) && (this.title == h.title) && (this.cancelable == h.cancelable)) {
                    return true
                }
            }
            return false
        } else {
            return true
        }
    }
}
