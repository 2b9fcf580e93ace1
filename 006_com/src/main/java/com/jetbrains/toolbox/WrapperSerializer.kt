/*
 * Converts Wrapper to and from a two-element structure: a string name at index 0 and a nullable
 * ConfigBase parent at index 1. The parent is carried by a sealed serializer over thirteen
 * subclasses. Serial and element names come from a private table that is decoded when the object
 * initializes. Decoding records each element it reads as a bit in a mask, which it hands to
 * Wrapper's bitmask constructor; that constructor throws MissingFieldException unless both bits
 * are set. Encoding goes through Wrapper.writeSelf. A non-null ConfigBase.getStringTable() changes
 * how element-wise decoding proceeds.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlin.reflect.KClass

@OptIn(InternalSerializationApi::class)
object WrapperSerializer : GeneratedSerializer<Wrapper> {
    // Encoded string table: two blocks of entries, each entry after the first prefixed by its length
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        // The eight slots must equal the entries in both blocks combined. Key 40 applies to the
        // first block and key 52 to the second.
        val table = arrayOfNulls<String>(8)
        var index = 0
        for ((block, firstLength, key) in listOf(Triple("", 24, 40), Triple("", 24, 52))) {
            var length = firstLength
            var offset = 0
            while (true) {
                table[index++] = decode(key, unmask(block.substring(offset, offset + length)))
                offset += length
                if (offset >= block.length)
                    break
                // With firstLength 24, the first entry is chars 0 to 23. Char 24's code gives the
                // next length L, and the next entry spans offsets 25 to 25+L.
                length = block[offset].code
                offset++
            }
        }
        table as Array<String>
    }

    /**
     * Element 0 is the name and element 1 the parent, by the order they are added. writeSelf,
     * deserialize and childSerializers all rely on these indices. Both elements are non-optional,
     * matching the two bits the constructor requires.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 2).apply {
        addElement(strings[4], false)
        addElement(strings[2], false)
    }

    override fun deserialize(decoder: Decoder): Wrapper {
        // The mask starts empty, so any element not read leaves its bit clear.
        var bitMask0 = 0
        var name: String? = null
        var parent: ConfigBase? = null

        // The table lookup is read once per call, before the structure is opened.
        val inputStringTable = ConfigBase.getStringTable() != null

        decoder.beginStructure(descriptor).run {
            val sequential = decodeSequentially()
            if (sequential) {
                name = decodeStringElement(descriptor, 0)
                // This path builds its sealed serializer with strings[5], while the loop and
                // childSerializers use strings[6]. In every copy, subclasses and serializers are
                // paired by index, so the order and length of both arrays must stay in step across
                // all of them and in Wrapper.writeSelf.
                parent = decodeNullableSerializableElement(
                    descriptor,
                    1,
                    SealedClassSerializer(
                        strings[5],
                        ConfigBase::class,
                        arrayOf<KClass<out ConfigBase>>(
                            ConnectionInfo::class,
                            ConnectionState::class,
                            NamedValue::class,
                            Notification::class,
                            FlaggedName::class,
                            ProgressEvent::class,
                            JsonPairData::class,
                            TaggedValue::class,
                            ModuleWrapper::class,
                            ItemPair::class,
                            ReportWrapper::class,
                            ValueWrapper::class,
                            TokenRequest::class
                        ),
                        arrayOf<KSerializer<out ConfigBase>>(
                            ConnectionInfoSerializer,
                            ConnectionStateSerializer,
                            NamedValueSerializer,
                            NotificationSerializer,
                            FlaggedNameSerializer,
                            ProgressEventSerializer,
                            JsonPairDataSerializer,
                            InstalledItemSerializer,
                            ModuleWrapperSerializer,
                            ItemPairSerializer,
                            ReportWrapperSerializer,
                            WrapperSerializer2,
                            ProxyConfigSerializer
                        )
                    )
                )
                // Setting all bits satisfies both constructor checks: 0x7FFFFFFF and 1, and
                // 0x7FFFFFFF and 2, are both non-zero.
                bitMask0 = 0x7FFFFFFF
            }
            // With the table present, element-wise decoding also follows a sequential pass
            if (!sequential || inputStringTable) {
                loop@ while (true) {
                    when (val elementIndex = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> {
                            name = decodeStringElement(descriptor, 0)
                            bitMask0 = bitMask0 or 0x1
                            // Without the table, reading the name sets only bit 0 and the loop
                            // asks for the next index. With the table, control falls through and
                            // reads the parent immediately.
                            if (!inputStringTable)
                                continue@loop
                        }
                        // Index 1 does nothing inside the when and drops through to the parent
                        // read below it.
                        1 -> {}
                        else -> throw UnknownFieldException(elementIndex)
                    }
                    // The current parent is passed as the previous value. It is null on a first
                    // read and holds the sequentially read parent after a sequential pass.
                    parent = decodeNullableSerializableElement(
                        descriptor,
                        1,
                        SealedClassSerializer(
                            strings[6],
                            ConfigBase::class,
                            arrayOf<KClass<out ConfigBase>>(
                                ConnectionInfo::class,
                                ConnectionState::class,
                                NamedValue::class,
                                Notification::class,
                                FlaggedName::class,
                                ProgressEvent::class,
                                JsonPairData::class,
                                TaggedValue::class,
                                ModuleWrapper::class,
                                ItemPair::class,
                                ReportWrapper::class,
                                ValueWrapper::class,
                                TokenRequest::class
                            ),
                            arrayOf<KSerializer<out ConfigBase>>(
                                ConnectionInfoSerializer,
                                ConnectionStateSerializer,
                                NamedValueSerializer,
                                NotificationSerializer,
                                FlaggedNameSerializer,
                                ProgressEventSerializer,
                                JsonPairDataSerializer,
                                InstalledItemSerializer,
                                ModuleWrapperSerializer,
                                ItemPairSerializer,
                                ReportWrapperSerializer,
                                WrapperSerializer2,
                                ProxyConfigSerializer
                            )
                        ),
                        parent
                    )
                    // Bit 1 is set even when the decoded parent is null, so a parent that is
                    // present but null still passes the constructor check.
                    bitMask0 = bitMask0 or 0x2
                    // With the table, decodeElementIndex is called exactly once. Whether it
                    // returns DECODE_DONE, index 0 or index 1, the loop ends after at most one
                    // name read and one parent read.
                    if (inputStringTable)
                        break@loop
                }
            }
            // The structure is closed after either path, before the Wrapper is built from what was
            // read.
            endStructure(descriptor)
        }
        // This throws MissingFieldException when bit 0 or bit 1 is clear. For example, bitMask0 =
        // 1, when only the name was read, fails the parent check.
        return Wrapper(bitMask0, name, parent)
    }

    override fun serialize(encoder: Encoder, value: Wrapper) {
        val d1: SerialDescriptor = this.descriptor
        // writeSelf writes both elements using this same descriptor, so the indices line up with
        // those deserialize reads.
        val output = encoder.beginStructure(d1)
        Wrapper.writeSelf(value, output, d1)
        output.endStructure(d1)
    }

    /**
     * The entries follow descriptor order: String for index 0, then the sealed serializer for
     * index 1, made nullable so a null parent is accepted. A new sealed serializer is built on
     * each call.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        SealedClassSerializer(
            strings[6],
            ConfigBase::class,
            arrayOf<KClass<out ConfigBase>>(
                ConnectionInfo::class,
                ConnectionState::class,
                NamedValue::class,
                Notification::class,
                FlaggedName::class,
                ProgressEvent::class,
                JsonPairData::class,
                TaggedValue::class,
                ModuleWrapper::class,
                ItemPair::class,
                ReportWrapper::class,
                ValueWrapper::class,
                TokenRequest::class
            ),
            arrayOf<KSerializer<out ConfigBase>>(
                ConnectionInfoSerializer,
                ConnectionStateSerializer,
                NamedValueSerializer,
                NotificationSerializer,
                FlaggedNameSerializer,
                ProgressEventSerializer,
                JsonPairDataSerializer,
                InstalledItemSerializer,
                ModuleWrapperSerializer,
                ItemPairSerializer,
                ReportWrapperSerializer,
                WrapperSerializer2,
                ProxyConfigSerializer
            )
        ).nullable
    )

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only a single-char entry is changed, by XOR with 0x71.
            chars[0] = (chars[0].code xor 0x71).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // With key 40, position 0 uses 40 xor 14 = 38. For the second block, key 52 gives 52
            // xor 14 = 58 at the same position.
            val mask = when (i % 7) {
                0 -> 14
                1 -> 53
                2 -> 42
                3 -> 94
                4 -> 101
                5 -> 47
                else -> 113
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
