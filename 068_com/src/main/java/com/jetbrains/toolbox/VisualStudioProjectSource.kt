/*
 * Builds a list of local projects on Windows from per-user registry entries and publishes it
 * through a state flow. Each scan runs on an IO coroutine under a mutex, so scans never overlap
 * and the flow holds the list from the last scan that finished. A scan starts from forcedSearch,
 * or from the init collector when the filtered model entries change. Each accepted registry value
 * becomes one Project, whose open items are the matching detected item followed by the cached
 * riderFeedItems. Registry paths, suffixes and log text come from two companion tables that are
 * unpacked once, when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.common.datetime.toISOString
import java.io.File
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.internal.toImmutableList
import org.tinylog.kotlin.Logger

class VisualStudioProjectSource(
    private val modelHolder: ApplicationManagerModelHolder,
    private val localFeed: LocalApplications,
) : ProjectSource, CoroutineScope {

    private val _projects: MutableStateFlow<List<Project>> = MutableStateFlow(listOf())
    override val projects: StateFlow<List<Project>>
        get() = _projects.asStateFlow()

    /**
     * SupervisorJob keeps one failed scan from cancelling the scope, so later launches still run;
     * Dispatchers.IO fits the blocking registry and file reads.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
    private val myLock: Mutex = Mutex()

    override fun forcedSearch() {
        findProjects(updateReason = ProjectsUpdateReason.FORCED_UPDATE)
    }

    /**
     * Returns at once; the scan result shows up later in projects, not as a return value.
     */
    internal fun findProjects(updateReason: ProjectsUpdateReason) {
        Logger.info(strings[9] + updateReason)

        launch {
            // Holding the lock across the scan and the emit keeps two quick launches from reading
            // the registry at the same time and interleaving their emits.
            myLock.withLock {
                _projects.emit(findProjects())
            }
        }
    }

    /**
     * Returns an empty list on every platform other than Windows, so emitting it clears projects
     * there.
     */
    private fun findProjects(): List<Project> {
        val result = mutableListOf<Project>()
        if (!OS.isWindows()) {
            return result
        }

        // The detected items are read once per scan; later changes to that flow do not start a
        // rescan here.
        val discoveredToolboxItems = localFeed.detectedItems.value

        val perUserApplicationsRegPath = strings[14]
        val installLocUserApplicationsRegPath = strings[0]
        val displayVersionUserApplicationsRegPath = strings[21]

        // Each subkey name under the per-user path is later parsed as a Version.
        val perUserApplicationsRegValues = Win32Integration.listRegKeys(Win32Integration.RegistryHive.RegistryHive_HKCU, perUserApplicationsRegPath)
        val v17 = Version(strings[27])

        for (vsKey in perUserApplicationsRegValues) {
            val vsToolboxItem = findVsFeedItem(discoveredToolboxItems, strings[29] + vsKey)
            // A key with no matching detected item yields no projects, because every project needs
            // that item as its first open item.
            if (vsToolboxItem == null) {
                Logger.info(strings[8] + vsKey + strings[12])
                continue
            }
            // When vsKey compares lower than v17, the scan reads the install-location subkey and
            // trims at the separator; otherwise it reads the display-version subkey.
            val isPreVs2017 = v17 > Version(vsKey)
            val vsKeyPath = perUserApplicationsRegPath + "" + vsKey + if (isPreVs2017) installLocUserApplicationsRegPath else displayVersionUserApplicationsRegPath
            // Every value under the chosen subkey is treated as a candidate path, so one key can
            // yield several projects.
            for(key in Win32Integration.listRegValues(Win32Integration.RegistryHive.RegistryHive_HKCU, vsKeyPath)) {
                var fullPath = Win32Integration.readRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, vsKeyPath, key)
                // Cut the value off at the separator, if there is one
                val ix = fullPath.indexOf(if (isPreVs2017) strings[15] else "")
                if (ix > 0) {
                    fullPath = fullPath.take(ix)
                }

                // The suffix check ignores case and runs on the raw value, before environment
                // variables are expanded.
                if(!fullPath.endsWith(strings[26], true)) {
                    Logger.info(strings[13] + key + strings[1] + vsKeyPath + strings[5])
                    continue
                }

                val expandedPath = expandEnvironmentVariables(fullPath)
                if (fullPath != expandedPath) {
                    Logger.info(strings[32] + fullPath + strings[17] + expandedPath)
                }
                fullPath = expandedPath
                val devenvFile = File(fullPath)
                // Relative paths are rejected because resolving them would depend on the process
                // working directory.
                if (!devenvFile.isAbsolute)
                {
                    Logger.info(strings[4] + fullPath + strings[6] + key + strings[30] + vsKeyPath + strings[2])
                    continue
                }
                if (!devenvFile.exists()) {
                    Logger.info(strings[3] + fullPath + strings[20] + key + strings[30] + vsKeyPath + strings[22])
                    continue
                }

                // The timestamp is the latest of the file and three companion files.
                // File.lastModified gives 0 for a missing file, so that file never raises the
                // maximum. Example: file at 1000 and one companion at 2500, others missing, gives
                // 2500.
                var compoundLastTimeChangedMs = devenvFile.lastModified()
                listOf(strings[23], strings[7], strings[25]).forEach {
                    val file = File(devenvFile.canonicalPath + File.separator + devenvFile.nameWithoutExtension + it)
                    val ms = file.lastModified()
                    if (ms > compoundLastTimeChangedMs) {
                        compoundLastTimeChangedMs = ms
                    }
                }

                val vsPath = devenvFile.absolutePath
                val lastModifiedTime = Instant.ofEpochMilli(compoundLastTimeChangedMs).toISOString()
                Logger.debug(strings[31] + vsPath + strings[18] + lastModifiedTime)

                // Name is the file name without extension; the same absolute path fills both path
                // arguments.
                val newProject = Project(devenvFile.nameWithoutExtension, devenvFile.absolutePath, devenvFile.absolutePath, Instant.ofEpochMilli(compoundLastTimeChangedMs), ProjectType.Local)

                // The detected item always comes first with an empty custom name, followed by each
                // Rider entry with its own customName.
                newProject.appendOpenItem(OpenItem.fromFeedItem(vsToolboxItem, ""))
                // riderFeedItems is read at scan time, while the init collector replaces it from
                // another coroutine.
                for (item in this.riderFeedItems) {
                    newProject.appendOpenItem(OpenItem.fromFeedItem(item.localItem, item.customName))
                }

                result.add(newProject)
            }

        }
        return result;
    }

    /**
     * Cache of the filtered model entries; it starts empty, so a model with no matching entries
     * never starts a scan.
     */
    private var riderFeedItems: List<ApplicationManagerModelLocalEntry> = listOf();

    init {
        launch {
            modelHolder.model.collectLatest { model ->
                val riderApps = model.localEntries.filter { it.applicationType == applicationStrings[0] }
                // The content comparison skips rescans when the model emits but the filtered
                // entries are unchanged.
                if (!deepEquals(riderApps, riderFeedItems)) {
                    // An immutable copy is stored so later changes to the model list cannot alter
                    // the cache.
                    riderFeedItems = riderApps.toImmutableList()
                    findProjects(
                        updateReason = ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED
                    )
                }
            }
        }
    }

    companion object {
        private val strings = buildStrings()

        // Unpacks the encoded string table: every entry is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            // Fixed at 33 slots, filled in order from two segments.
            val result = arrayOfNulls<String>(33)
            var count = 0
            var blob = ""
            var chunkLength = 15
            var seed = 91
            var secondPart = false
            var index = -1
            while (true) {
                index++
                result[count++] = decodeString(seed, stringToChars(blob.substring(index, index + chunkLength)))
                index += chunkLength
                // While text remains, the character after each entry gives the next entry's
                // length.
                if (index < blob.length) {
                    chunkLength = blob[index].code
                    continue
                }
                // When the first segment is used up, decoding switches to the second segment with
                // a new start length and seed; after the second segment it stops.
                if (secondPart) {
                    break
                }
                blob = ""
                chunkLength = 27
                seed = 15
                secondPart = true
                index = -1
            }
            return result as Array<String>
        }

        private val applicationStrings = buildApplicationStrings()

        // Unpacks the encoded string table: every entry is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private fun buildApplicationStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val blob = ""
            var chunkLength = 5
            var index = -1
            while (true) {
                index++
                result[count++] = decodeApplicationString(57, applicationStringToChars(blob.substring(index, index + chunkLength)))
                index += chunkLength
                // Has only one segment, and every entry is decoded with the fixed seed 57.
                if (index >= blob.length) {
                    break
                }
                chunkLength = blob[index].code
            }
            return result as Array<String>
        }

        private fun stringToChars(encodedString:String): CharArray {
            val charArray:CharArray = encodedString.toCharArray()
            // Only single-character entries get this extra XOR before decodeString.
            if (charArray.size < 2) {
                charArray[0] = (0x25 xor charArray[0].code).toChar()
            }
            return charArray
        }

        private fun decodeString(
            seed: Int,
            charArray:CharArray
        ): String {
            var index = 0
            for (char in charArray) {
                var temp = 0
                // The key repeats every seven positions, so position 7 uses the same constant as
                // position 0.
                when (index % 7) {
                    0 -> temp = 0x39
                    1 -> temp = 0x64
                    2 -> temp = 0x16
                    3 -> temp = 0x76
                    4 -> temp = 0x5e
                    5 -> temp = 0x7b
                    6 -> temp = 0x25
                }
                // Each character is XORed with the position key and the seed, in place in the
                // array.
                charArray[index] = (temp xor char.code.xor(seed)).toChar()
                index = index.plus(1)
            }
            // Interning makes equal decoded strings share one instance.
            return String(charArray).intern()
        }

        private fun applicationStringToChars(encodedString:String): CharArray {
            val charArray:CharArray = encodedString.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (0x1c xor charArray[0].code).toChar()
            }
            return charArray
        }

        private fun decodeApplicationString(
            seed: Int,
            charArray:CharArray
        ): String {
            var index = 0
            for (char in charArray) {
                var temp = 0
                // Uses the same seven-position key pattern as decodeString, but with its own
                // constants.
                when (index % 7) {
                    0 -> temp = 0x52
                    1 -> temp = 0x42
                    2 -> temp = 0x5e
                    3 -> temp = 0x53
                    4 -> temp = 0x38
                    5 -> temp = 0x59
                    6 -> temp = 0x1c
                }
                charArray[index] = (temp xor char.code.xor(seed)).toChar()
                index = index.plus(1)
            }
            return String(charArray).intern()
        }
    }
}
