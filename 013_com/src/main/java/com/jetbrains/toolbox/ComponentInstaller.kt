/*
 * Prepares the options file that AppPaths2.getBackupFile names for an installed tool, and points
 * launch descriptors and environments at a per-version copy of it. install and update first fill
 * that file through installFiles, then call the two-argument install. installFiles tries several
 * sources in a fixed order and falls back to updateFile. unpack and patch both attach a marker
 * property that names a versioned copy, load it as VmOptions, merge content into it and save it
 * back. clean deletes the lock directory before the file, and remove delegates to sync.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.Za.ZVk

class ComponentInstaller(
    private val componentRepository: ChannelResolver,
    private val installedComponents: PanelSource
) : AbstractItemListener() {

    override val name: String
        get() = strings9[37]

    /**
     * A null previous release makes installFiles skip the branch that carries a file over from an
     * earlier install.
     */
    override fun install(tool: InstalledTool) {
        installFiles(tool, null)
        install(tool, null)
    }

    /**
     * The earlier installation is passed on, so its options file can be copied and its version
     * adjusted before the two-argument install runs.
     */
    override fun update(tool: InstalledTool, channel: InstalledTool) {
        installFiles(tool, channel)
        install(tool, channel)
    }

    override fun clean(channel: InstalledTool) {
        deleteDirectory(channel)
        deleteFile(channel)
    }

    override fun validate(tool: InstalledTool) {
    }

    override fun remove(tool: InstalledTool) {
        sync(tool, true)
    }

    override fun unpack(
        installContext: InstallContext,
        location: InstalledTool,
        descriptor: ProductDescriptor,
        localSource: File
    ): ProductDescriptor {
        val settings = descriptor.details
        // If the descriptor already carries the marker property, its value is taken as the options
        // file and the descriptor is reused unchanged. Otherwise a file named from the version
        // plus a suffix is created under localSource and seeded from the backup file.
        val (adjusted, source) = if (descriptor.properties.containsKey(AppPaths2.marker)) {
            descriptor to File(descriptor.properties.getValue(AppPaths2.marker) as String)
        } else {
            val mutable = FileUtils.resolve(localSource, location.version + strings9[51]).apply {
                val previousPath = AppPaths2.getBackupFile(location)
                if (previousPath.exists()) {
                    // copyTo is called without overwrite, so it throws if the target already
                    // exists.
                    previousPath.copyTo(this)
                }
            }
            val details = descriptor.details
            // The vmoptions environment variable is set only when details names one, but the
            // marker is added in every case, so a later call takes the first branch.
            val updated = details?.vmoptionsEnvironmentVariable?.let {
                descriptor.withProperties(it to mutable.absolutePath)
            } ?: descriptor
            updated.withProperties(AppPaths2.marker to mutable.absolutePath) to mutable
        }
        // With no details, the options are not edited, yet the returned descriptor still carries
        // the marker.
        if (settings != null) {
            val options = VmOptions.save(source)

            for (current in settings.directoriesToCopy) {
                // An entry already in the options wins. Otherwise the tool's paths are asked, and
                // their answer counts only if that file exists. If neither source gives a file,
                // the call throws.
                val destination = resolveFile(location, options, current)
                    ?: ThrowUtils.throwWrapped(strings9[66] + current + strings9[55] + location.path)

                if (!destination.exists()) {
                    ThrowUtils.throwWrapped(strings9[25] + destination + strings9[41])
                }

                ZVk.Za(descriptor.version + strings9[64] + destination + strings9[10] + localSource)

                // Each directory is copied under localSource and its key is rewritten with the
                // stored local path, so the saved options point at the copy and not at the
                // original.
                val local = FileUtils.resolve(localSource, current)
                FileUtils.copy(destination, local)
                options[current] = ComponentUpdater.NONE.store(local)
            }

            for (folder in settings.directoriesToCreate) {
                val local = FileUtils.resolve(localSource, folder)
                local.mkdirs()
                options[folder] = ComponentUpdater.NONE.store(local)
            }

            // This key always points at the same localSource subdirectory that logManifest later
            // reads from.
            options[strings9[68]] = ComponentUpdater.NONE.store(FileUtils.resolve(localSource, strings9[58]))
            val custom = settings.additionalVmoptionsContent

            // Additional content is merged only when it is non-empty.
            if (custom.isNotEmpty()) {
                options.merge(VmOptions.removeOption(settings.additionalVmoptionsContent))
            }

            // All edits are written in one save, after both loops have run.
            options.save(source)
        }
        return adjusted
    }

    override fun patch(
        installContext: InstallContext,
        channel: InstalledTool,
        descriptor: ProductDescriptor,
        environment: EnvironmentSettings,
        settings: File
    ): EnvironmentSettings {
        val name = environment.readName()

        // An empty name means there is nothing to merge, so no versioned file is created and the
        // environment comes back unchanged.
        if (name.isEmpty()) {
            return environment
        } else {
            // Mirrors unpack, but stores the marker in the environment's variables and overrides
            // and uses its own file-name suffix.
            val (adjusted, source) = if (environment.variables.containsKey(AppPaths2.marker)) {
                environment to File(environment.variables.getValue(AppPaths2.marker) as String)
            } else {
                val local = FileUtils.resolve(settings, channel.version + strings9[65]).apply {
                    val previous = AppPaths2.getBackupFile(channel)
                    if (previous.exists()) {
                        previous.copyTo(this)
                    }
                }
                val details = descriptor.details
                val modified = details?.vmoptionsEnvironmentVariable?.let {
                    environment.withOverrides(it to local.absolutePath)
                } ?: environment
                modified.withOverrides(AppPaths2.marker to local.absolutePath) to local
            }
            val options = VmOptions.save(source)
            // readName is read a second time and its content is merged into the loaded options
            // before they are saved.
            options.merge(VmOptions.removeOption(environment.readName()))
            options.save(source)
            return adjusted
        }
    }

    override fun logManifest(
        installContext: InstallContext,
        location: InstalledTool,
        descriptor: ProductDescriptor,
        localSource: File
    ) {
        // Reads a file inside the subdirectory that unpack registers in the options. Each line is
        // trimmed and prefixed with the descriptor version. A missing file is skipped.
        val settings = FileUtils.resolve(localSource, strings9[58])
        val logFile = FileUtils.resolve(settings, strings9[21])

        ZVk.Zd(logFile.name + strings9[48])

        if (logFile.exists()) {
            val version = descriptor.version
            for (line in logFile.readLines()) {
                ZVk.Za(version + strings9[57] + line.trim())
            }
        }

        ZVk.Zd(logFile.name + strings9[56])
    }

    fun installFiles(tool: InstalledTool, release: InstalledTool?) {
        // Tools with no paths info are skipped entirely.
        if (tool.info.paths == null) return

        copyFilesFrom(tool.path)
        prepareDirectory(tool)

        val file = AppPaths2.getBackupFile(tool)

        // Sources are tried in order: an existing file, the release being updated from, the first
        // inactive compatible install that has a file, the tool's local path, and finally
        // updateFile.
        try {
            if (file.exists()) {
                ZVk.Za(strings9[71] + file)
            } else if (release != null && AppPaths2.getBackupFile(release).exists()) {
                replaceComponent(release, tool)
            } else {
                val compatible = findCompatibleComponents(tool).firstOrNull {
                    AppPaths2.getBackupFile(it).exists()
                }

                if (compatible != null) {
                    replaceComponent(compatible, tool)
                } else {
                    val dir = findLocalPath(tool)

                    if (dir != null && File(dir).exists()) {
                        copyFromPath(dir, tool)
                    } else {
                        updateFile(tool)
                    }
                }
            }
        } finally {
            // sync runs whenever the file exists at the end, even if a branch above threw.
            if (file.exists()) {
                sync(tool)
            }
        }
    }

    private fun findLocalPath(tool: InstalledTool): String? {
        // Missing paths info throws. An empty locale yields null, and anything else is normalized.
        val path = tool.info.paths ?: ThrowUtils.throwWrapped(strings9[11])
        return path.locale.takeIf { it.isNotEmpty() }?.let(FileUtils::normalize)
    }

    private fun findCompatibleComponents(tool: InstalledTool): List<InstalledTool> {
        // Candidates are inactive installations at the same location but a different path. The
        // repository's resolve result for that location is then filtered by this list.
        val compatibleList = installedComponents.inactive.filter {
            it.location == tool.location && !it.isSamePath(tool)
        }
        return componentRepository.resolve(tool.location).filter(compatibleList)
    }

    private fun copyFilesFrom(rootPath: String) {
        // Does nothing on other platforms. A null from listFiles is treated as no files.
        if (PlatformInfo.isWindows()) {
            val source = File(rootPath, strings9[30])
            val files = source.listFiles(FileSuffixFilter2) ?: emptyArray()

            for (src in files) {
                // Each matching file is copied beside itself under its name without the extension.
                // A failure is caught per file, so the remaining files are still tried.
                val target = File(source, src.nameWithoutExtension)
                ZVk.Zb(strings9[1] + src + strings9[42] + target)

                try {
                    FileUtils.copyFiles(src, target)
                } catch (t: Throwable) {
                    ZVk.Zc(t, strings9[12] + src + strings9[34] + target)
                }
            }
        }
    }

    fun copyFromPath(source: String, tool: InstalledTool) {
        val backupFile = AppPaths2.getBackupFile(tool)

        // The old file is deleted first because copyTo does not overwrite. If the copy fails,
        // updateFile takes over.
        backupFile.delete()
        ZVk.Zd(strings9[31] + source + strings9[69] + backupFile)

        try {
            File(source).copyTo(backupFile)
        } catch (t: Throwable) {
            ZVk.Zc(t, strings9[63] + source + strings9[69] + backupFile + strings9[29] + t.message + strings9[67])
            updateFile(tool)
        }
    }

    /**
     * Copies the first argument's options file onto the second's. When the two paths versions
     * differ, updateProperties then rewrites the old version to the new one.
     */
    fun replaceComponent(tool: InstalledTool, version: InstalledTool) {
        val backupFile = AppPaths2.getBackupFile(version)
        val localPath = AppPaths2.getBackupFile(tool)
        val content = localPath.readText(PlatformInfo.defaultCharset)
        val srcPaths = version.info.paths ?: run {
            ZVk.Zb(strings9[13])
            return
        }
        val dstPaths = tool.info.paths ?: run {
            ZVk.Zb(strings9[8])
            return
        }
        if (!localPath.exists()) {
            ZVk.Zb(strings9[35] + localPath)
            return
        }

        // A failed copy falls back to updateFile for the target and stops here, so no version
        // rewrite is tried.
        try {
            localPath.copyTo(backupFile)
            ZVk.Zd(strings9[47] + localPath + strings9[4] + backupFile)
        } catch (t: Throwable) {
            ZVk.Zc(t, strings9[19] + localPath + strings9[14] + backupFile + strings9[7])
            updateFile(version)
            return
        }

        val oldVer = dstPaths.version
        val newVer = srcPaths.version

        if (oldVer != newVer) {
            ZVk.Zd(strings9[24] + backupFile)
            ZVk.Zd(strings9[40] + content + strings9[20])
            ZVk.Zd(strings9[53] + oldVer + strings9[23])
            ZVk.Zd(strings9[5] + newVer + strings9[23])

            try {
                updateProperties(backupFile, oldVer, newVer)
            } catch (t: Throwable) {
                val message = strings9[28] + backupFile + strings9[61] + oldVer + strings9[36] + newVer + strings9[9] + t.message
                ZVk.Zc(t, message)
                updateFile(version)
            }

            val migrated = strings9[6]

            // The rewritten file is read back, and a read failure is rethrown wrapped with the
            // original cause.
            try {
                backupFile.readText(PlatformInfo.defaultCharset)
            } catch (t: Throwable) {
                ThrowUtils.throwWrapped(migrated + strings9[32] + t.message, t)
            }
        }
    }

    fun prepareDirectory(tool: InstalledTool) {
        val localPath = findLocalPath(tool) ?: return
        val file = File(localPath)

        if (!file.exists()) {
            return
        }

        // The marker file sits in the parent directory of the local path. If it already exists,
        // the function returns early, so withSession runs at most once for each directory whose
        // marker could be written.
        val rootPath = file.parentFile
        val marker = FileUtils.resolve(rootPath, strings9[27])

        if (marker.exists()) {
            ZVk.Za(strings9[18] + marker + strings9[33])
            return
        }

        val failedToWriteMessage = strings9[39]

        // A failed marker write is caught and does not stop the withSession step.
        try {
            marker.writeText("")
        } catch (t: Throwable) {
            ZVk.Zc(t, failedToWriteMessage + t.message)
        }

        val failedToUpdateVmOptions = strings9[52] + localPath + strings9[59]

        try {
            AppPaths2.withSession(file, ConfigApplier)
        } catch (t: Throwable) {
            ZVk.Zc(t, failedToUpdateVmOptions + t.message)
        }
    }

    fun deleteFile(location: InstalledTool) {
        val file = AppPaths2.getBackupFile(location)

        // Only a regular file is deleted, so a directory at that path is left alone.
        if (file.isFile) {
            file.delete()
        }
    }

    fun deleteDirectory(tool: InstalledTool) {
        val location = AppPaths2.getLockFileOf(tool)

        if (location.exists()) {
            location.deleteRecursively()
        }
    }

    fun resolveFile(location: InstalledTool, options: VmOptions, key: String): File? {
        // An options entry is used even if its file does not exist. The paths fallback is used
        // only when its file exists.
        return options.getProperty(key)?.let(::File) ?: location.info.paths?.resolveFile(key)?.takeIf { it.exists() }
    }

    companion object {
        /**
         * Holds 72 strings, built once in init and looked up by index throughout the class.
         */
        private val strings9: Array<String>

        init {
            // Decodes two length-prefixed blocks of encoded strings, each with its own key
            val table = arrayOfNulls<String>(72)
            var count = 0
            var block = ""
            var length = block.length
            var chunkLength = 31
            var key = 6
            var secondBlock = false
            var index = -1
            while (true) {
                index++
                table[count++] = decodeString(key, decodeChars(block.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    // After each chunk, the next character's code gives the length of the
                    // following chunk. When a block runs out, the second block is loaded with its
                    // own key and starting length, and the loop ends after that block.
                    chunkLength = block[index].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                block = ""
                length = block.length
                chunkLength = 8
                key = 94
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            val decoded = table as Array<String>
            strings9 = decoded
        }

        private fun decodeChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-character values get this extra XOR before decodeString runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }

            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that repeats every seven
         * positions. Because XOR reverses itself, the same call both encodes and decodes. The
         * result is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 92
                    1 -> 88
                    2 -> 87
                    3 -> 60
                    4 -> 65
                    5 -> 85
                    else -> 42
                }

                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }
}
