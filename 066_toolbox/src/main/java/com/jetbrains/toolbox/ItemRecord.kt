/*
 * Holds a name paired with an optional polymorphic SerializableBase value, and gives it
 * value-based equality, a text form and JSON encoding through kotlinx.serialization. The
 * companion's write emits the name as element 0 and the value as element 1, using a sealed-class
 * serializer that covers thirteen subclasses. ItemRecordSerializer calls write between
 * beginStructure and endStructure. The labels used by toString and the sealed serializer's name
 * come from a string table that decodeStrings, unpack and decode build once, when the companion
 * initialises.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class ItemRecord {
    val name: String
    private val value: SerializableBase?

    constructor(name: String, value: SerializableBase?) {
        this.name = name
        this.value = value
    }

    /**
     * Deserialization constructor. seen1 is a bit mask: bit 0 means name was read and bit 1 means
     * value was read, and either bit being clear raises MissingFieldException. A null value is
     * therefore accepted only when it was present in the input. Example: seen1 = 1 passes the name
     * check and then fails at the value check.
     */
    constructor(seen1: Int, name: String?, value: SerializableBase?, serializationConstructorMarker: SerializationConstructorMarker?) {
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[1])
        }
        // If bit 0 is set but name is still null, this assertion throws NullPointerException
        // instead of MissingFieldException.
        this.name = name!!
        if ((seen1 and 2) == 0) {
            throw MissingFieldException(strings[7])
        }
        this.value = value
    }

    fun toJson(): String {
        // Encodes through the ItemRecordSerializer object, so the output layout is whatever write
        // produces: the name first, then the nullable value.
        return json.encodeToString(serializer(), this)
    }

    override fun toString(): String {
        return StringBuilder().append(strings[0]).append(name).append(strings[8]).append(value).append("").toString()
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier combine, kept consistent with equals: a null value contributes 0.
        return name.hashCode() * 31 + (value?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ItemRecord) {
            return false
        }
        // Relies on == for value, so record equality depends on each SerializableBase subclass's
        // own equals.
        return name == other.name && value == other.value
    }

    companion object {
        /**
         * Decoded eagerly when the companion initialises. toString and write index into this
         * table, so every index they use must stay below its size of nine.
         */
        private val strings: Array<String> = decodeStrings()

        fun serializer(): KSerializer<ItemRecord> = ItemRecordSerializer

        /* GENERATED SERIALIZER */
        @JvmStatic
        fun write(itemRecord: ItemRecord, compositeOutput: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Indexes 0 and 1 must match the order of the addElement calls in
            // ItemRecordSerializer's descriptor.
            compositeOutput.encodeStringElement(serialDesc, 0, itemRecord.name)
            // The class array and the serializer array are parallel: entry i of one must belong to
            // entry i of the other, or a subclass would be paired with the wrong serializer.
            compositeOutput.encodeNullableSerializableElement(
                serialDesc, 1,
                SealedClassSerializer(strings[5], SerializableBase::class, arrayOf(ConnectionInfo::class, ItemNode::class, LabelValue::class, ScopeInfo::class, FeatureFlag::class, UpdateConfig::class, ApiScope::class, TextValue::class, ResourceHolder::class, ApplicationDescriptor::class, PayloadHolder::class, SettingsData::class, StringRequest::class), arrayOf(ConnectionInfoSerializer, ItemNodeSerializer, LabelValueSerializer, ScopeInfoSerializer, FeatureFlagSerializer, UpdateConfigSerializer, ApiScopeSerializer, TextValueSerializer, ResourceHolderSerializer, ApplicationDescriptorSerializer, PayloadHolderSerializer, SettingsDataSerializer, StringRequestSerializer)),
                itemRecord.value
            )
        }

        // The string table is stored encoded as two packed blocks and decoded once on first use.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(9)
            // The first block fills slots from 0, and its returned count is where the second block
            // starts. The two blocks together must yield exactly nine entries: fewer leave nulls
            // behind the unchecked cast, and more overflow the array.
            val count = unpack("", 17, 15, table, 0)
            unpack("", 4, 8, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each block is a run of chunks; the char following a chunk gives the length of the next one.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var position = -1
            var chunkLength = firstLength
            // Example with a chunk of length 3, then a length char, then a second chunk: position
            // moves from -1 to 0, reads 0..3 and lands on 3. The char at 3 gives the next length,
            // and the next pass's position++ steps past it to 4.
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
            // A single-char chunk gets an extra XOR with 0x72 before the per-position loop, so its
            // only char is masked twice.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            for (index in chars.indices) {
                // The mask cycles with period 7 over the chunk, and each char is XORed with key
                // xor mask. For index 8, 8 % 7 = 1, so the mask is 56.
                val mask = when (index % 7) {
                    0 -> 48
                    1 -> 56
                    2 -> 26
                    3 -> 34
                    4 -> 87
                    5 -> 99
                    else -> 114
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern() makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
