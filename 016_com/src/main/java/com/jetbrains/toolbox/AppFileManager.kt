/*
 * Drives an app's settings through install, migration, removal and cancel for `InstalledApp`
 * records, with most disk work delegated to the companion `Installer`. Before install or
 * migration, `revertChanges` picks one settings source in a fixed priority order and copies it
 * into the app's backup file. `resolveState` and `applyChanges` set up a version directory in the
 * workspace and merge copied paths, created directories and extra or override text into a config
 * file. All log and error text comes from the `strings` table, which the companion fills once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

/**
 * `logger.apps` is the pool of other installs that settings may be taken from, and `appPaths`
 * orders that pool per location.
 */
class AppFileManager(private val appPaths: AppPaths, private val logger: AppLogger) : BaseInstaller<InstalledApp>() {
    override fun getName(): String = strings[55]

    /**
     * A null second argument skips the branch in `revertChanges` that copies another install's
     * backup.
     */
    override fun onPrepare(source: InstalledApp) {
        revertChanges(source, null)
        Installer.install(source, null)
    }

    /**
     * `target` is passed as the second argument, so when `source` has no backup file of its own,
     * the target's backup file is copied in through `applyItem`.
     */
    override fun onMigrate(source: InstalledApp, target: InstalledApp) {
        revertChanges(source, target)
        Installer.install(source, target)
    }

    /**
     * The temp file is removed with `deleteRecursively`, while the backup is deleted only when it
     * is a regular file.
     */
    override fun onRemove(state: InstalledApp) {
        deleteTemp(state)
        deleteBackup(state)
    }

    override fun onFinish(result: InstalledApp) {
        // no-op
    }

    override fun onCancel(backup: InstalledApp) {
        Installer.restoreBackup(backup, true)
    }

    override fun resolveState(
        context: InstallContext,
        source: InstalledApp,
        manifest: RemoteConfig,
        workspace: File
    ): RemoteConfig {
        val details = manifest.details

        // When the labels already hold the root-name key, that path is reused and the manifest
        // comes back unchanged. Otherwise a new version directory named from `source.version` plus
        // a table suffix is labelled.
        val (updated, configFile) = if (manifest.labels.containsKey(getRootName())) {
            manifest to File(manifest.labels.getValue(getRootName()))
        } else {
            val versionDir = FileUtils.resolveChild(workspace, "${source.version}${strings[31]}")
            val backupFile = source.getBackupFile()
            if (backupFile.exists()) {
                // `copyTo` without the overwrite flag fails if `versionDir` already exists.
                backupFile.copyTo(versionDir)
            }
            val configPath = manifest.details?.configPathKey

            // When `configPathKey` is set, that label points at the same version directory as the
            // root-name label.
            val detailsBuilder = if (configPath != null) manifest.withLabels(configPath to versionDir.absolutePath) else manifest

            detailsBuilder.withLabels(getRootName() to versionDir.absolutePath) to versionDir
        }

        // Without details, only the label changes are returned and no config file is read or
        // written.
        if (details != null) {
            val config = ConfigFile.parser.load(configFile)

            // For each copied path, a missing source location or a source not on disk aborts the
            // whole step with a wrapped error, before `config.save` runs.
            details.copiedPaths.forEach {
                val source = findSource(source, config, it)
                        ?: throwWrapped("${strings[39]}$it${strings[9]}${source.installPath}")

                if (!source.exists()) throwWrapped("${strings[46]}$source${strings[40]}")

                W8.i.a("${manifest.title}${strings[20]}$source${strings[26]}$workspace")

                // The copy lands in a workspace child with the same name as the key, and the
                // config entry is then pointed at that copy.
                val destination = FileUtils.resolveChild(workspace, it)
                FileUtils.copyTree(source, destination)


                config.put(it, PathEntry.of(destination))
            }


            // `mkdirs` returns false if the directory already exists, and that result is ignored.
            // The entry is recorded either way.
            details.createdDirectories.forEach {
                val destination = FileUtils.resolveChild(workspace, it).apply { mkdirs() }
                config.put(it, PathEntry.of(destination))

            }

            // Whatever the details hold, this entry is always pointed at the workspace child of
            // the same name.
            config.put(strings[0], PathEntry.of(FileUtils.resolveChild(workspace, strings[0])))

            // Extra config text is parsed and merged after the entries above have been written.
            details.extraConfig.let {
                if (it.isNotEmpty()) {
                    config.putAll(ConfigFile.parser.parse(
                        details.extraConfig
                    ))
                }
            }

            config.save(configFile)
        }

        return updated
    }

