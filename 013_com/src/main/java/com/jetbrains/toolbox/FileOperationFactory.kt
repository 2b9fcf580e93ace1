/*
 * Chooses an installer for the running operating system and launches named executables. create
 * checks isWindows, then isLinux, then isMac, and returns the installer for the first match. If
 * none matches, it throws IllegalStateException with s[3] as the message. run resolves a name
 * through AppPaths and passes the result, the arguments and AppPaths.getRootDir() to
 * processFileManager.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.Ze.ZkA

class FileOperationFactory {

    /**
     * Two chunk sets, decoded with keys 90 and 127, are joined in order, so the second set's
     * strings come after the first set's in s.
     */
    private val s: Array<String> = (chunks("", 10).map { decrypt(90, it.toChars()) } +
            chunks("", 10).map { decrypt(127, it.toChars()) }).toTypedArray()

    fun create(commandLineArgs: CommandLineArgs, file: File): AbstractInstaller {
        when {
            isWindows() -> return LinkInstaller(commandLineArgs, file)
            isLinux() -> return LinuxInstaller(commandLineArgs, file)
            isMac() -> return AppUpdater(commandLineArgs, file)
            else -> throw IllegalStateException(s[3])
        }
    }

    fun run(name: String, vararg arguments: String): Boolean {

        // If resolveExecutable returns null, run returns false and starts nothing. Otherwise it
        // returns true once runWithCallbacks returns.
        AppPaths.resolveExecutable(name)?.let {

            processFileManager.runWithCallbacks(it, ZkA.Zj(arguments), AppPaths.getRootDir())

            return true
        }

        return false
    }

    // Strings are stored as length-prefixed chunks, each one XOR-encoded
    private fun chunks(data: String, firstLength: Int): List<String> {
        val result = mutableListOf<String>()
        var length = firstLength
        var index = 0
        while (true) {
            result.add(data.substring(index, index + length))
            index += length
            if (index >= data.length) {
                return result
            }
            length = data[index].code
            index++
        }
    }

    private fun String.toChars(): CharArray {
        val chars = toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x77).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 95
                1 -> 113
                2 -> 125
                3 -> 30
                4 -> 75
                5 -> 61
                else -> 119
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
