// The plugin-generated serializer relies on kotlinx.serialization internals.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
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
 * Implements kotlinx.serialization's GeneratedSerializer for Item as a singleton. The element
 * layout is spelled out three times, and the copies must agree index by index: the order of the
 * addElement calls in init, the index arguments and mask bits in deserialize, and the positions in
 * childSerializers. Inserting or reordering an element in only one of these places would decode
 * values into the wrong fields or give the descriptor the wrong child serializer.
 */
object DescriptorSerializer : GeneratedSerializer<Item> {
    override val descriptor: SerialDescriptor

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this must stay above
     * init. The init block indexes into this array, and moving the declaration below init would
     * leave the array unset when init reads it.
     */
    private val strings: Array<String> = decodeStrings()

    init {
        // The serial name is strings[2], and 0x1b (27) is the element count, matching the 27
        // addElement calls below and the indices 0 to 26 in deserialize. Passing this lets the
        // descriptor take its element descriptors from childSerializers, so both must describe the
        // same element positions.
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 0x1b)
        // Each addElement call appends the next index, so this call defines element 0 and the last
        // call defines element 26. The slots of strings are not taken in sequence, so the name of
        // element n comes from whichever slot the n-th call uses.
        pluginDescriptor.addElement(
            name = strings[0x18],
            isOptional = false,
        )
        // Only elements 0, 1, 12, 14 and 20 are declared non-optional. Any other element may be
        // missing from the input; its local in deserialize then keeps its initial value, and its
        // bit stays clear in the mask handed to Item.
        pluginDescriptor.addElement(
            name = strings[0xf],
            isOptional = false,
        )
        pluginDescriptor.addElement(
            name = strings[0x1c],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0x10],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0x1e],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0x11],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[9],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0x13],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0x14],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0x12],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[8],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[7],
            isOptional = true,
        )
        // Element 12 is read into string12. Like the other required elements, its childSerializers
        // entry is not wrapped in nullable.
        pluginDescriptor.addElement(
            name = strings[3],
            isOptional = false,
        )
        pluginDescriptor.addElement(
            name = strings[14],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0x16],
            isOptional = false,
        )
        pluginDescriptor.addElement(
            name = strings[0x1a],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0xc],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0x1d],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0x19],
            isOptional = true,
        )
        // Element 20 is decoded with IconFileNameSerializer into iconMap and is the last required
        // element.
        pluginDescriptor.addElement(
            name = strings[0xa],
            isOptional = false,
        )
        pluginDescriptor.addElement(
            name = strings[0xb],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[5],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[1],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0x1b],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[6],
            isOptional = true,
        )
        pluginDescriptor.addElement(
            name = strings[0xd],
            isOptional = true,
        )
        // The descriptor is assigned only after every element is added, so deserialize, serialize
        // and childSerializers all see it with all 27 names.
        this.descriptor = pluginDescriptor
    }

    // Decodes the serial name and element names from two blocks of
    // length-prefixed chunks; the first block uses key 0x64, the second 0x43.
    private fun decodeStrings(): Array<String> {
        var chunkLength: Char
        var chars: CharArray
        var blob: String
        var chunk: String
        var length: Int
        // The key is combined into every char's XOR mask and changes only when the second block
        // starts.
        var key = 0x64
        var inSecondBlock = false
        // Holds 31 (0x1f) slots, filled in order by count across both blocks. The init block reads
        // slots up to 0x1e, so the two blobs together must supply a string for each slot it reads.
        val strings = arrayOfNulls<String>(0x1f)
        var count = 0
        val firstBlob = ""
        length = firstBlob.length
        chunkLength = '\t'
        val start = -1
        blob = firstBlob
        // The position starts at -1 because the loop increments it before reading. Each blob holds
        // a first chunk of fixed length, 9 chars for the first block and 0x13 for the second.
        // After that come repeating pairs: one length char, then that many chunk chars.
        var position = start
        while (true) {
            position++
            chunk = blob.substring(position, position + chunkLength.code)
            chars = decodeChars(chunk)
            val decoded = chars.let { slc ->
                val size = slc.size
                for (index in 0 until size) {
                    val c = slc[index]
                    // Each char is XORed with the key combined with one of seven table values,
                    // chosen by index % 7, so the mask repeats every seven chars. For example,
                    // index 8 uses the same table entry as index 1. Because XOR is its own
                    // inverse, the stored chunk is the decoded text XORed with this same mask.
                    slc[index] = (c.code xor (key xor when (index % 7) {
                        0x0 -> 0x6e
                        0x1 -> 0x5c
                        0x2 -> 0x45
                        0x3 -> 0x1c
                        0x4 -> 0x26
                        0x5 -> 0x7b
                        else -> 0x6f
                    })).toChar()
                }
                // intern() returns the JVM's canonical instance, so an equal string interned
                // elsewhere is the same object.
                String(slc).intern()
            }
            // count advances once per chunk and is never reset between blocks, so the second
            // block's strings follow the first block's in the array.
            strings[count++] = decoded
            position += chunkLength.code
            // Reaching or passing the end of a blob ends that block. After the first block the
            // loop state is reset for the second; after the second, the filled array is returned.
            if (position >= length) {
                if (inSecondBlock) {
                    return strings as Array<String>
                }
                // Switching blocks points the loop at the second blob, with position back at -1 so
                // its first chunk is read from index 0 at its own fixed length. inSecondBlock
                // makes the next end of blob return instead of switching again.
                blob = ""
                length = blob.length
                chunkLength = '\u0013'
                position = -1
                key = 0x43
                inSecondBlock = true
                continue
            }
            // The char right after a chunk is not text but the length of the next chunk, taken
            // from its char code. The next iteration's position++ steps over it.
            chunkLength = blob[position]
        }
    }

    /**
     * Defers to the GeneratedSerializer default, since no type-parameter serializers are supplied
     * here for Item.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * Each element has a local that starts as null (or 0 for number6) and keeps that value if the
     * element never appears. The result is built from these locals plus a presence mask in which
     * bit n means element n was read.
     */
    override fun deserialize(decoder: Decoder): Item {
        var mask = 0
        var string0: String? = null
        var string1: String? = null
        var tags: List<Tag>? = null
        var extra: Extra? = null
        var string4: String? = null
        var map5: Map<String, String>? = null
        var number6 = 0
        var string7: String? = null
        var string8: String? = null
        var string9: String? = null
        var string10: String? = null
        var map11: Map<String, String>? = null
        var string12: String? = null
        var options: Options? = null
        var string14: String? = null
        var buildVersion: BuildVersion? = null
        var releaseNote: ReleaseNote? = null
        var payloads: List<ListPayload>? = null
        var link: Link? = null
        var description: Description? = null
        var iconMap: IconMap? = null
        var asset21: Asset? = null
        var asset22: Asset? = null
        var confirmDialogRequest: ConfirmDialogRequest? = null
        var itemDetails: ItemDetails? = null
        var itemLocation: ItemLocation? = null
        var packageInfo: PackageInfo? = null
        // Every element read below goes through compositeDecoder, and the structure is closed with
        // endStructure once reading ends on either path.
        val compositeDecoder = decoder.beginStructure(descriptor)
        // decodeSequentially is true only for formats that promise every element in index order.
        // This branch therefore reads all 27 elements without asking for indices and passes no
        // previous values.
        if (compositeDecoder.decodeSequentially()) {
            string0 = compositeDecoder.decodeStringElement(descriptor, 0)
            string1 = compositeDecoder.decodeStringElement(descriptor, 1)
            tags = compositeDecoder.decodeSerializableElement(descriptor, 2, ArrayListSerializer(TagSerializer.INSTANCE))
            // Element 3 may be encoded as null; decodeNullableSerializableElement then yields
            // null, the same value extra holds when the element is absent.
            extra = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, ExtraSerializer.INSTANCE)
            string4 = compositeDecoder.decodeStringElement(descriptor, 4)
            map5 = compositeDecoder.decodeSerializableElement(descriptor, 5, LinkedHashMapSerializer(StringSerializer, StringSerializer))
            number6 = compositeDecoder.decodeIntElement(descriptor, 6)
            string7 = compositeDecoder.decodeStringElement(descriptor, 7)
            string8 = compositeDecoder.decodeStringElement(descriptor, 8)
            string9 = compositeDecoder.decodeStringElement(descriptor, 9)
            string10 = compositeDecoder.decodeStringElement(descriptor, 10)
            map11 = compositeDecoder.decodeSerializableElement(descriptor, 11, LinkedHashMapSerializer(StringSerializer, StringSerializer))
            string12 = compositeDecoder.decodeStringElement(descriptor, 12)
            options = compositeDecoder.decodeSerializableElement(descriptor, 13, OptionsSerializer.INSTANCE)
            string14 = compositeDecoder.decodeStringElement(descriptor, 14)
            buildVersion = compositeDecoder.decodeSerializableElement(descriptor, 15, PayloadSerializer.INSTANCE)
            releaseNote = compositeDecoder.decodeNullableSerializableElement(descriptor, 16, ReleaseNoteSerializer.INSTANCE)
            payloads = compositeDecoder.decodeSerializableElement(descriptor, 17, ArrayListSerializer(TripleSerializer.INSTANCE))
            link = compositeDecoder.decodeNullableSerializableElement(descriptor, 18, LinkSerializer.INSTANCE)
            description = compositeDecoder.decodeNullableSerializableElement(descriptor, 19, DescriptionSerializer.INSTANCE)
            iconMap = compositeDecoder.decodeSerializableElement(descriptor, 20, IconFileNameSerializer.INSTANCE)
            asset21 = compositeDecoder.decodeNullableSerializableElement(descriptor, 21, AssetSerializer.INSTANCE)
            asset22 = compositeDecoder.decodeNullableSerializableElement(descriptor, 22, AssetSerializer.INSTANCE)
            confirmDialogRequest = compositeDecoder.decodeNullableSerializableElement(descriptor, 23, ConfirmDialogRequestSerializer.INSTANCE)
            itemDetails = compositeDecoder.decodeNullableSerializableElement(descriptor, 24, ItemDetailsSerializer.INSTANCE)
            itemLocation = compositeDecoder.decodeNullableSerializableElement(descriptor, 25, ItemLocationSerializer.INSTANCE)
            packageInfo = compositeDecoder.decodeNullableSerializableElement(descriptor, 26, TripleListsSerializer.INSTANCE)
            // Int.MAX_VALUE has bits 0 to 30 set. That covers bits 0 to 26, marking all 27
            // elements as present.
            mask = Int.MAX_VALUE
        } else {
            // Otherwise the format reports which element comes next, in any order, and elements
            // may be missing. decodeElementIndex returns -1 (CompositeDecoder.DECODE_DONE) when
            // the object ends.
            while (true) {
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    -1 -> break
                    0 -> {
                        string0 = compositeDecoder.decodeStringElement(descriptor, 0)
                        mask = mask or 1
                    }
                    1 -> {
                        string1 = compositeDecoder.decodeStringElement(descriptor, 1)
                        mask = mask or 2
                    }
                    2 -> {
                        // The current value is passed as previousValue, so if tags appears twice
                        // the list serializer can merge the new items into it instead of replacing
                        // it. The same holds for the other object and collection elements below.
                        // The mask bit is 1 shl n, here 1 shl 2 = 4.
                        tags = compositeDecoder.decodeSerializableElement(descriptor, 2, ArrayListSerializer(TagSerializer.INSTANCE), tags)
                        mask = mask or 4
                    }
                    3 -> {
                        extra = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, ExtraSerializer.INSTANCE, extra)
                        mask = mask or 8
                    }
                    4 -> {
                        string4 = compositeDecoder.decodeStringElement(descriptor, 4)
                        mask = mask or 0x10
                    }
                    5 -> {
                        map5 = compositeDecoder.decodeSerializableElement(descriptor, 5, LinkedHashMapSerializer(StringSerializer, StringSerializer), map5)
                        mask = mask or 0x20
                    }
                    6 -> {
                        // Primitive elements have no previousValue, so a repeated element 6 simply
                        // overwrites number6. Its bit 0x40 equals 1 shl 6.
                        number6 = compositeDecoder.decodeIntElement(descriptor, 6)
                        mask = mask or 0x40
                    }
                    7 -> {
                        string7 = compositeDecoder.decodeStringElement(descriptor, 7)
                        mask = mask or 0x80
                    }
                    8 -> {
                        string8 = compositeDecoder.decodeStringElement(descriptor, 8)
                        mask = mask or 0x100
                    }
                    9 -> {
                        string9 = compositeDecoder.decodeStringElement(descriptor, 9)
                        mask = mask or 0x200
                    }
                    10 -> {
                        string10 = compositeDecoder.decodeStringElement(descriptor, 10)
                        mask = mask or 0x400
                    }
                    11 -> {
                        map11 = compositeDecoder.decodeSerializableElement(descriptor, 11, LinkedHashMapSerializer(StringSerializer, StringSerializer), map11)
                        mask = mask or 0x800
                    }
                    12 -> {
                        string12 = compositeDecoder.decodeStringElement(descriptor, 12)
                        mask = mask or 0x1000
                    }
                    13 -> {
                        options = compositeDecoder.decodeSerializableElement(descriptor, 13, OptionsSerializer.INSTANCE, options)
                        mask = mask or 0x2000
                    }
                    14 -> {
                        string14 = compositeDecoder.decodeStringElement(descriptor, 14)
                        mask = mask or 0x4000
                    }
                    15 -> {
                        buildVersion = compositeDecoder.decodeSerializableElement(descriptor, 15, PayloadSerializer.INSTANCE, buildVersion)
                        mask = mask or 0x8000
                    }
                    16 -> {
                        releaseNote = compositeDecoder.decodeNullableSerializableElement(descriptor, 16, ReleaseNoteSerializer.INSTANCE, releaseNote)
                        mask = mask or 0x10000
                    }
                    17 -> {
                        payloads = compositeDecoder.decodeSerializableElement(descriptor, 17, ArrayListSerializer(TripleSerializer.INSTANCE), payloads)
                        mask = mask or 0x20000
                    }
                    18 -> {
                        link = compositeDecoder.decodeNullableSerializableElement(descriptor, 18, LinkSerializer.INSTANCE, link)
                        mask = mask or 0x40000
                    }
                    19 -> {
                        description = compositeDecoder.decodeNullableSerializableElement(descriptor, 19, DescriptionSerializer.INSTANCE, description)
                        mask = mask or 0x80000
                    }
                    20 -> {
                        // Bit 0x100000 equals 1 shl 20, the bit for element 20, one of the
                        // required elements.
                        iconMap = compositeDecoder.decodeSerializableElement(descriptor, 20, IconFileNameSerializer.INSTANCE, iconMap)
                        mask = mask or 0x100000
                    }
                    21 -> {
                        asset21 = compositeDecoder.decodeNullableSerializableElement(descriptor, 21, AssetSerializer.INSTANCE, asset21)
                        mask = mask or 0x200000
                    }
                    22 -> {
                        asset22 = compositeDecoder.decodeNullableSerializableElement(descriptor, 22, AssetSerializer.INSTANCE, asset22)
                        mask = mask or 0x400000
                    }
                    23 -> {
                        confirmDialogRequest = compositeDecoder.decodeNullableSerializableElement(descriptor, 23, ConfirmDialogRequestSerializer.INSTANCE, confirmDialogRequest)
                        mask = mask or 0x800000
                    }
                    24 -> {
                        itemDetails = compositeDecoder.decodeNullableSerializableElement(descriptor, 24, ItemDetailsSerializer.INSTANCE, itemDetails)
                        mask = mask or 0x1000000
                    }
                    25 -> {
                        itemLocation = compositeDecoder.decodeNullableSerializableElement(descriptor, 25, ItemLocationSerializer.INSTANCE, itemLocation)
                        mask = mask or 0x2000000
                    }
                    26 -> {
                        packageInfo = compositeDecoder.decodeNullableSerializableElement(descriptor, 26, TripleListsSerializer.INSTANCE, packageInfo)
                        mask = mask or 0x4000000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Runs after both paths, so the format always gets to finish reading the object before
        // Item is built.
        compositeDecoder.endStructure(descriptor)
        // The mask goes first, then the locals in descriptor order 0 to 26; the trailing null
        // fills the constructor's last parameter.
        return Item(mask, string0, string1, tags, extra, string4, map5, number6, string7, string8, string9, string10, map11, string12, options, string14, buildVersion, releaseNote, payloads, link, description, iconMap, asset21, asset22, confirmDialogRequest, itemDetails, itemLocation, packageInfo, null)
    }

    /**
     * The element writes live in Item.writeSelf. It receives the same descriptor, so it writes
     * against the indices declared in init, between this beginStructure and endStructure.
     */
    override fun serialize(encoder: Encoder, value: Item) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        Item.writeSelf(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    /**
     * Returns a char copy of the chunk. Only a one-char chunk is changed here: its single char is
     * XORed with 0x6f, and decodeStrings then applies the per-position mask to it as well.
     */
    private fun decodeChars(string: String) = string.toCharArray().also { chars ->
        if (chars.size < 2) {
            val first = chars[0]
            chars[0] = (first.code xor 0x6f).toChar()
        }
    }

    /**
     * Holds one serializer per element index, in the same order as the descriptor. The nullable
     * wrappers sit on exactly the elements deserialize reads with
     * decodeNullableSerializableElement. The two LinkedHashMapSerializer entries at indices 5 and
     * 11 match map5 and map11.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            StringSerializer,
            StringSerializer,
            ArrayListSerializer(TagSerializer.INSTANCE),
            ExtraSerializer.INSTANCE.nullable,
            StringSerializer,
            LinkedHashMapSerializer(StringSerializer, StringSerializer),
            IntSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            LinkedHashMapSerializer(StringSerializer, StringSerializer),
            StringSerializer,
            OptionsSerializer.INSTANCE,
            StringSerializer,
            PayloadSerializer.INSTANCE,
            ReleaseNoteSerializer.INSTANCE.nullable,
            ArrayListSerializer(TripleSerializer.INSTANCE),
            LinkSerializer.INSTANCE.nullable,
            DescriptionSerializer.INSTANCE.nullable,
            IconFileNameSerializer.INSTANCE,
            AssetSerializer.INSTANCE.nullable,
            AssetSerializer.INSTANCE.nullable,
            ConfirmDialogRequestSerializer.INSTANCE.nullable,
            ItemDetailsSerializer.INSTANCE.nullable,
            ItemLocationSerializer.INSTANCE.nullable,
            TripleListsSerializer.INSTANCE.nullable
        )
    }
}
