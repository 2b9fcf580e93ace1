/*
 * Converts ItemDescriptor values to and from an encoded form described by a 25-element descriptor.
 * The init block first rebuilds a 29-entry string table from two character blocks through toChars
 * and decode. It then registers 25 element names taken from that table to form descriptor, which
 * serialize and deserialize pass to every call. serialize hands field writing to
 * ItemDescriptor.writeSelf, while deserialize reads elements by index, records in a bit mask which
 * ones arrived and builds the result from them. a() lists one serializer per element in the same
 * index order that deserialize uses.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HA
import c.b.d.HF
import c.b.d.HL
import c.b.d.HM
import c.b.d.Hl
import c.b.d.In

object UpdateItemSerializer : HL<ItemDescriptor> {
    override val descriptor: GD
    /**
     * Filled once in init and read only there; fixed slots in it supply the element names
     * registered below.
     */
    private val strings: Array<String>

    init {
        // The string table is stored as two blocks of length-prefixed chunks, each block with its own key
        val decoded = arrayOfNulls<String>(29)
        var count = 0
        var data = ""
        var length = data.length
        // Only the first chunk of each block uses this fixed length; every later chunk takes its
        // length from the character just before it.
        var chunkLength = 12
        // Starts at -1 because the loop increments before each substring, which skips the length
        // character of later chunks. For the first chunk offset becomes 0, so it spans 0 until 12
        // and offset moves to 12; if data continues, the character at 12 gives the next length and
        // that chunk starts at 13.
        var offset = -1
        var key = 55
        var secondBlock = false
        while (true) {
            offset++
            decoded[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = data[offset].code
                continue
            }
            // The first time the data runs out, the state is reset once for the second block; the
            // second time, the loop stops.
            if (secondBlock) {
                break
            }
            secondBlock = true
            data = ""
            length = data.length
            chunkLength = 6
            offset = -1
            key = 46
        }
        strings = decoded as Array<String>
        // The 25 passed here equals the number of registrations that follow, the indices 0 to 24
        // handled in deserialize and the length of the array returned by a(), so adding an element
        // means changing all four together.
        val b = H7(strings[6], this, 25)
        b.a(strings[12], false)
        b.a(strings[7], false)
        // Only this registration and the next one pass true; all the others pass false.
        b.a(strings[18], true)
        b.a(strings[14], true)
        b.a(strings[0], false)
        b.a(strings[2], false)
        b.a(strings[9], false)
        b.a(strings[10], false)
        b.a(strings[24], false)
        b.a(strings[8], false)
        b.a(strings[4], false)
        b.a(strings[13], false)
        b.a(strings[5], false)
        b.a(strings[21], false)
        b.a(strings[26], false)
        b.a(strings[16], false)
        b.a(strings[11], false)
        b.a(strings[19], false)
        b.a(strings[22], false)
        b.a(strings[25], false)
        b.a(strings[17], false)
        b.a(strings[27], false)
        b.a(strings[3], false)
        b.a(strings[20], false)
        b.a(strings[28], false)
        // Assigned only after all 25 registrations, so descriptor is complete before any serialize
        // or deserialize call can use it.
        this.descriptor = b
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    override fun serialize(encoder: Hh, value: ItemDescriptor) {
        val serialDescriptor = this.descriptor
        // writeSelf runs between getting output from encoder.b and the closing output.a call, both
        // on the same descriptor, so the two encoder calls must stay paired around it.
        val output: Hd = encoder.b(serialDescriptor)
        ItemDescriptor.writeSelf(value, output, serialDescriptor)
        output.a(serialDescriptor)
    }

    override fun deserialize(decoder: Hf): ItemDescriptor {
        val serialDescriptor = this.descriptor
        // Bit i is set once element i has been read. If the first index the input yields is -1,
        // mask stays 0 and every holder below keeps its initial value.
        var mask = 0
        // Each holder starts as null or false, and that is what the result receives for any
        // element that is never read.
        var string0: String? = null
        var releaseInfo: ReleaseInfo? = null
        var flag2 = false
        var settings: UpdateItemSettings? = null
        var string4: String? = null
        var string5: String? = null
        var flag6 = false
        var flag7 = false
        var string8: String? = null
        var platformInfo: UpdateItemPlatformInfo? = null
        var flag10 = false
        var flag11 = false
        var flag12 = false
        var selectSettings: SelectSettings? = null
        var string14: String? = null
        var message: ProductMessage? = null
        var firstFeedEntry: FeedEntry? = null
        var secondFeedEntry: FeedEntry? = null
        var thirdFeedEntry: FeedEntry? = null
        var pluginDescriptor: PluginDescriptor? = null
        var entries: List<*>? = null
        var source: ItemSource? = null
        var attribute: ItemAttribute? = null
        var attributes: List<ItemAttribute>? = null
        var attributeMap: Map<String, ItemAttribute>? = null
        val input: Ha = decoder.e(serialDescriptor)
        // When input.b() returns true, all 25 elements are read once in index order without asking
        // for indices, and the mask is set wholesale afterwards.
        if (input.b()) {
            string0 = input.i(serialDescriptor, 0)
            // Object elements read through input.a are cast to non-null types and those read
            // through input.b to nullable types. a() wraps exactly the latter, indices 3, 13, 16
            // to 19 and 22, in Gz.a.
            releaseInfo = input.a(serialDescriptor, 1, ReleaseInfoSerializer) as ReleaseInfo
            flag2 = input.a(serialDescriptor, 2)
            settings = input.b(serialDescriptor, 3, UpdateItemSettingsSerializer) as UpdateItemSettings?
            string4 = input.i(serialDescriptor, 4)
            string5 = input.i(serialDescriptor, 5)
            flag6 = input.a(serialDescriptor, 6)
            flag7 = input.a(serialDescriptor, 7)
            string8 = input.i(serialDescriptor, 8)
            platformInfo = input.a(serialDescriptor, 9, UpdateItemPlatformInfoSerializer) as UpdateItemPlatformInfo
            flag10 = input.a(serialDescriptor, 10)
            flag11 = input.a(serialDescriptor, 11)
            flag12 = input.a(serialDescriptor, 12)
            selectSettings = input.b(serialDescriptor, 13, SelectSettingsSerializer) as SelectSettings?
            string14 = input.i(serialDescriptor, 14)
            message = input.a(serialDescriptor, 15, ProductMessageSerializer) as ProductMessage
            firstFeedEntry = input.b(serialDescriptor, 16, FeedEntrySerializer) as FeedEntry?
            secondFeedEntry = input.b(serialDescriptor, 17, FeedEntrySerializer) as FeedEntry?
            thirdFeedEntry = input.b(serialDescriptor, 18, FeedEntrySerializer) as FeedEntry?
            pluginDescriptor = input.b(serialDescriptor, 19, PluginDescriptorSerializer) as PluginDescriptor?
            entries = input.a(serialDescriptor, 20, Hl(ItemEntrySerializer)) as List<*>
            source = input.a(serialDescriptor, 21, ItemSourceSerializer) as ItemSource
            attribute = input.b(serialDescriptor, 22, ItemAttributeSerializer) as ItemAttribute?
            attributes = input.a(serialDescriptor, 23, Hl(ItemAttributeSerializer)) as List<ItemAttribute>
            attributeMap = input.a(serialDescriptor, 24, HA(In.b, ItemAttributeSerializer)) as Map<String, ItemAttribute>
            // Int.MAX_VALUE has bits 0 through 30 set, so all 25 element bits read as present.
            mask = Int.MAX_VALUE
        } else {
            // Each decoded element sets its bit in the mask of present fields
            loop@ while (true) {
                // Indices arrive in whatever order the input supplies them. -1 ends the loop, and
                // any value outside 0 to 24 throws bo(index).
                when (val index = input.b(serialDescriptor)) {
                    -1 -> break@loop
                    0 -> {
                        string0 = input.i(serialDescriptor, 0)
                        mask = mask or 1
                    }
                    1 -> {
                        // In this path, the value read so far for an object element is passed as
                        // the last argument, so a repeated index receives the earlier value.
                        // Repeated string or boolean indices simply overwrite.
                        releaseInfo = input.a(serialDescriptor, 1, ReleaseInfoSerializer, releaseInfo) as ReleaseInfo
                        mask = mask or 2
                    }
                    2 -> {
                        flag2 = input.a(serialDescriptor, 2)
                        mask = mask or 4
                    }
                    3 -> {
                        settings = input.b(serialDescriptor, 3, UpdateItemSettingsSerializer, settings) as UpdateItemSettings?
                        mask = mask or 8
                    }
                    4 -> {
                        string4 = input.i(serialDescriptor, 4)
                        // The bit for index i is 1 shl i: index 4 gives 0x10, and an input holding
                        // only indices 0 and 4 ends with mask 0x11.
                        mask = mask or 0x10
                    }
                    5 -> {
                        string5 = input.i(serialDescriptor, 5)
                        mask = mask or 0x20
                    }
                    6 -> {
                        flag6 = input.a(serialDescriptor, 6)
                        mask = mask or 0x40
                    }
                    7 -> {
                        flag7 = input.a(serialDescriptor, 7)
                        mask = mask or 0x80
                    }
                    8 -> {
                        string8 = input.i(serialDescriptor, 8)
                        mask = mask or 0x100
                    }
                    9 -> {
                        platformInfo = input.a(serialDescriptor, 9, UpdateItemPlatformInfoSerializer, platformInfo) as UpdateItemPlatformInfo
                        mask = mask or 0x200
                    }
                    10 -> {
                        flag10 = input.a(serialDescriptor, 10)
                        mask = mask or 0x400
                    }
                    11 -> {
                        flag11 = input.a(serialDescriptor, 11)
                        mask = mask or 0x800
                    }
                    12 -> {
                        flag12 = input.a(serialDescriptor, 12)
                        mask = mask or 0x1000
                    }
                    13 -> {
                        selectSettings = input.b(serialDescriptor, 13, SelectSettingsSerializer, selectSettings) as SelectSettings?
                        mask = mask or 0x2000
                    }
                    14 -> {
                        string14 = input.i(serialDescriptor, 14)
                        mask = mask or 0x4000
                    }
                    15 -> {
                        message = input.a(serialDescriptor, 15, ProductMessageSerializer, message) as ProductMessage
                        mask = mask or 0x8000
                    }
                    16 -> {
                        firstFeedEntry = input.b(serialDescriptor, 16, FeedEntrySerializer, firstFeedEntry) as FeedEntry?
                        mask = mask or 0x10000
                    }
                    17 -> {
                        secondFeedEntry = input.b(serialDescriptor, 17, FeedEntrySerializer, secondFeedEntry) as FeedEntry?
                        mask = mask or 0x20000
                    }
                    18 -> {
                        thirdFeedEntry = input.b(serialDescriptor, 18, FeedEntrySerializer, thirdFeedEntry) as FeedEntry?
                        mask = mask or 0x40000
                    }
                    19 -> {
                        pluginDescriptor = input.b(serialDescriptor, 19, PluginDescriptorSerializer, pluginDescriptor) as PluginDescriptor?
                        mask = mask or 0x80000
                    }
                    20 -> {
                        entries = input.a(serialDescriptor, 20, Hl(ItemEntrySerializer), entries) as List<*>
                        mask = mask or 0x100000
                    }
                    21 -> {
                        source = input.a(serialDescriptor, 21, ItemSourceSerializer, source) as ItemSource
                        mask = mask or 0x200000
                    }
                    22 -> {
                        attribute = input.b(serialDescriptor, 22, ItemAttributeSerializer, attribute) as ItemAttribute?
                        mask = mask or 0x400000
                    }
                    23 -> {
                        attributes = input.a(serialDescriptor, 23, Hl(ItemAttributeSerializer), attributes) as List<ItemAttribute>
                        mask = mask or 0x800000
                    }
                    24 -> {
                        // Map keys use In.b, the same entry that a() lists for the string elements
                        // 0, 4, 5, 8 and 14.
                        attributeMap = input.a(serialDescriptor, 24, HA(In.b, ItemAttributeSerializer), attributeMap) as Map<String, ItemAttribute>
                        mask = mask or 0x1000000
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Called exactly once on either path, after the last element read and before the result is
        // built.
        input.a(serialDescriptor)
        // The mask comes first, followed by the 25 values in element index order; the trailing
        // argument is always null here.
        return ItemDescriptor(
            mask,
            string0,
            releaseInfo,
            flag2,
            settings,
            string4,
            string5,
            flag6,
            flag7,
            string8,
            platformInfo,
            flag10,
            flag11,
            flag12,
            selectSettings,
            string14,
            message,
            firstFeedEntry,
            secondFeedEntry,
            thirdFeedEntry,
            pluginDescriptor,
            entries,
            source,
            attribute,
            attributes,
            attributeMap,
            null
        )
    }

    override fun a(): Array<Gl<*>> {
        // Position i holds the serializer for element i: In.b where deserialize reads a string,
        // HF.b where it reads a boolean, Hl for the two list elements and HA for the map element.
        return arrayOf<Gl<*>>(In.b, ReleaseInfoSerializer, HF.b, Gz.a(UpdateItemSettingsSerializer), In.b, In.b, HF.b, HF.b, In.b, UpdateItemPlatformInfoSerializer, HF.b, HF.b, HF.b, Gz.a(SelectSettingsSerializer), In.b, ProductMessageSerializer, Gz.a(FeedEntrySerializer), Gz.a(FeedEntrySerializer), Gz.a(FeedEntrySerializer), Gz.a(PluginDescriptorSerializer), Hl(ItemEntrySerializer), ItemSourceSerializer, Gz.a(ItemAttributeSerializer), Hl(ItemAttributeSerializer), HA(In.b, ItemAttributeSerializer)
        )
    }

    /**
     * Only chunks shorter than 2 characters get their first character XORed with 0x25. This
     * happens before decode applies its own XOR, and longer chunks pass through unchanged.
     */
    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key xor a mix value chosen by position % 7, so the mix sequence
     * repeats every 7 characters: position 8 uses the same mix as position 1.
     */
    private fun decode(key: Int, chars: CharArray): String {
        var position = 0
        while (position < chars.size) {
            val current = chars[position]
            val mix = when (position % 7) {
                0 -> 73
                1 -> 29
                2 -> 14
                3 -> 108
                4 -> 64
                5 -> 57
                else -> 37
            }
            // The array passed in is overwritten in place, so toChars must hand over a fresh copy
            // for each chunk.
            chars[position] = (current.code xor (key xor mix)).toChar()
            ++position
        }
        // intern returns the pooled instance, so equal table entries share one String object.
        return String(chars).intern()
    }
}
