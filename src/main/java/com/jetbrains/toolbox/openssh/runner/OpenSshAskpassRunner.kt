/*
 * Builds ssh command lines from ConnectionInfo and starts them, doing the shared preparation once
 * per runner. createProcess validates the executable and offers keys to the agent under one mutex,
 * then, under a second mutex, computes the agent conflict a single time by running ssh -G through
 * createProcess itself. Each call then gets a fresh random session id and hands listeners an
 * SshContext whose environment they may change before the start. startProcess picks the process
 * class by command kind, and afterSsh follows either a failed start or, through appScope, the end
 * of the process.
 */
package com.jetbrains.toolbox.openssh.runner

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.openssh.ConnectionInfo
import com.jetbrains.toolbox.openssh.OpenSshConfig
import com.jetbrains.toolbox.openssh.SshDefaults
import com.jetbrains.toolbox.openssh.SshDynamicPortForwardingException
import com.jetbrains.toolbox.openssh.SshError
import com.jetbrains.toolbox.openssh.SshExecutableException
import com.jetbrains.toolbox.openssh.SshExecutableValidator
import com.jetbrains.toolbox.openssh.SshProcess
import java.net.Inet6Address
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/** The variable that tells the askpass program which authentication session its prompt belongs to. */
internal const val ASKPASS_SESSION_VARIABLE = "TB_ASKPASS_SESSION_ID"

/**
 * Runs the system's OpenSSH client ([sshExecutable]) for one connection. ssh asks passwords,
 * passphrases and host key confirmations through the askpass program (forced, with the session
 * id of the run in its environment), whose answers come from the askpass service. Before the first
 * run the connection's keys are added to the ssh agent (when the system agent is used), and an
 * IdentityAgent of the ssh configuration that is not the agent ssh-add talks to is reported as an
 * agent conflict. Each run is one [SshProcess]; [sshListeners] hear its start and end.
 */