    /**
     * This mirrors `resolveState` but works on the override map with a different directory suffix.
     * When `override.content` is empty, nothing is written and `override` is returned as is.
     */
    override fun applyChanges(
        context: InstallContext,
        source: InstalledApp,
        manifest: RemoteConfig,
        override: EnvironmentResolver,
        workspace: File
    ): EnvironmentResolver {
        if (override.content.isNotEmpty()) {
            val (updated, defaultConfigFile) = if (override.overrides.containsKey(getRootName())) {
                override to File(override.overrides.getValue(getRootName()))
            } else {
                val versionDir = FileUtils.resolveChild(workspace, "${source.version}${strings[28]}")

                val backupFile = source.getBackupFile()
                if (backupFile.exists()) {
                    backupFile.copyTo(versionDir)
                }

                val configPath = manifest.details?.configPathKey

                val detailsBuilder = if (configPath != null) {
                    override.withOverrides(configPath to versionDir.absolutePath)
                } else override

                detailsBuilder.withOverrides(getRootName() to versionDir.absolutePath) to versionDir
            }

            // The existing file is loaded, the parsed override content is merged in, and the
            // result is saved back to the same file.
            ConfigFile.parser.load(defaultConfigFile).also {
                it.putAll(ConfigFile.parser.parse(override.content))
            }.save(defaultConfigFile)

            return updated
        }

        return override
    }

    /**
     * Nothing is changed on disk here. The step only echoes each trimmed line of a file two levels
     * below the workspace, prefixed with the manifest title, between two log lines.
     */
    override fun revertState(context: InstallContext, source: InstalledApp, result: RemoteConfig, workspace: File) {
        val destination =
            FileUtils.resolveChild(FileUtils.resolveChild(workspace, strings[25]), strings[67])
        W8.i.b("${destination.name}${strings[41]}")

        if (destination.exists()) {
            val title = result.title

            destination.readLines().forEach {
                W8.i.a("$title${strings[66]}${it.trim()}")
            }
        }

        W8.i.b("${destination.name}${strings[33]}")
    }

    /**
     * Settings sources are tried in this order: the app's own backup file, then the second
     * argument's backup, then other installs at the same location, then the file named by the
     * product code, and finally a reset.
     */
    fun revertChanges(state: InstalledApp, backup: InstalledApp?) {
        // Without `toolboxLocations` nothing runs, including the Windows cleanup and the marker
        // write.
        if (state.manifest.toolboxLocations == null) {
            return
        }

        cleanupDirectories(state.installPath)

        writeMarker(state)

        val stateFile = state.getBackupFile()

        try {
            // An existing backup is kept as is. Because `return` still runs the `finally` block,
            // the backup is restored anyway.
            if (stateFile.exists()) {
                W8.i.a("${strings[51]}$stateFile")
                return
            }

            if (backup != null && backup.getBackupFile().exists()) {
                applyItem(backup, state)
                return
            }

            // The first candidate in the sorted order that has a backup file wins.
            val candidates = findCandidates(state)

            for (candidate in candidates) {
                if (candidate.getBackupFile().exists()) {
                    applyItem(candidate, state)
                    return
                }
            }

            val config = findConfigPath(state)
            if (config != null && File(config).exists()) {
                installFrom(config, state)
                return
            }

            // No backup or config file to take the settings from
            Installer.resetSettings(state)
        } finally {
            // This runs on every return and on exceptions, but it restores only if a backup file
            // exists at that point. After a reset that leaves no file, nothing is restored.
            if (stateFile.exists()) {
                Installer.restoreBackup(state)
            }
        }
    }

