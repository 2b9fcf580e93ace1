/*
 * Holds one proxy setting: a mode, a configuration URL, a description, a priority, nested
 * key-value settings and a deprecated enabled flag, each with a default. Deserialization goes
 * through the second constructor, which ProxyConfigSerializer calls with a bit mask of the
 * elements it read. Serialization goes through the companion's writeSelf, which skips properties
 * that hold their default. The companion extends ProxyConfigCompanion, so ProxyConfig.serializer()
 * resolves to ProxyConfigSerializer. Element indexes 0 to 5 follow the declared property order in
 * writeSelf, in the serializer and in the mask bits.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
public data class ProxyConfig public constructor(
    @Deprecated("use type")
    public var enabled: Boolean = false,
    public var mode: ProxyMode = ProxyMode.DISABLED,
    @SerialName("config_url")
    public var configUrl: String = "",
    public var description: String = "",
    public var priority: Int = 0,
    public var settings: KeyValueEntry = KeyValueEntry()
) {
    /**
     * Bit i of seen (value 1 shl i) means element i was decoded; for seen = 5 (bits 1 and 4),
     * enabled and configUrl come from the arguments and the rest take defaults. When
     * RuntimeGuard.state() returns non-null, each field ends at its default whatever seen holds.
     */
    public constructor(seen: Int, enabled: Boolean, mode: ProxyMode?, configUrl: String?, description: String?,
                       priority: Int, settings: KeyValueEntry?, serializationConstructorMarker: SerializationConstructorMarker?) : this() {
        val guard: IntArray? = RuntimeGuard.state()
        if ((seen and 1) != 0) {
            this.enabled = enabled
            if (guard != null) {
                this.enabled = false
            }
        } else {
            this.enabled = false
        }
        if ((seen and 2) != 0) {
            // A set bit paired with a null argument throws NullPointerException here; the same
            // holds for configUrl, description and settings.
            this.mode = mode!!
            if (guard != null) {
                this.mode = ProxyMode.DISABLED
            }
        } else {
            this.mode = ProxyMode.DISABLED
        }
        if ((seen and 4) != 0) {
            this.configUrl = configUrl!!
            if (guard != null) {
                this.configUrl = ""
            }
        } else {
            this.configUrl = ""
        }
        if ((seen and 8) != 0) {
            this.description = description!!
            if (guard != null) {
                this.description = ""
            }
        } else {
            this.description = ""
        }
        if ((seen and 16) != 0) {
            this.priority = priority
            if (guard != null) {
                this.priority = 0
            }
        } else {
            this.priority = 0
        }
        if ((seen and 32) != 0) {
            this.settings = settings!!
            if (guard != null) {
                this.settings = KeyValueEntry()
            }
        } else {
            this.settings = KeyValueEntry()
        }
    }

    public companion object : ProxyConfigCompanion(null) {
        private val strings: Array<String>

        // Decodes the string table: two sources of length-prefixed chunks, each with its own key
        init {
            // Thirteen slots, filled over two passes of the chunk-walking loop, each pass with its
            // own first length and key.
            val decoded = arrayOfNulls<String>(13)
            var strIndex = 0
            var source = ""
            var sourceLen: Int = "".length
            var chunkLen = 19
            var startPos = -1
            var xorKey = 44
            var secondPart = false
            while (true) {
                startPos++
                val token = source.substring(startPos, startPos + chunkLen)
                decoded[strIndex++] = decryptString(xorKey, toXorChars(token))
                startPos += chunkLen
                if (startPos < sourceLen) {
                    // the length of the next chunk is stored in front of it
                    chunkLen = source[startPos].code
                    continue
                }
                if (secondPart) break
                source = ""
                sourceLen = "".length
                chunkLen = 7
                startPos = -1
                xorKey = 31
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Writes only the properties that differ from their defaults, unless the format asks for defaults
        @JvmStatic
        public fun writeSelf(self: ProxyConfig, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Index 0 is written whenever enabled is true; when it is false,
            // shouldEncodeElementDefault decides, so a format configured to encode defaults still
            // emits it.
            if (self.enabled || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeBooleanElement(serialDesc, 0, self.enabled)
            }
            if (self.mode != ProxyMode.DISABLED || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeSerializableElement(serialDesc, 1, ProxyModeSerializer, self.mode)
            }
            if (self.configUrl != "" || output.shouldEncodeElementDefault(serialDesc, 2)) {
                output.encodeStringElement(serialDesc, 2, self.configUrl)
            }
            if (self.description != "" || output.shouldEncodeElementDefault(serialDesc, 3)) {
                output.encodeStringElement(serialDesc, 3, self.description)
            }
            if (self.priority != 0 || output.shouldEncodeElementDefault(serialDesc, 4)) {
                output.encodeIntElement(serialDesc, 4, self.priority)
            }
            // Settings are compared by equals against a freshly built KeyValueEntry() and are
            // written with KeyValueEntrySerializer when they differ.
            if (self.settings != KeyValueEntry() || output.shouldEncodeElementDefault(serialDesc, 5)) {
                output.encodeSerializableElement(serialDesc, 5, KeyValueEntrySerializer, self.settings)
            }
        }

        private fun toXorChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                // The extra XOR applies only to one-character tokens, and this class uses its own
                // constant for it.
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        private fun decryptString(xorkey: Int, xbytes: CharArray): String {
            val xcount = xbytes.size
            for (i in 0 until xcount) {
                // The key and the position-based mask combine as in the other decryptString
                // copies, but with this class's own mask values, so the tables cannot be swapped
                // between classes.
                val mask = when (i % 7) {
                    0 -> 25
                    1 -> 12
                    2 -> 24
                    3 -> 122
                    4 -> 126
                    5 -> 121
                    else -> 113
                }
                xbytes[i] = (xbytes[i].code xor (xorkey xor mask)).toChar()
            }
            return String(xbytes).intern()
        }
    }
}
