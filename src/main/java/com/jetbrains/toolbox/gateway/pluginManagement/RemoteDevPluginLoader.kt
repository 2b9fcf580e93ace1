/*
 * Holds the register and unregister steps shared by concrete plugin loaders. wrapAndRegister turns
 * a plugin's extension into a provider and adds it to the environment manager. unload removes that
 * provider by the plugin's xml id, then closes the plugin.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.platform.plugins.ExtensionJson
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.PluginLoader

/**
 * Loads a remote development plugin by wrapping its extension as a provider of the environment
 * manager; unloading removes that provider and closes the plugin.
 */
abstract class RemoteDevPluginLoader(
  private val environmentManager: DevEnvironmentManager,
  private val wrapperFactory: JavaPluginApiWrapperFactory,
) : PluginLoader {
  /**
   * The platform PluginId is converted to the gateway's PluginId through its id string. When the
   * factory returns null, nothing is registered and null is returned.
   */
  protected fun wrapAndRegister(
    id: PluginId,
    extension: RemoteDevExtension,
    extensionJson: ExtensionJson,
    classLoader: ClassLoader,
  ): DevEnvironmentProvider? =
    wrapperFactory.wrap(com.jetbrains.toolbox.gateway.PluginId(id.id), extension, extensionJson, classLoader)
      ?.also { environmentManager.addProvider(it) }

  override suspend fun unload(plugin: InstalledPlugin) {
    // The provider is looked up by the plugin's xml id, so this id must match the provider id that
    // the wrapped provider was added under.
    environmentManager.removeProvider(DevEnvironmentProviderId(plugin.xmlId.id))
    plugin.close()
  }
}
