/*
 * Wrapper holds a name and an optional ConfigBase parent, and provides value equality, a string
 * form and a JSON encoding. Its companion writes both fields for WrapperSerializer. The companion
 * also keeps a private string table, decoded when the class initializes, whose entries supply the
 * toString separators, the missing-field names and the sealed serial name. The bitmask constructor
 * checks that both fields were seen before it delegates to the primary constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.reflect.KClass

@OptIn(InternalSerializationApi::class)
@Serializable(with = WrapperSerializer::class)
class Wrapper(val name: String, private val parent: ConfigBase?) {
    override fun toString(): String {
        // The parent is added by string concatenation, so a null parent appears as "null".
        return strings[2] + name + strings[1] + parent + ""
    }

    override fun hashCode(): Int {
        // This hashes the same two fields that equals compares, so equal wrappers get equal
        // hashes. A null parent contributes 0, so a null and a non-null parent usually hash apart.
        return name.hashCode() * 31 + (parent?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        return other is Wrapper && name == other.name && parent == other.parent
    }

    // Used by the serializer; the mask tells which fields were present
    constructor(seen1: Int, name: String?, parent: ConfigBase?) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[3]) else name as String,
        if ((seen1 and 2) == 0) throw MissingFieldException(strings[5]) else parent
    )

    fun toEncodedString(): String {
        // The text depends on the format that JsonFormats.json() returns. The element layout comes
        // from the serializer that serializer() resolves to.
        return JsonFormats.json().encodeToString(serializer(), this)
    }

    companion object {
        @JvmStatic
        fun writeSelf(self: Wrapper, output: CompositeEncoder, d: SerialDescriptor) {
            // Indices 0 and 1 must match the order in which WrapperSerializer's descriptor adds
            // its elements, because decoding reads the elements back by those indices.
            output.encodeStringElement(d, 0, self.name)
            // The sealed serializer pairs each subclass with the serializer at the same position
            // in the second array, so an entry added to one array must go at the same place in the
            // other. A new instance is built on each call.
            output.encodeNullableSerializableElement(
                d,
                1,
                SealedClassSerializer(
                    strings[4],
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
                self.parent
            )
        }

        // Encoded string table: two blocks of entries, each entry after the first prefixed by its length
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // The nine slots must equal the number of entries across both blocks. The second
            // block, using key 36, continues filling after the first, which uses key 32.
            val table = arrayOfNulls<String>(9)
            var index = 0
            for ((block, firstLength, key) in listOf(Triple("", 10, 32), Triple("", 4, 36))) {
                var length = firstLength
                var offset = 0
                while (true) {
                    table[index++] = decode(key, unmask(block.substring(offset, offset + length)))
                    offset += length
                    if (offset >= block.length)
                        break
                    // With firstLength 10, the first entry is chars 0 to 9. Char 10's code gives
                    // the next length L, and that entry spans offsets 11 to 11+L.
                    length = block[offset].code
                    offset++
                }
            }
            table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a single-char entry is changed, by XOR with 0x14.
                chars[0] = (chars[0].code xor 0x14).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // With key 32, position 0 uses 32 xor 104 = 72, and position 7 wraps back to the
                // same value.
                val mask = when (i % 7) {
                    0 -> 104
                    1 -> 55
                    2 -> 30
                    3 -> 21
                    4 -> 48
                    5 -> 63
                    else -> 20
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern hands back the pooled instance for equal strings.
            return String(chars).intern()
        }
    }
}
