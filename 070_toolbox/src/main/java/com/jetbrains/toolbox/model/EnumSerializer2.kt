/*
 * Converts OsType values to and from their ordinal number, against a descriptor with three entries
 * whose names come from a string table decoded at object load. The init block fills strings before
 * descriptor is built, and descriptor depends on that declaration order. serialize writes
 * value.ordinal, and deserialize looks the read integer up in OsType.values().
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H8
import c.b.d.HL
import c.b.d.HM

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object EnumSerializer2 : HL<OsType> {
    /**
     * Filled once in init. Entries are read by fixed position below, so the table order must stay
     * in step with those indices.
     */
    private val strings: Array<String>

    init {
        // The string table is packed in two segments of length-prefixed chunks
        val obfuscated = arrayOfNulls<String>(7)
        var obfuscatedIndex = 0
        var key = ""
        var firstModulo = key.length
        var moduloToUse = 26
        var decodeKey = 36
        var secondSegment = false
        var firstIndex = -1
        // Each pass takes moduloToUse characters after the current position and decodes them. The
        // character after that chunk gives the next chunk's length. When the first segment ends,
        // the second is loaded with its own length and key, and the loop stops after that one.
        while (true) {
            firstIndex++
            val subStringFrom = key.substring(firstIndex, firstIndex + moduloToUse)
            obfuscated[obfuscatedIndex++] = decodeString(decodeKey, toDecodeChars(subStringFrom))
            firstIndex += moduloToUse
            if (firstIndex < firstModulo) {
                moduloToUse = key[firstIndex].code
            } else if (!secondSegment) {
                secondSegment = true
                key = ""
                firstModulo = key.length
                moduloToUse = 7
                decodeKey = 104
                firstIndex = -1
            } else {
                break
            }
        }
        strings = obfuscated as Array<String>
    }

    override val descriptor: GD = H8(
        strings[0], 3
    ).apply {
        this.a(strings[4], false)
        this.a(strings[6], false)
        this.a(strings[2], false)
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    override fun serialize(encoder: Hh, value: OsType) {
        // Only the ordinal is encoded, so reordering the OsType constants changes what every
        // stored number means.
        encoder.b(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Hf): OsType {
        // An integer outside 0 until values().size throws ArrayIndexOutOfBoundsException instead
        // of returning a value.
        return OsType.values()[decoder.d(descriptor)]
    }

    override fun a(): Array<Gl<*>> {
        return arrayOf()
    }

    private fun toDecodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only a one-character chunk gets this extra XOR before the shared pass in
            // decodeString.
            chars[0] = (chars[0].code xor 0x72).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 characters and is combined with the segment's key, so one
            // character decodes differently by position and by segment.
            val mask = when (index % 7) {
                0 -> 79
                1 -> 101
                2 -> 10
                3 -> 44
                4 -> 59
                5 -> 99
                else -> 114
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
