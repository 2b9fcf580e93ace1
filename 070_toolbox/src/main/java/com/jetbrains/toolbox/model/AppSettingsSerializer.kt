/*
 * Converts AppSettings to and from kotlinx.serialization formats with a hand-built serializer of
 * eleven indexed elements. Serializing opens a structure and hands the element writes to
 * AppSettings.write. Deserializing reads the elements either in fixed order or by index, records
 * which ones were seen in a bit mask, and passes that mask to the AppSettings constructor. Element
 * names come from a string table filled in the init block. Property initializers and init run in
 * textual order, so strings is allocated before init fills it and builds the descriptor, while
 * childSerializers, deserialize and the descriptor all share the same index order.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object AppSettingsSerializer : GeneratedSerializer<AppSettings> {
    /**
     * Assigned only as the last step of the init block; the descriptor getter simply returns it.
     */
    private val builtDescriptor: SerialDescriptor

    override val descriptor: SerialDescriptor
        get() = builtDescriptor

    override fun serialize(encoder: Encoder, value: AppSettings) {
        // One local reference is passed to beginStructure, write and endStructure so all three see
        // the same descriptor.
        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        AppSettings.write(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AppSettings {
        val localThis = this
        val descriptor = localThis.descriptor
        val inputComposite = decoder.beginStructure(descriptor)
        // These starting values remain for any element the input omits: null for the object-typed
        // fields and false for the two flags.
        var userId: String? = null
        var productInfo: ItemInfo? = null
        var productVersionEnabled = false
        var sendMetricsEnabled = false
        var userStatus: String? = null
        var overrideToolbarProgress: ProgressItem? = null
        var toolbarMessage: String? = null
        var loginUsers: List<ValueWrapper>? = null
        var plugins: List<String>? = null
        var pluginsApiData: FeedItemData? = null
        var termsAndConditions: PlatformInfo? = null

        // Bit n is set when element n is decoded; for example, reading only indices 0 and 3 gives
        // 1 or 8 = 9.
        var bitMask0 = 0
        var done = false
        // When the format promises every element in declaration order, each is read exactly once
        // and the mask becomes Int.MAX_VALUE, which sets bits 0–30 and so marks all eleven
        // elements as present.
        if (inputComposite.decodeSequentially()) {
            userId = inputComposite.decodeStringElement(descriptor, 0)
            productInfo = inputComposite.decodeSerializableElement(descriptor, 1, ItemInfoSerializer)
            productVersionEnabled = inputComposite.decodeBooleanElement(descriptor, 2)
            sendMetricsEnabled = inputComposite.decodeBooleanElement(descriptor, 3)
            userStatus = inputComposite.decodeStringElement(descriptor, 4)
            // Indices 5 and 9 use nullable decoding, matching the .nullable entries at the same
            // positions in childSerializers.
            overrideToolbarProgress = inputComposite.decodeNullableSerializableElement(descriptor, 5, ProgressItemSerializer)
            toolbarMessage = inputComposite.decodeStringElement(descriptor, 6)
            loginUsers = inputComposite.decodeSerializableElement(descriptor, 7, ListSerializer(ValueWrapperSerializer))
            plugins = inputComposite.decodeSerializableElement(descriptor, 8, ListSerializer(StringSerializer))
            pluginsApiData = inputComposite.decodeNullableSerializableElement(descriptor, 9, FeedItemDataSerializer)
            termsAndConditions = inputComposite.decodeSerializableElement(descriptor, 10, PlatformInfoSerializer)
            bitMask0 = Int.MAX_VALUE
            done = true
        }

       // Otherwise the format reports indices in any order until it returns -1. Any index outside
       // 0–10 raises UnknownFieldException.
       while (!done) {
            when (val index = inputComposite.decodeElementIndex(descriptor)) {
                0 -> {
                    userId = inputComposite.decodeStringElement(descriptor, 0)
                    bitMask0 = bitMask0 or 1
                }
                1 -> {
                    // The current value is passed as the previous value, so a repeated element can
                    // be merged with the earlier one; string and boolean elements just overwrite.
                    productInfo = inputComposite.decodeSerializableElement(descriptor, 1, ItemInfoSerializer, productInfo)
                    bitMask0 = bitMask0 or 2
                }
                2 -> {
                    productVersionEnabled = inputComposite.decodeBooleanElement(descriptor, 2)
                    bitMask0 = bitMask0 or 4
                }
                3 -> {
                    sendMetricsEnabled = inputComposite.decodeBooleanElement(descriptor, 3)
                    bitMask0 = bitMask0 or 8
                }
                4 -> {
                    userStatus = inputComposite.decodeStringElement(descriptor, 4)
                    bitMask0 = bitMask0 or 16
                }
                5 -> {
                    overrideToolbarProgress = inputComposite.decodeNullableSerializableElement(descriptor, 5, ProgressItemSerializer, overrideToolbarProgress)
                    bitMask0 = bitMask0 or 32
                }
                6 -> {
                    toolbarMessage = inputComposite.decodeStringElement(descriptor, 6)
                    bitMask0 = bitMask0 or 64
                }
                7 -> {
                    loginUsers = inputComposite.decodeSerializableElement(descriptor, 7, ListSerializer(ValueWrapperSerializer), loginUsers)
                    bitMask0 = bitMask0 or 128
                }
                8 -> {
                    plugins = inputComposite.decodeSerializableElement(descriptor, 8, ListSerializer(StringSerializer), plugins)
                    bitMask0 = bitMask0 or 256
                }
                9 -> {
                    pluginsApiData = inputComposite.decodeNullableSerializableElement(descriptor, 9, FeedItemDataSerializer, pluginsApiData)
                    bitMask0 = bitMask0 or 512
                }
                10 -> {
                    termsAndConditions = inputComposite.decodeSerializableElement(descriptor, 10, PlatformInfoSerializer, termsAndConditions)
                    bitMask0 = bitMask0 or 1024
                }
                -1 -> done = true
                else -> throw UnknownFieldException(index)
            }
        }

        // Closes the structure after the loop and before the result is built, so the decoder's
        // position stays consistent for the enclosing value.
        inputComposite.endStructure(descriptor)
        return AppSettings(bitMask0, userId, productInfo, productVersionEnabled, sendMetricsEnabled, userStatus, overrideToolbarProgress, toolbarMessage, loginUsers, plugins, pluginsApiData, termsAndConditions, null)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        // Returns the interface default; this serializer supplies no type-parameter serializers of
        // its own.
        return super.typeParametersSerializers()
    }

    /**
     * Position in this array must equal the element index; for example, position 5 is the nullable
     * ProgressItem serializer read by decodeNullableSerializableElement at index 5.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            ItemInfoSerializer,
            BooleanSerializer,
            BooleanSerializer,
            StringSerializer,
            ProgressItemSerializer.nullable,
            StringSerializer,
            ListSerializer(ValueWrapperSerializer),
            ListSerializer(StringSerializer),
            FeedItemDataSerializer.nullable,
            PlatformInfoSerializer
        )
    }

    // Decoded string table used for the descriptor names
    private val strings: Array<String> = Array(15) { "" }

    /**
     * A single-character string has bit 0x20 of its only character toggled before decoding; longer
     * strings pass through unchanged.
     */
    private fun toCharArrayForDecode(str: String): CharArray {
        var obfuscatedChars = str.toCharArray()

        if (obfuscatedChars.size < 2) {
            obfuscatedChars[0] = (obfuscatedChars[0].toInt() xor 32).toChar()
        }
        return obfuscatedChars
    }

    /**
     * Each character is XORed with saltAtBaseKey combined with a value chosen by its position
     * modulo 7, so the pattern repeats every seven characters; position 9, for example, uses the
     * entry for 9 % 7 = 2. The array is rewritten in place.
     */
    private fun decodeString(saltAtBaseKey: Int, encodedCharArray: CharArray): String {
        for (i in encodedCharArray.indices) {
            val obfuscatedChar = encodedCharArray[i]
            val indexInPermValues = i % 7

            val saltAtIndexInPermValues: Int = when (indexInPermValues) {
                0 -> 52
                1 -> 76
                2 -> 47
                3 -> 125
                4 -> 80
                5 -> 6
                6 -> 32
                else -> 32
            }

            val saltAtBaseKeyInt = saltAtBaseKey xor saltAtIndexInPermValues

            val saltedChar = obfuscatedChar.toInt() xor saltAtBaseKeyInt

            encodedCharArray[i] = saltedChar.toChar()
        }
        // Interning lets equal names share one String instance.
        return String(encodedCharArray).intern()
    }

    init {
        // The table is stored as two length-prefixed chunk sequences, each with its own key
        var obfuscatedString = ""
        // Index of the next slot in strings to fill; the table has 15 slots.
        var arrayIndex = 0
        var i = -1
        // The first chunk of each sequence has a fixed length of 8; each later chunk's length is
        // read from the character just before it.
        var endIndex = 8
        var length = "".length
        // The first sequence uses key 82 and the second uses 109.
        var saltAtBaseKey: Int = 82
        var secondPart = false

        i++
        var substring = obfuscatedString.substring(i, i + endIndex)

        while (true) {
            val encodedCharArray = toCharArrayForDecode(substring)
            strings[arrayIndex++] = decodeString(saltAtBaseKey, encodedCharArray)

            i += endIndex
            // If characters remain, the next one gives the following chunk's length. In the first
            // sequence the key stays 82 and the loop continues at once. In the second it falls
            // through to the steps below, which reapply key 109.
            if (i < length) {
                endIndex = obfuscatedString[i].code
                if (!secondPart) {
                    saltAtBaseKey = 82
                    i++
                    substring = obfuscatedString.substring(i, i + endIndex)
                    continue
                }
            } else {
                // Running out in the second sequence ends the loop. Running out in the first
                // switches to the second source and resets the length to 8 and i to -1, so the
                // following i++ starts at 0.
                if (secondPart) {
                    break
                }
                obfuscatedString = ""
                length = "".length
                endIndex = 8
                i = -1
            }

            saltAtBaseKey = 109
            i++
            substring = obfuscatedString.substring(i, i + endIndex)
            secondPart = true
        }

        // The descriptor declares eleven elements, with its serial name taken from strings[2].
        val helper = PluginGeneratedSerialDescriptor(strings[2], this, 11)

        // Elements are added in index order 0–10, with names picked from the table out of
        // sequence. The second argument marks an element optional, and it is true only for indices
        // 2, 3 and 8: the two flags and the plugins list.
        helper.addElement(strings[10], false)
        helper.addElement(strings[6], false)
        helper.addElement(strings[1], true)
        helper.addElement(strings[0], true)
        helper.addElement(strings[11], false)
        helper.addElement(strings[5], false)
        helper.addElement(strings[14], false)
        helper.addElement(strings[13], false)
        helper.addElement(strings[3], true)
        helper.addElement(strings[7], false)
        helper.addElement(strings[12], false)
        // Assigned last, so the descriptor getter only ever exposes a fully built descriptor.
        builtDescriptor = helper
    }
}
