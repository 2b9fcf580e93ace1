/*
 * Joins the tool manager's channel model, the catalogue of available tools, the environment's
 * installation permission and the license collection into StateFlows of ToolDescription values,
 * and passes install, update and uninstall actions on to ToolManager. Two shared flows,
 * orderedTools and allTools, are built once at construction and reused by the query methods; both
 * turn each ChannelState into a description through descriptionOf. The can* methods check free
 * disk space in the download and installation directories against the size of the build or
 * patches. Freshness stages are kept in StorageManager storage, keyed by application type, and
 * feed the catalogue list.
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
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.licensing.LicenseCollection
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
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
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.toDeprecatedInstant
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolItem
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * environmentDescriptorProvider is not stored; it is read only to derive installationAllowed. The
 * injected clock gives the instant used to pick the best license and to build enterprise details.
 */
class LocalToolStateManager(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val downloadManager: DownloadManager,
    private val licenseInfoProvider: LicenseInfoProvider,
    environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val storageUtils: FileUtils,
    private val clock: Clock,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val coroutineScope: CoroutineScope,
    private val availableSubscriptionsProvider: AvailableSubscriptionsProvider,
) : ToolStateManager {
    /**
     * When false, getAvailableToolsList returns an empty list and every description reports
     * otherVersionsAreAvailable as false.
     */
    private val installationAllowed: StateFlow<Boolean> =
        environmentDescriptorProvider.descriptor.mapState { environmentDescriptor -> environmentDescriptor.tools.allowInstallation }
    /**
     * Keeps the order from getOrderedTools(settingsManager) and rebuilds every description
     * whenever any of the four inputs emits, so a license or catalogue change refreshes all
     * entries at once.
     */
    private val orderedTools: StateFlow<List<Pair<ChannelId, ToolDescription>>> = combineStates(
        this.toolManager.getOrderedTools(this.settingsManager),
        installationAllowed,
        this.availableTools,
        this.licenseInfoProvider.licenseCollection
    ) { orderedTools, installationAllowed, allAvailableTools, licenseCollection ->
        orderedTools.map { (channelId, channelState) ->
            channelId to descriptionOf(
                channelState,
                allAvailableTools.tools.values,
                clock,
                installationAllowed,
                licenseCollection
            )
        }
    }
    /**
     * Holds the same descriptions keyed by channel, taken from the whole toolManager model rather
     * than the ordered list; lookups by channel id or by tool, version and build read this map.
     */
    private val allTools: StateFlow<Map<ChannelId, ToolDescription>> = combineStates(
        this.toolManager.model,
        this.availableTools,
        installationAllowed,
        this.licenseInfoProvider.licenseCollection,
    ) { tools, allAvailableTools, installationAllowed, tbeEnabledAndLicenseCollection ->
        tools.mapValues { (_, channelState) ->
            descriptionOf(
                channelState,
                allAvailableTools.tools.values,
                clock,
                installationAllowed,
                tbeEnabledAndLicenseCollection
            )
        }
    }

    /**
     * Lists catalogue tools the user could add. Freshness comes from stored state, and license
     * info is chosen at the current clock instant each time the inputs emit.
     */
    override suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList> = combineStates(
        availableTools, orderedTools, installationAllowed, toolFreshness(), licenseInfoProvider.licenseCollection
    ) { availableTools, orderedTools, installationAllowed, freshness, licenseCollection ->
        if (!installationAllowed) {
            Logger.debug("Tool installation is not allowed, no available tools will be returned.")
            return@combineStates AvailableToolsList.empty
        }
        // Any application type that already has a channel in orderedTools is left out of the list,
        // whichever version that channel holds.
        val installedTools = orderedTools.map { it.second.toolId }.toSet()
        val tools = availableTools.tools.values
            .filter {
                // Hidden application types and deprecated tools are dropped as well; the remainder
                // is sorted by display name.
                it.tool.applicationType !in installedTools
                        && !it.tool.applicationType.hidden
                        && !it.tool.deprecated
            }
            .sortedBy { it.tool.name }
            .map { tool ->
                val toolFreshness = freshness[tool.tool.applicationType]

                // A stored freshness entry wins; otherwise one may be built from the launch date,
                // and a tool with neither gets no freshness period.
                val toolFreshnessPeriod = orMaybeConstructFromNowOn(toolFreshness, tool.tool.launched?.date)

                // Icon and latest build come from the stable build, while the version name comes
                // from the stable version entry.
                AvailableToolsList.Tool(
                    toolId = tool.tool.applicationType,
                    name = tool.tool.name,
                    icon = tool.stableToolBuild.version.icon,
                    vendor = tool.tool.vendor?.name,
                    description = tool.tool.description,
                    htmlDescription = tool.tool.productOverview?.htmlDescription,
                    launched = tool.tool.launched?.date,
                    languages = tool.tool.languages,
                    latestStableBuild = tool.stableToolBuild.build.id,
                    latestStableVersionName = tool.stableVersionWithBuilds.version.name,
                    freshnessPeriod = toolFreshnessPeriod,
                    licenseInfo = licenseCollection.filter(tool).best(clock.now().toDeprecatedInstant()),
                )
            }
        AvailableToolsList(tools)
    }

    /**
     * Builds a period only when nothing is stored and a launch date is known: stage Unseen, with
     * the instant at 00:00 UTC on the day that lies Freshness.Unseen.days after the launch date.
     * All other cases return the argument unchanged, including null.
     */
    private fun orMaybeConstructFromNowOn(
        freshnessPeriod: FreshnessPeriod?,
        launchDate: LocalDate?
    ): FreshnessPeriod? {
        return if (freshnessPeriod == null && launchDate != null) {
            val currentFreshness = Freshness.Unseen
            FreshnessPeriod(
                currentFreshness,
                launchDate.plus(currentFreshness.days).atStartOfDayIn(TimeZone.UTC).toDeprecatedInstant()
            )
        } else freshnessPeriod
    }

    /**
     * A null toolId returns the shared flow itself. Otherwise it returns a derived flow that keeps
     * the list order and may hold several channels of the same tool.
     */
    override suspend fun getOrderedTools(toolId: ApplicationType?): StateFlow<List<Pair<ChannelId, ToolDescription>>> {
        return toolId?.let { id -> orderedTools.mapState { list -> list.filter { it.second.toolId == id } } }
            ?: orderedTools
    }

    /**
     * Emits null while the channel is absent from the model; the description may still report
     * isInstalled as false.
     */
    override suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?> =
        allTools.mapState { allTools -> allTools[channelId] }

    /**
     * Emits null when the channel is not in the model; a tool missing from the catalogue also ends
     * in null through the private lookup.
     */
    override suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?> {
        return combineStates(availableTools, toolManager.model) { availableTools, model ->
            val channelState = model[channelId] ?: return@combineStates null
            val tool = availableTools.tools[channelState.tool.toolId]
            getWhatsNew(channelState, tool)
        }
    }

    /**
     * First looks across all versions for a build whose id equals the channel's build number. If
     * none is found, or that build has no whatsNew, it falls back to the version whose name
     * matches the channel's version name.
     */
    private fun getWhatsNew(channelState: ChannelState, availableTool: ToolWithVersions?): WhatsNew? {
        return availableTool?.versions?.asSequence()?.flatMap { it.builds }?.find { build ->
            build.id == channelState.tool.buildNumber
        }?.whatsNew ?: availableTool?.versions?.find { version ->
            version.version.name == channelState.tool.versionName
        }?.version?.whatsNew
    }

    /**
     * Emits null whenever the catalogue lacks that exact tool, version and build, and re-evaluates
     * on every catalogue change.
     */
    override suspend fun getAvailableToolBuild(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber
    ): StateFlow<AvailableToolBuild?> {
        return availableTools.mapState { availableTools ->
            availableTools.get(toolId, versionName, buildNumber)?.let { AvailableToolBuild.of(it) }
        }
    }

    /**
     * Suspends until the catalogue contains toolId; after that, catalogue values without the tool
     * are skipped, so the last list stays. A version counts as stable when it equals
     * stableVersionWithBuilds, and each entry shows its latestBuild.
     */
    override suspend fun getAvailableVersions(toolId: ApplicationType): StateFlow<AvailableVersions> {
        return availableTools.firstNonNullState {
            val toolWithVersions = it.tools[toolId] ?: return@firstNonNullState null
            val stableVersion = toolWithVersions.stableVersionWithBuilds
            return@firstNonNullState AvailableVersions(
                toolWithVersions.versions.map { versionWithBuilds ->
                    val build = versionWithBuilds.latestBuild
                    AvailableVersions.Version(
                        versionWithBuilds.version.name,
                        versionWithBuilds == stableVersion,
                        versionWithBuilds.version.whatsNew != null,
                        AvailableVersions.Build(
                            build.id,
                            build.released,
                        ),
                        versionWithBuilds.version.quality.name
                    )
                }
            )
        }
    }

    /**
     * Has the same wait-and-skip behaviour as getAvailableVersions. The description prefers the
     * HTML product overview and falls back to the plain description.
     */
    override suspend fun getAvailableTool(toolId: ApplicationType): StateFlow<AvailableToolDescription> {
        return availableTools.firstNonNullState {
            val toolWithVersions = it.tools[toolId]

            toolWithVersions?.let {
                AvailableToolDescription(
                    description = toolWithVersions.tool.productOverview?.htmlDescription
                        ?: toolWithVersions.tool.description,
                    homeUrl = toolWithVersions.tool.homeUrl,
                    additionalLinks = toolWithVersions.tool.productOverview?.additionalLinks,
                    stableVersion = toolWithVersions.stableVersionWithBuilds.let {
                        AvailableToolDescription.StableVersion(
                            name = it.version.name,
                            latestBuild = it.latestBuild.id
                        )
                    }
                )
            }

        }
    }

    /**
     * Returns the first channel, in the map's iteration order, whose description matches all three
     * values; otherwise null.
     */
    override suspend fun getInstalledTool(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber
    ): StateFlow<Pair<ChannelId, ToolDescription>?> {
        return allTools.mapState { allTools ->
            allTools.firstNotNullOfOrNull { (channelId, description) -> if (description.toolId == toolId && description.versionName == versionName && description.buildNumber == buildNumber) channelId to description else null }
        }
    }

    /**
     * The indexes refer to the list built below, not to the saved list, so they must come from the
     * same view of the tools. -1 or equal indexes change nothing.
     */
    override suspend fun reorderTools(fromIndex: Int, toIndex: Int) {
        if (fromIndex == -1 || toIndex == -1 || fromIndex == toIndex) {
            return
        }
        settingsManager.updateSettings { settings ->
            val model = toolManager.model.value
            // Saved entries whose channel is no longer in the model are dropped. Example: model
            // keys A, B, C and saved order B, X give B followed by A, C; X is gone.
            val allToolsFromModel = model.keys
            val installedFromStorage = settings.ordering.installed.toSet()
            val installedThatAreInTheModel = installedFromStorage.filter { it in allToolsFromModel }
            val notYetInstalledTools = allToolsFromModel.filterNot { it in installedFromStorage }
            var orderedTools = installedThatAreInTheModel + notYetInstalledTools
            // Without showHiddenTools, hidden tools are removed before the move, so indexes match
            // a list that has no hidden entries.
            if (!settings.internal.showHiddenTools) {
                orderedTools = orderedTools.filter { model[it]?.tool?.hidden != true }
            }
            // The saved order is replaced outright by this list, so dropped or hidden channels
            // leave the stored ordering; distinct keeps each channel once.
            val newOrdering = orderedTools.move(fromIndex, toIndex).distinct()
            settings.copy(
                ordering = settings.ordering.copy(
                    installed = newOrdering
                )
            )
        }
    }

    /**
     * Map from application type to stored freshness period, updated whenever storage changes.
     */
    suspend fun toolFreshness(): StateFlow<Map<ApplicationType, FreshnessPeriod>> =
        storageManager.storage.mapState { it.toolFreshness }

    override suspend fun revealed(toolId: ApplicationType) {
        // Reads the catalogue snapshot at call time; the launch date is null for a tool the
        // catalogue does not list.
        val launchDate = availableTools.value.tools[toolId]?.tool?.launched?.date
        storageManager.setToolFreshness(toolId, launchDate, Freshness.Revealed)
    }

    override suspend fun explored(toolId: ApplicationType) {
        // Same lookup as revealed, recording the Explored stage instead.
        val launchDate = availableTools.value.tools[toolId]?.tool?.launched?.date
        storageManager.setToolFreshness(toolId, launchDate, Freshness.Explored)
    }

    override suspend fun canInstall(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber
    ): PreInstallCheckResult {
        // An unknown tool, version and build yields WillSucceed without checking disk space;
        // otherwise the full build's size is checked.
        val build = availableTools.value.get(toolId, versionName, buildNumber) ?: return PreInstallCheckResult.WillSucceed
        return preCheckInstallation(ToolUpdate.Full(build))
    }

    override suspend fun install(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber,
        isUnmanaged: Boolean
    ) {
        // The freshness entry is written only after install returns, so an install that throws
        // records no Installed stage.
        toolManager.install(toolId, versionName, buildNumber, isUnmanaged = isUnmanaged)
        val launchDate = availableTools.value.tools[toolId]?.tool?.launched?.date
        storageManager.setToolFreshness(toolId, launchDate, Freshness.Installed)
    }

    override suspend fun installLocalCounterpart(channelId: ChannelId) {
        //no code needed
    }

    /**
     * Checks the channel's pending update option; see preCheckUpdate for the cases that skip the
     * check.
     */
    override suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) { update }

    override suspend fun update(channelId: ChannelId) {
        toolManager.update(channelId)
    }

    override suspend fun updateAll() {
        toolManager.updateAll()
    }

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult =
        toolManager.canUninstall(channelId)

    override suspend fun uninstall(channelId: ChannelId) {
        toolManager.uninstall(channelId)
    }

    override suspend fun cancelInstallOrUpdate(channelId: ChannelId) {
        toolManager.cancel(channelId)
    }

    override suspend fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
        toolManager.skipUpdate(channelId, buildNumber)
    }

    /**
     * Uses the channel's skippedUpdate option for the same disk check.
     */
    override suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) { skippedUpdate }

    override suspend fun updateToSkipped(channelId: ChannelId) {
        toolManager.updateToSkipped(channelId)
    }

    /**
     * Uses the channel's downgrade option for the same disk check.
     */
    override suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) { downgrade }

    override suspend fun downgrade(channelId: ChannelId) {
        toolManager.downgrade(channelId)
    }

    override suspend fun refresh(channelId: ChannelId) {
        toolManager.refresh(channelId)
    }

    override suspend fun stopToUpdate(channelId: ChannelId, failedToStop: Boolean) {
        toolManager.stopToUpdate(channelId, failedToStop)
    }

    /**
     * Collects tool ids from every category of the matching subscription; an unknown subscription
     * gives an empty set. It keeps installed tools in orderedTools order, and distinct removes
     * tools that have several channels.
     */
    override suspend fun subscriptionOverview(subscriptionId: SubscriptionId): Flow<List<ToolItem>> =
        combine(availableSubscriptionsProvider.state, orderedTools) { subscriptions, tools ->
            val subscriptionTools = subscriptions.firstOrNull { it.id == subscriptionId }?.overview?.toolCategories
                .orEmpty().flatMap { category -> category.tools.map { it.toolId } }.toSet()
            tools.map { it.second }.filter { it.isInstalled && it.toolId in subscriptionTools }.map { it.toolId }.distinct().map(::ToolItem)
        }

    /** Waits for the first value [transform] gives that is not null; later nulls are skipped. */
    private suspend fun <T, R : Any> StateFlow<T>.firstNonNullState(transform: (T) -> R?): StateFlow<R> {
        // The mapping runs in two collections: once for the initial value and once inside stateIn.
        val flow = map(transform).filterNotNull()
        // first() suspends the caller until a non-null value appears and supplies the initial
        // state; sharing runs in coroutineScope only while subscribers exist.
        return flow.stateIn(coroutineScope, SharingStarted.WhileSubscribed(), flow.first())
    }

    /**
     * A free space that cannot be read throws rather than passing the check.
     */
    private fun unusedSpace(path: Path): Long = storageUtils.getFreeSpace(path.toNioPath(), failOnError = true)

    /**
     * A channel missing from the model, a channel without change options, or an option that yields
     * null all return WillSucceed without a disk check.
     */
    private fun preCheckUpdate(
        channelId: ChannelId,
        withOption: ChangeOptions.() -> ToolUpdate?
    ): PreInstallCheckResult =
        toolManager.model.value[channelId]?.changeOptions?.run { withOption() }?.let {
            preCheckInstallation(it)
        } ?: PreInstallCheckResult.WillSucceed

    /**
     * The download check comes first, so WillFail takes precedence over MayFail. Free space must
     * strictly exceed each requirement.
     */
    private fun preCheckInstallation(toolUpdate: ToolUpdate): PreInstallCheckResult {
        val installationDirectory = getApplicationInstallPath(settingsManager.settings.value)
        // Patch updates are sized as the sum of all patch download sizes.
        val distroSize = when (toolUpdate) {
            is ToolUpdate.Full -> toolUpdate.build.build.downloadSize
            is ToolUpdate.Patches -> toolUpdate.patches.patches.sumOf { it.downloadSize }
        }

        val availableDownloadSpace = unusedSpace(downloadManager.downloadDirectory)
        // Example: a 1,000 MB download with exactly 1,000 MB free fails, since equality is not
        // enough.
        if (availableDownloadSpace <= distroSize) {
            return PreInstallCheckResult.WillFail(
                "Not enough space for tool download, required {{required}}, available {{available}}".trl(
                    "required" to distroSize.humanFileSize(2),
                    "available" to availableDownloadSpace.humanFileSize(2)
                )
            )
        }

        // The installed distribution may take up to five times the download size
        val minimumRequiredSpace = distroSize * 5
        val availableInstallationSpace = unusedSpace(installationDirectory)
        // Example: a 1,000 MB download needs more than 5,000 MB free in the installation
        // directory; 4,500 MB gives MayFail.
        if (availableInstallationSpace <= minimumRequiredSpace) {
            return PreInstallCheckResult.MayFail(
                "Only {{available}} of free disk space is available. The distribution may require up to {{required}}".trl(
                    "required" to minimumRequiredSpace.humanFileSize(2),
                    "available" to availableInstallationSpace.humanFileSize(2)
                )
            )
        }
        return PreInstallCheckResult.WillSucceed
    }

    /**
     * Matches the channel to its catalogue entry by application type and the build by exact build
     * number. Fields that come only from InstalledTool, such as product code, license, enterprise,
     * revision and logs support, are null or false for other tools.
     */
    private fun descriptionOf(
        channelState: ChannelState,
        availableTools: Collection<ToolWithVersions>,
        clock: Clock,
        installationAllowed: Boolean,
        licenseCollection: LicenseCollection<out LicenseInfo>
    ): ToolDescription = channelState.run {
        val installedTool = tool as? InstalledTool
        val availableToolWithBuilds = availableTools.firstOrNull { it.tool.applicationType == this.tool.toolId }
        // Only an exact build-number match gives a release date; otherwise it is null.
        val releaseDate = availableToolWithBuilds?.versions?.asSequence()
            ?.flatMap { it.builds }
            ?.firstOrNull { it.id == this.tool.buildNumber }
            ?.released
        // Launch command and arguments are present only for channel states that hold an installed
        // tool.
        val holdsInstalledTool = this as? ChannelState.HoldsInstalledTool
        ToolDescription(
            toolId = this.tool.toolId,
            toolName = this.tool.toolName,
            versionName = this.tool.versionName,
            buildNumber = this.tool.buildNumber,
            productCode = installedTool?.intellijExtension?.productCode?.value,
            isInstalled = installedTool != null,
            state = toDescriptionState(),
            counterpartStatus = ToolDescription.LocalCounterpartStatus.NotNeeded,
            executable = holdsInstalledTool?.launchCommand,
            arguments = holdsInstalledTool?.launchArguments,
            changeOptions = changeOptions.toChangeOptionsDescription(channel.updateFilter.failedUpdate),
            icon = this.tool.icon,
            runAsMode = when {
                // Off Windows the run mode is always null; on Windows the channel flag chooses
                // between administrator and user.
                !OS.isWindows -> null
                channel.runAsAdministrator -> RunAsMode.RunAsAdministrator
                else -> RunAsMode.RunAsUser
            },
            supportsRemoteDevelopment = (this.tool as? InstalledTool)?.supportsRemoteDevelopment,
            enterprise = installedTool?.enterpriseExtension?.toEnterprise(clock),
            reSharper = installedTool?.reSharperExtension?.let { ToolDescription.ReSharper },
            childTools = installedTool?.childTools,
            whatsNewAvailable = getWhatsNew(channelState, availableToolWithBuilds) != null,
            otherVersionsAreAvailable = installationAllowed && availableToolWithBuilds?.versions?.isNotEmpty() ?: false,
            additionalLinks = availableToolWithBuilds?.tool?.productOverview?.additionalLinks ?: emptyList(),
            releaseDate = releaseDate,
            licenseInfo = installedTool?.let { licenseCollection.filter(it).best(clock.now().toDeprecatedInstant()) },
            freeForNonCommercialUse = availableToolWithBuilds?.tool?.freeForNonCommercialUse ?: false,
            vendor = availableToolWithBuilds?.tool?.vendor?.name,
            isUnmanaged = enterpriseChannelExtensionModifier.enterprise(channel)?.isUnmanaged ?: false,
            supportsUpdateAndUninstall = channel.supportsUpdateAndUninstall,
            revisionInfo = installedTool?.revisionInfo,
            supportsLogs = installedTool?.intellijExtension != null,
            isEnterpriseConfigurationApplied = installedTool?.enterpriseExtension != null,
        )
    }
}
