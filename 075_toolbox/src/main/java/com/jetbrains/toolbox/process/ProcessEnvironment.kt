/*
 * Prepares the environment map of a ProcessBuilder before a child process starts, and returns that
 * same map. On Windows it replaces the inherited variables with the ones WindowsShell reports, and
 * on Linux it rewrites prefixed override variables. On every platform it then adds one fixed
 * variable, followed by the caller's extra entries. All text constants come from two packed tables
 * that are decoded when the object initialises.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.Settings2
import com.jetbrains.toolbox.WindowsShell
import org.tinylog.a.W7

object ProcessEnvironment {

    fun buildEnvironment(builder: ProcessBuilder, extraEnv: Map<String, String>): Map<String, String> {

        val s = ProcessRunner.sessionTag
        fun cmdEnv(): Map<String, String> {
            // environment() is the builder's own mutable map, so every change below affects the
            // process the builder starts later.
            val wrToManger = builder.environment()
            if (Settings2.isWindows()) {
                // A failure in WindowsShell is only logged, and the inherited variables stay as
                // they were.
                runCatching {
                    WindowsShell.getRelevantEnvironment()
                }.fold(
                    onSuccess = { relevantEnvironment ->
                        for (envVar in wrToManger.keys - relevantEnvironment.keys) {
                            // The key difference is a new set built before the loop, so removing
                            // entries from the live map does not disturb the iteration.
                            wrToManger.remove(envVar)
                            if (s == null) break
                        }

                        for ((envVar, value) in relevantEnvironment) {
                            wrToManger.put(envVar, value)
                            if (s == null) break
                        }

                        wrToManger.putAll(relevantEnvironment)
                    },
                    onFailure = { err ->
                        W7.i.d(err, "${WINDOWS_ENV_ERROR}${err.message}")
                    }
                )
            } else if (Settings2.isLinux()) {
                sanitizeKeys(wrToManger)
            }

            // These run after the platform step so that sanitizeKeys cannot drop them. extraEnv
            // goes last, so the caller's entries override any earlier value, including the fixed
            // variable.
            wrToManger[FIXED_VARIABLE_NAME] = FIXED_VARIABLE_VALUE
            wrToManger.putAll(extraEnv)
            return wrToManger
        }


        return cmdEnv()
    }


    /**
     * Moves each prefixed variable to its name without the prefix, or removes that name
     * when the prefixed variable holds the removal marker.
     */
    private fun sanitizeKeys(mutableEnv: MutableMap<String, String>) {

        val s = ProcessRunner.sessionTag
        // Iterating over a copy of the keys lets the loop remove and add entries without a
        // ConcurrentModificationException.
        mutableEnv.keys.toList().forEach {

            s@ do {

                s9@ do {

                    // The prefix test is case-sensitive.
                    if (!it.startsWith(OVERRIDE_KEY_PREFIX, false)) break@s9

                    val emptyValue = mutableEnv[it] ?: ""

                    mutableEnv.remove(it)

                    val key = it.removePrefix(STRIPPED_PREFIX)
                    if (emptyValue == REMOVAL_MARKER) {
                        W7.i.b("${REMOVED_MESSAGE}$key")
                        mutableEnv.remove(key)
                        if (s != null) break@s
                    }
                    W7.i.b("${OVERRIDDEN_MESSAGE}$key${OVERRIDDEN_SEPARATOR}$emptyValue")
                    mutableEnv[key] = emptyValue
                } while (false)
            } while (false)
            if (s == null)
                return
        }
    }

    private val strings: List<String> = ArrayList<String>().also {
        // Both calls append to one list, so the entries of the second table follow those of the
        // first, and the indices below count across both tables.
        unpack("", 45, 15, it)
        unpack("", 18, 127, it)
    }

    private val WINDOWS_ENV_ERROR: String = strings[0]
    private val STRIPPED_PREFIX: String = strings[1]
    private val OVERRIDDEN_SEPARATOR: String = strings[2]
    private val REMOVAL_MARKER: String = strings[3]
    private val FIXED_VARIABLE_NAME: String = strings[5]
    private val OVERRIDDEN_MESSAGE: String = strings[7]
    private val FIXED_VARIABLE_VALUE: String = strings[10]
    private val OVERRIDE_KEY_PREFIX: String = strings[11]
    private val REMOVED_MESSAGE: String = strings[12]

    // Entries are packed as a length char followed by that many encoded chars; the first length is passed in.
    private fun unpack(data: String, firstLength: Int, seed: Int, out: MutableList<String>) {
        var length = firstLength
        var index = -1
        while (true) {
            index++
            out += decode(seed, data.substring(index, index + length))
            index += length
            if (index >= data.length) break
            length = data[index].code
        }
    }

    private fun decode(seed: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x47).toChar()
        }
        for (i in chars.indices) {
            val key = when (i % 7) {
                0 -> 28
                1 -> 85
                2 -> 57
                3 -> 113
                4 -> 88
                5 -> 59
                else -> 71
            }
            chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
