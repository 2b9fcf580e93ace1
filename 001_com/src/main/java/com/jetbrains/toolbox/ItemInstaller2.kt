/*
 * Reacts to tool lifecycle events by running a tool's activation or deactivation command, only for
 * tools whose settings carry activation arguments. Add and update events lead to
 * activateWithNotice and start events to deactivateWithNotice. Each of these registers an
 * indeterminate background task and calls setActivated. setActivated compares the build stored as
 * active for the channel with the item's build to choose the arguments, records the new active
 * build, then runs the detected executable with a timeout.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.kotlin.Logger

class ItemInstaller2(
    private val installStore: FileSettingsStore,
    private val itemRepository: InstalledToolsProvider,
    private val dialogService: BackgroundTaskManager,
) : ItemHandler() {
    /**
     * These are shared by every instance and are lateinit, so reading one before it is assigned
     * throws UninitializedPropertyAccessException.
     */
    companion object {
        private lateinit var strings: Array<String>
        private lateinit var toolDetector: ToolDetector
    }

    override val name: String
        get() = strings[10]

    /**
     * Non-null activation arguments are the only gate checked by the add, update and start
     * handlers.
     */
    private fun hasChannelBuilds(item: InstalledTool): Boolean {
        return item.settings.activationArguments != null
    }

    override suspend fun onItemAdded(item: InstalledTool) {
        if (!hasChannelBuilds(item)) return
        activateWithNotice(item)
    }

    override suspend fun onItemUpdated(item: InstalledTool, previous: InstalledTool) {
        if (!hasChannelBuilds(item)) return
        activateWithNotice(item)
    }

    override suspend fun onItemPrepared(item: InstalledTool) {}

    /**
     * A start event deactivates the current build rather than activating one.
     */
    override suspend fun onItemStarted(item: InstalledTool) {
        if (!hasChannelBuilds(item)) return
        deactivateWithNotice(item)
    }

    override suspend fun onItemRestored(item: InstalledTool) {}

    /**
     * Settings are loaded once per distinct channelName among detected tools with this name.
     * Entries with no settings or no channel name add nothing, and LinkedHashSet keeps encounter
     * order.
     */
    fun getInstallPathsByType(applicationType: String): Set<String> {
        val occupied = LinkedHashSet<String>()
        val allocated = LinkedHashSet<String>()
        itemRepository.getDetectedTools().forEach { entry ->
            if (entry.name != applicationType) return@forEach
            if (!occupied.contains(entry.channelName)) {
                occupied.add(entry.channelName)
                val settings = installStore.loadSettings(entry)
                if (settings != null) {
                    val channelName = toolDetector.getChannelName(settings)
                    if (channelName != null) {
                        allocated.add(channelName)
                    }
                }
            }
        }

        return allocated
    }

    /**
     * The empty name is used when it is free. Otherwise the prefix is tried with 0, 1, and so on
     * up to 99999: if prefix+"0" and prefix+"1" are taken, prefix+"2" is returned. If all 100000
     * are taken, it throws with the occupied names listed.
     */
    fun findFreeInstallName(applicationType: String): String {
        val occupied = getInstallPathsByType(applicationType)
        if (!occupied.contains("")) {
            return ""
        }

        for (counter in 0..99999) {
            val name = strings[29] + counter
            if (!occupied.contains(name)) {
                return name
            }
        }

        throw IllegalStateException(strings[9] + occupied.joinToString())
    }

    fun getActiveBuild(channel: ShellLaunchersEvent): String? =
        installStore.readSettings(channel)?.options?.activeBuild

    /**
     * Deactivation passes an empty string here to clear the recorded build.
     */
    suspend fun setActiveBuild(channel: ShellLaunchersEvent, activeBuild: String) {
        installStore.writeSettings(channel) {
            SuffixSettingAction(activeBuild)
        }
    }

    internal suspend fun setActivated(item: InstalledTool, activate: Boolean) {
        // Missing activation arguments throw, so callers check hasChannelBuilds first.
        val config = item.settings.activationArguments ?: throw IllegalStateException(strings[24])
        // This runs before the active-build checks, so a name may be allocated and stored even
        // when the method returns early.
        val installPath = prepareInstallPath(item)
        val executable = toolDetector.findSingleFile(File(item.installPath))

        // A null stored value is treated as empty, meaning no build is active.
        val activeBuild = getActiveBuild(item.channel) ?: ""
        val (args, target) = if (activate) {
            when {
                activeBuild.isNotEmpty() -> {
                    Logger.info(strings[28] + activeBuild)
                    Logger.info(strings[2] + item.settings.build)
                    // When the same build is already active, no command runs.
                    if (activeBuild == item.settings.build) {
                        Logger.info(strings[27])
                        return
                    }

                    config.subsequentInstallArguments to item.settings.build
                }
                else -> {
                    Logger.info(strings[21])
                    config.firstInstallArguments to item.settings.build
                }
            }
        } else {
            if (activeBuild.isEmpty()) {
                Logger.info(strings[31])
                return
            }
            Logger.info(strings[13] + activeBuild)
            Logger.info(strings[5] + item.settings.build)
            // Only the build that is currently active gets uninstalled; any other active build is
            // left alone.
            if (activeBuild != item.settings.build) {
                Logger.info(strings[3])
                return
            }

            config.uninstallArguments to ""
        }

        // The new active build is written before the process runs, so it stays recorded even if
        // the command fails.
        setActiveBuild(item.channel, target)
        val processed = toolDetector.replaceHive(args, installPath)
        val formattedTime = DateTimeFormatter.ofPattern(strings[6]).format(LocalDateTime.now())
        // Adds one argument naming a file in the data directory whose name includes the formatted
        // current time.
        val commandLine = processed + listOf(
            strings[17] + FileUtils2.resolveFile(DataDirectory.getDataDirectory(), strings[20] + formattedTime + strings[0])
        )
        try {
            ProcessRunner.runWithTimeout(
                path = executable,
                arguments = commandLine
            )
        } catch (error: Throwable) {
            // Process errors are logged and swallowed, so callers see normal completion.
            Logger.c(error, strings[25])
        }
    }

    /**
     * A name already stored in the settings is reused. Otherwise a free name is allocated and
     * written with PrefixSettingAction, so later calls read it back.
     */
    suspend fun prepareInstallPath(item: InstalledTool): String {
        val activeSettings = installStore.loadSettings(item)
        val channelName = toolDetector.getChannelName(activeSettings)
        if (channelName != null) {
            return channelName
        }

        val freeName = findFreeInstallName(item.name)
        Logger.info(strings[11] + freeName + '\'')
        installStore.writeSettings(item.channel) {
            PrefixSettingAction(freeName)
        }
        return freeName
    }


    internal suspend fun deactivateWithNotice(item: InstalledTool) {
        val title = getI18n().tr(strings[19], item.settings.displayName)
        val description = getI18n().tr(strings[23])
        val entry = KeyValuePair(title, description)
        Logger.info(entry.key)
        val handle = dialogService.addTask(entry, TaskStatus.INDETERMINATE)
        try {
            setActivated(item, false)
        } finally {
            // Because this is in finally, the task still gets its step and is awaited when
            // setActivated throws.
            handle.addSteps(1L)
            handle.awaitCompletion()
        }
    }

    internal suspend fun activateWithNotice(item: InstalledTool) {
        Logger.info(strings[22] + item.settings.displayName + strings[26])
        val title = getI18n().tr(strings[15], item.settings.displayName)
        val description = getI18n().tr(strings[30])
        val entry = KeyValuePair(title, description)
        val handle = dialogService.addTask(entry, TaskStatus.INDETERMINATE)
        try {
            setActivated(item, true)
        } finally {
            handle.addSteps(1L)
            handle.awaitCompletion()
        }
    }

}
