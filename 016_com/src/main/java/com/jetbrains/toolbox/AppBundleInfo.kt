/*
 * Holds five strings for an app bundle (bundle name, identifier, version, target location and icon
 * file path) as an immutable value with field-wise equality and hashing. Its toString text puts
 * fixed pieces between the field values. The companion builds those pieces once, on first use of
 * the class, by splitting two packed segments into chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

class AppBundleInfo(bundleName: String, bundleIdentifier: String, version: String, targetLocation: String, iconFilePath: String) {
    val bundleName: String
    val bundleIdentifier: String
    val version: String
    val targetLocation: String
    val iconFilePath: String
    override fun toString(): String {
        // Uses slots 8, 4, 9, 7 and 2 of the decoded table as the text before each field, so
        // changing the slot order in decodeAll changes which piece lands where.
        return "" + encodedStrings[8] + this.bundleName + encodedStrings[4] + this.bundleIdentifier + encodedStrings[9] + this.version +
                encodedStrings[7] + this.targetLocation + encodedStrings[2] + this.iconFilePath + ""
    }

    override fun hashCode(): Int {
        // Folds the five hashes with a multiplier of 31, and Int overflow simply wraps. The same
        // five fields are compared in equals, so equal objects hash alike.
        return ((((this.bundleName.hashCode() * 31 + this.bundleIdentifier.hashCode()) * 31 + this.version.hashCode()) * 31 + this.targetLocation.hashCode()) * 31) + this.iconFilePath.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else {
            if (other is AppBundleInfo) {
                val otherInfo = other as AppBundleInfo
                if (this.bundleName == otherInfo.bundleName && this.bundleIdentifier == otherInfo.bundleIdentifier && this.version == otherInfo.version && this.targetLocation == otherInfo.targetLocation && this.iconFilePath == otherInfo.iconFilePath) {
                    return true
                }
            }

            return false
        }
    }

    init {
        this.bundleName = bundleName
        this.bundleIdentifier = bundleIdentifier
        this.version = version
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
            // Both segments fill these ten slots, so their chunks together must not exceed ten or
            // the store into exit fails.
            val exit = arrayOfNulls<String>(10)
            var i = 0
            // start begins at -1 so ++start yields 0 for the first chunk. Afterwards it points at
            // a length character, which ++start steps past. With len 10 the first chunk is
            // substring(0, 10), start becomes 10, and the code of data[10] gives the next chunk's
            // length.
            var start = -1
            val END = data.length

            var len: Int = 10
            while (start < data.length) {
                val decoded: String? =
                    decodeString(67, prepareChars(data.substring(++start, start + len)))
                exit[i++] = decoded
                start += len
                if (start >= END) {
                    break
                }
                len = data[start].toInt()
            }

            // The second segment restarts at -1 and fills the slots after the first segment's,
            // with key 46 and a first length of 23.
            start = -1
            val secondEnd = secondData.length
            len = 23
            while (start < secondData.length) {
                val decoded: String? =
                    decodeString(46, prepareChars(secondData.substring(++start, start + len)))
                exit[i++] = decoded
                start += len
                if (start >= secondEnd) {
                    break
                }
                len = secondData[start].toInt()
            }
            return exit
        }

        private fun prepareChars(`in`: String): CharArray {
            val ch_out = `in`.toCharArray()
            // Only a one-character chunk gets this extra XOR with 64 before the general decoding.
            if (ch_out.size < 2) {
                ch_out[0] = (ch_out[0].toInt() xor 64).toChar()
            }
            return ch_out
        }

        private fun decodeString(key: Int, arr: CharArray): String {
            for (i in arr.indices) {
                val `val`: Int
                // The mask repeats every seven positions and is combined with key. For key 67,
                // position 0 is XORed with 67 xor 95 = 28 and position 8 with 67 xor 7 = 68.
                `val` = when (i % 7) {
                    0 -> 95
                    1 -> 7
                    2 -> 4
                    3 -> 50
                    4 -> 60
                    5 -> 18
                    else -> 64
                }
                arr[i] = (arr[i].toInt() xor (key xor `val`)).toChar()
            }
            // Interning returns the pooled canonical instance, so equal decoded texts share one
            // String.
            return String(arr).intern()
        }
    }
}
