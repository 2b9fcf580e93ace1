/*
 * Adapts a remote tool-management service to the local ToolStateManager interface. Each query
 * turns a remote flow of DTOs into a StateFlow of local models, and before mapping it resolves the
 * data ids those DTOs reference (icons, descriptions) through remoteDataManager. Descriptions of
 * installed tools are also combined with toolCounterpartManager.model, so each remote tool carries
 * the state of its compatible local counterpart. Mutating calls go to the remote service, and
 * install, update, updateToSkipped, downgrade and cancel also inform the counterpart manager,
 * often by reading the current DTO first to learn the target build. Remote update progress is
 * mirrored through Progress objects cached by remote progress id.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.ProgressTypeDto
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChildToolDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.EnterpriseDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.error.ToolError
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toAvailableToolBuild
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toAvailableToolDescription
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toChangeOptionsStatus
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toImageId
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toPreInstallCheckResult
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toWhatsNew
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataSnapshot
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.toDescriptionState
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChildTool
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolItem

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.toDeprecatedInstant

import okio.Path.Companion.toPath

/**
 * Two scopes are used. coroutineScope hosts the auto-update listener and the progress collectors.
 * publishCoroutineScope hosts every flow returned to callers and the launched cancel requests.
 * i18n is read only when a progress cancel title is localized.
 */
