/*
 * Runs a deploy over an SSH connection by starting a bootstrap command and reacting to markers in
 * its stdout and stderr lines. deployEverything makes at most two attempts. Each deployAttempt
 * creates a fresh AttemptState, starts a stderr collector, and scans stdout until a result is
 * parsed or the output ends. Stderr handling can set the Windows flag and request a redeploy, so
 * the second attempt starts in interactive mode. Failures leave the scan as DeployFailedException
 * and become a Failed result, and a session may run only once.
 */
package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.daemon.openssh.awaitOrKill
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Performs a deploy to a freshly connected ssh machine.
 */
internal class SshDeploySession<out R>(
  private val isInteractiveDeploy: Boolean?,
  private val deploymentTarget: DeploymentTarget,
  private val sshConnection: SshConnection,
  private val agentConnectionScope: CoroutineScope,
  private val variablesToSet: Map<String, String?>,
  private val environmentId: String,
  private val logger: Logger,
  private val deployScripts: DeployScriptSet,
  private val outputCallbacks: SshDeployOutputCallbacks<R>,
  private val downloadRequestHandler: SshDeployDownloadRequestHandler,
  private val loggingCallbacks: SshDeployLoggingCallbacks = DefaultSshDeployLoggingCallbacks,
  private val stdinDataProvider: SshDeployStdinDataProvider? = null,
) {
  /**
   * Starts true only for an explicit Windows target; stderr detection may set it later, and each
   * attempt reads it at start, so detection in the first attempt shapes the second.
   */
  private val isWindowsHost = AtomicBoolean(deploymentTarget == DeploymentTarget.Windows)

  fun isWindowsHost(): Boolean = isWindowsHost.get()

  /**
   * Reads from the latest attempt only; -1 when no attempt has started or no pid was recorded.
   */
  fun mainInstancePid(): Long = lastAttempt.get()?.mainInstancePid?.get() ?: -1L

  /**
   * An explicit isInteractiveDeploy wins; when it is null, interactive mode follows the Windows
   * flag.
   */
  private fun resolveInteractiveSession(isWindowsHost: Boolean): Boolean {
    return isInteractiveDeploy ?: isWindowsHost
  }

  private companion object

  /**
   * Replaced at the start of every attempt, so pid lookups never see a previous attempt's state.
   */
  private val lastAttempt = AtomicReference<AttemptState?>(null)

  // GuardedBy("errorOutput")
  private val errorOutput = Collections.synchronizedList(mutableListOf<String>())
  private val used = AtomicBoolean(false)

  suspend fun deployEverything(): DeploymentResult<R> {
    // getAndSet makes the one-shot check atomic, so even concurrent second calls fail the check.
    check(!used.getAndSet(true)) {
      "$environmentId: the deploy session ran already. Create a new one."
    }

    val firstAttempt = deployAttempt()
    // Binding the when to a Unit value makes the compiler demand that every AttemptResult case is
    // handled.
    @Suppress("UNUSED_VARIABLE")
    val assertUnit: Unit = when (firstAttempt) {
      is AttemptResult.Finished -> return firstAttempt.result
      is AttemptResult.Redeploy -> info(
        this@SshDeploySession.logger,
        "$environmentId: redeploying — ${firstAttempt.reason}"
      )
    }

    // A redeploy request during the second attempt is not retried again; it is reported as
    // ProcessFailed with the distinct stderr lines.
    return when (val secondAttempt = deployAttempt()) {
      is AttemptResult.Finished -> secondAttempt.result
      is AttemptResult.Redeploy -> DeploymentResult.Failed.ProcessFailed(secondAttempt.process.awaitErrors().distinct(), null, null)
    }
  }

  private suspend fun deployAttempt(): AttemptResult<R> {
    val state = AttemptState()
    lastAttempt.set(state)
    val result = AtomicReference<R?>()

    // Holds the interactive-mode decision, not the host type: for an Auto target with
    // isInteractiveDeploy null it is false at first and true after Windows was detected.
    val isWindowsHost = resolveInteractiveSession(this@SshDeploySession.isWindowsHost.get())
    state.interactiveSession.set(isWindowsHost)
    val bootstrapCommand = DeployCommandsUtil.getPosixBootstrapCommand(isWindowsHost, deployScripts)
    val command = sshConnection.executeCommand(commandAndArgs = *bootstrapCommand, pty = false, ptyAnsi = true, interactive = isWindowsHost)
    // Cleared in finally, so errorOutput only gathers lines seen during the stdout scan;
    // processErrorOutput keeps running for later lines.
    val captureErrorOutput = AtomicBoolean(true)
    // UNDISPATCHED starts the collector in the caller right away, up to its first suspension,
    // before stdout reading begins.
    val stderrJob = agentConnectionScope.launch(start = CoroutineStart.UNDISPATCHED) {
      command.getErrorOutput().collect { line ->
        if (captureErrorOutput.get()) {
          errorOutput.add(line)
        }
        processErrorOutput(line, command, state)
      }
    }

    try {
      coroutineScope {
        // firstOrNull stops at the first line for which processing returns true (a parsed result);
        // otherwise it reads until output ends. coroutineScope also waits for the jobs launched
        // during processing, and their exceptions surface here.
        command.getOutput().firstOrNull { line ->
          processOutputUntilConnected(this, line, command, result, state)
        }
        // Redeploy and success both leave the scope normally and are resolved after the try.
        if (state.shouldRedeploy.get()) return@coroutineScope
        if (result.get() != null) return@coroutineScope
        if (state.mayBePowershellCore.get()) throw DeployFailedException(DeploymentResult.Failed.PowershellCoreNotSupported())
        // Int.MAX_VALUE means no exit code was parsed from output; then the code from awaitOrKill
        // is reported, otherwise the parsed one wins, e.g. parsed 3 is reported as 3.
        val rawInteractiveSession = state.exitCode.get()
        val exitCode = rawInteractiveSession.takeIf { it != Int.MAX_VALUE }
        val awaitedExitCode = command.awaitOrKill(1.minutes)
        // Joining the collector first lets awaitErrors see all stderr lines.
        stderrJob.join()
        val finalStderr = command.awaitErrors().distinct()
        throw DeployFailedException(DeploymentResult.Failed.ProcessFailed(finalStderr, exitCode ?: awaitedExitCode, state.scriptError.get()))
      }
    }
    catch (e: DeployFailedException) {
      // A failure ends the attempt as Finished, so deployEverything never retries it.
      return AttemptResult.Finished(e.failed)
    }
    finally {
      captureErrorOutput.set(false)
    }

    if (state.shouldRedeploy.get()) {
      return AttemptResult.Redeploy(command, "Detected remote Windows OS. Should redeploy in interactive mode.")
    }

    val connectionDetails = result.get() ?: error("$environmentId: the deploy attempt finished without the connection details")
    return AttemptResult.Finished(DeploymentResult.Connected(command, connectionDetails))
  }

  /** @return true if processing should stop because the result has been found */
  private suspend fun processOutputUntilConnected(
    scope: CoroutineScope,
    rawLine: String,
    command: SshProcess,
    result: AtomicReference<R?>,
    state: AttemptState,
  ): Boolean {
    // Later marker checks match against text without terminal escape sequences; the check fails
    // loudly with a hex dump if stripping left one at the start.
    val line = SharedDeployUtil.stripEscapeSequences(rawLine)
    if (line.isNotEmpty()) {
      check(!line.startsWith("\u001b")) { "Escape sequences were supposed to be stripped, but line still starts with '1b'. Text=$line. Hex=${line.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }}" }
    }

    if (SharedDeployUtil.shouldRetryBootstrapAsPowerShell(line)) {
      DeployCommandsUtil.deployInInteractiveMode(isWindowsHost.get(), retryAsPowershell = false, command, variablesToSet, deployScripts, logger)
    }

    if (SharedDeployUtil.isMaybePowershellCore(line)) {
      state.mayBePowershellCore.set(true)
    }

    // A script error does not stop the scan; it is kept and reported with ProcessFailed if no
    // result arrives.
    SharedDeployUtil.extractDeployError(line)?.let { scriptError ->
      state.scriptError.set(scriptError)
      error(logger, loggingCallbacks.getLogMessagePrefix(environmentId, "deploy_script") + scriptError, null)
      return false
    }

    debug(logger, "$environmentId STDOUT: $line")

    // A parsed result is the only case that returns true and ends the stdout scan.
    outputCallbacks.tryParseResult(line)?.also {
      result.set(it)
      return true
    }

    val rawInteractiveSession = SharedDeployUtil.parseDeployExitCode(line, logger)
    if (rawInteractiveSession != null) {
      state.exitCode.set(rawInteractiveSession)
    }

    val mainInstancePid = SharedDeployUtil.parseDeployMainInstancePid(line, logger)
    if (mainInstancePid != null) {
      state.mainInstancePid.set(mainInstancePid)
    }

    // The script send runs on IO in the scan scope so line reading continues meanwhile; it applies
    // to non-interactive sessions or Windows hosts.
    if ((!state.interactiveSession.get() || isWindowsHost.get()) && SharedDeployUtil.isInDeployBootstrapState(line)) {
      scope.launch(Dispatchers.IO) {
        debug(logger, "Received: $line --> sending deploy script")
        DeployCommandsUtil.deployInCommandMode(isWindowsHost.get(), command, variablesToSet, deployScripts, logger)
      }
    }

    // A failed download throws DeployFailedException in the child job, which cancels the scan
    // scope and is caught in deployAttempt as an Upload failure.
    SharedDeployUtil.parseDeployDownloadFileRequest(line)?.let { downloadFileRequest ->
      scope.launch(Dispatchers.IO) {
        try {
          downloadRequestHandler.handleDownloadRequest(downloadFileRequest.url, downloadFileRequest.remotePath, sshConnection, command, isWindowsHost.get())
        }
        catch (t: Throwable) {
          if (t is CancellationException) throw t
          error(logger, t)
          throw DeployFailedException(DeploymentResult.Failed.Upload(t))
        }
      }
    }

    // Stdin data is written on the end-of-script marker; the scan suspends until the write
    // completes.
    if (SharedDeployUtil.isEndDeployScriptLine(line)) {
      stdinDataProvider?.getStdinData()?.let { stdinData ->
        withContext(Dispatchers.IO) {
          writeStdinData(command, stdinData)
        }
      }
    }

    outputCallbacks.handleCustomStdoutLine(line)

    return false
  }

  private suspend fun processErrorOutput(line: String, command: SshProcess, state: AttemptState) {
    if (SharedDeployUtil.isUselessSshDebugLine(line)) return
    debug(logger, "$environmentId STDERR: $line")

    // Remote Windows is detected only for the Auto target, and a non-interactive attempt is
    // abandoned in favour of a redeploy.
    if (deploymentTarget == DeploymentTarget.Auto && SharedDeployUtil.isRemoteWindowsOpenSshLine(line)) {
      info(logger, "$environmentId: Detected Remote Windows OS")
      isWindowsHost.set(true)
      if (!state.interactiveSession.get()) {
        requestRedeploy(command, state)
        return
      }
    }

    // Only interactive sessions send the initial script here; failures are logged and the stderr
    // collection continues.
    if (state.interactiveSession.get() && SharedDeployUtil.isSshShellRequestAcceptedLine(line)) {
      try {
        DeployCommandsUtil.deployInInteractiveMode(isWindowsHost.get(), retryAsPowershell = true, command, variablesToSet, deployScripts, logger)
      } catch (t: Throwable) {
        if (t !is CancellationException) {
          error(logger, "$environmentId: Unable to send initial shell script", t)
        }
      }
    }

    // A missing POSIX shell on a host not yet seen as Windows marks it Windows and asks for a
    // redeploy.
    if (SharedDeployUtil.isMissingPosixShellLine(line) && !isWindowsHost.get()) {
      isWindowsHost.set(true)
      requestRedeploy(command, state)
    }
  }

  private suspend fun requestRedeploy(command: SshProcess, state: AttemptState) {
    // The flag is set before input is closed, so when stdout ends deployAttempt already sees the
    // redeploy request.
    state.shouldRedeploy.set(true)
    command.closeInput()
  }
}
