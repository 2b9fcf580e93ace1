/*
 * Installs a product archive into an existing target directory, choosing an extraction route from
 * the package's archive type. The routes are a plain copy, tar.gz, zip, NSIS, DMG or AppImage.
 * Every route runs external tools through runProcess. The zip and NSIS routes then flatten leading
 * directory levels with moveExtractedFiles. Failures go through throwError, which cannot return,
 * so methods such as locateHelper and copyAppImage can end on it. Log text, error text and most
 * command arguments come from a companion text table that is built once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ArchiveType
import com.jetbrains.toolbox.serialization.RawItem
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class PackageInstaller(
    private val product: RawItem,
    private val archiveFile: File,
    private val targetDir: File
) {

    /**
     * Both canonical paths are resolved once at construction, so this can throw IOException, and
     * symlinks are already resolved in every later log line and tool argument.
     */
    private val targetPath = targetDir.canonicalPath
    private val archivePath = archiveFile.canonicalPath

    /**
     * Both existence checks run before dispatch; a missing target directory or archive stops the
     * install before any tool is started.
     */
    fun install() {

        Logger.a(strings[15] + archivePath + strings[36] + targetPath)

        if (!targetDir.exists()) {
            throwError(strings[68] + targetPath + strings[45])
        }

        if (!archiveFile.exists()) {
            throwError(strings[10] + archiveFile.name + strings[56])
        }

        val type = product.packageInfo().archiveType()

        when (type) {
            ArchiveType.Run -> copyAppImage()
            ArchiveType.Copy -> copyAppImage()
            ArchiveType.TarGz -> installTarGz()
            ArchiveType.Zip -> installZip()
            ArchiveType.Nsis -> installNsis()
            ArchiveType.Dmg -> installDmg()
            // AppImage reuses the plain copy, then marks the copy executable for its owner only
            // and renames it in the same directory to the package's executable name; setExecutable
            // and renameTo report failure by returning false, hence the explicit checks.
            ArchiveType.AppImage -> {
                val extractedFilePath = copyAppImage()
                val extractedFile = File(extractedFilePath)
                if (!extractedFile.setExecutable(true, true)) {
                    throwError(strings[14] + extractedFile.name)
                } else {
                    val renamed = File(extractedFile.parent, product.packageInfo().executableName())
                    if (!extractedFile.renameTo(renamed)) {
                        throwError(strings[23] + extractedFile.name + strings[32] + renamed)
                    }
                }
            }
            else -> throwError(strings[7] + type)
        }
    }

    /**
     * Single funnel for every external tool call in this class, so timeout and permission handling
     * live in one place.
     */
    fun runProcess(path: File, arguments: List<String>) {
        PermissionManager.executeWithTimeout(path, arguments)
    }

    fun moveExtractedFiles() {
        // Each pass lifts the contents of every top-level directory in targetDir up one level and
        // deletes the emptied directory, repeated stripLevels times; for example, with one level,
        // target/app-1.0/bin becomes target/bin. Zero levels does nothing, and a null listing ends
        // the whole method early.
        for (i in 0 until product.packageInfo().stripLevels()) {
            for (file in targetDir.listFiles() ?: return) {
                if (file.isDirectory) {
                    for (inner in file.listFiles() ?: return) {
                        FileUtils.moveFile(inner, FileUtils.resolveFile(targetDir, inner.name))
                    }
                    // A failed delete is only logged, so leftover directories do not fail the
                    // install.
                    if (!file.deleteRecursively()) {
                        Logger.c(strings[17] + file)
                    }
                } else {
                    FileUtils.moveFile(file, FileUtils.resolveFile(targetDir, file.name))
                }
            }
        }
    }

    /**
     * The image is mounted on a fresh temp directory, its payload is copied out, and the finally
     * block always attempts to unmount and remove the mount point.
     */
    fun installDmg() {
        if (!OsType.isMac) {
            throwError(strings[24])
        }

        val context = AppContext.instance
        val hdiUtil = context.findExecutable(strings[51]) ?: File(strings[53])

        val tempDir = Files.createTempDirectory(strings[67]).toFile()

        try {
            Logger.info(strings[13] + tempDir.canonicalPath)

            // Unmount first, ignoring any failure
            try {
                // Clears any stale mount on this directory first; errors are swallowed because a
                // new temp directory normally has nothing mounted.
                unmountImage(hdiUtil, tempDir)
            } catch (exe: Throwable) {
            }

            val args = listOf(
                strings[64],
                strings[28],
                strings[21],
                strings[11],
                strings[52],
                strings[44],
                strings[26],
                tempDir.canonicalPath,
                archivePath
            )

            try {
                runProcess(hdiUtil, args)
            } catch (exe: Throwable) {
                // The tool failure is rethrown with the original exception attached as the cause.
                throwError(strings[55] + strings[39] + exe.message, exe)
            }

            installFromMountedDir(tempDir)
        } finally {
            // If unmounting throws here, that exception replaces any earlier one and the directory
            // delete is skipped; delete only removes an empty directory and otherwise returns
            // false silently.
            unmountImage(hdiUtil, tempDir)
            tempDir.delete()
        }
    }

    fun installFromMountedDir(mountedDir: File) {

        // The mounted image is expected to hold one top-level entry, which is copied as a whole
        // into the target path.
        val payloadDir = FileUtils.findSingleFile(mountedDir)
        val context = AppContext.instance
        val copyTool = context.findExecutable(strings[25]) ?: File(strings[5])

        val args = listOf(
            strings[62],
            payloadDir.absolutePath,
            targetPath
        )

        try {
            runProcess(copyTool, args)
        } catch (exe: Throwable) {
            throwError(strings[20] + strings[70] + exe.message, exe)
        }
    }

    fun unmountImage(hdiUtil: File, dir: File) {
        runProcess(hdiUtil, listOf(strings[61], strings[58], dir.canonicalPath))
    }

    /**
     * Looks for the helper beside the application's parentDir first, then under a directory taken
     * from a system property; if that property is unset, File treats the child name alone as the
     * path.
     */
    fun locateHelper(): File {
        var helper = File(AppContext.instance.parentDir, strings[34])
        if (helper.exists()) {
            return helper
        }

        helper = File(
            System.getProperty(strings[48]),
            strings[41]
        )
        if (helper.exists()) {
            return helper
        }

        throwError(strings[2])
    }

    /**
     * Windows extracts in two helper passes; other systems hand the archive and strip count to a
     * found tool.
     */
    fun installTarGz() {
        // On Windows extract with the located helper
        if (OsType.isWindows) {
            installTarGzViaTemp()
            return
        }

        runInstallerScript()
    }

    // Extract via helper to a temp directory, then extract its single entry into the target
    fun installTarGzViaTemp() {

        val helper = locateHelper()
        val tempDir = Files.createTempDirectory(strings[63]).toFile()

        try {
            var command = helper
            var args = listOf(
                "",
                strings[57],
                strings[49] + tempDir.canonicalPath,
                archivePath
            )

            runProcess(command, args)

            val files = tempDir.list()

            if (files.size != 1) {
                throwError(strings[1] + tempDir.list()?.joinToString(strings[29]))
            }

            command = helper
            args = listOf(
                "",
                strings[57],
                strings[49] + targetPath,
                FileUtils.resolveFile(tempDir, files.first()).absolutePath
            )

            runProcess(command, args)
        } finally {
            // The temp directory is removed whether or not either extraction succeeded.
            tempDir.deleteRecursively()
        }
    }

    fun runInstallerScript() {
        // The tool must be found; otherwise the !! throws a NullPointerException instead of going
        // through throwError.
        val command = AppContext.instance.findExecutable(strings[47])!!
        val archiveStrip = product.packageInfo().stripLevels()

        var args: List<String> = listOf(
            strings[69],
            archivePath,
            strings[0],
            targetPath
        )

        // Stripping is done by the tool here, so the count is appended as one argument, option
        // prefix plus number, and only when positive.
        if (archiveStrip > 0) {
            args = args + (strings[12] + archiveStrip)
        }

        runProcess(command, args)
    }

    fun installZip() {

        if (OsType.isWindows) {
            installZipFromTool()
        } else {
            installZipFallback()
        }

        // Zip extraction does no stripping itself, so leading levels are removed afterwards.
        moveExtractedFiles()
    }

    // Extract via helper
    fun installZipFromTool() {
        val helper = locateHelper()
        val args = listOf(
            "",
            strings[19],
            strings[65] + targetPath,
            archivePath
        )
        runProcess(helper, args)
    }

    fun installZipFallback() {

        var command: File?
        val args = listOf(
            archivePath,
            strings[27],
            targetPath
        )

        // On Linux a tool shipped beside the application is preferred; otherwise a found
        // executable is required, with the same !! failure as above.
        if (OsType.isLinux) {
            command = File(AppContext.instance.parentDir, strings[54])
            if (command.exists()) {
                runProcess(command, args)
                return
            }
        }

        command = AppContext.instance.findExecutable(strings[66])!!
        runProcess(command, args)
    }

    fun installNsis() {

        if (!OsType.isWindows) {
            throwError(strings[9])
        }

        // NSIS archives are unpacked with the zip helper; one named entry is then deleted if
        // present before flattening.
        installZipFromTool()

        val toBeDeleted = FileUtils.resolveFile(targetDir, strings[8])
        if (toBeDeleted.exists()) {
            FileUtils.deleteFile(toBeDeleted)
        }

        moveExtractedFiles()
    }

    fun copyAppImage(): String {

        val ext = if (OsType.isWindows) strings[4] else ""

        // The file name joins product name and version, plus a suffix from the table on Windows
        // only.
        val renamed = "${product.name()}${""}${product.version()}$ext"

        val destination = FileUtils.resolveFile(targetDir, renamed)

        Logger.a(strings[35] + destination)

        try {
            // copyTo does not overwrite by default, so an existing destination fails here; the
            // original exception is not attached to the error.
            archiveFile.copyTo(destination)
            return destination.absolutePath
        } catch (exe: Throwable) {
            throwError(strings[22] + destination)
        }
    }

    companion object {

        // Text table, decoded once from the encoded data below
        private val strings: Array<String>

        /**
         * Fills a 71-entry table from two encoded strings, each with its own key and first chunk
         * length. After the first chunk, each chunk's length is read from the character that
         * follows the previous chunk. The loop stops once the second string is exhausted.
         */
        init {
            val decoded = Array(71) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 2
            var position = -1
            var key = 37
            var lastTable = false
            while (true) {
                position++
                decoded[count++] = decode(key, prepare(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastTable) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 4
                position = -1
                key = 78
                lastTable = true
            }
            strings = decoded
        }

        /**
         * Chunks of a single character have bit 0x20 flipped before decoding.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that cycles through seven
         * positions, and the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 51
                    1 -> 43
                    2 -> 20
                    3 -> 95
                    4 -> 125
                    5 -> 76
                    else -> 32
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
