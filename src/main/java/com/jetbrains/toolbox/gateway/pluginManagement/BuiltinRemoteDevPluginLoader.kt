/*
 * Loads builtin plugins by reflection. For a Builtin request it instantiates the entrypoint class
 * through its no-argument constructor and casts the result to RemoteDevExtension. It passes the
 * extension and its class loader to the inherited wrapAndRegister, and builds an
 * InstalledBuiltinPlugin only when that call succeeds.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.PluginLoadRequest
import pluginManagement.InstalledBuiltinPlugin

class BuiltinRemoteDevPluginLoader(
  environmentManager: DevEnvironmentManager,
  wrapperFactory: JavaPluginApiWrapperFactory,
) : RemoteDevPluginLoader(environmentManager, wrapperFactory) {
  override fun supports(request: PluginLoadRequest): Boolean {
    return request is PluginLoadRequest.Builtin
  }

  override fun supports(plugin: InstalledPlugin): Boolean {
    return plugin is InstalledBuiltinPlugin
  }

  override suspend fun load(request: PluginLoadRequest): InstalledPlugin? {
    // The unchecked cast relies on callers checking supports(request) first; any other request
    // type throws ClassCastException.
    val builtin = request as PluginLoadRequest.Builtin
    val extensionImplementation = Class.forName(builtin.entrypoint)
    val extension = extensionImplementation.getDeclaredConstructor().newInstance() as RemoteDevExtension
    val classLoader = extensionImplementation.classLoader
    // A null result from wrapAndRegister makes load return null, and no InstalledBuiltinPlugin is
    // created.
    wrapAndRegister(builtin.extension.id, extension, builtin.extension, classLoader!!)
      ?: return null
    return InstalledBuiltinPlugin(
      extension = builtin.extension,
      description = builtin.description,
      icon = builtin.icon,
    )
  }

}
