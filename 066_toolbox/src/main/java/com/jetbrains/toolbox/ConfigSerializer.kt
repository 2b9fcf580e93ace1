/*
 * Converts StringRequest values to and from a two-field form: a settings entry at index 0, handled
 * by SettingsSerializer, and a state string at index 1. The shared descriptor declares those two
 * entries and is passed to every encoder and decoder call. serialize leaves the field writing to
 * StringRequest.write, while deserialize reads the fields itself and records which ones arrived in
 * a bit mask. Kotlin runs property initialisers and init blocks in declaration order, so strings
 * is filled before descriptor reads its names.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

internal object ConfigSerializer : HJ<StringRequest> {
    /**
     * The size of 6 caps how many chunks the two blocks may yield, because a seventh chunk would
     * throw ArrayIndexOutOfBoundsException.
     */
    private val strings = Array(6) { "" }

    // Strings are stored XOR-encoded in two blocks and decoded once when the object loads.
    init {
        var count = 0
        var data = ""
        var dataLength = "".length
        var chunkLength = '\u0007'.code
        var offset = -1
        var key = 81
        var lastPart = false
        // Each pass takes one chunk. offset is first bumped past the length character (from -1 to
        // 0 on the first pass), then chunkLength characters are decoded, and if data continues,
        // the character right after the chunk is the next length. E.g. with chunkLength 7 at
        // offset 0 the chunk is data[0..6], offset becomes 7, data[7] gives the next length and
        // the next chunk starts at 8.
        while (true) {
            offset++
            strings[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < dataLength) {
                chunkLength = data[offset].code
                continue
            }
            // When the first block runs out, the variables are reset to the second block's key and
            // first length, and lastPart makes running out a second time end the loop.
            if (lastPart) {
                break
            }
            data = ""
            dataLength = "".length
            chunkLength = '\u0018'.code
            offset = -1
            key = 104
            lastPart = true
        }
    }

    /**
     * The count of 2 given to H5 matches the two a(...) calls and the indices 0 and 1 that
     * deserialize accepts.
     */
    override val descriptor: GB = H5(strings[4], this, 2).also {
        it.a(strings[3], false)
        it.a(strings[5], false)
    }

    /**
     * The first entry is SettingsSerializer, the same serializer deserialize uses for index 0.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(SettingsSerializer, Il.b)
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    /**
     * The output comes from encoder.b(descriptor) and output.a is called only after
     * StringRequest.write, so all field writing happens between those two calls.
     */
    override fun serialize(encoder: Hf, value: StringRequest) {
        val serialDesc = descriptor
        val output = encoder.b(serialDesc)
        StringRequest.write(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Hd): StringRequest {
        var settings: SettingsData? = null
        var state: String? = null
        var bitMask = 0
        val serialDesc = descriptor
        val input = decoder.e(serialDesc)
        // When input.b() is true, both fields are read directly in index order with no index loop,
        // and bitMask becomes Int.MAX_VALUE so every bit reads as set.
        if (input.b()) {
            settings = input.a(serialDesc, 0, SettingsSerializer)
            state = input.i(serialDesc, 1)
            bitMask = Int.MAX_VALUE
        } else {
            // Each pass asks input.b(serialDesc) for the next index: -1 ends reading, 0 or 1
            // stores a field and sets bit 0x1 or 0x2, and anything else throws bo. The inner loop
            // runs once per pass because loopStart is cleared at its end. E.g. if only index 1
            // arrives before -1, settings stays null and bitMask is 0x2.
            mainLoop@ while (true) {
                var loopStart = true
                while (loopStart) {
                    when (val index = input.b(serialDesc)) {
                        -1 -> break@mainLoop
                        0 -> {
                            // The settings read so far is passed as the last argument, so a
                            // repeated index 0 receives the earlier value.
                            settings = input.a(serialDesc, 0, SettingsSerializer, settings)
                            bitMask = bitMask or 0x1
                        }
                        1 -> {
                            state = input.i(serialDesc, 1)
                            bitMask = bitMask or 0x2
                        }
                        else -> throw bo(index)
                    }
                    loopStart = false
                }
            }
        }
        input.a(serialDesc)
        // The fourth constructor argument is always null here.
        return StringRequest(bitMask, settings, state, null)
    }

    /**
     * Only a one-character chunk gets an extra XOR with 0x7a; longer chunks go to decode as plain
     * character arrays.
     */
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7a).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key xor a mask chosen by position mod 7, so the masks repeat
     * every seven characters. E.g. position 8 uses mask 101, and with key 81 it is XORed with 81
     * xor 101 = 52. intern() returns the JVM's shared instance for equal text.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 94
                1 -> 101
                2 -> 101
                3 -> 61
                4 -> 98
                5 -> 110
                else -> 122
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
