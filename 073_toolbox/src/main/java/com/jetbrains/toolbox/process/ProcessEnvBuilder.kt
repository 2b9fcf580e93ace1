/*
 * Prepares the environment for a child process built from a ProcessBuilder. On Windows it swaps
 * the inherited variables for those reported by ExecutableInspector, logging if that lookup fails;
 * on Linux it applies prefixed overrides. Both paths then set one fixed entry taken from the
 * string table, and finally additionalEnvironment, so the caller's values win. The string table is
 * decoded once when the object initializes and is shared by every call.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ExecutableInspector
import com.jetbrains.toolbox.OperatingSystem
import org.tinylog.b.VX

object ProcessEnvBuilder {
    /**
     * Decoded once at object initialization; every index used below must stay under 13.
     */
    private val strings = buildStrings()

    /**
     * Mutates and returns the builder's own environment map, so the changes reach the process
     * later started from builder.
     */
    fun buildEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): MutableMap<String, String> {
        val environment = builder.environment()
        if (OperatingSystem.isWindows()) {
            // runCatching means a failed lookup leaves the inherited Windows variables in place,
            // and only the steps after this branch still run.
            runCatching { ExecutableInspector.getEnvironmentVariables() }
              .onSuccess { realEnv ->
                // Clear each final environment variable not in real environment
                (environment.keys - realEnv.keys).forEach { environment.remove(it) }

                realEnv.forEach { (key, value) -> environment[key] = value }
                environment.putAll(realEnv)
            }.onFailure { e ->
                VX.j.d(e, strings[4] + e.message)
            }
        } else if (OperatingSystem.isLinux()) {
            applyPrefixedOverrides(environment)
        }
        // Set after the OS-specific step but before additionalEnvironment, so a caller entry with
        // the same key replaces it.
        environment[strings[0]] = strings[8]
        environment.putAll(additionalEnvironment)
        return environment
    }

    /**
     * Checks for prefixed environment variables and applies their values to the unprefixed name,
     * or removes the unprefixed variable if the value matches a reserved marker.
     */
    private fun applyPrefixedOverrides(environment: MutableMap<String, String>) {
        // toList copies the keys so that removing entries inside the loop does not disturb the
        // live key set being iterated.
        environment.keys.toList().forEach { key ->
            if (key.startsWith(strings[9])) {
                val value = environment[key] ?: ""
                environment.remove(key)
                val unprefixedKey = key.removePrefix(strings[2])
                // A value equal to the marker deletes the unprefixed variable instead of assigning
                // it.
                if (value == strings[12]) {
                    VX.j.b(strings[1] + unprefixedKey)
                    environment.remove(unprefixedKey)
                } else {
                    VX.j.b(strings[11] + unprefixedKey + strings[5] + value)
                    environment[unprefixedKey] = value
                }
            }
        }
    }

    /**
     * Decodes the obfuscated string table, reading length-prefixed chunks from two data parts.
     */
    private fun buildStrings(): Array<String> {
        // Thirteen slots, filled in order by count, one per decoded chunk.
        val result = arrayOfNulls<String>(13)
        var count = 0
        var data = ""
        var dataLength = data.length
        var chunkLength = 15
        var index = -1
        var key = 124
        var secondPart = false
        while (true) {
            index++
            val chunk = data.substring(index, index + chunkLength)
            result[count++] = decode(key, toChars(chunk))
            index += chunkLength
            if (index < dataLength) {
                // The character right after a chunk holds the next chunk's length; the index++ at
                // the top of the loop then steps past it.
                chunkLength = data[index].code
                continue
            }
            // The first time data runs out, the loop switches to the second part with its own
            // starting length and key; the second time it stops.
            if (secondPart) break
            data = ""
            dataLength = data.length
            chunkLength = 31
            index = -1
            key = 96
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun toChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only one-character chunks get this extra xor before decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x46).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mix value repeats every seven positions, so index 8 uses the same mix (114) as
            // index 1, combined with key.
            val mix = when (index % 7) {
                0 -> 37
                1 -> 114
                2 -> 67
                3 -> 68
                4 -> 50
                5 -> 95
                else -> 70
            }
            chars[index] = (chars[index].code xor (key xor mix)).toChar()
        }
        return String(chars).intern()
    }
}
