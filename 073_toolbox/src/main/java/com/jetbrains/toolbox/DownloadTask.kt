/*
 * Runs a supplied suspend action for an installed item after unpacking the item's install file,
 * then removes the item's temp path and the unpacked directory. execute drives the whole flow: it
 * reports progress, logs, checks the file, unpacks through ShellInstaller.helper, calls action and
 * cleans up. Message and log text is picked by index from a string table built once in the
 * companion object.
 */
package com.jetbrains.toolbox

import org.tinylog.b.VX
import java.io.File

class DownloadTask(private val item: InstalledItem, private val action: suspend () -> Unit, private val progress: ProgressController) {

    companion object AppDirManager {
        private val strings: Array<String> = decodeStrings()

        // Builds the encoded string table in two passes over the packed data.
        private fun decodeStrings(): Array<String> {
            val result = Array(10) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunk = '/'.code
            var key = 91
            var pos = -1
            var lastPart = false
            while (true) {
                pos++
                result[index++] = decode(key, scramble(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = '\t'.code
                key = 57
                pos = -1
                lastPart = true
            }
            return result
        }

        private fun scramble(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key combined with a mask that repeats every seven
         * positions, and the result is interned so equal entries share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 4
                    1 -> 30
                    2 -> 18
                    3 -> 63
                    4 -> 95
                    5 -> 60
                    else -> 110
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Removes the directory the installer was unpacked into.
        private fun cleanAppDir(settings: ProductSettings, extractDir: File) {
            if (extractDir.exists()) {
                extractDir.deleteRecursively()
            }
        }
    }

    private fun deleteCacheFile() {
        val cacheFile = item.getTempDirectory()
        if (cacheFile.exists()) {
            cacheFile.delete()
        }
    }

    suspend fun execute() {
        progress.showMessage(strings[3] + item.settings.name + " " + item.settings.build, false)
        val file = File(item.installPath)
        VX.j.b(strings[8] + item + strings[2] + file + strings[7] + item.describe())
        // A missing install file ends the task after logging, without unpacking, running action or
        // cleaning up.
        if (!file.exists()) {
            VX.j.c("${strings[4]}$file${strings[1]}")
            return
        }
        val extractDir = try {
            ShellInstaller.helper.unpack(file, false)
        } catch (e: Throwable) {
            ErrorReporter.fatal(item.settings.nameWithVersion + e.message, e)
        }
        // action runs only after unpacking succeeds, and the two cleanup calls below run only if
        // action returns without throwing.
        action()
        deleteCacheFile()
        cleanAppDir(item.settings, extractDir)
    }
}
