/*
 * Starts the socket-based askpass service. It takes the executable path from the deployer and
 * launches a socket bound to the handler in the caller's coroutine scope. It then returns that
 * path together with environment variables carrying the socket path and separator. Without an
 * executable, no socket is started.
 */
package com.jetbrains.app.daemon.openssh.askpass.impl

import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceStarter
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.nio.file.Path

private val LOG = Logger.tag("ssh-askpass")

internal class SocketBasedAskpassServiceStarterImpl(
  private val scriptDeployer: SocketBasedAskpassScriptDeployer,
  private val providedAskpassSocketPath: Path,
) : AskpassServiceStarter {

  override fun start(askpassHandler: AskpassHandler, scope: CoroutineScope): AskpassServiceInfo {
    val executablePath = scriptDeployer.askpassExecutableLocation
    // In this case callers get a null path and an empty environment rather than an exception.
    if (executablePath == null) {
      LOG.warn("Askpass executable not found. SSH functionality may not work properly")
      return AskpassServiceInfo(null, emptyMap())
    }
    val socket = AskpassSocketImpl(askpassHandler, providedAskpassSocketPath)
    // start returns without waiting for the socket, which keeps running until run completes or the
    // given scope is cancelled.
    scope.launch {
      socket.run()
    }

    return AskpassServiceInfo(executablePath.toString(), getEnvironment(socket))
  }

  private fun getEnvironment(askpassSocketImpl: AskpassSocketImpl): Map<String, String> {
    return mutableMapOf(
      "TB_ASKPASS_SOCKET_PATH" to askpassSocketImpl.socketPath.toString(),
      "TB_ASKPASS_CONNECTION_KEY_SEPARATOR" to askpassSocketImpl.separator,
    )
  }
}
