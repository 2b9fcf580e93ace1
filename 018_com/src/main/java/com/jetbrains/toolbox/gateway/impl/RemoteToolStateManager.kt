/*
 * Implements ToolStateManager by forwarding each call to a remote ToolManipulationService and
 * converting its DTOs into the local tool model. Read methods wrap remote streams in RPC-backed
 * state flows on publishCoroutineScope, and resolve icons and descriptions through a fresh
 * RemoteDataManager snapshot for every emission. Installed-tool flows are also combined with the
 * ToolCounterpartManager model, so a busy local counterpart client can show through the remote
 * tool's state. Install, update, downgrade and cancel calls read the installed tool's DTO and tell
 * the counterpart manager about the matching local build. Progress objects for remote updates are
 * cached per progress id and fed by collectors running on coroutineScope.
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
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.ToolId
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.error.ToolError
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toAvailableToolBuild
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toAvailableToolDescription
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toChangeOptionsStatus
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toFreshnessPeriod
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toPreInstallCheckResult
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toWhatsNew
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataSnapshot
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.rpc.createRPCBackedStateFlow
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChildTool
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.toDescriptionState

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope

import name.kropp.kotlinx.gettext.I18n

import okio.Path.Companion.toPath

/**
 * Two scopes are used. coroutineScope hosts long-running background collectors: the locale sync
 * and one collector per progress id. publishCoroutineScope owns the state flows handed to callers
 * and the launched cancel requests.
 */
