/*
 * Runs a remote deploy over a single SSH command. It starts a POSIX bootstrap command, then reads
 * its stdout until a callback parses a result, while a separate coroutine reads stderr to detect a
 * Windows host. Stdout lines drive the deploy: bootstrap-state lines trigger sending the deploy
 * script, download requests are served in background jobs, and the end-of-script line feeds
 * optional stdin data. Stderr detection sets shared atomic flags, and a redeploy request closes
 * the command's input so that deployEverything throws ShouldRedeployException. The two streams are
 * read in different coroutines, so all shared state is held in atomics.
 */
package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.daemon.openssh.awaitOrKill
import com.jetbrains.app.daemon.ssh.deploy.DeployCommandsUtil.deployInCommandMode
import com.jetbrains.app.daemon.ssh.deploy.DeployCommandsUtil.deployInInteractiveMode
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.extractDeployError
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.isEndDeployScriptLine
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.isInDeployBootstrapState
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.isMaybePowershellCore
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.isMissingPosixShellLine
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.isRemoteWindowsOpenSshLine
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.isSshShellRequestAcceptedLine
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.isUselessSshDebugLine
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.parseDeployDownloadFileRequest
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.parseDeployExitCode
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.parseDeployMainInstancePid
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.shouldRetryBootstrapAsPowerShell
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil.stripEscapeSequences
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * R is whatever outputCallbacks.tryParseResult returns. A null isInteractiveDeploy lets the mode
 * follow whether the host is Windows.
 */
