package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

class ConfigPathResolver private constructor() {

    fun resolvePath(installedApp: InstalledApp): String? {
        val manifest = installedApp.manifest
        val patchInfo = manifest.patchInfo

        if (patchInfo.version.isEmpty()) {
            return null
        }

        val configFile = try {
            FileUtils.resolveInside(File(installedApp.installPath), patchInfo.version)
        } catch (throwable: Throwable) {
            W8.i.c(throwable)
            return null
        }
        return configFile.absolutePath
    }

    private companion object {

        fun decryptString(key: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                val pivot = when (idx % 7) {
                    4 -> 119
                    1 -> 69
                    5 -> 114
                    0 -> 42
                    3 -> 24
                    2 -> 56
                    else -> 46
                }
                chars[idx] = (chars[idx].code xor (key xor pivot)).toChar()
            }

            return String(chars).intern()
        }

        fun stringToChars(str: String): CharArray {
            val result = str.toCharArray()
            if (result.count() < 2) {
                result[0] = (result[0].code xor 46).toChar()
            }
            return result
        }

        val paramName = decryptString(19, stringToChars(""))

    }
}
