/*
 * Serializes and deserializes BuildInfo2 as a two-element structure: an integer at index 0 and a
 * ProgressState at index 1. The descriptor takes its name and element names from a string pool.
 * a() lists the matching element serializers, with the second wrapped by Gx.a. serialize opens the
 * output, delegates the fields to BuildInfo2.write and closes it. deserialize reads elements
 * either in fixed order or by index, records which ones arrived in a bitmask, and passes it to
 * BuildInfo2's four-argument constructor, which decides defaults or failures.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.HL

// Serializer for class 'BuildInfo2'
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    level = DeprecationLevel.HIDDEN
)
object VcsRepositoryInfoSerializer : HJ<BuildInfo2> {
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = arrayOfNulls<String>(6).also { pool ->
        val count = readStrings("", 26, 26, pool, 0)
        // The second blob starts at the count returned by the first, filling six slots in total.
        readStrings("", 5, 40, pool, count)
    } as Array<String>

    /**
     * The element names are registered in index order, matching indices 0 and 1 used below.
     */
    override val descriptor: GB = H5(strings[0], this, 2).also {
        it.a(strings[2], false)
        it.a(strings[5], false)
    }

    override fun a(): Array<Gj<*>> = arrayOf(
        HL.b,
        Gx.a(ProgressStateSerializer)
    )

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun serialize(encoder: Hf, value: BuildInfo2) {
        val serialDesc = descriptor // Cache reference to the generated descriptor
        val output: Hb = encoder.b(serialDesc) // Open entities encoding
        BuildInfo2.write(value, output, serialDesc)
        output.a(serialDesc) // Close entities encoding
    }

    override fun deserialize(decoder: Hd): BuildInfo2 {
        val serialDesc = descriptor // Cache reference to the generated descriptor
        var seen0: Int = 0 // Flag bits for seen property entities as bitmask
        // Generated properties declarations
        var connectionUUID: Int = 0
        // This stays null, with its seen bit clear, if index 1 never arrives.
        var progressState: ProgressState? = null
        // Open input to read values
        val input: G9 = decoder.e(serialDesc)
        // When the format decodes sequentially, both elements are read directly, and Int.MAX_VALUE
        // sets every seen bit.
        if (input.b()) {
            // Format decodes all elements in order
            connectionUUID = input.e(serialDesc, 0)
            progressState = input.b(serialDesc, 1, ProgressStateSerializer)
            seen0 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Read input value index or decoding intrinsic code
                val index = input.b(serialDesc)
                when (index) {
                    -1 -> break@loop
                    0 -> { // Decode connectionUUID
                        connectionUUID = input.e(serialDesc, 0)
                        seen0 = seen0 or 0b1
                    }
                    1 -> { // Decode progressState
                        // The earlier value is passed in, so a repeated index 1 decodes with the
                        // previous result available.
                        progressState = input.b(serialDesc, 1, ProgressStateSerializer, progressState)
                        seen0 = seen0 or 0b10
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Close input
        input.a(serialDesc)
        // Create entity object
        return BuildInfo2(
            seen0,
            connectionUUID,
            progressState,
            null
        )
    }

    // Splits a blob of length-prefixed encoded chunks into the pool, starting at [start]
    private fun readStrings(blob: String, firstLength: Int, key: Int, pool: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var index = -1
        while (true) {
            index++
            pool[count++] = decode(key, mask(blob.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= blob.length) {
                return count
            }
            chunkLength = blob[index].code
        }
    }

    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks get this extra XOR with 0x22.
            chars[0] = (chars[0].code xor 0x22).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // These salts combine with the key per position modulo 7.
            val salt = when (i % 7) {
                0 -> 98
                1 -> 101
                2 -> 58
                3 -> 3
                4 -> 97
                5 -> 76
                else -> 34
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
