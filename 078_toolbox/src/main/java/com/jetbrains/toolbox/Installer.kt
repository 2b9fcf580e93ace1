/*
 * Installs a product by moving its existing path aside through ProcessRegistry.backup, then
 * calling the completion callback and removing both the downloaded archive and the moved copy.
 * Progress text goes to the TransferTask and status messages go to W7.i. A missing path ends the
 * run early without calling onDone.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.io.File

class Installer(
    private val descriptor: ProductDescriptor,
    private val onDone: () -> Unit,
    private val task: TransferTask,
) {
    fun install() {
        task.setMessage("${strings[6]}${descriptor.getHandle().getFullName()} ${descriptor.getHandle().getDisplayName()}", false)
        val path = descriptor.getPath()
        val message = "${strings[2]}$descriptor${strings[8]}$path${strings[0]}${descriptor.describe()}"
        W7.i.b(message)
        // When the path is absent the method returns before onDone, so callers waiting on the
        // callback are not notified.
        if (!File(path).exists()) {
            W7.i.c("${strings[7]}$path${strings[4]}")
            return
        }
        // create returns the new location of the moved path. Any failure is handed to
        // ErrorReporter2 with the product's display title prefixed to the exception message.
        val movedPath = try {
            ProcessRegistry.backup.create(path, false)
        } catch (e: Throwable) {
            ErrorReporter2.throwWrapped(descriptor.getHandle().getDisplayTitle() + e.message, e)
        }
        // onDone runs before the archive and the moved copy are deleted, so it still sees both on
        // disk.
        onDone()
        deleteArchive()
        FileOps.deleteFileFrom(fileOps, descriptor.getHandle(), movedPath)
    }

    private fun deleteArchive() {
        val file = descriptor.resolveFile()
        if (file.exists()) {
            file.delete()
        }
    }

    companion object {
        /**
         * One shared FileOps serves every Installer, because deletion needs an instance but
         * FileOps holds no state.
         */
        val fileOps = FileOps()
        private val strings = buildStrings()

        // The string table is stored enciphered and decoded once at class load.
        private fun buildStrings(): Array<String> {
            val table = arrayOfNulls<String>(9)
            val count = decodeBlob("", 2, 11, table, 0)
            decodeBlob("", 28, 115, table, count)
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
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            val mask = intArrayOf(75, 6, 75, 114, 62, 94, 115)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
