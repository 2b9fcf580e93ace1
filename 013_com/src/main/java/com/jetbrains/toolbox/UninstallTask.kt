/*
 * Uninstalls an InstalledTool: it reports progress through the DownloadTask, requires the tool's
 * location to exist, then chooses a removal route by enabled state and platform. Enabled tools are
 * handled per platform: Windows runs the tool's description as a command, macOS runs an external
 * process with a script fallback, and Linux deletes the tool path. Each of these returns early.
 * Tools that are not enabled have their location deleted instead. All message text comes from a
 * masked string table decoded once when the companion object loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.Za.ZVk

class UninstallTask(private val context: InstalledTool,
                           private val reporter: DownloadTask) {
    fun run() {
        reporter.startFrom(strings[11]+context.info.name)

        val locationPath = context.location.path
        // The location must exist on disk. Otherwise throwAll is called with the tool id.
        locationPath.takeIf { File(it).exists() }
            ?: throwAll(strings[12] + context.info.id + strings[13])

        val removePath = try {
            // backupFile returns the path unchanged, so removePath equals locationPath.
            backupFile(locationPath, context.isEnabled)
        } catch (e: Throwable) {
            throwAll(context.info.updateChannel + e.message)
        }

        if (context.isEnabled) {
            // Without a description, Windows only logs here. No later branch matches, so the flow
            // reaches the final throwAll.
            if (PlatformInfo.isWindows() && context.description == null) {
                ZVk.Zd.Zc(strings[1] + context.directory)
            }

            val commandOrRemovePath = context.description
            if (PlatformInfo.isWindows() && commandOrRemovePath != null) {
                try {
                    // Runs the description as an executable with no arguments. A failure is only
                    // logged, and the method returns without deleting removePath.
                    ProcessFileManager.runWithTimeout(File(commandOrRemovePath), emptyList<String>())
                } catch (e: Throwable) {
                    ZVk.Zd.Zc(e, strings[19] + e.message)
                }
                return
            }

            val path = context.path
            if (PlatformInfo.isMac()) {
                try {
                    // Both macOS attempts log their errors instead of rethrowing, and neither
                    // touches removePath.
                    ProcessFileManager.runWithTimeout(File(strings[2]), listOf(strings[3], path))
                } catch (e: Throwable) {
                    ZVk.Zd.Za(e, strings[6] + path + strings[17] + e.message)

                    // Paths with quotes or backslashes are not put into the fallback script
                    if (path.contains('\\') || path.contains('\'') || path.contains('"')) {
                        ZVk.Zd.Zc(strings[4] + path + strings[18])
                    } else try {
                        val openCommand = strings[10] + path + ""
                        val script = "${strings[9]}${openCommand}${strings[15]}"
                        ProcessFileManager.runWithTimeout(File(strings[0]), listOf(strings[8], script))
                    } catch (e: Throwable) {
                        ZVk.Zd.Zc(e, strings[7] + path + strings[21] + e.message)
                    }
                }
                return
            }

            if (PlatformInfo.isLinux()) {
                // Linux deletes context.path, not removePath.
                FileUtils.delete(File(path))
                return
            }

            throwAll(context.info.updateChannel + strings[20])
        }

        try {
            FileUtils.delete(File(removePath))
        } catch (e: Throwable) {
            // Fall back to removing the parent directory when nothing else is left in it
            val dir = File(removePath).parentFile
            val files = dir.list()
            // File.list returns null when the parent is not a readable directory, and that case
            // also deletes the parent.
            if (files.isNullOrEmpty()) {
                FileUtils.delete(dir)
            }
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        fun backupFile(path: String, enabled: Boolean): String = path

        // Strings are kept XOR-masked in two packed literals made of length-prefixed segments
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(22)
            var count = 0
            // Each triple holds a packed literal, the length of its first segment and its XOR key.
            // Results fill the 22 slots in order across both literals.
            for ((packed, firstLength, key) in listOf(Triple("", 18, 82), Triple("", 66, 72))) {
                var start = 0
                var length = firstLength
                while (true) {
                    result[count++] = unmask(key, flipSingle(packed.substring(start, start + length)))
                    start += length
                    if (start >= packed.length) break
                    // After the first segment, one char gives the next segment's length. With
                    // firstLength 18, the char at index 18 is that length and the segment starts
                    // at 19.
                    length = packed[start].code
                    start++
                }
            }
            return result as Array<String>
        }

        private fun flipSingle(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-character segments carry an extra 0x20 mask
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every 7 chars, so index 8 uses salt 11 like index 1. The key is
                // XORed with the salt before masking each char.
                val salt = when (i % 7) {
                    0 -> 103
                    1 -> 11
                    2 -> 125
                    3 -> 61
                    4 -> 52
                    5 -> 59
                    else -> 32
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
