/*
 * Names an environment within its provider, so equal ids need both parts equal.
 */
package com.jetbrains.toolbox.gateway

data class DevEnvironmentId(
  val providerId: DevEnvironmentProviderId,
  val environmentId: String,
) {
  /**
   * Provider id "p" with environment "e" prints "(p) e".
   */
  override fun toString(): String {
    return "(${providerId.id}) $environmentId"
  }
  companion object {
    val Dummy = DevEnvironmentId(DevEnvironmentProviderId.Dummy, "dummy")
  }
}
