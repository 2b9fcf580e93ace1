@file:UseSerializers(serializerClasses = [DurationAsWholeMillisecondsSerializer::class])

package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.UseSerializers
import com.jetbrains.toolbox.i18n.UILanguage
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.time.toKotlinInstant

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
    val terminal: TerminalSettings = TerminalSettings(),
    val plugins: PluginsSettings = PluginsSettings(),
    val update: UpdateSettings = UpdateSettings(),
    @SerialName("jetbrains_account")
    val jba: JetBrainsAccountSettings = JetBrainsAccountSettings(),
    val disabledProviders: Set<String> = emptySet(),
    val telemetry: TelemetrySettings = TelemetrySettings(),
    @SerialName("disk_usage")
    val diskUsage: DiskUsageSettings = DiskUsageSettings(),
) {
    /** Whether the background daemon runs: the advanced "daemon" switch. */
    val daemonEnabled: Boolean
        get() = advanced.daemon

    /** The ssh executable the user chose in the advanced settings; null means none. */
    val sshExecutableLocation: String?
        get() = advanced.userSelectedSshExecutable?.location

    val supportedLanguages: List<UILanguage> by lazy {
        // Computed once per instance; internal cannot change on this instance, so the list stays
        // valid. Non-internal languages, sorted by language, come first. Internal ones, sorted by
        // name, are appended only when internal settings are enabled.
        UILanguage.entries.partition { !it.isInternal }.let { (supportedLanguages, internalLanguages) ->
            supportedLanguages.sortedBy { it.locale.language } +
                    if (internal.enabled) internalLanguages.sortedBy { it.name } else emptyList()
        }
    }

    /**
     * For example, the default channelHistory of 2 gives 1, and a value of 0 gives -1.
     */
    val backupLimit: Int
        get() = channelHistory - 1

    val favoriteProjects: Set<String>
        get() = projects.filter { it.value.favorite }.map { it.key }.toSet()

    /**
     * Returns the paths of the hidden projects together with the time they were hidden at.
     * A timestamp that cannot be parsed is reported as [Instant.DISTANT_PAST].
     */
    fun getHiddenProjects(hiddenFrom: ProjectSettings.HiddenFrom): Map<String, Instant> = projects.mapNotNull { (path, projects) ->
        val hidden = when (hiddenFrom) {
            ProjectSettings.HiddenFrom.Environment -> projects.hidden
            ProjectSettings.HiddenFrom.Recents -> projects.hiddenFromRecents
        }

        // An empty timestamp means not hidden, so this path is left out of the result.
        if (hidden.isEmpty()) null else {
            path to try {
                // Kotlin Clock returns Instant instead of the java Instant, needs explicit conversion between them
                java.time.Instant.from(TOOLBOX_FORMATTER.parse(hidden)).toKotlinInstant()
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the catch-all below, so it propagates instead of
                // being turned into DISTANT_PAST.
                throw e
            } catch (e: Throwable) {
                Instant.DISTANT_PAST
            }
        }
    }.toMap()

    fun markProjectHidden(
        path: String,
        hidden: Boolean,
        hiddenFrom: ProjectSettings.HiddenFrom,
    ): SelfSettings {
        val existingProject = this.projects[path] ?: ProjectSettings()
        // Unhiding stores an empty string rather than removing the entry. getHiddenProjects reads
        // an empty value as not hidden, and the project keeps its other flags.
        val hiddenTimestamp = if (hidden) {
            Clock.System.now().toString(TOOLBOX_FORMATTER)
        } else {
            ""
        }

        val changed = when (hiddenFrom) {
            ProjectSettings.HiddenFrom.Environment -> existingProject.copy(hidden = hiddenTimestamp)
            ProjectSettings.HiddenFrom.Recents -> existingProject.copy(hiddenFromRecents = hiddenTimestamp)
        }

        // Adding the pair replaces any existing entry for path. This instance's map is left
        // unchanged.
        val projects = this.projects + (path to changed)

        return copy(projects = projects)
    }

    /**
     * Marks project with or without favorite flag.
     *
     * Each time the project favorite status is changed, the import flag is reset, so we know
     * it needs to be imported again into the tools daemon.
     */
    fun markProjectFavorite(
        path: String,
        favorite: Boolean,
    ): SelfSettings {
        val existingProject = this.projects[path] ?: ProjectSettings()
        // The import flag is cleared even when favorite does not change, so the project is queued
        // for import again.
        val changed = existingProject.copy(favorite = favorite, favoriteImportedToDaemon = false)
        val projects = this.projects + (path to changed)
        return copy(projects = projects)
    }

    /**
     * Returns the paths of the favorite projects that have not yet been imported to the tools daemon.
     * (Filters according to the favorite and favoriteImportedToDaemon flags.)
     */
    fun getProjectsWithPendingFavoriteImport(): Set<String> {
        return projects
            .filter { it.value.favorite && !it.value.favoriteImportedToDaemon }
            .keys
    }

    /**
     * Marks a project as imported to the tools daemon.
     */
    fun markProjectFavoriteImported(path: String): SelfSettings {
        // An unknown path gets a default ProjectSettings entry with only the imported flag set.
        val existingProject = this.projects[path] ?: ProjectSettings()
        val changed = existingProject.copy(favoriteImportedToDaemon = true)
        val projects = this.projects + (path to changed)
        return copy(projects = projects)
    }
}

/**
 * The zone lets this format an Instant; the output is local time to milliseconds with no offset,
 * so it depends on the machine's zone.
 */
val TOOLBOX_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.'SSS").withZone(ZoneId.systemDefault())

/**
 * True only when both flags are set.
 */
val InternalSettings.isStationMode: Boolean
    get() = multiWindowMode && showAiChat

val InternalSettings.useStaging: Boolean
    get() = toolFeedSource == ToolFeedSource.STAGING

fun UISettings.withBackgroundEffects(backgroundEffects: BackgroundEffects): UISettings {
    return copy(
        backgroundEffects = backgroundEffects,
    )
}
