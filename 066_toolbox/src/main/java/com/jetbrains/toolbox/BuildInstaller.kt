package com.jetbrains.toolbox

import com.jetbrains.toolbox.data.ChannelSettings
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Executes post-install/uninstall hooks for installed items.
 * Maintains mappings between local builds and channel versions.
 */
class BuildInstaller(
    private val store: FileSettingsStore,
    private val itemRepository: InstalledItemRepository,
    private val progressReporter: Notifier,
) : ItemStageHandler() {

    override suspend fun onStart(item: InstalledItem) {
        if (!hasLocalBuild(item)) return
        installItem(item)
    }


    override suspend fun onUpdate(item: InstalledItem, previous: InstalledItem) {
        if (!hasLocalBuild(item)) return
        installItem(item)
    }

    override suspend fun onError(item: InstalledItem) {
    }

    override suspend fun onFinish(item: InstalledItem) {
        if (!hasLocalBuild(item)) return
        uninstallItem(item)
    }

    override suspend fun onRemove(item: InstalledItem) {
    }

    override fun getTitle(): String = strings[17]
    private fun hasLocalBuild(item: InstalledItem): Boolean = item.details.scriptHooks != null

    companion object {
        private val KEY_TABLE = intArrayOf(11, 76, 43, 67, 84, 71, 86)
        private val strings: Array<String> = decodeAll()

        // Each block is a sequence of length-prefixed segments; the first segment's length is given separately
        private fun decodeAll(): Array<String> {
            val decoded = ArrayList<String>(36)
            for ((data, firstLength, key) in listOf(
                Triple("", 16, 54),
                Triple("", 15, 15),
            )) {
                var segmentLength = firstLength
                var offset = 0
                while (true) {
                    decoded += decode(key, unmask(data.substring(offset, offset + segmentLength)))
                    offset += segmentLength
                    if (offset >= data.length) break
                    segmentLength = data[offset].code
                    offset++
                }
            }
            return decoded.toTypedArray()
        }

        private fun unmask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor KEY_TABLE[i % 7])).toChar()
            }
            return String(chars).intern()
        }

        private fun settingsKeyOf(settings: ChannelSettings?): String? = settings?.settingsKey

        private fun launcherIn(installDir: File): File = installDir.listFiles()?.singleOrNull() ?: installDir

        private fun withName(args: List<String>, name: String): Collection<String> = args.map { it.format(name) }
    }

    /**
     * Gathers the settings keys of installed items of the application, one item per channel label.
     * Searches all items in the item repository for those matching the given application type.
     *
     * @param applicationType type of application to search
     * @return set of settings keys in use for this application
     */
    fun collectNames(applicationType: String): Set<String> {
        val uniqueItemKeys = mutableSetOf<String>()
        val uniqueNames    = mutableSetOf<String>()

        for (item in itemRepository.installedItems()) {
            if (item.displayName == applicationType && uniqueItemKeys.add(item.channelLabel)) {
                val channelStore = store.loadSettings(item)
                if (channelStore != null) {
                    settingsKeyOf(channelStore)?.let(uniqueNames::add)
                }
            }
        }
        return uniqueNames
    }

    /**
     * Generates the next unique settings key for a new installation of the given application type.
     * Avoids name collisions by trying numbered suffixes.
     *
     * @param applicationType type for which to generate a new name
     * @return a unique name for this application installation
     */
    fun nextUniqueName(applicationType: String): String {
        val strings = strings
        val existingNames = collectNames(applicationType)
        if ("" !in existingNames) return ""

        for (counter in 0 until 100_000) {
            val candidate = "${strings[15]}$counter"
            if (candidate !in existingNames) return candidate
        }
        throw IllegalStateException(strings[2] + existingNames.joinToString())
    }

    /**
     * Resolves the settings key (unique name) for a given item, or creates a new one if none exists.
     * A newly generated name is persisted in the settings.
     *
     * @param item application item for which to resolve the name
     * @return resolved settings key (unique build name)
     */
    suspend fun resolveName(item: InstalledItem): String {
        val strings = strings
        val existingKey = settingsKeyOf(store.loadSettings(item))
        if (existingKey != null) {
            return existingKey
        }
        val generated = nextUniqueName(item.displayName)
        Logger.info("${strings[21]}$generated'")
        store.updateSettings(item.channel) { it.withSettingsKey(generated) }
        return generated
    }

    /**
     * Retrieves the currently mapped build version for the given channel.
     *
     * @param channel application channel
     * @return build version string or null if not mapped
     */
    fun getChannelVersion(channel: Channel2): String? = store.loadSettings(channel)?.buildMapping?.build

    /**
     * Updates the build mapping for a given channel in the settings store.
     *
     * @param channel application channel
     * @param activeBuild new build version string to activate for this channel
     */
    suspend fun setChannelBuild(channel: Channel2, activeBuild: String) {
        store.updateSettings(channel) { it.withActiveBuild(activeBuild) }
    }

    /**
     * Activates or deactivates a specific build/item by updating mappings and running an installer or uninstaller script.
     *
     * @param item the item (build) to activate/deactivate
     * @param enable true to enable/activate, false to deactivate
     */
    private suspend fun setActive(item: InstalledItem, enable: Boolean) {
        val strings = strings
        val hook = item.details.scriptHooks
            ?: error(strings[16])
        val prefKey = resolveName(item)
        val scriptFile = launcherIn(File(item.key))
        val currentVersion = getChannelVersion(item.channel) ?: ""

        val (script, targetVersion) = if (enable) {
            if (currentVersion.isNotEmpty()) {
                Logger.info("${strings[7]}${currentVersion}")
                Logger.info("${strings[14]}${item.details.build}")
                if (currentVersion == item.details.build) {
                    Logger.info(strings[24])
                    return
                }
                hook.switchArgs to item.details.build
            } else {
                Logger.info(strings[20])
                hook.activateArgs to item.details.build
            }
        } else {
            if (currentVersion.isEmpty()) {
                Logger.info(strings[18])
                return
            }
            Logger.info(strings[28] + currentVersion)
            Logger.info(strings[6] + item.details.build)
            if (currentVersion != item.details.build) {
                Logger.info(strings[29])
                return
            }
            hook.deactivateArgs to ""
        }

        setChannelBuild(item.channel, targetVersion)
        val filled = withName(script, prefKey)
        val logFile = FileUtils.resolveFile(
            DataDirectory.getDataDir(),
            strings[12] +
                    DateTimeFormatter.ofPattern(strings[22]).format(LocalDateTime.now()) +
                    strings[30]
        )
        val args = filled + listOf(strings[13] + logFile)
        runCatching {
            PermissionManager.executeWithTimeout(scriptFile, args)
        }.onFailure { Logger.c(it, strings[19]) }
    }

    /**
     * Handles uninstallation of the given item and triggers UI progress display.
     *
     * @param item installed item being uninstalled
     */
    private suspend fun uninstallItem(item: InstalledItem) {
        val message = i18n.tr(strings[9], item.details.name)
        val title = i18n.tr(strings[23])
        val cfg = ConfigValue(message, title)
        Logger.info(cfg.message)
        val progress = progressReporter.showProgress(cfg, ProgressMode.INDETERMINATE)
        try {
            setActive(item, false)
        } finally {
            progress.advance(1L)
            progress.close()
        }
    }

    /**
     * Handles installation (activation) of the given item and triggers UI progress display.
     *
     * @param item installed item to activate
     */
    private suspend fun installItem(item: InstalledItem) {
        val strings = strings
        Logger.info(strings[33] + item.details.name + strings[10])
        val message = i18n.tr(strings[32], item.details.name)
        val title  = i18n.tr(strings[4])
        val cfg = ConfigValue(message, title)
        val progress = progressReporter.showProgress(cfg, ProgressMode.INDETERMINATE)
        try {
            setActive(item, true)
        } finally {
            progress.advance(1L)
            progress.close()
        }
    }
}
