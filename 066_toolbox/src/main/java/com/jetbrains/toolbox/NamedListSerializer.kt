/*
 * Converts a ReorderSubitems value to and from its serial form, with three fields: two strings
 * through Il and a list of Il elements. Writing is delegated to ReorderSubitems.write. Reading
 * walks field indices, sets mask bits 1, 2 and 4 as fields arrive, and builds the object from the
 * mask and the three values. The index loop chains its reads, so one index can fill later fields
 * too, depending on the flag.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Hj
import c.b.d.Il

/**
 * Serializer for [ReorderSubitems].
 */
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object NamedListSerializer : HJ<ReorderSubitems> {

    private val strings: Array<String>

    override val descriptor: GB

    override fun b(): Array<Gj<*>> = super.b()

    override fun serialize(encoder: Hf, value: ReorderSubitems) {
        val serialDesc = descriptor
        // ReorderSubitems.write fills this object, and ed.a(serialDesc) is then called on it with
        // the same descriptor.
        val ed = encoder.b(serialDesc)
        ReorderSubitems.write(value, ed, serialDesc)
        ed.a(serialDesc)
    }

    override fun deserialize(decoder: Hd): ReorderSubitems {
        // Flag consulted after each decoding step to pick the next branch
        val flags = BranchFlags.current()
        val serialDesc = descriptor
        var mask = 0
        var first: String? = null
        var second: String? = null
        var list: List<*>? = null
        val composite: G9 = decoder.e(serialDesc)
        run {
            // If composite.b() is true, all three fields are read in index order and mask becomes
            // Int.MAX_VALUE. A null flag then skips the loop entirely.
            if (composite.b()) {
                first = composite.i(serialDesc, 0)
                second = composite.i(serialDesc, 1)
                list = composite.a(serialDesc, 2, Hj(Il))
                mask = Int.MAX_VALUE
                if (flags == null) return@run
            }
            // The loop reads indices until -1, and any unknown index throws bo. Under a non-null
            // flag each pass runs through to the list read and then exits.
            while (true) {
                val index = composite.b(serialDesc)
                // This is reset on every pass. It routes indices 0 and 1 into the shared
                // second-field read below.
                var readSecond = false
                when (index) {
                    -1 -> break
                    // With a null flag, index 0 reads only the first field. Otherwise it goes on
                    // to read the second field and the list.
                    0 -> {
                        first = composite.i(serialDesc, 0)
                        mask = mask or 1
                        if (flags == null) continue
                        readSecond = true
                    }
                    // Index 1 reads the second field. It also reads the list unless the flag is
                    // null.
                    1 -> readSecond = true
                    // Index 2 skips the string reads and goes straight to the list.
                    2 -> {}
                    else -> throw bo(index)
                }
                if (readSecond) {
                    second = composite.i(serialDesc, 1)
                    mask = mask or 2
                    if (flags == null) continue
                }
                // The earlier list is passed along. With a null flag, indices 2 then -1 give mask
                // 4. With a non-null flag, index 1 gives mask 2, then 6, and the loop breaks.
                list = composite.a(serialDesc, 2, Hj(Il), list)
                mask = mask or 4
                if (flags != null) break
            }
        }
        composite.a(serialDesc)
        return ReorderSubitems(mask, first, second, list, null)
    }

    // Serializers of the fields, in declaration order
    override fun a(): Array<Gj<*>> {
        // These are in field order. The third entry is the same Hj(Il) expression that deserialize
        // uses for index 2.
        return arrayOf<Gj<*>>(Il, Il, Hj(Il))
    }

    init {
        // Decodes the string table from two XOR-encoded blobs split into length-prefixed segments
        @Suppress("UNCHECKED_CAST")
        val decoded = arrayOfNulls<String>(7) as Array<String>
        // Counts the filled slots. The segment count across both blobs must equal the seven slots,
        // or the array overflows or keeps nulls.
        var entry = 0
        var blob = ""
        var blobLength = blob.length
        // This is only the first segment's length. Each later length is the code of the character
        // in front of its segment.
        var segmentLength = 7
        var key = 102
        var onSecondBlob = false
        var pos = -1
        while (true) {
            pos++
            decoded[entry++] = decodeString(key, prepareChars(blob.substring(pos, pos + segmentLength)))
            pos += segmentLength
            // When the first blob is used up, the loop moves once to the second blob, starting
            // with length 7 and key 89. It ends when that blob is used up too.
            if (pos < blobLength) {
                segmentLength = blob[pos].code
                continue
            }
            if (onSecondBlob) break
            blob = ""
            blobLength = blob.length
            segmentLength = 7
            key = 89
            onSecondBlob = true
            pos = -1
        }
        strings = decoded

        // The count of 3 matches the three a(...) calls, which take strings[1], [3] and [2] for
        // field indices 0, 1 and 2.
        val descriptor1: H5 = H5(strings[6], this, 3)
        descriptor1.a(strings[1], false)
        descriptor1.a(strings[3], false)
        descriptor1.a(strings[2], false)


        descriptor = descriptor1
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only single-character segments get this extra XOR before decodeString.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6b).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        var i = 0
        while (i < chars.size) {
            // Masks repeat every seven positions. Index 7 wraps back to mask 70, so it is XORed
            // with key xor 70.
            val mask = when (i % 7) {
                0 -> 70
                1 -> 25
                2 -> 53
                3 -> 126
                4 -> 40
                5 -> 114
                else -> 107
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
            i++
        }
        // Equal decoded entries share the JVM's interned instance.
        return String(chars).intern()
    }
}
