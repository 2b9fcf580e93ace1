/*
 * Builds a child process environment by editing the ProcessBuilder's own map in place. Under one
 * feature flag, it replaces the inherited variables with those read through WindowsSystemHelper,
 * and if that read throws, it logs the error and keeps the inherited set. Under another flag, it
 * runs normalizeEnvironment to rename or drop prefixed keys. It then sets one fixed variable from
 * the decoded table and adds the caller's map last. All keys and log texts come from a 13-entry
 * table that is decoded once when the object loads.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.FeatureFlags
import com.jetbrains.toolbox.WindowsSystemHelper
import org.tinylog.a.W7

object ProcessEnvironments {
    fun buildEnvironment(builder: ProcessBuilder, map: Map<String, String>): MutableMap<String, String> {
        val token = ProcessRunner.getCurrentTag()

        // environment() returns the builder's live map, so every edit below changes what the
        // started process receives, and this same map is returned.
        val environment = builder.environment()
        run setup@{
            if (FeatureFlags.current.isNativeEnvironmentEnabled()) {
                runCatching {
                    WindowsSystemHelper.getEnvironmentVariables()
                }.onSuccess { envVars ->
                    for (key in environment.keys - envVars.keys) {
                        environment.remove(key)
                        if (token == null) break
                    }
                    for (entry in envVars.entries) {
                        environment[entry.key] = entry.value
                        if (token == null) break
                    }

                    // += writes all native entries again, so every native key ends up set.
                    environment += envVars
                }.onFailure { throwable ->
                    W7.i.d(throwable, "${strings[5]}${throwable.message}")
                }

                if (token != null) return@setup
            }

            if (FeatureFlags.current.isEnvironmentNormalizationEnabled()) {
                normalizeEnvironment(environment)
            }
        }

        environment[strings[12]] = strings[11]
        // Caller entries are added last, so they override native values, normalized values and the
        // fixed entry set just above.
        environment += map

        return environment
    }

    /**
     * Moves every variable whose key starts with a marker prefix to the key without that prefix;
     * a marker value removes the variable with the stripped key instead.
     */
    private fun normalizeEnvironment(environment: MutableMap<String, String>) {
        // Keys are copied to a list because the loop removes and adds entries, which would disturb
        // iteration over the live key set.
        val keys = environment.keys.toList()
        val token = ProcessRunner.getCurrentTag()
        for (key in keys) {
            if (key.startsWith(strings[9])) {
                val value = environment[key] ?: ""

                environment.remove(key)
                val newKey = key.removePrefix(strings[0])
                if (value == strings[4]) {
                    W7.i.b("${strings[7]}$newKey")

                    environment.remove(newKey)
                    if (token != null) continue
                }

                W7.i.b("${strings[3]}$newKey${strings[2]}$value")
                environment[newKey] = value
            }
            if (token == null) break
        }
    }

    // String table, kept encoded in two parts and decoded once when the object is loaded
    private val strings: Array<String> = run {
        // The table has 13 slots. The first decodeAll call fills from index 0, and the second
        // continues where count stopped.
        val result = Array(13) { "" }
        var count = 0

        // This uses the same chunk walk as the class table: the first chunk's length is
        // firstLength, and each later chunk is preceded by a character that holds its length.
        fun decodeAll(encoded: String, firstLength: Char, key: Int) {
            var chunk = firstLength.code
            var position = -1
            while (true) {
                position++
                result[count++] = decode(key, maskedChars(encoded.substring(position, position + chunk)))
                position += chunk
                if (position >= encoded.length) {
                    break
                }
                chunk = encoded[position].code
            }
        }

        // The two parts use different keys, 71 and 111, in the XOR inside decode.
        decodeAll("", '\u0012', 71)
        decodeAll("", '\t', 111)
        result
    }

    private fun maskedChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Single-character chunks get an extra XOR with 0x35 before decode.
            chars[0] = (chars[0].code xor 0x35).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // For example, index 3 uses mask 33, and with key 71 that char is XORed with 71 xor 33
            // = 102.
            val mask = when (index % 7) {
                0 -> 29
                1 -> 120
                2 -> 68
                3 -> 33
                4 -> 3
                5 -> 25
                else -> 53
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