class RemoteToolStateManager(
  private val toolManipulationService: ToolManipulationService,
  private val networkProgressStateService: NetworkProgressStateService,
  private val remoteDataManager: RemoteDataManager,
  private val toolCounterpartManager: ToolCounterpartManager,
  private val i18n: StateFlow<I18n>,
  private val coroutineScope: CoroutineScope,
  private val publishCoroutineScope: CoroutineScope,
) : ToolStateManager {

  init {
    // A StateFlow emits its current value first, so the remote side gets the locale at once. It
    // then gets it again on every change. The collection never completes on its own and lasts
    // until coroutineScope is cancelled.
    coroutineScope.launch {
      // The RPC stream calls inside stay open while the collection runs.
      coroutineScope {
        i18n.collect { toolManipulationService.setLocale(it.locale.toLanguageTag()) }
      }
    }
  }

  /**
   * Returns null when the remote side reports no installed tool on the channel. Callers then skip
   * their counterpart step.
   */
  private suspend fun getToolDto(channelId: ChannelId): ToolDescriptionDto? {
    // Takes only the current value of the remote flow, one-shot; first() closes the stream
    // afterwards.
    return coroutineScope {
      toolManipulationService.getInstalledTool(channelId.toRemote()).first()
    }
  }

  /**
   * mapLatest drops a conversion still in progress when a newer list arrives. Each list is
   * resolved against the snapshot current at that moment.
   */
  override suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList> {
    return createRPCBackedStateFlow(publishCoroutineScope) {
      toolManipulationService.getAvailableToolsList().mapLatest {
        it.toAvailableToolsList(remoteDataManager.getSnapshot())
      }.stateIn(publishCoroutineScope)
    }
  }

  /**
   * Combining with the counterpart model makes the result re-emit when either the remote lookup or
   * any local counterpart state changes. It emits null while no installed tool matches the id,
   * version and build.
   */
  override suspend fun getInstalledTool(toolId: ToolId, versionName: String, buildNumber: BuildNumber): StateFlow<Pair<ChannelId, ToolDescription>?> {
    return createRPCBackedStateFlow(publishCoroutineScope) {
      toolManipulationService.findInstalledTool(toolId, versionName, buildNumber)
    }.combineStates(toolCounterpartManager.model) { tool, localStates ->
      tool to localStates
    }.mapLatest { (tool, localStates) ->
      tool?.let { (channelId, dto) ->
        channelId.toLocal() to dto.toToolDescription(localStates, remoteDataManager.getSnapshot(), publishCoroutineScope)
      }
    }.stateIn(publishCoroutineScope)
  }

  /**
   * One snapshot is taken per emission and shared by all entries, so every entry in a list is
   * resolved against the same remote data.
   */
  override suspend fun getOrderedTools(toolId: ToolId): StateFlow<List<Pair<ChannelId, ToolDescription>>> {
    return createRPCBackedStateFlow(publishCoroutineScope) {
      toolManipulationService.getOrderedInstalledTools(toolId)
    }.combineStates(toolCounterpartManager.model) { remote, localStates ->
      remote to localStates
    }.mapLatest { (remote, localStates) ->
      val snapshot = remoteDataManager.getSnapshot()
      // Keeps the remote order; each channel id is converted to its local form next to its
      // description.
      remote.map { (channelId, dto) ->
        channelId.toLocal() to dto.toToolDescription(localStates, snapshot, publishCoroutineScope)
      }
    }.stateIn(publishCoroutineScope)
  }

  /**
   * A null build from the remote side stays null instead of being converted.
   */
  override suspend fun getAvailableToolBuild(toolId: ToolId, versionName: String, buildNumber: BuildNumber): StateFlow<AvailableToolBuild?> {
    return createRPCBackedStateFlow(publishCoroutineScope) {
      toolManipulationService.getAvailableToolBuild(toolId, versionName, buildNumber).mapLatest {
        it?.toAvailableToolBuild(remoteDataManager.getSnapshot())
      }.stateIn(publishCoroutineScope)
    }
  }

  /**
   * The remote flow's values are handed out as they are, with no conversion step.
   */
  override suspend fun getAvailableVersions(toolId: ToolId): StateFlow<AvailableVersions?> {
    return createRPCBackedStateFlow(publishCoroutineScope) {
      toolManipulationService.getAvailableVersions(toolId)
    }
  }

  override suspend fun getAvailableTool(toolId: ToolId): StateFlow<AvailableToolDescription?> {
    return createRPCBackedStateFlow(publishCoroutineScope) {
      toolManipulationService.getAvailableTool(toolId).mapLatest {
        it?.toAvailableToolDescription(remoteDataManager.getSnapshot())
      }.stateIn(publishCoroutineScope)
    }
  }

  /**
   * Each remote value is converted through the What's New mapper, with no snapshot lookup.
   */
  override suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?> {
    return createRPCBackedStateFlow(publishCoroutineScope) {
      toolManipulationService.getWhatsNew(channelId.toRemote()).mapLatest {
        it.toWhatsNew()
      }.stateIn(publishCoroutineScope)
    }
  }

  /**
   * mapState converts each value of the map and leaves its application-type keys unchanged.
   */
  suspend fun toolFreshness(): StateFlow<Map<ApplicationType, FreshnessPeriod>> {
    return createRPCBackedStateFlow(publishCoroutineScope) {
      toolManipulationService.getToolFreshness()
    }.mapState { it.mapValues { (_, period) -> period.toFreshnessPeriod() } }
  }

  /**
   * This works like the lookup by id and build, but it is keyed by channel and emits null while
   * nothing is installed there.
   */
  override suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?> {
    return createRPCBackedStateFlow(publishCoroutineScope) {
      toolManipulationService.getInstalledTool(channelId.toRemote())
    }.combineStates(toolCounterpartManager.model) { remote, localStates ->
      remote to localStates
    }.mapLatest { (remote, localStates) ->
      remote?.toToolDescription(localStates, remoteDataManager.getSnapshot(), publishCoroutineScope)
    }.stateIn(publishCoroutineScope)
  }

  override suspend fun reorderTools(fromIndex: Int, toIndex: Int) {
    // Ordering is not supported for remote tools.
  }

  /**
   * Forwarded without local bookkeeping; explored below does the same.
   */
  override suspend fun revealed(toolId: ToolId) {
    toolManipulationService.revealed(toolId)
  }

  override suspend fun explored(toolId: ToolId) {
    toolManipulationService.explored(toolId)
  }

  /**
   * The remote check result is mapped into the local PreInstallCheckResult type. The other
   * can-methods follow this pattern.
   */
  override suspend fun canInstall(toolId: ToolId, versionName: String, buildNumber: BuildNumber): PreInstallCheckResult {
    return toolManipulationService.canInstall(toolId, versionName, buildNumber).toPreInstallCheckResult()
  }

  /**
   * The remote install is requested first, then the compatible local counterpart for the same tool
   * id and build. If the counterpart manager returns null, CompatibleClientNotFound is thrown
   * after the remote request has already been sent.
   */
  override suspend fun install(toolId: ToolId, versionName: String, buildNumber: BuildNumber) {
    toolManipulationService.install(toolId, versionName, buildNumber)
    toolCounterpartManager.install(ToolCounterpart.compatibleToolCounterpart(ToolCounterpart.Build(toolId, buildNumber)))
      ?: throw ToolError.CompatibleClientNotFound(toolId, buildNumber)
  }

  override suspend fun installLocalCounterpart(channelId: ChannelId) {
    // Does nothing when the channel has no installed tool. Otherwise it installs the counterpart
    // compatible with the installed tool's id and build.
    getToolDto(channelId)?.let { toolCounterpartManager.install(ToolCounterpart.compatibleToolCounterpart(it.toolId, it.buildNumber)) }
  }

  override suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult {
    return toolManipulationService.canUpdate(channelId.toRemote()).toPreInstallCheckResult()
  }

  override suspend fun update(channelId: ChannelId) {
    // The pending update build is read from the installed tool's change options before the remote
    // update is sent, and passed to the counterpart manager as a toolId and buildNumber pair. If
    // no update is offered, only the remote call runs.
    getToolDto(channelId)?.changeOptions?.update?.let { toolCounterpartManager.onUpdate(it.toBuild()) }
    toolManipulationService.update(channelId.toRemote())
  }

  override suspend fun updateAll() {
    // Only the remote side is asked. No counterpart is notified here, unlike the single-channel
    // update.
    toolManipulationService.updateAll()
  }

  override suspend fun canUninstall(channelId: ChannelId): UninstallResult {
    // The remote result is mapped through toUninstallResult below.
    return toolManipulationService.canUninstall(channelId.toRemote()).toUninstallResult()
  }

  override suspend fun uninstall(channelId: ChannelId) {
    toolManipulationService.uninstall(channelId.toRemote())
  }

  override suspend fun cancelInstallOrUpdate(channelId: ChannelId) {
    // The remote cancel goes first. The local counterpart compatible with the installed build is
    // then cancelled too, if the channel still reports an installed tool.
    toolManipulationService.cancel(channelId.toRemote())
    getToolDto(channelId)?.let { toolCounterpartManager.cancel(ToolCounterpart.compatibleToolCounterpart(it.toolId, it.buildNumber)) }
  }

  override suspend fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
    toolManipulationService.skipUpdate(channelId.toRemote(), buildNumber)
  }

  override suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult {
    return toolManipulationService.canUpdateToSkipped(channelId.toRemote()).toPreInstallCheckResult()
  }

  override suspend fun updateToSkipped(channelId: ChannelId) {
    // Same pattern as update, but it uses the skipped-update build and the matching counterpart
    // hook.
    getToolDto(channelId)?.changeOptions?.skippedUpdate?.let { toolCounterpartManager.onUpdateToSkipped(it.toBuild()) }
    toolManipulationService.updateToSkipped(channelId.toRemote())
  }

  override suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult {
    return toolManipulationService.canDowngrade(channelId.toRemote()).toPreInstallCheckResult()
  }

  override suspend fun downgrade(channelId: ChannelId) {
    // Same pattern as update, but it uses the downgrade build and onDowngrade.
    getToolDto(channelId)?.changeOptions?.downgrade?.let { toolCounterpartManager.onDowngrade(it.toBuild()) }
    toolManipulationService.downgrade(channelId.toRemote())
  }

  override suspend fun refresh(channelId: ChannelId) {
    // Refreshing is not supported for remote tools.
  }

  // Overlays the state of the matching local counterpart client, if one is tracked.
  private fun ToolDescription.decorateWithLocalTool(localTools: Map<ChannelId, ChannelState>): ToolDescription {
    // Returns the description unchanged when no compatible counterpart is tracked for this tool
    // and build, or when the model has no state for its channel.
    val localState = toolCounterpartManager.findTool(ToolCounterpart.compatibleToolCounterpart(toolId, buildNumber))
      ?.let { localTools[it] }
      ?.toDescriptionState()
      ?: return this
    // The local state replaces the remote one only when the remote tool is idle and the local
    // counterpart is busy, and it is made non-cancellable. Example: remote Idle with the local
    // counterpart Updating shows Updating, cancellable false, status Missing. An idle counterpart
    // marks the status Installed.
    return copy(state = if (state.isIdle() && !localState.isIdle()) localState.withCancellable(false) else state,
      counterpartStatus = if (localState.isIdle()) {
        ToolDescription.Companion.LocalCounterpartStatus.Installed
      }
      else {
        ToolDescription.Companion.LocalCounterpartStatus.Missing
      })
  }

  private fun ToolDescriptionDto.toToolDescription(
    localTools: Map<ChannelId, ChannelState>, snapshot: RemoteDataSnapshot, publishCoroutineScope: CoroutineScope,
  ): ToolDescription {
    // Counterpart status starts as Missing and may change in decorateWithLocalTool. Paths come
    // from strings through okio, and icons are resolved through the snapshot.
    return ToolDescription(
      toolId,
      toolName,
      versionName,
      buildNumber,
      state.isInstalled,
      state.toState(publishCoroutineScope),
      ToolDescription.Companion.LocalCounterpartStatus.Missing,
      executable?.toPath(),
      arguments,
      changeOptions.toChangeOptionsDescription(snapshot),
      snapshot[icon],
      null,
      true,
      enterprise?.toEnterprise(),
      reSharper?.let { ToolDescription.Companion.ReSharper },
      childTools?.map { it.toChildTool(snapshot) },
      whatsNewAvailable,
      otherVersionsAreAvailable,
      additionalLinks,
      releaseDate,
      salesCode,
      vendor
    ).decorateWithLocalTool(localTools)
  }

  /**
   * Copies the expiry flag, deadline and description field by field.
   */
  private fun EnterpriseDto.toEnterprise(): ToolDescription.Companion.Enterprise {
    return ToolDescription.Companion.Enterprise(
      isExpired,
      deadline,
      description
    )
  }

  private fun ProgressTypeDto.toProgressType(): Progress.ProgressType {
    // A one-to-one mapping. Because the when is exhaustive, a new DTO constant will not compile
    // until it is mapped here.
    return when (this) {
      ProgressTypeDto.HIDDEN -> Progress.ProgressType.HIDDEN
      ProgressTypeDto.INDETERMINATE -> Progress.ProgressType.INDETERMINATE
      ProgressTypeDto.NORMAL -> Progress.ProgressType.NORMAL
    }
  }

  internal fun NetworkProgressState.toProgressState(): ProgressState {
    // Title and error become localizable strings. Type goes through toProgressType, and the
    // remaining fields are copied.
    return ProgressState(
      title.toLocalizableString(),
      type.toProgressType(),
      totalSteps,
      isCancelable,
      isCanceled,
      error?.toLocalizableString(),
      isFinished
    )
  }

  /**
   * Keyed by remote progress id, so repeated state conversions for the same update share one
   * Progress and one collector.
   */
  private val progressCache = ConcurrentHashMap<NetworkProgressId, Progress>()
  private fun getProgress(id: NetworkProgressId, publishCoroutineScope: CoroutineScope): Progress {
    // ConcurrentHashMap.computeIfAbsent runs the builder at most once per absent key, even under
    // concurrent calls. This keeps a second collector from being launched for the same id.
    return progressCache.computeIfAbsent(id) { progressId ->
      val progress = object : Progress {
        // Holds null until the first remote progress state arrives.
        val mutableState = MutableStateFlow<ProgressState?>(null)
        override val state: StateFlow<ProgressState?> get() = mutableState
        override fun cancel() {
          // cancel() is not a suspend function, so the remote cancel request is launched on the
          // publish scope.
          publishCoroutineScope.launch { networkProgressStateService.cancel(progressId) }
        }
      }
      // The collector runs on the long-lived scope, not the publish scope, and writes each
      // converted state into mutableState.
      coroutineScope.launch {
        coroutineScope {
          networkProgressStateService.getProgressState(id).collect { progress.mutableState.value = it.toProgressState() }
        }
      }
      progress
    }
  }

  private fun ToolDescriptionDto.StateDto.toState(publishCoroutineScope: CoroutineScope): ToolDescription.Companion.State {
    // Each remote state variant maps to the local variant of the same name. Only Updating carries
    // extras: a configurator, wrapped as a constant SingleStateFlow, and a Progress taken from the
    // cache.
    return when (this) {
      is ToolDescriptionDto.StateDto.ConfigurationPending -> ToolDescription.Companion.State.ConfigurationPending(title.toLocalizableString(),
        isInstalled,
        isCancelable)

      is ToolDescriptionDto.StateDto.Idle -> ToolDescription.Companion.State.Idle(
        title.toLocalizableString(), isInstalled, isCancelable)

      is ToolDescriptionDto.StateDto.Refreshing -> ToolDescription.Companion.State.Refreshing(title.toLocalizableString(),
        isInstalled,
        isCancelable)

      is ToolDescriptionDto.StateDto.Terminal -> ToolDescription.Companion.State.Terminal(title.toLocalizableString(),
        isInstalled,
        isCancelable, reason?.toLocalizableString())

      is ToolDescriptionDto.StateDto.UpdatePending -> ToolDescription.Companion.State.UpdatePending(title.toLocalizableString(),
        isInstalled,
        isCancelable, reason.toLocalizableString())

      is ToolDescriptionDto.StateDto.Updating -> ToolDescription.Companion.State.Updating(
        title.toLocalizableString(),
        isInstalled,
        isCancelable, isLaunchable, configurator?.let { SingleStateFlow(it.toLocalizableString()) }, progressState?.let { getProgress(it, publishCoroutineScope) })

      is ToolDescriptionDto.StateDto.Uninstalling -> ToolDescription.Companion.State.Uninstalling(title.toLocalizableString(),
        isInstalled,
        isCancelable)
    }
  }

  /**
   * Keeps only the tool id and build number, which is all the counterpart hooks receive.
   */
  internal fun AvailableToolBuildDto.toBuild(): ToolCounterpart.Build = ToolCounterpart.Build(toolId, buildNumber)

  private fun AvailableToolsListDto.toAvailableToolsList(snapshot: RemoteDataSnapshot): AvailableToolsList {
    // A missing description becomes empty text, while the HTML description may stay null. The
    // other fields are copied, and fromTbe is passed through.
    return AvailableToolsList(tools.map {
      AvailableToolsList.Tool(it.id,
        it.name,
        snapshot[it.icon],
        it.vendor,
        snapshot[it.description] ?: "",
        snapshot[it.htmlDescription],
        it.launched,
        it.languages,
        it.latestStableBuild,
        it.latestStableVersionName,
        it.freshnessPeriod,
        it.salesCode)
    }, fromTbe)
  }

  private fun ChangeOptionsDescriptionDto.toChangeOptionsDescription(snapshot: RemoteDataSnapshot): ToolDescription.Companion.ChangeOptionsDescription {
    // Each of the three optional builds is resolved against the snapshot only when present. Status
    // and failedUpdate carry over.
    return ToolDescription.Companion.ChangeOptionsDescription(
      update?.toAvailableToolBuild(snapshot),
      skippedUpdate?.toAvailableToolBuild(snapshot),
      downgrade?.toAvailableToolBuild(snapshot),
      status.toChangeOptionsStatus(),
      failedUpdate
    )
  }

  private fun ChildToolDto.toChildTool(snapshot: RemoteDataSnapshot): ChildTool {
    // The executable string is turned into an okio path, and the icon is looked up in the
    // snapshot.
    return ChildTool(
      title,
      snapshot[icon],
      executable.toPath(),
      arguments
    )
  }

  private fun UninstallResultDto.toUninstallResult(): UninstallResult {
    // An exhaustive mapping. Running wraps the raw pid in Pid, and the Blocked and failure
    // variants keep their payloads.
    return when (this) {
      is UninstallResultDto.Blocked -> UninstallResult.Blocked(by)
      UninstallResultDto.DirectoryIsNotWritable -> UninstallResult.DirectoryIsNotWritable
      UninstallResultDto.NotSupported -> UninstallResult.NotSupported
      is UninstallResultDto.Running -> UninstallResult.Running(Pid(pid))
      UninstallResultDto.Success -> UninstallResult.Success
      is UninstallResultDto.UninstallerProcessFailure -> UninstallResult.UninstallerProcessFailure(reason)
      UninstallResultDto.UninstallerStarted -> UninstallResult.UninstallerStarted
      UninstallResultDto.UninstallerUnavailable -> UninstallResult.UninstallerUnavailable
      is UninstallResultDto.UnknownFailure -> UninstallResult.UnknownFailure(reason)
    }
  }

}
