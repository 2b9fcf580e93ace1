/*
 * Converts DownloadSettings to and from kotlinx.serialization encoders as a two-element structure:
 * a Long at index 0 and a nullable NamedValue at index 1. serialize opens a structure and lets
 * DownloadSettings.writeSelf decide which elements to emit. deserialize reads the elements either
 * in fixed order or by index and records the ones that arrived in a bit mask. It then passes that
 * mask to the seen1 constructor, which fills in defaults. The class name and element names are
 * decoded into strings before the descriptor is built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object DownloadSettingsSerializer : GeneratedSerializer<DownloadSettings> {
    // Must be initialized before the descriptor, which reads the names from it.
    private val strings: Array<String> = decodeStrings()

    /**
     * Both elements are flagged optional (true), which fits writeSelf omitting default values. The
     * class serial name is strings[5].
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[5], this, 2).apply {
        addElement(strings[0], true)
        addElement(strings[1], true)
    }

    override fun childSerializers(): Array<KSerializer<*>>  {
        val longSerializer = LongSerializer

        // The order must match the descriptor indices: LongSerializer for 0 and the nullable
        // NamedValueSerializer for 1.
        return arrayOf(longSerializer, NamedValueSerializer.nullable)
    }

    override fun serialize(encoder: Encoder, value: DownloadSettings) {
        val descriptor = descriptor

        val output = encoder.beginStructure(descriptor)
        // writeSelf decides per element whether to emit it, so an all-default instance can give an
        // empty structure.
        DownloadSettings.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): DownloadSettings {
        var downloadTimeout: Long
        var config: NamedValue?
        var bitMask0 = 0
        val descriptor = descriptor
        val inp = decoder.beginStructure(descriptor)
        // The format allows fixed-order reading only when every element is present in declared
        // order. Both elements are therefore read directly, and the mask is set to Int.MAX_VALUE,
        // which has all low bits set.
        if (inp.decodeSequentially()) {
            downloadTimeout = inp.decodeLongElement(descriptor, 0)
            config = inp.decodeNullableSerializableElement(descriptor, 1, NamedValueSerializer) as NamedValue?
            bitMask0 = 2147483647
        } else {
            // These start values are only placeholders: the seen1 constructor replaces any element
            // whose bit stays clear with its default.
            var local1: Long = 0L
            var object1: NamedValue? = null
            var done = false
            while (done != true) {
                // Elements may come in any order or be missing, and the loop ends only on
                // DECODE_DONE.
                val i = inp.decodeElementIndex(descriptor)
                when (i) {
                    CompositeDecoder.DECODE_DONE -> done = true
                    0 -> {
                        local1 = inp.decodeLongElement(descriptor, 0);
                        bitMask0 =
                                bitMask0 or 1
                    }
                    1 -> {
                        // The current object1 is passed as the previous value, so if index 1
                        // appears twice the decoder receives the earlier result.
                        object1 = inp.decodeNullableSerializableElement(descriptor, 1,
                                NamedValueSerializer, object1) as NamedValue?; bitMask0 =
                            bitMask0 or 2
                    }
                    else -> {
                        // Any index other than 0, 1 or DECODE_DONE stops decoding with
                        // UnknownFieldException.
                        throw UnknownFieldException(i)
                    }
                }
            }
            downloadTimeout = local1
            config = object1
        }
        inp.endStructure(descriptor)
        // For example, input holding only the timeout gives bitMask0 = 1, so the constructor keeps
        // the timeout and sets config to null.
        return DownloadSettings(bitMask0, downloadTimeout, config, null)
    }

    // The names are stored encoded: two blocks of length-prefixed segments, each block with its own key.
    private fun decodeStrings(): Array<String> {
        // Six slots, filled in block order: the second block continues the count where the first
        // block stopped.
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        // The keys 92 and 116 and the first segment lengths 16 and 5 are specific to this object.
        // Its decoded names depend on them, together with the masks below.
        for ((block, firstLength, key) in listOf(Triple("", 16, 92), Triple("", 5, 116))) {
            var segmentLength = firstLength
            var offset = 0
            while (true) {
                decoded[count++] = decode(key, toXorChars(block.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset >= block.length) break
                segmentLength = block[offset].code
                offset++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun toXorChars(query: String): CharArray {
        val array = query.toCharArray()
        // Only a one-char segment is xored with 0x3e here. Longer segments are left as they are.
        if (array.size < 2) array[0] = (array[0].code xor 0x3e).toChar()
        return array
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // For example, with key 92 at index 7, 7 % 7 = 0 selects mask 5, so that char is xored
            // with 92 xor 5 = 89.
            val mask = when (index % 7) {
                0 -> 5
                1 -> 98
                2 -> 90
                3 -> 7
                4 -> 79
                5 -> 111
                else -> 62
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning lets the descriptor names share pooled String instances.
        return String(chars).intern()
    }

}
