/*
 * Serializes StringWrapper as a structure with a single string element at index 0. The init block
 * decodes a five-entry string table, and the descriptor then takes its serial name from entry 0
 * and its element name from entry 3. serialize leaves the element writing to
 * StringWrapper.writeSelf. deserialize reads element 0, records the elements it saw in a bit mask
 * and passes that mask to StringWrapper's constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlin.Deprecated
import kotlin.DeprecationLevel
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * The HIDDEN level keeps this object out of direct use from Kotlin source.
 */
@Deprecated(message = "This synthesized declaration should not be used directly",
        level = DeprecationLevel.HIDDEN,
        replaceWith = ReplaceWith(""))
object ItemSerializer4 : GeneratedSerializer<StringWrapper> {
    /**
     * This is assigned in init, which runs before the descriptor initializer because of textual
     * order; the descriptor reads entries 0 and 3.
     */
    private val strings: Array<String>

    // Decodes the string table before the descriptor is built from it
    init {
        strings = object {
            // There are two segments: the first starts with length 26 and key 23, the second with
            // length 4 and key 2.
            val array = arrayOfNulls<String>(5)
            var array_index = 0

            var str = ""
            var length = str.length

            var c = 26.toChar()
            var offset = -1
            var buffer = CharArray(0)
            var xor = 23

            // Same walk as the other tables. With c = 26, the first chunk is str[0 until 26] and
            // offset ends at 26, which is where the next length is read.
            fun decode() {
                while (true) {
                    offset++

                    buffer = str.substring(offset, offset + c.code).toXorBuffer()
                    buffer.decodeString(xor)
                            .let {
                                array[array_index++] = it

                                offset += c.code
                            }

                    if (offset < length) {
                        c = str[offset]
                        continue
                    }

                    // the second segment uses another key; after it the table is complete
                    if (xor == 2) break

                    str = ""
                    length = str.length

                    c = 4.toChar()
                    offset = -1
                    xor = 2
                }
            }

            // One-character chunks are first XORed with 18.
            fun String.toXorBuffer(): CharArray =
                    this.toCharArray().also {
                        if (it.size < 2) {
                            it[0] = it[0].code.xor(18).toChar()
                        }
                    }

            // The position key is chosen by index mod 7; index 6 takes the else value 18.
            fun CharArray.decodeString(xor: Int): String {
                for (i1 in indices) {
                    this[i1] = (this[i1].code xor xor xor when (i1 % 7) {
                        1 -> 84
                        2 -> 105
                        3 -> 47
                        4 -> 21
                        5 -> 34
                        0 -> 50
                        else -> 18
                    }).toChar()
                }
                return String(this).intern()
            }

            fun getValue(): Array<String> {
                decode()
                @Suppress("UNCHECKED_CAST")
                return array as Array<String>
            }
        }.getValue()
    }

    /**
     * Builds one element marked not optional, whose type matches the StringSerializer in
     * childSerializers.
     */
    override val descriptor: SerialDescriptor = run {
        val name = this@ItemSerializer4.strings[0]
        val symbol = this@ItemSerializer4
        PluginGeneratedSerialDescriptor(name, symbol, 1).also {
            it.addElement(this@ItemSerializer4.strings[3], false)
        }
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer)

    override fun deserialize(decoder: Decoder): StringWrapper {
        // A non-null AppDescriptor.key decides how long the element loop keeps reading.
        val value = AppDescriptor.key
        val flag = value != null
        val gb = descriptor
        val hd = decoder.beginStructure(gb)
        var slot = 0
        val result: Int
        var flag2: String? = null
        var flag3 = false
        // In sequential mode, element 0 is read directly and the mask becomes Int.MAX_VALUE,
        // meaning all bits seen. With a key, the loop is then skipped entirely.
        if (hd.decodeSequentially()) {
            flag2 = hd.decodeStringElement(gb, 0)
            slot = Int.MAX_VALUE
            if (flag) {
                flag3 = true
            }
        }
        // An index of -1 ends the loop, and any index other than 0 throws. Reading element 0 sets
        // bit 1, and without a key the loop stops right after it. For example, a non-sequential
        // input holding element 0 gives result 1 in both cases: with a key through the following
        // -1, and without one immediately.
        while (!flag3) {
            val slot2 = hd.decodeElementIndex(gb)
            if (slot2 != -1) {
                if (slot2 != 0) {
                    throw UnknownFieldException(slot2)
                }
                flag2 = hd.decodeStringElement(gb, 0)
                slot = slot or 1
                if (!flag) {
                    flag3 = true
                }
            } else {
                flag3 = true
            }
        }
        result = slot
        hd.endStructure(gb)
        // The mask goes in first and the decoded string second; the third argument is passed as
        // null.
        return StringWrapper(result, flag2, null)
    }

    /**
     * writeSelf writes only the elements, so this method opens and closes the structure around it.
     */
    override fun serialize(encoder: Encoder, obj: StringWrapper) {
        val gb = descriptor
        val hb = encoder.beginStructure(gb)
        StringWrapper.writeSelf(obj, hb, gb)
        hb.endStructure(gb)
    }
}
