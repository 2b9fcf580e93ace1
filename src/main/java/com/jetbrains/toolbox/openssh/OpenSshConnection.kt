/*
 * Runs SSH commands for one connection through a cached OpenSsh runner that the factory builds.
 * For each command it picks an executable: the override if set, otherwise the recommended default.
 * It reuses the cached runner if that runner was built for the same executable and replaces it
 * otherwise. It then starts a process and, on SshException, retries once with a fresh runner. When
 * the connection supplies its own askpass path, the askpass environment, the listener and the
 * event handler are all left out. Events from every process are collected in the shared scope and
 * passed to the event handler.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.app.daemon.openssh.impl.SshOutputDumpImpl
import com.jetbrains.toolbox.openssh.runner.OpenSsh
import com.jetbrains.toolbox.openssh.runner.OpenSshCommand
import com.jetbrains.toolbox.openssh.runner.OpenSshFactory
import com.jetbrains.toolbox.openssh.runner.SshListener
import com.jetbrains.toolbox.opensshAskpass.AskpassService
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OpenSshConnection(
  private val connectionInfo: ConnectionInfo,
  private val askpassService: AskpassService,
  private val authenticationManager: SshAuthenticationManager,
  private val openSshFactory: OpenSshFactory,
  private val cacheLocation: Path,
  private val sshOutputDump: SshOutputDumpImpl?,
  private val openSshConfig: OpenSshConfig,
  private val commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
  private val scope: CoroutineScope,
) : SshConnection {
  override val sshConnectionId: SshConnectionId = SshConnectionId(generateId())

  private val sshPromptHandler: SshPromptHandler
    get() = openSshConfig.promptHandler

  private val sshExecutableOverride get() = openSshConfig.sshExecutableOverride

  /**
   * Empty when the connection has its own askpass program, so patchConnectionInfo then adds no
   * service variables.
   */
  private val environment = if (customAskpass()) emptyMap() else askpassService.environment
  /**
   * Pairs the executable path with the runner built for it; stays null until the first command.
   */
  private val runner = MutableStateFlow<Pair<String, OpenSsh>?>(null)
  /**
   * Null with a custom askpass; listOfNotNull in createRunner then drops it, leaving only the
   * ssh-add result listener.
   */
  private val sshListener =
    if (!customAskpass()) {
      ToolboxSshListenerImpl(sshConnectionId, connectionInfo, authenticationManager, sshPromptHandler, cacheLocation)
    } else null
  private val sshAddResultListener = SshAddResultSshListenerImpl(sshPromptHandler)
  internal val eventHandler = if (!customAskpass()) {
    ToolboxSshEventHandler(sshConnectionId, connectionInfo, authenticationManager, sshPromptHandler)
  } else null

  /**
   * Example: user "dev", host "h", port 22 gives "dev@h:22#" plus the hash code; with no user and
   * no port it gives "h#" plus the hash code.
   */
  private fun generateId(): String {
    val address = if (connectionInfo.userName != null) "${connectionInfo.userName}@${connectionInfo.host}"
    else connectionInfo.host
    val addressWithPort = if (connectionInfo.port != null) "$address:${connectionInfo.port}" else address
    return "$addressWithPort#${connectionInfo.hashCode()}"
  }

  private fun customAskpass(): Boolean {
    return connectionInfo.askpassExecutablePath != null
  }

  private fun createRunner(executable: String): OpenSsh {
    val info = patchConnectionInfo(connectionInfo)
    val listeners = listOfNotNull<SshListener>(sshListener, sshAddResultListener)
    return openSshFactory.create(executable, info, listeners, openSshConfig)
  }

  /**
   * The connection's own askpass path wins over the service's. Because maps merge with +, the
   * service environment overrides the connection's values on duplicate keys.
   */
  private fun patchConnectionInfo(connectionInfo: ConnectionInfo): ConnectionInfo {
    val info = connectionInfo.copy(
      askpassExecutablePath = connectionInfo.askpassExecutablePath ?: askpassService.askpassExecutablePath,
      environment = connectionInfo.environment + environment
    )
    return info
  }

  private suspend fun executeWithLogAndAuthentication(command: OpenSshCommand): SshProcess {
    return withContext(Dispatchers.IO) {
      // Resolved on every call, so a changed override takes effect on the next command.
      val currentExecutable = sshExecutableOverride.value
                              ?: commonOpenSshPathsProvider.getDefaultRecommendedExecutable()?.location
                              ?: throw SshExecutableMissingException()
      // Keeps the cached pair only when its path equals the current executable; a null or
      // different pair is replaced with a newly created runner.
      val currentRunner = runner.updateAndGet {
        when {
          it == null -> currentExecutable to createRunner(currentExecutable)
          it.first == currentExecutable -> it
          else -> currentExecutable to createRunner(currentExecutable)
        }
      }!!.second
      val process = try {
        currentRunner.createProcess(command).also {
          sshOutputDump?.dumpOutput(sshConnectionId, it)

        }
      }
      catch (e: SshException) {
        // Replace the runner with a fresh one and retry once
        runner.updateAndGet { currentExecutable to createRunner(currentExecutable) }!!.second.createProcess(command).also {
          sshOutputDump?.dumpOutput(sshConnectionId, it)
        }
      }
      // Collection runs in the connection's long-lived scope, not in this call, so it continues
      // after the process is returned; with a null handler, events are collected and dropped.
      scope.launch {
        process.events.collect {
          eventHandler?.handle(process, it)
        }
      }
      process
    }
  }

  override suspend fun executeCommand(
    command: Array<String>,
    redirectStderrToStdout: Boolean,
    allocateDynamicProxy: Boolean,
    allocatePty: Boolean,
  ): SshProcess {
    // Execute takes pty, proxy, then redirect, which is a different order from this method's
    // parameters.
    val openSshCommand =
      OpenSshCommand.Execute(command.toList(), allocatePty, allocateDynamicProxy, redirectStderrToStdout)
    return executeWithLogAndAuthentication(openSshCommand)
  }

  companion object {

  }
}
