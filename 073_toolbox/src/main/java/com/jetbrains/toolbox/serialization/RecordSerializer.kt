/*
 * Reads and writes AppConfig through kotlinx.serialization as one structure of ten optional
 * elements. The descriptor's serial name and element names come from an array that decodeStrings
 * fills once, when the object initialises. serialize opens a structure and hands the field writes
 * to AppConfig.write. deserialize collects each element into a local, records which ones arrived
 * in the seen1 bit mask, and passes everything to the AppConfig constructor. Element indices 0 to
 * 9 must agree across the descriptor, both decoding branches and childSerializers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object RecordSerializer :
    GeneratedSerializer<AppConfig> {
    /**
     * Must be declared before descriptor, because property initialisers run in order and the
     * descriptor reads names from this array while it is built.
     */
    private val strings: Array<String> = decodeStrings()
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            strings[0],
            this, 10
        ).apply {
            // The order of these addElement calls, not the array slots, sets element indices 0 to
            // 9. The true argument marks each element optional.
            addElement(strings[5], true)
            addElement(strings[8], true)
            addElement(strings[13], true)
            addElement(strings[12], true)
            addElement(strings[6], true)
            addElement(strings[9], true)
            addElement(strings[1], true)
            addElement(strings[10], true)
            addElement(strings[2], true)
            addElement(strings[7], true)
        }

    override fun serialize(encoder: Encoder, value: AppConfig) {
        val theDescriptor = descriptor
        val output = encoder.beginStructure(theDescriptor)
        // AppConfig.write encodes the fields into the open structure, and endStructure must follow
        // so the format can close it.
        AppConfig.write(value, output, theDescriptor)
        output.endStructure(theDescriptor)
    }

    override fun deserialize(decoder: Decoder): AppConfig {
        val theDescriptor = descriptor
        // Bit n is set when element n has been read. The constructor receives this mask so it can
        // tell fields that were read from absent ones.
        var seen1 = 0
        var firstString: String? = null
        var secondString: String? = null
        var thirdString: String? = null
        var fourthString: String? = null
        var stringList: kotlin.collections.List<String>? = null
        var fifthString: String? = null
        var optionalString: String? = null
        var flaggedPairs: kotlin.collections.List<FlaggedPair>? = null
        var pathSettings: PathSettings? = null
        var lastString: String? = null
        val string = decoder.beginStructure(theDescriptor)
        // A format that returns true promises every element in index order, so all ten are read
        // without asking for indices. seen1 then becomes Int.MAX_VALUE, which has every used bit
        // set.
        if (string.decodeSequentially()) {
            firstString = string.decodeStringElement(theDescriptor, 0)
            secondString = string.decodeStringElement(theDescriptor, 1)
            thirdString = string.decodeStringElement(theDescriptor, 2)
            fourthString = string.decodeStringElement(theDescriptor, 3)
            stringList = string.decodeSerializableElement(
                theDescriptor, 4,
                ArrayListSerializer(StringSerializer)
            )
            fifthString = string.decodeStringElement(theDescriptor, 5)
            // Element 6 is the only one read through a nullable path, so it alone may decode to
            // null.
            optionalString = string.decodeNullableSerializableElement(
                theDescriptor, 6,
                StringSerializer
            )
            flaggedPairs = string.decodeSerializableElement(
                theDescriptor, 7,
                ArrayListSerializer(FlaggedPairSerializer)
            )
            pathSettings = string.decodeSerializableElement(
                theDescriptor, 8,
                PathSettingsSerializer
            )
            lastString = string.decodeStringElement(theDescriptor, 9)
            seen1 = Int.MAX_VALUE
        } else {
            var i: Int
            while (true) {
                // The format returns the next element index it found, or -1 once the structure is
                // exhausted, so keys may arrive in any order or not at all.
                i = string.decodeElementIndex(theDescriptor)
                when (i) {
                    0 -> {
                        firstString = string.decodeStringElement(theDescriptor, 0)
                        seen1 = seen1 or 1
                    }
                    1 -> {
                        secondString = string.decodeStringElement(theDescriptor, 1)
                        seen1 = seen1 or 2
                    }
                    2 -> {
                        thirdString = string.decodeStringElement(theDescriptor, 2)
                        seen1 = seen1 or 4
                    }
                    3 -> {
                        fourthString = string.decodeStringElement(theDescriptor, 3)
                        seen1 = seen1 or 8
                    }
                    // Passing the earlier list lets the serializer merge a repeated element with
                    // what was already read. A repeated plain string element is simply
                    // overwritten, so the last one wins.
                    4 -> {
                        stringList = string.decodeSerializableElement(
                            theDescriptor, 4,
                            ArrayListSerializer(StringSerializer), stringList
                        )
                        // Example: input that carries only elements 0 and 4 leaves seen1 = 0x1 or
                        // 0x10 = 0x11 (17), and the other eight locals stay null.
                        seen1 = seen1 or 0x10
                    }
                    5 -> {
                        fifthString = string.decodeStringElement(theDescriptor, 5)
                        seen1 = seen1 or 0x20
                    }
                    6 -> {
                        optionalString = string.decodeNullableSerializableElement(
                            theDescriptor, 6,
                            StringSerializer,
                            optionalString
                        )
                        seen1 = seen1 or 0x40
                    }
                    7 -> {
                        flaggedPairs = string.decodeSerializableElement(
                            theDescriptor, 7,
                            ArrayListSerializer(FlaggedPairSerializer), flaggedPairs
                        )
                        seen1 = seen1 or 0x80
                    }
                    8 -> {
                        pathSettings = string.decodeSerializableElement(
                            theDescriptor, 8,
                            PathSettingsSerializer, pathSettings
                        )
                        seen1 = seen1 or 0x100
                    }
                    9 -> {
                        lastString = string.decodeStringElement(theDescriptor, 9)
                        seen1 = seen1 or 0x200
                    }
                    -1 -> break
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        string.endStructure(theDescriptor)
        // The trailing null is the serialization constructor marker. Which absent fields are
        // accepted is decided inside that constructor.
        return AppConfig(seen1, firstString, secondString, thirdString, fourthString, stringList, fifthString, optionalString, flaggedPairs, pathSettings, lastString, null)
    }

    /**
     * Returns one serializer per element in index order. Element 6 is nullable to match its
     * decodeNullableSerializableElement call.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(
            StringSerializer, StringSerializer, StringSerializer, StringSerializer,
            ArrayListSerializer(StringSerializer), StringSerializer, StringSerializer.nullable,
            ArrayListSerializer(FlaggedPairSerializer), PathSettingsSerializer, StringSerializer
        )

    private fun decodeStrings(): Array<String> {
        // Has fourteen slots. The first blob fills from slot 0, and the count it returns is where
        // the second blob starts. The unchecked cast relies on the two blobs together filling
        // every slot.
        val decoded = arrayOfNulls<String>(14)
        val count = decodeBlob("", '\u001a', 76, decoded, 0)
        decodeBlob("", '\u0013', 92, decoded, count)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    // The first encrypted string of a blob has a fixed length; every later one is prefixed by its length char.
    private fun decodeBlob(blob: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
        // count is the next free slot in target. Its final value is returned so a caller can
        // continue with another blob.
        var count = start
        var length = firstLength.code
        var index = 0
        while (true) {
            // Each piece is adjusted, decoded and stored in the next slot before index moves past
            // it.
            target[count++] = decode(key, toXorChars(blob.substring(index, index + length)))
            index += length
            // Example: with firstLength code 3, a 3-char piece, then a char of code 2, then 2
            // chars, slots start and start+1 are filled and start+2 is returned.
            if (index >= blob.length) {
                return count
            }
            // The char after a piece is read as the next piece's length and skipped, never decoded
            // itself.
            length = blob[index].code
            index++
        }
    }

    private fun toXorChars(string: String): CharArray {
        val chars = string.toCharArray()
        // Only a single-character piece gets this extra XOR before decode applies its positional
        // masks. Longer pieces pass through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3d).toChar()
        }
        return chars
    }

    private fun decode(i: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles every seven characters, so position 9 gets the same mask as position
            // 2. Each char is then XORed with key xor mask.
            val mask = when (index % 7) {
                0 -> 15
                1 -> 66
                2 -> 81
                3 -> 20
                4 -> 39
                5 -> 37
                else -> 61
            }
            chars[index] = (chars[index].code xor (i xor mask)).toChar()
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
