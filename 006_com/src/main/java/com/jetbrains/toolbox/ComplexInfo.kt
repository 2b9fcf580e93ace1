/*
 * Models the "saveStorage" request, which carries three optional storage values. The hidden
 * constructor reads it, filling each field from its argument only when the matching bit of the
 * seen mask is set. writeSelf writes it, emitting the BaseRequest part and then each field. At
 * class load, the companion builds a private string pool by splitting and XOR-decoding an encoded
 * text.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("saveStorage")
class ComplexInfo : BaseRequest {
    /**
     * All three fields are nullable, and the public constructor defaults each to null, so an
     * instance may carry any subset of them.
     */
    val storageData: JsonObject?
    val storageKey: String?
    val storageValue: JsonElement?
    
    constructor(param_storageData: JsonObject? = null, param_storageKey: String? = null, param_storageValue: JsonElement? = null) {
        storageData = param_storageData
        storageKey = param_storageKey
        storageValue = param_storageValue
    }
    @Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(""))
    constructor(seen: Int, param_storageData: JsonObject?, param_storageKey: String?, param_storageValue: JsonElement?, serializationConstructorMarker: SerializationConstructorMarker?) : super(seen, null) {
        val stringTable = DebugFlags.stringTable
        storageData = run {
            if (seen and 1 != 0) {
                if (stringTable == null) {
                    param_storageData
                } else {
                    null
                }
            } else {
                null
            }
        }
        storageKey = run {
            if (seen and 2 != 0) {
                if (stringTable == null) {
                    param_storageKey
                } else {
                    null
                }
            } else {
                null
            }
        }
        storageValue = run {
            if (seen and 4 != 0) {
                if (stringTable == null) {
                    param_storageValue
                } else {
                    null
                }
            } else {
                null
            }
        }
    }
    
    companion object Companion {
        private val strings: Array<String>
        
        @JvmStatic
        fun writeSelf(self: ComplexInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            BaseRequest.write(self, output, serialDesc)
            // A field is written when it holds a value or when the encoder asks for defaults;
            // otherwise a null field is left out. Indices 0 to 2 follow the same field order as
            // the constructor's mask bits.
            if (self.storageData != null || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeNullableSerializableElement(serialDesc, 0, JsonObject.serializer(), self.storageData)
            }
            if (self.storageKey != null || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeNullableSerializableElement(serialDesc, 1, String.serializer(), self.storageKey)
            }
            if (self.storageValue != null || output.shouldEncodeElementDefault(serialDesc, 2)) {
                output.encodeNullableSerializableElement(serialDesc, 2, JsonElement.serializer(), self.storageValue)
            }
        }
        
        private fun prepareChars(string: String): CharArray {
            val chars = string.toCharArray()
            // Only a string shorter than two characters gets its first character XORed here;
            // longer strings reach decodeString unchanged.
            if (chars.size < 0x2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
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
                // array is overwritten in place. With key 19 (0x13) at index 8, 8 % 7 = 1 picks
                // 0x35, giving a mask of 0x26.
                buffer[index] = (buffer[index].code xor (mask xor when (index % 0x7) {
                    0x0 -> 0x43
                    0x1 -> 0x35
                    0x2 -> 0x5f
                    0x3 -> 0x64
                    0x4 -> 0x3e
                    0x5 -> 0x7f
                    else -> 0x13
                })).toChar()
                index++
            }
            return String(buffer).intern()
        }
        
        init {
            // One length-prefixed pool
            val pool = Array(3) { "" }
            var index = 0
            val encoded = ""
            val length = encoded.length
            var partLength = 10
            var offset = -1
            // The first part's length is fixed before the loop, and each later length is the
            // character right after the previous part. The offset++ at the top steps past that
            // character, which is why offset starts at -1. Parts fill the three-entry pool in
            // order.
            while (true) {
                offset++
                pool[index++] = decodeString(19, prepareChars(encoded.substring(offset, offset + partLength)))
                offset += partLength
                if (offset >= length) {
                    break
                }
                partLength = encoded[offset].code
            }
            strings = pool
        }
    }
}
