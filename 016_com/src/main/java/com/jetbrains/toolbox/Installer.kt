/*
 * Installs, updates or removes a product using an archive file and an existing install directory,
 * choosing the action in run from the descriptor's packaging value. run checks that both paths
 * exist, then dispatches to a branch that copies the archive in, unpacks it with an external tool,
 * or drives a launcher executable. Every external process is started through runCommand. The
 * update and uninstall paths end with relocateFiles, which flattens nested directories into the
 * install directory. All literal strings come from a 78-entry table that the companion object
 * builds once, when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W8

class Installer(
    private val config: ProductDescriptor,
    private val archiveFile: File,
    private val installDir: File
) {
    /**
     * Both paths are resolved once, at construction, so every log line and command argument uses
     * the same canonical form; canonicalPath can throw an IOException here.
     */
    private val installPath = installDir.canonicalPath
    private val archivePath = archiveFile.canonicalPath

    fun run() {
        W8.i.a(strings[7] + archivePath + strings[0] + installPath)

        // These checks run before any branch, so no strategy ever creates the install directory or
        // works without the archive.
        if (!installDir.exists()) {
            ErrorUtils.throwWrapped(strings[42] + installPath + strings[50])
        }

        if (!archiveFile.exists()) {
            ErrorUtils.throwWrapped(strings[57] + archiveFile.name + strings[47])
        }

        val strategy = config.config.packaging

        // Each comparison is against an entry of the string table; two different values lead to
        // uninstall, two more lead to a plain extract, and any value matching none of them is
        // rejected.
        if (strategy == strings[68]) {
            chooseInstall()
        } else if (strategy == strings[27]) {
            update()
        } else if (strategy == strings[53] || strategy == strings[73]) {
            uninstall()
        } else if (strategy == strings[67]) {
            installFromTemp()
        } else if (strategy == strings[29]) {
            // The extracted copy is made owner-executable and then renamed to the descriptor's
            // executable name in the same directory; failure at either step is thrown rather than
            // ignored.
            val target = File(extractFile())
            if (!target.setExecutable(true, true)) {
                ErrorUtils.throwWrapped(strings[34] + target.name)
            } else {
                val binaryName = File(target.parent, config.config.executableName)
                if (!target.renameTo(binaryName)) {
                    ErrorUtils.throwWrapped(strings[61] + target.name + strings[75] + binaryName)
                }
            }
        } else if (strategy != strings[35] && strategy != strings[72]) {
            ErrorUtils.throwWrapped(strings[22] + strategy)
        } else {
            extractFile()
        }
    }

    fun runCommand(executable: File, args: List<String>) {
        // Every external command in this class passes through here, so the timeout and launch
        // behaviour are shared by all strategies.
        ElevatedRunner.launchWithTimeout(executable, args)
    }

    // Moves the content of nested directories up into the install directory, once per revision
    fun relocateFiles() {
        val marker = EnvUtils.strings
        // A revision of zero or less means no passes at all. A non-null EnvUtils.strings makes
        // each loop stop after its first item and ends the method after the first pass.
        for (i in 0 until config.revision) {
            // If listing a directory fails, the whole method returns instead of skipping that
            // entry.
            for (file in installDir.listFiles() ?: return) {
                if (file.isDirectory) {
                    for (subdirFile in file.listFiles() ?: return) {
                        FileUtils.moveFile(subdirFile, FileUtils.resolveChild(installDir, subdirFile.name))
                        if (marker != null) {
                            break
                        }
                    }
                    // A directory that cannot be deleted is only reported, unless the marker is
                    // set, in which case it is moved into the install directory.
                    if (!file.deleteRecursively()) {
                        W8.i.d(strings[62] + file)
                        if (marker != null) {
                            FileUtils.moveFile(file, installDir)
                        }
                    }
                } else {
                    // Plain files are moved to a path resolved under the install directory by
                    // their own name.
                    FileUtils.moveFile(file, FileUtils.resolveChild(installDir, file.name))
                }
                if (marker != null) {
                    break
                }
            }
            if (marker != null) {
                return
            }
        }
    }

    fun installFromTemp() {
        // Only macOS is accepted; the executable is looked up by name and falls back to a fixed
        // path when it is not found.
        if (!PlatformInfo.isMac()) {
            ErrorUtils.throwWrapped(strings[28])
        }
        val osascript = AppPaths.findExecutable(strings[16]) ?: File(strings[13])

        val tempDir = Files.createTempDirectory(strings[51]).toFile()
        try {
            W8.i.b(strings[76] + tempDir.canonicalPath)

            // This first call's failures are ignored, while the same call in the finally block
            // always runs and is not guarded.
            try {
                runWithTarget(osascript, tempDir)
            } catch (ignored: Throwable) {}

            try {
                val command = listOf(
                    strings[36], strings[58], strings[4], strings[21],
                    strings[9], strings[1], tempDir.canonicalPath, archivePath
                )
                runCommand(osascript, command)
            } catch (e: Throwable) {
                ErrorUtils.throwWrapped(strings[23] + strings[24] + e.message, e)
            }

            // This runs only if the command above succeeded, because throwWrapped ends the try
            // block otherwise.
            applyPatch(tempDir)
        } finally {
            runWithTarget(osascript, tempDir)
            tempDir.delete()
        }
    }

    fun applyPatch(tempDir: File) {
        // The temp directory is expected to hold a single entry, whose contents are then copied to
        // the install path by the found or fallback executable.
        val appDir = FileUtils.findSingleFileIn(tempDir)
        val rsync = AppPaths.findExecutable(strings[54]) ?: File(strings[59])

        try {
            runCommand(rsync, listOf(strings[41], appDir.absolutePath, installPath))
        } catch (e: Throwable) {
            ErrorUtils.throwWrapped(strings[10] + strings[65] + e.message, e)
        }
    }

    fun runWithTarget(osacaptgt: File, tempDir: File) {
        val args = listOf(strings[30], strings[77], tempDir.canonicalPath)
        runCommand(osacaptgt, args)
    }

    val toolboxLauncher: File
        get() {
            // The launcher is looked for under AppPaths.rootDir first, then under a directory
            // built from a system property. throwWrapped must have type Nothing, since the getter
            // has no other exit.
            val exe = File(AppPaths.rootDir, strings[8])
            if (exe.exists()) return exe
            val folder = File(System.getProperty(strings[2]), strings[6])
            if (folder.exists()) return folder
            ErrorUtils.throwWrapped(strings[25])
        }


    fun chooseInstall() {
        if (PlatformInfo.isWindows()) {
            installFromArchive()
        } else {
            launchInstaller()
        }
    }

    fun installFromArchive() {
        val launcher = toolboxLauncher
        val tempPath = Files.createTempDirectory(strings[48]).toFile()
        try {
            // The first launcher run unpacks the archive into the temp directory, which must then
            // contain exactly one entry; the second run installs that entry into installPath.
            val argsEx = arrayOf("", strings[74], strings[44] + tempPath.canonicalPath, archivePath).asList()
            runCommand(launcher, argsEx)
            val files = tempPath.list()
            if (files.size != 1) {
                ErrorUtils.throwWrapped(strings[17] + tempPath.list()?.joinToString(separator = strings[39]))
            }
            val argsReal = arrayOf(
                "", strings[38], strings[31] + installPath,
                FileUtils.resolveChild(tempPath, files.first()).absolutePath
            ).asList()

            runCommand(launcher, argsReal)
        } finally {
            // The temp directory is removed even when either launcher run throws.
            tempPath.deleteRecursively()
        }
    }

    fun launchInstaller() {
        val args = mutableListOf(strings[45], archivePath, strings[66], installPath)
        val rev = config.revision
        // The revision is appended only when positive, so a revision of 3 adds strings[37]
        // followed by "3", and 0 adds nothing.
        if (rev > 0) {
            args += strings[37] + rev
        }

        val command = AppPaths.findExecutable(strings[55])
        // The lookup result is asserted non-null, so a missing executable fails here with a
        // NullPointerException.
        runCommand(command!!, args)
    }

    fun update() {
        val marker = EnvUtils.strings
        // On Windows the setup step always runs, and the launcher runs too only when
        // EnvUtils.strings is non-null; other platforms run only the launcher.
        if (PlatformInfo.isWindows()) {
            runSetup()
            if (marker != null) {
                runLauncher()
            }
        } else {
            runLauncher()
        }
        relocateFiles()
    }


    fun runSetup() {
        val launcher = toolboxLauncher
        // This uses the same arguments as the second run in installFromArchive, but passes the
        // archive itself instead of an unpacked entry.
        val args = listOf("", strings[38], strings[31] + installPath, archivePath)
        runCommand(launcher, args)
    }

    fun runLauncher() {
        val args = listOf(archivePath, strings[64], installPath)
        // On Linux a file under AppPaths.rootDir is preferred when it exists; otherwise an
        // executable is found by name and asserted non-null.
        if (PlatformInfo.isLinux()) {
            val appImage = File(AppPaths.rootDir, strings[32])
            if (appImage.exists()) {
                runCommand(appImage, args)
                return
            }
        }
        val command = AppPaths.findExecutable(strings[40])
        runCommand(command!!, args)
    }

    fun uninstall() {
        // Only Windows is accepted; setup runs first, then a fixed child directory of installDir
        // is deleted if present, and remaining nested content is flattened.
        if (!PlatformInfo.isWindows()) ErrorUtils.throwWrapped(strings[5])
        runSetup()
        val toolboxDir = FileUtils.resolveChild(installDir, strings[19])
        if (toolboxDir.exists()) {
            FileUtils.deleteRecursively(toolboxDir)
        }
        relocateFiles()
    }

    fun extractFile(): String {
        // The name joins id and displayName with no separator and adds a suffix only on Windows.
        val fileName = "" + config.id + "" + config.displayName + (if (PlatformInfo.isWindows()) strings[33] else "")
        val target = FileUtils.resolveChild(installDir, fileName)
        W8.i.a(strings[11] + target)

        try {
            // copyTo does not overwrite by default, so an existing target throws and is reported
            // with the target path.
            archiveFile.copyTo(target)
            return target.absolutePath
        } catch (ex: Throwable) {
            ErrorUtils.throwWrapped(strings[69] + target)
        }
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        // Decodes the string table from its two encoded blocks
        init {
            // The table size is fixed at 78; the cast at the end assumes the decoding loop filled
            // every slot.
            val table = arrayOfNulls<String>(78)
            var count = 0
            var data = ""
            var dataLength = "".length
            // Each chunk is read from the text after a character whose code gives its length. The
            // first block starts with length 4 and key 44, the second with length 20 and key 108.
            var chunkLength = 4
            var pos = -1
            outer@ while (true) {
                var key = 44
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var secondBlock = false
                while (true) {
                    val decoded = decode(key, toChars(chunk))
                    table[count++] = decoded
                    pos += chunkLength
                    if (secondBlock) {
                        if (pos >= dataLength) {
                            break@outer
                        }
                        // In the second block, reaching the end of the data ends decoding, and
                        // otherwise the next length prefix is read.
                        chunkLength = data[pos].code
                    } else {
                        if (pos < dataLength) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        // When the first block runs out, the reader resets to the start of the
                        // second block's data instead of leaving the loop.
                        data = ""
                        dataLength = "".length
                        chunkLength = 20
                        pos = -1
                    }
                    key = 108
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    secondBlock = true
                }
            }
            strings = table as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character chunk gets an extra xor with 0x2e before the general decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters and is combined with the block key; for
                // example, index 9 uses mask 118, and with key 44 that gives 44 xor 118 = 90.
                val mask = when (index % 7) {
                    0 -> 83
                    1 -> 6
                    2 -> 118
                    3 -> 52
                    4 -> 54
                    5 -> 96
                    else -> 46
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // The decoded string is interned, so equal table entries share one instance.
            return String(chars).intern()
        }
    }
}
