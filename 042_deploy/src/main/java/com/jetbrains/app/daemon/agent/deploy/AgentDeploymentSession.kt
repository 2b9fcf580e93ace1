/*
 * Runs an agent deployment over an existing SSH connection by handing the work to an inner
 * SshDeploySession, built from the constructor arguments plus DeployScripts and an output-callback
 * object. The host queries pass straight through to that session. deployEverything turns three
 * SshDeployException kinds into this package's deployment exceptions, and any other failure
 * propagates unchanged.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.ssh.deploy.DeploymentTarget
import com.jetbrains.app.daemon.ssh.deploy.SshDeployException
import com.jetbrains.app.daemon.ssh.deploy.SshDeploySession
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess
import kotlinx.coroutines.CoroutineScope

open class AgentDeploymentSession(
    useInteractiveSsh: Boolean?,
    deploymentTarget: DeploymentTarget,
    protected val sshConnection: SshConnection,
    agentConnectionScope: CoroutineScope,
    variablesToSet: Map<String, String>, environmentId: String, logger: Logger,
    private val downloadRequestHandler: AgentDeploymentDownloadRequestHandler,
    private val loggingCallbacks: AgentDeploymentLoggingCallbacks,
) {
    /**
     * The logging callbacks reach the inner session twice: once directly, and once wrapped in the
     * output callbacks together with the environment id and logger.
     */
    private val session = SshDeploySession(
        useInteractiveSsh,
        deploymentTarget,
        sshConnection,
        agentConnectionScope,
        variablesToSet,
        environmentId,
        logger,
        DeployScripts,
        AgentDeploymentOutputCallbacks(environmentId, logger, loggingCallbacks),
        downloadRequestHandler,
        loggingCallbacks,
    )

    fun isWindowsHost() = session.isWindowsHost()
    fun mainInstancePid(): Long = session.mainInstancePid()

    open suspend fun deployEverything(): Pair<SshProcess, DaemonConnectionDetails> {
        try {
            return session.deployEverything()
        } catch (_: SshDeployException.UploadError) {
            throw DeployExceptions.UploadError()
        } catch (_: SshDeployException.PowershellCoreNotSupported) {
            throw DeployExceptions.PowershellCoreNotSupported()

        } catch (e: SshDeployException.ProcessFailed) {
            // The error output is read from the session only after the failure, so the thrown
            // exception carries the SSH errors, exit code and captured output together.
            throw DeployAgentFailed(e.sshErrors, e.exitCode, session.getErrorOutput())
        }
    }

}
