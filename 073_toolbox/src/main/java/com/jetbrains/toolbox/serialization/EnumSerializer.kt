/*
 * Converts ActionType to and from one integer, its ordinal. serialize hands value.ordinal and the
 * descriptor to the encoder, and deserialize indexes ActionType.values() with the integer the
 * decoder returns. The descriptor is built in the init block from names in strings. loadStrings
 * fills that table once, when the object initializes, by passing each length-prefixed chunk
 * through xorChars and then decodeString.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.b.FL
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.Hf

/**
 * Serializes and deserializes [ActionType] by serializing the ordinal.
 */
object EnumSerializer : GT<ActionType> {
    override val descriptor: FL
    /**
     * This has to stay above the init block: Kotlin runs property initializers and init blocks in
     * source order, so init would otherwise read strings before loadStrings fills it.
     */
    private val strings = loadStrings()
    init {
        // The count 4 given here matches the four a(...) calls that follow.
        descriptor = Hf(strings[4], 4).apply {
            a(strings[2], false)
                a(strings[7], false)
                a(strings[6], false)
                a(strings[3], false) }
    }

    override fun b(): Array<Ft<*>> {
        return GU.a(this)
    }

    override fun serialize(encoder: Gp, value: ActionType) {
        encoder.b(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Gn): ActionType {
        // An integer outside 0 until values().size throws ArrayIndexOutOfBoundsException, and
        // reordering ActionType constants changes which constant a stored number means.
        return ActionType.values()[decoder.d(descriptor)]
    }


    override fun a(): Array<Ft<*>> {
        return arrayOf()
    }

private fun xorChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2)
                chars[0] = (chars[0].toInt() xor 0x11).toChar()
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 chars, so index 9 uses the mask of index 2; each char
                // is XORed with key xor mask.
                val mask = when (i % 7) {
                    0 -> 99
                    1 -> 27
                    2 -> 87
                    3 -> 84
                    4 -> 114
                    5 -> 7
                    else -> 17
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Array of decoded strings, read from two encoded blocks of length-prefixed chunks.
         */
        private fun loadStrings(): Array<String> {
            val strings = arrayOfNulls<String>(8)
            val encodedStrings = ""

            var encoded = encodedStrings
            var stringsIndex = 0
            var encodedLen = encoded.length
            var stringLen = 7
            var secondBlock = false

            var i = -1
            var key = 51
            while (true) {
                // i starts at -1, so this increment lands on 0 for the first chunk; for later
                // chunks it steps past the length char read below.
                i++
                val chars = xorChars(encoded.substring(i, i + stringLen))

                strings[stringsIndex++] = decodeString(key, chars)
                i += stringLen

                if (i < encodedLen) {
                    // the length of the next chunk precedes it
                    stringLen = encoded[i].toInt()
                    continue
                }

                if (secondBlock)
                    break

                secondBlock = true
                key = 116
                stringLen = 8
                encoded = ""
                encodedLen = encoded.length

                i = -1

            }
            // The cast holds only if the two blocks together yield exactly eight chunks; a ninth
            // chunk would throw on the array store.
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

}
