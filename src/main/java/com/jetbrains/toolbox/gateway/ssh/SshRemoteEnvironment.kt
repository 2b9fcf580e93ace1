/*
 * An SSH endpoint is exposed as a remote environment. Its id is the user@host:port string, and its
 * display name is a flow whose every value is saved back as the endpoint's alias. A connection is
 * requested by emitting true on a replaying shared flow. A before-connection hook turns the
 * provider's auto-connect flag on for this id, and an after-disconnect hook turns it off. If the
 * flag is already on at construction, a background coroutine waits until the environment is first
 * reported visible and then makes that request.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AfterDisconnectHook
import com.jetbrains.toolbox.api.remoteDev.BeforeConnectionHook
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.LocalizedDeleteEnvironmentConfirmationParams
import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.ssh.presentation.defaultPresentableName
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class SshRemoteEnvironment(
    val extension: SshRemoteProvider,
    val endpoint: Endpoint,
    private val i18n: LocalizableStringFactory
) : RemoteProviderEnvironment(endpoint.toUsernameHostPortString()) {

    override val connectionRequest: MutableSharedFlow<Boolean>
    /**
     * Completed by setVisible; completing a CompletableDeferred again has no effect, so the
     * auto-connect coroutine resumes at most once.
     */
    private val onFirstVisibility = CompletableDeferred<Unit>()

    override val state: MutableStateFlow<RemoteEnvironmentState>
    override val description: MutableStateFlow<EnvironmentDescription>
    override val actionsList: MutableStateFlow<List<ActionDescription>>
    private val autoConnectBefore: BeforeConnectionHook
    private val autoConnectAfter: AfterDisconnectHook
    override val nameFlow: MutableStateFlow<String>
    override val supportedFeatures: Set<RemoteEnvironmentAbility>
    override val additionalEnvironmentInformation: Map<LocalizableString, String>

    init {
        val alias: String = endpoint.alias ?: endpoint.defaultPresentableName()
        nameFlow = MutableStateFlow(alias)
        this.supportedFeatures = setOf(RemoteEnvironmentAbility.CAN_RENAME)
        this.state = MutableStateFlow(StandardRemoteEnvironmentState.Active)
        this.description = MutableStateFlow(EnvironmentDescription.General(null))
        // replay = 1 keeps the latest connect request, so a collector that subscribes after
        // connect() was called still receives it.
        this.connectionRequest = MutableSharedFlow(replay = 1)
        this.actionsList = MutableStateFlow(emptyList())
        
        // Add connection string to additional environment information
        val connectionStringLabel = i18n.ptrl("Connection string")
        // An originalConnectionString, when present, is shown as is; otherwise the label maps to a
        // command rebuilt from the endpoint's fields by toSshConnectionString.
        this.additionalEnvironmentInformation = mapOf(
            connectionStringLabel to (endpoint.originalConnectionString ?: endpoint.toSshConnectionString())
        )
        
        autoConnectBefore = BeforeConnectionHook { 
            // Enable auto-connect when this environment is connected to
            extension.setAutoConnect(id, true)
        }
        
        autoConnectAfter = object : AfterDisconnectHook {
            @Deprecated("Deprecated in supertype")
            override fun afterDisconnect() {
                // Disable auto-connect when this environment disconnects
                extension.setAutoConnect(id, false)
            }
        }
        
        // The flag is read once, at construction; if it is off, nothing connects automatically,
        // even if it is set later.
        if (extension.getAutoConnect(id)) {
            extension.pluginScope.launch(Dispatchers.IO) {
                // Suspends until setVisible reports the environment as shown or backend-connected,
                // so auto-connect never fires for an environment that was never displayed.
                onFirstVisibility.await()
                connect()
            }
        }
        extension.pluginScope.launch {
            // A StateFlow delivers its current value to a new collector first, so the initial
            // alias is saved as well as every later rename; collection lasts as long as
            // pluginScope.
            nameFlow.collect {
                extension.saveAlias(endpoint, it)
            }
        }
    }

    suspend fun connect() {
        connectionRequest.emit(true)
    }

    override val beforeConnectionHooks: List<BeforeConnectionHook>
        get() = listOf(autoConnectBefore)

    override val afterDisconnectHooks: List<AfterDisconnectHook>
        get() = listOf(autoConnectAfter)

    override suspend fun getContentsView(): EnvironmentContentsView {
        return object : SshEnvironmentContentsView {
            override suspend fun getConnectionInfo(): SshConnectionInfo {
                // The timeout is read on each call, so a change to the provider's timeoutMillis
                // applies to the next connection without rebuilding the environment.
                return endpoint.copy(timeoutMillis = extension.timeoutMillis)
            }
        }
    }

    override fun setVisible(visibilityState: EnvironmentVisibilityState) {
        Logger.debug("Visibility changed $visibilityState")
        // Any one of the three flags is enough to release the waiting auto-connect.
        if (visibilityState.statusVisible || visibilityState.contentsVisible ||
            visibilityState.isBackendConnected) {
            onFirstVisibility.complete(Unit)
        }
    }

    @Deprecated("Deprecated in supertype")
    override fun onDelete() {
        extension.removeEnvironment(this)
    }

    override fun getDeleteEnvironmentConfirmationParamsLocalized(): LocalizedDeleteEnvironmentConfirmationParams {
        return LocalizedDeleteEnvironmentConfirmationParams(
            i18n.ptrl("Delete dev environment?"),
            i18n.ptrl("The connection will be removed from the SSH connections list"),
            i18n.ptrl("Delete"),
            i18n.ptrl("Cancel")
        )
    }

    companion object {
        /**
         * Converts SshConnectionInfo to username@host:port format
         */
        fun SshConnectionInfo.toUsernameHostPortString(): String {
            // Example: userName "dev", host "box", port 2222 gives "dev@box:2222"; a null userName
            // gives "box:2222", and port 0 drops the port part, giving "dev@box".
            val userPart = if (userName != null) "$userName@" else ""
            val portPart = if (port != 0) ":$port" else ""
            return "$userPart$host$portPart"
        }
        
        /**
         * Converts an Endpoint to SSH connection string format
         */
        fun Endpoint.toSshConnectionString(): String {
            val userPart = if (userName != null) "$userName@" else ""
            // Port 0 adds no -p option.
            val portPart = if (port != 0) " -p $port" else ""
            // Each key path is quoted and becomes its own -i option; a null list adds nothing.
            val keyPart = privateKeyPaths?.joinToString(" ") { " -i \"$it\"" } ?: ""
            val configPart = sshConfigPath?.let { " -F \"$it\"" } ?: ""
            
            // Example: user "dev", host "box", port 22, one key k and no config gives `ssh -p 22
            // -i "k" dev@box`.
            return "ssh$portPart$keyPart$configPart $userPart$host"
        }
    }
}
