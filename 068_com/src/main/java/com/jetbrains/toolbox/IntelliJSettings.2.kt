/*
 * Keeps each installed IntelliJ-platform application's channel vmoptions file and its per-channel
 * plugins directory in the expected state. The ApplicationHandler lifecycle callbacks drive it:
 * handleVmOptions creates or migrates the vmoptions file, applyPluginsDirectory writes the plugins
 * path into it, and ensureCorrectSettings normalises heap size, proxy options and several system
 * properties. Install steps and their commands run against a temporary vmoptions copy, which is
 * handed to them through environment variables. Every change goes through VmOptionsEditor as read,
 * mutate and save. The companion helpers keep no state and re-read the file on every call, so the
 * last save wins.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.datamodel.WithAdditionalEnvironmentVariables
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import com.jetbrains.toolbox.platform.security.sha256base64
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

/**
 * localFeedItemsProvider supplies the installed items that are searched for siblings on the same
 * channel. intelliJPluginsProxy resolves the local plugin feed whose options are written into
 * vmoptions.
 */
class IntelliJSettings(
    private val localFeedItemsProvider: LocalFeedItemsProvider,
    private val intelliJPluginsProxy: IntelliJPluginsProxy,
) : ApplicationHandler() {
    override val name: String
        get() = strings2[68]

    /**
     * The vmoptions file is deleted before removeIntelliJFeedProxy runs, so that call finds no
     * file and returns at once unless the deletion failed.
     */
    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        removeVmOptionsFile(baseImageFeedItem)
        removePluginsDirectory(baseImageFeedItem)
        removeIntelliJFeedProxy(baseImageFeedItem)
    }

    /**
     * A fresh install has no previous item, so vmoptions come from a channel sibling, the user
     * file or the platform defaults, and plugins can only be seeded from this item's own default
     * plugins directory.
     */
    override suspend fun onApplicationInstalled(
        item: LocalFeedItem,
        progress: ActionProgress,
    ) {
        handleVmOptions(item, null)
        applyPluginsDirectory(item, previous = null, intelliJPluginsProxy)
    }

    /**
     * Passing previous lets handleVmOptions copy the old channel vmoptions and lets
     * resolveBasePluginsDirectory reuse the old plugins directory. The proxy options are refreshed
     * before the plugins path is written.
     */
    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress,
    ) {
        handleVmOptions(item, previous)
        ensureIntelliJFeedProxy(item, intelliJPluginsProxy)
        applyPluginsDirectory(item, previous, intelliJPluginsProxy)
    }

    /**
     * The cast throws if the item is not a LiteLocalFeedItem. The proxy options are stripped while
     * the file still exists, and then the file itself is deleted.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        removePluginsDirectory(item as LiteLocalFeedItem)
        removeIntelliJFeedProxy(item)
        removeVmOptionsFile(item)
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    }


    /**
     * Only IntelliJ-platform items are handled here. force = true makes ensureCorrectSettings save
     * the file even when no setting changed.
     */
    override suspend fun onApplicationRefresh(
        item: LocalFeedItem,
        progress: ActionProgress?,
    ) {
        if (item.feedItem.intelliJPlatform != null) {
            ensureCorrectSettings(item, intelliJPluginsProxy, force = true)
        }
    }

    /**
     * Returns a copy of the receiver with the vmoptions environment variables set, paired with the
     * file they name. An already configured env_idea_vmoptions_file is reused as is, with no
     * copying. Otherwise the file is tempDir/<build><suffix>, seeded from the channel vmoptions
     * when that file exists. Each += rebinds result to a new value of type T.
     */
    private fun <T : WithAdditionalEnvironmentVariables<T>> T.withVmoptionsPath(
        tempDir: File,
        item: LocalFeedItem,
    ): Pair<T, File> {
        val currentVmoptions = additionalEnvironmentVariables[env_idea_vmoptions_file]
        if (currentVmoptions != null) {
            // vmoptions file is already configured - keep it
            return this to File(currentVmoptions)
        }

        val vmoptionsToUse = tempDir / "${item.build}${strings2[14]}"

        // copy the existing channel settings, if any
        val originalOptionsFile = item.channelVmOptionsPath
        if (originalOptionsFile.exists()) {
            // copyTo is called without overwrite, so it throws if a file with this build name is
            // already in tempDir.
            originalOptionsFile.copyTo(vmoptionsToUse)
        }


        // note: env_idea_vmoptions_file is added after vmoptionsEnvVariable
        var result = this
        // This is the receiver's own intellijOptions. The product-specific variable is set only
        // when that receiver names one.
        val vmoptionsEnvVariable = intellijOptions?.vmoptionsEnvironmentVariable
        if (vmoptionsEnvVariable != null) {
            result += vmoptionsEnvVariable to vmoptionsToUse.absolutePath
        }
        result += env_idea_vmoptions_file to vmoptionsToUse.absolutePath

        return result to vmoptionsToUse
    }

    /**
     * Returns the step with its environment variables added; the vmoptions edits go only to the
     * temporary file. With options present, the order is: check the data directory, copy
     * directories, create directories, set the logs property, merge extra content, add proxy
     * options, strip a prefix, then save once.
     */
    override fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File,
    ): AdditionalInstallStep {
        val intellijOptions = step.intellijOptions
        // This runs before the null check, so even steps without intellijOptions get a vmoptions
        // copy and the environment variables pointing at it.
        val (stepWithVmoptions, vmoptionsToUse) = step.withVmoptionsPath(tempDir, item)
        if (intellijOptions == null) {
            return stepWithVmoptions
        }
        val editor = VmOptionsEditor.readVmOptions(vmoptionsToUse)
        // Copying data directories is only allowed when the configured data directory lies under
        // the channel directory. Both paths are compared in vmoptions separator form, as plain
        // string prefixes.
        if (intellijOptions.dirsToCopy.isNotEmpty()) {
            val dataDirVmoption = editor.getSystemProperty(strings2[4])
            if (dataDirVmoption != null && !dataDirVmoption.startsWith(IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(item.channel.channelDirectory))) {
                errorResult(strings2[12])
            }
        }
        // Each name is resolved through resolveIntellijDataDirectory, which checks the vmoptions
        // property first and then the platform default. The directory is copied to tempDir/<name>,
        // and the same-named property is repointed at that copy, so the step works on the copy
        // rather than the original data.
        intellijOptions.dirsToCopy.forEach { dirToCopy ->
            val srcOriginalDir = resolveIntellijDataDirectory(item, editor, dirToCopy)
                ?: errorResult(strings2[52] + dirToCopy + strings2[28] + item.installDir)
            if (!srcOriginalDir.exists()) {
                errorResult(strings2[41] + srcOriginalDir + strings2[39])
            }

            Logger.debug(step.id + strings2[29] + srcOriginalDir + strings2[5] + tempDir)
            val destinationTmpDir = tempDir / dirToCopy
            // copyRecursively does not overwrite by default, so it fails if the destination
            // already holds files with the same names.
            srcOriginalDir.copyRecursively(destinationTmpDir)
            editor.setSystemProperty(
                dirToCopy, IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(destinationTmpDir)
            )
        }
        // Directories listed in dirsToCreate start empty under tempDir. mkdirs returns false
        // without throwing when the directory already exists or cannot be made.
        intellijOptions.dirsToCreate.forEach { dirToCreate ->
            val tmpDirToCreate = tempDir / dirToCreate
            tmpDirToCreate.mkdirs()
            editor.setSystemProperty(
                dirToCreate, IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(tmpDirToCreate)
            )
        }

        // The step's logsDir is recorded in vmoptions form. cleanupInstallStep later looks in the
        // same directory.
        editor.setSystemProperty(
            strings2[30], IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(logsDir)
        )

        if (intellijOptions.additionalVmoptionsContent.isNotEmpty()) {
            // The extra content is merged after the directory properties and before the proxy
            // step. For the prefixes the proxy step handles, its own removals and additions
            // therefore come last.
            editor.applyVmOptions(VmOptionsEditor.fromString(intellijOptions.additionalVmoptionsContent))
        }
        editor.ensureIntelliJFeedProxy(intelliJPluginsProxy, item)

        editor.removeOptionsByPrefix(strings2[13])

        editor.save(vmoptionsToUse)

        return stepWithVmoptions
    }

    /**
     * Commands without additional vmoptions content are returned untouched: they get no temporary
     * file and no environment variables. Otherwise the same wiring as processInstallStep applies,
     * minus the directory and logs handling.
     */
    override fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File,
    ): AdditionalInstallStep.Command {
        val intellijOptions = command.intellijOptions
        val additionalVmoptions = intellijOptions?.additionalVmoptionsContent
        if (additionalVmoptions.isNullOrEmpty()) {
            return command
        }

        // The destructured command shadows the parameter. The command returned below is the copy
        // that carries the environment variables.
        val (command, vmoptionsToUse) = command.withVmoptionsPath(tempDir, item)

        val editor = VmOptionsEditor.readVmOptions(vmoptionsToUse)
        editor.applyVmOptions(VmOptionsEditor.fromString(additionalVmoptions))
        editor.ensureIntelliJFeedProxy(intelliJPluginsProxy, item)

        editor.removeOptionsByPrefix(strings2[58])
        editor.save(vmoptionsToUse)

        return command
    }

    /**
     * Echoes one file from logsDir into the debug log, each line trimmed and prefixed with the
     * step id. The two info lines are written even when the file is missing. readLines loads the
     * whole file into memory.
     */
    override fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File,
    ) {
        val outFile = logsDir / strings2[27]
        Logger.info(outFile.name + strings2[24])
        if (outFile.exists()) {
            val stepId = step.id
            outFile.readLines().forEach { line ->
                val trimmedLine = line.trim()
                Logger.debug(stepId + strings2[49] + trimmedLine)
            }
        }
        Logger.info(outFile.name + strings2[19])
    }

    /**
     * Chooses where the channel vmoptions come from, in priority order: keep an existing file,
     * else copy from the previous item, else from the first same-channel sibling, else from the
     * user's file, else from platform defaults. Example: an upgrade with no channel file whose
     * previous item has one copies the previous file. The finally block then normalises the
     * result.
     */
    fun handleVmOptions(item: LocalFeedItem, previous: LocalFeedItem?) {
        if (item.feedItem.intelliJPlatform == null) {
            return
        }
        // Both restores run before the file is chosen, so Windows bin backups and the user's
        // vmoptions file are repaired even when the channel file already exists.
        restoreOriginalFilesInBin(item.installDir)
        restoreUserVmOptions(item)
        val targetVmOptionsPath = item.channelVmOptionsPath
        try {
            if (targetVmOptionsPath.exists()) {
                Logger.debug(strings2[70] + targetVmOptionsPath)
                return
            }

            // look for previous channel vmoptions, so that we apply them here with upgrade
            if (previous != null && previous.channelVmOptionsPath.exists()) {
                makeChannelVmOptionsFromPreviousItem(previous, item)
                return
            }

            // look for any other item of the same channel that can be used here
            val otherChannelItems = getOtherChannelItems(item)
            // return inside the inline forEach is a non-local return from handleVmOptions. The
            // finally block still runs afterwards.
            otherChannelItems.forEach { otherItem ->
                if (otherItem.channelVmOptionsPath.exists()) {
                    makeChannelVmOptionsFromPreviousItem(otherItem, item)
                    return
                }
            }

            // fall back to the user's vmoptions file, if any
            val userVmOptionsPath = getUserVmOptionsPath(item)
            if (userVmOptionsPath != null && File(userVmOptionsPath).exists()) {
                makeChannelVmOptionsFromUserVmOptions(userVmOptionsPath, item)
                return
            }

            // make vmoptions from intellijPlatform defaults
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
        } finally {
            // This runs after every early return and after exceptions too, but only when a channel
            // file actually exists.
            if (targetVmOptionsPath.exists()) {
                ensureCorrectSettings(item, intelliJPluginsProxy)
            }
        }
    }

    /**
     * An item without a platform goes to errorResult. An empty userVmOptionsFile setting means the
     * item has no user file and gives null. Any other value has its environment variables
     * expanded.
     */
    private fun getUserVmOptionsPath(item: LocalFeedItem): String? {
        val intelliJPlatform = item.feedItem.intelliJPlatform ?: errorResult(strings2[16])

        val userVmOptionsFile = intelliJPlatform.userVmOptionsFile
        if (userVmOptionsFile.isEmpty()) return null

        return userVmOptionsFile.expandEnvironmentVariables()
    }

    /**
     * Uses the current snapshot of localItems. Items on the same channel count as siblings unless
     * they share this item's install directory.
     */
    private fun getOtherChannelItems(item: LocalFeedItem): List<LocalFeedItem> {
        return localFeedItemsProvider.localItems.value.filter { otherItem ->
            otherItem.channel == item.channel && !otherItem.isEqualByInstallDir(item)
        }
    }

    /**
     * Windows only. In the bin folder, each file whose name ends with the backup suffix is moved
     * to its name minus the last dot segment, e.g. a.b.c becomes a.b. A failed move is logged and
     * the remaining files are still processed. listFiles returning null is treated as no files.
     */
    private fun restoreOriginalFilesInBin(installDir: String) {
        if (OS.isWindows) {
            // move backed-up files in the bin folder back to their original names
            val binFolder = File(installDir, strings2[0])
            val backupFiles = binFolder.listFiles { file -> file.isFile && file.name.endsWith(strings2[21]) } ?: emptyArray()

            backupFiles.forEach { backupFile ->
                val recoveredFile = File(binFolder, backupFile.nameWithoutExtension)
                Logger.warn(strings2[59] + backupFile + strings2[34] + recoveredFile)
                try {
                    moveFile(backupFile, recoveredFile)
                } catch (t: Throwable) {
                    Logger.error(t, strings2[53] + backupFile + strings2[10] + recoveredFile)
                }
            }
        }
    }

    /**
     * Copies the previous item's channel vmoptions to this item; a failed copy falls back to
     * platform defaults. When the two platforms' default contents differ, the copy is merged with
     * the new defaults and the proxy options are swapped from previous to current. A failed merge
     * rewrites the file from defaults. handleVmOptions only calls this when the target is absent,
     * which lets copyTo succeed without overwrite.
     */
    fun makeChannelVmOptionsFromPreviousItem(previous_item: LocalFeedItem, item: LocalFeedItem) {
        val targetVmOptionsPath = item.channelVmOptionsPath
        val currentVmOptionsPath = previous_item.channelVmOptionsPath

        // This text is read before the copy and is used only in the log lines below.
        val currentVmOptions = currentVmOptionsPath.readText(OS.systemCharset)
        val targetIntellijPlatform = item.feedItem.intelliJPlatform
        if (targetIntellijPlatform == null) {
            Logger.warn(strings2[55])
            return
        }
        val currentIntellijPlatform = previous_item.feedItem.intelliJPlatform
        if (currentIntellijPlatform == null) {
            Logger.warn(strings2[42])
            return
        }

        if (!currentVmOptionsPath.exists()) {
            Logger.warn(strings2[57] + currentVmOptionsPath)
            return
        }

        try {
            currentVmOptionsPath.copyTo(targetVmOptionsPath)
            Logger.info(strings2[31] + currentVmOptionsPath + strings2[40] + targetVmOptionsPath)
        } catch (t: Throwable) {
            Logger.error(t, strings2[26] + currentVmOptionsPath + strings2[32] + targetVmOptionsPath + strings2[45])
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            return
        }

        val previousDefaultVmOptionsContent = currentIntellijPlatform.vmOptionsContent
        val nextDefaultVmOptionsContent = targetIntellijPlatform.vmOptionsContent

        if (previousDefaultVmOptionsContent != nextDefaultVmOptionsContent) {
            // the defaults differ, so the copied vmoptions are merged with the new defaults
            Logger.info(strings2[67] + targetVmOptionsPath)
            Logger.info(strings2[6] + currentVmOptions + strings2[66])
            Logger.info(strings2[64] + previousDefaultVmOptionsContent + strings2[20])
            Logger.info(strings2[74] + nextDefaultVmOptionsContent + strings2[20])
            try {
                upgradeVmOptions(
                    vmoptionsPath = targetVmOptionsPath,
                    previousVmoptionsContent = previousDefaultVmOptionsContent,
                    nextVmoptionsContent = nextDefaultVmOptionsContent
                )
                // Proxy options belonging to the previous item are removed from the target file
                // before the current item's are added, both via the explicit path.
                removeIntelliJFeedProxy(previous_item, vmOptionsPath = targetVmOptionsPath)
                ensureIntelliJFeedProxy(item, intelliJPluginsProxy, vmOptionsPath = targetVmOptionsPath)
            } catch (t: Throwable) {
                Logger.error(
                    t, strings2[18] + targetVmOptionsPath + strings2[15]
                            + previousDefaultVmOptionsContent + strings2[37] + nextDefaultVmOptionsContent + strings2[47]
                            + t.message
                )
                makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            }
            try {
                // The content is discarded. The read only checks that the final file is readable
                // and reports an error through errorResult if not.
                targetVmOptionsPath.readText(OS.systemCharset)
            } catch (t: Throwable) {
                errorResult(strings2[65] + strings2[46] + t.message, t)
            }
        }
    }

    /**
     * The target is deleted first because copyTo does not overwrite. Any copy failure falls back
     * to platform defaults.
     */
    fun makeChannelVmOptionsFromUserVmOptions(user_vm_options_path: String, item: LocalFeedItem) {
        val targetOptionsPath = item.channelVmOptionsPath
        targetOptionsPath.delete()
        Logger.info(strings2[44] + user_vm_options_path + strings2[17] + targetOptionsPath)
        try {
            File(user_vm_options_path).copyTo(targetOptionsPath)
        } catch (t: Throwable) {
            Logger.error(t, strings2[8] + user_vm_options_path + strings2[32] + targetOptionsPath + strings2[23] + t.message + strings2[2])
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
        }
    }

    /**
     * Runs at most once per user config directory. An empty marker file is created next to the
     * user vmoptions, and the file is then re-saved through editVmOptions with an empty action, so
     * any change comes from editVmOptions itself. If writing the marker fails, the error is logged
     * and the edit still runs, so the whole process repeats next time.
     */
    fun restoreUserVmOptions(item: LocalFeedItem) {
        val userVmOptionsPath = getUserVmOptionsPath(item) ?: return
        val userVmOptionsFile = File(userVmOptionsPath)
        if (!userVmOptionsFile.exists()) {
            // we can't restore what's missing
            return
        }
        val ideConfigDirectory: File = userVmOptionsFile.parentFile
        val backupFile = ideConfigDirectory / strings2[38]
        if (backupFile.exists()) {
            Logger.debug(strings2[22] + backupFile + strings2[43])
            return
        }

        try {
            backupFile.writeText("")
        } catch (t: Throwable) {
            Logger.error(t, strings2[63] + t.message)
        }

        try {
            editVmOptions(userVmOptionsFile) { }
        } catch (t: Throwable) {
            Logger.error(t, strings2[69] + userVmOptionsPath + strings2[1] + t.message)
        }
    }

    fun removeVmOptionsFile(item: LiteLocalFeedItem) {
        val vmOptionsPath = item.channelVmOptionsPath
        if (vmOptionsPath.isFile) {
            vmOptionsPath.delete()
        }
    }

    /**
     * deleteRecursively reports partial failure only through its Boolean result, which is ignored
     * here.
     */
    fun removePluginsDirectory(item: LiteLocalFeedItem) {
        val targetPluginsDirectory = item.getPluginsPath()
        if (targetPluginsDirectory.exists()) {
            targetPluginsDirectory.deleteRecursively()
        }
    }

    /**
     * Both string tables are decoded once, when the companion is first initialised.
     */
    companion object {
        private val strings2: Array<String> = unpackStrings(
            75,
            "", 3, 44,
            "", 5, 37,
            0x74, intArrayOf(6, 108, 60, 112, 46, 92, 116),
        )

        private val strings: Array<String> = unpackStrings(
            58,
            "", 32, 126,
            "", 30, 87,
            4, intArrayOf(83, 25, 95, 31, 80, 99, 4),
        )

        /**
         * Reads item.vmOptionsPath, not channelVmOptionsPath, and resolves one fixed data
         * directory name through resolveIntellijDataDirectory.
         */
        fun resolveIntellijConfigDirectory(item: LiteLocalFeedItem): File? {
            val vmOptionsPath = item.vmOptionsPath
            return resolveIntellijDataDirectory(item, VmOptionsEditor.readVmOptions(vmOptionsPath), strings[48])
        }

        /**
         * Lookup order is the vmoptions system property, then the platform's default directory if
         * it exists on disk, otherwise null. A property value is returned without checking that
         * the path exists.
         */
        private fun resolveIntellijDataDirectory(item: LiteLocalFeedItem, vmoptions: VmOptionsEditor, name: String): File? {
            val systemProperty = vmoptions.getSystemProperty(name)
            if (systemProperty != null) {
                return File(systemProperty)
            }
            val intelliJPlatform = item.feedItem.intelliJPlatform
            if (intelliJPlatform != null) {
                val defaultDirectory = intelliJPlatform.getDefaultDirectory(name)
                if (defaultDirectory.exists()) {
                    return defaultDirectory
                }
            }
            return null
        }

        /**
         * If the first option with the plugins prefix points outside the channel directory, the
         * plugins setup is left alone and only logged. Otherwise the channel plugins directory is
         * made to exist, seeded from the first usable candidate, its path is written as a system
         * property, and the file is saved and normalised.
         */
        fun applyPluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?, proxy: IntelliJPluginsProxy) {
            if (item.feedItem.intelliJPlatform == null) return

            val vmoptions = getChannelVmOptions(item)
            val path = vmoptions.getOptionsByPrefix(strings[54]).firstOrNull()
            if (path != null && !path.startsWith(IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(item.channel.channelDirectory))) {
                Logger.info(strings[56] + item + strings[41] + path)
                Logger.info(strings[22])
                return
            }

            val userData = item.getPluginsPath()
            if (!userData.isDirectory) {
                val resolvedDefaultPlugins = resolveBasePluginsDirectory(item, previous)
                if (resolvedDefaultPlugins != null) {
                    // createDirectory fails if the parent is missing or the path already exists as
                    // a file. The copy then fills the new empty directory.
                    Files.createDirectory(userData.toPath())
                    resolvedDefaultPlugins.copyRecursively(userData)
                }
            }

            // When no candidate existed, or seeding left no directory, an empty one is made.
            // mkdir, unlike mkdirs, needs the parent to exist already.
            if (!userData.isDirectory) {
                userData.mkdir()
            }

            vmoptions.setSystemProperty(strings[51], IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(userData))
            vmoptions.save(item.channelVmOptionsPath)
            ensureCorrectSettings(item, proxy)
        }

        /**
         * Candidates are tried in order: the previous item's plugins directory, the previous
         * platform's default plugins, then this item's default plugins. The first one that is a
         * directory wins.
         */
        private fun resolveBasePluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?): File? {
            val candidate = listOfNotNull(
                previous?.getPluginsPath(),
                previous?.feedItem?.intelliJPlatform?.defaultPluginsDirectory,
                item.feedItem.intelliJPlatform?.defaultPluginsDirectory
            ).firstOrNull { it.isDirectory } ?: return null
            Logger.info(strings[32] + candidate)
            return candidate
        }

        /**
         * File form: reads the file, merges it with the string overload, saves it, and then
         * normalises it against the new defaults without forcing a save.
         */
        fun upgradeVmOptions(
            vmoptionsPath: File,
            previousVmoptionsContent: String,
            nextVmoptionsContent: String,
        ) {
            val newVmOptionsContent = upgradeVmOptions(vmoptionsPath.readText(OS.systemCharset), previousVmoptionsContent, nextVmoptionsContent)
            val options = VmOptionsEditor.fromString(newVmOptionsContent)
            options.save(vmoptionsPath)
            ensureCorrectSettings(vmoptionsPath, nextVmoptionsContent)
        }

        /**
         * Example: previous defaults are -Xms128m and -Xmx750m, next defaults are -Xms128m and
         * -Xmx2048m, and the user file holds -Xms128m, -Xmx750m and -Dfoo=1. -Xmx750m is dropped
         * because it is a previous default absent from the next defaults. -Xmx2048m is then
         * applied as a new default, and the user's heap equals the old default, so the result
         * holds -Xms128m, -Dfoo=1 and -Xmx2048m.
         */
        fun upgradeVmOptions(
            originalContent: String,
            previousVmoptionsContent: String,
            nextVmoptionsContent: String,
        ): String {

            val userOptions = VmOptionsEditor.fromString(originalContent)
            val previousDefaultLines = previousVmoptionsContent.lines().map { it.trim() }.filterNot { it.isBlank() }
            val previousOptions = VmOptionsEditor.fromString(previousVmoptionsContent)
            val nextDefaultLines = nextVmoptionsContent.lines().map { it.trim() }.filter { it.isNotBlank() }
            // Lines are compared trimmed but kept in their original form. Blank lines are dropped.
            val userLines = originalContent.lines()
                .filterNot { line -> line.isBlank() || line.trim() in previousDefaultLines && line.trim() !in nextDefaultLines }
            val userOptionsWithoutPreviousDefault = VmOptionsEditor.fromList(userLines)

            userOptionsWithoutPreviousDefault.applyVmOptions(VmOptionsEditor.fromList(nextDefaultLines.filter { it.trim() !in previousDefaultLines }))
            // The user's heap is kept only if it differs from the previous default, and a missing
            // previous heap compares as an empty string. This way a custom value survives an
            // upgrade while an untouched default takes the new one.
            userOptions.xmx?.let { xmx ->
                if (xmx != (previousOptions.xmx ?: "")) {
                    userOptionsWithoutPreviousDefault.xmx = xmx
                }
            }

            // keep the user's values of these system properties
            listOf(
                strings[48], strings[8], strings[47], strings[4]
            ).forEach { property ->
                val userOption = userOptions.getSystemProperty(property) ?: return@forEach
                userOptionsWithoutPreviousDefault.setSystemProperty(property, userOption)
            }
            return userOptionsWithoutPreviousDefault.toString()
        }

        /**
         * The first list is the base and each later list is applied over it in argument order,
         * with blank lines dropped. With no lists, only a log line is written and the file is left
         * untouched.
         */
        fun writeVmOptionsInOrder(vmOptionsPath: File, vararg vmoptions: List<String>) {
            if (vmoptions.isEmpty()) {
                Logger.info(strings[23] + vmOptionsPath)
                return
            }
            val options = VmOptionsEditor.fromList(vmoptions[0].filter { it.isNotBlank() })
            vmoptions.drop(1).forEach { options.applyVmOptions(VmOptionsEditor.fromList(it.filter { line -> line.isNotBlank() })) }
            options.save(vmOptionsPath)
        }


        /**
         * Each entry removes every option starting with it. The file is saved even when nothing
         * matched.
         */
        fun removeIncompatible(vmoptions_path: File, incompatible_options: List<String>) {
            val options = VmOptionsEditor.readVmOptions(vmoptions_path)
            incompatible_options.forEach {
                options.removeOptionsByPrefix(it)
            }
            options.save(vmoptions_path)
        }

        /**
         * The !! throws for items without an IntelliJ platform, so callers check that first.
         * Incompatible options are removed, then proxy options are refreshed, then the file is
         * normalised. Each step reads and saves the file on its own.
         */
        fun ensureCorrectSettings(
            item: LocalFeedItem,
            proxy: IntelliJPluginsProxy,
            force: Boolean = false,
        ) {
            val intellijPlatform = item.feedItem.intelliJPlatform!!
            val targetVmOptionsPath = item.channelVmOptionsPath

            removeIncompatible(targetVmOptionsPath, intellijPlatform.incompatibleOptions)
            ensureIntelliJFeedProxy(item, proxy)

            ensureCorrectSettings(targetVmOptionsPath, intellijPlatform.vmOptionsContent, force)
        }

        /**
         * The path defaults to the channel vmoptions file. makeChannelVmOptionsFromPreviousItem
         * passes its target path explicitly.
         */
        fun ensureIntelliJFeedProxy(
            item: LocalFeedItem,
            proxy: IntelliJPluginsProxy,
            vmOptionsPath: File = item.channelVmOptionsPath,
        ) {
            if (item.feedItem.intelliJPlatform == null) return
            val options = VmOptionsEditor.readVmOptions(vmOptionsPath)

            options.ensureIntelliJFeedProxy(proxy, item)

            options.save(vmOptionsPath)
        }

        /**
         * Does nothing when the file is missing or the item has no authenticated plugins URL.
         * Otherwise every option matching the URL's prefixes is removed.
         */
        fun removeIntelliJFeedProxy(item: LiteLocalFeedItem, vmOptionsPath: File = item.channelVmOptionsPath) {
            if (!vmOptionsPath.isFile) {
                return
            }
            val pluginsUrl = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return

            val options = VmOptionsEditor.readVmOptions(vmOptionsPath)

            pluginsUrl.vmOptionsPrefixesToRemove.forEach {
                options.removeOptionsByPrefix(it)
            }
            options.save(vmOptionsPath)
        }

        fun getChannelVmOptions(item: LocalFeedItem): VmOptionsEditor {
            return VmOptionsEditor.readVmOptions(item.channelVmOptionsPath)
        }

        /**
         * With skipIfNoFile false, a missing file is still read, edited and saved. With it true,
         * nothing happens for a missing file.
         */
        fun editChannelVmOptions(item: LocalFeedItem, skipIfNoFile: Boolean = false, action: VmOptionsEditor.() -> Unit) {
            val options = item.channelVmOptionsPath
            if (skipIfNoFile && !options.isFile) {
                return
            }

            val editor = VmOptionsEditor.readVmOptions(options)
            action(editor)
            editor.save(options)
        }

        /**
         * When the proxy resolves nothing, the editor is left unchanged. Options matching the
         * feed's prefixes are removed before the new ones are added, and each added option has the
         * placeholder replaced with the local plugins URL.
         */
        private fun VmOptionsEditor.ensureIntelliJFeedProxy(
            proxy: IntelliJPluginsProxy,
            item: LocalFeedItem,
        ) {
            val proxyInfo = proxy.resolveLocalPlugins(item) ?: return
            proxyInfo.feedItem.vmOptionsPrefixesToRemove.forEach { prefix ->
                removeOptionsByPrefix(prefix)
            }
            proxyInfo.feedItem.vmOptionsToAdd.forEach { vmOption ->
                addOption(vmOption.replace(strings[0], proxyInfo.localPluginsUrl))
            }
        }

        /**
         * A missing file is logged and left alone. changed starts at force, and the file is saved
         * only when something changed. Example: a default of -Xmx2048m gives 2048 MB; a file at
         * 750 MB is below it and is raised to the default, a file at 4096 MB is kept, and a file
         * with no heap gets the default.
         */
        private fun ensureCorrectSettings(
            vmoptions_path: File,
            default_vmoptions_content: String,
            force: Boolean = false,
        ) {
            if (!vmoptions_path.exists()) {
                Logger.error(strings[49] + vmoptions_path)
                return
            }

            val defaultVmOptions = VmOptionsEditor.fromString(default_vmoptions_content)
            val vmoptions = VmOptionsEditor.readVmOptions(vmoptions_path)
            var changed = force
            val xmx = defaultVmOptions.xmx
            val xmxInMb = defaultVmOptions.xmxInMegaBytes
            if (xmx == null || xmxInMb == null) {
                Logger.warn(strings[42] + vmoptions_path)
            } else {
                val customVmoptionsXmx = vmoptions.xmxInMegaBytes
                if (customVmoptionsXmx == null) {
                    Logger.warn(strings[14] + vmoptions_path + strings[10] + xmx)
                    vmoptions.xmx = xmx
                    changed = true
                } else if (customVmoptionsXmx < xmxInMb) {
                    Logger.warn(strings[19] + customVmoptionsXmx + strings[34] + xmxInMb + strings[1] + xmx + strings[11] + vmoptions_path)
                    vmoptions.xmx = xmx
                    changed = true
                }
            }

            if (vmoptions.getSystemProperty(strings[6]) != strings[24]) {
                Logger.info(strings[35] + vmoptions_path)
                vmoptions.setSystemProperty(strings[7], strings[43])
                changed = true
            }

            // drop properties whose paths no longer exist and point into the temp directory
            val tempPath = StandardPaths.getTempDir().canonicalPath
            listOf(strings[3], strings[21], strings[47], strings[36])
                .forEach { systemPropetry ->
                    val propertyValue = vmoptions.getSystemProperty(systemPropetry) ?: return@forEach
                    val propertyFile = File(propertyValue)
                    if (propertyFile.exists()) return@forEach
                    val itemCanonicalPath = propertyFile.canonicalPath
                    if (itemCanonicalPath.startsWith(tempPath)) {
                        Logger.debug(systemPropetry + "" + propertyFile.canonicalPath + strings[12])
                        vmoptions.removeSystemProperty(systemPropetry)
                        changed = true
                    }
                }

            // The expected value depends on this file's path, so a vmoptions file at a new
            // location gets a new value written on its next normalisation.
            val expectedUserHash = sha256base64((strings[37] + vmoptions_path + strings[39]).reversed())
            val actualUserHash = vmoptions.getSystemProperty(strings[5])
            if (actualUserHash != expectedUserHash) {
                vmoptions.setSystemProperty(strings[40], expectedUserHash)
                changed = true
            }

            // The expected value is the file's own path plus a fixed suffix. The property is
            // rewritten whenever it differs from that.
            val appBundle = vmoptions_path.path
            val logPath = appBundle + strings[16]
            if (logPath != vmoptions.getSystemProperty(strings[30])) {
                vmoptions.setSystemProperty(strings[18], logPath)
                changed = true
            }

            if (changed) {
                Logger.info(strings[27] + vmoptions_path)
                vmoptions.save(vmoptions_path)
            }
        }

        /**
         * Overwrites the target with the platform's default content (writeText truncates) and then
         * normalises it. The other creation paths fall back to this one when they fail. The !!
         * throws for items without a platform.
         */
        fun makeChannelVmOptionsFromItemDefault(item: LocalFeedItem, proxy: IntelliJPluginsProxy) {
            val intellijPlatform = item.feedItem.intelliJPlatform!!
            val targetVmOptionsPath = item.channelVmOptionsPath
            val vmoptionsContent = intellijPlatform.vmOptionsContent
            Logger.info(strings[46] + targetVmOptionsPath + strings[52] + vmoptionsContent + strings[44])
            targetVmOptionsPath.writeText(vmoptionsContent, OS.systemCharset)
            ensureCorrectSettings(item, proxy)
        }
    }
}

