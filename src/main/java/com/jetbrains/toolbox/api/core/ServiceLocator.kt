package com.jetbrains.toolbox.api.core

import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager

/**
 * The services that the host gives a plugin.
 */
interface ServiceLocator {
  /**
   * The service of type [serviceClass]; fails when the host offers none.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T

  /**
   * Accounts of the plugin's own kind, signed in through [pluginAuthInterface] and kept by the host.
   */
  fun <A : Account, LoginConfiguration : Any> getAuthManager(
    accountClass: Class<A>,
    displayName: String,
    pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>,
  ): PluginAuthManager<A, LoginConfiguration>
}
