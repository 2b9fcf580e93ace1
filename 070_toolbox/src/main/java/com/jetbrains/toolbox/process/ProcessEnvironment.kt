/*
 * Builds a child process environment on a ProcessBuilder. On Windows it is replaced by
 * PathProviders.getFilteredEnvironment, and on Linux prefixed variables are rewritten by
 * filterEnvironment. Then strings[0] is set and additionalEnvironment is applied last, so its
 * entries win. Names, values and log texts come from a string table decoded once at object
 * initialization.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.OsInfo
import com.jetbrains.toolbox.PathProviders

import org.tinylog.kotlin.Logger

object ProcessEnvironment {
    private val strings: Array<String> = decodeStrings()

    private fun filterEnvironment(environment: MutableMap<String, String>) {
        // Iterates over a copy of the keys because the loop removes and adds entries.
        for (name in environment.keys.toList()) {
            if (!name.startsWith(strings[3])) continue

            val value = environment[name] ?: ""
            environment.remove(name)
            val unprefixedName = name.removePrefix(strings[4])

            // A prefixed variable whose value equals strings[10] unsets the variable it names; any
            // other value overrides it, and the prefixed variable is always removed.
            if (value == strings[10]) {
                Logger.info("${strings[6]}$unprefixedName")
                environment.remove(unprefixedName)
                continue
            }

            Logger.info("${strings[11]}$unprefixedName${strings[12]}$value")
            environment[unprefixedName] = value
        }
    }

    @Suppress("NAME_SHADOWING")
    fun prepareEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): Map<String, String> {
        val env = builder.environment()

        if (OsInfo.isWindowsOs) {
            Result.runCatching { PathProviders.getFilteredEnvironment() }
                .onSuccess {
                    builder.environment().apply {
                        (this.keys - it.keys).forEach { key -> this.remove(key) }
                        this.putAll(it)
                    }
                }
                .onFailure { Logger.error(it, "${strings[8]}${it.message}") }
        } else if (OsInfo.isLinuxOs) {
            filterEnvironment(env)
        }

        env[strings[0]] = strings[7]
        env.putAll(additionalEnvironment)

        return env
    }

    // The string table is stored as length-prefixed encoded chunks and decoded once on initialization.
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(13)
        var count = 0
        for ((key, firstLength, data) in listOf(Triple(17, 15, ""), Triple(65, 31, ""))) {
            // Starting at -1 makes the first chunk begin at 0; with first length 15 it reads chars
            // 0 to 14, takes the next length from char 15 and reads on from 16.
            var index = -1
            var length = firstLength
            while (true) {
                index++
                table[count++] = decryptString(key, decodeChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) break
                length = data[index].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x75).toChar()
        }
        return chars
    }

    private fun decryptString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 99
                1 -> 59
                2 -> 45
                3 -> 103
                4 -> 33
                5 -> 22
                else -> 117
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
