/*
 * Serializes and deserializes IdeaPaths as a structure of four string elements. Its init decodes
 * an eight-entry string table and then builds the descriptor from entries of that table, adding
 * four elements with the flag true. serialize opens a structure, hands the elements to
 * IdeaPaths.write and closes it. deserialize reads the elements back into four nullable strings,
 * records which were read in a bitmask and passes both to the IdeaPaths constructor.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.In
import com.jetbrains.toolbox.BaseMessage

object StringQuadSerializer: HL<IdeaPaths> {
    private val strings: Array<String>

    /**
     * Assigned at the end of init, after strings, because its name and element names come from
     * that table.
     */
    override val descriptor:GD

    init {
        // The string table is stored in two blocks of length-prefixed chunks, each block with its own key
        val tmp = Array(8) { "" }
        var tmp_string = ""
        var string_length = tmp_string.length
        var tmp_string_index = 0
        var string_char_int = 17
        var position = -1
        var key = 127
        var second_block = false
        while (true) {
            position = position + 1
            tmp[tmp_string_index++] = decode(key, toXorKey(tmp_string.substring(position, position + string_char_int)))
            position = position + string_char_int
            if (position < string_length) {
                string_char_int = tmp_string[position].code
                continue
            }
            if (second_block)
                break
            tmp_string = ""
            string_length = tmp_string.length
            string_char_int = 16
            position = -1
            key = 25
            second_block = true
        }
        this.strings = tmp
        // H7 receives the descriptor name, this serializer and an element count of 4, matching the
        // four a calls and the four entries returned by a().
        descriptor = H7(
            this.strings[4],
            this,
            4
        ).also {
                it.a(this.strings[5], true)
                it.a(this.strings[6], true)
                it.a(this.strings[2], true)
                it.a(this.strings[0], true)
        }
    }

    /**
     * One In.b serializer per element, in descriptor order.
     */
    override fun a(): Array<Gl<*>> = arrayOf<Gl<*>>(In.b, In.b, In.b, In.b)

    override fun b(): Array<Gl<*>> = HM.a(this)

    override fun serialize(output: Hh, value: IdeaPaths) {
        val output2 = output.b(this.descriptor)
        IdeaPaths.write(value, output2, this.descriptor)
        output2.a(this.descriptor)
    }

    override fun deserialize(decoder: Hf): IdeaPaths {
        // Whether this is null decides how the element loop behaves: non-null reads one element
        // per index, while null reads that index and every later one, then stops.
        val messages: Array<BaseMessage>? = ChannelState.getHolder()
        var port: String? = null
        var installationPath: String? = null
        var binIde: String? = null
        var binDir: String? = null
        var seen: Int = 0
        val input: Ha = decoder.e(this.descriptor)
        var decode_elements = true
        // When input.b() is true, all four elements are read in order and seen becomes
        // Int.MAX_VALUE, so every bit counts as present; if messages is null, the loop still runs
        // afterward.
        if (input.b()) {
            port = input.i(this.descriptor, 0)
            installationPath = input.i(this.descriptor, 1)
            binDir = input.i(this.descriptor, 2)
            binIde = input.i(this.descriptor, 3)
            seen = Int.MAX_VALUE
            if (messages != null) {
                decode_elements = false
            }
        }
        while (decode_elements) {
            val index = input.b(this.descriptor)
            // An index of -1 ends the structure, and indices outside 0..3 are rejected by throwing
            // bo.
            if (index == -1)
                break
            if (index !in 0..3)
                throw bo(index)
            // Without messages, decoding one element also decodes every element after it
            if (index <= 0) {
                port = input.i(this.descriptor, 0)
                // Bits 1, 2, 4 and 8 mark elements 0 to 3; for example, index 2 with messages null
                // reads binDir and binIde and sets seen from 0 to 4 or 8 = 12.
                seen = seen or 1
                if (messages != null)
                    continue
            }
            if (index <= 1) {
                installationPath = input.i(this.descriptor, 1)
                seen = seen or 2
                if (messages != null)
                    continue
            }
            if (index <= 2) {
                binDir = input.i(this.descriptor, 2)
                seen = seen or 4
                if (messages != null)
                    continue
            }
            binIde = input.i(this.descriptor, 3)
            seen = seen or 8
            if (messages == null)
                break
        }
        // Closes the structure opened by decoder.e before the result is built.
        input.a(this.descriptor)
        // Elements never read stay null with their bits clear, and the last constructor argument
        // is always null.
        return IdeaPaths(seen, port, installationPath, binDir, binIde, null)
    }

    private fun toXorKey(obfuscated_string: String): CharArray {
        val tmp = obfuscated_string.toCharArray()
        if(tmp.size < 2)
            // A one-character chunk has its character XORed with 20 first.
            tmp[0] = (tmp[0].code xor 20).toChar()
        return tmp
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // With key 127, index 0 uses mask 86, so such characters are XORed with 127 xor 86 =
            // 41.
            val mask = when (index % 7) {
                0 -> 86
                1 -> 24
                2 -> 36
                3 -> 97
                4 -> 87
                5 -> 30
                else -> 20
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
