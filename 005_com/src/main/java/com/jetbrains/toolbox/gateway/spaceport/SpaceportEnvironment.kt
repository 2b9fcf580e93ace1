/*
 * Adapts one remote development environment record (DevEnv) to the Toolbox remote-environment
 * model. The latest DevEnv is kept in a LockableState, and its state string is mapped to a
 * displayed RemoteEnvironmentState. That state drives automatic connect and disconnect requests,
 * the issue banner, and whether deletion is offered; the action list also takes feature flags into
 * account. User actions first write an optimistic DevEnv through update, then run a locked server
 * call inside ActionGuard.executeIfNotRunning. Every collector runs in environmentScope, which
 * close cancels.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AfterDisconnectHook
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.SettingsSection
import com.jetbrains.toolbox.api.remoteDev.TabDefinition
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentStateV2
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.ConnectionState
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.EnvironmentConnectionStateListener
import com.jetbrains.toolbox.gateway.ProjectOpenCancelledException
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.ssh.fullSSHDescription
import com.jetbrains.toolbox.gateway.spaceport.ssh.sshConnectionString
import com.jetbrains.toolbox.gateway.spaceport.utils.ActionGuard
import com.jetbrains.toolbox.gateway.spaceport.utils.LockableState

import java.io.Closeable
import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.*

class SpaceportEnvironment(
  private val initialDevEnv: DevEnv,
  private val instanceUrl: String,
  private val actions: SpaceportActions,
  private val account: SpaceportAccount,
  pluginScope: CoroutineScope,
  private val agentDistribution: AgentDistributionProvider,
  private val desktopManager: LocalDesktopManager,
  private val toolboxUi: ToolboxUi,
  private val errorsManager: CodeCanvasErrorManager,
  private val logger: Logger,
  private val environmentStateColorPalette: EnvironmentStateColorPalette,
  private val featureFlags: StateFlow<List<String>>,
  private val settingsStore: CodeCanvasSettings,
  private val ideConnectionHelper: IdeConnectionHelper,
  private val reporter: CodeCanvasReporter,
  private val customLaunchService: CustomLaunchService,
  private val environmentConnectionListener: EnvironmentConnectionStateListener,
  private val i18n: LocalizableStringFactory,
) : RemoteProviderEnvironment(
  id = initialDevEnv.id,
), Closeable {

  // Combining with SupervisorJob means a failing coroutine launched here does not cancel its
  // siblings; close cancels this scope and with it every collector and action started below.
  private val environmentScope = pluginScope + SupervisorJob()

  // Source of truth for the current DevEnv: state, actionsList, the error-manager reports and the
  // contents view all read from its state, and update and the withLock calls write to it.
  private val internalDevEnvFlow = LockableState(initialDevEnv)
  private val actionGuard = ActionGuard(environmentScope)

  // These four custom states are matched by equality in the when branches of init,
  // deleteActionFlow and environmentIssueFor, so transformInternalToRemoteState must return these
  // exact instances; stopping reuses the Restarting color.
  private val stoppingState = CustomRemoteEnvironmentStateV2(
    i18n.ptrl("Stopping"),
    environmentStateColorPalette.getColor(StandardRemoteEnvironmentState.Restarting),
    isActive = false,
    EnvironmentStateIcons.Connecting
  )

  private val stoppedState = CustomRemoteEnvironmentStateV2(
    i18n.ptrl("Stopped"),
    environmentStateColorPalette.getColor(StandardRemoteEnvironmentState.Hibernated),
    isActive = false,
    EnvironmentStateIcons.Hibernated.id,
    isInitialized = true
  )

  private val delayedDeletionState = CustomRemoteEnvironmentStateV2(
    i18n.ptrl("Scheduled for deletion"),
    environmentStateColorPalette.getColor(StandardRemoteEnvironmentState.Deleting),
    isActive = false,
    EnvironmentStateIcons.NoIcon
  )

  private val activeState = CustomRemoteEnvironmentStateV2(
    i18n.ptrl("Active"),
    environmentStateColorPalette.getColor(StandardRemoteEnvironmentState.Active),
    isActive = true,
    EnvironmentStateIcons.Active.id,
    isInitialized = true
  )

  // mapState keeps this a StateFlow, so state.value can be read synchronously, as in
  // handleConnectionFlow and the Activate action's isEnabled.
  override val state: StateFlow<RemoteEnvironmentState> = internalDevEnvFlow.state.mapState { it.transformInternalToRemoteState() }

  override val description = MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(null))

  // With replay = 1, a subscriber that arrives late still receives the last request, true for
  // connect and false for disconnect.
  override val connectionRequest: MutableSharedFlow<Boolean> = MutableSharedFlow(replay = 1)

  // Captured once at construction and never refreshed by update, so it is used only for the id,
  // the initial name and log text; current fields are read from internalDevEnvFlow.state.value.
  private val devEnv = internalDevEnvFlow.state.value

  // Reports Disconnected until the listener's flow emits; environmentReady subscribes eagerly,
  // which keeps this upstream collected.
  private val connectionState: StateFlow<ConnectionState> =
    environmentConnectionListener.getAgentState(devEnv.id)
      .stateIn(environmentScope, SharingStarted.WhileSubscribed(), ConnectionState.Disconnected)

  // True only when the mapped state is activeState and the agent reports Connected; for example,
  // Active while Disconnected gives false, so handleBeforeProjectOpen goes on to activate and
  // connect.
  private val environmentReady = combine(connectionState, state) { connection, remoteState ->
    remoteState == activeState && connection == ConnectionState.Connected
  }.stateIn(environmentScope, SharingStarted.Eagerly, false)

  // The contents view calls handleBeforeProjectOpen before a project opens, so that hook decides
  // whether the open proceeds.
  private val contentsView = CodeCanvasContentsView(
    environment = internalDevEnvFlow.state,
    actions = actions,
    account = account,
    logger = logger,
    agentDistribution = agentDistribution,
    coroutineScope = environmentScope,
    beforeProjectOpen = ::handleBeforeProjectOpen
  )

  private val beforeDisconnect = object : AfterDisconnectHook {
    // Without this, the init collector would reconnect automatically the next time the state
    // becomes Active.
    override fun afterDisconnect(isManual: Boolean) {
      if (isManual) {
        // explicitly respect the user's request to disconnect
        settingsStore.setAutoConnect(devEnv.id, false)
      }
    }
  }

  override val nameFlow = MutableStateFlow(devEnv.name)

  override val secondaryInformation: String = devEnv.configurationSource.devConfiguration.name

  init {
    // default to true
    settingsStore.autoConnectStatus(devEnv.id) ?: settingsStore.setAutoConnect(devEnv.id, true)

    // Only this IDE type registers a custom launch provider; deleteEnvironment removes it again by
    // id.
    if (devEnv.ideType.toolboxId == "VSCode") {
      customLaunchService.addProvider(devEnv.id, CustomLaunchProvider(this))
    }

    environmentScope.launch {
      // collectLatest abandons an emission still in progress when a newer state arrives, so only
      // the latest state's connect or disconnect request is pursued.
      state.collectLatest { remoteState ->
        if (remoteState is CustomRemoteEnvironmentStateV2) {
          // Standard states fall through with no request; Active connects only when autoconnect is
          // stored as true, and the stopped, stopping and scheduled-deletion states all request a
          // disconnect.
          when (remoteState) {
            activeState -> if (settingsStore.autoConnectStatus(devEnv.id) == true) {
              connect()
            }

            delayedDeletionState -> disconnect()
            stoppedState -> disconnect()
            stoppingState -> disconnect()
          }
        }
      }
    }

    environmentScope.launch {
      // Reports to the error manager whenever the name in the latest DevEnv is emitted, with IDE
      // details read from the current value.
      internalDevEnvFlow.state.mapState { it.name }.collect {
        logger.info("Updating name of $id to $it")
        errorsManager.onEnvironmentChanged(
          id = id,
          name = it,
          ideName = internalDevEnvFlow.state.value.ideVersionDetails.productName,
          ideVersion = internalDevEnvFlow.state.value.ideVersionDetails.buildDescription,
          ideLink = "$instanceUrl/rd/environment/$id",
        )
      }
    }
    environmentScope.launch {
      // Reports each value of nameFlow, which starts at the initial name, together with the
      // current IDE details.
      nameFlow.collect {
        logger.info("Updating name of $id to $it")
        errorsManager.onEnvironmentChanged(
          id = id,
          name = it,
          ideName = internalDevEnvFlow.state.value.ideVersionDetails.productName,
          ideVersion = internalDevEnvFlow.state.value.ideVersionDetails.buildDescription,
          ideLink = "$instanceUrl/rd/environment/$id",
        )
      }
    }
    // IDE details and the name both come from the latest environment.
    environmentScope.launch {
      // Fires on every DevEnv emission, so the error manager also sees IDE version changes that
      // leave the name as it was.
      internalDevEnvFlow.state.collect {
        errorsManager.onEnvironmentChanged(
          id = id,
          name = it.name,
          ideName = it.ideVersionDetails.productName,
          ideVersion = it.ideVersionDetails.buildDescription,
          ideLink = "$instanceUrl/rd/environment/$id",
        )
      }
    }

  }

  override val supportedFeatures = setOf(RemoteEnvironmentAbility.CAN_RENAME, RemoteEnvironmentAbility.ALWAYS_CONNECTED)

  // The nullable pair type lets features ?: emptyList() guard the flags; Eagerly builds the list
  // at once, and it stays empty until the first combined emission.
  override val actionsList: StateFlow<List<ActionDescription>> =
    internalDevEnvFlow.state.combine(featureFlags) { env, flags -> Pair<DevEnv, List<String>?>(env, flags) }
      .map { (env, features) -> createActions(env, features ?: emptyList()) }
      .stateIn(
        environmentScope,
        SharingStarted.Eagerly,
        initialValue = emptyList(),
      )

  // Returning null withdraws the delete action while deletion is scheduled, in progress or done,
  // so deletion cannot be requested twice from the UI.
  override val deleteActionFlow =
    state.mapState {
      when (it) {
        delayedDeletionState,
        StandardRemoteEnvironmentState.Deleting,
        StandardRemoteEnvironmentState.Deleted -> null
        else -> ::deleteEnvironment
      }
    }

  override val pageTabs = listOf(TabDefinition.projectsTab())

  override val availableSettingsSections = setOf(SettingsSection.ABOUT_ENVIRONMENT, SettingsSection.ADVANCED)

  override suspend fun getContentsView(): EnvironmentContentsView = contentsView

  override fun setVisible(visibilityState: EnvironmentVisibilityState) {

  }

  override val afterDisconnectHooks: List<AfterDisconnectHook>
    get() = listOf(beforeDisconnect)

  // The order matters: the optimistic "Deleting" maps to StandardRemoteEnvironmentState.Deleting,
  // which hides the delete action and shows the deleted banner at once; then the connection is
  // closed and the launch provider removed before the locked server call runs.
  private fun deleteEnvironment() {
    actionGuard.executeIfNotRunning("delete env") {
      optimisticUpdate("Deleting")
      disconnect()
      customLaunchService.removeProvider(id)
      internalDevEnvFlow.withLock(deleteWithLock(account))
    }
  }

  // Both the stored DevEnv and the project view are refreshed, so state, actions and projects
  // follow the same record.
  fun update(env: DevEnv) {
    internalDevEnvFlow.update(env)
    // propagate IDE updates to existing project view
    contentsView.updateProjects(env)
  }

  // Returning normally lets the project open; throwing ProjectOpenCancelledException stops this
  // open and shows its message. Autoconnect is set to true first, so that once the state turns
  // Active the init collector connects.
  private fun handleBeforeProjectOpen() {
    settingsStore.setAutoConnect(devEnv.id, true)
    ideConnectionHelper.connectToIde(devEnv.id, internalDevEnvFlow.state.value.ideType.productCode, internalDevEnvFlow.state.value.ideVersionDetails.build)

    if (environmentReady.value) {
      // ready to open the project
      return
    }
    // the IDE will be opened almost immediately after the environment is final
    // show a message to hint that it might take a moment.
    handleEnvironmentActivation()
    handleConnectionFlow()
    throw ProjectOpenCancelledException(message = "Environment is being prepared. IDE will open soon.")
  }

  private fun handleEnvironmentActivation() {
    // Activation is attempted only when the server lists REACTIVATE among the available actions,
    // for example for a hibernated environment.
    val canActivate = internalDevEnvFlow.state.value.access.availableActions.contains("REACTIVATE")
    if (canActivate) {
      activateEnvironment()
    }
  }

  private fun handleConnectionFlow() {
    // we can only connect if state is reachable.
    if (state.value.isReachable) {
      // Only Disconnected or Error trigger a connect; any other connection state is left alone, to
      // avoid duplicate requests.
      when (connectionState.value) {
        ConnectionState.Disconnected,
        ConnectionState.Error -> actionGuard.executeIfNotRunning("connect") {
          connect()
        }

        else -> Unit
      }
    }
  }

  // Only the state string changes. For example, optimisticUpdate("Hibernating") maps to
  // stoppingState, so the init collector emits a disconnect and the banner shows stopping before
  // the server answers.
  private fun optimisticUpdate(optimisticState: String) {
    update(
      internalDevEnvFlow.state.value.copy(
        state = optimisticState,
      )
    )
  }

  private fun activateEnvironment() {
    actionGuard.executeIfNotRunning("activate env") {
      // "Activating" maps to StandardRemoteEnvironmentState.Activating, which shows the starting
      // banner.
      optimisticUpdate("Activating")
      internalDevEnvFlow.withLock(activateWithLock(account))
    }
  }

  private fun restartEnvironment() {
    actionGuard.executeIfNotRunning("restart env") {
      // "Initializing" matches no explicit branch and falls to Initializing; autoconnect is set to
      // true so the environment reconnects once it reports Active.
      optimisticUpdate("Initializing")
      settingsStore.setAutoConnect(devEnv.id, true)
      internalDevEnvFlow.withLock(restartWithLock(account))
    }
  }

  private fun stopEnvironment() {
    actionGuard.executeIfNotRunning("stop env") {
      // The disconnect is requested before the server call, since the IDE connection cannot
      // survive hibernation.
      optimisticUpdate("Hibernating")
      disconnect()
      internalDevEnvFlow.withLock(stopWithLock(account))
    }
  }

  private fun cancelDeletion() {
    // optimistically update this state immediately.
    update(
      internalDevEnvFlow.state.value.copy(
        state = "Hibernated",
        delayedDeletion = null
      )
    )
    actionGuard.executeIfNotRunning("cancel deletion") {
      internalDevEnvFlow.withLock(cancelDeletionWithLock(account))
    }
  }

  // A single instance is shared by the action list and the scheduled-deletion issue.
  private val cancelDeleteAction = object : RunnableActionDescription {
    override val label: LocalizableString = i18n.ptrl("Cancel deletion")
    override fun run() {
      cancelDeletion()
    }
  }

  // The list order follows the add order. For example, an env with delayedDeletion set and
  // availableActions [RESTART] gives Cancel deletion, Restart, Open in Web, then the SSH entries
  // when parameters exist.
  private fun createActions(env: DevEnv, flags: List<String>): List<RunnableActionDescription> = buildList {
    // deletion can still be cancelled while it is only scheduled
    if (env.delayedDeletion != null) {
      add(cancelDeleteAction)
    }
    if (env.access.availableActions.contains("RESTART")) {
      add(object : RunnableActionDescription {
        override val label: LocalizableString = i18n.ptrl("Restart")
        override fun run() {
          restartEnvironment()
        }
      })
    }
    add(object : RunnableActionDescription {
      override val label: LocalizableString = i18n.ptrl("Open in Web")
      override fun run() {
        desktopManager.openUrl(URI("${instanceUrl}/all-ns/rd/environment/${devEnv.id}").toURL())
      }
    })
    if (env.access.availableActions.contains("STOP")) {
      add(object : RunnableActionDescription {
        override val label: LocalizableString = i18n.ptrl("Stop")
        override fun run() {
          stopEnvironment()
        }
      })
    }
    if (env.access.availableActions.contains("REACTIVATE")) {
      add(object : RunnableActionDescription {
        override val label: LocalizableString = i18n.ptrl("Activate")
        // Evaluated once, when this list is built, because an action list is rebuilt on each
        // DevEnv or flag emission.
        override val isEnabled: Boolean = state.value == stoppedState
        override fun run() {
          activateEnvironment()
        }
      }
      )
    }
    // The SSH config entry is nested, so it is offered only when a connection string could also be
    // built.
    env.sshConnectionParams?.sshConnectionString(i18n)?.let { sshConnectionString ->
      add(object : RunnableActionDescription {
        override val label: LocalizableString = i18n.ptrl("SSH connection…")
        // Listed among the environment's actions but kept out of the environment view.
        override val isSuitableForEnvironmentView: Boolean = false
        override fun run() {
          environmentScope.launch {
            toolboxUi.runSshConnection(this@SpaceportEnvironment, sshConnectionString)
          }
        }
      })
      env.sshConnectionParams?.fullSSHDescription(i18n)?.let { sshConfig ->
        add(object : RunnableActionDescription {
          override val label: LocalizableString = i18n.ptrl("SSH config…")
          override val isSuitableForEnvironmentView: Boolean = false
          override fun run() {
            environmentScope.launch {
              toolboxUi.runSshConfig(this@SpaceportEnvironment, sshConfig)
            }
          }
        })
      }
    }

    // Shown only when the server's feature flags include this name.
    if (flags.contains("RD_TROUBLESHOOT_CLIENT_LOGS")) {
      add(object : RunnableActionDescription {
        override val label: LocalizableString = i18n.ptrl("Report problem")
        override val isSuitableForEnvironmentView: Boolean = false
        override fun run() {
          actionGuard.executeIfNotRunning("report problem") {
            reporter.reportProblem(id)
          }
        }
      })
    }
  }

  internal suspend fun connect() {
    logger.debug("Connecting to ${devEnv.name}")
    connectionRequest.emit(true)
  }

  suspend fun disconnect() {
    connectionRequest.emit(false)
  }

  // delayedDeletion takes precedence: the state "Active" with delayedDeletion set yields
  // delayedDeletionState. Any unrecognised string, such as "Starting", maps to Initializing.
  private fun DevEnv.transformInternalToRemoteState(): RemoteEnvironmentState {
    return when {
      delayedDeletion != null -> delayedDeletionState
      else -> when (state) {
        "Created" -> StandardRemoteEnvironmentState.Created
        "Active" -> activeState
        "Deleted" -> StandardRemoteEnvironmentState.Deleted
        "Deleting" -> StandardRemoteEnvironmentState.Deleting
        "Hibernating" -> stoppingState
        "Failed" -> StandardRemoteEnvironmentState.Failed
        "Hibernated" -> stoppedState
        "FailedToStart" -> StandardRemoteEnvironmentState.FailedToStart
        "Unhealthy" -> StandardRemoteEnvironmentState.Unhealthy
        "ScheduledForDeletion" -> delayedDeletionState
        "Activating" -> StandardRemoteEnvironmentState.Activating
        else -> StandardRemoteEnvironmentState.Initializing
      }
    }
  }

  // The getter builds a new mapped flow on each access.
  override val environmentIssueFlow: Flow<EnvironmentIssue?>
    get() = state.mapState(::environmentIssueFor)

  // Custom states are matched against the instances above; activeState and any other custom state
  // give no issue.
  private fun environmentIssueFor(status: RemoteEnvironmentState): EnvironmentIssue? =
    when (status) {
      is CustomRemoteEnvironmentStateV2 -> {
        when (status) {
          delayedDeletionState -> EnvironmentIssue(
            message = i18n.ptrl("The environment is scheduled for deletion"),
            supportedActions = listOf(cancelDeleteAction)
          )

          stoppedState -> EnvironmentIssue(
            message = i18n.ptrl("The environment is stopped"),
            supportedActions = listOf(wakeAction)
          )

          stoppingState -> EnvironmentIssue(
            message = i18n.ptrl("The environment is stopping…"),
            supportedActions = emptyList(),
            isLoading = true
          )

          else -> null
        }
      }

      // Shown as loading rather than as an error, because the environment is expected to recover.
      StandardRemoteEnvironmentState.Unhealthy -> EnvironmentIssue(
        message = i18n.ptrl("The IDE is unhealthy"),
        supportedActions = emptyList(),
        isLoading = true
      )

      StandardRemoteEnvironmentState.Restarting,
      StandardRemoteEnvironmentState.Initializing,
      StandardRemoteEnvironmentState.Activating -> EnvironmentIssue(
        message = i18n.ptrl("The environment is starting…"),
        supportedActions = emptyList(),
        isLoading = true
      )

      // Deleting is reported as deleted too, since the optimistic update in deleteEnvironment
      // moves straight to it.
      StandardRemoteEnvironmentState.Deleting,
      StandardRemoteEnvironmentState.Deleted -> EnvironmentIssue(
        message = i18n.ptrl("The environment is deleted"),
        supportedActions = emptyList(),
        isError = true
      )

      StandardRemoteEnvironmentState.Failed,
      StandardRemoteEnvironmentState.FailedToStart -> EnvironmentIssue(
        message = i18n.ptrl("The environment failed to start"),
        supportedActions = emptyList(),
        isError = true
      )

      else -> null

    }


  // Offered by the stopped-state issue; it runs the same guarded activation as the Activate
  // action.
  private val wakeAction = object : RunnableActionDescription {
    override val label: LocalizableString = i18n.ptrl("Activate environment")
    override fun run() {
      activateEnvironment()
    }
  }

  override fun close() {
    // Stops all collectors and guarded actions started in environmentScope; pluginScope's own job
    // is not cancelled here.
    environmentScope.cancel()
  }
}
