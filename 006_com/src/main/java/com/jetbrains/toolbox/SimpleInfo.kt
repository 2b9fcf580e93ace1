/*
 * Models the "saveInstallLocation" request, whose only field is a required install path. The
 * hidden constructor refuses input lacking bit 0 of the seen mask. writeSelf writes the
 * BaseRequest part followed by the path at index 0. The companion decodes a four-entry string pool
 * at class load from two encoded texts, and one of its entries is the missing-field message.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
@SerialName("saveInstallLocation")
class SimpleInfo : BaseRequest {
    val installPath: String
    
    @Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(""))
    constructor(seen: Int, param_installPath: String?, serializationConstructorMarker: SerializationConstructorMarker?) : super(seen, null) {
        // Without bit 0 the path was never read, so construction stops with a
        // MissingFieldException carrying pool entry 1.
        if (seen and 1 == 0) {
            throw MissingFieldException(strings[1])
        } else {
            installPath = param_installPath!!
        }
    }
    
    companion object Companion {
        private val strings: Array<String>
        
        @JvmStatic
        fun writeSelf(self: SimpleInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            BaseRequest.write(self, output, serialDesc)
            output.encodeStringElement(serialDesc, 0, self.installPath)
        }
        
        private fun prepareChars(string: String): CharArray {
            val chars = string.toCharArray()
            // Only a string shorter than two characters has its first character XORed before
            // decoding; longer ones pass through unchanged.
            if (chars.size < 0x2) {
                chars[0] = (chars[0].code xor 0x47).toChar()
            }
            return chars
        }
        
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            val buffer = chars
            val mask = key
            var index = 0
            while (size > index) {
                // With key 109 (0x6d) at index 7, 7 % 7 = 0 picks 0x3b, so the mask is 0x6d XOR
                // 0x3b = 0x56. The array is rewritten in place and the result interned.
                buffer[index] = (buffer[index].code xor (mask xor when (index % 0x7) {
                    0x0 -> 0x3b
                    0x1 -> 0x65
                    0x2 -> 0x19
                    0x3 -> 0x21
                    0x4 -> 0x6b
                    0x5 -> 0x18
                    else -> 0x47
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
            var partLength = 6
            var offset = -1
            var key = 109
            var lastPool = false
            // Both texts feed one running index into the pool, and the switch to the second text
            // happens only once, guarded by lastPool.
            while (true) {
                offset++
                pool[index++] = decodeString(key, prepareChars(encoded.substring(offset, offset + partLength)))
                offset += partLength
                if (offset < length) {
                    partLength = encoded[offset].code
                } else if (!lastPool) {
                    encoded = ""
                    length = encoded.length
                    partLength = 4
                    offset = -1
                    key = 68
                    lastPool = true
                } else {
                    break
                }
            }
            strings = pool
        }
    }
}
