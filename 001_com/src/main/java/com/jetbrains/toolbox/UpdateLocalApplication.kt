/*
 * Defines a message with the serial name "updateLocalApplication" that carries two required
 * strings: name at element 0 and version at element 1. The constructor receives a bitmask of the
 * fields that were present along with nullable values. It rejects any missing field before it
 * stores the non-null strings. The companion write encodes an instance by first letting
 * SerializableBase.write run and then encoding the two strings. The field names used in errors
 * come from a table that the companion decodes when it initializes.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
@SerialName("updateLocalApplication")
class UpdateLocalApplication @Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
) constructor(
    seen1 : Int, 
    name : String?, 
    version : String?, 

    serializationConstructorMarker : SerializationConstructorMarker?
) : SerializableBase(seen1, null) {
    public val name : String
    public val version : String

    public companion object {
        @JvmStatic
        public fun write(self : UpdateLocalApplication, output : CompositeEncoder, serialDesc : SerialDescriptor) {
            SerializableBase.write(self, output, serialDesc)
            output.encodeStringElement(serialDesc, 0, self.`name`)
            output.encodeStringElement(serialDesc, 1, self.`version`)
        }
        /**
         * Filled once when the companion initializes. The instance init reads entries 3 and 1 from
         * it.
         */
        private val strings : Array<String> = decodeStrings()

        // Unpacks the length-prefixed, XOR-masked string table
        private fun decodeStrings() : Array<String> {
            val decoded = Array(5) { "" }
            var count = 0
            var packed = ""
            var length = packed.length
            // The first block starts with an entry of length 6 and key 71. The second block
            // switches to length 7 and key 11.
            var entryLength = 6
            var key = 71
            var offset = -1
            var lastBlock = false
            while (true) {
                offset++
                decoded[count++] = decode(key, prepare(packed.substring(offset, offset + entryLength)))
                offset += entryLength
                if (offset < length) {
                    entryLength = packed[offset].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                packed = ""
                length = packed.length
                entryLength = 7
                key = 11
                offset = -1
                lastBlock = true
            }
            return decoded
        }

        private fun prepare(s : String) : CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key : Int, chars : CharArray) : String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 4
                    1 -> 112
                    2 -> 123
                    3 -> 29
                    4 -> 51
                    5 -> 26
                    else -> 84
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    
    }
    
    
    init {
        // Name is checked before version. For example, seen1 = 2 throws for the name without
        // checking version.
        if (seen1 and 0x1 == 0) {
            throw MissingFieldException(strings[3])
        }
        // If the bit is set but the value is null, this cast fails.
        this.`name` = `name` as String
        if (seen1 and 0x2 == 0) {
            throw MissingFieldException(strings[1])
        }
        this.`version` = `version` as String
    }

}
