/*
 * Runs a shared install-and-relaunch flow on top of abstract hooks that each subclass supplies.
 * processRequest reads flags from CommandLineArgs and then does one of three things: it cleans up,
 * it executes a path given on the command line, or it executes the path held in StateManager's
 * state. The two path setters pass their result to setCurrentPath and log any Throwable rather
 * than rethrowing it. runInstaller launches a child of the given directory as the user, with the
 * current process id among its arguments. All log texts and arguments come from the companion
 * table f, which is built once when the companion initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

abstract class InstallerBase(
    private val status: CommandLineArgs,
    private val installDirectory: File,
) {

    abstract fun createAction(artifact: ArtifactStore): FileBackedInstallHandler

    abstract fun getInstallPath(): String

    abstract fun execute(command: String)

    abstract fun cleanup()

    abstract fun setRunning(value: Boolean)

    /**
     * When flag A is set this returns without calling setRunning, so force is ignored.
     */
    open fun requestRestart(force: Boolean) {
        if (status.hasFlagA()) return
        setRunning(force)
    }

    abstract fun setCurrentPath(path: String)

    open fun checkExecutable(target: String) {
        verifyExecutable(target)
    }

    // Logs the target when it matches none of the known candidates
    open fun verifyExecutable(target: String) {
        // Candidates are compared to the target in this order by plain string equality through
        // matches, and the first equal one ends the check.
        val executables = listOf(f[13], f[11], f[7])
        for (candidate in executables) {
            if (matches(candidate, target)) {
                return
            }
        }
        W7.i.d(f[23] + target)
    }

    abstract fun stop()

    fun applyAbsolutePath() {
        val message = f[8]
        try {
            val absolute = installDirectory.absolutePath
            setCurrentPath(absolute)
        } catch (error: Throwable) {
            W7.i.d(error, message + error.message)
        }
    }

    fun setCanonicalPath(path: String) {
        val message = f[16]
        try {
            val normalized = FileCopier.normalizeSeparators(path)
            setCurrentPath(normalized)
        } catch (error: Throwable) {
            W7.i.d(error, message + error.message)
        }
    }

    /**
     * Flags are checked in the order D, then E, then the state path. The result is false only when
     * the state path ran without a ToolboxException and flag F is unset.
     */
    fun processRequest(stateManager: StateManager): Boolean {
        if (status.hasFlagD()) {
            W7.i.b(f[18])
            cleanup()
            verifyExecutable(f[0])
            return true
        }

        if (status.hasFlagE()) {
            // The 5 ms pause happens only on Windows, and only when the long argument is positive.
            if (status.getLongArgument() > 0L && PlatformInfo.companion.isWindows()) {
                W7.i.b(f[27])
                Thread.sleep(5L)
            }
            val executable = status.getStringArgument()
            W7.i.b(f[3] + executable + f[21])
            try {
                execute(executable)
            } catch (error: Throwable) {
                W7.i.d(f[10] + error.message)
                // A failed execute is logged and the state is switched by DisableFlagSetter, but
                // the method still reports the request as handled.
                stateManager.mutateState(DisableFlagSetter)
            }
            return true
        }

        try {
            val installPath = stateManager.getState().getPath()
            execute(installPath)
        } catch (reason: ToolboxException) {
            W7.i.b(reason.message)
            return true
        }

        if (status.hasFlagF()) {
            return true
        }
        return false
    }

    fun setFromRequest(stateManager: StateManager) {
        val path = stateManager.getState().getPath()
        setCurrentPath(path)
    }

    fun runInstaller(file: File, flag: Boolean): Boolean {
        val configName = PlatformInfo.companion.getConfigDir().name
        val installer = FileCopier.resolveChild(file, configName)
        W7.i.b(f[1] + installer)

        val arguments = mutableListOf(f[26])
        arguments.add(PlatformInfo.companion.getPid().toString())
        // The arguments are built in this order: f[26], the pid, one of two entries chosen by
        // flag, and then f[20] if flag B is set.
        arguments.add(
            if (flag) f[12]
            else f[14]
        )
        if (status.hasFlagB()) {
            arguments.add(f[20])
        }

        val message = f[17]
        try {
            ProcessManager.runWithMode(
                executable = installer,
                arguments = arguments,
                workingDir = file,
                mode = RunMode.RunAsUser,
            )
        } catch (error: Throwable) {
            // The original error is passed along as the cause.
            toolboxError(message + f[9] + error.message, error)
        }

        W7.i.b(f[2] + installer)
        return true
    }

    protected fun getStatus(): CommandLineArgs = status

    companion object {
        private val f: Array<String> = decodeStrings()

        fun matches(candidate: String, target: String): Boolean = candidate == target

        // Two packed blobs; each chunk is preceded by a character holding its length
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(30)
            var count = 0
            // Each Triple holds a blob, the first chunk's length as a character code, and a key.
            // Every later chunk's length is read from the character just before it, which is why
            // position is incremented past that character.
            for ((blob, firstLength, key) in listOf(Triple("", '0', 10), Triple("", '"', 37))) {
                var position = -1
                var length = firstLength.code
                while (true) {
                    position++
                    strings[count++] = decode(key, mask(blob.substring(position, position + length)))
                    position += length
                    if (position >= blob.length) break
                    length = blob[position].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks get this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            val table = intArrayOf(15, 110, 87, 69, 48, 39, 87)
            for (index in chars.indices) {
                // The key is XORed with a table entry chosen by index modulo 7, so the pattern
                // repeats every seven characters. For example, index 8 uses table[1].
                chars[index] = (chars[index].code xor (key xor table[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
