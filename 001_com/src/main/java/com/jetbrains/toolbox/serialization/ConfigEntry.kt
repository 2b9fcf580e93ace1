package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class ConfigEntry(
    val name: String,
    val value: String,
    val label: String,
    val tag: String
) {
    // Used by the serializer; every field is required
    constructor(
        seen1: Int,
        name: String?,
        value: String?,
        label: String?,
        tag: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[2]) else name!!,
        if ((seen1 and 2) == 0) throw MissingFieldException(strings[7]) else value!!,
        if ((seen1 and 4) == 0) throw MissingFieldException(strings[8]) else label!!,
        if ((seen1 and 8) == 0) throw MissingFieldException(strings[4]) else tag!!
    )

    companion object {
        // Encoded string table, decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val array = arrayOfNulls<String>(11)
            var index = 0

            "".let { string ->
                var position = -1
                var length = 6
                val key = 76
                while (true) {
                    position++
                    val chars = string.substring(position, position + length).toCharArray()

                    if (chars.size < 2)
                        chars[0] = (chars[0].code xor 0x33).toChar()

                    for (i in chars.indices) {
                        val mask = when (i % 7) {
                            0 -> 47
                            1 -> 17
                            2 -> 58
                            3 -> 68
                            4 -> 41
                            5 -> 40
                            else -> 51
                        }
                        chars[i] = (chars[i].code xor (key xor mask)).toChar()
                    }

                    array[index++] = String(chars).intern()

                    position += length

                    if (position >= string.length)
                        break

                    length = string[position].code
                }
            }

            "".let { string ->
                var position = -1
                var length = 7
                val key = 92
                while (true) {
                    position++
                    val chars = string.substring(position, position + length).toCharArray()

                    if (chars.size < 2)
                        chars[0] = (chars[0].code xor 0x33).toChar()

                    for (i in chars.indices) {
                        val mask = when (i % 7) {
                            0 -> 47
                            1 -> 17
                            2 -> 58
                            3 -> 68
                            4 -> 41
                            5 -> 40
                            else -> 51
                        }
                        chars[i] = (chars[i].code xor (key xor mask)).toChar()
                    }

                    array[index++] = String(chars).intern()

                    position += length

                    if (position >= string.length)
                        break

                    length = string[position].code
                }
            }

            array as Array<String>
        }

        @JvmStatic
        fun writeSelf(self: ConfigEntry, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.name)
            output.encodeStringElement(serialDesc, 1, self.value)
            output.encodeStringElement(serialDesc, 2, self.label)
            output.encodeStringElement(serialDesc, 3, self.tag)
        }
    }
}
