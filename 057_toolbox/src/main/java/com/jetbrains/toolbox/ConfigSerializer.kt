/*
 * Serializes and deserializes ConfigData as a structure of two required elements: element 0 is an
 * AppSettings handled by SettingsSerializer, and element 1 is a string. Deserialization reads the
 * elements either in declared order or by index. It records which elements arrived in a bitmask
 * and hands the mask and values to a ConfigData constructor. Serialization leaves the field
 * writing to ConfigData.writeSelf. The descriptor and element names are taken from a string table
 * built when the object initializes.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

        object ConfigSerializer : GeneratedSerializer<ConfigData> {
            /**
             * Declared before descriptor so the table is filled by the time the descriptor
             * initializer reads strings[3], strings[5] and strings[2].
             */
            private val strings: Array<String> = decodeStrings()

            /**
             * The element count of 2 must match the two addElement calls, and false marks each
             * element as not optional.
             */
            override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this,2).apply {
                addElement(strings[5], false)
                addElement(strings[2], false)
            }

            /**
             * The order matches the element indices, so SettingsSerializer serves index 0 and
             * StringSerializer serves index 1.
             */
            override fun childSerializers(): Array<KSerializer<*>> =
                    arrayOf(SettingsSerializer, StringSerializer)

            override fun deserialize(decoder: Decoder): ConfigData {
                val desc = descriptor
                var settings: AppSettings? = null
                var text: String? = null
                var index: kotlin.Int
                // Bit 1 is set when element 0 is read and bit 2 when element 1 is read, so a value
                // of 3 means both were present.
                var seen: kotlin.Int = 0
                val input = decoder.beginStructure(desc)
                // In sequential mode the decoder supplies every element in declared order, so both
                // are read directly and all bits of seen are set.
                if (input.decodeSequentially()) {
                    settings = input.decodeSerializableElement(desc, 0, SettingsSerializer)
                    text = input.decodeStringElement(desc, 1)
                    seen = Int.MAX_VALUE
                } else {
                    while (true) {
                        index = input.decodeElementIndex(desc)
                        // The loop ends when decodeElementIndex returns -1, and any index other
                        // than 0 or 1 throws UnknownFieldException.
                        when (index) {
                            -1 -> break
                            0 -> {
                                // Passes the settings already read as the previous value, so a
                                // repeated element 0 is decoded with the earlier result available.
                                settings = input.decodeSerializableElement(desc, 0, SettingsSerializer, settings)
                                seen = seen or 1
                            }
                            1 -> {
                                text = input.decodeStringElement(desc, 1)
                                seen = seen or 2
                            }
                            else -> throw UnknownFieldException(index)
                        }
                    }
                }
                input.endStructure(desc)
                // An element that never arrived stays null and its bit stays clear in seen, and
                // the constructor receives both.
                return ConfigData(seen, settings, text, null)
            }

            override fun serialize(encoder: Encoder, value: ConfigData) {
                val desc = descriptor
                val output = encoder.beginStructure(desc)
                // endStructure runs only after writeSelf returns, which closes the structure
                // opened just above.
                ConfigData.writeSelf(value, output, desc)
                output.endStructure(desc)
            }

            // Strings are kept masked in two segments, each chunk preceded by its length
            private fun decodeStrings(): Array<String> {
                // There is one slot per chunk, and count moves forward once for each chunk decoded
                // across both segments.
                val table = arrayOfNulls<String>(6)
                var count = 0
                var source = ""
                var chunkLength = 7
                var key = 37
                var index = -1
                var lastSegment = false
                while (true) {
                    index++
                    table[count++] = decode(key, unmask(source.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index < source.length) {
                        // The character right after a chunk gives the length of the next chunk
                        // through its char code, and the loop then skips past that character.
                        chunkLength = source[index].code
                    } else if (lastSegment) {
                        break
                    } else {
                        // When the first segment runs out, the loop switches to the second segment
                        // with its own key and chunk length, and it stops after that segment.
                        source = ""
                        chunkLength = 7
                        key = 102
                        index = -1
                        lastSegment = true
                    }
                }
                @Suppress("UNCHECKED_CAST")
                return table as Array<String>
            }

            private fun unmask(chunk: String): CharArray {
                val chars = chunk.toCharArray()
                if (chars.size < 2) {
                    // Only chunks of a single character get this extra XOR before decode applies
                    // the key.
                    chars[0] = (chars[0].code xor 0x27).toChar()
                }
                return chars
            }

            private fun decode(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    // The mask repeats every 7 positions, so characters 0 and 7 of a chunk are
                    // XORed with the same key xor mask value.
                    val mask = when (i % 7) {
                        0 -> 59
                        1 -> 86
                        2 -> 126
                        3 -> 42
                        4 -> 106
                        5 -> 82
                        else -> 39
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                // Interning returns the canonical instance of the decoded string.
                return String(chars).intern()
            }
        }
