/*
 * Installs a downloaded package into a target directory, choosing a strategy by the manifest's
 * package type. tar.gz, zip and NSIS archives are unpacked by external tools, and DMG images are
 * attached, copied from and detached again. AppImage, Run and Copy packages are copied in as a
 * single file. install is the entry point: the per-type methods start external programs through
 * runProcess and report failures through patchError. All message and argument text comes from the
 * strings table, which the companion object decodes once when the class is loaded.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.PackageType
import java.io.File
import java.nio.file.Files
import org.tinylog.b.VX

class ToolboxInstaller(private val context: AppManifest, private val archiveFile: File, private val installDir: File) {
    companion object {
        /**
         * Filled eagerly during companion initialisation, so every later lookup is a plain array
         * read; indexes must stay below 71.
         */
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // Both blocks share this array, and the second starts at the count the first returned.
            // Their entry counts must add up to exactly 71: more overflows the array, and fewer
            // leaves null slots behind the unchecked cast.
            val result = arrayOfNulls<String>(71)
            val count = decodeBlock("", 11, 65, result, 0)
            decodeBlock("", 9, 72, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Every entry after the first is preceded by a character holding its length
        private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            // Example: with firstLength 3, characters 0 to 2 form the first entry, character 3
            // holds the next length, and that entry starts at 4.
            var pos = 0
            while (true) {
                out[index++] = decryptString(key, toXorChars(block.substring(pos, pos + length)))
                pos += length
                // The loop stops once the position reaches or passes the block's end, so the last
                // run must end exactly at the block's length; the return value is the next free
                // slot in out.
                if (pos >= block.length) return index
                length = block[pos].code
                pos++
            }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            val len = chars.size
            if (len < 2) { // Single-character strings are masked once more
                chars[0] = (chars[0].code xor 12).toChar()
                return chars
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            val len = chars.size
            for (i in 0 until len) {
                // XOR each character with the key and a mask chosen by its position
                val mask = when (i % 7) {
                    0 -> 87
                    1 -> 94
                    2 -> 86
                    3 -> 59
                    4 -> 45
                    5 -> 85
                    else -> 12
                }
                // The key and the positional mask are combined first; for key 11 at position 0,
                // each character is XORed with 11 xor 87 = 92.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interned so equal decoded entries share one String instance.
            return String(chars).intern()
        }
    }

    /**
     * canonicalPath can throw IOException, so a bad path fails when the installer is constructed
     * rather than during install.
     */
    private val installDirPath: String = installDir.canonicalPath
    private val archivePath: String = archiveFile.canonicalPath

    fun install() {
        VX.a("${strings[4]}$archivePath${strings[42]}$installDirPath")
        // Both existence checks run before any type-specific work, so a missing directory or
        // archive aborts with nothing written.
        if (!installDir.exists()) patchError("${strings[48]}$installDirPath${strings[24]}")
        if (!archiveFile.exists()) patchError("${strings[49]}${archiveFile.name}${strings[39]}")
        when (val type = context.packageInfo.packageType) {
            PackageType.TarGz -> installTarGz()
            PackageType.Zip -> installZip()
            PackageType.Nsis -> installNsis()
            PackageType.Dmg -> installDmg()
            PackageType.AppImage -> {
                // copyAppImage returns the copy's absolute path. The copy is made executable for
                // its owner only, then renamed to the manifest's target name in the same
                // directory.
                val appImage = File(copyAppImage())
                if (!appImage.setExecutable(true, true)) {
                    patchError("${strings[11]}${appImage.name}")
                }
                val finalName = File(appImage.parent, context.packageInfo.targetFileName)
                if (!appImage.renameTo(finalName)) {
                    patchError("${strings[5]}${appImage.name}${strings[50]}$finalName")
                }
            }
            // These types are only copied, with no executable bit and no rename.
            PackageType.Run, PackageType.Copy -> copyAppImage()
            else -> patchError("${strings[38]}$type")
        }
    }

    fun runProcess(path: File, arguments: List<String>) {
        ProcessHelper.runProcessWithTimeout(path, arguments)
    }

    // Moves the contents of top-level directories up into the installation directory, once per level.
    // While the flag is null, only the first entry is handled on each level.
    fun flattenInstallDir() {
        // With a null flag the method also returns after the first level, so a count above 1 has
        // effect only when the flag is set.
        val flag = Environment.name
        val count = context.packageInfo.stripDirectoryCount
        if (count > 0) {
            for (level in 0 until count) {
                // A null from listFiles ends the whole method, not just this level.
                val files = installDir.listFiles() ?: return
                for (file in files) {
                    if (file.isDirectory) {
                        val children = file.listFiles() ?: return
                        for (mayBeDeep in children) {
                            // Each child lands directly under installDir under its own name, for
                            // example installDir/pkg/bin becomes installDir/bin.
                            FileUtils.moveFile(mayBeDeep, FileUtils.resolveChild(installDir, mayBeDeep.name))
                            if (flag == null) break
                        }
                        // The emptied wrapper is deleted; if that fails, it is logged and, with a
                        // null flag, moved onto installDir itself.
                        if (!file.deleteRecursively()) {
                            VX.d("${strings[20]}$file")
                            if (flag == null) {
                                FileUtils.moveFile(file, installDir)
                            }
                        }
                    } else {
                        FileUtils.moveFile(file, FileUtils.resolveChild(installDir, file.name))
                    }
                    if (flag == null) break
                }
                if (flag == null) return
            }
        }
    }

    fun installDmg() {
        if (!OperatingSystem.isMac) patchError(strings[51])
        // Falls back to a fixed path when the executable lookup returns null.
        val hdiUtil = AppPaths.instance.findExecutable(strings[55]) ?: File(strings[58])
        val mountDir = Files.createTempDirectory(strings[63]).toFile()
        try {
            VX.b("${strings[34]}${mountDir.canonicalPath}")
            try {
                // Detaching is attempted here and again in finally, so the mount point is cleared
                // both before attaching and after copying.
                detachVolume(hdiUtil, mountDir)
            } catch (t: Throwable) {
                // Failure to detach is ignored here
            }
            val message = strings[31]
            try {
                runProcess(hdiUtil, listOf(strings[43], strings[26], strings[64], strings[57], strings[68], strings[69], strings[0], mountDir.canonicalPath, archivePath))
            } catch (t: Throwable) {
                // A failed attach aborts before copyAppFromMount runs.
                patchError("$message${strings[18]}${t.message}", t)
            }
            copyAppFromMount(mountDir)
        } finally {
            // Unlike the first detach, this call is not wrapped, so an exception from it leaves
            // the finally block and mountDir.delete does not run.
            detachVolume(hdiUtil, mountDir)
            mountDir.delete()
        }
    }

    fun copyAppFromMount(mountedDir: File) {
        // The single entry found at the mount point is handed to the copy tool together with the
        // install directory.
        val from = FileUtils.findSingleFile(mountedDir)
        val copyTool = AppPaths.instance.findExecutable(strings[47]) ?: File(strings[56])

        val message = strings[65]
        try {
            runProcess(copyTool, listOf(strings[7], from.absolutePath, installDirPath))
        } catch (t: Throwable) {
            patchError("$message${strings[25]}${t.message}", t)
        }
    }

    fun detachVolume(hdiUtil: File, dir: File) {
        runProcess(hdiUtil, listOf(strings[3], strings[60], dir.canonicalPath))
    }

    fun findToolExecutable(): File {
        // The app root is searched first, then a directory built from a system property. The File
        // return type requires patchError not to return normally.
        val dir = File(AppPaths.instance.appRootDir, strings[53])
        if (dir.exists()) return dir

        val cwd = File(System.getProperty(strings[62]), strings[40])
        if (cwd.exists()) return cwd

        patchError(strings[22])
    }

    fun installTarGz() {
        // On Windows a found tool unpacks the archive; elsewhere runInstaller is used.
        if (OperatingSystem.isWindows) {
            extractArchive()
        } else {
            runInstaller()
        }
    }

    fun extractArchive() {
        val extractor = findToolExecutable()
        val extractDir = Files.createTempDirectory(strings[1]).toFile()
        try {
            // This is the first of two passes: the archive is unpacked into a temp directory, and
            // the single entry found there is then unpacked into installDir.
            runProcess(extractor, listOf("", strings[36], "${strings[15]}${extractDir.canonicalPath}", archivePath))
            val dirs = extractDir.list()
            // Exactly one entry is required; zero or several entries abort with the entries
            // listed.
            if (dirs.size == 1) {
                val dir = dirs.first()
                runProcess(extractor, listOf("", strings[36], "${strings[15]}${installDirPath}", FileUtils.resolveChild(extractDir, dir).absolutePath))
            } else {
                patchError("${strings[41]}${extractDir.list()?.joinToString(strings[61])}")
            }
        } finally {
            // The temp directory is removed whether extraction succeeded or failed.
            extractDir.deleteRecursively()
        }
    }

    fun runInstaller() {
        var arguments = listOf(strings[9], archivePath, strings[54], installDirPath)
        // Pass the strip count along when one is configured
        val numberOfDirs = context.packageInfo.stripDirectoryCount
        if (numberOfDirs > 0) {
            // For example, a strip count of 2 appends one extra argument ending in 2.
            arguments += "${strings[59]}$numberOfDirs"
        }
        // The !! throws NullPointerException when no executable is found; there is no fallback
        // path here, unlike in installDmg.
        val installerTool = AppPaths.instance.findExecutable(strings[8])!!
        runProcess(installerTool, arguments)
    }

    fun installZip() {
        val flag = Environment.name
        if (OperatingSystem.isWindows) {
            unzipWithTool()
            // On Windows with a null flag, the archive goes through both the tool and the
            // installer script; flattenInstallDir runs in every branch.
            if (flag == null) {
                runInstallerScript()
            }
        } else {
            runInstallerScript()
        }
        flattenInstallDir()
    }

    fun unzipWithTool() {
        val extractor = findToolExecutable()
        runProcess(extractor, listOf("", strings[19], "${strings[16]}${installDirPath}", archivePath))
    }

    fun runInstallerScript() {
        val arguments = listOf(archivePath, strings[28], installDirPath)
        if (OperatingSystem.isLinux) {
            // On Linux a tool bundled under the app root takes precedence. Otherwise the
            // executable lookup must succeed, or !! throws.
            val bundledTool = File(AppPaths.instance.appRootDir, strings[67])
            if (bundledTool.exists()) {
                runProcess(bundledTool, arguments)
                return
            }
        }
        val installerTool = AppPaths.instance.findExecutable(strings[23])!!
        runProcess(installerTool, arguments)
    }

    // Extract NSIS package
    fun installNsis() {
        if (!OperatingSystem.isWindows) patchError(strings[10])
        unzipWithTool()
        // This fixed entry is removed before flattening so it is never moved up into installDir.
        val redundantEntry = FileUtils.resolveChild(installDir, strings[2])
        if (redundantEntry.exists()) {
            FileUtils.deleteRecursively(redundantEntry)
        }
        flattenInstallDir()
    }

    // Copies the downloaded file into the installation directory
    fun copyAppImage(): String {
        // The name is appId followed by build, plus a suffix on Windows only; for example, appId a
        // with build 5 gives a5.
        val target = FileUtils.resolveChild(installDir, context.appId + "" + context.build + if (OperatingSystem.isWindows) strings[6] else "")
        VX.a("${strings[21]}$target")

        try {
            // copyTo does not overwrite by default, so an existing target makes the copy throw and
            // the install abort through patchError.
            archiveFile.copyTo(target)
            return target.absolutePath
        } catch (t: Throwable) {
            patchError("${strings[27]}$target")
        }
    }
}
