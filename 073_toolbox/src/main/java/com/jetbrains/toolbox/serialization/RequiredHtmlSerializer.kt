/*
 * Serializes and deserializes RequiredHtml as a structure holding a string at element 0 and a
 * boolean at element 1. A six-entry string table is rebuilt from length-prefixed XORed segments
 * when the object initializes. The descriptor init runs after it and takes entry 4 as the serial
 * name and entries 5 and 3 as the element names. serialize lets RequiredHtml.writeSelf write the
 * fields. deserialize gathers values plus a seen bitmask and leaves the missing-field checks to
 * RequiredHtml's seen-mask constructor.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object RequiredHtmlSerializer : GeneratedSerializer<RequiredHtml>
{
    private fun toXorBuffer(s: String): CharArray
    {
        val arr: CharArray = s.toCharArray()
        // Only a one-character segment receives the extra XOR with 0x16 before decoding.
        if(arr.size < 2) arr[0] = (arr[0].code xor 0x16).toChar()
        return arr
    }

    private fun decodeString(key: Int, value: CharArray): String
    {
        var i: Int = 0
        val _end: Int = value.size
        while(i < _end)
        {
            // Position-keyed XOR: for example, index 7 gives 7 % 7 = 0, so the mask is key xor 11,
            // and the pattern restarts every seven characters.
            value[i] = (value[i].code xor (key xor when(i % 7)
            {
                0 -> 11
                1 -> 92
                2 -> 15
                3 -> 125
                4 -> 103
                5 -> 61
                else -> 22
            })).toChar()
            ++i
        }
        return value.concatToString().intern()
    }

    /**
     * Must be initialized before _DESCRIPTOR, which reads entries 3, 4 and 5; declaration order
     * guarantees this.
     */
    private val strings: Array<String>

    // decodes the encrypted string table: two blobs, each with its own key
    init
    {
        val result = arrayOfNulls<String>(6)
        var result_index: Int = 0
        var bs: String = ""
        var bs_length: Int = bs.length
        // The first segment's length is fixed, and each later one comes from the character
        // preceding it.
        var len: Int = 5
        var idx: Int = -1
        run {
            var key: Int = 116
            var phase: Int = -1
            ++idx
            var buf: CharArray = toXorBuffer(bs.substring(startIndex = idx, endIndex = idx+len))
            while(true)
            {
                when(phase)
                {
                    0 ->
                    {
                        val value: String = decodeString(key, buf)
                        result[result_index++] = value
                        idx += len
                        if(idx >= bs_length)
                        break
                        else
                        {
                            len = bs[idx].code
                        }
                    }
                    else ->
                    {
                        val value: String = decodeString(key, buf)
                        result[result_index++] = value
                        idx += len
                        if(idx >= bs_length)
                        {
                            bs = ""
                            bs_length = bs.length
                            // Switches to the second blob: a new starting length of 26, a new key,
                            // and phase 0 so the end of that blob ends the loop.
                            len = 26
                            idx = -1
                            key = 41
                            phase = 0
                        }
                        else
                        {
                            len = bs[idx].code
                        }
                    }
                }
                ++idx
                buf = toXorBuffer(bs.substring(startIndex = idx, endIndex = idx+len))
            }
        }
        // Throws if fewer than six entries were produced, which aborts object initialization.
        strings = result.requireNoNulls()
    }

    override val descriptor: SerialDescriptor get() = _DESCRIPTOR

    private val _DESCRIPTOR: SerialDescriptor
    init
    {
        // Element count 2 must agree with the two addElement calls and with the indexes writeSelf
        // and deserialize use.
        val it: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], RequiredHtmlSerializer, 2)
        it.addElement(strings[5], false)
        it.addElement(strings[3], false)
        _DESCRIPTOR = it
    }

    override fun serialize(encoder: Encoder, value: RequiredHtml)
    {
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
        RequiredHtml.writeSelf(value, output, descriptor) // write RequiredHtml fields
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): RequiredHtml
    {
        // Bitmask: bit value 1 for fullHtml and 2 for isRequired; the constructor checks both.
        var seen: Int = 0
        var fullHtml: String? = null
        // Starts false, so an absent element still passes false, but its bit stays clear and the
        // constructor throws MissingFieldException.
        var isRequired: Boolean = false
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        if(input.decodeSequentially())
        {
            fullHtml = input.decodeStringElement(descriptor, 0)
            isRequired = input.decodeBooleanElement(descriptor, 1)
            // Sequential mode supplies every element, so all bits are set at once.
            seen = 2147483647
        }
        else run {
            loop@ while(true)
            {
                // Elements can arrive in any order. -1 ends the loop, an index beyond 1 throws
                // UnknownFieldException, and a repeated index overwrites the earlier value.
                val i: Int = input.decodeElementIndex(descriptor)
                when (i) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        fullHtml = input.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        isRequired = input.decodeBooleanElement(descriptor, 1)
                        seen = seen or 2
                    }
                    else -> {
                        throw UnknownFieldException(i)
                    }
                }
            }
        }
        input.endStructure(descriptor)
        // Validation happens in the constructor, so a structure missing either element fails there
        // rather than here.
        return RequiredHtml(seen, fullHtml, isRequired, null)
     }

    /**
     * Index order matters: String for element 0 and Boolean for element 1.
     */
    override fun childSerializers(): Array<KSerializer<*>>
    {
        return arrayOf<KSerializer<*>>(
            String.serializer(),
            Boolean.serializer(),
        )
    }
}
