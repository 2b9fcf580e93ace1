/*
 * Replaces or adds one environment's entry in the view model's `environments` flow under the given
 * project environment id. It keeps the provider icon and stores the new name.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.project.RemoteProject
import kotlinx.coroutines.flow.update

internal fun RecentsViewModelImpl.updateEnvironment(
  name: String,
  environmentId: String,
  devService: DevEnvironment,
  provider: DevEnvironmentProvider,
): Unit = environments.update { environment ->
  environment + (RemoteProject.EnvironmentId(environmentId) to RecentsViewModelImpl.Environment(
    devService.id, provider.icon, name
  ))
}
