/*
 * Manages the per-item VM options files across install, update, removal and launch of installed
 * items. On add or change, processItemChange picks where the item's backup file comes from: its
 * own existing backup, the previous item's, a related item's in the same channel, the user's
 * vmoptions file, or a fresh one from writeVmoptionsVersion. fileManager.installItem then runs
 * with the same previous item. Before each launch step or command, a vmoptions file is prepared in
 * the temp directory, seeded from the backup and exposed through environment variables or template
 * replacements. afterStep logs an output file from the directory that beforeStep registered.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.LaunchSpec
import com.jetbrains.toolbox.serialization.TextTemplate
import kotlin.h.u_
import org.tinylog.b.VX
import java.io.File

class ItemInstallHandler(private val storage: HistoryProvider, private val itemRepository: ItemLists) : ItemProcessor() {

    companion object {
        /**
         * Lives in the companion, so one instance is shared by every handler.
         */
        private val fileManager = VmOptionsManager()

        /**
         * Filled once at class initialisation; every log message, error text and file-name suffix
         * below is looked up here by index.
         */
        private val d: Array<String> = decodeStringTable()

        // Decodes the string table from its two encoded segments; each following chunk's length is the char before it.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStringTable(): Array<String> {
            val table = arrayOfNulls<String>(72)
            var count = 0
            var data = ""
            var length = "".length
            // The first segment starts with a chunk of length 4 and uses key 37; the second starts
            // with length 31 and key 86.
            var chunkLength = '\u0004'.code
            var index = -1
            var key = 37
            var secondSegment = false
            while (true) {
                index++
                val chunk = data.substring(index, index + chunkLength)
                table[count++] = decode(key, unmask(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondSegment) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = '\u001f'.code
                index = -1
                key = 86
                secondSegment = true
            }
            return table as Array<String>
        }

        /**
         * Only single-char chunks are altered, by XOR with 0x31; longer chunks come back
         * unchanged.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask picked by position mod 7; positions 5 and 6 share
         * mask 49. With key 37 at position 0 the combined value is 37 xor 69 = 96.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 69
                    1 -> 106
                    2 -> 100
                    3 -> 46
                    4 -> 73
                    5 -> 49
                    else -> 49
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun getTitle(): String = d[2]
    /**
     * Deletes the backup file, then the temp directory; onItemRemoved runs the same two steps in
     * the opposite order.
     */
    override fun cleanup(baseImageFeedItem: FileLocation) {
        deleteItemFile(baseImageFeedItem)
        clearItemDirectory(baseImageFeedItem)
    }
    /**
     * The backup is settled by processItemChange before fileManager.installItem runs; null marks a
     * new item with no predecessor.
     */
    override suspend fun onItemAdded(item: InstalledItem) {
        processItemChange(item, null)
        fileManager.installItem(item, null)
    }
    override suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem) {
        processItemChange(item, previous)
        fileManager.installItem(item, previous)
    }
    override suspend fun onItemRemoved(item: InstalledItem) {
        clearItemDirectory(item)
        deleteItemFile(item)
    }
    override suspend fun onItemDeleted(item: InstalledItem) {
    }
    override suspend fun onItemUpdated(item: InstalledItem) {
        fileManager.refreshVmoptions(item, true)
    }
    /**
     * If the step's environment already holds the basePath key, that file is reused and the step
     * is returned as is. Otherwise a new file named from itemVersion plus a suffix is made in
     * tempDir, seeded from the backup if one exists, and its path is set under the listener's
     * variable name (if any) and under basePath.
     */
    override fun beforeStep(stage: ActionType, item: InstalledItem, step: LaunchSpec, tempDir: File): LaunchSpec {
        val (updatedStep, vmoptionsFile) = if (step.environment.containsKey(VmOptionsFiles.basePath)) {
            step to File(step.environment.getValue(VmOptionsFiles.basePath) as String)
        } else {
            val vmoptionsFile = tempDir.resolveChild("${item.itemVersion}${d[61]}")
            val backupFile = VmOptionsFiles.getBackupFile(item)
            if (backupFile.exists()) {
                backupFile.copyTo(vmoptionsFile)
            }
            val environmentVariableName = step.listener?.vmOptionsEnvironmentVariable
            val updatedStep = if (environmentVariableName != null)
                step.withEnvironment(environmentVariableName to vmoptionsFile.absolutePath)
            else
                step
            updatedStep.withEnvironment(VmOptionsFiles.basePath to vmoptionsFile.absolutePath) to vmoptionsFile
        }

        // Config rewriting happens only when the step has a listener; the ConfigFile is read from
        // the file chosen above.
        step.listener?.let { stepListener ->
            val configFile = ConfigFile(vmoptionsFile)
            // Each path must resolve through findItemFile and exist, else error aborts the step.
            // The tree is copied into tempDir and the config entry is repointed at the copy.
            stepListener.temporaryCopyPaths.forEach { path ->
                val source = findItemFile(item, configFile, path)
                    ?: error("${d[19]}$path${d[42]}${item.installLocation}")
                if (!source.exists()) error("${d[22]}$source${d[33]}")
                VX.j.a("${step.command}${d[4]}$source${d[18]}$tempDir")
                val destination = tempDir.resolveChild(path)
                source.copyTree(destination)
                configFile[path] = VmOptionsUpdater.fromFile(destination)
            }
            // New paths start as freshly created directories under tempDir.
            stepListener.temporaryNewPaths.forEach { path ->
                val destination = tempDir.resolveChild(path).apply { mkdirs() }
                configFile[path] = VmOptionsUpdater.fromFile(destination)
            }
            // Points entry d[7] at tempDir/d[15], the directory afterStep later reads from.
            configFile[d[7]] = VmOptionsUpdater.fromFile(tempDir.resolveChild(d[15]))

            if (stepListener.additionalVmOptionsContent.isNotEmpty()) {
                configFile.merge(ConfigFile.parse(stepListener.additionalVmOptionsContent))
            }

            configFile.save(vmoptionsFile)
        }

        return updatedStep
    }
    /**
     * Returns the command unchanged when its source has null or empty extra content. Otherwise it
     * chooses the file as beforeStep does, but through template replacement pairs rather than the
     * environment. The variable name still comes from step.listener, while the content comes from
     * command.source.
     */
    override fun beforeCommand(stage: ActionType, item: InstalledItem, step: LaunchSpec, command: TextTemplate, tempDir: File): TextTemplate {
        val additionalVMOptionsContent = command.source?.additionalVmOptionsContent
        if (additionalVMOptionsContent.isNullOrEmpty()) return command

        val (updatedStep, vmoptionsFile) = if (command.replacements.containsKey(VmOptionsFiles.basePath)) {
            command to File(command.replacements.getValue(VmOptionsFiles.basePath) as String)
        } else {
            val vmoptionsFile = tempDir.resolveChild("${item.itemVersion}${d[24]}")
            val backupFile = VmOptionsFiles.getBackupFile(item)
            if (backupFile.exists()) {
                backupFile.copyTo(vmoptionsFile)
            }
            val environmentVariableName = step.listener?.vmOptionsEnvironmentVariable
            val updatedStep = if (environmentVariableName != null)
                command.withReplacementPairs(environmentVariableName to vmoptionsFile.absolutePath)
            else
                command
            updatedStep.withReplacementPairs(VmOptionsFiles.basePath to vmoptionsFile.absolutePath) to vmoptionsFile
        }

        // Unlike beforeStep, no paths are copied; only the extra content is merged and saved.
        ConfigFile(vmoptionsFile).apply {
            merge(ConfigFile.parse(additionalVMOptionsContent))
            save(vmoptionsFile)
        }

        return updatedStep
    }
    /**
     * Reads file d[12] inside tempDir/d[15] and logs each trimmed line, prefixed with the step's
     * command, between two marker log lines. A missing file leaves just the two markers.
     */
    override fun afterStep(stage: ActionType, item: InstalledItem, step: LaunchSpec, tempDir: File) {
        val outDataFile = tempDir.resolveChild(d[15])
            .resolveChild(d[12])

        VX.j.b("${outDataFile.name}${d[57]}")
        if (outDataFile.exists()) {
            outDataFile.readLines().forEach {
                VX.j.a("${step.command}${d[20]}${it.trim()}")
            }
        }
        VX.j.b("${outDataFile.name}${d[55]}")
    }

    /**
     * Returns at once if the product has no edition. copyLegacyFiles and createBackup run on every
     * call, before the backup check.
     */
    fun processItemChange(item: InstalledItem, previous: InstalledItem?) {
        item.product.edition ?: return

        copyLegacyFiles(item.installLocation)
        createBackup(item)

        val itemBackup = VmOptionsFiles.getBackupFile(item)
        try {
            // An existing backup is kept. The early return still passes through finally, so it is
            // refreshed.
            if (itemBackup.exists()) {
                VX.j.a("${d[17]}$itemBackup")
                return
            }
            if (previous != null && VmOptionsFiles.getBackupFile(previous).exists()) {
                restoreItem(previous, item)
            } else {
                // Related items are tried in history order; the first one with a backup wins.
                val relatedItems = findRelatedItems(item)
                val itemWithBackup = relatedItems.find { VmOptionsFiles.getBackupFile(it).exists() }
                if (itemWithBackup != null) {
                    restoreItem(itemWithBackup, item)
                } else {
                    val userVmOptionsPath = findUserVmOptionsPath(item)
                    if (userVmOptionsPath != null && File(userVmOptionsPath).exists()) {
                        copyUserVmOptions(userVmOptionsPath, item)
                    } else {
                        fileManager.writeVmoptionsVersion(item)
                    }
                }
            }
        } finally {
            // exists() is checked again here, so refreshVmoptions runs if any branch above
            // produced the backup.
            if (itemBackup.exists()) {
                fileManager.refreshVmoptions(item)
            }
        }
    }
    /**
     * Throws if the edition is null; an empty vmOptionsPath gives null, otherwise the expanded
     * path.
     */
    private fun findUserVmOptionsPath(item: InstalledItem): String? {
        val edition = item.product.edition ?: error(d[29])
        val vmOptionsPath = edition.vmOptionsPath
        if (vmOptionsPath.isEmpty()) return null
        return expandPath(vmOptionsPath)
    }
    /**
     * Related items are detected items on the same channel at a different install location, then
     * ordered by the channel's history.
     */
    private fun findRelatedItems(item: InstalledItem): List<InstalledItem> {
        val updatableItems = (itemRepository.detectedItems as Iterable<InstalledItem>)
            .filterTo(ArrayList()) { installed -> installed.channel == item.channel && !installed.hasSameInstallLocation(item) }

        return storage.getHistory(item.channel).sortedByHistory(updatableItems)
    }
    /**
     * Windows only: each subdirectory of installDir/d[62] is moved to the sibling named by u_.g
     * for it. A failed move is logged and the loop goes on.
     */
    private fun copyLegacyFiles(installDir: String) {
        if (OperatingSystem.isWindows) {
            val binDir = File(installDir, d[62])
            val oldReportDirectories = binDir.listFiles(File::isDirectory) ?: emptyArray()
            for (oldDir in oldReportDirectories) {
                val targetDir = File(binDir, u_.g(oldDir))
                VX.j.c("${d[25]}$oldDir${d[35]}$targetDir")
                try {
                    oldDir.moveTo(targetDir)
                } catch (t: Throwable) {
                    VX.j.d(t, "${d[38]}$oldDir${d[32]}$targetDir")
                }
            }
        }
    }
    /**
     * Copies the previous item's backup to this item's. If the copy fails it falls back to
     * writeVmoptionsVersion and stops. When the product codes differ, updateVmoptions rewrites the
     * copy from the old code to the new, with the same fallback on failure. The result is then
     * re-read, and an unreadable file raises an error with message d[52].
     */
    fun restoreItem(previousItem: InstalledItem, item: InstalledItem) {
        val itemBackup = VmOptionsFiles.getBackupFile(item)
        val previousItemBackup = VmOptionsFiles.getBackupFile(previousItem)
        // This content is used only in the log lines written when the product codes differ.
        val previousBackupContent = previousItemBackup.readText(OperatingSystem.charset)
        val edition = item.product.edition
        if (edition == null) {
            VX.j.c(d[50])
            return
        }
        val previousEdition = previousItem.product.edition
        if (previousEdition == null) {
            VX.j.c(d[40])
            return
        }
        if (!previousItemBackup.exists()) {
            VX.j.c("${d[1]}$previousItemBackup")
            return
        }

        try {
            // Kotlin's copyTo does not overwrite by default. processItemChange calls this only
            // when the item's backup is absent.
            previousItemBackup.copyTo(itemBackup)
            VX.j.b("${d[68]}$previousItemBackup${d[67]}$itemBackup")
        } catch (t: Throwable) {
            VX.j.d(t, "${d[36]}$previousItemBackup${d[44]}$itemBackup${d[65]}")
            fileManager.writeVmoptionsVersion(item)
            return
        }

        val previousCode = previousEdition.productCode
        val currentCode = edition.productCode
        if (previousCode != currentCode) {
            VX.j.b("${d[5]}$itemBackup")
            VX.j.b("${d[60]}$previousBackupContent${d[21]}")
            VX.j.b("${d[54]}$previousCode${d[48]}")
            VX.j.b("${d[26]}$currentCode${d[48]}")
            try {
                fileManager.updateVmoptions(itemBackup, previousCode, currentCode)
            } catch (t: Throwable) {
                VX.j.d(t, "${d[46]}$itemBackup${d[49]}$previousCode${d[31]}$currentCode${d[3]}${t.message}")
                fileManager.writeVmoptionsVersion(item)
            }
            val errorMessage = d[52]
            try {
                itemBackup.readText(OperatingSystem.charset)
            } catch (t: Throwable) {
                error("$errorMessage${d[9]}${t.message}", t)
            }
        }
    }
    /**
     * The target is deleted first, so copyTo, which does not overwrite, can create it. A failed
     * copy falls back to writeVmoptionsVersion.
     */
    fun copyUserVmOptions(userVmOptionsPath: String, item: InstalledItem) {
        val itemBackup = VmOptionsFiles.getBackupFile(item)
        itemBackup.delete()
        VX.j.b("${d[43]}$userVmOptionsPath${d[41]}$itemBackup")
        try {
            File(userVmOptionsPath).copyTo(itemBackup)
        } catch (t: Throwable) {
            VX.j.d(t, "${d[53]}$userVmOptionsPath${d[44]}$itemBackup${d[39]}${t.message}${d[27]}")
            fileManager.writeVmoptionsVersion(item)
        }
    }
    /**
     * Acts only when the user's vmoptions file exists. Marker file d[71] next to it makes this run
     * once: if the marker exists it returns. Otherwise it creates an empty marker and clears the
     * "ja.LOG.dir" property from the user file. A failure writing the marker is logged, and the
     * property is still cleared.
     */
    fun createBackup(item: InstalledItem) {
        val userVmOptionsPath = findUserVmOptionsPath(item) ?: return

        val file = File(userVmOptionsPath)
        if (!file.exists()) return
        val gcLog = file.parentFile.resolveChild(d[71])
        if (gcLog.exists()) {
            VX.j.a("${d[23]}$gcLog${d[30]}")
            return
        }
        try {
            gcLog.writeText("")
        } catch (t: Throwable) {
            VX.j.d(t, "${d[8]}${t.message}")
        }
        try {
            VmOptionsFiles.withVmOptions(file) {
                it.clearUserSpecifiedProperty(flag = "ja.LOG.dir")
            }
        } catch (t: Throwable) {
            VX.j.d(t, "${d[63]}$userVmOptionsPath${d[11]}${t.message}")
        }
    }

    fun clearItemDirectory(item: FileLocation) {
        VmOptionsFiles.getTempFileOf(item).apply {
            // Deletes recursively, so a directory at that path goes with its contents.
            if (exists()) deleteRecursively()
        }
    }
    fun deleteItemFile(item: FileLocation) {
        VmOptionsFiles.getBackupFile(item).apply {
            // Deletes only a regular file; a directory at that path is left in place.
            if (isFile) delete()
        }
    }

    /**
     * An entry in vmoptions wins and is returned without an existence check. Otherwise the
     * edition's file is returned only if it exists, and null if the edition is null or the file is
     * missing.
     */
    fun findItemFile(item: InstalledItem, vmoptions: ConfigFile, name: String): File? {
        val pathFromVmoptions = vmoptions[name]
        if (pathFromVmoptions != null) {
            return File(pathFromVmoptions)
        } else {
            return item.product.edition?.resolveFile(name)?.takeIf { it.exists() }
        }
    }
}
