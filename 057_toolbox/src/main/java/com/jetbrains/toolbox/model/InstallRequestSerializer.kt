// the plugin's serializer classes used here are internal to the library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

import com.jetbrains.toolbox.common.PathInfo
import com.jetbrains.toolbox.common.PathInfoSerializer

/**
 * Writes and reads InstallRequest as a 12-element structure whose element names come from
 * stringTable; the descriptor, childSerializers and deserialize all use the same indices 0 to 11,
 * so their element order must stay in step.
 */
@OptIn(InternalSerializationApi::class)
public object InstallRequestSerializer : GeneratedSerializer<InstallRequest>  {
    /**
     * Filled once when the object initializes; it sits above descriptor because property
     * initializers run top to bottom and descriptor reads this table.
     */
    private val stringTable: Array<String> = decodeStrings()

    // the string table is stored in two encoded blobs, each decoded with its own key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Holds 16 entries filled in order; the unchecked cast at the end relies on every slot
        // having been written.
        val strings = arrayOfNulls<String>(16)
        var stringIdx = 0
        var blob = ""
        var blobLength = blob.length
        var len = 12
        // Starts at -1 so the i++ at the top of the loop lands on index 0; the first segment's
        // length comes from len rather than from a prefix char.
        var i = -1
        var key = 116
        var secondBlob = false
        while (true) {
            i++
            strings[stringIdx++] = decodeString(key, decodeChars(blob.substring(i, i + len)))
            // Afterwards i points at a prefix char whose code gives the next segment's length, and
            // continue reaches i++, which skips that prefix. With len 12, the segment spans 0..11,
            // the prefix is at 12 and the next segment starts at 13.
            i += len
            if (i < blobLength) {
                len = blob[i].code
                continue
            }
            // Only the second pass ends the loop; the first pass resets cursor, length and key,
            // then runs the same scan over the second blob.
            if (secondBlob) {
                break
            }
            blob = ""
            blobLength = blob.length
            len = 12
            i = -1
            key = 120
            secondBlob = true
        }
        return strings as Array<String>
    }

    /**
     * The order of the addElement calls fixes each field's index; the flag makes elements 0 to 3
     * required and 4 to 11 optional, and the table entries are taken in a shuffled order rather
     * than 0 to 15.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(stringTable[1], this, 12).apply {
            addElement(stringTable[4], false)
            addElement(stringTable[10], false)
            addElement(stringTable[7], false)
            addElement(stringTable[2], false)
            addElement(stringTable[11], true)
            addElement(stringTable[3], true)
            addElement(stringTable[6], true)
            addElement(stringTable[5], true)
            addElement(stringTable[15], true)
            addElement(stringTable[0], true)
            addElement(stringTable[14], true)
            addElement(stringTable[8], true)
        }

    /**
     * Entry i serializes element i; elements 4, 9 and 11 are nullable, which matches the nullable
     * decoding in deserialize.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(OperatingSystemSerializer, PackageTypeSerializer, StringSerializer, LongSerializer, PathInfoSerializer.nullable, ArrayListSerializer(ToolIdentifierSerializer), IntSerializer, StringSerializer, ArrayListSerializer(StringSerializer), JsonObjectSerializer.nullable, BooleanSerializer, JsonObjectSerializer.nullable)


    /**
     * Writing the fields is left to InstallRequest.write, which runs between beginStructure and
     * endStructure on the same descriptor.
     */
    override fun serialize(encoder: Encoder, obj: InstallRequest) {
            val elementDesc = descriptor
            val output = encoder.beginStructure(elementDesc)
            InstallRequest.write(obj, output, elementDesc)
            output.endStructure(elementDesc)
        }

    override fun deserialize(decoder: Decoder): InstallRequest {
        val dec = decoder
        val input = dec.beginStructure(descriptor)
        // Bit n is set once element n has been read; the finished mask goes to the InstallRequest
        // constructor ahead of the values.
        var seenFields = 0
        var operatingSystem: OperatingSystem? = null
        var packageType: PackageType? = null
        var packageId: String? = null
        // Primitives start at 0L, 0 and false and references at null, so any element that never
        // arrives keeps these values.
        var packageBuildNumber = 0L
        var pathInfo: PathInfo? = null
        var dependencies: List<ToolIdentifier>? = null
        var number = 0
        var text: String? = null
        var strings: List<String>? = null
        var json: JsonObject? = null
        var checksumValidation = false
        var extraJson: JsonObject? = null
        // When the format reads elements in fixed order, all 12 are read by index without calling
        // decodeElementIndex.
        if (input.decodeSequentially()) {
            operatingSystem = input.decodeSerializableElement(descriptor, 0, OperatingSystemSerializer)
            packageType = input.decodeSerializableElement(descriptor, 1, PackageTypeSerializer)
            packageId = input.decodeStringElement(descriptor, 2)
            packageBuildNumber = input.decodeLongElement(descriptor, 3)
            pathInfo = input.decodeNullableSerializableElement(descriptor, 4, PathInfoSerializer)
            dependencies = input.decodeSerializableElement(descriptor, 5, ArrayListSerializer(ToolIdentifierSerializer))
            number = input.decodeIntElement(descriptor, 6)
            text = input.decodeStringElement(descriptor, 7)
            strings = input.decodeSerializableElement(descriptor, 8, ArrayListSerializer(StringSerializer))
            json = input.decodeNullableSerializableElement(descriptor, 9, JsonObjectSerializer)
            checksumValidation = input.decodeBooleanElement(descriptor, 10)
            extraJson = input.decodeNullableSerializableElement(descriptor, 11, JsonObjectSerializer)
            // 2147483647 is Int.MAX_VALUE, with every bit set except the sign bit, so all 12
            // element bits count as present.
            seenFields = 2147483647
        } else
            loop@ while (true) {
                // -1 marks the end of the structure; any index other than 0 to 11 throws
                // UnknownFieldException.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        // The current value is passed so the decoder can build on an earlier
                        // occurrence if the element repeats; repeating the OR leaves the mask
                        // unchanged.
                        operatingSystem = input.decodeSerializableElement(descriptor, 0, OperatingSystemSerializer, operatingSystem)
                        // Each branch ORs in 1 shl index: if only elements 0 to 3 arrive,
                        // seenFields ends at 1 or 2 or 4 or 8 = 15.
                        seenFields = seenFields or 1
                    }
                    1 -> {
                        packageType = input.decodeSerializableElement(descriptor, 1, PackageTypeSerializer, packageType)
                        seenFields = seenFields or 2
                    }
                    2 -> {
                        packageId = input.decodeStringElement(descriptor, 2)
                        seenFields = seenFields or 4
                    }
                    3 -> {
                        packageBuildNumber = input.decodeLongElement(descriptor, 3)
                        seenFields = seenFields or 8
                    }
                    4 -> {
                        pathInfo = input.decodeNullableSerializableElement(descriptor, 4, PathInfoSerializer, pathInfo)
                        seenFields = seenFields or 16
                    }
                    5 -> {
                        dependencies = input.decodeSerializableElement(descriptor, 5, ArrayListSerializer(ToolIdentifierSerializer), dependencies)
                        seenFields = seenFields or 32
                    }
                    6 -> {
                        number = input.decodeIntElement(descriptor, 6)
                        seenFields = seenFields or 64
                    }
                    7 -> {
                        text = input.decodeStringElement(descriptor, 7)
                        seenFields = seenFields or 128
                    }
                    8 -> {
                        strings = input.decodeSerializableElement(descriptor, 8, ArrayListSerializer(StringSerializer), strings)
                        seenFields = seenFields or 256
                    }
                    9 -> {
                        json = input.decodeNullableSerializableElement(descriptor, 9, JsonObjectSerializer, json)
                        seenFields = seenFields or 512
                    }
                    10 -> {
                        checksumValidation = input.decodeBooleanElement(descriptor, 10)
                        seenFields = seenFields or 1024
                    }
                    11 -> {
                        extraJson = input.decodeNullableSerializableElement(descriptor, 11, JsonObjectSerializer, extraJson)
                        seenFields = seenFields or 2048
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        // Called after the last read, so the decoder closes the structure before the object is
        // built.
        input.endStructure(descriptor)
        return InstallRequest(seenFields, operatingSystem, packageType, packageId, packageBuildNumber, pathInfo, dependencies, number, text, strings, json, checksumValidation, extraJson, null)
    }

    /**
     * Only a one-char part is changed, by XOR with 0x42; longer parts go to decodeString
     * unchanged.
     */
    private fun decodeChars(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x42).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 positions: at i = 8, 8 % 7 = 1 picks 84, and with key 116
            // that char is XORed with 116 xor 84 = 32.
            val mask = when (i % 7) {
                0 -> 37
                1 -> 84
                2 -> 105
                3 -> 120
                4 -> 23
                5 -> 7
                else -> 66
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the JVM's pooled instance, so equal entries share one String object.
        return String(chars).intern()
    }
}
