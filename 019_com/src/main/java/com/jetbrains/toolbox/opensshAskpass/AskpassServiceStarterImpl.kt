/*
 * Starts the askpass service by first resolving the executable path from the deployer, then
 * running an askpass socket with the given path and uuid in the caller's scope. It returns a
 * service carrying that path and the socket's environment. A missing executable throws before any
 * socket exists.
 */
package com.jetbrains.toolbox.opensshAskpass

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class AskpassServiceStarterImpl(
  private val scriptDeployer: AskpassScriptDeployer,
  private val providedAskpassSocketPath: Path,
  private val providedAskpassSocketUuid: String,
) : AskpassServiceStarter {

  override fun start(
    askpassHandler: AskpassHandler,
    scope: CoroutineScope,
  ): AskpassService {
    // Trigger lazy initialization before creating the askpass socket
    // so that a missing executable fails early.
    val executableLocation = scriptDeployer.askpassExecutableLocation
      .toString()

    val askpassSocket = AskpassSocketImpl(
      askpassHandler = askpassHandler,
      socketPath = providedAskpassSocketPath,
      uuid = providedAskpassSocketUuid
    )
    askpassSocket.runInScope(scope)

    return object : AskpassService {
      override val askpassExecutablePath: String = executableLocation
      // Computed once, when the returned object is built, from the already running socket.
      override val environment: Map<String, String> = ToolboxAskpassEnvironmentProvider
        .getEnvironment(askpassSocket)
    }
  }
}
