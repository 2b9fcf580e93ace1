/*
 * Installs a package file described by an AppDescriptor into an install directory that must
 * already exist. install checks that both paths exist, then picks a routine by the artifact's
 * archive type: external extraction for TarGz, Zip and Nsis, mounting and copying for Dmg, or
 * copying to a file named from id and build. Every external tool runs through execute, and most
 * extraction routines then call moveFilesToInstallDir to lift content out of stripFromRoot levels
 * of wrapper directories. All log, argument and error text comes from the strings table that the
 * companion object fills once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ArchiveType
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class AppInstaller2(private val item: AppDescriptor, private val packageFile: File, private val installDir: File) {
    /**
     * Canonical paths are resolved once at construction, so resolving them can already throw an
     * IOException from the constructor.
     */
    private val installDirPath = installDir.canonicalPath
    private val packagePath = packageFile.canonicalPath

    fun install() {
        Logger.a("${strings[59]}$packagePath${strings[5]}$installDirPath")
        // Both checks run before any branch, so no routine has to check again for a missing
        // directory or package.
        if (!installDir.exists()) {
            ErrorThrower.throwWithCause("${strings[26]}$installDirPath${strings[67]}")
        }
        if (!packageFile.exists()) {
            ErrorThrower.throwWithCause("${strings[48]}${packageFile.name}${strings[13]}")
        }
        val type = item.artifact.archiveType
        when (type) {
            ArchiveType.TarGz -> installTarGz()
            ArchiveType.Zip -> installZip()
            ArchiveType.Nsis -> installNsis()
            ArchiveType.Dmg -> installDmg()
            ArchiveType.AppImage -> {
                val extractedFilePath = copyToVersionedFile()
                val file = File(extractedFilePath)
                // The second argument limits the executable bit to the owner; a failure stops the
                // install before the rename.
                if (!file.setExecutable(true, true)) {
                    ErrorThrower.throwWithCause("${strings[34]}${file.name}")
                }
                // The copy is renamed within its own directory to the artifact's executableName,
                // replacing the id-and-build name that copyToVersionedFile gave it.
                val newFile = File(file.parent, item.artifact.executableName)
                if (!file.renameTo(newFile)) {
                    ErrorThrower.throwWithCause("${strings[11]}${file.name}${strings[55]}$newFile")
                }
            }
            // Run and Copy artifacts are copied as they are, with no permission change and no
            // rename.
            ArchiveType.Run, ArchiveType.Copy -> copyToVersionedFile()
            else -> ErrorThrower.throwWithCause("${strings[42]}$type")
        }
    }

    fun execute(path: File, arguments: List<String>) {
        ProcessRunner.runWithTimeout(path, arguments)
    }

    /**
     * Runs stripFromRoot passes over installDir; a value of zero or less does nothing. In each
     * pass, every directory's children move up into installDir and the directory is then deleted,
     * so with a value of 1, installDir/pkg/bin becomes installDir/bin.
     */
    fun moveFilesToInstallDir() {
        val stripFromRoot = item.artifact.stripFromRoot
        if (stripFromRoot > 0) {
            repeat(stripFromRoot) {
                // repeat is inline, so this return leaves the whole method, not just the current
                // pass, when a listing comes back null.
                val roots = installDir.listFiles() ?: return
                for (root in roots) {
                    if (root.isDirectory) {
                        val children = root.listFiles() ?: return
                        for (child in children) {
                            FileUtils2.moveFile(child, FileUtils2.resolveFile(installDir, child.name))
                        }
                        // A failed delete is only logged, so the install goes on with the leftover
                        // directory.
                        if (!root.deleteRecursively()) {
                            Logger.c("${strings[21]}$root")
                        }
                    } else {
                        FileUtils2.moveFile(root, FileUtils2.resolveFile(installDir, root.name))
                    }
                }
            }
        }
    }

    fun installDmg() {
        // Only macOS is allowed; findExecutable is tried first, and a fixed path is the fallback
        // when it finds nothing.
        if (!Settings.instance.isMacOs) ErrorThrower.throwWithCause(strings[23])
        val hdiutil = InstallPaths.findExecutable(strings[9]) ?: File(strings[50])
        // The fresh temp directory serves as the mount point and is passed to both attach and
        // detach.
        val dir = Files.createTempDirectory(strings[45]).toFile()
        try {
            Logger.info("${strings[35]}${dir.canonicalPath}")
            // Errors from this first detach are ignored, so the attach below runs whatever its
            // outcome.
            try { detachDmg(hdiutil, dir) } catch (ignore: Throwable) {}
            val attachError = strings[7]
            try {
                execute(hdiutil, listOf(strings[8], strings[56], strings[37], strings[39], strings[33], strings[43], strings[32], dir.canonicalPath, packagePath))
            } catch (e: Throwable) {
                ErrorThrower.throwWithCause("$attachError${strings[25]}${e.message}", e)
            }

            // The finally block detaches and removes the mount point even if the copy throws;
            // delete succeeds only on an empty directory.
            copyFromMountedDir(dir)
        } finally {
            detachDmg(hdiutil, dir)
            dir.delete()
        }
    }

    fun copyFromMountedDir(mountedDir: File) {
        // The mounted image must hold the one entry that findSingleFile picks; only that entry is
        // copied into installDirPath.
        val singleFile = FileUtils2.findSingleFile(mountedDir)
        val cpTool = InstallPaths.findExecutable(strings[30]) ?: File(strings[54])
        val copyError = strings[46]
        try {
            execute(cpTool, listOf(strings[14], singleFile.absolutePath, installDirPath))
        } catch (e: Throwable) {
            ErrorThrower.throwWithCause("$copyError${strings[6]}${e.message}", e)
        }
    }

    fun detachDmg(hdiUtil: File, dir: File) {
        execute(hdiUtil, listOf(strings[31], strings[49], dir.canonicalPath))
    }

    fun locateTool(): File {
        // A tool under InstallPaths.rootDir is preferred; otherwise a file under the directory
        // named by a system property is used, and the call throws if neither exists.
        val toolboxRegistered = File(InstallPaths.rootDir, strings[15])
        if (toolboxRegistered.exists()) return toolboxRegistered

        val result = File(System.getProperty(strings[64]), strings[61])
        return if (result.exists()) result else {
            ErrorThrower.throwWithCause(strings[27])
        }
    }

    fun installTarGz() {
        // On Windows the extraction leaves wrapper directories, which are flattened afterwards;
        // elsewhere installTarGzFallback passes the strip count to the tool instead.
        if (Settings.instance.isWindowsOs) {
            extractTarGz()
            moveFilesToInstallDir()
        } else {
            installTarGzFallback()
        }
    }

    fun extractTarGz() {
        val sevenZip = locateTool()
        val temp = Files.createTempDirectory(strings[0]).toFile()

        try {
            fun execute7z(switches: String, output: String, input: String) {
                execute(sevenZip, listOf("", switches, "${strings[24]}$output", input))
            }
            // The first pass unpacks the outer archive into a temp directory, which must then hold
            // exactly one entry; the second pass extracts that entry into installDirPath.
            execute7z(strings[28], temp.canonicalPath, packagePath)

            val tarFiles = temp.list()
            if (tarFiles.size != 1) ErrorThrower.throwWithCause("${strings[51]}${temp.list()?.joinToString(strings[2])}")

            execute7z(strings[28], installDirPath, FileUtils2.resolveFile(temp, tarFiles.first()).absolutePath)
        } finally {
            // The temp directory is removed whether or not either pass succeeded.
            temp.deleteRecursively()
        }
    }

    fun installTarGzFallback() {
        var args = listOf(strings[40], packagePath, strings[29], installDirPath)
        val stripRoot = item.artifact.stripFromRoot
        if (stripRoot > 0) {
            // The strip argument is appended only for a positive count, so with a count of 2 the
            // list gains one element built from 2.
            args = args + "${strings[41]}$stripRoot"
        }
        // The !! throws a NullPointerException when findExecutable finds no tool.
        val tar = InstallPaths.findExecutable(strings[38])!!
        execute(tar, args)
    }

    fun installZip() {
        if (Settings.instance.isWindowsOs) {
            installZipElevated()
        } else {
            installZipPlain()
        }
        // Flattening runs after both the Windows and the non-Windows extraction.
        moveFilesToInstallDir()
    }

    fun installZipElevated() {
        val sevenZip = locateTool()
        val args = listOf("", strings[19], "${strings[3]}$installDirPath", packagePath)
        execute(sevenZip, args)
    }

    fun installZipPlain() {
        val args = listOf(packagePath, strings[20], installDirPath)
        if (Settings.instance.isLinuxOs) {
            // On Linux a tool under InstallPaths.rootDir takes precedence, and the system tool is
            // used only when that file is absent.
            val customUnzip = File(InstallPaths.rootDir, strings[1])
            if (customUnzip.exists()) {
                execute(customUnzip, args)
                return
            }
        }

        val unzip = InstallPaths.findExecutable(strings[65])!!
        execute(unzip, args)
    }

    fun installNsis() {
        if (!Settings.instance.isWindowsOs) {
            ErrorThrower.throwWithCause(strings[47])
        }
        // The package is extracted with the same tool and arguments as a Windows zip, then a named
        // file is deleted from installDir if present before flattening.
        installZipElevated()
        val uninstaller = FileUtils2.resolveFile(installDir, strings[52])
        if (uninstaller.exists()) {
            FileUtils2.deleteFile(uninstaller)
        }
        moveFilesToInstallDir()
    }

    fun copyToVersionedFile(): String {
        // The target name joins id and build, with a suffix added on Windows only; the absolute
        // path is returned for the AppImage branch.
        val newFile = FileUtils2.resolveFile(installDir, item.id + "" + item.build + (if (Settings.instance.isWindowsOs) strings[68] else ""))
        Logger.a("${strings[57]}$newFile")
        try {
            // copyTo does not overwrite here, so an existing target throws and is reported with
            // the target's path.
            packageFile.copyTo(newFile)
            return newFile.absolutePath
        } catch (e: Throwable) {
            ErrorThrower.throwWithCause("${strings[4]}$newFile")
        }
    }

    companion object {
        // Message and argument strings, decoded once when the class loads.
        private val strings: Array<String>

        init {
            // The table has 71 slots, filled in order from two chunked sources, the second with
            // key 102 and a starting chunk length of 5.
            val result = arrayOfNulls<String>(71)
            var index = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 12
            var pos = -1
            var key = 19
            var secondBlob = false
            while (true) {
                // Each character right after a chunk gives the next chunk's length, and a source
                // is done once pos passes its end.
                pos++
                result[index++] = decode(key, prepare(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < blobLength) {
                    chunkLength = blob[pos].code
                    continue
                }
                if (secondBlob) break
                blob = ""
                blobLength = blob.length
                chunkLength = 5
                pos = -1
                key = 102
                secondBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A chunk shorter than two characters first has its only character XORed with
                // 0x33.
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is XORed with key XOR a mask that cycles every seven positions;
                // with key 19 at index 8, the mask is 112 and 19 XOR 112 gives 99.
                val mask = when (index % 7) {
                    0 -> 16
                    1 -> 112
                    2 -> 47
                    3 -> 57
                    4 -> 19
                    5 -> 23
                    else -> 51
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
