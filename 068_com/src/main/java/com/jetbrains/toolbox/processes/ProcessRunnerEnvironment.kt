/*
 * Builds the environment map for a child process started from a ProcessBuilder. On Windows it
 * swaps the inherited variables for the current user's environment from Win32Integration. On Linux
 * it applies prefixed override entries. On every platform it then sets one entry to Build.version
 * and lays the caller's extra variables on top. Key names and log text come from a string table
 * filled once when the object initializes, and the returned map is the builder's own live
 * environment.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.Win32Integration
import org.tinylog.kotlin.Logger

internal object ProcessRunnerEnvironment {

    // String table, decoded from two encoded blocks when the object is initialized
    private val str: Array<String> = ArrayList<String>(13).also {
        decodeBlock("", 7, 5, it)
        decodeBlock("", 23, 123, it)
    }.toTypedArray()

    private val prefix = str[3]

    private val UNSET_ENV_VAR_MAGIC_VALUE = str[10]

    private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
        // Loops over a copy of the keys because the body removes and adds entries, and changing a
        // map while iterating its live key set would throw. A matching key is always removed. Its
        // unprefixed name is then deleted or set, depending on the value.
        for (key in environment.keys.toList()) {
            if (key.startsWith(str[6])) {
                val value = environment[key] ?: ""
                environment.remove(key)
                val unprefixed = key.removePrefix(str[3])
                if (value == str[4]) {
                    Logger.info(str[9] + unprefixed)
                    environment.remove(unprefixed)
                } else {
                    Logger.info(str[1] + unprefixed + str[11] + value)
                    environment[unprefixed] = value
                }
            }
        }

    }

    fun prepareUserEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): Map<String, String> {
        val prepared = builder.environment()

        if (OS.isWindows()) {
            runCatching {
                Win32Integration.getCurrentUserEnvironment()
            }.onFailure {
                Logger.error(it, str[2] + it.message)
            }.onSuccess {
                // Drops inherited keys the user environment lacks, so after the copy the map holds
                // only the user's variables.
                val toDelete = prepared.keys - it.keys
                toDelete.forEach { prepared.remove(it) }
                it.forEach{ (key,value) ->
                    prepared[key]=value

                }
                prepared.putAll(it)
            }
        } else if (OS.isLinux()) {
            unsetCustomizedEnvironmentVariables(prepared)
        }

        prepared[str[12]] = Build.version
        // Applied last, so caller entries override both the platform step and the version entry.
        prepared.putAll(additionalEnvironment)

        return prepared
    }

    // Splits a block into length-prefixed chunks and decodes each one
    private fun decodeBlock(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
        // Only the first chunk length is given; each later chunk is preceded by one char whose
        // code is its length, and starting at -1 lets the increment skip that char. For example,
        // firstLength 3 on a 6-char block whose fourth char has code 2 yields chunks at 0..3 and
        // 4..6, then stops.
        var length = firstLength
        var index = -1
        while (true) {
            index++
            into += decodeChunk(key, data.substring(index, index + length))
            index += length
            if (index >= data.length) return
            length = data[index].code
        }
    }

    private fun decodeChunk(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x78).toChar()
        }
        val mask = intArrayOf(35, 13, 82, 2, 71, 89, 120)
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
        }
        return String(chars).intern()
    }
}
