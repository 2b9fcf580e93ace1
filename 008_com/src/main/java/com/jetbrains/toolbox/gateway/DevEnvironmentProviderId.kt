package com.jetbrains.toolbox.gateway

/**
 * Wraps a plain String so provider ids cannot be confused with other strings in signatures.
 */
@JvmInline
value class DevEnvironmentProviderId(val id: String) {
  /**
   * Unlike DevEnvironmentId.toString, this includes the wrapper name, for example
   * "DevEnvironmentProviderId(id=local)".
   */
  override fun toString(): String {
    return "DevEnvironmentProviderId(id=$id)"
  }

  companion object {
    val Dummy = DevEnvironmentProviderId("dummy")
  }
}
