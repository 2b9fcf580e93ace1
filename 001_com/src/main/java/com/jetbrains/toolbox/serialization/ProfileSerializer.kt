/*
 * Reads and writes FeedItem as a seven-element structure whose element names come from an
 * eleven-slot strings table decoded when the object is initialised. serialize delegates to
 * FeedItem.write$Self. deserialize collects seven values plus a seen1 bitmask (0x1 through 0x40)
 * and passes them to FeedItem's seen1 constructor along with a null marker. As in
 * AppSettingsSerializer, AppDescriptor.key is read once per call and decides whether each element
 * index reads one element or that element and all the later ones.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object ProfileSerializer : GeneratedSerializer<FeedItem> {
    /**
     * The inner call fills slots from 0 and returns the next free index, which the outer call uses
     * as its start.
     */
    private val strings: Array<String> = arrayOfNulls<String>(11).let { target ->
        unpack("", 5, 119, target, unpack("", 7, 93, target, 0))
        @Suppress("UNCHECKED_CAST")
        target as Array<String>
    }

    /**
     * Of the seven elements, only index 3 is marked optional. The order 0 to 6 must match
     * childSerializers and the indices used in deserialize.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 7).apply {
        addElement(strings[1], false)
        addElement(strings[5], false)
        addElement(strings[3], false)
        addElement(strings[4], true)
        addElement(strings[0], false)
        addElement(strings[7], false)
        addElement(strings[9], false)
    }


    /**
     * Index 5 is read with ChannelOrderSerializer and every other index as a String, and none of
     * them is nullable.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, StringSerializer, StringSerializer, StringSerializer, ChannelOrderSerializer, StringSerializer)

    override fun serialize(encoder: Encoder, value: FeedItem) {
        val actualEncoder = encoder.beginStructure(descriptor)
        FeedItem.`write$Self`(value, actualEncoder, descriptor)
        actualEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): FeedItem {
        // The key is read once, so every element read in this call follows the same branch rule.
        val flowKey = AppDescriptor.key
        var id : String? = null
        var fullProfileName: String? = null
        var profileVersion : String? = null
        var iconUrl : String? = null
        var description : String? = null
        var channelOrder : ChannelOrder? = null
        var releaseNotes : String? = null

        var seen1 = 0
        val decoder = decoder.beginStructure(descriptor)
        var finished = false
        // The sequential path reads all seven elements by fixed index. It sets every bit of seen1
        // and skips the loop only when the key is present.
        if (decoder.decodeSequentially()) {
            id  = decoder.decodeStringElement(descriptor, 0)
            fullProfileName  = decoder.decodeStringElement(descriptor, 1)
            profileVersion  = decoder.decodeStringElement(descriptor,2)
            iconUrl  = decoder.decodeStringElement(descriptor, 3)
            description  = decoder.decodeStringElement(descriptor, 4)
            channelOrder = decoder.decodeSerializableElement(descriptor, 5, ChannelOrderSerializer)
            releaseNotes = decoder.decodeStringElement(descriptor, 6)
            seen1 = 0x7fffffff
            finished = flowKey != null
        }
        // Without AppDescriptor.key each element read runs on into the elements after it
        if (!finished) loop@ while (true) {
            // DECODE_DONE exits, and an index above 6 or any other unknown value throws
            // UnknownFieldException.
            val first = when (val index = decoder.decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE ->  break@loop
                in 0..6 -> index
                else -> throw UnknownFieldException(index)
            }
            // Without the key the branches cascade: for example, index 4 reads elements 4, 5 and 6
            // and sets seen1 to 0x10 or 0x20 or 0x40 = 0x70 (112) before the loop ends.
            if (first <= 0) {
                id = decoder.decodeStringElement(descriptor, 0)
                seen1 = seen1 or 0x1
                if (flowKey != null) continue@loop
            }
            if (first <= 1) {
                fullProfileName  = decoder.decodeStringElement(descriptor, 1)
                seen1 = seen1 or 0x2
                if (flowKey != null) continue@loop
            }
            if (first <= 2) {
                profileVersion = decoder.decodeStringElement(descriptor, 2)
                seen1 = seen1 or 0x4
                if (flowKey != null) continue@loop
            }
            if (first <= 3) {
                iconUrl = decoder.decodeStringElement(descriptor, 3)
                seen1 = seen1 or 0x8
                if (flowKey != null) continue@loop
            }
            if (first <= 4) {
                description = decoder.decodeStringElement(descriptor, 4)
                seen1 = seen1 or 0x10
                if (flowKey != null) continue@loop
            }
            if (first <= 5) {
                // Only channelOrder passes its earlier value back in; the String elements are
                // simply overwritten.
                channelOrder = decoder.decodeSerializableElement(descriptor, 5, ChannelOrderSerializer, channelOrder)
                seen1 = seen1 or 0x20
                if (flowKey != null) continue@loop
            }
            // Reached for index 6, or by running on from an earlier branch when the key is absent.
            releaseNotes = (decoder.decodeStringElement(descriptor, 6))
            seen1 = seen1 or 0x40
            // With the key present the loop keeps asking for indices until DECODE_DONE; without
            // it, a single pass ends the loop.
            if (flowKey == null) break@loop
        }
        decoder.endStructure(descriptor)
        // The elements that were never read reach the constructor as null, and only seen1 tells it
        // which ones were set.
        return FeedItem(
            seen1,
            id,
            fullProfileName,
            profileVersion,
            iconUrl,
            description,
            channelOrder,
            releaseNotes,
            null)
    }

    /**
     * Returns the GeneratedSerializer default unchanged.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    // Splits the length-prefixed chunks of a packed string and decodes each one
    private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var offset = 0
        while (true) {
            target[index++] = initString(packed.substring(offset, offset + length), key)
            offset += length
            // Returns the next free slot once the chunks reach the end of the packed string.
            if (offset >= packed.length) return index
            length = packed[offset].code
            offset++
        }
    }

    private fun initString(s: String, i: Int): String {
        val cArr = s.toCharArray()
        if (cArr.size < 2) {
            // A one-character string gets an extra XOR with 0x3f before the loop.
            cArr[0] = (cArr[0].code xor 0x3f).toChar()
        }
        val length = cArr.size
        var i2 =  0
        while (length > i2) {
            val c = cArr[i2]
            val i4 = when(i2%7){
                0    -> 8
                1    -> 12
                2    -> 70
                3    -> 21
                4    -> 94
                5    -> 64
                else -> 63
            }

            // Each character is XORed with key i combined with its position constant, which cycles
            // every seven characters.
            cArr[i2] = (c.code xor (i xor i4)).toChar()
            i2++
        }
        // intern returns the canonical String instance for equal content.
        return String(cArr).intern()
    }
}
