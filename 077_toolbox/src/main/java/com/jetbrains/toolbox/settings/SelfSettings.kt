/*
 * Holds the app's own settings as one immutable serializable record. Every field has a default, so
 * keys missing from the JSON fall back to those values. Per-project state lives in the projects
 * map, keyed by path. The project methods return an edited copy rather than changing this
 * instance, so callers must keep the returned value. The companion's Json instances differ only in
 * whether default values are written and whether output is pretty-printed.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.i18n.UILanguage
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toKotlinInstant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SelfSettings(
    val internal: InternalSettings = InternalSettings(),
    val advanced: AdvancedSettings = AdvancedSettings(),
    val autostart: Boolean = true,
    val install_location: String? = null,
    @SerialName("channel_rollback_max_history")
    val channelHistory: Int = 2,
    val ordering: OrderingSettings = OrderingSettings(),
    val projects: Map<String, ProjectSettings> = mapOf(),
    val proxy: ProxySettings = ProxySettings(),
    @SerialName("shell_scripts")
    val shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
    val statistics: StatisticsSettings = StatisticsSettings(),
    val network: NetworkSettings = NetworkSettings(),
    val ui: UISettings = UISettings(),
    val tools: ToolsSettings = ToolsSettings(),
    val update: UpdateSettings = UpdateSettings(),
    @SerialName("jetbrains_account")
    val jba:JetBrainsAccountSettings = JetBrainsAccountSettings()
) {

    /**
     * The number of archived versions is one less than the channel history that is kept around.
     */
    val backupLimit: Int
        get() = channelHistory - 1

    /**
     * Computed once per instance, so it reflects this copy's internal.enabled. Non-internal
     * languages come first, sorted by name. Internal languages, also sorted, are appended only
     * when internal settings are enabled.
     */
    val supportedLanguages: List<UILanguage> by lazy {
        UILanguage.entries.partition { !it.isInternal() }.let { (normalList, internalList) ->
            normalList.sortedBy { it.name } + (
                    if (this.internal.enabled) {
                        internalList.sortedBy { it.name }
                    } else {
                        listOf()
                    })
        }
    }

    fun getFavoriteProjects(): Set<String> {
        return projects.filter { it.value.favorite }.keys.toSet()
    }

    /**
     * Only projects with a non-empty hidden string are included. A string that fails to parse maps
     * to DISTANT_PAST instead of throwing or being dropped.
     */
    fun getHiddenProjects(): Map<String, Instant> {
        return projects.filter { it.value.hidden.isNotEmpty() }.mapValues {
            try {
                java.time.Instant.from(TOOLBOX_FORMATTER.parse(it.value.hidden)).toKotlinInstant()
            } catch (_: Throwable) {
                Instant.DISTANT_PAST
            }
        }
    }

    /**
     * A path with no entry starts from a default ProjectSettings. Hiding stamps the current time
     * with TOOLBOX_FORMATTER, the same formatter getHiddenProjects parses with. Unhiding stores an
     * empty string. Map addition replaces an existing entry for the path.
     */
    fun markProjectHidden(path: String, hidden: Boolean): SelfSettings {
        val projectSettings = this.projects[path] ?: ProjectSettings()

        return this.copy(projects = this.projects + mapOf(path to projectSettings.copy(
            hidden = if (hidden) {
                Clock.System.now().toString(TOOLBOX_FORMATTER)
            } else {
                ""
            }
        )))
    }

    /**
     * Only favorite changes; the entry's other fields are kept.
     */
    fun markProjectFavorite(path: String, favorite: Boolean): SelfSettings {
        val projectSettings = this.projects[path] ?: ProjectSettings()

        return this.copy(projects = this.projects + mapOf(path to projectSettings.copy(favorite = favorite)))
    }

    fun setProjectDefaultOpenItem(path: String, channelId: String?): SelfSettings {
        val projectSettings = this.projects[path] ?: ProjectSettings()

        return this.copy(projects = this.projects + mapOf(path to projectSettings.copy(channelId = channelId)))
    }


    companion object {

        /**
         * Writes defaults and compact output, and tolerates unknown keys and lenient syntax when
         * reading.
         */
        val parser: Json = Json {
            this.encodeDefaults = true
            this.ignoreUnknownKeys = true
            this.isLenient = true
            this.prettyPrint = false
        }

        /**
         * Omits fields equal to their defaults, so only changed values reach the file.
         */
        val diskWriter: Json = Json {
            this.encodeDefaults = false
            this.ignoreUnknownKeys = true
            this.isLenient = true
            this.prettyPrint = true
        }

        private val stringer: Json = Json {
            this.encodeDefaults = false
            this.ignoreUnknownKeys = true
            this.isLenient = true
            this.prettyPrint = true
        }
    }
}
