/*
 * Converts a ReorderLocalTools value to and from its serial form, whose one field is a list of
 * elements handled by AppChannelSerializer. Writing goes through ReorderLocalTools.write. Reading
 * happens here: a bit mask tracks which fields were seen and is passed to the constructor together
 * with the list. init fills the string table before the descriptor is created from it.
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
import com.jetbrains.toolbox.serialization.AppChannelSerializer

/**
 * Serializer for [ReorderLocalTools].
 */
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object ListWrapperSerializer : HJ<ReorderLocalTools> {

    private val strings: Array<String>

    override val descriptor: GB

    override fun b(): Array<Gj<*>> = super.b()

    override fun serialize(encoder: Hf, value: ReorderLocalTools) {
        val serialDesc = descriptor
        // ed wraps the whole write. ReorderLocalTools.write fills it, and ed.a(serialDesc) is
        // called on it last.
        val ed = encoder.b(serialDesc)
        ReorderLocalTools.write(value, ed, serialDesc)
        ed.a(serialDesc)
    }

    override fun deserialize(decoder: Hd): ReorderLocalTools {
        // Flag consulted after each decoding step to pick the next branch
        val flags = BranchFlags.current()
        val serialDesc = descriptor
        var mask = 0
        var list: List<*>? = null
        val composite: G9 = decoder.e(serialDesc)
        run {
            // If composite.b() is true, index 0 is read directly and mask is set to Int.MAX_VALUE,
            // with all bits on. A null flag then returns past the loop.
            if (composite.b()) {
                list = composite.a(serialDesc, 0, Hj(AppChannelSerializer))
                mask = Int.MAX_VALUE
                if (flags == null) return@run
            }
            // Each pass takes the next index. -1 exits, 0 reads the list with the earlier value
            // passed along, and anything else throws bo. Under a non-null flag the loop ends after
            // the first list read.
            while (true) {
                when (val index = composite.b(serialDesc)) {
                    -1 -> break
                    0 -> {
                        list = composite.a(serialDesc, 0, Hj(AppChannelSerializer), list)
                        mask = mask or 1
                        if (flags != null) break
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Runs after both reading paths, just before the object is constructed.
        composite.a(serialDesc)
        return ReorderLocalTools(mask, list, null)
    }

    // Serializers of the fields, in declaration order
    override fun a(): Array<Gj<*>> {
        // The single entry matches the descriptor's field count of 1 and the serializer used in
        // deserialize.
        return arrayOf<Gj<*>>(Hj(AppChannelSerializer))
    }

    init {
        // Decodes the string table from two XOR-encoded blobs split into length-prefixed segments
        @Suppress("UNCHECKED_CAST")
        val decoded = arrayOfNulls<String>(5) as Array<String>
        // Counts the filled slots. The total segment count across both blobs has to equal the
        // array's five slots, or it overflows or leaves nulls.
        var count = 0
        var blob = ""
        var blobLength = blob.length
        // This is only the first segment's length. Each later length is read from the character in
        // front of its segment.
        var segmentLength = 7
        var key = 90
        var onSecondBlob = false
        var pos = -1
        while (true) {
            // Steps from -1 to 0, or over the length character, so the substring starts at the
            // segment's first character.
            pos++
            decoded[count++] = decodeString(key, prepareChars(blob.substring(pos, pos + segmentLength)))
            pos += segmentLength
            // Characters left in the blob mean another length-prefixed segment. When the blob runs
            // out, the loop moves to the second blob once, starting with length 17 and key 56, and
            // ends after it.
            if (pos < blobLength) {
                segmentLength = blob[pos].code
                continue
            }
            if (onSecondBlob) break
            blob = ""
            blobLength = blob.length
            segmentLength = 17
            key = 56
            onSecondBlob = true
            pos = -1
        }
        strings = decoded

        // strings[3] and the count of 2… the count of 1 here agrees with the one a(...) call in
        // apply.
        this.descriptor = H5(strings[3], this, 1)
            .apply {
                a(strings[1], false)
            }
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only single-character segments get this extra XOR. Any longer segment is left for
        // decodeString alone.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x61).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        var i = 0
        while (i < chars.size) {
            // Masks repeat with period seven. For example, index 10 gives 10 % 7 = 3, so that
            // character is XORed with key xor 55.
            val mask = when (i % 7) {
                0 -> 90
                1 -> 60
                2 -> 45
                3 -> 55
                4 -> 9
                5 -> 33
                else -> 97
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
            i++
        }
        // Interning makes equal decoded strings share the JVM's pooled instance.
        return String(chars).intern()
    }

}
