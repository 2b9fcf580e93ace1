/*
 * Uninstalls one installed tool: it reports progress, removes the install directory's files
 * through InstallationRemover, runs the caller's block, and then deletes the tool's metadata file
 * and app directory. runCleanup is the only entry point, and its steps run in a fixed order. Log
 * and progress text come from a string table that the companion decodes once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import java.io.File
import org.tinylog.kotlin.Logger

class CleanupTask(
    private val item: InstalledTool, private val block: suspend () -> Unit,
    private val progress: ProgressController
) {
    suspend fun runCleanup() {
        // The progress title carries the tool's display name and build.
        progress.update(
            KeyValuePair(
                i18n.tr(strings[10], item.settings.displayName, item.settings.build),
                i18n.tr(strings[11])
            ), false
        )

        val dir = File(item.installPath)
        Logger.info("${strings[8]}$item${strings[12]}$dir${strings[9]}${item.version}")
        // A missing install directory ends cleanup early, so the block, metadata deletion and
        // app-directory deletion are all skipped.
        if (!dir.exists()) {
            Logger.b("${strings[2]}$dir${strings[4]}")
            return
        }

        val dataDir: File
        try {
            // The returned File is later passed to deleteAppDirectory as dataDir. Any failure is
            // rethrown with the product name prefixed to its message, which stops all later steps.
            // throwWithCause must never return, since dataDir has to be definitely assigned.
            dataDir = InstallationRemover.removeFiles(dir, false)
        } catch (t: Throwable) {
            ErrorThrower.throwWithCause("${item.settings.productName}${t.message}", t)
        }

        // The block runs after the files are removed but while the metadata file still exists.
        block()
        deleteItemFile()
        deleteAppDirectory(item.settings, dataDir)
    }

    private fun deleteItemFile() {
        val itemMetadataFile = item.metadataFile()
        if (itemMetadataFile.exists()) {
            // The result of delete is ignored, so a failed deletion is not reported.
            itemMetadataFile.delete()
        }
    }

    companion object {
        // string table, decoded once from two packed blobs
        private val strings: Array<String> = mutableListOf<String>().also {
            unpack("", 50, 90, it)
            unpack("", 9, 98, it)
        }.toTypedArray()

        private fun deleteAppDirectory(settings: AppDescriptor, dataDir: File) {
            AppDirectories().deleteAppDirectory(settings, dataDir)
        }

        // each entry after the first is preceded by a char holding its length
        private fun unpack(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var pos = 0
            while (true) {
                out.add(decode(key, prepare(blob.substring(pos, pos + length))))
                pos += length
                if (pos >= blob.length) return
                length = blob[pos].code
                pos++
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char entry gets an extra XOR with 0x12 before decode applies the shared
                // mask.
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7, and each char is XORed with key xor mask. For
                // example, with key 90 and i = 8, i % 7 is 1, the mask is 85, and the char is
                // XORed with 15.
                val mask = when (i % 7) {
                    0 -> 117
                    1 -> 85
                    2 -> 25
                    3 -> 121
                    4 -> 28
                    5 -> 94
                    else -> 18
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
