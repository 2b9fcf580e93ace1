/*
 * Pairs a target location with an icon file path as an immutable value with field-wise equality
 * and hashing. Its toString text comes from a four-slot table that is decoded once from two packed
 * segments. Each segment is split into length-prefixed chunks and XOR-decoded with its own key.
 */
package com.jetbrains.toolbox

class ShortcutInfo(targetLocation: String, iconFilePath: String) {
    val targetLocation:String
    val iconFilePath: String
    override fun toString(): String {
        // Only slots 0 and 1 of the table are used, as the text before each field.
        return "" + encodedStrings[0] + this.targetLocation + encodedStrings[1] + this.iconFilePath + ""
    }

    override fun hashCode(): Int {
        // The hash is 31 times the location's hash plus the icon path's hash, wrapping on
        // overflow, and it matches the two fields compared in equals.
        return this.targetLocation.hashCode() * 31 + this.iconFilePath.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else {
            if (other is ShortcutInfo) {
                val otherInfo = other as ShortcutInfo
                if (this.targetLocation == otherInfo.targetLocation && this.iconFilePath == otherInfo.iconFilePath) {
                    return true
                }
            }

            return false
        }
    }

    init {
        this.targetLocation = targetLocation
        this.iconFilePath = iconFilePath
    }

    companion object {
        private val encodedStrings = run {
            val data =
                ""
            val secondData =
                ""
            val decoder = decodeAll(data, secondData)
            decoder
        }

        // The strings are stored in two segments, each with its own key and initial length.
        private fun decodeAll(data: String, secondData: String): Array<String?> {
            // Both segments share these four slots, so their chunks together must fit or the store
            // into exit fails.
            val exit = arrayOfNulls<String>(4)
            var i = 0
            var start = -1
            val END = data.length
            // The first segment starts with a 27-character chunk decoded with key 39. Because
            // ++start skips each length character, the first chunk is substring(0, 27) and
            // data[27] holds the next length.
            var len: Int = 27
            while (start < data.length) {
                val decoded: String? =
                    decodeString(39,
                        prepareChars(data.substring(++start, start + len)))
                exit[i++] = decoded
                start += len
                if (start < END) {
                    len = data[start].toInt()
                } else {
                    break
                }
            }

            start = -1
            val secondEnd = secondData.length
            // The second segment continues filling exit where the first stopped, with a first
            // length of 14 and key 53.
            len = 14
            while (start < secondData.length) {
                val decoded: String? =
                    decodeString(53,
                        prepareChars(secondData.substring(++start, start + len)))
                exit[i++] = decoded
                start += len
                if (start < secondEnd) {
                    len = secondData[start].toInt()
                } else {
                    break
                }
            }
            return exit
        }

        private fun prepareChars(`in`: String): CharArray {
            val ch_out = `in`.toCharArray()
            // Only a one-character chunk gets this extra XOR with 69.
            if (ch_out.size < 2) {
                ch_out[0] = (ch_out[0].toInt() xor 69).toChar()
            }
            return ch_out
        }

        private fun decodeString(key: Int, arr: CharArray): String {
            for (i in arr.indices) {
                val `val`: Int
                `val` = when (i % 7) {
                    0 -> 81
                    1 -> 36
                    2 -> 23
                    3 -> 117
                    4 -> 78
                    5 -> 29
                    else -> 69
                }
                // Each character is XORed with key combined with a value that repeats every seven
                // positions. At position 0, key 39 gives 39 xor 81 = 118 and key 53 gives 100.
                arr[i] = (arr[i].toInt() xor (key xor `val`)).toChar()
            }
            return String(arr).intern()
        }
    }
}
