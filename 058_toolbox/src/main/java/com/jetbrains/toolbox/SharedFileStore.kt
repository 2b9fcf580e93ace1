/*
 * Writes a product's launch command into a file under the user's preferred directory and stores
 * that file's path in a per-product state file in the config directory. Install, update and repair
 * rewrite the file, and remove deletes it. Each write or remove first runs readAndClear. It reads
 * the old path from the state file, deletes the file at that path, then deletes the state file, so
 * a product whose file name changes leaves no stale launcher behind. Both public operations hold
 * the same ReentrantLock, so concurrent calls run one at a time. Log and error text comes from the
 * strings8 table.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

class SharedFileStore(
    private val storage: StateManager,
    private val nameProvider: ArtifactNameBuilder,
    private val validator: DuplicateFinder
) : BaseInstallHandler() {
    override fun getName(): String = strings8[6]

    override fun onInstall(descriptor: ProductDescriptor) = writeState(descriptor)

    override fun onUpdate(descriptor: ProductDescriptor, other: ProductDescriptor) = writeState(descriptor)

    override fun onCancel(descriptor: ProductDescriptor) = Unit

    override fun onRemove(descriptor: ProductDescriptor) = removeState(descriptor)

    override fun onRepair(descriptor: ProductDescriptor) = writeState(descriptor)

    /**
     * Shared by writeState and removeState. It is reentrant, so a thread already holding it does
     * not block on it again.
     */
    private val lock = ReentrantLock()

    fun writeState(descriptor: ProductDescriptor) {
        val strings = strings8

        // The manual lock, try and finally pair the unlock with every exit, including the early
        // returns below.
        with (lock) {
            lock()
            try {
                // A product with no icon is passed to ThrowHelper.fail before anything on disk is
                // touched.
                if (descriptor.raw.getIcon() == null) {
                    ThrowHelper.fail(strings[11])
                }

                // This runs before the checks below. If the launch command fails or no path
                // resolves, the old file and its state record are already gone and nothing
                // replaces them.
                readAndClear(descriptor)

                val filePath = resolvePath(descriptor)
                val stateFile = getStateFile(descriptor)
                val lCommand: String
                try {
                    lCommand = LaunchCommands.instance.getLaunchCommand(descriptor)
                } catch (e: Throwable) {
                    W7.i.d(e, strings[10])
                    return
                }

                if (filePath == null) {
                    W7.i.a(strings[5])
                    return
                }

                // A duplicate is only logged; the write still goes ahead.
                if (validator.hasDuplicate(descriptor)) {
                    W7.i.b(strings[4] + descriptor.toDebugString() + strings[14])
                }

                // The state file is written before the launcher and holds the new path, which the
                // next readAndClear will delete.
                stateFile.parentFile.mkdirs()
                stateFile.writeText(filePath)

                val f: File
                File(filePath).let {
                    it.parentFile.mkdirs()
                    it.writeText(lCommand, PlatformInfo.charset)

                    // Elsewhere the file becomes readable and executable by everyone but writable
                    // only by its owner.
                    if (!PlatformInfo.isWindows) {
                        it.setReadable(true, false)
                        it.setWritable(true, true)
                        it.setExecutable(true, false)
                    }

                    f = it
                }
                W7.i.a(strings[16] + f)
            } finally {
                unlock()
            }
        }
    }

    fun removeState(descriptor: ProductDescriptor) {
        val strings = strings8
        lock.withLock {
            // Without an icon, removal is skipped entirely, the same check writeState makes.
            if (descriptor.raw.getIcon() == null) return
            val previousPath = readAndClear(descriptor)
            val resolvedPath = resolvePath(descriptor)
            // readAndClear has already deleted the previous path, so the resolved path is deleted
            // only when it differs. Previous "/opt/bin/foo" and resolved "/opt/bin/bar" delete
            // both files, while equal paths delete one.
            if (resolvedPath != null && previousPath != resolvedPath) {
                File(resolvedPath).delete()
                W7.i.a(strings[7] + resolvedPath)
            }
        }
    }

    private fun resolvePath(descriptor: ProductDescriptor): String? {
        val strings = strings8
        // Logs and returns null when no preferred directory is set, no file name can be built, or
        // isValidName rejects the name. writeState treats null as nothing to write.
        val preferredName = storage.preferredName
        if (preferredName == null) {
            W7.i.a(strings[3])
            return null
        }
        val fileName = nameProvider.buildFileName(descriptor)
        if (fileName == null) {
            W7.i.a(strings[0] + descriptor.toDebugString() + strings[18])
            return null
        }
        if (!isValidName(fileName)) {
            W7.i.a(strings[9] + fileName + strings[13])
            return null
        }
        // Example: preferredName "/home/u/bin" and file name "idea" give "/home/u/bin/idea" where
        // the separator is a slash.
        return preferredName + File.separator + fileName
    }

    private fun readAndClear(descriptor: ProductDescriptor): String {
        // Stays empty when no state file was read.
        var previousPath = ""
        val locator = getStateFile(descriptor)
        // The state file only ever holds a short path
        if (locator.exists() && locator.length() < 1024) {
            previousPath = locator.readText()
            File(previousPath).delete()
            W7.i.a(strings8[2] + previousPath)
        }
        // Deleted whether or not it was read, so each call leaves no state file behind.
        locator.delete()
        return previousPath
    }

    companion object {
        private val strings8 = decodeStrings()

        /**
         * Keyed on the sanitized debug string, so writeState, removeState and readAndClear all
         * reach the same file for the same descriptor.
         */
        fun getStateFile(descriptor: ProductDescriptor): File =
            resolveChild(AppPaths.getConfigDir(), descriptor.toDebugString().sanitizeFileName())

        // Decodes the obfuscated string table
        private fun decodeStrings(): Array<String> {
            // Fills 20 slots in order. Each chunk's length is read from the character before it,
            // and each pass uses its own decode key.
            val array = Array(20) { "" }
            var index = 0
            var source = ""
            var z: Int = source.length
            var c1 = '\u0005'
            var num4 = -1
            var chunk: String
            var decoded: String
            var decodeKey: Int

            outer@ while (true) {
                decodeKey = 85
                num4++
                chunk = source.substring(num4, num4 + c1.code)
                var num3 = -1
                while (true) {
                    decoded = xorDecode(decodeKey, toXorArray(chunk))
                    when (num3) {
                        0 -> {
                            array[index++] = decoded

                            num4 += c1.code
                            if (num4 < z) {
                                c1 = source[num4]
                            } else {
                                return array
                            }
                        }
                        else -> {
                            array[index++] = decoded
                            num4 += c1.code
                            if (num4 < z) {
                                c1 = source[num4]
                                continue@outer
                            }
                            source = ""
                            z = source.length
                            c1 = '\u0018'
                            num4 = -1
                        }
                    }
                    decodeKey = 39
                    num4++
                    chunk = source.substring(num4, num4 + c1.code)
                    num3 = 0
                }
            }
        }

        private fun xorDecode(decodeKey: Int, xorArray: CharArray): String {
            for (i in xorArray.indices) {
                // Each character is XORed with decodeKey combined with a value that repeats every
                // 7 positions.
                val xorBy = when (i % 7) {
                    0 -> 76
                    1 -> 61
                    2 -> 126
                    3 -> 35
                    4 -> 25
                    5 -> 126
                    else -> 125
                }
                xorArray[i] = (xorArray[i].code xor (decodeKey xor xorBy)).toChar()
            }
            // Interned so equal decoded strings share one instance.
            return String(xorArray).intern()
        }

        private fun toXorArray(s: String): CharArray {
            val xorArray = s.toCharArray()
            // A single-character chunk first gets an extra XOR with 125.
            if (xorArray.size < 2) {
                xorArray[0] = xorArray[0].code.xor(125).toChar()
            }
            return xorArray
        }
    }
}
