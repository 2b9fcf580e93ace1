/*
 * Converts a ReorderManuallyInstalledTools value to and from its serial form, which holds a single
 * field: a list whose elements go through AppChannelSerializer. serialize passes the field writing
 * to ReorderManuallyInstalledTools.write. deserialize reads the list itself and records the fields
 * that arrived as bits in a mask, which it passes to the constructor. init builds the string table
 * first and then the descriptor, because the descriptor takes entries from that table.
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
 * Serializer for [ReorderManuallyInstalledTools].
 */
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object ItemListSerializer : HJ<ReorderManuallyInstalledTools> {

    private val strings: Array<String>

    override val descriptor: GB

    override fun b(): Array<Gj<*>> = super.b()

    override fun serialize(encoder: Hf, value: ReorderManuallyInstalledTools) {
        val serialDesc = descriptor
        // The write call and the closing ed.a(serialDesc) both use this returned object with the
        // same descriptor, in that order.
        val ed = encoder.b(serialDesc)
        ReorderManuallyInstalledTools.write(value, ed, serialDesc)
        ed.a(serialDesc)
    }

    override fun deserialize(decoder: Hd): ReorderManuallyInstalledTools {
        val serialDesc = descriptor
        // Flag consulted after each decoding step to pick the next branch
        val flags = BranchFlags.current()
        var mask = 0
        var list: List<*>? = null
        val composite: G9 = decoder.e(serialDesc)
        run {
            // When composite.b() is true, the field is read straight from index 0 and mask becomes
            // Int.MAX_VALUE, so every bit is set. With a null flag the index loop below is then
            // skipped.
            if (composite.b()) {
                list = composite.a(serialDesc, 0, Hj(AppChannelSerializer))
                mask = Int.MAX_VALUE
                if (flags == null) return@run
            }
            // Otherwise indices come from composite.b(serialDesc). -1 ends reading, 0 reads the
            // list and passes the earlier value as the last argument, and any other index throws
            // bo. Input that yields 0 and then -1 under a null flag ends with mask 1.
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
        // Called once after either reading path and before the object is built.
        composite.a(serialDesc)
        return ReorderManuallyInstalledTools(mask, list, null)
    }

    // Serializers of the fields, in declaration order
    override fun a(): Array<Gj<*>> {
        // This is the same serializer expression that deserialize uses for index 0.
        return arrayOf<Gj<*>>(Hj(AppChannelSerializer))
    }


    init {
        // Decodes the string table from two XOR-encoded blobs split into length-prefixed segments
        @Suppress("UNCHECKED_CAST")
        val decoded = arrayOfNulls<String>(5) as Array<String>
        // Each decoded segment fills the next slot. The segments in both blobs together must match
        // the five slots: more would overflow the array, and fewer would leave nulls behind the
        // unchecked cast.
        var counter = 0
        var blob = ""
        var blobLength = blob.length
        // These are the first blob's starting segment length and key. Every later segment's length
        // is the code of the character just before it.
        var segmentLength = 7
        var key = 110
        var onSecondBlob = false
        var pos = -1
        while (true) {
            // Moves pos from -1 to 0 on a fresh blob, or past the length character, before the
            // segment is cut.
            pos++
            decoded[counter++] = decodeString(key, prepareChars(blob.substring(pos, pos + segmentLength)))
            pos += segmentLength
            // While characters remain, the one at pos gives the next length. Otherwise the loop
            // switches once to the second blob, with its own starting length and key, and stops
            // when that blob is used up.
            if (pos < blobLength) {
                segmentLength = blob[pos].code
                continue
            }
            if (onSecondBlob) break
            blob = ""
            blobLength = blob.length
            segmentLength = 7
            key = 49
            onSecondBlob = true
            pos = -1
        }
        strings = decoded

        // The count of 1 matches the single a(...) call below and the single serializer returned
        // by a().
        val descriptor1 = H5(strings[4], this, 1)
        descriptor1.a(strings[1], false)

        descriptor = descriptor1
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only a one-character segment gets this extra XOR before decodeString. Longer segments
        // pass through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x32).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        var i = 0
        while (i < chars.size) {
            // The mask cycles every seven positions. Position 8 uses 8 % 7 = 1, so its character
            // is XORed with key xor 12.
            val mask = when (i % 7) {
                0 -> 68
                1 -> 12
                2 -> 113
                3 -> 51
                4 -> 11
                5 -> 74
                else -> 50
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
            i++
        }
        // intern returns the JVM's pooled instance for equal text, so repeated entries share one
        // object.
        return String(chars).intern()
    }
}