class SshDeploySession<R>(
  private val isInteractiveDeploy: Boolean?,
  private val deploymentTarget: DeploymentTarget,
  private val sshConnection: SshConnection,
  private val agentConnectionScope: CoroutineScope,
  private val variablesToSet: Map<String, String>,
  private val environmentId: String,
  private val logger: Logger,
  private val deployScripts: DeployScriptSet,
  private val outputCallbacks: SshDeployOutputCallbacks<R>,
  private val downloadRequestHandler: SshDeployDownloadRequestHandler,
  private val loggingCallbacks: SshDeployLoggingCallbacks = DefaultSshDeployLoggingCallbacks,
  private val stdinDataProvider: SshDeployStdinDataProvider? = null,
) {

  private companion object

  /**
   * Set only by requestRedeploy from the stderr reader, and read and cleared with getAndSet once
   * stdout reading stops.
   */
  private val shouldRedeploy: AtomicBoolean = AtomicBoolean(false) // Used to signal that remote OS is Windows
  /**
   * Int.MAX_VALUE is a sentinel for no exit code parsed from stdout, in which case the process's
   * own exit code is reported instead.
   */
  private val exitCode: AtomicInteger = AtomicInteger(Int.MAX_VALUE)

  /**
   * Consulted only when no result was parsed, turning the generic failure into
   * PowershellCoreNotSupported.
   */
  private val mayBePowershellCore: AtomicBoolean = AtomicBoolean(false)

  /**
   * Fixed at the start of deployEverything so the stdout and stderr handlers agree on the mode.
   */
  private val interactiveSession: AtomicBoolean = AtomicBoolean(false)

  /**
   * Starts true only for an explicit Windows target; stderr detection can later set it to true.
   */
  private val isWindowsHost: AtomicBoolean = AtomicBoolean(deploymentTarget == DeploymentTarget.Windows)
  fun isWindowsHost(): Boolean = isWindowsHost.get()

  /**
   * Stays -1 until a stdout line yields a pid.
   */
  private val mainInstancePid: AtomicLong = AtomicLong(-1)
  fun mainInstancePid(): Long = mainInstancePid.get()


  /**
   * Examples: null on a Windows host gives true, while an explicit false stays false even on
   * Windows.
   */
  private fun resolveInteractiveSession(isWindowsHost: Boolean): Boolean = isInteractiveDeploy ?: isWindowsHost

  suspend fun deployEverything(): Pair<SshProcess, R> {
    val result = AtomicReference<R>()

    val interactiveSession = resolveInteractiveSession(isWindowsHost = isWindowsHost.get())
    this.interactiveSession.set(interactiveSession)

    val command = sshConnection.executeCommand(
      *DeployCommandsUtil.getPosixBootstrapCommand(isInteractiveDeploy = interactiveSession, deployScripts = deployScripts),
      allocStdPort = false,
      waitForConnection = true,
      isInteractiveDeploy = interactiveSession,
    )

    // Start reading error output immediately.
    agentConnectionScope.launch {
      // Launched in agentConnectionScope rather than the coroutineScope below, so stderr reading
      // is not awaited and can continue after this call returns.
      command.getErrorOutput().collect { rawLine -> processErrorOutput(rawLine, command) }
    }

    coroutineScope {
      // firstOrNull stops at the first line that returns true, which happens only when a result is
      // parsed; otherwise it reads until stdout ends. The script-send and download jobs launched
      // on this scope are children, so a failing download cancels the whole deploy.
      command.getOutput().firstOrNull { rawLine -> processOutputUntilConnected(this, rawLine, command, result) }
      // Checked first, so a Windows redeploy request wins over any parsed result or failure.
      if (shouldRedeploy.getAndSet(false)) throw ShouldRedeployException("Detected remote Windows OS. Should redeploy in interactive mode.")
      if (result.get() != null) return@coroutineScope
      if (mayBePowershellCore.get()) throw SshDeployException.PowershellCoreNotSupported()

      // Prefers the exit code reported on stdout and falls back to the process exit code, awaited
      // for at most one minute.
      val lastExitCode = exitCode.get().takeIf { it != Int.MAX_VALUE }
      val actualExitCode = command.awaitOrKill(1.minutes)
      throw SshDeployException.ProcessFailed(command.errors.value, lastExitCode ?: actualExitCode)
    }

    // Reached only with a non-null result, because every other path out of coroutineScope throws.
    return command to result.get()
  }

  @Suppress("UnstableApiUsage", "UnnecessaryVariable")
  private suspend fun processOutputUntilConnected(
    scope: CoroutineScope,
    rawLine: String,
    command: SshProcess,
    result: AtomicReference<R>,
  ): Boolean {
    val line = stripEscapeSequences(rawLine)
    if (line.isNotEmpty() && line.startsWith("\u001b")) {
      // error() throws IllegalStateException, which aborts stdout reading and the deploy.
      error("Escape sequences were supposed to be stripped, but line still starts with '1b'. Text=$line. Hex=${line.toByteArray().joinToString("") { "%02x".format(it) }}") // assert
    }
    // Resends the bootstrap through the interactive path, with isPowerShellRetry false.
    if (line.shouldRetryBootstrapAsPowerShell()) {
      deployInInteractiveMode(isWindowsHost = isWindowsHost.get(), isPowerShellRetry = false, channel = command,
                              variablesToSet = variablesToSet, deployScripts = deployScripts, logger = logger)
    }
    if (line.isMaybePowershellCore()) {
      mayBePowershellCore.set(true)
    }
    // Parse daemon stdout
    val errorMessage = line.extractDeployError()
    // Error lines are logged and go no further; returning false keeps reading.
    if (errorMessage != null) {
      logger.error(loggingCallbacks.getLogMessagePrefix(environmentId, "deploy_script") + errorMessage)
      return false
    }

    logger.debug("$environmentId STDOUT: $line")
    // The first parsed result ends collection, and the remaining checks are skipped for that line.
    outputCallbacks.tryParseResult(line)?.let {
      result.set(it)
      return true
    }

    line.parseDeployExitCode(logger)?.let { exitCode.set(it) }
    line.parseDeployMainInstancePid(logger)?.let { mainInstancePid.set(it) }

    // in interactive deploy, only Windows hosts get the deploy script here
    if ((!interactiveSession.get() || isWindowsHost.get()) && line.isInDeployBootstrapState()) {
      // Launched so that writing the script does not block reading further stdout lines.
      scope.launch(Dispatchers.IO) {
        logger.debug("Received: $line --> sending deploy script")
        deployInCommandMode(isWindowsHost = isWindowsHost.get(), channel = command, variablesToSet = variablesToSet, deployScripts = deployScripts, logger = logger)
      }
    }

    // Support for downloading additional files requested by the remote side.
    line.parseDeployDownloadFileRequest()?.let { downloadRequest ->
      scope.launch(Dispatchers.IO) {
        try {
          downloadRequestHandler.handleDownloadRequest(downloadRequest.url, downloadRequest.remotePath, sshConnection, command, isWindowsHost = isWindowsHost.get())
        }
        catch (t: Throwable) {
          // Rethrown so that job cancellation is not reported as an upload error.
          if (t is CancellationException) throw t
          logger.error(t)
          // Failing this child job cancels the enclosing coroutineScope in deployEverything.
          throw SshDeployException.UploadError(t)
        }
      }
    }

    if (line.isEndDeployScriptLine()) {
      // Runs inline, so stdout reading waits until the stdin data has been written.
      stdinDataProvider?.getStdinData()?.let { data ->
        withContext(Dispatchers.IO) {
          command.consumeInput(data)
        }
      }
    }

    // Every line that reaches this point goes to the custom handler, including lines already used
    // above.
    outputCallbacks.handleCustomStdoutLine(line)

    return false
  }

  private suspend fun processErrorOutput(line: String, command: SshProcess) {
    // Such lines are not even logged.
    if (line.isUselessSshDebugLine()) return // Just a useless debug message from SSH server so skip it
    logger.debug("$environmentId STDERR: $line")

    // Only fall back to auto-detection if we do not know if we have to deploy in interactive mode
    if (deploymentTarget == DeploymentTarget.Auto && line.isRemoteWindowsOpenSshLine()) {
      logger.info("$environmentId: Detected Remote Windows OS")
      isWindowsHost.set(true)
      // Redeploy with interactive shell when the remote is a Windows machine
      if (!interactiveSession.get()) {
        // A non-interactive session on Windows must restart in interactive mode; returning skips
        // the remaining checks for this line.
        requestRedeploy(command)
        return
      }
    }

    // Send initial script line when OpenSSH accepts shell request in interactive deployment mode
    if (interactiveSession.get() && line.isSshShellRequestAcceptedLine()) {
      // Failures are caught so the stderr reader keeps running; cancellation is caught too but is
      // not logged.
      runCatching {
        deployInInteractiveMode(isWindowsHost = isWindowsHost.get(), isPowerShellRetry = true, channel = command, variablesToSet = variablesToSet, deployScripts = deployScripts, logger = logger)
      }.onFailure {
        if (it !is CancellationException) {
          logger.error("$environmentId: Unable to send initial shell script", it)
        }
      }
    }

    // A missing `sh` is taken as a sign of a Windows host.
    if (!line.isMissingPosixShellLine() || isWindowsHost.get()) return
    isWindowsHost.set(true)
    requestRedeploy(command)
  }

  private suspend fun requestRedeploy(command: SshProcess) {
    shouldRedeploy.set(true)
    // Closing input lets the remote command finish, so stdout reading ends and deployEverything
    // sees the redeploy flag.
    command.closeInput()
  }
}
