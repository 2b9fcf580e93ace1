/*
 * Selects products by host name and pulls the host out of a path string. filterByHost keeps each
 * product that has any handle value, read through JsonDsl.getString, equal to the host ignoring
 * case. extractHost parses the trimmed path as a URI and passes parse failures to ExceptionThrower
 * with a message built from the string table.
 */
package com.jetbrains.toolbox

import java.net.URI

class HostFilter private constructor() {
    fun filterByHost(products: List<ProductDescriptor>, host: String): List<ProductDescriptor> {
        val flags = ProductDescriptor.controlFlags()
        val result = mutableListOf<ProductDescriptor>()
        for (product in products) {
            // any stops at the first matching value, so a product is added once no matter how many
            // of its values match.
            if (product.handle.values().any { host.equals(JsonDsl.getString(it), ignoreCase = true) }) {
                result.add(product)
                if (flags == null) break
            }
        }

        return result
    }

    fun extractHost(path: String): String {
        val suffix = strings[2]

        // Trimming first lets the path carry surrounding whitespace, which the URI constructor
        // would otherwise reject.
        val uri = try {
            URI(path.trim())
        } catch (ex: Throwable) {
            // Every Throwable from parsing is caught, and both the original exception and its
            // message are handed on to throwWrapped.
            return ExceptionThrower.throwWrapped(suffix + strings[3] + ex.message, ex)
        }

        return uri.getHost().split("")[0]
    }

    companion object {
        private val strings = decodeAll()

        // Unpacks the obfuscated string table: two packed blocks, each decoded with its own key.
        private fun decodeAll(): Array<String?> {
            val result = arrayOfNulls<String>(6)
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 8
            var offset = -1
            var key = 14
            var secondBlock = false
            while (true) {
                offset++
                result[index++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (secondBlock) return result
                packed = ""
                length = packed.length
                chunkLength = 5
                offset = -1
                key = 78
                secondBlock = true
            }
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 41
                    1 -> 92
                    2 -> 13
                    3 -> 45
                    4 -> 75
                    5 -> 9
                    else -> 73
                }
                // Each character is XORed with the key combined with a position mask that repeats
                // every seven characters; single-character chunks were already XORed once more in
                // toChars.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