// Decodes a string table stored as length-prefixed chunks spread over two blobs.
private fun unpackStrings(
    count: Int,
    firstBlob: String,
    firstChunkLength: Int,
    firstKey: Int,
    secondBlob: String,
    secondChunkLength: Int,
    secondKey: Int,
    singleCharMask: Int,
    mask: IntArray,
): Array<String> {
    // The table needs exactly count slots: fewer chunks leave nulls behind the unchecked cast, and
    // more chunks overflow the array.
    val table = arrayOfNulls<String>(count)
    var index = 0
    var blob = firstBlob
    var chunkLength = firstChunkLength
    var key = firstKey
    var onSecondBlob = false
    var position = 0
    // Example: the blob abc followed by char code 2 and then de, with a first length of 3, yields
    // abc; the next char gives length 2, which yields de. When a blob is used up, the loop
    // switches once to the second blob with its own length and key, and stops after that one.
    while (true) {
        table[index++] = decodeChunk(key, blob.substring(position, position + chunkLength), singleCharMask, mask)
        position += chunkLength
        if (position < blob.length) {
            // the next char holds the length of the following chunk
            chunkLength = blob[position].code
            position++
            continue
        }
        if (onSecondBlob) {
            break
        }
        blob = secondBlob
        chunkLength = secondChunkLength
        key = secondKey
        position = 0
        onSecondBlob = true
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

/**
 * Each char is XORed with key xor mask[i % 7], so mask needs at least seven entries. A one-char
 * chunk is first XORed with singleCharMask, so it goes through two XORs. Example with made-up
 * numbers: key 5 and mask[0] 6 XOR the first char with 3. The result is interned.
 */
private fun decodeChunk(key: Int, chunk: String, singleCharMask: Int, mask: IntArray): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
    }
    return String(chars).intern()
}
