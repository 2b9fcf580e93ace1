/*
 * Holds an HTML string and a required flag, with equality, hashing and a text form built from both
 * fields. Instances are read through the seen-mask constructor, which RequiredHtmlSerializer calls
 * and which throws MissingFieldException for any element whose bit is clear. They are written
 * through writeSelf, which puts fullHtml at index 0 and isRequired at index 1. The companion
 * rebuilds a seven-entry string table when it initializes, and that table supplies the exception
 * field names and the pieces of toString.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class RequiredHtml
{
    // Bit value 1 of seen1 must be set for fullHtml and 2 for isRequired. With seen1 = 1, fullHtml
    // is assigned and then the second check throws. The !! relies on the caller passing a non-null
    // fullHtml whenever bit 1 is set.
    constructor(seen1: Int, fullHtml: String?, isRequired: Boolean, serializationConstructorMarker: SerializationConstructorMarker?)
    {
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[1])
        this.fullHtml = fullHtml!!
        if ((seen1 and 2) == 0) throw MissingFieldException(strings[0])
        this.isRequired = isRequired
    }

    override fun toString(): String {
        // Concatenates table entry 4, fullHtml, entry 2 and isRequired, in that order.
        return StringBuilder().append(strings[4]).append(fullHtml).append(strings[2]).append(isRequired).append("").toString()
    }

    override fun hashCode(): Int  {
        // fullHtml's hash times 31 plus 1 for true or 0 for false; for example, a hash of 10 with
        // true gives 311. It uses the same two fields that equals compares.
        return fullHtml.hashCode() * 31 + (if (isRequired) 1 else 0)
    }

    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other !is RequiredHtml) return false
        if (!(fullHtml == other.fullHtml)) return false
        if (!(isRequired == other.isRequired)) return false
        return true
    }

    // Read and written as element index 0.
    @SerialName("full_html")
    public val fullHtml: String

    // Read and written as element index 1.
    @SerialName("is_required")
    public val isRequired: Boolean

    companion object Companion
    {
        // Writes both elements unconditionally in index order; the serialDesc passed in must
        // declare indexes 0 and 1.
        @JvmStatic
        public fun writeSelf(self: RequiredHtml, output: CompositeEncoder, serialDesc: SerialDescriptor)
        {
            output.encodeStringElement(serialDesc, 0, self.fullHtml)
            output.encodeBooleanElement(serialDesc, 1, self.isRequired)
        }

        private fun toXorBuffer(s: String): CharArray
        {
            val arr: CharArray = s.toCharArray()
            // The extra XOR with 0x29 touches only a one-character segment.
            if(arr.size < 2) arr[0] = (arr[0].code xor 0x29).toChar()
            return arr
        }

        private fun decodeString(key: Int, value: CharArray): String
        {
            var i: Int = 0
            val _end: Int = value.size
            while(i < _end)
            {
                // The mask for each position is key xor the entry for i % 7; for example, index 3
                // uses key xor 51, and index 10 uses the same entry.
                value[i] = (value[i].code xor (key xor when(i % 7)
                {
                    0 -> 49
                    1 -> 40
                    2 -> 5
                    3 -> 51
                    4 -> 10
                    5 -> 95
                    else -> 41
                })).toChar()
                ++i
            }
            return value.concatToString().intern()
        }

        private val strings: Array<String>

        // decodes the encrypted string table: two blobs, each with its own key
        init
        {
            // Seven slots. requireNoNulls below throws during companion initialization if any slot
            // stays null.
            val result = arrayOfNulls<String>(7)
            var result_index: Int = 0
            var bs: String = ""
            var bs_length: Int = bs.length
            var len: Int = 11
            var idx: Int = -1
            run {
                var key: Int = 10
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
                                // At the end of the first blob, switch to the second with its own
                                // starting length and key; phase 0 then stops at the end of that
                                // blob.
                                bs = ""
                                bs_length = bs.length
                                len = 4
                                idx = -1
                                key = 48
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
