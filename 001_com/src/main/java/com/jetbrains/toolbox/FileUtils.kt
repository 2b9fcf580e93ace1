package com.jetbrains.toolbox

import java.io.File

object FileUtils {
    private val strings: Array<String> = decodeStrings()

    private val cacheDirName = strings[2] + (if (Settings.instance.isWindowsOs) strings[1] else "") + strings[4]

    fun getCacheDir(): String = cacheDirName

    fun useLock(file: File, action: (OptionsFile) -> Unit) {
        val options = OptionsFile.parser.read(file)
        action.invoke(options)
        options.saveToFile(file)
    }

    fun resolveCanonicalPath(configPath: String?, systemPath: String?): String =
        when {
            configPath.isNullOrBlank() || systemPath.isNullOrBlank() -> {
                ""
            }
            else -> {
                val normalize = PathNormalizer.instance
                val normalizedConfig = normalize.invoke(configPath)
                val normalizedSystem = normalize.invoke(systemPath)

                val common = normalizedConfig.c(normalizedSystem)
                if (normalizedConfig == "$common${strings[0]}" && normalizedSystem == "$common${strings[9]}") {
                    val f = common.c(*charArrayOf())
                    File(f).canonicalPath
                } else {
                    ""
                }
            }
        }

    fun PatchContext.getBackupFile(): File {
        val f = this.file
        val dir = f.parentFile
        return dir.resolveFile(f.name + strings[12])
    }

    private fun PatchContext.buildBackupFile(): File {
        val f = this.file
        val dir = f.parentFile
        return dir.resolveFile(f.name + strings[5])
    }

    // Unpacks the string table from two packed segments, each with its own key.
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(13)
        val next = decodeInto(result, 0, "", 6, 7)
        decodeInto(result, next, "", 39, 23)
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    // Each entry after the first is preceded by its length; returns the next free slot.
    private fun decodeInto(result: Array<String?>, start: Int, packed: String, firstChunk: Int, key: Int): Int {
        var count = start
        var chunk = firstChunk
        var index = -1
        while (true) {
            index++
            result[count++] = xorDecode(key, toChars(packed.substring(index, index + chunk)))
            index += chunk
            if (index >= packed.length) {
                return count
            }
            chunk = packed[index].code
        }
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3d).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 32
                1 -> 26
                2 -> 68
                3 -> 90
                4 -> 62
                5 -> 36
                else -> 61
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
