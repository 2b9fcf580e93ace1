/*
 * Unpacks a downloaded application package into a target directory, choosing the method from the
 * package type in the feed item. extract checks that both paths exist, then hands off to a tar,
 * zip, NSIS, disk-image or plain-copy handler, and each handler runs an external tool through
 * executeProcess. Tool names, arguments and messages are looked up by index in string tables built
 * by decodeStrings: a 66-entry companion table for the instance methods and an 11-entry Support
 * table for the static extractZip. Every failure goes through errorResult, which never returns.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

/**
 * Builds a string table from two encoded segments. Each segment holds chunks whose length
 * is stored in the char preceding them; every chunk is XOR-decoded with the segment key and [keys].
 */
private fun decodeStrings(
        size: Int,
        firstSegment: String,
        firstLength: Int,
        firstKey: Int,
        secondSegment: String,
        secondLength: Int,
        secondKey: Int,
        shortMask: Int,
        keys: IntArray
): Array<String> {
    // The table is pre-filled so that it can be written by index; index runs on across both
    // segments, so size must match the total chunk count or the write overflows.
    val result = Array(size) { "" }
    var index = 0
    val segments = listOf(
            Triple(firstSegment, firstLength, firstKey),
            Triple(secondSegment, secondLength, secondKey)
    )
    // Segments are decoded in order; only the first chunk's length is passed in, and every later
    // length is read from the char just after the previous chunk.
    for ((segment, startLength, key) in segments) {
        var length = startLength
        var pos = 0
        while (true) {
            // Trace with startLength 2: the chunk is segment[0,2), pos becomes 2, segment[2] gives
            // the next length n, pos becomes 3, and the next chunk is segment[3,3+n).
            val chars = segment.substring(pos, pos + length).toCharArray()
            // Single-char chunks get an extra XOR with shortMask before the common pass below.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor shortMask).toChar()
            }
            for (j in chars.indices) {
                // Each char is XORed with the segment key and keys[j % 7], so the seven keys
                // repeat every seven chars, and j restarts at zero for each chunk.
                chars[j] = (chars[j].code xor (key xor keys[j % 7])).toChar()
            }
            result[index++] = String(chars).intern()
            pos += length
            // A segment ends when a chunk reaches its last char; a length char that points past
            // the end makes substring throw.
            if (pos >= segment.length) {
                break
            }
            length = segment[pos].code
            pos++
        }
    }
    return result
}

/**
 * Holds one feed item, its downloaded file and the destination; the canonical forms of both paths
 * are computed once here and reused as tool arguments.
 */
class ApplicationPackageExtractor(private val item: RemoteFeedItem, private val sourceFile: File, private val targetDir: File) {
    private val myNativeTargetDir = targetDir.canonicalPath
    private val myNativeSourcePath = sourceFile.canonicalPath

    companion object {
        /**
         * Static zip extraction that needs no feed item; it picks its tool the same way
         * zip_execute does, but it reads the Support table and never strips directories.
         */
        fun extractZip(sourceFile: File, targetDir: File) {
            if (OS.isWindows()) {
                val winExec = locate_7z_win32()
                executeProcess(winExec, listOf(
                        "", // zero arg
                        Support.strings[7],
                        "${Support.strings[9]}${targetDir.canonicalPath}",
                        sourceFile.canonicalPath
                ))
                return
            }

            // The argument list is shared by both Unix tools: source path, one flag, then target
            // path.
            val somePath = listOf(sourceFile.canonicalPath, Support.strings[3], targetDir.canonicalPath)

            if (OS.isLinux()) {
                val unzipShell = File(StandardPaths.applicationDir, Support.strings[6])
                if (unzipShell.exists()) {
                    executeProcess(unzipShell, somePath)
                    return
                }
            }
            // The `!!` throws NullPointerException when the tool is not found.
            val unzipNative = StandardPaths.findExecutable(Support.strings[0])!!
            executeProcess(unzipNative, somePath)
        }

        private fun executeProcess(path: File, arguments: List<String>) {
            Processes.executeProcessAndWait(path, arguments)
        }

        /**
         * 7-Zip is searched first next to the application, then under a directory taken from a
         * system property; because errorResult never returns, the function needs no final return.
         */
        private fun locate_7z_win32(): File {
            val sevenZip = File(StandardPaths.applicationDir, Support.strings[10])
            if (sevenZip.exists()) {
                return sevenZip
            }
            val sevenZipNative = File(System.getProperty(Support.strings[8]), Support.strings[5])
            if (sevenZipNative.exists()) {
                return sevenZipNative
            }
            errorResult(Support.strings[4])
        }

        /**
         * Indexed by the instance methods; its size of 66 covers the highest index used, 65.
         */
        private val strings: Array<String> = decodeStrings(
                66, "", 2, 78, "", 13, 28, 0x2f,
                intArrayOf(75, 4, 81, 51, 87, 127, 47)
        )
    }

