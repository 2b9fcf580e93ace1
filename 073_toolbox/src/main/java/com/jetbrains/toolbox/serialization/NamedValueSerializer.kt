/*
 * Serializes and deserializes NamedValue as a structure of two string elements through
 * kotlinx.serialization's Encoder and Decoder. When the object initializes, a six-entry string
 * table is rebuilt from length-prefixed segments by a per-character XOR. The descriptor init runs
 * after it in declaration order and takes its serial name and element names from that table.
 * serialize hands the field writes to NamedValue.writeSelf. deserialize collects both strings plus
 * a bitmask of which elements arrived and passes them to NamedValue's four-argument constructor.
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
object NamedValueSerializer : GeneratedSerializer<NamedValue>
{
    /**
     * Copies the segment into a mutable array that decodeString then rewrites in place; only a
     * one-character segment gets an extra XOR with 0x10 first.
     */
    private fun toXorBuffer(s: String): CharArray
    {
        val arr: CharArray = s.toCharArray()
        if(arr.size < 2) arr[0] = (arr[0].code xor 0x10).toChar()
        return arr
    }

    /**
     * Each character is XORed with key combined with one of seven fixed values chosen by position
     * modulo 7, so the mask repeats every seven characters. For example, index 8 gives 8 % 7 = 1
     * and a mask of key xor 69. The result is interned, so equal entries share one instance.
     */
    private fun decodeString(key: Int, value: CharArray): String
    {
        var i: Int = 0
        val _end: Int = value.size
        while(i < _end)
        {
            value[i] = (value[i].code xor (key xor when(i % 7)
            {
                0 -> 120
                1 -> 69
                2 -> 106
                3 -> 20
                4 -> 17
                5 -> 73
                else -> 16
            })).toChar()
            ++i
        }
        return value.concatToString().intern()
    }

    /**
     * Filled once by the init block below; the descriptor init indexes into it, so this block must
     * stay above that one.
     */
    private val strings: Array<String>

    // decodes the encrypted string table: two blobs, each with its own key
    init
    {
        val result = arrayOfNulls<String>(6)
        var result_index: Int = 0
        var bs: String = ""
        var bs_length: Int = bs.length
        // Only the first segment has a fixed length; every later length is read from the character
        // just before that segment, and idx is stepped past that prefix before slicing.
        var len: Int = 5
        var idx: Int = -1
        run {
            var key: Int = 58
            // Phase -1 reads the first blob. At its end the loop switches bs, len, idx and key to
            // the second blob and sets phase 0, and the end of that blob breaks the loop.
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
                        // Entries are stored in decode order across both blobs, so the indexes
                        // used below depend on segment order.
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
                            len = 8
                            idx = -1
                            key = 118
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
        // requireNoNulls throws if any of the six slots was left unfilled, so a short table fails
        // at initialization rather than at a later lookup.
        strings = result.requireNoNulls()
    }

    override val descriptor: SerialDescriptor get() = _DESCRIPTOR

    private val _DESCRIPTOR: SerialDescriptor
    init
    {
        // Entry 3 is the serial name and entries 1 and 4 name elements 0 and 1; the count 2 must
        // match the two addElement calls, and false marks both elements as not optional.
        val it: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], NamedValueSerializer, 2)
        it.addElement(strings[1], false)
        it.addElement(strings[4], false)
        _DESCRIPTOR = it
    }

    override fun serialize(encoder: Encoder, value: NamedValue)
    {
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
        NamedValue.writeSelf(value, output, descriptor) // write NamedValue fields
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): NamedValue
    {
        // Bitmask of decoded elements: bit value 1 for index 0 and 2 for index 1.
        var seen: Int = 0
        var firstString: String? = null
        var secondString: String? = null
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        if(input.decodeSequentially())
        {
            firstString = input.decodeStringElement(descriptor, 0)
            secondString = input.decodeStringElement(descriptor, 1)
            // Sequential mode always supplies every element in order, so all bits are set at once
            // instead of one per element.
            seen = 2147483647
        }
        else run {
            loop@ while(true)
            {
                // Formats may deliver elements in any order. -1 (DECODE_DONE) ends the structure,
                // and an index outside 0..1 throws; a repeated index simply overwrites the earlier
                // value.
                val i: Int = input.decodeElementIndex(descriptor)
                when (i) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        firstString = input.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        secondString = input.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    else -> {
                        throw UnknownFieldException(i)
                    }
                }
            }
        }
        input.endStructure(descriptor)
        // An absent element leaves its variable null and its bit clear, for example seen = 1 when
        // only index 0 arrived; the final argument is the serialization constructor marker, passed
        // as null.
        return NamedValue(seen, firstString, secondString, null)
     }

    /**
     * One serializer per element in index order, both for String, matching the two
     * decodeStringElement calls.
     */
    override fun childSerializers(): Array<KSerializer<*>>
    {
        return arrayOf<KSerializer<*>>(
            String.serializer(),
            String.serializer(),
        )
    }
}
