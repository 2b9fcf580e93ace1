/*
 * Models the "rollbackApplication" request, naming an application and the version to roll it back
 * to, both required. The hidden constructor reads it and demands bits 0 and 1 of the seen mask.
 * writeSelf writes the BaseRequest part and then both strings. A five-entry string pool, decoded
 * at class load from two encoded texts, supplies the missing-field messages.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
@SerialName("rollbackApplication")
class RollbackApplication : BaseRequest {
    val applicationId: String
    val targetVersion: String
    
    @Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(""))
    constructor(seen: Int, param_applicationId: String?, param_targetVersion: String?, serializationConstructorMarker: SerializationConstructorMarker?) : super(seen, null) {
        // A clear bit throws MissingFieldException instead of leaving a non-null field unset. For
        // example, seen = 2 fails on applicationId with pool entry 0, and seen = 1 fails on
        // targetVersion with entry 2.
        if (seen and 1 == 0) {
            throw MissingFieldException(strings[0])
        } else {
            applicationId = param_applicationId!!
        }
    
        if (seen and 2 == 0) {
            throw MissingFieldException(strings[2])
        } else {
            targetVersion = param_targetVersion!!
        }
    }
    
    companion object Companion {
        private val strings: Array<String>
        
        @JvmStatic
        fun writeSelf(self: RollbackApplication, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            BaseRequest.write(self, output, serialDesc)
            // Both strings are always written, at indices 0 and 1 that match the mask bits checked
            // on read.
            output.encodeStringElement(serialDesc, 0, self.applicationId)
            output.encodeStringElement(serialDesc, 1, self.targetVersion)
        }
        
        private fun prepareChars(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 0x2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }
        
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            val buffer = chars
            val mask = key
            var index = 0
            while (size > index) {
                // Each character is XORed in place with key XOR a constant picked by index % 7.
                // With key 13 (0x0d) at index 1 the mask is 0x0d XOR 0x3a = 0x37.
                buffer[index] = (buffer[index].code xor (mask xor when (index % 0x7) {
                    0x0 -> 0x55
                    0x1 -> 0x3a
                    0x2 -> 0x55
                    0x3 -> 0x1a
                    0x4 -> 0x77
                    0x5 -> 0x26
                    else -> 0x71
                })).toChar()
                index++
            }
            return String(buffer).intern()
        }
        
        init {
            // Two length-prefixed pools, each decoded with its own key
            val pool = Array(5) { "" }
            var index = 0
            var encoded = ""
            var length = encoded.length
            var partLength = 7
            var offset = -1
            var key = 13
            var lastPool = false
            // The second text is taken up only once, with first-part length 10 and key 27, when
            // the first runs out. lastPool then ends the loop on the next exhaustion.
            while (true) {
                offset++
                pool[index++] = decodeString(key, prepareChars(encoded.substring(offset, offset + partLength)))
                offset += partLength
                if (offset < length) {
                    partLength = encoded[offset].code
                } else if (!lastPool) {
                    encoded = ""
                    length = encoded.length
                    partLength = 10
                    offset = -1
                    key = 27
                    lastPool = true
                } else {
                    break
                }
            }
            strings = pool
        }
    }
}
