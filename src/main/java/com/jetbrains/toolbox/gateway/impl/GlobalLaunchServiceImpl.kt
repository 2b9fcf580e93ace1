/*
 * Keeps one launcher per full environment id in a concurrent map, so launchers can be added,
 * removed and looked up from different threads.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.project.RemoteProject
import java.util.concurrent.ConcurrentHashMap

/** The application's [CustomLaunchService]: the launchers by full "providerId:environmentId" id. */
class GlobalLaunchServiceImpl : CustomLaunchService {
  private val providers = ConcurrentHashMap<RemoteProject.EnvironmentId, CustomLaunchService.Provider>()

  override fun addProvider(environmentId: String, provider: CustomLaunchService.Provider) {
    // Adding under an id that is already present replaces its launcher.
    providers[RemoteProject.EnvironmentId(environmentId)] = provider
  }

  override fun removeProvider(environmentId: String) {
    // Removing an id that is absent does nothing.
    providers.remove(RemoteProject.EnvironmentId(environmentId))
  }

  override fun getProvider(environmentId: RemoteProject.EnvironmentId): CustomLaunchService.Provider? = providers[environmentId]
}
