/*
 * Builds the environment map for a ProcessBuilder and returns the builder's own live map, so every
 * change applies to the process it starts. On Windows, the inherited variables are replaced by
 * those from WindowsShellHelper, and if that call fails the inherited set is kept. On Linux,
 * prefixed overrides are applied instead. Every variable name and value used here comes from the
 * strings table, which is filled at object initialization by unpack, unmask and decode. A fixed
 * variable is set next, and additionalEnvironment is applied last so caller entries win.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.WindowsShellHelper
import org.tinylog.kotlin.Logger

internal object ProcessEnvironment {
    // Encoded string table, unpacked when the object is initialized.
    private val strings: Array<String> = run {
        val table = arrayOfNulls<String>(13)
        val next = unpack(table, 0, "", '\u0007', 93)
        unpack(table, next, "", '\t', 107)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    /**
     * Iterates over a copy of the keys because the map is modified inside the loop. Each key
     * starting with strings[12] is removed, and its value then applies to the name left after
     * stripping strings[10]. A value equal to strings[4] removes that target variable instead of
     * setting it.
     */
    private fun applyPrefixedOverrides(environment: MutableMap<String, String>) {
        for (prop in environment.keys.toList()) {
            if (prop.startsWith(strings[12])) {
                val value = environment[prop] ?: ""
                environment.remove(prop)

                val originalName = prop.removePrefix(strings[10])
                if (value == strings[4]) {
                    Logger.info(strings[7] + originalName)
                    environment.remove(originalName)
                } else {
                    Logger.info(strings[9] + originalName + strings[1] + value)
                    environment[originalName] = value
                }
            }
        }
    }

    fun buildEnvironment(
        builder: ProcessBuilder,
        additionalEnvironment: Map<String, String>,
    ): Map<String, String> {
        val environment = builder.environment()

        if (PlatformInfo.isWindows()) {
            val wincmdEnvVars = runCatching { WindowsShellHelper.getEnvironmentVariables() }
            val ex = wincmdEnvVars.exceptionOrNull()
            if (ex == null) {
                // The union of both key sets is removed first, so no inherited variable survives
                // unless the helper returns it.
                for (key in (environment.keys + wincmdEnvVars.getOrThrow().keys)) {
                    environment.remove(key)
                }

                for (entry in wincmdEnvVars.getOrThrow()) {
                    environment[entry.key] = entry.value
                }

                environment.putAll(wincmdEnvVars.getOrThrow())
            } else {
                Logger.error(ex, strings[5] + ex.message)
            }
        } else if (PlatformInfo.isLinux()) {
            applyPrefixedOverrides(environment)
        }

        // This is set before additionalEnvironment, so a caller can still override it.
        environment[strings[3]] = strings[11]
        environment.putAll(additionalEnvironment)

        return environment
    }

    // Each chunk of the data is preceded by its length, except the first one.
    private fun unpack(table: Array<String?>, start: Int, data: String, firstLength: Char, key: Int): Int {
        var count = start
        var chunkLength = firstLength.code
        var index = -1
        while (true) {
            index++
            table[count++] = decode(key, unmask(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= data.length) {
                return count
            }
            chunkLength = data[index].code
        }
    }

    /**
     * Only strings of length one get this extra xor with 0x41.
     */
    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x41).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        // Each char is xored with key xor a value from a 7-step cycle. For example, j = 8 gives 8
        // % 7 = 1, so k = 93, and with key 93 that char is xored with 0.
        for (j in chars.indices) {
            val k = when (j % 7) {
                0 -> 51
                1 -> 93
                2 -> 109
                3 -> 47
                4 -> 36
                5 -> 17
                else -> 65
            }
            chars[j] = (chars[j].code xor (key xor k)).toChar()
        }
        return String(chars).intern()
    }
}
