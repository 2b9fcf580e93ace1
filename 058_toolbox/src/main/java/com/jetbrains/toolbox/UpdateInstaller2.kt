/*
 * Removes an installed app and cleans up after it. It reports progress through the task, checks
 * that the install path exists, runs the uninstaller, calls onDone, then deletes the downloaded
 * file and the path the uninstaller returned. When the install path is missing, it returns early
 * without calling onDone or deleting anything. The companion object decides per platform whether
 * installing is allowed. It also holds the decoded string tables used to build log and error
 * messages.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class UpdateInstaller2(
    private val target: ProductDescriptor,
    private val onDone: () -> Unit,
    private val reporter: DownloadTask
) {

    fun install() {
        // The label is set before any check, so it shows even when the install path later turns
        // out to be missing.
        reporter.updateLabel(
            strings[0] + target.raw.displayName + " " + target.raw.versionText, false
        )

        val installPath = target.installPath
        W7.i.b(strings[6] + target + strings[3] + installPath + strings[1] + target.toDebugString())

        // A missing install path is only logged: no uninstall, no onDone call and no cleanup
        // follow.
        if (!File(installPath).exists()) {
            W7.i.c(strings[4] + installPath + strings[7])
            return
        }

        // Catches Throwable, not only Exception, so errors raised during uninstall also go to
        // fail, with the app's error prefix placed before the message.
        val leftoverPath = try {
            Uninstaller.helper.uninstall(installPath, false)
        } catch (e: Throwable) {
            fail(target.raw.errorPrefix + e.message, e)
        }

        // Runs only after a successful uninstall and before cleanup, so onDone has already been
        // called if either deletion below fails.
        onDone()

        this.deleteDownloadedFile();
        // This overload fails when the leftover path does not exist, so cleanup of that path is
        // not silently skipped.
        InstallPermissions.deleteFile(target.raw, leftoverPath)
    }

    private fun deleteDownloadedFile() {
        // Only an existing file is deleted, so a download that is already gone is not an error.
        val file = this.target.resolveFile()
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Checks whether an app can be installed on this platform and removes
     * files left after uninstalling.
     */
    companion object InstallPermissions {
        private val strings: Array<String>
        private val permissionStrings: Array<String>

        // Decode the obfuscated string tables.
        init {
            val decoded = arrayOfNulls<String>(9)
            var index = 0
            var data = ""
            var length = data.length
            var size = 9
            var key = 89
            var pos = -1
            var lastSegment = false
            while (true) {
                pos++
                decoded[index++] = installerDecode(key, installerChars(data.substring(pos, pos + size)))
                pos += size
                if (pos < length) {
                    size = data[pos].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = data.length
                size = 14
                key = 36
                pos = -1
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>

            // The second table is filled by a simpler loop: one pass with a fixed key of 11 that
            // stops once the position reaches the end of the data.
            val permissionDecoded = arrayOfNulls<String>(3)
            var permissionIndex = 0
            val permissionData = ""
            val permissionLength = permissionData.length
            var permissionSize = 4
            var permissionPos = -1
            while (true) {
                permissionPos++
                permissionDecoded[permissionIndex++] = permissionDecode(
                    11,
                    permissionChars(permissionData.substring(permissionPos, permissionPos + permissionSize))
                )
                permissionPos += permissionSize
                if (permissionPos >= permissionLength) {
                    break
                }
                permissionSize = permissionData[permissionPos].code
            }
            @Suppress("UNCHECKED_CAST")
            permissionStrings = permissionDecoded as Array<String>
        }

        /**
         * Returns whether the given app can be installed on this platform.
         * On Linux this needs write access to the install path and its parent.
         */
        fun canInstall(props: ProductDescriptor): Boolean {
            // Because && binds tighter than ||, this returns true for a missing app, on Windows
            // only when a branch is set, and on Mac for any app. For example, Windows with a null
            // branch falls through and, not being Linux, returns false.
            if (props.isMissing() || PlatformInfo.PlatformSingleton.isWindows() && props.branch != null || PlatformInfo.PlatformSingleton.isMac()) {
                return true
            }

            if (PlatformInfo.PlatformSingleton.isLinux()) {
                val inst = File(props.installPath)
                // Both the install directory and its parent must be writable, so a writable
                // directory under a read-only parent yields false.
                return inst.canWrite() && inst.parentFile.canWrite()
            }

            return false
        }

        /**
         * Deletes the file at [installPath], failing if it does not exist.
         */
        private fun deleteFile(props: ProductEntry, installPath: String) {
            val inst = File(installPath)

            if (!inst.exists()) {
                fail(permissionStrings[2] + props.name + permissionStrings[1])
            }

            // Passes the File on to the deleteFile overload that takes a File.
            deleteFile(inst)
        }

        private fun installerChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x2c).toChar()
            }
            return cs
        }

        /**
         * XORs each character with the key combined with a seven-position repeating mask, then
         * interns the string; permissionDecode works the same way with its own mask.
         */
        private fun installerDecode(i: Int, cs: CharArray): String {
            val length = cs.size
            for (it in 0..<length) {
                val c = cs[it]
                val i7 = when (it % 7) {
                    0 -> 89
                    1 -> 118
                    2 -> 39
                    3 -> 45
                    4 -> 59
                    5 -> 12
                    else -> 44
                }
                cs[it] = (c.code xor (i xor i7)).toChar()
            }
            return String(cs).intern()
        }

        private fun permissionChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // A one-character segment gets an extra XOR before decoding, as in installerChars
                // but with a different value.
                cs[0] = (cs[0].code xor 0x62).toChar()
            }
            return cs
        }

        private fun permissionDecode(i: Int, cs: CharArray): String {
            val length = cs.size
            for (it in 0..<length) {
                val c = cs[it]
                val i7 = when (it % 7) {
                    0 -> 94
                    1 -> 103
                    2 -> 5
                    3 -> 35
                    4 -> 53
                    5 -> 111
                    else -> 98
                }
                cs[it] = (c.code xor (i xor i7)).toChar()
            }
            return String(cs).intern()
        }
    }
}
