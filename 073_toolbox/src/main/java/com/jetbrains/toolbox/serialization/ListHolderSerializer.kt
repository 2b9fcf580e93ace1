/*
 * Serializes and deserializes NotificationEvt as a structure with one optional element, a list of
 * strings, through the kotlinx.serialization generated-serializer contract. Element names come
 * from a private string table that the init block fills when the object is created, before the
 * descriptor is built from it. Encoding hands the work to NotificationEvt.writeSelf. Decoding
 * collects the list and a bitmask of the elements read, then passes both to the NotificationEvt
 * constructor. FlowFlags.current() decides whether the element loop also runs after a sequential
 * read.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
@OptIn(InternalSerializationApi::class)
object ListHolderSerializer : GeneratedSerializer<NotificationEvt> {
    /**
     * Holds the decoded names. It is lateinit because decodeStrings assigns it only at the end of
     * its run, and any read before then throws.
     */
    private lateinit var strings: Array<String>

    /**
     * This block must stay above the descriptor initializer. Kotlin runs object initializers in
     * declaration order, and the descriptor reads strings[4].
     */
    init {
        decodeStrings()
    }

    /**
     * The serial name is table entry 4, and the single element, index 0, takes its name from entry
     * 0. Passing true marks that element optional, so input without it still decodes.
     */
    override val descriptor: SerialDescriptor = ((PluginGeneratedSerialDescriptor(strings[4], this, 1).apply {
        addElement(strings[0], true)
    }))
    /**
     * The order must match the element indices: index 0 is a list of strings.
     */
    override fun childSerializers() = arrayOf<KSerializer<*>>((ListSerializer(String.serializer())))
    override fun serialize(encoder: Encoder, value: NotificationEvt) {
        val output = encoder.beginStructure(descriptor)
        NotificationEvt.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): NotificationEvt {
        val flags = FlowFlags.current()
        var seenMask = 0
        var list: List<String>? = null
        val input = decoder.beginStructure(descriptor)
        // A decoder that reports sequential decoding yields the elements in index order without
        // index lookups, so the one element is read directly.
        val sequential = input.decodeSequentially()
        if (sequential) {
            list = ((input.decodeSerializableElement(descriptor, 0, ListSerializer(String.serializer()))))
            // Sets every bit below the sign bit, marking all elements as present without listing
            // them one by one.
            seenMask = 0x7FFFFFFF
        }
        // With flags set, the element loop also runs after a sequential read and ends after one element.
        if (!sequential || flags != null)
            while (true) {
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break
                    0 -> {
                        // Passes the list read so far as the previous value, so the list
                        // deserializer receives it if the key appears again.
                        list = ((input.decodeSerializableElement(descriptor, 0, ListSerializer(String.serializer()), list)))
                        seenMask = ((seenMask or 1))
                        if (flags != null) break
                    }
                    else -> throw (UnknownFieldException(index))
                }
            }
        input.endStructure(descriptor)
        // Bit 0 of seenMask tells the constructor whether the list was read. For example, input
        // with no elements leaves the mask at 0 and the list null.
        return NotificationEvt(seenMask, list, null)
    }

    /**
     * A chunk of one character has that character XORed with 61 before the shared decoding step,
     * while longer chunks pass through unchanged.
     */
    private fun keyChars(text: String): CharArray {
        val chars = text.toCharArray()
        if ((chars.size < 2))
            chars[0] = ((chars[0].code xor 61).toChar())
        return chars
    }

    /**
     * Each character is XORed with key XOR a mask picked by index % 7 from seven constants. For
     * example, index 9 uses the third mask, because 9 % 7 = 2. The array is changed in place.
     */
    private fun decodeStringByKey(key: Int, cryptedChars: CharArray): String {
        var index = 0
        while (index < cryptedChars.size) {
            val indexOneKey = 114
            val indexAnotherKey = 48
            val indexThirdKey = 127
            val current = cryptedChars[index]
            val mask = when ((index % 7)) {
                0 -> indexOneKey
                1 -> indexAnotherKey
                2 -> indexThirdKey
                3 -> 33
                4 -> 89
                5 -> 37
                else -> 61
            }
            val decoded = ((current.code xor ((key xor (mask)))))
            val decodedChar = decoded.toChar()
            cryptedChars[index] = decodedChar
            index++
        }
        // Interning makes equal table entries share one String instance.
        return String(cryptedChars).intern()
    }

    // Fills the string table from two encoded parts; every chunk is preceded by its length.
    private fun decodeStrings() {
        val strings = Array(5) { "" }
        var count = 0
        var encoded = ""
        var length = encoded.length
        // Sets the length of the first chunk. Each later length is the character code of the
        // character that follows a chunk.
        var chunkLength = 10
        var position = -1
        var key = 34
        var lastPart = false
        while (true) {
            // ++position runs before the end index is computed. With position -1 and a length of
            // 10, the first chunk spans indices 0 to 9, and the next line moves position to 10,
            // the character holding the next length.
            val chunk = encoded.substring(++position, position + chunkLength)
            strings[count++] = decodeStringByKey(key, keyChars(chunk))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
            } else if (lastPart) {
                // The table is published only after both parts are decoded, so lateinit readers
                // never see a half-filled array.
                this.strings = strings
                return
            } else {
                encoded = ""
                length = encoded.length
                chunkLength = 7
                position = -1
                key = 51
                lastPart = true
            }
        }
    }
}
