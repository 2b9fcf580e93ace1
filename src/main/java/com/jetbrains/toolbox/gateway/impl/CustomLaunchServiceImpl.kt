/*
 * Scopes the application-wide launch service to one plugin: add and remove take the plugin's short
 * environment id and prefix it with toolId before delegating to global. Lookups pass the given
 * full id through unchanged.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.project.RemoteProject

/**
 * One plugin's view of the application's [CustomLaunchService]: the plugin names its own
 * environments, which are registered under the full "providerId:environmentId" ids.
 */
class CustomLaunchServiceImpl(
  private val toolId: DevEnvironmentProviderId,
  private val global: CustomLaunchService,
) : CustomLaunchService {
  /**
   * For toolId "p" and environment id "e", gives "p:e", the full id that global stores launchers
   * under.
   */
  private fun fullId(environmentId: String) = DevEnvironmentId(toolId, environmentId).toProjectEnvironmentId().value

  override fun addProvider(environmentId: String, provider: CustomLaunchService.Provider) =
    global.addProvider(fullId(environmentId), provider)

  override fun removeProvider(environmentId: String) = global.removeProvider(fullId(environmentId))

  /**
   * Not prefixed, because the caller already holds a full id, so this can return a launcher that
   * any plugin registered.
   */
  override fun getProvider(environmentId: RemoteProject.EnvironmentId): CustomLaunchService.Provider? =
    global.getProvider(environmentId)
}
