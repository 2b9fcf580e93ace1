package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.InstallConfig
import kotlin.b.pM

class ItemMapper2 private constructor() {

    fun fromItem(item: AppDescriptor): UpdateFilter = UpdateFilter(item.id, item.platformVersionInfo, null, pM.a())

    fun fromWrapper(item: InstalledTool): UpdateFilter {
        return fromItem(item.settings)
    }

    fun fromJson(json: InstallConfig?): UpdateFilter {
        if (json != null) {
            if (!json.appInfo.targetId.isNullOrEmpty()) {
                return UpdateFilter(json.appInfo.targetId ?: "", json.appInfo.targetArch, json.appInfo.cutoff, json.appInfo.minimumOs)
            }
        }
        error(strings[1])
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table; each entry after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            var chunk = 4
            var index = -1
            while (true) {
                index++
                result[count++] = xorDecode(7, toChars(packed.substring(index, index + chunk)))
                index += chunk
                if (index >= packed.length) {
                    break
                }
                chunk = packed[index].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 56
                    1 -> 119
                    2 -> 102
                    3 -> 121
                    4 -> 86
                    5 -> 98
                    else -> 6
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
