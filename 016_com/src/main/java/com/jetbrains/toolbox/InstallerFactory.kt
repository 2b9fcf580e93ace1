/*
 * Chooses the Installer subclass for the running operating system and offers a helper that starts
 * a named executable. A private string table is built once when the object initializes, and
 * create() takes its error message from that table. The init block fills the table by XOR-decoding
 * chunks taken from two blobs in turn.
 */
package com.jetbrains.toolbox

import java.io.File

object InstallerFactory {
    private val strings: Array<String>

    // Decodes the string table
    init {
        val decoded = arrayOfNulls<String>(5)
        var index = 0
        var blob = ""
        var blobLength = blob.length
        var chunkLength = 4
        var position = -1
        var key = 118
        var lastBlob = false
        // Each pass decodes one chunk. The character right after a chunk gives the length of the
        // next one, and when the blob runs out the loop switches once to a second blob with its
        // own first length and key, then stops.
        while (true) {
            position++
            decoded[index++] = decode(key, prepare(blob.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < blobLength) {
                chunkLength = blob[position].code
                continue
            }
            if (lastBlob) {
                break
            }
            lastBlob = true
            blob = ""
            blobLength = blob.length
            chunkLength = 10
            position = -1
            key = 80
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    fun create(
        arguments: ArgumentParser,
        sourceDirectory: File
    ): Installer {
        // The checks run in order Windows, Linux, Mac, and the first match wins. Any other system
        // makes error() throw IllegalStateException.
        return when {
            SystemInfo.isWindows() -> WindowsInstaller(arguments, sourceDirectory)
            SystemInfo.isLinux() -> UpdateInstaller2(arguments, sourceDirectory)
            SystemInfo.isMac() -> ShellScriptIntegration(arguments, sourceDirectory)
            else -> error(strings[1])
        }
    }

    fun runCommand(command: String, vararg arguments: String): Boolean {
        val executable = Environment.getExecutable(command)
        // Returns false without starting anything when the command can't be resolved. True only
        // means ProcessRunner.run was called in the root dir, since its result is not inspected.
        if (executable != null) {
            ProcessRunner.run(executable, arguments.toList(), Environment.getRootDir())
            return true
        }
        return false
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only single-character chunks get this extra XOR before the main decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x44).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles with period 7 over the character index and is combined with the key,
            // so the same character decodes differently at different positions.
            val mask = when (i % 7) {
                0 -> 48
                1 -> 3
                2 -> 62
                3 -> 78
                4 -> 93
                5 -> 27
                else -> 68
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
