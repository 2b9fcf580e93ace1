/*
 * Runs a ConnectionLoop per toggle value; collectLatest cancels the running loop when a new value
 * arrives.
 */
package com.jetbrains.toolbox.gateway.wrapper

import kotlinx.coroutines.flow.collectLatest

internal class ConnectionToggleCollector(private val wrapper: JavaPluginApiEnvironmentWrapper) {
  suspend fun collect() {
    wrapper.connectionToggle.collectLatest { shouldConnect ->
      ConnectionLoop(wrapper).invoke(shouldConnect)
    }
  }
}
