package com.jetbrains.toolbox.agentNetworkApi.progress.dto

/**
 * Thrown by the remote side when it holds no progress under the requested id; it crosses the
 * connection by its message.
 */
class NetworkProgressNotFoundException(message: String?) : RuntimeException(message) {
  constructor(id: NetworkProgressId) : this("No network progress with id ${id.id}")
}
