/*
 * Sets up an installed item's vmoptions file and keeps it in step with the item's lifecycle. On
 * add or update, installItem seeds the file from the first source it finds, then hands the item to
 * the shared VmOptionsUpdater. During install, prepareStep and prepareCommand work on a temporary
 * copy of the options in tempDir. Both record that copy's path under FileOps.optionsKey(), so
 * later calls reuse it instead of copying again. Removal and feed changes delete the item's
 * backed-up vmoptions file and backup directory, and every message text is read by index from a
 * string table decoded once in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.InstallCommand
import com.jetbrains.toolbox.model.InstallStep
import com.jetbrains.toolbox.server.ProxyProvider
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Handles post-install setup, but also takes care of copying over the existing configuration from the previous
 * installation into the new installation.
 */
class ItemInstallHandler(private val settings: HistoryProvider, private val itemRepository: GroupedItems, private val taskQueue: ProxyProvider) : ItemHandler() {
    /**
     * Shared by all handler instances. The string table is initialized before helper because it is
     * declared first.
     */
    companion object {
        private val strings: Array<String> = decodeStrings()

        val helper = VmOptionsUpdater()

        // Decodes the class's string table from its two encoded blocks
        private fun decodeStrings(): Array<String> {
            // Both blocks write into one 74-slot table: the first starts at index 0 and the second
            // starts at the index the first returns. The unchecked cast does not check that every
            // slot was filled.
            val table = arrayOfNulls<String>(74)
            val next = decodeBlock("", '\u0003', 59, table, 0)
            decodeBlock("", '\u0002', 76, table, next)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each entry is prefixed by a char holding its length; the first length is given separately
        private fun decodeBlock(block: String, firstLength: Char, key: Int, table: Array<String?>, start: Int): Int {
            // Each pass decodes `length` chars and advances past them. At the end of the block it
            // returns the next free table index. Otherwise the following char gives the next
            // entry's length and is skipped.
            var index = start
            var length = firstLength.code
            var offset = 0
            while (true) {
                table[index++] = decode(key, unmask(block.substring(offset, offset + length)))
                offset += length
                if (offset >= block.length) {
                    return index
                }
                length = block[offset].code
                offset++
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with `key xor salt`, where the salt cycles through seven fixed values
         * by position modulo 7. Interning makes equal decoded strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 57
                    1 -> 103
                    2 -> 125
                    3 -> 36
                    4 -> 127
                    5 -> 103
                    else -> 65
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override val channelName: String
        get() = strings[32]

    /**
     * Removes the backed-up file before its directory, the reverse of onItemRemoved's order.
     */
    override fun onFeedItemChanged(itemFromFeed: BaseImageFeedItem) {
        deleteFile(itemFromFeed)
        deleteDirectory(itemFromFeed)
    }

    /**
     * The vmoptions file must be seeded before helper.installItem runs, and a newly added item has
     * no previous version to migrate from.
     */
    override suspend fun onItemAdded(item: ToolboxItem) {
        installItem(item, null)
        helper.installItem(item, null, taskQueue)
    }

    /**
     * Same sequence as onItemAdded, but `previous` lets installItem copy options from the older
     * version first.
     */
    override suspend fun onItemUpdated(item: ToolboxItem, previous: ToolboxItem) {
        installItem(item, previous)
        helper.installItem(item, previous, taskQueue)
    }

    override suspend fun onItemRemoved(item: ToolboxItem) {
        deleteDirectory(item)
        deleteFile(item)
    }

    override suspend fun onItemDeleted(item: ToolboxItem) {
    }

    override suspend fun onItemChanged(item: ToolboxItem) {
        helper.configureItem(item, taskQueue, true)
    }

    /**
     * Reuses the options path already stored on the step if there is one. Otherwise it copies the
     * item's current vmoptions into tempDir and stores that path under the config's variable name,
     * when set, and under optionsKey. Example: a step with no config gets only the optionsKey
     * variable and skips the block below.
     */
    override fun prepareStep(stage: InstallStage, item: ToolboxItem, step: InstallStep, tempDir: File, logsDir: File): InstallStep {
        val (resultStep, vmoptions) = if (step.variables().containsKey(FileOps.optionsKey())) {
            step to File(step.variables().getValue(FileOps.optionsKey()))
        } else {
            val file = FileUtils.resolveFile(tempDir, "${item.displayVersion}${strings[39]}")
            val optionsFile = FileOps.vmOptionsFile(item)

            if (optionsFile.exists()) {
                // The temp file must not exist yet: copyTo without overwrite throws when the
                // target exists. If the item has no vmoptions file, nothing is created here.
                optionsFile.copyTo(file)
            }

            val vmOptionsVariableName = step.config()?.variableName()
            val newStep = if (vmOptionsVariableName != null) {
                step.withVariable(vmOptionsVariableName to file.absolutePath)
            } else {
                step
            }

            newStep.withVariable(FileOps.optionsKey() to file.absolutePath) to
                    file
        }

        // Makes the step work on copies. Each configured file is copied into tempDir and its
        // option is repointed to the copy. Each configured directory is created empty under
        // tempDir, the logs option points at logsDir, and config content is merged last before
        // saving.
        step.config()?.let { config ->
            val vmoptionsFile = SettingsFile.read(vmoptions)

            for (option in config.files()) {
                val sourceFile = findFile(item, vmoptionsFile, option)
                // fail must not return, because the next line dereferences sourceFile without a
                // null check.
                if (sourceFile == null) {
                    ErrorLogger.fail("${strings[34]}$option${strings[59]}${item.installPath}")
                }
                if (!sourceFile.exists()) {
                    ErrorLogger.fail("${strings[11]}$sourceFile${strings[36]}")
                }
                Logger.a("${step.name()}${strings[69]}$sourceFile${strings[57]}$tempDir")
                val targetFile = FileUtils.resolveFile(tempDir, option)
                FileUtils.copyTree(sourceFile, targetFile)
                vmoptionsFile.setOption(option, VmOptionsSynchronizer.toAbsolutePath(targetFile))
            }

            for (dir in config.dirs()) {
                val targetDir = FileUtils.resolveFile(tempDir, dir)
                targetDir.mkdirs()
                vmoptionsFile.setOption(dir, VmOptionsSynchronizer.toAbsolutePath(targetDir))
            }

            vmoptionsFile.setOption(strings[58], VmOptionsSynchronizer.toAbsolutePath(logsDir))

            if (config.content().isNotEmpty()) {
                vmoptionsFile.merge(SettingsFile.parse(config.content()))
            }

            // Saved to the same path the returned step carries in its variables.
            vmoptionsFile.save(vmoptions)
        }

        return resultStep
    }

    /**
     * Returns the command unchanged unless its config has non-empty content. Otherwise it finds or
     * creates the temp options file as prepareStep does, merges the content, applies proxy options
     * and saves.
     */
    override fun prepareCommand(stage: InstallStage, item: ToolboxItem, step: InstallStep, command: InstallCommand, tempDir: File, logsDir: File): InstallCommand {
        return command.config()?.content()
            ?.takeIf { it.isNotEmpty() }
            ?.let { newContent ->
                val (resultCommand, vmoptionsFile) = if (command.variables().containsKey(FileOps.optionsKey())) {
                    command to File(command.variables().getValue(FileOps.optionsKey()))
                } else {
                    val file = FileUtils.resolveFile(tempDir, "${item.displayVersion}${strings[66]}")
                    val optionsFile = FileOps.vmOptionsFile(item)
                    if (optionsFile.exists()) {
                        optionsFile.copyTo(file)
                    }

                    // The variable name comes from the step's config, not the command's.
                    val vmOptionsVariableName = step.config()?.variableName()
                    val newStep = if (vmOptionsVariableName != null) {
                        command.withVariable(vmOptionsVariableName to file.absolutePath)
                    } else {
                        command
                    }

                    newStep.withVariable(FileOps.optionsKey() to file.absolutePath) to
                            file
                }

                val existingContent = SettingsFile.read(vmoptionsFile)
                existingContent.merge(SettingsFile.parse(newContent))
                helper.applyProxyOptions(existingContent, taskQueue, item)
                existingContent.save(vmoptionsFile)
                resultCommand
            } ?: command
    }

    /**
     * Copies each line of a log file in logsDir into the log, trimmed and prefixed with the step
     * name. The two banner lines are logged even when the file is missing.
     */
    override fun afterStep(stage: InstallStage, item: ToolboxItem, step: InstallStep, tempDir: File, logsDir: File) {
        val logFile = FileUtils.resolveFile(logsDir, strings[3])

        Logger.info("${logFile.name}${strings[17]}")
        if (logFile.exists()) {
            val stepName = step.name()
            logFile.readLines().forEach {
                Logger.a("$stepName${strings[70]}${it.trim()}")
            }
        }
        Logger.info("${logFile.name}${strings[46]}")
    }

    /**
     * Does nothing when the item has no icon. Extra files are migrated and the backup prepared
     * before the sources are tried in order: an existing file is kept, then the previous version's
     * file, then the first matching item's file, then the user path, and otherwise proxy defaults.
     */
    fun installItem(item: ToolboxItem, previousVersion: ToolboxItem?) {
        item.baseItem.icon()
                ?.let {
                    // Migrate any extra files before writing the new vmoptions
                    migrateFiles(item.installPath)
                    prepareBackup(item)

                    val vmOptionsFile = FileOps.vmOptionsFile(item)
                    try {
                        if (vmOptionsFile.exists()) {
                            Logger.a("${strings[20]}$vmOptionsFile")
                            // This return leaves installItem, but the finally block still runs, so
                            // the existing file is still configured.
                            return
                        }

                        if (previousVersion != null && FileOps.vmOptionsFile(previousVersion).exists()) {
                            applyVersionChange(previousVersion, item)
                            return
                        }

                        // The return inside forEach is non-local: it leaves installItem after the
                        // first matching item that has a vmoptions file.
                        findMatchingItems(item).forEach { matchingItem ->
                            if (FileOps.vmOptionsFile(matchingItem).exists()) {
                                applyVersionChange(matchingItem, item)
                                return
                            }
                        }

                        val userVmOptions = getTargetPath(item)

                        if (userVmOptions != null && File(userVmOptions).exists()) {
                            copyVmOptions(userVmOptions, item)
                            return
                        }

                        helper.applyProxySettings(item, taskQueue)
                    } finally {
                        // Runs on every exit path, but configures only when one of the branches
                        // left a file in place.
                        if (vmOptionsFile.exists()) {
                            helper.configureItem(item, taskQueue)
                        }
                    }
                }
    }

    /**
     * Returns null for an empty icon path; otherwise it returns the path with normalized
     * separators.
     */
    private fun getTargetPath(item: ToolboxItem): String? {
        val icon = item.baseItem.icon() ?: ErrorLogger.fail(strings[12])
        val targetPath = icon.path()
        if (targetPath.isEmpty()) {
            return null
        }

        return FileUtils.normalizeSeparators(targetPath)
    }

    /**
     * Keeps secondary items in the same channel with a different install path, then filters them
     * through that channel's history. The resulting order decides which item installItem copies
     * from.
     */
    private fun findMatchingItems(item: ToolboxItem): List<ToolboxItem> {
        return itemRepository.secondaryItems()
                .filter {
                    it.channel == item.channel && !it.hasSameInstallPath(item)
                }
                .let {
                    settings.getHistory(item.channel).filterItems(it)
                }
    }

    /**
     * Windows only. A missing directory makes listFiles return null, so nothing happens. Each
     * filtered file is renamed to its name without its last extension, so "a.b.c" becomes "a.b". A
     * failed move is logged and the loop goes on.
     */
    private fun migrateFiles(installDir: String) {
        if (Settings.isWindows) {
            val migrationDir = File(installDir, strings[15])
            migrationDir.listFiles(FileFilters.filter)
                    ?.forEach { current ->
                        val newFile = File(migrationDir, current.nameWithoutExtension)

                        Logger.b("${strings[51]}$current${strings[47]}$newFile")
                        try {
                            FileUtils.moveFile(current, newFile)
                        } catch (e: Throwable) {
                            Logger.error(e, "${strings[44]}$current${strings[60]}$newFile")
                        }
                    }
        }
    }

    /**
     * Copies the old options to the new location, then merges them via helper only when the base
     * versions differ. A failed copy falls back to proxy settings and stops. A failed merge falls
     * back to proxy settings but still reaches the readability check.
     */
    fun applyVersionChange(previousVersion: ToolboxItem, currentVersion: ToolboxItem) {
        val newTargetVmOptions = FileOps.vmOptionsFile(currentVersion)
        val oldVmOptions = FileOps.vmOptionsFile(previousVersion)
        val oldVmOptionsContent = oldVmOptions.readText(Settings.charset)

        val currentBaseVersion = currentVersion.baseItem.icon() ?: run {
            Logger.b(strings[2])
            return
        }
        val previousBaseVersion = previousVersion.baseItem.icon() ?: run {
            Logger.b(strings[28])
            return
        }

        if (!oldVmOptions.exists()) {
            Logger.b("${strings[64]}$oldVmOptions")
            return
        }

        try {
            // Throws if the target exists; installItem calls this only after finding that the new
            // file is absent.
            oldVmOptions.copyTo(newTargetVmOptions)
            Logger.info("${strings[67]}$oldVmOptions${strings[4]}$newTargetVmOptions")
        } catch (e: Throwable) {
            Logger.error(e, "${strings[61]}$oldVmOptions${strings[52]}$newTargetVmOptions${strings[14]}")
            helper.applyProxySettings(currentVersion, taskQueue)
            return
        }

        val previousVersionNumber = previousBaseVersion.version()
        val currentVersionNumber = currentBaseVersion.version()

        if (previousVersionNumber != currentVersionNumber) {
            Logger.info("${strings[73]}$newTargetVmOptions")
            Logger.info("${strings[38]}$oldVmOptionsContent${strings[24]}")
            Logger.info("${strings[37]}$previousVersionNumber${strings[0]}")
            Logger.info("${strings[35]}$currentVersionNumber${strings[0]}")
            try {
                helper.mergeVmoptions(newTargetVmOptions, previousVersionNumber, currentVersionNumber)
            } catch (e: Throwable) {
                Logger.error(e, "${strings[41]}$newTargetVmOptions${strings[56]}$previousVersionNumber${strings[49]}$currentVersionNumber${strings[48]}${e.message}")
                helper.applyProxySettings(currentVersion, taskQueue)
            }

            val readFailureMessage = strings[62]
            try {
                // The text is discarded: this only proves the merged file can still be read, and
                // fails hard otherwise.
                newTargetVmOptions.readText(Settings.charset)
            } catch (e: Throwable) {
                ErrorLogger.fail("$readFailureMessage${strings[1]}${e.message}", e)
            }
        }
    }

    fun copyVmOptions(userVmOptionsPath: String, item: ToolboxItem) {
        val vmOptions = FileOps.vmOptionsFile(item)
        // Deleted first because copyTo does not overwrite an existing target.
        vmOptions.delete()

        Logger.info("${strings[43]}$userVmOptionsPath${strings[18]}$vmOptions")
        try {
            File(userVmOptionsPath).copyTo(vmOptions)
        } catch (e: Throwable) {
            Logger.error(e, "${strings[16]}$userVmOptionsPath${strings[52]}$vmOptions${strings[27]}${e.message}${strings[71]}")
            helper.applyProxySettings(item, taskQueue)
        }
    }

    /**
     * Runs at most once per directory: the marker in the user vmoptions' parent directory makes
     * later calls return early. The marker is written before the cleanup, so a failed cleanup is
     * not retried. Both failures are logged, not thrown.
     */
    fun prepareBackup(item: ToolboxItem) {
        val targetPath = getTargetPath(item) ?: return
        val originVmOptionsFile = File(targetPath)
        if (!originVmOptionsFile.exists()) {
            return
        }

        val backupDir = originVmOptionsFile.parentFile
        val markerFile = FileUtils.resolveFile(backupDir, strings[10])

        if (markerFile.exists()) {
            Logger.a("${strings[53]}$markerFile${strings[13]}")
            return
        }

        val markerFailureMessage = strings[7]
        try {
            markerFile.writeText("")
        } catch (e: Throwable) {
            Logger.error(e, "$markerFailureMessage${e.message}")
        }

        val cleanupFailureMessage = "${strings[50]}$targetPath${strings[72]}"
        try {
            FileOps.processFile(originVmOptionsFile, ConfigKeyRemover)
        } catch (e: Throwable) {
            Logger.error(e, "$cleanupFailureMessage${e.message}")
        }
    }

    fun deleteFile(item: BaseImageFeedItem) {
        val backedUpVmOptions = FileOps.vmOptionsFile(item)

        // Deletes only regular files; a directory at this path is left alone.
        if (backedUpVmOptions.isFile) {
            backedUpVmOptions.delete()
        }
    }

    fun deleteDirectory(item: BaseImageFeedItem) {
        val backupDir = FileOps.backupDir(item)

        if (backupDir.exists()) {
            backupDir.deleteRecursively()
        }
    }

    /**
     * An explicit option value wins and is returned even if no file exists there; prepareStep then
     * fails on its exists check. Otherwise the icon's file is used only if it exists, and null
     * means neither source applies.
     */
    fun findFile(item: ToolboxItem, vmoptions: SettingsFile, name: String): File? {
        vmoptions.getOption(name)?.let {
            return File(it)
        }

        item.baseItem.icon()?.let {
            val path = it.fileFor(name)
            if (path?.exists() == true) {
                return path
            }
        }

        return null
    }
}
