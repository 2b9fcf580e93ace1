/*
 * Decides whether a directory is in use by a running process and, on Windows, moves it aside to a
 * sibling path with a time stamp. relocateDirectory runs an in-use check for each OS and calls
 * fail when that check reports the directory as used. Log and failure texts come from a companion
 * string table that is decoded once when the class loads. The OS checks are separate ifs, so only
 * the Windows branch can return a different File.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class DirectoryGuard {
    /**
     * Drops empty path forms so the process checks get only usable strings; duplicates, such as
     * equal absolute and canonical paths, are kept.
     */
    private fun filterNonEmpty(vararg path: String): List<String> {
        return path.filter { it.isNotEmpty() }
    }
    /**
     * Returns dir unchanged on macOS and Linux when no check fires, and on Windows when skipMoving
     * is true; otherwise it returns the moved location.
     */
    fun relocateDirectory(dir: File, skipMoving: Boolean): File
    {
        if (Settings.getIsMacOs()) {
            if (ProcessRunner.checkCommandPasses(filterNonEmpty(dir.absolutePath, dir.canonicalPath, dir.path))) {
                Logger.info(strings[6]);
                fail(strings[13])
            }
        }

        if (Settings.getIsLinuxOs()) {
            if (ProcessRunner.matchesInstalledFiles(filterNonEmpty(dir.path, dir.canonicalPath, dir.absolutePath)))
            {
                Logger.info(strings[3]);
                fail(strings[15])
            }
        }

        if(Settings.getIsWindowsOs()) {
            // This is a substring match, so a process under any subdirectory of dir also counts as
            // using it.
            val needsRelocation = Registry.getRunningProcessPaths()
                .any { x: String -> x.contains(dir.canonicalPath) }
            if (needsRelocation) {
                Logger.info(strings[3])
                fail(strings[8])
            }

            if (skipMoving) {
                return dir
            }

            // The epoch-millisecond suffix gives each attempt its own target name; a move at t ms
            // appends t after the separator string.
            val targetDirectory = File(dir.canonicalPath + strings[10] + Instant.now().toEpochMilli())
            try {
                dir.moveTo(targetDirectory, false)
            } catch (e: Throwable) {
                Logger.info(strings[5] + dir + strings[9] + targetDirectory + strings[0])
                fail(strings[8])
            }

            return targetDirectory
        }

        return dir;
    }


        companion object {
            private val strings: Array<String>

            // Builds the string table from the packed data in two passes with different keys.
            init {
                // There are sixteen slots, filled in order across both passes. After the first
                // segment, each segment's length is read from the character just before it.
                val decoded = arrayOfNulls<String>(16)
                var index = 0
                var packed = ""
                var length = packed.length
                var subLength = 44
                var offset = -1
                var key = 62
                var secondPass = false
                while (true) {
                    offset++
                    decoded[index++] = decode(key, toCharArray(packed.substring(offset, offset + subLength)))
                    offset += subLength
                    if (offset < length) {
                        subLength = packed[offset].toInt()
                        continue
                    }
                    if (secondPass) {
                        break
                    }
                    packed = ""
                    length = packed.length
                    subLength = 8
                    offset = -1
                    key = 65
                    secondPass = true
                }
                @Suppress("UNCHECKED_CAST")
                strings = decoded as Array<String>
            }

            /**
             * Only a single-character array gets an extra XOR with 11 on its first char before the
             * main decode.
             */
            private fun toCharArray(s: String): CharArray {
                val cr = s.toCharArray()
                if (cr.size < 2) {
                    cr[0] = (cr[0].toInt() xor 11).toChar()
                }
                return cr
            }

            /**
             * Each char is XORed with the pass key combined with a position value that repeats
             * every 7 characters, and the result is interned.
             */
            private fun decode(i: Int, cr: CharArray): String {
                val length: Int = cr.size
                var i2 = 0
                while (i2 < length) {
                    val c = cr[i2].toInt()
                    val ll = when (i2 % 7) {
                        0 -> 72
                        1 -> 122
                        2 -> 123
                        3 -> 111
                        4 -> 37
                        5 -> 63
                        else -> 11
                    }
                    cr[i2] = (c xor (i xor ll)).toChar()
                    i2++
                }
                var str = String(cr)
                return str.intern()
            }
        }
    /**
     * The constructor is private, so no instance can be created outside this class.
     */
    private constructor(){
    }
}
