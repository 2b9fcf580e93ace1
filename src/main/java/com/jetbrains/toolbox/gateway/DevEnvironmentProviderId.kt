package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.plugins.HasRawPluginId

/**
 * Wraps a plain String so provider ids cannot be confused with other strings in signatures.
 */
@JvmInline
value class DevEnvironmentProviderId(val value: String) : HasRawPluginId {
  /** A provider is named by the id of the plugin that provides it. */
  override val rawPluginId: String
    get() = value

  val id: String
    get() = value

  /**
   * Unlike DevEnvironmentId.toString, this includes the wrapper name, for example
   * "DevEnvironmentProviderId(id=local)".
   */
  override fun toString(): String {
    return "DevEnvironmentProviderId(id=$value)"
  }

  companion object {
    val dummy = DevEnvironmentProviderId(GatewayDummyId)
    val local = DevEnvironmentProviderId(GatewayLocalId)
  }
}
