package com.jetbrains.toolbox.enterprise.plugins

import kotlinx.serialization.Serializable

/**
 * A release channel of a plugin in the IDE Services plugin repository.
 */
@Serializable
@JvmInline
value class EnterprisePluginChannel(val value: String) {
  companion object {
    val stable = EnterprisePluginChannel("stable")
  }
}
