/*
 * Keeps one active build per channel in step with item lifecycle events: additions and changes
 * activate a build, starts deactivate it, and removals and updates do nothing. Each event for an
 * item that has install arguments runs inside an indeterminate progress task and goes through
 * applyActivation. That method compares the channel's recorded active build with the item's path
 * and picks first, subsequent or uninstall arguments. It then records the new active build and
 * runs an external process. Channel names come from stored build info or are allocated once and
 * persisted.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ChannelInfo
import org.tinylog.b.VX
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class BuildManager(
    private val buildRepository: FileSettingsStore,
    private val settings: com.jetbrains.toolbox.ItemLists,
    private val taskScheduler: com.jetbrains.toolbox.ProgressTaskManager
) :
    ItemProcessor() {
    companion object {
        /**
         * A null info and a missing name both give null, which callers treat as no name assigned
         * yet.
         */
        private fun channelNameOf(info: ChannelInfo?): String? = info?.channelName

        /**
         * Returns the absolute form of the install directory itself, and ProcessRunner is run with
         * this File.
         */
        private fun executableIn(installDir: File): File = installDir.absoluteFile

        /**
         * The channel directory is appended as the last argument, after all install arguments.
         */
        private fun expandArguments(arguments: List<String>, path: String): List<String> = arguments + path
    }

    override val title: String
        get() = strings[11]

    override suspend fun onItemRemoved(item: InstalledItem) {
        // no-op
    }

    override suspend fun onItemUpdated(item: InstalledItem) {
        // no-op
    }

    override suspend fun onItemAdded(item: InstalledItem) {
        if (!isInstalled(item)) {
            return
        }

        activate(item)
    }

    override suspend fun onItemStarted(item: InstalledItem) {
        if (!isInstalled(item)) {
            return
        }

        deactivate(item)
    }

    override suspend fun onItemChanged(
        item: InstalledItem,
        previous: InstalledItem
    ) {
        if (!isInstalled(item)) {
            return
        }

        activate(item)
    }

    /**
     * Every lifecycle hook skips items without install arguments, so those items never reach
     * applyActivation's error branch.
     */
    private fun isInstalled(item: InstalledItem) =
        item.settings.installArguments != null

    /**
     * Visits detected items of the given type, looking up each channel id once, and collects the
     * channel names stored for them. Channels with no build info or no name add nothing, and the
     * order follows detectedItems.
     */
    fun getPathsByType(application_type: String): Set<String> {
        val paths = LinkedHashSet<String>()
        val names = LinkedHashSet<String>()

        for (application in settings.detectedItems) {
            // `paths` holds channel ids, so a channel listed by several items is looked up only
            // once.
            if (application.itemName == application_type && !paths.contains(application.channelId)) {
                paths.add(application.channelId)
                val iterationMetadata = buildRepository.buildFor(application)
                if (iterationMetadata != null) {
                    val path = channelNameOf(iterationMetadata)

                    if (path != null) {
                        names.add(path)
                    }

                }
            }
        }

        return names
    }

    // "" while no channel of this type uses it, otherwise the first numbered name still free.
    fun uniqueName(application_type: String): String {
        val names = getPathsByType(application_type)
        if (!names.contains("")) {
            return ""
        }

        // Tries 100000 candidates in order. For example, with names {"", strings[13]+"0"} the
        // result is strings[13]+"1".
        for (i in 0..99999) {
            val name = "${strings[13]}$i"
            if (!names.contains(name)) {
                return name
            }
        }

        // Reached only when all candidates are taken, and error throws IllegalStateException
        // listing the names in use.
        val msg = "${strings[27]}${names.joinToString()}"
        error(msg)
    }

    suspend fun setActiveBuild(channel: ChannelDescriptor, activeBuild: String) {
        buildRepository.update(channel) { it.withActiveBuild(activeBuild) }
    }

    suspend fun resolvePath(item: InstalledItem): String {
        val metadata = buildRepository.buildFor(item)
        val channelName = channelNameOf(metadata)
        if (channelName != null) {
            return channelName
        }

        // The name is stored after it is allocated, so later calls for the same channel read it
        // back instead of allocating again.
        val path = uniqueName(item.itemName)
        VX.j.b("${strings[5]}$path'")
        buildRepository.update(item.channel) { it.withChannelName(path) }
        return path
    }

    fun getInstalledVersion(channel: ChannelDescriptor): String? {
        val version = buildRepository.getInstalledVersion(channel)
        val activeBuild = version?.buildMetadata?.activeBuild
        return activeBuild
    }

    private suspend fun applyActivation(
        item: InstalledItem,
        activate: Boolean
    ) {
        val info = item.settings.installArguments
        if (info == null) {
            error(strings[10])
        }

        val dir = resolvePath(item)
        val path = File(item.installPath)
        val exePath = executableIn(path)

        // An empty string means no active build, both when nothing is recorded and after a
        // deactivation.
        val build = getInstalledVersion(item.channel) ?: ""

        val nowOn: List<String>
        val newBuild: String
        // On activation, an equal build means there is nothing to do, another active build uses
        // the subsequent arguments, and no active build uses the first-install arguments.
        // Deactivation acts only when the active build is this item's path.
        if (activate) {
            if (build.isNotEmpty()) {
                VX.j.b("${strings[4]}$build")
                VX.j.b("${strings[26]}${item.settings.path}")
                // this build is already the active one
                if (build == item.settings.path) {
                    VX.j.b(strings[25])
                    return
                }

                nowOn = info.subsequentInstallArguments
                newBuild = item.settings.path
            } else {
                VX.j.b(strings[23])
                nowOn = info.firstInstallArguments
                newBuild = item.settings.path
            }
        } else {
            if (build.isEmpty()) {
                VX.j.b(strings[16])
                return
            }

            VX.j.b("${strings[24]}$build")
            VX.j.b("${strings[3]}${item.settings.path}")
            // only the build that is currently active gets deactivated
            if (build != item.settings.path) {
                VX.j.b(strings[15])
                return
            }

            nowOn = info.uninstallArguments
            newBuild = ""
        }

        // The new active build is stored before the process runs, and a failure is only logged, so
        // the recorded state stays changed even if the command fails.
        setActiveBuild(item.channel, newBuild)
        // The command is the chosen arguments, then the channel directory, then one argument
        // pointing to a file under dataDirectory() whose name carries the current time in a
        // pattern taken from strings.
        val command = expandArguments(nowOn, dir) + listOf(
            "${strings[14]}${
                resolveIn(
                    dataDirectory(),
                    "${strings[12]}${DateTimeFormatter.ofPattern(strings[6]).format(LocalDateTime.now())}${strings[29]}"
                )
            }"
        )
        try {
            ProcessRunner.execute(exePath, command)
        } catch (ex: Throwable) {
            VX.j.c(ex, strings[2])
        }
    }

    private suspend fun deactivate(item: InstalledItem) {
        val deactivate = "${strings[9]}${item.settings.name}${strings[1]}"
        VX.j.b(deactivate)
        val t = taskScheduler.startTask(deactivate, ProgressMode.INDETERMINATE)

        // The finally block adds the single step and waits for the task even when applyActivation
        // throws, so the task always finishes.
        try {
            applyActivation(item, activate = false)
        } finally {
            t.addSteps(1)
            t.awaitFinish()
        }
    }

    private suspend fun activate(item: InstalledItem) {
        val activate = "${strings[18]}${item.settings.name}${strings[0]}"
        VX.j.b(activate)
        val t = taskScheduler.startTask(activate, ProgressMode.INDETERMINATE)

        try {
            applyActivation(item, activate = true)
        } finally {
            t.addSteps(1)
            t.awaitFinish()
        }
    }
}
