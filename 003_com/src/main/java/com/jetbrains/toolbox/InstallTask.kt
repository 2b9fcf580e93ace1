/*
 * Handles one InstalledApp: installFromFile sets the progress title, logs the request and stops
 * quietly if the file at installPath is missing. Otherwise it resolves that path through
 * FileRemover.sanitizer, runs the onDone callback, deletes the request's own file, then
 * recursively deletes the resolved directory. A resolution error goes to fail together with the
 * product's short name, and deleteOrFail calls fail if the resolved directory does not exist. The
 * companion also offers canWriteTo, which decides per platform whether the install location may be
 * written, plus three decoded string tables used for titles, log lines and failure messages.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class InstallTask(
    private val request: InstalledApp,
    private val onDone: () -> Unit,
    private val task: ProgressController
) {

    companion object FileAccess {
        private val strings = decodeStrings()

        private val accessStrings = decodeAccessStrings()

        /**
         * Apps that are not detected always pass. On Windows a non-null buildVersion passes; with
         * a null buildVersion the remaining branches are tested, and a Windows-only host reaches
         * else and gets false. On Mac the answer is always true. On Linux both the install path
         * and its parent directory must be writable.
         */
        fun canWriteTo(app: InstalledApp): Boolean {
            if (app.isNotDetected) return true

            val okToPlay = when {
                PlatformInfo.isWindows && app.buildVersion != null -> {
                    true
                }

                PlatformInfo.isMac ->
                    true

                PlatformInfo.isLinux -> {
                    val realParentDir = File(app.installPath)
                    // This calls parentFile without a null check, so the path needs a parent
                    // component.
                    realParentDir.canWrite() && realParentDir.parentFile.canWrite()
                }

                else -> {
                    false
                }
            }
            return okToPlay
        }

        private fun deleteOrFail(
            product: ProductInfo2,
            parentInstallDirName: String
        ) {
            val file = File(parentInstallDirName)
            // The message joins the product name between two decoded access strings.
            if (!file.exists()) fail("${accessStrings[0]}${product.name}${accessStrings[2]}")
            FileUtils.deleteRecursively(file)
        }

        // Decodes the encrypted string table: two blocks of chunks, each later chunk prefixed by its length
        private fun decodeStrings(): Array<String> {
            // Nine slots are shared by both blocks, and the second block continues at the index
            // where the first stopped.
            val table = Array(9) { "" }
            var index = 0
            for ((data, firstLength, key) in listOf(Triple("", 6, 14), Triple("", 14, 124))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[index++] = decrypt(key, unmask(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].code
                    pos++
                }
            }
            return table
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 10
                    1 -> 21
                    2 -> 109
                    3 -> 109
                    4 -> 1
                    5 -> 63
                    else -> 49
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Decodes the encrypted string table of the file checks: one block of length-prefixed chunks
        private fun decodeAccessStrings(): Array<String> {
            // A single block with the fixed key 38; its first chunk is 32 characters long and each
            // later chunk is preceded by its length.
            val table = Array(3) { "" }
            var index = 0
            val data = ""
            var length = 32
            var pos = 0
            while (true) {
                table[index++] = decryptAccess(38, unmaskAccess(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) break
                length = data[pos].code
                pos++
            }
            return table
        }

        private fun unmaskAccess(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decryptAccess(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 44
                    1 -> 52
                    2 -> 74
                    3 -> 6
                    4 -> 51
                    5 -> 76
                    else -> 84
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun installFromFile() {
        // The title is the decoded prefix followed by the settings prefix, a space and the display
        // name; false is passed as the second argument.
        task.setTitle("${strings[5]}${request.settings.prefix} ${request.settings.displayName}", false)

        val fullPathToTarball = request.installPath
        W7.i.b("${strings[3]}$request${strings[0]}$fullPathToTarball${strings[4]}${request.describe()}")

        // A missing file only logs and returns, so onDone is not called and nothing is deleted.
        if (!File(fullPathToTarball).exists()) {
            W7.i.c("${strings[8]}$fullPathToTarball${strings[7]}")
            return
        }
        val installDir = try {
            // The path is resolved with false as its second argument, and any Throwable from this
            // call is handed to fail.
            FileRemover.sanitizer.resolvePath(fullPathToTarball, false)
        } catch (e: Throwable) {
            fail(request.settings.shortName + e.message, e)
        }
        // onDone runs before both deletions, so it still sees the request file and the directory
        // in place.
        onDone()
        deleteRequestFile()
        // The directory removed here is the one resolved from the path, not installPath itself.
        deleteOrFail(request.settings, installDir)
    }

    private fun deleteRequestFile() {
        // An absent file is skipped, and the result of delete is ignored.
        val f = request.resolveFile()
        if (f.exists()) {
            f.delete()
        }
    }
}
