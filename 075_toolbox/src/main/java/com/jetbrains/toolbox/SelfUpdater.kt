/*
 * Installs an update package into a staging directory, choosing the install route from the kind
 * string in config.versionInfo. execute checks that both paths exist and then dispatches. Some
 * kinds unpack the package with an external installer or a tool found on the PATH, one runs a
 * macOS-only route through a temporary directory, and others copy the package into the staging
 * directory. Every external program is started through runProcess, and failures are raised through
 * wrapError with messages taken from the companion's strings table, which is decoded once when the
 * companion is initialised.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.io.File
import java.nio.file.Files

class SelfUpdater(private val config: ItemId, private val packageFile: File, private val stagingDir: File) {
    /**
     * Canonical paths are computed once at construction, so they are fixed even if the files are
     * created or moved later; they are used in log lines and as process arguments.
     */
    private val stagingPath = stagingDir.canonicalPath
    private val packagePath = packageFile.canonicalPath

    fun execute() {
        W7.i.a(strings[8] + packagePath + strings[62] + stagingPath)
        // Both existence checks run before dispatch, so no install route ever starts with a
        // missing staging directory or package.
        if (!stagingDir.exists()) {
            throw wrapError(strings[3] + stagingPath + strings[41])
        }
        if (!packageFile.exists()) {
            throw wrapError(strings[15] + packageFile.getName() + strings[1])
        }
        val kind = config.versionInfo.kind
        // Kinds are compared with entries of the strings table; a kind that matches none of them
        // reaches the else branch and throws with the kind in its message.
        when (kind) {
            strings[43] -> installBySystem()

            strings[11] -> prepareInstall()

            strings[75], strings[72] -> finishUpdate()

            strings[44] -> installPrivileged()
            // The package is copied into the staging directory, made executable for the owner
            // only, and renamed within that directory to versionInfo.fileName; a false result from
            // either step throws.
            strings[16] -> {
                val path2 = copyToTempFile()
                val file = File(path2)
                if (!file.setExecutable(true, true)) {
                    throw wrapError((strings[26]) + file.getName())
                }
                val file3 = File(file.getParent(), this.config.versionInfo.fileName)
                if (!file.renameTo(file3)) {
                    throw wrapError((strings[54]) + file.getName() + (strings[34]) + file3)
                }
            }

            // The path returned by copyToTempFile is not used here; only the copy itself matters.
            strings[57], strings[58] -> copyToTempFile()
            else -> throw wrapError(strings[5] + kind)
        }
    }

    fun runProcess(executable: File, arguments: List<String>) {
        ProcessRunner.executeWithTimeout(executable, arguments)
    }

    // Moves the contents of nested directories up into the staging directory, one level per pass.
    fun flattenCache() {
        // Worked case with depth 2: staging/a/b/x becomes staging/b/x after the first pass (a is
        // deleted) and staging/x after the second. A null listing ends the whole method, and a
        // failed delete is only logged.
        val depth = config.stripDepth
        if (depth > 0) {
            repeat(depth) {
                for (sub in stagingDir.listFiles() ?: return) {
                    if (sub.isDirectory) {
                        for (child in sub.listFiles() ?: return) {
                            FileUtils.moveFile(child, FileUtils.resolveChild(stagingDir, child.getName()))
                        }
                        if (!sub.deleteRecursively()) {
                            W7.i.d((strings[17]) + sub)
                        }
                        continue
                    }
                    // Plain files at the top level are moved to the path they already have in the
                    // staging directory.
                    FileUtils.moveFile(sub, FileUtils.resolveChild(stagingDir, sub.getName()))
                }
            }
        }
    }

    /**
     * Throws unless Settings2 reports macOS; the temporary directory is cleaned up in the finally
     * block whether the install succeeds or fails.
     */
    fun installPrivileged() {
        if (!Settings2.isMac()) {
            throw wrapError(strings[30])
        }

        // The tool found on the PATH is preferred; the fixed fallback path is used only when the
        // lookup returns null.
        val toolboxCLI = AppPaths.findOnPath(strings[42]) ?: File(strings[65])
        val toolboxTmp = Files.createTempDirectory(strings[12]).toFile()
        try {
            W7.i.b(strings[31] + toolboxTmp.canonicalPath)
            // Failures of this first copyFile call are swallowed by runCatching, while the call in
            // the finally block can still throw.
            runCatching { copyFile(toolboxCLI, toolboxTmp) }
            val installCMD = strings[4]
            try {
                val args = listOf(
                    strings[27],
                    strings[60],
                    strings[21],
                    strings[33],
                    strings[46],
                    strings[71],
                    toolboxTmp.canonicalPath,
                    packagePath
                )
                runProcess(toolboxCLI, args)
            } catch (e: Throwable) {
                // The original throwable is kept as the cause so the process failure stays
                // visible.
                throw wrapError(installCMD + strings[25] + e.message, e)
            }
            runTool(toolboxTmp)
        } finally {
            copyFile(toolboxCLI, toolboxTmp)
            toolboxTmp.delete()
        }
    }

    fun runTool(toolboxCLIDir: File) {
        // getSingleFile is applied to the temporary directory, whose single file is handed to a
        // second tool together with the staging path.
        val toolboxCLI = FileUtils.getSingleFile(toolboxCLIDir)
        val legacyToolboxTool = AppPaths.findOnPath(strings[2]) ?: File(strings[35])
        val installCMD = strings[51]
        try {
            runProcess(legacyToolboxTool, listOf(strings[52], toolboxCLI.absolutePath, stagingPath))
        } catch (e: Throwable) {
            throw wrapError(installCMD + strings[22] + e.message, e)
        }
    }

    fun copyFile(cat: File, toolboxTmp: File) {
        // The parameter named cat is the executable that is run; it receives two fixed arguments
        // and the temporary directory path.
        runProcess(cat, listOf(strings[67], strings[38], toolboxTmp.canonicalPath))
    }

    fun findInstaller(): File {
        // A bundled installer next to AppPaths.parentDir wins; the one under the directory from a
        // system property is tried second, and if neither exists the method throws.
        val bundledInstaller = File(AppPaths.parentDir, strings[7])
        if (bundledInstaller.exists()) {
            return bundledInstaller
        }

        val globalInstaller = File(System.getProperty(strings[20]), strings[18])
        if (globalInstaller.exists()) {
            return globalInstaller
        }

        throw wrapError(strings[70])
    }

    fun installBySystem() {
        return if (Settings2.isWindows()) {
            installFromArchive()
        } else {
            installFallback()
        }
    }

    /**
     * Runs the installer twice: first to extract the package into a fresh temporary directory,
     * which must then hold exactly one entry, and then to extract that entry into the staging
     * directory. The temporary directory is deleted recursively in all cases.
     */
    fun installFromArchive() {
        val installer = findInstaller()
        val destDir = Files.createTempDirectory(strings[73]).toFile()
        try {
            runProcess(installer, listOf("", strings[32], strings[53] + destDir.canonicalPath, packagePath))
            val files = destDir.list()
            if (files.size != 1) {
                throw wrapError(strings[19] + destDir.list()?.joinToString(separator = (strings[63])))
            }
            runProcess(installer, listOf("", strings[9], strings[36] + stagingPath, FileUtils.resolveChild(destDir, files.single()).absolutePath))
        } finally {
            destDir.deleteRecursively()
        }
    }

    fun installFallback() {
        // The strip depth goes to the tool as an argument, e.g. depth 2 appends strings[39]
        // followed by "2"; with depth 0 the argument is left out. A tool missing from the PATH
        // makes the !! throw.
        var args = listOf(strings[59], packagePath, strings[77], stagingPath)
        val depth = config.stripDepth
        if (depth > 0) {
            val argument = strings[39] + depth
            args = args + argument
        }
        runProcess(AppPaths.findOnPath(strings[68])!!, args)
    }

    /**
     * Here the extraction tools get no depth argument, so flattenCache applies stripDepth
     * afterwards.
     */
    fun prepareInstall() {
        if (Settings2.isWindows()) {
            runSetup()
        } else {
            runDefaultSetup()
        }
        flattenCache()
    }

    fun runSetup() {
        val installer: File = findInstaller()
        runProcess(installer, listOf("", strings[9], strings[36] + stagingPath, packagePath))
    }

    fun runDefaultSetup() {
        val args = listOf(packagePath, strings[55], stagingPath)
        if (Settings2.isLinux()) {
            // On Linux a bundled tool next to AppPaths.parentDir is preferred; otherwise the PATH
            // tool gets the same arguments.
            val installer = File(AppPaths.parentDir, strings[64])
            if (installer.exists()) {
                runProcess(installer, args)
                return
            }
        }
        runProcess(AppPaths.findOnPath(strings[69])!!, args)
    }

    /**
     * Windows only: extracts into staging, removes one fixed-name subdirectory if present, then
     * flattens. Other systems throw.
     */
    fun finishUpdate() {
        return if (Settings2.isWindows()) {
            runSetup()
            val snapDir = FileUtils.resolveChild(stagingDir, strings[47])
            if (snapDir.exists()) {
                FileUtils.deleteRecursively(snapDir)
            }
            flattenCache()
        } else {
            throw wrapError(strings[6])
        }
    }

    fun copyToTempFile(): String {
        // The extension is only added on Windows, so elsewhere the target name is just config.name
        // followed by config.title.
        val defaultExtension = if (Settings2.isWindows()) {
            strings[14]
        } else {
            ""
        }
        val tmp = FileUtils.resolveChild(
            stagingDir,
            config.name + "" + this.config.title + defaultExtension
        )
        W7.i.a(strings[40] + tmp)
        try {
            // copyTo does not overwrite by default, so an existing target makes it throw; any
            // failure is reported with the target path but without the cause.
            packageFile.copyTo(tmp)
            return tmp.getAbsolutePath()
        } catch (e: Throwable) {
            throw wrapError((strings[13]) + tmp)
        }
    }

    companion object {
        // Decodes the string table from two length-prefixed blobs, each with its own key.
        private val strings: Array<String> = run {
            // The table has 78 slots filled in order, and the indexes used throughout the class
            // refer to these positions.
            val table = Array(78) { "" }
            var count = 0
            var blob = ""
            var length = "".length
            var segmentLength = 5
            var offset = -1
            var key = 29
            var secondBlob = false
            while (true) {
                offset++
                table[count++] = decode(key, unmask(blob.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset < length) {
                    segmentLength = blob[offset].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                blob = ""
                length = "".length
                segmentLength = 4
                offset = -1
                key = 51
                secondBlob = true
            }
            table
        }

        private fun unmask(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Only single-character segments get this extra XOR before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask value repeats every seven characters and is combined with the blob's
                // key before it is XORed into each character; the result is interned.
                val j = when (i % 7) {
                    0 -> 48
                    1 -> 115
                    2 -> 40
                    3 -> 33
                    4 -> 70
                    5 -> 42
                    else -> 93
                }
                chars[i] = (chars[i].code xor (key xor j)).toChar()
            }
            return String(chars).intern()
        }
    }
}
