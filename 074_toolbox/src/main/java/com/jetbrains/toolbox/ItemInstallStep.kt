/*
 * Installs and maintains per-item options files. When an item is added or changed, applyItem makes
 * sure the item's lock file exists: it keeps a file that is already there, or copies one from the
 * previous item, from another known version, or from the install path, and otherwise falls back to
 * helper.replaceItemFile. The shared helper then finishes the work. Before a step or command runs,
 * validateStep and validateCommand choose a settings path and record it in the step or artifact
 * map. They then load a VmOptionsFile from that path, adjust and merge options, and save it back.
 * Removal deletes the item's lock file and its backup, and every instance shares the companion's
 * helper and string table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.http.ProxyProvider
import com.jetbrains.toolbox.model.Artifact
import com.jetbrains.toolbox.model.InstallStep
import java.io.File
import java.io.FileFilter
import org.tinylog.kotlin.Logger

/**
 * itemRepository supplies sibling items for findCandidates, and context narrows those candidates.
 * executor is the ProxyProvider passed to the helper's extract, update, replace and proxy-writing
 * calls.
 */
class ItemInstallStep(
    private val context: HistoryProvider,
    private val itemRepository: ItemSource,
    private val executor: ProxyProvider
) : ApplicationScope() {
    
    override fun getName(): String = strings[43]

    /**
     * Clears any lock file first and then the backup, so the item starts without leftovers from an
     * earlier install.
     */
    override fun prepareFeedItem(baseImageFeedItem: ItemFile) {
        deleteDirectory(baseImageFeedItem)
        deleteFile(baseImageFeedItem)
    }
    
    /**
     * A null previous item means applyItem searches only other known versions and the install
     * path.
     */
    override suspend fun onItemAdded(baseImageFeedItem: ToolboxItem) {
        applyItem(baseImageFeedItem, null)
        helper.extractItem(baseImageFeedItem, null, executor)
    }

    override suspend fun onItemChanged(
        baseImageFeedItem: ToolboxItem,
        lastImageFeedItem: ToolboxItem
    ) {
        // Passing the earlier item lets applyItem try that item's lock file before any other
        // candidate.
        applyItem(baseImageFeedItem, lastImageFeedItem)
        helper.extractItem(baseImageFeedItem, lastImageFeedItem, executor)
    }

    override suspend fun onItemRemoved(baseImageFeedItem: ToolboxItem) {
        // The cast throws ClassCastException for an item that is not an ItemFile.
        deleteFile(baseImageFeedItem as ItemFile)
        deleteDirectory(baseImageFeedItem)
    }

    override suspend fun onItemFinished(baseImageFeedItem: ToolboxItem) {

    }

    override suspend fun onItemRetried(baseImageFeedItem: ToolboxItem) {
        helper.updateItem(baseImageFeedItem, executor, true)
    }

    override fun validateStep(
        stage: Stage,
        item: ToolboxItem,
        step: InstallStep,
        tempDir: File,
        logDir: File
    ): InstallStep {
        // changedStep gathers the map entries added below. When the step already names a settings
        // path, the original step is returned unchanged.
        var changedStep = step
        val toolboxDir: File
        // A path recorded by an earlier call is reused, so repeated validation writes to the same
        // file. Otherwise a new path is built under tempDir from item.d() and seeded with the lock
        // file.
        if (step.g().containsKey(ItemFiles.toolboxDir)) {
            toolboxDir = File(step.g().getValue(ItemFiles.toolboxDir))
        } else {
            toolboxDir = tempDir.resolveChild(item.d() + strings[71])
            val lockFile = ItemFiles.getLockFile(item as ItemFile)
            if (lockFile.exists()) {
                // copyTo does not overwrite here, so the target path must not exist yet.
                lockFile.copyTo(toolboxDir)
            }
            // The same path is also stored under the step settings' own key when one exists, so
            // both keys resolve to one file.
            val key = step.f()?.d()
            if (key != null) {
                changedStep = changedStep.a(key to toolboxDir.absolutePath)
            }
            changedStep = changedStep.a(ItemFiles.toolboxDir to toolboxDir.absolutePath)
        }
        // Without step settings, only the path entries are added and no options file is saved.
        val stepSettings = step.f() ?: return changedStep
        val vmoptions = VmOptionsFile.READER.fromFile(toolboxDir)
        // Each property in a() has its source file copied into tempDir under the property's name.
        // The property is then pointed at that copy, so the step never touches the original file.
        for (systemProperty in stepSettings.a()) {
            val file = getResourceFile(item, vmoptions, systemProperty)
            if (file == null) {
                ErrorReporter.error(strings[59] + systemProperty + strings[45] + item.l())
            } else if (!file.exists()) {
                ErrorReporter.error(strings[66] + file + strings[18])
            }
            Logger.a(step.b() + strings[34] + file + strings[30] + tempDir)
            val tempFile = tempDir.resolveChild(systemProperty)
            copyPath(file, tempFile)
            vmoptions.setProperty(systemProperty, OptionValue.of(tempFile))
        }
        // Each property in b() gets a fresh directory under tempDir instead of a copied file.
        for (systemProperty in stepSettings.b()) {
            val directory = tempDir.resolveChild(systemProperty)
            directory.mkdirs()
            vmoptions.setProperty(systemProperty, OptionValue.of(directory))
        }
        vmoptions.setProperty(strings[61], OptionValue.of(logDir))
        // Custom option text is merged after the computed properties, so it is applied last.
        if (stepSettings.c().isNotEmpty()) {
            val customOptions = VmOptionsFile.READER.fromString(stepSettings.c())
            vmoptions.merge(customOptions)
        }
        vmoptions.save(toolboxDir)
        return changedStep
    }

    override fun validateCommand(
        stage: Stage,
        item: ToolboxItem,
        step: InstallStep,
        executable: Artifact,
        tempDir: File,
        logDir: File
    ): Artifact {
        // Only artifacts that carry non-empty option text get a settings file; every other
        // artifact is returned as it came in.
        val stdinData = executable.b()?.c()
        if (stdinData.isNullOrEmpty()) return executable
        var changedExecutable = executable
        val toolboxDir: File
        // This is the same path choice as validateStep, but the entries are recorded in the
        // artifact's map and the new path uses a different suffix.
        if (executable.c().containsKey(ItemFiles.toolboxDir)) {
            toolboxDir = File(executable.c().getValue(ItemFiles.toolboxDir))
        } else {
            toolboxDir = tempDir.resolveChild(item.d() + strings[41])
            val lockFile = ItemFiles.getLockFile(item as ItemFile)
            if (lockFile.exists()) {
                lockFile.copyTo(toolboxDir)
            }
            val key = step.f()?.d()
            if (key != null) {
                changedExecutable = changedExecutable.a(key to toolboxDir.absolutePath)
            }
            changedExecutable = changedExecutable.a(ItemFiles.toolboxDir to toolboxDir.absolutePath)
        }
        val vmoptions = VmOptionsFile.READER.fromFile(toolboxDir)
        val customOptions = VmOptionsFile.READER.fromString(stdinData)
        vmoptions.merge(customOptions)
        // Proxy options are written after the merge and before the single save.
        helper.writeProxyOptions(vmoptions, executor, item)
        vmoptions.save(toolboxDir)
        return changedExecutable
    }

    override fun onStepCompleted(stage: Stage, item: ToolboxItem, step: InstallStep, tempDir: File, logDir: File) {
        // The two info lines bracket the output even when the log file is missing. Each existing
        // line is trimmed and prefixed with the step's b() header.
        val logFile =  logDir.resolveChild(strings[52])
        Logger.info(logFile.name + strings[39])
        if (logFile.exists()) {
            val header = step.b()
            for (line in logFile.readLines()) {
                Logger.a(header + strings[47] + line.trim())
            }
        }
        Logger.info(logFile.name + strings[12])
    }

    /**
     * Returns at once when the item has no current version. Otherwise it moves old files, takes a
     * one-time backup, and then tries lock-file sources in order, stopping at the first that
     * applies.
     */
    fun applyItem(item: ToolboxItem, previousItem: ToolboxItem?) {
        if (item.a().O() == null) return
        copyFiles(item.l())
        prepareBackup(item)
        val userVmOptionsFile= ItemFiles.getLockFile(item as ItemFile)
        try {
            // An existing lock file is kept as is, but the finally block still passes it to
            // helper.updateItem.
            if (userVmOptionsFile.exists()) {
                Logger.a(strings[54] + userVmOptionsFile)
                return
            }
            
            if (previousItem != null) {
                // Previous version of the same item
                val prevUserVmOptions = ItemFiles.getLockFile(previousItem as ItemFile)
                if (prevUserVmOptions.exists()) {
                    copyFromPrevious(previousItem, item)
                    return
                }
            }

            // Other known versions of the same item
            val lastItemVersion = findCandidates(item).firstOrNull { (ItemFiles.getLockFile(it as ItemFile)).exists() }
            // The first candidate, in the order that findCandidates returns, whose lock file
            // exists is copied.
            if (lastItemVersion != null) {
                copyFromPrevious(lastItemVersion, item)
                return
            }

            // Main installation of the same item
            val itemInstallPath = item.resolveInstallPath()
            // When the install path is empty, resolveInstallPath returns null and this source is
            // skipped.
            if (itemInstallPath != null) {
                val installDir = File(itemInstallPath)
                if (installDir.exists()) {
                    copyVmOptions(itemInstallPath, item)
                    return
                }
            }
            // Reached only when no other source was found.
            helper.replaceItemFile(item, executor)
        } finally {
            // Runs on every exit path, including the early returns, whenever a lock file exists by
            // then.
            if (userVmOptionsFile.exists()) {
                helper.updateItem(item, executor)
            }
        }
    }
    
    private fun ToolboxItem.resolveInstallPath(): String? {
        // Without a current version, ErrorReporter.error is called instead of returning null.
        val currentVersion = a().O() ?: ErrorReporter.error(strings[9])
        val installPath = currentVersion.b()
        if (installPath.isEmpty()) {
            return null
        } else {
            return installPath.replaceSeparators()
        }
    }

    private fun findCandidates(item: ToolboxItem): List<ToolboxItem> {
        // Keeps items with the same k() for which it.a(item) is false. The result then goes
        // through context.a(item.k()).b, and applyItem scans that output in order.
        val result = itemRepository.b().filter { it.k() == item.k() && !(it.a(item)) }
        return context.a(item.k()).b(result)
    }

    private fun copyFiles(installDir: String) {
        // Runs only when AppEnvironment.instance.j() is true. Each file matched by
        // SuffixFileFilter is moved to its name without the extension, so name.ext becomes name. A
        // failure is logged and the loop goes on to the next file.
        if (AppEnvironment.instance.j()) {
            val option = File(installDir, strings[73])
            option.listFiles(SuffixFileFilter.instance as FileFilter)
                ?.forEach { oldFile ->
                    val backupFile = File(option, oldFile.nameWithoutExtension)
                    Logger.b(strings[68] + oldFile + strings[11] + backupFile)
                    try {
                        moveTo(oldFile, backupFile)
                    } catch (e: Throwable) {
                        Logger.error(e, strings[65] + oldFile + strings[25] + backupFile)
                    }
                }
        }
    }

    fun copyFromPrevious(previousItem: ToolboxItem, item: ToolboxItem) {
        val lockFile = ItemFiles.getLockFile(item as ItemFile)
        
        val prevUserVmOptions = ItemFiles.getLockFile(previousItem as ItemFile)
        // The previous content is read before the copy so it can be logged if a migration follows.
        val prevUserContentBefore = prevUserVmOptions.readText(AppEnvironment.instance.o())
        
        
        val itemVersion = item.a().O()
        if (itemVersion == null) {
            Logger.b(strings[10])
            return
        }
        val prevItemVersion = previousItem.a().O()
        if (prevItemVersion == null) {
            Logger.b(strings[60])
            return
        }
        if (!prevUserVmOptions.exists()) {
            Logger.b(strings[16] + prevUserVmOptions)
            return
        }

        try {
            // Any failure, including an existing target that copyTo will not overwrite, falls back
            // to replaceItemFile and ends the method.
            prevUserVmOptions.copyTo(lockFile)
            Logger.info(strings[27] + prevUserVmOptions + strings[13] + lockFile)
        } catch (e: Throwable) {
            Logger.error(e, strings[44] + prevUserVmOptions + strings[46] + lockFile + strings[63])
            helper.replaceItemFile(item, executor)
            
            return
        }

        val fromReleaseId = prevItemVersion.a()
        val toReleaseId = itemVersion.a()
        // Migration runs only between different release ids. When the ids are equal, the copied
        // file is kept exactly as copied.
        if (fromReleaseId != toReleaseId) {
            Logger.info(strings[20] + lockFile)
            Logger.info(strings[14] + prevUserContentBefore + strings[2])
            Logger.info(strings[3] + fromReleaseId + strings[49])
            Logger.info(strings[4] + toReleaseId + strings[49])
            try {
                // If migration fails, the method falls back to replaceItemFile, and the charset
                // check below still runs.
                helper.applyProxyOptions(lockFile, fromReleaseId, toReleaseId)
            } catch (e: Throwable) {
                Logger.error(
                    e,
                    strings[1] + lockFile + strings[31] + fromReleaseId + strings[28] + toReleaseId + strings[53] + e.message
                )
                helper.replaceItemFile(item, executor)
            }
            // Check that the file still reads in the configured charset
            val actionMessage = strings[40]
            try {
                // The text read here is discarded; only whether reading throws matters. A failure
                // is reported with its cause.
                lockFile.readText(AppEnvironment.instance.o())
            } catch (e: Throwable) {
                ErrorReporter.error(actionMessage + strings[50] + e.message, e)
            }
        }
    }

    fun copyVmOptions(userVmOptionsPath: String, item: ToolboxItem) {
        val lockFile = ItemFiles.getLockFile(item as ItemFile)
        // The old lock file is deleted first so the non-overwriting copy below can succeed.
        lockFile.delete()
        Logger.info(strings[19] + userVmOptionsPath + strings[70] + lockFile)
        try {
            File(userVmOptionsPath).copyTo(lockFile, overwrite = false)
        } catch (e: Throwable) {
            Logger.error(e, strings[37] + userVmOptionsPath + strings[46] + lockFile + strings[8] + e.message + strings[5])
            helper.replaceItemFile(item, executor)
        }
    }

    /**
     * A marker file in the install directory's parent limits the backup to one per parent. The
     * marker is written before the backup, so a backup that fails is not tried again. Both
     * failures are logged, not thrown.
     */
    fun prepareBackup(item: ToolboxItem) {
        val itemInstallPath = item.resolveInstallPath() ?: return
        val installDir = File(itemInstallPath)
        if (!installDir.exists()) return
        val parentDir = installDir.parentFile
        val backupFile = parentDir.resolveChild(strings[51])
        if (backupFile.exists()) {
            Logger.a(strings[55] + backupFile + strings[58])
            return
        }
        val backupFileActionDescription = strings[29]
        try {
            backupFile.writeText("")
        } catch (e: Throwable) {
            Logger.error(e, backupFileActionDescription + e.message)
        }

        val fileToBackupActionDescription = strings[15] + itemInstallPath + strings[6]
        try {
            ItemFiles.createBackup(installDir, BackupFilter.instance)
        } catch (e: Throwable) {
            Logger.error(e, fileToBackupActionDescription + e.message)
        }
    }

    /**
     * Removes the item's lock file, but only when it is a regular file.
     */
    fun deleteDirectory(item: ItemFile) {
        val lockFile = ItemFiles.getLockFile(item)
        if (lockFile.isFile) {
            lockFile.delete()
        }
    }

    fun deleteFile(item: ItemFile)  {
        // The backup is removed recursively, so a directory backup goes with all its contents.
        val backupFile = ItemFiles.backupFileOf(item)
        if (backupFile.exists()) {
            backupFile.deleteRecursively()
        }
    }

    /**
     * A property already present in the options file wins, even if its path does not exist. The
     * version's own file is used only when it exists, and null means neither source applied.
     */
    fun getResourceFile(item: ToolboxItem, vmoptions: VmOptionsFile, systemProperty: String): File? {
        val fromVmoptions = vmoptions.getProperty(systemProperty)
        if (fromVmoptions != null) {
            return File(fromVmoptions)
        }
        val itemVersion = item.a().O()
        if (itemVersion != null) {
            val fromItemVersion = itemVersion.a(systemProperty)
            if (fromItemVersion != null && fromItemVersion.exists()) {
                return fromItemVersion
            }
        }
        return null
    }

    companion object {
        // Strings are kept encoded and decoded once when the class is loaded
        private val strings: Array<String> = run {
            // There are 74 slots. count advances once per decoded chunk, and the unchecked cast
            // below relies on every slot being filled.
            val decoded = arrayOfNulls<String>(74)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u0007'
            var offset = -1
            outer@ while (true) {
                var key = 49
                offset++
                var chunk = data.substring(offset, offset + chunkLength.code)
                var state = -1
                while (true) {
                    val value = decode(key, toChars(chunk))
                    when (state) {
                        0 -> {
                            decoded[count++] = value
                            offset += chunkLength.code
                            if (offset < length) {
                                chunkLength = data[offset]
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            decoded[count++] = value
                            offset += chunkLength.code
                            if (offset < length) {
                                chunkLength = data[offset]
                                continue@outer
                            }
                            data = ""
                            length = "".length
                            chunkLength = '\u0014'
                            offset = -1
                        }
                    }
                    key = 47
                    offset++
                    chunk = data.substring(offset, offset + chunkLength.code)
                    state = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        /**
         * One helper, built with null, is shared by all instances and by every override above.
         */
        val helper: ItemVmoptionsInstaller = ItemVmoptionsInstaller(null)

        /**
         * A chunk of one character gets an extra XOR with 0x14 before decode. Longer chunks pass
         * through unchanged.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x14).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask picked by index mod 7; for example, index 8
         * uses mask 91. XOR is its own inverse, and the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 40
                    1 -> 91
                    2 -> 58
                    3 -> 44
                    4 -> 38
                    5 -> 60
                    else -> 20
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
