/*
 * Reads and writes StringPair as a two-element structure, with first at index 0 and second at
 * index 1. serialize opens a composite output from the encoder and lets StringPair.write emit both
 * fields. deserialize reads the elements back either in fixed order or by looping over indices,
 * and fails if either field never arrived. The descriptor names come from this object's own
 * strings table, while the error messages use StringPair.strings.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.b.FL
import c.b.bm
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

/**
 * Serializes and deserializes [StringPair].
 */
object StringPairSerializer : GT<StringPair> {
    override val descriptor: FL
    private val strings = loadStrings()
    init {
        // The count 2 matches the two a(...) calls, the first for index 0 and the second for index
        // 1.
        descriptor = He(strings[3], this, 2).apply {
            a(strings[2], false)
                a(strings[0], false) }
    }

    override fun b(): Array<Ft<*>> {
        return GU.a(this)
    }

    override fun serialize(encoder: Gp, value: StringPair) {
        val compositeOutput = encoder.b(descriptor)
        // write emits elements 0 and 1 into the output returned by encoder.b, before the
        // a(descriptor) call.
        StringPair.write(value, compositeOutput, descriptor)
        compositeOutput.a(descriptor)
    }

    override fun deserialize(decoder: Gn): StringPair {
        var i0: String? = null
        var i1: String? = null
        val inputClass = decoder.e(descriptor)
        // When inputClass.b() is true, both elements are read in index order with no -1 check.
        if (inputClass.b()) {
            i0 = inputClass.i(descriptor, 0)
            i1 = inputClass.i(descriptor, 1)
        }
        else {
            loop@ while (true) {
                // Indices arrive in any order until -1. A repeated index keeps the last value, and
                // any index other than 0 or 1 throws bn(i).
                when (val i = inputClass.b(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        i0 = inputClass.i(descriptor, 0)
                    }
                    1 -> {
                        i1 = inputClass.i(descriptor, 1)
                    }
                    else -> throw bn(i)
                }
            }
        }
        // This runs before the null checks below, so a missing field throws only after this call.
        inputClass.a(descriptor)
        // For example, input with only index 1 leaves i0 null, so construction throws bm with
        // StringPair.strings[7]; a missing index 1 uses StringPair.strings[0].
        return StringPair(
            i0 ?: throw bm(StringPair.strings[7]),
            i1 ?: throw bm(StringPair.strings[0])
        )
    }


    override fun a(): Array<Ft<*>> {
        // There is one Hv.b per element, in index order, since both fields are Strings.
        return arrayOf<Ft<*>>(Hv.b, Hv.b)
    }

private fun xorChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2)
                // Only single-char chunks get this XOR with 0x52.
                chars[0] = (chars[0].toInt() xor 0x52).toChar()
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 57
                    1 -> 123
                    2 -> 86
                    3 -> 27
                    4 -> 55
                    5 -> 41
                    else -> 82
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Array of decoded strings, read from two encoded blocks of length-prefixed chunks.
         */
        private fun loadStrings(): Array<String> {
            val strings = arrayOfNulls<String>(6)
            val encodedStrings = ""

            var encoded = encodedStrings
            var stringsIndex = 0
            var encodedLen = encoded.length
            var stringLen = 7
            var secondBlock = false

            var i = -1
            var key = 63
            while (true) {
                i++
                val chars = xorChars(encoded.substring(i, i + stringLen))

                strings[stringsIndex++] = decodeString(key, chars)
                i += stringLen

                if (i < encodedLen) {
                    // the length of the next chunk precedes it
                    stringLen = encoded[i].toInt()
                    continue
                }

                // Reaching this point a second time ends the loop; the first time, the code below
                // switches to the second block with key 11.
                if (secondBlock)
                    break

                secondBlock = true
                key = 11
                stringLen = 7
                encoded = ""
                encodedLen = encoded.length

                i = -1

            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

}
