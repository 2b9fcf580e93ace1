/*
 * Composable singleton that draws a MoreIcon whose label is decoded once, when the object is
 * initialized, through its private XOR routine.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MoreIcon

internal object ComposableSingletonsToolsListKt1 {
    /**
     * Decoded once, with key 77, and reused by each recomposition.
     */
    private val label = decryptString(77, "".toXorChars())
    @Composable
    operator fun invoke() {
        // The null check on this token comes after MoreIcon, so it never suppresses the icon.
        val ss = flowToken()
        MoreIcon(label)
        ss ?: return
    }
    /**
     * A single-char string gets its char XORed with 0x26. Longer strings pass through unchanged.
     */
    private fun String.toXorChars(): CharArray {
        val array = toCharArray()
        return if (array.size < 2) {
            array[0] = (array[0].code xor 0x26).toChar()
            array
        } else {
            array
        }
    }

    // Decodes an encoded string with a repeating 7-value key combined with the given key.
    private fun decryptString(i: Int, cs: CharArray): String {

        val len = cs.size
        for (j in 0 until len) {
            val c = cs[j]
            val k = when (j % 7) {
                0 -> 32
                1 -> 55
                2 -> 6
                3 -> 81
                4 -> 29
                5 -> 111
                else -> 38
            }
            // The key at position j is 77 xor the table entry for j % 7. For j=0 this is 77 xor 32
            // = 109.
            cs[j] = (c.code xor (i xor k)).toChar()
        }
        return String(cs).intern()
    }
}
