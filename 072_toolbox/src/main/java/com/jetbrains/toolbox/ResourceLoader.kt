/*
 * Loads a classpath resource through the class loader of ToolboxApplicationPlugin and wraps the
 * resulting stream in a new ToolboxApplicationPlugin. The resource path and the failure message
 * come from a string table that the companion object decodes once, when it is first initialized.
 * buildStrings cuts the table into segments and passes each one through toDecodeBuffer and then
 * decodeString. The decoded strings are stored in table order, so they are read by index.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

class ResourceLoader private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun openResource(): ToolboxApplicationPlugin {
        // If getResourceAsStream yields null, the elvis branch passes decoded string 1 to
        // ErrorThrower.throwWrapped instead of building the plugin.
        val resource = ToolboxApplicationPlugin::class.java.classLoader.getResourceAsStream(decodedStrings[0])
            ?: ErrorThrower.throwWrapped(decodedStrings[1])
        return ToolboxApplicationPlugin(resource)
    }

    private companion object {
        private val decodedStrings: Array<String> = buildStrings()

        // Splits the encoded table into length-prefixed parts and decodes each one.
        private fun buildStrings(): Array<String> {
            val result = mutableListOf<String>()
            val prefix = ""
            var offset = -1
            val length = prefix.length
            var len = 11
            while (true) {
                offset++
                val suffix = prefix.substring(offset, offset + len)
                val decoded = decodeString(29, toDecodeBuffer(suffix))
                result.add(decoded)
                offset += len
                if (offset >= length) {
                    break
                }
                len = prefix[offset].code
            }
            return result.toTypedArray()
        }

        private fun toDecodeBuffer(input: String): CharArray {
            val buffer = input.toCharArray()
            if (buffer.size < 2) {
                // Only single-character segments get this extra XOR with 0x65, applied before the
                // shared per-position XOR in decodeString.
                val new = buffer[0].code xor 0x65
                buffer[0] = new.toChar()
            }
            return buffer
        }

        private fun decodeString(base: Int, buffer: CharArray): String {
            for (i in buffer.indices) {
                // The key cycles every 7 positions, so index 8 falls in slot 1 and is XORed with
                // 101 xor base.
                val offset = when (i % 7) {
                    0 -> 119
                    1 -> 101
                    2 -> 47
                    3 -> 96
                    4 -> 89
                    5 -> 34
                    else -> 101
                }
                val new = buffer[i].code xor (offset xor base)
                buffer[i] = new.toChar()
            }
            // intern returns the pooled canonical instance of the decoded text.
            return String(buffer).intern()
        }
    }
}
