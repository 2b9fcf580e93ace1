/*
 * Converts FeedItem2 values to and from any kotlinx.serialization format as a structure of 27
 * indexed elements. Writing goes through beginStructure, then FeedItem2's own write method, then
 * endStructure. Reading fills one local per element, either in declaration order or by index,
 * records each element that was found in a bitmask, and passes that mask first to FeedItem2's
 * constructor. The descriptor that every call relies on is built once in init, from element names
 * that init rebuilds into a string table by XOR over length-prefixed chunks.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * DeprecationLevel.HIDDEN makes this object unresolvable from Kotlin source, so code cannot name
 * it directly.
 */
@Deprecated("This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
object FeedItemSerializer2 : GeneratedSerializer<FeedItem2> {
    /**
     * Holds 31 slots that init fills in the order chunks are read and then looks up by index for
     * the descriptor and element names. It is declared above init because object initializers run
     * in text order, and init writes into this array.
     */
    private val strings = arrayOfNulls<String>(31)

    /**
     * Has no initializer; it is assigned exactly once, at the end of init, so it is ready before
     * any serialize or deserialize call can run.
     */
    override val descriptor: SerialDescriptor

    /**
     * Defers to the interface default, since this serializer takes no type arguments for
     * FeedItem2.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * Opens the structure with the same descriptor that deserialize uses, so both directions agree
     * on element indices and names.
     */
    override fun serialize(encoder: Encoder, value: FeedItem2) {
        val composite = encoder.beginStructure(descriptor)
        // All element writing is delegated here; this serializer only brackets it with
        // beginStructure and endStructure.
        FeedItem2.`write$Self$libProductFeed`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    /**
     * Each local holds one element until the constructor call; an element that never arrives keeps
     * its null, or 0 for the Int.
     */
    override fun deserialize(decoder: Decoder): FeedItem2 {
        // Bit i is set when element i is read, using the value 1 shl i; for example, input that
        // holds only elements 0 and 6 ends with the mask 0x41.
        var seenMask = 0
        var stringElement0: String? = null
        var stringElement1: String? = null
        var itemLinks: List<ItemLink>? = null
        var namedValue: NamedValue? = null
        var stringElement4: String? = null
        var mapElement5: Map<String, String>? = null
        // Element 6 is the only primitive Int, so its placeholder is 0 rather than null.
        var intElement6 = 0
        var stringElement7: String? = null
        var stringElement8: String? = null
        var stringElement9: String? = null
        var stringElement10: String? = null
        var mapElement11: Map<String, String>? = null
        var stringElement12: String? = null
        var channelInfo: ChannelInfo? = null
        var stringElement14: String? = null
        var productDescriptorSource: ProductDescriptorSource? = null
        var requirement: Requirement? = null
        var mtItems: List<MtItem>? = null
        var itemSettings: ItemSettings? = null
        var patchList: PatchList? = null
        var iconSetting: IconSetting? = null
        var firstListWrapper: ListWrapper? = null
        var secondListWrapper: ListWrapper? = null
        var serviceSettings: ServiceSettings? = null
        var stringListPair: StringListPair? = null
        var itemDescriptor: ItemDescriptor? = null
        var productRules: ProductRules? = null
        val composite = decoder.beginStructure(descriptor)
        // Only formats that promise every element, in index order, return true here; in that case
        // there is no index loop and no per-element bit tracking.
        if (composite.decodeSequentially()) {
            // All elements arrive in declaration order
            stringElement0 = composite.decodeStringElement(descriptor, 0)
            stringElement1 = composite.decodeStringElement(descriptor, 1)
            itemLinks = composite.decodeSerializableElement(descriptor, 2, ListSerializer(ItemLinkSerializer))
            // Elements whose child serializer is wrapped in nullable are read with the nullable
            // variant, so an explicit null is accepted there.
            namedValue = composite.decodeNullableSerializableElement(descriptor, 3, NamedValueSerializer)
            stringElement4 = composite.decodeStringElement(descriptor, 4)
            mapElement5 = composite.decodeSerializableElement(descriptor, 5, MapSerializer(String.serializer(), String.serializer()))
            intElement6 = composite.decodeIntElement(descriptor, 6)
            stringElement7 = composite.decodeStringElement(descriptor, 7)
            stringElement8 = composite.decodeStringElement(descriptor, 8)
            stringElement9 = composite.decodeStringElement(descriptor, 9)
            stringElement10 = composite.decodeStringElement(descriptor, 10)
            mapElement11 = composite.decodeSerializableElement(descriptor, 11, MapSerializer(String.serializer(), String.serializer()))
            stringElement12 = composite.decodeStringElement(descriptor, 12)
            channelInfo = composite.decodeSerializableElement(descriptor, 13, ChannelInfoSerializer)
            stringElement14 = composite.decodeStringElement(descriptor, 14)
            productDescriptorSource = composite.decodeSerializableElement(descriptor, 15, ProductDescriptorSourceSerializer)
            requirement = composite.decodeNullableSerializableElement(descriptor, 16, RequirementSerializer)
            mtItems = composite.decodeSerializableElement(descriptor, 17, ListSerializer(MtItemSerializer))
            itemSettings = composite.decodeNullableSerializableElement(descriptor, 18, ItemSettingsSerializer)
            patchList = composite.decodeNullableSerializableElement(descriptor, 19, PatchListSerializer)
            iconSetting = composite.decodeSerializableElement(descriptor, 20, IconSettingSerializer)
            firstListWrapper = composite.decodeNullableSerializableElement(descriptor, 21, ListWrapperSerializer)
            secondListWrapper = composite.decodeNullableSerializableElement(descriptor, 22, ListWrapperSerializer)
            serviceSettings = composite.decodeNullableSerializableElement(descriptor, 23, ServiceSettingsSerializer)
            stringListPair = composite.decodeNullableSerializableElement(descriptor, 24, StringListPairSerializer)
            itemDescriptor = composite.decodeNullableSerializableElement(descriptor, 25, ItemDescriptorSerializer)
            productRules = composite.decodeNullableSerializableElement(descriptor, 26, ProductRulesSerializer)
            // Int.MAX_VALUE has bits 0 through 30 set, which marks all 27 elements as present in
            // one step.
            seenMask = Int.MAX_VALUE
        } else {
            while (true) {
                // The format reports which element comes next, so keys may arrive in any order and
                // some may be missing.
                val index = composite.decodeElementIndex(descriptor)
                // The value -1 is the decoder's signal that the structure has no more elements.
                if (index == -1) {
                    break
                }
                when (index) {
                    0 -> {
                        stringElement0 = composite.decodeStringElement(descriptor, 0)
                        seenMask = seenMask or 0x1
                    }
                    1 -> {
                        stringElement1 = composite.decodeStringElement(descriptor, 1)
                        seenMask = seenMask or 0x2
                    }
                    2 -> {
                        // The value already read for this index is passed back in, so if a key
                        // repeats, the format decides whether to merge it or replace it; string
                        // and int elements are simply overwritten by the later occurrence.
                        itemLinks = composite.decodeSerializableElement(descriptor, 2, ListSerializer(ItemLinkSerializer), itemLinks)
                        seenMask = seenMask or 0x4
                    }
                    3 -> {
                        namedValue = composite.decodeNullableSerializableElement(descriptor, 3, NamedValueSerializer, namedValue)
                        seenMask = seenMask or 0x8
                    }
                    4 -> {
                        stringElement4 = composite.decodeStringElement(descriptor, 4)
                        seenMask = seenMask or 0x10
                    }
                    5 -> {
                        mapElement5 = composite.decodeSerializableElement(descriptor, 5, MapSerializer(String.serializer(), String.serializer()), mapElement5)
                        seenMask = seenMask or 0x20
                    }
                    6 -> {
                        intElement6 = composite.decodeIntElement(descriptor, 6)
                        seenMask = seenMask or 0x40
                    }
                    7 -> {
                        stringElement7 = composite.decodeStringElement(descriptor, 7)
                        seenMask = seenMask or 0x80
                    }
                    8 -> {
                        stringElement8 = composite.decodeStringElement(descriptor, 8)
                        seenMask = seenMask or 0x100
                    }
                    9 -> {
                        stringElement9 = composite.decodeStringElement(descriptor, 9)
                        seenMask = seenMask or 0x200
                    }
                    10 -> {
                        stringElement10 = composite.decodeStringElement(descriptor, 10)
                        seenMask = seenMask or 0x400
                    }
                    11 -> {
                        mapElement11 = composite.decodeSerializableElement(descriptor, 11, MapSerializer(String.serializer(), String.serializer()), mapElement11)
                        seenMask = seenMask or 0x800
                    }
                    12 -> {
                        stringElement12 = composite.decodeStringElement(descriptor, 12)
                        seenMask = seenMask or 0x1000
                    }
                    13 -> {
                        channelInfo = composite.decodeSerializableElement(descriptor, 13, ChannelInfoSerializer, channelInfo)
                        seenMask = seenMask or 0x2000
                    }
                    14 -> {
                        stringElement14 = composite.decodeStringElement(descriptor, 14)
                        seenMask = seenMask or 0x4000
                    }
                    15 -> {
                        productDescriptorSource = composite.decodeSerializableElement(descriptor, 15, ProductDescriptorSourceSerializer, productDescriptorSource)
                        seenMask = seenMask or 0x8000
                    }
                    16 -> {
                        requirement = composite.decodeNullableSerializableElement(descriptor, 16, RequirementSerializer, requirement)
                        seenMask = seenMask or 0x10000
                    }
                    17 -> {
                        mtItems = composite.decodeSerializableElement(descriptor, 17, ListSerializer(MtItemSerializer), mtItems)
                        seenMask = seenMask or 0x20000
                    }
                    18 -> {
                        itemSettings = composite.decodeNullableSerializableElement(descriptor, 18, ItemSettingsSerializer, itemSettings)
                        seenMask = seenMask or 0x40000
                    }
                    19 -> {
                        patchList = composite.decodeNullableSerializableElement(descriptor, 19, PatchListSerializer, patchList)
                        seenMask = seenMask or 0x80000
                    }
                    20 -> {
                        iconSetting = composite.decodeSerializableElement(descriptor, 20, IconSettingSerializer, iconSetting)
                        seenMask = seenMask or 0x100000
                    }
                    21 -> {
                        firstListWrapper = composite.decodeNullableSerializableElement(descriptor, 21, ListWrapperSerializer, firstListWrapper)
                        seenMask = seenMask or 0x200000
                    }
                    22 -> {
                        secondListWrapper = composite.decodeNullableSerializableElement(descriptor, 22, ListWrapperSerializer, secondListWrapper)
                        seenMask = seenMask or 0x400000
                    }
                    23 -> {
                        serviceSettings = composite.decodeNullableSerializableElement(descriptor, 23, ServiceSettingsSerializer, serviceSettings)
                        seenMask = seenMask or 0x800000
                    }
                    24 -> {
                        stringListPair = composite.decodeNullableSerializableElement(descriptor, 24, StringListPairSerializer, stringListPair)
                        seenMask = seenMask or 0x1000000
                    }
                    25 -> {
                        itemDescriptor = composite.decodeNullableSerializableElement(descriptor, 25, ItemDescriptorSerializer, itemDescriptor)
                        seenMask = seenMask or 0x2000000
                    }
                    26 -> {
                        productRules = composite.decodeNullableSerializableElement(descriptor, 26, ProductRulesSerializer, productRules)
                        seenMask = seenMask or 0x4000000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Must run after the last element so the format consumes the end of the structure and
        // leaves the decoder positioned for whatever follows.
        composite.endStructure(descriptor)
        // Arguments follow element index order after the mask, so reordering elements means
        // changing the locals, this call, the descriptor and childSerializers together.
        return FeedItem2(
            seenMask,
            stringElement0,
            stringElement1,
            itemLinks,
            namedValue,
            stringElement4,
            mapElement5,
            intElement6,
            stringElement7,
            stringElement8,
            stringElement9,
            stringElement10,
            mapElement11,
            stringElement12,
            channelInfo,
            stringElement14,
            productDescriptorSource,
            requirement,
            mtItems,
            itemSettings,
            patchList,
            iconSetting,
            firstListWrapper,
            secondListWrapper,
            serviceSettings,
            stringListPair,
            itemDescriptor,
            productRules,
            null
        )
    }

    /**
     * Position i must hold the serializer of element i, because the descriptor built in init takes
     * its element descriptors from this array; nullable wrappers line up with the elements that
     * deserialize reads as nullable.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            String.serializer(),
            String.serializer(),
            ListSerializer(ItemLinkSerializer),
            NamedValueSerializer.nullable,
            String.serializer(),
            MapSerializer(String.serializer(), String.serializer()),
            Int.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            MapSerializer(String.serializer(), String.serializer()),
            String.serializer(),
            ChannelInfoSerializer,
            String.serializer(),
            ProductDescriptorSourceSerializer,
            RequirementSerializer.nullable,
            ListSerializer(MtItemSerializer),
            ItemSettingsSerializer.nullable,
            PatchListSerializer.nullable,
            IconSettingSerializer,
            ListWrapperSerializer.nullable,
            ListWrapperSerializer.nullable,
            ServiceSettingsSerializer.nullable,
            StringListPairSerializer.nullable,
            ItemDescriptorSerializer.nullable,
            ProductRulesSerializer.nullable
        )
    }

    init {
        // Decrypts the string table: two blocks, each made of length-prefixed chunks
        var data = ""
        // The first chunk has no length prefix; its length is the fixed 26 set just below, and
        // every later chunk's length is read from the character before it.
        var length = data.length
        var chunkLength = 26
        // Starting at -1 makes the increment at the top of the loop land on 0 for the first chunk;
        // for later chunks, the same increment steps over the length character.
        var position = -1
        // Each block has its own key; decodeString combines it with a cycle of seven values.
        var key = 121
        var index = 0
        var secondBlock = false
        while (true) {
            position++
            strings[index++] = decodeString(key, prepareChars(data.substring(position, position + chunkLength)))
            // After this step, position sits on the next chunk's length character, or at or past
            // the end of the block.
            position += chunkLength
            if (position < length) {
                // The character's code value is used as a number, so a prefix character with code
                // 9 means the next chunk is 9 characters long.
                chunkLength = data[position].code
                continue
            }
            // The flag lets the loop switch blocks exactly once; reaching the end of the second
            // block stops table building.
            if (secondBlock) {
                break
            }
            // Resets all cursor state for the second block, with its own first chunk length and
            // key, while leaving index untouched so filling continues in the same array.
            data = ""
            length = data.length
            chunkLength = 9
            position = -1
            key = 70
            secondBlock = true
        }

        // Passing this as the generated serializer lets the descriptor reach childSerializers; 27
        // must equal the number of addElement calls below.
        var serialDescriptor = PluginGeneratedSerialDescriptor(strings[0]!!, this, 27)
        // Each call defines the next element index in order, starting at 0, with a name taken from
        // the table out of order; the boolean marks whether that element may be absent from the
        // input.
        serialDescriptor.addElement(strings[9]!!, false)
        serialDescriptor.addElement(strings[27]!!, false)
        serialDescriptor.addElement(strings[28]!!, true)
        serialDescriptor.addElement(strings[1]!!, true)
        serialDescriptor.addElement(strings[12]!!, true)
        serialDescriptor.addElement(strings[6]!!, true)
        serialDescriptor.addElement(strings[25]!!, true)
        serialDescriptor.addElement(strings[22]!!, true)
        serialDescriptor.addElement(strings[11]!!, true)
        serialDescriptor.addElement(strings[23]!!, true)
        serialDescriptor.addElement(strings[24]!!, true)
        serialDescriptor.addElement(strings[4]!!, true)
        // Elements 0, 1, 12, 14 and 20 are the only ones added with false, so these five are the
        // elements the descriptor treats as required.
        serialDescriptor.addElement(strings[10]!!, false)
        serialDescriptor.addElement(strings[8]!!, true)
        serialDescriptor.addElement(strings[21]!!, false)
        serialDescriptor.addElement(strings[18]!!, true)
        serialDescriptor.addElement(strings[19]!!, true)
        serialDescriptor.addElement(strings[13]!!, true)
        serialDescriptor.addElement(strings[20]!!, true)
        serialDescriptor.addElement(strings[3]!!, true)
        serialDescriptor.addElement(strings[15]!!, false)
        serialDescriptor.addElement(strings[7]!!, true)
        serialDescriptor.addElement(strings[14]!!, true)
        serialDescriptor.addElement(strings[29]!!, true)
        serialDescriptor.addElement(strings[30]!!, true)
        serialDescriptor.addElement(strings[26]!!, true)
        serialDescriptor.addElement(strings[17]!!, true)
        // Publishing the descriptor last means it is only set once every element has been added.
        descriptor = serialDescriptor
    }

    /**
     * toCharArray returns a fresh array, so decodeString can work in place without touching the
     * source string.
     */
    private fun prepareChars(str: String): CharArray {
        var charArray = str.toCharArray()
        var length = charArray.size
        // Only a one-character chunk is changed here: its single character is XORed with 23 before
        // decodeString runs; longer chunks pass through unchanged.
        if (length < 2) {
            charArray[0] = (charArray[0].code xor 23).toChar()
        }
        return charArray
    }

    /**
     * Rewrites the array in place and returns it as a string; because XOR undoes itself, applying
     * the same key and cycle a second time gives back the input.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        var index = 0
        val length = chars.size
        while (true) {
            if (index < length) {
                // The value XORed with each character depends on its position modulo 7, so the
                // pattern repeats every seven characters; for example, character 9 uses the same
                // entry as character 2.
                chars[index] = (chars[index].code xor (key xor when (index % 7) {
                    0 -> 29
                    1 -> 93
                    2 -> 106
                    3 -> 74
                    4 -> 11
                    5 -> 5
                    else -> 23
                })).toChar()
                index++
            } else {
                // intern returns the JVM's canonical instance for equal strings, so equal names
                // produced here share one object.
                return String(chars).intern()
            }
        }
    }
}
