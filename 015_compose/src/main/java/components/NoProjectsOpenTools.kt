/*
 * Switches the Toolbox navigator to the Tools tab when an instance is called like a function. The
 * call suspends, so it has to run inside a coroutine.
 */
package components

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.ui.navigation.Navigator

internal class NoProjectsOpenTools(
    private val navigator: Navigator
) {
    /**
     * As an operator invoke, callers write noProjectsOpenTools() in a coroutine, and the call does
     * nothing but forward to changeTab.
     */
    suspend operator fun invoke() {
        navigator.changeTab(Tab.Tools)
    }
    
    private companion object {
        private val decodedMessage = decodeString(111, toXorChars(""))
        
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char input gets this extra XOR with 91 on its single char; longer inputs
            // pass through unchanged.
            if (chars.size < 2) chars[0] = (chars[0].code xor 91).toChar()
            return chars
        }
        
        // XOR-decodes an obfuscated string in place.
        private fun decodeString(salt: Int, xored: CharArray): String {
            for (idx in xored.indices) {
                // The key repeats every seven indices: index 9 uses 9 % 7 = 2, so key 16.
                val k = when (idx % 7) {
                    0 -> 21
                    1 -> 80
                    2 -> 16
                    3 -> 42
                    4 -> 33
                    5 -> 18
                    else -> 91
                }
                // XOR with (salt xor k) is its own inverse, so the same salt and key cycle applied
                // twice restores the input. For example, salt 111 and index 0 give 111 xor 21 =
                // 122.
                xored[idx] = (xored[idx].code xor (salt xor k)).toChar()
            }
            return String(xored).intern()
        }
    }
}
