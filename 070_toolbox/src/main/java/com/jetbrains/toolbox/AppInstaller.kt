/*
 * Installs a plugin archive into a target directory, choosing a strategy from the descriptor's
 * package type. install checks that the target directory and the archive exist, then dispatches to
 * a routine for that format. Each routine either runs external tools through execute, which hands
 * off to ProcessRunner.runWithTimeout, or copies the archive file directly. Archive formats may
 * then call flattenDirectories, which lifts content up by the number of levels the descriptor
 * gives. Log messages, error texts and most tool arguments are read by index from a string table
 * that the companion object builds once, when the class is loaded.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PackageType
import com.jetbrains.toolbox.model.PluginDescriptor
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class AppInstaller(
    private val descriptor: PluginDescriptor,
    private val archiveFile: File,
    private val targetDir: File
) {

    /**
     * Holds the canonical path of targetDir, not of the archive; every extractor uses it as the
     * destination.
     */
    private val archivePath = targetDir.canonicalPath
    /**
     * Canonical path of the archive file, which tools receive as their source.
     */
    private val archivePathCanonical = archiveFile.canonicalPath

    fun install() {
        Logger.a(strings[9] + archivePathCanonical + strings[41] + archivePath)

        if (!targetDir.exists()) {
            failWith(strings[54] + archivePath + strings[68])
        }
        if (!archiveFile.exists()) {
            failWith(strings[18] + archiveFile.name + strings[28])
        }

        val packageType = descriptor.getPackaging().getPackageType()
        when {
            packageType == PackageType.TarGz -> installTarGz()
            packageType == PackageType.Zip -> installZip()
            packageType == PackageType.Nsis -> installNsis()
            packageType == PackageType.Dmg -> installDmg()
            // The AppImage is copied first, then marked executable for its owner only, then
            // renamed to the packaging file name, so both steps act on the copy in targetDir.
            packageType == PackageType.AppImage -> {
                val launcher = File(copyAppImage())
                if (!launcher.setExecutable(true, true)) {
                    failWith(strings[14] + launcher.name)
                }
                val renamed = File(launcher.parent, descriptor.getPackaging().getFileName())
                if (!launcher.renameTo(renamed)) {
                    failWith(strings[5] + launcher.name + strings[60] + renamed)
                }
            }
            // Run and Copy packages are only copied under their id-plus-build name, with no
            // execute bit and no rename.
            packageType == PackageType.Run || packageType == PackageType.Copy -> {
                copyAppImage()
            }
            else -> failWith(strings[1] + packageType)
        }
    }

    fun execute(
        path: File,
        arguments: List<String>
    ) {
        ProcessRunner.runWithTimeout(path, arguments)
    }

    fun flattenDirectories() {
        val levels = descriptor.getPackaging().getLevels()
        // Zero or negative levels make flattening a no-op.
        if (levels <= 0) return

        // Each pass lifts one level: with levels = 2, targetDir/a/b/f becomes targetDir/b/f after
        // the first pass and targetDir/f after the second.
        for (att in 0 until levels) {
            targetDir.listFiles()?.forEach {
                // moves everything from directories to the current one
                if (it.isDirectory) {
                    // If a subdirectory cannot be listed, the non-local return from the inline
                    // forEach ends the whole flatten, not just this entry.
                    it.listFiles()?.forEach { v -> moveFile(v, resolveFile(targetDir, v.name)) } ?: return
                    // A failed delete is only logged, so a leftover directory does not stop the
                    // install.
                    if (!it.deleteRecursively()) {
                        Logger.c(strings[34] + it)
                    }
                } else {
                    moveFile(it, resolveFile(targetDir, it.name))
                }
            } ?: break
        }
    }

    fun installDmg() {
        if (!PlatformInfo.isMacOs()) {
            failWith(strings[49])
        }

        val hdiutil = DefaultDirs.instance.findExecutable(strings[58]) ?: File(strings[13])

        // The temporary directory is the mount point that both hdiutil calls and installFromMount
        // share.
        val mountPoint: File = Files.createTempDirectory(strings[42]).toFile()
        try {
            Logger.info(strings[40] + mountPoint.canonicalPath)

            // A failure of this first runTool call is discarded; only a failure of the following
            // execute aborts the install.
            runCatching { runTool(hdiutil, mountPoint) }

            runCatching {
                execute(
                        path = hdiutil,
                        arguments = listOf(
                                strings[44],
                                strings[61],
                                strings[2],
                                strings[38],
                                strings[70],
                                strings[20],
                                strings[52],
                                mountPoint.canonicalPath,
                                archivePathCanonical
                        )
                )
            }.onFailure {
                // failWith receives the original exception as the cause.
                failWith(strings[0] + strings[16] + it.message, it)
            }

            installFromMount(mountPoint)
        } finally {
            // runTool runs on every path, including after a failure. File.delete only removes the
            // mount point if it is empty.
            runTool(hdiutil, mountPoint)
            mountPoint.delete()
        }
    }

    fun installFromMount(mountedDir: File) {
        // Expects exactly one entry in the mounted volume and copies that entry into archivePath.
        val mountedContent = findSingleChildFile(mountedDir)

        val copyTool = DefaultDirs.instance.findExecutable(strings[3]) ?: File(strings[67])
        runCatching {
            execute(copyTool, listOf(strings[11], mountedContent.absolutePath, archivePath))
        }.onFailure {
            failWith(strings[59] + strings[65] + it.message, it)
        }
    }

    fun runTool(hdiUtil: File, dir: File) = execute(
            path = hdiUtil,
            arguments = listOf(strings[39], strings[57], dir.canonicalPath)
    )

    // Looks for the extraction tool in the app root first, then under a directory taken from a system property.
    fun locateArchiveTool(): File {
        // A tool inside the app root takes precedence over the one under the system-property
        // directory.
        val candidate = File(DefaultDirs.instance.getAppRootDir(), strings[69])
        if (candidate.exists()) {
            return candidate
        }

        val fallback = File(System.getProperty(strings[56]), strings[46])
        if (fallback.exists()) {
            return fallback
        }

        // failWith cannot return normally here, because the function must yield a File and has no
        // return after this call.
        failWith(strings[8])
    }

    fun installTarGz() {
        // On Windows, extraction and level stripping happen in separate steps. Elsewhere,
        // runTarGzInstaller passes the level count to the external tool, so flattenDirectories is
        // not called.
        if (PlatformInfo.isWindowsOs()) {
            extractTarGz()
            flattenDirectories()
        } else {
            runTarGzInstaller()
        }
    }

    fun extractTarGz() {
        val archiveTool = locateArchiveTool()

        // The first pass writes into a temporary folder, and the finally block deletes that folder
        // even if a step fails.
        val tempFolder = Files.createTempDirectory(strings[19]).toFile()
        try {
            execute(
                archiveTool,
                listOf(
                    "",
                    strings[50],
                    strings[21] + tempFolder.canonicalPath,
                    archivePathCanonical
                )
            )
            val ts = tempFolder.list()
            // The second pass needs exactly one entry from the first pass. Otherwise the error
            // lists what was found.
            if (ts.size != 1) {
                failWith(strings[15] + tempFolder.list()?.joinToString(strings[45]))
            }
            // Extracts that single intermediate entry into archivePath.
            execute(
                archiveTool,
                listOf(
                    "",
                    strings[10],
                    strings[64] + archivePath,
                    resolveFile(tempFolder, ts.single()).absolutePath
                )
            )
        } finally {
            tempFolder.deleteRecursively()
        }
    }

    fun runTarGzInstaller() {
        var extractArgs = listOf(strings[25], archivePathCanonical, strings[30], archivePath)

        val levels = descriptor.getPackaging().getLevels()
        if (levels > 0) {
            // For example, levels = 3 appends strings[31] followed by "3" as one argument.
            extractArgs = extractArgs + (strings[31] + levels)
        }

        // The !! throws if the tool cannot be found on this system.
        val extractTool = DefaultDirs.instance.findExecutable(strings[51])!!
        execute(extractTool, extractArgs)
    }

    fun installZip() {
        if (PlatformInfo.isWindowsOs()) {
            runZipExtractor()
        } else {
            runZipFallback()
        }
        // Flattening follows extraction on every platform.
        flattenDirectories()
    }

    fun runZipExtractor() {
        val archiveTool = locateArchiveTool()

        execute(
            archiveTool,
            listOf(
                "",
                strings[10],
                strings[64] + archivePath,
                archivePathCanonical
            )
        )
    }

    fun runZipFallback() {
        val args = listOf(archivePathCanonical, strings[6], archivePath)
        // On Linux, a bundled tool under the app root is preferred if it exists; otherwise the
        // system tool receives the same arguments.
        if (PlatformInfo.isLinuxOs()) {
            val bundledTool = File(DefaultDirs.instance.getAppRootDir(), strings[47])
            if (bundledTool.exists()) {
                return execute(bundledTool, args)
            }
        }

        val systemTool = DefaultDirs.instance.findExecutable(strings[33])!!
        execute(systemTool, args)
    }

    /**
     * Extracts an NSIS installer into the target directory.
     */
    fun installNsis() {
        // Only Windows is accepted. The extraction reuses the zip extractor, removes a fixed-name
        // directory if it is present, then flattens.
        if (!PlatformInfo.isWindowsOs()) {
            failWith(strings[17])
        }
        runZipExtractor()

        val leftoverDir = resolveFile(targetDir, strings[23])
        if (leftoverDir.exists()){
            deleteDirectory(leftoverDir)
        }


        flattenDirectories()
    }

    fun copyAppImage(): String {
        // copy the archive file to the target directory
        val targetFile = resolveFile(
            targetDir,
            "${descriptor.id}${descriptor.build}" + if (PlatformInfo.isWindowsOs()) strings[29] else ""
        )
        Logger.a(strings[62] + targetFile)

        try {
            // copyTo does not overwrite by default, so an existing target file fails here. The
            // caught exception is not passed on to failWith.
            archiveFile.copyTo(targetFile)
        } catch (t: Throwable) {
            failWith(strings[35] + targetFile)
        }
        return targetFile.absolutePath
    }

    companion object {
        /**
         * Built once at class initialisation; callers index it from 0 to 70.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Reads two blocks, each with its own first record length and key. After each record,
            // the char that follows gives the next record's length. When a block is used up, the
            // second block's settings are loaded, and the loop stops after the second block.
            val result = arrayOfNulls<String>(71)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\u0015'.code
            var pos = -1
            var key = 74
            var secondBlock = false
            while (true) {
                // pos starts at -1 so that this increment steps past the length char, or onto
                // index 0 for the first record.
                pos++
                result[count++] = decodeChars(key, prepareChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                data = ""
                length = "".length
                chunk = '\u0006'.code
                pos = -1
                key = 47
            }
            return result as Array<String>
        }

        /**
         * Records of a single char get an extra XOR on that char before the main decoding.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7. For example, index 8 gives 8 % 7 = 1 and mask
                // 112, so that char is XORed with key xor 112.
                val mask = when (index % 7) {
                    0 -> 85
                    1 -> 112
                    2 -> 112
                    3 -> 40
                    4 -> 89
                    5 -> 51
                    else -> 120
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
