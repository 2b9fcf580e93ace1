/*
 * Holds one tool list entry: an application-and-channel key, an action run on enter, and
 * composable content that takes a Boolean. toString interleaves text from a nine-slot table with
 * the three properties. The companion fills that table once. It cuts packed text into chunks,
 * adjusts each chunk through prepareKey, and XOR-transforms it with a per-part key and a
 * seven-step repeating mask.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

data class ToolItem(
    val key: ApplicationIdAndChannel,
    val onEnter: () -> Unit,
    val content: @Composable (Boolean) -> Unit,
) {
    // Text parts come from the packed string table.
    override fun toString(): String =
        StringBuilder().append(strings[8]).append(key).append(strings[4]).append(onEnter)
            .append(strings[7]).append(content).append(')').toString()

    companion object {
        private val strings = decodeStrings()

        // Chunks of two or more characters come back unchanged; a shorter chunk gets its first
        // character XORed with 0x1c.
        private fun prepareKey(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, cs: CharArray): String {
            val result = CharArray(cs.size)
            var index = 0
            while (index < cs.size) {
                val part = when (index % 7) {
                    0 -> 62
                    1 -> 19
                    2 -> 119
                    3 -> 119
                    4 -> 65
                    5 -> 53
                    else -> 28
                }
                // The mask depends on index mod 7, so index 8 reuses index 1's value 19, XORed
                // with the part key.
                result[index] = (cs[index].code xor (key xor part)).toChar()
                index += 1
            }
            return String(result).intern()
        }

        // Each chunk is prefixed by its length; the first chunk of each part has a fixed length.
        private fun decodeStrings(): Array<String> {
            val result = Array(9) { "" }
            var index = 0
            var packed = ""
            var length = packed.length
            var key = 105
            var decodeKey = 7
            var start = -1
            var lastPart = false

            while (true) {
                start += 1
                val chunk = packed.substring(start, start + decodeKey)
                val decoded = decodeString(key, prepareKey(chunk))
                result[index] = decoded
                index += 1
                start += decodeKey
                if (start < length) {
                    decodeKey = packed[start].code
                    continue
                }
                // When the first part runs out, the loop switches to the second part with key 33
                // and first length 10, then returns after it.
                if (lastPart) {
                    return result
                }
                packed = ""
                length = packed.length
                key = 33
                decodeKey = 10
                start = -1
                lastPart = true
            }
        }
    }
}
