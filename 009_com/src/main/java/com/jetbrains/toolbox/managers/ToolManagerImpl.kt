/*
 * Keeps one state machine per tool channel and exposes their combined states and transitions as
 * shared flows. At construction the stored channel files are read, deduplicated by installation
 * directory and turned into machines that start with a Refresh event; install, migrate and
 * local-disk detection later add machines to the shared _channelState map. Public requests look up
 * the machine for a channel id and queue or process an event on it. Each machine runs in its own
 * child scope that writes installed tool instances to channel files and is cancelled once the
 * state becomes terminal; the ids of such channels are recorded so the model flow leaves them out.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.OSLinks
import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopFileChannelExtension
import com.jetbrains.toolbox.expandEnvironmentVariables
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.feed.maxApplicationMajorVersion
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.fileAssociationsWindows.WindowsProgIdChannelExtension
import com.jetbrains.toolbox.fileAssociationsWindows.generateProgId
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.intellij.pluginsPath
import com.jetbrains.toolbox.intellij.resolvePluginsPath
import com.jetbrains.toolbox.intellij.vmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.IntellijVmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.LegacyVmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.generateVmOptionsName
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.tool.MigrationManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManagerSync
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shortcutsWindows.WindowsShortcutChannelExtension
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.LicenseAgreementNotAccepted
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.channelStateMachine
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider

import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

/**
 * The autoUpdate flag only decides whether the background collectors in init are started; every
 * other member works the same either way.
 */
