/*
 * Decides whether a newer build is available and packages the answer. findUpdate takes feed items
 * from appState and install settings from environment. selectLatest then filters those items by
 * app and quality channel, sorts them and checks the newest against currentVersion. The chosen
 * item, its capabilities from releaseMapper and a channel list from buildReleaseList are combined
 * into a ValueState. No state is kept between calls beyond the constructor arguments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedItem
import com.jetbrains.toolbox.serialization.InstallSettings
import com.jetbrains.toolbox.serialization.ToolboxSettings
import com.jetbrains.toolbox.serialization.VersionSource
import org.tinylog.b.VX

class UpdateChecker(
    private val appState: ApplicationRegistry,
    private val environment: SettingsSource,
    private val releaseMapper: CapabilityMap,
    private val currentVersion: String
) {

    /**
     * isUpdatable comes only from installAutomatically, while canBeUpdated only says whether a
     * newer item was found. With no item, build and status are null and the source list is empty.
     */
    fun findUpdate(): ValueState {
        val feed = appState.items

        val update: InstallSettings = environment.settings.customization
        val latest = selectLatest(currentVersion, feed, update)
        val isUpdatable = update.installAutomatically
        val canBeUpdated = latest != null

        val tag = latest?.build
        val einval = latest?.updateStatus

        val updateSources = when {
            // orEmpty turns a null capability list into an empty one.
            latest != null -> releaseMapper.getFeedCapabilities(latest).orEmpty()
            else -> emptyList()
        }
        val releaseList = buildReleaseList(environment.settings, feed)
        val request = UpdateCheckRequest(
            canBeUpdated,
            tag,
            einval,
            false,
            updateSources,
            releaseList
        )
        return ValueState(isUpdatable, latest, request)
    }

    /**
     * Keeps items whose app passes AppFilter and whose channel id is at most the configured
     * filter's id, so a filter id of 2 keeps channel ids up to 2 and drops 3.
     */
    private fun selectLatest(currentVersion: String, feed: List<FeedItem>, update: InstallSettings): FeedItem? {
        val list = ArrayList<FeedItem>()

        for (item in feed) {
            if (AppFilter.accepts(item.appId) && item.channel.id <= update.config.qualityFilter.id) {
                list.add(item)
            }
        }
        // Returning null here on an empty list is what keeps last() below from throwing.
        if (list.isEmpty()) {
            VX.b(strings[4])
            return null
        }

        // After the sort, the last element counts as newest. A build equal to or older than
        // currentVersion under VersionSource ordering yields null, so the same build is never
        // offered.
        list.sortWith(FeedItem.comparator)

        val latest = list.last()
        if (VersionSource(latest.build) <= VersionSource(currentVersion)) {
            VX.b(strings[7] + latest.build + strings[6])
            return null
        }

        VX.b(strings[5] + latest.build)
        return latest
    }


    /**
     * Keys channels by channelLevel, with a later item winning on a duplicate level. The
     * configured filter is added only if its id is nonzero, its key is non-empty and no channel
     * already has that level. For example, levels 0 and 2 with filter id 1 give channels ordered
     * 0, 1, 2.
     */
    private fun buildReleaseList(settings: ToolboxSettings, feed: List<FeedItem>): ItemList {
        val qualityFilter = settings.customization.config.qualityFilter
        val collection = feed.filter { AppFilter.accepts(it.appId) }.associate { it.channelLevel to it.channel }

        val addFilter =
            qualityFilter.id != 0 && qualityFilter.key.isNotEmpty() && !collection.contains(qualityFilter.id)

        return (if (addFilter) collection.plus(qualityFilter.id to qualityFilter) else collection)
            .toSortedMap().values
            .toList().run(::ItemList)
    }

    companion object {
        // Strings are kept encoded and decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * Same chunked walk as in Scheduler, but for a 9-slot table: the first pass uses chunk 12
         * and key 41, and the second uses chunk 47 and key 3.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(9)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 12
            var pos = -1
            var key = 41
            var secondPart = false
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                } else if (!secondPart) {
                    secondPart = true
                    data = ""
                    length = data.length
                    chunk = 47
                    pos = -1
                    key = 3
                } else {
                    return table as Array<String>
                }
            }
        }

        /**
         * Only a one-character chunk gets the extra XOR, here with 0x26.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        /**
         * The seven position masks differ from Scheduler's, so index 3 uses 96 here, and the
         * result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 74
                    1 -> 12
                    2 -> 33
                    3 -> 96
                    4 -> 110
                    5 -> 68
                    else -> 38
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
