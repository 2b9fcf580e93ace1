/*
 * Provides the shared control flow for package handlers: subclasses supply the install, write,
 * discard, permission and finish steps, and this class decides when each runs. It holds the
 * command-line state and a target file. processRequest follows one of three paths, chosen from the
 * state: discard and then verify, install from the state's string option, or install from the
 * settings store's install path. The write helpers pass either the file's absolute path or a
 * cleaned URL root to writeToPath, and they log any failure. copyFileAsUser starts a program from
 * the data directory as the current user.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.io.File

abstract class AbstractPackageHandler(
    protected val state: CommandLineArgs,
    private val file: File
) {
    /**
     * When the state says to skip permissions, nothing is changed; otherwise the subclass's
     * applyPermissions runs with the same recursive flag.
     */
    open fun setPermissions(recursive: Boolean) {
        if (this.state.skipsPermissions()) {
            return
        }
        applyPermissions(recursive)
    }

    abstract fun applyPermissions(recursive: Boolean)

    abstract fun installFrom(targetPath: String)

	open fun verify(verificationDir: String) {
        verifyInternal(verificationDir)
    }
	
	/**
	 * Tries three fixed candidates in order and stops at the first one for which tryCandidate
	 * returns true; the directory is logged only when none succeeds.
	 */
	open fun verifyInternal(verificationDir: String) {
		for (str in listOf(strings[14], strings[5], strings[24])) {
			if (tryCandidate(str, verificationDir))
				return
		}
		W7.i.d("${strings[0]}$verificationDir")
	}

    abstract fun writeToPath(destinationDir: String)

    abstract fun discard()

    abstract fun createOperation(place: AbstractLocalStore): FileActionHandler

    abstract fun finish()

    abstract val path2: String

    /**
     * Any Throwable from writeToPath is logged with its message and not rethrown, so the caller
     * gets no sign of failure.
     */
    fun writeFile() {
        val Internal: String = strings[12]
        try {
            writeToPath(this.file.absolutePath)
        } catch (th: Throwable) {
            W7.i.d(th, "$Internal${th.message}")
        }
    }

    /**
     * The root is passed through FileUtils2.stripIllegalChars before it is used as a path; errors
     * are logged, not rethrown.
     */
    fun writeEncoded(urlRoot: String) {
        val eventType: String = strings[25]
        try {
            writeToPath(FileUtils2.stripIllegalChars(urlRoot))
        } catch (th: Throwable) {
            W7.i.d(th, "$eventType${th.message}")
        }
    }

    /**
     * Returns true whenever a discard or an explicit install was requested, even if the install
     * failed; on the default path, a CustomThrowable also gives true, and otherwise the result
     * comes from state.isHandled().
     */
    fun processRequest(qu1: SettingsStore): Boolean {
        if (this.state.isDiscardRequested()) {
            W7.i.b(strings[10])
            discard()
            verifyInternal(strings[22])
            return true
        }
        if (this.state.isInstallRequested()) {
            // On Windows with a positive longOption, waits 5 milliseconds before installing.
            if (this.state.longOption > 0L && PlatformInfo2.isWindows) {
                W7.i.b(strings[17])
                Thread.sleep(5L)
            }
            val stringOption: String = this.state.stringOption
            W7.i.b("${strings[21]}$stringOption${strings[28]}")
            try {
                installFrom(stringOption)
            } catch (th: Throwable) {
                W7.i.d("${strings[3]}${th.message}")
                // A failed explicit install is recorded by applying FlagDisabler to the settings
                // store instead of propagating the error.
                qu1.updateState(FlagDisabler)
            }
            return true
        }
        // Only CustomThrowable is caught here; any other exception from installFrom reaches the
        // caller.
        try {
            installFrom(qu1.getState().getInstallPath())
        } catch (e: CustomThrowable) {
            W7.i.b(e.message as Any?)
            return true
        }
        return this.state.isHandled()
    }

    fun writeRequest(qu1: SettingsStore) {
        writeToPath(qu1.getState().getInstallPath())
    }

    /**
     * Resolves the data directory's name under str, then runs that file with str as its directory
     * as the user, passing the current pid and a mode argument chosen by z. Any launch error goes
     * to CompositeThrower.fail, and true is returned when no exception escapes.
     */
    fun copyFileAsUser(str: File, z: Boolean): Boolean {
        val name: String = PlatformInfo2.getDataDir().name
        val file: File = FileUtils2.resolve(str, name)
        W7.i.b("${strings[8]}$file")
        val mutableListOf: MutableList<String> =
            mutableListOf(strings[26], PlatformInfo2.pid.toString(), if (z) strings[6] else strings[13])
        if (this.state.hasExtraLaunchArgument()) {
            mutableListOf.add(strings[27])
        }
        val prefix: String = strings[16]
        try {
            ProcessUtils.runWithMode(
                file,
                mutableListOf,
                str,
                mode = ExecutionMode.RunAsUser
            )
        } catch (th: Throwable) {
            CompositeThrower.fail("$prefix${strings[9]}${th.message}", th)
        }
        W7.i.b("${strings[11]}$file")
        return true
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        // Builds the string table from two encoded blobs of length-prefixed pieces.
        private fun unpackStrings(): Array<String> {
            val table = arrayOfNulls<String>(30)
            var index = 0
            var blob = ""
            var length = blob.length
            var chunk = '%'.code
            var pos = -1
            var key = 36
            var secondBlob = false
            while (true) {
                pos++
                val piece = blob.substring(pos, pos + chunk)
                // Each piece's length is the char just before it; pos steps past that length char,
                // reads the piece, and then lands on the next length char. The first length is
                // preset in chunk instead of being read.
                table[index++] = decode(key, prepare(piece))
                pos += chunk
                if (pos < length) {
                    chunk = blob[pos].code
                    continue
                }
                // When the first blob runs out, the loop switches to the second blob with its own
                // first length and key, and it ends when that blob runs out too.
                if (secondBlob) {
                    break
                }
                blob = ""
                length = blob.length
                chunk = 3
                pos = -1
                key = 113
                secondBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(piece: String): CharArray {
            val chars = piece.toCharArray()
            if (chars.size < 2) {
                // Only one-character pieces are changed here, by flipping bit 0x20 of that char.
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 45
                    1 -> 99
                    2 -> 8
                    3 -> 67
                    4 -> 67
                    5 -> 67
                    else -> 32
                }
                // Each char is XORed with key XOR a mask that repeats every seven positions; for
                // example, index 9 uses 9 % 7 = 2, so the mask is 8. The result is interned.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
