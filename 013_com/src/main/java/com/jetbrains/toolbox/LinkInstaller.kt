/*
 * Installs the application by swapping a copy of the application root directory into the data
 * directory, then manages link, path and service registration through AppState.PathEncoder.
 * install runs swapFile and calls launchInstaller with the outcome whether the swap worked or not,
 * and raises the failure only afterwards. setEnabled, cleanup and setLinkState switch the link
 * state, while registerPath and start first resolve an executable and only log when it is missing.
 * All message and argument text comes from the strings2 table, which the companion object builds
 * once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.Ze.ZEt
import org.tinylog.Za.ZVk

class LinkInstaller
    (args: CommandLineArgs,
    installPath: File) : AbstractInstaller(args, installPath) {
    public override fun install(path: String) {
        var pathUpdated: Boolean
        // A failure anywhere in swapFile is caught and logged with its message, so install
        // continues with pathUpdated false instead of propagating the error.
        pathUpdated = try {
            swapFile(dataDirectory)
            true
        } catch (th: Throwable) {
            ZVk.Zd.Zc(th, strings2[17] + th.message)
            false
        }

        // launchInstaller runs before any failure is raised, so it receives the swap result in
        // both the success and failure cases.
        this.launchInstaller(dataDirectory, pathUpdated)
        if (!pathUpdated) {
            ThrowUtils.throwWrapped(strings2[22])
        }
    }

    public override fun cleanup() {
        // Clears the encoder state before the link is switched off.
        AppState.PathEncoder.clear()
        this.setLinkState(false)
    }

    public override fun setEnabled(enabled: Boolean) {
        // Returns without changes whenever the context is already enabled, whatever the argument
        // is; otherwise the bin file is backed up before the platform id is stored.
        if (context.isEnabled) {
            return
        }
        AppState.PathEncoder.backupBinFile()
        AppState.PathEncoder.setValue(strings2[26], PlatformChecks.getPlatformId())

        setLinkState(enabled)
    }

    public override fun setLinkState(enabled: Boolean) {
        val boolean = InstalledTool.isDebug
        // With enabled true and isDebug true only enableLink runs; with enabled true and isDebug
        // false enableLink runs and then disableLink; with enabled false only disableLink runs.
        if (enabled) {
            AppState.PathEncoder.enableLink()
            if (boolean) {
                return
            }
        }

        AppState.PathEncoder.disableLink()
    }

    public override fun registerPath(scriptPath: String) {
        val file = AppPaths.resolveExecutable(strings2[5])
        if (file != null) {
            // The script path is made canonical before registering, so relative paths and symlinks
            // resolve to one form; nothing is registered when the executable cannot be resolved.
            val canonicalPath: String = File(scriptPath).getCanonicalPath()
            AppState.PathEncoder.register(canonicalPath)
        } else {
            ZVk.Zd.Zb(strings2[35])
        }
    }

    public override fun checkExecutable(executablePath: String) {
        // When tryHandle reports the command as handled, the base check is skipped; otherwise the
        // path is logged and the superclass check runs.
        if (AbstractInstaller.tryHandle(strings2[1], strings2[20], strings2[7] + executablePath + "\"")) {
            return
        }
        ZVk.Zd.Zd(strings2[10] + executablePath + strings2[36])
        super.checkExecutable(executablePath)
    }

    public override fun createTask(m: AbstractStateStore): AbstractFileCache {
        // Each call returns a new LinkFileCache bound to the given store.
        return LinkFileCache(strings2[21], m)
    }

    public override val installedVersion: String
        get() = strings2[30]

    public override fun start() {
        // Runs the resolved executable as the current user with the arguments built from the
        // table; if it is not found, only a log entry is written.
        val file = AppPaths.resolveExecutable(strings2[23])
        if (file != null) {
            ProcessFileManager.runAsUser(file, ZEt.Za(strings2[14]), null, elevationMode = ElevationMode.RunAsUser)
        } else {
            ZVk.Zd.Zb(strings2[24])
        }
    }

    /**
     * Replaces the contents of [serviceDirectory] with a copy of the application root directory.
     * The previous contents are moved aside and put back if the final move fails.
     */
    private fun swapFile(serviceDirectory: File): Boolean {
        val path: String = serviceDirectory.getAbsolutePath()

        ZVk.Zd.Zd(strings2[12] + AppPaths.rootDir + strings2[0] + path)

        val debugOperations = InstalledTool.isDebug
        // Two sibling directories are derived from the service path: binOld receives the fresh
        // copy and binNew holds the displaced current contents.
        val binOldDirectory = File(path + strings2[2])
        val newState = debugOperations
        val binNewDirectory = File(path + strings2[34])

        // A leftover binNew from an earlier run is removed first so the later move into that path
        // starts empty; a deletion failure aborts the swap.
        if (binNewDirectory.exists()) {
            ZVk.Zd.Zd(strings2[27] + binNewDirectory.absolutePath + strings2[25])
            try {
                FileUtils.deleteRecursively(binNewDirectory)
            } catch (th: Throwable) {
                ThrowUtils.throwWrapped(strings2[32] + strings2[18] + th.message, th)
            }
        }

        try {
            binNewDirectory.mkdirs()
            FileUtils.deleteRecursively(binNewDirectory)
        } catch (th: Throwable) {
            ThrowUtils
                .throwWrapped(strings2[15] + strings2[29] + th.message, th)
        }

        // Any stale binOld is cleared so copyDirectory writes into a fresh tree.
        if (binOldDirectory.exists()) {
            ZVk.Zd
                .Zd(strings2[40] + binOldDirectory.absolutePath + strings2[13])
            try {
                FileUtils.deleteRecursively(binOldDirectory)
            } catch (th: Throwable) {
                ThrowUtils
                    .throwWrapped(strings2[15] + strings2[29] + th.message, th)
            }
        }

        try {
            FileUtils.copyDirectory(AppPaths.rootDir, binOldDirectory)
        } catch (th: Throwable) {
            ThrowUtils
                .throwWrapped(strings2[15] + strings2[29] + th.message, th)
        }

        // The move is attempted once when isDebug is false; when it is true, a failed move sleeps
        // 1 ms and retries, for up to six attempts as i runs from 0 to 5.
        if (serviceDirectory.exists()) {
            var binWasMoved = false
            val maxRetries = 5
            var i = 0
            while (i <= maxRetries) {
                try {
                    FileUtils.moveFile(serviceDirectory, binNewDirectory)
                    binWasMoved = true
                } catch (th: Throwable) {
                    Thread.sleep(1)
                    i++
                    if (newState) {
                        continue
                    }
                }
                break
            }
            // If no attempt succeeded, the swap aborts before the service directory is replaced,
            // leaving binOld in place.
            if (!binWasMoved) {
                ThrowUtils.throwWrapped(
                    strings2[11] + serviceDirectory.absolutePath + strings2[38] + binNewDirectory.absolutePath + strings2[8]
                )
            }
        }

        try {
            // If moving the copy in fails, the previous contents are moved back from binNew before
            // the error is raised.
            FileUtils.moveFile(binOldDirectory, serviceDirectory)
        } catch (th: Throwable) {
            FileUtils.moveFile(binNewDirectory, serviceDirectory)
            ThrowUtils.throwWrapped(
                strings2[28] + binOldDirectory.absolutePath + strings2[38] + serviceDirectory.absolutePath + strings2[3]
            )
        }
        // Reached only after a successful swap, so the displaced contents are discarded.
        FileUtils.deleteRecursively(binNewDirectory)
        ZVk.Zd
            .Zd(strings2[4] + serviceDirectory + strings2[19])
        return true
    }

    companion object {
        /**
         * Filled once in the companion init from length-prefixed chunks; every index is a fixed
         * position used across the class, so reordering entries changes every message and
         * argument.
         */
        private val strings2: kotlin.Array<kotlin.String>

        init {
            val __strings = kotlin.Array(41) { "" }
            var __index = 0
            var __data: kotlin.String = ""
            var __length: kotlin.Int = __data.length
            var __chunkSize: kotlin.Int = 4
            var __offset: kotlin.Int = -1
            // Each pass skips the length character, decodes the chunk after it, then reads the
            // next chunk length from the character that follows; this first segment uses seed 17
            // and a starting chunk length of 4.
            do {
                __offset += 1
                __strings[__index++] = decodeChunk(17, toChunkChars(__data.substring(__offset, __offset + __chunkSize)))
                __offset += __chunkSize
                if (__offset >= __length) break
                __chunkSize = __data[__offset].code
            } while (true)
            __data = ""
            __length = __data.length
            __chunkSize = 15
            __offset = -1
            // The second segment keeps filling the same array from where the first stopped, using
            // seed 88 and a starting chunk length of 15.
            do {
                __offset += 1
                __strings[__index++] = decodeChunk(88, toChunkChars(__data.substring(__offset, __offset + __chunkSize)))
                __offset += __chunkSize
                if (__offset >= __length) break
                __chunkSize = __data[__offset].code
            } while (true)
            strings2 = __strings
        }

        // Single-character chunks get their character flipped before decoding.
        private fun toChunkChars(chunk: kotlin.String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        // XORs every character with the seed and a key that repeats every seven characters.
        private fun decodeChunk(seed: kotlin.Int, chars: CharArray): kotlin.String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 104
                    1 -> 90
                    2 -> 7
                    3 -> 2
                    4 -> 97
                    5 -> 119
                    else -> 95
                }
                // Each character is XORed with the seed combined with the cycle key; for example,
                // seed 17 at index 0 uses 17 xor 104 = 121.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            // Results are interned so that equal strings share one instance.
            return String(chars).intern()
        }
    }
}
