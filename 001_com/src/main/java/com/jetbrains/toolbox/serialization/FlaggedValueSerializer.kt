/*
 * Writes and reads ToggleSettings through a two-element descriptor built once from the decoded
 * string table. serialize hands the value to ToggleSettings.write. deserialize reads a Boolean at
 * element 0 and a String? at element 1, and records which ones arrived as bits in seen1. It then
 * passes both values and the bits to the ToggleSettings factory that takes seen1. The descriptor
 * initializer reads strings, so strings must stay declared above descriptor: Kotlin runs object
 * property initializers in declaration order.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

/**
 * Serializer for [ToggleSettings].
 */
object FlaggedValueSerializer : HJ<ToggleSettings> {
    /**
     * Encoded string table.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Provides the descriptor for this serializer.
     */
    override val descriptor: GB = run {
        // The count 2 matches the element indices 0 and 1 that deserialize accepts and the two
        // serializers returned by a(); any other index makes deserialize throw bo.
        val descriptor = H5(strings[4], this, 2)
        descriptor.a(strings[5], true)
        descriptor.a(strings[3], true)
        descriptor
    }

    /**
     * Returns an array with the serializers for the type parameters in this class.
     */
    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    /**
     * Serialization routine for writing data to a format.
     */
    override fun serialize(encoder: Hf, value: ToggleSettings) {
        val output: Hb = encoder.b(descriptor)
        // write fills output after it is obtained from encoder.b and before the final output.a
        // call, all with the same descriptor instance.
        ToggleSettings.write(value, output, descriptor)
        output.a(descriptor)
    }

    /**
     * Deserializes this object from the provided decoder.
     */
    override fun deserialize(decoder: Hd): ToggleSettings {
        // The key is read once, so every branch below sees the same value.
        val check = AppDescriptor.key
        var seen1 = 0
        var local1 = false
        var local2: String? = null
        val inputProxy = decoder.e(descriptor)
        do {
            // When b() is true, both elements are read in index order without asking for indices.
            // Int.MAX_VALUE sets every bit, including bits 1 and 2 that the loop would set.
            if (inputProxy.b()) {
                local1 = inputProxy.a(descriptor, 0)
                local2 = inputProxy.b(descriptor, 1, Il.b) as String?
                seen1 = Int.MAX_VALUE
                // With a non-null key this path skips the index loop; with a null key the loop
                // still runs and may overwrite local1 and local2.
                if (check != null) {
                    break
                }
            }

            while(true) {
                // Each call yields the next element index, and -1 ends the loop. Example with a
                // non-null key: indices 1, 0, -1 move seen1 from 0 to 2 to 3, then exit.
                val index = inputProxy.b(descriptor)
                if (index == -1) {
                    break
                }

                if (index == 0) {
                    local1 = inputProxy.a(descriptor, 0)
                    seen1 = seen1 or 1
                    // A null check value falls through to reading the next element.
                    if (check != null) {
                        continue
                    }
                } else if (index != 1) {
                    // Only 0 and 1 are valid here, since the descriptor declares two elements.
                    throw bo(index)
                }
                // Unlike the read in the b() branch, this one also receives the previous local2.
                local2 = inputProxy.b(descriptor, 1, Il.b, local2) as String?
                seen1 = seen1 or 2
                // With a null key the loop ends after element 1. Indices 0 then 1 give seen1 = 3
                // in one pass, while index 1 alone leaves seen1 = 2 and local1 false.
                if (check == null) {
                    break
                }
            }
        } while (false)

        inputProxy.a(descriptor)
        // Any element not read keeps its start value, false or null, and its bit stays clear in
        // seen1.
        return ToggleSettings(seen1, local1, local2, null)
    }

    /**
     * Returns the serializers of the elements of this class.
     */
    override fun a(): Array<Gj<*>> = arrayOf(HD.b, Gx.a(Il.b))

    /**
     * Decodes the string table: two blocks of length-prefixed entries, each unmasked with its own key.
     */
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Six slots, filled in order; the descriptor uses entries 3, 4 and 5. Each entry's length
        // comes from the character just before it, except the first entry of a block, whose length
        // is the chunk value.
        val table = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var end = encoded.length
        var chunk = 7
        var key = 18
        var pos = -1
        var secondBlock = false
        while (true) {
            pos++
            table[count++] = unmask(key, toChars(encoded.substring(pos, pos + chunk)))
            pos += chunk
            // pos now sits on the next entry's length character; reaching end finishes the block.
            if (pos < end) {
                chunk = encoded[pos].code
                continue
            }
            if (secondBlock) {
                break
            }
            // The second block restarts at pos -1 with its own first length and key, and the loop
            // ends when it is exhausted.
            secondBlock = true
            encoded = ""
            end = encoded.length
            chunk = 26
            key = 102
            pos = -1
        }
        return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x36).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 116
                1 -> 101
                2 -> 79
                3 -> 95
                4 -> 102
                5 -> 92
                else -> 54
            }
            // The mask is key xor a salt picked by index % 7, so the salt pattern repeats every
            // seven characters.
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
