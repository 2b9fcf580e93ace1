/*
 * Converts ItemRequest to and from a twelve-element structure. The init block unpacks serial names
 * into a 16-slot table using the same length-prefixed scheme. It registers elements 0–3 as
 * required and 4–11 as optional. serialize hands element writing to ItemRequest.writeSelf.
 * deserialize collects each element into a local and records in a bitmask which ones arrived. It
 * then passes the mask and the values to the ItemRequest constructor. childSerializers lists
 * serializers in the same index order that deserialize uses.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.auth.TokenPair
import com.jetbrains.toolbox.auth.TokenPairSerializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@OptIn(InternalSerializationApi::class)
object ItemRequestSerializer : GeneratedSerializer<ItemRequest> {
    private val strings: Array<String>

    override val descriptor: SerialDescriptor

    init {
        // Unpacks the serial names from two packed tables, each chunk prefixed by its length
        val decoded = arrayOfNulls<String>(16)
        // Advances once per decoded chunk, across both passes, into the 16-slot array.
        var count = 0
        var packed = ""
        var packedLength = "".length
        // The first pass reads a leading chunk of length 4 with key 28; later lengths come from
        // the prefix char before each chunk.
        var chunkLength = 4
        var position = -1
        var key = 28
        var lastPass = false
        while (true) {
            position++
            val chunk = packed.substring(position, position + chunkLength)
            decoded[count++] = decode(key, prepare(chunk))
            position += chunkLength
            if (position < packedLength) {
                chunkLength = packed[position].code
                continue
            }
            if (lastPass) {
                break
            }
            packed = ""
            packedLength = "".length
            // The second table starts with a chunk of length 7 and key 14; lastPass stops the loop
            // after it.
            chunkLength = 7
            position = -1
            key = 14
            lastPass = true
        }
        strings = decoded as Array<String>

        // Uses strings[3] as the serial name, this serializer as the owner, and declares 12
        // elements.
        val generated = PluginGeneratedSerialDescriptor(strings[3], this, 12)
        // Registration order sets element indices 0–11, which deserialize and childSerializers
        // rely on: strings[15] is index 0 and strings[10] is index 11. The false/true flag marks
        // the first four as required.
        generated.addElement(strings[15], false)
        generated.addElement(strings[11], false)
        generated.addElement(strings[13], false)
        generated.addElement(strings[12], false)
        generated.addElement(strings[0], true)
        generated.addElement(strings[1], true)
        generated.addElement(strings[6], true)
        generated.addElement(strings[5], true)
        generated.addElement(strings[4], true)
        generated.addElement(strings[9], true)
        generated.addElement(strings[2], true)
        generated.addElement(strings[10], true)
        descriptor = generated
    }

    override fun serialize(encoder: Encoder, value: ItemRequest) {
        encoder.encodeStructure(descriptor) {
            // Running inside encodeStructure brackets writeSelf's element writes between the begin
            // and end of the structure.
            ItemRequest.writeSelf(value, this, descriptor)
        }
    }

    override fun deserialize(decoder: Decoder): ItemRequest {
        // Bit i is set when element i is read: element 0 sets 1, element 4 sets 0x10, element 11
        // sets 0x800. Reading only elements 0, 2 and 3 yields 1 | 4 | 8 = 13.
        var seen = 0
        var buildPlatform: OperatingSystem? = null
        var archiveType: ArchiveType? = null
        var downloadUrl: String? = null
        // Absent primitive elements keep these defaults: size 0, patchDescriptorVersion 0,
        // isSeparated false.
        var size = 0L
        var tokenPair: TokenPair? = null
        var buildFiles: List<BuildFile>? = null
        var patchDescriptorVersion = 0
        var patchDescriptorMac: String? = null
        var markerPaths: List<String>? = null
        var markerAccessor: JsonObject? = null
        var isSeparated = false
        var shutdownRemotePayload: JsonObject? = null

        decoder.decodeStructure(descriptor) {
            // In sequential mode the format supplies every element in index order with no index
            // lookup, so each of the twelve is read exactly once.
            if (decodeSequentially()) {
                buildPlatform = decodeSerializableElement(descriptor, 0, BuildPatchSerializer)
                archiveType = decodeSerializableElement(descriptor, 1, ArchiveTypeSerializer)
                downloadUrl = decodeStringElement(descriptor, 2)
                size = decodeLongElement(descriptor, 3)
                // Elements 4, 9 and 11 are read as nullable, matching their nullable child
                // serializers.
                tokenPair = decodeNullableSerializableElement(descriptor, 4, TokenPairSerializer)
                buildFiles = decodeSerializableElement(descriptor, 5, ListSerializer(BuildFileSerializer))
                patchDescriptorVersion = decodeIntElement(descriptor, 6)
                patchDescriptorMac = decodeStringElement(descriptor, 7)
                markerPaths = decodeSerializableElement(descriptor, 8, ListSerializer(String.serializer()))
                markerAccessor = decodeNullableSerializableElement(descriptor, 9, JsonObjectSerializer)
                isSeparated = decodeBooleanElement(descriptor, 10)
                shutdownRemotePayload = decodeNullableSerializableElement(descriptor, 11, JsonObjectSerializer)
                // Int.MAX_VALUE has all low bits set, so the mask reports all twelve elements as
                // present.
                seen = Int.MAX_VALUE
            } else {
                while (true) {
                    // Indices arrive in whatever order the format provides until DECODE_DONE. Any
                    // other index outside 0–11 throws UnknownFieldException.
                    when (val i = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break
                        0 -> {
                            // The current value is passed as the previous value. If index 0
                            // appears again, the decoder is called again and the latest result is
                            // kept.
                            buildPlatform =
                                decodeSerializableElement(descriptor, 0, BuildPatchSerializer, buildPlatform)
                            seen = seen or 1
                        }

                        1 -> {
                            archiveType =
                                decodeSerializableElement(descriptor, 1, ArchiveTypeSerializer, archiveType)
                            seen = seen or 2
                        }

                        2 -> {
                            // Strings and primitives take no previous value, so a repeated index
                            // simply overwrites.
                            downloadUrl = decodeStringElement(descriptor, 2)
                            seen = seen or 4
                        }

                        3 -> {
                            size = decodeLongElement(descriptor, 3)
                            seen = seen or 8
                        }

                        4 -> {
                            tokenPair =
                                decodeNullableSerializableElement(descriptor, 4, TokenPairSerializer, tokenPair)
                            seen = seen or 0x10
                        }

                        5 -> {
                            buildFiles =
                                decodeSerializableElement(
                                    descriptor,
                                    5,
                                    ListSerializer(BuildFileSerializer),
                                    buildFiles
                                )
                            seen = seen or 0x20
                        }

                        6 -> {
                            patchDescriptorVersion = decodeIntElement(descriptor, 6)
                            seen = seen or 0x40
                        }

                        7 -> {
                            patchDescriptorMac = decodeStringElement(descriptor, 7)
                            seen = seen or 0x80
                        }

                        8 -> {
                            markerPaths =
                                decodeSerializableElement(
                                    descriptor,
                                    8,
                                    ListSerializer(String.serializer()),
                                    markerPaths
                                )
                            seen = seen or 0x100
                        }

                        9 -> {
                            markerAccessor =
                                decodeNullableSerializableElement(descriptor, 9, JsonObjectSerializer, markerAccessor)
                            seen = seen or 0x200
                        }

                        10 -> {
                            isSeparated = decodeBooleanElement(descriptor, 10)
                            seen = seen or 0x400
                        }

                        11 -> {
                            shutdownRemotePayload =
                                decodeNullableSerializableElement(
                                    descriptor,
                                    11,
                                    JsonObjectSerializer,
                                    shutdownRemotePayload
                                )
                            seen = seen or 0x800
                        }

                        else -> throw UnknownFieldException(i)
                    }
                }
            }
        }
        // seen comes first, then the values in element order, then a trailing null. Elements never
        // read arrive as their initial null, 0 or false.
        return ItemRequest(
            seen,
            buildPlatform,
            archiveType,
            downloadUrl,
            size,
            tokenPair,
            buildFiles,
            patchDescriptorVersion,
            patchDescriptorMac,
            markerPaths,
            markerAccessor,
            isSeparated,
            shutdownRemotePayload,
            null
        )
    }

    /**
     * Entries must line up with descriptor indices. Positions 4, 9 and 11 are nullable to match
     * the nullable decode calls for those indices.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        BuildPatchSerializer,
        ArchiveTypeSerializer,
        String.serializer(),
        Long.serializer(),
        TokenPairSerializer.nullable,
        ListSerializer(BuildFileSerializer),
        Int.serializer(),
        String.serializer(),
        ListSerializer(String.serializer()),
        JsonObjectSerializer.nullable,
        Boolean.serializer(),
        JsonObjectSerializer.nullable
    )

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // Only a one-char chunk gets the extra XOR with 0x2c before decode.
            chars[0] = (chars[0].code xor 0x2c).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 7
                1 -> 42
                2 -> 71
                3 -> 82
                4 -> 99
                5 -> 6
                else -> 44
            }
            // The mask repeats every 7 positions. At position 0 the char is XORed with key xor 7,
            // which is 27 for key 28 and 9 for key 14. Interning makes equal names share one
            // instance.
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
