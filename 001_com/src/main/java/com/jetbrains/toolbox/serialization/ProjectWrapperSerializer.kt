/*
 * Converts TimedFeedItem to and from a two-element form: an AppDescriptor at index 0, handled by
 * ConnectionInfoSerializer, and a Long timestamp at index 1. serialize hands the value, output and
 * descriptor to TimedFeedItem.writeSelf between two calls on the encoder. deserialize reads the
 * elements at fixed indexes or in the order the input reports them, and records which ones arrived
 * in a bit mask passed to the constructor. init fills the string table before it builds the
 * descriptor from that table.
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
import c.b.d.HW

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object ProjectWrapperSerializer : HJ<TimedFeedItem> {
    override fun b(): Array<Gj<*>> = HK.a(this)

    override val descriptor: GB

    override fun serialize(encoder: Hf, value: TimedFeedItem) {
        val serialDesc = descriptor
        val output = encoder.b(serialDesc)
        TimedFeedItem.writeSelf(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Hd): TimedFeedItem {
        val serialDesc = descriptor
        var appDescriptor: AppDescriptor? = null
        var timestamp: Long = 0
        // Bit 1 marks index 0 and bit 2 marks index 1; an element that never arrives keeps its
        // null or 0 default, so input with only a timestamp yields seen0 = 2.
        var seen0 = 0

        // Start reading
        var _index: Int
        val input = decoder.e(serialDesc)
        if (input.b()) {
            // Elements arrive in declaration order, read them directly
            appDescriptor = input.a(serialDesc, 0, ConnectionInfoSerializer) as AppDescriptor?
            timestamp = input.f(serialDesc, 1)
            // Every low bit is set, so both elements count as present.
            seen0 = Int.MAX_VALUE
        } else {
            while (true) {
                // Indexes may come in any order; -1 ends the loop and any index other than 0 or 1
                // throws.
                _index = input.b(serialDesc)
                if (_index == -1) break // All elements read
                when (_index) {
                    0 -> {
                        appDescriptor = input.a(serialDesc, 0, ConnectionInfoSerializer, appDescriptor) as AppDescriptor?
                        seen0 = seen0 or 1
                    }
                    1 -> {
                        timestamp = input.f(serialDesc, 1)
                        seen0 = seen0 or 2
                    }
                    else -> throw bo(_index)
                }
            }
        }
        input.a(serialDesc) // Ending reading

        // Creating an object of the deserialized data type
        return TimedFeedItem(seen0, appDescriptor, timestamp, null)
    }

    /**
     * One entry per element in index order: ConnectionInfoSerializer for index 0, then HW.b for
     * the timestamp at index 1.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(
            ConnectionInfoSerializer,
            HW.b
        )
    }

    private val strings: Array<String?>

    // Undoes the xor encoding of one string-table entry
    private fun decodeString(key: Int, chars: CharArray): String {
        var position = 0
        while (position < chars.size) {
            // This is the same seven-slot scheme as the mapper's table with other constants; at
            // position 0 with key 41 the mask is 41 xor 11 = 34.
            val slot = position % 7
            chars[position] = (chars[position].code xor (key xor if (slot == 0) 11 else if (slot == 1) 42 else if (slot == 2) 2 else if (slot == 3) 107 else if (slot == 4) 33 else if (slot == 5) 116 else 15)).toChar()
            position++
        }
        return String(chars).intern()
    }

    init {
        // Builds the string table from two length-prefixed encoded blocks
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var str = ""
        var length = str.length
        var chunkLength = 7
        var index = -1
        // First-block chunks use key 41 and start at 7 characters; the second block begins with a
        // 26-character chunk under key 42.
        loop@ while (true) {
            var key = 41
            index++
            var substring: String = str.substring(index, index + chunkLength)
            var secondBlock = false
            while (true) {
                decoded[count++] = decodeString(key, decodeChars(substring))
                index += chunkLength
                if (index < length) {
                    chunkLength = str[index].code
                    if (!secondBlock) {
                        continue@loop
                    }
                } else if (secondBlock) {
                    break@loop
                } else {
                    str = ""
                    length = str.length
                    chunkLength = 26
                    index = -1
                }
                key = 42
                index++
                substring = str.substring(index, index + chunkLength)
                secondBlock = true
            }
        }
        this.strings = decoded
        // This must follow the table fill because it reads entries 4, 2 and 1. Each of those
        // entries must be non-null or initialization throws. The count 2 matches the two indexes
        // deserialize accepts.
        descriptor = H5(this.strings[4]!!, this, 2).apply {
            a(this@ProjectWrapperSerializer.strings[2]!!, false)
            a(this@ProjectWrapperSerializer.strings[1]!!, false)
        }
    }

    private fun decodeChars(str: String): CharArray {
        val charArray = str.toCharArray()
        // Only single-character chunks get the extra xor with 0xf.
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 0xf).toChar()
        }
        return charArray
    }
}
