/*
 * Uninstalls an item by labelling the task and logging, then stopping early if the install path
 * does not exist. Otherwise it moves the install directory aside through PathGuard and calls
 * onFinished. After that it deletes the item's resolved file and recursively deletes the moved
 * copy through the shared PermissionChecker. Because onFinished runs right after the move, the
 * caller is notified while the cleanup deletes are still to come.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class UpdateInstaller2(private val item: AppItem, private val onFinished: () -> Unit, private val task: DownloadTask) {
    fun install() {
        // The task's target text is built from a table prefix plus the source's display name and
        // details.
        task.setTarget(strings[1] + item.getSource().getDisplayName() + " " + item.getSource().getDetails(), false)
        val installPath = item.getInstallPath()
        W7.i.b(strings[0] + item + strings[6] + installPath + strings[2] + item.describe())
        // When the install path is missing, this logs and returns without calling onFinished or
        // deleting anything.
        if (!File(installPath).exists()) {
            W7.i.c(strings[7] + installPath + strings[3])
            return
        }

        // Any Throwable from the move becomes a message made of the source's error prefix plus the
        // throwable's message, passed to wrapError together with the cause.
        val movedPath = try {
            PathGuard.moveAside(installPath, false)
        } catch (throwable: Throwable) {
            val sb = StringBuilder()
            sb.append(item.getSource().getErrorPrefix())
            sb.append(throwable.message)
            wrapError(sb.toString(), throwable)
        }
        onFinished()
        deleteArchive()
        // The moved path, not the original one, is deleted, and the source serves as the id whose
        // name appears in deleteFile's error text.
        permissionChecker.deleteFile(item.getSource(), movedPath)
    }

    /**
     * Deletes the item's resolved file only if it exists and ignores delete's boolean result.
     */
    private fun deleteArchive() {
        val file = item.resolveFile()
        if (file.exists()) {
            file.delete()
        }
    }

    companion object {
        private val strings: Array<String>

        /**
         * Two-block decoding, as in the other classes, with key 108 and first length 9, then key
         * 44 and first length 28.
         */
        init {
            val decoded = arrayOfNulls<String>(9)
            var count = 0
            var data = ""
            var length = data.length
            var partLength = 9
            var index = -1
            var key = 108
            var lastBlock = false
            while (true) {
                index++
                decoded[count++] = decodeString(key, toXorChars(data.substring(index, index + partLength)))
                index += partLength
                if (index < length) {
                    partLength = data[index].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                // The second block is decoded with its own key.
                lastBlock = true
                data = ""
                length = data.length
                partLength = 28
                index = -1
                key = 44
            }
            strings = decoded as Array<String>
        }

        /**
         * One PermissionChecker shared by every installer, exposed to Java as a static field.
         */
        @JvmField
        val permissionChecker = PermissionChecker()

        private fun toXorChars(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 104).toChar()
            }
            return charArray
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index: Int
            index = 0
            while (index < chars.size) {
                chars[index] = (chars[index].code xor (key xor (when (index % 7) {
                    0 -> 44
                    1 -> 11
                    2 -> 126
                    3 -> 18
                    4 -> 74
                    5 -> 85
                    else -> 104
                }))).toChar()
                ++index
            }
            return String(chars).intern()
        }
    }
}
