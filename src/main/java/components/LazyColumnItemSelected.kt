/*
 * Renders one lazy-list item and passes true to its content only when this item's position i
 * equals the index held in currentIndex. Reading currentIndex.value inside the composable makes
 * Compose recompose the item when that index changes.
 */
package components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LazyColumnItemSelected(
    private val item: ListItem,
    private val i: Int,
    private val currentIndex: MutableState<Int>,
) {
   @Composable
    fun invoke(
        scope: LazyItemScope,
    ) = with(scope) {
        // For example, i = 3 with currentIndex.value = 3 gives true. Any other value, including a
        // negative one, gives false.
        item.content(i == currentIndex.value)
    }
    private companion object {
        private val decodedMessage = decodeString(86, toXorChars(""))
        
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char input gets an extra XOR with 126.
            if (chars.size < 2) chars[0] = (chars[0].code xor 126).toChar()
            return chars
        }
        
        // XOR-decodes an obfuscated string in place.
        private fun decodeString(salt: Int, xored: CharArray): String {
            for (idx in xored.indices) {
                val k = when (idx % 7) {
                    0 -> 82
                    1 -> 25
                    2 -> 104
                    3 -> 90
                    4 -> 53
                    5 -> 32
                    else -> 126
                }
                // For example, salt 86 and index 0 give 86 xor 82 = 4.
                xored[idx] = (xored[idx].code xor (salt xor k)).toChar()
            }
            return String(xored).intern()
        }
    }
}
