/*
 * Renders a row of settings links: one homepage link followed by four tool links, each wired to a
 * click action that records a website-open statistics event. The labels and targets come from a
 * companion string table, built once when the class is first used, by splitting packed text into
 * segments and XOR-decoding each one. Every click action gets the same statistics manager, event
 * and base event data, so all five links report under one event and differ only in what each
 * action adds.
 */
package compose.views.settings

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.HomepageLink
import com.jetbrains.toolbox.ui.components.ToolLink
import org.xnap.commons.i18n.I18n
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL

class SettingsLinks(
    private val i18n: I18n,
    private val statisticsManager: StatisticsManager,
    private val openWebsiteEvent: Counters.UI,
    private val openWebsiteData: EventData,
) {
    /**
     * Emits the links in the order written. The second argument of each additional link goes
     * through i18n translation, while the first and third are used as stored; the last link takes
     * the shared report-issue URL as its third argument instead.
     */
    @Composable
    fun invoke(){
        HomepageLink(
            strings[0],
            strings[6],
            HomepageLinkAction(statisticsManager, openWebsiteEvent, openWebsiteData)
        )

        ToolLink(
            ApplicationManagerModelAdditionalLink(
                strings[10],
                i18n.tr(strings[1]),
                strings[11]
            ),
            onClick = ToolLinkAction1(statisticsManager, openWebsiteEvent, openWebsiteData)
        )

        ToolLink(
            ApplicationManagerModelAdditionalLink(
                strings[2],
                i18n.tr(strings[9]),
                strings[16]
            ),
            onClick = ToolLinkAction2(statisticsManager, openWebsiteEvent, openWebsiteData)
        )

        ToolLink(
            ApplicationManagerModelAdditionalLink(
                strings[7],
                i18n.tr(strings[12]),
                strings[13]
            ),
            onClick = ToolLinkAction3(statisticsManager, openWebsiteEvent, openWebsiteData)
        )

        ToolLink(
            ApplicationManagerModelAdditionalLink(
                strings[3],
                i18n.tr(strings[5]),
                REPORT_ISSUE_URL
            ),
            onClick = ToolLinkAction4(statisticsManager, openWebsiteEvent, openWebsiteData)
        )
    }

    companion object{
        /**
         * The indices used in invoke depend on this order: segments from the first unpack come
         * first, then those from the second.
         */
        val strings: Array<String> = buildList {
            unpack("", 11, 38, this)
            unpack("", 14, 5, this)
        }.toTypedArray()

        // Splits a packed string into length-prefixed segments and decodes each one.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            // Segment layout: the first segment has the given length, and after each segment comes
            // one character whose code is the next segment's length. For example, a length
            // character with code 2 at index 5 makes the next segment span indices 6 and 7.
            var length = firstLength
            var index = 0
            while (true) {
                into += decrypt(key, prepare(packed.substring(index, index + length)))
                index += length
                // Stops as soon as a segment ends at or past the end of the text, so no trailing
                // length character is read.
                if (index >= packed.length) {
                    break
                }
                length = packed[index].code
                index++
            }
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            // Only arrays shorter than two characters have their first character XORed with the
            // extra constant before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string constant.
        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7. For example, with key 38, index 8 gives 8 % 7 =
                // 1, so the mask is 30 and the character is XORed with 38 xor 30 = 56. Applying
                // the same XOR again restores the input.
                val mask = when (index % 7) {
                    0 -> 111
                    1 -> 30
                    2 -> 47
                    3 -> 2
                    4 -> 10
                    5 -> 11
                    else -> 13
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the JVM's canonical instance, so equal decoded strings share one
            // object.
            return String(chars).intern()
        }
    }
}
