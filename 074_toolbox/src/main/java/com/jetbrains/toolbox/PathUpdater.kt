/*
 * Stores the host file's absolute path in the settings' last-update-check path entry. The entry's
 * existing value is kept when it is non-empty; otherwise a fixed table string is used. initStrings
 * builds the three-entry table once in the companion, before any call to updatePath.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.PathEntry

internal class PathUpdater(private val host: AppHost) : (AppSettings) -> Unit {
    override operator fun invoke(settings: AppSettings) {
        updatePath(settings)
    }

    fun updatePath(settings: AppSettings) {
        val value = settings.lastUpdateCheck.pathEntry?.value
        // Null and empty values are treated the same way: both take strings[1] as the name.
        val name = if (value == null || value.isEmpty()) strings[1] else {
            value
        }
        // A new PathEntry replaces the old one, so the path is always refreshed from host.file
        // even when the name is kept.
        settings.lastUpdateCheck.pathEntry = PathEntry(host.file.absolutePath, name)
    }


    companion object {
        private val strings: Array<String> = initStrings()

        private fun initStrings(): Array<String> {
            val strings = Array(3) { "" }
            var i = 0
            val string = ""
            val length = string.length
            var num = 2
            var startIndex = -1
            while (true) {
                startIndex++
                val item = decodeString(50, decodeChars(string.substring(startIndex, startIndex + num)))
                strings[i++] = item
                startIndex += num
                if (startIndex >= length) {
                    break
                }
                num = string[startIndex].code
            }
            return strings
        }

        private fun decodeChars(input: String): CharArray {
            val charArray = input.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 0x6a).toChar()
            }
            return charArray
        }

        private fun decodeString(key: Int, value: CharArray): String {
            var i = 0
            val length2 = value.size
            while (true) {
                if (length2 <= i) {
                    return String(value).intern()
                }
                val c = value[i]
                val n = when (i % 7) {
                    0 -> 5
                    1 -> 110
                    2 -> 62
                    3 -> 84
                    4 -> 96
                    5 -> 17
                    else -> 106
                }
                // XOR undoes itself, so applying the same key and position value again to a
                // decoded char gives back the original char.
                value[i] = ((n xor key) xor c.code).toChar()
                i++
            }
        }
    }
}
