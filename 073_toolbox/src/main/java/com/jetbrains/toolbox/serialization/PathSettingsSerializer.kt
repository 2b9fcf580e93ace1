/*
 * Serializes and deserializes PathSettings as a structure with four optional string elements,
 * through the kotlinx.serialization generated-serializer contract. Element names come from a
 * private string table that the init block decodes before the descriptor reads it. Encoding hands
 * the work to PathSettings.writeSelf. Decoding reads the elements, sets one mask bit for each
 * element read, and hands the values and the mask to the PathSettings constructor, which turns
 * unread elements into "". FlowFlags.current() can switch the loop to read the remaining elements
 * in order and stop.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
@OptIn(InternalSerializationApi::class)
object PathSettingsSerializer : GeneratedSerializer<PathSettings> {
    /**
     * Holds the decoded element names. It is lateinit, so any read before decodeStrings finishes
     * throws.
     */
    private lateinit var strings: Array<String>

    /**
     * This block must come before the descriptor initializer, because object initializers run in
     * declaration order and the descriptor reads entries 7, 4, 6, 2 and 1.
     */
    init {
        decodeStrings()
    }

    /**
     * The serial name is entry 7. Elements 0 to 3 match systemPath, configPath, logPath and
     * pluginsPath, the same indices that writeSelf and deserialize use. Every element is optional.
     */
    override val descriptor: SerialDescriptor = ((PluginGeneratedSerialDescriptor(strings[7], this, 4).apply {
        addElement(strings[4], true)
        addElement(strings[6], true)
        addElement(strings[2], true)
        addElement(strings[1], true)
    }))
    /**
     * There is one string serializer for each element, in index order.
     */
    override fun childSerializers() = arrayOf<KSerializer<*>>(String.serializer(), String.serializer(), String.serializer(), String.serializer())
    override fun serialize(encoder: Encoder, value: PathSettings) {
        val output = encoder.beginStructure(descriptor)
        PathSettings.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): PathSettings {
        var seenMask = 0
        var systemPath: String? = null
        val flags = FlowFlags.current()
        var configPath: String? = null
        var logPath: String? = null
        var pluginsPath: String? = null
        val input = decoder.beginStructure(descriptor)
        // On a sequential decoder, the four elements arrive in index order and are read without
        // lookups.
        val sequential = input.decodeSequentially()
        if (sequential) {
            systemPath = ((input.decodeStringElement(descriptor, 0)))
            configPath = ((input.decodeStringElement(descriptor, 1)))
            logPath = ((input.decodeStringElement(descriptor, 2)))
            pluginsPath = ((input.decodeStringElement(descriptor, 3)))
            // Marks every element as present at once.
            seenMask = 0x7FFFFFFF
        }
        // With flags set, the element loop also runs after a sequential read.
        if (!sequential || flags != null)
            while (true) {
                // A return of -1 ends the structure. Any index outside 0 to 3 throws
                // UnknownFieldException.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break
                    0 -> {
                        systemPath = ((input.decodeStringElement(descriptor, 0)))
                        seenMask = ((seenMask or 1))
                    }
                    1 -> {
                        configPath = ((input.decodeStringElement(descriptor, 1)))
                        seenMask = ((seenMask or 2))
                    }
                    2 -> {
                        logPath = ((input.decodeStringElement(descriptor, 2)))
                        seenMask = ((seenMask or 4))
                    }
                    3 -> {
                        pluginsPath = ((input.decodeStringElement(descriptor, 3)))
                        seenMask = ((seenMask or 8))
                    }
                    else -> throw (UnknownFieldException(index))
                }
                // With flags set, the elements after this one are read in order and decoding stops.
                if (flags != null) {
                    // For example, if the first index is 1, this block reads elements 2 and 3 as
                    // well, giving seenMask 2 | 4 | 8 = 14. systemPath's bit stays clear, so it
                    // becomes "".
                    if (index < 1) {
                        configPath = ((input.decodeStringElement(descriptor, 1)))
                        seenMask = ((seenMask or 2))
                    }
                    if (index < 2) {
                        logPath = ((input.decodeStringElement(descriptor, 2)))
                        seenMask = ((seenMask or 4))
                    }
                    if (index < 3) {
                        pluginsPath = ((input.decodeStringElement(descriptor, 3)))
                        seenMask = ((seenMask or 8))
                    }
                    break
                }
            }
        input.endStructure(descriptor)
        // Bit n of seenMask tells the constructor whether element n was read. An element missing
        // from the input keeps its default "".
        return PathSettings(seenMask, systemPath, configPath, logPath, pluginsPath, null)
    }

    /**
     * A chunk of one character has that character XORed with 94. Longer chunks pass through
     * unchanged.
     */
    private fun keyChars(text: String): CharArray {
        val chars = text.toCharArray()
        if ((chars.size < 2))
            chars[0] = ((chars[0].code xor 94).toChar())
        return chars
    }

    /**
     * Each character is XORed with key XOR a mask chosen by index % 7 from seven constants. For
     * example, index 12 uses the sixth mask, because 12 % 7 = 5. The array is changed in place and
     * the result is interned.
     */
    private fun decodeStringByKey(key: Int, cryptedChars: CharArray): String {
        var index = 0
        while (index < cryptedChars.size) {
            val indexOneKey = 16
            val indexAnotherKey = 36
            val indexThirdKey = 40
            val current = cryptedChars[index]
            val mask = when ((index % 7)) {
                0 -> indexOneKey
                1 -> indexAnotherKey
                2 -> indexThirdKey
                3 -> 29
                4 -> 51
                5 -> 28
                else -> 94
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
        // There are eight slots, covering entry 7, the highest entry the descriptor reads.
        val strings = Array(8) { "" }
        var count = 0
        var encoded = ""
        var length = encoded.length
        // Sets the first chunk's length. Each later length is read from the character after the
        // chunk.
        var chunkLength = 7
        var position = -1
        var key = 116
        var lastPart = false
        while (true) {
            // Because of the pre-increment, each chunk begins one past the position of its length
            // character. With position -1 and a length of 7, the first chunk covers indices 0 to
            // 6.
            val chunk = encoded.substring(++position, position + chunkLength)
            strings[count++] = decodeStringByKey(key, keyChars(chunk))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
            } else if (lastPart) {
                // The table is assigned only after both parts are processed.
                this.strings = strings
                return
            } else {
                encoded = ""
                length = encoded.length
                chunkLength = 16
                position = -1
                key = 99
                lastPart = true
            }
        }
    }
}
