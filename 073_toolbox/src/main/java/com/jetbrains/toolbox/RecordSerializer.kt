/*
 * Serializes and deserializes BuildInfo records as eleven elements: three strings, three longs, a
 * ProgressMode enum, two booleans, a string, and a nested list of further BuildInfo records. The
 * descriptor's serial name and element names come from a string table that decodeStrings builds
 * when the object initializes. Writing is handed to BuildInfo.writeSelf. Reading either takes
 * every element in index order or loops over the indices the decoder reports, recording each one
 * read in a bitmask that goes to the BuildInfo constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object RecordSerializer : GeneratedSerializer<BuildInfo> {
    /**
     * This property is declared above the init block, so it is initialized first; the init block
     * reads it through strings[i[...]].
     */
    private val strings: Array<String> = decodeStrings()
    override val descriptor: SerialDescriptor
    init {
        // serial name first, then the element names in element order
        val i = intArrayOf(4, 1, 13, 10, 8, 7, 2, 5, 9, 6, 12, 14)
        // The array i holds twelve table indices: the first gives the serial name, and the other
        // eleven name elements 0 to 10, matching the element count of 11. Each element is added as
        // not optional.
        descriptor = PluginGeneratedSerialDescriptor(strings[i[0]], this@RecordSerializer, 11).apply {
            addElement(strings[i[1]], false)
            addElement(strings[i[2]], false)
            addElement(strings[i[3]], false)
            addElement(strings[i[4]], false)
            addElement(strings[i[5]], false)
            addElement(strings[i[6]], false)
            addElement(strings[i[7]], false)
            addElement(strings[i[8]], false)
            addElement(strings[i[9]], false)
            addElement(strings[i[10]], false)
            addElement(strings[i[11]], false)
        }
    }

    /**
     * Opens one structure for the record and closes it after writeSelf has emitted the elements
     * against this same descriptor.
     */
    override fun serialize(encoder: Encoder, value: BuildInfo) {
        encoder.beginStructure(descriptor).run {
            BuildInfo.writeSelf(value, this, descriptor)
            endStructure(descriptor)
        }
    }

    /**
     * Elements that are never read keep these starting values: null for strings, the enum and the
     * list, 0 for longs and false for booleans.
     */
    override fun deserialize(decoder: Decoder): BuildInfo {
        var seen = 0
        var baseVersion: String? = null
        var estimatedVersion: String? = null
        var contents: String? = null
        var milestone = 0L
        var secondLong = 0L
        var thirdLong = 0L
        var updateMode: ProgressMode? = null
        var containsInstaller = false
        var supportsAutoUpdate = false
        var buildNumber: String? = null
        var history: List<BuildInfo>? = null
        return decoder.beginStructure(descriptor).run {
            // This path is taken only when the decoder promises that all elements arrive in index
            // order, so no indices are read.
            if (decodeSequentially()) {
                baseVersion = decodeStringElement(descriptor, 0)
                estimatedVersion = decodeStringElement(descriptor, 1)
                contents = decodeStringElement(descriptor, 2)
                milestone = decodeLongElement(descriptor, 3)
                secondLong = decodeLongElement(descriptor, 4)
                thirdLong = decodeLongElement(descriptor, 5)
                updateMode = decodeSerializableElement(descriptor, 6, EnumSerializer(strings[11], ProgressMode.values()))
                containsInstaller = decodeBooleanElement(descriptor, 7)
                supportsAutoUpdate = decodeBooleanElement(descriptor, 8)
                buildNumber = decodeStringElement(descriptor, 9)
                // The list reuses this serializer, so each nested record is decoded recursively
                // with the same element layout.
                history = decodeSerializableElement(descriptor, 10, ListSerializer(RecordSerializer))
                // Setting every bit marks all eleven elements as present, because the sequential
                // path reads all of them.
                seen = Int.MAX_VALUE
            } else {
                while (true) {
                    // Any index outside 0 to 10, other than DECODE_DONE, throws
                    // UnknownFieldException.
                    when (val index = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break
                        0 -> {
                            baseVersion = decodeStringElement(descriptor, 0)
                            // Bit n records element n. For example, a decoder that reports only
                            // indices 0 and 3 leaves seen as 0x1 or 0x8, which is 0x9.
                            seen = seen or 0x1
                        }
                        1 -> {
                            estimatedVersion = decodeStringElement(descriptor, 1)
                            seen = seen or 0x2
                        }
                        2 -> {
                            contents = decodeStringElement(descriptor, 2)
                            seen = seen or 0x4
                        }
                        3 -> {
                            milestone = decodeLongElement(descriptor, 3)
                            seen = seen or 0x8
                        }
                        4 -> {
                            secondLong = decodeLongElement(descriptor, 4)
                            seen = seen or 0x10
                        }
                        5 -> {
                            thirdLong = decodeLongElement(descriptor, 5)
                            seen = seen or 0x20
                        }
                        6 -> {
                            // The earlier value is passed as the previous value, so a repeated
                            // element is decoded with it available.
                            updateMode = decodeSerializableElement(descriptor, 6, EnumSerializer(strings[15], ProgressMode.values()), updateMode)
                            seen = seen or 0x40
                        }
                        7 -> {
                            containsInstaller = decodeBooleanElement(descriptor, 7)
                            seen = seen or 0x80
                        }
                        8 -> {
                            supportsAutoUpdate = decodeBooleanElement(descriptor, 8)
                            seen = seen or 0x100
                        }
                        9 -> {
                            buildNumber = decodeStringElement(descriptor, 9)
                            seen = seen or 0x200
                        }
                        10 -> {
                            history = decodeSerializableElement(descriptor, 10, ListSerializer(RecordSerializer), history)
                            seen = seen or 0x400
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }

            endStructure(descriptor)
            // Arguments are seen, then the eleven values in element order, then null as the last
            // argument.
            BuildInfo(
                seen,
                baseVersion,
                estimatedVersion,
                contents,
                milestone,
                secondLong,
                thirdLong,
                updateMode,
                containsInstaller,
                supportsAutoUpdate,
                buildNumber,
                history,
                null
            )
        }
    }

    /**
     * Gives one serializer per element, in the same index order as the descriptor; the list
     * serializer wraps this object for nested records.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(String.serializer(), String.serializer(), String.serializer(), Long.serializer(), Long.serializer(), Long.serializer(), EnumSerializer(strings[15], ProgressMode.values()), Boolean.serializer(), Boolean.serializer(), String.serializer(), ListSerializer(this))
    }

    // Rebuilds the string table from two masked, length-prefixed blocks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Each block is a run of chunks. A chunk of the current length is followed by one
        // character whose code sets the next chunk's length. A block ends when pos reaches its
        // length, and the second block ends the loop.
        val table = arrayOfNulls<String>(17)
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 7
        var pos = -1
        var key = 65
        var secondBlock = false
        while (true) {
            // Trace with chunk 7: pos goes from -1 to 0 and chars 0 to 6 are taken. pos then
            // becomes 7, so data[7] gives the next length, and the next chunk starts at 8.
            pos++
            table[count++] = data.substring(pos, pos + chunk).bytes().xor(key)
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
                continue
            }
            if (secondBlock) {
                break
            }
            data = ""
            length = data.length
            // The second block starts with a chunk length of 49 and uses key 25 instead of 65.
            chunk = '1'.code
            pos = -1
            key = 25
            secondBlock = true
        }
        return table as Array<String>
    }

    /**
     * A one-character string gets an extra xor with '-' before the positional mask is applied.
     */
    private fun String.bytes(): CharArray {
        val bytes = this.toCharArray()
        if (bytes.count() < 2) {
            bytes[0] = (bytes[0].code xor '-'.code).toChar()
        }
        return bytes
    }

    /**
     * Position r selects a constant by r % 7; that constant is xored with key s, and the result is
     * xored into the character. For key 65 at r = 0 this gives 65 xor 19 = 82, and at r = 8 it
     * gives 65 xor 76 = 13.
     */
    private fun CharArray.xor(s: Int): String {
        val len = this.count()
        for (r in 0 until len) {
            val i = r % 7
            val nr = when (i) {
                4 -> s xor 49
                6 -> s xor 45
                3 -> s xor 106
                2 -> s xor 53
                5 -> s xor 17
                0 -> s xor 19
                1 -> s xor 76
                else -> s xor 45
            }
            this[r] = (this[r].code xor nr).toChar()
        }
        // Interning makes equal table strings share one instance.
        return String(this).intern()
    }
}
