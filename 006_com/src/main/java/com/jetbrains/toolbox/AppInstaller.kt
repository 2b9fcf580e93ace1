/*
 * Reacts to item events by activating or deactivating an item's build and running its installer.
 * Added and changed items that yield a package are activated, started items are deactivated, and
 * removed or failed items are ignored. Activation first gets a label for the item's channel,
 * reusing the stored one or assigning the first free name. It then compares the channel's recorded
 * active build with the item's G() value and records the new active build. Finally it runs the
 * install file with substituted arguments plus a timestamped log-file argument, under a progress
 * report that is closed in every case.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.LinkedHashSet
import org.tinylog.kotlin.Logger

internal class AppInstaller(
    private val strings: FeedbackSender,
    private val repository: ItemRepository,
    private val taskRunner: ErrorReporter2,
) : UpdateListener() {
    override val stepName: String
        get() = Strings.stepName

    /**
     * Every handler that acts returns early when P() gives null, because activateItem would
     * otherwise throw for missing installer options.
     */
    private fun hasPackage(item: InstalledItem): Boolean {
        val baseItem = item.baseItem
        val pkg = baseItem.P()
        return pkg != null
    }

    override suspend fun onItemAdded(item: InstalledItem) {
        // Check if item has a package
        if (!hasPackage(item)) {
            return
        }
        showInstallDialog(item)
    }

    override suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem) {
        // Check if item has a package
        if (!hasPackage(item)) {
            return
        }
        showInstallDialog(item)
    }

    override suspend fun onItemRemoved(item: InstalledItem) {}

    /**
     * A started item goes through the deactivation path, not activation.
     */
    override suspend fun onItemStarted(item: InstalledItem) {
        // Check if item has a package
        if (!hasPackage(item)) {
            return
        }
        showUpdateDialog(item)
    }

    override suspend fun onItemFailed(item: InstalledItem) {}

    /**
     * Only the first entry seen for each channel name of the matching type counts, so later
     * entries for the same channel are skipped. Null settings or a null channel name add nothing,
     * and insertion order is kept.
     */
    fun getBuildNames(applicationType: String): Set<String> {
        val seen = LinkedHashSet<String>()
        val names = LinkedHashSet<String>()
        repository.b().forEach { entry ->
            if (entry.getName() == applicationType && !seen.contains(entry.getChannelName())) {
                seen.add(entry.getChannelName())
                strings.getSettings(entry)?.let { settings ->
                    helper.getChannelName(settings)?.let { names.add(it) }
                }
            }
        }
        return names
    }

    /** Returns the first name not yet taken by a channel of the given application type. */
    fun findFreeName(applicationType: String): String {
        val existing = getBuildNames(applicationType)
        // The empty name is tried first. Only when it is taken are prefixed numbers tried: with
        // the empty name and prefix0 taken, the result is prefix1.
        if (!existing.contains("")) {
            return ""
        }
        // The range is inclusive, giving 100000 numbered candidates. If all of them are taken, the
        // exception lists the existing names.
        for (i in 0..99999) {
            val name = "${Strings.freeNamePrefix}${i}"
            if (!existing.contains(name)) {
                return name
            }
        }
        throw IllegalStateException(
            "${Strings.noFreeNameError}${existing.joinToString()}"
        )
    }

    suspend fun resolveLabel(item: InstalledItem): String {
        // A name already found in the channel's settings is returned unchanged, so a new name is
        // only picked when none is found.
        val existing = helper.getChannelName(strings.getSettings(item))
        if (existing != null) {
            return existing
        }

        val name = findFreeName(item.getName())
        Logger.info("${Strings.labelAssignedLog}${name}'")
        // The chosen name is handed to updateSettings for the item's channel before it is
        // returned.
        strings.updateSettings(item.channel, ProfileNameUpdater(name))
        return name
    }

    /** Returns the active build for the given channel, if present. */
    fun getActiveBuild(channel: Channel): String? =
        strings.getSettings(channel)?.i()?.b()

    suspend fun setActiveBuild(channel: Channel, activeBuild: String) {
        strings.updateSettings(channel, ProfileNameUpdater2(activeBuild))
    }

    private suspend fun activateItem(item: InstalledItem, activate: Boolean) {
        val baseItem: BaseItem = item.baseItem
        val installerOptions = baseItem.P()
            ?: throw IllegalStateException(Strings.missingOptionsError)
        val label = resolveLabel(item)
        val installFile = helper.findUniqueFile(File(item.getInstallPath()))

        // A null active build becomes empty, so the when below treats "none recorded" and empty
        // alike.
        val prevActiveBuild = getActiveBuild(item.channel).orEmpty()

        // With active build X and item build Y, activating returns if X equals Y and otherwise
        // uses b(). Activating with nothing recorded uses a(). Deactivating returns if nothing is
        // recorded or X differs from Y. When X equals Y, deactivating uses c() and clears the
        // active build to empty.
        val pairToSet = when {
            activate && prevActiveBuild.isNotEmpty() -> {
                Logger.info("${Strings.activateCurrentBuildLog}${prevActiveBuild}")
                Logger.info("${Strings.activateNewBuildLog}${baseItem.G()}")
                if (prevActiveBuild == baseItem.G()) {
                    Logger.info(Strings.alreadyActiveLog)
                    return
                }
                installerOptions.b() to baseItem.G()
            }

            activate -> {
                Logger.info(Strings.firstActivationLog)
                installerOptions.a() to baseItem.G()
            }

            prevActiveBuild.isEmpty() -> {
                Logger.info(Strings.nothingActiveLog)
                return
            }

            else -> {
                Logger.info("${Strings.deactivateCurrentBuildLog}${prevActiveBuild}")
                Logger.info("${Strings.deactivateItemBuildLog}${baseItem.G()}")
                if (prevActiveBuild != baseItem.G()) {
                    Logger.info(Strings.otherBuildActiveLog)
                    return
                }
                installerOptions.c() to ""
            }
        }

        val args = pairToSet.first
        val newActiveBuild = pairToSet.second

        // The new active build is recorded before the process runs. It stays recorded even if the
        // run fails, since that failure is only logged.
        setActiveBuild(item.channel, newActiveBuild)

        // The log file sits under AppEnvironment.a() and its name holds the current time formatted
        // with the pattern, so separate runs get distinct names when their times format
        // differently.
        val commandLine =
            (helper.substituteHive(args, label) +
                    listOf(
                        "${Strings.logFileArgPrefix}${
                            FileUtils.resolveChild(
                                AppEnvironment.a(),
                                "${Strings.logFileNamePrefix}${
                                    DateTimeFormatter.ofPattern(Strings.logTimestampPattern).format(LocalDateTime.now())
                                }${Strings.logFileNameSuffix}",
                            )
                        }",
                    ))

        // Any exception from running the install file is caught and logged here, so callers never
        // see it.
        kotlin.runCatching {
            FileCopier.execute(installFile, commandLine)
        }.onFailure { err ->
            Logger.c(err, Strings.runFailedLog)
        }
    }

    private suspend fun showUpdateDialog(item: InstalledItem) {
        val text = ProgressText(getI18n().tr(Strings.deactivateProgressTitle, item.baseItem.l()), getI18n().tr(Strings.deactivateProgressDetail))
        Logger.info(text.a())
        val progress = taskRunner.reportProgress(text, Priority.INDETERMINATE)
        // The finally block calls b(1L) and c() on the progress even when activateItem returns
        // early or throws.
        try {
            activateItem(
                item = item,
                activate = false
            )
        } finally {
            progress.b(1L)
            progress.c()
        }
    }

    private suspend fun showInstallDialog(item: InstalledItem) {
        Logger.info("${Strings.activateLogPrefix}${item.baseItem.l()}${Strings.activateLogSuffix}")

        val text = ProgressText(getI18n().tr(Strings.activateProgressTitle, item.baseItem.l()), getI18n().tr(Strings.activateProgressDetail))
        val progress = taskRunner.reportProgress(text, Priority.INDETERMINATE)
        try {
            activateItem(
                item = item,
                activate = true
            )
        } finally {
            progress.b(1L)
            progress.c()
        }
    }

    companion object {
        /**
         * One ToolDetector is held in the companion and shared by every AppInstaller.
         */
        private val helper = ToolDetector()
    }
}
