/*
 * Result of creating an endpoint: either the endpoint plus the option names it ignored, or a
 * failure reason.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.model.Endpoint

sealed interface EndpointCreationResult {
  data class Success(val connectionInfo: Endpoint, val ignoredOptions: List<String>) : EndpointCreationResult  {
  }

  data class Failure(val reason: String) : EndpointCreationResult {
  }
}
