/*
 * Holds the app's serializable settings as an immutable data class in which every constructor
 * field has a default, so keys absent from stored data take those defaults. Per-project state
 * lives in the projects map keyed by path. The mark functions return a copy with that path's entry
 * replaced, and the read helpers derive the favorite and hidden views from the same map. Hidden
 * state is a timestamp string written and read with TOOLBOX_FORMATTER.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.i18n.UILanguage
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.time.jdk8.toKotlinInstant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The settings of the Toolbox App
 *
 * Default values are provided so we can store the delta between the value and the default value.
 * Also, in case we remove a setting, this basically reverts it to its default value.
 */
@Serializable
public data class SelfSettings(
  val internal: InternalSettings = InternalSettings(),
  val advanced: AdvancedSettings = AdvancedSettings(),
  val autostart: Boolean = true,
  @SerialName("start_menu_shortcut") val startMenuShortcut: Boolean = true,
  val install_location: String? = null,
  @SerialName("channel_rollback_max_history")
  val channelHistory: Int = 2,
  val ordering: OrderingSettings = OrderingSettings(),
  val projects: Map<String, ProjectSettings> = emptyMap(),
  val proxy: ProxySettings = ProxySettings(),
  @SerialName("shell_scripts")
  val shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
  val statistics: StatisticsSettings = StatisticsSettings(),
  val network: NetworkSettings = NetworkSettings(),
  val ui: UISettings = UISettings(),
  val tools: ToolsSettings = ToolsSettings(),
  val plugins: PluginsSettings = PluginsSettings(),
  val update: UpdateSettings = UpdateSettings(),
  @SerialName("jetbrains_account") val jba: JetBrainsAccountSettings = JetBrainsAccountSettings(),
  val disabledProviders: Set<String> = setOf(),
  val telemetry: TelemetrySettings = TelemetrySettings(),
  @SerialName("disk_usage")
  val diskUsage: DiskUsageSettings = DiskUsageSettings(),
) {

  /**
   * Visible languages first; internal languages are appended only when internal mode is enabled
   */
  val supportedLanguages: List<UILanguage> by lazy {
    // Computed once per instance on first access, so it reflects internal.enabled as it was in
    // this copy; a copy with a different flag recomputes.
    UILanguage.entries
      .partition { !it.isInternal }
      .let { (visibleLanguages, internalLanguages) ->
        visibleLanguages.sortedBy { it.name } + if (internal.enabled)
          internalLanguages.sortedBy { it.name }
        else emptyList()
      }
  }

  /**
   * Defaults give 2 - 1 = 1.
   */
  val backupLimit: Int get() = channelHistory - 1

  /**
   * [Set] of projects marked as favorite
   */
  val favoriteProjects: Set<String>
    get() = projects.filter { (_, settings) ->
      settings.favorite
    }.map { it.key }.toSet()

  /**
   * [Map] of projects marked as hidden
   */
  fun getHiddenProjects(hiddenFrom: ProjectSettings.HiddenFrom): Map<String, Instant> =
    projects.mapNotNull { (project, settings) ->
      val hidden = when (hiddenFrom) {
        ProjectSettings.HiddenFrom.Environment -> settings.hidden
        ProjectSettings.HiddenFrom.Recents -> settings.hiddenFromRecents
      }
      // An empty string means not hidden, which is what markProjectHidden writes when unhiding.
      if (hidden.isEmpty()) {
        null
      } else {
        // A value that fails to parse still counts as hidden, but with the earliest possible time.
        val hideTime = try {
          java.time.Instant.from(TOOLBOX_FORMATTER.parse(hidden)).toKotlinInstant()
        } catch (c: CancellationException) {
          throw c
        } catch (ex: Throwable) {
          Instant.DISTANT_PAST
        }
        project to hideTime
      }
    }.toMap()

  fun markProjectHidden(path: String, hidden: Boolean, hiddenFrom: ProjectSettings.HiddenFrom): SelfSettings {
    val currentSettings = projects[path] ?: ProjectSettings()

    // Hiding stores the current time; unhiding stores the empty string that getHiddenProjects
    // skips.
    val hiddenState = if (hidden) Clock.System.now().toString(TOOLBOX_FORMATTER)
    else ""

    val newSettings = when (hiddenFrom) {
      ProjectSettings.HiddenFrom.Environment -> currentSettings.copy(hidden = hiddenState)
      ProjectSettings.HiddenFrom.Recents -> currentSettings.copy(hiddenFromRecents = hiddenState)
    }

    // Map plus replaces any existing entry for path; the receiver is left unchanged and the caller
    // must keep the returned copy.
    return copy(projects = projects + (path to newSettings))
  }

  fun markProjectFavorite(path: String, favorite: Boolean): SelfSettings {
    // A path with no entry starts from default ProjectSettings, so marking an unknown project
    // creates its entry.
    val currentSettings = projects[path] ?: ProjectSettings()
    return copy(projects = projects + (path to currentSettings.copy(favorite = favorite)))
  }

  /**
   * Null when no user-selected executable is set.
   */
  val sshExecutableLocation: String?
    get() = advanced.userSelectedSshExecutable?.location
}
