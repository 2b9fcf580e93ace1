/*
 * Renders one lazy-list item in its unselected form. invoke is called from a LazyColumn item block
 * with that block's LazyItemScope and always runs the item's content with false.
 */
package components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LazyColumnItemContent(
    private val item: ListItem,
) {
   /**
    * with(scope) makes the LazyItemScope the receiver while content runs, and content's result
    * becomes this function's result.
    */
   @Composable
    fun invoke(
        scope: LazyItemScope,
    ) = with(scope) {
        item.content(false)
    }
    private companion object {
        private val decodedMessage = decodeString(78, toXorChars(""))
        
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char input gets an extra XOR with 26.
            if (chars.size < 2) chars[0] = (chars[0].code xor 26).toChar()
            return chars
        }
        
        // XOR-decodes an obfuscated string in place.
        private fun decodeString(salt: Int, xored: CharArray): String {
            for (idx in xored.indices) {
                val k = when (idx % 7) {
                    0 -> 53
                    1 -> 98
                    2 -> 115
                    3 -> 21
                    4 -> 94
                    5 -> 39
                    else -> 26
                }
                // For example, salt 78 and index 0 give 78 xor 53 = 123.
                xored[idx] = (xored[idx].code xor (salt xor k)).toChar()
            }
            return String(xored).intern()
        }
    }
}
