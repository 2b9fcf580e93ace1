/*
 * Fills a ProcessBuilder's environment map for a child process and returns that same map.
 * Depending on Settings, the inherited variables are replaced by the set loaded from BinaryFiles,
 * or prefixed variables are renamed onto their unprefixed names. One fixed variable and the
 * caller's entries are then applied on top. The keys, prefixes and log text come from STRINGS,
 * which is unpacked once at initialisation.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.BinaryFiles
import com.jetbrains.toolbox.Settings
import org.tinylog.kotlin.Logger

object ProcessEnvironmentSetup {
    // Encoded string table, decoded once when the object is initialised.
    private val STRINGS: Array<String> = ArrayList<String>(13).also {
        unpackStrings("", 31, 50, it)
        unpackStrings("", 7, 32, it)
    }.toTypedArray()

    private fun renameEnvVars(environment: MutableMap<String, String>) {
        // Matching keys are collected into a list first, so the map is not changed while its key
        // set is being iterated.
        val toDelete = environment.keys.filter { key ->
            key.startsWith(STRINGS[7])
        }
        for (key in toDelete) {
            val cmakeValue = environment[key].orEmpty()
            environment.remove(key)
            val newKey = key.removePrefix(STRINGS[6])
            // A value equal to STRINGS[3] deletes the target variable instead of setting it. Any
            // other value overwrites the target.
            if (cmakeValue == STRINGS[3]) {
                Logger.info("${STRINGS[8]}$newKey")
                environment.remove(newKey)
                continue
            }
            Logger.info("${STRINGS[0]}$newKey${STRINGS[4]}$cmakeValue")
            environment[newKey] = cmakeValue
        }
    }

    fun buildEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): Map<String, String> {
        fun restoreEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): Map<String, String> {
            fun getEnvVarsInEnvironment(): MutableMap<String, String> {
                val map = builder.environment()
                if (Settings.instance.isEnvironmentFileEnabled()) {
                    kotlin.runCatching { BinaryFiles.instance.getEnvironmentVariables() }.onFailure {
                        Logger.error(it, "${STRINGS[9]}${it.message}")
                    }.onSuccess {
                        // Keys absent from the loaded set are removed and the loaded ones are set,
                        // so on success the map matches the loaded set. On failure the inherited
                        // variables stay.
                        map.keys.subtract(it.keys).forEach { map.remove(it) }
                        it.entries.forEach { map[it.key] = it.value }
                        map.putAll(it)
                    }
                } else if (Settings.instance.isEnvironmentRenamingEnabled()) {
                    renameEnvVars(map)
                }

                return map
            }

            return getEnvVarsInEnvironment().apply {
                this[STRINGS[1]] = STRINGS[2]
                // These entries are applied last, so the caller's values win over the loaded or
                // renamed variables and over the fixed one.
                putAll(additionalEnvironment)
            }
        }

        return restoreEnvironment(builder, additionalEnvironment)
    }

    // Each packed entry is prefixed by its length; the first length is given separately.
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var length = firstLength
        var start = 0
        while (true) {
            out.add(decodeString(key, flipSingleChar(packed.substring(start, start + length))))
            start += length
            if (start >= packed.length) {
                return
            }
            // Each later entry is preceded by one char whose code is its length. For example, with
            // a first length of 5, chars 0–4 are read, char 5 gives the next length, and reading
            // resumes at 6.
            length = packed[start].code
            start++
        }
    }

    private fun flipSingleChar(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x70).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 53
                1 -> 10
                2 -> 39
                3 -> 20
                4 -> 75
                5 -> 54
                else -> 112
            }
            // Each char is XORed with the key XORed with a mask that cycles every seven positions.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
