/*
 * Converts ServerOptions to and from an encoded form as a serializer object with a four-element
 * descriptor. The descriptor's element names come from a string table built once, when the object
 * is first used. serialize opens an output for the descriptor, lets ServerOptions.write fill it,
 * then makes a final call on that output. deserialize reads two Boolean and two String? elements
 * by index, records which ones arrived as bits in a mask, and builds a ServerOptions from them.
 * The descriptor's element order, the entries returned by a() and the indexes used in deserialize
 * must stay in step.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HF
import c.b.d.HL
import c.b.d.HM
import c.b.d.In

object DataSerializer : HL<ServerOptions> {
    /**
     * Built once, when the object is initialised. The packed text is cut into pieces: the first
     * piece is five chars long, and each later piece's length is the code of the char just after
     * the previous piece. Each piece becomes one entry of the eight-slot array.
     */
    private val strings: Array<String> = run {
        val result = Array(8) { "" }
        var arrayIndex = 0
        var prefix = ""
        var prefixLength = prefix.length
        var offset = 5
        var seed = 30
        var lastPart = false
        var i = -1
        while (true) {
            i++
            result[arrayIndex++] = decodeString(seed, prepareKey(prefix.substring(i, i + offset)))
            i += offset
            if (i < prefixLength) {
                offset = prefix[i].code
                continue
            }
            if (lastPart) break
            // the second packed block is decoded with another seed
            prefix = ""
            prefixLength = prefix.length
            offset = 7
            seed = 96
            lastPart = true
            i = -1
        }
        result
    }

    /**
     * Element indexes 0 to 3 follow the order of these calls, so reordering them changes which
     * field each index in deserialize fills.
     */
    override val descriptor: GD = H7(strings[1], this, 4).apply {
        a(strings[4], false)
        a(strings[7], false)
        a(strings[2], false)
        a(strings[3], false)
    }

    override fun serialize(encoder: Hh, value: ServerOptions) {
        val desc = descriptor
        val output = encoder.b(desc)
        // ServerOptions.write must fill the output before the final call on it.
        ServerOptions.write(value, output, desc)
        output.a(desc)
    }
    override fun deserialize(decoder: Hf): ServerOptions {
        var specifiedFields: Int = 0
        var excludeStrings: Boolean = false
        var excludeSettings: Boolean = false
        var originalClientCmd: String? = null
        var clientArgsList: String? = null
        run {
            val descriptors = ConfigReader.getDescriptors()
            val descriptors1 = descriptors
            val desc = descriptor
            val input = decoder.e(desc)
            // When input.b() is true, all four elements are read straight by index and the mask is
            // set to Integer.MAX_VALUE, which marks every field as present.
            val sequential = input.b()
            if (sequential) {
                excludeStrings = input.a(desc, 0)
                excludeSettings = input.a(desc, 1)
                originalClientCmd = input.i(desc, 2)
                clientArgsList = input.i(desc, 3)
                specifiedFields = Integer.MAX_VALUE
            }
            if (!sequential || descriptors1 != null) {
                loop@ while (true) {
                    // Otherwise indexes arrive one at a time until -1. Each element read sets its
                    // own bit: 1, 2, 4 and 8 for elements 0 to 3. Reading elements 0 and 3 leaves
                    // specifiedFields at 9. An index outside 0 to 3 throws bo.
                    val readIndex: Int = input.b(desc)
                    when (readIndex) {
                        -1 -> break@loop
                        0 -> {
                            excludeStrings = input.a(desc, 0)
                            specifiedFields = specifiedFields or 1
                            if (descriptors1 == null) continue@loop
                            readIndex
                        }
                        1 -> 1
                        2 -> 2
                        3 -> 3
                        else -> throw bo(readIndex)
                    }
                    if (readIndex <= 1) {
                        excludeSettings = input.a(desc, 1)
                        specifiedFields = specifiedFields or 2
                        if (descriptors1 == null) continue@loop
                    }
                    if (readIndex <= 2) {
                        originalClientCmd = input.i(desc, 2)
                        specifiedFields = specifiedFields or 4
                        if (descriptors1 == null) continue@loop
                    }
                    clientArgsList = input.i(desc, 3)
                    specifiedFields = specifiedFields or 8
                    if (descriptors1 != null) break@loop
                }
            }
            input.a(desc)
            // Fields that were never read stay false or null, and the mask records which ones were
            // actually supplied.
            return ServerOptions(specifiedFields, excludeStrings, excludeSettings, originalClientCmd, clientArgsList, null)
        }
    }
    /**
     * One entry per element, in descriptor order. The first two share one value and the last two
     * share another, matching the two Boolean and the two String? elements.
     */
    override fun a(): Array<Gl<*>> {
        return arrayOf(HF.b, HF.b, In.b, In.b)
    }
    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    private fun prepareKey(str: String): CharArray {
        val chars = str.toCharArray()
        // A one-char piece gets an extra XOR with 41 before the shared decoding step.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 41).toChar()
        }
        return chars
    }

    private fun decodeString(seed: Int, key: CharArray): String {
        var index = 0
        val length = key.size
        while (index < length) {
            val xorByte = key[index].code
            // The mask repeats every seven chars and is combined with the seed. At index 9, 9 % 7
            // = 2 picks 126, and with seed 30 the char is XORed with 126 xor 30 = 96.
            val mask = when (index % 7) {
                0 -> 46
                1 -> 36
                2 -> 126
                3 -> 69
                4 -> 59
                5 -> 114
                else -> 41
            }
            key[index] = (xorByte xor (mask xor seed)).toChar()
            index++
        }
        // The results are interned, so equal entries share one String instance.
        return String(key).intern()
    }
}
