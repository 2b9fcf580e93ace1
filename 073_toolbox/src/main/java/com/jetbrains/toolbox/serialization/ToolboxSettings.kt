/*
 * Holds the persisted settings as one serializable data class and offers operations over its two
 * private mutable parts, the directory string and the project map keyed by path. Project getters
 * filter or transform that map, and the project setters merge into any existing entry through
 * compute. Channel history lives in two lists inside tools, picked by comparing a key with an
 * entry of the companion's string table, and indexOfChannel treats them as one joined sequence.
 * The companion also holds three Json configurations that differ in pretty printing and leniency.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.FileUtils
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.time.Instant

/**
 * Every field has a default, so JSON missing any key still decodes, and with encodeDefaults off
 * those defaults are left out when encoding.
 */
@Serializable
data class ToolboxSettings(
    val general: ConfigOptions = ConfigOptions(),
    val checkUpdates: Boolean = true,
    private var directory: String? = null,
    @SerialName("channel_rollback_max_history")
    val channelRollbackMaxHistory: Int = 2,
    val tools: ItemLists2 = ItemLists2(),
    private var projects: MutableMap<String, ToolboxItem> = mutableMapOf(),
    val notifications: ProxyConfig = ProxyConfig(),
    @SerialName("shell_scripts")
    val shellScripts: Preferences = Preferences(),
    val telemetry: ToggleState = ToggleState(),
    val lastUpdate: DownloadSettings = DownloadSettings(),
    val windowState: ThemeSettings = ThemeSettings(),
    val featureFlags: UpdateSettings = UpdateSettings(),
    val customization: InstallSettings = InstallSettings(),
    @SerialName("jetbrains_account")
    val account: TokenData = TokenData()
) {

    // A path stored with the home prefix is expanded against the home directory.
    fun resolveDirectory(): String {
        val storedPath = directory
        // Null and empty both give the default directory, which is why setDirectory can store null
        // for the default and still read back the same path.
        if (storedPath.isNullOrEmpty()) {
            return AppPaths.instance.getDefaultDirectory()
        }
        if (storedPath.startsWith("")) {
            val homePrefix = AppPaths.instance.getHomeDir().absolutePath
            val remainder  = storedPath.substring(1)
            return "$homePrefix$remainder"
        }
        return storedPath
    }

    fun getFlaggedProjectPaths(): Set<String> {
        // Keeps only keys whose entry has isEnabled set; toSet returns a copy, so later changes to
        // projects do not show in it.
        val colonGuard = projects
            .filter { it.value.isEnabled }
            .keys
        return colonGuard.asSequence().toSet()
    }

    fun getDirectory(): String? = directory

    // Unparseable timestamps map to Instant.MIN.
    fun getProjectTimestamps(): Map<String, Instant> {
        // Entries with an empty year are dropped entirely, while a non-empty year that fails to
        // parse still yields its key with the fallback instant.
        val colonGuard = projects
            .filter { it.value.year.isNotEmpty() }
            .map { it.key to try {
                Instant.from(FileUtils.getDateFormatter().parse(it.value.year))
            } catch (e: Throwable) { Instant.MIN } }
            .mapTo(mutableListOf()) { it.first to it.second }
        return colonGuard.asSequence().toMap()
    }

    fun getProjectEntry(projectPath: String): AppChannelInfo {
        // Returns empty() both when the path is unknown and when its entry has a null appId, so
        // callers cannot tell the two apart.
        val guard = projects[projectPath]
        return guard?.appId ?: AppChannelInfo.empty()
    }

    // Position across both entry lists; past the end when not found.
    fun indexOfChannel(applicationId: String, channel: String): Int {
        // The primary list is scanned first, so a match there wins over one in the secondary list;
        // with 3 primary and 2 secondary entries, a match at secondary index 1 gives 4 and no
        // match gives 5.
        val colonGuard = tools.primaryEntries
        for (index in colonGuard.indices) {
            if (colonGuard[index].channelId == applicationId && colonGuard[index].value == channel) return index
        }
        val sidePanel = tools.secondaryEntries
        for (idx in sidePanel.indices) {
            if (sidePanel[idx].channelId == applicationId && sidePanel[idx].value == channel) {
                return idx + colonGuard.size
            }
        }
        return colonGuard.size + sidePanel.size
    }

    fun setDirectory(directory: String) {
        // Storing null for the default path keeps it out of the encoded JSON, and resolveDirectory
        // then follows whatever the default currently is.
        this.directory = if (directory != AppPaths.instance.getDefaultDirectory()) directory else null
    }

    fun setProjectFlag(projectPath: String, specialKey: String, value: Boolean) {
        // The merger gets the current entry or null, and its result replaces the entry; per
        // Map.compute, a null result removes the key.
        projects.compute(projectPath) { _, existing: ToolboxItem? ->
            ToolboxItem.compute(specialKey, value, projectPath, existing)
        }
    }

    fun setProjectChannel(projectPath: String, applicationId: String, channelId: String) {
        projects.compute(projectPath) { _, existing: ToolboxItem? ->
            EntryMerger.compute(applicationId, channelId, projectPath, existing)
        }
    }

    fun clearProjectChannel(projectPath: String) {
        // The project entry stays in the map and only its channel is dropped; an unknown path is a
        // no-op.
        projects[projectPath]?.appId = null
    }

    fun clearHistory(key: String) {
        // Any key other than table entry 9 clears the secondary list.
        when {
            key == Companion.strings[9] -> tools.primaryEntries.clear()
            else          -> tools.secondaryEntries.clear()
        }
    }

    // -----------------------------------------------------------------------
    // Channel / history management
    // -----------------------------------------------------------------------

    fun addEntry(
        applicationId: String,
        channel: String,
        force: Boolean = false,
        key: String = Companion.strings[35]
    ) {
        // The default key here is table entry 35, while the other list methods default to entry 9;
        // only a key equal to entry 9 selects the primary list.
        val entries = when {
            key == Companion.strings[9] -> tools.primaryEntries
            else          -> tools.secondaryEntries
        }
        // Without force, an empty list stays empty, so a first entry needs force.
        if (force || entries.size > 0) {
            entries.add(AppChannelInfo(applicationId, channel))
        }
    }

    fun insertEntry(
        applicationId: String,
        channel: String,
        order: Int,
        key: String = Companion.strings[9]
    ) {
        val entries = when {
            key == Companion.strings[9] -> tools.primaryEntries
            else          -> tools.secondaryEntries
        }
        // An order equal to the size appends at the end; with size 2, order 5 falls back to
        // addEntry without force, which appends only because the list is non-empty.
        if (entries.size >= order) {
            entries.add(order, AppChannelInfo(applicationId, channel))
        } else {
            addEntry(applicationId, channel, false, key)
        }
    }

    fun removeMissingProjects() {
        // Missing paths are gathered into a list first and removed afterwards, so the map is not
        // changed while its key view is being iterated.
        val colonGuard = projects.keys
            .filterNot { File(it).exists() }
        colonGuard.forEach { projects.remove(it) }
    }

    fun removeEntries(
        applicationId: String,
        channel: String,
        key: String = Companion.strings[9]
    ) {
        val entries = when {
            key == Companion.strings[9] -> tools.primaryEntries
            else          -> tools.secondaryEntries
        }
        // Removes every matching entry, not only the first one.
        entries.removeAll { it.channelId == applicationId && it.value == channel }
    }

    // Rebuilds the project map with separator-normalized keys.
    fun normalizeProjectPaths() {
        // Assigning a new map means a map got earlier from getProjects no longer tracks changes;
        // if two keys end up equal, toMap keeps the value of the later one.
        projects = projects
            .map { it.key.replace("", File.separator) to it.value }
            .toMap()
            .toMutableMap()
    }

    fun resolveShellScriptPath(): String? {
        val scriptPath = shellScripts.getName()
        // Unlike resolveDirectory, an unset name gives null rather than a default path.
        if (scriptPath.isNullOrEmpty()) {
            return null
        }
        if (scriptPath.startsWith("")) {
            val homePrefix = AppPaths.instance.getHomeDir().absolutePath
            val remainder  = scriptPath.substring(1)
            return "$homePrefix$remainder"
        }
        return scriptPath
    }

    /**
     * Hands out the live map, so changes made by callers change these settings directly.
     */
    fun getProjects(): MutableMap<String, ToolboxItem> = projects

    companion object {
        /**
         * Used for human-readable output; structured map keys let non-primitive keys encode as
         * arrays.
         */
        val prettyJson: Json = Json {
            prettyPrint = true
            encodeDefaults = false
            ignoreUnknownKeys = true
            allowStructuredMapKeys = true
        }

        /**
         * Rejects non-standard JSON syntax but still accepts NaN and Infinity values.
         */
        val strictJson: Json = Json {
            encodeDefaults = false
            ignoreUnknownKeys = true
            prettyPrint = false
            isLenient = false
            allowStructuredMapKeys = true
            allowSpecialFloatingPointValues = true
        }

        /**
         * Same as strictJson except that lenient parsing accepts relaxed syntax such as unquoted
         * strings.
         */
        val lenientJson: Json = Json {
            encodeDefaults = false
            prettyPrint = false
            isLenient = true
            ignoreUnknownKeys = true
            allowStructuredMapKeys = true
            allowSpecialFloatingPointValues = true
        }

        @JvmStatic
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table: each packed block holds length-prefixed segments.
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Results are stored in order across both blocks, with count as the next free slot.
            val table = arrayOfNulls<String>(57)
            var count = 0
            val blocks = arrayOf("", "")
            val keys = intArrayOf(16, 41)
            val firstLengths = intArrayOf(2, 3)
            for (block in blocks.indices) {
                val packed = blocks[block]
                // The first segment's length comes from firstLengths, and after each segment the
                // code of the next char gives the next segment's length, so with a length of 2 a
                // segment covers positions 0 and 1, the char at 2 holds the next length and that
                // segment starts at 3.
                var segmentLength = firstLengths[block]
                var position = 0
                while (true) {
                    table[count++] = decryptString(keys[block], toXorChars(packed.substring(position, position + segmentLength)))
                    position += segmentLength
                    if (position >= packed.length) break
                    segmentLength = packed[position].code
                    position++
                }
            }
            return table as Array<String>
        }

        @JvmStatic
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (index in 0 until length) {
                val slot = index % 7
                val byteValue = key xor (when (slot) {
                    0 -> 41
                    1 -> 95
                    2 -> 77
                    3 -> 17
                    4 -> 58
                    5 -> 27
                    else -> 55
                })
                chars[index] = (chars[index].code xor byteValue).toChar()
            }
            return String(chars).intern()
        }

        @JvmStatic
        private fun toXorChars(value: String): CharArray {
            // Only a one-char segment gets its char XORed with 0x37 here, and longer segments are
            // returned unchanged.
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

}
}