class RemoteToolStateManager(
  private val toolManipulationService: ToolManipulationService,
  private val networkProgressStateService: NetworkProgressStateService,
  private val remoteDataManager: RemoteDataManager,
  private val toolCounterpartManager: ToolCounterpartManager,
  private val i18n: StateFlow<I18n>,
  private val coroutineScope: CoroutineScope,
  private val publishCoroutineScope: CoroutineScope,
  private val availableSubscriptionsProvider: AvailableSubscriptionsProvider,
) : ToolStateManager {
  /**
   * Holds the Deferred, not the Progress, for each remote progress id. No shown code removes
   * entries, so every later description that names an id gets the same Progress object.
   */
  private val progressCache: ConcurrentHashMap<NetworkProgressId, Deferred<Progress>> = ConcurrentHashMap()

  init {
    // Runs for the lifetime of coroutineScope. For each channel the remote side reports as
    // auto-updated, it reads the current installed DTO and passes that DTO's offered update build
    // to the counterpart manager. A channel with no installed DTO, or with no update option, is
    // skipped.
    coroutineScope.launch {
      // The stream yields remote channel ids, and toLocal turns each one into the ChannelId that
      // getToolDto expects.
      toolManipulationService.getAutoUpdates().collect { toolId ->
        getToolDto(toolId.toLocal())?.changeOptions?.update?.also { updateRemote ->
          toolCounterpartManager.onUpdate(toBuild(updateRemote))
        }
      }
    }
  }

  /**
   * The suspending stateIn waits for the first remote list, so the returned flow always starts
   * with a real value rather than a placeholder.
   */
  override suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList> {
    val availableToolsListState = toolManipulationService.getAvailableToolsList()
      .stateIn(publishCoroutineScope) // set SharingStarted.Lazily?
    // Each new list has all its data ids fetched in one getAll call. If a newer list arrives,
    // mapLatest abandons a resolution that is still running, so a stale snapshot is never
    // published after a fresh one.
    return availableToolsListState.mapLatest { dto ->
      toAvailableToolsList(dto, remoteDataManager.getAll(dto.allDataIds))
    }.stateIn(publishCoroutineScope)
  }

  /**
   * Emits null while no installed tool matches the id, version name and build. Otherwise it emits
   * the channel converted to local, paired with the decorated description. A change in either the
   * remote match or the local counterpart model recomputes the pair.
   */
  override suspend fun getInstalledTool(toolId: ToolId, versionName: String, buildNumber: BuildNumber): StateFlow<Pair<ChannelId, ToolDescription>?> {
    return toolManipulationService.findInstalledTool(toolId, versionName, buildNumber)
      .stateIn(publishCoroutineScope)
      .combineStates(toolCounterpartManager.model) { tool, localStates -> tool to localStates }
      .mapLatest { (tool, localTools) ->
        if (tool == null) null else {
          val (channelId, toolDto) = tool
          channelId.toLocal() to toToolDescription(toolDto, localTools, remoteDataManager.getAll(toolDto.allDataIds), publishCoroutineScope)
        }
      }
      .stateIn(publishCoroutineScope)
  }

  /**
   * Unlike the other queries, this returns a SharedFlow that starts eagerly and replays one value.
   * The call therefore returns without waiting for a first build, and late collectors still see
   * the latest one. A null build stays null.
   */
  override suspend fun getAvailableToolBuild(toolId: ToolId, versionName: String, buildNumber: BuildNumber): SharedFlow<AvailableToolBuild?> {
    return toolManipulationService.getAvailableToolBuild(toolId, versionName, buildNumber)
      .mapLatest {
        if(it != null) it.toAvailableToolBuild(remoteDataManager.getAll(it.allDataIds))
        else null
      }
      .shareIn(publishCoroutineScope, SharingStarted.Eagerly, 1)
  }

  /**
   * No conversion or data lookup is applied; the remote flow is only shared as a StateFlow in
   * publishCoroutineScope.
   */
  override suspend fun getAvailableVersions(toolId: ToolId): StateFlow<AvailableVersions> {
    return toolManipulationService.getAvailableVersions(toolId)
      .stateIn(publishCoroutineScope)
  }

  /**
   * Waits for the first remote description; later nulls (tool no longer offered) are skipped.
   */
  override suspend fun getAvailableTool(toolId: ToolId): StateFlow<AvailableToolDescription> {
    return toolManipulationService.getAvailableTool(toolId)
      .filterNotNull()
      .mapLatest { it.toAvailableToolDescription(remoteDataManager.getAll(it.allDataIds)) }
      .stateIn(publishCoroutineScope)
  }

  /**
   * A null toolId is passed to the remote query as is, and subscriptionOverview relies on that to
   * get every ordered tool. The remote order is kept in the result.
   */
  override suspend fun getOrderedTools(toolId: ToolId?): StateFlow<List<Pair<ChannelId, ToolDescription>>> {
    return toolManipulationService.getOrderedInstalledTools(toolId)
      .stateIn(publishCoroutineScope)
      .combineStates(toolCounterpartManager.model) { remote, localStates -> remote to localStates }
      .mapLatest { (tools, localTools) ->
        val dataIds = tools.flatMap { it.second.allDataIds }
        // Data ids from every tool in the list are gathered first, so one getAll call yields a
        // single snapshot shared by all descriptions in this emission.
        val data = remoteDataManager.getAll(dataIds)
        tools.map { (channelId, tool) ->
          channelId.toLocal() to toToolDescription(tool, localTools, data, publishCoroutineScope)
        }
      }
      .stateIn(publishCoroutineScope)
  }

  /**
   * This is the same remote-plus-local pipeline as the lookup by id, version and build, but keyed
   * by channel. It emits null when the remote side has no installed tool on that channel.
   */
  override suspend fun getInstalledTool(toolId: ChannelId): StateFlow<ToolDescription?> {
    return toolManipulationService.getInstalledTool(toolId.toRemote())
      .stateIn(publishCoroutineScope)
      .combineStates(toolCounterpartManager.model) { remote, localStates -> remote to localStates }
      .mapLatest {
        val (tool, localTools) = it
        if (tool == null) null else toToolDescription(tool, localTools, remoteDataManager.getAll(tool.allDataIds), publishCoroutineScope)
      }
      .stateIn(publishCoroutineScope)
  }

  /**
   * A null remote value passes through as null. Otherwise its data ids are resolved before
   * conversion to WhatsNew.
   */
  override suspend fun getWhatsNew(toolId: ChannelId): StateFlow<WhatsNew?> {
    return toolManipulationService.getWhatsNew(toolId.toRemote())
      .stateIn(publishCoroutineScope)
      .mapLatest {
        if(it != null) it.toWhatsNew(remoteDataManager.getAll(it.allDataIds))
        else null
      }
      .stateIn(publishCoroutineScope)
  }

  /**
   * This is not an interface override. The first stateIn waits for the remote value and the second
   * waits for its toMap conversion, so the call returns only once a map exists.
   */
  suspend fun toolFreshness(): StateFlow<Map<ToolId, FreshnessPeriod>> {
    return toolManipulationService.getToolFreshness()
      .stateIn(publishCoroutineScope)
      .map { it.toMap() }
      .stateIn(publishCoroutineScope)
  }

  /**
   * The subscriptions are the local ones; the tools are this environment's installed ones.
   */
  override suspend fun subscriptionOverview(subscriptionId: SubscriptionId): Flow<List<ToolItem>> =
    combine(availableSubscriptionsProvider.state, getOrderedTools(null)) { subscriptions, tools ->
      val subscriptionTools = subscriptions.firstOrNull { it.id == subscriptionId }?.overview?.toolCategories
        .orEmpty().flatMap { category -> category.tools.map { it.toolId } }.toSet()
      // Keeps only installed tools whose ToolId occurs in any category of the chosen subscription.
      // distinct then collapses several channels of one tool into one item. For example, channels
      // A and B of tool X plus a channel of tool Y outside the subscription yield one ToolItem for
      // X. An unknown subscription id, or one without an overview, gives an empty set and so an
      // empty list.
      tools.map { it.second }.filter { it.isInstalled && it.toolId in subscriptionTools }.map { it.toolId }.distinct().map(::ToolItem)
    }

  override suspend fun reorderTools(fromIndex: Int, toIndex: Int) {
    //TODO: handle
  }

  /**
   * revealed and explored take a ToolId, not a ChannelId, so they forward it with no toRemote
   * conversion.
   */
  override suspend fun revealed(toolId: ToolId) {
    toolManipulationService.revealed(toolId)
  }

  override suspend fun explored(toolId: ToolId) {
    toolManipulationService.explored(toolId)
  }

  override suspend fun canInstall(
    toolId: ToolId,
    versionName: String,
    buildNumber: BuildNumber,
  ): PreInstallCheckResult {
    // The remote check result is converted with the shared toPreInstallCheckResult mapper, as in
    // canUpdate, canUpdateToSkipped and canDowngrade.
    return toolManipulationService.canInstall(toolId, versionName, buildNumber).toPreInstallCheckResult()
  }

  override suspend fun install(
    toolId: ToolId,
    versionName: String,
    buildNumber: BuildNumber,
    isUnmanaged: Boolean,
  ) {
    // The remote install runs first, and the local counterpart for the same tool and build is
    // installed only after it returns.
    toolManipulationService.install(toolId, versionName, buildNumber, isUnmanaged)
    // A null result from the counterpart manager is raised as ToolError.CompatibleClientNotFound.
    // By then the remote install has already been requested, and nothing here reverses it.
    val clientCounterpart = toolCounterpartManager.install(ToolCounterpart.compatibleToolCounterpart(ToolCounterpart.Build(toolId, buildNumber)))
                            ?: throw ToolError.CompatibleClientNotFound(toolId, buildNumber)
  }

  override suspend fun installLocalCounterpart(toolId: ChannelId) {
    // Returns silently when the channel has no installed remote tool. Otherwise it installs the
    // counterpart for the remote tool's id and build, and ignores the result.
    val toolState = getToolDto(toolId) ?: return
    toolCounterpartManager.install(ToolCounterpart.compatibleToolCounterpart(toolState.toolId, toolState.buildNumber))
  }

  override suspend fun canUpdate(toolId: ChannelId): PreInstallCheckResult {
    return toolManipulationService.canUpdate(toolId.toRemote()).toPreInstallCheckResult()
  }

  override suspend fun update(toolId: ChannelId) {
    // The counterpart manager learns the target build before the remote update is started. When
    // there is no installed DTO or no update option, only the remote update runs.
    getToolDto(toolId)?.changeOptions?.update?.also { updateRemote ->
      toolCounterpartManager.onUpdate(toBuild(updateRemote))
    }
    toolManipulationService.update(toolId.toRemote())
  }

  override suspend fun updateAll() {
    toolManipulationService.updateAll()
  }

  override suspend fun canUninstall(toolId: ChannelId): UninstallResult {
    // Uses the private UninstallResultDto mapper defined at the end of this class.
    return toolManipulationService.canUninstall(toolId.toRemote()).toUninstallResult()
  }

  override suspend fun uninstall(toolId: ChannelId) {
    toolManipulationService.uninstall(toolId.toRemote())
  }

  override suspend fun cancelInstallOrUpdate(toolId: ChannelId) {
    // The DTO is read before the remote cancel, so the counterpart cancel targets the tool and
    // build that were current when cancel was requested.
    val state = getToolDto(toolId)
    toolManipulationService.cancel(toolId.toRemote())
    state?.also { cancelledToolDto ->
      toolCounterpartManager.cancel(ToolCounterpart.compatibleToolCounterpart(cancelledToolDto.toolId, cancelledToolDto.buildNumber))
    }
  }

  override suspend fun skipUpdate(toolId: ChannelId, buildNumber: BuildNumber) {
    toolManipulationService.skipUpdate(toolId.toRemote(), buildNumber)
  }

  override suspend fun canUpdateToSkipped(toolId: ChannelId): PreInstallCheckResult {
    return toolManipulationService.canUpdateToSkipped(toolId.toRemote()).toPreInstallCheckResult()
  }

  override suspend fun updateToSkipped(toolId: ChannelId) {
    // Follows the same order as update: the skipped-update build, if one is offered, reaches
    // onUpdateToSkipped before the remote call.
    getToolDto(toolId)?.changeOptions?.skippedUpdate?.also { skippedUpdate ->
      toolCounterpartManager.onUpdateToSkipped(toBuild(skippedUpdate))
    }
    toolManipulationService.updateToSkipped(toolId.toRemote())
  }

  override suspend fun canDowngrade(toolId: ChannelId): PreInstallCheckResult {
    return toolManipulationService.canDowngrade(toolId.toRemote()).toPreInstallCheckResult()
  }

  override suspend fun downgrade(toolId: ChannelId) {
    // The downgrade option's build reaches onDowngrade before the remote downgrade. A missing DTO
    // or option skips only the local notification.
    getToolDto(toolId)?.changeOptions?.downgrade?.also { skippedUpdate ->
      toolCounterpartManager.onDowngrade(toBuild(skippedUpdate))
    }
    toolManipulationService.downgrade(toolId.toRemote())
  }

  override suspend fun refresh(toolId: ChannelId) {
    // TODO not implemented
  }

  /**
   * Takes a one-off snapshot by reading only the first value of the installed-tool flow, which is
   * null when the channel has no installed tool.
   */
  private suspend fun getToolDto(toolId: ChannelId): ToolDescriptionDto? = toolManipulationService.getInstalledTool(toolId.toRemote()).first()

  private fun decorateWithLocalTool(toolDescription: ToolDescription, localTools: Map<ChannelId, ChannelState>): ToolDescription {
    // The counterpart is found from the remote tool's id and build, and its ChannelState is then
    // read from localTools under the id the manager returned.
    val localCounterpartTool = toolCounterpartManager.findTool(ToolCounterpart.compatibleToolCounterpart(toolDescription.toolId, toolDescription.buildNumber))
    val localToolState = if (localCounterpartTool != null) localTools[localCounterpartTool] else null
    // With no counterpart, or no state for it in localTools, the description is returned
    // unchanged, so counterpartStatus keeps the Missing value set by toToolDescription.
    val toolCounterpartState = localToolState?.toDescriptionState() ?: return toolDescription

    // if remote tool is running it takes precedence
    // if local tool (in target environment) is running but remote is idle this wins
    val takePriority = if (toolDescription.state.isIdle && !toolCounterpartState.isIdle) {
      // When the local state wins, it is shown as not cancellable.
      toolCounterpartState.withCancellable(false)
    }
    else toolDescription.state
    // Installed only when the counterpart is idle; a busy counterpart counts as Missing. For
    // example, remote Idle with local Updating gives state Updating, not cancellable, with status
    // Missing.
    val status = if (toolCounterpartState.isIdle) ToolDescription.LocalCounterpartStatus.Installed else ToolDescription.LocalCounterpartStatus.Missing

    return toolDescription.copy(state = takePriority, counterpartStatus = status)
  }

  override suspend fun stopToUpdate(toolId: ChannelId, force: Boolean) {
    toolManipulationService.stopToUpdate(toolId.toRemote(), force)
  }

  /**
   * counterpartStatus starts as Missing, and decorateWithLocalTool replaces it only when a local
   * counterpart state exists. A null isUnmanaged counts as false. The DTO carries no run-as mode,
   * remote-development, revision or non-commercial flag, so those stay unset; a product code marks
   * an IntelliJ-based tool, which has logs, as locally.
   */
  private suspend fun toToolDescription(dto: ToolDescriptionDto, localTools: Map<ChannelId, ChannelState>, data: RemoteDataSnapshot, coroutineScope: CoroutineScope): ToolDescription =
    decorateWithLocalTool(ToolDescription(
      toolId = dto.toolId,
      toolName = dto.toolName,
      versionName = dto.versionName,
      buildNumber = dto.buildNumber,
      productCode = dto.productCode,
      isInstalled = dto.state.isInstalled,
      state = toState(dto.state, coroutineScope),
      counterpartStatus = ToolDescription.LocalCounterpartStatus.Missing,
      executable = dto.executable?.toPath(),
      arguments = dto.arguments,
      changeOptions = toChangeOptionsDescription(dto.changeOptions),
      icon = data[dto.icon]?.toImageId(),
      runAsMode = null,
      supportsRemoteDevelopment = null,
      enterprise = dto.enterprise?.notification?.let { toEnterprise(it) },
      reSharper = dto.reSharper?.run { ToolDescription.ReSharper },
      childTools = dto.childTools?.map { toChildTool(it, data) },
      whatsNewAvailable = dto.whatsNewAvailable,
      otherVersionsAreAvailable = dto.otherVersionsAreAvailable,
      additionalLinks = dto.additionalLinks,
      releaseDate = dto.releaseDate,
      freeForNonCommercialUse = false,
      licenseInfo = dto.licenseInfo,
      vendor = dto.vendor,
      isUnmanaged = dto.isUnmanaged == true,
      supportsUpdateAndUninstall = dto.supportsUpdateAndUninstall,
      revisionInfo = null,
      supportsLogs = dto.productCode != null,
      isEnterpriseConfigurationApplied = dto.enterprise != null
    ), localTools)

  /**
   * Only a notification gives an Enterprise value. The remote deadline is the number of days left.
   */
  private fun toEnterprise(dto: EnterpriseDto.Notification) =
    ToolDescription.Enterprise(
      isExpired = dto.isExpired,
      deadline = (Clock.System.now() + dto.deadline.days).toDeprecatedInstant(),
      description = dto.description
    )

  /**
   * The when is exhaustive over ProgressTypeDto, so adding a remote type stops this from compiling
   * until it is mapped.
   */
  private fun toProgressType(dto: ProgressTypeDto): Progress.ProgressType {
    return when (dto) {
      ProgressTypeDto.HIDDEN -> Progress.ProgressType.HIDDEN
      ProgressTypeDto.INDETERMINATE -> Progress.ProgressType.INDETERMINATE
      ProgressTypeDto.NORMAL -> Progress.ProgressType.NORMAL
    }
  }

  /**
   * Fields are passed positionally. The title and error become localizable strings, and a null
   * error stays null.
   */
  private fun toProgressState(dto: NetworkProgressState): ProgressState {
    return ProgressState(
      dto.title.toLocalizableString(),
      toProgressType(dto.type),
      dto.totalSteps,
      dto.isCancelable,
      dto.isCanceled,
      dto.error?.toLocalizableString(),
      dto.isFinished
    )
  }

  /**
   * Returns one Progress per remote progress id. computeIfAbsent makes sure only one Progress and
   * one pair of collectors exist for an id, even if several descriptions ask for it at the same
   * time. It returns once the first remote state and value have arrived.
   */
  private suspend fun getProgress(
    id: NetworkProgressId,
    publishCoroutineScope: CoroutineScope,
  ): Progress {
    // computeIfAbsent stores a Deferred, so the mapping function returns at once while the
    // suspending setup runs inside async. Every caller then awaits that same Deferred.
    return progressCache.computeIfAbsent(id) { progressId ->
      coroutineScope.async {
        // feeds remote progress updates into the cached progress until the remote progress finishes;
        // the entry stays cached, as descriptions that still name the id reuse its last state
        val progressScope = CoroutineScope(coroutineScope.coroutineContext + Job(coroutineScope.coroutineContext[Job]))
        // Each remote state is converted to ProgressState as it arrives. The suspending stateIn
        // waits for the first one before the value flow is set up.
        val remoteState = networkProgressStateService.getState(progressId).map { toProgressState(it) }.stateIn(progressScope)
        val remoteValue = networkProgressStateService.getValue(progressId).stateIn(progressScope)
        // When a finished state is seen, the scope is cancelled and both collectors stop. The
        // StateFlows keep their last values, so the cached Progress still reports the finished
        // state.
        progressScope.launch {
          remoteState.first { it.isFinished }
          progressScope.cancel()
        }
        object : Progress {
          override val state = remoteState
          override val value = remoteValue

          // The remote side shows the title as given, so it is sent in the current language.
          override fun cancel(title: LocalizableString) {
            // The request is launched in the scope given by the caller, so cancel does not block
            // and is unaffected by progressScope being cancelled.
            publishCoroutineScope.launch { networkProgressStateService.cancel(progressId, LocalizableStringDto.KeepAsIs(title.localize(i18n.value))) }
          }
        }
      }
    }.await()
  }

  /**
   * Maps each remote state variant to the local variant of the same name and converts titles to
   * localizable strings. The coroutineScope parameter shadows the field, and callers pass
   * publishCoroutineScope, which getProgress uses for cancel requests. Only the Updating case
   * suspends, because its progress id goes through getProgress.
   */
  private suspend fun toState(dto: ToolDescriptionDto.StateDto, coroutineScope: CoroutineScope): ToolDescription.State {
    return when (dto) {
      is ToolDescriptionDto.StateDto.Idle -> ToolDescription.State.Idle(dto.title.toLocalizableString(), dto.isInstalled, dto.isCancelable)

      is ToolDescriptionDto.StateDto.Refreshing -> ToolDescription.State.Refreshing(dto.title.toLocalizableString(), dto.isInstalled, dto.isCancelable)

      is ToolDescriptionDto.StateDto.UpdatePending -> ToolDescription.State.UpdatePending(dto.title.toLocalizableString(),
                                                                                          dto.isInstalled,
                                                                                          dto.isCancelable,
                                                                                          dto.reason.toUninstallResult(),
                                                                                          dto.restartState,
                                                                                          dto.updateVersionName)
      is ToolDescriptionDto.StateDto.Updating -> ToolDescription.State.Updating(dto.title.toLocalizableString(),
                                                                                dto.isInstalled,
                                                                                dto.isCancelable,
                                                                                dto.isLaunchable,
                                                                                dto.configurator?.toLocalizableString()
                                                                                  ?.run { SingleStateFlow(this) },
                                                                                dto.progressState?.let { getProgress(it, coroutineScope) },
                                                                                null)
      is ToolDescriptionDto.StateDto.ConfigurationPending -> ToolDescription.State.ConfigurationPending(dto.title.toLocalizableString(),
                                                                                                        dto.isInstalled,
                                                                                                        dto.isCancelable,
                                                                                                        dto.restartState)
      is ToolDescriptionDto.StateDto.Uninstalling -> ToolDescription.State.Uninstalling(dto.title.toLocalizableString(),
                                                                                        dto.isInstalled,
                                                                                        dto.isCancelable)
      is ToolDescriptionDto.StateDto.Terminal -> ToolDescription.State.Terminal(dto.title.toLocalizableString(), dto.isInstalled,
                                                                                dto.isCancelable,
                                                                                dto.reason?.toLocalizableString())
    }
  }

  /**
   * Reduces an offered build DTO to the tool id and build number that the counterpart manager
   * takes.
   */
  private fun toBuild(dto: AvailableToolBuildDto) = ToolCounterpart.Build(dto.toolId, dto.buildNumber)

  /**
   * A missing plain description becomes an empty string, while a missing HTML description stays
   * null. The feed source stays Undefined: the remote side tells only whether its feed came from
   * TBE, for which FeedSource has no value.
   */
  private fun toAvailableToolsList(dto: AvailableToolsListDto, dataSnapshot: RemoteDataSnapshot): AvailableToolsList =
    AvailableToolsList(dto.tools.map { remoteTool ->
      AvailableToolsList.Tool(remoteTool.toolId,
        remoteTool.name, dataSnapshot[remoteTool.icon]?.toImageId(),
        remoteTool.vendor,
        dataSnapshot[remoteTool.description] ?: "",
        dataSnapshot[remoteTool.htmlDescription],
        remoteTool.launched,
        remoteTool.languages,
        remoteTool.latestStableBuild,
        remoteTool.latestStableVersionName,
        remoteTool.freshnessPeriod,
        remoteTool.licenseInfo,
        remoteTool.downloadSize)
    })

  /**
   * The description holds whole feed builds (ToolBuild), which the remote side does not send: it
   * sends AvailableToolBuildDto only, so the three build options stay null here. A failed update
   * is known only by its build, with no reason.
   */
  private fun toChangeOptionsDescription(dto: ChangeOptionsDescriptionDto) =
    ToolDescription.ChangeOptionsDescription(
      null,
      null,
      null,
      dto.status.toChangeOptionsStatus(),
      dto.update?.takeIf { dto.failedUpdate }?.let { FailedUpdate(it.buildNumber, null, FailedUpdate.Reason.Failed.Other()) })

  /**
   * When the snapshot holds the icon, its bytes are embedded as a Base64 data URL tagged with the
   * image's media type. Missing arguments become an empty list.
   */
  private fun toChildTool(dto: ChildToolDto, data: RemoteDataSnapshot): ChildTool =
    ChildTool(
      dto.title,
      data[dto.icon]?.let { DataUrl(it.type.mediaType.presentation(), true, Base64.getEncoder().encodeToString(it.content)) },
      dto.executable.toPath(),
      dto.arguments.orEmpty())

  /**
   * Maps each remote uninstall outcome one to one. Running keeps every process with its pid, name,
   * executable path and fromToolDirectory flag. The when is exhaustive, so a new remote outcome
   * must be added here.
   */
  private fun UninstallResultDto.toUninstallResult(): UninstallResult =
    when (this) {
      is UninstallResultDto.Blocked -> UninstallResult.Blocked(by)
      UninstallResultDto.DirectoryIsNotWritable -> UninstallResult.DirectoryIsNotWritable
      UninstallResultDto.NotSupported -> UninstallResult.NotSupported
      is UninstallResultDto.Running -> UninstallResult.Running(
        processes.map { process ->
          UninstallResult.Running.Process(
            process.pid,
            process.name,
            process.executablePath,
            process.fromToolDirectory
          )
        }
      )

      UninstallResultDto.Success -> UninstallResult.Success
      is UninstallResultDto.UninstallerProcessFailure -> UninstallResult.UninstallerProcessFailure(reason)
      UninstallResultDto.UninstallerStarted -> UninstallResult.UninstallerStarted
      UninstallResultDto.UninstallerUnavailable -> UninstallResult.UninstallerUnavailable
      is UninstallResultDto.UnknownFailure -> UninstallResult.UnknownFailure(reason)
    }
}
