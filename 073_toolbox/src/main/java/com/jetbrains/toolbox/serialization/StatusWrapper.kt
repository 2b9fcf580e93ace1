/*
 * Wraps one Status value, which defaults to Status.UNKNOWN when the class is constructed directly.
 * The seen-mask constructor is the deserialization entry: it throws MissingFieldException unless
 * bit 1 is set, then forwards to the primary constructor. writeSelf encodes the single element
 * through StatusSerializer at index 0. The companion rebuilds a six-entry string table when it
 * initializes, and that table supplies the missing-field name and the toString prefix.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class StatusWrapper constructor(status: Status = Status.UNKNOWN)
{
    /**
     * seen1 = 0 throws using table entry 3. With bit 1 set, the !! expects the caller to pass a
     * non-null status.
     */
    constructor(seen1: Int, status: Status?, serializationConstructorMarker: SerializationConstructorMarker?) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[3]) else status!!
    )

    override fun toString(): String {
        // Table entry 2 followed by the status value.
        return StringBuilder().append(strings[2]).append(status).append("").toString()
    }

    override fun hashCode(): Int  {
        // Only the wrapped status takes part, which keeps this consistent with equals.
        return status.hashCode()
    }

    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other !is StatusWrapper) return false
        if (this.status != other.status) return false
        return true
    }

    @Required
    public val status: Status = status

    companion object Companion
    {
        @JvmStatic
        public fun writeSelf(self: StatusWrapper, output: CompositeEncoder, serialDesc: SerialDescriptor)
        {
            // Encodes the status through StatusSerializer at element index 0; the descriptor used
            // must declare that index.
            output.encodeSerializableElement(serialDesc, 0, StatusSerializer, self.status)
        }

        private fun toXorBuffer(s: String): CharArray
        {
            val arr: CharArray = s.toCharArray()
            // Only a one-character segment gets the extra XOR with 0x37.
            if(arr.size < 2) arr[0] = (arr[0].code xor 0x37).toChar()
            return arr
        }

        private fun decodeString(key: Int, value: CharArray): String
        {
            var i: Int = 0
            val _end: Int = value.size
            while(i < _end)
            {
                // The mask is key xor the entry for i % 7; for example, index 4 uses key xor 117,
                // and index 11 repeats it.
                value[i] = (value[i].code xor (key xor when(i % 7)
                {
                    0 -> 23
                    1 -> 85
                    2 -> 56
                    3 -> 9
                    4 -> 117
                    5 -> 1
                    else -> 55
                })).toChar()
                ++i
            }
            return value.concatToString().intern()
        }

        private val strings: Array<String>

        // decodes the encrypted string table: two blobs, each with its own key
        init
        {
            // Six slots; requireNoNulls below throws if any is left unfilled.
            val result = arrayOfNulls<String>(6)
            var result_index: Int = 0
            var bs: String = ""
            var bs_length: Int = bs.length
            var len: Int = 4
            var idx: Int = -1
            run {
                var key: Int = 44
                var phase: Int = -1
                ++idx
                var buf: CharArray = toXorBuffer(bs.substring(startIndex = idx, endIndex = idx+len))
                while(true)
                {
                    when(phase)
                    {
                        0 ->
                        {
                            val value: String = decodeString(key, buf)
                            result[result_index++] = value
                            idx += len
                            if(idx >= bs_length)
                            break
                            else
                            {
                                len = bs[idx].code
                            }
                        }
                        else ->
                        {
                            val value: String = decodeString(key, buf)
                            result[result_index++] = value
                            idx += len
                            if(idx >= bs_length)
                            {
                                // The first blob has ended, so load the second with its own
                                // starting length and key; phase 0 ends the loop when that blob is
                                // used up.
                                bs = ""
                                bs_length = bs.length
                                len = 6
                                idx = -1
                                key = 86
                                phase = 0
                            }
                            else
                            {
                                len = bs[idx].code
                            }
                        }
                    }
                    ++idx
                    buf = toXorBuffer(bs.substring(startIndex = idx, endIndex = idx+len))
                }
            }
            strings = result.requireNoNulls()
        }
    }
}
