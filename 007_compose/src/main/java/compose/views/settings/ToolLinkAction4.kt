/*
 * Acts as the click handler for the report-issue tool link. On each invocation it records the
 * website-open event, with the base data extended by this class's link entry. The link string is
 * built once in the companion by the same two-stage XOR decoding used by the other actions, here
 * with key 105 and its own mask cycle, and then reused for every click.
 */
package compose.views.settings

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.manager.StatisticsManager

class ToolLinkAction4(
    private val statisticsManager: StatisticsManager,
    private val openWebsiteEvent: Counters.UI,
    private val openWebsiteData: EventData,
) : () -> Unit {
    companion object{
        val link: String = decrypt(105, prepare(""))

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string constant.
        private fun decrypt(key: Int, chars: CharArray): String {
            // Worked example: at index 0 the mask is 34, so the character is XORed with 105 xor 34
            // = 75. At index 6 the else branch supplies 32, giving 105 xor 32 = 73.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 34
                    1 -> 91
                    2 -> 59
                    3 -> 93
                    4 -> 52
                    5 -> 112
                    else -> 32
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    /**
     * Reports the event only. Opening the target is left to whatever the link component does with
     * its own link data.
     */
    override fun invoke() {
        statisticsManager.event(
            openWebsiteEvent,
            openWebsiteData + EventData.Link(ToolLinkAction4.link)
        )
    }
}
