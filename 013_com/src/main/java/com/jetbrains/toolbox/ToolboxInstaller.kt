/*
 * Installs a product file from a source location into a target directory. The steps are chosen by
 * the value of config.signature.name. install() checks that both paths exist, then dispatches on
 * that value to one of several strategies. Depending on the platform, these copy the file, unpack
 * it through external executables, or flatten nested directories. Every literal text comes from
 * the companion's decoded string table through s(index), so the table must be built before any
 * method runs.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.Za.ZVk

class ToolboxInstaller(private val config: ProductInfo, private val sourceFile: File, private val targetDir: File) {

    /**
     * Both paths are made canonical once, at construction, and are reused as arguments for
     * external processes. Relative or symlinked inputs are resolved here, and File.canonicalPath
     * may throw IOException.
     */
    private val targetDirPath = targetDir.canonicalPath
    private val sourcePath = sourceFile.canonicalPath

    /**
     * Entry point. It logs the source and target, checks that each path exists, and then runs the
     * branch chosen by the config value. An unmatched value is passed to fail together with that
     * value.
     */
    fun install() {
        ZVk.Zd.Za(s(58) + sourcePath + s(1) + targetDirPath)
        if (!targetDir.exists()) {
            fail(s(28) + sourceFile.name + s(3))
        }
        if (!sourceFile.exists()) {
            fail(s(55) + sourceFile.name + s(68))
        }
        val arch = config.signature.name
        when (arch) {
            s(38) -> installWithMode()
            s(73) -> updateOrCleanup()
            s(61), s(53) -> cleanup()
            s(8) -> extractToTempDir()
            s(25) -> {
                val executablePath = prepareExecutable()
                // This local shadows the constructor's sourceFile. From here on it refers to the
                // freshly copied executable in the target directory, not the original source.
                val sourceFile = File(executablePath)
                if (!sourceFile.setExecutable(true, true)) {
                    fail(s(76) + sourceFile.name)
                }
                // The copy keeps its directory but is renamed to config.signature.date.
                val renamedTargetFile = File(sourceFile.parent, config.signature.date)
                if (!sourceFile.renameTo(renamedTargetFile)) {
                    fail(s(15) + sourceFile.name + s(12) + renamedTargetFile)
                }
            }

            s(31), s(23) -> {
                prepareExecutable()
            }
            else -> fail(s(60) + arch)
        }
    }

    companion object {
        /**
         * Decoded once when the companion is first initialised. Every later s(index) is just an
         * array lookup.
         */
        private val strings: Array<String> = decodeStrings()

        private fun s(index: Int): String = strings[index]

        // The string table is stored as length-prefixed chunks in two blocks, each XOR-encoded with its own key.
        private fun decodeStrings(): Array<String> {
            // Holds 78 slots, so any s(index) call must use an index from 0 to 77.
            val result = Array(78) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0018'.code
            var key = 112
            var position = -1
            var firstBlock = true
            while (true) {
                // Skips over the length character before each chunk, or over the -1 start position
                // for the first chunk, so that the substring starts on chunk data.
                position++
                result[count++] = decode(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                // The character after a chunk gives the next chunk's length. Reaching the end of
                // the data switches to the second block, with a new initial length and key.
                // Reaching the end of the second block returns the table.
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (!firstBlock) {
                    return result
                }
                firstBlock = false
                data = ""
                length = data.length
                chunkLength = '!'.code
                key = 113
                position = -1
            }
        }

        /**
         * Single-character chunks get an extra XOR with 0x50 before the general decoding. Longer
         * chunks pass through unchanged.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7 over the character index. For example, index 8
                // gives 8 % 7 = 1, so that character is XORed with key xor 111.
                val mask = when (index % 7) {
                    0 -> 21
                    1 -> 111
                    2 -> 97
                    3 -> 32
                    4 -> 112
                    5 -> 36
                    else -> 80
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    /**
     * Every external program in this class is run through this single helper.
     */
    fun execute(executable: File, args: List<String>) {
        ProcessFileManager.runWithTimeout(executable, args)
    }

    /**
     * Moves the content of sub-directories up into the target directory, once per sort level.
     */
    fun relocateFiles() {
        // sortOrder sets how many directory levels are flattened. With 2, the path targetDir/a/b/x
        // becomes targetDir/b/x after the first pass and targetDir/x after the second.
        val startLevel = config.sortOrder
        if (startLevel > 0) {
            for (level in 0 until startLevel) {
                // A null listing returns from the whole method, not just this pass. Any remaining
                // levels are then left unflattened.
                val files = targetDir.listFiles() ?: return
                for (file in files) {
                    val isDir = file.isDirectory
                    if (isDir) {
                        val subFiles = file.listFiles() ?: return
                        for (subFile in subFiles) {
                            // Each child is moved up to a same-named entry directly under
                            // targetDir. The emptied directory is then deleted, and a failed
                            // delete is only logged.
                            subFile.moveTo(targetDir.resolveChild(subFile.name))
                        }
                        if (!file.deleteRecursively()) {
                            ZVk.Zd.Zc(s(59) + file)
                        }
                    } else {
                        file.moveTo(targetDir)
                    }
                }
            }
        }
    }

    /**
     * Runs only on Mac. The same runCopy call is made once before the extraction, with errors
     * ignored, and once after it, where an error propagates. The temporary directory is removed in
     * every case.
     */
    fun extractToTempDir() {
        if (!PlatformInfo.isMac) {
            fail(s(48))
        }
        val backupPath = AppPaths.resolveExecutable(s(72)) ?: File(s(49))
        val tmpDir = Files.createTempDirectory(s(67)).toFile()
        try {
            ZVk.Zd.Zd(s(17) + tmpDir.canonicalPath)
            runCatching { runCopy(backupPath, tmpDir) }
            runCatching {
                execute(
                    backupPath,
                    listOf(
                        s(37),
                        s(51),
                        s(13),
                        s(4),
                        s(75),
                        s(54),
                        tmpDir.canonicalPath,
                        sourcePath
                    )
                )
            }.onFailure {
                // The original exception is passed on as the cause, and its message is appended to
                // the text.
                fail(s(26) + s(57) + it.message, it)
            }
            runPostInstall(tmpDir)
            runCopy(backupPath, tmpDir)
        } finally {
            tmpDir.deleteRecursively()
        }
    }

    fun runPostInstall(tmp: File) {
        // The canonical form of the temporary directory is handed to the launcher as the source,
        // with the target directory as the destination.
        val mountedAppFile = tmp.canonicalize()
        val launcherFile = AppPaths.resolveExecutable(s(63)) ?: File(s(27))
        runCatching {
            execute(
                launcherFile,
                listOf(
                    s(30),
                    mountedAppFile.absolutePath,
                    targetDirPath
                )
            )
        }.onFailure {
            fail(s(44) + s(42) + it.message, it)
        }
    }

    fun runCopy(backupPath: File, destination: File) {
        execute(backupPath, listOf(s(74), s(22), destination.canonicalPath))
    }

    /**
     * Looks first for a file under AppPaths.rootDir. If that is missing, it looks for a file in
     * the directory named by a system property. If neither exists, the result comes from fail.
     */
    fun locateToolbox(): File {
        val root = AppPaths.rootDir
        val backupLauncherBin = File(root, s(19))
        return when {
            backupLauncherBin.exists() -> backupLauncherBin
            else -> File(
                System.getProperty(s(70)), s(52)
            ).takeIf { it.exists() } ?: fail(s(5))
        }
    }

    fun installWithMode() {
        if (PlatformInfo.isWindows) {
            return installBundle()
        }
        runDefault()
    }

    /**
     * Unpacks in two stages. The first call extracts the source into a temporary staging
     * directory, which must then hold exactly one entry. The second call extracts that entry into
     * the target directory.
     */
    fun installBundle() {
        val launcher = locateToolbox()
        val staging = Files.createTempDirectory(s(50)).toFile()
        try {
            execute(launcher, listOf("", s(64), s(71) + staging.canonicalPath, sourcePath))
            val unpacked = staging.list()
            if (unpacked.size != 1) {
                fail(s(47) + staging.list()?.joinToString(s(62)))
            }
            execute(
                launcher,
                listOf(
                    "",
                    s(64),
                    s(71) + targetDirPath,
                    staging.resolveChild(unpacked.first()).absolutePath
                )
            )
        } finally {
            // Removed whether or not either extraction succeeds.
            staging.deleteRecursively()
        }
    }

    fun runDefault() {
        var args = listOf(s(6), sourcePath, s(41), targetDirPath)
        val startLevel = config.sortOrder
        if (startLevel > 0) {
            // Extra argument added only for a positive sortOrder. For example, a sortOrder of 3
            // adds one argument that ends in 3.
            args = args + (s(56) + startLevel)
        }
        // The !! throws a NullPointerException if the executable cannot be resolved.
        val launcherBin = AppPaths.resolveExecutable(s(29))!!
        execute(launcherBin, args)
    }

    fun updateOrCleanup() {
        if (PlatformInfo.isWindows) {
            launch()
        } else {
            launchApp()
        }
        // Runs after the platform-specific launch, so that nested output is flattened into
        // targetDir.
        relocateFiles()
    }

    fun launch() {
        val launcher = locateToolbox()
        execute(launcher, listOf("", s(35), s(14) + targetDirPath, sourcePath))
    }

    fun launchApp() {
        val args = listOf(sourcePath, s(39), targetDirPath)
        // On Linux, an executable under rootDir is preferred when it exists. It gets the same
        // arguments as the resolved fallback.
        if (PlatformInfo.isLinux) {
            val legacyInstaller = File(AppPaths.rootDir, s(16))
            if (legacyInstaller.exists()) {
                return execute(legacyInstaller, args)
            }
        }
        val app = AppPaths.resolveExecutable(s(77))!!
        execute(app, args)
    }

    /**
     * Runs only on Windows. It launches the extraction, removes the named child directory of
     * targetDir if it is present, and then flattens the remaining directories.
     */
    fun cleanup() {
        if (!PlatformInfo.isWindows) {
            fail(s(36))
        }
        launch()
        val downloads = targetDir.resolveChild(s(18))
        if (downloads.exists()) {
            downloads.deleteDirectory()
        }
        relocateFiles()
    }

    fun prepareExecutable(): String {
        val nameSuffix = if (PlatformInfo.isWindows) s(40) else ""
        // The name joins config.name, config.buildNumber and, on Windows only, a suffix.
        val executableFile = targetDir.resolveChild("${config.name}${config.buildNumber}$nameSuffix")
        ZVk.Zd.Za(s(0) + executableFile)
        runCatching {
            // Kotlin's copyTo does not overwrite by default, so an existing file with this name
            // makes the copy fail and reaches fail.
            sourceFile.copyTo(executableFile)
        }.onFailure {
            fail(s(24) + executableFile)
        }
        // Returns the absolute path, which install() uses to set the executable bit and rename the
        // file.
        return executableFile.absolutePath
    }
}
