/*
 * Converts RemoveDefaultOpenItemRequest values to and from a single string element at index 0. The
 * descriptor is named from a private string table, decoded once at object initialisation.
 * deserialize records in the bitmask seen whether the element was read and passes that to the
 * request constructor. serialize runs RemoveDefaultOpenItemRequest.writeSelf between the encoder's
 * b call and the output's a call on the same descriptor.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.In

object StringPayloadSerializer : HL<RemoveDefaultOpenItemRequest> {
    private val strings: Array<String> = readStrings()

    override val descriptor: GD =
        H7(strings[0], this, 1).also { it.a(strings[4], false) }

    override fun deserialize(decoder: Hf): RemoveDefaultOpenItemRequest {
        val desc = descriptor
        val messages = ConfigReader.getDescriptors()
        var seen = 0
        var value: String? = null
        val input = decoder.e(desc)
        run decoding@{
            if (input.b()) {
                value = input.i(desc, 0)
                // Setting every bit marks the element as present; when getDescriptors() is null,
                // this read is the only one.
                seen = Int.MAX_VALUE
                if (messages == null) return@decoding
            }
            while (true) {
                val index = input.b(desc)
                when (index) {
                    -1 -> break
                    0 -> {
                        value = input.i(desc, 0)
                        seen = seen or 1
                        // With a non-null getDescriptors() result, the loop ends after the first
                        // element. Otherwise it keeps reading until b(desc) returns -1, and a
                        // repeated index 0 overwrites value.
                        if (messages != null) break
                    }
                    else -> {
                        // Any index other than -1 or 0 is rejected, since the descriptor was given
                        // one element.
                        throw bo(index)
                    }
                }
            }
        }
        input.a(desc)
        return RemoveDefaultOpenItemRequest(seen, value, null)
    }

    override fun serialize(encoder: Hh, obj: RemoveDefaultOpenItemRequest) {
        val output = encoder.b(descriptor)
        RemoveDefaultOpenItemRequest.writeSelf(obj, output, descriptor)
        output.a(descriptor)
    }

    override fun a(): Array<Gl<*>> {
        // One entry, matching the element count of 1 given to the descriptor.
        return arrayOf(In)
    }

    // Rebuilds the string table from its two encoded blocks.
    private fun readStrings(): Array<String> {
        val table = ArrayList<String>()
        readBlock("", 30, 89, table)
        readBlock("", 7, 111, table)
        return table.toTypedArray()
    }

    // A block holds a first chunk of the given length, then chunks each preceded by their length char.
    private fun readBlock(block: String, firstLength: Int, key: Int, into: MutableList<String>) {
        // Example: with firstLength 3, a block of 3 chars, then a char of code 2, then 2 chars
        // yields two strings. One comes from offsets 0 to 2 and one from offsets 4 to 5, and the
        // loop ends once start reaches the block length.
        var length = firstLength
        var start = 0
        while (true) {
            into.add(unmask(key, flipSingle(block.substring(start, start + length))))
            start += length
            if (start >= block.length) return
            length = block[start].code
            start++
        }
    }

    private fun flipSingle(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x66).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 67
                1 -> 47
                2 -> 31
                3 -> 82
                4 -> 115
                5 -> 63
                else -> 102
            }
            // For example, key 89 at position 0 xors each char with 89 xor 67 = 26.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
