/*
 * Holds a name and a version as required strings, as the Marker subtype with serial name
 * updateLocalApplication. Its constructor takes a seen1 bitmask and throws MissingFieldException
 * when bit 1 (name) or bit 2 (version) is clear. The companion's writeSelf writes the Marker part
 * first, then name at index 0 and version at index 1. The companion also owns the strings table
 * that supplies the names reported in those exceptions.
 */
package com.jetbrains.toolbox

import c.b.MissingFieldException
import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

@Serializable @SerialName("updateLocalApplication") class UpdateLocalApplication(
    seen1: Int,
    name: String?,
    version: String?,
    serializationConstructorMarker: SerializationConstructorMarker?
) : Marker(
    seen1,
    null
){
    val name: String

    val version: String

    /**
     * The bits are checked in field order, so a mask of 2 fails on name before version is checked.
     * A mask of 3 passes both checks.
     */
    init {
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[4])
        }
        // The cast fails with an exception if the bit was set but the value is null.
        this.name = name as String
        if ((seen1 and 2) == 0) {
            throw MissingFieldException(strings[2])
        }
        this.version = version as String
    }

    companion object UpdateCompanion {
        /**
         * Marker's own elements are written before this class's elements, using the same encoder
         * and descriptor.
         */
        @JvmStatic fun writeSelf(
            self: UpdateLocalApplication,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor
        ) {
            Marker.writeSelf(
                self,
                output,
                serialDesc
            )
            // Indices 0 and 1 here must match the element order of the descriptor this is given.
            output.encodeStringElement(
                serialDesc,
                0,
                self.name
            )
            output.encodeStringElement(
                serialDesc,
                1,
                self.version
            )
        }

        /**
         * Maps each character by XOR with k and a table value chosen by position modulo seven,
         * after an extra XOR for one-character input, and then interns the result.
         */
        private fun __decryptString(
            k: Int,
            s: String
        ): String {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 0x12).toChar()
            }
            var i = 0
            val size = charArray.size
            val key = k
            while (i < size) {
                val xor = i % 7
                val k_idx = when (xor) {
                    0 -> 10
                    1 -> 83
                    2 -> 125
                    3 -> 50
                    4 -> 93
                    5 -> 60
                    else -> 18
                }
                charArray[i] = (charArray[i].code xor (k_idx xor key)).toChar()
                i += 1
            }
            return String(charArray)
                .intern()
        }

        /**
         * Built when the companion initializes, which happens before any instance's init block
         * reads strings. Two segments fill five slots, with keys 5 and 85.
         */
        private val strings = run {
            val result =
                Array(5) { "" }
            var i = 0

            var source = ""
            var key = 5
            var chunkSize = 4
            var pos = -1
            var lastSegment = false
            while (true) {
                pos++
                result[i++] =
                    __decryptString(
                        key,
                        source.substring(
                            pos,
                            pos +
                                    chunkSize
                        )
                    )
                pos +=
                    chunkSize
                if (pos < source.length) {
                    // each chunk is preceded by its length
                    chunkSize =
                        source[pos]
                            .code
                    continue
                }
                if (lastSegment) {
                    break
                }
                // second segment, decoded with its own key
                lastSegment = true
                source = ""
                key = 85
                chunkSize = 10
                pos = -1
            }

            result
        }
    }
}
