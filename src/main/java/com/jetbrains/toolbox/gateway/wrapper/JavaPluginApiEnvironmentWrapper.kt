/*
 * Adapts a plugin-provided RemoteProviderEnvironment to the host's DevEnvironment model. It merges
 * the remote state, the agent state and the client-tool download progress into derived state
 * flows, and it builds the grouped action menu shown for the environment. Connecting is driven
 * through the connectionToggle flow: connect and disconnect only flip it and run the plugin hooks,
 * and a ConnectionToggleCollector launched in init collects it. startConnection reuses an active
 * connection or creates one through the factory and stores it in connectionState, which
 * transportStats and terminateConnection read. All background work runs in environmentScope, so
 * close stops it. The forced deployment target is persisted per environment in the plugin settings
 * store.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.ConnectionCancelledException
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.LocalizedDeleteEnvironmentConfirmationParams
import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.WithDeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.api.ui.actions.ActionDelimiter
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.checkAgainst
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.BuiltinActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentActionProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentContentsState
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteToolProcessManager
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator.ClientProgressStatus
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.plugins.fusId
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.tools.ToolProcessManager

import java.io.Closeable
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.tinylog.kotlin.Logger

/**
 * Each instance owns environmentScope: every collector and action below is launched there, so
 * cancelling it through close ends all of this wrapper's background work.
 */
