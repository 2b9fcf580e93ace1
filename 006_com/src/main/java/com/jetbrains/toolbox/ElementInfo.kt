/*
 * Models the "saveSettings" request, whose single required settings field is read through the
 * hidden constructor. writeSelf writes it with WrapperSerializer2 after the BaseRequest part. At
 * class load, the companion decodes a four-entry string pool from two encoded texts, and one of
 * its entries supplies the missing-field message.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
@SerialName("saveSettings")
class ElementInfo : BaseRequest {
    val settings: ValueWrapper
    
    @Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(""))
    constructor(seen: Int, param_settings: ValueWrapper?, serializationConstructorMarker: SerializationConstructorMarker?) : super(seen, null) {
        // A clear bit 0 means settings was never read, so construction fails with a
        // MissingFieldException carrying pool entry 1 rather than leaving a non-null field unset.
        if (seen and 1 == 0) {
            throw MissingFieldException(strings[1])
        } else {
            settings = param_settings!!
        }
    }
    
    companion object Companion {
        private val strings: Array<String>
        
        @JvmStatic
        fun writeSelf(self: ElementInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            BaseRequest.write(self, output, serialDesc)
            output.encodeSerializableElement(serialDesc, 0, WrapperSerializer2, self.settings)
        }
        
        private fun prepareChars(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 0x2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }
        
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            val buffer = chars
            val mask = key
            var index = 0
            while (size > index) {
                // Each character is XORed with key XOR a constant picked by index % 7, and the
                // passed array is overwritten in place.
                buffer[index] = (buffer[index].code xor (mask xor when (index % 0x7) {
                    0x0 -> 0x17
                    0x1 -> 0x5b
                    0x2 -> 0x5c
                    0x3 -> 0x30
                    0x4 -> 0x16
                    0x5 -> 0x32
                    else -> 0x32
                })).toChar()
                index++
            }
            return String(buffer).intern()
        }
        
        init {
            // Two length-prefixed pools, each decoded with its own key
            val pool = Array(4) { "" }
            var index = 0
            var encoded = ""
            var length = encoded.length
            var partLength = 10
            var offset = -1
            var key = 5
            var lastPool = false
            // When the first text runs out, the loop switches once to the second text, with its
            // own first-part length and key. lastPool makes the next exhaustion end the loop.
            // Entries from both texts share one index, so together they fill the four-entry pool
            // in order.
            while (true) {
                offset++
                pool[index++] = decodeString(key, prepareChars(encoded.substring(offset, offset + partLength)))
                offset += partLength
                if (offset < length) {
                    partLength = encoded[offset].code
                } else if (!lastPool) {
                    encoded = ""
                    length = encoded.length
                    partLength = 6
                    offset = -1
                    key = 38
                    lastPool = true
                } else {
                    break
                }
            }
            strings = pool
        }
    }
}
