/*
 * Writes one property into a VmOptions object: the key is the first entry of a string table built
 * once in the companion, and the value is the path that VmOptionsHandler.desktopIntegration gives
 * for the wrapped file. The table is filled through decodeChars and decodeString when the class is
 * first used, so writeTo depends on that setup succeeding.
 */
package com.jetbrains.toolbox

import java.io.File

internal class FileEntryWriter(private val file: File) : (VmOptions) -> Unit {
    override fun invoke(options: VmOptions) {
        writeTo(options)
    }

    fun writeTo(options: VmOptions) {
        options.setProperty(strings[0], VmOptionsHandler.desktopIntegration.pathFor(file))
    }

    companion object {
        private fun decodeChars(input: String): CharArray {
            val charArray = input.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 0x71).toChar()
            }
            return charArray
        }

        private fun decodeString(key: Int, value: CharArray): String {
            var i = 0
            val length2 = value.size
            // Each char is XORed with the key and with a value chosen by its position modulo 7, so
            // the same char decodes differently at index 0 and at index 7.
            while (true) {
                if (length2 <= i) {
                    return (String(value)).intern()
                }

                val n = when (i % 7) {
                    0 -> 27
                    1 -> 111
                    2 -> 87
                    3 -> 100
                    4 -> 71
                    5 -> 65
                    else -> 113
                }

                value[i] = ((n xor key) xor value[i].code).toChar()
                i++
            }
        }

        private val strings = run {
            val strings = Array(2) { "" }
            var i = 0
            val string = """""" + ""
            val length = string.length
            var num = 17
            var startIndex = -1
            while (true) {
                startIndex++
                val item = decodeString(19, decodeChars(string.substring(startIndex, startIndex + num)))
                strings[i++] = item
                startIndex += num
                if (startIndex >= length) {
                    break
                }
                // The char right after each segment gives the length of the next segment; the loop
                // stops once the cursor reaches or passes the end of the text.
                num = string[startIndex].code
            }
            strings

        }
    }

}
