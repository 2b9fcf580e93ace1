/*
 * Reads and writes DownloadConfig values through the HJ interface. The init block first rebuilds
 * six strings from masked chunks, then uses three of them to build the descriptor that serialize
 * and deserialize pass to every encoder and decoder call. Writing hands field output to
 * DownloadConfig.writeSelf. Reading collects a long and a KeyValue by field index, records which
 * ones arrived in a bit mask, and passes that mask to the DownloadConfig constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.HW

object EntrySerializer2 : HJ<DownloadConfig> {
    private val strings: Array<String>

    override val descriptor: GB

    init {
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        // Two encoded blocks of length-prefixed chunks, each masked with its own key
        for ((blob, firstLength, key) in listOf(Triple("", 7, 91), Triple("", 5, 5))) {
            var chunkLength = firstLength
            var offset = 0
            while (true) {
                // The first chunk's length comes from the Triple, and each later length is the
                // code of the char just before that chunk; with firstLength 7, for example, the
                // next length is blob[7].code and that chunk starts at offset 8.
                decoded[count++] = decodeChars(key, prepareChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= blob.length) {
                    break
                }
                chunkLength = blob[offset].code
                offset++
            }
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>

        // Decoded strings 5, 1 and 2 are used here; the two a calls register entries in the same
        // order as the field indices 0 and 1 that deserialize reads.
        val serialDesc = H5(strings[5], this, 2)
        serialDesc.a(strings[1], true)
        serialDesc.a(strings[2], true)
        descriptor = serialDesc
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun serialize(encoder: Hf, value: DownloadConfig) {
        val serialDesc = descriptor
        val output: Hb = encoder.b(serialDesc)
        DownloadConfig.writeSelf(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Hd):DownloadConfig {
        val serialDesc = descriptor
        val appKey = AppDescriptor.getKey()
        var seen = 0
        var longValue = 0L
        var keyValue: KeyValue? = null
        val input: G9 = decoder.e(serialDesc)
        var done = false
        // On this path both fields are read directly, and seen becomes Int.MAX_VALUE so that every
        // bit counts as present.
        if (input.b()) {
            longValue = input.f(serialDesc, 0)
            keyValue = input.b(serialDesc, 1, StringPairSerializer2 as Gj<KeyValue>) as KeyValue?
            seen = Int.MAX_VALUE
            done = appKey != null
        }

        // Indices are read one at a time until -1. When a key is present, each case reads only its
        // own field and sets 1 for field 0 or 2 for field 1, so reading only field 1 gives seen 2.
        while (!done) {
            val index = input.b(serialDesc)
            when (index) {
                -1 -> break
                0 -> {
                    longValue = input.f(serialDesc, 0)
                    seen = seen or 1
                    if (appKey != null) {
                        continue
                    }
                }

                1 -> {
                }

                else -> throw bo(index)
            }
            keyValue = input.b(serialDesc, 1, StringPairSerializer2 as Gj<KeyValue>, keyValue) as KeyValue?
            seen = seen or 2
            if (appKey == null) break
        }
        // Runs once after the loop on every path that does not throw.
        input.a(serialDesc)
        return DownloadConfig(seen, longValue, keyValue, null)
    }

    /**
     * Entry order matches the field indices: HW.b for field 0 and the wrapped
     * StringPairSerializer2 for field 1.
     */
    override fun a(): Array<Gj<*>> {
        val serializers = arrayOfNulls<Gj<*>>(2)
        serializers[0] = HW.b
        serializers[1] = Gx.a(StringPairSerializer2 as Gj<KeyValue>)
        return serializers as Array<Gj<*>>
    }

    /**
     * Only a single-char chunk gets this extra XOR with 0x2a before decodeChars applies the
     * positional mask.
     */
    private fun prepareChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor a mask chosen by its position modulo 7, so positions 0, 7
     * and 14 share a mask. Interning lets equal results share one instance.
     */
    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 122
                1 -> 36
                2 -> 39
                3 -> 40
                4 -> 16
                5 -> 79
                else -> 42
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
