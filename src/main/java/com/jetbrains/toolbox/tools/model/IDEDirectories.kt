/*
 * Holds an IDE's system, config, logs and plugins directories as optional paths, serialized under
 * the idea.*.path property keys, and converts them to and from the feed's
 * DefaultConfigDirectories. Root-based extensions fill all four from fixed subfolders. override
 * fills gaps from defaults. getDataLocation recovers the root only when config and system follow
 * that layout.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path
import okio.Path.Companion.toPath

private const val IDEA_CONFIG_PATH_PROPERTY = "idea.config.path"
private const val IDEA_SYSTEM_PATH_PROPERTY = "idea.system.path"
private const val IDEA_PLUGINS_PATH_PROPERTY = "idea.plugins.path"
private const val IDEA_LOG_PATH_PROPERTY = "idea.log.path"

private const val IDEA_CONFIG_PATH = "config"
private const val IDEA_SYSTEM_PATH = "system"
/**
 * Logs nest under system and plugins under config, so root "/data" gives "/data/system/log" and
 * "/data/config/plugins".
 */
private const val IDEA_LOG_PATH = "$IDEA_SYSTEM_PATH/log"
private const val IDEA_PLUGINS_PATH = "$IDEA_CONFIG_PATH/plugins"

@Serializable
data class IDEDirectories(
  @SerialName(IDEA_SYSTEM_PATH_PROPERTY)
  val system: ExpandablePath? = null,
  @SerialName(IDEA_CONFIG_PATH_PROPERTY)
  val config: ExpandablePath? = null,
  @SerialName(IDEA_LOG_PATH_PROPERTY)
  val logs: ExpandablePath? = null,
  @SerialName(IDEA_PLUGINS_PATH_PROPERTY)
  val plugins: ExpandablePath? = null,
) {

  /**
   * The order is system, config, logs, plugins. Unset entries are dropped, so the list holds zero
   * to four paths.
   */
  val allPaths: List<ExpandablePath>
    get() = listOfNotNull(system, config, logs, plugins)

  val isCustomized: Boolean
    get() = system != null || config != null || logs != null || plugins != null

  fun override(defaultConfigDirectories: IDEDirectories?): IDEDirectories? {
    // If defaultConfigDirectories is not null, return a new instance where missing paths
    // are taken from defaultConfigDirectories
    if (defaultConfigDirectories != null) {
      return IDEDirectories(
        system = system ?: defaultConfigDirectories.system,
        config = config ?: defaultConfigDirectories.config,
        logs = logs ?: defaultConfigDirectories.logs,
        plugins = plugins ?: defaultConfigDirectories.plugins
      )
    } else {
      // If defaultConfigDirectories is null, return a copy of this instance if all properties are non-null,
      // otherwise return null
      return if (system != null && config != null && plugins != null && logs != null) {
        IDEDirectories(
          system = system,
          config = config,
          logs = logs,
          plugins = plugins
        )
      } else {
        null
      }
    }
  }

  /**
   * Keys match the serialized property names. Unset paths are left out rather than mapped to an
   * empty value.
   */
  fun asPropertyToPathMap(): Map<String, ExpandablePath> =
    buildMap {
      system?.let { put(IDEA_SYSTEM_PATH_PROPERTY, it) }
      config?.let { put(IDEA_CONFIG_PATH_PROPERTY, it) }
      logs?.let { put(IDEA_LOG_PATH_PROPERTY, it) }
      plugins?.let { put(IDEA_PLUGINS_PATH_PROPERTY, it) }
    }

  /**
   * A null path becomes a PathWithVariables of an empty string, so the feed type always gets all
   * four fields.
   */
  private fun toFeedPath(path: ExpandablePath?) = PathWithVariables(path?.value.orEmpty())

  fun toFeedType() = DefaultConfigDirectories(
    system = toFeedPath(system),
    config = toFeedPath(config),
    plugins = toFeedPath(plugins),
    logs = toFeedPath(logs)
  )

  object Factory
}

/**
 * Every field is set here, so the result always reports isCustomized as true.
 */
fun DefaultConfigDirectories.toIDEDirectories() = IDEDirectories(
  system = ExpandablePath(system.value),
  config = ExpandablePath(config.value),
  plugins = ExpandablePath(plugins.value),
  logs = ExpandablePath(logs.value)
)

/**
 * A blank root gives an instance with all four paths null instead of resolving subfolders against
 * an empty path.
 */
fun String.toIDEDirectories() = if (isNotBlank()) {
  IDEDirectories(
    system = ExpandablePath(toPath().resolve(IDEA_SYSTEM_PATH).toString()),
    config = ExpandablePath(toPath().resolve(IDEA_CONFIG_PATH).toString()),
    logs = ExpandablePath(toPath().resolve(IDEA_LOG_PATH).toString()),
    plugins = ExpandablePath(toPath().resolve(IDEA_PLUGINS_PATH).toString()),
  )
} else IDEDirectories()

fun Path.toIDEDirectories() = IDEDirectories(
  system = ExpandablePath(resolve(IDEA_SYSTEM_PATH).toString()),
  config = ExpandablePath(resolve(IDEA_CONFIG_PATH).toString()),
  logs = ExpandablePath(resolve(IDEA_LOG_PATH).toString()),
  plugins = ExpandablePath(resolve(IDEA_PLUGINS_PATH).toString()),
)

/**
 * Returns the shared root only if config is absolute, ends in "config", and system equals
 * root/system. For example, config /d/config with system /d/system gives "/d". Any mismatch or
 * missing value gives "".
 */
fun IDEDirectories.getDataLocation() : String {
  val configValue = config?.value ?: return ""
  val configPath = configValue.toPath()

  if (!configPath.isAbsolute || configPath.name != IDEA_CONFIG_PATH) return ""

  val dataLocationPath = configPath.parent ?: return ""
  // toPath(true) normalizes the system value, so "/d/x/../system" still matches. A relative system
  // value becomes null and never matches.
  val systemPathPath = system?.value?.toPath(true)?.takeIf { it.isAbsolute }

  val expectedSystemPath = dataLocationPath.resolve(IDEA_SYSTEM_PATH)

  return if (systemPathPath == expectedSystemPath) {
    dataLocationPath.toString()
  } else {
    ""
  }
}
