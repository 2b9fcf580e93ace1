/*
 * Builds launcher script text for an AnalysisResult, stamped with the current time. serialize
 * picks a formatter by the first matching platform flag; each formatter checks that the launch
 * target exists and joins fixed fragments from a string table around its path. The table is filled
 * once, while the object initializes, by unpack and decode.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime
import kotlin.text.StringsKt

object Serializer {
    private val strings: Array<String> = arrayOfNulls<String>(28).let { table ->
        val next = unpack(table, 0, "", 24, 105)
        // The second blob is written starting at the index the first call returned, with a
        // different seed.
        unpack(table, next, "", 8, 30)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    fun serialize(item: AnalysisResult): String {
        val timestamp = strings[22] + LocalDateTime.now().toString()
        
        // Flags are tested Windows, Linux, Mac in turn; if none holds, an error is reported
        // through ErrorReporter.
        return when {
            FeatureFlags.PlatformInfo.isWindows -> formatWindows(item, timestamp)
            FeatureFlags.PlatformInfo.isLinux -> formatLinux(item, timestamp)
            FeatureFlags.PlatformInfo.isMac -> formatMac(item, timestamp)
            else -> {
                ErrorReporter.throwWrapped(strings[27])
            }
        }
    }
    
    private fun formatWindows(item: AnalysisResult, timestamp: String): String {
        val script = FileUtils.resolve(File(item.installPath), item.settings.launcher.relativePath)

        if (!script.exists()) {
            ErrorReporter.throwWrapped("${strings[20]}${item.settings.displayName}${strings[15]}${item.homeDirectory}")
        }

        return StringsKt.a(StringBuilder().apply {
            append(strings[10])
            append(timestamp)
            append(strings[6])
            append(WindowsSystemHelper.needsQuoting(listOf(script.absolutePath)))
            append(strings[16])
        }.toString(), null, 1, null)
    }
    
    private fun formatLinux(item: AnalysisResult, timestamp: String): String {
        val script = FileUtils.resolve(File(item.installPath), item.settings.launcher.relativePath)

        if (!script.exists()) {
            ErrorReporter.throwWrapped("${strings[25]}${item.installPath}")
        }

        return StringBuilder().apply {
            append(strings[14])
            append(timestamp)
            append(strings[24])
            append("")
            append(script.absolutePath)
            append(strings[8])
        }.toString()
    }
    
    private fun formatMac(item: AnalysisResult, timestamp: String): String {
        val appPath = item.settings.launcher.kind
        val homeDir = item.homeDirectory
        // The launcher kind picks how the target is found: a bundle resolved from the home
        // directory, a script under it, or otherwise an error naming the kind.
        val fullPath = if (appPath == strings[17]) {
            if (homeDir.exists() && StringsKt.b(homeDir.absolutePath, strings[3], false, 2, null)) {
                val appBundle = DocumentBuilders.resolveBundle(homeDir)
                    ?: ErrorReporter.throwWrapped("${strings[18]}${homeDir}")
                appBundle.absolutePath
            } else {
                ErrorReporter.throwWrapped("${strings[20]}${homeDir}")
            }
        } else if (appPath == strings[9]) {
            val scriptPath = File(homeDir, item.settings.launcher.relativePath).canonicalPath
            if (!File(scriptPath).exists()) {
                ErrorReporter.throwWrapped("${strings[21]}${scriptPath}${strings[13]}")
            }
            scriptPath
        } else {
            ErrorReporter.throwWrapped(strings[0] + appPath)
        }

        return if (fullPath.isEmpty()) {
            ErrorReporter.throwWrapped(strings[19] + homeDir)
        } else if (item.settings.build.number >= 201000) {
            strings[2] + timestamp + strings[4] + fullPath + strings[1]
        } else {
            strings[2] + timestamp + strings[5] + fullPath + strings[26]
        }
    }

    // Splits a length-prefixed blob into entries, decodes each into the table and returns the next free index.
    private fun unpack(table: Array<String?>, offset: Int, blob: String, firstLength: Int, seed: Int): Int {
        // Each entry's length comes from the character before it, except the first, which uses
        // firstLength; e.g. with firstLength 24, entry one spans 0 to 23, the character at 24
        // gives entry two's length and entry two starts at 25.
        var count = offset
        var length = firstLength
        var start = 0
        while (true) {
            table[count++] = decode(seed, blob.substring(start, start + length))
            start += length
            if (start >= blob.length) {
                return count
            }
            length = blob[start].code
            start++
        }
    }

    private fun decode(seed: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x57).toChar()
        }
        for (i in chars.indices) {
            // Each character is XORed with seed xor a key chosen by its index mod 7, so index 8
            // uses key 12, the same as index 1.
            val key = when (i % 7) {
                0 -> 30
                1 -> 12
                2 -> 34
                3 -> 72
                4 -> 49
                5 -> 123
                else -> 87
            }
            chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        // Interned so equal decoded entries share one String instance.
        return String(chars).intern()
    }
}
