/*
 * Converts EventMessage to and from encoded form using a four-element descriptor whose names come
 * from a string table built when the object initializes. deserialize either reads the elements in
 * index order or loops on the indices it is given until -1, then gives every element it never read
 * its empty default. serialize opens the output, hands element writing to EventMessage.writeSelf
 * and closes the output. childSerializers lists the element serializers in the same index order as
 * the descriptor.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Il
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer
import com.jetbrains.toolbox.emptyObject

object EventMessageSerializer : HJ<EventMessage> {
    //STRING-TABLE
    private val stringTable = buildStringTable()

    /**
     * Entries 6, 2, 1 and 4 are added in that order, so they become indices 0 to 3.
     */
    override val descriptor: GB = H5(stringTable[5], this, 4).apply {
        a(stringTable[6], true)
        a(stringTable[2], true)
        a(stringTable[1], true)
        a(stringTable[4], true)
    }

    override fun childSerializers(): Array<out Gj<*>> {
        return arrayOf(Hj(Il.b), JsonObjectSerializer, JsonObjectSerializer, JsonObjectSerializer)
    }

    override fun deserialize(decoder: Hd): EventMessage {
        val desc = descriptor
        var value: List<String>? = null //init for nullable fields
        var value2: JsonObject? = null
        var value3: JsonObject? = null
        var value4: JsonObject? = null
        val input = decoder.e(desc)
        // When input.b() is true, each element is read exactly once, in index order, with no index
        // loop.
        if (input.b()) {
            value = input.a(desc, 0, Hj(Il.b)) as List<String>?
            value2 = input.a(desc, 1, JsonObjectSerializer) as JsonObject?
            value3 = input.a(desc, 2, JsonObjectSerializer) as JsonObject?
            value4 = input.a(desc, 3, JsonObjectSerializer) as JsonObject?
        } else {
            iterator@while (true) {
                // An index that appears again passes its earlier value back into the read call,
                // and any index other than -1 to 3 throws bo with that index.
                val index = input.b(desc)
                when (index) {
                    -1 -> {
                        break@iterator
                    }
                    0 -> {
                        value = input.a(desc, 0, Hj(Il.b), value) as List<String>?
                    }
                    1 -> {
                        value2 = input.a(desc, 1, JsonObjectSerializer, value2) as JsonObject?
                    }
                    2 -> {
                        value3 = input.a(desc, 2, JsonObjectSerializer, value3) as JsonObject?
                    }
                    3 -> {
                        value4 = input.a(desc, 3, JsonObjectSerializer, value4) as JsonObject?
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Closes the structure opened by decoder.e before the message is built.
        input.a(desc)
        // Absent elements stay null and fall back to the constructor defaults. For example, input
        // holding only index 2 gives empty eventIds, eventData and options.
        return EventMessage(value ?: emptyList(), value2 ?: emptyObject, value3 ?: emptyObject, value4 ?: emptyObject)
    }

    override fun serialize(encoder: Hf, value: EventMessage) {
        val desc = descriptor
        val output = encoder.b(desc)
        EventMessage.writeSelf(value, output, desc)
        output.a(desc)
    }

    override fun typeParametersSerializers(): Array<out Gj<*>> {
        return HK.a(this)
    }

    private fun buildStringTable(): Array<String> {
        val results = arrayOfNulls<String>(8)
        var counter = 0
        // each segment: encoded text, length of its first entry, key; later entries carry their length as a prefix char
        val segments = arrayOf(Triple("", 7, 38), Triple("", 8, 78))
        for ((input, firstLength, k) in segments) {
            var le = firstLength
            var start = -1
            // start begins at -1 so that the first increment lands on 0. On later passes the
            // increment steps past the length character read at the end of the previous pass.
            while (true) {
                start += 1
                val endIndex = start + le
                results[counter] = readString(k, input.substring(start, endIndex))
                counter++
                start = endIndex
                if (start >= input.length) {
                    break
                }
                le = input[start].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return results as Array<String>
    }

    private fun readString(k: Int, string: String): String {
        var chars = string.toCharArray()
        chars = decodeChars(chars)
        return decodeString(k, chars)
    }

    private fun decodeChars(chars: CharArray): CharArray {
        //single-character entries get an extra xor
        if (chars.size < 2) {
            chars[0] = chars[0].code.xor(94).toChar()
        }
        return chars
    }

    /**
     * Each char is xored with k xored with a key that cycles through seven values by position.
     */
    private fun decodeString(k: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val key: Int = when (i % 7) {
                0 -> 101
                1 -> 121
                2 -> 45
                3 -> 47
                4 -> 116
                5 -> 56
                else -> 94
            }
            chars[i] = chars[i].code.xor(k.xor(key)).toChar()
        }
        return String(chars).intern()
    }
}
