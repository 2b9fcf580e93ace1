/*
 * A Throwable that passes its message straight to the base class. Its companion decodes one
 * private string at class initialization, using key 122 and its own seven-entry xor mask.
 */
package com.jetbrains.toolbox

class CustomThrowable(message: String) : Throwable(message) {
    companion object {
        private val messageParamName = decodeString(122, toXorChars(""))

        private fun toXorChars(input: String): CharArray {
            val xorChars = input.toCharArray()
            // Strings shorter than two chars get an extra xor on their first char.
            if (xorChars.size < 2) {
                xorChars[0] = (xorChars[0].code xor 0x54).toChar()
            }
        
            return xorChars
        }
        
        private fun decodeString(param: Int, xorChars: CharArray): String {
            for ((index, _) in xorChars.withIndex()) {
                // The mask repeats every seven chars, so indexes 0, 7 and 14 all use entry 61.
                xorChars[index] = (xorChars[index].code xor (param xor 
                    when(index % 7) {
                        0 -> 61
                        1 -> 115
                        2 -> 23
                        3 -> 24
                        4 -> 8
                        5 -> 16
                        else -> 84
                    })
                ).toChar()
            }
        
            return String(xorChars).intern()
        }
    
    }
}
