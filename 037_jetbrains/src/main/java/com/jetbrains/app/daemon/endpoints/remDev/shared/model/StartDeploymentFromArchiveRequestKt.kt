/*
 * Runs a configuration block on a fresh Builder and returns the request it builds, giving a
 * DSL-style constructor.
 */
@file:JvmName("StartDeploymentFromArchiveRequestKt")

package com.jetbrains.app.daemon.endpoints.remDev.shared.model

public fun StartDeploymentFromArchiveRequest(block: StartDeploymentFromArchiveRequest.Builder.() -> Unit):
    StartDeploymentFromArchiveRequest {
  val builder = StartDeploymentFromArchiveRequest.Builder()
  block(builder)
  return builder.build()
}