    /**
     * Throws when `toolboxLocations` is null and returns null for an empty `productCode`.
     * Otherwise the product code is passed through `FileUtils.sanitize` and used as a path.
     */
    private fun findConfigPath(source: InstalledApp): String? {
        val config = (source.manifest.toolboxLocations ?: throwWrapped(strings[17])).productCode

        return when {
            config.isEmpty() -> null
            else -> FileUtils.sanitize(config)
        }
    }

    /**
     * Other records at the same location whose id differs from `source` are kept, then ordered by
     * the location's paths object.
     */
    private fun findCandidates(source: InstalledApp): List<InstalledApp> {
        return logger.apps.filter {
            it.location == source.location && !it.hasSameId(source)
        }.let {
            appPaths.forLocation(source.location).sortCandidates(it)
        }
    }

    /**
     * On Windows only, each entry under the product root that passes `SuffixFileFilter` is moved
     * to its name without the last extension, so `a.b` becomes `a` in the same root. A failed move
     * is logged and the loop carries on. A null listing counts as empty.
     */
    private fun cleanupDirectories(location: String) {
        if (!platform.isWindows) return

        val productRoot = File(location, strings[48])
        val caches = productRoot.listFiles(SuffixFileFilter) ?: arrayOf()

        caches.forEach { folder ->
            val target = File(productRoot, folder.nameWithoutExtension)

            W8.i.c("${strings[6]}$folder${strings[65]}$target")

            try {
                FileUtils.moveFile(folder, target)
            } catch (thr: Throwable) {
                W8.i.d(thr, "${strings[3]}$folder${strings[34]}$target")
            }
        }
    }

    fun applyItem(
        source: InstalledApp,
        toolboxState: InstalledApp
    ) {
        val stateFile = toolboxState.getBackupFile()
        val sourceFile = source.getBackupFile()
        // The text is read here only so that it can be logged if the config directories differ.
        val contents = sourceFile.readText(platform.charset)

        val currentMarker = toolboxState.manifest.toolboxLocations

        if (currentMarker == null) {
            W8.i.c(strings[21])
            return
        }

        val previousMarker = source.manifest.toolboxLocations

        if (previousMarker == null) {
            W8.i.c(strings[56])
            return
        }

        if (!sourceFile.exists()) {
            W8.i.c("${strings[16]}$sourceFile")
            return
        }

        // If the copy fails, settings are reset and the config migration is skipped.
        try {
            sourceFile.copyTo(stateFile)
            W8.i.b("${strings[42]}$sourceFile${strings[43]}$stateFile")
        } catch (err: Throwable) {
            W8.i.d(err, "${strings[45]}$sourceFile${strings[57]}$stateFile${strings[1]}")
            Installer.resetSettings(toolboxState)
            return
        }

        val previousConfig = previousMarker.configDirectory
        val currentConfig = currentMarker.configDirectory

        // Directories are compared with `!=`, meaning equals. When they match, the copied file is
        // left untouched.
        if (previousConfig != currentConfig) {
            W8.i.b("${strings[29]}$stateFile")
            W8.i.b("${strings[50]}$contents${strings[63]}")
            W8.i.b("${strings[7]}$previousConfig${strings[52]}")
            W8.i.b("${strings[37]}$currentConfig${strings[52]}")

            try {
                Installer.migrateConfig(
                    stateFile,
                    previousConfig,
                    currentConfig
                )
            } catch (error: Throwable) {
                // A failed migration resets settings, but the read-back check below still runs.
                W8.i.d(error, "${strings[8]}$stateFile${strings[4]}$previousConfig${strings[53]}$currentConfig${strings[58]}${error.message}")

                Installer.resetSettings(toolboxState)
            }

            try {
                // The text is discarded. An unreadable state file becomes a wrapped exception
                // carrying the cause.
                stateFile.readText(platform.charset)
            } catch (thr: Throwable) {
                throwWrapped("${strings[30]}${strings[69]}${thr.message}", thr)
            }
        }
    }

