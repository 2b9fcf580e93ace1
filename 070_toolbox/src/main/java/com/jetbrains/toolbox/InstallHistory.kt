package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ActionType
import com.jetbrains.toolbox.model.Endpoint
import com.jetbrains.toolbox.model.FeedItemList
import com.jetbrains.toolbox.model.PluginDescriptor
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.Instant

/**
 * Install history of a channel: a stack of installed builds rebuilt from the recorded actions.
 */
open class InstallHistory(private val file: File, private var history: FeedItemList) {

    private val builds = mutableListOf<PluginDescriptor>()

    init {
        for (item in history.items) {
            if (item.pluginSource.isUsable) {
                try {
                    applyEntry(item)
                    continue
                } catch (ex: Throwable) {
                    Logger.a(ex.message)
                    // corrupted history: start over
                    history = FeedItemList()
                    builds.clear()
                    break
                }
            }
            Logger.a(InstallHistory.strings[16])
        }
    }

    /**
     * Records the action for the item and stores the history.
     *
     * On install, we clear all history.
     */
    fun record(item: AppItem, action: ActionType, timestamp: Instant = Instant.now()) {
        if (action == ActionType.Install) {
            history = FeedItemList() // ignore all previous items
            builds.clear()
        }
        val plugin = item.item
        val entry = Endpoint(action, plugin, JsonUtils.formatInstant(timestamp))
        try {
            applyEntry(entry)
            history.items.add(entry)
            writeHistory(file, history)
        } catch (e: Throwable) {
            Logger.a(e, InstallHistory.strings[11])
            // corrupted history: start over
            builds.clear()
            history = FeedItemList()
            try {
                // overwrite the corrupted file
                writeHistory(file, history)
            } catch (e2: Throwable) {
                Logger.error(e2, InstallHistory.strings[18] + file)
            }
        }
    }

    private fun applyEntry(entry: Endpoint) {
        when (entry.environment) {
            ActionType.Install, ActionType.Update -> {
                builds.add(0, entry.pluginSource)
                return
            }

            ActionType.Rollback, ActionType.Downgrade -> {}

            else -> return
        }

        if (builds.size < 2) {
            throw Exception(InstallHistory.strings[0] + file)
        }
        // after dropping the current build, the next one should be the target of the rollback/downgrade
        builds.removeAt(0)
        if (builds.first() != entry.pluginSource) {
            Logger.a(InstallHistory.strings[2] + builds.first() + InstallHistory.strings[17] + entry.pluginSource)
        }
    }

    fun findMatchingItem(feedItemsFromDisk: List<AppItem>): AppItem? {
        if(feedItemsFromDisk.size < 2) return null // nothing to rollback
        val prev = findUpgradeBuild(feedItemsFromDisk[0].path) ?: return null // no previous installation
        return feedItemsFromDisk.firstOrNull { it.path == prev.build } // rollback
    }

    /**
     * First build in history other than [currentBuild] whose release instant is not in the past.
     */
    fun findUpgradeBuild(currentBuild: String): PluginDescriptor? = builds.firstOrNull {
        (it.build != currentBuild && it.releaseInstant?.isBefore(Instant.now()) != true)
    }

    /**
     * Order items according to install build history:
     * items matching history builds come first, in history order, followed by the rest.
     */
    fun groupByBuilds(feedItemsFromDisk: List<AppItem>): List<AppItem>{
        if(feedItemsFromDisk.size < 2) return feedItemsFromDisk
        var copy = feedItemsFromDisk.toMutableList()
        var ordered = arrayListOf<AppItem>()
        for(item in builds){
            val grouped = copy.filter { it.path == item.build }
            ordered.addAll(grouped)
            copy.removeAll(grouped)
            Logger.a(strings[4] + item.idField + " " + item.build + strings[1])
        }
        // items not found in history go last
        ordered.addAll(copy)
        return ordered
    }

    open fun selectInstallItem(feedItemsFromDisk: List<AppItem>): AppItem {
        if(builds.isNotEmpty()) {
            // restore previous install item
            for (prev in builds) {
                feedItemsFromDisk.find { it.path == prev.build }?.let {
                    return it
                }
            }
            Logger.a(InstallHistory.strings[13])
        }
        // take first item from the updates list
        return feedItemsFromDisk.first().also {
            record(it, ActionType.Install)
        }
    }

    companion object HistoryStore {
        private val strings: Array<String> = decodeStrings()

        private fun readHistory(path: File): FeedItemList =
            try {
                JsonUtils.json.decodeFromString(FeedItemList.serializer(), path.readText())
            } catch (nsf: Throwable) {
                FeedItemList().also { writeHistory(path, it) }
            }

        private fun writeHistory(path: File, itemInfo: FeedItemList) =
            path.writeText(JsonUtils.json.encodeToString(FeedItemList.serializer(), itemInfo))

        fun loadChannel(path: File): InstallHistory =
            InstallHistory(path, readHistory(path))

        // messages are stored encrypted in two parts, each with its own key
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(20)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = '\''.code
            var offset = -1
            var key = 27
            var secondPart = false
            while (true) {
                offset++
                decoded[index++] = decodeString(key, maskString(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunkLength = 16
                offset = -1
                key = 47
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun maskString(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x77).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 85
                    1 -> 121
                    2 -> 40
                    3 -> 87
                    4 -> 33
                    5 -> 58
                    else -> 119
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
