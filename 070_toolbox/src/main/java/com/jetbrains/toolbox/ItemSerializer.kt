/*
 * Defines the serializer that turns NodeInfo trees into encoded form and back, using a ten-element
 * descriptor whose element names come from strings decoded when the object loads. The descriptor,
 * the element serializers returned by a() and the indices read in deserialize share one order,
 * from 0 to 9, and index 9 recurses into ItemSerializer for nested children. Reading fills ten
 * locals plus a bitmask of the indices seen, then builds NodeInfo. Writing hands the work to
 * NodeInfo.writeSelf.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HF
import c.b.d.HJ
import c.b.d.HL
import c.b.d.HY
import c.b.d.Hl
import c.b.d.In

object ItemSerializer : HL<NodeInfo> {
    /**
     * Declared above the init block so it is filled before init reads it; property initializers
     * and init blocks run in source order.
     */
    private val names: Array<String> = decodeNames()

    /**
     * Assigned once, in init, after all ten elements have been added.
     */
    override val descriptor: GD

    init {
        // The count of 10 must match the ten element calls below and the indices 0 to 9 handled in
        // deserialize. The names are taken out of pool order, so reordering these calls changes
        // which index each name gets.
        val serialDescriptor = H7(names[5], this, 10)
        serialDescriptor.a(names[8], false)
        serialDescriptor.a(names[15], false)
        serialDescriptor.a(names[0], false)
        serialDescriptor.a(names[2], false)
        serialDescriptor.a(names[1], false)
        serialDescriptor.a(names[6], false)
        serialDescriptor.a(names[14], false)
        serialDescriptor.a(names[12], false)
        serialDescriptor.a(names[11], false)
        serialDescriptor.a(names[9], false)
        descriptor = serialDescriptor
    }

    override fun b(): Array<Gl<*>> {
        return super.b()
    }

    override fun a(): Array<Gl<*>> {
        // Entry n serves element index n, in the same order as the reads in deserialize.
        return arrayOf<Gl<*>>(In, MessageSerializer, HY, HY, HY, HJ(names[3], ProgressMode.values()), HF, HF, In, Hl(ItemSerializer))
    }

    override fun deserialize(decoder: Hf): NodeInfo {
        val desc: GD = descriptor
        var seen: Int = 0
        var firstString: String? = null
        var message: Message? = null
        var firstNumber: Long = 0L
        var secondNumber: Long = 0L
        var thirdNumber: Long = 0L
        var mode: ProgressMode? = null
        var firstFlag: Boolean = false
        var secondFlag: Boolean = false
        var secondString: String? = null
        var children: List<NodeInfo>? = null
        val input: Ha = decoder.e(desc)
        // When input.b() is true, every element is read once in index order, with no index
        // lookups.
        if (input.b()) {
            firstString = input.i(desc, 0)
            message = input.a(desc, 1, MessageSerializer)
            firstNumber = input.f(desc, 2)
            secondNumber = input.f(desc, 3)
            thirdNumber = input.f(desc, 4)
            mode = input.a(desc, 5, HJ(names[13], ProgressMode.values()))
            firstFlag = input.a(desc, 6)
            secondFlag = input.a(desc, 7)
            secondString = input.i(desc, 8)
            children = input.a(desc, 9, Hl(ItemSerializer))
            // Setting every bit marks all ten elements as present on this path.
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Indices arrive in any order. -1 ends the loop, and any value outside 0 to 9
                // throws bo with that index.
                when (val index: Int = input.b(desc)) {
                    -1 -> break@loop
                    0 -> {
                        firstString = input.i(desc, 0)
                        // Each index n sets bit 1 shl n, so index 5 sets 32 and index 9 sets 512.
                        seen = seen or 1
                    }
                    1 -> {
                        // The value read so far is passed back in, so a repeated index hands the
                        // decoder its earlier result.
                        message = input.a(desc, 1, MessageSerializer, message)
                        seen = seen or 2
                    }
                    2 -> {
                        firstNumber = input.f(desc, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        secondNumber = input.f(desc, 3)
                        seen = seen or 8
                    }
                    4 -> {
                        thirdNumber = input.f(desc, 4)
                        seen = seen or 16
                    }
                    5 -> {
                        mode = input.a(desc, 5, HJ(names[13], ProgressMode.values()), mode)
                        seen = seen or 32
                    }
                    6 -> {
                        firstFlag = input.a(desc, 6)
                        seen = seen or 64
                    }
                    7 -> {
                        secondFlag = input.a(desc, 7)
                        seen = seen or 128
                    }
                    8 -> {
                        secondString = input.i(desc, 8)
                        seen = seen or 256
                    }
                    9 -> {
                        children = input.a(desc, 9, Hl(ItemSerializer), children)
                        seen = seen or 512
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Called on both paths, after the last element has been read, with the same descriptor
        // that opened the input.
        input.a(desc)
        return NodeInfo(seen, firstString, message, firstNumber, secondNumber, thirdNumber, mode, firstFlag, secondFlag, secondString, children, null)
    }

    override fun serialize(encoder: Hh, value: NodeInfo) {
        val desc: GD = descriptor
        // The descriptor that opens the encoder is passed again to hd.a once writeSelf returns.
        val hd: Hd = encoder.b(desc)
        NodeInfo.writeSelf(value, hd, desc)
        hd.a(desc)
    }

    // The serial and element names are stored encoded in two pools and decoded once when the object loads.
    private fun decodeNames(): Array<String> {
        // Sixteen slots cover both pools. idx keeps counting across the switch from the first pool
        // to the second.
        val names = arrayOfNulls<String>(16)
        var idx: Int = 0
        var pool: String = ""
        var poolLength: Int = pool.length
        var chunkLength: Int = 11
        var pos: Int = -1
        var key: Int = 82
        while (true) {
            pos++
            names[idx++] = decodeString(key, prepareChars(pool.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < poolLength) {
                // The character just past a chunk gives the length of the next chunk. The pos++ at
                // the top of the loop then skips over that length character.
                chunkLength = pool[pos].code
                continue
            }
            // Key 98 marks the second pool, so the loop stops when that pool runs out.
            if (key == 98) {
                break
            }
            pool = ""
            poolLength = pool.length
            chunkLength = 22
            pos = -1
            key = 98
        }
        @Suppress("UNCHECKED_CAST")
        return names as Array<String>
    }

    private fun prepareChars(s: String): CharArray {
        val cs: CharArray = s.toCharArray()
        // Only a one-character chunk gets this extra XOR with 0x2e, applied before the key mask.
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x2e).toChar()
        }
        return cs
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles through seven values by position. Index 8 gives 8 % 7 = 1, so mask
            // 79, and with key 82 the character is XORed with 82 xor 79 = 29.
            val mask: Int = when (index % 7) {
                0 -> 9
                1 -> 79
                2 -> 1
                3 -> 91
                4 -> 42
                5 -> 71
                else -> 46
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning returns the shared pooled instance for equal strings.
        return String(chars).intern()
    }
}
