/*
 * Models the "saveChannelSettings" request, with three required fields: a channel id, a channel
 * name and a JSON object of settings. The hidden constructor checks one seen-mask bit per field
 * and throws MissingFieldException for the first field absent. It takes the message from a
 * six-entry string pool that the companion decodes at class load from two encoded texts. writeSelf
 * writes the BaseRequest part and then all three fields unconditionally.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("saveChannelSettings")
class ExtendedInfo : BaseRequest {
    val channelId: String
    val channelName: String
    val settings: JsonObject
    
    @Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(""))
    constructor(seen: Int, param_channelId: String?, param_channelName: String?, param_settings: JsonObject?, serializationConstructorMarker: SerializationConstructorMarker?) : super(seen, null) {
        // Checks run in field order, so with seen = 6 the missing channelId is reported, using
        // pool entry 5, before the other bits are looked at. Any mask with bits 0 to 2 all set,
        // such as 7, constructs.
        if (seen and 1 == 0) {
            throw MissingFieldException(strings[5])
        } else {
            channelId = param_channelId!!
        }
    
        if (seen and 2 == 0) {
            throw MissingFieldException(strings[0])
        } else {
            channelName = param_channelName!!
        }
    
        if (seen and 4 == 0) {
            throw MissingFieldException(strings[1])
        } else {
            settings = param_settings!!
        }
    }
    
    companion object Companion {
        private val strings: Array<String>
        
        @JvmStatic
        fun writeSelf(self: ExtendedInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Required fields have no default, so all three are always written, at indices 0 to 2
            // that match the constructor's mask bits.
            BaseRequest.write(self, output, serialDesc)
            output.encodeStringElement(serialDesc, 0, self.channelId)
            output.encodeStringElement(serialDesc, 1, self.channelName)
            output.encodeSerializableElement(serialDesc, 2, JsonObject.serializer(), self.settings)
        }
        
        private fun prepareChars(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 0x2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }
        
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            val buffer = chars
            val mask = key
            var index = 0
            while (size > index) {
                // Each character is XORed with key XOR a constant picked by index % 7. With key 97
                // (0x61) at index 0 the mask is 0x61 XOR 0x6f = 0x0e.
                buffer[index] = (buffer[index].code xor (mask xor when (index % 0x7) {
                    0x0 -> 0x6f
                    0x1 -> 0x55
                    0x2 -> 0x78
                    0x3 -> 0xc
                    0x4 -> 0x1a
                    0x5 -> 0x45
                    else -> 0x30
                })).toChar()
                index++
            }
            return String(buffer).intern()
        }
        
        init {
            // Two length-prefixed pools, each decoded with its own key
            val pool = Array(6) { "" }
            var index = 0
            var encoded = ""
            var length = encoded.length
            var partLength = 7
            var offset = -1
            var key = 97
            var lastPool = false
            // After the first text is used up, the loop moves once to the second, restarting at
            // offset -1 with the new length and key. The next exhaustion breaks out, leaving the
            // pool filled in order across both texts.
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
                    key = 96
                    lastPool = true
                } else {
                    break
                }
            }
            strings = pool
        }
    }
}
