/*
 * Builds one link string once when the file loads, then reports it through an action object.
 * OpenWebsiteAction is a no-argument callback whose invoke only records a statistics event, adding
 * the link to the event data it was given.
 */
package compose.views.settings

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.manager.StatisticsManager

private val linkUrl = decodeLinkString(20, prepareLinkString(""))

/**
 * Only input shorter than two chars is changed here: its first char is XORed with 0x14 before the
 * shared decode step, and longer input passes through as it is.
 */
private fun prepareLinkString(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x14).toChar()
    }
    return chars
}

// XORs each char with the key and a mask cycling over seven values.
private fun decodeLinkString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 15
            1 -> 27
            2 -> 79
            3 -> 13
            4 -> 69
            5 -> 65
            else -> 20
        }
        // Each char is XORed with key xor mask; for i = 8 the mask is 27, so the char is XORed
        // with 20 xor 27 = 15.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal class OpenWebsiteAction(
    private val statisticsManager: StatisticsManager,
    private val openWebsiteEvent: Counters.UI,
    private val openWebsiteData: EventData
) : () -> Unit {
    /**
     * Only records the event, with the decoded link appended to the event data given at
     * construction.
     */
    override fun invoke() {
        statisticsManager.event(
            openWebsiteEvent,
            openWebsiteData + EventData.Link(linkUrl)
        )
    }
}
