/*
 * Routes a menu action string for one installed tool entry to the matching operation. Depending on
 * the action, it starts an update, launch, terminate, link or unlink in a coroutine on
 * applicationManager, hands uninstall details to a callback, or navigates to a screen. After that
 * dispatch, every action also goes through an analytics step. The action strings it compares
 * against come from actionKeys, a companion table built once from two encoded tables.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.analytics.SelectedItem
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.ToolUninstallInfo
import com.jetbrains.toolbox.ui.navigation.Navigator
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * Implementing (String) -> Unit lets an instance be passed wherever a callback receiving the
 * chosen action is expected; the entry, event and eventData captured here apply to every call.
 */
private class InstalledToolMenuHandler(
    private val applicationManager: ApplicationManager,
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator,
    private val entry: ApplicationManagerModelLocalEntryModel,
    private val onUninstalling: (ToolUninstallInfo) -> Unit,
    private val event: Counters.UI,
    private val eventData: EventData,
) : (String) -> Unit {

    override fun invoke(action: String) {
        // An action matching no key skips the dispatch but still reaches the analytics step below;
        // launched branches run asynchronously, so invoke returns before they finish.
        when (action) {
            // Keys at indices 1 and 5 trigger the identical updateApplication call with the
            // entry's application type and channel.
            actionKeys[1] -> applicationManager.launch {
                applicationManager.updateApplication(
                    entry.feedItem.applicationType,
                    entry.channelId
                )
            }

            actionKeys[10] -> applicationManager.launch {
                launchApplication(applicationManager, entry)
            }

            actionKeys[2] -> applicationManager.launch {
                terminateApplication(applicationManager, entry)
            }

            actionKeys[4] -> applicationManager.launch {
                linkToProject(applicationManager, entry)
            }

            actionKeys[3] -> applicationManager.launch {
                unlinkFromProjects(applicationManager, entry)
            }

            actionKeys[5] -> applicationManager.launch {
                applicationManager.updateApplication(
                    entry.feedItem.applicationType,
                    entry.channelId
                )
            }

            // Nothing is uninstalled here; only name, type and channel are passed to
            // onUninstalling, which decides what happens next.
            actionKeys[8] -> onUninstalling(
                ToolUninstallInfo(
                    entry.feedItem.name,
                    entry.feedItem.applicationType,
                    entry.channelId
                )
            )

            // The ToolSettings statistic is recorded before navigating; installedViaLink falls
            // back to false when entry.settings is null.
            actionKeys[0] -> {
                statisticsManager.event(
                    Counters.UI.ToolSettings,
                    EventAction.Open + EventGenerator.Mouse
                )
                navigator.navigate(
                    Screen.InstalledToolSettings(
                        ApplicationIdAndChannel(
                            entry.feedItem.applicationType,
                            entry.channelId
                        ),
                        entry.settings?.installedViaLink ?: false
                    )
                )
            }

            actionKeys[7] ->
                navigator.navigate(
                    Screen.ToolVersions(
                        entry.feedItem.applicationType,
                        entry.feedItem.name
                    )
                )

            // The whatsNew statistic and the screen both use the same feedItem, read once into
            // item.
            actionKeys[9] -> {
                val item = entry.feedItem
                statisticsManager.whatsNew(
                    EventAction.Open,
                    EventGenerator.Mouse,
                    item,
                    EventSource.ToolTab
                )
                navigator.navigate(
                    Screen.WhatsNewInInstalledTool(
                        item,
                        ApplicationIdAndChannel(item.applicationType, entry.channelId),
                        entry.isDetected,
                        entry.settings?.installedViaLink ?: false
                    )
                )
            }
        }
        // Only actions that mapValueToEventData maps to a non-null value are logged, as eventData
        // plus EventAction.Action plus that value.
        SelectedItem.mapValueToEventData(action)?.let {
            statisticsManager.event(
                event,
                eventData + EventAction.Action + it
            )
        }
    }
    private companion object {
        /**
         * Initialized on first use of the companion and shared by all handler instances.
         */
        val actionKeys: Array<String> = readTables()

        // Two encoded tables of length-prefixed entries, each decoded with its own key.
        fun readTables(): Array<String> {
            // The first read fills from index 0 and returns the next free index, where the second
            // read continues; the unchecked cast assumes both together fill all 11 slots.
            val keys = arrayOfNulls<String>(11)
            val count = readEntries("", 8, 123, keys, 0)
            readEntries("", 9, 98, keys, count)
            @Suppress("UNCHECKED_CAST")
            return keys as Array<String>
        }

        /**
         * Every entry after the first is preceded by one char whose code is its length, so
         * firstLength 8 reads chars 0–7 and char 8 gives the next length; returns the index after
         * the last written slot.
         */
        fun readEntries(table: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[count++] = decode(key, toMaskedChars(table.substring(pos, pos + length)))
                pos += length
                if (pos >= table.length) {
                    return count
                }
                length = table[pos].code
                pos++
            }
        }

        /**
         * Only a one-char entry gets the extra XOR with 0x35; longer text is passed through
         * unchanged.
         */
        fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Masks repeat with period 7, so index 8 uses the same mask as index 1; XOR with
                // key xor mask is its own inverse.
                val mask = when (index % 7) {
                    0 -> 1
                    1 -> 103
                    2 -> 82
                    3 -> 110
                    4 -> 119
                    5 -> 80
                    else -> 53
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the pooled instance, so equal action strings share one object.
            return String(chars).intern()
        }
    }
}
