/*
 * Prepares a child process's environment by editing the map from ProcessBuilder.environment() in
 * place and returning it, so the builder starts the process with the result. On Windows, entries
 * read through RegistryReader replace inherited ones; on Linux, variables with a certain prefix
 * are renamed or removed. On every platform, one fixed entry and then the caller's overrides are
 * applied last. Key and log text come from a string table decoded when the object is initialized.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.RegistryReader
import org.tinylog.a.W8

object EnvironmentPatcher {
    private val strings: Array<String> = decodeStrings()

    fun applyEnvironment(builder: ProcessBuilder, environmentOverrides: Map<String, String>): Map<String, String> {
        val environment = builder.environment()
        if (PlatformInfo.isWindows()) {
            // A failure to read the registry is logged and the inherited environment is kept
            // unchanged; the launch goes on.
            runCatching { RegistryReader.getFilteredEnvironment() }.fold(
                onSuccess = { registryEnvironment ->
                    for (registryKey in environment.keys.intersect(registryEnvironment.keys)) {
                        environment.remove(registryKey)
                    }

                    for ((key, value) in registryEnvironment) {
                        environment[key] = value
                    }

                    environment.putAll(registryEnvironment)
                },
                onFailure = { error ->
                    W8.i.d(error, "${strings[3]}${error.message}")
                }
            )
        } else if (PlatformInfo.isLinux()) {
            normalizeProxyKeys(environment)
        }
        // Set after the platform step, so it holds even if the registry or prefix handling wrote
        // that key; only the overrides below can change it.
        environment[strings[7]] = strings[2]
        // Caller overrides go last, so they beat both inherited and registry values.
        environment.putAll(environmentOverrides)
        return environment
    }

    private fun normalizeProxyKeys(environment: MutableMap<String, String>) {
        // Iterates over a copy of the keys because the loop removes and adds entries in the same
        // map.
        for (s in environment.keys.toList()) {
            if (s.startsWith(strings[11])) {
                val value = environment[s] ?: ""
                environment.remove(s)
                // The prefix stripped here is strings[10], while the match above uses strings[11];
                // the renamed key receives the old value.
                val lowerCase = s.removePrefix(strings[10])
                // A value equal to strings[6] removes both the prefixed key and the renamed key
                // instead of copying the value over.
                if (value == strings[6]) {
                    W8.i.b("${strings[9]}$lowerCase")
                    environment.remove(lowerCase)
                } else {
                    W8.i.b("${strings[5]}$lowerCase${strings[4]}$value")
                    environment[lowerCase] = value
                }
            }
        }
    }

    // The string table is stored as two encoded blocks, each decoded with its own key.
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(13)
        var index = 0
        // decodeChunks returns the next free slot, so the second block continues filling from
        // where the first stopped; together the two blocks fill the 13 slots.
        index = decodeChunks("", '\u0007'.code, 99, result, index)
        decodeChunks("", '\u0012'.code, 43, result, index)
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    // Reads length-prefixed chunks from the data and decodes each one into the target array.
    private fun decodeChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var index = start
        val length = data.length
        var chunkLength = firstLength
        var offset = -1
        while (true) {
            // The first chunk starts one char in; after each chunk, the char at the new offset
            // gives the next chunk's length and is skipped.
            offset++
            target[index++] = decrypt(key, unmask(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) {
                return index
            }
            chunkLength = data[offset].code
        }
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only single-character chunks get this extra XOR with 0x54.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x54).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each char is XORed with key xor a mask that cycles every 7 positions; for key 99 at
            // index 0 that is 99 xor 60 = 95.
            val mask = when (i % 7) {
                0 -> 60
                1 -> 26
                2 -> 25
                3 -> 97
                4 -> 12
                5 -> 78
                else -> 84
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
