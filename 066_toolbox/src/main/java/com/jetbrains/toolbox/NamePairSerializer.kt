/*
 * Converts a RollbackApplicationRequest to and from its serial form, with two string fields read
 * and written through Il. serialize delegates to RollbackApplicationRequest.writeSelf. deserialize
 * reads both fields by index, sets bits 1 and 2 of a mask as each arrives, and passes the mask,
 * both values and null to the constructor. The fall-through in the index loop means reading the
 * first field can also read the second, depending on the flag.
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
import c.b.d.Il

/**
 * Serializer for [RollbackApplicationRequest].
 */
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object NamePairSerializer : HJ<RollbackApplicationRequest> {

    /**
     * Declared before strings but assigned after it in init, because building the descriptor reads
     * strings[4], strings[3] and strings[1].
     */
    override val descriptor: GB
    private val strings: Array<String>

    override fun b(): Array<Gj<*>> {
        return super.b()
    }

    override fun serialize(encoder: Hf, value: RollbackApplicationRequest) {
        val serialDesc = descriptor
        // The same ed object and descriptor are used by writeSelf and by the closing ed.a call.
        val ed = encoder.b(serialDesc)
        RollbackApplicationRequest.writeSelf(value, ed, serialDesc)
        ed.a(serialDesc)
    }

    override fun deserialize(decoder: Hd): RollbackApplicationRequest {
        val serialDesc = descriptor
        // Flag consulted after each decoding step to pick the next branch
        val flags = BranchFlags.current()
        var mask = 0
        var first: String? = null
        var second: String? = null
        val composite: G9 = decoder.e(serialDesc)
        run {
            // When composite.b() is true, both fields are read in order, 0 then 1, and mask
            // becomes Int.MAX_VALUE. A null flag skips the loop.
            if (composite.b()) {
                first = composite.i(serialDesc, 0)
                second = composite.i(serialDesc, 1)
                mask = Int.MAX_VALUE
                if (flags == null) return@run
            }
            // The loop keeps taking indices until -1. Any index other than 0, 1 or -1 throws bo.
            while (true) {
                when (val index = composite.b(serialDesc)) {
                    -1 -> break
                    0 -> {
                        first = composite.i(serialDesc, 0)
                        mask = mask or 1
                        // With a null flag, index 0 reads only the first field. Otherwise control
                        // falls through and reads the second field as well.
                        if (flags == null) continue
                    }
                    // Index 1 does nothing here so that it reaches the shared second-field read
                    // below.
                    1 -> {}
                    else -> throw bo(index)
                }
                // Reached by index 1, or by index 0 under a non-null flag. With a null flag,
                // indices 0, 1, -1 give mask 1, then 3, and end at 3.
                second = composite.i(serialDesc, 1)
                mask = mask or 2
                if (flags != null) break
            }
        }
        composite.a(serialDesc)
        return RollbackApplicationRequest(mask, first, second, null)
    }

    // Serializers of the fields, in declaration order
    override fun a(): Array<Gj<*>> {
        // Two entries in declaration order, one for each string field.
        return arrayOf<Gj<*>>(
            Il,
            Il
        )
    }


    private fun prepareChars(s: String): CharArray {
        val charArray = s.toCharArray()
        if (charArray.size < 2) {
            // Only a segment of length one gets this extra XOR before the main pass.
            charArray[0] = (charArray[0].code xor 0x20).toChar()
        }
        return charArray
    }

    private fun decodeString(key: Int, charArray: CharArray): String {
        var i = 0
        while (i < charArray.size) {

            val char = charArray[i]
            val xorValue =
                key xor when (i % 7) {
                    0 -> 93 // 0x5D
                    1 -> 121 // 0x79
                    2 -> 20 // 0x14
                    3 -> 94 // 0x5E
                    4 -> 39 // 0x27
                    5 -> 86 // 0x56
                    else -> 32 // 0x20
                }
            charArray[i] = (char.code xor xorValue).toChar()
            i++
        }
        // concatToString builds the text from the modified array, and intern returns the pooled
        // instance.
        return charArray.concatToString().intern()
    }

    init {
        // Decodes the string table from two XOR-encoded blobs split into length-prefixed segments
        @Suppress("UNCHECKED_CAST")
        val decoded = arrayOfNulls<String>(6) as Array<String>
        // Counts the filled slots. The segments in both blobs together must come to exactly six,
        // or the array overflows or keeps nulls.
        var entry = 0
        var blob = ""
        var blobLength = blob.length
        // The first blob begins with a five-character segment. Each later segment length is taken
        // from the character before it.
        var segmentLength = 5
        var key = 21
        var onSecondBlob = false
        var pos = -1
        while (true) {
            pos++
            decoded[entry++] = decodeString(key, prepareChars(blob.substring(pos, pos + segmentLength)))
            pos += segmentLength
            // Another segment follows while pos is inside the blob. After the first blob, the loop
            // switches once to the second, starting with length 19 and key 13, and stops when that
            // blob is also used up.
            if (pos < blobLength) {
                segmentLength = blob[pos].code
                continue
            }
            if (onSecondBlob) break
            blob = ""
            blobLength = blob.length
            segmentLength = 19
            key = 13
            onSecondBlob = true
            pos = -1
        }
        strings = decoded

        // The count of 2 matches the two a(...) calls below. Their order, strings[3] then
        // strings[1], lines up with field indices 0 and 1.
        val descriptor1 = H5(strings[4], this, 2)
        descriptor1.a(strings[3], false)
        descriptor1.a(strings[1], false)

        descriptor = descriptor1
    }

}
