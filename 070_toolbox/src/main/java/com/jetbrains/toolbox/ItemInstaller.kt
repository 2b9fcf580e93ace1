/*
 * Runs an external tool to activate or deactivate an app build for each channel, and records in
 * the channel settings which build is active. New or updated items go through install to
 * applyItem(activate = true). Committed items go through uninstall to applyItem(activate = false).
 * Items whose extras are null are ignored by every handler. On first use, each channel is given an
 * instance name that is unique among channels of the same application type, and that name is
 * stored so later runs reuse it.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.kotlin.Logger

/**
 * settings holds each channel's instance name and active build, itemStore supplies the items
 * scanned for names already in use, and dialogs shows a progress task around each run.
 */
class ItemInstaller(
    private val settings: FileSettingsRepository,
    private val itemStore: ItemStore,
    private val dialogs: TaskManager,
) : PipelineHandler() {

    override fun getLabel() = strings[17]

    /**
     * Every handler checks this first, so items without extras never reach applyItem, whose
     * error(...) would otherwise fire.
     */
    private fun AppItem.hasLaunchInfo() = item.extras != null

    override suspend fun handleItem(item: AppItem) {
        if (!item.hasLaunchInfo()) return
        install(item)
    }

    override suspend fun handleItemUpdate(item: AppItem, previous: AppItem) {
        if (!item.hasLaunchInfo()) return
        install(item)
    }

    override suspend fun prepareItem(item: AppItem) {}

    override suspend fun commitItem(item: AppItem) {
        if (!item.hasLaunchInfo()) return
        uninstall(item)
    }

    override suspend fun cleanupItem(item: AppItem) {
    }

    /**
     * Each channelPath is looked at once, so several items on one channel add at most one key.
     * Items with no settings, or settings without a key, add nothing.
     */
    fun getTargetNames(applicationType: String): Set<String> {
        val seen = mutableSetOf<String>()
        val used = mutableSetOf<String>()
        for (item in itemStore.getItems()) {
            if (item.name != applicationType) continue
            if (item.channelPath in seen) continue
            seen.add(item.channelPath)
            val settings = settings.loadSettings(item) ?: continue
            helper.getSettingsKey(settings)?.let { used.add(it) }
        }
        return used
    }

    /** Returns the first name not yet used by another channel of the same application type. */
    fun nextAvailableName(applicationType: String): String {
        val used = getTargetNames(applicationType)
        // The empty name is given out first, and only while no channel of this type holds it.
        if ("" !in used) return ""
        // Candidates are prefix+0, prefix+1 and so on. For example, if used holds "", prefix+0 and
        // prefix+2, the result is prefix+1. The method throws after 100000 taken candidates.
        for (i in 0..99999) {
            val name = strings[12] + i
            if (name !in used) return name
        }
        throw IllegalStateException(strings[13] + used.joinToString())
    }

    /** Returns the name stored in the channel settings of [item], assigning the next free one on
     * first use. */
    suspend fun resolveInstallPath(item: AppItem): String {
        val channelSettings = settings.loadSettings(item)
        // An existing key is returned without writing anything, so a channel keeps its name across
        // calls.
        helper.getSettingsKey(channelSettings)?.let { return it }
        val path = nextAvailableName(item.name)
        Logger.info(strings[3] + path + '\'')
        // The name is saved before it is returned, so the next call for this channel finds it in
        // the first branch.
        settings.updateSettings(item.channel, SetTextAction(path))
        return path
    }

    /** Returns the build recorded as active in the settings of [channel], or null if none. */
    fun getChannelBuild(channel: ChannelKey): String? =
        settings.loadSettings(channel)?.launcher?.activeBuild

    suspend fun setActiveBuild(channel: ChannelKey, activeBuild: String) {
        settings.updateSettings(channel, SetBuildAction(activeBuild))
    }

    private suspend fun applyItem(item: AppItem, activate: Boolean) {
        val appExtras = item.item.extras
            ?: error(strings[0])
        val instanceName = resolveInstallPath(item)
        val fm = helper.findInstallFile(File(item.installPath))
        val active = getChannelBuild(item.channel).orEmpty()
        val args: List<String>
        val chosenBuild: String

        // There are four outcomes. Activating the build that is already active does nothing.
        // Activating when another build is active uses switchArgs. Activating with no active build
        // uses activateArgs. Deactivating runs deactivateArgs and clears the active build to "",
        // but only when this exact build is the active one; otherwise it returns without running
        // anything.
        if (activate) {
            if (active.isNotEmpty()) {
                Logger.info(strings[34] + active)
                Logger.info(strings[10] + item.item.build)
                if (active == item.item.build) {
                    Logger.info(strings[8])
                    return
                }
                args = appExtras.switchArgs
                chosenBuild = item.item.build
            } else {
                Logger.info(strings[23])
                args = appExtras.activateArgs
                chosenBuild = item.item.build
            }
        } else {
            if (active.isEmpty()) {
                Logger.info(strings[31])
                return
            }
            Logger.info(strings[29] + active)
            Logger.info(strings[26] + item.item.build)
            if (active != item.item.build) {
                Logger.info(strings[32])
                return
            }
            args = appExtras.deactivateArgs
            chosenBuild = ""
        }

        // The active build is saved before the process starts. A failed run is only logged below,
        // so the saved state changes even when the run fails.
        setActiveBuild(item.channel, chosenBuild)
        val resolvedArgs = helper.replaceHiveInArgs(args, instanceName)
        // Each run gets its own log file in the data directory, named from the current time and
        // passed to the tool as its last argument.
        val logPath = ToolboxPaths.getDataDirectory()
            .resolveFile(strings[5] + DateTimeFormatter.ofPattern(strings[24]).format(LocalDateTime.now()) + strings[4])
        val finalArgs = resolvedArgs + listOf(strings[27] + logPath)
        // Throwable is caught, so a failure in the run does not reach the pipeline caller or the
        // task cleanup.
        try {
            ProcessRunner.runWithTimeout(fm, finalArgs)
        } catch (e: Throwable) {
            Logger.c(e, strings[1])
        }
    }

    /** Deactivates [item] while showing an indeterminate task. */
    private suspend fun uninstall(item: AppItem) {
        val title: String = i18n.tr(strings[22], item.item.displayName)
        val details: String = i18n.tr(strings[2])
        val info = TaskInfo(title, details)
        Logger.info(info.title)
        val task = dialogs.startTask(info, ProgressType.INDETERMINATE)
        try {
            applyItem(item, false)
        } finally {
            // finally marks the task done even when applyItem throws, for example from error(...)
            // or a settings update.
            task.setProgress(1L)
            task.complete()
        }
    }

    /** Activates [item] while showing an indeterminate task. */
    private suspend fun install(item: AppItem) {
        Logger.info(strings[28] + item.item.displayName + strings[7])
        val title: String = i18n.tr(strings[6], item.item.displayName)
        val details: String = i18n.tr(strings[16])
        val info = TaskInfo(title, details)
        val task = dialogs.startTask(info, ProgressType.INDETERMINATE)
        try {
            applyItem(item, true)
        } finally {
            task.setProgress(1L)
            task.complete()
        }
    }

    companion object {
        /**
         * Both are built once for the class and shared by all instances.
         */
        private val strings: Array<String> = decodeStrings()
        private val helper = ToolLocator()

        // Two packed blocks of length-prefixed chunks, each decoded with its own key.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(36)
            var count = 0
            // Each Triple holds packed data, the length of the first chunk and a key. After each
            // chunk, the character at the next offset gives the following chunk's length, and
            // offset++ steps over that character. Chunks from both blocks fill result in order.
            for ((data, firstLength, key) in listOf(Triple("", '\u0013', 120), Triple("", '/', 82))) {
                var offset = -1
                var length = firstLength.code
                while (true) {
                    offset++
                    result[count++] = decode(key, maskShort(data.substring(offset, offset + length)))
                    offset += length
                    if (offset >= data.length) break
                    length = data[offset].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only one-character chunks get an extra XOR with 0x27. Longer chunks pass through
         * unchanged.
         */
        private fun maskShort(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions, so position 8 uses the same mask as position
                // 1, combined with the block key.
                val mask = when (i % 7) {
                    0 -> 48
                    1 -> 49
                    2 -> 27
                    3 -> 72
                    4 -> 27
                    5 -> 83
                    else -> 39
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
