/*
 * Deletes an installed application's files while reporting progress on a task handle. install()
 * checks that the install path exists and resolves it through ApplicationInstaller.pathGuard. It
 * then runs the callback, deletes the app's resolved download file and recursively deletes the
 * resolved path. The InstallPermissions companion decides, per platform, whether an app may be
 * changed, and holds two separately built string tables. The callback runs only after resolution
 * succeeds and before anything is removed.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class UpdateInstaller(private val app: InstalledApp,
                      private val callback: () -> Unit,
                      private val item: TaskHandle) {

    fun install() {

        val product = app.manifest
        // The message joins a table prefix, the label and the display name; false is passed as the
        // second argument.
        item.updateMessage(strings[5] + product.label + " " + product.displayName, false)

        val path = app.installPath

        Logger.b(strings[1] + app + strings[3] + path + strings[4] + app.describe())

        val file = File(path)
        // A missing path only logs and returns, so neither the callback nor any deletion happens.
        if (!file.exists()) {
            Logger.c(strings[2] + path + strings[7])
            return
        }

        // Any Throwable from resolvePath, errors included, goes to throwWrapped with the product
        // heading prefixed to its message.
        val resolved = try {
            ApplicationInstaller.pathGuard.resolvePath(path, false)
        } catch (th: Throwable) {
            throwWrapped(product.heading + th.message, th)
        }

        callback()
        deleteDownload()

        // Removes the resolved path, not the raw install path, and fails through throwWrapped if
        // it has vanished by now.
        removeFile(
            product,
            resolved
        )
    }

    private fun deleteDownload() {
        // The delete result is ignored, so a file that cannot be removed is skipped silently.
        val file = app.resolveFile()
        if (file.exists()) {
            file.delete()
        }
    }

    companion object InstallPermissions {

        /**
         * Installed apps always pass. Otherwise Windows needs a non-null build and macOS always
         * passes. Linux needs write access to both the target and its parent: a writable target
         * under a read-only parent gives false. Any other platform gives false.
         */
        fun canInstall(app: InstalledApp): Boolean {
            if (app.isInstalled) return true
            return when {
                PlatformInfo.isWindows && app.build != null -> true
                PlatformInfo.isMac -> true
                PlatformInfo.isLinux -> {
                    val targetFile = File(app.installPath)
                    targetFile.canWrite() && targetFile.parentFile.canWrite()
                }
                else -> false
            }
        }

        private fun removeFile(descriptor: ProductDescriptor, path: String) {
            val f = File(path)
            if (!f.exists()) {
                throwWrapped(permissionStrings[1] + descriptor.id + permissionStrings[0])
            } else {
                // Reached only when the path still exists; deleteRecursively does the whole
                // removal.
                deleteRecursively(f)
            }
        }

        /**
         * Both tables are built at companion initialization, in declaration order, before
         * install() can use them.
         */
        private val strings: Array<String> = buildStrings()
        private val permissionStrings: Array<String> = buildPermissionStrings()

        // Decodes the string table used by the installer
        private fun buildStrings(): Array<String> {
            // Nine slots, the first source with key 3, then the second with key 100.
            val result = Array(9) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '\u0004'
            var pos = -1
            data@ while (true) {
                var key = 3
                pos++
                var chunk = encoded.substring(pos, pos + chunkLength.code)
                var phase = -1
                while (true) {
                    val decoded = decodeString(key, toXorChars(chunk))
                    if (phase == 0) {
                        result[count++] = decoded
                        pos += chunkLength.code
                        if (pos >= length) {
                            return result
                        }
                        chunkLength = encoded[pos]
                    } else {
                        result[count++] = decoded
                        pos += chunkLength.code
                        if (pos < length) {
                            chunkLength = encoded[pos]
                            continue@data
                        }
                        encoded = ""
                        length = encoded.length
                        chunkLength = '\u000E'
                        pos = -1
                    }
                    key = 100
                    pos++
                    chunk = encoded.substring(pos, pos + chunkLength.code)
                    phase = 0
                }
            }
        }
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor '\u0001'.code).toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                val length = chars.size
                if (length <= index) break
                val c = chars[index]
                val mask = when (index % 7) {
                    0 -> 'h'
                    1 -> '\u0007'
                    2 -> '{'
                    3 -> 'u'
                    4 -> 'j'
                    5 -> 'z'
                    else -> '\u0001'
                }
                chars[index] = (c.code xor (key xor mask.code)).toChar()
                index++
            }
            return java.lang.String(chars).intern();
        }

        // Decodes the string table used by the permission checks
        private fun buildPermissionStrings(): Array<String> {
            // One source and a fixed key of 126. Each pass decodes one length-prefixed chunk, and
            // the loop stops once pos reaches the end.
            val result = Array(3) { "" }
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\u000F'
            var pos = -1
            while (true) {
                pos++
                val decoded = decodePermissionString(126, permissionXorChars(encoded.substring(pos, pos + chunkLength.code)))
                result[count++] = decoded
                pos += chunkLength.code
                if (pos >= length) {
                    break
                }
                chunkLength = encoded[pos]
            }
            return result
        }
        private fun permissionXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk here is first XORed with 'U'.
                chars[0] = (chars[0].code xor 'U'.code).toChar()
            }
            return chars
        }
        private fun decodePermissionString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                val length = chars.size
                if (length <= index) break
                val c = chars[index]
                // The mask repeats every 7 positions; it is combined with key 126 for each char.
                val mask = when (index % 7) {
                    0 -> 'C'
                    1 -> 'L'
                    2 -> 'm'
                    3 -> '9'
                    4 -> '\u001C'
                    5 -> '\r'
                    else -> 'U'
                }
                chars[index] = (c.code xor (key xor mask.code)).toChar()
                index++
            }
            return java.lang.String(chars).intern();
        }
    }
}
