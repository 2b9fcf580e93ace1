/*
 * Turns the tool manager's channel model and the catalog of available tools into read-only
 * StateFlows of descriptions, version lists, What's New entries and ordering, and passes install,
 * update and uninstall actions on to ToolManager. Derived flows recompute whenever the model, the
 * catalog, the settings ordering or the stored freshness map changes. Action methods read the
 * current `.value` snapshot of these sources rather than subscribing. Freshness marks are written
 * to StorageManager, and the can* methods estimate free disk space before a download or install.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.move
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import okio.Path

@Suppress("TooManyFunctions")
class LocalToolStateManager(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val downloadManager: DownloadManager,
    private val fileUtils: FileUtils,
    private val clock: Clock,
) : ToolStateManager {
    /**
     * Channel ids in user order, each paired with a ToolDescription. The pair is rebuilt whenever
     * either the ordering or the catalog changes, so release dates and What's New flags follow
     * catalog updates without any change to the channel.
     */
    private val orderedTools =
        getOrderedTools(toolManager, settingsManager)
            .combineStates(availableTools) { tools, availableTools ->
                tools.map { (id, state) -> id to ToolDescription.of(state, availableTools, clock) }
            }

    /**
     * Keyed by ChannelId and covering every channel in the model, whatever its ordering or hidden
     * flag; lookups by channel and by exact build both read this map.
     */
    private val allTools =
        toolManager.model.combineStates(availableTools) { toolModel, availableTools ->
            toolModel.mapValues { ToolDescription.of(it.value, availableTools, clock) }
        }

    /**
     * Lists catalog tools that have no ordered channel and are not hidden, sorted by
     * ApplicationType. Exclusion is by tool id, so a single installed channel removes that tool
     * from the list even when other versions are offered.
     */
    override suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList> =
        combineStates(
            availableTools,
            orderedTools,
            toolFreshness()
        ) { availableTools, orderedTools, toolFreshness ->
            AvailableToolsList(
                tools =
                    availableTools.tools.values
                        .filterNot { (tool, _) -> orderedTools.map { (_, ordered) -> ordered.toolId }.contains(tool.applicationType) || tool.applicationType.hidden }
                        .sortedBy { it.tool.applicationType }
                        .map { available ->
                            val freshnessPeriod = toolFreshness[available.tool.applicationType]
                            // Stored freshness wins; without it a period is derived from the
                            // launch date, and with neither the entry has no freshness.
                            AvailableToolsList.Tool(
                                toolId = available.tool.applicationType,
                                toolName = available.tool.name,
                                icon = available.stableToolBuild.version.icon,
                                vendor = available.tool.vendor?.name,
                                details = available.tool.description,
                                html = available.tool.productOverview?.htmlDescription,
                                freeForNonCommercialUse = available.tool.freeForNonCommercialUse,
                                launched = available.tool.launched?.date,
                                languages = available.tool.languages,
                                stableBuildNumber = available.stableToolBuild.build.id,
                                stableVersionName = available.stableVersionWithBuilds.version.name,
                                freshness = freshnessPeriod.orMaybeConstructFromNowOn(available.tool.launched?.date)
                            )
                        },
                fromTbe = availableTools.fromTbe
            )
        }

    /**
     * Uses the launch date, not the clock: a launch date D yields an Unseen period at 00:00 UTC on
     * D plus Freshness.Unseen.days.
     */
    private fun FreshnessPeriod?.orMaybeConstructFromNowOn(launchDate: LocalDate?): FreshnessPeriod? =
        if (this == null && launchDate != null) {
            FreshnessPeriod(
                Freshness.Unseen,
                launchDate
                    .plus(Freshness.Unseen.days)
                    .atStartOfDayIn(TimeZone.UTC)
            )
        } else {
            // A stored period is returned as is even when the launch date is null, so null plus
            // null gives null.
            this
        }

    /**
     * A null toolId returns the shared flow unchanged. Otherwise the flow keeps only channels of
     * that tool, in the same user order.
     */
    override suspend fun getOrderedTools(toolId: ApplicationType?): StateFlow<List<Pair<ChannelId, ToolDescription>>> =
        toolId?.let { id -> orderedTools.mapState { tools -> tools.filter { it.second.toolId == id } } } ?: orderedTools

    /**
     * Emits null while the channel is absent from the model, for example after uninstall.
     */
    override suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?> = allTools.mapState { it[channelId] }

    /**
     * Emits null when the channel is unknown. A channel whose tool is missing from the catalog
     * also resolves to null through the private lookup.
     */
    @Suppress("MaxLineLength")
    override suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?> =
        availableTools.combineStates(
            toolManager.model
        ) { availableTools, toolModel ->
            val channelState = toolModel[channelId] ?: return@combineStates null
            val availableTool = availableTools.tools[channelState.tool.toolId]
            getWhatsNew(channelState, availableTool)
        }

    /**
     * An exact build-number match is tried first. If no build matches, or the matching build has
     * no entry, the version with the same name is tried. Example: build 2.1.5 with no notes, in
     * version "2.1" with notes, gives the notes of "2.1".
     */
    private fun getWhatsNew(
        channelState: ChannelState,
        availableTool: ToolWithVersions?,
    ): WhatsNew? {
        // first try finding WhatsNew in builds
        return availableTool?.versions
            ?.asSequence()
            ?.flatMapIterable { it.builds }
            ?.firstOrNull { it.id == channelState.tool.buildNumber }
            ?.whatsNew
            // then try finding WhatsNew in versions
            ?: availableTool
                ?.versions
                ?.asSequence()
                ?.firstOrNull {
                    it.version.name == channelState.tool.versionName
                }?.version
                ?.whatsNew
    }

    /**
     * Emits null for any tool, version and build combination the catalog does not contain.
     */
    override suspend fun getAvailableToolBuild(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber,
    ): StateFlow<ToolBuild?> {
        return availableTools.mapState { availableTools ->
            availableTools.get(toolId, versionName, buildNumber)
        }
    }

    /**
     * Emits null when the tool is not in the catalog; versions keep catalog order.
     */
    override suspend fun getAvailableVersions(toolId: ApplicationType): StateFlow<AvailableVersions?> {
        return availableTools.mapState { availableTools ->
            val tool = availableTools.tools[toolId] ?: return@mapState null
            val stableVersion = tool.stableVersionWithBuilds
            AvailableVersions(
                versions =
                    tool.versions
                        .map {
                            // Each version is summarised by its own latest build only.
                            val latestBuild = it.latestBuild

                            // Stability is decided by equality with stableVersionWithBuilds, so
                            // exactly one entry is expected to be marked stable.
                            AvailableVersions.Version(
                                versionName = it.version.name,
                                isStable = it == stableVersion,
                                hasWhatsNew = it.version.whatsNew != null,
                                latestBuild =
                                    AvailableVersions.Build(
                                        buildNumber = latestBuild.id,
                                        released = latestBuild.released
                                    ),
                                releaseStatus = it.version.quality.name
                            )
                        }
            )
        }
    }

    /**
     * Emits null when the tool is missing. The HTML overview is preferred over the plain
     * description.
     */
    override suspend fun getAvailableTool(toolId: ApplicationType): StateFlow<AvailableToolDescription?> {
        return availableTools.mapState { state ->
            val stableTool = state.tools[toolId]
            stableTool?.let {
                val stableVersion = it.stableVersionWithBuilds
                AvailableToolDescription(
                    description = it.tool.productOverview?.htmlDescription ?: it.tool.description,
                    homeUrl = it.tool.homeUrl,
                    additionalLinks = it.tool.productOverview?.additionalLinks,
                    stableVersion =
                        AvailableToolDescription.StableVersion(
                            versionName = stableVersion.version.name,
                            latestBuildNumber = stableVersion.latestBuild.id
                        )
                )
            }
        }
    }

    /**
     * Needs an exact match on tool, version name and build number. If several channels hold the
     * same build, the first in map iteration order is returned.
     */
    override suspend fun getInstalledTool(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber,
    ): StateFlow<Pair<ChannelId, ToolDescription>?> {
        return allTools.mapState { installedTools ->
            val (channelId, tool) =
                installedTools.entries.firstOrNull {
                    it.value.toolId == toolId && it.value.versionName == versionName && it.value.buildNumber == buildNumber
                } ?: return@mapState null
            channelId to tool
        }
    }

    /**
     * Both indexes refer to the list as displayed, which leaves out hidden channels unless
     * showHiddenTools is set.
     */
    override suspend fun reorderTools(
        fromIndex: Int,
        toIndex: Int,
    ) {
        // -1 for either index ends the call with no settings write.
        if (fromIndex == -1 || toIndex == -1) {
            return
        }
        if (fromIndex == toIndex) {
            return
        }
        // Recomputes the full order inside the settings update from the current model. Example:
        // saved [A, X, B] with model {A, B, C} gives [A, B] from the saved order, plus the unsaved
        // C, so [A, B, C]; X is dropped because it is no longer in the model.
        settingsManager.updateSettings { currentSettings ->
            val toolModel = toolManager.model.value
            val allToolIds = toolModel.keys
            // Saved ids keep their order and duplicates collapse once converted to a set.
            val installedToolIds = currentSettings.ordering.installed.toSet()

            val installed = installedToolIds.filter(allToolIds::contains)
            val absent = allToolIds.filterNot(installedToolIds::contains)

            val ordered = installed + absent
            // With hidden channels filtered out, the saved ordering omits them. A later call
            // re-appends them among the absent ids at the end.
            val visible =
                if (currentSettings.internal.showHiddenTools) {
                    ordered
                } else {
                    ordered.filter { toolModel[it]?.tool?.hidden != true }
                }
            // fromIndex and toIndex are positions in the visible list, so the two lists must be
            // built the same way the display builds them.
            val moved = visible.move(fromIndex = fromIndex, toIndex = toIndex)

            // distinct keeps each channel id at most once in the stored ordering.
            currentSettings.copy(ordering = currentSettings.ordering.copy(installed = moved.distinct()))
        }
    }

    /**
     * Persisted per-tool freshness, written by revealed, explored and install.
     */
    suspend fun toolFreshness(): StateFlow<Map<ApplicationType, FreshnessPeriod>> = storageManager.storage.mapState { it.toolFreshness }

    /**
     * The launch date comes from the current catalog snapshot and is null when the tool or its
     * launch info is missing. The storage call receives it as is.
     */
    override suspend fun revealed(toolId: ApplicationType) {
        val newlyReleased =
            availableTools.value.tools[toolId]
                ?.tool
                ?.launched
                ?.date
        storageManager.setToolFreshness(toolId, newlyReleased, Freshness.Revealed)
    }

    /**
     * Same lookup as revealed, recording the Explored state instead.
     */
    override suspend fun explored(toolId: ApplicationType) {
        val newlyReleased =
            availableTools.value.tools[toolId]
                ?.tool
                ?.launched
                ?.date
        storageManager.setToolFreshness(toolId, newlyReleased, Freshness.Explored)
    }

    /**
     * An unknown build yields WillSucceed rather than a failure; install then returns silently for
     * the same input. A known build is checked as a full download.
     */
    override suspend fun canInstall(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber,
    ): PreInstallCheckResult =
        availableTools.value.get(toolId, versionName, buildNumber)?.let { build ->
            preCheckInstallation(ToolUpdate.Full(build = build))
        } ?: PreInstallCheckResult.WillSucceed

    /**
     * Returns without doing anything when the catalog has no such build.
     */
    override suspend fun install(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber,
    ) {
        val build = availableTools.value.get(toolId, versionName, buildNumber) ?: return
        toolManager.install(build)
        val newlyReleased =
            availableTools.value.tools[toolId]
                ?.tool
                ?.launched
                ?.date
        // Reached only if toolManager.install returns normally; an exception from it skips the
        // freshness write.
        storageManager.setToolFreshness(toolId, newlyReleased, Freshness.Installed)
    }

    /**
     * Matches ToolDescription.of, which always reports the local counterpart status as NotNeeded.
     */
    override suspend fun installLocalCounterpart(channelId: ChannelId) {
        // Intentionally a no-op
    }

    /**
     * Checks disk space for the channel's regular update option.
     */
    override suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) {
            it.update
        }

    /**
     * Here and in the other actions below no space check runs; those checks happen only in the
     * can* methods.
     */
    override suspend fun update(channelId: ChannelId) {
        toolManager.update(channelId)
    }

    override suspend fun updateAll() {
        toolManager.updateAll()
    }

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult = toolManager.canUninstall(channelId)

    override suspend fun uninstall(channelId: ChannelId) {
        toolManager.uninstall(channelId)
    }

    override suspend fun cancelInstallOrUpdate(channelId: ChannelId) {
        toolManager.cancel(channelId)
    }

    override suspend fun skipUpdate(
        channelId: ChannelId,
        buildNumber: BuildNumber,
    ) {
        toolManager.skipUpdate(channelId, buildNumber)
    }

    /**
     * Checks space for the update the user chose to skip earlier.
     */
    override suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) {
            it.skippedUpdate
        }

    override suspend fun updateToSkipped(channelId: ChannelId) {
        toolManager.updateToSkipped(channelId)
    }

    /**
     * Checks space for the downgrade option.
     */
    override suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) {
            it.downgrade
        }

    override suspend fun downgrade(channelId: ChannelId) {
        toolManager.downgrade(channelId)
    }

    override suspend fun refresh(channelId: ChannelId) {
        toolManager.refresh(channelId)
    }

    /**
     * An unknown channel, or an option that selects no update, gives WillSucceed; only an actual
     * ToolUpdate reaches the disk check.
     */
    private fun preCheckUpdate(
        channelId: ChannelId,
        withOption: (ChangeOptions) -> ToolUpdate?,
    ): PreInstallCheckResult {
        val state = toolManager.model.value[channelId]
        val toolUpdate = state?.let { withOption(it.changeOptions) }
        return if (toolUpdate != null) {
            preCheckInstallation(toolUpdate)
        } else {
            PreInstallCheckResult.WillSucceed
        }
    }

    /**
     * Applies two checks in order. The download directory must have strictly more free space than
     * the download, or the result is WillFail. The install path must then have strictly more than
     * five times the download, or the result is MayFail. Example: a 400 MB download with 300 MB
     * free for downloads fails; with downloads fine and 1.5 GB free at the install path against 2
     * GB required, it may fail.
     */
    @Suppress("MagicNumber")
    private fun preCheckInstallation(toolUpdate: ToolUpdate): PreInstallCheckResult {
        val installationPath: Path = getApplicationInstallPath(settingsManager.settings.value)

        // Patch updates count the summed download sizes of every patch in the set.
        val distroSize =
            when (toolUpdate) {
                is ToolUpdate.Full -> toolUpdate.build.build.downloadSize
                is ToolUpdate.Patches -> toolUpdate.patches.patches.sumOf { it.downloadSize }
            }
        val downloadsDirectoryUnusedSpace = unusedSpace(downloadManager.getDownloadDirectory())
        if (downloadsDirectoryUnusedSpace <= distroSize) {
            return PreInstallCheckResult.WillFail(
                trl(
                    "Not enough space for tool download, required {{required}}, available {{available}}",
                    "required" to humanFileSize(distroSize, 2),
                    "available" to humanFileSize(downloadsDirectoryUnusedSpace, 2)
                )
            )
        }
        // The download size is not subtracted before this check, even when both paths share a
        // disk.
        val requiredSpace = distroSize * 5
        val installationPathUnusedSpace = unusedSpace(installationPath)
        if (installationPathUnusedSpace <= requiredSpace) {
            return PreInstallCheckResult.MayFail(
                trl(
                    "Only {{available}} of free disk space is available. The distribution may require up to {{required}}",
                    "required" to humanFileSize(requiredSpace, 2),
                    "available" to humanFileSize(installationPathUnusedSpace, 2)
                )
            )
        }
        return PreInstallCheckResult.WillSucceed
    }

    /**
     * Merges one channel with its catalog entry. The build is matched across every version by
     * build number alone, and the installed flag is true only when the channel holds an
     * InstalledTool.
     */
    private fun ToolDescription.Companion.of(
        channelState: ChannelState,
        availableTools: AvailableTools,
        clock: Clock,
    ): ToolDescription {
        val installedTool = channelState.tool as? InstalledTool
        val availableTool = availableTools.tools[channelState.tool.toolId]
        val matchingBuild =
            availableTool?.versions
                ?.flatMap { it.builds }
                ?.firstOrNull { it.id == channelState.tool.buildNumber }
        // Null when the installed build is not in the catalog, which also forces the
        // non-commercial flag to false.
        val releaseDate = matchingBuild?.released
        val launchDate = availableTool?.tool?.launched
        // A tool missing from the catalog counts as not free for non-commercial use.
        val freeForNonCommercialUse = availableTool?.tool?.freeForNonCommercialUse ?: false
        return ToolDescription(
            channelState.tool.toolId,
            channelState.tool.toolName,
            channelState.tool.versionName,
            channelState.tool.buildNumber,
            installedTool != null,
            channelState.toDescriptionState(),
            ToolDescription.Companion.LocalCounterpartStatus.NotNeeded,
            installedTool?.launchCommand,
            installedTool?.launchArguments,
            channelState.changeOptions.toChangeOptionsDescription(),
            channelState.tool.icon,
            if (!OS.isWindows) {
                // The run mode is reported only on Windows; there the channel's runAsAdministrator
                // flag picks between the two modes.
                null
            } else if (channelState.channel.runAsAdministrator) {
                RunAsMode.RunAsAdministrator
            } else {
                RunAsMode.RunAsUser
            },
            (channelState.tool as? InstalledTool)?.supportsRemoteDevelopment,
            installedTool?.enterpriseExtension?.toEnterprise(clock),
            if (installedTool != null && installedTool.reSharperExtension != null) ToolDescription.Companion.ReSharper else null,
            installedTool?.childTools,
            getWhatsNew(channelState, availableTool) != null,
            availableTool?.versions?.isNotEmpty() ?: false,
            availableTool?.tool?.productOverview?.additionalLinks ?: emptyList(),
            releaseDate,
            // free for non-commercial use only applies to builds released before the launch
            freeForNonCommercialUse && launchDate != null && releaseDate != null && releaseDate < launchDate,
            availableTool?.tool?.vendor?.name,
        )
    }

    /**
     * Both space checks in preCheckInstallation use this helper with failOnError set to true.
     */
    private fun unusedSpace(path: Path) = fileUtils.getFreeSpace(path = path, failOnError = true)
}
