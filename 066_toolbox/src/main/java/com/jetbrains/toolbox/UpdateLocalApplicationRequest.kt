/*
 * Holds an id and a version and writes them after the fields of RegistryEntry. The hidden
 * constructor takes a seen bitmask: bit 1 must be set for id and bit 2 for version, otherwise bn
 * is thrown with a message from the strings getter. The id check comes first, so when both bits
 * are clear the id message is reported.
 */
package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
@Gp("updateLocalApplication")
class UpdateLocalApplicationRequest : RegistryEntry {
    val id: String
    val version: String

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Passes seen1 to RegistryEntry before checking its own bits. For example, seen1 = 1 passes
     * the id check but fails the version check with strings[0]. A field whose bit is set but whose
     * value is null fails at !!.
     */
    constructor(
        seen1: Int,
        id: String?,
        version: String?,
        serializationConstructorMarker: Ij?,
    ) : super(seen1, null) {
        if ((seen1 and 1) == 0) {
            throw bn(strings[1])
        }
        this.id = id!!
        if ((seen1 and 2) == 0) {
            throw bn(strings[0])
        }
        this.version = version!!
    }

    companion object RequestCompanion {
        @JvmStatic
        fun write(self: UpdateLocalApplicationRequest, output: Hb, serialDesc: GB) {
            RegistryEntry.write(self, output, serialDesc)
            output.a(serialDesc, 0, self.id)
            output.a(serialDesc, 1, self.version)
        }

        // Decodes the messages reported for missing fields.
        private val strings: Array<String>
            get() {
                // Fills five slots by the chunk walk, starting with key 7 and i 27, then key 4 and
                // i 4 for the second pass. Slot 1 is the message used for a missing id, and slot 0
                // the one for a missing version.
                val string = arrayOfNulls<String>(5)
                var idx = 0
                var code: String = ""
                var len1 = code.length
                var key = 7
                var j = -1
                outer@ while (true) {
                    var i = 27
                    ++j
                    var chunk = code.substring(j, j + key)
                    var stage = -1
                    while (true) {
                        val l = i
                        val decodeChars = decodeChars(chunk)
                        val nr = decryptString(l, decodeChars)
                        if (stage == 0) {
                            string[idx++] = nr
                            j += key
                            if (j >= len1) {
                                break@outer
                            }
                            key = code[j].code
                        } else {
                            string[idx++] = nr
                            j += key
                            if (j < len1) {
                                key = code[j].code
                                continue@outer
                            }
                            code = ""
                            len1 = code.length
                            key = 4
                            j = -1
                        }
                        i = 4
                        j++
                        chunk = code.substring(j, j + key)
                        stage = 0
                    }
                }
                return string as Array<String>
            }

        /**
         * Each character is XORed with lineValue and with the table entry for its position modulo
         * 7; the result is interned.
         */
        private fun decryptString(lineValue: Int, char: CharArray): String {
            for (i in char.indices) {
                var char1 = char[i]
                var c = when (i % 7) {
                    0 -> 44
                    1 -> 61
                    2 -> 122
                    3 -> 121
                    4 -> 69
                    5 -> 125
                    else -> 16
                }
                char[i] = (char1.code xor lineValue xor c).toChar()
            }
            return String(char).intern()
        }

        /**
         * A one-character chunk is also XORed with 16, the table's last entry.
         */
        private fun decodeChars(code: String): CharArray {
            val chars = code.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 16).toChar()
            }
            return chars
        }
    }
}
