/*
 * Decides whether an installed product may be updated on the current platform, and deletes an
 * app's file. When that file is absent, it first passes a message built from the decoded string
 * table to ErrorReporter2. Installer reaches the private deletion through the companion's
 * deleteFileFrom, and the companion decodes its string table once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File

class FileOps {
    fun canUpdate(product: ProductDescriptor): Boolean {
        if (product.isNotDetected()) return true
        // On Windows a null label does not return false at once: control falls through to the
        // isMac and isLinux checks, then to false if neither holds.
        val z = if (Charsets.instance.isWindows() && product.getLabel() != null) {
            true
        } else if (Charsets.instance.isMac()) {
            true
        } else if (Charsets.instance.isLinux()) {
            val file = File(product.getPath())
            // Linux needs both the product path and its parent directory to be writable, so a
            // writable file in a read-only folder yields false.
            file.canWrite() && file.parentFile.canWrite()
        } else {
            false
        }
        return z
    }

    private fun deleteFile(app: AppInfo, path: String) {
        val file = File(path)
        if (!file.exists()) {
            val msg = "${strings[0]}${app.getTitle()}${strings[2]}"
            ErrorReporter2.throwWrapped(msg)
        }
        FileCopier.deleteFile(file)
    }

    companion object {
        /**
         * Companion entry point that lets other classes reach the private deleteFile on a given
         * FileOps instance.
         */
        fun deleteFileFrom(ops: FileOps, app: AppInfo, path: String) {
            ops.deleteFile(app, path)
        }

        private val strings = buildStrings()

        // The string table is stored enciphered and decoded once at class load.
        private fun buildStrings(): Array<String> {
            val table = arrayOfNulls<String>(3)
            decodeBlob("", 32, 15, table, 0)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Splits a blob of length-prefixed segments and deciphers each into the table.
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                table[count++] = decipher(key, blob.substring(pos, pos + length))
                pos += length
                if (pos >= blob.length) return count
                length = blob[pos].code
                pos++
            }
        }

        private fun decipher(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            val mask = intArrayOf(98, 103, 10, 28, 59, 100, 66)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