    /**
     * Kept in a separate object, so this table is built on the first access to Support rather than
     * together with the companion table.
     */
    private object Support {
        val strings: Array<String> = decodeStrings(
                11, "", 5, 90, "", 2, 22, 0x6d,
                intArrayOf(13, 93, 127, 70, 26, 95, 109)
        )
    }

    fun extract() {
        Logger.debug(strings[39] + myNativeSourcePath + strings[20] + myNativeTargetDir)

        // Both checks run before any tool is started; errorResult ends extract at the first
        // missing path.
        if (!targetDir.exists()) {
            errorResult(strings[62] + myNativeTargetDir + strings[49])
        }
        if (!sourceFile.exists()) {
            errorResult(strings[58] + sourceFile.name + strings[21])
        }

        val packageType = item.`package`.type
        if (packageType == ApplicationPackageType.TarGz) {
            targz_execute()
        } else if (packageType == ApplicationPackageType.Zip) {
            zip_execute()
        } else if (packageType == ApplicationPackageType.Nsis) {
            nsis_extract_execute()
        } else if (packageType == ApplicationPackageType.Dmg) {
            dmg_execute()
        } else if (packageType == ApplicationPackageType.AppImage) {
            // AppImage: the copy is made executable for the owner only, then renamed within its
            // own directory to the package's command name.
            val copiedPath = copyExecutable_execute()
            val copiedFile = File(copiedPath)
            if (!copiedFile.setExecutable(true, true)) {
                errorResult(strings[6] + copiedFile.name)
            }

            val newPath = File(copiedFile.parent, item.`package`.command)
            val fileCreated = copiedFile.renameTo(newPath)
            if (!fileCreated) {
                errorResult(strings[37] + copiedFile.name + strings[45] + newPath)
            }
        } else if (packageType == ApplicationPackageType.Run || packageType == ApplicationPackageType.Copy) {
            copyExecutable_execute()
        } else {
            errorResult(strings[63] + packageType)
        }
    }


    /**
     * Each pass lifts the contents of every top-level directory into targetDir and deletes the
     * emptied directory. Example: strip 2 with target/a/b/x gives target/b/x after the first pass
     * and target/x after the second.
     */
    fun stripDirectories() {
        val strip = item.`package`.stripDirectories
        if (strip <= 0) {
            return
        }

        for (i in 0 until strip) {
            val innerDirectories = targetDir.listFiles() ?: return
            for (innerDir in innerDirectories) {
                if (innerDir.isDirectory) {
                    // A null listing returns from the whole method and abandons the remaining
                    // passes, not just this directory.
                    for (file in innerDir.listFiles() ?: return) {
                        moveFile(file, targetDir.div(file.name))
                    }
                    // A failed delete is only logged, so leftovers do not stop the extraction.
                    if (!innerDir.deleteRecursively()) {
                        Logger.error(strings[43] + innerDir)
                    }
                } else {
                    moveFile(innerDir, targetDir.div(innerDir.name))
                }
            }
        }
    }

    fun dmg_execute() {
        if (!OS.isMac()) {
            errorResult(strings[41])
        }

        // The tool is found on the search path, with a fixed path as fallback.
        val hdiUtil = StandardPaths.findExecutable(strings[3]) ?: File(strings[47])
        val mountDir = Files.createTempDirectory(strings[19]).toFile()
        try {
            Logger.info(strings[59] + mountDir.canonicalPath)

            // The first unmount clears any earlier mount on the directory; its failure is expected
            // when nothing is mounted and is ignored.
            try {
                dmg_unmount(hdiUtil, mountDir)
            } catch (ignored: Throwable) {
            }

            try {
                executeProcess(hdiUtil, listOf(
                        strings[50],
                        strings[4],
                        strings[36],
                        strings[17],
                        strings[56],
                        strings[11],
                        strings[61],
                        mountDir.canonicalPath,
                        myNativeSourcePath
                ))
            } catch (exc: Throwable) {
                errorResult("${strings[9]}${strings[1]}${exc.message}", exc)
            }

            dmg_executeWithMount(mountDir)

        } finally {
            // Runs even when the mount failed; File.delete removes the directory only once it is
            // empty.
            dmg_unmount(hdiUtil, mountDir)
            mountDir.delete()
        }
    }

    /**
     * Locates the application bundle in the mounted image and copies it into the target directory
     * with a copy tool found on the path or at a fixed fallback.
     */
    fun dmg_executeWithMount(mountedDir: File) {
        val extractedAppBundle = getMacAppUnderDirectory(mountedDir)

        val cpExecutablePath = StandardPaths.findExecutable(strings[28]) ?: File(strings[57])
        try {
            executeProcess(cpExecutablePath, listOf(
                    strings[52],
                    extractedAppBundle.absolutePath,
                    myNativeTargetDir
            ))
        } catch (exc: Throwable) {
            errorResult("${strings[60]}${strings[35]}${exc.message}", exc)
        }
    }

