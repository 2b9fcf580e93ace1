/*
 * Lists tools installed for the current Windows user by reading per-version uninstall entries
 * under the HKCU registry hive, and publishes them as project entries. Both onChange and refresh
 * go through dispatchEvent, which starts a background scan under a lock and publishes the change
 * reason with the scan result. localEntries holds the items from the latest state message and is
 * read by every scan. Registry key fragments and log texts come from a string table built once in
 * the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.tinylog.a.W7

internal class LocalToolsProvider(private val context: LocalToolManager) : ProjectListProvider() {

    private val lock = ReentrantLock()

    /**
     * Replaced as a whole on each change; every binary found by a scan gets these items attached.
     */
    private val localEntries = AtomicReference(emptyList<AppItem>())

    override fun onChange(msg: StateMessage) {
        // Keeps only entries of one kind and takes the current item of each.
        val entries = msg.entries.filter { it.kind == strings[8] }.map { it.current }
        // An equal list means no scan is started, so repeated identical messages cost nothing.
        if (entries == localEntries.get()) return
        localEntries.set(entries)
        dispatchEvent(Change.LOCAL_ENTRIES_CHANGED)
    }

    override fun refresh() {
        // Always scans, even when nothing changed.
        dispatchEvent(Change.FORCED_UPDATE)
    }

    private fun dispatchEvent(reason: Change) {
        // the scan runs in the background, one at a time under the lock
        CoroutineLauncher.launch {
            // Scans launched close together wait here, so each one publishes a complete result
            // rather than overlapping another.
            lock.withLock {
                publish(reason, scanLocalTools())
            }
        }
    }

    private fun scanLocalTools(): List<ProjectInfo> {
        val items = mutableListOf<ProjectInfo>()

        // only Windows installs are scanned
        if (!Platform.isWindows) {
            return items
        }

        // Fetched once per scan and matched against each registry version.
        val products = context.getEntries()

        // Registry versions at or above this one use the newer uninstall key layout.
        val minVersionSupport = Version(strings[0])
        strings[18].let { regRootKey ->
            WindowsRegistry.listRegistrySubKeys(
                RegistryHive.RegistryHive_HKCU, regRootKey
            ).forEach { version ->
                // skip versions without a matching known product
                val product = products.findByName(strings[14] + version) ?: run {
                    // Only this version is skipped; return@forEach moves on to the next subkey.
                    logger.b(strings[19] + version + strings[16])
                    return@forEach
                }

                val useNewUninstall = minVersionSupport <= Version(version)

                //include version in key name
                val uninstallKeys = if (useNewUninstall) {
                    "$regRootKey\\$version" + strings[6]
                } else {
                    "$regRootKey\\$version" + strings[1]
                }

                WindowsRegistry.listRegistryValueNames(
                    RegistryHive.RegistryHive_HKCU, uninstallKeys
                ).forEach { value ->
                    // drop whatever precedes the expected prefix
                    var raw = WindowsRegistry.readRegistryValue(RegistryHive.RegistryHive_HKCU, uninstallKeys, value)
                    // For the new layout the prefix is empty, so indexOf returns 0 and nothing is
                    // cut. For the old layout, text before the prefix is dropped only when the
                    // prefix sits past index 0; if it is missing (-1), raw is kept.
                    val prefix = if (useNewUninstall) "" else strings[21]
                    val startPath = raw.indexOf(prefix)
                    if (startPath > 0) {
                        raw = raw.drop(startPath)
                    }

                    // The expected start is checked case-insensitively; other values are logged
                    // and skipped.
                    if (!raw.startsWith(strings[15], true)) {
                        logger.b(strings[10] + value + strings[12] + uninstallKeys + strings[5])
                        return@forEach
                    }

                    //cleanup the path
                    val binaryName = normalizePath(raw)
                    // Logged only when normalizing actually changed the path.
                    if (raw != binaryName) {
                        logger.b(strings[32] + raw + strings[23] + binaryName)
                    }

                    val binaryFile = File(binaryName)
                    // Relative paths are rejected first, then paths to files that do not exist.
                    if (!binaryFile.isAbsolute) {
                        logger.b(strings[20] + binaryName + strings[2] + value + strings[11] + uninstallKeys + strings[27])
                        return@forEach
                    }
                    if (!binaryFile.exists()) {
                        logger.b(strings[22] + binaryName + strings[26] + value + strings[11] + uninstallKeys + strings[31])
                        return@forEach
                    }

                    var binaryTimestamp = binaryFile.lastModified()
                    // lastModified gives 0 for a missing file, so absent companions never win.
                    // Example: binary at 1000 ms, one companion at 1500 ms gives 1500 ms.
                    listOf(strings[4], strings[3], strings[9]).forEach {
                        val f = File(binaryFile.canonicalPath + File.separator + binaryFile.nameWithoutExtension + it)
                        val timestamp = f.lastModified()
                        if (timestamp > binaryTimestamp) {
                            binaryTimestamp = timestamp
                        }
                    }
                    logger.a(strings[30] + binaryFile.absolutePath + strings[13] + formatTimestamp(Instant.ofEpochMilli(binaryTimestamp)))
                    items += ProjectInfo(
                        name = binaryFile.nameWithoutExtension,
                        path = binaryFile.absolutePath,
                        url = binaryFile.absolutePath,
                        id = "",
                        timestamp = Instant.ofEpochMilli(binaryTimestamp)
                    ).apply {
                        val buildInfoString = ""
                        // The matched product comes first, then every item from localEntries.
                        this.addItem(ProductEntry2(product, buildInfoString))
                        localEntries.get().forEach { entry ->
                            this.addItem(ProductEntry2(entry, buildInfoString))
                        }
                    }
                }
            }
        } //Windows
        // Empty on non-Windows platforms.
        return items
    }

    companion object {
        private val logger: W7 = W7.i

        /**
         * Built once when the class is first loaded.
         */
        private val strings: Array<String> = decodeStrings()

        // builds the string table from two passes over length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            // Each chunk fills the next slot, in order.
            val result = arrayOfNulls<String>(33)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 4
            var pos = -1
            var key = 89
            var secondPass = false
            while (true) {
                // pos starts one before a chunk so that this step skips the length character.
                // After the chunk, the character at pos gives the next chunk's length.
                pos++
                val part = data.substring(pos, pos + chunk)
                result[count++] = decode(key, prepareChars(part))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPass) {
                    break
                }
                // The second pass restarts with its own data, first chunk length and key.
                data = ""
                length = data.length
                chunk = 24
                pos = -1
                key = 69
                secondPass = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A chunk of one character gets an extra xor before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters and is combined with the pass key.
                val mask = when (index % 7) {
                    0 -> 91
                    1 -> 39
                    2 -> 54
                    3 -> 4
                    4 -> 82
                    5 -> 127
                    else -> 105
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
