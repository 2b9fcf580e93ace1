/*
 * Installs a downloaded package file into an existing target directory. It picks one routine from
 * the feed item's package format: archive extraction through external tools, an elevated setup
 * run, mounting a disk image, or a plain copy. Every external program is started through
 * runCommand, and failures are raised through throwWrapped with messages taken from the strings
 * table. The zip and NSIS routines end with flattenTarget, which lifts entries out of wrapping
 * directories as many times as stripComponents asks. The strings table is built once in the
 * companion object, and messages and most arguments are read from it by index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.PackageFormat
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Holds one install. item supplies the format, name parts and stripComponents, packageFile is the
 * source, and targetDir is the destination, which must already exist.
 */
class PackageInstaller(
    private val item: FeedItem,
    private val packageFile: File,
    private val targetDir: File
) {
    /**
     * Both paths are resolved once, at construction, through canonicalPath, which can throw
     * IOException. Every later command and message reuses them.
     */
    private val targetPath   = targetDir.canonicalPath
    private val packagePath  = packageFile.canonicalPath

    fun install() {
        Logger.a(strings[50] + packagePath + strings[15] + targetPath)

        // Both existence checks run before the format is read, so a missing target or package
        // fails with a message rather than inside an external tool.
        if (!targetDir.exists()) {
            throwWrapped(strings[62] + targetPath + strings[67])
        }
        if (!packageFile.exists()) {
            throwWrapped(strings[36] + packageFile.name + strings[56])
        }

        val format = item.packageInfo().format()

        when (format) {
            PackageFormat.TarGz   -> installTarGz()
            PackageFormat.Zip     -> installZip()
            PackageFormat.Nsis    -> installNsis()
            PackageFormat.Dmg     -> installDmg()
            PackageFormat.AppImage -> {
                val dest = File(copyPackageToTemp())
                // setExecutable(true, true) sets the flag for the owner only. A false result stops
                // the install.
                if (!dest.setExecutable(true, true)) {
                    throwWrapped(strings[24] + dest.name)
                }
                // The copy is renamed inside the same directory to the file name from packageInfo.
                // renameTo reports failure by returning false, not by throwing.
                val target = File(dest.parent, item.packageInfo().fileName())
                if (!dest.renameTo(target)) throwWrapped(strings[4] + dest.name + strings[51] + target)
            }
            // Run and Copy packages are only copied into targetDir, and the returned path is
            // discarded.
            PackageFormat.Run,
            PackageFormat.Copy    -> copyPackageToTemp()
            else                  -> throwWrapped(strings[21] + format)
        }
    }

    /**
     * All external programs go through here, and ScriptRunner applies the timeout. Exceptions
     * reach the caller, and several callers catch and wrap them.
     */
    fun runCommand(path: File, arguments: List<String>) {
        ScriptRunner.instance.executeWithTimeout(path, arguments)
    }

    fun flattenTarget() {
        // A non-zero mode stops each pass after its first entry.
        val mode = MockSetupContract.mode
        // Each pass moves every child of each directory in targetDir up into targetDir, then
        // deletes the emptied directory. With stripComponents 2, target/a/b/x becomes target/b/x
        // after pass one and target/x after pass two. A value of zero or less flattens nothing.
        val topLevel = item.packageInfo().stripComponents()
        if (topLevel <= 0) return
        repeat(topLevel) {
            // A null listing ends the whole method, not just the current pass.
            val children = targetDir.listFiles() ?: return
            for (child in children) {
                if (child.isDirectory) {
                    val grandChildren = child.listFiles() ?: return
                    for (grandChild in grandChildren) {
                        moveFile(grandChild, targetDir.resolveChild(grandChild.name))
                        if (mode != 0) break
                    }
                    // A failed delete only produces a log entry, and the install carries on.
                    if (!child.deleteRecursively()) {
                        Logger.c(strings[25] + child)
                        if (mode != 0) moveFile(child, targetDir)
                    }
                } else moveFile(child, targetDir.resolveChild(child.name))
                if (mode != 0) break
            }
            if (mode != 0) return
        }
    }

    // ── Platform specials ─────────────────────────────────────────────────────

    /**
     * macOS DMG installation: the image is attached to a temporary directory,
     * its single entry is copied into the target, and the image is detached again.
     */
    fun installDmg() {
        if (!AppEnvironment.isMac()) {
            throwWrapped(strings[47])
        }
        // When findExecutable gives null, a fixed path from the strings table is used instead.
        val hdiUtil  = AppHolder.findExecutable(strings[45]) ?: File(strings[7])

        val mountDir = java.nio.file.Files.createTempDirectory(strings[18]).toFile()
        try {
            Logger.info(strings[23] + mountDir.canonicalPath)
            // Detaching first, with every error swallowed, ensures nothing is attached at mountDir
            // before the attach command runs.
            try { unmountVolume(hdiUtil, mountDir) } catch (ignored: Throwable) { /* ignored */ }
            try {
                runCommand(hdiUtil, listOf(
                    strings[40], strings[20], strings[26],
                    strings[29], strings[2], strings[46], strings[0],
                    mountDir.canonicalPath, packagePath
                ))
            } catch (ex: Throwable) {
                // The original exception is kept as the cause.
                throwWrapped(strings[8] + strings[13] + ex.message, ex)
            }
            copyFromMount(mountDir)
        } finally {
            // This runs even when attach or copy fails. An exception thrown here replaces the one
            // already in flight, and delete() succeeds only on an empty directory.
            unmountVolume(hdiUtil, mountDir)
            mountDir.delete()
        }
    }

    fun copyFromMount(mountedDir: File) {
        val bundle = mountedDir.findSingleFile()
        val copyTool = AppHolder.findExecutable(strings[42]) ?: File(strings[6])
        try {
            // The copy runs on the one entry found in the mount directory and writes into
            // targetPath.
            runCommand(copyTool, listOf(strings[65], bundle.absolutePath, targetPath))
        } catch (ex: Throwable) {
            throwWrapped(strings[43] + strings[54] + ex.message, ex)
        }
    }

    fun unmountVolume(hdiUtil: File, dir: File) =
        runCommand(hdiUtil, listOf(strings[16], strings[49], dir.canonicalPath))

    // ── Helpers ───────────────────────────────────────────────────────────────

    fun findInstaller(): File {
        // The installer is looked for in the application's install directory first, then under a
        // directory named by a system property. throwWrapped never returns, which is why the
        // function can end without a return.
        File(AppHolder.installDir, strings[27])
            .takeIf { it.exists() }?.let { return it }
        val winDir = System.getProperty(strings[55])
        File(winDir, strings[41])
            .takeIf { it.exists() }?.let { return it }
        throwWrapped(strings[52])
    }

    // ── Archives ─────────────────────────────────────────────────────────────

    fun installTarGz() {
        if (AppEnvironment.isWindows())
            installTarGzWithTemp()
        else
            installTarGzDirect()
    }

    /**
     * Windows .tar.gz installation: the installer first extracts into a temporary
     * directory, then runs again on its single top-level entry into targetPath.
     */
    fun installTarGzWithTemp() {
        val setup = findInstaller()
        val tmpDir = java.nio.file.Files.createTempDirectory(strings[53]).toFile()
        try {
            // Step 1: extract to temp dir
            runCommand(setup, listOf("", strings[39], strings[32] + tmpDir.canonicalPath, packagePath))

            // Step 2: exactly one top-level entry is expected
            val contents = tmpDir.list()
            // Anything other than exactly one entry, including an empty extraction, stops the
            // install, and the message lists what was found.
            if (contents.size != 1)
                throwWrapped(strings[30] + tmpDir.list()?.joinToString(strings[37]))

            // Step 3: run the installer on that entry, targeting targetPath
            runCommand(setup, listOf("", strings[39], strings[32] + targetPath, tmpDir.resolveChild(contents.single()).absolutePath))

        } finally {
            // The temporary tree is removed whether or not either run succeeded.
            tmpDir.deleteRecursively()
        }
    }

    /** Non-Windows: a single external tool call extracts into targetPath. */
    fun installTarGzDirect() {
        var args = listOf(strings[22], packagePath, strings[61], targetPath)
        val skip = item.packageInfo().stripComponents()
        // With stripComponents 1, this appends strings[66] followed by "1" as a single argument. A
        // value of zero or less adds nothing.
        if (skip > 0) args = args + "${strings[66]}$skip"
        // !! turns a missing extractor into a NullPointerException rather than a wrapped error.
        val extractor = AppHolder.findExecutable(strings[9])!!
        runCommand(extractor, args)
    }

    fun installZip() {
        val active = MockSetupContract.active
        if (AppEnvironment.isWindows()) {
            runElevated()
            // On Windows, runSetup follows the elevated run only when active is 0. flattenTarget
            // runs on every path.
            if (active == 0) runSetup()
        } else {
            runSetup()
        }
        flattenTarget()
    }

    fun runElevated() {
        val setup = findInstaller()
        runCommand(setup, listOf("", strings[48], strings[44] + targetPath, packagePath))
    }

    fun runSetup() {
        val args = listOf(packagePath, strings[28], targetPath)
        // On Linux a copy bundled in the install directory is preferred when present.
        if (AppEnvironment.isLinux()) {
            val bundled = File(AppHolder.installDir, strings[63])
            if (bundled.exists()) {
                runCommand(bundled, args)
                return
            }
        }
        val setup = AppHolder.findExecutable(strings[68])!!
        runCommand(setup, args)
    }

    fun installNsis() {
        if (!AppEnvironment.isWindows())
            throwWrapped(strings[34])

        runElevated()

        // This entry is deleted, if present, before flattening.
        val extra = targetDir.resolveChild(strings[14])
        if (extra.exists()) deleteFile(extra)

        flattenTarget()
    }

    fun copyPackageToTemp(): String {
        // The name is baseName plus nameSuffix, with an extra suffix only on Windows. The file
        // goes into targetDir, not a temporary directory.
        val destName = "" + item.baseName() + "" + item.nameSuffix() +
            if (AppEnvironment.isWindows()) strings[69] else ""
        val destFile = targetDir.resolveChild(destName)
        Logger.a(strings[10] + destFile)
        try {
            // copyTo does not overwrite, so an existing file of that name throws. It is reported
            // by destination path, without the cause attached.
            packageFile.copyTo(destFile)
        } catch (ex: Throwable) {
            throwWrapped(strings[57] + destFile)
        }
        return destFile.absolutePath
    }

    companion object {
        // String table, unmasked once when the class is loaded.
        private val strings: Array<String> = run {
            // Entries are stored as a length char followed by that many chars. Each block's first
            // length is given directly (11, then 4), later ones are read from the data, and
            // offset++ steps over them. Two blocks are read, with seeds 3 and 93, and together
            // they must fill all 71 slots for the unchecked cast to yield non-null strings.
            val decoded = arrayOfNulls<String>(71)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 11
            var offset = -1
            var seed = 3
            var lastBlock = false
            while (true) {
                offset++
                decoded[count++] = decode(seed, toChars(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = data[offset].code
                    continue
                }
                if (lastBlock) break
                data = ""
                length = data.length
                chunk = 4
                offset = -1
                seed = 93
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-char chunk gets an extra XOR with 0x75 before the common mask. A chunk must
            // hold at least one char, because chars[0] is read.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7 over the position. For example, index 9 gives 9 %
                // 7 = 2 and mask 83, so with seed 3 that char is XORed with 3 xor 83 = 80.
                val mask = when (index % 7) {
                    0 -> 89
                    1 -> 30
                    2 -> 83
                    3 -> 43
                    4 -> 61
                    5 -> 86
                    else -> 117
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            // intern() makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