internal class JavaPluginApiEnvironmentWrapper(
    pluginId: PluginId,
    override val environmentScope: CoroutineScope,
    internal val remoteEnvironment: RemoteProviderEnvironment,
    private val environmentConnectionFactory: EnvironmentConnectionFactory,
    providerId: DevEnvironmentProviderId,
    internal val remoteProjectListUpdateListeners: List<RemoteProjectListUpdateListener>,
    private val pluginSettingsStore: PluginSettingsStore,
    private val sshPasswordStore: SshPasswordStore,
    private val statisticsManager: StatisticsManager,
    private val clientHandleManager: JBClientConnectionHandleManager,
    clientProgressAggregator: ClientProgressAggregator,
    private val clientConnectionTracker: ClientConnectionTracker,
    private val dialogManager: DialogManager,
    toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
    actionProviders: List<DevEnvironmentActionProvider>,
) : DevEnvironment, Closeable {

    /**
     * Only the raw value of the plugin id is exposed.
     */
    override val pluginId = pluginId.value

    /**
     * Starts fetching the contents view eagerly at construction; getFeatures, isUpdatedManually
     * and startConnection await this one Deferred, so the view is requested once per wrapper, and
     * a manual view also starts forwarding project lists right away.
     */
    private val contentsViewCache = environmentScope.async {
        remoteEnvironment.getContentsView().also {
            if (it is ManualEnvironmentContentsView) {
                handleManualContentView(it)
            }
        }
    }

    /**
     * Starts as a general description without text; connect overwrites it when a hook cancels or
     * fails, and it is handed as a mutable flow to the connection factory.
     */
    internal val agentDescriptionState = MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(null))

    /**
     * Starts Disconnected and is also handed as a mutable flow to the connection factory; the
     * description, actions, reconnect and connectBlock all react to it.
     */
    override val agentState = MutableStateFlow<AgentState>(StandardAgentState.Disconnected)

    override val basicEnvironmentState = MutableStateFlow(DevEnvironmentContentsState(listOf(), listOf()))

    override val id = DevEnvironmentId(providerId, remoteEnvironment.id)

    override val secondaryInformation = remoteEnvironment.secondaryInformation

    /**
     * A blank plugin name falls back to the current value of nameFlow; later changes reach this
     * flow only through setName.
     */
    override val name = MutableStateFlow(remoteEnvironment.name.takeIf { it.isNotBlank() }
        ?: remoteEnvironment.nameFlow.value)

    private val clientProgressStatusFlow = clientProgressAggregator.getProgress(id)

    // a fresh combined flow is built on every access
    override val descriptionState: StateFlow<EnvironmentDescription>
        get() {
            // Captured per getter call, so within one combined flow the same Progress object is
            // kept across emissions while determinate progress lasts, and it is reset as soon as
            // the status is no longer a Value so that the next download gets a fresh object.
            var progressDescription: EnvironmentDescription.Progress? = null
            return combineStates(
                remoteEnvironment.state,
                remoteEnvironment.description,
                agentState,
                agentDescriptionState,
                clientProgressStatusFlow
            ) { envState, envDesc, agentState, agentDesc, clientDownloadValue ->
                if (clientDownloadValue !is ClientProgressStatus.Value) {
                    progressDescription = null
                }
                // Priority order: determinate download progress, then indefinite progress, then
                // the agent's description once the agent has left Disconnected, and otherwise the
                // plugin's own description; none of the progress or agent cases apply when the
                // environment is unreachable.
                if (envState.isReachable && clientDownloadValue is ClientProgressStatus.Value) {
                    progressDescription =
                        progressDescription ?: EnvironmentDescription.Progress(trl("Installing frontend tool…"), false)
                    // The progress value is updated inside the same object, so observers holding
                    // it see, for example, 0.3 then 0.7 without the description being replaced.
                    progressDescription!!.also {
                        it.progressState.value = clientDownloadValue.value
                    }
                } else if (envState.isReachable && clientDownloadValue is ClientProgressStatus.Indefinite) {
                    // Unlike the determinate case, a new Progress object is built on every
                    // emission.
                    EnvironmentDescription.Progress(trl("Installing frontend tool…"), true)
                } else if (envState.isReachable && agentState != StandardAgentState.Disconnected) {
                    agentDesc
                } else {
                    envDesc
                }
            }
        }

    internal val redeployFlow = MutableStateFlow(false)

    /**
     * Null while no connection has published its interfaces; terminateConnection resets it, and
     * lowResourcesWarning and the tool process manager follow it.
     */
    internal val rawInterfacesState = MutableStateFlow<RawInterfaces?>(null)

    private val toolToConnectionAssociation =
        toolToConnectionAssociationManager.create(id, environmentScope)

    /**
     * Any client progress other than Absent counts as downloading, so a reachable environment
     * reports PreparingTool for both determinate and indefinite progress.
     */
    override val state = combineStates(
        remoteEnvironment.state,
        clientProgressStatusFlow.mapState { it != ClientProgressStatus.Absent }
    ) { envState, clientIsDownloading ->
        // while the client tool is downloading for a reachable environment,
        // its state is reported as PreparingTool
        if (envState.isReachable && clientIsDownloading) {
            StandardRemoteEnvironmentState.PreparingTool
        } else {
            envState
        }
    }

    private val actionsFlow = remoteEnvironment.actionsList

    /**
     * Set by setVisibility; true if any one of the three visibility flags is set.
     */
    private val isVisible = MutableStateFlow(false)

    /**
     * The requested connection state: connect turns it on only when every before-connection hook
     * passes, disconnect turns it off, and the action list and connectBlock read it.
     */
    internal val connectionToggle = MutableStateFlow(false)

    /**
     * Holds the last connection made by startConnection; terminateConnection only cancels it and
     * leaves it in place, so startConnection checks whether its job is still active.
     */
    internal val connectionState = MutableStateFlow<EnvironmentConnection?>(null)
    /**
     * Serializes terminateConnection so concurrent terminations clear and cancel in turn.
     */
    private val terminationMutex = Mutex()

    /**
     * Follows the stats of whichever connection is current; when there is none, the null
     * placeholder is filtered out, so this flow emits nothing.
     */
    override val transportStats: Flow<TransportStatistics> =
        connectionState.flatMapState { it?.transportStats ?: SingleStateFlow(null) }.filterNotNull()

    /**
     * Makes a settings key per environment; for example "TBX_DEPLOYMENT_TARGET" for environment id
     * "abc" becomes "TBX_DEPLOYMENT_TARGET_ENVabc".
     */
    private fun String.asEnvSpecific() = "${this}_ENV${remoteEnvironment.id}"

    /**
     * Label-only description with no run method; it always forms the first group of the action
     * list.
     */
    private val openHostAction = object : ActionDescription {
        override val label: LocalizableString
            get() = trl("Open host")
    }

    /**
     * Action callbacks are not suspending, so connect, disconnect and reconnect are launched into
     * environmentScope.
     */
    private val connectAction = simpleAction(
        trl("Connect"),
        BuiltinActionId.CONNECT,
        action = {
            Logger.info("Establishing connection to $id")
            environmentScope.launch { connect() }
        })

    private val disconnectAction = simpleAction(
        trl("Disconnect"),
        BuiltinActionId.DISCONNECT,
        action = {
            Logger.info("Disconnecting from $id")
            environmentScope.launch { disconnect(true, FusEnums.RemoteDevDisconnectionCause.USER) }
        })

    private val reconnectAction = simpleAction(
        trl("Reconnect"),
        BuiltinActionId.RECONNECT,
        action = {
            Logger.info("Reconnecting to $id")
            environmentScope.launch { reconnectInBackground() }
        })

    internal val forcedDeploymentTarget =
        run {
            // A missing or non-numeric stored value falls back to ordinal 0, the first
            // DeploymentTarget entry.
            val target =
                DeploymentTarget.entries[pluginSettingsStore.get(DEPLOYMENT_TARGET_KEY.asEnvSpecific())?.toIntOrNull() ?: 0]
            MutableStateFlow(target)
        }


    init {
        environmentScope.launch {
            ConnectionToggleCollector(this@JavaPluginApiEnvironmentWrapper).collect()
        }

        environmentScope.launch {
            // Writes every value back as its ordinal, including the initial one, so the key is
            // stored even when the user never changes the target.
            forcedDeploymentTarget.collectLatest {
                pluginSettingsStore.set(DEPLOYMENT_TARGET_KEY.asEnvSpecific(), it.ordinal.toString())
            }
        }

        environmentScope.launch {
            // When the plugin reports Inactive, the environment is disconnected with the PLUGIN
            // cause; disconnect does nothing if the toggle is already off.
            remoteEnvironment.state.collectLatest {
                if (it == StandardRemoteEnvironmentState.Inactive) {
                    disconnect(true, FusEnums.RemoteDevDisconnectionCause.PLUGIN)
                }
            }
        }
    }

    /**
     * With no providers, a fixed empty list is used instead of combining an empty set of flows.
     */
    private val actionsFromProviders =
        if (actionProviders.isEmpty()) {
            SingleStateFlow(listOf())
        } else {
            actionProviders.map { provider -> provider.getActions(id, agentState, environmentScope) }
                .combineStates { it.flatten() }
        }

    /**
     * Offers "Forget password" only while the SSH password store reports a saved password for this
     * environment.
     */
    private val sshActions = sshPasswordStore.getState(id).mapState { isPasswordPresent ->
        if (isPasswordPresent) {
            listOf(simpleAction(
                label = trl("Forget password"),
                action = {
                    sshPasswordStore.forgetPassword(id)
                }
            ))
        } else {
            listOf()
        }
    }

    override val actions = combineStates(
        actionsFlow,
        connectionToggle,
        actionsFromProviders,
        agentState,
        remoteEnvironment.state,
        sshActions,
        remoteEnvironment.deleteActionFlow
    ) { environmentActions, connectionToggleState, actionsFromProviders, agentState, envState, sshActions, onDelete ->
        val disconnectActionIfPresent =
            disconnectAction.takeIf { !remoteEnvironment.supportedFeatures.contains(RemoteEnvironmentAbility.ALWAYS_CONNECTED) }
        // For example: reachable, toggle on and agent in Error gives Reconnect and Disconnect;
        // reachable and toggle off gives Connect; unreachable gives no connection actions at all.
        val connectionDependentActions = if (envState.isReachable) {
            if (connectionToggleState) {
                if (agentState != StandardAgentState.Error) {
                    listOfNotNull(disconnectActionIfPresent)
                } else {
                    listOfNotNull(reconnectAction, disconnectActionIfPresent)
                }
            } else {
                listOf(connectAction)
            }
        } else {
            listOf()
        }

        // The Delete entry exists only while the plugin supplies a delete callback.
        val deleteAction = onDelete?.let { createDeleteAction(it) }

        // Groups are joined with a delimiter between them and empty groups are skipped; for
        // example [open], [], [connect], [], [], [delete] becomes open, delimiter, connect,
        // delimiter, delete, with no leading or doubled delimiters.
        listOf(
            listOf(openHostAction),
            environmentActions,
            connectionDependentActions,
            sshActions,
            actionsFromProviders,
            listOfNotNull(deleteAction)
        ).fold(listOf<ActionDescription>()) { acc, nextActions ->
            if (nextActions.isEmpty()) {
                acc
            } else {
                if (acc.isEmpty()) acc + nextActions else acc + listOf(actionDelimiter()) + nextActions
            }
        }
    }

    override val viewContentConfig =
        ViewContentConfig(remoteEnvironment.pageTabs, remoteEnvironment.availableSettingsSections)

    override val additionalInformation: Map<LocalizableString, String> =
        remoteEnvironment.additionalEnvironmentInformation

    /**
     * The plugin receives all three flags separately, while isVisible keeps only whether any of
     * them is set.
     */
    override fun setVisibility(
        statusVisible: Boolean,
        contentsVisible: Boolean,
        isBackendConnectionRunning: Boolean
    ) {
        isVisible.value = statusVisible || contentsVisible || isBackendConnectionRunning

        remoteEnvironment.setVisible(
            EnvironmentVisibilityState(
                statusVisible,
                contentsVisible,
                isBackendConnectionRunning
            )
        )
    }

    /**
     * Cancels every collector and action launched here, together with the contents-view fetch if
     * it is still running.
     */
    override fun close() {
        environmentScope.cancel()
    }

    override val diagnosticInfoCollector
        get() = remoteEnvironment.diagnosticInfoCollector

    override val rawInterfaces: StateFlow<RawInterfaces?>
        get() = rawInterfacesState

    /**
     * Checked against the remote requirements once per connection; disk space only counts while no
     * tool is installed on the host.
     */
    override val lowResourcesWarning: Flow<LowResourceWarning?> = rawInterfacesState.mapLatest { raw ->
        raw?.let {
            it.settingsService.getEnvironmentInfo().systemInfoDto.checkAgainst(
                hasInstalledTools = it.remoteToolService.getLatestOrderedInstalledTools().isNotEmpty(),
                requirements = SystemRequirements.Remote
            )
        }
    }

    /**
     * Built on first access, then shared; it follows rawInterfaces, so it works with whatever
     * connection is current.
     */
    override val toolProcessManager: ToolProcessManager by lazy {
        RemoteToolProcessManager(
            id,
            rawInterfaces,
            clientHandleManager,
            toolToConnectionAssociation,
            clientConnectionTracker,
            environmentScope
        )
    }

    /**
     * Builds a new list on each call after awaiting the contents view; the deployment settings
     * feature is added only when that view supports deployment settings.
     */
    override suspend fun getFeatures(): List<DevEnvironmentFeature> {
        val listOf = mutableListOf<DevEnvironmentFeature>()
        val contentsView = this.contentsViewCache.await()

        if (contentsView is WithDeploymentSettings) {
            listOf.add(DeploymentSettingsFeature(this))
        }

        listOf.add(JavaPluginApiEnvironmentConnectable(this))

        listOf.add(object : DevEnvironmentFeature.WithPluginProvidedActions {
            override val actions = actionsFlow
        })

        return listOf
    }

    override val isRenameable: Boolean
        get() = remoteEnvironment.supportedFeatures.contains(RemoteEnvironmentAbility.CAN_RENAME)

    /**
     * Requests to rename an environment that lacks the CAN_RENAME ability are silently ignored.
     */
    override fun setName(newName: String) {
        if (isRenameable) {
            remoteEnvironment.name = newName
            name.value = newName
        }
    }

    override suspend fun isUpdatedManually(): Boolean {
        return contentsViewCache.await() is ManualEnvironmentContentsView
    }

    override fun getIssueFlow(): Flow<EnvironmentIssue?> = remoteEnvironment.environmentIssueFlow

    /**
     * Raw interfaces are cleared before the connection is cancelled, so dependants stop using them
     * first.
     */
    internal suspend fun terminateConnection() {
        terminationMutex.withLock {
            rawInterfacesState.value = null
            connectionState.value?.cancel()
        }
    }

    /**
     * Returns false only when the environment is unreachable; it returns true even when a hook
     * blocked the connection, and hooks are not run again while the toggle is already on.
     */
    internal fun connect(): Boolean {
        if (!remoteEnvironment.state.value.isReachable) {
            return false
        }

        if (!connectionToggle.value) {
            // The fold stops calling hooks after the first false; for example, if the second of
            // three hooks throws ConnectionCancelledException, the third is skipped and the toggle
            // stays off.
            val connect = remoteEnvironment.beforeConnectionHooks.fold(true) { shouldContinue, beforeConnectionHook ->
                if (!shouldContinue) {
                    return@fold false
                }

                try {
                    beforeConnectionHook.beforeConnection()
                    true
                } catch (e: ConnectionCancelledException) {
                    // A plugin cancellation leaves the agent state unchanged and only shows its
                    // message, or a default text.
                    agentDescriptionState.value = EnvironmentDescription.General(notr(e.message ?: "Connection cancelled by plugin"))
                    false
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    agentState.value = StandardAgentState.Error
                    agentDescriptionState.value = EnvironmentDescription.Error(t)
                    Logger.info(t) { "beforeConnection hook failed in environment: $id - error will be shown in UI" }
                    false
                }
            }
            connectionToggle.value = connect
        }

        return true
    }

    /**
     * Does nothing while the toggle is off, so the after-disconnect hooks and the statistics event
     * fire once per connected period.
     */
    internal fun disconnect(isManual: Boolean, cause: FusEnums.RemoteDevDisconnectionCause) {
        if (connectionToggle.value) {
            remoteEnvironment.afterDisconnectHooks.forEach { it.afterDisconnect(isManual) }
            connectionToggle.value = false

            statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.environmentDisconnected) {
                pluginId = this@JavaPluginApiEnvironmentWrapper.id.providerId.fusId
                environmentId = this@JavaPluginApiEnvironmentWrapper.id.environmentId
                this.cause = cause
            }
        }
    }

    /**
     * Reuses the stored connection while its job is active; otherwise it creates one from the
     * current features, contents view and forced deployment target, and publishes it.
     */
    internal suspend fun startConnection(redeploy: Boolean): EnvironmentConnection {
        val connection = connectionState.value
        if (connection?.environmentConnectionJob?.isActive == true) {
            return connection
        }

        return environmentConnectionFactory.create(
            this,
            getFeatures(),
            contentsViewCache.await(),
            agentState,
            agentDescriptionState,
            forcedDeploymentTarget.value,
            redeploy,
            environmentScope
        ).also {
            connectionState.value = it
        }
    }

    /**
     * Passes each project list of a manual view on to the listeners.
     */
    private fun handleManualContentView(contentsView: ManualEnvironmentContentsView) {
        environmentScope.launch { contentsView.projectListState.collect { notifyProjectListUpdated(it) } }
    }

    /**
     * The plugin's delete callback runs only after the user confirms the dialog.
     */
    private fun createDeleteAction(onDelete: () -> Unit): ActionDescription = object : RunnableActionDescription {
        override val label = trl("Delete")
        override val isDangerous = true

        override fun run() {
            environmentScope.launch { if (confirmDeletion()) onDelete() }
        }
    }

    private suspend fun confirmDeletion(): Boolean {
        // The plugin's own dialog texts are used when provided, and generic delete texts
        // otherwise.
        val params = remoteEnvironment.deleteEnvironmentConfirmationParams ?: LocalizedDeleteEnvironmentConfirmationParams(
            trl("Delete dev environment?"), trl("The environment will be deleted"), trl("Delete"), trl("Cancel")
        )
        return dialogManager.showConfirmationDialog(
            params.title,
            listOf(DescriptionTree.Text(params.message)),
            params.confirmButtonText,
            params.cancelButtonText
        )
    }


    /**
     * The three operating systems map to the matching deployment targets.
     */
    internal fun Os.toDeploymentTarget() = when(this) {
        Os.Mac -> DeploymentTarget.MACOS
        Os.Linux -> DeploymentTarget.LINUX
        Os.Windows -> DeploymentTarget.WINDOWS
    }

    /**
     * Drops the current connection; the connection loop sees the toggle off, and once the agent is
     * Disconnected the toggle is turned on again.
     */
    private suspend fun reconnectInBackground() {
        disconnect(true, FusEnums.RemoteDevDisconnectionCause.USER_RECONNECT)
        // If the agent is already Disconnected, this returns at once and connect follows
        // immediately.
        agentState.first { it == StandardAgentState.Disconnected }
        connect()
    }

    /**
     * Suspends until the connection loop connects (true) or fails, or the toggle goes off (false).
     */
    internal suspend fun connectBlock(): Boolean = combine(connectionToggle, agentState) { on, agent ->
        when {
            !on || agent == StandardAgentState.Error -> false
            agent == StandardAgentState.Connected -> true
            else -> null
        }
    }.filterNotNull().first()

    companion object {
        private const val DEPLOYMENT_TARGET_KEY = "TBX_DEPLOYMENT_TARGET"
    }
}

// The connection actions carry their builtin id, by which the environment page's state card finds them.
private fun simpleAction(label: LocalizableString, builtinId: BuiltinActionId? = null, action: () -> Unit): RunnableActionDescription =
    if (builtinId != null) object : RunnableActionDescription, BuiltinActionDescription {
        override val label = label
        override val id: BuiltinActionId = builtinId

        override fun run() = action()
    } else object : RunnableActionDescription {
        override val label = label

        override fun run() = action()
    }

/**
 * A separator entry with an empty, untranslated label, inserted between action groups.
 */
private fun actionDelimiter(): ActionDescription = object : ActionDelimiter {
    override val label = notr("")
}
