/*
 * Holds the application's persisted settings as a kotlinx.serialization data class, with two
 * entries renamed through SerialName. It also offers helpers over a map of per-project settings
 * keyed by path and over two ordered channel item lists, primary and secondary. A key argument
 * picks the list by comparing it with an entry of a string table. The companion builds that table
 * once, when the class loads, by unmasking two encoded tables, and keeps three shared Json
 * instances.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.FileUtils2
import com.jetbrains.toolbox.InstallPaths
import java.io.File
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Serializable application settings.
 */
@Serializable
data class ShellLaunchersKey(
    val generalSettings: DownloadSettings = DownloadSettings(),

    val autoUpdate: Boolean = true,

    var installPath: String? = null,

    @SerialName("channel_rollback_max_history")
    val rollbackMaxHistory: Int = DEFAULT_ROLLBACK_MAX_HISTORY,

    val channelSettings: ItemLists = ItemLists(),

    var projects: MutableMap<String, SettingsData> = mutableMapOf(),

    val updateSettings: ConnectionSettings = ConnectionSettings(),

    @SerialName("shell_scripts")
    val shellScripts: ToggleSettings =
        ToggleSettings(),

    val telemetrySettings: FlagHolder =
        FlagHolder(),

    val downloadSettings: DownloadConfig =
        DownloadConfig(),

    val cacheSettings: UiSettings = UiSettings(),
    val windowState: UpdatePreferences = UpdatePreferences(),
    val licenseState: UpdateSettings = UpdateSettings(),

    @SerialName("jetbrains_account")
    val jetbrainsAccount: Description = Description(),

    ) {

    /** Returns the install path with a leading prefix expanded against the home directory, or the default state directory if unset. */
    fun resolveInstallPath(): String {
        // Copying the var property into a local lets the compiler smart-cast it to non-null for
        // the checks below.
        val path = installPath
        // A null or empty path falls back to the state directory, so an unset value never reaches
        // callers as empty.
        if (path.isNullOrEmpty()) return InstallPaths.stateDirPath
        if (path.startsWith("")) {
            // Drops the first character and prepends the home directory's absolute path; a
            // five-character value becomes the home path followed by its last four characters.
            return InstallPaths.homeDir.absolutePath + path.substring(1)
        }
        return path
    }

    /**
     * Returns a new set of the keys whose SettingsData is enabled, so later changes to projects do
     * not show in it.
     */
    fun getEnabledProjectPaths(): Set<String> =
        projects.filterValues { it.enabled }.keys.toSet()

    /**
     * Skips entries with an empty name and parses each remaining name with
     * FileUtils2.dateFormatter; any parse failure becomes Instant.MIN instead of throwing, so such
     * entries sort as the earliest.
     */
    fun getProjectTimestamps(): Map<String, Instant> =
        projects.filterValues { it.name.isNotEmpty() }
            .mapValues {
                runCatching {
                    Instant.from(FileUtils2.dateFormatter.parse(it.value.name))
                }.getOrElse { Instant.MIN }
            }

    /**
     * Both a missing project and a project whose value is null yield ApplicationChannel.empty.
     */
    fun getProjectItem(projectPath: String): ApplicationChannel = projects[projectPath]?.value ?: ApplicationChannel.empty

    /**
     * Positions count across the primary list followed by the secondary list: with three primary
     * items, a match at secondary index 1 returns 4, and no match returns the combined size, one
     * past the end.
     */
    fun indexOfItem(applicationId: String, channel: String): Int {
        val primary = channelSettings.primaryItems
        primary.forEachIndexed { idx, item ->
            if (item.applicationId == applicationId && item.channelId == channel) return idx
        }
        val secondary = channelSettings.secondaryItems
        secondary.forEachIndexed { idx, item ->
            if (item.applicationId == applicationId && item.channelId == channel) return idx + primary.size
        }
        return primary.size + secondary.size
    }

    /**
     * Storing null when the directory equals the state directory path keeps the default out of the
     * saved data; resolveInstallPath still returns that path.
     */
    fun setInstallDirectory(directory: String) {
        val equals: Boolean
        val startsLowerCase: Boolean

        equals = directory.equals(InstallPaths.stateDirPath)
        if (equals) {
            startsLowerCase = false
        } else {
            startsLowerCase = true
        }
        installPath = if (startsLowerCase) {
            directory
        } else {
            null
        }
    }

    fun putProjectFlag(projectPath: String, specialKey: String, value: Boolean) {
        // Java Map.compute semantics apply: the entry is removed if TimestampUpdater returns null,
        // and otherwise it is replaced by what it returns.
        projects.compute(projectPath, TimestampUpdater(specialKey, value))
    }

    fun setSelectedChannel(projectPath: String, applicationId: String, channelId: String) {
        projects.compute(projectPath, SessionMerger(applicationId, channelId))
    }

    fun clearSelectedChannel(projectPath: String) {
        // Keeps the project entry and only nulls its value; an unknown path does nothing.
        projects[projectPath]?.value = null
    }

    fun clearItems(key: String) {
        // Only the pooled string at index 18 clears the primary list; every other key clears the
        // secondary list.
        if (key == stringPool[18]) {
            channelSettings.primaryItems.clear()
            return
        }
        channelSettings.secondaryItems.clear()
    }

    /** Rewrites the project path keys to use the current path separator. */
    fun compactProjects() {
        // Builds a new map and replaces the reference; if two keys become equal after the
        // replacement, toMap keeps the value of the later one.
        projects = projects.entries.map { (k, v) ->
            k.replace(
                "", File.separator
            ) to v
        }.toMap().toMutableMap()
    }

    /**
     * Uses the same prefix expansion as resolveInstallPath, but on the shell scripts label, and
     * returns null rather than a default when the label is unset.
     */
    fun resolveDefaultPath(): String? {
        val label = shellScripts.label
        if (label.isNullOrEmpty()) return null
        if (label.startsWith("")) {
            return InstallPaths.homeDir.absolutePath + label.substring(1)
        }
        return label
    }

    fun addItem(applicationId: String, channel: String, force: Boolean = false, key: String = stringPool[12]!!) {
        val channelItem = ApplicationChannel(applicationId, channel)
        val list = if (key == stringPool[12]) channelSettings.primaryItems else channelSettings.secondaryItems
        // Appends only to a non-empty list unless force is set, so an empty list stays empty;
        // duplicates are not checked.
        if (force || list.size > 0) {
            list.add(channelItem)
        }
    }

    fun removeItems(applicationId: String, channel: String, key: String = stringPool[12]!!) {
        val list = if (key == stringPool[12]) channelSettings.primaryItems else channelSettings.secondaryItems
        // Removes every matching item, so duplicates go as well.
        list.removeAll { it.applicationId == applicationId && it.channelId == channel }
    }

    fun insertItem(applicationId: String, channel: String, order: Int, key: String = stringPool[12]!!) {
        val predicate = ApplicationChannel(applicationId, channel)
        val list = if (key == stringPool[12]) channelSettings.primaryItems else channelSettings.secondaryItems
        // An order from 0 to the list size inserts at that position; with two items, order 2
        // appends, while order 5 goes to addItem without force and is dropped if the list is
        // empty.
        if (list.size >= order) {
            list.add(order, predicate)
        } else {
            addItem(applicationId, channel, false, key)
        }
    }

    override fun toString(): String {
        // Interleaves pooled label strings with each property value in declaration order.
        return "${stringPool[49]}$generalSettings${stringPool[21]}$autoUpdate${stringPool[44]}$installPath${stringPool[0]}$rollbackMaxHistory${stringPool[24]}$channelSettings${stringPool[29]}$projects${stringPool[46]}$updateSettings${stringPool[53]}$shellScripts${stringPool[56]}$telemetrySettings${stringPool[17]}$downloadSettings${stringPool[9]}$cacheSettings${stringPool[22]}$windowState${stringPool[3]}$licenseState${stringPool[8]}$jetbrainsAccount"
    }

    companion object {
        const val DEFAULT_ROLLBACK_MAX_HISTORY = 2

        // Masked string table, unmasked once when the class is loaded
        private val stringPool: Array<String?> = buildStringPool()

        val defaultJson = Json { DefaultJsonConfig.configure(this) }
        val lenientJson = Json { PrettyJsonConfig.configure(this) }
        val prettyJson = Json { CompactJsonConfig.configure(this) }

        // Each table holds length-prefixed segments; the first segment length is fixed
        private fun buildStringPool(): Array<String?> {
            // 57 slots, filled in order from the first table and then the second.
            val output = arrayOfNulls<String>(57)
            var index = 0
            var chars = ""
            var segmentLength = 17
            var key = 61
            var offset = 0
            var secondTable = false
            while (true) {
                output[index++] = unmask(key, toMaskedChars(chars.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset < chars.length) {
                    // After each segment, the next character's code gives the following segment's
                    // length, and that character is skipped.
                    segmentLength = chars[offset].code
                    offset++
                    continue
                }
                // Finishing the first table switches to the second with its own first length and
                // key; finishing the second returns the filled array.
                if (secondTable) return output
                chars = ""
                segmentLength = 53
                key = 52
                offset = 0
                secondTable = true
            }
        }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A single-character segment gets an extra XOR with 9 before unmasking.
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The mask repeats every seven positions and is combined with the table's key
                // before XOR.
                val mask = when (position % 7) {
                    0 -> 56
                    1 -> 11
                    2 -> 82
                    3 -> 36
                    4 -> 7
                    5 -> 93
                    else -> 9
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
