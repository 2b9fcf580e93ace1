/*
 * Reads and writes ToolboxSettings through kotlinx.serialization with a hand-written
 * GeneratedSerializer. When the object is initialized, decodeStrings rebuilds 18 names from packed
 * text. The descriptor uses those names for 14 optional elements, and the elements' positions fix
 * the indices that childSerializers, serialize and deserialize share. Writing is handed to
 * ToolboxSettings.writeSelf. Reading gathers each element into locals, records which ones arrived
 * in a bit mask, and passes both to the ToolboxSettings constructor. BuildFlags.flag switches
 * reading between one element per decoded index and reading a run of later elements.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class)
object DataSerializer : GeneratedSerializer<ToolboxSettings> {
    /**
     * This must stay above descriptor, because object properties are initialized in declaration
     * order and descriptor reads this array while it is built.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor = run {
        // The serial name comes from strings[7], and 14 is the element count. Each addElement call
        // below takes the next index, so an element's index is its call position, not the strings
        // index. The true argument marks every element optional, so input may leave any of them
        // out.
        val generatedDescriptor = PluginGeneratedSerialDescriptor(strings[7], this, 14).apply {
            addElement(strings[9], true)
            addElement(strings[0], true)
            addElement(strings[2], true)
            addElement(strings[15], true)
            addElement(strings[5], true)
            addElement(strings[11], true)
            addElement(strings[17], true)
            addElement(strings[16], true)
            addElement(strings[4], true)
            addElement(strings[6], true)
            addElement(strings[13], true)
            addElement(strings[14], true)
            addElement(strings[12], true)
            addElement(strings[10], true)
        }
        generatedDescriptor
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
    /**
     * Entry i is the serializer for element i. Elements 0, 5 and 11 accept null strings, and
     * element 10 is a list of strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(
        StringSerializer.nullable,
        BooleanSerializer,
        BooleanSerializer,
        BooleanSerializer,
        BooleanSerializer,
        StringSerializer.nullable,
        BooleanSerializer,
        BooleanSerializer,
        BooleanSerializer,
        StringSerializer,
        ArrayListSerializer(StringSerializer),
        StringSerializer.nullable,
        StringSerializer,
        BooleanSerializer,
    )

    override fun serialize(encoder: Encoder, value: ToolboxSettings) {
        // writeSelf emits the fields into this composite encoder, and endStructure must follow so
        // the format can close the object.
        val compositeEncoder = encoder.beginStructure(descriptor)
        ToolboxSettings.writeSelf(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ToolboxSettings {
        // Bit i of seen0 is set once element i has been read. For example, reading only elements 0
        // and 2 leaves seen0 = 1 or 4 = 5.
        var seen0 = 0
        var noLocalAppPath: String?=null
        var installLocationChoiceMade = false
        var downloadOnStartup: Boolean = false
        var createDesktopEntry = false
        var dynamicShell = false
        var toolboxDefaultSupportPath: String?=null
        var logDebugMessages = false
        var logDiagnosticReports = false
        var logCrashReports: Boolean = false
        var lastVersionCrashed: String?=null
        var updateChannelIds: List<String?>?=null
        var tbDir: String?=null
        var tbVersion: String?=null
        var useAlwaysTheSameInstallDirAutomatically = false

        val desc = descriptor
        // This is read once per call. It decides whether the sequential path also enters the index
        // loop and whether one decoded index reads a run of elements.
        val fallThrough = BuildFlags.flag != 0

        val compositeDecoder = decoder.beginStructure(desc)
        var readByIndex = true
        // This is true only when the format promises all 14 elements in descriptor order, so no
        // indices are requested.
        if (compositeDecoder.decodeSequentially()) {
            noLocalAppPath = compositeDecoder.decodeNullableSerializableElement(desc, 0, StringSerializer)
            installLocationChoiceMade = compositeDecoder.decodeBooleanElement(desc, 1)
            downloadOnStartup = compositeDecoder.decodeBooleanElement(desc, 2)
            createDesktopEntry = compositeDecoder.decodeBooleanElement(desc, 3)
            dynamicShell = compositeDecoder.decodeBooleanElement(desc, 4)
            toolboxDefaultSupportPath = compositeDecoder.decodeNullableSerializableElement(desc, 5, StringSerializer)
            logDebugMessages = compositeDecoder.decodeBooleanElement(desc, 6)
            logDiagnosticReports = compositeDecoder.decodeBooleanElement(desc, 7)
            logCrashReports = compositeDecoder.decodeBooleanElement(desc, 8)
            lastVersionCrashed = compositeDecoder.decodeStringElement(desc, 9)
            updateChannelIds = compositeDecoder.decodeSerializableElement(desc, 10, ArrayListSerializer(StringSerializer))
            tbDir = compositeDecoder.decodeNullableSerializableElement(desc, 11, StringSerializer)
            tbVersion = compositeDecoder.decodeStringElement(desc, 12)
            useAlwaysTheSameInstallDirAutomatically = compositeDecoder.decodeBooleanElement(desc, 13)
            // All bits set marks every element as present.
            seen0 = Int.MAX_VALUE
            // Without the flag the index loop is skipped. With the flag, decoding goes on by index
            // after the sequential pass.
            readByIndex = fallThrough
        }

        if (readByIndex) {
            readLoop@ while (true) {
                var index = compositeDecoder.decodeElementIndex(desc)
                // -1 is CompositeDecoder.DECODE_DONE, the end of the structure.
                if (index == -1) break
                // Any other index outside 0..13 is rejected with an exception.
                if (index < 0 || index > 13) throw UnknownFieldException(index)

                // with the flag set, every element from the decoded index up to 13 is read and reading stops
                while (true) {
                    when (index) {
                        0 -> {
                            // The current value is passed as previousValue, which a format may use
                            // if the same element occurs again.
                            noLocalAppPath = compositeDecoder.decodeNullableSerializableElement(desc, 0, StringSerializer, noLocalAppPath)
                            seen0 = seen0 or 1
                        }

                        1 -> {
                            installLocationChoiceMade = compositeDecoder.decodeBooleanElement(desc, 1)
                            seen0 = seen0 or 2
                        }

                        2 -> {
                            downloadOnStartup = compositeDecoder.decodeBooleanElement(desc, 2)
                            seen0 = seen0 or 4
                        }

                        3 -> {
                            createDesktopEntry = compositeDecoder.decodeBooleanElement(desc, 3)
                            seen0 = seen0 or 8
                        }

                        4 -> {
                            dynamicShell = compositeDecoder.decodeBooleanElement(desc, 4)
                            seen0 = seen0 or 16
                        }

                        5 -> {
                            toolboxDefaultSupportPath =
                                compositeDecoder.decodeNullableSerializableElement(desc, 5, StringSerializer, toolboxDefaultSupportPath)
                            seen0 = seen0 or 32
                        }

                        6 -> {
                            logDebugMessages = compositeDecoder.decodeBooleanElement(desc, 6)
                            seen0 = seen0 or 64
                        }

                        7 -> {
                            logDiagnosticReports = compositeDecoder.decodeBooleanElement(desc, 7)
                            seen0 = seen0 or 128
                        }

                        8 -> {
                            logCrashReports = compositeDecoder.decodeBooleanElement(desc, 8)
                            seen0 = seen0 or 256
                        }

                        9 -> {
                            lastVersionCrashed = compositeDecoder.decodeStringElement(desc, 9)
                            seen0 = seen0 or 512
                        }

                        10 -> {
                            updateChannelIds = compositeDecoder.decodeSerializableElement(desc, 10, ArrayListSerializer(StringSerializer), updateChannelIds)
                            seen0 = seen0 or 1024
                        }

                        11 -> {
                            tbDir = compositeDecoder.decodeNullableSerializableElement(desc, 11, StringSerializer, tbDir)
                            seen0 = seen0 or 2048
                        }

                        12 -> {
                            tbVersion = compositeDecoder.decodeStringElement(desc, 12)
                            seen0 = seen0 or 4096
                        }

                        13 -> {
                            useAlwaysTheSameInstallDirAutomatically = compositeDecoder.decodeBooleanElement(desc, 13)
                            seen0 = seen0 or 8192
                        }
                    }

                    // In normal mode one element is read per decoded index, and then the next
                    // index is requested.
                    if (!fallThrough) continue@readLoop
                    // With the flag set and decoded index 11, elements 11, 12 and 13 are read.
                    // seen0 gains 2048 or 4096 or 8192 = 14336, and the loop ends without another
                    // decodeElementIndex call.
                    if (index == 13) break@readLoop
                    index++
                }
            }
        }
        // Every path that returns normally reaches this after its last element is read.
        compositeDecoder.endStructure(desc)

        // Locals for elements that were never read keep their initial null or false. The mask
        // passed first records which values actually came from input.
        return ToolboxSettings(
            seen0,
            noLocalAppPath,
            installLocationChoiceMade,
            downloadOnStartup,
            createDesktopEntry,
            dynamicShell,
            toolboxDefaultSupportPath,
            logDebugMessages,
            logDiagnosticReports,
            logCrashReports,
            lastVersionCrashed,
            updateChannelIds,
            tbDir,
            tbVersion,
            useAlwaysTheSameInstallDirAutomatically,
            null,
        )
    }

    // Two packed strings: chunks of the first are decoded with key 106, chunks of the second with key 22.
    // Every chunk after the first of a string is preceded by a char holding its length.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // The 18 slots are filled in order across both passes, and the unchecked cast at the end
        // relies on every slot being set.
        val decoded = arrayOfNulls<String>(18)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 21
        var index = -1
        var key = 106
        var lastPart = false
        while (true) {
            // This skips the length char in front of each later chunk. Starting from -1 makes the
            // first chunk begin at 0.
            index++
            decoded[count++] = decodeString(key, toCharArray(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            // Suppose the first chunk has 21 chars and spans 0..20. index becomes 21, the char
            // there gives the next length L, and after the increment the next chunk is read from
            // 22 to 22+L.
            if (index < length) {
                chunkLength = encoded[index].code
                continue
            }
            // Once the second string is finished the loop ends. Otherwise the loop switches to the
            // second string with its own first chunk length and key.
            if (lastPart) break
            encoded = ""
            length = encoded.length
            chunkLength = 19
            index = -1
            key = 22
            lastPart = true
        }
        return decoded as Array<String>
    }

    private fun toCharArray(s: String): CharArray {
        // This gives a separate array that decodeString can change in place.
        val chars = (s as java.lang.String).toCharArray()
        val arraySize = chars.size
        // A one-char chunk is XORed with 0x36 here, in addition to the pass in decodeString.
        if (arraySize < 2) {
            chars[0] = (chars[0].code xor 0x36).toChar()
        }
        return chars
    }

    private fun decodeString(i: Int, chars: CharArray): String {
        for (i2 in 0 until chars.size) {
            // Each char is XORed with the key combined with a value chosen by position mod 7. For
            // example, with key 22 at position 8, 8 mod 7 = 1 picks 5, so the mask is 22 xor 5 =
            // 19.
            chars[i2] = (chars[i2].code xor (i xor (when (i2 % 7) {
                0 -> 40
                1 -> 5
                2 -> 87
                3 -> 12
                4 -> 62
                5 -> 123
                else -> 54
            }))).toChar()
        }
        // The result is interned so equal names share one String instance.
        return String(chars).intern()
    }
}
