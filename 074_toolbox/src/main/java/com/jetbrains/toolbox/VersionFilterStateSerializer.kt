/*
 * Converts VersionFilterState to and from an encoded form through a seven-element descriptor.
 * serialize opens a structure on the encoder, lets VersionFilterState.write emit the fields and
 * then closes it. deserialize opens a structure on the decoder and reads the elements either in
 * one fixed pass or by index in any order. It then closes the structure and builds the state with
 * a bitmask of the indices it saw. The descriptor's element order, the serializer list from a()
 * and the index cases in deserialize must stay aligned.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.a.Ii
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IX
import c.b.c.IZ
import c.b.d.I5
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Jo
import c.b.d.Ju
import c.b.d.Jv
import com.jetbrains.toolbox.model.ReleaseNote
import com.jetbrains.toolbox.model.ReleaseNoteSerializer

object VersionFilterStateSerializer : Ju<VersionFilterState> {
    private val strings: Array<String> = decodeStrings()

    /**
     * Element names are registered for indices 0 to 6, each with true as the second argument; the
     * 7 passed to JQ is the element count and must match these calls.
     */
    override val descriptor: Im = JQ(strings[4], this, 7).apply {
        a(strings[9], true)
        a(strings[0], true)
        a(strings[8], true)
        a(strings[2], true)
        a(strings[10], true)
        a(strings[5], true)
        a(strings[6], true)
    }

    override fun b(): Array<H5<*>> {
        return Jv.a(this)
    }

    /**
     * Serializers are listed by element index: 0 and 3 use Jo.b, 1 is Ii.a(J7.b), 2 is
     * Ii.a(ReleaseNoteSerializer), 4 is I5 over J7.b, 5 is FeedItemListSerializer and 6 is J7.b.
     */
    override fun a(): Array<H5<*>> {
        return arrayOf(
            Jo.b,
            Ii.a(J7.b),
            Ii.a(ReleaseNoteSerializer),
            Jo.b,
            I5(J7.b),
            FeedItemListSerializer,
            J7.b
        )
    }

    override fun serialize(encoder: I1, value: VersionFilterState) {
        val descriptor: Im = descriptor
        // VersionFilterState.write must run after the structure is opened here and before c.a
        // closes it, and both calls must use the same descriptor.
        val c: IX = encoder.b(descriptor)
        VersionFilterState.write(value, c, descriptor)
        c.a(descriptor)
    }

    override fun deserialize(decoder: IZ): VersionFilterState {
        val descriptor2: Im = descriptor
        var i = 0
        var z = false
        var s: String? = null
        var releaseNote: ReleaseNote? = null
        var z1 = false
        var list: List<String?>? = null
        var feedItemList: FeedItemList? = null
        var s1: String? = null
        val b2: IU = decoder.e(descriptor2)
        // When b2.b() is true, all seven elements are read in index order without lookups, and i
        // becomes Int.MAX_VALUE, so every presence bit is set.
        if (b2.b()) {
            z = b2.a(descriptor2, 0)
            s = b2.b(descriptor2, 1, J7.b)
            releaseNote = b2.b(descriptor2, 2, ReleaseNoteSerializer)
            z1 = b2.a(descriptor2, 3)
            list = b2.a(descriptor2, 4, I5(J7.b))
            feedItemList = b2.a(descriptor2, 5, FeedItemListSerializer)
            s1 = b2.i(descriptor2, 6)
            i = Int.MAX_VALUE
        } else {
            while (true) {
                // b2.b(descriptor2) returns the next element index, or -1 when none remain. Each
                // case sets bit 1 shl index, so reading only elements 0 and 4 leaves i = 1 or 16 =
                // 17. Any other index throws bo with that index.
                when (val b = b2.b(descriptor2)) {
                    -1 -> break
                    0 -> {
                        z = b2.a(descriptor2, 0)
                        i = i or 1
                    }
                    1 -> {
                        // The value read so far is passed back in, so a repeated element is
                        // decoded with the earlier value at hand.
                        s = b2.b(descriptor2, 1, J7.b, s)
                        i = i or 2
                    }
                    2 -> {
                        releaseNote = b2.b(descriptor2, 2, ReleaseNoteSerializer, releaseNote)
                        i = i or 4
                    }
                    3 -> {
                        z1 = b2.a(descriptor2, 3)
                        i = i or 8
                    }
                    4 -> {
                        list = b2.a(descriptor2, 4, I5(J7.b), list)
                        i = i or 16
                    }
                    5 -> {
                        feedItemList = b2.a(descriptor2, 5, FeedItemListSerializer, feedItemList)
                        i = i or 32
                    }
                    6 -> {
                        s1 = b2.i(descriptor2, 6)
                        i = i or 64
                    }
                    else -> throw bo(b)
                }
            }
        }
        // The structure is closed only after the last read. The bitmask i is then passed as the
        // first constructor argument, followed by the seven values and a trailing null.
        b2.a(descriptor2)
        return VersionFilterState(i, z, s, releaseNote, z1, list, feedItemList, s1, null)
    }

    // Strings are stored encoded in two segments and decoded once when the object loads.
    private fun decodeStrings(): Array<String> {
        // The descriptor uses entry 4 as its name and seven others as element names; entries 1, 3
        // and 7 are not read in this object.
        val result = arrayOfNulls<String>(11)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunk = '\r'.code
        var pos = -1
        var key = 15
        var lastSegment = false
        while (true) {
            pos++
            result[count++] = decode(key, unmask(encoded.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = encoded[pos].code
            } else if (lastSegment) {
                break
            } else {
                encoded = ""
                length = encoded.length
                chunk = '\u000f'.code
                pos = -1
                key = 50
                lastSegment = true
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x13).toChar()
        }
        return chars
    }

    /**
     * With key 15 at index 0, the salt is 12, so that character is XORed with 15 xor 12 = 3.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 12
                1 -> 91
                2 -> 59
                3 -> 39
                4 -> 1
                5 -> 51
                else -> 19
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
