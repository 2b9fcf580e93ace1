/*
 * Converts AcceptLAAndInstallApplication values to and from three string elements at indices 0, 1
 * and 2. The descriptor takes its name and element names from a private string table, decoded once
 * at object initialisation, using entries 6, 2, 4 and 0 in that order. deserialize collects the
 * three strings and a presence bitmask seen for the AcceptLAAndInstallApplication constructor.
 * serialize runs AcceptLAAndInstallApplication.write between the encoder's b call and the output's
 * a call.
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

object StringTriplePayloadSerializer : HL<AcceptLAAndInstallApplication> {
    private val strings: Array<String> = readStrings()

    override val descriptor: GD =
        H7(strings[6], this, 3).also {
            it.a(strings[2], false)
            it.a(strings[4], false)
            it.a(strings[0], false)
        }

    override fun deserialize(decoder: Hf): AcceptLAAndInstallApplication {
        val messages = ConfigReader.getDescriptors()
        val desc = descriptor
        var seen = 0
        var first: String? = null
        var second: String? = null
        var third: String? = null
        val input = decoder.e(desc)
        run decoding@{
            if (input.b()) {
                first = input.i(desc, 0)
                second = input.i(desc, 1)
                third = input.i(desc, 2)
                // All bits set, so all three elements count as present; with a null
                // getDescriptors() result, decoding stops here.
                seen = Int.MAX_VALUE
                if (messages == null) return@decoding
            }
            while (true) {
                val index = input.b(desc)
                when (index) {
                    -1 -> break
                    0 -> {
                        first = input.i(desc, 0)
                        // The seen bits are 1 for element 0, 2 for element 1 and 4 for element 2.
                        seen = seen or 1
                        if (messages == null) continue
                    }
                    // Indices 1 and 2 fall through to the shared reads below, where index 2 skips
                    // the element 1 read.
                    1, 2 -> {}
                    else -> {
                        throw bo(index)
                    }
                }
                // the reads below run on in index order when getDescriptors() returned a value
                if (index != 2) {
                    second = input.i(desc, 1)
                    seen = seen or 2
                    // Trace with a non-null getDescriptors() result and index 0: first, second and
                    // third are read in turn, seen becomes 7, and the loop breaks. With null,
                    // index 1 reads only second and returns to the loop.
                    if (messages == null) continue
                }
                third = input.i(desc, 2)
                seen = seen or 4
                if (messages != null) break
            }
        }
        input.a(desc)
        return AcceptLAAndInstallApplication(seen, first, second, third, null)
    }

    override fun serialize(encoder: Hh, obj: AcceptLAAndInstallApplication) {
        val output = encoder.b(descriptor)
        AcceptLAAndInstallApplication.write(obj, output, descriptor)
        output.a(descriptor)
    }

    override fun a(): Array<Gl<*>> {
        // Three entries, one per element, matching the count of 3 given to the descriptor.
        return arrayOf(In, In, In)
    }

    // Rebuilds the string table from its two encoded blocks.
    private fun readStrings(): Array<String> {
        val table = ArrayList<String>()
        readBlock("", 11, 24, table)
        readBlock("", 5, 38, table)
        return table.toTypedArray()
    }

    // A block holds a first chunk of the given length, then chunks each preceded by their length char.
    private fun readBlock(block: String, firstLength: Int, key: Int, into: MutableList<String>) {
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
            // Only one-character chunks get this extra xor with 0x12 before unmask.
            chars[0] = (chars[0].code xor 0x12).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 114
                1 -> 104
                2 -> 50
                3 -> 24
                4 -> 7
                5 -> 31
                else -> 18
            }
            // For example, key 24 at position 2 xors the char with 24 xor 50 = 42.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
