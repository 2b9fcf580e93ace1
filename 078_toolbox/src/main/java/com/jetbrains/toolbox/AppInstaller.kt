/*
 * Installs, upgrades, updates and removes per-product files, and prepares each version's own
 * directory and VM options file. On install or upgrade, installApp moves legacy files on Windows,
 * writes an empty marker next to the launcher, and fills this version's backup file from the first
 * source that works: an existing backup, the previous version's backup, a sibling installation's
 * backup, or the launcher path itself; failing all of those it calls writeVersion. prepareState
 * and prepareResult create a versioned directory under destDir, record it under the basePath
 * override and rewrite its VmOptions. Every message and file name comes from the shared strings
 * table built in the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.h.vg
import org.tinylog.a.W7

class AppInstaller(
    private val paths: ChannelRegistry,
    private val repository: ItemRepository
) : AbstractPackageHandler() {

    /**
     * Read from the companion strings table, so it depends on that table having been built first.
     */
    override val name: String get() = strings[14]

    /**
     * Does nothing when the descriptor has no installation. Because of the finally block,
     * installInto runs whenever the backup file exists at the end, whether a branch returned early
     * or threw.
     */
    fun installApp(a: ProductDescriptor, fromVersion: ProductDescriptor?) {
        val inkDir = a.handle.installation
        if (inkDir != null) {
            copyLegacyFiles(a.path)
            createMarkerFile(a)

            val backupArchive = getBackupFile(a)
            try {
                // A backup already present for this version wins. Returning here still passes
                // through the finally block, so installInto still runs.
                if (backupArchive.exists()) {
                    W7.a(
                        strings[67]
                                + backupArchive
                    )
                    return
                }

                // An explicit previous version is tried before searching other installations.
                if (fromVersion != null && getBackupFile(fromVersion).exists()) {
                    upgradeApp(fromVersion, a)
                    return
                }

                // Candidates are tried in the order that channel.select returns them, and only the
                // first one whose backup exists is used.
                for (candidate in findCandidateApps(a)) {
                    if (getBackupFile(candidate).exists()) {
                        upgradeApp(candidate, a)
                        return
                    }
                }

                // Last resort before writeVersion: copy from the launcher path. An empty
                // installation id gives null here and skips this step.
                val appPath = getAppPath(a)
                if (appPath != null && File(appPath).exists()) {
                    restoreFromBackup(appPath, a)
                    return
                }

                writeVersion(a)
            } finally {
                // Checked again because upgradeApp or restoreFromBackup may have just created the
                // file.
                if (backupArchive.exists()) {
                    installInto(a)
                }
            }
        }
    }

    /**
     * Throws through throwWrapped when there is no installation. An empty id maps to null, and any
     * other id is returned with its separators normalized.
     */
    private fun getAppPath(a: ProductDescriptor): String? {
        val x = a.handle.installation
            ?: throwWrapped(strings[1])

        return x.id
            .ifEmpty { null }
            ?.normalizeSeparators()
    }

    /**
     * Keeps repository items at the same location, drops those matching this descriptor's path,
     * then lets that location's channel choose from what remains.
     */
    private fun findCandidateApps(a: ProductDescriptor): List<ProductDescriptor> {
        val installations = repository.items.filter {
            it.location == a.location && !it.matchesPath(a) }
        val channel = paths.forLocation(a.location)
        return channel.select(installations)
    }

    /**
     * Only on Windows. A missing or unreadable folder makes listFiles return null, which is
     * treated as an empty list.
     */
    private fun copyLegacyFiles(s: String) {
        if (PlatformInfo.instance.isWindows) {
            val installDir = File(s, strings[42])
            for (appFile in installDir.listFiles(FileSuffixFilter.instance) ?: arrayOf<File>()) {
                val file = File(installDir, vg.g(appFile))

                W7.c(strings[49] + appFile + strings[26] + file)

                // Each move is tried on its own, so one failure does not stop the remaining files.
                try {
                    moveFile(appFile, file)
                } catch (ex: Throwable) {
                    // Best effort.
                    W7.d(ex, strings[27] + appFile + strings[54] + file)
                }
            }
        }
    }

    /**
     * Copies the from-version backup onto the to-version backup, then, if the installation titles
     * differ, merges settings from the old titles to the new. A failed copy falls back to
     * writeVersion and stops. A failed merge also calls writeVersion but still goes on to the read
     * check.
     */
    fun upgradeApp(fromVersion: ProductDescriptor, toVersion: ProductDescriptor) {
        val backupArchive = getBackupFile(fromVersion)
        val existingBackupArchive = getBackupFile(toVersion)
        // This content is used only in a message below.
        val backupContent = backupArchive.readText(PlatformInfo.instance.charset)

        val inkDir = toVersion.handle.installation
        if (inkDir == null) {
            W7.c(strings[64])
            return
        }

        val fromInkDir = fromVersion.handle.installation
        if (fromInkDir == null) {
            W7.c(strings[55])
            return
        }

        if (!backupArchive.exists()) {
            W7.c(strings[17] + backupArchive)
            return
        }

        try {
            // Kotlin's copyTo does not overwrite by default, so an existing target throws
            // FileAlreadyExistsException and ends in the catch below.
            backupArchive.copyTo(existingBackupArchive)
            W7.b(
                strings[18] +
                        backupArchive + strings[71] +
                        existingBackupArchive
            )
        } catch (ex: Throwable) {
            W7.d(
                ex, strings[59] +
                        backupArchive + strings[46] +
                        existingBackupArchive + strings[25]
            )
            writeVersion(toVersion)
            return
        }

        val oldTitles = fromInkDir.title
        val newTitles = inkDir.title

        // Compared with equals, so equal title values skip the merge and the read check.
        if (oldTitles != newTitles) {
            W7.b(
                strings[19] +
                        existingBackupArchive
            )
            W7.b(strings[44] + backupContent + strings[36])
            W7.b(strings[50] + oldTitles + strings[8])
            W7.b(strings[2] + newTitles + strings[8])

            try {
                mergeSettings(
                    existingBackupArchive,
                    oldTitles,
                    newTitles
                )
            } catch (ex: Throwable) {
                W7.d(
                    ex, strings[61] +
                            existingBackupArchive +
                            strings[68] + oldTitles +
                            strings[51] + newTitles +
                            strings[24] + ex.message
                )
                writeVersion(toVersion)
            }

            val errorMessage = strings[9]
            try {
                // The copied backup must still be readable.
                existingBackupArchive.readText(PlatformInfo.instance.charset)
            } catch (ex: Throwable) {
                // Unlike the earlier failures, this one is rethrown through throwWrapped with the
                // original exception as its cause.
                throwWrapped(
                    errorMessage + strings[57] + ex.message,
                    ex
                )
            }
        }
    }

    /**
     * Deletes this version's backup first, so copyTo without overwrite can create it from the file
     * at path s. A failed copy falls back to writeVersion.
     */
    fun restoreFromBackup(s: String, a: ProductDescriptor) {
        val backupArchive = getBackupFile(a)

        backupArchive.delete()

        W7.b(strings[35] + s + strings[28] + backupArchive)
        try {
            File(s).copyTo(backupArchive)
        } catch (ex: Throwable) {
            W7.d(
                ex, strings[30] +
                        s + strings[46] +
                        backupArchive + strings[48] +
                        ex.message + strings[21]
            )
            writeVersion(a)
        }
    }

    /**
     * Acts only when the launcher path resolves and exists. An existing marker is left as it is,
     * and withFileInfo runs only when no marker was found.
     */
    fun createMarkerFile(a: ProductDescriptor) {
        val s = getAppPath(a)
        if (s != null) {
            val launcherPath = File(s)

            if (!launcherPath.exists()) {
                return
            }

            val parentDirectory = launcherPath.parentFile

            val markerName = resolveFile(parentDirectory, strings[38])
            if (markerName.exists()) {
                W7.a(strings[15] + markerName + strings[10])
                return
            }

            try {
                // Failing to write the marker does not stop the withFileInfo step below.
                markerName.writeText("")
            } catch (ex: Throwable) {
                W7.d(ex, strings[43] + ex.message)
            }

            try {
                launcherPath.withFileInfo { }
            } catch (ex: Throwable) {
                W7.d(ex, strings[33] + s + strings[13] + ex.message)
            }
        }
    }

    fun deleteAppArchive(a: ProductDescriptor) {
        val backupArchive = getBackupFile(a)
        // The isFile check leaves a directory with the backup's name untouched.
        if (backupArchive.isFile) {
            backupArchive.delete()
        }
    }

    fun deleteAppTempDir(a: ProductDescriptor) {
        val stagingDir = getStagingFile(a)
        if (stagingDir.exists()) {
            stagingDir.deleteRecursively()
        }
    }

    /**
     * A VmOptions property wins even when its file does not exist. Only otherwise does it look in
     * the installation, and that result is used only if the file exists.
     */
    fun resolveAppFile(a: ProductDescriptor, options: VmOptions, name: String): File? {
        val value = options.getProperty(name)
        if (value != null) {
            return File(value)
        }

        val inkDir = a.handle.installation
        if (inkDir != null) {
            val file = inkDir.findFile(name)
            if (file != null && file.exists()) {
                return file
            }
        }

        return null
    }

    /**
     * Reuses the directory already recorded under basePath. Otherwise it creates version plus
     * suffix under destDir, seeds it from the backup, and adds overrides. When a distribution
     * exists, it then copies or creates the listed directories under destDir and saves the updated
     * VmOptions back to that directory.
     */
    override fun prepareState(context: InstallContext, a: ProductDescriptor, state: ProductSettings, destDir: File): ProductSettings {
        val distro = state.distribution

        val symbol: Pair<ProductSettings, File>

        if (state.environment.containsKey(basePath)) {
            val existing = File(state.environment.getValue(basePath))

            // Installed already.
            symbol = state to existing
        } else {
            val dirName = a.version.toString() + strings[3]
            val appDir = resolveFile(destDir, dirName)

            val backupArchive = getBackupFile(a)
            if (backupArchive.exists()) {
                // copyTo does not overwrite here and nothing catches it, so an existing appDir
                // makes this call throw.
                backupArchive.copyTo(appDir)
            }

            val variable = state.distribution?.vmoptionsEnvironmentVariable
            val baseState =
                if (variable != null) {
                    state.withOverrides(variable to appDir.absolutePath)
                } else {
                    state
                }

            // The basePath override goes on after the optional VM options variable override, so
            // both point at appDir.
            symbol = baseState.withOverrides(basePath to appDir.absolutePath) to appDir
        }

        val newManifest = symbol.first

        val extractedDirectory = symbol.second

        if (distro != null) {
            val o = VmOptions.load(extractedDirectory)

            for (u in distro.directoriesToCopy) {
                // A name with no resolvable file stops the whole preparation through throwWrapped.
                val appFile = resolveAppFile(a, o, u)
                    ?: throwWrapped(
                        strings[60] + u + strings[23] +
                                a.path
                    )

                if (!appFile.exists()) {
                    throwWrapped(strings[32] + appFile + strings[63])
                }

                W7.a(state.launcherName + strings[39] + appFile + strings[5] + destDir)

                val file = resolveFile(destDir, u)
                copyTree(appFile, file)

                // After copying, the property points at the copy under destDir, not at the source.
                o.setProperty(u, StoredValue.of(file))
            }

            for (u in distro.directoriesToCreate) {
                val file = resolveFile(destDir, u)
                file.mkdirs()

                o.setProperty(u, StoredValue.of(file))
            }

            // One more property always points at a child of destDir that has the same name as its
            // key.
            o.setProperty(
                strings[6],
                StoredValue.of(resolveFile(destDir, strings[6]))
            )

            // Merged after the per-directory properties, and only when the distribution supplies
            // content.
            if (distro.additionalVmoptionsContent.isNotEmpty()) {
                o.merge(VmOptions.parse(distro.additionalVmoptionsContent))
            }

            o.save(extractedDirectory)
        }

        return newManifest
    }

    /**
     * Same directory setup as prepareState, but kept in the resolver's overrides and with a
     * different suffix. An empty fileName returns the resolver unchanged. Otherwise fileName is
     * parsed as VM options content and merged into the directory's file.
     */
    override fun prepareResult(
        context: InstallContext,
        a: ProductDescriptor,
        state: ProductSettings,
        result: PathResolver,
        destDir: File
    ): PathResolver {
        if (result.fileName.isEmpty()) {
            return result
        }

        val symbol: Pair<PathResolver, File>

        if (result.overrides.containsKey(basePath)) {
            val existing = File(result.overrides.getValue(basePath))

            // Installed already.
            symbol = result to existing
        } else {
            val dirName = a.version.toString() + strings[37]
            val appDir = resolveFile(destDir, dirName)

            val backupArchive = getBackupFile(a)
            if (backupArchive.exists()) {
                backupArchive.copyTo(appDir)
            }

            val variable = state.distribution?.vmoptionsEnvironmentVariable
            val baseState =
                if (variable != null) {
                    result.withOverrides(
                        variable to appDir.absolutePath
                    )
                } else {
                    result
                }

            symbol = baseState.withOverrides(basePath to appDir.absolutePath) to appDir
        }

        val newInstaller = symbol.first
        val newManifest = symbol.second

        val o = VmOptions.load(newManifest)
        o.merge(VmOptions.parse(result.fileName))
        o.save(newManifest)

        return newInstaller
    }

    override fun finishState(context: InstallContext, a: ProductDescriptor, state: ProductSettings, appDir: File) {
        // A file two levels below appDir. Each of its lines is trimmed and put after the launcher
        // name.
        val resources = resolveFile(resolveFile(appDir, strings[29]), strings[65])

        W7.b(resources.name + strings[69])

        if (resources.exists()) {
            val launcherName = state.launcherName
            for (resource in resources.readLines()) {
                W7.a("$launcherName${strings[11]}${resource.trim()}")
            }
        }

        W7.b(resources.name + strings[52])
    }

    /**
     * With no previous version, installApp looks for backups only among candidate installations
     * and at the launcher path.
     */
    override fun onInstall(a: ProductDescriptor) {
        installApp(a, null)

        installWithFallback(a, null)
    }

    /**
     * Removes the staging directory first, then the backup file.
     */
    override fun onUninstall(a: ProductDescriptor) {
        deleteAppTempDir(a)
        deleteAppArchive(a)
    }

    override fun onUpgrade(a: ProductDescriptor, fromVersion: ProductDescriptor) {
        installApp(a, fromVersion)
        installWithFallback(a, fromVersion)
    }

    override fun onUpdate(a: ProductDescriptor) {
        installInto(a, true)
    }

    /**
     * Repair does nothing here.
     */
    override fun onRepair(a: ProductDescriptor) {
    }

    companion object {
        /**
         * Built once when the companion object is initialized. Every strings[i] lookup in the
         * class reads from it.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the packed string table used by this class.
        private fun decodeStrings(): Array<String> {
            // 72 slots. The cast at the end relies on the loop filling every one of them.
            val result = arrayOfNulls<String>(72)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 7
            var offset = -1
            var seed = 25
            var lastSegment = false
            // Each pass decodes chunkLength characters that start just after offset. The character
            // after a chunk gives the next chunk's length. When the first segment runs out, the
            // loop switches to a second segment with its own seed and starting length, and it
            // stops when that one runs out too.
            while (true) {
                offset++
                result[count++] = decode(seed, unmask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = 5
                offset = -1
                seed = 35
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Changes only strings shorter than two characters, XORing their first character with 0xc.
         * Longer ones are returned as they are.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        /**
         * XORs each character with seed XORed with a mask that repeats every seven positions. For
         * example, index 8 uses the mask for 8 % 7 = 1. The result is interned.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 83
                    1 -> 77
                    2 -> 27
                    3 -> 42
                    4 -> 93
                    5 -> 21
                    else -> 12
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
