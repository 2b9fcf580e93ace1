/*
 * Converts ChannelState values to and from the kotlinx.serialization structured form as 27 indexed
 * elements. Writing hands the field work to ChannelState.write, while reading gathers each element
 * into a local, sets one bit per element it saw, and passes that mask with the values to a
 * ChannelState constructor. The descriptor is built once in the init block from names rebuilt out
 * of character tables by decodeChars and decodeString, and it fixes each element's name, index and
 * optional flag. The descriptor, the deserialize branches and childSerializers must all keep the
 * same index order, or values will land in the wrong fields.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Singleton serializer that implements GeneratedSerializer, so formats can ask it for
 * childSerializers and typeParametersSerializers as well as the descriptor and the encode and
 * decode methods.
 */
object ConfigSerializer : GeneratedSerializer<ChannelState> {
    /**
     * Assigned only in the init block below, so it exists as soon as the object is first used,
     * before serialize or deserialize can read it.
     */
    override val descriptor: SerialDescriptor
    /**
     * Keeps the interface's default behavior instead of supplying serializers of its own for type
     * parameters.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * Opens a composite structure under the shared descriptor, lets ChannelState write its fields
     * into it, then closes it; the fields must be written before endStructure closes the
     * structure.
     */
    override fun serialize(encoder: Encoder, value: ChannelState) {
        val serialDesc = descriptor
        encoder.beginStructure(serialDesc).apply {
            // The descriptor is passed along so the element indices that write uses are the same
            // ones deserialize reads back.
            ChannelState.write(value, this, serialDesc)
            endStructure(serialDesc)
        }
    }

