/*
 * Keeps one state machine per tool channel inside a single immutable map held by a
 * MutableStateFlow. The map is built at construction from stored channel files, preinstalled
 * channels and a channel for the running toolbox itself. Public request methods first check
 * environment permissions and, for updates, host provisioning. They then look up a channel's
 * machine and either queue an event or process it directly. Writers replace the whole map through
 * compareAndSet retry loops, and each machine drops itself from the map once it reaches a Terminal
 * state. The `transitions` and `model` flows merge the per-channel flows of whatever map is
 * current, and "update all" runs through an UpdateAllCoordinator that calls back into this class
 * for each channel.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.app.logger.LoggedError
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.agent.HostProvisioningMode
import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.StateMachineException
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.isToolInstallationAllowed
import com.jetbrains.toolbox.environment.isToolUninstallationAllowed
import com.jetbrains.toolbox.environment.isToolUpdateAllowed
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.withNewInstallDirectoryForTools
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.channelStateMachine
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.tools.model.ApplicationMajorVersion
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.HoldsInstalledTool
import com.jetbrains.toolbox.tools.model.ChannelState.ModifiesInstallationDirectory
import com.jetbrains.toolbox.tools.model.ChannelState.Terminal
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.FileAssociationsSupport
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolTerminator
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.versionNumber
import java.util.concurrent.ConcurrentHashMap
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * The background collectors in init start only when autoUpdate is true. The provided
 * coroutineScope is the parent of every per-channel scope, and selfAutoUpdateAllowed together with
 * the user setting decides whether the toolbox channel installs updates automatically.
 */
