/*
 * Holds the application's own settings as serializable data, with a default for every field, plus
 * derived views over the per-project map. The project-editing methods never change the receiver;
 * each returns a copy whose projects map has one path's entry replaced, starting from a default
 * ProjectSettings when the path is new. The companion offers three JSON configurations: one
 * encodes defaults, and two omit them, one pretty-printed and one compact.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SelfSettings(var internal: InternalSettings = InternalSettings(),
                        var autostart: Boolean = true,
                        var install_location: String? = null,
                        @SerialName("channel_rollback_max_history") var channelHistory: Int = 2,
                        var ordering: OrderingSettings = OrderingSettings(),
                        var projects: Map<String, ProjectSettings> = emptyMap(),
                        var proxy: ProxySettings = ProxySettings(),
                        @SerialName("shell_scripts") var shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
                        var statistics: StatisticsSettings = StatisticsSettings(),
                        var network: NetworkSettings = NetworkSettings(),
                        var ui: UISettings = UISettings(),
                        var tools: ToolsSettings = ToolsSettings(),
                        var update: UpdateSettings = UpdateSettings(),
                        @SerialName("jetbrains_account")
                        var jba: JetBrainsAccountSettings = JetBrainsAccountSettings(),
                        var intellijPluginsPort: Int? = null) {

  //networking layer
  val networkDownloadTimeout: Duration
    get() = with(network.timeout) {
      // A zero or negative timeout falls back to DEFAULT_DOWNLOAD_TIMEOUT; a value of 30000 gives
      // 30 seconds.
      if (this > 0) {
        Duration.ofMillis(this)
      } else {
        DEFAULT_DOWNLOAD_TIMEOUT
      }
    }


  val favoriteProjects: Set<String>
    get() = projects.filterValues { it.favorite }.keys

  //decoded on demand, unparsable timestamps map to Instant.MIN
  val hiddenProjects: Map<String, Instant>
    get() = projects
      .filterValues { it.hidden.isNotEmpty() }
      .mapValues {
        // Only entries with a non-empty hidden stamp appear, each parsed with TOOLBOX_FORMATTER,
        // keyed by project path.
        runCatching {
          Instant.from(TOOLBOX_FORMATTER.parse(it.value.hidden))
        }.getOrElse { Instant.MIN }
      }

  /**
   * A project with no entry and a project whose open item is null both give
   * ApplicationIdAndChannel.Empty.
   */
  fun getDefaultOpenItem(projectPath: String): ApplicationIdAndChannel =
    projects[projectPath]?.open ?: ApplicationIdAndChannel.Empty

  /**
   * Positions in one combined order: the local list comes first, then the manual list shifted by
   * the local size, then everything unmatched. With 3 local and 2 manual entries, the second
   * manual entry gives 4 and an unknown pair gives 5. The first matching entry wins.
   */
  fun getOrderingIndex(applicationId: String, channel: String): Int {
    val local = ordering.local
    local.forEachIndexed { index, applicationIdAndChannel ->
      if (applicationIdAndChannel.applicationId == applicationId
        && applicationIdAndChannel.channelId == channel
      ) {
        return index
      }
    }
    ordering.manual.forEachIndexed { index, applicationIdAndChannel ->
      if (applicationIdAndChannel.applicationId == applicationId
        && applicationIdAndChannel.channelId == channel
      ) {
        return index + local.size
      }
    }
    return local.size + ordering.manual.size
  }

  /**
   * Hiding stores the current time as formatted text. Unhiding stores the empty string, which
   * hiddenProjects then skips.
   */
  fun markProjectHidden(path: String, hidden: Boolean): SelfSettings {
    val currentProject = projects[path] ?: ProjectSettings()
    return copy(
      projects = projects + (path to currentProject.copy(
        hidden = if (hidden) TOOLBOX_FORMATTER.format(Instant.now()) else ""
      ))
    )
  }

  fun markProjectFavorite(path: String, favorite: Boolean): SelfSettings {
    val currentProject = projects[path] ?: ProjectSettings()
    return copy(projects = projects + (path to currentProject.copy(favorite = favorite)))
  }

  /**
   * Passing null clears the project's default, so getDefaultOpenItem falls back to Empty.
   */
  fun setProjectDefaultOpenItem(path: String, aIAndChannel: ApplicationIdAndChannel?): SelfSettings {
    val currentProject = projects[path] ?: ProjectSettings()
    return copy(projects = projects + (path to currentProject.copy(open = aIAndChannel)))
  }

  companion object {
    val parser: Json = Json {
      this.encodeDefaults = true
      this.ignoreUnknownKeys = true
      this.isLenient = true
      this.prettyPrint = false
    }
    /**
     * Since defaults are omitted, the written file holds only values that differ from the
     * defaults; decoding skips keys this class does not declare.
     */
    val diskWriter: Json = Json {
      this.encodeDefaults = false
      this.ignoreUnknownKeys = true
      this.isLenient = true
      this.prettyPrint = true
    }
    val stringer: Json = Json {
      this.encodeDefaults = false
      this.ignoreUnknownKeys = true
      this.isLenient = true
      this.prettyPrint = false
    }

  }
}
