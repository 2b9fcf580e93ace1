/*
 * Builds project entries from per-user Windows registry keys and pairs each one with installed
 * items taken from a feed snapshot. bind keeps the installed items of one kind from the snapshot
 * in an atomic reference and starts a background rescan only when that list has changed; start
 * always starts one. Every rescan runs under one lock, so scans run one at a time and read the
 * list bind last stored. A scan matches each registry subkey to an extra item, reads file paths
 * from one of two value keys chosen by version, keeps only absolute paths that exist, and dates
 * each entry by the newest of the file and three sibling files. Every kind name, key path and log
 * text comes from a string table built once when the companion object initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.EntryLookup
import com.jetbrains.toolbox.serialization.Version
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.b.pM
import kotlin.concurrent.withLock
import kotlin.h.vF
import org.tinylog.kotlin.Logger

class LocalEntryScanner(private val itemManager: ToolboxItemManager) : StateHolder() {

    private val lock = ReentrantLock()

    /**
     * bind writes this list and background scans read it, so an atomic reference lets each scan
     * see a whole list.
     */
    private val cachedItems = AtomicReference<List<InstalledItem>>(pM.a())

    override fun bind(model: FeedSnapshot) {
        // Collect the installed items of the matching kind from the model.
        val openItems = model.items.mapNotNull { if (it.kind == strings[6]) it.installedItem else null }

        // Check if the cache needs to be updated.
        if (openItems != cachedItems.get()) {
            // The list is stored before dispatch, so the scan started next reads it; != compares
            // contents, so a new but equal list triggers no rescan.
            cachedItems.set(openItems)
            dispatch(Event.LOCAL_ENTRIES_CHANGED)
        }
    }

    override fun start() {
        // start ignores whether anything changed and always queues a scan.
        dispatch(Event.FORCED_UPDATE)
    }

    private fun dispatch(event: Event) {
        // Rescan in the background; the lock keeps scans from overlapping.
        BackgroundLauncher.launch {
            // A dispatch that arrives while a scan is running waits for the lock instead of
            // scanning in parallel.
            lock.withLock {
                scan()
            }
        }
    }

    private fun scan(): List<ProjectRequest> {
        val entries = ArrayList<ProjectRequest>()
        // The registry is only read on Windows.
        if (!OsType.isWindows()) return entries

        val items = itemManager.getExtraItems()
        val minimumVersion = Version(strings[10])

        // Iterate over subkeys and gather information from sub-subkeys.
        val registryRootPath = strings[21]
        // Each subkey name serves twice: as the suffix of an item id and as a version string.
        val subkeys = Registry.listRegistrySubkeys(RegistryHive.RegistryHive_HKCU, registryRootPath)
        for (subkey in subkeys) {
            // Find the matching installed item for this subkey.
            val item = FileUtils.findFeedItemByVsId(
                items,
                "${strings[9]}$subkey"
            )
            // A subkey with no matching extra item adds no entries, even if its values hold valid
            // paths.
            if (item == null) {
                Logger.info("${strings[24]}$subkey${strings[29]}")
                continue
            }
            // Versions from the minimum version on keep their entries under a different key.
            val hasNewRegistryKey = minimumVersion <= Version(subkey)
            // The test is <=, so a subkey equal to the minimum version takes the newer key path.
            val registryItemPath = if (hasNewRegistryKey) {
                registryRootPath + '\\'  + subkey + strings[20]
            } else {
                registryRootPath + '\\'  + subkey + strings[1]
            }
            val registryValues = Registry.listRegistryValueNames(RegistryHive.RegistryHive_HKCU, registryItemPath)
            for (registryValue in registryValues) {
                val data = Registry.readRegistryValue(RegistryHive.RegistryHive_HKCU, registryItemPath, registryValue)
                // File paths may come with additional information after a separator.
                val separatorIndex = data.a(if (hasNewRegistryKey) "" else strings[31])
                // Only a positive index shortens the value; zero or a negative result keeps the
                // whole string.
                val filePath = if (separatorIndex > 0) data.d(separatorIndex) else data
                // Skip values that don't have the expected prefix.
                if (!filePath.c(strings[22], true)) {
                    Logger.info("${strings[7]}$registryValue${strings[14]}$registryItemPath${strings[15]}")
                    continue
                }
                val decodedPath = FileUtils.sanitizeFileName(filePath)
                // Show a message if something changed in the path.
                if (filePath != decodedPath) {
                    Logger.info("${strings[26]}$filePath${strings[25]}$decodedPath")
                }
                val solutionPath = File(decodedPath)
                // Relative paths are dropped before the exists check, so they are never resolved
                // against the process working directory.
                if (!solutionPath.isAbsolute) {
                    Logger.info("${strings[8]}$decodedPath${strings[17]}$registryValue${strings[27]}$registryItemPath${strings[4]}")
                    continue
                }
                if (!solutionPath.exists()) {
                    Logger.info("${strings[28]}$decodedPath${strings[11]}$registryValue${strings[27]}$registryItemPath${strings[2]}")
                    continue
                }
                // Use the newest timestamp of the file and its related files.
                var latestTimestamp = solutionPath.lastModified()
                for (extension in arrayOf(strings[12], strings[32], strings[0])) {
                    // File.lastModified returns 0 for a missing file, so siblings that don't exist
                    // never raise the timestamp.
                    val suffix = File("${solutionPath.canonicalPath}${File.separator}${vF.g(solutionPath)}$extension").lastModified()
                    if (suffix > latestTimestamp) latestTimestamp = suffix
                }
                Logger.a("${strings[16]}${solutionPath.absolutePath}${strings[3]}${Instant.ofEpochMilli(latestTimestamp).toDisplayString()}")
                val pr = ProjectRequest(
                    displayName = vF.g(solutionPath),
                    location = solutionPath.absolutePath,
                    solutionPath = solutionPath.absolutePath,
                    lastOpenedTimestamp = Instant.ofEpochMilli(latestTimestamp)
                )
                // Attach the matching item first.
                pr.addOpenItem(EntryLookup.of(item, ""))
                // Then attach all cached items.
                cachedItems.get().forEach {
                    pr.addOpenItem(EntryLookup.of(it, ""))
                }
                // Add the entry to the output list.
                entries.add(pr)
            }
        }
        return entries
    }

    companion object {
        /**
         * Built during class initialization, before any instance method can index into it.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table used by this class.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(33)
            var count = 0
            var data = ""
            var chunkLength = 8
            var key = 94
            var position = 0
            // Each pass reads a chunk of the current length and decodes it; the code of the next
            // char sets the next chunk length, and when the data runs out a second pass starts
            // with key 21 and length 2, after which the loop ends.
            while (true) {
                decoded[count++] = decodeChunk(key, prepareChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < data.length) {
                    chunkLength = data[position].code
                    position++
                    continue
                }
                if (key == 21) break
                data = ""
                chunkLength = 2
                key = 21
                position = 0
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only chunks shorter than two chars get this extra XOR with 0x56 on their first
                // char, before decodeChunk runs.
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven chars; for example index 8 gives 8 % 7 = 1, mask
                // 19, and with key 94 that char is XORed with 94 xor 19 = 77.
                val mask = when (index % 7) {
                    0 -> 87
                    1 -> 19
                    2 -> 72
                    3 -> 114
                    4 -> 85
                    5 -> 19
                    else -> 86
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
