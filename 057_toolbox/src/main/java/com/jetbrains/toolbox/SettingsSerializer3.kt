/*
 * Serializes and deserializes AppSettings as a structure of seven elements whose names come from
 * an eleven-entry string table. The descriptor, the serializer array from a() and the branches in
 * deserialize share one index order, so element k pairs with the k-th serializer. serialize opens
 * the structure, lets AppSettings write its own fields and then closes it. deserialize gathers
 * element values into locals plus a bit mask of what was read, and passes both to the AppSettings
 * constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import com.jetbrains.toolbox.model.UpdateInfo2
import com.jetbrains.toolbox.model.UpdateInfoSerializer

@Suppress("all")
object SettingsSerializer3 : GeneratedSerializer<AppSettings> {
    private val strings: Array<String> = unpackStrings(11, Triple("", 13, 107), Triple("", 15, 101))

    /**
     * The true passed with each element marks it optional, so input may omit any of the seven; the
     * bit mask tells the constructor which ones appeared.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
                            strings[2], this, 7).apply {
        addElement(strings[9], true)
        addElement(strings[0], true)
        addElement(strings[3], true)
        addElement(strings[5], true)
        addElement(strings[4], true)
        addElement(strings[10], true)
        addElement(strings[1], true)
    }

    /**
     * Order is 0 Boolean, 1 nullable String, 2 nullable UpdateInfo, 3 Boolean, 4 list of String, 5
     * ItemList, 6 String, matching the indices read in deserialize.
     */
    override fun a(): Array<KSerializer<*>> =
        arrayOf(BooleanSerializer, StringSerializer.nullable,
            UpdateInfoSerializer.nullable, BooleanSerializer, ArrayListSerializer(
                StringSerializer), ItemListSerializer, StringSerializer)

    override fun serialize(encoder: Encoder, value: AppSettings) {
        val output = encoder.b(descriptor)
        AppSettings.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Decoder): AppSettings {
        val markers = getDescriptors()
        // Bit k is set when element k is read; for input giving only elements 1 and 4, the mask
        // ends as 2 or 16 = 18.
        var bitMask0 = 0
        var local0 = false
        var local1: String? = null
        var local2: UpdateInfo2? = null
        var local3 = false
        var local4: List<String>? = null
        var local5: ItemList? = null
        var local6: String? = null

        val input = decoder.e(descriptor)
        val sequential = input.b()
        // In sequential mode all seven elements are read in index order without asking for
        // indices, and Int.MAX_VALUE sets every bit so all count as present.
        if (sequential) {
            local0 = input.a(descriptor, 0)
            local1 = input.b(descriptor, 1, StringSerializer)
            local2 = input.b(descriptor, 2, UpdateInfoSerializer)
            local3 = input.a(descriptor, 3)
            local4 = input.a(descriptor, 4, ArrayListSerializer(StringSerializer))
            local5 = input.a(descriptor, 5, ItemListSerializer)
            local6 = input.i(descriptor, 6)
            bitMask0 = Int.MAX_VALUE
        }
        if (!sequential || markers != null) {
            loop@ while (true) {
                // An index of -1 ends the loop; an index outside 0..6 throws UnknownFieldException
                // instead of being skipped.
                val index = input.b(descriptor)
                when (index) {
                    -1 -> break@loop
                    in 0..6 -> {}
                    else -> throw UnknownFieldException(index)
                }
                // With markers present, decoding runs on through all later elements
                if (index == 0) {
                    local0 = input.a(descriptor, 0)
                    bitMask0 = bitMask0 or 1
                    if (markers == null) continue@loop
                }
                // The chain of index <= k tests sends each index to its own block. For index 3,
                // the tests for 0, 1 and 2 fail and the block for 3 runs. When markers is null,
                // continue then asks for the next index.
                if (index <= 1) {
                    // The value already held is passed back in as the previous value for this
                    // element.
                    local1 = input.b(descriptor, 1, StringSerializer, local1)
                    bitMask0 = bitMask0 or 2
                    if (markers == null) continue@loop
                }
                if (index <= 2) {
                    local2 = input.b(descriptor, 2, UpdateInfoSerializer, local2)
                    bitMask0 = bitMask0 or 4
                    if (markers == null) continue@loop
                }
                if (index <= 3) {
                    local3 = input.a(descriptor, 3)
                    bitMask0 = bitMask0 or 8
                    if (markers == null) continue@loop
                }
                if (index <= 4) {
                    local4 = input.a(descriptor, 4, ArrayListSerializer(StringSerializer), local4)
                    bitMask0 = bitMask0 or 16
                    if (markers == null) continue@loop
                }
                if (index <= 5) {
                    local5 = input.a(descriptor, 5, ItemListSerializer, local5)
                    bitMask0 = bitMask0 or 32
                    if (markers == null) continue@loop
                }
                // When markers is null, only index 6 gets here; with markers present, this block
                // ends the single pass and break leaves the loop.
                local6 = input.i(descriptor, 6)
                bitMask0 = bitMask0 or 64
                if (markers != null) break@loop
            }
        }
        // The structure is closed only after every read, on both the sequential and the indexed
        // path.
        input.a(descriptor)

        return AppSettings(bitMask0, local0, local1, local2, local3, local4, local5, local6, null)
    }

    // Packed string table: two segments with their own key; every entry after the first is prefixed by its length
    private fun unpackStrings(count: Int, vararg segments: Triple<String, Int, Int>): Array<String> {
        val table = arrayOfNulls<String>(count)
        var next = 0
        for ((packed, firstLength, key) in segments) {
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[next++] = unscramble(key, maskShort(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) break
                length = packed[pos].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun maskShort(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5c).toChar()
        }
        return chars
    }

    private fun unscramble(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 44
                1 -> 51
                2 -> 108
                3 -> 63
                4 -> 121
                5 -> 32
                else -> 92
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
