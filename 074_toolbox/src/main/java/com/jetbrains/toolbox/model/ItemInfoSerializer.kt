/*
 * Serializes and deserializes ItemInfo as 19 indexed elements. When the object is created, the
 * init block rebuilds a table of 23 strings from encoded chunks. It then registers element names
 * from that table on a JQ descriptor, and deserialize and a() depend on that registration order.
 * serialize leaves all field writing to ItemInfo.write, which runs between two calls on the
 * output. deserialize gathers each element into a local and records in a bit mask which elements
 * arrived. Each element's index, local variable, mask bit and a() entry must stay aligned.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.a.Ii
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju
import c.b.d.Jv
import c.b.d.Jw

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
public object ItemInfoSerializer : Ju<ItemInfo> {
    /**
     * Holds the decoded table, whose entries also supply the element names registered on the
     * descriptor.
     */
    private val strings: Array<String>

    override val descriptor: Im

    init {
        // Decodes the string table: two blocks of chunks, each chunk preceded by its length
        val decoded = arrayOfNulls<String>(23)
        // Each decoded chunk fills the next slot, so the two blocks together must give exactly 23
        // chunks, and a 24th would overrun the array.
        var index = 0
        var stringVal = ""
        var stringLen = stringVal.length
        // Gives the length of only the first chunk in a block; each later length is read from the
        // character that follows the previous chunk.
        var chunkLen = 7
        // Starts at -1 because each pass increments before slicing, which steps over the length
        // character placed in front of every chunk after the first.
        var position = -1
        // XOR key for every character of the first block's chunks; the second block switches to
        // 45.
        var mask = 83
        var lastBlock = false
        while (true) {
            position++
            decoded[index++] = decodeString(mask, decodeChars(stringVal.substring(position, position + chunkLen)))
            position += chunkLen
            // While characters remain, the character at position gives the next chunk's length as
            // its char code; reaching the end finishes the block.
            if (position < stringLen) {
                chunkLen = stringVal[position].code
                continue
            }
            // After the second block the loop stops; after the first, the state is reset with the
            // second block's string, first-chunk length and mask.
            if (lastBlock) {
                break
            }
            stringVal = ""
            stringLen = stringVal.length
            chunkLen = 8
            position = -1
            mask = 45
            lastBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        val table = decoded as Array<String>
        strings = table

        // Element names and whether each element is optional
        val serialDesc = JQ(table[10], this, 19)
        serialDesc.a(table[2], false)
        serialDesc.a(table[5], false)
        serialDesc.a(table[12], true)
        serialDesc.a(table[18], true)
        serialDesc.a(table[7], true)
        serialDesc.a(table[20], true)
        serialDesc.a(table[21], true)
        serialDesc.a(table[16], true)
        serialDesc.a(table[3], true)
        serialDesc.a(table[13], false)
        serialDesc.a(table[22], false)
        serialDesc.a(table[11], false)
        serialDesc.a(table[0], false)
        serialDesc.a(table[8], true)
        serialDesc.a(table[14], true)
        serialDesc.a(table[19], true)
        serialDesc.a(table[6], false)
        serialDesc.a(table[1], true)
        serialDesc.a(table[9], true)
        descriptor = serialDesc
    }

    override fun b(): Array<H5<*>> = Jv.a(this)
    /**
     * Writes go through ItemInfo.write; output.a is called with the same descriptor only after
     * write returns, so the two calls on output bracket it.
     */
    override fun serialize(encoder: I1, value: ItemInfo) {
        val serialDesc = descriptor
        val output = encoder.b(serialDesc)
        ItemInfo.write(value,output,serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: IZ): ItemInfo {
        val serialDesc = descriptor
        // Reading element i sets bit i, so receiving elements 0 and 4 gives 0x1 or 0x10 = 0x11;
        // the mask goes to ItemInfo as its first constructor argument.
        var bitMask0 = 0
        var local0: kotlin.String? = null
        var local1: kotlin.String? = null
        var local2: ItemProperties? = null
        var local3: kotlin.String? = null
        // Element 4 is the only Int element, read with input.e, and stays 0 when it is absent.
        var local4 = 0
        var local5: kotlin.String? = null
        var local6: kotlin.String? = null
        var local7: kotlin.String? = null
        var local8: kotlin.String? = null
        var local9: kotlin.String? = null
        var local10: Options? = null
        var local11: kotlin.String? = null
        var local12: Item? = null
        var local13: ReleaseNote? = null
        var local14: ItemExtras? = null
        var local15: Description? = null
        var local16: IconFileName? = null
        var local17: ItemVersion? = null
        var local18: PackageInfo? = null
        val input = decoder.e(serialDesc)
        // When input.b() is true, all 19 elements are read in index order and the mask becomes
        // Int.MAX_VALUE, which sets every bit used here.
        if (input.b()) {
            local0 = input.i(serialDesc, 0)
            local1 = input.i(serialDesc, 1)
            // Slots read with input.b correspond to entries wrapped by Ii.a in a(); slots 10, 12
            // and 16, read with input.a, use the unwrapped serializer there.
            local2 = input.b(serialDesc, 2, ItemPropertiesSerializer) as ItemProperties?
            local3 = input.i(serialDesc, 3)
            local4 = input.e(serialDesc, 4)
            local5 = input.i(serialDesc, 5)
            local6 = input.i(serialDesc, 6)
            local7 = input.i(serialDesc, 7)
            local8 = input.i(serialDesc, 8)
            local9 = input.i(serialDesc, 9)
            local10 = input.a(serialDesc, 10, OptionsSerializer) as Options?
            local11 = input.i(serialDesc, 11)
            local12 = input.a(serialDesc, 12, ItemSerializer) as Item?
            local13 = input.b(serialDesc, 13, ReleaseNoteSerializer) as ReleaseNote?
            local14 = input.b(serialDesc, 14, ItemExtrasSerializer) as ItemExtras?
            local15 = input.b(serialDesc, 15, DescriptionSerializer) as Description?
            local16 = input.a(serialDesc, 16, IconFileNameSerializer) as IconFileName?
            local17 = input.b(serialDesc, 17, ItemVersionSerializer) as ItemVersion?
            local18 = input.b(serialDesc, 18, TripleListsSerializer) as PackageInfo?
            bitMask0 = Int.MAX_VALUE
        } else {
            // Otherwise indices arrive in any order until -1. A repeated index overwrites its
            // local, and composite elements get their current value passed back in.
            loop@ while (true) {
                val index = input.b(serialDesc)
                // An index outside 0..18 throws bo(index) from the else branch.
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        local0 = input.i(serialDesc, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        local1 = input.i(serialDesc, 1)
                        bitMask0 = bitMask0 or 2
                    }
                    2 -> {
                        local2 = input.b(serialDesc, 2, ItemPropertiesSerializer, local2) as ItemProperties?
                        bitMask0 = bitMask0 or 4
                    }
                    3 -> {
                        local3 = input.i(serialDesc, 3)
                        bitMask0 = bitMask0 or 8
                    }
                    4 -> {
                        local4 = input.e(serialDesc, 4)
                        bitMask0 = bitMask0 or 0x10
                    }
                    5 -> {
                        local5 = input.i(serialDesc, 5)
                        bitMask0 = bitMask0 or 0x20
                    }
                    6 -> {
                        local6 = input.i(serialDesc, 6)
                        bitMask0 = bitMask0 or 0x40
                    }
                    7 -> {
                        local7 = input.i(serialDesc, 7)
                        bitMask0 = bitMask0 or 0x80
                    }
                    8 -> {
                        local8 = input.i(serialDesc, 8)
                        bitMask0 = bitMask0 or 0x100
                    }
                    9 -> {
                        local9 = input.i(serialDesc, 9)
                        bitMask0 = bitMask0 or 0x200
                    }
                    10 -> {
                        local10 = input.a(serialDesc, 10, OptionsSerializer, local10) as Options?
                        bitMask0 = bitMask0 or 0x400
                    }
                    11 -> {
                        local11 = input.i(serialDesc, 11)
                        bitMask0 = bitMask0 or 0x800
                    }
                    12 -> {
                        local12 = input.a(serialDesc, 12, ItemSerializer, local12) as Item?
                        bitMask0 = bitMask0 or 0x1000
                    }
                    13 -> {
                        local13 = input.b(serialDesc, 13, ReleaseNoteSerializer, local13) as ReleaseNote?
                        bitMask0 = bitMask0 or 0x2000
                    }
                    14 -> {
                        local14 = input.b(serialDesc, 14, ItemExtrasSerializer, local14) as ItemExtras?
                        bitMask0 = bitMask0 or 0x4000
                    }
                    15 -> {
                        local15 = input.b(serialDesc, 15, DescriptionSerializer, local15) as Description?
                        bitMask0 = bitMask0 or 0x8000
                    }
                    16 -> {
                        local16 = input.a(serialDesc, 16, IconFileNameSerializer, local16) as IconFileName?
                        bitMask0 = bitMask0 or 0x10000
                    }
                    17 -> {
                        local17 = input.b(serialDesc, 17, ItemVersionSerializer, local17) as ItemVersion?
                        bitMask0 = bitMask0 or 0x20000
                    }
                    18 -> {
                        local18 = input.b(serialDesc, 18, TripleListsSerializer, local18) as PackageInfo?
                        bitMask0 = bitMask0 or 0x40000
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Runs after either branch, with the same descriptor that opened input.
        input.a(serialDesc)
        // Locals that were never read stay null, or 0 for element 4, and their mask bits stay
        // clear.
        return ItemInfo(bitMask0, local0, local1, local2, local3, local4, local5, local6, local7, local8, local9,
            local10, local11, local12, local13, local14, local15, local16, local17, local18, null)
    }

    /**
     * Entry order must match element indices 0..18. J7.b covers the string elements read with
     * input.i, Jw.b covers Int element 4, and each other slot gets its own serializer,
     * Ii.a-wrapped or not as the read call requires.
     */
    override fun a(): Array<H5<*>> {
        return arrayOf<H5<*>>(J7.b, J7.b, Ii.a(ItemPropertiesSerializer),
            J7.b, Jw.b, J7.b, J7.b,
            J7.b, J7.b, J7.b,
            OptionsSerializer, J7.b, ItemSerializer, Ii.a(ReleaseNoteSerializer),
            Ii.a(ItemExtrasSerializer), Ii.a(DescriptionSerializer),
            IconFileNameSerializer, Ii.a(ItemVersionSerializer),
            Ii.a(TripleListsSerializer))
    }
    /**
     * Changes only single-character chunks, XORing that character with 0x3e before decodeString
     * runs.
     */
    private fun decodeChars(primaryString: String): CharArray = primaryString.toCharArray().also {
        if(it.size < 2) it[0] = (it[0].toInt() xor 0x3e).toChar()
    }
    /**
     * XORs each character with mask XOR one of seven constants chosen by i % 7, so the pattern
     * repeats every seven characters; the result is interned.
     */
    private fun decodeString(mask: Int, chars: CharArray): String {
        chars.size.let {
            for(i in 0..(it - 1)) {
                chars[i] = (chars[i].toInt() xor (mask xor when(i % 7) {
                    0 -> 0x3b
                    1 -> 0x5d
                    2 -> 0x63
                    3 -> 0x21
                    4 -> 0x7f
                    5 -> 0x7e
                    else -> 0x3e
                })).toChar()
            }
        }
        return String(chars).intern()
    }
}
