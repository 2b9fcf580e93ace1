package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.StateFlow

/**
 * The remote development providers the application has, each with its environments.
 */
interface DevEnvironmentManager {
  val providers: StateFlow<List<DevEnvironmentProvider>>
}
