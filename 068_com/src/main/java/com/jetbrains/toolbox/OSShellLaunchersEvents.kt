/*
 * Keeps the shell launcher scripts in line with the installed applications. The init block starts
 * three collectors: one on channel settings updates, one on changes to the shellScripts setting,
 * and one on the local item list. Each collector reduces the items to one active item per channel
 * through the history holder, then rebuilds scripts on the IO dispatcher. collectLatest cancels a
 * running rebuild when a newer emission arrives.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.util.onChange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class OSShellLaunchersEvents(
    private val links: OSShellLaunchers,
    channelSettings: ChannelSettingsManager,
    selfSettings: SettingsManager,
    localApplications: LocalApplications,
    private val history: LocalApplicationsHistoryHolder
) {
    /**
     * Assigned in init. The collectors below read the constructor parameter of the same name
     * directly.
     */
    private val localApplications: LocalApplications

    init {
        this.localApplications = localApplications
        // Runs in the selfSettings scope. It ignores the emitted value and reads the current
        // snapshot of local items when the update arrives.
        selfSettings.launch {
            channelSettings.channelSettingsUpdated
                .collectLatest {
                    fullUpdateLinks(
                        latest(
                            localApplications.localItems.value
                        )
                    )
                }
        }
        selfSettings.launch {
            // onChange supplies the previous and current settings. Scripts are rebuilt only when
            // shellScripts differs, so changes to other settings leave scripts alone.
            selfSettings.settings.onChange { previous: SelfSettings, current: SelfSettings ->
                if (previous.shellScripts != current.shellScripts) {
                    fullUpdateLinks(
                        latest(
                            localApplications.localItems.value
                        )
                    )
                }
            }
        }
        // Here the emitted list itself is used, not a fresh read of localItems.value.
        localApplications.launch {
            localApplications.localItems
                .collectLatest { latestItems ->
                    fullUpdateLinks(latest(latestItems))
                }
        }
    }

    private suspend fun fullUpdateLinks(latestItems: List<LocalFeedItem>) {
        // coroutineScope suspends until the IO child finishes, so collectLatest can cancel the
        // whole rebuild.
        coroutineScope {
            launch(Dispatchers.IO) {
                // Read once. If non-null, the loop ends after handling the current item.
                val abortMarker = ApplicationManagerImpl.abortMarker()
                Logger.info(logMessages[0])
                for (item in latestItems) {
                    callLinkUpdate(item)
                    if (abortMarker != null) {
                        break
                    }
                }
            }
        }
    }

    /**
     * Groups items by channel in first-seen order. For example, A1, B1, A2 becomes A:[A1,A2] and
     * B:[B1]. The channel's history then picks one active item per group, giving two results in A,
     * B order.
     */
    private fun latest(latestItems: List<LocalFeedItem>): List<LocalFeedItem> {
        val abortMarker = ApplicationManagerImpl.abortMarker()
        val byChannel = LinkedHashMap<LocalChannel, MutableList<LocalFeedItem>>()
        for (item in latestItems) {
            byChannel.getOrPut(item.channel) { ArrayList() }.add(item)
            if (abortMarker != null) {
                break
            }
        }
        val activeItems = ArrayList<LocalFeedItem>(byChannel.size)
        for ((channel, items) in byChannel) {
            activeItems.add(history.getHistory(channel).getActiveItem(items))
            if (abortMarker != null) {
                break
            }
        }
        return activeItems
    }

    private suspend fun callLinkUpdate(item: LocalFeedItem) {
        // Detected items and channels that are still installing get no script.
        if (item.isDetected) {
            return
        }
        if (item.channel.isInstalling) {
            return
        }
        links.createShellScript(item)
    }

    companion object {
        /**
         * Filled once when the class loads. Entry 0 is logged at the start of each rebuild.
         */
        private val logMessages: Array<String?> = decodeStrings()

        // Unpacks the length-prefixed, xor-masked string table.
        private fun decodeStrings(): Array<String?> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = '1'.code
            var index = -1
            while (true) {
                index++
                result[count++] = unmask(11, prepare(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = packed[index].code
            }
            return result
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a text shorter than two chars has its first char XORed with 0xc.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // Each char is XORed with the key XORed with a value chosen by position modulo 7.
                val mask = when (position % 7) {
                    0 -> 71
                    1 -> 82
                    2 -> 82
                    3 -> 42
                    4 -> 55
                    5 -> 20
                    else -> 12
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
