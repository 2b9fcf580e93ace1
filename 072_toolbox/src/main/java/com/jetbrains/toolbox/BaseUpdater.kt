/*
 * Forms the shared base for updaters: subclasses supply process start and stop, path setting,
 * autostart and task creation, and this class sequences those calls. handleUpdate checks the
 * settings in a fixed order (a stop request, an explicit start target, then the request's state
 * path) and reports whether the update was handled. installFile launches a binary from an output
 * directory as the user, passing the current pid and a mode flag. The path setters catch and log
 * failures instead of propagating them. Strings come from a companion table built the same way as
 * AppState's, with its own keys and masks.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

abstract class BaseUpdater(
    protected val settings: UpdateSettings, private val targetFile: File
) {

    abstract fun startProcess(path: String)

    abstract fun stop()

    /**
     * When settings disable autostart the call is a no-op, so applyAutoStart is never reached.
     */
    open fun setAutoStart(value: Boolean) {
        if (settings.isAutoStartDisabled()) {
            return
        }

        applyAutoStart(value)
    }

    abstract fun applyAutoStart(value: Boolean)

    abstract fun setPath(path: String)

    open fun checkPath(path: String) {
        logIfUnknown(path)
    }

    /**
     * Returns silently on the first prefix the path starts with. If AppContext.sharedValues is
     * null, the loop breaks after the first miss, so only the first prefix is tried before
     * logging.
     */
    open fun logIfUnknown(path: String) {

        val sharedValues = AppContext.sharedValues
        val patterns = listOf(decodedStrings[7], decodedStrings[20], decodedStrings[16])

        for (pattern in patterns) {

            if (matches(pattern, path)) {
                return
            }

            sharedValues ?: break
        }

        W9.i.d("${decodedStrings[29]}$path")
    }

    abstract fun getName(): String

    abstract fun reset()

    abstract fun createTask(context: UpdateContext): UpdateTask

    /**
     * Errors from resolving the path or from setPath are logged with the exception message and
     * never rethrown.
     */
    fun setAbsolutePath() {
        val message = decodedStrings[12]
        try {
            val path = targetFile.absolutePath
            setPath(path)
        } catch (e: Throwable) {
            W9.i.d(e, "$message${e.message}")
        }
    }

    /**
     * Separators are normalized by FileUtils before the subclass sees the path.
     */
    fun setDecodedPath(path: String) {
        val message = decodedStrings[25]
        try {
            val decoded = FileUtils.normalizeSeparators(path)
            setPath(decoded)
        } catch (e: Throwable) {
            W9.i.d(e, "$message${e.message}")
        }
    }

    /**
     * A stop request wins over a start target, and both win over starting from the request's state
     * path. False is returned only when that last start succeeds and settings report the update as
     * not handled.
     */
    fun handleUpdate(updateRequest: SettingsManager): Boolean {

        if (settings.isStopRequested()) {
            W9.i.b(decodedStrings[1])
            stop()
            logIfUnknown(decodedStrings[10])
            return true
        }

        if (settings.hasStartTarget()) {

            // This pause happens only on Windows with a positive delay, and it is always 5 ms
            // whatever the configured delay is.
            if (settings.getStartDelay() > 0L && AppState.isWindows) {
                W9.i.b(decodedStrings[14])
                Thread.sleep(5)
            }

            val path = settings.getStartTarget()
            W9.i.b("${decodedStrings[21]}$path${decodedStrings[26]}")

            // A failed start is logged and DisableFlagAction is applied to the request, but the
            // method still returns true.
            try {
                startProcess(path)
            } catch (e: Throwable) {
                W9.i.d("${decodedStrings[4]}${e.message}")
                updateRequest.modifyState(DisableFlagAction)
            }

            return true
        }

        // Only ToolboxError is caught here; any other exception propagates to the caller.
        try {
            startProcess(updateRequest.state.path)
        } catch (e: ToolboxError) {
            W9.i.b(e.message)
            return true
        }

        val handled = settings.isHandled()
        if (handled) {
            return true
        }

        return false
    }

    fun setFromRequest(updateRequest: SettingsManager) {
        setPath(updateRequest.state.path)
    }

    fun installFile(
        outputDir: File,
        startEvenIfBroken: Boolean,
    ): Boolean {

        // The executable name is taken from AppState.dataDir's last path component and resolved
        // inside outputDir.
        val target =
            FileUtils.resolveFile(outputDir, AppState.dataDir.name)

        W9.i.b("${decodedStrings[5]}$target")

        // With pid 1234 and startEvenIfBroken false, args is [entry 8, "1234", entry 3], plus
        // entry 18 when an extra argument is set.
        val args = arrayListOf(decodedStrings[8], AppState.processId.toString())

        when {
            startEvenIfBroken -> args.add(decodedStrings[15])
            else -> args.add(decodedStrings[3])
        }

        if (settings.hasExtraArgument()) {
            args.add(decodedStrings[18])
        }

        val messageBefore = decodedStrings[28]
        // A launch failure is rethrown through ErrorReporter.throwWrapped, so the completion log
        // and the true result only follow a successful run.
        try {
            ProcessRunner.runWithMode(target, args, outputDir, mode = RunMode.RunAsUser)
        } catch (e: Throwable) {
            ErrorReporter.throwWrapped("$messageBefore${decodedStrings[2]}${e.message}", e)
        }

        W9.i.b("${decodedStrings[13]}$target")

        return true
    }

    companion object {

        // Decodes the string table: two length-prefixed blobs, each with its own key.
        private val decodedStrings: Array<String> = run {
            val res = Array(30) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 4
            var pos = -1
            var key = 2
            var secondPart = false
            // This uses the same chunk walk as AppState but fills 30 entries, with a first length
            // of 4 and key 2, then 14 and key 68 for the second blob.
            while (true) {
                pos++
                res[count++] = decryptString(key, toXorChars(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = encoded[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 14
                pos = -1
                key = 68
                secondPart = true
            }
            res
        }

        /**
         * This is a case-sensitive prefix test, not a pattern match.
         */
        fun matches(pattern: String, path: String): Boolean = path.startsWith(pattern)
    }
}

/**
 * Only a one-character chunk is altered, here XORed with 78.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 78).toChar()
    }
    return chars
}

/**
 * Key 2 at position 0 gives the mask 2 xor 98 = 96, and the 7-entry cycle repeats from position 7.
 */
private fun decryptString(key: Int, chars: CharArray): String {
    val len = chars.size
    for (pos in 0 until len) {
        val c = chars[pos]
        val shift = when (pos % 7) {
            0 -> 98
            1 -> 50
            2 -> 97
            3 -> 95
            4 -> 120
            5 -> 27
            else -> 78
        }
        chars[pos] = (c.code xor (key xor shift)).toChar()
    }
    return String(chars).intern()
}
