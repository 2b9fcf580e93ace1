/*
 * Installs a downloaded package archive into an existing directory, choosing the method from the
 * package type of the feed item. install checks that the directory and the archive exist, then
 * calls the routine for that type. Most routines hand the work to external programs through
 * runProcess, and zip and NSIS installs are then flattened by stripCount levels. Fatal errors go
 * through Dialogs.fatalError, which must return Nothing, because findInstallerTool ends on it with
 * no return. Messages and tool arguments are read from the table s, which is built once in the
 * companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.PackageType
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files

class Installer(private val request: FeedItem2, private val archiveFile: File, private val installDir: File) {

    /**
     * Both paths are resolved when the object is built, so an IOException from canonicalPath
     * surfaces in the constructor.
     */
    private val installDirPath = installDir.canonicalPath
    private val archivePath = archiveFile.canonicalPath

    fun install() {
        Logger.a("${s[13]}$archivePath${s[56]}$installDirPath")

        if (!installDir.exists()) {
            Dialogs.fatalError("${s[26]}$installDirPath${s[29]}")
        }

        if (!archiveFile.exists()) {
            Dialogs.fatalError("${s[30]}${archiveFile.name}${s[53]}")
        }

        val type = request.packageInfo().type()
        when (type) {
            PackageType.TarGz -> installFromTarGz()
            PackageType.Zip -> installFromZip()
            PackageType.Nsis -> installFromNsis()
            PackageType.Dmg -> installFromDmg()
            PackageType.AppImage -> {
                val copied = copyAppImage()
                val dest = File(copied)
                // The second argument makes the file executable for its owner only.
                if (!dest.setExecutable(true, true)) {
                    Dialogs.fatalError(s[23] + dest.name)
                }
                // The rename keeps the copy in the same directory and gives it the executable name
                // from the package info.
                val renamed = File(dest.parent, request.packageInfo().executableName())
                if (!dest.renameTo(renamed)) {
                    Dialogs.fatalError("${s[6]}${dest.name}${s[58]}$renamed")
                }
            }
            // These types are only copied; unlike AppImage, they get no permission change or
            // rename.
            PackageType.Run, PackageType.Copy -> {
                copyAppImage()
            }
            else -> {
                Dialogs.fatalError(s[51] + type)
            }
        }
    }

    fun runProcess(path: File, arguments: List<String>) {
        FileCopier.execute(path, arguments)
    }

    /**
     * Runs stripCount passes, and each pass lifts the contents of every top-level directory into
     * installDir and then deletes that directory. With stripCount 1, installDir/app/bin becomes
     * installDir/bin. If a listing returns null, the whole method stops, not just the current
     * pass.
     */
    fun flattenExtractedDirs() {
        val strip = request.packageInfo().stripCount()
        if (strip > 0) {
            for (index in 0 until strip) {
                val children = installDir.listFiles() ?: return
                for (child in children) {
                    if (child.isDirectory) {
                        val grandChildren = child.listFiles() ?: return
                        for (grandChild in grandChildren) {
                            FileUtils.moveFile(grandChild, FileUtils.resolveChild(installDir, grandChild.name))
                        }
                        if (!child.deleteRecursively()) {
                            Logger.c(s[0] + child)
                        }
                    } else {
                        FileUtils.moveFile(child, FileUtils.resolveChild(installDir, child.name))
                    }
                }
            }
        }
    }

    fun installFromDmg() {
        if (!Capabilities.isMac()) {
            Dialogs.fatalError(s[65])
        }
        val hdiUtil = AppPaths.findExecutable(s[17]) ?: File(s[4])
        val mountDir = Files.createTempDirectory(s[52]).toFile()
        try {
            Logger.info("${s[24]}${mountDir.canonicalPath}")
            // Any failure of this first detach is ignored, while a failure of the run below is
            // fatal.
            runCatching { detachDmg(hdiUtil, mountDir) }
            runCatching {
                runProcess(hdiUtil, listOf(s[10], s[46], s[20], s[25], s[35], s[14], s[31], mountDir.canonicalPath, archivePath))
            }.getOrElse {
                Dialogs.fatalError("${s[2]}${s[28]}${it.message}", it)
            }
            copyFromMountedDmg(mountDir)
        } finally {
            detachDmg(hdiUtil, mountDir)
            mountDir.delete()
        }
    }

    fun copyFromMountedDmg(mountedDir: File) {
        // Expects the mounted image to hold a single entry, which is copied into installDir.
        val sourceDir = FileUtils.findSingleFile(mountedDir)
        val copyTool = AppPaths.findExecutable(s[44]) ?: File(s[1])
        runCatching {
            runProcess(copyTool, listOf(s[55], sourceDir.absolutePath, installDirPath))
        }.getOrElse {
            Dialogs.fatalError("${s[50]}${s[34]}${it.message}", it)
        }
    }

    fun detachDmg(hdiUtil: File, dir: File) {
        runProcess(hdiUtil, listOf(s[70], s[59], dir.canonicalPath))
    }

    /**
     * Looks first under AppPaths.installRoot, then in the directory named by a system property,
     * and fails fatally if neither file exists.
     */
    fun findInstallerTool(): File {
        val payload = File(AppPaths.installRoot, s[67])
        if (payload.exists()) {
            return payload
        }
        val systemInstaller = File(System.getProperty(s[15]), s[21])
        if (systemInstaller.exists()) {
            return systemInstaller
        }
        Dialogs.fatalError(s[5])
    }

    fun installFromTarGz() {
        if (Capabilities.isWindows()) {
            extractTarGz()
        } else {
            installTarGzDirect()
        }
    }

    /**
     * Extracts in two steps. The archive is unpacked into a temp directory that must then hold
     * exactly one entry, and that entry is unpacked into installDir. The finally block removes the
     * temp directory even when a step throws.
     */
    fun extractTarGz() {
        val installer = findInstallerTool()
        val tempDir = Files.createTempDirectory(s[37]).toFile()
        try {
            runProcess(installer, listOf("", s[8], "${s[27]}${tempDir.canonicalPath}", archivePath))
            val entries = tempDir.list()
            if (entries.size != 1) {
                Dialogs.fatalError(s[62] + tempDir.list()?.joinToString(s[7]))
            }
            val imageFile = FileUtils.resolveChild(tempDir, entries.single())
            runProcess(installer, listOf("", s[8], "${s[27]}${installDirPath}", imageFile.absolutePath))
        } finally {
            tempDir.deleteRecursively()
        }
    }

    fun installTarGzDirect() {
        var arguments = listOf(s[19], archivePath, s[60], installDirPath)
        val strip = request.packageInfo().stripCount()
        if (strip > 0) {
            // The strip option is added only for a positive count, so a count of zero leaves the
            // paths as they are.
            arguments = arguments + "${s[18]}$strip"
        }
        // The !! throws NullPointerException if no executable is found.
        val tar = AppPaths.findExecutable(s[64])!!
        runProcess(tar, arguments)
    }

    fun installFromZip() {
        if (!Capabilities.isWindows()) {
            installZipDirect()
        } else {
            installZipPrivileged()
        }
        // Flattening runs after both extraction paths.
        flattenExtractedDirs()
    }

    fun installZipPrivileged() {
        val installer = findInstallerTool()
        runProcess(installer, listOf("", s[57], "${s[49]}${installDirPath}", archivePath))
    }

    fun installZipDirect() {
        val arguments = listOf(archivePath, s[48], installDirPath)
        // The bundled tool is used only on Linux and only if it exists; otherwise, the executable
        // found by findExecutable is used.
        val bundledTool = if (Capabilities.isLinux()) File(AppPaths.installRoot, s[39]) else null
        if (bundledTool != null && bundledTool.exists()) {
            runProcess(bundledTool, arguments)
        } else {
            val unzip = AppPaths.findExecutable(s[22])!!
            runProcess(unzip, arguments)
        }
    }

    fun installFromNsis() {
        if (!Capabilities.isWindows()) {
            Dialogs.fatalError(s[63])
        }
        // NSIS packages are extracted with the same installer tool as zips, after which one named
        // file is removed from installDir if present.
        installZipPrivileged()
        val uninstaller = FileUtils.resolveChild(installDir, s[68])
        if (uninstaller.exists()) {
            FileUtils.deletePath(uninstaller)
        }
        flattenExtractedDirs()
    }

    fun copyAppImage(): String {
        // The file name is the product name followed by the version, plus a suffix on Windows
        // only.
        val execName = request.productName() + "" + request.version() + (if (Capabilities.isWindows()) s[3] else "")
        val destination = FileUtils.resolveChild(installDir, execName)
        Logger.a(s[9] + destination)
        // copyTo does not overwrite by default, so an existing destination file also leads to the
        // fatal error.
        runCatching { archiveFile.copyTo(destination) }.onFailure {
            Dialogs.fatalError("${s[11]}$destination")
        }
        return destination.absolutePath
    }

    private companion object {

        /**
         * Applies an extra XOR with 0x52 only to one-character strings; longer strings are
         * returned unchanged.
         */
        private fun decodeChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a constant chosen by its index modulo 7. With key
         * 4, index 8 gives 8 % 7 = 1, so the mask is 4 xor 0x0E = 0x0A. The result is interned.
         */
        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 0x27
                    1 -> 0x0E
                    2 -> 0x75
                    3 -> 0x04
                    4 -> 0x36
                    5 -> 0x5E
                    else -> 0x52
                })).toChar()
            }
            return String(chars).intern()
        }

        // String table: two packed blobs of length-prefixed chunks, each blob with its own key.
        @Suppress("UNCHECKED_CAST")
        private val s: Array<String> = arrayOfNulls<String>(71).apply {
            // Reads chunks whose length comes first from chunk and then from the character just
            // before each chunk. When a blob is used up, the loop switches to the second blob with
            // key 102 and a first length of 7, and it stops at the end of that blob.
            var j = 0
            var blob = ""
            var length = blob.length
            var chunk = 0x11
            var i = -1
            var key = 4
            var lastBlob = false
            while (true) {
                i++
                this[j++] = xorDecode(key, decodeChars(blob.substring(i, i + chunk)))
                i += chunk
                if (i < length) {
                    chunk = blob[i].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                length = blob.length
                chunk = 0x07
                i = -1
                key = 102
                lastBlob = true
            }
        } as Array<String>
    }

}
