/*
 * Pairs a required name with an optional AuthToken, using value-based equals and hashCode over
 * both fields. toString places the name and the payload after two labels from a three-slot table,
 * which the companion object decodes once when it is initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.auth.AuthToken

class NamedPayload(
        val name: String,
        val payload: AuthToken? = null,
    ) {
        /**
         * The result is strings[0], then the name, then strings[1], then the payload, and a null
         * payload is appended as the text "null".
         */
        override fun toString(): String = buildString {
            append(strings[0])
            append(name)
            append(strings[1])
            append(payload)
        }

        /**
         * Uses the usual 31-based combination, with a null payload adding 0; for example, a name
         * whose hash is h and no payload gives 31*h.
         */
        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + (payload?.hashCode() ?: 0)
            return result
        }

        /**
         * Two instances are equal only when both the names and the payloads compare equal with ==,
         * and two null payloads count as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NamedPayload) return false
            if (name != other.name) return false
            if (payload != other.payload) return false
            return true
        }

        companion object {
            // Scrambled string table, unpacked once when the class loads
            private val strings: Array<String> = run {
                val table = arrayOfNulls<String>(3)
                // One unpack call with a first chunk of 17 and key 124 fills the table from slot
                // 0, and its returned count is not used.
                unpack("", 17, 124, table, 0)
                @Suppress("UNCHECKED_CAST")
                table as Array<String>
            }

            /**
             * Each chunk's length comes from firstChunk and then from the char code just before
             * the chunk, and each decrypted chunk fills the next slot.
             */
            private fun unpack(packed: String, firstChunk: Int, key: Int, table: Array<String?>, start: Int): Int {
                var count = start
                val length = packed.length
                var chunk = firstChunk
                var offset = -1
                while (true) {
                    offset++
                    table[count++] = decrypt(key, toChars(packed.substring(offset, offset + chunk)))
                    offset += chunk
                    if (offset >= length) return count
                    chunk = packed[offset].code
                }
            }

            /**
             * A one-char chunk is first XORed with 0xc.
             */
            private fun toChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0xc).toChar()
                }
                return chars
            }

            /**
             * Salts repeat every 7 positions and are combined with key by XOR, so index 9 uses 124
             * xor 98 as its mask.
             */
            private fun decrypt(key: Int, chars: CharArray): String {
                for (index in chars.indices) {
                    val salt = when (index % 7) {
                        0 -> 127
                        1 -> 119
                        2 -> 98
                        3 -> 9
                        4 -> 90
                        5 -> 19
                        else -> 12
                    }
                    chars[index] = (chars[index].code xor (key xor salt)).toChar()
                }
                return String(chars).intern()
            }
        }
    }
