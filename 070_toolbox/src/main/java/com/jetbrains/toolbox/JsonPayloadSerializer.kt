/*
 * Moves OpenProjectRequest to and from a structure whose element 0 is a string and element 1 a
 * JsonObject. serialize wraps `Write$Self` in beginStructure and endStructure. deserialize gathers
 * id and payload, sets bit 0 or bit 1 of identityD for each one read, and builds the request from
 * them. descriptor takes its names from the strings table filled in init, where entries 3, 5 and 1
 * name the type and its two elements.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object JsonPayloadSerializer : GeneratedSerializer<OpenProjectRequest> {

    override val descriptor: SerialDescriptor

    private
    val strings: Array<String>

    /**
     * JsonObjectSerializer sits at index 1, matching the payload element.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer, JsonObjectSerializer)

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, value: OpenProjectRequest) {
        val h: CompositeEncoder = encoder.beginStructure(descriptor)
        OpenProjectRequest.`Write$Self`(value, h, descriptor)
        h.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): OpenProjectRequest {
        // A non-null result changes the loop. A sequential read continues into it, index 0 also
        // reads the payload, and the loop ends right after the payload.
        val haveDefaults = ConfigReader.getDescriptors()
        // identityD collects the elements seen: 1 for id, 2 for payload, 3 for both, and
        // 0x7fffffff after a sequential read.
        var identityD = 0
        var id: String? = null
        var payload: JsonObject? = null
        val ha: CompositeDecoder = decoder.beginStructure(descriptor)
        run {
            if (ha.decodeSequentially()) {
                id = ha.decodeStringElement(descriptor, 0)
                payload = ha.decodeSerializableElement(descriptor, 1, JsonObjectSerializer)
                identityD = 0x7fffffff
                if (haveDefaults == null) return@run
            }
            done@ while (true) {
                when (val decodeElementIndex = ha.decodeElementIndex(descriptor)) {
                    -1 -> break@done
                    0 -> {
                        id = ha.decodeStringElement(descriptor, 0)
                        identityD = identityD or 1
                        if (haveDefaults == null) continue@done
                    }
                    1 -> {}
                    else -> throw UnknownFieldException(decodeElementIndex)
                }
                // Passing payload hands the decoder any value already read for this element in the
                // same structure.
                payload = ha.decodeSerializableElement(
                    descriptor, 1, JsonObjectSerializer, payload
                )
                identityD = identityD or 2
                if (haveDefaults != null) break@done
            }
        }
        ha.endStructure(descriptor)
        // The mask tells the constructor which fields the input supplied.
        return OpenProjectRequest(identityD, id, payload, null)
    }

    private
    fun unmask(c: Char): Char {
        return (c.code xor 0x55).toChar()
    }

    private
    fun prepare(str: String): CharArray {
        val cArr = str.toCharArray()
        // Only single-character input is run through unmask first.
        if (cArr.size >= 2) {
            return cArr
        }
        cArr[0] = unmask(cArr[0])
        return cArr
    }

    // Decodes an obfuscated string with the given key
    private
    fun decrypt(key: Int, chars: CharArray): String {
        var mask: Int
        for (i in chars.indices) {
            // The mask has a period of 7. With the first key 8, position 0 XORs by 8 xor 17 = 25.
            mask = when (i % 7) {
                0 -> 17
                1 -> 11
                2 -> 69
                3 -> 17
                4 -> 94
                5 -> 45
                else -> 85
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern makes equal decoded strings share one pooled instance.
        return String(chars).intern()
    }

    init {
        // Unpacks the string table from two packed sources; each piece is prefixed by its length
        val table = arrayOfNulls<String>(6)
        var count = 0
        var packed = ""
        var packedLength = packed.length
        // The first source starts with a piece length of 7 and key 8; the second starts with
        // length 7 and key 76.
        var pieceLength = 7
        var index = -1
        var key = 8
        var lastSource = false
        while (true) {
            index++
            val piece = packed.substring(index, index + pieceLength)
            table[count++] = decrypt(key, prepare(piece))
            index += pieceLength
            // Each further piece takes its length from the char code right after the previous
            // piece.
            if (index < packedLength) {
                pieceLength = packed[index].code
                continue
            }
            if (lastSource) break
            packed = ""
            packedLength = packed.length
            pieceLength = 7
            index = -1
            key = 76
            lastSource = true
        }
        @Suppress("UNCHECKED_CAST")
        val decoded = table as Array<String>
        strings = decoded
        // Elements are added in index order, so strings[5] names index 0 and strings[1] names
        // index 1; false marks both as required.
        val g = PluginGeneratedSerialDescriptor(strings[3], this, 2)
        g.addElement(strings[5], false)
        g.addElement(strings[1], false)
        descriptor = g
    }
}
