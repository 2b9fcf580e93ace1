/*
 * Pairs an AppSettings value with a string key as a serializable record whose two fields have no
 * defaults. Deserialization goes through the bitmask constructor, which rejects input that lacks
 * either field. writeSelf writes both fields after the base class part. equals and hashCode cover
 * the same two fields, and toString labels them with entries from a string table the companion
 * decodes once when it is initialized.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class ConfigEntry : EncodableBase {
    private val config: AppSettings
    private val key: String

    constructor(config: AppSettings, key: String) : super() {
        this.config = config
        this.key = key
    }

    @Deprecated(
        level = DeprecationLevel.HIDDEN,
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(
            expression = "",
            imports = []
        )
    )
    /**
     * Bit 0 of seen1 marks config as read and bit 1 marks key. Neither field has a default, so a
     * clear bit throws MissingFieldException with a message taken from the string table. The
     * checks run in field order: seen1 = 0x1 fails on key, and seen1 = 0 fails on config first.
     */
    constructor(
        seen1: Int,
        config: AppSettings?,
        key: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : super(seen1, null) {
        if (seen1 and 0x1 == 0) throw MissingFieldException(strings[6])
        this.config = config!!
        if (seen1 and 0x2 == 0) throw MissingFieldException(strings[0])
        this.key = key!!
    }

    override fun toString() = "${strings[8]}$config${strings[7]}$key"

    /**
     * Combines config and then key with the multiply-by-31 step, over the same fields equals
     * compares.
     */
    override fun hashCode(): Int {
        var result = config.hashCode()
        result = 31 * result + key.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConfigEntry) return false

        if (config != other.config) return false
        if (key != other.key) return false

        return true
    }

    companion object {
        private val strings: Array<String>

        // Decodes the class's string table.
        init {
            // Uses the same loop as in AppSettings, with a nine-entry table and its own run
            // lengths and keys for the two blocks.
            val decoded = Array(9) { "" }
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 8
            var index = -1
            var key = 117
            var lastPart = false
            while (true) {
                index++
                val part = data.substring(index, index + chunk)
                decoded[count++] = decode(key, prepare(part))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                } else if (!lastPart) {
                    data = ""
                    length = "".length
                    chunk = 0xB
                    index = -1
                    key = 17
                    lastPart = true
                } else {
                    break
                }
            }
            strings = decoded
        }

        @JvmStatic
        fun writeSelf(self: ConfigEntry, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            EncodableBase.writeSelf(self, output, serialDesc)
            output.encodeSerializableElement(serialDesc, 0, `RecordSerializer`, self.config)
            output.encodeStringElement(serialDesc, 1, self.key)
        }

        /**
         * Same transform as in AppSettings, but a one-character string is XORed with 0x5A.
         */
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5A).toChar()
            }
            return chars
        }

        /**
         * The mask repeats every seven characters, using this class's own constants combined with
         * c.
         */
        private fun decode(c: Int, os: CharArray): String {
            for (i in os.indices) {
                val j = os[i].code
                val h = c xor when (i % 7) {
                    0 -> 0x3C
                    1 -> 0x50
                    2 -> 0x78
                    3 -> 0x33
                    4 -> 0x24
                    5 -> 0x4C
                    else -> 0x5A
                }
                os[i] = (h xor j).toChar()
            }
            return String(os).intern()
        }
    }
}
