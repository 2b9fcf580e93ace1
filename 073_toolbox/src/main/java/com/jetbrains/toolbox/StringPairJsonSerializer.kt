/*
 * Serializes and deserializes ActivateApplicationRequest as a structure of two strings and an
 * optional nullable JSON object. The init block assembles the serial name and three element names
 * from encoded chunks, then builds the descriptor that both serialize and deserialize use. Writing
 * delegates element output to ActivateApplicationRequest.writeSelf inside a begin and end
 * structure pair. Reading takes all three elements in order when the decoder allows it; otherwise
 * it dispatches on element indices and sets one mask bit per element read before calling the
 * constructor. The nullness of the value from FlowToken.read() shapes both reading paths.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object StringPairJsonSerializer : GeneratedSerializer<ActivateApplicationRequest> {
    override val descriptor: SerialDescriptor

    init {
        // Names are kept as length-prefixed encoded chunks in two segments, each with its own key
        val decoded = arrayOfNulls<String>(7)
        var count = 0
        var source = ""
        var length = source.length
        var chunkLength = 4
        var key = 36
        // With pos at -1, the first pos++ points at character 0, and later increments step past
        // the length character. With chunkLength 4, the first chunk is characters 0 to 3, and the
        // code of character 4 gives the next length.
        var pos = -1
        var lastSegment = false
        while (true) {
            pos++
            decoded[count++] = decode(key, prepare(source.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
                chunkLength = source[pos].code
                continue
            }
            // The second segment uses chunk length 7 and key 101, and finishing it ends the loop.
            if (lastSegment) break
            source = ""
            length = source.length
            chunkLength = 7
            key = 101
            pos = -1
            lastSegment = true
        }
        @Suppress("UNCHECKED_CAST")
        val names = decoded as Array<String>
        // Names are taken by fixed index, and element 2 is marked optional, so input may leave it
        // out.
        descriptor = PluginGeneratedSerialDescriptor(names[4], this, 3).apply {
            addElement(names[3], false)
            addElement(names[5], false)
            addElement(names[0], true)
        }
    }

    /**
     * The serializers follow element order, and the JSON object serializer is wrapped so that it
     * accepts null.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, JsonObjectSerializer.nullable)

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, obj: ActivateApplicationRequest) {
        val desc = descriptor
        val compositeOutput = encoder.beginStructure(desc)
        // writeSelf must run between beginStructure and endStructure.
        ActivateApplicationRequest.writeSelf(obj, compositeOutput, desc)
        compositeOutput.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): ActivateApplicationRequest {
        val token = FlowToken.read()
        val desc = StringPairJsonSerializer.descriptor

        val composite = decoder.beginStructure(desc)
        // Bits 1, 2 and 4 mark elements 0, 1 and 2 as read, and Int.MAX_VALUE in the sequential
        // path sets all of them.
        var mask = 0
        var s1: String? = null
        var s2: String? = null
        var js: JsonObject? = null

        if (composite.decodeSequentially()) {
            s1 = composite.decodeStringElement(desc, 0)
            s2 = composite.decodeStringElement(desc, 1)
            // This nullable read can yield null for element 2.
            js = composite.decodeNullableSerializableElement(desc, 2, JsonObjectSerializer)
            mask = Int.MAX_VALUE

            if (token != null) {
                composite.endStructure(desc)
                return@deserialize ActivateApplicationRequest(mask, s1, s2, js, null)
            }
        }

        // With a null token each read falls through to the following elements and ends the loop
        loop@ while (true) {
            val idx = composite.decodeElementIndex(desc)
            // readSecond says whether element 1 is read before element 2. Index 0 or 1 gives true,
            // and index 2 gives false, so only the JSON object is read. Any index other than -1 to
            // 2 raises UnknownFieldException.
            val readSecond = when (idx) {
                -1 -> break@loop
                0 -> {
                    s1 = composite.decodeStringElement(desc, 0)
                    mask = mask or 1

                    if (token != null) continue@loop
                    true
                }
                1 -> true
                2 -> false
                else -> throw UnknownFieldException(idx)
            }
            if (readSecond) {
                s2 = composite.decodeStringElement(desc, 1)
                mask = mask or 2

                if (token != null) continue@loop
            }
            // The value decoded so far is passed as the previous value for this element.
            js = composite.decodeNullableSerializableElement(desc, 2, JsonObjectSerializer, js)
            mask = mask or 4

            if (token == null) break@loop
        }
        composite.endStructure(desc)
        return ActivateApplicationRequest(mask, s1, s2, js, null)
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A chunk shorter than two characters is XORed with 0x37 before decode.
            chars[0] = (chars[0].code xor 0x37).toChar()
        }
        return chars
    }

    /**
     * Every character is XORed with key XOR a salt that cycles every seven positions. For example,
     * with key 36 at index 2 the salt is 55, so the mask is 19. Interning makes equal names share
     * one String instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 15
                1 -> 114
                2 -> 55
                3 -> 19
                4 -> 26
                5 -> 49
                else -> 55
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