    fun dmg_unmount(hdiUtil: File, dir: File) {
        executeProcess(hdiUtil, listOf(
                strings[22],
                strings[44],
                dir.canonicalPath)
        )
    }

    fun targz_execute() {
        if (OS.isWindows()) {
            targz_execute_win32()
        } else {
            targz_execute_unix()
        }
    }

    /**
     * Two stages: the first 7-Zip run unpacks the outer layer into a temp folder that must hold
     * exactly one entry, and the second run unpacks that entry into the target. The temp folder is
     * always deleted.
     */
    fun targz_execute_win32() {
        val sevenZip = locate_7z_win32()
        val tempFolder = Files.createTempDirectory(strings[26]).toFile()
        try {
            executeProcess(sevenZip, listOf(
                    "", // zero arg
                    strings[30],
                    "${strings[51]}${tempFolder.canonicalPath}",
                    myNativeSourcePath
            ))

            val extractedFileNames = tempFolder.list()
            if (extractedFileNames.size != 1) {
                errorResult("${strings[48]}${tempFolder.list()?.joinToString(strings[42])}")
            }

            executeProcess(sevenZip, listOf(
                    "", // zero arg
                    strings[65],
                    "${strings[46]}$myNativeTargetDir",
                    tempFolder.div(extractedFileNames.first()).absolutePath
            ))
        } finally {
            tempFolder.deleteRecursively()
        }
    }

    /**
     * On Unix a single tar call does the work, and a positive strip count is passed to tar as an
     * option, so stripDirectories is not called afterwards.
     */
    fun targz_execute_unix() {
        var pkgStrings = listOf(
                strings[53],
                myNativeSourcePath,
                strings[0],
                myNativeTargetDir
        )

        val dirsCount = item.`package`.stripDirectories
        if (dirsCount > 0) {
            // Appending to the read-only list builds a new list. Example: dirsCount 1 appends
            // strings[24] followed by "1".
            pkgStrings += strings[24] + "$dirsCount"
        }
        val tar = StandardPaths.findExecutable(strings[33])!!
        executeProcess(tar, pkgStrings)
    }

    fun zip_execute() {
        if (OS.isWindows()) {
            sevenzip_execute_win32()
        } else {
            zip_execute_unix()
        }
        // Stripping follows extraction because neither zip path strips directories itself.
        stripDirectories()
    }

    /**
     * Shared by the zip and NSIS paths; it unpacks straight into the target directory.
     */
    fun sevenzip_execute_win32() {
        val sevenZip = locate_7z_win32()
        executeProcess(sevenZip, listOf(
                "", // zero arg
                strings[65],
                "${strings[46]}$myNativeTargetDir",
                myNativeSourcePath
        ))
    }

    fun zip_execute_unix() {
        val pkgStrings = listOf(
                myNativeSourcePath,
                strings[13],
                myNativeTargetDir
        )

        if (OS.isLinux()) {
            // On Linux a script bundled next to the application is preferred over the system tool.
            val unzipShell = File(StandardPaths.applicationDir, strings[54])
            if (unzipShell.exists()) {
                executeProcess(unzipShell, pkgStrings)
                return
            }
        }
        val unzip = StandardPaths.findExecutable(strings[27])!!
        executeProcess(unzip, pkgStrings)
    }

    /**
     * Windows only: the installer is unpacked with 7-Zip, one fixed subdirectory is removed if it
     * exists, and then directories are stripped.
     */
    fun nsis_extract_execute() {
        if (!OS.isWindows()) {
            errorResult(strings[18])
        }
        sevenzip_execute_win32()
        val someDir = targetDir.div(strings[12])
        if (someDir.exists()) {
            removeDirectoryRecursive(someDir)
        }
        stripDirectories()
    }

    fun copyExecutable_execute(): String {
        // Example: applicationType "X" with build "12" gives "X12", plus a suffix on Windows.
        var name = "${item.applicationType}${item.build}"
        if (OS.isWindows()) {
            name += strings[14]
        }
        val targetExecutableFile = targetDir.div(name)
        Logger.debug(strings[40] + targetExecutableFile)
        try {
            // copyTo does not overwrite, so an existing target file fails here; the error raised
            // carries only the target path, not the caught exception.
            sourceFile.copyTo(targetExecutableFile)
            return targetExecutableFile.absolutePath
        } catch (exc: Throwable) {
            errorResult("${strings[8]}$targetExecutableFile")
        }
    }
}
