/*
 * Checks a tool's install in two ways. tryInstall resolves the tool's executable from its info
 * node, and tryVerify compares one config value with an expected entry. Each turns any Throwable
 * into false. The companion builds the string table once, when the class loads, decoding two
 * length-prefixed blocks into eleven slots that both checks read by index.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File

class PackageInstaller private constructor() {
    fun tryInstall(tool: InstalledTool): Boolean =
        try {
            resolveExecutable(tool, tool.directory)
            true
        } catch (e: Throwable) {
            false
        }

    fun tryVerify(config: ConfigWrapper): Boolean =
        try {
            checkFormat(config)
            true
        } catch (e: Throwable) {
            false
        }

    private fun resolveExecutable(tool: InstalledTool, file: File): File {
        val node: Zga = tool.info.ensureNode()
        // Walks two levels of the info node to get the executable's path relative to the tool
        // folder.
        val relPath = node.Zc(strings[10]).asObjectOrEmpty().Zc(strings[5]).asStringOrDefault()
        val filePath = File(file, relPath)
        if (relPath.isEmpty()) {
            fail(strings[3])
        }
        // The resolved file must stay inside the tool folder
        if (!filePath.canonicalPath.startsWith(file.canonicalPath + File.separator)) {
            // Adding the separator stops a sibling such as tools/app2 from passing as inside
            // tools/app, and rejects the folder itself.
            fail(strings[0])
        }
        // Rejects directories and paths that do not exist.
        if (!filePath.isFile) {
            fail(strings[7])
        }
        return filePath

    }

    private fun checkFormat(config: ConfigWrapper) {
        val node: Zga = config.rootNode
        val installVersion = node.Zc(strings[1]).asStringOrDefault()

        // On a mismatch, the value that was found is appended to the message.
        if (installVersion != strings[8]) {
            fail(strings[2] + installVersion)
        }


    }

    companion object {
        private val SALTS = intArrayOf(39, 112, 116, 111, 92, 19, 74)

        // Encoded string table: two blocks of length-prefixed chunks, each with its own key
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(11)
            val next = decodeInto(table, 0, "", 64, 46)
            decodeInto(table, next, "", 4, 40)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Each chunk after the first is preceded by one character whose code is its length. The
         * method returns the next free slot, so the second block continues from there.
         */
        private fun decodeInto(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                table[index++] = decode(key, data.substring(offset, offset + length))
                offset += length
                if (offset >= data.length) {
                    return index
                }
                length = data[offset].code
                offset++
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR before the per-position mask.
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor SALTS[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
