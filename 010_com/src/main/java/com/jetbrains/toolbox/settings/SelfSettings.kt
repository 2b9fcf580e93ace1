/*
 * Holds the app's persisted settings as an immutable serializable tree where every field has a
 * default, so keys absent from the input take their defaults. Per-project state is a map keyed by
 * path. The mark methods never mutate it; each returns a copy with one entry added or replaced.
 * getHiddenProjects parses back the timestamps that markProjectHidden writes, using the same
 * TOOLBOX_FORMATTER.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.i18n.UILanguage
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toKotlinInstant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SelfSettings(
    val internal: InternalSettings = InternalSettings(),
    val advanced: AdvancedSettings = AdvancedSettings(),
    val autostart: Boolean = true,
    @SerialName("start_menu_shortcut")
    val startMenuShortcut: Boolean = true,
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
    @SerialName("ide_services")
    val ideServices: IdeServicesSettings = IdeServicesSettings(),
    val update: UpdateSettings = UpdateSettings(),
    @SerialName("jetbrains_account")
    val jba: JetBrainsAccountSettings = JetBrainsAccountSettings(),
) {
    // Visible languages first; internal ones are appended only when internal mode is enabled
    val supportedLanguages: List<UILanguage> by lazy {
        val (internal, external) = UILanguage.entries.partition { it.isInternal() }
        val displayExternalLanguages = external.sortedWith(VisibleLanguageComparator())
        // Computed once per instance, so a copy made with a different internal flag gets its own
        // list.
        val internalLanguages = if (this.internal.enabled) {
            internal.sortedWith(InternalLanguageComparator())
        } else {
            emptyList()
        }
        displayExternalLanguages + internalLanguages
    }

    /**
     * With the default history of 2 this gives 1.
     */
    val backupLimit: Int
        get() = channelHistory - 1

    fun getFavoriteProjects() = projects.filter { it.value.favorite }.map { it.key }.toSet()

    /**
     * An empty hidden string means not hidden. Any text that fails to parse still counts as hidden
     * and maps to DISTANT_PAST, the earliest possible time.
     */
    fun getHiddenProjects() = projects.filter { it.value.hidden.isNotEmpty() }.mapValues { (_, settings) ->
        try {
            java.time.Instant.from(TOOLBOX_FORMATTER.parse(settings.hidden)).toKotlinInstant()
        } catch (_: Throwable) {
            // broken settings
            Instant.DISTANT_PAST
        }
    }

    fun markProjectHidden(path: String, hidden: Boolean): SelfSettings {
        val oldProjectSettings = projects[path] ?: ProjectSettings()
        val newProjectSettings = oldProjectSettings.copy(
            hidden = if (hidden) Clock.System.now().toString(TOOLBOX_FORMATTER) else ""
        )
        // The map plus operator replaces an existing key, so repeated calls keep a single entry
        // per path.
        return this.copy(
            projects = projects + (path to newProjectSettings)
        )
    }

    fun markProjectFavorite(path: String, favorite: Boolean): SelfSettings {
        val oldProjectSettings = projects[path] ?: ProjectSettings()
        val newProjectSettings = oldProjectSettings.copy(favorite = favorite)
        return this.copy(
            projects = projects + (path to newProjectSettings)
        )
    }
}
