/*
 * Prepares a ProcessBuilder's environment by editing the builder's own map in place. On Windows it
 * merges in variables from WindowsShell, and on Linux it rewrites entries chosen by
 * applyPrefixedVariables. It then sets one fixed variable and finally applies the caller's map,
 * whose entries win. Names, log texts and the fixed entry come from a strings table decoded once
 * at initialization.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.WindowsShell
import kotlin.b.sU
import kotlin.b.ti
import kotlin.text.StringsKt
import org.tinylog.a.W7

object ShellEnvironment {
    private val strings: Array<String> = decodeStrings()
    /**
     * For each name that passes the StringsKt.a check against strings[0], the entry is removed and
     * its value moved to the name from the second StringsKt.a call. A value equal to strings[4]
     * removes that target name instead. Each change is logged.
     */
    private fun applyPrefixedVariables(map: MutableMap<String, String>) {
        // Iteration runs over names from sU.h(map.keys), not the live key set, while the body
        // removes and adds entries.
        val names = sU.h(map.keys)
        val workingDirectory: String? = ProcessRunner.getWorkingDirectory()
        val iterator = names.iterator()
        while (iterator.hasNext()) {
            val name = iterator.next()
            if (StringsKt.a(
                    name,
                    strings[0],
                    false
                )
            ) {
                val value = map[name] ?: ""
                map.remove(name)
                val strippedName = StringsKt.a(
                    name,
                    strings[6]
                )
                run variable@{
                    if (value == strings[4]) {
                        W7.i.b(strings[9].toString() + strippedName)
                        map.remove(strippedName)
                        if (workingDirectory != null) {
                            // With a non-null working directory, this return skips the
                            // reassignment below, so the target stays removed.
                            return@variable
                        }
                    }
                    val logger = W7.i
                    val builder = StringBuilder()
                    logger.b(
                        builder.append(strings[3])
                            .append(strippedName)
                            .append(strings[12])
                            .append(value)
                            .toString()
                    )
                    map[strippedName] = value
                }
            }
            if (workingDirectory == null) {
                break
            }
        }
    }

    fun buildEnvironment(builder: ProcessBuilder, map: Map<String, String>): Map<String, String> {
        val workingDirectory: String? = ProcessRunner.getWorkingDirectory()
        // The builder's environment map is live, so every edit here changes what the started
        // process receives, and this same map is returned.
        val environment = builder.environment()
        run platformSetup@{
            if (PlatformInfo.instance.isWindows()) {
                val result = runCatching { WindowsShell.instance.getEnvironment() }
                val e = result.exceptionOrNull()
                if (e == null) {
                    val shellEnvironment = result.getOrThrow()
                    for (name in ti.a(environment.keys, shellEnvironment.keys)) {
                        environment.remove(name)
                        if (workingDirectory == null) {
                            break
                        }
                    }
                    for ((key, value) in shellEnvironment) {
                        environment[key] = value
                        if (workingDirectory == null) {
                            break
                        }
                    }
                    // This putAll writes every shell variable again, so all of them are present
                    // even if the loop above stopped early.
                    environment.putAll(shellEnvironment)
                    if (workingDirectory != null) {
                        return@platformSetup
                    }
                }
                val error = e!!
                W7.i.d(
                    error, strings[8].toString() + error.message
                )
                if (workingDirectory != null) {
                    return@platformSetup
                }
            }
            if (PlatformInfo.instance.isLinux()) {
                applyPrefixedVariables(environment)
            }
        }
        // Set after the platform step, so it overrides any shell value, but before map, so the
        // caller can still replace it.
        environment[strings[2]] = strings[5]
        environment.putAll(map)
        return environment
    }

    // Decodes the packed string constants of this object.
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(13)
        var count = 0
        var packed = ""
        var length = packed.length
        var chunkLength = '\u0012'.code
        var offset = -1
        // The table is filled from two packed segments. The first starts with an 18-char chunk and
        // key 10, and the second with an 11-char chunk and key 106. count carries across both, and
        // the loop ends once the second segment is used up.
        var key = 10
        var secondPart = false
        while (true) {
            offset++
            decoded[count++] = decodeString(key, toChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = packed[offset].code
                continue
            }
            if (secondPart) {
                break
            }
            packed = ""
            length = packed.length
            chunkLength = '\u000b'.code
            offset = -1
            key = 106
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor "\u0012"[0].code).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        var index = 0
        while (index < chars.size) {
            val ch = chars[index]
            val mask = when (index % 7) {
                0 -> 45
                1 -> 66
                2 -> 126
                3 -> 59
                4 -> 87
                5 -> 26
                else -> "\u0012"[0].code
            }
            // At index 0 the XOR value is 10 xor 45 = 39 in the first segment and 106 xor 45 = 71
            // in the second.
            chars[index] = (ch.code xor (key xor mask)).toChar()
            index++
        }
        return String(chars).intern()
    }
}
