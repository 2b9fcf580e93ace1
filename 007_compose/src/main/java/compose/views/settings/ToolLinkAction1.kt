/*
 * Acts as the click handler for one tool link: each time it is invoked, it sends the shared
 * website-open event with its base data extended by a link entry. The link text is decoded once in
 * the companion, when the class is first used, and reused for every click. Decoding applies an
 * optional first-character XOR, then a position-cycled XOR with a fixed key.
 */
package compose.views.settings

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.manager.StatisticsManager

class ToolLinkAction1(
    private val statisticsManager: StatisticsManager,
    private val openWebsiteEvent: Counters.UI,
    private val openWebsiteData: EventData,
) : () -> Unit {
    companion object{
        val link: String = decrypt(114, prepare(""))

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string constant.
        private fun decrypt(key: Int, chars: CharArray): String {
            // Worked example: at index 0 the mask is 117, so the character is XORed with 114 xor
            // 117 = 7. Index 7 wraps back to the same mask.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 117
                    1 -> 73
                    2 -> 94
                    3 -> 68
                    4 -> 67
                    5 -> 88
                    else -> 89
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    /**
     * Uses the event and data supplied to the constructor, so instances built with different base
     * data report differently for the same link.
     */
    override fun invoke() {
        statisticsManager.event(
            openWebsiteEvent,
            openWebsiteData + EventData.Link(ToolLinkAction1.link)
        )
    }
}
