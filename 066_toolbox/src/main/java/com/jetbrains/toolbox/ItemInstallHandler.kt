/*
 * Manages each item's options file, the one returned by getSiblingFile, across the stages of an
 * install pipeline. onStart and onUpdate call applyItem, which fills the item's file from the
 * first source that exists: the item's own file, the previous item's file, a matching item on the
 * same channel, the app's configured path, or freshly written defaults. prepareStep and
 * prepareCommand build a temporary options file in tempDir and point step or command variables at
 * it. They fill it with copied files, new directories, the logs directory, inline options or proxy
 * settings, then save it. afterStep echoes the step's log file into the logger, and titles, log
 * text and fixed file names all come from the strings table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.cache.ProxyResolver
import com.jetbrains.toolbox.serialization.InstallCommand
import com.jetbrains.toolbox.serialization.InstallStep
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * settings supplies the per-channel ordering used by findMatchingItems, and itemRepository
 * supplies every known item. resolver is passed to the calls that overwrite or refresh options,
 * add proxy options or apply the previous item.
 */
internal class ItemInstallHandler(
    private val settings: ItemRegistry2,
    private val itemRepository: ItemRepository,
    private val resolver: ProxyResolver
) : ItemStageHandler() {
    override fun getTitle(): String = strings[9]

    /**
     * Removes any leftover options file and item directory for a feed entry; each delete does
     * nothing when its target is absent.
     */
    override fun onFeedItem(baseImageFeedItem: BaseImageFeedItem) {
        deleteItemFile(baseImageFeedItem)
        deleteItemDirectory(baseImageFeedItem)
    }

    override suspend fun onStart(item: ImageFeedItem) {
        // null tells applyItem that there is no earlier version, so the previous item's file is
        // skipped as a source.
        applyItem(item, previous = null)
        item.applyPreviousItem(null, resolver)
    }

    override suspend fun onUpdate(item: ImageFeedItem, previous: ImageFeedItem) {
        // previous is the second source tried in applyItem, after the item's own options file, and
        // is also handed to applyPreviousItem.
        applyItem(item, previous)
        item.applyPreviousItem(previous, resolver)
    }

    override suspend fun onRemove(item: ImageFeedItem) {
        deleteItemDirectory(item)
        deleteItemFile(item)
    }

    /**
     * Cancelling leaves every file as it is.
     */
    override suspend fun onCancel(item: ImageFeedItem) = Unit

    override suspend fun onError(item: ImageFeedItem) {
        // After a failed stage the options file is refreshed with the flag set to true, while
        // applyItem calls refreshVmoptions with the default.
        item.refreshVmoptions(resolver, true)
    }

    /**
     * If the step already has a vmOptionsBasePath variable, that path is reused and the step is
     * returned unchanged. Otherwise a new file in tempDir is seeded from the item's options file.
     * It is registered under the config's variableName, when one is set, and under
     * vmOptionsBasePath.
     */
    override fun prepareStep(
        stage: InstallStage,
        item: ImageFeedItem,
        step: InstallStep,
        tempDir: File,
        logsDir: File
    ): InstallStep {
        val conf = step.config

        val (configuredStep, vmoptions) = if (step.variables.containsKey(vmOptionsBasePath)) {
            step to step.variables.getValue(vmOptionsBasePath).let(::File)
        } else {
            // Kotlin's copyTo does not overwrite by default, so this temp file must not exist yet.
            val vmoptionsFile = tempDir.resolveFile("${item.displayVersion}${strings[47]}")
            val globalVmoptionsFile = item.getSiblingFile()
            if (globalVmoptionsFile.exists()) {
                globalVmoptionsFile.copyTo(vmoptionsFile)
            }
            step
                .run { step.config?.variableName?.let { withVariable(it to vmoptionsFile.absolutePath) } ?: step }
                .withVariable(vmOptionsBasePath to vmoptionsFile.absolutePath) to vmoptionsFile
        }
        // A step without config keeps only its variables, and the options file stays as it was
        // copied.
        if (null != conf) {
            val vmopts = ConfigFile.load(vmoptions)
            for (path in conf.files) {
                // Each listed name is looked up first as an entry in the options file and then
                // inside the app. A missing entry, or a path that does not exist, stops
                // preparation through throwWithCause.
                val file = resolveFile(item, vmopts, name = path)
                if (null == file) {
                    throwWithCause("${strings[8]}$path${strings[29]}${item.key}")
                }
                val fileFromJob = file
                if (fileFromJob.exists().not()) {
                    throwWithCause("${strings[40]}$fileFromJob${strings[52]}")
                }
                Logger.a("${step.name}${strings[2]}$fileFromJob${strings[14]}$tempDir")
                // The source is copied under the same relative name in tempDir, and the entry is
                // repointed at the copy, so the saved file names the copy and not the original.
                val fileFromVmopts = tempDir.resolveFile(path)
                fileFromJob.copyDirectory(fileFromVmopts)

                vmopts.put(path, PathValue.of(fileFromVmopts))
            }
            for (path in conf.directories) {
                // Directories are created empty under tempDir and registered the same way as the
                // copied files.
                val file = tempDir.resolveFile(path).apply { mkdirs() }
                vmopts.put(path, PathValue.of(file))
            }
            vmopts.put(strings[19], PathValue.of(logsDir))
            if (conf.vmOptionsSource.isNotEmpty()) {
                // Inline options from the config are merged only after all path entries and the
                // logs entry are set.
                vmopts.mergeFrom(ConfigFile.parse(conf.vmOptionsSource))
            }
            // The file is saved to the same path that the returned step's variables name.
            vmopts.save(vmoptions)
        }
        return configuredStep
    }

    override fun prepareCommand(
        stage: InstallStage,
        item: ImageFeedItem,
        step: InstallStep,
        command: InstallCommand,
        tempDir: File,
        logsDir: File
    ): InstallCommand {
        // Only commands whose config has non-empty inline options are changed; all others are
        // returned as they are. The variable name used below comes from the step's config, not the
        // command's.
        val vmopts = command.config?.vmOptionsSource
        if (vmopts.isNullOrEmpty()) return command

        val (configuredCommand, vmoptions) = if (command.variables.containsKey(vmOptionsBasePath)) {
            command to command.variables.getValue(vmOptionsBasePath).let(::File)
        } else {
            val vmoptionsFile = tempDir.resolveFile("${item.displayVersion}${strings[35]}")
            val globalVmoptionsFile = item.getSiblingFile()
            if (globalVmoptionsFile.exists()) {
                globalVmoptionsFile.copyTo(vmoptionsFile)
            }
            command
                .run { step.config?.variableName?.let { withVariable(it to vmoptionsFile.absolutePath) } ?: command }
                .withVariable(vmOptionsBasePath to vmoptionsFile.absolutePath) to vmoptionsFile
        }
        val vmoptionsFile = ConfigFile.load(vmoptions)
        // Inline options are merged first and the item's proxy options are added after them, then
        // the result is saved in place.
        vmoptionsFile.mergeFrom(ConfigFile.parse(vmopts))
        vmoptionsFile.addProxyOptions(resolver, item)
        vmoptionsFile.save(vmoptions)
        return configuredCommand
    }

    override fun afterStep(
        stage: InstallStage,
        item: ImageFeedItem,
        step: InstallStep,
        tempDir: File,
        logsDir: File
    ) {
        // Each line of a fixed-name log in logsDir is trimmed and logged with the step name as
        // prefix. The start and end messages are logged even when the file is missing.
        val logFile = logsDir.resolveFile(strings[56])
        Logger.info("${logFile.name}${strings[59]}")
        if (logFile.exists()) {
            val stepName = step.name
            logFile.readLines().forEach { output ->
                Logger.a("$stepName${strings[45]}${output.trim()}")
            }
        }
        Logger.info("${logFile.name}${strings[55]}")
    }

    fun applyItem(item: ImageFeedItem, previous: ImageFeedItem?) {
        val appInfo = item.details.appInfo
        // Items without appInfo are skipped entirely.
        if (appInfo != null) {
            // item.key is used here as the install directory.
            restoreBackupFiles(item.key)
            cleanUpVmOptions(item)
            val vmoptionsFile = item.getSiblingFile()
            // Each source returns early once it is used. Afterwards the finally block refreshes
            // the file whenever it exists, even after an exception. For example, on an update
            // where only the previous item has a file, migrateSettings copies it, the method
            // returns, and the refresh still runs.
            try {
                if (vmoptionsFile.exists()) {
                    // An existing options file is kept as it is, and only the refresh in the
                    // finally block runs.
                    Logger.a("${strings[16]}$vmoptionsFile")
                    return
                }
                if (previous != null) {
                    val previousVmOptions = previous.getSiblingFile()
                    if (previousVmOptions.exists()) {
                        migrateSettings(previous, item)
                        return
                    }
                }
                // Candidates arrive in the channel's sort order, so the first one with an options
                // file is the one migrated.
                for (other in item.findMatchingItems()) {
                    val itemVmOptions = other.getSiblingFile()
                    if (itemVmOptions.exists()) {
                        migrateSettings(other, item)
                        return
                    }
                }
                item.getVmOptionsPath()?.let { path ->
                    val vmOptions = File(path)
                    if (vmOptions.exists()) {
                        copyVmOptions(path, item)
                        return
                    }
                }
                item.overwriteVmoptions(resolver)
            } finally {
                if (vmoptionsFile.exists()) {
                    item.refreshVmoptions(resolver)
                }
            }
        }
    }

    private fun ImageFeedItem.getVmOptionsPath(): String? {
        val appInfo = details.appInfo ?: throwWithCause(strings[63])
        // An empty path means there is no user options file; any other path is passed through
        // sanitizeFileName.
        return if (appInfo.path.isEmpty()) null else appInfo.path.sanitizeFileName()
    }

    private fun ImageFeedItem.findMatchingItems(): List<ImageFeedItem> {
        // Keeps items on this item's channel for which isSameChannel(this) is false, then orders
        // them with settings.forChannel(channel).sort.
        return itemRepository.allItems().filter { it.channel == channel && it.isSameChannel(this).not() }
            .let { other -> settings.forChannel(channel).sort(other) }
    }

    private fun restoreBackupFiles(installDir: String) {
        // On Windows only, files in a fixed subfolder of installDir that match FileSuffixFilter
        // are renamed without their last extension, so a.txt.x becomes a.txt. listFiles gives null
        // when the folder is missing, and that case is treated as empty.
        if (Service.isWindows) {
            val backupDir = File(installDir, strings[26])
            (backupDir.listFiles(FileSuffixFilter) ?: emptyArray()).forEach { file ->
                val newName = File(backupDir, file.nameWithoutExtension)
                Logger.b("${strings[58]}$file${strings[3]}$newName")
                try {
                    file.moveFile(newName)
                } catch (exception: Throwable) {
                    // A failed rename is logged and the loop goes on with the remaining files.
                    Logger.error(exception, "${strings[5]}$file${strings[61]}$newName")
                }
            }
        }
    }

    /**
     * Copies the previous item's options file onto this item's file; if the copy fails, defaults
     * are written instead. The content read first is used only for logging.
     */
    fun migrateSettings(previousItem: ImageFeedItem, item: ImageFeedItem) {
        val vmoptionsFile = item.getSiblingFile()
        val previousVmOptions = previousItem.getSiblingFile()
        val content = previousVmOptions.readText(Service.charset)

        val newAppInfo = item.details.appInfo
        if (null == newAppInfo) {
            Logger.b(strings[18])
            return
        }

        val oldAppInfo = previousItem.details.appInfo
        if (null == oldAppInfo) {
            Logger.b(strings[7])
            return
        }

        if (previousVmOptions.exists().not()) {
            Logger.b("${strings[0]}$previousVmOptions")
            return
        }

        try {
            previousVmOptions.copyTo(vmoptionsFile)
            Logger.info("${strings[70]}$previousVmOptions${strings[10]}$vmoptionsFile")
        } catch (exception: Throwable) {
            Logger.error(exception, "${strings[67]}$previousVmOptions${strings[37]}$vmoptionsFile${strings[68]}")
            item.overwriteVmoptions(resolver)
            return
        }

        val oldProduct = oldAppInfo.key
        val newProduct = newAppInfo.key
        // When the product keys differ, the copy is rewritten by mergeVmoptions from the old key
        // to the new one, and defaults are written if that fails.
        if (oldProduct != newProduct) {
            Logger.info("${strings[36]}$vmoptionsFile")
            Logger.info("${strings[73]}$content${strings[69]}")
            Logger.info("${strings[41]}$oldProduct${strings[1]}")
            Logger.info("${strings[21]}$newProduct${strings[1]}")
            try {
                vmoptionsFile.mergeVmoptions(oldProduct, newProduct)
            } catch (exception: Throwable) {
                Logger.error(
                    exception,
                    "${strings[25]}$vmoptionsFile${strings[46]}$oldProduct${strings[65]}$newProduct${strings[60]}${exception.message}"
                )
                item.overwriteVmoptions(resolver)
            }
            val vmOptionsTitle = strings[13]
            try {
                // The result is read back so that an unreadable file ends in an error carrying the
                // cause.
                vmoptionsFile.readText(Service.charset)
            } catch (e: Throwable) {
                throwWithCause(vmOptionsTitle + strings[38] + e.message, e)
            }
        }
    }

    fun copyVmOptions(userVmOptionsPath: String, item: ImageFeedItem) {
        val vmoptions = item.getSiblingFile()
        // The old file is deleted first so that copyTo does not find an existing target.
        vmoptions.delete()
        Logger.info("${strings[31]}$userVmOptionsPath${strings[4]}$vmoptions")
        try {
            File(userVmOptionsPath).copyTo(vmoptions)
        } catch (e: Throwable) {
            Logger.error(
                e,
                "${strings[51]}$userVmOptionsPath${strings[37]}$vmoptions${strings[64]}${e.message}${strings[43]}"
            )
            // If the user's file cannot be copied, default options are written instead.
            item.overwriteVmoptions(resolver)
        }
    }

    /**
     * Does nothing when the user options path is unset or missing, or when a fixed-name file
     * already sits beside it. Otherwise it writes that file empty and passes the user file through
     * editVmOptions unchanged. Errors in either write are logged and not rethrown.
     */
    fun cleanUpVmOptions(item: ImageFeedItem) {
        val path = item.getVmOptionsPath() ?: return
        val file = File(path)
        if (file.exists().not()) return
        val vmoptions = file.parentFile.resolveFile(strings[34])
        if (vmoptions.exists()) {
            Logger.a("${strings[39]}$vmoptions${strings[17]}")
            return
        }
        val info1 = strings[15]
        try {
            vmoptions.writeText("")
        } catch (e: Throwable) {
            Logger.error(e, "$info1${e.message}")
        }
        val info2 = "${strings[48]}$path${strings[23]}"
        try {
            file.editVmOptions { it }
        } catch (e: Throwable) {
            Logger.error(e, "$info2${e.message}")
        }
    }

    fun deleteItemFile(item: BaseImageFeedItem) {
        val file = item.getSiblingFile()
        // isFile guards the delete, so a directory at this path is left in place.
        if (file.isFile) {
            file.delete()
        }
    }

    fun deleteItemDirectory(item: BaseImageFeedItem) {
        val directory = item.getItemDirectory()
        if (directory.exists()) {
            directory.deleteRecursively()
        }
    }

    /**
     * An entry in the options file wins even when its path does not exist. The fallback inside the
     * app returns a file only when it exists, and null otherwise.
     */
    fun resolveFile(item: ImageFeedItem, vmoptions: ConfigFile, name: String): File? {
        val path = vmoptions[name]
        if (path != null) return File(path)
        val file = item.details.appInfo?.getFile(name)
        return if (file?.exists() == true) file else null
    }

    companion object {
        /**
         * Holds 74 entries, filled once in init and indexed by number throughout the handler.
         */
        private val strings: Array<String>

        init {
            val initializers = Array(74) { _ -> "" }
            var counter = 0

            var toLoad = ""
            var valid = toLoad.length
            var min = 'b'
            var i = -1
            do {
                // The code of the current length character gives the segment size. After the
                // segment, the character at i becomes the next length, so the input alternates
                // between a length character and its payload.
                val len = min.code
                i++
                val segment = toLoad.substring(i, i + len).toCharArray()
                // A segment of one character gets an extra XOR on that character before the common
                // step.
                if (segment.count() < 2) {
                    segment[0] = (segment[0].code xor 0xb).toChar()
                }
                val orderKey = 24
                val decryptedString = buildString {
                    segment.forEachIndexed { index, e ->
                        append(
                            (e.code xor (orderKey xor when (index % 7) {
                                0 -> 89
                                1 -> 35
                                2 -> 26
                                3 -> 21
                                4 -> 104
                                5 -> 126
                                else -> 11
                            })).toChar()
                        )
                    }
                }.intern()
                // Entries are stored in order, and the second pass continues at the slot where the
                // first pass stopped.
                initializers[counter++] = decryptedString
                i += len
                if (i >= valid) break
                min = toLoad[i]
            } while (true)

            toLoad = ""
            valid = toLoad.length
            min = 17.toChar()
            i = -1
            do {
                val len = min.code
                i++
                val segment = toLoad.substring(i, i + len).toCharArray()
                if (segment.count() < 2) {
                    segment[0] = (segment[0].code xor 0xb).toChar()
                }
                val orderKey = 16
                val decryptedString = buildString {
                    segment.forEachIndexed { index, e ->
                        append(
                            (e.code xor (orderKey xor when (index % 7) {
                                0 -> 89
                                1 -> 35
                                2 -> 26
                                3 -> 21
                                4 -> 104
                                5 -> 126
                                else -> 11
                            })).toChar()
                        )
                    }
                }.intern()
                initializers[counter++] = decryptedString
                i += len
                if (i >= valid) break
                min = toLoad[i]
            } while (true)

            // The array is published to the field only after both passes have run.
            strings = initializers
        }
    }
}
