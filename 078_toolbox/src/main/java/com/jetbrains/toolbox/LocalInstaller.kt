/*
 * LocalInstaller installs the contents of an archive file into an existing directory by
 * dispatching on settings.policy.action to one of several routines. Most routines build argument
 * lists and hand them to runProcess, which delegates to ProcessLauncher.executeWithTimeout. Others
 * copy the archive into the install directory, or move extracted files up into it with
 * cleanInstallDir. Messages, action names and command arguments all come from the companion's S
 * table, which is filled once before any instance is used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W7

class LocalInstaller(private val settings: Item, private val archiveFile: File, private val installDir: File) {

    /**
     * Paths are resolved once at construction, so every message and argument built later uses the
     * same canonical form.
     */
    private val installDirPath = installDir.canonicalPath
    private val archivePath = archiveFile.canonicalPath

    /**
     * Both existence checks run before dispatch, so every routine can assume the archive and the
     * directory are present. The error call throws and ends the install.
     */
    fun execute() {
        W7.i.a("${S[74]}$archivePath${S[11]}$installDirPath")

        if (!installDir.exists()) error("${S[15]}$installDirPath${S[71]}")
        if (!archiveFile.exists()) error("${S[53]}${archiveFile.name}${S[13]}")

        // The action is matched against table entries, and two pairs of entries share a routine.
        // An unmatched value throws, with the action included in the message.
        when (val action = settings.policy.action) {
            S[35] -> installForPlatform()
            S[75] -> handleInstall()
            S[56], S[32] -> finishUpdate()
            S[72] -> runElevatedInstall()
            S[28] -> {
                // Copies the archive into installDir and makes the copy executable for its owner
                // only. It then renames the copy to policy.newName in the same directory. A failed
                // permission change or rename throws.
                val temp = copyArchiveToTemp()
                val targetFile = File(temp)
                if (!targetFile.setExecutable(true, true)) error("${S[1]}${targetFile.name}")
                val newName = File(targetFile.parent, settings.policy.newName)
                if (!targetFile.renameTo(newName)) error("${S[22]}${targetFile.name}${S[38]}$newName")
            }
            S[2], S[20] -> copyArchiveToTemp()
            else -> error("${S[7]}$action")
        }
    }

    /**
     * Every external command in this class runs through here.
     */
    fun runProcess(exe: File, args: List<String>) {
        ProcessLauncher.executeWithTimeout(exe, args)
    }

    // Each pass moves the contents of subdirectories up into the install directory.
    fun cleanInstallDir() {
        // settings.count sets the number of passes, and a value of zero or less runs none.
        // Example: with count 2, a/b/f becomes b after pass 1 and f after pass 2. A null listing
        // returns from the whole method, not just from the current entry.
        for (pass in 0 until settings.count) {
            (installDir.listFiles() ?: return).forEach { entry ->
                if (entry.isDirectory) {
                    (entry.listFiles() ?: return).forEach { child ->
                        FileCopier.moveFile(child, FileCopier.resolveFile(installDir, child.name))
                    }
                    // A failed delete is only logged, so a remaining directory is visited again on
                    // the next pass.
                    if (!entry.deleteRecursively()) {
                        W7.i.d("${S[73]}$entry")
                    }
                } else {
                    FileCopier.moveFile(entry, FileCopier.resolveFile(installDir, entry.name))
                }
            }
        }
    }

    fun runElevatedInstall() {
        // This check throws before any temp directory is created.
        if (!Charsets.instance.isMac) error(S[4])

        val elevatedRunner = AppPaths.instance.findOnPath(S[14])
            ?: File(S[29])

        val tempDir = Files.createTempDirectory(S[8]).toFile()
        try {
            W7.i.b("${S[5]}${tempDir.canonicalPath}")

            // Runs the same call as the finally block first, and runCatching discards any failure
            // of this call.
            runCatching { runWithTempFile(elevatedRunner, tempDir) }

            val errorPrefix = S[57]
            runCatching {
                // A failure is rethrown with its message appended and the original exception
                // passed as cause.
                runProcess(elevatedRunner, listOf(
                    S[47], S[44], S[6], S[65], S[69], S[16],
                    tempDir.canonicalPath, archivePath))
            }.getOrElse { e -> error("$errorPrefix${S[3]}${e.message}", cause = e) }

            relocateFile(tempDir)
        } finally {
            // Runs even when relocateFile throws. File.delete does not recurse, so tempDir is
            // removed only if it is empty.
            runWithTempFile(elevatedRunner, tempDir)
            tempDir.delete()
        }
    }

    fun relocateFile(target: File) {
        // findOnlyChild picks the single entry in target, and that entry is passed with
        // installDirPath to an external command.
        val child = FileCopier.findOnlyChild(target)
        val cmd = AppPaths.instance.findOnPath(S[0])
            ?: File(S[59])
        val errorPrefix = S[30]
        runCatching { runProcess(cmd, listOf(S[64], child.absolutePath, installDirPath)) }
            .getOrElse { e -> error("$errorPrefix${S[17]}${e.message}", cause = e) }
    }

    fun runWithTempFile(exe: File, tempDir: File) {
        runProcess(exe, listOf(S[25], S[37], tempDir.canonicalPath))
    }

    /**
     * Looks under the install root first, then under a directory taken from a system property. If
     * neither file exists, it throws.
     */
    fun findArchive(): File {
        val local = File(AppPaths.instance.installRootDir, S[48])
        if (local.exists()) return local

        val older = File(System.getProperty(S[41]), S[39])
        if (older.exists()) return older

        error(S[23])
    }

    fun installForPlatform() {
        if (Charsets.instance.isWindows) {
            installViaTempDir()
        } else {
            queueInstall()
        }
    }

    fun installViaTempDir() {
        // The file found here is the executable for both steps. The first step extracts
        // archivePath into tempDir. The second passes the single extracted entry along with
        // installDirPath.
        val exe = findArchive()
        val tempDir = Files.createTempDirectory(S[26]).toFile()

        try {
            runProcess(exe, listOf(
                "", S[52], "${S[9]}${tempDir.canonicalPath}", archivePath))

            val extracted = tempDir.list()
            // Zero entries or more than one entry throws, and the message lists the names found.
            if (extracted.size != 1) error("${S[68]}${tempDir.list()?.joinToString(S[54])}")

            runProcess(exe, listOf(
                "", S[27],
                "${S[45]}$installDirPath",
                FileCopier.resolveFile(tempDir, extracted.single()).absolutePath
            ))
        } finally {
            // Removes the extraction whether or not the second step succeeded.
            tempDir.deleteRecursively()
        }
    }

    fun queueInstall() {
        var args = listOf(S[21], archivePath, S[51], installDirPath)
        val count = settings.count
        // count is appended only when it is positive. For example, count 3 adds one argument
        // ending in 3, and count 0 adds nothing.
        if (count > 0) args = args + "${S[40]}$count"

        // If the PATH lookup returns null, the !! throws a NullPointerException.
        val helper = AppPaths.instance.findOnPath(S[67])!!
        runProcess(helper, args)
    }

    fun handleInstall() {
        if (Charsets.instance.isWindows) {
            runPrivilegedStep()
        } else {
            runUnprivilegedStep()
        }
        // Runs after either extraction branch and flattens the result settings.count times.
        cleanInstallDir()
    }

    fun runPrivilegedStep() {
        val exe = findArchive()
        // Uses the same argument shape as the second step of installViaTempDir, but passes the
        // archive itself.
        runProcess(exe, listOf("", S[27], "${S[45]}$installDirPath", archivePath))
    }

    fun runUnprivilegedStep() {
        val args = listOf(archivePath, S[31], installDirPath)

        // On Linux, a helper under the install root is used if it exists. Otherwise the helper
        // comes from a PATH lookup, and the !! throws if that lookup returns null.
        if (Charsets.instance.isLinux) {
            val helper = File(AppPaths.instance.installRootDir, S[66])
            if (helper.exists()) {
                runProcess(helper, args)
                return
            }
        }

        runProcess(AppPaths.instance.findOnPath(S[70])!!, args)
    }

    fun finishUpdate() {
        // Non-Windows platforms throw here. On Windows, one named entry is deleted if present
        // before flattening.
        if (!Charsets.instance.isWindows) error(S[10])
        runPrivilegedStep()

        val deletable = FileCopier.resolveFile(installDir, S[46])
        if (deletable.exists()) FileCopier.deleteFile(deletable)

        cleanInstallDir()
    }

    fun copyArchiveToTemp(): String {
        // The file name is title plus displayName, with a suffix only on Windows. For example,
        // title "a", displayName "b" and an empty suffix give "ab".
        val suffix = if (Charsets.instance.isWindows) S[77] else ""
        val filename = "${settings.title}${settings.displayName}$suffix"
        val targetFile = FileCopier.resolveFile(installDir, filename)

        W7.i.a("${S[19]}$targetFile")
        try {
            // copyTo does not overwrite, so an existing target makes the copy throw. That failure
            // is reported with the target path.
            archiveFile.copyTo(targetFile)
            return targetFile.absolutePath
        } catch (e: Throwable) {
            error("${S[76]}$targetFile")
        }
    }

    companion object {
        /**
         * Filled once when the companion object is initialised, and read by index throughout the
         * class.
         */
        private val S: Array<String> = decodeStrings()

        // Strings are stored as two blobs of length-prefixed, XOR-encoded chunks.
        private fun decodeStrings(): Array<String> {
            // Fills 78 slots from two blobs. The second blob starts at the count returned for the
            // first. The cast relies on every slot having been filled.
            val strings = arrayOfNulls<String>(78)
            var count = 0
            count = decodeBlob("", 2, 36, strings, count)
            decodeBlob("", '"'.code, 47, strings, count)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        /**
         * The first chunk has length firstLength, and each later length is the char after the
         * previous chunk. Example: firstLength 2 reads 0..1, blob[2] gives L, then it reads from 3
         * for L chars.
         */
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var pos = -1
            var length = firstLength
            while (true) {
                pos++
                out[count++] = decode(key, prepareChars(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) return count
                length = blob[pos].code
            }
        }

        /**
         * A single-char chunk gets an extra xor with 0x7a, while longer chunks pass through
         * unchanged.
         */
        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with key xor a mask that repeats every 7 positions. For example,
         * index 8 uses the mask for 8 % 7 = 1. intern() lets equal results share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 74
                    1 -> 107
                    2 -> 4
                    3 -> 69
                    4 -> 113
                    5 -> 54
                    else -> 122
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
