/*
 * Reads and writes RecentProjectsConfig as a structure of three indexed elements: two String?
 * values at indices 0 and 1 and a Boolean at index 2. serialize opens a composite output from the
 * encoder and delegates the field writes to RecentProjectsConfig.writeSelf. deserialize reads the
 * fields itself and records which ones it saw in a bit mask that it hands to the constructor. The
 * descriptor names come from strings, which loadStrings decodes once through xorChars and
 * decodeString, so strings must be initialized before the init block that uses it.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GN
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

object FlaggedPairSerializer : GT<RecentProjectsConfig> {
    override val descriptor: FL
    private val strings = loadStrings()
    init {
        // Three elements are added, matching the count 3; each passes true, where
        // StringPairSerializer passes false.
        descriptor = He(strings[1], this, 3).apply {
            a(strings[3], true)
                a(strings[5], true)
                a(strings[2], true) }
    }

    override fun b(): Array<Ft<*>> {
        return GU.a(this)
    }

    override fun serialize(encoder: Gp, value: RecentProjectsConfig) {
        val compositeOutput = encoder.b(descriptor)
        // writeSelf writes into the composite output returned by encoder.b, and the a(descriptor)
        // call on that output comes after the writes.
        RecentProjectsConfig.writeSelf(value, compositeOutput, descriptor)
        compositeOutput.a(descriptor)
    }

    override fun deserialize(decoder: Gn): RecentProjectsConfig {
        var i0: String? = null
        var i1: String? = null
        var i2 = false
        var bitMask0 = 0x0
        val inputClass = decoder.e(descriptor)
        // When inputClass.b() is true, the fields are read in index order with no index loop, and
        // 0x7fffffff sets every bit so all three count as present.
        if (inputClass.b()) {
            i0 = inputClass.i(descriptor, 0)
            i1 = inputClass.i(descriptor, 1)
            i2 = inputClass.a(descriptor, 2)
            bitMask0 = 0x7fffffff
        }
        else {
            // Indices may arrive in any order until -1, and a repeated index overwrites the
            // earlier value. For example, input holding only indices 0 and 2 gives bitMask0 = 1 or
            // 4 = 5, leaves i1 null and leaves bit 1 clear.
            loop@ while (true) {
                when (val i = inputClass.b(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        i0 = inputClass.i(descriptor, 0)
                        bitMask0 = bitMask0 or (1 shl 0)
                    }
                    1 -> {
                        i1 = inputClass.i(descriptor, 1)
                        bitMask0 = bitMask0 or (1 shl 1)
                    }
                    2 -> {
                        i2 = inputClass.a(descriptor, 2)
                        bitMask0 = bitMask0 or (1 shl 2)
                    }
                    else -> throw bn(i)
                }
            }
        }
        inputClass.a(descriptor)
        // the bit mask tells the constructor which fields were present
        return RecentProjectsConfig(bitMask0, i0, i1, i2, null)
    }


    override fun a(): Array<Ft<*>> {
        // There is one entry per element, in index order: Hv.b at 0 and 1 for the two String?
        // fields, and GN.b at 2 for the Boolean.
        return arrayOf<Ft<*>>(Hv.b, Hv.b, GN.b)
    }

private fun xorChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2)
                // Only single-char chunks get this XOR with 3; longer ones pass through unchanged.
                chars[0] = (chars[0].toInt() xor 3).toChar()
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 25
                    1 -> 72
                    2 -> 110
                    3 -> 78
                    4 -> 19
                    5 -> 9
                    else -> 3
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Array of decoded strings, read from two encoded blocks of length-prefixed chunks.
         */
        private fun loadStrings(): Array<String> {
            val strings = arrayOfNulls<String>(7)
            val encodedStrings = ""

            var encoded = encodedStrings
            var stringsIndex = 0
            var encodedLen = encoded.length
            var stringLen = 7
            var secondBlock = false

            var i = -1
            var key = 114
            while (true) {
                i++
                val chars = xorChars(encoded.substring(i, i + stringLen))

                strings[stringsIndex++] = decodeString(key, chars)
                i += stringLen

                // The chunk ends at i. If more input remains, the char at i gives the next length:
                // a chunk of length 7 starting at 0 leaves its length char at 7, and the next
                // chunk starts at 8.
                if (i < encodedLen) {
                    // the length of the next chunk precedes it
                    stringLen = encoded[i].toInt()
                    continue
                }

                if (secondBlock)
                    break

                secondBlock = true
                key = 25
                stringLen = 24
                encoded = ""
                encodedLen = encoded.length

                i = -1

            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

}
