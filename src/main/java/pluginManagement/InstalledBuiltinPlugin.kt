/*
 * Presents an ExtensionJson as an InstalledPlugin flagged builtin, reading its name, version and
 * id from the extension on each access.
 */
package pluginManagement

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.plugins.ExtensionJson
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginId

data class InstalledBuiltinPlugin(
  private val extension: ExtensionJson,
  override val description: PluginDescription,
  override val icon: Image,
) : InstalledPlugin {
  /**
   * Fixed at true for every instance; declared in the body, it stays out of copy(), equals() and
   * hashCode().
   */
  override val builtin: Boolean = true
  override val name: String
    get() = extension.meta.readableName
  override val version: BuildNumber
    get() = extension.version
  override val xmlId: PluginId
    get() = extension.id

  /**
   * Nothing to release, so closing is a no-op.
   */
  override fun close() {
  }
}
