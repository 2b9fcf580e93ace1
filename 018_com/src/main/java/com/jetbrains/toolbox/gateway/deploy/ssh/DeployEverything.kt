/*
 * Runs one SSH deployment attempt: it collects the remote command's output until a per-line
 * handler accepts a line or the output ends, then turns the shared state into a result. The
 * handler gets the same mutable holders that run reads afterwards (connection details, exit code,
 * PowerShell Core flag, Windows flag, main instance pid), so whatever it records decides the
 * outcome. The checks follow a fixed order: a pending redeploy request comes first, then
 * connection details, then the PowerShell Core flag, and last an error built from the provider or
 * the exit code.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution
import com.jetbrains.toolbox.gateway.ToolboxAgentSource
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.openssh.SshConnection
import com.jetbrains.toolbox.openssh.SshProcess
import com.jetbrains.app.daemon.openssh.awaitOrKill
import com.jetbrains.toolbox.gateway.states.AgentState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull

class DeployEverything(
    private val command: SshProcess,
    private val shouldRedeployMessage: AtomicReference<String?>,
    private val connectionDetails: Ref.ObjectRef<ConnectionDetails?>,
    private val mayBePowershellCore: Ref.BooleanRef,
    private val exitCode: AtomicInteger,
    private val deployer: SshToolboxAgentDeployer,
    private val isWindowsHost: AtomicBoolean,
    private val variablesToSet: Map<String, String>,
    private val environmentId: String,
    private val mainInstancePid: AtomicLong,
    private val interactive: Boolean,
    private val possibleUrlsToDownload: MutableMap<String, String?>,
    private val agentSource: ToolboxAgentSource,
    private val agentSha: String,
    private val agentState: MutableStateFlow<AgentState>,
    private val descriptionState: MutableStateFlow<EnvironmentDescription>,
    private val sshConnection: SshConnection,
    private val agentDistribution: ToolboxAgentDistribution
) {
    /**
     * Returns connection details only when the holder was filled during collection; every other
     * path throws.
     */
    suspend fun run(scope: CoroutineScope): ConnectionDetails {
        // firstOrNull stops collecting at the first output element that the handler's invoke
        // accepts, or when the output flow completes.
        command.getOutput().firstOrNull(DeployEverythingFirst(
            deployer = this@DeployEverything.deployer,
            isWindowsHost = this@DeployEverything.isWindowsHost,
            command = command,
            variablesToSet = variablesToSet,
            mayBePowershellCore = mayBePowershellCore,
            environmentId = this@DeployEverything.environmentId,
            connectionDetails = connectionDetails,
            exitCode = exitCode,
            mainInstancePid = mainInstancePid,
            interactive = interactive,
            scope = scope,
            possibleUrlsToDownload = possibleUrlsToDownload,
            agentSource = this@DeployEverything.agentSource,
            agentSha = this@DeployEverything.agentSha,
            agentState = this@DeployEverything.agentState,
            descriptionState = descriptionState,
            sshConnection = sshConnection
        )::invoke)

        // The message is cleared with getAndSet so it is thrown only once; for example, a stored
        // "retry" becomes the exception text and the holder goes back to null.
        if (!shouldRedeployMessage.get().isNullOrBlank()) {
            throw SshToolboxAgentDeployer.ShouldRedeployException(
                shouldRedeployMessage.getAndSet(null)!!
            )
        } else if (connectionDetails.element != null) {
            return connectionDetails.element as ConnectionDetails
        } else if (mayBePowershellCore.element) {
            // Reached only when no details were recorded; the flag then turns a generic failure
            // into a specific error.
            throw DeployError.PowershellCoreNotSupported()
        } else {
            // Int.MAX_VALUE means no exit code was reported in the output
            val code = exitCode.get()
            val awaitedExitCode = command.awaitOrKill(1.toDuration(DurationUnit.MINUTES))
            // A provider-specific error is preferred; otherwise a reported code is used as is (3
            // stays 3), and Int.MAX_VALUE falls back to the code from the awaited process.
            throw deployer.errorFromProvider(command)
                ?: errorFromExitCode(
                    mainInstancePid,
                    agentDistribution,
                    isWindowsHost,
                    sshConnection,
                    if (code != Int.MAX_VALUE) code else awaitedExitCode
                )
        }
    }
}
