/*
 * Converts ItemRecord to and from kotlinx.serialization encoders as a two-element structure: the
 * name, then a nullable polymorphic value. serialize opens a structure on the descriptor and
 * delegates the element writes to ItemRecord.write. deserialize reads the elements back, records
 * which ones arrived in a bit mask, and passes that mask to ItemRecord's deserialization
 * constructor, which checks that both are present. The descriptor name, the element names and the
 * sealed serializer names all come from a private string table. That table must be initialised
 * before the init block that reads it.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object ItemRecordSerializer /* GENERATED SERIALIZER */ : GeneratedSerializer<ItemRecord> {
    override val descriptor: SerialDescriptor
    /**
     * Object properties and init blocks run in textual order. If this declaration moved below
     * init, strings would still be null when the descriptor is built.
     */
    private val strings: Array<String> = decodeStrings()

    init {
        // Two elements at indexes 0 and 1, both marked non-optional. write and deserialize address
        // the elements by these indexes.
        descriptor = PluginGeneratedSerialDescriptor(strings[2], this, 2).apply {
            addElement(strings[5], false)
            addElement(strings[0], false)
        }
    }

    override fun serialize(encoder: Encoder, value: ItemRecord) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        ItemRecord.write(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ItemRecord {
        // Bit mask of the elements read: bit 0 for name, bit 1 for value. ItemRecord's constructor
        // throws if either bit is clear.
        var deletedField = 0
        var name: String? = null
        var value: SerializableBase? = null
        // Only whether this is null is used below, to choose which branch the sequential and
        // indexed paths take.
        val decodedStrings = SerializableBase.getDecodedStrings()
        val decoder1 = decoder.beginStructure(descriptor)

        // In sequential mode the format supplies the elements in declaration order, so they are
        // read without index lookups.
        if (decoder1.decodeSequentially()) {
            name = decoder1.decodeStringElement(descriptor, 0)
            value = decoder1.decodeNullableSerializableElement(
                descriptor, 1,
                SealedClassSerializer(strings[7], SerializableBase::class, arrayOf(ConnectionInfo::class, ItemNode::class, LabelValue::class, ScopeInfo::class, FeatureFlag::class, UpdateConfig::class, ApiScope::class, TextValue::class, ResourceHolder::class, ApplicationDescriptor::class, PayloadHolder::class, SettingsData::class, StringRequest::class), arrayOf(ConnectionInfoSerializer, ItemNodeSerializer, LabelValueSerializer, ScopeInfoSerializer, FeatureFlagSerializer, UpdateConfigSerializer, ApiScopeSerializer, TextValueSerializer, ResourceHolderSerializer, ApplicationDescriptorSerializer, PayloadHolderSerializer, SettingsDataSerializer, StringRequestSerializer))
            )
            // An all-ones mask marks every element as seen, so the constructor's bit checks pass.
            deletedField = 0x7fffffff
            if (decodedStrings == null) {
                decoder1.endStructure(descriptor)
                return ItemRecord(deletedField, name, value, null)
            }
        }

        // Indexed mode: decodeElementIndex returns the next element's index, or -1
        // (CompositeDecoder.DECODE_DONE) when the structure ends.
        while (true) {
            when (val element = decoder1.decodeElementIndex(descriptor)) {
                -1 -> {
                    // Any element never seen leaves its bit clear, so a structure that ends early
                    // fails in ItemRecord's constructor with MissingFieldException.
                    decoder1.endStructure(descriptor)
                    return ItemRecord(deletedField, name, value, null)
                }
                0 -> {
                    name = decoder1.decodeStringElement(descriptor, 0)
                    deletedField = deletedField or 1
                    if (decodedStrings == null) {
                        continue
                    }
                }
                // Index 1 does nothing inside the when and falls through to the value read below
                // it.
                1 -> {}
                else -> throw UnknownFieldException(element)
            }
            // The current value is passed as the previous value, so a decoder that merges repeated
            // elements can build on it.
            value = decoder1.decodeNullableSerializableElement(
                descriptor, 1,
                SealedClassSerializer(strings[4], SerializableBase::class, arrayOf(ConnectionInfo::class, ItemNode::class, LabelValue::class, ScopeInfo::class, FeatureFlag::class, UpdateConfig::class, ApiScope::class, TextValue::class, ResourceHolder::class, ApplicationDescriptor::class, PayloadHolder::class, SettingsData::class, StringRequest::class), arrayOf(ConnectionInfoSerializer, ItemNodeSerializer, LabelValueSerializer, ScopeInfoSerializer, FeatureFlagSerializer, UpdateConfigSerializer, ApiScopeSerializer, TextValueSerializer, ResourceHolderSerializer, ApplicationDescriptorSerializer, PayloadHolderSerializer, SettingsDataSerializer, StringRequestSerializer)),
                value
            )
            // Records that the value element arrived, even when the decoded value is null.
            deletedField = deletedField or 2
            if (decodedStrings != null) {
                decoder1.endStructure(descriptor)
                return ItemRecord(deletedField, name, value, null)
            }
        }
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        // Uses the interface default; ItemRecord declares no type parameters.
        return super.typeParametersSerializers()
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Element 0 is a plain String and element 1 is the sealed serializer wrapped in nullable,
        // matching the descriptor's order and the nullability of the value field.
        return arrayOf(String.serializer(), SealedClassSerializer(strings[4], SerializableBase::class, arrayOf(ConnectionInfo::class, ItemNode::class, LabelValue::class, ScopeInfo::class, FeatureFlag::class, UpdateConfig::class, ApiScope::class, TextValue::class, ResourceHolder::class, ApplicationDescriptor::class, PayloadHolder::class, SettingsData::class, StringRequest::class), arrayOf(ConnectionInfoSerializer, ItemNodeSerializer, LabelValueSerializer, ScopeInfoSerializer, FeatureFlagSerializer, UpdateConfigSerializer, ApiScopeSerializer, TextValueSerializer, ResourceHolderSerializer, ApplicationDescriptorSerializer, PayloadHolderSerializer, SettingsDataSerializer, StringRequestSerializer)).nullable)
    }

    // The string table is stored encoded as two packed blocks and decoded once on first use.
    private fun decodeStrings(): Array<String> {
        // Eight slots. This object reads indexes 0, 2, 4, 5 and 7, so the two blocks together must
        // fill at least those.
        val table = arrayOfNulls<String>(8)
        val count = unpack("", 4, 81, table, 0)
        unpack("", 7, 87, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Each block is a run of chunks; the char following a chunk gives the length of the next one.
    private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
        var count = start
        var position = -1
        var chunkLength = firstLength
        while (true) {
            position++
            into[count++] = decode(key, packed.substring(position, position + chunkLength))
            position += chunkLength
            if (position >= packed.length) {
                return count
            }
            chunkLength = packed[position].code
        }
    }

    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A single-char chunk gets an extra XOR with 0x4b before the loop applies its position
            // mask.
            chars[0] = (chars[0].code xor 0x4b).toChar()
        }
        for (index in chars.indices) {
            // The period-7 mask is combined with the key per char. For example, index 9 gives 9 %
            // 7 = 2, so the mask is 90.
            val mask = when (index % 7) {
                0 -> 18
                1 -> 19
                2 -> 90
                3 -> 109
                4 -> 62
                5 -> 47
                else -> 75
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
