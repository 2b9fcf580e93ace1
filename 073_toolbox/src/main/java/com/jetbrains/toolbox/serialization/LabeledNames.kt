/*
 * Holds two string lists, names and labels, both defaulting to empty, and carries the hooks its
 * generated serializer calls. LabeledNamesSerializer.deserialize builds an instance through the
 * marker constructor and passes a bitmask of the elements it read. Its serialize goes through
 * write, which skips lists still equal to their default. The companion's init fills a private
 * string table once, when the companion is first loaded.
 */
package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import c.b.d.SerializationConstructorMarker
import c.b.d.StringSerializer

@Serializable
public data class LabeledNames(val names: List<String> = emptyList(), val labels: List<String> = emptyList()) {

    /**
     * Entry point for the deserializer: it ignores the marker argument and forwards to the private
     * constructor together with the array returned by AppManifest.getGuard(), which decides
     * whether the read lists are kept.
     */
    @Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""))
    public constructor(
        seen1: Int,
        names: List<String>?,
        labels: List<String>?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(seen1, names, labels, AppManifest.getGuard())

    // Takes each property whose bit is set in seen1; the others fall back to an empty list.
    private constructor(seen1: Int, names: List<String>?, labels: List<String>?, guard: IntArray?) : this(
        if ((seen1 and 1) != 0) {
            // With bit 1 set and a null guard the read names are kept, and a null names then makes
            // !! throw; a non-null guard empties the list. For example, seen1 = 2 with a null
            // guard yields empty names and the read labels.
            if (guard != null) emptyList() else names!!
        } else {
            emptyList()
        },
        if ((seen1 and 2) != 0 && guard == null) labels!! else emptyList()
    )

    public companion object {
        // Seven entries, assigned only at the end of the init block once both passes over the
        // encoded sources are done.
        private val strings: Array<String>

        @JvmStatic
        fun write(self: LabeledNames, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // An element is written when its list differs from the default empty list or the
            // format asks for defaults via shouldEncodeElementDefault. So an instance with empty
            // names and two labels writes only index 1 unless defaults are requested.
            if (self.names != emptyList<String>() || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(StringSerializer), self.names)
            }
            if (self.labels != emptyList<String>() || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeSerializableElement(serialDesc, 1, ArrayListSerializer(StringSerializer), self.labels)
            }
        }

        // Turns the input into a new char array; only a one-character input is altered, its single
        // char XORed with a fixed constant, before decryptString runs.
        private fun xorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x6f).toChar()
            }
            return cs
        }

        // Rewrites the array in place, XORing each char with key XOR a salt picked by index mod 7,
        // so the salt pattern repeats every seven positions: index 9 uses the same salt as index
        // 2. The result is interned, so equal outputs share one String instance.
        private fun decryptString(key: Int, cs: CharArray): String {
            var length = cs.size
            val buffer = cs
            val seed = key
            var index = 0
            while (true) {
                val remaining = length
                val unusedBuffer = buffer
                val unusedSeed = seed
                length = remaining
                if (remaining <= index) {
                    return (String(buffer) as java.lang.String).intern()
                }
                val target = buffer
                val mask = seed
                val position = index
                val current = target[position]
                val salt = when (index % 7) {
                    0 -> 79
                    1 -> 115
                    2 -> 44
                    3 -> 54
                    4 -> 103
                    5 -> 84
                    else -> 111
                }
                target[position] = (current.code xor (mask xor salt)).toChar()
                index++
            }
        }

        // Walks a source string made of length-prefixed chunks: each chunk is decoded and appended
        // to the table, and the char right after it gives the next chunk's length. The offset++ at
        // the loop top then skips that length char. The first pass uses key 30; when it runs out,
        // a second source is read with key 101 until it too ends.
        init {
            val decoded = Array(7) { "" }
            var i = 0
            var s = ""
            var length = "".length
            var chunkLength = '\u0004'
            var offset = -1
            outer@ while (true) {
                var key = 30
                offset++
                var chunk = s.substring(offset, offset + chunkLength.code)
                var stage = -1
                while (true) {
                    val previousStage = stage
                    val plain = decryptString(key, xorChars(chunk))
                    if (stage == 0) {
                        decoded[i++] = plain
                        offset += chunkLength.code
                        // Only the second pass (stage 0) reaching the end publishes the table and
                        // leaves both loops.
                        if (offset >= length) {
                            strings = decoded
                            break@outer
                        }
                        chunkLength = s[offset]
                    } else {
                        decoded[i++] = plain
                        offset += chunkLength.code
                        if (offset < length) {
                            chunkLength = s[offset]
                            continue@outer
                        }
                        // Switch to the second source: offset -1 makes the next increment land on
                        // index 0, and the new chunk length replaces the one taken from the first
                        // source.
                        s = ""
                        length = "".length
                        chunkLength = '\n'
                        offset = -1
                    }
                    key = 101
                    offset++
                    chunk = s.substring(offset, offset + chunkLength.code)
                    stage = 0
                }
            }
        }
    }
}
