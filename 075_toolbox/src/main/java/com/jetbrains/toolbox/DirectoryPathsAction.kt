/*
 * Sets four directory options on a PropertiesFile from one base path, or removes four options when
 * that path is null or blank. The option keys, and the suffixes added to the base path, are read
 * by index from boxOptions. The companion object fills boxOptions once through decodeInto and
 * decode.
 */
package com.jetbrains.toolbox

import java.io.File

internal class DirectoryPathsAction(private val path: String?) : (PropertiesFile) -> Unit {

    override fun invoke(pf: PropertiesFile) = pf.writePaths()

    private fun PropertiesFile.writePaths() {
        // A null path counts as empty and surrounding whitespace is trimmed, so a path of only
        // spaces also takes the removal branch.
        val toolboxPath = (path ?: "").trim()
            .removeSuffix("")

        if (toolboxPath.isEmpty()) {
            removeOption(boxOptions[13])
            removeOption(boxOptions[1])
            removeOption(boxOptions[8])
            removeOption(boxOptions[12])
            return
        }

        // The base and suffix are joined by plain concatenation with no separator added, so any
        // separator must already be part of the suffix.
        setOption(boxOptions[9], InstallStep.fileToString(File(toolboxPath + boxOptions[6])))
        setOption(boxOptions[0], InstallStep.fileToString(File(toolboxPath + boxOptions[11])))
        setOption(boxOptions[10], InstallStep.fileToString(File(toolboxPath + boxOptions[4])))
        setOption(boxOptions[3], InstallStep.fileToString(File(toolboxPath + boxOptions[2])))
    }

    companion object {
        // option keys and path suffixes, stored encoded and decoded once when the class loads
        private val boxOptions: Array<String> = ArrayList<String>().apply {
            decodeInto(this, "", 16, 112)
            decodeInto(this, "", 13, 68)
        }.toTypedArray()

        // each entry after the first is prefixed by a single char holding its length
        private fun decodeInto(target: MutableList<String>, packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var start = 0
            while (true) {
                target.add(decode(key, packed.substring(start, start + length)))
                start += length
                if (start >= packed.length) return
                length = packed[start].code
                start++
            }
        }

        /**
         * Each char is XORed with key xor a mask picked by index % 7. For example, with key 112,
         * index 9 gives 9 % 7 = 2, so the mask is 23 and the char is XORed with 112 xor 23 = 103.
         */
        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 12
                    1 -> 63
                    2 -> 23
                    3 -> 118
                    4 -> 118
                    5 -> 78
                    else -> 51
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
