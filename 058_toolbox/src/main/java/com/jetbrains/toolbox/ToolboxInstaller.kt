/*
 * Restores a tool installation's settings backup during install, update, cancel and repair, and
 * rewrites launch and resource configurations so they point at a properties file placed in a given
 * directory. rollback tries sources for the backup in a fixed order, then applies settings
 * whenever a backup exists at the end. upgrade and copyFrom do the copying, and they write an
 * install marker when a copy fails. prepareState and resolveState each record their target file in
 * the environment under ToolboxPaths.basePath. A config that already carries that key therefore
 * reuses the earlier file instead of creating a new one. All log and error texts come from the
 * companion's table d, which is built once when the companion is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.h.vg
import org.tinylog.a.W7

/**
 * File-based installer for a tool installation.
 *
 * The tool's settings file is restored by copying a backup: the installation's own one,
 * the one of the previous or a similar installation, or the file the installed package points to.
 */
class ToolboxInstaller(
    private val context: StoreProvider,
    private val settings: InstanceProvider
) : BaseInstallHandler() {

    override val name: String
        get() = d[67]

    /**
     * The backup is restored before installUpdate runs. No previous installation is passed, so
     * rollback skips that source.
     */
    override fun onInstall(guard: Guard) {
        rollback(guard, null)
        installUpdate(guard, null)
    }

    /**
     * Same order as onInstall, but other lets rollback take the backup of the replaced
     * installation before it searches similar hidden instances.
     */
    override fun onUpdate(guard: Guard, other: Guard) {
        rollback(guard, other)
        installUpdate(guard, other)
    }

    /**
     * Removes the public sibling path first, then the backup file. Each step does nothing when its
     * path is missing.
     */
    override fun onCancel(guard: Guard) {
        deleteDirectory(guard)
        deleteFile(guard)
    }

    override fun onRemove(guard: Guard) {
    }

    override fun onRepair(guard: Guard) {
        applySettings(guard, true)
    }

    override fun prepareState(
        target: InstallTarget,
        guard: Guard,
        config: LaunchConfig,
        file: File
    ): LaunchConfig {
        // toolSettings gates only the directory work below. The target file and environment
        // entries are set up either way.
        val appPackage = config.toolSettings

        // If the environment already names the target file, that file is reused with the
        // environment unchanged. Otherwise a new file named after the guard's title is made in
        // file.
        var resourceEntry = if (config.environment.containsKey(ToolboxPaths.basePath)) {
            config to File(config.environment.getValue(ToolboxPaths.basePath))
        } else {
            val child = FileCopier.resolveChild(file, "${guard.title}${d[32]}")
            val backup = ToolboxPaths.getBackupFile(guard)
            if (backup.exists()) {
                // File.copyTo does not overwrite by default, so this throws if the child already
                // exists.
                backup.copyTo(child)
            }
            // When the tool defines its own environment variable, it is pointed at the same child,
            // so it and basePath name one file.
            val environmentVariable = config.toolSettings?.vmoptionsEnvironmentVariable
            val modifiedConfig = if (environmentVariable != null) {
                config.withEnvironmentEntry(environmentVariable to child.absolutePath)
            } else {
                config
            }
            modifiedConfig.withEnvironmentEntry(
                ToolboxPaths.basePath to child.absolutePath
            ) to child
        }

        val launchConfig = resourceEntry.first
        val targetFile = resourceEntry.second
        if (appPackage != null) {
            // Properties are edited in memory and written back once, by save at the end of this
            // block.
            val propertiesFile = PropertiesFile.parser.load(targetFile)
            for (key in appPackage.directoriesToCopy) {
                // A path stored in the properties wins over one resolved from the installed
                // package. A stored path that is missing is still returned and then fails the
                // exists check below.
                val findFile = findFile(guard, propertiesFile, key)
                if (findFile == null) {
                    ThrowHelper.fail("${d[44]}$key${d[61]}${guard.installPath}")
                }
                if (!findFile.exists()) {
                    ThrowHelper.fail("${d[62]}$findFile${d[29]}")
                }
                W7.i.a("${config.title}${d[1]}$findFile${d[38]}$file")

                // Each directory is copied into file under its key name, and the property is
                // repointed at the copy.
                val resolveChild = FileCopier.resolveChild(file, key)
                FileCopier.copyRecursively(findFile, resolveChild)
                propertiesFile.setProperty(
                    key,
                    UpdateInstaller3.launcher.propertyValue(resolveChild)
                )
            }
            // Directories to create get an empty directory under file, with no source lookup, and
            // their property is set the same way.
            for (key2 in appPackage.directoriesToCreate) {
                val resolveChild2 = FileCopier.resolveChild(file, key2)
                resolveChild2.mkdirs()
                propertiesFile.setProperty(
                    key2,
                    UpdateInstaller3.launcher.propertyValue(resolveChild2)
                )
            }
            // This entry is always set when toolSettings is present. It points at a child of file
            // named by the key itself, and that child is not created here.
            propertiesFile.setProperty(
                d[53],
                UpdateInstaller3.launcher.propertyValue(FileCopier.resolveChild(file, d[53]))
            )
            // Extra content is parsed as properties text and merged last. An empty string skips
            // the parse.
            if (appPackage.additionalVmoptionsContent.length != 0) {
                propertiesFile.mergeFrom(
                    PropertiesFile.parser.parse(
                        appPackage.additionalVmoptionsContent
                    )
                )
            }
            propertiesFile.save(targetFile)
        }
        // The returned config carries the environment entries added above, so callers must use it
        // instead of config.
        return launchConfig
    }

    override fun resolveState(
        target: InstallTarget,
        guard: Guard,
        config: LaunchConfig,
        resource: ResourceEntry,
        file: File
    ): ResourceEntry {
        // An empty directory string means nothing to merge, so the resource comes back unchanged
        // and no file is created.
        val configDir = resource.directory
        if (configDir.length <= 0) {
            return resource
        }

        // Mirrors the target-file setup in prepareState, but on the resource's environment and
        // with its own name suffix. The variable name still comes from config.
        var resourceEntry = if (resource.environment.containsKey(ToolboxPaths.basePath)) {
            resource to File(resource.environment.getValue(ToolboxPaths.basePath))
        } else {
            val child = FileCopier.resolveChild(file, "${guard.title}${d[16]}")
            val backup = ToolboxPaths.getBackupFile(guard)
            if (backup.exists()) {
                backup.copyTo(child)
            }
            val environmentVariable = config.toolSettings?.vmoptionsEnvironmentVariable
            val modifiedResource = if (environmentVariable != null) {
                resource.withEnvironmentEntry(environmentVariable to child.absolutePath)
            } else {
                resource
            }
            modifiedResource.withEnvironmentEntry(
                ToolboxPaths.basePath to child.absolutePath
            ) to child
        }

        val resultResource = resourceEntry.first
        val targetFile = resourceEntry.second

        // The resource's directory string itself is parsed as properties text and merged into the
        // file.
        val propertiesFile = PropertiesFile.parser.load(targetFile)
        propertiesFile.mergeFrom(
            PropertiesFile.parser.parse(
                resource.directory
            )
        )
        propertiesFile.save(targetFile)
        return resultResource
    }

    override fun verifyState(target: InstallTarget, guard: Guard, config: LaunchConfig, file: File) {
        // The report path sits two levels under file. This method only logs and never fails, even
        // when the report is missing.
        val reportedFile = FileCopier.resolveChild(
            FileCopier.resolveChild(file, d[9]),
            d[55]
        )
        W7.i.b("${reportedFile.name}${d[14]}")

        if (reportedFile.exists()) {
            val tag = config.title
            // Each line is trimmed and logged with the config's title as prefix, between the
            // opening and closing log lines.
            reportedFile.readLines().forEach { line ->
                W7.i.a("$tag${d[18]}${line.trim()}")
            }
        }

        W7.i.b("${reportedFile.name}${d[49]}")
    }

    fun rollback(guard: Guard, other: Guard?) {
        // Nothing happens unless the guard has an installed package.
        val appPackage = guard.raw.installedPackage()
        if (appPackage != null) {
            // Renaming on Windows and the one-time settings preparation run before any backup
            // source is checked.
            moveFiles(guard.installPath)
            ensureSettings(guard)

            val file = ToolboxPaths.getBackupFile(guard)

            // The first source that exists wins: the guard's own backup, other's backup, a similar
            // hidden instance's backup, then the file named by the package summary. If none
            // exists, an install marker is written.
            try {
                if (file.exists()) {
                    W7.i.a("${d[6]}$file")
                    return
                }

                if (other != null && ToolboxPaths.getBackupFile(other).exists()) {
                    upgrade(other, guard)
                    return
                }

                // findSimilar returns candidates in the store's order, so the earliest one with a
                // backup is used.
                for (otherGuard in findSimilar(guard)) {
                    val oBackup = ToolboxPaths.getBackupFile(otherGuard)
                    if (oBackup.exists()) {
                        upgrade(otherGuard, guard)
                        return
                    }
                }

                val resolvePath = resolvePath(guard)
                if (resolvePath != null && File(resolvePath).exists()) {
                    copyFrom(resolvePath, guard)
                    return
                }

                writeInstallMarker(guard)
            } finally {
                // This runs after every return above and after exceptions, so settings are applied
                // whenever a backup exists at the end. A copy that failed before creating the
                // backup leaves nothing to apply.
                if (file.exists()) {
                    applySettings(guard)
                }
            }
        }
    }

    private fun resolvePath(guard: Guard): String? {
        // Fails when there is no installed package. rollback checks for one first, but
        // ensureSettings reaches this without a check.
        val appPackage = guard.raw.installedPackage() ?: ThrowHelper.fail(d[60])

        // An empty summary means the package names no settings file.
        if (appPackage.summary.length == 0) {
            return null
        }

        return FileCopier.normalizeSeparators(appPackage.summary)
    }

    private fun findSimilar(guard: Guard): List<Guard> {
        val sameLocation = ArrayList<Guard>()

        // Candidates share the channel location but not the location, which excludes the guard
        // itself.
        settings.hiddenInstances.forEach { otherGuard: Guard ->
            if (otherGuard.toChannelLocation() == guard.toChannelLocation() && !otherGuard.sameLocation(guard)) {
                sameLocation.add(otherGuard)
            }
        }

        // The store opened for that channel location decides the candidates' order.
        return context.open(guard.toChannelLocation()).orderInstances(sameLocation)
    }

    private fun moveFiles(path: String) {
        // Nothing happens on other platforms.
        if (Charsets.isWindows) {
            val dir = File(path, d[26])
            // Only names starting with unins are matched. listFiles yields null for a missing or
            // unreadable directory, which skips the loop.
            val files = dir.listFiles { file: File ->
                file.name.startsWith("unins")
            }

            if (files != null) {
                for (sourceFile in files) {
                    val destinationFile = File(dir, vg.g(sourceFile))
                    W7.i.c("${d[40]}$sourceFile${d[36]}$destinationFile")
                    // A failed move is logged, and the loop continues with the next file.
                    try {
                        FileCopier.moveFile(sourceFile, destinationFile)
                    } catch (throwable: Throwable) {
                        W7.i.d(
                            throwable,
                            "${d[4]}$sourceFile${d[5]}$destinationFile"
                        )
                    }
                }
            }
        }
    }

    fun upgrade(fromGuard: Guard, toGuard: Guard) {
        // rollback calls this only when the target has no backup, so the non-overwriting copyTo
        // below can succeed.
        val toMain = ToolboxPaths.getBackupFile(toGuard)
        val fromMain = ToolboxPaths.getBackupFile(fromGuard)
        // This is computed before any check and is used only in the log lines below.
        val fromMainValue = vg.a(fromMain, Charsets.charset)

        // A missing package on either side, or a missing source file, ends the upgrade with a log
        // entry and no marker.
        val toPkg = toGuard.raw.installedPackage()
        if (toPkg == null) {
            W7.i.c(d[0])
            return
        }

        val fromPkg = fromGuard.raw.installedPackage()
        if (fromPkg == null) {
            W7.i.c(d[42])
            return
        }

        if (!fromMain.exists()) {
            W7.i.c("${d[57]}$fromMain")
            return
        }

        // A failed copy marks the target and ends the upgrade.
        try {
            fromMain.copyTo(toMain)
            W7.i.b("${d[35]}$fromMain${d[69]}$toMain")
        } catch (t: Throwable) {
            W7.i.d(t, "${d[48]}$fromMain${d[13]}$toMain${d[19]}")
            writeInstallMarker(toGuard)
            return
        }

        val sourceName = fromPkg.title
        val targetName = toPkg.title

        // Equal titles keep the copied file as is. Only different titles trigger mergeProperties.
        if (sourceName != targetName) {
            W7.i.b("${d[71]}$toMain")
            W7.i.b("${d[58]}$fromMainValue${d[70]}")
            W7.i.b("${d[43]}$sourceName${d[63]}")
            W7.i.b("${d[17]}$targetName${d[63]}")
            try {
                // A merge failure is logged and marks the target, but the check below still runs.
                mergeProperties(toMain, sourceName, targetName)
            } catch (t: Throwable) {
                W7.i.d(
                    t,
                    "${d[59]}$toMain${d[22]}$sourceName${d[39]}$targetName${d[66]}${t.message}"
                )
                writeInstallMarker(toGuard)
            }

            val errorPrefix = d[20]
            try {
                // The call made on fromMain is repeated on the result. A failure here is raised
                // through ThrowHelper.fail with its cause instead of being logged.
                vg.a(toMain, Charsets.charset)
            } catch (t: Throwable) {
                ThrowHelper.fail("$errorPrefix${d[30]}${t.message}", t)
            }
        }
    }

    fun copyFrom(sourcePath: String, to: Guard) {
        val toFile = ToolboxPaths.getBackupFile(to)
        // Deleting first lets the non-overwriting copyTo succeed when a backup already exists.
        toFile.delete()

        W7.i.b("${d[2]}$sourcePath${d[64]}$toFile")
        try {
            File(sourcePath).copyTo(toFile)
        } catch (t: Throwable) {
            W7.i.d(
                t,
                "${d[47]}$sourcePath${d[64]}$toFile${d[8]}${t.message}${d[41]}"
            )
            // On failure the guard gets an install marker instead of a backup.
            writeInstallMarker(to)
        }
    }

    fun ensureSettings(guard: Guard) {
        // This acts only when the summary names an existing file. The sibling file in that file's
        // directory serves as a flag, so clearing happens once per directory.
        val resolvePath = resolvePath(guard)
        if (resolvePath != null) {
            val file = File(resolvePath)
            if (file.exists()) {
                val siblingFile = FileCopier.resolveChild(file.parentFile, d[37])
                if (siblingFile.exists()) {
                    W7.i.a("${d[25]}$siblingFile${d[33]}")
                } else {
                    val errorPrefix = d[50]
                    try {
                        // The flag is written before clearing. If writing it fails, clearing still
                        // runs and will run again next time.
                        siblingFile.writeText("")
                    } catch (t: Throwable) {
                        W7.i.d(t, "$errorPrefix${t.message}")
                    }

                    val errorPrefix2 = "${d[24]}$resolvePath${d[31]}"
                    try {
                        // Clearing runs in a session on the settings file. Failures are only
                        // logged, so rollback continues.
                        ToolboxPaths.withSession(file, PropertiesFile.ConfigKeyClearer)
                    } catch (t: Throwable) {
                        W7.i.d(t, "$errorPrefix2${t.message}")
                    }
                }
            }
        }
    }

    fun deleteFile(guard: Guard) {
        val mainFile = ToolboxPaths.getBackupFile(guard)
        // isFile is false for a missing path or a directory, so neither is deleted.
        if (mainFile.isFile) {
            mainFile.delete()
        }
    }

    fun deleteDirectory(guard: Guard) {
        val publicSiblingFile = ToolboxPaths.getPublicSiblingFile(guard)
        // The path is handed to vg.h only when it exists.
        if (publicSiblingFile.exists()) {
            vg.h(publicSiblingFile)
        }
    }

    fun findFile(guard: Guard, props: PropertiesFile, name: String): File? {
        val setting = props.getProperty(name)
        if (setting != null) {
            return File(setting)
        }

        val appPackage = guard.raw.installedPackage()
        if (appPackage != null) {
            val file = appPackage.resolveFile(name)
            // A null file yields null, an existing file is returned, and a missing one falls
            // through to null. So a non-null result here always exists.
            if (file?.exists() != false) {
                return file
            }
        }

        return null
    }

    companion object : AppInstallUpdater() {
        // Message table, decoded once from the packed literals below.
        private val d: Array<String>

        init {
            // The second unpack starts at the index the first one returned.
            val table = arrayOfNulls<String>(72)
            val next = unpack("", 'L'.code, 75, table, 0)
            unpack("", 3, 107, table, next)
            @Suppress("UNCHECKED_CAST")
            d = table as Array<String>
        }

        // Each packed literal is a run of chunks; every chunk after the first is preceded by its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // Fills entries from start onward and returns the index after the last one written.
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                table[index++] = decode(key, charsOf(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return index
                }
                // After each chunk, the next character's code gives the following chunk's length.
                // For example, with firstLength 2, the run ab, then a character of code 3, then
                // xyz, gives two entries.
                length = packed[pos].code
                pos++
            }
        }

        private fun charsOf(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks get an extra XOR with 0x5c. Longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters and is combined with key. For key 75 at
                // index 0, each character is XORed with 75 xor 30, which is 85, and index 7 uses
                // the same value.
                val mask = when (i % 7) {
                    0 -> 30
                    1 -> 107
                    2 -> 22
                    3 -> 70
                    4 -> 103
                    5 -> 112
                    else -> 92
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal entries share one String instance.
            return String(chars).intern()
        }
    }
}
