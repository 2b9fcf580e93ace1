/*
 * Reads and writes ProductPage values through the HJ interface in the same way as
 * EntrySerializer2, but with three fields: a string, a long and a list of TextPair. The init block
 * rebuilds seven strings from masked chunks and builds the descriptor from four of them. Writing
 * hands the fields to ProductPage.writeSelf. Reading fills the three fields by index and records
 * which ones were read in a bit mask passed to the ProductPage constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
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
import c.b.d.Hj
import c.b.d.Il

object RecordSerializer : HJ<ProductPage> {
    private val strings: Array<String>

    override val descriptor: GB

    init {
        // Seven slots are filled across both blocks, and the cast after the loop assumes every one
        // of them is set.
        val decoded = arrayOfNulls<String>(7)
        var count = 0
        // Two encoded blocks of length-prefixed chunks, each masked with its own key
        for ((blob, firstLength, key) in listOf(Triple("", 7, 16), Triple("", 9, 53))) {
            var chunkLength = firstLength
            var offset = 0
            while (true) {
                // After the first chunk, each length is the code of the char just before its
                // chunk; with firstLength 7, for example, the second length is blob[7].code.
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

        // Decoded strings 3, 1, 2 and 5 are used here; the a calls each pass false and register
        // entries in the order of field indices 0, 1 and 2.
        val serialDesc = H5(strings[3], this, 3)
        serialDesc.a(strings[1], false)
        serialDesc.a(strings[2], false)
        serialDesc.a(strings[5], false)
        descriptor = serialDesc
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun serialize(encoder: Hf, value: ProductPage) {
        val serialDesc = descriptor
        val output: Hb = encoder.b(serialDesc)
        ProductPage.writeSelf(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Hd): ProductPage {
        val serialDesc = descriptor
        var seen = 0
        var key: String? = null
        val appKey = AppDescriptor.getKey()
        var timeSeconds = 0L
        var texts: List<TextPair>? = null
        val input: G9 = decoder.e(serialDesc)
        var done = false
        // On this path all three fields are read in index order, and seen becomes Int.MAX_VALUE.
        if (input.b()) {
            key = input.i(serialDesc, 0)
            timeSeconds = input.f(serialDesc, 1)
            texts = input.a(serialDesc, 2, Hj(StringPairSerializer3 as Gj<TextPair>)) as List<TextPair>?
            seen = Int.MAX_VALUE
            done = appKey != null
        }

        while (!done) {
            val index = input.b(serialDesc)
            // decodeTime marks that the shared block below must read the long field at index 1.
            var decodeTime = false
            when (index) {
                -1 -> break
                0 -> {
                    key = input.i(serialDesc, 0)
                    seen = seen or 1
                    if (appKey != null) {
                        continue
                    }
                    decodeTime = true
                }
                1 -> decodeTime = true
                // Index 2 skips the long read and goes straight to the list read below.
                2 -> {}
                else -> throw bo(index)
            }
            if (decodeTime) {
                timeSeconds = input.f(serialDesc, 1)
                seen = seen or 2
                if (appKey != null) {
                    continue
                }
            }

            // With a key present, each index reads only its own field and seen collects 1, 2 and
            // 4; reading only the key and the list, for example, gives seen 5.
            texts = input.a(serialDesc, 2, Hj(StringPairSerializer3 as Gj<TextPair>), texts) as List<TextPair>?
            seen = seen or 4
            if (appKey == null) break
        }

        input.a(serialDesc)
        return ProductPage(seen, key, timeSeconds, texts, null)
    }

    override fun a(): Array<Gj<*>> {
        // Order matches the field indices: Il.b for the key string, HW.b for the seconds, and Hj
        // over StringPairSerializer3 for the list.
        return arrayOf<Gj<*>>(Il.b as Gj<*>, HW.b as Gj<*>, Hj(StringPairSerializer3 as Gj<TextPair>))
    }

    private fun prepareChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only a one-char chunk gets the extra XOR with 0x23 before the positional mask.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x23).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        // Uses the same positional scheme as EntrySerializer2.decodeChars but with this file's own
        // mask table; applying the XOR twice with the same key restores the input.
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 85
                1 -> 55
                2 -> 99
                3 -> 110
                4 -> 69
                5 -> 64
                else -> 35
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
