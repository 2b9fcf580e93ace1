/*
 * Presents UiSettings to kotlinx.serialization as a structure of four optional elements and moves
 * values between it and encoders or decoders. The descriptor takes its element names from a string
 * table decoded when the object is initialised. serialize opens a structure and lets
 * UiSettings.writeSelf write the elements. deserialize reads the elements either in sequence or by
 * index and records each one read in a bit mask. It then builds UiSettings, using the constructor
 * default for every element whose bit is clear or when FlowGuard.token() returns null at that
 * point.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.EnvironmentInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object UiSettingsSerializer : GeneratedSerializer<UiSettings> {
    // String table, decoded once from two length-prefixed blobs
    private val strings: Array<String?> = arrayOfNulls<String>(8).also { table ->
        var count = 0
        fun readBlob(blob: String, firstLength: Int, key: Int) {
            var position = 0
            var length = firstLength
            while (true) {
                table[count++] = decode(key, toChars(blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) break
                length = blob[position++].code
            }
        }
        readBlob("", 7, 48)
        readBlob("", 5, 6)
    }

    /**
     * Four elements, each marked optional because every constructor parameter has a default.
     * Indices 0 to 3 match the ones used by writeSelf and childSerializers.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[2]!!, this, 4).apply {
            addElement(strings[3]!!, true)
            addElement(strings[7]!!, true)
            addElement(strings[6]!!, true)
            addElement(strings[1]!!, true)
        }

    /**
     * Forwards to the interface default, since UiSettings has no type parameters.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * The same descriptor is used to open and to close the structure, and writeSelf writes in
     * between.
     */
    override fun serialize(encoder: Encoder, value: UiSettings) {
        val struct: CompositeEncoder = encoder.beginStructure ( descriptor)
        UiSettings.writeSelf ( value,  struct,  descriptor)
        struct.endStructure ( descriptor)
    }

    /**
     * The array positions must follow the descriptor's indices: string, boolean, theme, language.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            BooleanSerializer,
            ThemeSerializer,
            EnumValueSerializer)
    }

    override fun deserialize(decoder: Decoder): UiSettings {
        val token = FlowGuard.token()
        var profileName: String? = null
        // false is only a placeholder, because the value is used only when bit 2 of seen is set.
        var windowMode: Boolean = false
        var theme: Theme? = null
        var language: Language? = null
        val composite: CompositeDecoder = decoder.beginStructure ( descriptor)
        // Bit 1 shl i is set once element i has been read. For example, reading only profileName
        // and theme leaves 1 or 4 = 5.
        var seen: Int = 0
        val sequential: Boolean = composite.decodeSequentially ()
        if (sequential) {
            profileName = composite.decodeStringElement ( descriptor, 0)
            windowMode = composite.decodeBooleanElement ( descriptor, 1)
            theme = composite.decodeSerializableElement ( descriptor, 2, ThemeSerializer)
            language = composite.decodeSerializableElement ( descriptor, 3, EnumValueSerializer)
            // All bits set, so every element counts as read when the mask is checked.
            seen = Int.MAX_VALUE
        }

        // The index loop is skipped only when sequential decoding ran and the token is non-null;
        // otherwise it runs even after a sequential read.
        if (!(sequential && token != null)) {
            loop@ while (true) {
                val index = composite.decodeElementIndex ( descriptor)
                when (index) {
                    -1 -> break@loop
                    // -1 ends the loop, indices 0 to 3 go to the reads below, and any other index
                    // throws UnknownFieldException.
                    0, 1, 2, 3 -> { }
                    else -> throw UnknownFieldException (index)
                }

                // Without a token, reading one element goes on to read all the following ones
                if (index <= 0) {
                    // Index n enters at the first block with n <= its index. For example, with a
                    // null token, index 1 reads elements 1, 2 and 3 and then breaks, leaving seen
                    // = 2 or 4 or 8 = 14.
                    profileName = composite.decodeStringElement (descriptor, 0)
                    seen = seen or 1
                    if (token != null) continue@loop
                }

                if (index <= 1) {
                    windowMode = composite.decodeBooleanElement (descriptor, 1)
                    seen = seen or 2
                    if (token != null) continue@loop
                }

                if (index <= 2) {
                    // The previously read theme is passed as the old value, so a repeated element
                    // can build on it.
                    theme = composite.decodeSerializableElement (descriptor, 2, ThemeSerializer, theme)
                    seen = seen or 4
                    if (token != null) continue@loop
                }

                // Reached for index 3, or by falling through from a lower index when the token is
                // null.
                language = composite.decodeSerializableElement (
                    descriptor, 3, EnumValueSerializer, language)
                seen = seen or 8
                if (token == null) {
                    break@loop
                }
            }
        }

        // The structure is closed only after the last element read, as the decoder requires.
        composite.endStructure ( descriptor)
        // An element that was not read, or read without a token, takes its default
        val constructionToken = FlowGuard.token()
        // Each argument needs its seen bit and a non-null constructionToken. For example, with
        // seen = 5 and a token, profileName and theme come from the input, while windowMode and
        // language take their defaults.
        return UiSettings(
            if ((seen and 1) != 0 && constructionToken != null) profileName!! else "",
            if ((seen and 2) != 0 && constructionToken != null) windowMode else EnvironmentInfo.instance.isLinuxOs,
            if ((seen and 4) != 0 && constructionToken != null) theme!! else Theme.Light,
            if ((seen and 8) != 0 && constructionToken != null) language!! else Language.EN)
    }

    /**
     * A one-char chunk is first XORed with 0x69, on top of the key and the index-0 salt 113
     * applied in decode.
     */
    private fun toChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x69).toChar()
        }
        return chars
    }

    /**
     * The salt is chosen by index mod 7. For example, index 9 gives 9 % 7 = 2, so salt 78; with
     * key 48 the XOR is 48 xor 78 = 126.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 113
                1 -> 93
                2 -> 78
                3 -> 103
                4 -> 66
                5 -> 33
                else -> 105
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
