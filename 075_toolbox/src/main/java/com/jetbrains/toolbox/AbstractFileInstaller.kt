/*
 * Abstract installer base whose subclasses supply state, path, command and cleanup handling, while
 * this class decides when each runs. handleRequest tries three branches in order: cleanup when
 * settings ask for it, a command stored in settings, and finally executing the path of the
 * config's state. installFile starts a separate process as the current user, passing this
 * process's pid and mode flags. Log texts and allowed prefixes come from a string table that the
 * companion builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

abstract class AbstractFileInstaller(protected val settings: Context, private val target: File) {
    abstract fun applyState(value: Boolean)


    /**
     * When settings report locked, this returns early, so applyState is only reached while
     * unlocked.
     */
    open fun setEnabled(value: Boolean) {
        if (settings.isLocked()) {
            return
        }
        applyState(value)
    }


    abstract fun applyPath(normalizedPath: String)


    open fun checkName(path: String) {
        checkAllowed(path)
    }


    abstract fun execute(command: String)


    /**
     * A path passes if it starts with any of the three table prefixes, using a case-sensitive
     * prefix test from isPath. A rejected path is only logged and nothing is thrown, so callers
     * continue either way.
     */
    open fun checkAllowed(path: String) {
        val allowed = listOf(
            strings[21],

            strings[29],

            strings[23],
        )

        if (allowed.any { provider -> isPath(provider, path) }) {
            return
        }

        W7.i.d(strings[15] + path)
    }

    abstract val label: String


    fun applyTargetPath() {
        // Any failure from applyPath is caught and logged here instead of reaching the caller.
        runCatching {
            applyPath(target.absolutePath)
        }.onFailure {
            W7.i.d(it, strings[18] + it.message)
        }
    }


    fun applyNormalizedPath(normalizedPath: String) {
        runCatching {
            // The path goes through FileUtils.normalizePath before applyPath, and failures are
            // logged rather than thrown.
            applyPath(FileUtils.normalizePath(normalizedPath))
        }.onFailure {
            W7.i.d(it, strings[7] + it.message)
        }
    }

    /**
     * The order of branches matters: cleanup wins over a stored command, and both win over the
     * config state. Both early branches return true even when their work failed.
     */
    fun handleRequest(config: Config): Boolean {
        if (settings.shouldCleanUp()) {
            W7.i.b(strings[11])
            cleanUp()

            checkAllowed(strings[17])
            return true
        }

        if (settings.hasCommand()) {
            // On Windows with a positive stored long, this logs and pauses 5 ms before running the
            // command.
            if (settings.getLong() > 0L && PlatformInfo.isWindows) {

                W7.i.b(strings[8])

                Thread.sleep(5)
            }
            val mode = settings.getString()

            W7.i.b(strings[5] + mode + strings[24])
            try {
                execute(mode)
            } catch (e: Throwable) {

                W7.i.d(strings[13] + e.message)
                // When the command fails, the config is moved to State.Error, but the request
                // still counts as handled.
                config.modifyState { State.Error }
            }
            return true
        }

        // Only MessageException is caught here and treated as handled. Any other exception
        // propagates to the caller.
        try {
            execute(config.state.path())
        } catch (e: MessageException) {
            W7.i.b(e.message)
            return true
        }

        return settings.isHandled()
    }


    abstract fun prepare()


    abstract fun cleanUp()

    fun applyRequest(config: Config) {
        applyPath(config.state.path())
    }

    abstract fun createTask(onDone: Listener): Store


    /**
     * The arguments are a fixed flag, this process's pid, one of two mode flags chosen by
     * legacyInstaller, and an optional extra flag. The executable is resolved under targetBinary
     * using the default directory's name.
     */
    fun installFile(targetBinary: File, legacyInstaller: Boolean): Boolean {
        val targetFolder = PlatformInfo.defaultDir.name
        val targetFile = targetBinary.resolveChild(targetFolder)
        val params = mutableListOf<String>().apply {

            W7.i.b(strings[19] + targetFile)

            add(strings[6])
            add(PlatformInfo.pid.toString())
            add(if (legacyInstaller) strings[1] else strings[27])
            if (settings.needsExtraArgument()) add(strings[9])
        }
        runCatching {
            ProcessRunner.executeAsMode(
                targetFile,
                params,
                targetBinary,
                mode = RunMode.RunAsUser,
            )
        }.onFailure {
            // A launch failure goes to ErrorReporter.wrapError with the message of the caught
            // error.
            ErrorReporter.wrapError(strings[22] + strings[3] + it.message, it)
        }
        W7.i.b(strings[20] + targetFile)
        return true
    }


    companion object {
        private val strings: Array<String> = decodeStrings()

        fun isPath(provider: String, path: String): Boolean = path.startsWith(provider)

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            // Holds 30 entries, and decoding more chunks than that would fail with an index error.
            val result = arrayOfNulls<String>(30)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 3
            var pos = -1
            var key = 112
            var lastPart = false
            // Each pass decodes the chunk after pos, and the character after that chunk gives the
            // next chunk's length. When the first block runs out, the loop resets to the second
            // block with its own first length and key. It stops after that block is used up.
            while (true) {
                pos++
                result[count++] = decode(key, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunk = 11
                pos = -1
                key = 46
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-character chunks get this extra XOR with 0x19.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 116
                    1 -> 105
                    2 -> 42
                    3 -> 89
                    4 -> 61
                    5 -> 90
                    else -> 25
                }
                // Each character is XORed with the key XOR a mask that repeats every 7 indices.
                // For example, index 8 uses the mask 105.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