class ToolManagerImpl(
  private val settingsManager: SettingsManager,
  private val toolUninstaller: ToolUninstaller,
  private val localToolPathManager: LocalToolPathManager,
  private val localToolProvider: LocalToolProvider,
  private val availableTools: StateFlow<AvailableTools>,
  private val licenseAgreementManager: LicenseAgreementManager,
  private val fileSystem: FileSystem,
  private val channelFileHelper: ChannelFileHelper,
  private val toolInstanceHelper: ToolInstanceHelper,
  private val channelStateWorkers: ChannelStateWorkers,
  private val osLinks: OSLinks,
  private val imageManager: ImageManager,
  private val os: OS.Type,
  private val clock: Clock,
  private val applicationsRefresher: ApplicationsRefresher,
  private val coroutineScope: CoroutineScope,
  autoUpdate: Boolean = true,
) : ToolManagerSync {
  /**
   * Used as a concurrent set of ids whose machine reached a terminal state. Entries are added from
   * channel coroutines and read by the model fold, and nothing in this class removes them, so such
   * an id stays hidden from model for good.
   */
  private val removedChannelIds = ConcurrentHashMap<ChannelId, Unit>()

  /**
   * Entries are only ever added here, never removed, so machines in a terminal state stay in the
   * map and are still visited by refreshAllTools and reconfigureAll. The initializer runs
   * loadModel, which blocks on file I/O while the object is being built.
   */
  private val _channelState =
    MutableStateFlow<Map<ChannelId, StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>>(loadModel())

  init {
    // Without autoUpdate, local changes are never picked up and channels are only refreshed
    // through explicit refresh calls.
    if (autoUpdate) {
      coroutineScope.launch {
        // collect waits for processUpdate to return, so detected updates are handled one at a time
        // and in order.
        localToolProvider.update.collect { detectedLocalUpdate -> processUpdate(detectedLocalUpdate) }
      }
      coroutineScope.launch {
        // refreshAllTools does not suspend, so collectLatest never interrupts it, and each emitted
        // value, including the one the StateFlow holds at start, refreshes every channel.
        availableTools.collectLatest { refreshAllTools() }
      }
      coroutineScope.launch {
        // Only false values pass the filter, so a refresh of all channels happens each time the
        // refresher reports that it is no longer checking.
        applicationsRefresher.checkingForUpdates.filter { checking -> !checking }.collectLatest { refreshAllTools() }
      }
      coroutineScope.launch {
        availableTools.collectLatest { refreshAllTools() }
      }
      coroutineScope.launch {
        applicationsRefresher.checkingForUpdates.filter { checking -> !checking }.collectLatest { refreshAllTools() }
      }
    }
  }

  /**
   * For each snapshot of the machine map, collectLatest cancels the previous per-channel
   * collectors and launches one child per channel. Each transition is passed to
   * channelStateWorkers along with the manager's scope and the machine, and only then emitted.
   * Sharing is eager, so the workers run even when nobody subscribes.
   */
  override val transitions: SharedFlow<TransitionEvent<ChannelState, ChannelEvent>> = channelFlow {
    // Lives for the whole flow and is written by the per-channel children, which record the
    // context of the collector registered last for their channel.
    val contextPerChannel = mutableMapOf<ChannelId, CoroutineContext>()
    _channelState.collectLatest { channelStates ->
      kotlinx.coroutines.coroutineScope {
        channelStates.forEach { (channelId, channelState) ->
          launch {
            // only the most recent collector of a channel forwards its transitions
            contextPerChannel[channelId] = currentCoroutineContext()
            // Contexts are compared as whole values. Each launched child has its own Job, so a
            // collector left over from an earlier snapshot fails the check and stays silent.
            channelState.transitions.collect { transition ->
              if (contextPerChannel[channelId] == currentCoroutineContext()) {
                // The worker call comes before send, so downstream subscribers see a transition
                // only after its handler has been invoked.
                channelStateWorkers.handle(transition, channelId, coroutineScope, channelState)
                send(transition)
              }
            }
          }
        }
      }
    }
  }.shareIn(coroutineScope, SharingStarted.Eagerly)

  /**
   * On each map snapshot, the state flows of all machines are merged into (id, state) pairs, and
   * runningFold builds the map from them: a Terminal state removes the id and any other state
   * replaces its entry. Example: (a, Idle), (b, Idle), (a, Terminal) fold to {b: Idle}. The
   * stateIn seed is a direct snapshot of the loaded machines' current states.
   */
  override val model: StateFlow<Map<ChannelId, ChannelState>> = channelFlow {
    _channelState.collectLatest { channelsState ->
      channelsState.map { (id, machine) ->
        machine.state.map { state ->
          Pair(id, state)
        }
      }.merge().collectLatest { event ->
        send(event)
      }
    }
  }.runningFold(emptyMap<ChannelId, ChannelState>()) { acc, (k, v) ->
    val res = if (v is ChannelState.Terminal) acc.minus(k) else acc.plus(Pair(k, v))
    // This filter runs after every step, so an id recorded as removed never comes back, whatever
    // is later emitted for it.
    res.filterNot { removedChannelIds.containsKey(it.key) }
  }.stateIn(coroutineScope, SharingStarted.Eagerly, _channelState.value.mapValues { it.value.state.value })

  /**
   * The machines are built detached because _channelState is still being initialised while this
   * runs, and attaching would update a flow that does not yet exist. Both file calls block the
   * constructing thread through runBlocking. channelFileHelper is told to keep only the ids that
   * survive normalisation.
   */
  private fun loadModel(): Map<ChannelId, StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>> {
    val storedModel = normalizeModel(runBlocking { channelFileHelper.readAll() })
    runBlocking { channelFileHelper.retain(storedModel.keys) }
    return storedModel.mapValues { (channelId, tool) ->
      createDetachedToolStateMachine(
        channelId,
        tool.channel,
        tool.tool,
        ChannelEvent.Refresh
      )
    }
  }

  /**
   * Removed: every machine whose installation directory is among the removed paths processes
   * Uninstalled right away, without queueing. Changed: known channels are refreshed from the
   * detected data, and unknown installation directories get new machines.
   */
  private fun processUpdate(detectedLocalUpdate: DetectedToolUpdate) {
    when (detectedLocalUpdate) {
      is DetectedToolUpdate.Removed -> {
        val removedPaths = detectedLocalUpdate.paths
        for ((_, stateMachine) in _channelState.value) {
          if (removedPaths.contains(stateMachine.state.value.channel.installationDirectory)) {
            stateMachine.process(ChannelEvent.Uninstalled)
          }
        }
      }

      is DetectedToolUpdate.Changed -> {
        val detectedLocalTools = detectedLocalUpdate.tools

        // The new map is returned from the update block, so machines created here are merged in
        // one step rather than attached one by one.
        _channelState.update { model ->
          val availableToolModel = availableTools.value
          // go through the existing channel states and see if any of them have detected local changes
          for ((_, existingLocal) in model) {
            val state = existingLocal.state.value
            // Null when no detected tool has this channel's directory; it is passed to the helper
            // as it is.
            val detectedLocal = detectedLocalTools.find { it.installationDirectory == state.channel.installationDirectory }

            (state.tool as? InstalledTool)?.let { tool ->
              val toolInstance = ToolInstance(state.channel, tool)
              val updated = toolInstanceHelper.updateToolInstanceFromDetectedAndAvailable(toolInstance, detectedLocal, availableToolModel)
              // Instances compare by value, so repeating a detection with identical data sends no
              // event.
              if (toolInstance != updated) {
                existingLocal.process(ChannelEvent.ToolInstanceChanged(updated))
              }
            }
          }

          // go through the current detected local tool changes and see if there are any that we don't know about.
          // However, we only consider them if we can create a channel for them. If there are no channel, there can be
          // no state machine to receive them
          val knownInstallationDirectories = model.values.map { it.state.value.channel.installationDirectory }.toSet()
          // Example: if channels own /a and /b and detection reports /b and /c, only /c is
          // missing.
          val missing = detectedLocalTools.filter { installation -> !knownInstallationDirectories.contains(installation.installationDirectory) }

          // Detections the helper cannot map to an instance return null and are dropped. Each kept
          // instance gets default backup options, whatever detection produced.
          val instances = missing.mapNotNull { toolInstall -> toolInstanceHelper.createToolInstanceFromDetected(toolInstall, availableToolModel) }
            .map { it.copy(channel = it.channel.copy(backupOptions = ChannelBackupOptions())) }
          // Each new instance gets a random id. Machines are detached because attaching would call
          // _channelState.update from inside this update block. Their first event is Detected.
          val newLocals = instances.associateBy { generateChannelId() }.mapValues { (channelId, toolInstance) ->
            createDetachedToolStateMachine(channelId, toolInstance.channel, toolInstance.tool, ChannelEvent.Detected)
          }

          // New directories are added to the scan list with the same argument, 0, that install
          // uses.
          newLocals.values.forEach { localToolPathManager.addPathToScan(it.state.value.channel.installationDirectory, 0) }

          // The new ids are random UUIDs, so the plus adds entries without replacing any existing
          // channel.
          return@update model + newLocals
        }
      }
    }
  }

  /**
   * Iterates over a snapshot of the map. An exception from one machine is logged at debug level
   * and does not stop the others from being refreshed.
   */
  private fun refreshAllTools() {
    for ((id, stateMachine) in _channelState.value) {
      try {
        stateMachine.process(ChannelEvent.Refresh)
      } catch (e: Exception) {
        Logger.debug("Cannot refresh channel $id: ${e.message}")
      }
    }
  }

  /**
   * Returns the machines' own StateFlows, so callers see live state changes but not channels added
   * after the call.
   */
  override val channelState: Map<ChannelId, StateFlow<ChannelState>>
    get() = _channelState.value.mapValues { it.value.state }

  /**
   * Used for channels created at run time: install and migrate.
   */
  private fun attachToolStateMachine(channelId: ChannelId, channel: Channel, tool: EphemeralTool, initial: ChannelEvent) {
    createToolStateMachine(channelId, channel, tool, initial, true)
  }

  /**
   * Returns the machine without registering it. Callers that need it in the map must add it
   * themselves.
   */
  private fun createDetachedToolStateMachine(
    channelId: ChannelId,
    channel: Channel,
    tool: EphemeralTool,
    initial: ChannelEvent,
  ): StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> =
    createToolStateMachine(channelId, channel, tool, initial, false)

  /**
   * All three coroutines run in the channel scope, so one cancel stops state watching, initial
   * processing and saving together.
   */
  private fun createToolStateMachine(
    channelId: ChannelId,
    channel: Channel,
    tool: EphemeralTool,
    initial: ChannelEvent,
    attach: Boolean,
  ): StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
    // The SupervisorJob is a child of the manager's job. Cancelling the manager scope stops every
    // channel, while cancelling this scope stops only this channel, and a failing child does not
    // cancel its siblings.
    val channelScope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))
    val stateMachine = channelStateMachine(ChannelState.Initial(channel, tool))

    if (attach) {
      // Registration happens before the coroutines start, so the model and transitions flows pick
      // up the machine through the new snapshot.
      _channelState.update { it + Pair(channelId, stateMachine) }
    }

    // once the channel reaches a terminal state it is dropped and its coroutines are stopped
    channelScope.launch {
      stateMachine.state.collect { state ->
        if (state is ChannelState.Terminal) {
          // The id is recorded before the cancel, because the model fold reads this set to drop
          // the channel.
          removedChannelIds[channelId] = Unit
          channelScope.cancel()
        }
      }
    }

    channelScope.launch {
      // Launched rather than called, so the caller gets the machine back without waiting for the
      // initial event to be processed.
      stateMachine.process(initial)
    }

    channelScope.launch {
      // Runs until the channel scope is cancelled at the terminal state.
      collectAndSaveToolInstances(channelId, stateMachine)
    }

    return stateMachine
  }

  private suspend fun collectAndSaveToolInstances(
    channelId: ChannelId,
    stateMachine: StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
  ) {
    // Only states that hold an InstalledTool yield an instance. distinctUntilChanged skips equal
    // instances, and collectLatest cancels a write that is still in progress when a newer instance
    // arrives, so the latest one wins. Example: instances A, A, B result in writes of A and then
    // B.
    stateMachine.state.mapNotNull { state ->
      (state.tool as? InstalledTool)?.let { ToolInstance(state.channel, it) }
    }.distinctUntilChanged().collectLatest { toolInstance ->
      try {
        channelFileHelper.write(channelId, toolInstance)
      } catch (e: Exception) {
        // A failed write is only logged. The next distinct instance is written again in full.
        Logger.error(e, "Failed to save channel file for $channelId")
      }
    }
  }

  /**
   * Throws LicenseAgreementNotAccepted before any state changes when the tool has an agreement
   * that has not been accepted. Otherwise it returns the new id at once, while the install itself
   * runs in the channel scope.
   */
  override fun install(build: ToolBuild, source: InstallSource): ChannelId {
    val licenseAgreement = build.tool.licenseAgreement
    if (licenseAgreement != null && !licenseAgreementManager.isAccepted(licenseAgreement)) {
      throw LicenseAgreementNotAccepted()
    }
    // Without an available entry for this application type, the channel falls back to the default
    // UpdateFilter().
    val stableVersionWithBuilds = availableTools.value.tools[build.tool.applicationType]?.stableVersionWithBuilds
    // Example: with a stable major of 2024, a 2023 build gets 2023 as the filter's third argument,
    // while a build of 2024 or higher gets null. The build's quality is always copied into the
    // filter.
    val updateFilter = stableVersionWithBuilds?.let { stable ->
      val next =
        if (build.version.majorVersion >= stable.version.majorVersion) null
        else build.version.majorVersion
      UpdateFilter(
        build.tool.applicationType,
        build.version.quality,
        next
      )
    } ?: UpdateFilter()
    val channel = Channel(
      updateFilter = updateFilter,
      installationDirectory = allocateInstallDirectory(build),
      installAutomatically = settingsManager.settings.value.tools.updateAllAutomatically,
      backupOptions = ChannelBackupOptions(),
      history = ChannelHistory(source = source, installationTimestamp = clock.now())
    )

    // The directory is registered for scanning before the machine exists.
    localToolPathManager.addPathToScan(channel.installationDirectory, 0)

    val id = generateChannelId()

    attachToolStateMachine(id, channel, InstallingTool(build), ChannelEvent.Request.Install(build))

    return id
  }

  /**
   * Tries indexes 1 to 128 in order and returns the first directory that no known channel uses and
   * that does not exist on disk. Example: if index 1 exists on disk, index 2 is tried next. After
   * 128 misses, error throws IllegalStateException. The check and the later creation are not
   * atomic.
   */
  internal fun allocateInstallDirectory(build: ToolBuild): Path {
    val allKnownChannelDirectories = _channelState.value.values.map { it.state.value.channel.installationDirectory }.toSet()
    val baseDirectory = settingsManager.settings.value.getApplicationInstallPath(os)
    for (i in 1..128) {
      val path = baseDirectory.resolve(build.directoryName(os, i))
      if (!allKnownChannelDirectories.contains(path) && !fileSystem.exists(path)) {
        return path
      }
    }
    error("Cannot find a directory to install ${build.tool.name}")
  }

  private fun generateChannelId(): ChannelId = ChannelId(UUID.randomUUID().toString())

  /**
   * Unknown ids are ignored without logging. The same holds for the queueing helpers that follow.
   */
  override fun update(channelId: ChannelId) {
    _channelState.value[channelId]?.queue(ChannelEvent.Request.Update)
  }

  override fun updateToSkipped(channelId: ChannelId) {
    _channelState.value[channelId]?.queue(ChannelEvent.Request.UpdateToSkipped)
  }

  override fun downgrade(channelId: ChannelId) {
    _channelState.value[channelId]?.queue(ChannelEvent.Request.Downgrade)
  }

  override fun uninstall(channelId: ChannelId) {
    _channelState.value[channelId]?.queue(ChannelEvent.Request.Uninstall)
  }

  /**
   * Reads model, which leaves out terminal channels. Unknown ids and channels without an
   * InstalledTool return Success without asking the uninstaller.
   */
  override fun canUninstall(channelId: ChannelId): UninstallResult {
    val state = model.value[channelId] ?: return UninstallResult.Success
    val tool = state.tool as? InstalledTool ?: return UninstallResult.Success
    return toolUninstaller.canUninstall(ToolInstance(state.channel, tool))
  }

  override fun refresh(channelId: ChannelId) {
    _channelState.value[channelId]?.process(ChannelEvent.Refresh)
  }

  override fun resetSettings(channelId: ChannelId) {
    _channelState.value[channelId]?.queue(ChannelEvent.Request.ResetSettings)
  }

  /**
   * Build numbers already in the skipped list leave the channel unchanged. The pending check reads
   * the state after the settings change has been processed, and only an UpdatePending channel is
   * cancelled.
   */
  override fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
    changeChannelSettings(channelId) { channel ->
      if (channel.updateFilter.skipped.contains(buildNumber)) {
        channel
      } else {
        channel.copy(updateFilter = channel.updateFilter.copy(skipped = channel.updateFilter.skipped.plus(buildNumber).toMutableList()))
      }
    }
    val channelState = _channelState.value[channelId]?.state?.value
    if (channelState is ChannelState.UpdatePending) {
      cancelInstallOrUpdate(channelId)
    }
  }

  /**
   * Only installed tools can be changed; an unknown id or an uninstalled tool is logged and
   * ignored. An event is sent only when block returns a channel that differs by value, so
   * returning the same channel is a no-op.
   */
  override fun changeChannelSettings(channelId: ChannelId, block: (Channel) -> Channel) {
    val oldToolState = _channelState.value[channelId]
    if (oldToolState == null) {
      Logger.error("Channel with id $channelId not found")
      return
    }
    val oldState = oldToolState.state.value
    val oldTool = oldState.tool
    if (oldTool !is InstalledTool) {
      Logger.error("Cannot change settings for not yet installed tool")
      return
    }
    val oldToolInstance = ToolInstance(oldState.channel, oldTool)
    val newToolInstance = oldToolInstance.copy(channel = block(oldToolInstance.channel))
    if (newToolInstance != oldToolInstance) {
      oldToolState.process(ChannelEvent.ToolInstanceChanged(newToolInstance))
    }
  }

  /**
   * Includes every machine still in the map, terminal ones among them.
   */
  override fun reconfigureAll(configurator: ToolConfigurator) {
    for (stateMachine in _channelState.value.values) {
      stateMachine.queue(ChannelEvent.ConfigurationRequired(configurator))
    }
  }

  override fun reconfigure(channelId: ChannelId, configurator: ToolConfigurator) {
    _channelState.value[channelId]?.queue(ChannelEvent.ConfigurationRequired(configurator))
  }

  /**
   * A channel is updated only when it is Idle or UpdatePending and offers an update option.
   * Example: an Idle channel whose changeOptions.update is null is skipped.
   */
  override fun updateAll() {
    channelState.forEach { (channelId, channelStatusState) ->
      val state = channelStatusState.value
      if ((state is ChannelState.Idle || state is ChannelState.UpdatePending) && state.changeOptions.update != null) {
        update(channelId)
      }
    }
  }

  /**
   * Cancel is processed directly instead of being queued.
   */
  override fun cancelInstallOrUpdate(channelId: ChannelId) {
    _channelState.value[channelId]?.process(ChannelEvent.Request.Cancel)
  }

  /**
   * Resolves the build, allocates a directory, migrates the IntelliJ VM options and plugins where
   * present, builds the channel and tool extensions, deletes the legacy feed file, and finally
   * attaches a machine that starts with Migrate and points at the old install directory.
   */
  override fun migrate(tool: MigrationManager.Tool, channelSettings: ChannelSettings, toolSettings: ToolSettingsModel): ChannelId {
    val localFeedItem = tool.localFeedItem
    val remoteFeedItem = localFeedItem.feedItem
    // When the available tools do not list this exact build, one is built from the feed item with
    // its converted icon and the default quality and major-version limits.
    val availableToolBuild = availableTools.value.get(
      remoteFeedItem.applicationType,
      remoteFeedItem.version,
      remoteFeedItem.build
    ) ?: ToolBuild.of(
      remoteFeedItem,
      remoteFeedItem.icon?.let { imageManager.convert(it) },
      defaultApplicationQuality,
      maxApplicationMajorVersion
    )

    val installationDirectory = allocateInstallDirectory(availableToolBuild)

    val intelliJSettings = toolSettings.intellij
    val intellijPlatform = localFeedItem.feedItem.intelliJPlatform
    // Used only in log messages.
    val toolMoniker = "${localFeedItem.feedItem.presentableFullNameAndVersion}/${localFeedItem.channel.channelId}"

    if (intelliJSettings != null && intellijPlatform != null) {
      Logger.info("Migrating IntelliJ settings for $toolMoniker")
      var configDirectory: Path?

      val legacyVmOptionsManager = LegacyVmOptionsManager(fileSystem, VmOptionsValidator(fileSystem))
      val legacyVmOptionsFile = localFeedItem.vmOptionsPath.toPath()
      // Without an existing legacy file the editor is null, and the whole VM options step is
      // skipped.
      val legacyVmOptions = if (fileSystem.exists(legacyVmOptionsFile)) {
        legacyVmOptionsManager.createEditor(legacyVmOptionsFile)
      } else {
        null
      }

      val customPaths = intellijPlatform.defaultConfigDirectories

      val shellScriptName = intellijPlatform.shellScriptName
      // A blank expanded config path becomes null, which also skips the VM options step.
      configDirectory = customPaths.config.expandEnvironmentVariables().ifBlank { null }?.toPath()

      // The default plugins target. It is replaced when the legacy options name a custom config
      // path.
      var newPluginDirectory = customPaths.plugins.expandEnvironmentVariables().toPath()

      // migrate VM options
      if (legacyVmOptions != null && configDirectory != null && shellScriptName != null) {
        // Example: with default VM options, the file goes into the config directory under a name
        // derived from the shell script; otherwise, an installation directory of /apps/IDE-1 gives
        // /apps/IDE-1.vmoptions.
        val vmOptionsFile = if (tool.shouldUseDefaultVMOptions) {
          configDirectory.resolve(generateVmOptionsName(shellScriptName))
        } else {
          "$installationDirectory.vmoptions".toPath()
        }

        // Checked before anything is written, because the new VM options file may itself land in
        // this directory. A directory that is missing or unreadable counts as empty.
        val configDirectoryContentIsEmpty = fileSystem.listOrNull(configDirectory)?.isEmpty() ?: true
        Logger.info("Migrating VM options for $toolMoniker into $vmOptionsFile")
        fileSystem.createDirectories(configDirectory)
        vmOptionsFile.parent?.let {
          fileSystem.createDirectories(it)
        }
        // mustCreate is false, so an existing file is overwritten.
        fileSystem.write(vmOptionsFile, false) {
          val migratedLegacyVmOptions = IntellijVmOptionsEditor(legacyVmOptions.options)
          val customConfigDirectoryInVmOptions = migratedLegacyVmOptions.getSystemProperty("idea.config.path")
          // Example: idea.config.path=/cfg sends plugins to /cfg/plugins and writes that path into
          // idea.plugins.path. Without the property, idea.plugins.path is removed instead.
          if (customConfigDirectoryInVmOptions == null) {
            migratedLegacyVmOptions.removeSystemProperty("idea.plugins.path")
          } else {
            newPluginDirectory = customConfigDirectoryInVmOptions.value.toPath().resolve("plugins")
            migratedLegacyVmOptions.setSystemProperty("idea.plugins.path", newPluginDirectory.toString())
          }
          migratedLegacyVmOptions.removeSystemProperty("ide.no.platform.update")
          // we don't want any toolbox properties to be migrated
          migratedLegacyVmOptions.removeOptionsByPrefix("-Dtoolbox")
          writeUtf8(migratedLegacyVmOptions.toString())
        }
        Logger.info("Migrated VM options for $toolMoniker into $vmOptionsFile")
        // The marker file is written only when the config directory was empty before the
        // migration.
        if (configDirectoryContentIsEmpty) {
          val migrateFile = configDirectory.resolve("migrate.config")
          Logger.info("Creating '$migrateFile' for $toolMoniker")
          fileSystem.createDirectories(configDirectory)
          fileSystem.write(migrateFile, false) {
            writeUtf8("merge-configs")
          }
          Logger.info("Created '$migrateFile' for $toolMoniker")
        } else {
          Logger.info("Not creating 'migrate.config' in '$configDirectory' since the directory already exists")
        }
      }

      // migrate plugins
      val oldPluginDirectory = try {
        localFeedItem.resolvePluginsPath().toPath()
      } catch (e: Exception) {
        localFeedItem.pluginsPath.toPath()
      }
      // listOrNull gives null for a missing or unreadable directory, and nothing is copied unless
      // it lists at least one entry.
      val oldPluginsFiles = fileSystem.listOrNull(oldPluginDirectory)
      if (fileSystem.exists(oldPluginDirectory)) {
        if (oldPluginsFiles != null && oldPluginsFiles.isNotEmpty()) {
          Logger.info("Migrating plugins for $toolMoniker from $oldPluginDirectory to $newPluginDirectory")
          fileSystem.createDirectories(newPluginDirectory)
          for (plugin in oldPluginsFiles) {
            val newPluginPath = newPluginDirectory.resolve(plugin.name)
            // Existing entries in the target are never overwritten.
            if (fileSystem.exists(newPluginPath)) {
              Logger.info("Plugin $newPluginPath already exists, skipping migration")
              continue
            }
            // A plugin that fails to copy is logged and skipped, and the loop goes on with the
            // rest.
            try {
              fileSystem.copyRecursively(plugin, newPluginPath)
            } catch (e: Exception) {
              Logger.warn(e, "Failed to migrate plugins: ${e.message}")
            }
          }
          Logger.info("Migrated plugins for $toolMoniker to $newPluginDirectory")
        }
      }

      Logger.info("Migrated IntelliJ settings for $toolMoniker")
    }

    // Present only when IntelliJ settings exist. Blank xmx or data location values become null.
    val channelIntelliJExtension = intelliJSettings?.let {
      IntelliJChannelExtension(
        tool.shouldUseDefaultVMOptions,
        it.xmx?.ifBlank { null },
        it.dataLocation.ifBlank { null }?.toPath()
      )
    }

    val shellScriptExtension = channelSettings.shellScript?.let(::ShellLauncherChannelExtension)
    // Created only on Windows.
    val progIdExtension = if (os == OS.Type.Windows) WindowsProgIdChannelExtension(generateProgId(localFeedItem)) else null
    val linkRelativePath = osLinks.getLinkRelativePath(localFeedItem)

    // Both link-based extensions need a relative link path; Linux gets a desktop file entry and
    // Windows gets a shortcut.
    val linuxDotDesktopExtension = if (os == OS.Type.Linux && linkRelativePath != null) {
      DotDesktopFileChannelExtension(linkRelativePath.toPath())
    } else null
    val windowsShortcutChannelExtension = if (os == OS.Type.Windows && linkRelativePath != null) {
      WindowsShortcutChannelExtension(
        isEntryPoint = localFeedItem.channelId != "ch-0",
        sourcePath = linkRelativePath.toPath()
      )
    } else null

    // Built from the platform's default config directories and default Xmx whenever the feed item
    // has an IntelliJ platform.
    val intelliJToolExtension = intellijPlatform?.let {
      IntelliJToolExtension(
        configDirectories = it.defaultConfigDirectories,
        defaultXmx = it.defaultXmx
      )
    }

    val reSharperSettings = channelSettings.resharper
    val reSharperToolExtension = if (reSharperSettings != null) {
      val reSharperData = availableToolBuild.build.reSharperData
      if (reSharperData != null) {
        ReSharperToolExtension(
          reSharperSettings.hive,
          reSharperSettings.activeBuild,
          reSharperData.firstInstallArgs,
          reSharperData.subsequentInstallArgs,
          reSharperData.uninstallArgs,
          reSharperData.wizardArgs,
          null
        )
      } else null
    } else null

    // Deleted before the channel exists. A failure is only logged, and the migration goes on.
    val feedFile = localFeedItem.getFeedItemFile().toPath()
    Logger.info("Deleting $feedFile")
    try {
      fileSystem.delete(feedFile)
      Logger.info("Deleted $feedFile")
    } catch (e: IOException) {
      Logger.warn(e, "Failed to delete $feedFile; this might cause the migration to start again later")
    }

    val channelId = generateChannelId()

    Logger.info("Migrating $toolMoniker into channel $channelId")
    // The source is InstalledAutomatically for auto-installed tools and Migrated otherwise. Only
    // the extensions that are non-null are attached.
    val channel = Channel(
      channelSettings.customName,
      channelSettings.filter,
      installationDirectory,
      channelSettings.installAutomatically,
      ChannelBackupOptions(),
      channelSettings.runAsAdmin,
      false,
      ChannelHistory(
        source = if (tool.autoInstalled) InstallSource.InstalledAutomatically else InstallSource.Migrated,
        installationTimestamp = clock.now()
      ),
      listOfNotNull(channelIntelliJExtension, progIdExtension, linuxDotDesktopExtension, windowsShortcutChannelExtension, shellScriptExtension)
    )

    // Attached like an install, but Migrate carries the old installation directory along with the
    // build.
    attachToolStateMachine(
      channelId,
      channel,
      InstallingTool(availableToolBuild, listOfNotNull(intelliJToolExtension, reSharperToolExtension)),
      ChannelEvent.Migrate(availableToolBuild, localFeedItem.installDir.toPath())
    )

    return channelId
  }

  /**
   * Keeps the first entry per installation directory in map order. Example: ids x and y both at
   * /apps/A keep only x when x comes first.
   */
  private fun normalizeModel(model: Map<ChannelId, ToolInstance>): Map<ChannelId, ToolInstance> {
    return model.toList().distinctBy { it.second.channel.installationDirectory }.toMap()
  }
}