@VisibleForTesting
class ToolManagerImpl(
  private val settingsManager: SettingsManager,
  private val toolUninstaller: ToolUninstaller,
  private val localToolPathManager: LocalToolPathManager,
  private val localToolProvider: LocalToolProvider,
  private val availableToolsFacade: AvailableToolsFacade,
  private val fileSystem: FileSystem,
  private val channelFileHelper: ChannelFileHelper,
  private val preinstalledChannelFileHelper: PreinstalledChannelFileHelper,
  private val toolInstanceHelper: ToolInstanceHelper,
  private val channelStateWorkers: ChannelStateWorkers,
  private val osIntegrationManager: OSIntegrationManager,
  private val applicationsRefresher: ApplicationsRefresher,
  private val coroutineScope: CoroutineScope,
  private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
  private val recoveryManager: RecoveryManager,
  private val selfAutoUpdateAllowed: Boolean,
  autoUpdate: Boolean = true,
  private val hostProvisioningMode: HostProvisioningMode = HostProvisioningMode.disabled,
  private val externalUninstallers: List<ExternalUninstaller> = emptyList(),
) : ToolManager {

  /**
   * Holds the ids of channels whose machine has reached a Terminal state; the Unit values make the
   * map a concurrent set. An id is added before the channel is removed from the map, so
   * `transitions` and `model` can filter it even while they still work from an older map snapshot.
   * Nothing in this class ever removes an entry.
   */
  private val removedChannelIds = ConcurrentHashMap<ChannelId, Unit>()
  /**
   * The map is never mutated in place. Every change builds a new map and publishes it with
   * compareAndSet, so a concurrent addition and removal cannot overwrite each other.
   */
  private val _channelState = MutableStateFlow(loadModel())

  /**
   * The coordinator receives the channels to update and an optional parallelism, and calls
   * updateFromUpdateAll for each channel it starts.
   */
  private val updateAllCoordinator = UpdateAllCoordinator(coroutineScope, ::updateFromUpdateAll)

  val updateAllWaitingChannels: StateFlow<Set<ChannelId>> = updateAllCoordinator.waitingChannels

  init {
    if (autoUpdate) {
      coroutineScope.launch {
        try {
          // Local detection results are applied one at a time, in the order they arrive.
          localToolProvider.update
            .collect { processUpdate(it) }
        } catch (sme: StateMachineException) {
          // Log the failure and stop the scope of this collector
          Logger.error(LoggedError(sme.message, sme, true))
          // Here `this` is the launched coroutine's scope, so a StateMachineException ends only
          // this collector, and later local tool updates are no longer processed.
          this.cancel(CancellationException(sme.toString(), sme))
        }
      }

      // collectLatest drops a pending refresh when a newer version arrives; refreshAllTools only
      // queues Refresh events and does not suspend.
      coroutineScope.launch {
        availableToolsFacade.observeAvailableToolsVersion()
          .collectLatest { refreshAllTools() }
      }

      coroutineScope.launch {
        // Each false emission triggers a refresh, including the first value if it is already
        // false.
        applicationsRefresher.isRefreshing
          .filter { !it }
          .collect { refreshAllTools() }
      }

      coroutineScope.launch {
        availableToolsFacade.observeAvailableToolsVersion()
          .collectLatest { refreshAllTools() }
      }

      coroutineScope.launch {
        // Because of distinctUntilChanged, a refresh happens only when the status changes to idle,
        // plus once at start if it is idle from the beginning.
        applicationsRefresher.status.map { it.isIdle }
          .distinctUntilChanged()
          .filter { it }
          .collectLatest { refreshAllTools() }
      }

      coroutineScope.launch {
        // With distinctUntilChanged and drop(1), only real changes of the update permission after
        // the first value trigger a refresh.
        environmentDescriptorProvider.descriptor
          .map { it.isToolUpdateAllowed }
          .distinctUntilChanged()
          .drop(1) // Skip initial value
          .collectLatest { refreshAllTools() }
      }

      coroutineScope.launch {
        // Works the same way as the update permission above, but for the installation permission.
        environmentDescriptorProvider.descriptor
          .map { it.isToolInstallationAllowed }
          .distinctUntilChanged()
          .drop(1) // Skip initial value
          .collectLatest { refreshAllTools() }
      }
    }
  }

  /**
   * Every new map restarts the inner collection, because collectLatest cancels the merge of the
   * previous map. Shared eagerly with no replay, so collection starts at construction and a late
   * subscriber sees only events emitted after it subscribes.
   */
  override val transitions: SharedFlow<TransitionEvent<State, ChannelEvent>> = channelFlow<TransitionEvent<State, ChannelEvent>> {
    val contextPerChannel =
      mutableMapOf<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>()
    _channelState.collectLatest { machines ->
      contextPerChannel.keys.retainAll(machines.keys)
      contextPerChannel.putAll(machines.filterKeys { !removedChannelIds.containsKey(it) })
      contextPerChannel.values.map { it.transitions }
        .merge()
        .collect { send(it) }
    }
  }.shareIn(coroutineScope, SharingStarted.Eagerly)

  /**
   * Builds a map of channel id to ChannelState by merging every machine's state flow and folding
   * each emission into an accumulator. States that are not ChannelState are never sent. For
   * example, if channel A emits Idle and then a Terminal state, the folded values are {A: Idle}
   * and then {}.
   */
  override val model: StateFlow<Map<ChannelId, ChannelState>> = run {
    val flow = channelFlow<Pair<ChannelId, ChannelState>> {
      // A new map restarts the merge, and each StateFlow immediately re-emits its current value,
      // which refreshes every entry in the accumulator.
      _channelState.collectLatest { machines ->
        machines.map { (channelId, stateMachine) -> stateMachine.state.map { channelId to it } }
          .merge()
          .collect { (channelId, state) ->
            if (state is ChannelState) {
              send(channelId to state)
            }
          }
      }
    }.runningFold(emptyMap<ChannelId, ChannelState>()) { acc, value ->
      val res = if (value.second is Terminal) acc - value.first else acc + value
      res.filter { !removedChannelIds.containsKey(it.key) }
    }

    val scope = coroutineScope
    val started = SharingStarted.Eagerly
    // The starting value is taken synchronously from the current machines, so `model.value` is
    // filled before the flow has collected anything.
    val initial = _channelState.value.entries.mapNotNull { (channelId, stateMachine) ->
      val state = stateMachine.state.value
      (state as? ChannelState)?.let { channelId to it }
    }.toMap()
    flow.stateIn(scope, started, initial)
  }

  /**
   * Runs during construction and blocks while it reads the stored channel files. Only the ids kept
   * after normalisation are passed to retain. Preinstalled channels whose ids are already stored
   * are left out. The toolbox channel is added last, so with map `+` it replaces any stored entry
   * that has the same id.
   */
  private fun loadModel(): Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>> {
    val storedModel = normalizeModel(runBlocking { channelFileHelper.readAll() })
    runBlocking { channelFileHelper.retain(storedModel.keys) }
    val preinstalledModel = preinstalledChannelFileHelper.getAll() - storedModel.keys

    // Installation directories that recoveryManager reports as ready start with a Recovery event;
    // all other stored channels start with Refresh.
    val readyToRecovery = recoveryManager.retain(storedModel.values.map { it.channel.installationDirectory })

    return storedModel.mapValues { (channelId, toolInstance) ->
      val initialEvent = if (readyToRecovery.contains(toolInstance.channel.installationDirectory))
        ChannelEvent.Recovery
      else
        ChannelEvent.Refresh
      createDetachedToolStateMachine(
        channelId = channelId,
        channel = toolInstance.channel,
        tool = toolInstance.tool,
        initialEvent = initialEvent,
      )
    } + preinstalledModel.mapValues { (channelId, preinstalledChannel) ->
      createDetachedToolStateMachine(channelId, preinstalledChannel)
    } + (WellKnownChannelId.toolbox to createToolboxStateMachine(WellKnownChannelId.toolbox))
  }

  /**
   * Applies one result of local tool detection to the channel map. Results that are neither
   * Removed nor Changed are ignored.
   */
  private suspend fun processUpdate(detectedLocalUpdate: DetectedToolUpdate) {
    when (detectedLocalUpdate) {
      is DetectedToolUpdate.Removed -> {
        val removedPaths = detectedLocalUpdate.paths
        _channelState.value.forEach { (_, stateMachine) ->
          val state = stateMachine.state.value as? ChannelState ?: return@forEach
          // Channels whose state modifies the installation directory are skipped, so a directory
          // that disappears during their own operation is not reported to them as Uninstalled.
          if (state !is ModifiesInstallationDirectory && removedPaths.contains(state.channel.installationDirectory)) {
            stateMachine.process(ChannelEvent.Uninstalled)
          }
        }
      }

      is DetectedToolUpdate.Changed -> {
        val detectedLocalTools = detectedLocalUpdate.tools
        // The whole pass repeats whenever the map changed between the snapshot and the
        // compareAndSet. In that case existing channels are compared again and new machines are
        // created again from the fresh snapshot.
        do {
          val prevValue = _channelState.value
          val model = prevValue
          model.forEach { (_, existingLocal) ->
            val channelState = existingLocal.state.value as? ChannelState ?: return@forEach
            if (channelState is ModifiesInstallationDirectory) return@forEach
            // A channel is matched to a detected tool by installation directory. detectedLocal may
            // be null, and it is still passed to the helper.
            val detectedLocal = detectedLocalTools.firstOrNull { tool ->
              channelState.channel.installationDirectory == tool.installationDirectory
            }
            val tool = channelState.tool
            // Only channels holding an InstalledTool are compared, and an event is processed only
            // when the helper returns a different instance.
            if (tool is InstalledTool) {
              val toolInstance = ToolInstance(channelState.channel, tool)
              val newToolInstance = toolInstanceHelper.updateToolInstanceFromDetectedAndAvailable(toolInstance, detectedLocal)
              if (toolInstance != newToolInstance) {
                existingLocal.process(ChannelEvent.ToolInstanceChanged(newToolInstance))
              }
            }
          }

          // Detected tools whose directories no known channel uses become new channels, each with
          // default backup options and a freshly generated id.
          val knownInstallationDirectories = model.values
            .mapNotNull { (it.state.value as? ChannelState)?.channel?.installationDirectory }
            .toSet()
          val newDetectedTools = detectedLocalTools
            .filterNot { knownInstallationDirectories.contains(it.installationDirectory) }
            .mapNotNull { toolInstanceHelper.createToolInstanceFromDetected(it) }
            .map { it.copy(channel = it.channel.copy(backupOptions = ChannelBackupOptions())) }
            .associateBy { generateChannelId(it.tool.toolId) }
            .mapValues { (channelId, toolInstance) ->
              createDetachedToolStateMachine(
                channelId = channelId,
                channel = toolInstance.channel,
                tool = toolInstance.tool,
                initialEvent = ChannelEvent.Detected,
              )
            }
          // Each new channel's installation directory is registered with localToolPathManager for
          // scanning.
          newDetectedTools.values.forEach { stateMachine ->
            (stateMachine.state.value as? ChannelState)
              ?.let { localToolPathManager.addPathToScan(it.channel.installationDirectory, 0) }
          }
          val nextValue = model + newDetectedTools
          val changed = _channelState.compareAndSet(prevValue, nextValue)
        } while (!changed)
      }

      else -> return
    }
  }

  /**
   * Processes the event directly rather than queueing it. An IllegalStateException from the
   * machine is logged as a warning, and an unknown id does nothing.
   */
  fun stopToUpdate(channelId: ChannelId, force: Boolean) {
    try {
      _channelState.value[channelId]?.process(ChannelEvent.Request.StopToUpdate(force))
    } catch (t: IllegalStateException) {
      Logger.warn("Cannot stop $channelId: ${t.message}")
    }
  }

  /**
   * Works on the current map snapshot; queueing never suspends, so this can run from
   * non-suspending callers.
   */
  private fun refreshAllTools() {
    _channelState.value.forEach { entry -> entry.value.queue(ChannelEvent.Refresh) }
  }

  /**
   * Each read returns a fresh snapshot; channels added later do not appear in a map already
   * returned.
   */
  override val state: Map<ChannelId, StateFlow<State>>
    get() = _channelState.value.mapValues { it.value.state }

  /**
   * Includes only channels whose current state is a ChannelState. If the machine later moves to
   * another kind of state, the derived value falls back to the state seen when this getter ran.
   */
  override val channelState: Map<ChannelId, StateFlow<ChannelState>>
    get() = _channelState.value.mapNotNull { (channelId, stateMachine) ->
      val initial = stateMachine.state.value
      (initial as? ChannelState)?.let { initialState ->
        channelId to DerivedStateFlow({ stateMachine.state.value as? ChannelState ?: initialState }, stateMachine.state.filterIsInstance<ChannelState>())
      }
    }.toMap()

  /**
   * Publishes the new machine into the map straight away, before its initial event is processed.
   */
  private fun attachToolStateMachine(
    channelId: ChannelId,
    initialState: State,
    initial: ChannelEvent?,
  ) {
    createToolStateMachine(channelId, initialState, initial, true)
  }

  /**
   * Returns a machine without publishing it; the caller places it in the map it builds, as
   * loadModel and processUpdate do.
   */
  private fun createDetachedToolStateMachine(
    channelId: ChannelId,
    channel: Channel,
    tool: EphemeralTool,
    initialEvent: ChannelEvent,
  ): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> =
    createToolStateMachine(channelId, ChannelState.Initial(channel, tool), initialEvent, false)

  /**
   * Preinstalled channels start in Preinstalling and have no initial event.
   */
  private fun createDetachedToolStateMachine(
    channelId: ChannelId,
    preinstalledChannel: PreinstalledChannel,
  ): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> =
    createToolStateMachine(channelId, ChannelState.Preinstalling(preinstalledChannel), null, false)

  /**
   * Builds the machine and a per-channel scope whose SupervisorJob is a child of the outer scope's
   * job. A failing child coroutine therefore does not cancel its siblings, and cancelling the
   * outer scope cancels this one.
   */
  private fun createToolStateMachine(
    channelId: ChannelId,
    initialState: State,
    initial: ChannelEvent?,
    attach: Boolean,
  ): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
    val channelScope = CoroutineScope(
      coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job)
    )
    val stateMachine = channelStateMachine(initialState)
    if (attach) {
      // The same compareAndSet retry as elsewhere, adding this channel to the map.
      do {
        val prevValue = _channelState.value
        val newValue = prevValue + (channelId to stateMachine)
        val changed = _channelState.compareAndSet(prevValue, newValue)
      } while (!changed)
    }

    // Drop the channel once its state machine reaches a terminal state
    channelScope.launch {
      stateMachine.state.first { it is Terminal }
      // Marking the id as removed before dropping it from the map keeps it out of `model` and
      // `transitions` even if they read the older map.
      removedChannelIds[channelId] = Unit
      do {
        val prevValue = _channelState.value
        val newValue = prevValue - channelId
        val changed = _channelState.compareAndSet(prevValue, newValue)
      } while (!changed)
      // Cancelling the channel scope also stops the coroutine that saves this channel's file.
      channelScope.cancel()
    }
    channelScope.launch {
      // The initial event is processed asynchronously in the channel scope, so the caller gets the
      // machine back before that event has run.
      if (initial != null) {
        stateMachine.process(initial)
      }
    }
    channelScope.launch {
      collectAndSaveToolInstances(channelId = channelId, stateMachine = stateMachine)
    }

    return stateMachine
  }

  /**
   * Reads the settings once, when the machine is created. The channel uses the update filter from
   * the settings and the installation path reported by OS integration. The tool carries the
   * running build number and starts with a Refresh event.
   */
  private fun createToolboxStateMachine(channelId: ChannelId): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
    val settings = settingsManager.settings.value
    val installationDirectory = osIntegrationManager.installationPath
    Logger.info("Detected toolbox installation at $installationDirectory")
    return createDetachedToolStateMachine(
      channelId = channelId,
      channel = Channel(
        null,
        settings.update.filter,
        installationDirectory,
        selfAutoUpdateAllowed && settings.update.installAutomatically,
        ChannelBackupOptions(),
        false,
        null,
        false,
        ChannelHistory(),
        emptyList(),
      ),
      tool = InstalledTool(
        WellKnownApplications.toolbox,
        "Toolbox",
        null,
        null,
        Build.buildNumber.versionNumber,
        ApplicationMajorVersion("unknown", 0),
        null,
        null,
        Build.buildNumber,
        null,
        null,
        null,
        null,
        emptyList(),
        null,
        null,
        null,
        false,
        FileAssociationsSupport(emptySet()),
        AdditionalInstallAction(),
        AdditionalInstallAction(),
        emptyList(),
        false,
        emptyList(),
      ),
      initialEvent = ChannelEvent.Refresh,
    )
  }

  /**
   * Saves every distinct ToolInstance the machine's states convert to. States without one are
   * skipped, and an unchanged instance is not written twice. collectLatest cancels a write still
   * in progress when a newer instance arrives.
   */
  private suspend fun collectAndSaveToolInstances(
    channelId: ChannelId,
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
  ) {
    stateMachine.state
      .mapNotNull { it.toToolInstanceOrNull() }
      .distinctUntilChanged()
      .collectLatest {
        try {
          channelFileHelper.write(channelId, it)
        } catch (e: Exception) {
          // Rethrows if the coroutine was cancelled, so a write cut off by cancellation ends the
          // collector instead of being logged. Any other error is logged and saving continues with
          // the next instance.
          currentCoroutineContext().ensureActive()
          Logger.error(e, "Failed to save channel file for $channelId")
        }
      }
  }

  fun install(
    toolId: ToolId,
    versionName: String,
    buildNumber: BuildNumber,
    source: InstallSource,
    installationDirectory: Path?,
    preconceivedChannelId: ChannelId?,
    isUnmanaged: Boolean,
  ): ChannelId = createInstallingStateMachine(
    toolId = toolId,
    versionName = versionName,
    buildNumber = buildNumber,
    source = source,
    installationDirectory = installationDirectory,
    preconceivedChannelId = preconceivedChannelId,
    isUnmanaged = isUnmanaged,
  )

  /**
   * The same as the overload above, with no version name.
   */
  fun install(
    toolId: ToolId,
    buildNumber: BuildNumber,
    source: InstallSource,
    installationDirectory: Path?,
    preconceivedChannelId: ChannelId?,
    isUnmanaged: Boolean,
  ): ChannelId = createInstallingStateMachine(
    toolId = toolId,
    versionName = null,
    buildNumber = buildNumber,
    source = source,
    installationDirectory = installationDirectory,
    preconceivedChannelId = preconceivedChannelId,
    isUnmanaged = isUnmanaged,
  )

  fun sideInstall(
    build: ToolBuild,
    isUnmanaged: Boolean,
  ): ChannelId {
    // The id is generated and returned even when installation is prohibited, but in that case no
    // machine is created, so the id refers to no channel.
    val channelId = generateChannelId(build.tool.toolId)
    if (!environmentDescriptorProvider.isToolInstallationAllowed()) {
      Logger.warn("Installing tools is prohibited. The request to install ${build.tool} (${build.build.id}) is ignored.")
      return channelId
    }
    attachToolStateMachine(
      channelId = channelId,
      initialState = State.PrepareInstallationWithoutFeed(build, isUnmanaged, channelId),
      initial = null,
    )
    return channelId
  }

  private fun createInstallingStateMachine(
    toolId: ToolId,
    versionName: String?,
    buildNumber: BuildNumber,
    source: InstallSource,
    installationDirectory: Path?,
    preconceivedChannelId: ChannelId?,
    isUnmanaged: Boolean,
  ): ChannelId {
    // A preconceived id is used as given. When installation is prohibited, the id is returned
    // without any machine being attached.
    val channelId = preconceivedChannelId ?: generateChannelId(toolId)
    if (!environmentDescriptorProvider.isToolInstallationAllowed()) {
      Logger.warn("Installing tools is prohibited. The request to install ${toolId.value} ($buildNumber) is ignored.")
      return channelId
    }
    attachToolStateMachine(
      channelId = channelId,
      initialState = State.PrepareInstallation(
        toolId,
        versionName,
        buildNumber,
        source,
        installationDirectory,
        isUnmanaged,
        channelId,
      ),
      initial = null,
    )
    return channelId
  }

  /**
   * Produces "<toolId>-<random UUID>", so two installs of the same tool get different ids.
   */
  @OptIn(ExperimentalUuidApi::class)
  private fun generateChannelId(prefix: ToolId): ChannelId = ChannelId("${prefix.value}-${Uuid.random()}")

  /**
   * Host provisioning is checked before the environment permission; if either blocks the update,
   * the request is only logged. An unknown id does nothing.
   */
  fun update(channelId: ChannelId) {
    if (hostProvisioningMode.isEnabled) {
      Logger.warn("Updating $channelId is controlled by host provisioning")
      return
    }
    if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
      Logger.warn("Updating tools is prohibited. The request to update $channelId is ignored.")
      return
    }
    _channelState.value[channelId]?.queue(ChannelEvent.Request.Update(false))
  }

  /**
   * Uses the same two checks as update, then queues the skipped-update request.
   */
  fun updateToSkipped(channelId: ChannelId) {
    if (hostProvisioningMode.isEnabled) {
      Logger.warn("Updating $channelId is controlled by host provisioning")
      return
    }
    if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
      Logger.warn("Updating tools is prohibited. The request to update to skipped $channelId is ignored.")
      return
    }
    _channelState.value[channelId]?.queue(ChannelEvent.Request.UpdateToSkipped)
  }

  /**
   * Uses the same two checks as update, then queues a downgrade.
   */
  fun downgrade(channelId: ChannelId) {
    if (hostProvisioningMode.isEnabled) {
      Logger.warn("Updating $channelId is controlled by host provisioning")
      return
    }
    if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
      Logger.warn("Updating tools is prohibited. The request to downgrade $channelId is ignored.")
      return
    }
    _channelState.value[channelId]?.queue(ChannelEvent.Request.Downgrade)
  }

  /**
   * Uses the same two checks as update, then queues an update to the given build.
   */
  fun updateTo(channelId: ChannelId, toolBuild: ToolBuild) {
    if (hostProvisioningMode.isEnabled) {
      Logger.warn("Updating $channelId is controlled by host provisioning")
      return
    }
    if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
      Logger.warn("Updating tools is prohibited. The request to update $channelId to build $toolBuild is ignored.")
      return
    }
    _channelState.value[channelId]?.queue(ChannelEvent.Request.UpdateTo(toolBuild))
  }

  /**
   * Only the environment permission is checked here; host provisioning does not block
   * uninstalling.
   */
  fun uninstall(channelId: ChannelId) {
    if (!environmentDescriptorProvider.isToolUninstallationAllowed()) {
      Logger.warn("Uninstalling tools is prohibited. The request to uninstall to skipped $channelId is ignored.")
      return
    }
    _channelState.value[channelId]?.queue(ChannelEvent.Request.Uninstall)
  }

  /**
   * Runs on the IO dispatcher. It checks the environment first, then toolUninstaller, and finally
   * an external uninstaller. singleOrNull finds one only when exactly one supports the tool; with
   * none or with two, toolUninstaller's Success is returned. An unknown channel, or a state with
   * no tool instance, also gives Success.
   */
  suspend fun canUninstall(channelId: ChannelId): UninstallResult = withContext(Dispatchers.IO) {
    if (!environmentDescriptorProvider.isToolUninstallationAllowed()) {
      return@withContext UninstallResult.NotSupported
    }

    model.value[channelId]?.toToolInstanceOrNull()?.let { tool ->
      // first check if tool uninstaller can uninstall it
      val canUninstallResult = toolUninstaller.canUninstall(tool)
      if (canUninstallResult != UninstallResult.Success) {
        return@withContext canUninstallResult
      }
      // then check if external uninstaller can uninstall it
      val externalUninstaller = externalUninstallers.singleOrNull { it.supports(tool.tool) }
      if (externalUninstaller != null) {
        return@withContext externalUninstaller.canUninstall(tool.channel.installationDirectory)
      } else {
        canUninstallResult
      }
    }
      ?: UninstallResult.Success
  }

  /**
   * If the directory cannot be created, the error is logged and the settings are still updated.
   */
  fun changeInstallationDirectory(directory: Path) {
    try {
      fileSystem.createDirectories(directory)
    } catch (e: Exception) {
      Logger.error(e, "Unable to create installation directory $directory")
    }
    settingsManager.updateSettings { it.withNewInstallDirectoryForTools(directory.toString()) }
  }

  /**
   * Both requests are queued and do nothing for an unknown id.
   */
  fun refresh(channelId: ChannelId) {
    _channelState.value[channelId]?.queue(ChannelEvent.Refresh)
  }

  fun resetSettings(channelId: ChannelId) {
    _channelState.value[channelId]?.queue(ChannelEvent.Request.ResetSettings)
  }

  /**
   * A build already in the skipped list leaves the channel unchanged.
   */
  fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
    changeChannelSettings(channelId) {
      if (updateFilter.skipped.contains(buildNumber)) {
        this
      } else {
        copy(
          updateFilter = updateFilter.copy(
            skipped = (updateFilter.skipped + buildNumber).toMutableList(),
          )
        )
      }
    }

    // If an update was already pending, cancelling lets the skipped build take effect. That cancel
    // may only remove the channel from the update-all waiting set.
    if (_channelState.value[channelId]?.state?.value is ChannelState.UpdatePending) {
      cancel(channelId)
    }
  }

  /**
   * An unknown id is logged as an error, a state that is not a ChannelState returns silently, and
   * a tool that is not yet installed is logged and ignored.
   */
  override fun changeChannelSettings(channelId: ChannelId, block: Channel.() -> Channel) {
    val stateMachine = _channelState.value[channelId] ?: run {
      Logger.error("Channel with id $channelId not found")
      return
    }

    val state = stateMachine.state.value as? ChannelState ?: return

    val tool = state.tool.let {
      if (it !is InstalledTool) {
        Logger.error("Cannot change settings for not yet installed tool")
        return
      }
      it
    }

    // During installation the change is queued so the machine applies it itself. In any other
    // state the new instance is processed at once, and only if the block actually changed the
    // channel.
    if (state is ChannelState.Installing) {
      stateMachine.queue(ChannelEvent.ChannelSettingsChangeRequired(block))
    } else {
      val toolInstance = ToolInstance(state.channel, tool)
      val newToolInstance = toolInstance.copy(channel = block(toolInstance.channel))
      if (newToolInstance != toolInstance) {
        stateMachine.process(ChannelEvent.ToolInstanceChanged(newToolInstance))
      }
    }
  }

  /**
   * Allowed only in states that hold an installed tool; the block itself runs later inside the
   * machine.
   */
  fun changeToolInstance(channelId: ChannelId, block: (ToolInstance) -> ToolInstance) {
    val stateMachine = _channelState.value[channelId] ?: run {
      Logger.error("Channel with id $channelId not found")
      return
    }

    if (stateMachine.state.value !is HoldsInstalledTool) {
      Logger.error("`changeToolInstance` can only be called for installed tool")
      return
    }

    stateMachine.queue(ChannelEvent.ToolInstanceChangeRequired(block))
  }

  /**
   * Applies to every channel in the current snapshot, including the toolbox channel.
   */
  fun reconfigureAll(configurator: ToolReconfigurator) {
    _channelState.value.values.forEach { stateMachine ->
      stateMachine.queue(ChannelEvent.ConfigurationRequired(configurator))
    }
  }

  fun reconfigure(channelId: ChannelId, configurator: ToolReconfigurator) {
    _channelState.value[channelId]?.queue(ChannelEvent.ConfigurationRequired(configurator))
  }

  fun reconfigureClosed(
    channelId: ChannelId,
    terminator: ToolTerminator,
    configurator: ToolReconfigurator,
    buildNumber: BuildNumber
  ) {
    _channelState.value[channelId]
      ?.queue(ChannelEvent.ConfigurationOnClosedToolRequired(terminator, configurator, buildNumber))
  }

  /**
   * Host provisioning is not checked here. updateFromUpdateAll calls update, which logs and
   * returns for each channel while host provisioning is enabled.
   */
  fun updateAll() {
    if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
      Logger.warn("Updating tools is prohibited. The Update all request is ignored.")
      return
    }

    // The toolbox channel is never part of update all, and only channels that are eligible at this
    // moment are passed on.
    val channelIdsToUpdate = channelState.filterNot { it.key == WellKnownChannelId.toolbox }
      .mapNotNull { (channelId, stateFlow) ->
        channelId.takeIf { stateFlow.value.isUpdateAllEligible() }
      }

    val parallelismLimitSettings = settingsManager.settings.value.tools
    // With the limit turned on, values below 1 are raised to 1 (for example, 0 becomes 1). With
    // the limit off, null is passed.
    val parallelism = if (parallelismLimitSettings.limitUpdateParallelism) {
      parallelismLimitSettings.updateParallelismLimit.coerceAtLeast(1)
    } else null

    updateAllCoordinator.start(channelIdsToUpdate, parallelism)
  }

  /**
   * Eligibility is checked again because the channel may have changed while it waited in the
   * coordinator. If update is blocked, this returns without calling onStarted.
   */
  private suspend fun updateFromUpdateAll(channelId: ChannelId, onStarted: () -> Unit) {
    val stateMachine = _channelState.value[channelId] ?: return
    if (!(stateMachine.state.value as? ChannelState).isUpdateAllEligible()) return

    update(channelId)
    if (hostProvisioningMode.isEnabled || !environmentDescriptorProvider.isToolUpdateAllowed()) {
      return
    }

    // Wait until the model reflects that the update has started
    model.first { !it[channelId].isUpdateAllEligible() }
    onStarted()
    // Finishes only when the machine is Idle again or has reached a Terminal state.
    stateMachine.state.first { it is ChannelState.Idle || it is Terminal }
  }

  override fun cancel(channelId: ChannelId) {
    // If the channel was only waiting in update all and is still Idle or UpdatePending, no update
    // has started, so removing it from the waiting set is enough.
    val clearedWaitingUpdate = updateAllCoordinator.cancelWaiting(channelId)
    val channelState = _channelState.value[channelId]?.state?.value as? ChannelState
    if (clearedWaitingUpdate && (channelState is ChannelState.Idle || channelState is ChannelState.UpdatePending)) {
      return
    }

    try {
      // Otherwise Cancel is processed directly; a rejection is logged as a warning.
      _channelState.value[channelId]?.process(ChannelEvent.Request.Cancel)
    } catch (t: IllegalStateException) {
      Logger.warn("Cannot cancel $channelId: ${t.message}")
    }
  }

  fun abandon(channelId: ChannelId) {
    try {
      _channelState.value[channelId]?.process(ChannelEvent.Abandon)
    } catch (t: IllegalStateException) {
      Logger.warn("Cannot abandon $channelId: ${t.message}")
    }
  }

  /**
   * Keeps the first channel for each installation directory in map iteration order. For example,
   * with A and B both in /x, A is kept and B is dropped, and loadModel then passes only A's id to
   * retain.
   */
  private fun normalizeModel(model: Map<ChannelId, ToolInstance>): Map<ChannelId, ToolInstance> {
    val installationDirectories = hashSetOf<Path>()
    return model.toList().mapNotNull { pathToTool ->
      if (installationDirectories.add(pathToTool.second.channel.installationDirectory)) {
        pathToTool
      } else {
        null
      }
    }.toMap()
  }

  /**
   * Eligible means Idle or UpdatePending, with an update change option present and ready to apply.
   * Null is never eligible.
   */
  private fun ChannelState?.isUpdateAllEligible(): Boolean =
    this != null &&
      (this is ChannelState.Idle || this is ChannelState.UpdatePending) &&
      changeOptions.update != null &&
      changeOptions.isReadyToApply

  /**
   * Searches the model, which leaves out Terminal and removed channels. It returns the first
   * match, or null when no channel uses that directory.
   */
  fun tryFindChannelIdByInstallationPath(installationPath: Path): ChannelId? =
    model.value.entries.firstOrNull { it.value.channel.installationDirectory == installationPath }?.key

}
