/*
 * Converts SetDefaultOpenItemRequest values to and from two elements: a string at index 0 and a
 * JsonObject at index 1, which is read through JsonObjectSerializer. A private string table
 * supplies the names in the descriptor. That table is decoded once, when the object is
 * initialised. deserialize records which elements it read in the bitmask seen and passes that mask
 * to the request constructor. serialize hands element writing to
 * SetDefaultOpenItemRequest.writeSelf. Whether ConfigReader.getDescriptors() returns null decides
 * how many elements each pass of the decoding loop reads.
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
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object JsonPayloadSerializer2 : HL<SetDefaultOpenItemRequest> {
    /**
     * This must be declared before descriptor, because descriptor indexes into it and Kotlin runs
     * property initialisers in declaration order.
     */
    private val strings: Array<String> = readStrings()

    override val descriptor: GD =
        H7(strings[1], this, 2).also {
            it.a(strings[0], false)
            it.a(strings[4], false)
        }

    override fun deserialize(decoder: Hf): SetDefaultOpenItemRequest {
        val messages = ConfigReader.getDescriptors()
        val desc = descriptor
        var seen = 0
        var name: String? = null
        var payload: JsonObject? = null
        val input = decoder.e(desc)
        run decoding@{
            if (input.b()) {
                name = input.i(desc, 0)
                payload = input.a(desc, 1, JsonObjectSerializer)
                // Int.MAX_VALUE sets every bit, so the constructor treats both elements as present
                // after this one-shot read.
                seen = Int.MAX_VALUE
                if (messages == null) return@decoding
            }
            while (true) {
                val index = input.b(desc)
                when (index) {
                    -1 -> break
                    0 -> {
                        name = input.i(desc, 0)
                        // Bit 1 marks element 0 and bit 2 marks element 1, so reading both gives
                        // seen = 3.
                        seen = seen or 1
                        if (messages == null) continue
                    }
                    1 -> {}
                    else -> {
                        throw bo(index)
                    }
                }
                // index 1, or index 0 when getDescriptors() returned a value
                payload = input.a(desc, 1, JsonObjectSerializer, payload)
                seen = seen or 2
                if (messages != null) break
            }
        }
        input.a(desc)
        return SetDefaultOpenItemRequest(seen, name, payload, null)
    }

    override fun serialize(encoder: Hh, obj: SetDefaultOpenItemRequest) {
        val output = encoder.b(descriptor)
        SetDefaultOpenItemRequest.writeSelf(obj, output, descriptor)
        output.a(descriptor)
    }

    override fun a(): Array<Gl<*>> {
        // Two entries, matching the element count of 2 given to the descriptor, with
        // JsonObjectSerializer second because deserialize uses it for index 1.
        return arrayOf(In, JsonObjectSerializer)
    }

    // Rebuilds the string table from its two encoded blocks.
    private fun readStrings(): Array<String> {
        val table = ArrayList<String>()
        readBlock("", 11, 37, table)
        readBlock("", 4, 39, table)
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
        // Only a one-character chunk gets this extra xor with 0x38 before unmask; longer chunks
        // pass through unchanged.
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x38).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 71
                1 -> 47
                2 -> 106
                3 -> 11
                4 -> 55
                5 -> 123
                else -> 56
            }
            // The mask cycles every 7 positions. For example, with key 37, position 8 uses mask
            // 47, so the char is xored with 37 xor 47 = 10. Interning makes equal results share
            // one instance.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
