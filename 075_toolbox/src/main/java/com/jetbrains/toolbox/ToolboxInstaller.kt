/*
 * Installs and manages an app through BaseInstaller's overrides, with every literal text taken by
 * index from a string table that the companion initializer fills once. execute first writes a
 * probe file to test whether the target directory is writable. If it is, execute runs two external
 * commands on that directory. It then launches a process whose arguments carry the writability
 * result, the current pid and an optional launch flag. applyState writes or removes an entry file
 * under the home directory, and setEnabled and cleanUp both route through it.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.sU
import kotlin.h.vg
import org.tinylog.a.W7

class ToolboxInstaller(
    context: Context,
    file: File
) : BaseInstaller(context, file) {
    companion object {
        private val strings: Array<String>

        // Decodes the string table from its encoded chunks.
        init {
            // Each chunk is decoded with the current key and stored in order, and the character
            // right after a chunk gives the next chunk's length. When the first source runs out,
            // the loop resets with a second source and key, and stops when that one runs out too.
            val table = arrayOfNulls<String>(46)
            var count = 0
            var source = ""
            var length = "".length
            var chunkLength = '\u000C'.code
            var position = -1
            var key = 107
            var inSecondPart = false
            while (true) {
                position++
                val chunk = source.substring(position, position + chunkLength)
                table[count++] = decode(key, toChars(chunk))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                if (inSecondPart) {
                    break
                }
                source = ""
                length = "".length
                chunkLength = ' '.code
                position = -1
                key = 43
                inSecondPart = true
            }
            // The cast checks no slot, so every index read later in the class must have been
            // filled by the loop above.
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * Only chunks shorter than two characters get this extra XOR before decode; longer chunks
         * pass through unchanged.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters, so index 7 uses the same mask as index
                // 0.
                val mask = when (index % 7) {
                    0 -> 25
                    1 -> 85
                    2 -> 113
                    3 -> 44
                    4 -> 80
                    5 -> 72
                    else -> 73
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    private fun runCommand(command: String) {
        // This uses the plain execute, unlike the timeout variant used in execute below.
        ProcessRunner.execute(File(strings[19]), sU.b(strings[1], command))
    }

    override fun execute(targetPath: String) {
        val parentDir = AppPaths.getParentDir()
        // This stays true unless writing the probe file throws.
        var writable = true
        val probeFile = FileUtils.resolveChild(File(targetPath), strings[38])

        try {
            vg.a(probeFile, strings[43])
        } catch (e: Throwable) {
            W7.i.d(strings[4] + probeFile)
            writable = false
        }

        // The probe is deleted whether or not the write succeeded.
        probeFile.delete()
        W7.i.a(strings[6] + parentDir + strings[30] + targetPath)
        // Both commands run only for a writable target, and a failure in one does not skip the
        // other's attempt.
        if (writable) {
            try {
                ProcessRunner.executeWithTimeout(
                    File(strings[15]),
                    sU.b(strings[29], targetPath)
                )
            } catch (e: Throwable) {
                W7.i.d(strings[44] + targetPath + ' ' + e.message)
                wrapError("")
            }

            try {
                ProcessRunner.executeWithTimeout(
                    File(strings[2]),
                    sU.b(strings[9], parentDir.absolutePath, targetPath)
                )
            } catch (e: Throwable) {
                W7.i.d(strings[3] + parentDir + strings[36] + targetPath + e.message)
                wrapError("")
            }
        }

        // The list must be mutable because the launch flag may be appended; the third argument
        // depends on the writability result.
        val arguments = sU.c(
            targetPath,
            strings[42],
            if (writable) strings[39] else strings[14],
            strings[35],
            Settings2.getPid().toString()
        )
        if (settings.hasLaunchFlag()) {
            arguments.add(strings[16])
        }

        try {
            ProcessRunner.execute(File(strings[26]), arguments)
        } catch (e: Throwable) {
            W7.i.d(strings[25])
            wrapError("")
        }

        // A non-writable target is reported only after the launch has been attempted.
        if (!writable) {
            wrapError(strings[22] + targetPath)
        }
    }

    override fun cleanUp() {
        // Unlike setEnabled, this disables without checking the state lock.
        applyState(false)
    }

    override fun setEnabled(enabled: Boolean) {
        // While the state is locked, the entry file is neither written nor removed.
        if (settings.isStateLocked()) {
            return
        }
        applyState(enabled)
    }

    override fun applyState(enabled: Boolean) {
        val state = AppItem.getState()
        val homeDir = AppPaths.getHomeDir()
        val entryDir = FileUtils.resolveChild(
            FileUtils.resolveChild(homeDir, strings[17]), strings[8]
        )
        val entryFile = FileUtils.resolveChild(entryDir, strings[34])
        // With enabled true and a null state, the file just written falls through and is deleted
        // below. So the entry persists only when the state is non-null.
        if (enabled) {
            entryDir.mkdirs()
            W7.i.b(strings[40] + entryFile)
            vg.a(entryFile, strings[23] + AppPaths.getUpdateDir() + strings[12])
            // A non-null state skips the removal below.
            if (state != null) {
                return
            }
        }

        W7.i.b(strings[20] + entryFile)
        entryFile.delete()
    }

    override fun applyPath(path: String) {
        runCommand(strings[7] + path + '"')
    }

    override fun checkName(name: String) {
        BaseInstaller.validator.check(strings[27], strings[18], name)
    }

    override fun checkAllowed(name: String) {
        // A name matching strings[10] is accepted here without the superclass check.
        if (BaseInstaller.validator.matches(strings[10], name)) {
            return
        }
        W7.i.b(strings[28] + name + strings[37])
        super.checkAllowed(name)
    }

    override fun getLabel(): String {
        return strings[32]
    }

    override fun createTask(listener: Listener): Store {
        // The store lives two levels below the home directory.
        return FileStore(
            FileUtils.resolveChild(
                FileUtils.resolveChild(AppPaths.getHomeDir(), strings[0]),
                strings[5]
            ),
            listener
        )
    }

    override fun prepare() {
        runCommand(strings[11])
    }
}
