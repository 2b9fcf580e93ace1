/*
 * Declares the updateLocalApplication action, a BaseSetting subtype carrying a required name and
 * version. The deserialization constructor checks a presence bitmask and raises
 * MissingFieldException, using names from the companion's string table, whenever a field is
 * absent. The companion's init block builds that table once, from length-prefixed, XOR-transformed
 * chunks, before any constructor call can need it. writeSelf writes BaseSetting's part first and
 * then name and version at element indices 0 and 1.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
@SerialName("updateLocalApplication")
public class UpdateLocalApplicationAction : BaseSetting {
    public val `name`: String
    public val `version`: String

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.HIDDEN
    )
    /**
     * seen1 bit 0 means name was present and bit 1 means version was present. Example: seen1 = 1
     * passes the first check but throws for version, while seen1 = 3 builds the object.
     */
    public constructor(
        seen1: Int,
        name: String?,
        version: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : super(seen1, null) {
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[0])
        }
        // If bit 0 is set but name is null, the non-null assertion throws NullPointerException
        // rather than MissingFieldException.
        this.name = name!!
        if ((seen1 and 2) == 0) {
            throw MissingFieldException(strings[2])
        }
        this.version = version!!
    }

    public companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table
        init {
            val ss = Array<String>(5) { "" }
            var `i` = 0
            var `s` = ""
            var `length` = s.length
            var `chunk` = 7.toChar()
            var `i1` = -1
            // Chunks of the first source are read with key 26. When it runs out, s switches to a
            // second source whose first chunk is 6 long, and those chunks are read with key 9. The
            // table has five slots.
            outer@ while (true) {
                var `i2` = 26
                i1++
                var `s1` = s.substring(i1, i1 + chunk.code)
                var `i3` = -1
                while (true) {
                    val `s2` = decodeString7(`i2`, toXorChars(s1))
                    when (`i3`) {
                        0 -> {
                            ss[i++] = s2
                            i1 += chunk.code
                            if (i1 < length) {
                                chunk = s[i1]
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            ss[i++] = s2
                            i1 += chunk.code
                            if (i1 < length) {
                                chunk = s[i1]
                                break
                            } else {
                                s = ""
                                length = s.length
                                chunk = 6.toChar()
                                i1 = -1
                            }
                        }
                    }
                    i2 = 9
                    i1++
                    `s1` = s.substring(i1, i1 + chunk.code)
                    `i3` = 0
                }
            }
            this.strings = ss
        }

        @JvmStatic
        public fun writeSelf(self: UpdateLocalApplicationAction, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            BaseSetting.writeSelf(self, output, serialDesc)
            output.encodeStringElement(serialDesc, 0, self.name)
            output.encodeStringElement(serialDesc, 1, self.version)
        }

        /**
         * A one-character slice has its character XORed with 0x29; longer slices are left for
         * decodeString7 alone.
         */
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x29).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor an offset that repeats every 7 positions. Example: with
         * key 26 at index 0, the offset is 126, and 26 xor 126 = 100 is applied to that char.
         */
        private fun decodeString7(key: Int, chars: CharArray): String {
            for (i in 0 until chars.size) {
                val c = chars[i]
                val offset = when (i % 7) {
                    0 -> 126
                    1 -> 67
                    2 -> 98
                    3 -> 103
                    4 -> 100
                    5 -> 46
                    else -> 41
                }
                chars[i] = (c.code xor (key xor offset)).toChar()
            }
            return String(chars).intern()
        }
    }
}
