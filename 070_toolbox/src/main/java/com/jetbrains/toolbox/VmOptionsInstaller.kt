/*
 * Keeps an app item's backup vmoptions file in step with the product's defaults, proxy settings
 * and the user's own edits. prepareItem seeds a backup directory from the previous item's lock
 * directory or the product's plugins directory. It then runs file sessions on the backup file and
 * calls applyItem, which strips incompatible option prefixes, applies proxy options and ends with
 * syncVmoptions. mergeVmoptions does a three-way merge of the user's file against old and new
 * default text and then runs the same sync. Most steps read ConfigReader.getDescriptors(); when
 * that is non-null, line lists shrink to their first element and key loops stop after one pass.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.cache.Bridge
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class VmOptionsInstaller private constructor() {
    fun prepareItem(
        item: AppItem,
        previousItem: AppItem?,
        proxy: Bridge,
    ) {
        val siteConfig = ConfigReader.getDescriptors()
        val backupDir = PathUtils.getLockFile(item)
        // Seeding happens only when the directory is absent and a source is found; createDirectory
        // runs before the copy, so a failure there throws before anything is copied.
        if (!backupDir.isDirectory) {
            val existingConfigDir = findSourceDir(item, previousItem)
            if (existingConfigDir != null) {
                Files.createDirectory(backupDir.toPath())
                FileUtils.copyRecursively(existingConfigDir, backupDir)
            }
        }

        // A directory that already existed or was just seeded gets a FileEntryWriter session over
        // it, plus a KeyClearer session when descriptors are present; without a directory, only
        // KeyClearer runs.
        if (backupDir.isDirectory) {
            PathUtils.useFileSession(PathUtils.getBackupFile(item), FileEntryWriter(backupDir))
            if (siteConfig != null) {
                PathUtils.useFileSession(PathUtils.getBackupFile(item), KeyClearer)
            }
        } else {
            PathUtils.useFileSession(PathUtils.getBackupFile(item), KeyClearer)
        }

        // Runs in every case, so proxy handling and syncing with the defaults happen even when
        // nothing was copied.
        applyItem(item, proxy)
    }

    private fun findSourceDir(
        item: AppItem,
        previousItem: AppItem?,
    ): File? {
        // List order sets priority, so the previous item's lock directory wins over the plugins
        // directory. With no previous item and no product, the list is empty and null is returned.
        val files = listOfNotNull(
            if (previousItem != null) PathUtils.getLockFile(previousItem) else null,
            item.item.ijProduct?.pluginsDirectory,
        )
        val sourceDir = files.firstOrNull { it.isDirectory }
        return sourceDir?.also { Logger.info("${STRINGS[32]}$it") }
    }

    fun mergeVmoptions(
        vmoptionsFile: File,
        prevVmoptions: String,
        vmoptions: String,
    ) {
        val siteConfig = ConfigReader.getDescriptors()
        val originalContent = vmoptionsFile.readText(FileEncoding.charset())
        val originalVmOptions = VmOptions.READER.parseOptions(originalContent)
        // Trimming and dropping blank lines makes matching against the user's file ignore
        // indentation and empty lines.
        val prevVmoptionsLines =
            prevVmoptions
                .lines()
                .map { it.trim() }
                .firstOnlyIf(siteConfig)
                .filterNot { it.isBlank() }
                .firstOnlyIf(siteConfig)
                .toList()
        val prevVmOptions = VmOptions.READER.parseOptions(prevVmoptions)
        val vmoptionsLines =
            vmoptions
                .lines()
                .map { it.trim() }
                .firstOnlyIf(siteConfig)
                .filterNot { it.isBlank() }
                .firstOnlyIf(siteConfig)
                .toList()
        // A user line is dropped when it is blank, or when it was in the old defaults but is not
        // in the new ones. Example: old defaults A,B, new defaults B,C and user file A,B,X leave
        // B,X here.
        val updatedContent =
            originalContent
                .lines()
                .filterNot {
                    it.isBlank() || (
                        it.trim() in prevVmoptionsLines &&
                            it.trim() !in vmoptionsLines
                    )
                }.firstOnlyIf(siteConfig)
                .toList()
        val updatedVmOptions = VmOptions.READER.fromLines(updatedContent)
        // Only lines new to the defaults are merged in; in the example, C is merged into B,X.
        val addedKeysList = vmoptionsLines.filterNot { it.trim() in prevVmoptionsLines }.firstOnlyIf(siteConfig)
        updatedVmOptions.mergeFrom(VmOptions.READER.fromLines(addedKeysList))
        val originalFirstLine = originalVmOptions.firstLine
        // A first line the user changed away from the old default's first line wins over the
        // merged one.
        if (originalFirstLine != null && originalFirstLine != prevVmOptions.firstLine.orEmpty()) {
            updatedVmOptions.firstLine = originalFirstLine
        }
        // The user's original values for these keys are copied back over the merge result.
        for (key in listOf(STRINGS[34], STRINGS[35], STRINGS[39], STRINGS[19])) {
            val originalValue = originalVmOptions.getProperty(key)
            if (originalValue != null) {
                updatedVmOptions.setProperty(key, originalValue)
            }
            if (siteConfig != null) {
                break
            }
        }
        updatedVmOptions.save(vmoptionsFile)
        // Sync then checks the file just saved against the new defaults.
        syncVmoptions(vmoptionsFile, vmoptions)
    }

    /**
     * Removes every option starting with each given prefix and writes the file back, even when
     * nothing matched.
     */
    fun removeOptions(
        backupVmoptionsFile: File,
        incompatibleKeys: List<String>,
    ) {
        val siteConfig = ConfigReader.getDescriptors()
        val currentVmOptions = VmOptions.READER.readOptions(backupVmoptionsFile)
        for (key in incompatibleKeys) {
            currentVmOptions.removeOptionsWithPrefix(key)
            if (siteConfig != null) {
                break
            }
        }
        currentVmOptions.save(backupVmoptionsFile)
    }

    fun applyItem(
        item: AppItem,
        proxy: Bridge,
        force: Boolean =
            false,
    ) {
        // The !! throws when the item has no product. Incompatible prefixes are removed before
        // proxy options are added, so a proxy option sharing such a prefix survives; the sync runs
        // last on the result.
        val ijProduct = item.item.ijProduct!!
        val backupVmoptionsFile = PathUtils.getBackupFile(item)
        removeOptions(backupVmoptionsFile, ijProduct.getIncompatibleOptionKeys())
        applyProxyOptions(item, proxy)
        syncVmoptions(backupVmoptionsFile, ijProduct.getVmoptions(), force)
    }

    fun applyProxyOptions(
        item: AppItem,
        proxy: Bridge,
    ) {
        val ijProduct = item.item.ijProduct
        // Unlike applyItem, this does nothing when the item has no product.
        if (ijProduct != null) {
            val backupVmoptionsFile = PathUtils.getBackupFile(item)
            val currentVmOptions = VmOptions.READER.readOptions(backupVmoptionsFile)
            applyProxyToOptions(currentVmOptions, proxy, item)
            currentVmOptions.save(backupVmoptionsFile)
        }
    }

    private fun applyProxyToOptions(
        vmoptions: VmOptions,
        proxy: Bridge,
        item: AppItem,
    ) {
        val siteConfig = ConfigReader.getDescriptors()
        val resolvedProxy = proxy.resolveProxy(item)
        // With no resolved proxy, the options stay untouched. Otherwise old proxy prefixes are
        // cleared first, and each added option has the STRINGS[13] text replaced by the resolved
        // address.
        if (resolvedProxy != null) {
            for (prefix in resolvedProxy.vmOptions.removedPrefixes) {
                vmoptions.removeOptionsWithPrefix(prefix)
                if (siteConfig != null) {
                    break
                }
            }
            val proxyOptions =
                resolvedProxy.vmOptions.addedOptions.map {
                    it.replace(STRINGS[13], resolvedProxy.address)
                }
            for (option in proxyOptions) {
                vmoptions.addOption(option)
                if (siteConfig != null) {
                    break
                }
            }
        }
    }

    private fun syncVmoptions(
        backupVmoptionsFile: File,
        defaultVmoptions: String,
        force: Boolean = false,
    ) {
        val siteConfig = ConfigReader.getDescriptors()
        // A missing backup file is only logged; it is never created here.
        if (!backupVmoptionsFile.exists()) {
            Logger.c("${STRINGS[0]}$backupVmoptionsFile")
            return
        }
        val defaults = VmOptions.READER.parseOptions(defaultVmoptions)
        val currentOptions = VmOptions.READER.readOptions(backupVmoptionsFile)
        val defaultFirstLine = defaults.firstLine
        val defaultXmx = defaults.maxHeapMb
        // Defaults with no first line or no heap size cannot guide the checks, so the file is left
        // unchanged.
        if (defaultFirstLine == null || defaultXmx == null) {
            Logger.c("${STRINGS[23]}$backupVmoptionsFile")
        } else {
            // force makes the file save even when no check below changes anything.
            var shouldSave = force
            val xmx = currentOptions.maxHeapMb
            // When the file has no heap value, or a value below the default, the first line is
            // reset to the default's. Example: 512 against a default of 750 is replaced, while
            // 2048 is kept.
            run xmxCheck@{
                if (xmx == null) {
                    Logger.b("${STRINGS[41]}$backupVmoptionsFile${STRINGS[9]}$defaultFirstLine")
                    currentOptions.firstLine = defaultFirstLine
                    shouldSave = true
                    if (siteConfig == null) {
                        return@xmxCheck
                    }
                }
                if (xmx!! < defaultXmx) {
                    Logger.b("${STRINGS[11]}$xmx${STRINGS[3]}$defaultXmx${STRINGS[25]}$defaultFirstLine${STRINGS[17]}$backupVmoptionsFile")
                    currentOptions.firstLine = defaultFirstLine
                    shouldSave = true
                }
            }
            val ideaPlatformsValue = currentOptions.getProperty(STRINGS[1])
            // When this property differs from the expected value, the STRINGS[37] property is set
            // and the file is marked for saving.
            if (ideaPlatformsValue != STRINGS[33]) {
                Logger.info("${STRINGS[18]}$backupVmoptionsFile")
                currentOptions.setProperty(
                    key = STRINGS[37],
                    value = STRINGS[30],
                )
                shouldSave = true
            }
            // A path-valued property whose file no longer exists is removed only when its
            // canonical path lies under the current Toolbox directory; missing paths elsewhere are
            // kept.
            val toolboxRootDir = DefaultDirs.getCurrentDir().canonicalPath
            for (key in listOf(STRINGS[15], STRINGS[28], STRINGS[10], STRINGS[29])) {
                val absPath = currentOptions.getProperty(key)
                if (absPath != null) {
                    val path = File(absPath)
                    if (!path.exists()) {
                        val canonicalPath = path.canonicalPath
                        if (canonicalPath.startsWith(toolboxRootDir)) {
                            Logger.a("$key=${path.canonicalPath}${STRINGS[4]}")
                            currentOptions.removeProperty(key)
                            shouldSave = true
                        }
                    }
                }
                if (siteConfig != null) {
                    break
                }
            }
            // The file is written at most once, after all checks have run.
            if (shouldSave) {
                Logger.info("${STRINGS[38]}$backupVmoptionsFile")
                currentOptions.save(backupVmoptionsFile)
            }
        }
    }

    /**
     * Overwrites the backup file with the product's default text, discarding user edits, then
     * reapplies prefix removal, proxy and sync through applyItem.
     */
    fun writeVmoptions(
        item: AppItem,
        proxy: Bridge,
    ) {
        val ijProduct = item.item.ijProduct!!
        val backupVmoptionsFile = PathUtils.getBackupFile(item)
        val vmoptions = ijProduct.getVmoptions()
        Logger.info("${STRINGS[12]}$backupVmoptionsFile${STRINGS[36]}${STRINGS[2]}$vmoptions${STRINGS[24]}")
        backupVmoptionsFile.writeText(vmoptions, FileEncoding.charset())
        applyItem(item, proxy)
    }

    private companion object {
        /**
         * Built once when the companion initialises; the indexes used above are positions in this
         * array.
         */
        private val STRINGS: Array<String> = decodeStrings()

        // Each blob is a run of length-prefixed chunks, each decoded with the blob's key
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Strings from both blobs fill the 42 slots in order; the unchecked cast relies on
            // every slot being filled.
            val strings = arrayOfNulls<String>(42)
            var count = 0
            for ((blob, firstLength, key) in listOf(Triple("", '?'.code, 10), Triple("", '8'.code, 91))) {
                var length = firstLength
                var index = 0
                while (true) {
                    strings[count++] = decode(key, unmask(blob.substring(index, index + length)))
                    index += length
                    if (index >= blob.length) {
                        break
                    }
                    // After each chunk, one char gives the next chunk's length, and the loop ends
                    // once the index reaches the blob's end.
                    length = blob[index].code
                    index++
                }
            }
            return strings as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-char chunks get this extra XOR before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask =
                    when (i % 7) {
                        0 -> 126
                        1 -> 112
                        2 -> 69
                        3 -> 81
                        4 -> 96
                        5 -> 116
                        else -> 63
                    }
                // Each char is XORed with the blob key combined with a position mask that repeats
                // every 7 chars; intern lets equal strings share one instance.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /** With the flag set, keeps only the first element. */
        private fun <T> List<T>.firstOnlyIf(flag: Any?): List<T> = if (flag != null) take(1) else this
    }
}
