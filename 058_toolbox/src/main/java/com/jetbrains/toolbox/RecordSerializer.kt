/*
 * Implements Hy for InstallationRecord over a three-slot descriptor whose name and slot names come
 * from a decoded string table. Encoding calls encoder.a(descriptor) to get a Gd. It then lets
 * InstallationRecord.writeSelf fill the Gd and finishes with output.a on the same descriptor.
 * Decoding gets a Ga and either reads all three slots in order or loops over the indices the input
 * reports. A bit mask records which slots arrived and is passed to the InstallationRecord
 * constructor.
 */
package com.jetbrains.toolbox

import b.b.Ga
import b.b.Gd
import b.b.Ge
import b.b.Gj
import b.b.Gn
import b.b.Gp
import b.b.YM
import b.b.b.H8
import b.b.b.HU
import b.b.b.Hy
import b.b.b.Hz

object RecordSerializer : Hy<InstallationRecord> {
    // Decoded from two length-prefixed blobs, each with its own key
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        // This table must stay declared above descriptor, because object properties initialize top
        // to bottom and descriptor reads entries 5, 1, 0 and 2. It has nine entries: an 11-char
        // first piece under key 100, then a 3-char first piece under key 103.
        val result = arrayOfNulls<String>(9)
        var count = 0
        var encrypted = ""
        var length = 11
        var key = 100
        var startOffset = 0
        var secondPart = false
        while (true) {
            result[count++] = decryptString(key, toXorChars(encrypted.substr(startOffset, length)))
            startOffset += length
            if (startOffset < encrypted.length) {
                length = encrypted[startOffset].code
                startOffset++
            } else if (!secondPart) {
                secondPart = true
                encrypted = ""
                length = 3
                key = 103
                startOffset = 0
            } else {
                break
            }
        }
        result as Array<String>
    }

    /**
     * The slot count 3 matches the three names added here and the three entries returned by b().
     */
    private val descriptor: Gp = HU(strings[5], RecordSerializer, 3).apply {
        this.a(strings[1], false)

        this.a(strings[0], false)

        this.a(strings[2], false)
    }

    override fun a(): Gp {
        return descriptor
    }

    override fun a(encoder: Gj, value: InstallationRecord) {
        val output: Gd = encoder.a(descriptor)
        InstallationRecord.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun a(decoder: Ge): InstallationRecord {
        var seen = 0
        var first: String? = null
        var second: String? = null
        var third: String? = null
        val input: Ga = decoder.a(descriptor)
        // When input.c() is true, all three slots are read in index order and seen becomes
        // Int.MAX_VALUE, with every low bit set.
        if (input.c()) {
            first = input.i(descriptor, 0)
            second = input.i(descriptor, 1)
            third = input.i(descriptor, 2)
            seen = Int.MAX_VALUE
        } else {
            while (true) {
                // Each index sets its own bit. For indices 2, 0, then -1, seen ends as 4 or 1 = 5
                // and second stays null. Any index outside 0..2 throws YM.
                when (val index = input.b(descriptor)) {
                    -1 -> break
                    0 -> {
                        first = input.i(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        second = input.i(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        third = input.i(descriptor, 2)
                        seen = seen or 4
                    }
                    else -> throw YM(index)
                }
            }
        }
        input.a(descriptor)
        // The last constructor argument is always null here.
        return InstallationRecord(seen, first, second, third, null)
    }

    override fun a(decoder: Ge, value: InstallationRecord): InstallationRecord {
        // Delegates to Hz.a with this serializer, the decoder and the prior value.
        return Hz.a(this, decoder, value)
    }

    override fun b(): Array<Gn<*>> {
        // Returns one H8.b per slot, in the same order as the descriptor's three names.
        return arrayOf<Gn<*>>(H8.b, H8.b, H8.b)
    }

    /**
     * Used for both blobs, with only the key differing. Each char is xored with key xor a value
     * that cycles every 7 positions.
     */
    private fun decryptString(key: Int, chars: CharArray): String {
        chars.indices.forEach { i ->
            val l = key xor when (i % 7) {
                0 -> 47
                1 -> 24
                2 -> 28
                3 -> 123
                4 -> 89
                5 -> 24
                else -> 112
            }
            chars[i] = (chars[i].code xor l).toChar()
        }
        return String(chars).intern()
    }

    private fun String.substr(start: Int, len: Int): String {
        return substring(start, start + len)
    }

    private fun toXorChars(value: String): CharArray {
        return value.toCharArray().also {
            if (it.size < 2) {
                val mask = 112
                it[0] = (it[0].code xor mask).toChar()
            }
        }
    }
}
