/*
 * Builds the polymorphic serializer for the Message hierarchy by registering each concrete
 * subclass with the serializer that handles it. The hierarchy's serial name is computed once, when
 * the companion initializes. A literal is turned into chars, and each char is XORed with the key
 * combined with a mask chosen by its position.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

class SerializerRegistry2 private constructor() {

    @OptIn(InternalSerializationApi::class)
    fun createSerializer(): KSerializer<Message> {
        // The two arrays match by position, so the nth class uses the nth serializer, and both
        // hold 13 entries. A new subtype must be added to both arrays at the same index.
        return SealedClassSerializer(
            typeName,
            Message::class,
            arrayOf(
                ConnectionInfo::class,
                BuildInfo::class,
                TextPayload::class,
                UpdateCheckRequest::class,
                LabelledFlag::class,
                StatusEvent::class,
                UpdateResult::class,
                TextValue::class,
                ServiceRef::class,
                ConnectionConfig::class,
                ProxyConfig::class,
                Config::class,
                ProductRef::class
            ),
            arrayOf(
                ConnectionInfoSerializer,
                RecordSerializer,
                ProfileSerializer2,
                UpdateCheckRequestSerializer,
                ItemSerializer,
                PayloadSerializer,
                ToolboxSerializer,
                SettingsSerializer,
                ServiceRefSerializer,
                ConnectionConfigSerializer,
                DkSerializer,
                ConfigSerializer,
                ProxySettingsSerializer
            )
        )
    }

    companion object {
        // Serial name of the message hierarchy, stored XOR-encrypted
        private val typeName = decode(61, toChars(""))

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character input gets this extra XOR with 0x10 before decoding. Longer
            // inputs pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven characters. For example, with key 61, index 0 uses
                // 61 xor 33 = 28, and index 7 uses that value again.
                val mask = when (index % 7) {
                    0 -> 33
                    1 -> 39
                    2 -> 110
                    3 -> 65
                    4 -> 120
                    5 -> 51
                    else -> 16
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the JVM's canonical instance for equal strings.
            return String(chars).intern()
        }
    }
}
