/*
 * Converts ApplicationDescriptor to and from kotlinx.serialization formats as a structure of two
 * required elements: an application-info value at index 0 and dialog texts at index 1. The
 * descriptor built in init fixes those indices, and childSerializers lists the element serializers
 * in the same order. Writing delegates to ApplicationDescriptor.writeSelf inside a begin/end
 * structure pair. Reading collects both values plus a bit mask of which ones were seen and passes
 * them, mask first, to ApplicationDescriptor's constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ApplicationInfoSerializer
import com.jetbrains.toolbox.serialization.Defaults2
import com.jetbrains.toolbox.serialization.DialogTexts
import com.jetbrains.toolbox.serialization.DialogTextsSerializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object PairSerializer : GeneratedSerializer<ApplicationDescriptor> {
    /**
     * Declared before init so the table is filled before the descriptor reads entries 5, 4 and 1;
     * object initializers run in source order.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor

    init {
        // The element count of 2 must match the two addElement calls that follow; false marks each
        // element as not optional.
        val generatedDescriptor = PluginGeneratedSerialDescriptor(strings[5], this, 2)
        generatedDescriptor.addElement(strings[4], false)
        generatedDescriptor.addElement(strings[1], false)
        descriptor = generatedDescriptor
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(ApplicationInfoSerializer, DialogTextsSerializer)

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, value: ApplicationDescriptor) {
        val output = encoder.beginStructure(descriptor)
        ApplicationDescriptor.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ApplicationDescriptor {
        var i = 0
        var defaults1: Defaults2? = null
        var dialogTexts: DialogTexts? = null
        val input = decoder.beginStructure(descriptor)
        if(input.decodeSequentially()) {
            // In sequential mode the format delivers every element in index order, so both are
            // read directly and i is set to all ones to mark every field present.
            defaults1 = input.decodeSerializableElement(descriptor, 0, ApplicationInfoSerializer) as Defaults2
            dialogTexts = input.decodeSerializableElement(descriptor, 1, DialogTextsSerializer) as DialogTexts
            i = Int.MAX_VALUE
        } else {
            while(true) {
                // -1 signals the end of the structure; any index outside 0..1 is rejected rather
                // than skipped.
                val j = input.decodeElementIndex(descriptor)
                if(j == -1) {
                    break
                }
                if(j !in 0..1) {
                    throw UnknownFieldException(j)
                }
                when(j) {
                    0 -> {
                        // The previous value is passed back so a repeated element can be merged
                        // with it or replace it; bit 1 records that element 0 was read.
                        defaults1 = input.decodeSerializableElement(descriptor, 0, ApplicationInfoSerializer, defaults1) as Defaults2
                        i = i or (0x0001 * 1)
                    }
                    else -> {
                        dialogTexts = input.decodeSerializableElement(descriptor, 1, DialogTextsSerializer, dialogTexts) as DialogTexts
                        i = i or (0x0001 * 2)
                    }
                }
            }
        }
        // Closes the structure opened above, once all elements have been consumed.
        input.endStructure(descriptor)
        // Example: input holding only element 1 gives i = 2, with defaults1 still null.
        return ApplicationDescriptor(i, defaults1, dialogTexts, null)
    }

    // Decodes the encrypted string table: length-prefixed chunks in two segments, each with its own key.
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        // Two segments with keys 78 and 101 and first chunk lengths 7 and 4 must together yield
        // the six entries the array holds, because a seventh write would fall past its end.
        for ((data, firstLength, key) in arrayOf(Triple("", 7, 78), Triple("", 4, 101))) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                decoded[count++] = decodeString(key, decodeChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    break
                }
                length = data[index].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun decodeChars(s: String) = s.toCharArray().also {
        if(it.size < 2)
        it[0] = it[0].code.xor(0x0059).toChar()
    }

    private fun decodeString(key: Int, cs: CharArray): String {
        var i2 = 0

        while (cs.size > i2) {
            val c = cs[i2]
            val i7 = when (i2 % 7) {
                0 -> 49
                1 -> 87
                2 -> 6
                3 -> 7
                4 -> 78
                5 -> 87
                else -> 89
            }
            cs[i2] = (c.code.toInt().xor(key xor i7)).toChar()
            i2++
        }
        return String(cs).intern()
    }
}
