/*
 * Installs or updates a package from a source file into an existing target directory, choosing a
 * strategy from config.settings.kind. install checks both paths and then dispatches to one
 * routine; each routine builds an argument list and hands an external program to runCommand, so
 * every process launch passes through one method. Several routines create a temporary directory,
 * run tools into it and remove it in a finally block. Message texts come from the table f, which
 * the companion object fills once when the class is loaded.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W7

class ToolboxInstaller2(
        private val config: PackageInfo,
        private val sourceFile: File,
        private val targetDir: File) {

    /**
     * Both paths are resolved once, at construction, so later changes such as a symlink being
     * retargeted are not seen; canonicalPath can throw an IOException here.
     */
    private val targetPath = targetDir.canonicalPath
    private val sourcePath = sourceFile.canonicalPath

    fun install() {
        // Checks run before any work, and fail never returns, since findInstaller compiles with
        // fail as its last expression, so no routine starts on a missing source or target.
        W7.i.a(f[68] + sourcePath + f[0] + targetPath)

        if (!targetDir.exists()) {
            fail(f[27] + targetPath + f[35])
        }
        if (!sourceFile.exists()) {
            fail(f[41] + sourceFile.name + f[54])
        }

        // An unmatched kind reaches the else branch and fails with the kind in the message.
        when (val kind = config.settings.kind) {
            f[4] -> chooseInstall()
            f[75] -> finishUpdate()
            f[44], f[12] -> finalizeUpdate()
            f[15] -> extractAndRun()
            f[63] -> {
                with(prepareExecutable()) {
                    val source = File(this)
                    // ownerOnly is true, so only the owner gains execute permission; the copy is
                    // then renamed to executableName in the same directory.
                    if (!source.setExecutable(true, true)) {
                        fail(f[3] + source.name)
                    }
                    val destination = File(source.parent, config.settings.executableName)
                    if (!source.renameTo(destination)) {
                        fail(f[45] + source.name + f[14] + destination)
                    }
                }
            }
            // These kinds only copy the source in and drop the returned path.
            f[40],
            f[73] -> prepareExecutable()
            else -> fail(f[51] + kind)
        }

    }

    fun runCommand(file: File, commandLine: List<String>) {
        // Every external tool runs through this single method.
        ProcessManager.runWithTimeout(file, commandLine)
    }

    /**
     * Each pass lifts one level of nesting: the contents of each subdirectory move into targetDir
     * and the emptied subdirectory is deleted. With revision 0 nothing happens; with revision 2
     * two levels are lifted. A failed listing ends the whole method, and a failed delete is only
     * reported, not fatal.
     */
    fun flattenDirectory() {
        for (i in 0 until config.revision) {
            val children = targetDir.listFiles() ?: return
            for (child in children) {
                if (!child.isDirectory) {
                    moveFile(child, resolveChild(targetDir, child.name))
                    continue
                }
                val grandchildren = child.listFiles() ?: return
                for (grandchild in grandchildren) {
                    moveFile(grandchild, resolveChild(targetDir, grandchild.name))
                }
                if (!child.deleteRecursively()) {
                    W7.i.d(f[31] + child)
                }
            }
        }
    }

    /**
     * Runs only on macOS. The same runWithTarget call brackets the extraction, once before it and
     * once in finally, so it runs even when extraction or runTool fails.
     */
    fun extractAndRun() {
        if (!PlatformInfo.isMac) {
            fail(f[47])
        }
        val extractor = AppPaths.findOnPath(f[33]) ?: File(f[34])
        val tempDir = Files.createTempDirectory(f[49]).toFile()
        try {
            W7.i.b(f[9] + tempDir.canonicalPath)
            // errors from this first call are ignored
            try {
                runWithTarget(extractor, tempDir)
            } catch (ignored: Throwable) {
            }
            val errorMessage = f[13]
            try {
                runCommand(extractor, listOf(
                        f[23],
                        f[26],
                        f[58],
                        f[55],
                        f[39],
                        f[76],
                        tempDir.canonicalPath,
                        sourcePath))
            } catch (throwable: Throwable) {
                // The original throwable is passed along with the wrapped message.
                fail(errorMessage + f[18] + throwable.message, throwable)
            }
            runTool(tempDir)
        } finally {
            runWithTarget(extractor, tempDir)
            // File.delete removes only an empty directory, so this succeeds only if the tools left
            // the directory empty.
            tempDir.delete()
        }
    }

    fun runTool(tempDir: File) {
        // The extraction must leave one entry in tempDir; that entry becomes the source path
        // passed to the second tool.
        val sourceDirectory = findSingleChild(tempDir)
        val extractedApp = sourceDirectory.absolutePath
        val inkscapeRunner = AppPaths.findOnPath(f[8]) ?: File(f[57])
        val errorMessage = f[5]
        try {
            runCommand(inkscapeRunner, listOf(f[70], extractedApp, targetPath))
        } catch (e: Throwable) {
            fail(errorMessage + f[56] + e.message, e)
        }
    }

    fun runWithTarget(file: File, directory: File) {
        runCommand(file, listOf(
                f[11],
                f[67],
                directory.canonicalPath))
    }

    /**
     * Two fixed locations are tried in order, the install parent directory first and then the
     * directory named by a system property; if neither exists, fail stops the call.
     */
    fun findInstaller(): File {
        val longestSideGap = File(AppPaths.getInstallParentDir(), f[24])
        if (longestSideGap.exists()) {
            return longestSideGap
        }
        val projectBranch = File(System.getProperty(f[60]), f[28])
        if (projectBranch.exists()) {
            return projectBranch
        }
        fail(f[59])
    }

    fun chooseInstall() {
        if (PlatformInfo.isWindows) {
            installFromTempDir()
        } else {
            launchInstaller()
        }
    }

    /**
     * The installer runs twice: first it unpacks sourcePath into a fresh temporary directory, then
     * it installs the single resulting entry into targetPath. The finally block removes the
     * temporary directory even when a step fails.
     */
    fun installFromTempDir() {
        val program = findInstaller()
        val workingDirectory = Files.createTempDirectory(f[77]).toFile()
        try {
            runCommand(program, listOf(
                    "",
                    f[66],
                    f[64] + workingDirectory.canonicalPath,
                    sourcePath))
            val children = workingDirectory.list()!!
            val singleContentError = f[6]
            // Zero or several entries are rejected, and the message lists what was found.
            if (children.size != 1) {
                fail(singleContentError + workingDirectory.list()?.joinToString(f[2]))
            }
            runCommand(program, listOf(
                    "",
                    f[66],
                    f[64] + targetPath,
                    resolveChild(workingDirectory, children.single()).absolutePath))
        } finally {
            workingDirectory.deleteRecursively()
        }
    }

    fun launchInstaller() {
        val arguments = mutableListOf(f[43], sourcePath,
                f[20], targetPath)
        val revision = config.revision
        // The revision flag is appended only when revision is positive, so revision 3 adds f[21]
        // followed by "3".
        if (revision > 0)
            arguments += f[21] + revision
        // A tool that is not on the path makes !! throw a NullPointerException rather than a fail
        // message.
        runCommand(AppPaths.findOnPath(f[72])!!, arguments)
    }

    /**
     * The platform step runs before flattening, so flattening acts on what that step wrote into
     * targetDir.
     */
    fun finishUpdate() {
        if (PlatformInfo.isWindows) {
            runScript()
        } else {
            launchFallback()
        }
        flattenDirectory()
    }

    fun runScript() {
        val program = findInstaller()
        runCommand(program, listOf(
                "",
                f[65],
                f[16] + targetPath,
                sourcePath))
    }

    fun launchFallback() {
        val arguments = listOf(sourcePath, f[25], targetPath)
        // On Linux, a file under the install parent directory is preferred; every other case looks
        // the tool up on the path.
        val patcher = if (PlatformInfo.isLinux) {
            val backgroundAssembler = File(AppPaths.getInstallParentDir(), f[30])
            if (backgroundAssembler.exists()) {
                backgroundAssembler
            } else {
                AppPaths.findOnPath(f[32])!!
            }
        } else {
            AppPaths.findOnPath(f[32])!!
        }
        runCommand(patcher, arguments)
    }

    fun finalizeUpdate() {
        // Windows only; after the script runs, a leftover file in targetDir is removed before
        // flattening.
        if (!PlatformInfo.isWindows) {
            fail(f[10])
        }
        runScript()
        val patcher = resolveChild(targetDir, f[48])
        if (patcher.exists()) {
            deleteFile(patcher)
        }
        flattenDirectory()
    }

    fun prepareExecutable(): String {
        // The name joins config.name and config.title, with a suffix on Windows only; for name "a"
        // and title "b" the file is "ab" elsewhere.
        val target = resolveChild(targetDir, config.name + "" + config.title + if (PlatformInfo.isWindows) f[7] else "")
        W7.i.a(f[42] + target)
        return try {
            // copyTo does not overwrite by default, so an existing target throws, and any
            // exception becomes a fail naming the target.
            sourceFile.copyTo(target)
            target.absolutePath
        } catch (e: Throwable) {
            fail(f[19] + target)
        }
    }

    companion object {
        // String table decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val f: Array<String> = loadStrings() as Array<String>

        private fun loadStrings(): Array<String?> {
            // 78 slots cover every index used, 0 to 77; the unchecked cast at the field assumes
            // each slot gets filled.
            val strings = arrayOfNulls<String>(78)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 4
            var index = -1
            // Pieces are decoded into consecutive slots. The first pass uses key 122 and a first
            // piece of length 4; the second pass uses key 79 and a first piece of length 11. After
            // each piece, the next character gives the length of the following piece.
            outer@ while (true) {
                var key = 122
                index++
                var piece = data.substring(index, index + chunk)
                var secondPart = false
                while (true) {
                    strings[count++] = decode(key, prepare(piece))
                    index += chunk
                    if (secondPart) {
                        if (index < length) {
                            chunk = data[index].code
                        } else {
                            return strings
                        }
                    } else {
                        if (index < length) {
                            chunk = data[index].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunk = 11
                        index = -1
                    }
                    key = 79
                    index++
                    piece = data.substring(index, index + chunk)
                    secondPart = true
                }
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character piece gets an extra XOR with 0x4f before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The mask cycles through seven values by position, so position 8 uses mask 77;
                // with key 122 that character is XORed with 122 xor 77, which is 55.
                val mask = when (position % 7) {
                    0 -> 94
                    1 -> 77
                    2 -> 122
                    3 -> 11
                    4 -> 102
                    5 -> 15
                    else -> 79
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            // intern returns the shared pooled instance for equal strings.
            return String(chars).intern()
        }
    }

}
