/*
 * Manages where an installed item's OS link helper path is kept, with subclasses supplying the
 * actual path through getItemHelperPathImpl. storeItemHelperPath computes the path and writes it
 * to a ".symlink" marker file in the item's install directory. retrieveItemHelperPath reads that
 * marker once and then deletes it, so it should run after a store to get back the remembered value
 * instead of a recomputed one. The install-step, uninstall and reset overrides only delegate to
 * ApplicationHandler, while migrateOsLinks, cleanupOsLinks and getLinkRelativePath are empty or
 * null hooks for subclasses.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.applicationHandler.InstallStage
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import java.io.File
import kotlinx.coroutines.runBlocking

abstract class OSLinks(protected val channelSettings: ChannelSettingsManagerBase) : ApplicationHandler {

    protected fun storeItemHelperPath(item: LocalFeedItem): String {
        // Uses the current link name, so a later retrieve returns this exact value even if the
        // name would resolve differently by then.
        val itemHelperPath = getItemHelperPathImpl(item, getItemLinkName(item))

        getItemHelperPathHolder(File(item.installDir)).writeText(itemHelperPath)
        return itemHelperPath
    }

    protected fun retrieveItemHelperPath(item: LocalFeedItem): String {
        val itemHelperPathHolder = getItemHelperPathHolder(File(item.installDir))
        // A missing marker, or one of 1024 bytes or more, is not read; the path is recomputed
        // instead.
        val result = if (itemHelperPathHolder.exists() && itemHelperPathHolder.length() < 1024) {
            itemHelperPathHolder.readText()
        } else {
            getItemHelperPathImpl(item, getItemLinkName(item))
        }
        // Deleted on both branches, so a second retrieve without a new store recomputes the path.
        itemHelperPathHolder.delete()
        return result
    }

    protected open fun getItemLinkName(item: LocalFeedItem): String {
        return item.feedItem.name
    }

    protected abstract fun getItemHelperPathImpl(item: LocalFeedItem, linkName: String): String

    // Marker file inside the item directory that remembers the stored helper path
    private fun getItemHelperPathHolder(dir: File): File {
        return File(dir, ".symlink")
    }

    open fun migrateOsLinks() {
    }

    open fun cleanupOsLinks() {
    }

    protected fun getCustomName(item: LocalFeedItem): String {
        // Blocks the calling thread until settings load; missing settings or a null custom name
        // give an empty string.
        return runBlocking { channelSettings.loadChannelSettings(item) }?.customName ?: ""
    }

    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        val appDir = baseImageFeedItem.applicationDir
        // Removes the marker so a patched image does not carry over a stale helper path.
        getItemHelperPathHolder(appDir).delete()
        val feedItemFile = LocalFeedItem.getFeedItemFile(appDir)
        if (feedItemFile.exists()) {
            feedItemFile.delete()
        }
    }

    /**
     * Default has no relative link path; the base name defaults to the item's link name.
     */
    open fun getLinkRelativePath(item: LocalFeedItem, baseName: String = getItemLinkName(item)): String? {
        return null
    }

    override fun cleanupInstallStep(stage: InstallStage, item: LocalFeedItem,
        step: AdditionalInstallStep, tempDir: File, logsDir: File) {
        super.cleanupInstallStep(stage, item, step, tempDir, logsDir)
    }

    override fun cleanupInstallStepCommand(stage: InstallStage, item: LocalFeedItem,
        step: AdditionalInstallStep, command: Command, tempDir: File, logsDir: File) {
        super.cleanupInstallStepCommand(stage, item, step, command, tempDir, logsDir)
    }

    override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
        super.onApplicationBeforeUninstall(item)
    }

    override fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep {
        return super.processInstallStep(stage, item, step, tempDir, logsDir)
    }

    override fun processInstallStepCommand(stage: InstallStage, item: LocalFeedItem,
        step: AdditionalInstallStep, command: Command, tempDir: File, logsDir: File): Command {
        return super.processInstallStepCommand(stage, item, step, command, tempDir, logsDir)
    }

    override suspend fun reset(item: LocalFeedItem) {
        super.reset(item)
    }
}
