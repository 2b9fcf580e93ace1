/*
 * Reacts to feed item events by running an external installer to install, switch or uninstall a
 * build. Add and update events go to activateItem, and start events go to uninstallItem. Each of
 * these wraps installItem(item, activate) in an indeterminate progress dialog that is closed
 * whether the call succeeds or throws. installItem reads the channel's stored active build, picks
 * arguments from the item's ownership payload, stores the new active build and then launches the
 * installer in a directory from resolveInstallDir. Log and dialog texts come from a table built
 * once in the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.kotlin.Logger

class InstallItemHandler(
    private val store: FileSettingsStorage,
    private val catalog: GroupedItems,
    private val dialogs: Dialogs
) : ItemHandler() {
    override val channelName: String
        get() = strings[34]

    /**
     * Items whose ownership() is null carry no installer arguments, so the add, update and start
     * handlers return early for them.
     */
    private fun hasPayload(item: FeedItem): Boolean = item.baseItem.ownership() != null

    override suspend fun onItemAdded(item: FeedItem) {
        if (!hasPayload(item)) return; activateItem(item)
    }

    override suspend fun onItemUpdated(item: FeedItem, previous: FeedItem) {
        if (!hasPayload(item)) return; activateItem(item)
    }

    override suspend fun onItemRemoved(item: FeedItem) {
    }

    override suspend fun onItemStarted(item: FeedItem) {
        if (!hasPayload(item)) return; uninstallItem(item)
    }

    override suspend fun onItemChanged(item: FeedItem) {
    }

    /**
     * Gathers the directories already used by channels of the given application type, in
     * first-seen order. A channel with no settings or no URL adds nothing.
     */
    fun getInstalledDirs(application_type: String): Set<String> {
        val seen = LinkedHashSet<String>()
        val result = LinkedHashSet<String>()
        for (entry in catalog.secondaryItems()) {
            // only the first item of each channel counts
            if (entry.name == application_type && entry.channelId !in seen) {
                seen.add(entry.channelId)
                store.loadSettings(entry)?.let { helper.getChannelUrl(it) }?.let { result.add(it) }
            }
        }
        return result
    }

    fun uniqueName(application_type: String): String {
        val installed = getInstalledDirs(application_type)
        // When "" is not among the installed directories it is returned first. Otherwise suffixes
        // 0, 1, 2 and so on are tried after a fixed prefix, so if the names for 0 and 1 are taken,
        // the name with suffix 2 is returned.
        if ("" !in installed) return ""
        for (n in 0..<100000) {
            val candidate = "${strings[9]}${n}"
            if (candidate !in installed) return candidate
        }
        // Reached only when all 100000 candidates are taken; the message lists every existing
        // directory.
        error("${strings[4]}${installed.joinToString()}")
    }

    /**
     * The chosen directory is saved into the channel settings before it is returned, so later
     * calls for the same channel read it back instead of making a new name.
     */
    suspend fun resolveInstallDir(item: FeedItem): String {
        val existing = helper.getChannelUrl(store.loadSettings(item))
        if (existing != null) return existing
        val dir = uniqueName(item.name)
        Logger.info("${strings[27]}${dir}'")
        store.updateSettings(item.channel, InstallDirUpdater(dir))
        return dir
    }

    fun getActiveBuild(channel: Channel): String? = store.loadSettings(channel)?.channelUrl()?.url()

    suspend fun setActiveBuild(channel: Channel, activeBuild: String) {
        store.updateSettings(channel, ActiveBuildUpdater(activeBuild))
    }

    internal suspend fun installItem(item: FeedItem, activate: Boolean) {
        val payload = checkNotNull(item.baseItem.ownership()) { strings[24] }
        val channel = resolveInstallDir(item)
        val exec = helper.findInstallerFile(File(item.installPath))
        // A missing stored build becomes the empty string, meaning nothing is active on this
        // channel.
        val active = getActiveBuild(item.channel) ?: ""
        // When activating, a matching active build returns without running anything, a different
        // one gets switch arguments and none gets install arguments. When uninstalling, the
        // installer runs only if the stored build equals the item's build, and the stored build is
        // then cleared to empty.
        val (argList, newActive) = if (activate) {
            if (active.isNotEmpty()) {
                Logger.info("${strings[22]}${active}")
                Logger.info("${strings[18]}${item.baseItem.activeBuild()}")
                if (active == item.baseItem.activeBuild()) {
                    Logger.info(strings[1])
                    return
                }
                payload.switchArgs() to item.baseItem.activeBuild()
            } else {
                Logger.info(strings[23])
                payload.installArgs() to item.baseItem.activeBuild()
            }
        } else {
            if (active.isEmpty()) {
                Logger.info(strings[25])
                return
            }
            Logger.info("${strings[11]}${active}")
            Logger.info("${strings[2]}${item.baseItem.activeBuild()}")
            if (active != item.baseItem.activeBuild()) {
                Logger.info(strings[30])
                return
            }
            payload.uninstallArgs() to ""
        }
        // The active build is stored before the installer starts, and installer failures are only
        // logged, so the stored value reflects the request even when the process fails.
        setActiveBuild(item.channel, newActive)
        // The hive adjustment uses the resolved directory, and one extra argument names a
        // timestamped file under the temporary directory.
        val finalArgs = helper.applyHive(argList, channel) +
                listOf("${strings[12]}${FileUtils.resolveFile(TempDirectory.location, strings[17] + DateTimeFormatter.ofPattern(strings[5]).format(LocalDateTime.now()) + strings[6])}")
        runCatching { ProcessRunner.instance.executeWithTimeout(exec, finalArgs) }
            .onFailure { error -> Logger.c(error, strings[3]) }
    }

    internal suspend fun uninstallItem(item: FeedItem) {
        val label = i18n.tr(strings[16], item.baseItem.displayName())
        val detail = i18n.tr(strings[0])
        val message = DialogMessage(label, detail)
        Logger.info(message.title)
        val handle = dialogs.showProgressDialog(message, ProgressMode.INDETERMINATE)
        // On failure the dialog is paused and finished, then the error is rethrown to the caller;
        // on success it is closed the same way.
        runCatching { installItem(item, false) }
            .onFailure { handle.pause(1); handle.finish(); throw it }
        handle.pause(1)
        handle.finish()
    }

    internal suspend fun activateItem(item: FeedItem) {
        Logger.info("${strings[20]}${item.baseItem.displayName()}${strings[21]}")
        val label = i18n.tr(strings[26], item.baseItem.displayName())
        val detail = i18n.tr(strings[35])
        val handle = dialogs.showProgressDialog(DialogMessage(label, detail), ProgressMode.INDETERMINATE)
        runCatching { installItem(item, true) }
            .onFailure { handle.pause(1); handle.finish(); throw it }
        handle.pause(1)
        handle.finish()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        val helper = LocalToolDetector()

        // Each packed block holds length-prefixed entries; the first entry's length and the block key are given here.
        private fun decodeStrings(): Array<String> {
            // Holds 36 entries. count runs across both blocks, so the second block continues where
            // the first stopped.
            val result = Array(36) { "" }
            var count = 0
            val blocks = listOf(Triple("", 9, 22), Triple("", 19, 107))
            for ((packed, firstLength, key) in blocks) {
                var length = firstLength
                var index = 0
                while (true) {
                    // Each entry is unmasked and then XORed with the block key. After an entry,
                    // the next character's code gives the length of the entry that follows.
                    result[count++] = xorDecode(key, unmask(packed.substring(index, index + length)))
                    index += length
                    if (index >= packed.length) break
                    length = packed[index].code
                    index++
                }
            }
            return result
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character entries have that character XORed with 0x16.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x16).toChar()
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions and is combined with the block key, so
                // position 8 uses the same mask as position 1 (8 % 7 = 1, mask 103).
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 103
                    2 -> 84
                    3 -> 110
                    4 -> 111
                    5 -> 36
                    else -> 22
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern() makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
