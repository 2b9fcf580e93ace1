/*
 * Turns ItemGroup values into and out of structured encoders and decoders. A string table built at
 * initialization supplies the descriptor's serial name and element names. childSerializers,
 * serialize and deserialize all index elements as 0 items, 1 metadata and 2 label. serialize hands
 * field writing to ItemGroup.write, while deserialize records the elements it sees in a bitmask
 * and fills absent optional ones with defaults.
 */
package com.jetbrains.toolbox.serialization

import c.b.InternalSerializationApi
import c.b.KSerializer
import c.b.MissingFieldException
import c.b.UnknownFieldException
import c.b.a.ListSerializer
import c.b.a.nullable
import c.b.a.serializer
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object ItemGroupSerializer : GeneratedSerializer<ItemGroup> {
    // String table, decoded once when the object is initialized.
    private val strings: Array<String> = ArrayList<String>(7).also {
        // Entries are appended in call order and read below by index, so reordering these calls
        // changes every name in the descriptor.
        decodeStrings(it, "", '\u0006', 56)
        decodeStrings(it, "", '\u0007', 78)
    }.toTypedArray()

    /**
     * Elements 1 and 2 are marked optional to match their defaults in ItemGroup; items has no
     * default and must be present.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 3).apply {
        addElement(strings[0], false)
        addElement(strings[3], true)
        addElement(strings[4], true)
    }

    /**
     * The order must follow element indices 0, 1, 2, and metadata is wrapped as nullable because
     * it may be null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(ListSerializer(SettingsRecordSerializer), JsonPartsSerializer.nullable, String.serializer())

    override fun deserialize(decoder: Decoder): ItemGroup {
        var bitMask0 = 0
        var itemsSceratcch: List<SettingsRecord>? = null
        var metadataSceratcch: EventMessage? = null
        lateinit var labelSceratcch: String
        decoder.beginStructure(descriptor).run {
            // In sequential mode every element arrives in index order, so all bits are set at once
            // and none of the presence checks below fail.
            if (decodeSequentially()) {
                itemsSceratcch = decodeSerializableElement(descriptor, 0, ListSerializer(SettingsRecordSerializer))
                metadataSceratcch = decodeNullableSerializableElement(descriptor, 1, JsonPartsSerializer)
                labelSceratcch = decodeStringElement(descriptor, 2)
                bitMask0 = 0x7FFFFFFF
            } else {
                while (true) {
                    when (val i = decodeElementIndex(descriptor)) {
                        -1 -> break
                        0 -> {
                            // The earlier value is passed along as the previous value in case the
                            // key repeats.
                            itemsSceratcch = decodeSerializableElement(descriptor, 0, ListSerializer(SettingsRecordSerializer), itemsSceratcch)
                            bitMask0 = bitMask0 or 0x1
                        }
                        1 -> {
                            metadataSceratcch = decodeNullableSerializableElement(descriptor, 1, JsonPartsSerializer, metadataSceratcch)
                            bitMask0 = bitMask0 or 0x2
                        }
                        2 -> {
                            labelSceratcch = decodeStringElement(descriptor, 2)
                            bitMask0 = bitMask0 or 0x4
                        }
                        else -> throw UnknownFieldException(i)
                    }
                }
            }
            endStructure(descriptor)
        }
        // For example, input with only items and label gives bitMask0 0x1 or 0x4 = 0x5, and 0x5
        // and 0x2 is 0, so metadata becomes null. The bit check also keeps the lateinit
        // labelSceratcch from being read when unset, which would throw.
        return when {
            bitMask0 and 0x1 == 0 -> throw MissingFieldException(descriptor.getElementName(0))
            else -> ItemGroup(items = itemsSceratcch!!, metadata = when {
                bitMask0 and 0x2 == 0 -> null
                else -> metadataSceratcch
            }, label = when {
                bitMask0 and 0x4 == 0 -> ""
                else -> labelSceratcch
            })
        }
    }

    override fun serialize(encoder: Encoder, obj: ItemGroup) {
        encoder.beginStructure(descriptor).run {
            ItemGroup.write(obj, this, descriptor)
            endStructure(descriptor)
        }
    }

    // Splits an encoded block into length-prefixed entries and appends each decoded entry.
    private fun decodeStrings(out: MutableList<String>, blob: String, firstLength: Char, key: Int) {
        var length = firstLength.code
        var index = 0
        while (true) {
            out.add(decode(key, blob.substring(index, index + length)))
            index += length
            if (index >= blob.length) return
            length = blob[index].code
            index++
        }
    }

    /**
     * Each char is XORed with key XOR a mask picked by its position modulo 7, so the masks repeat
     * every seven chars; a one-char chunk first gets an extra XOR with 9, and results are
     * interned.
     */
    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 31
                1 -> 16
                2 -> 123
                3 -> 45
                4 -> 55
                5 -> 53
                else -> 9
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
