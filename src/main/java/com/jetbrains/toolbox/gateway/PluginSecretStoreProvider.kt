/*
 * Both lookups map the same plugin id to its secret store; they differ only in whether the
 * returned store's interface is suspending.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.api.core.PluginSecretStoreSuspending
import com.jetbrains.toolbox.platform.plugins.PluginId

/** Gives each plugin its own secret store. */
interface PluginSecretStoreProvider {
  @Deprecated("Use forPluginSuspending")
  fun forPlugin(id: PluginId): PluginSecretStore

  /**
   * The counterpart that the deprecated forPlugin's message points callers to.
   */
  fun forPluginSuspending(id: PluginId): PluginSecretStoreSuspending
}
