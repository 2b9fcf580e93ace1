/*
 * An Exception that forwards its message and optional cause to the base class. Its companion
 * decodes one private string at class initialization, using key 89 and a seven-entry xor mask.
 */
package com.jetbrains.toolbox

/**
 * cause defaults to null, so callers may pass only a message.
 */
class ToolboxException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        private val parameterName = decodeString(89, toXorChars(""))

        private fun toXorChars(input: String): CharArray {
            val xorChars = input.toCharArray()
            // Strings shorter than two chars get an extra xor on their first char.
            if (xorChars.size < 2) {
                // A one-char input gets an extra xor with 0x25 before the mask is applied.
                xorChars[0] = (xorChars[0].code xor 0x25).toChar()
            }
        
            return xorChars
        }
        
        private fun decodeString(param: Int, xorChars: CharArray): String {
            for ((index, _) in xorChars.withIndex()) {
                // Each char is xored with 89 xor the entry for index % 7, so the mask repeats
                // every seven chars.
                xorChars[index] = (xorChars[index].code xor (param xor 
                    when(index % 7) {
                        0 -> 20
                        1 -> 82
                        2 -> 44
                        3 -> 89
                        4 -> 9
                        5 -> 67
                        else -> 37
                    })
                ).toChar()
            }
        
            return String(xorChars).intern()
        }
    
    }
}
