/*
 * Hands the platform an SSH provider built from the service locator it passes in.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider

/** The built-in SSH plugin's entrypoint (BuiltinPlugins names it). */
class SshRemoteDevExtension : RemoteDevExtension {
  /**
   * Each call builds a new, separate provider.
   */
  override fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider =
    SshRemoteProvider(serviceLocator)
}