@OptIn(ExperimentalUuidApi::class)
internal class OpenSshAskpassRunner(
  private val connectionInfo: ConnectionInfo,
  private val sshExecutable: String,
  private val sshExecutableValidator: SshExecutableValidator,
  private val sshListeners: List<SshListener>,
  private val openSshConfig: OpenSshConfig,
  private val sshAgentInterfaceFactory: SshAgentInterfaceFactory,
  private val appScope: CoroutineScope,
) : OpenSsh {
  /**
   * The askpass entries are added only when an askpass path is known, and they replace any entries
   * of the same name in the connection environment.
   */
  private val environment: Map<String, String> =
    connectionInfo.environment + listOfNotNull(
      connectionInfo.askpassExecutablePath?.let { "SSH_ASKPASS" to it },
      connectionInfo.askpassExecutablePath?.let { "SSH_ASKPASS_REQUIRE" to "force" },
    )

  /**
   * Lazy: it is made only when a key has to be checked, so runs without the system agent or
   * without keys never create it.
   */
  private val sshAgent: SshAgentInterface by lazy {
    sshAgentInterfaceFactory.create(sshAddExecutable(), environment, sshListeners, appScope)
  }

  private val prepareMutex = Mutex()
  /**
   * validated and keysOffered are touched only under prepareMutex; conflictChecked and
   * agentConflict only under conflictMutex.
   */
  private var validated = false
  private val keysOffered = mutableSetOf<String>()
  private val conflictMutex = Mutex()
  private var conflictChecked = false
  private var agentConflict: SshError.SshAgentConflict? = null

  override suspend fun createProcess(openSshCommand: OpenSshCommand): SshProcess = withContext(Dispatchers.IO) {
    // findSshAgentConflict calls back into createProcess with DumpConfig, so the conflict check
    // runs after prepareMutex is released, and DumpConfig skips both key adding and the
    // non-reentrant conflictMutex.
    prepareMutex.withLock {
      validateExecutable()
      if (openSshCommand !is OpenSshCommand.DumpConfig) addKeysToAgent()
    }
    val sshAgentConflict =
      if (openSshCommand is OpenSshCommand.DumpConfig) null
      else conflictMutex.withLock {
        // The result is cached even when it is null, so ssh -G runs at most once per runner; if
        // the check throws, conflictChecked stays false and the next call tries again.
        if (!conflictChecked) {
          agentConflict = findSshAgentConflict()
          conflictChecked = true
        }
        agentConflict
      }

    val id = Uuid.random().toString()
    // The same id is the askpass session variable in the environment and is handed to the process
    // object, so askpass prompts can be tied to this run.
    val context = object : SshContext {
      override val id: String = id
      override var environment: Map<String, String> = this@OpenSshAskpassRunner.environment + (ASKPASS_SESSION_VARIABLE to id)
    }
    sshListeners.forEach { it.beforeSsh(context) }

    // If the start fails, listeners still get afterSsh for the beforeSsh they saw, and the error
    // is rethrown.
    val process = try {
      startProcess(id, openSshCommand, context.environment, sshAgentConflict)
    } catch (e: Throwable) {
      sshListeners.forEach { it.afterSsh(context) }
      throw e
    }
    // This runs in appScope rather than the caller's context, so afterSsh waits for the process
    // after createProcess has returned.
    appScope.launch {
      try {
        process.awaitFinished()
      } finally {
        sshListeners.forEach { it.afterSsh(context) }
      }
    }
    process
  }

  private fun startProcess(
    id: String,
    openSshCommand: OpenSshCommand,
    environment: Map<String, String>,
    sshAgentConflict: SshError.SshAgentConflict?,
  ): SshProcess = when (openSshCommand) {
    is OpenSshCommand.Execute -> {
      // Example: with a dynamic proxy, no pty and free port 1080, the command is the base command,
      // then "-v", "-T", "-D", "1080", the host and the remote command; without the proxy the -D
      // pair is left out.
      val dynamicPort = if (openSshCommand.withDynamicProxy) freeDynamicForwardingPort() else null
      val command = (baseCommand() + "-v" + (if (openSshCommand.allocatePty) "-tt" else "-T") +
                     listOfNotNull(dynamicPort?.let { "-D" }, dynamicPort?.toString()) +
                     connectionInfo.host + openSshCommand.command).toTypedArray()
      OpenSshExecProcessImpl(id, command, processBuilder(command, environment, openSshCommand.redirectStderr),
                             sshAgentConflict, dynamicPort, appScope)
    }
    is OpenSshCommand.ForwardLocalPort -> {
      val forwarding = "${address(openSshCommand.localAddress)}:${openSshCommand.localPort}:" +
                       "${address(openSshCommand.remoteLocalAddress)}:${openSshCommand.remotePort}"
      // -N runs no remote command, and ExitOnForwardFailure makes ssh exit instead of staying
      // connected when the forward cannot be set up.
      val command = (baseCommand() + listOf("-v", "-N", "-o", "ExitOnForwardFailure=yes", "-L", forwarding) +
                     connectionInfo.host).toTypedArray()
      OpenSshLocalForwardingProcessImpl(id, command, processBuilder(command, environment, false), sshAgentConflict, appScope)
    }
    OpenSshCommand.DumpConfig -> {
      // -G prints the configuration resolved for the host and exits without connecting;
      // findSshAgentConflict reads its output.
      val command = (baseCommand() + "-G" + connectionInfo.host).toTypedArray()
      OpenSshDumpConfigProcessImpl(id, command, processBuilder(command, environment, false), appScope)
    }
  }

  private fun baseCommand(): List<String> = buildList {
    add(sshExecutable)
    connectionInfo.port?.let { addAll(listOf("-p", it.toString())) }
    connectionInfo.userName?.let { addAll(listOf("-l", it)) }
    when {
      // An explicit config file wins; otherwise, when the system configuration is not wanted, -F
      // names the null device so no user config file is read.
      connectionInfo.sshConfigPath != null -> addAll(listOf("-F", connectionInfo.sshConfigPath))
      !connectionInfo.shouldUseSystemConfiguration -> addAll(listOf("-F", if (Os.isWindows) "NUL" else "/dev/null"))
    }
    connectionInfo.privateKeyPaths?.forEach { addAll(listOf("-i", it)) }
    // Without the system agent, IdentityAgent=none keeps ssh from using any agent.
    if (!connectionInfo.shouldUseSystemSshAgent) addAll(listOf("-o", "IdentityAgent=none"))
    // When no password may be asked, both password and keyboard-interactive authentication are
    // turned off.
    if (!connectionInfo.shouldAskForPassword) {
      addAll(listOf("-o", "PasswordAuthentication=no", "-o", "KbdInteractiveAuthentication=no"))
    }
  }

  private fun processBuilder(command: Array<String>, environment: Map<String, String>, redirectStderr: Boolean) =
    ProcessBuilder(*command).redirectErrorStream(redirectStderr).apply { environment().putAll(environment) }

  private fun address(address: InetAddress): String =
    if (address is Inet6Address) "[${address.hostAddress}]" else address.hostAddress

  private fun validateExecutable() {
    // Only a success is remembered, so after a failure each later call validates again and throws
    // again.
    if (validated) return
    when (val result = sshExecutableValidator.validate(sshExecutable)) {
      is com.jetbrains.app.daemon.openssh.SshExecutableValidator.Result.Success -> validated = true
      is com.jetbrains.app.daemon.openssh.SshExecutableValidator.Result.Failure -> {
        Logger.warn { "$sshExecutable is not a usable OpenSSH client: ${result.problem}" }
        throw SshExecutableException(sshExecutable)
      }
    }
  }

  /** The first free local port of the configured dynamic forwarding range. */
  private fun freeDynamicForwardingPort(): Int {
    val range = openSshConfig.dynamicForwardingPortRangeOverride.value ?: SshDefaults.defaultDynamicForwardingPortRange
    // Ports are tried from start to end inclusive on the loopback address; with start 1080 busy
    // and 1081 free, 1081 is returned.
    for (port in range.start..range.end) {
      val free = runCatching { ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close() }.isSuccess
      if (free) return port
    }
    throw SshDynamicPortForwardingException("No free port for dynamic forwarding in ${range.start}..${range.end}", range)
  }

  private suspend fun addKeysToAgent() {
    if (!connectionInfo.shouldUseSystemSshAgent) return
    for (keyPath in connectionInfo.privateKeyPaths.orEmpty()) {
      // add returns false for a path already tried, so each key is offered once per runner even if
      // adding failed or was cancelled; keys the agent already holds are skipped.
      if (!keysOffered.add(keyPath) || sshAgent.isInAgent(keyPath)) continue
      var cancelled = false
      val context = object : SshAddContext {
        override val id: String = Uuid.random().toString()
        override val keyPath: String = keyPath
        override var environment: Map<String, String> = emptyMap()
        // A listener that calls cancel in beforeSshAdd makes ssh-add be skipped, and afterSshAdd
        // gets CancelledByUser.
        override fun cancel() {
          cancelled = true
        }
      }
      sshListeners.forEach { it.beforeSshAdd(context) }
      val result = if (cancelled) SshAddResult.CancelledByUser else sshAgent.addToAgent(context, keyPath)
      sshListeners.forEach { it.afterSshAdd(context, result) }
    }
  }

  /**
   * The IdentityAgent that the ssh configuration names for this host, when it is not the agent of
   * SSH_AUTH_SOCK (the one the keys are added to).
   */
  private suspend fun findSshAgentConflict(): SshError.SshAgentConflict? {
    // No conflict is reported when the agent is off, the -G run fails, IdentityAgent is missing,
    // is "none" or names SSH_AUTH_SOCK itself, or no SSH_AUTH_SOCK is set.
    if (!connectionInfo.shouldUseSystemSshAgent) return null
    val dump = createProcess(OpenSshCommand.DumpConfig)
    val lines = DumpSshConfigOutput(dump)()
    if (dump.awaitFinished() != 0) return null
    val identityAgent = lines.firstOrNull { it.startsWith("identityagent ") }?.substringAfter(' ')?.trim()
      ?: return null
    if (identityAgent.equals("none", ignoreCase = true) || identityAgent.removePrefix("$") == "SSH_AUTH_SOCK") return null
    // The connection environment's SSH_AUTH_SOCK takes precedence over the toolbox process's own.
    val authSock = environment["SSH_AUTH_SOCK"] ?: System.getenv("SSH_AUTH_SOCK") ?: return null
    // A leading ~ is expanded to the user's home, so "~/agent.sock" becomes the home directory
    // followed by "/agent.sock".
    val agentPath = if (identityAgent.startsWith("~")) System.getProperty("user.home") + identityAgent.substring(1) else identityAgent
    // The paths are compared after normalising; if either cannot be parsed as a path, exact string
    // equality decides instead.
    if (runCatching { Path.of(agentPath).normalize() == Path.of(authSock).normalize() }.getOrDefault(agentPath == authSock)) return null
    return SshError.SshAgentConflict("IdentityAgent $identityAgent is not the agent of SSH_AUTH_SOCK ($authSock)")
  }

  private fun sshAddExecutable(): String {
    val name = if (Os.isWindows) "ssh-add.exe" else "ssh-add"
    val ssh = Path.of(sshExecutable)
    // A bare executable name yields a bare ssh-add name, looked up the same way as ssh; otherwise
    // ssh-add is taken from ssh's directory.
    return if (ssh.parent == null) name else ssh.resolveSibling(name).toString()
  }
}
