/*
 * Builds a new OpenSshConnection on each connect call, passing it the shared factory,
 * authentication manager, cache directory, output dump, paths provider and scope. A single askpass
 * service is started on the first connect and shared by every connection this instance creates.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.app.daemon.openssh.impl.SshOutputDumpImpl
import com.jetbrains.toolbox.openssh.runner.OpenSshFactory
import com.jetbrains.toolbox.opensshAskpass.AskpassHandler
import com.jetbrains.toolbox.opensshAskpass.AskpassService
import com.jetbrains.toolbox.opensshAskpass.AskpassServiceStarter
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

class OpenSshConnectionServiceImpl(
  private val authenticationManager: SshAuthenticationManager,
  private val openSshFactory: OpenSshFactory,
  openSshAskpassServiceStarter: AskpassServiceStarter,
  gatewayPromptHandler: AskpassHandler,
  private val cacheDirectory: Path,
  private val sshOutputDumpImpl: SshOutputDumpImpl?,
  private val commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
  private val scope: CoroutineScope
) : SshConnectionService {

  /**
   * Kotlin's default lazy is synchronized, so the service is started at most once, even if connect
   * runs concurrently.
   */
  private val askpassService: AskpassService by lazy { openSshAskpassServiceStarter.start(gatewayPromptHandler, scope) }

  /**
   * No SSH process starts here; commands run only later through the returned connection, using
   * this call's config.
   */
  override suspend fun connect(openSshConfig: OpenSshConfig, connectionInfo: ConnectionInfo): SshConnection {
    return OpenSshConnection(
      connectionInfo,
      askpassService,
      authenticationManager,
      openSshFactory,
      cacheDirectory,
      sshOutputDumpImpl,
      openSshConfig,
      commonOpenSshPathsProvider,
      scope
    )
  }
}
