/*
 * Keeps a per-item VM options file in step with install-pipeline events and prepares it for each
 * step and command. On add or change, installItem fills the item's staging file from the first
 * source that exists: the staging file itself, the previous version's file, another item on the
 * same channel, or the user's VM options file. Failing those, it falls back to
 * fileOps.reinstallItem, then refreshes the result. prepareStep and prepareCommand copy that
 * staging file into the temp directory, record the copy's path as a property on the returned step
 * or command, and write their entries into the copy. Removal and feed-item preparation delete the
 * staging file and its copy, and onStepExecuted echoes a log file from the logs directory into the
 * logger.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Command
import com.jetbrains.toolbox.model.Step
import com.jetbrains.toolbox.httpserver.AppSettings
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Prepares the VM options file of installed items for their steps and commands.
 */
class ItemInstaller(
    private val settings: ItemStore,
    private val itemStore: ItemRegistry,
    private val callbacks: AppSettings
) : InstallPipelineHook() {

    @Suppress("UNCHECKED_CAST")
    companion object {

        /**
         * Lookup table filled once by the init block below; the file names and log texts used in
         * this class are read from it by index.
         */
        private val strings: Array<String>

        // Decodes the string table from its packed form.
        init {
            val decoded = arrayOfNulls<String>(74)
            var count = 0
            var blob = ""
            var blobLength = "".length
            var chunkLength = '!'.code
            var pos = -1
            // Chunks are length-prefixed: the character at pos gives the length of the chunk that
            // follows. The first blob's chunks are decoded with key 63. Once it is used up, the
            // second blob is read the same way with key 101 (part == 0), and the loop ends when
            // that blob is used up too.
            outer@ while (true) {
                var key = 63
                pos++
                var chunk = blob.substring(pos, pos + chunkLength)
                var part = -1
                while (true) {
                    decoded[count++] = decode(key, toChars(chunk))
                    pos += chunkLength
                    if (part == 0) {
                        if (pos >= blobLength) {
                            break@outer
                        }
                        chunkLength = blob[pos].code
                    } else {
                        if (pos < blobLength) {
                            chunkLength = blob[pos].code
                            continue@outer
                        }
                        blob = ""
                        blobLength = "".length
                        chunkLength = '\t'.code
                        pos = -1
                    }
                    key = 101
                    pos++
                    chunk = blob.substring(pos, pos + chunkLength)
                    part = 0
                }
            }
            // The unchecked cast assumes every one of the 74 slots was filled by the loop above.
            strings = decoded as Array<String>
        }

        /**
         * Exposed as a static Java field and shared by all instances; every install, reinstall,
         * merge, refresh and option adjustment in this class goes through it.
         */
        @JvmField
        val fileOps = VmOptionsManager()

        /**
         * Copies the chunk into a mutable array; a one-character chunk gets an extra XOR with 0x76
         * before decode runs.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        /**
         * XORs each character with key xor a mask that cycles through seven values by index. For
         * example, index 9 uses mask 44 (9 % 7 = 2), so with key 63 that character is XORed with
         * 63 xor 44 = 19. Interning makes equal results share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 83
                    1 -> 70
                    2 -> 44
                    3 -> 120
                    4 -> 108
                    5 -> 103
                    else -> 118
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override val stepName: String
        get() = strings[58]

    /**
     * Clears both the staging file and its staging copy for a feed item.
     */
    override fun onFeedItemPrepared(item: BaseImageFeedItem) {
        deleteFile(item)
        deleteDirectory(item)
    }

    /**
     * installItem fills the staging file with no previous version to copy from, and
     * fileOps.installItem then runs with the same null previous item.
     */
    override suspend fun onItemAdded(item: InstalledItem) {
        installItem(item, null)

        fileOps.installItem(item, null, callbacks)
    }

    /**
     * Same two-phase order as onItemAdded, but the previous version can supply the starting file.
     */
    override suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem) {
        installItem(item, previous)

        fileOps.installItem(item, previous, callbacks)
    }

    override suspend fun onItemRemoved(item: InstalledItem) {
        deleteDirectory(item)
        deleteFile(item)
    }

    override suspend fun onItemFinished(item: InstalledItem) {
    }

    /**
     * Unlike the refresh in installItem's finally block, this passes true as the third argument.
     */
    override suspend fun onItemFailed(item: InstalledItem) {
        fileOps.refreshItem(item, callbacks, true)
    }

    override fun prepareStep(
        stage: InstallStage,
        item: InstalledItem,
        step: Step,
        tempDir: File,
        logsDir: File
    ): Step {
        // A non-null value makes each loop in this method stop after its first entry.
        val flags = DebugFlags.current()
        val k = step.getConfig()

        // Use the file already set on the step, otherwise a copy of the staged file in the temp directory.
        val (modifiedStep, configFile) = if (step.getProperties().containsKey(FileUtils.getBasePath())) {
            Pair(step, File(step.getProperties().getValue(FileUtils.getBasePath())))
        } else {
            // The copy is named after the item's location plus the suffix from slot 21, inside
            // tempDir.
            val persistentPreviousFile = FileUtils2.resolveChild(
                tempDir,
                item.getLocation() + strings[21]
            )
            val applicativePreviousFile = FileUtils.getStagingFile(item)
            // The path is recorded on the step even when no staging file existed and nothing was
            // copied.
            if (applicativePreviousFile.exists())
                applicativePreviousFile.copyTo(persistentPreviousFile)

            val k1 = step.getConfig()
            // When the step config names a path property, it is pointed at the same copy as the
            // base-path property set next.
            val modified =
                k1?.getPathProperty()?.let { step.withProperty(it to persistentPreviousFile.absolutePath) }
                    ?: step
            val e = modified.withProperty(FileUtils.getBasePath() to persistentPreviousFile.absolutePath)

            Pair(e, persistentPreviousFile)
        }

        // Without step config, only the property changes are returned and the copied file is not
        // rewritten.
        if (k == null)
            return modifiedStep

        val config = ConfigFile.load(configFile)
        // For each listed file, its current location is resolved (option override first, then the
        // descriptor default) and copied under tempDir at the same relative path. The option is
        // then pointed at the copy.
        for (relative in k.getFiles()) {
            val launcherConfig = getItemPath(item, config, relative)
            if (launcherConfig == null) {
                // fatalError returns Nothing, which is what lets launcherConfig be used as
                // non-null after this check.
                Dialogs.fatalError(
                    strings[68] + relative + strings[29] + item.getInstallPath()
                )
            }
            if (!launcherConfig.exists()) {
                Dialogs.fatalError(strings[8] + launcherConfig + strings[32])
            }
            Logger.a(
                step.getId() + strings[25] + launcherConfig + strings[24] + tempDir
            )
            val target =
                FileUtils2.resolveChild(tempDir, relative)
            launcherConfig.copyTree(target)

            config.set(relative, VmOptionsSynchronizer.pathHelper.toOptionValue(target))
            if (flags != null) {
                break
            }
        }
        // Listed directories are created empty under tempDir rather than copied, and their options
        // point there.
        for (relative in k.getDirectories()) {
            val directory = FileUtils2.resolveChild(
                tempDir,
                relative
            )
            directory.mkdirs()
            config.set(relative, VmOptionsSynchronizer.pathHelper.toOptionValue(directory))
            if (flags != null) {
                break
            }
        }
        // The option from slot 45 points at logsDir, the same directory onStepExecuted reads its
        // log file from.
        config.set(
            strings[45], VmOptionsSynchronizer.pathHelper.toOptionValue(logsDir)
        )
        // Extra option text from the step config is parsed and merged in after the path entries
        // above.
        if (k.getOptions().isNotEmpty()) {
            config.merge(
                ConfigFile.parse(k.getOptions())
            )
        }
        // This saves to the temp copy, or to whatever file the base-path property already named.
        config.save(configFile)

        return modifiedStep
    }

    override fun prepareCommand(
        stage: InstallStage,
        item: InstalledItem,
        step: Step,
        command: Command,
        tempDir: File,
        logsDir: File
    ): Command {
        val modifiedCommand = command
        val k = modifiedCommand.getConfig()
        val options = k?.getOptions()

        // Commands without option text come back unchanged, and no temp copy is made.
        if (options.isNullOrEmpty()) {
            return modifiedCommand
        }

        // Use the file already set on the command, otherwise a copy of the staged file in the temp directory.
        val (newCommand, newConfig) = if (modifiedCommand.getProperties()
                .containsKey(FileUtils.getBasePath())
        ) {
            Pair(command, File(modifiedCommand.getProperties().getValue(FileUtils.getBasePath())))
        } else {
            val persistentPreviousFile = FileUtils2.resolveChild(
                tempDir,
                item.getLocation() + strings[69]
            )
            val applicativePreviousFile = FileUtils.getStagingFile(item)
            if (applicativePreviousFile.exists())
                applicativePreviousFile.copyTo(persistentPreviousFile)

            // The path property name comes from the step's config, not the command's.
            val k1 = step.getConfig()
            val modified =
                k1?.getPathProperty()?.let { modifiedCommand.withProperty(it to persistentPreviousFile.absolutePath) }
                    ?: modifiedCommand
            val e = modified.withProperty(FileUtils.getBasePath() to persistentPreviousFile.absolutePath)

            Pair(e, persistentPreviousFile)
        }

        val config = ConfigFile.load(newConfig)
        config.merge(
            ConfigFile.parse(
                options
            )
        )
        // fileOps adjusts the merged options for this item before they are written back.
        fileOps.applyItemOptions(config, callbacks, item)
        config.save(newConfig)

        return newCommand
    }

    override fun onStepExecuted(
        stage: InstallStage,
        item: InstalledItem,
        step: Step,
        tempDir: File,
        logsDir: File
    ) {
        val flags = DebugFlags.current()
        // The log file name comes from slot 19 inside logsDir; the two info lines bracket its
        // echoed contents.
        val logFile =
            FileUtils2.resolveChild(
                logsDir,
                strings[19]
            )
        Logger.info(logFile.name + strings[31])

        if (logFile.exists()) {
            val stepId = step.getId()
            // Each line is trimmed and prefixed with the step id; with debug flags set, only the
            // first line is echoed.
            for (line in logFile.readLines()) {
                Logger.a(stepId + strings[66] + line.trim())
                if (flags != null) {
                    break
                }
            }
        }
        Logger.info(logFile.name + strings[28])
    }

    fun installItem(item: InstalledItem, previous: InstalledItem?) {
        val flags = DebugFlags.current()
        // An item without a descriptor is skipped entirely, including migration and backup.
        item.baseItem.getDescriptor() ?: return

        migrateFiles(item.getInstallPath())

        // The backup step runs before any copy, so the user file is handled before it can serve as
        // a source.
        prepareBackup(item)

        val target = FileUtils.getStagingFile(item)

        // The finally block refreshes the staging file whenever it exists on exit, including after
        // each early return below.
        try {
            // An existing staging file is kept as is and takes priority over every other source.
            if (target.exists()) {
                Logger.a(strings[49] + target)
                return
            }

            // Copy from the previous item.
            if (previous != null && FileUtils.getStagingFile(previous)
                    .exists()
            ) {
                replaceItem(previous, item)
                return
            }

            // Copy from another installed item of the same channel.
            for (compatible in findCandidates(item)) {
                if (FileUtils.getStagingFile(
                        compatible
                    )
                        .exists()
                ) {
                    replaceItem(compatible, item)
                    return
                }
                if (flags != null) {
                    break
                }
            }

            // Copy the user VM options file of an existing installation.
            getUserVmOptionsPath(item)?.let { path ->
                if (File(path).exists()) {
                    copyVmOptions(
                        path,
                        item
                    )
                    return
                }
            }
            // Resort to default initialization.
            fileOps.reinstallItem(item, callbacks)
        } finally {
            if (target.exists()) {
                fileOps.refreshItem(item, callbacks)
            }
        }
    }

    /**
     * An empty path means there is no user file; otherwise invalid characters are replaced. A
     * missing descriptor is fatal.
     */
    private fun getUserVmOptionsPath(item: InstalledItem): String? {
        val kq1 = item.baseItem.getDescriptor()
            ?: Dialogs.fatalError(strings[40])
        val path = kq1.getVmOptionsPath()
        if (path.isEmpty()) {
            return null
        }
        return path.replaceInvalidChars()
    }

    /**
     * Collects items on the same channel, excluding the item itself; ordering is left to the
     * channel's settings. With debug flags set, the list holds at most one item.
     */
    private fun findCandidates(item: InstalledItem): List<InstalledItem> {
        val flags = DebugFlags.current()
        val compatible = ArrayList<InstalledItem>()
        for (candidate in itemStore.getItems()) {
            if (candidate.getChannel() == item.getChannel() && !candidate.isSameAs(item)) {
                compatible.add(candidate)
                if (flags != null) {
                    break
                }
            }
        }
        return settings.forChannel(item.getChannel()).sortCandidates(compatible)
    }

    private fun migrateFiles(installDir: String) {
        val flags = DebugFlags.current()
        // Runs only on Windows. Files in the slot-6 subdirectory that FileSuffixFilter accepts are
        // moved to the name given by g().
        if (Capabilities.isWindows()) {

            // Move the files accepted by the filter to their corrected names.
            val favoritesDir = File(
                installDir,
                strings[6]
            )
            for (badLegacyFile in favoritesDir.listFiles(
                FileSuffixFilter.instance
            ).orEmpty()) {
                val correctLegacyFile = File(
                    favoritesDir,
                    badLegacyFile.g()
                )
                Logger.b(
                    strings[65] + badLegacyFile + strings[70] + correctLegacyFile
                )
                // A failed move is logged, and the remaining files are still processed.
                try {
                    badLegacyFile.moveTo(correctLegacyFile)
                } catch (ex: Throwable) {
                    Logger.error(ex, strings[60] + badLegacyFile + strings[42] +
                            correctLegacyFile)
                }
                if (flags != null) {
                    break
                }
            }
        }
    }

    /**
     * Copies the previous item's staging file to this item's, then merges the difference between
     * the two descriptors' default VM options into the copy.
     */
    fun replaceItem(previousItem: InstalledItem, item: InstalledItem) {
        val fileManager = FileUtils.getStagingFile(item)

        val previousItemFile =
            FileUtils.getStagingFile(previousItem)
        val originalFile = previousItemFile.readText(Capabilities.getCharset())
        val descriptor = item.baseItem.getDescriptor()
        if (descriptor == null) {
            Logger.b(strings[3])
            return
        }

        val oldDescriptor = previousItem.baseItem.getDescriptor()
        if (oldDescriptor == null) {
            Logger.b(strings[20])
            return
        }

        if (!previousItemFile.exists()) {
            Logger.b(strings[7] + previousItemFile)
            return
        }

        // A failed copy falls back to reinstallItem and skips the merge.
        try {
            previousItemFile.copyTo(fileManager)
            Logger.info(strings[13] + previousItemFile + strings[52] + fileManager)
        } catch (e: Throwable) {
            Logger.error(e, strings[16] + previousItemFile + strings[39] + fileManager + strings[23])
            fileOps.reinstallItem(item, callbacks)
            return
        }

        val currentVmOptions = oldDescriptor.getDefaultVmOptions()
        val defaultVmOptions = descriptor.getDefaultVmOptions()
        // Identical defaults leave the copied file as it is.
        if (currentVmOptions != defaultVmOptions) {
            Logger.info(strings[57] + fileManager)
            Logger.info(strings[73] + originalFile + strings[50])
            Logger.info(strings[11] + currentVmOptions + strings[14])
            Logger.info(strings[54] + defaultVmOptions + strings[14])

            try {
                fileOps.mergeVmoptions(fileManager, currentVmOptions, defaultVmOptions)
            } catch (e: Throwable) {
                Logger.error(
                    e,
                    strings[43] + fileManager + strings[15] + currentVmOptions + strings[9] +
                            defaultVmOptions + strings[36] + e.message
                )
                // After a merge failure the file is reinitialised, and the read-back below still
                // runs.
                fileOps.reinstallItem(item, callbacks)
            }
            val mainWarning = strings[10]
            // The result is read back; a read failure is fatal and shows the message from slot 10.
            try {
                fileManager.readText(Capabilities.getCharset())
            } catch (e: Throwable) {
                Dialogs.fatalError(mainWarning + strings[46] + e.message, e)
            }
        }
    }

    fun copyVmOptions(userVmOptionsPath: String, item: InstalledItem) {
        val installedVmOptions =
            FileUtils.getStagingFile(item)

        // Deletes the old staging file first, because File.copyTo without overwrite throws when
        // the target already exists.
        installedVmOptions.delete()
        Logger.info(strings[51] + userVmOptionsPath + strings[27] + installedVmOptions)
        try {
            val existing = File(userVmOptionsPath)
            existing.copyTo(installedVmOptions)
        } catch (e: Throwable) {
            Logger.error(e, strings[62] + userVmOptionsPath + strings[39] + installedVmOptions +
                    strings[33] + e.message + strings[22])
            // On a copy failure the staging file is rebuilt from defaults instead.
            fileOps.reinstallItem(item, callbacks)
        }
    }

    fun prepareBackup(item: InstalledItem) {
        val userVmOptionsPath = getUserVmOptionsPath(item) ?: return
        val userVmOptions = File(userVmOptionsPath)
        if (!userVmOptions.exists()) {
            return
        }

        // Done only once; the marker file next to the user VM options file records it.
        val backupFile = FileUtils2.resolveChild(
            userVmOptions.parentFile,
            strings[0]
        )
        // The marker already exists, so the user file is left untouched.
        if (backupFile.exists()) {
            Logger.a(
                strings[56] + backupFile + strings[44]
            )
            return
        }

        try {
            // The marker is written before the rewrite, so a failed rewrite is not retried on
            // later calls.
            backupFile.a("")
        } catch (e: Throwable) {
            Logger.error(e, strings[59] + e.message)
        }

        try {
            // Passes each line through unchanged, so only the file's rewriting by FileUtils takes
            // effect.
            FileUtils.rewriteLines(userVmOptions) { it }
        } catch (e: Throwable) {
            Logger.error(
                e,
                strings[67] + userVmOptionsPath + strings[38] + e.message
            )
        }
    }

    fun deleteFile(item: BaseImageFeedItem) {
        val file = FileUtils.getStagingFile(item)
        // Only a regular file is deleted; a directory at that path is left alone.
        if (file.isFile) {
            file.delete()
        }
    }

    /**
     * Removes the staging copy when present.
     */
    fun deleteDirectory(item: BaseImageFeedItem) {
        val file = FileUtils.getStagingFileCopy(item)
        if (file.exists()) {
            file.h()
        }
    }

    /**
     * An option value for name wins and is returned without an existence check, which prepareStep
     * does itself. Otherwise the descriptor's file is returned only if it exists, and null means
     * neither source gave a usable file.
     */
    fun getItemPath(
        item: InstalledItem,
        vmoptions: ConfigFile,
        name: String
    ): File? {
        // Overrides.
        vmoptions.get(name)?.let {
            return File(it)
        }

        // Use item default path.
        val descriptor = item.baseItem.getDescriptor()
        val install = descriptor?.getFile(name)

        if (install != null && install.exists()) {
            return install
        }

        return null
    }
}
