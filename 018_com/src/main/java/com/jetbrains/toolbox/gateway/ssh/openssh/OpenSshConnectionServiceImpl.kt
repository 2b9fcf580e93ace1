/*
 * Creates OpenSSH-backed SSH connections for environments and hands each one the same shared
 * dependencies. The askpass service is started only when the first connection is created, using
 * the supplied prompt handler and scope. Every later connection reuses that service. Each
 * connection also gets a view of the executable location state that is narrowed to the nullable
 * location.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.openssh.SshAuthenticationManager
import com.jetbrains.toolbox.openssh.SshConnection
import com.jetbrains.toolbox.openssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.openssh.runner.OpenSshFactory
import com.jetbrains.toolbox.opensshAskpass.AskpassService
import com.jetbrains.toolbox.opensshAskpass.AskpassServiceStarter
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem

class OpenSshConnectionServiceImpl(
  private val sshExecutableLocation: SshExecutableLocation,
  private val authenticationManager: SshAuthenticationManager,
  private val dialogManager: DialogManager,
  private val openSshFactory: OpenSshFactory,
  openSshAskpassServiceStarter: AskpassServiceStarter,
  gatewayPromptHandler: GatewayAskpassHandler,
  private val preprocessor: SshConnectionInfoPreprocessor,
  private val fileSystem: FileSystem,
  private val scope: CoroutineScope,
) : SshConnectionService() {

  /**
   * The default lazy mode is synchronized, so the starter runs at most once even if connections
   * are created concurrently. The resulting service, running in scope, is shared by every
   * connection.
   */
  private val askpassService: AskpassService by lazy {
     openSshAskpassServiceStarter.start(gatewayPromptHandler, scope)
  }

  override suspend fun createNewSshConnection(
    devEnvironmentId: DevEnvironmentId,
    sshConnectionInfo: SshConnectionInfo,
  ): SshConnection {
    // Each call builds a new connection object. The executable location is passed as state derived
    // through mapState, and it holds null whenever the source state holds null.
    return OpenSshConnection(
      devEnvironmentId = devEnvironmentId,
      sshExecutableLocation = sshExecutableLocation.state.mapState { it?.location },
      sshConnectionInfo = sshConnectionInfo,
      askpassService = askpassService,
      authenticationManager = authenticationManager,
      preprocessor = preprocessor,
      openSshFactory = openSshFactory,
      dialogManager = dialogManager,
      fileSystem = fileSystem,
      scope = scope,
    )
  }
}
