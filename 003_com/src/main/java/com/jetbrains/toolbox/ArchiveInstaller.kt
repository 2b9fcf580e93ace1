/*
 * Keeps one per-app file, reached through getTempFile, in place across the install lifecycle and
 * folds it into the product configuration. On start or update, backup fills that file from the
 * first source that has one: the app's own copy, the update source, a sibling on the same channel,
 * or the path in the locator's version. It writes a version file when none of these has one.
 * prepareState and processResult copy the file into the temp directory and point replacement keys
 * at the copy. prepareState also copies or creates the plan's directories and saves the resulting
 * ArchiveReader config. Every string the code uses comes from the table that the companion object
 * builds once, when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class ArchiveInstaller(
        private val environment: Context,
        private val storage: Repository
) : BaseInstaller() {

    /**
     * Reads entry 31 of the companion's table, which is already filled when an instance exists
     * because companion initialization runs as the class loads.
     */
    override val id: String
        get() = STRINGS[31]

    override fun onStart(installedApp: InstalledApp) {
        // backup runs first. With a null source it can only use the app's own file, siblings or
        // the locator path.
        backup(installedApp, null)
        Companion.install(installedApp, null)
    }

    override fun onUpdate(installedApp: InstalledApp, source: InstalledApp) {
        // The old app is tried right after the app's own file, before any sibling.
        backup(installedApp, source)
        Companion.install(installedApp, source)
    }

    override fun onStop(installedApp: InstalledApp) {
        // Marker data goes first, then the per-app file. deleteFile leaves a directory at that
        // path in place.
        deleteData(installedApp)
        deleteFile(installedApp)
    }

    override fun onUninstall(installedApp: InstalledApp) {
        // nothing
    }

    override fun onRepair(installedApp: InstalledApp)
            = Companion.applyProperties(installedApp, ignoreErrors = true)

    override fun prepareState(
            session: Session,
            installedApp: InstalledApp,
            state: ProductConfig,
            tempDirectory: File
    ): ProductConfig {
        // When the replacements already hold baseDirName, that path and the unchanged state are
        // reused. Otherwise the app's file is copied to tempDirectory/(branch + entry 7), and
        // baseDirName, plus the plan's vmoptions variable if it names one, point at that copy's
        // absolute path.
        val installPlan = state.installPlan
        val (config, targetFolder) = if (state.replacements.containsKey(baseDirName)) {
            state to File(state.replacements.getValue(baseDirName))
        } else {
            val productFolderName = installedApp.branch + STRINGS[7]
            val packageCache = FileUtils.resolve(tempDirectory, productFolderName)
            val tempFile = installedApp.getTempFile()
            if (tempFile.exists()) {
                // copyTo does not overwrite here, so an existing file at that temp path makes this
                // throw. If the app has no file, nothing is copied, but the replacements still
                // point at the path.
                tempFile.copyTo(packageCache)
            }

            val updatedState = state
                    .run {
                        val vmoptionsKey = installPlan?.vmoptionsEnvironmentVariable
                        if (vmoptionsKey != null) {
                            withReplacements(vmoptionsKey to packageCache.absolutePath)
                        } else {
                            this
                        }
                    }
                    .withReplacements(baseDirName to packageCache.absolutePath)

            updatedState to packageCache
        }

        installPlan?.let { plan ->
            val targetConfig = ArchiveReader.FACTORY.create(targetFolder)
            plan.directoriesToCopy.forEach { pathPlaceholder ->
                val existingDirectory = findEntryFile(installedApp, targetConfig, pathPlaceholder)

                if (existingDirectory == null) {
                    // throwWrapped never returns: the smart cast in the exists() check below
                    // compiles only because of that. A placeholder with no resolvable path
                    // therefore aborts the whole preparation.
                    throwWrapped("${STRINGS[3]}$pathPlaceholder${STRINGS[58]}${installedApp.installPath}")
                }

                if (!existingDirectory.exists()) {
                    throwWrapped("${STRINGS[60]}$existingDirectory${STRINGS[29]}")
                }
                W7.i.a("${state.name}${STRINGS[70]}$existingDirectory${STRINGS[33]}$tempDirectory")
                // The directory is copied under tempDirectory/placeholder and the config is
                // re-pointed at the copy. The saved config then refers to the copy, not the
                // original.
                val destinationDir = FileUtils.resolve(tempDirectory, pathPlaceholder)
                FileUtils.copyRecursively(existingDirectory, destinationDir)
                targetConfig.setValue(pathPlaceholder, ArchiveEntry.fromFile(destinationDir))
            }

            plan.directoriesToCreate.forEach { pathPlaceholder ->
                val directory = FileUtils.resolve(tempDirectory, pathPlaceholder)
                directory.mkdirs()
                targetConfig.setValue(pathPlaceholder, ArchiveEntry.fromFile(directory))
            }

            // Entry 68 points at tempDirectory/entry 54, the same directory that onPrepared later
            // reads its file from.
            targetConfig.setValue(
                    STRINGS[68],
                    ArchiveEntry.fromFile(FileUtils.resolve(tempDirectory, STRINGS[54]))
            )

            if (plan.additionalVmoptionsContent.isNotEmpty()) {
                // The additional content is merged after all directory entries are set.
                targetConfig.mergeFrom(ArchiveReader.FACTORY.create(plan.additionalVmoptionsContent))
            }

            // The config is saved to targetFolder, but the method returns the possibly updated
            // state, not targetConfig.
            targetConfig.save(targetFolder)
        }

        return config
    }

    override fun processResult(
            session: Session,
            installedApp: InstalledApp,
            state: ProductConfig,
            fixResult: PathTemplate,
            tempDirectory: File
    ): PathTemplate {
        // An empty target means there is nothing to merge, and fixResult comes back untouched.
        // Otherwise the folder is chosen as in prepareState, but the suffix is entry 24 and the
        // existing path is taken from replacementMap.
        return if (fixResult.target.isNotEmpty()) {
            val (config, fixedFolder) = if (fixResult.replacementMap.containsKey(baseDirName)) {
                fixResult to File(fixResult.replacementMap.getValue(baseDirName))
            } else {
                val productFolderName = installedApp.branch + STRINGS[24]
                val packageCache = FileUtils.resolve(tempDirectory, productFolderName)
                val tempFile = installedApp.getTempFile()
                if (tempFile.exists()) {
                    tempFile.copyTo(packageCache)
                }

                val updatedResult = fixResult
                        .run {
                            val vmoptionsKey = state.installPlan?.vmoptionsEnvironmentVariable
                            if (vmoptionsKey != null) {
                                withReplacements(vmoptionsKey to packageCache.absolutePath)
                            } else {
                                this
                            }
                        }
                        .withReplacements(baseDirName to packageCache.absolutePath)

                updatedResult to packageCache
            }
            val targetConfig = ArchiveReader.FACTORY.create(fixedFolder)
            val fixedConfig = ArchiveReader.FACTORY.create(fixResult.target)
            // The config read from fixResult.target is merged into the one read from the folder,
            // and the result is saved back to that folder.
            targetConfig.mergeFrom(fixedConfig)
            targetConfig.save(fixedFolder)
            config
        } else {
            fixResult
        }
    }

    override fun onPrepared(session: Session, installedApp: InstalledApp, state: ProductConfig, tempDirectory: File) {
        // The file is tempDirectory/entry 54/entry 35. Each trimmed line goes to W7.i.a prefixed
        // with the product name. The two W7.i.b calls run even when the file is absent.
        val file = FileUtils.resolve(FileUtils.resolve(tempDirectory, STRINGS[54]), STRINGS[35])
        W7.i.b("${file.name}${STRINGS[18]}")
        if (file.exists()) {
            val productName = state.name
            file.readLines().forEach {
                W7.i.a("$productName${STRINGS[65]}${it.trim()}")
            }
        }
        W7.i.b("${file.name}${STRINGS[15]}")
    }

    fun backup(app: InstalledApp, source: InstalledApp?) {
        // Without a locator, backup does nothing at all, not even the Windows rename or the
        // directory preparation.
        app.settings.locator ?: return

        copyFiles(app.installPath)
        prepareDirectory(app)

        val archive = app.getTempFile()
        try {
            // When the app already has its file, nothing is copied, but the finally block still
            // applies properties. Because of this check, migrate and restore are reached here only
            // when the target file is absent.
            if (archive.exists()) {
                W7.i.a("${STRINGS[62]}$archive")
                return
            }

            if (source != null && source.getTempFile().exists()) {
                migrate(source, app)
                return
            }


            val siblings = findSiblings(app)
            // forEach is inline, so this return leaves backup itself. The first sibling in list
            // order that has a file wins, and the finally block still runs.
            siblings.forEach { sibling ->
                if (sibling.getTempFile().exists()) {
                    migrate(sibling, app)
                    return
                }
            }

            // Only a non-empty locator version is tried as a path. An empty one falls through to
            // writeVersionFile.
            val currentVmOptionsPath = resolvePath(app)
            if (currentVmOptionsPath != null && File(currentVmOptionsPath).exists()) {
                restore(currentVmOptionsPath, app)
                return
            }

            Companion.writeVersionFile(app)
        } finally {
            // Properties are applied whenever the file exists after the chosen step. A failed
            // migrate or restore therefore skips them unless writeVersionFile created the file.
            if (archive.exists()) {
                Companion.applyProperties(app)
            }
        }
    }

    private fun resolvePath(installedApp: InstalledApp): String? {
        // A missing locator ends in throwWrapped, while an empty version yields null. backup
        // checks the locator earlier, but prepareDirectory is public and can reach the throw.
        val version = installedApp.settings.locator?.version ?: throwWrapped(STRINGS[30])
        if (version.isEmpty()) return null

        return FileUtils.stripIllegalChars(version)
    }

    private fun findSiblings(app: InstalledApp): List<InstalledApp> {
        // Siblings share the app's channelInfo but have another install path, and the channel's
        // environment filters them further. The order of the returned list decides which sibling
        // migrates.
        return storage.all.filter { it.channelInfo == app.channelInfo && !it.isSameInstallPath(app) }
                .let { environment.forChannel(app.channelInfo).filterSiblings(it) }
    }

    private fun copyFiles(dataRootDirectory: String) {
        // Windows only. In dataRoot/entry 43, each file accepted by ArchiveFileFilter is renamed
        // to its name without the last extension, for example "a.b.c" to "a.b". listFiles returns
        // null when the directory is missing, and then nothing happens.
        if (PlatformInfo.isWindows) {
            val oldDirectory = File(dataRootDirectory, STRINGS[43])
            oldDirectory.listFiles(ArchiveFileFilter)?.forEach { file ->
                val newFile = File(oldDirectory, file.nameWithoutExtension)
                W7.i.c("${STRINGS[48]}$file${STRINGS[2]}$newFile")
                try {
                    FileUtils.moveFile(file, newFile)
                } catch (e: Throwable) {
                    // A failed move is passed to W7.i.d and the loop goes on with the next file.
                    W7.i.d(e, "${STRINGS[28]}$file${STRINGS[51]}$newFile")
                }
            }
        }
    }

    fun migrate(source: InstalledApp, target: InstalledApp) {
        val targetTempFile = target.getTempFile()
        val sourceTempFile = source.getTempFile()
        val sourceContent = sourceTempFile.readText(PlatformInfo.charset)
        val targetVersionPath = target.settings.locator?.name
        // A missing locator name on either side returns without copying anything.
        if (targetVersionPath == null) {
            W7.i.c(STRINGS[9])
            return
        }
        val sourceVersionPath = source.settings.locator?.name
        if (sourceVersionPath == null) {
            W7.i.c(STRINGS[47])
            return
        }

        if (!sourceTempFile.exists()) {
            W7.i.c("${STRINGS[25]}$sourceTempFile")
            return
        }

        try {
            sourceTempFile.copyTo(targetTempFile)
            W7.i.b("${STRINGS[10]}$sourceTempFile${STRINGS[71]}$targetTempFile")
        } catch (t: Throwable) {
            W7.i.d(t, "${STRINGS[19]}$sourceTempFile${STRINGS[27]}$targetTempFile${STRINGS[53]}")
            // If the copy fails, a version file is written for the target instead, and no merge is
            // tried.
            Companion.writeVersionFile(target)
            return
        }

        // Equal locator names leave a plain copy. Different names have mergeProperties rewrite the
        // copied file from the source name to the target name, and a failed merge falls back to
        // writeVersionFile.
        if (sourceVersionPath != targetVersionPath) {
            W7.i.b("${STRINGS[50]}$targetTempFile")
            W7.i.b("${STRINGS[57]}$sourceContent${STRINGS[46]}")
            W7.i.b("${STRINGS[38]}$sourceVersionPath${STRINGS[26]}")
            W7.i.b("${STRINGS[39]}$targetVersionPath${STRINGS[26]}")
            try {
                Companion.mergeProperties(targetTempFile, sourceVersionPath, targetVersionPath)
            } catch (t: Throwable) {
                W7.i.d(
                        t,
                        "${STRINGS[5]}$targetTempFile${STRINGS[36]}$sourceVersionPath${STRINGS[67]}" +
                                "$targetVersionPath${STRINGS[32]}${t.message}"
                )

                Companion.writeVersionFile(target)
            }

            val message = STRINGS[64]
            try {
                // The text is discarded. The read only confirms the merged file is readable, and a
                // failure escalates through throwWrapped with the cause attached.
                targetTempFile.readText(PlatformInfo.charset)
            } catch (t: Throwable) {
                throwWrapped("$message${STRINGS[13]}${t.message}", t)
            }

        }
    }

    fun restore(backupPath: String, app: InstalledApp) {
        val sourceTempFile = app.getTempFile()
        // The old file is deleted first because copyTo does not overwrite an existing target.
        sourceTempFile.delete()

        W7.i.b("${STRINGS[52]}$backupPath${STRINGS[22]}$sourceTempFile")
        try {
            File(backupPath).copyTo(sourceTempFile)
        } catch (t: Throwable) {
            W7.i.d(
                    t,
                    "${STRINGS[17]}$backupPath${STRINGS[27]}$sourceTempFile${STRINGS[37]}${t.message}${STRINGS[69]}"
            )
            // A failed copy leaves no file, so a version file is written in its place.
            Companion.writeVersionFile(app)
        }
    }

    fun prepareDirectory(app: InstalledApp) {
        val vmoptions = resolvePath(app) ?: return
        val vmOptionsFile = File(vmoptions)
        if (!vmOptionsFile.exists()) return

        val vmOptionsDir = vmOptionsFile.parentFile
        // The probe file entry 49, next to the vmoptions file, marks the directory as already
        // prepared, so the cache clearing runs at most once per directory.
        val archiveFileProbe = FileUtils.resolve(vmOptionsDir, STRINGS[49])
        if (archiveFileProbe.exists()) {
            W7.i.a("${STRINGS[42]}$archiveFileProbe${STRINGS[14]}")
            return
        }

        try {
            // A failure to write the probe does not stop useArchive. It only means the clearing
            // runs again on the next call.
            archiveFileProbe.writeText("")
        } catch (t: Throwable) {
            W7.i.d(t, "${STRINGS[23]}${t.message}")
        }

        try {
            useArchive(vmOptionsFile, ClearCache)
        } catch (t: Throwable) {
            W7.i.d(t, "${STRINGS[1]}$vmoptions${STRINGS[21]}${t.message}")
        }
    }

    fun deleteFile(app: InstalledApp) {
        val file = app.getTempFile()

        // isFile is false for a missing path and for a directory, so only a regular file is
        // deleted.
        if (file.isFile) {
            file.delete()
        }
    }

    fun deleteData(app: InstalledApp) {
        val file = app.markerFile
        if (file.exists()) file.deleteRecursively()
    }

    fun findEntryFile(app: InstalledApp, state: ArchiveReader, placeholder: String): File? {
        // A value in the config wins even if no file exists there; prepareState checks existence
        // itself. The locator path is returned only when it exists, and a null locator gives null.
        val changedConfigPlaceholder = state.getValue(placeholder)
        if (changedConfigPlaceholder != null) {
            return File(changedConfigPlaceholder)
        }

        val currentPath = app.settings.locator?.resolvePath(placeholder)
        return if (currentPath?.exists() ?: return null) {
            currentPath
        } else {
            null
        }
    }

    companion object : SettingsMigrator() {
        // Encoded string table, decoded once when the class is loaded.
        private val STRINGS: Array<String> = decodeStrings()

        /**
         * The table is a run of length-prefixed segments: the first length is given (13 or 20),
         * and after each segment the next character's code is the next segment's length. When a
         * part is used up, the loop switches once to the second part with key 77, then stops.
         */
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(72)
            var count = 0
            var encoded = ""
            var key = 33
            var length = 13
            var offset = -1
            var lastPart = false
            while (true) {
                // offset starts at -1 and is stepped past the length character each round, so the
                // segment begins just after it.
                offset++
                strings[count++] = decode(key, toChars(encoded.substring(offset, offset + length)))
                offset += length
                if (offset < encoded.length) {
                    length = encoded[offset].code
                    continue
                }
                if (lastPart) break
                // the table is stored in two parts with different keys
                encoded = ""
                key = 77
                length = 20
                offset = -1
                lastPart = true
            }
            // The cast assumes that all 72 slots were filled by the two parts.
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        /**
         * Only single-character segments get an extra XOR with 0x6d before decode. Longer segments
         * pass through unchanged.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters. For example, index 9 gives 9 % 7 = 2,
                // so mask 57, and that character is XORed with key xor 57.
                val mask = when (index % 7) {
                    0 -> 7
                    1 -> 124
                    2 -> 57
                    3 -> 101
                    4 -> 34
                    5 -> 95
                    else -> 109
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // The decoded strings are interned, so equal entries share one instance.
            return String(chars).intern()
        }
    }
}
