/*
 * Presents a plugin loaded through its own URLClassLoader as a non-builtin InstalledPlugin,
 * reading name, version and id from its ExtensionJson on each access. Classes from that loader
 * cannot load further classes once close() runs, so it belongs after the provider's use ends.
 */
package pluginManagement

import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.plugins.ExtensionJson
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginId
import java.net.URLClassLoader
import org.tinylog.kotlin.Logger

data class InstalledGatewayPlugin(
  private val extension: ExtensionJson,
  override val description: PluginDescription,
  private val remoteProvider: DevEnvironmentProvider,
  private val classLoader: URLClassLoader,
  override val icon: Image,
) : InstalledPlugin {
  override val builtin: Boolean = false
  override val name: String
    get() = extension.meta.readableName
  override val version: BuildNumber
    get() = extension.version
  override val xmlId: PluginId
    get() = extension.id

  /**
   * Logs which loader is closed, then closes it, releasing the files it opened.
   */
  override fun close() {
    Logger.info("Close classloader $classLoader")
    classLoader.close()
  }
}