    /**
     * Builds a ChannelState either by reading all elements in declaration order or by looping over
     * whatever indices the format reports, then calls the constructor with a presence mask.
     */
    override fun deserialize(decoder: Decoder): ChannelState {
        val holder = ChannelState.getHolder()
        val serialDesc = descriptor
        // Bit i is set once element i has been read; for example index 5 sets 0x20 (1 shl 5) and
        // index 26 sets 0x4000000, so the constructor can tell an element that was never read from
        // one that was read as null.
        var bitField0 = 0;
        // Every local starts as null, or 0 for the int, and stays that way when its element is
        // absent; the mask bit, not the value, is what records that it was missing.
        var string0: String? = null
        var string1: String? = null
        var nameDescriptions: List<NameDescription?>? = null
        var label: Label2? = null
        var string4: String? = null
        var map5: Map<String, String>? = null
        // A primitive Int cannot hold null, so 0 stands in until index 6 is read, and the cleared
        // bit 0x40 shows that it was not.
        var int6: Int = 0
        var string7: String? = null
        var string8: String? = null
        var string9: String? = null
        var string10: String? = null
        var map11: Map<String, String>? = null
        var string12: String? = null
        var productOrder: ProductOrder? = null
        var string14: String? = null
        var header: Header? = null
        var payload: Payload2? = null
        var channelEntries: List<ChannelEntry?>? = null
        var licenseInfo: LicenseInfo? = null
        var formField: FormField? = null
        var itemAction: ItemAction? = null
        var itemGroup: ItemGroup? = null
        var secondItemGroup: ItemGroup? = null
        var dialogRequest: DialogRequest? = null
        var stringLists: StringLists? = null
        var productInfo: ProductInfo? = null
        var extras: Extras? = null
        decoder.beginStructure(serialDesc).apply {
            // When the format reports sequential decoding, it promises every element in
            // declaration order, so each index is read exactly once without asking for element
            // indices.
            if (decodeSequentially()) {
                // 0x7FFFFFFF sets bits 0 through 30, which covers all 27 element bits (0 to 26)
                // and marks every element as present.
                bitField0 = 0x7FFFFFFF
                string0 = decodeStringElement(serialDesc, 0)
                string1 = decodeStringElement(serialDesc, 1)
                // Elements whose child serializer is not nullable use decodeSerializableElement,
                // and those listed as .nullable in childSerializers use
                // decodeNullableSerializableElement, so the calls here must match that list.
                nameDescriptions = decodeSerializableElement(serialDesc, 2, ArrayListSerializer(NameDescriptionSerializer))
                label = decodeNullableSerializableElement(serialDesc, 3, LabelSerializer2)
                string4 = decodeStringElement(serialDesc, 4)
                map5 = decodeSerializableElement(serialDesc, 5, LinkedHashMapSerializer(StringSerializer, StringSerializer))
                int6 = decodeIntElement(serialDesc, 6)
                string7 = decodeStringElement(serialDesc, 7)
                string8 = decodeStringElement(serialDesc, 8)
                string9 = decodeStringElement(serialDesc, 9)
                string10 = decodeStringElement(serialDesc, 10)
                map11 = decodeSerializableElement(serialDesc, 11, LinkedHashMapSerializer(StringSerializer, StringSerializer))
                string12 = decodeStringElement(serialDesc, 12)
                productOrder = decodeSerializableElement(serialDesc, 13, ProductOrderSerializer)
                string14 = decodeStringElement(serialDesc, 14)
                header = decodeSerializableElement(serialDesc, 15, HeaderSerializer)
                payload = decodeNullableSerializableElement(serialDesc, 16, PayloadSerializer3)
                channelEntries = decodeSerializableElement(serialDesc, 17, ArrayListSerializer(ChannelEntrySerializer))
                licenseInfo = decodeNullableSerializableElement(serialDesc, 18, LicenseInfoSerializer)
                formField = decodeNullableSerializableElement(serialDesc, 19, EntryDataSerializer)
                itemAction = decodeSerializableElement(serialDesc, 20, AccountStateSerializer)
                itemGroup = decodeNullableSerializableElement(serialDesc, 21, ItemGroupSerializer)
                secondItemGroup = decodeNullableSerializableElement(serialDesc, 22, ItemGroupSerializer)
                dialogRequest = decodeNullableSerializableElement(serialDesc, 23, DialogRequestSerializer)
                stringLists = decodeNullableSerializableElement(serialDesc, 24, StringListsSerializer)
                productInfo = decodeNullableSerializableElement(serialDesc, 25, ProductInfoSerializer)
                extras = decodeNullableSerializableElement(serialDesc, 26, ExtrasSerializer)
            } else {
                // Each decodeElementIndex call returns the next element index in the order the
                // input holds it, or -1 when no elements remain; any index outside 0 to 26 falls
                // through to UnknownFieldException.
                while (true) {
                    val index = decodeElementIndex(serialDesc)
                    when (index) {
                        -1 -> break
                        0 -> {
                            bitField0 = bitField0 or 0x1
                            string0 = decodeStringElement(serialDesc, 0)
                            continue
                        }
                        1 -> {
                            bitField0 = bitField0 or 0x2
                            string1 = decodeStringElement(serialDesc, 1)
                            continue
                        }
                        2 -> {
                            bitField0 = bitField0 or 0x4
                            // The current value goes in as the previous value, so if the input
                            // repeats this element the format may merge it into what was already
                            // read; on the first read it is still null.
                            nameDescriptions = decodeSerializableElement(serialDesc, 2, ArrayListSerializer(NameDescriptionSerializer), nameDescriptions)
                            continue
                        }
                        3 -> {
                            bitField0 = bitField0 or 0x8
                            label = decodeNullableSerializableElement(serialDesc, 3, LabelSerializer2, label)
                            continue
                        }
                        4 -> {
                            bitField0 = bitField0 or 0x10
                            string4 = decodeStringElement(serialDesc, 4)
                            continue
                        }
                        5 -> {
                            bitField0 = bitField0 or 0x20
                            map5 = decodeSerializableElement(serialDesc, 5, LinkedHashMapSerializer(StringSerializer, StringSerializer), map5)
                            continue
                        }
                        6 -> {
                            bitField0 = bitField0 or 0x40
                            // A repeated primitive element simply overwrites the earlier value,
                            // and the bit stays set.
                            int6 = decodeIntElement(serialDesc, 6)
                            continue
                        }
                        7 -> {
                            bitField0 = bitField0 or 0x80
                            string7 = decodeStringElement(serialDesc, 7)
                            continue
                        }
                        8 -> {
                            bitField0 = bitField0 or 0x100
                            string8 = decodeStringElement(serialDesc, 8)
                            continue
                        }
                        9 -> {
                            bitField0 = bitField0 or 0x200
                            string9 = decodeStringElement(serialDesc, 9)
                            continue
                        }
                        10 -> {
                            bitField0 = bitField0 or 0x400
                            string10 = decodeStringElement(serialDesc, 10)
                            continue
                        }
                        11 -> {
                            bitField0 = bitField0 or 0x800
                            map11 = decodeSerializableElement(serialDesc, 11, LinkedHashMapSerializer(StringSerializer, StringSerializer), map11)
                            continue
                        }
                        12 -> {
                            bitField0 = bitField0 or 0x1000
                            string12 = decodeStringElement(serialDesc, 12)
                            continue
                        }
                        13 -> {
                            bitField0 = bitField0 or 0x2000
                            productOrder = decodeSerializableElement(serialDesc, 13, ProductOrderSerializer, productOrder)
                            continue
                        }
                        14 -> {
                            bitField0 = bitField0 or 0x4000
                            string14 = decodeStringElement(serialDesc, 14)
                            continue
                        }
                        15 -> {
                            bitField0 = bitField0 or 0x8000
                            header = decodeSerializableElement(serialDesc, 15, HeaderSerializer, header)
                            continue
                        }
                        16 -> {
                            bitField0 = bitField0 or 0x10000
                            payload = decodeNullableSerializableElement(serialDesc, 16, PayloadSerializer3, payload)
                            continue
                        }
                        17 -> {
                            bitField0 = bitField0 or 0x20000
                            channelEntries = decodeSerializableElement(serialDesc, 17, ArrayListSerializer(ChannelEntrySerializer), channelEntries)
                            continue
                        }
                        18 -> {
                            bitField0 = bitField0 or 0x40000
                            licenseInfo = decodeNullableSerializableElement(serialDesc, 18, LicenseInfoSerializer, licenseInfo)
                            continue
                        }
                        19 -> {
                            bitField0 = bitField0 or 0x80000
                            formField = decodeNullableSerializableElement(serialDesc, 19, EntryDataSerializer, formField)
                            continue
                        }
                        20 -> {
                            bitField0 = bitField0 or 0x100000
                            itemAction = decodeSerializableElement(serialDesc, 20, AccountStateSerializer, itemAction)
                            continue
                        }
                        21 -> {
                            bitField0 = bitField0 or 0x200000
                            itemGroup = decodeNullableSerializableElement(serialDesc, 21, ItemGroupSerializer, itemGroup)
                            continue
                        }
                        22 -> {
                            bitField0 = bitField0 or 0x400000
                            secondItemGroup = decodeNullableSerializableElement(serialDesc, 22, ItemGroupSerializer, secondItemGroup)
                            continue
                        }
                        23 -> {
                            bitField0 = bitField0 or 0x800000
                            dialogRequest = decodeNullableSerializableElement(serialDesc, 23, DialogRequestSerializer, dialogRequest)
                            continue
                        }
                        24 -> {
                            bitField0 = bitField0 or 0x1000000
                            stringLists = decodeNullableSerializableElement(serialDesc, 24, StringListsSerializer, stringLists)
                            continue
                        }
                        25 -> {
                            bitField0 = bitField0 or 0x2000000
                            productInfo = decodeNullableSerializableElement(serialDesc, 25, ProductInfoSerializer, productInfo)
                            continue
                        }
                        26 -> {
                            bitField0 = bitField0 or 0x4000000
                            extras = decodeNullableSerializableElement(serialDesc, 26, ExtrasSerializer, extras)
                            continue
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
            // Both decoding paths reach this call, so the decoder is told the structure is
            // finished before the result is built.
            endStructure(serialDesc)
        }
        // Arguments follow the mask and then element indices 0 to 26 in order, with a final null
        // after them; reordering any of them would shift values into the wrong fields.
        return ChannelState(
            bitField0,
            string0,
            string1,
            nameDescriptions,
            label,
            string4,
            map5,
            int6,
            string7,
            string8,
            string9,
            string10,
            map11,
            string12,
            productOrder,
            string14,
            header,
            payload,
            channelEntries,
            licenseInfo,
            formField,
            itemAction,
            itemGroup,
            secondItemGroup,
            dialogRequest,
            stringLists,
            productInfo,
            extras,
            null,
        )
    }

    /**
     * Gives one serializer per element in index order, and the .nullable wrappers mark exactly the
     * elements that deserialize reads with decodeNullableSerializableElement; for example index 3
     * is LabelSerializer2.nullable, matching the label read.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            StringSerializer,
            ArrayListSerializer(NameDescriptionSerializer),
            LabelSerializer2.nullable,
            StringSerializer,
            LinkedHashMapSerializer(StringSerializer, StringSerializer),
            IntSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            LinkedHashMapSerializer(StringSerializer, StringSerializer),
            StringSerializer,
            ProductOrderSerializer,
            StringSerializer,
            HeaderSerializer,
            PayloadSerializer3.nullable,
            ArrayListSerializer(ChannelEntrySerializer),
            LicenseInfoSerializer.nullable,
            EntryDataSerializer.nullable,
            AccountStateSerializer,
            ItemGroupSerializer.nullable,
            ItemGroupSerializer.nullable,
            DialogRequestSerializer.nullable,
            StringListsSerializer.nullable,
            ProductInfoSerializer.nullable,
            ExtrasSerializer.nullable,
        )
    }

    /**
     * Rebuilds 31 name strings from two tables and then declares the descriptor's 27 elements from
     * them.
     */
    init {
        // One slot for every name produced from both tables; the later cast treats every slot as a
        // non-null String.
        val newStrings = arrayOfNulls<String>(31)
        var offset = 0
        // Two encoded tables of length-prefixed entries, each decoded with its own key
        var table = ""
        var tableLength = "".length
        // Length of the next entry to read; the first entry's length comes from this starting
        // value, and each later length is the character stored right after the previous entry.
        var counter = 13
        // Starts at -1 so the increment at the top of the loop puts the first read at position 0.
        var position = -1
        var key = 96
        var lastTable = false
        while (true) {
            // Moves past the length character, or from -1 to 0 on the first pass, to the first
            // character of the entry.
            position++
            newStrings[offset++] = decodeString(key, decodeChars(table.substring(position, position + counter)))
            // After this step, position points at the length character of the next entry, if there
            // is one.
            position += counter
            // Another entry follows in this table, so its length is read from the character code
            // at this position.
            if (position < tableLength) {
                counter = table[position].code
                continue
            }
            // The second table has been used up, so all names are collected.
            if (lastTable) break
            lastTable = true
            // Switches to the second table, which uses its own first-entry length of 9 and its own
            // key of 126, and keeps filling newStrings from the current offset.
            table = ""
            tableLength = "".length
            counter = 9
            position = -1
            key = 126
        }
        @Suppress("UNCHECKED_CAST")
        val names = newStrings as Array<String>
        // Element indices come from the order of the addElement calls, 0 through 26, and that
        // order must match the index branches in deserialize; the names are taken from newStrings
        // out of sequence, so element 0 uses names[19].
        descriptor = PluginGeneratedSerialDescriptor(names[10], this, 27).apply {
            // The second argument is isOptional: false marks a required element, which here
            // applies to indices 0, 1, 12, 14 and 20, and true lets an element be missing so that
            // its mask bit stays clear.
            addElement(names[19], false)
            addElement(names[22], false)
            addElement(names[25], true)
            addElement(names[2], true)
            addElement(names[20], true)
            addElement(names[8], true)
            addElement(names[14], true)
            addElement(names[4], true)
            addElement(names[15], true)
            addElement(names[16], true)
            addElement(names[26], true)
            addElement(names[1], true)
            addElement(names[13], false)
            addElement(names[0], true)
            addElement(names[11], false)
            addElement(names[12], true)
            addElement(names[29], true)
            addElement(names[9], true)
            addElement(names[27], true)
            addElement(names[5], true)
            addElement(names[28], false)
            addElement(names[21], true)
            addElement(names[3], true)
            addElement(names[17], true)
            addElement(names[30], true)
            addElement(names[18], true)
            addElement(names[23], true)
        }
    }
}

/**
 * Flips the low three bits of the only character when the slice has exactly one character, and
 * returns longer slices unchanged; for example 'A' (0x41) becomes 'F' (0x46).
 */
private fun decodeChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2)
        chars[0] = (chars[0].code xor 0x7).toChar()

    return chars
}

/**
 * Xors each character, in place, with the key xored by one of seven constants picked by ki % 7;
 * because xor undoes itself, running the same key twice restores the input.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    var ki = 0
    while (chars.size > ki) {
        // Worked case with key 96 (0x60): at ki 0 the mask is 0x60 xor 0x6B = 0x0B, and at ki 8
        // the constant wraps around to index 1, giving 0x60 xor 0xB = 0x6B.
        chars[ki] = (chars[ki].code xor (key xor when (ki % 7) {
            0 -> 0x6B
            1 -> 0xB
            2 -> 0x4A
            3 -> 0x8
            4 -> 0x2E
            5 -> 0x23
            else -> 0x7
        })).toChar()
        ki++
    }

    // intern returns the pooled instance, so equal names produced here share one String object.
    return String(chars).intern()
}