    fun installFrom(config: String, source: InstalledApp) {
        val stateFile = source.getBackupFile()

        // The old backup is deleted first, so `copyTo` does not fail on an existing target.
        stateFile.delete()

        val configFile = File(config)

        W8.i.b("${strings[23]}$config${strings[44]}$stateFile")

        try {
            configFile.copyTo(stateFile)
        } catch (err: Throwable) {
            W8.i.d(err, "${strings[47]}$config${strings[57]}$stateFile${strings[54]}${err.message}${strings[70]}")
            Installer.resetSettings(source)
        }
    }

    /**
     * Runs only when the product-code path exists. A marker file next to it means the properties
     * update has already run, so it runs once per marker.
     */
    fun writeMarker(source: InstalledApp) {
        val config = findConfigPath(source)

        if (config != null) {
            val configFile = File(config)

            if (!configFile.exists()) {
                return
            }

            val marker = configFile.parentFile.let {
                return@let FileUtils.resolveChild(it, strings[10])
            }

            if (marker.exists()) {
                W8.i.a("${strings[15]}$marker${strings[19]}")
                return
            }

            try {
                // A failed marker write is only logged, and the property update still goes ahead.
                marker.writeText("")
            } catch (thr: Throwable) {
                W8.i.d(thr, "${strings[24]}${thr.message}")
            }

            val message = "${strings[12]}$config${strings[60]}"
            try {
                updatePropertiesFile(configFile) {
                    setProperty(configSourceEnabled, "true")
                }
            } catch (thr: Throwable) {
                W8.i.d(thr, "$message${thr.message}")
            }
        }
    }

    fun deleteBackup(source: InstalledApp) {
        with(source.getBackupFile()) {
            when {
                isFile -> delete()
            }
        }
    }

    fun deleteTemp(source: InstalledApp) {
        with(source.getTempFile()) {
            when {
                exists() -> deleteRecursively()
            }
        }
    }

    /**
     * A value from the config file is returned even if nothing exists at that path, because the
     * caller checks that. The manifest fallback is returned only when it exists.
     */
    fun findSource(source: InstalledApp, config: ConfigFile, key: String): File? {
        val locationOnDisk = config[key]

        return when {
            locationOnDisk != null -> File(locationOnDisk)

            else -> {
                val sourcePath = source.manifest.toolboxLocations?.resolveFile(key)

                when {
                    sourcePath != null && sourcePath.exists() -> sourcePath
                    else -> null
                }
            }
        }
    }


    /**
     * The companion is named `Installer`, so the `Installer.install`, `restoreBackup` and
     * `resetSettings` calls above go to this `ToolboxInstaller` subclass.
     */
    companion object Installer : ToolboxInstaller() {
        private val strings: Array<String> = unpackStrings()

        // The string table is kept packed and decoded once when the class is loaded
        private fun unpackStrings(): Array<String> {
            // The table has 72 slots. The second unpack starts at the index the first one
            // returned, so the two runs fill consecutive slots.
            val table = arrayOfNulls<String>(72)
            val count = unpackChunks(table, 0, "", 13, 110)
            unpackChunks(table, count, "", 29, 97)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each chunk after the first is preceded by a char holding its length
        private fun unpackChunks(table: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            // Starting at `start`, each chunk is decoded into the next slot. The returned index is
            // one past the last slot written.
            var index = start
            var position = 0
            var length = firstLength
            while (true) {
                table[index++] = decode(key, unmask(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) {
                    return index
                }
                // The char right after a chunk gives, by its code, the length of the next chunk,
                // and is itself skipped.
                length = packed[position].code
                position++
            }
        }

        /**
         * Chunks shorter than two chars get an extra xor with 0x22 on their first char before
         * `decode`.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions. For index 9, `9 % 7 = 2` selects 122, so
                // with key 110 that char is xored with `110 xor 122 = 20`.
                val mask = when (i % 7) {
                    0 -> 39
                    1 -> 16
                    2 -> 122
                    3 -> 86
                    4 -> 77
                    5 -> 43
                    else -> 34
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
