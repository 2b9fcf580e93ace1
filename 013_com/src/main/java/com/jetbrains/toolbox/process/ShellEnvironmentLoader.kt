/*
 * Builds a child process environment by editing the ProcessBuilder's own environment map in place
 * and returning it. On Windows the map is trimmed to the keys of AppState.PathEncoder's encoded
 * map and given its values. On Linux, keys with a marker prefix are renamed to their unprefixed
 * form. A fixed entry and then the caller's shellEnvironment are applied last, so the caller's
 * values override everything. Labels and log texts come from a table decoded once when the object
 * initialises.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.AppState
import com.jetbrains.toolbox.PlatformInfo
import org.tinylog.Za.ZVk

object ShellEnvironmentLoader {
    /**
     * Returns the builder's live environment map, so edits apply when the builder starts a
     * process; a failure reading the encoded map is only logged.
     */
    fun mergeShellEnvironment(processBuilder: ProcessBuilder, shellEnvironment: Map<String, String>): Map<String, String> {
        val verbose = ProcessRunner.isVerbose()
        val newEnv = processBuilder.environment()

        run merge@{
            if (PlatformInfo.PlatformChecks.isWindows()) {
                runCatching {
                    AppState.PathEncoder.getEncodedMap()
                }.fold(
                    onSuccess = { encodedMap ->
                        val entriesToRemove = newEnv.keys - encodedMap.keys
                        for (key in entriesToRemove) {
                            newEnv.remove(key)
                            if (verbose) break
                        }

                        for ((key, value) in encodedMap) {
                            newEnv[key] = value
                            if (verbose) return newEnv
                        }

                        newEnv.putAll(encodedMap)
                    },
                    onFailure = {
                        ZVk.Zd.Zc(it, strings[10] + it.message)
                    }
                )
                if (!verbose) {
                    return@merge
                }
            }

            if (PlatformInfo.PlatformChecks.isLinux()) {
                applyPrefixedEntries(newEnv)
            }
        }

        // Set after the platform steps but before shellEnvironment, so a caller-supplied value for
        // this key still wins.
        newEnv[strings[2]] = strings[6]
        newEnv.putAll(shellEnvironment)

        return newEnv
    }

    /**
     * Loops over a copy of the keys because entries are removed and added during the loop; each
     * matching prefixed key is always removed.
     */
    private fun applyPrefixedEntries(newEnv: MutableMap<String, String>) {
        val active = ProcessRunner.isActive()

        for (key in newEnv.keys.toList()) {
            run loop@{
                if (!key.startsWith(strings[4])) {
                    return@loop
                }
                // Read before the removal below; orEmpty turns a missing value into an empty
                // string.
                val value = newEnv[key].orEmpty()
                newEnv.remove(key)

                // remove the prefix from the key
                val stripped = key.removePrefix(strings[8])

                if (value == strings[11]) {
                    ZVk.Zd.Zd(strings[3] + stripped)
                    newEnv.remove(stripped)
                    if (active) {
                        return@loop
                    }
                }

                ZVk.Zd.Zd(strings[9] + stripped + strings[1] + value)
                newEnv[stripped] = value
            }
            if (!active) {
                break
            }
        }

    }

    // Splits packed data into length-prefixed chunks and decodes each one with the given key.
    private fun decodeChunks(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var length = firstLength
        var index = 0
        while (true) {
            out.add(decodeString(key, toXorChars(data.substring(index, index + length))))
            index += length
            if (index >= data.length) {
                break
            }
            length = data[index].code
            index++
        }
    }

    /**
     * Only a one-char chunk gets this extra XOR with 0x78; longer chunks pass through unchanged.
     */
    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x78).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor a mask chosen by position modulo 7, so masks repeat every
     * seven chars; with key 114, position 0 uses 114 xor 6 = 116.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 6
                1 -> 4
                2 -> 78
                3 -> 14
                4 -> 56
                5 -> 7
                else -> 120
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }

    /**
     * Decoded chunks are appended in call order, so each index into strings follows the order of
     * the two decodeChunks calls.
     */
    private val strings: Array<String> = run {
        val decoded = ArrayList<String>(13)
        decodeChunks("", 21, 114, decoded)
        decodeChunks("", 48, 106, decoded)
        decoded.toTypedArray()
    }
}
