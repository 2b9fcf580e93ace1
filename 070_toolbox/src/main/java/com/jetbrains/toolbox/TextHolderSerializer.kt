/*
 * Converts TextSetting values to and from an encoded form through a descriptor with one field. The
 * init block rebuilds five strings from two keyed blocks and builds the descriptor from two of
 * them, so it finishes before deserialize or serialize can run. deserialize collects field 0 and a
 * bit mask of the fields read, then passes both to the TextSetting constructor. serialize hands
 * field writing to TextSetting.write, between opening and closing calls on the encoder's output.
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
import c.b.d.HL
import c.b.d.HM
import c.b.d.In

object TextHolderSerializer : HL<TextSetting> {

    override val descriptor: GD
    /**
     * Filled once in init. Afterwards only entries 1 and 4 are read, by the descriptor setup.
     */
    private val decodedStrings: Array<String>

    init {
        // Each block is a run of length-prefixed chunks; every chunk decodes to one string.
        val tempDecodedStrings = arrayOfNulls<String>(5)
        var currentIndex = 0
        var block = ""
        var chunkLength = 5
        var currentKey = 122
        var lastBlock = false
        // Starting at -1 makes the increment at the top of the loop land on 0 for the first chunk.
        // For every later chunk it steps past the one-character length prefix.
        var offset = -1
        while (true) {
            offset++
            tempDecodedStrings[currentIndex++] = decrypt(currentKey, toChars(block.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < block.length) {
                // The next chunk's length is the char code stored just after the current chunk.
                chunkLength = block[offset].code
            } else if (lastBlock) {
                break
            } else {
                // the remaining strings come from a second block with its own key
                block = ""
                chunkLength = 7
                currentKey = 95
                offset = -1
                lastBlock = true
            }
        }
        @Suppress("UNCHECKED_CAST")
        val strings = tempDecodedStrings as Array<String>
        decodedStrings = strings
        descriptor = H7(decodedStrings[4], this, 1).apply { a(decodedStrings[1], false) }
    }

    override fun a(): Array<Gl<*>> = arrayOf(In.b)

    override fun deserialize(decoder: Hf): TextSetting {
        // bit mask of the fields that were read
        var output = 0
        var stringPlaceholder: String? = null
        val descriptor: c.b.b.GD = this.descriptor
        val inputStream: Ha = decoder.e(descriptor)
        if (inputStream.b()) {
            // sequential input: the single field comes first, no indices
            stringPlaceholder = inputStream.i(descriptor, 0)
            // Int.MAX_VALUE has every bit set, so in this branch the mask reports every field as
            // present.
            output = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = inputStream.b(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        stringPlaceholder = inputStream.i(descriptor, 0)
                        // Bit 0 marks field 0 as read. If the field appears twice, the mask stays
                        // 1 and the later value wins.
                        output = output or 1
                    }
                    else -> throw bo(index)
                }
            }
        }
        inputStream.a(descriptor)
        return TextSetting(output, stringPlaceholder, null)
    }

    override fun serialize(encoder: Hh, obj: TextSetting) {
        val desc = descriptor
        val internalOutput: c.b.c.Hd = encoder.b(desc)
        TextSetting.write(obj, internalOutput, desc)
        internalOutput.a(desc)
    }

    override fun b(): Array<Gl<*>> = HM.a(this)

    private fun toChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only a single-character chunk gets the extra xor with 9. Longer chunks reach decrypt
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Masks repeat every seven positions: index 7 reuses the mask of index 0, and index 8
            // reuses that of index 1.
            val mask = when (index % 7) {
                0 -> 74
                1 -> 55
                2 -> 88
                3 -> 17
                4 -> 8
                5 -> 111
                else -> 9
            }
            // Each character is xored with key xor mask. For example, key 122 and mask 74 give 48
            // at index 0. XOR undoes itself, so repeating the step restores the input.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
