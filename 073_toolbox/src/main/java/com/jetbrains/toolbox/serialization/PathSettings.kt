/*
 * Holds four path settings, each defaulting to the empty string under its own dotted serial name.
 * It provides what PathSettingsSerializer calls: writeSelf for encoding and a constructor that
 * takes a seen-bits mask for decoding. The mask decides which decoded values are kept, and every
 * unset bit falls back to "". equals and hashCode use the four fields in the same order. toString
 * joins them with labels from a string table that the companion decodes when it is initialized.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
data class PathSettings(
    @SerialName(value = "idea.system.path")
    val systemPath: String = "",
    @SerialName(value = "idea.config.path")
    val configPath: String = "",
    @SerialName(value = "idea.log.path")
    val logPath: String = "",
    @SerialName(value = "idea.plugins.path")
    val pluginsPath: String = ""
) {
    // Used by PathSettingsSerializer; bit n of seen1 is set when element n was decoded.
    constructor(
        seen1: Int,
        systemPath: String?,
        configPath: String?,
        logPath: String?,
        pluginsPath: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(seen1, systemPath, configPath, logPath, pluginsPath, FlowFlags.current())

    /**
     * Each field keeps its decoded value only when its bit is set and flags is null; otherwise it
     * becomes "". For example, seen1 = 5 (bits 1 and 4) keeps systemPath and logPath and empties
     * configPath and pluginsPath. A set bit with a null value throws at !!.
     */
    private constructor(
        seen1: Int,
        systemPath: String?,
        configPath: String?,
        logPath: String?,
        pluginsPath: String?,
        flags: IntArray?
    ) : this(
        if ((seen1 and 1) != 0 && flags == null) systemPath!! else "",
        if ((seen1 and 2) != 0 && flags == null) configPath!! else "",
        if ((seen1 and 4) != 0 && flags == null) logPath!! else "",
        if ((seen1 and 8) != 0 && flags == null) pluginsPath!! else ""
    )

    /**
     * The labels placed before each value come from companion table entries 5, 6, 2 and 10, in
     * field order.
     */
    override fun toString(): String {
        return ((((strings[5] + systemPath) + strings[6]) + configPath) + strings[2]) + logPath + strings[10] + pluginsPath + ""
    }

    /**
     * Combines the four field hashes in declaration order, multiplying by 31 at each step, so
     * objects that are equal under equals get equal hashes.
     */
    override fun hashCode(): Int {
        var result = systemPath.hashCode()
        result = ((result * 31) + configPath.hashCode())
        result = ((result * 31) + logPath.hashCode())
        result = ((result * 31) + pluginsPath.hashCode())
        return result
    }

    /**
     * Compares the same four fields that hashCode uses. Instances of other types, and null, are
     * never equal.
     */
    override fun equals(other: Any?): Boolean {
        if ((this === other))
            return true
        if ((other !is PathSettings))
            return false
        if (((systemPath != other.systemPath)))
            return false
        if (((configPath != other.configPath)))
            return false
        if (((logPath != other.logPath)))
            return false
        if (((pluginsPath != other.pluginsPath)))
            return false
        return true
    }

    companion object {
        @JvmStatic
        fun writeSelf(o: PathSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            if (((((o.systemPath != "")) || output.shouldEncodeElementDefault(serialDesc, 0))))
                output.encodeStringElement(serialDesc, 0, o.systemPath)
            if (((((o.configPath != "")) || output.shouldEncodeElementDefault(serialDesc, 1))))
                output.encodeStringElement(serialDesc, 1, o.configPath)
            if (((((o.logPath != "")) || output.shouldEncodeElementDefault(serialDesc, 2))))
                output.encodeStringElement(serialDesc, 2, o.logPath)
            if (((((o.pluginsPath != "")) || output.shouldEncodeElementDefault(serialDesc, 3))))
                output.encodeStringElement(serialDesc, 3, o.pluginsPath)
        }

        /**
         * Holds toString's labels. It is assigned only when decodeStrings finishes.
         */
        private lateinit var strings: Array<String>

        /**
         * Runs when the companion is initialized and fills the label table before any toString can
         * read it.
         */
        init {
            decodeStrings()
        }

        /**
         * A chunk of one character has that character XORed with 76. Longer chunks are left as
         * they are.
         */
        private fun keyChars(text: String): CharArray {
            val chars = text.toCharArray()
            if ((chars.size < 2))
                chars[0] = ((chars[0].code xor 76).toChar())
            return chars
        }

        /**
         * XORs each character with key XOR one of seven masks chosen by index % 7. For example,
         * index 7 wraps back to the first mask. The result is interned.
         */
        private fun decodeStringByKey(key: Int, cryptedChars: CharArray): String {
            var index = 0
            while (index < cryptedChars.size) {
                val indexOneKey = 83
                val indexAnotherKey = 42
                val indexThirdKey = 61
                val current = cryptedChars[index]
                val mask = when ((index % 7)) {
                    0 -> indexOneKey
                    1 -> indexAnotherKey
                    2 -> indexThirdKey
                    3 -> 114
                    4 -> 70
                    5 -> 57
                    else -> 76
                }
                val decoded = ((current.code xor ((key xor (mask)))))
                val decodedChar = decoded.toChar()
                cryptedChars[index] = decodedChar
                index++
            }
            return String(cryptedChars).intern()
        }

        // Fills the string table from two encoded parts; every chunk is preceded by its length.
        private fun decodeStrings() {
            // There are eleven slots, enough for the highest label index that toString uses, which
            // is 10.
            val strings = Array(11) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 6
            var position = -1
            var key = 105
            var lastPart = false
            while (true) {
                // Because of the pre-increment, each chunk starts one past the length character.
                // After position += chunkLength, position points at the next length character.
                val chunk = encoded.substring(++position, position + chunkLength)
                strings[count++] = decodeStringByKey(key, keyChars(chunk))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                } else if (lastPart) {
                    this.strings = strings
                    return
                } else {
                    // Moves to the second part once, resetting position and taking a new first
                    // length and key. The table keeps filling from where count stopped.
                    encoded = ""
                    length = encoded.length
                    chunkLength = 10
                    position = -1
                    key = 119
                    lastPart = true
                }
            }
        }
    }
}
