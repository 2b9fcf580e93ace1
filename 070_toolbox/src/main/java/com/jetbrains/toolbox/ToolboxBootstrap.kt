/*
 * Registers a desktop entry for the tools directory and then refreshes the desktop database.
 * initialize copies a bundled resource to the cache file path of DesktopEntryChannel and makes
 * sure the tools directory exists. It then calls setUpEnvironment with minimized set to false, and
 * calls clear on the channel last. setUpEnvironment builds a path, a fixed environment map and
 * extra entries, hands them to writeDesktopEntry, and then runs the located executable with a
 * timeout. Every literal comes from the shared strings table, which the companion fills once when
 * the class is loaded.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.kotlin.Logger

class ToolboxBootstrap private constructor() {
    fun setUpEnvironment(
        dir: File,
        minimized: Boolean,
    ) {
        val desktopFilePath = File(dir, strings[28]).absolutePath
        // An environment variable, when set, replaces the binaries directory as the base; the
        // minimized flag only picks which suffix is appended to it.
        val path =
            (System.getenv(strings[39]) ?: DefaultDirs.instance.getBinariesDir().absolutePath) +
                if (minimized) {
                    strings[17]
                } else {
                    strings[34]
                }
        val localDataPath = DefaultDirs.instance.getLocalDataDir().resolvePath(strings[33]).absolutePath
        val environment =
            mapOf(
                strings[1] to localDataPath,
                strings[35] to path,
                strings[42] to strings[43],
                strings[10] to strings[41],
                strings[26] to strings[25],
                strings[36] to strings[3],
                strings[18] to strings[31],
                strings[30] to strings[11],
                strings[5] to strings[19],
                strings[13] to strings[37],
            )
        // Kept mutable, unlike environment, and passed to writeDesktopEntry as a separate
        // argument.
        val extraEntries =
            mutableMapOf(
                strings[2] to strings[6],
                strings[15] to strings[0],
                strings[20] to strings[38],
                strings[7] to strings[12],
            )
        DesktopEntryChannel.instance.writeDesktopEntry(desktopFilePath, environment, extraEntries)
        Logger.info(strings[9] + desktopFilePath)
        Logger.info(strings[24])
        // Any Throwable here, including a failure to locate or run the tool, is logged and
        // swallowed, so the desktop entry written above stays in place.
        try {
            val updateDesktopDatabaseExecutable = DefaultDirs.instance.findExecutable(strings[32])
            if (updateDesktopDatabaseExecutable == null) {
                failWithAll(strings[21])
            }
            ProcessRunner.runWithTimeout(
                updateDesktopDatabaseExecutable,
                listOf(strings[4], strings[40], strings[23]),
            )
        } catch (e: Throwable) {
            Logger.error(e, strings[8])
        }
    }

    fun initialize() {
        val desktopCacheFile = File(DesktopEntryChannel.instance.getCacheFilePath())
        try {
            // use closes both streams even when the copy fails; a failure is only logged, so
            // start-up still goes on to the directory and desktop entry steps.
            javaClass.getResourceAsStream(strings[14]).use { `is` ->
                FileOutputStream(desktopCacheFile).use { os ->
                    `is`.copyTo(os)
                }
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[27])
        }

        val toolsDir = DefaultDirs.instance.getToolsDir()
        if (!toolsDir.exists()) {
            toolsDir.mkdirs()
        }

        // clear on the channel is called only after setUpEnvironment has returned.
        setUpEnvironment(toolsDir, false)
        DesktopEntryChannel.instance.clear()
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table from two packed, length-prefixed segments.
        init {
            val result = arrayOfNulls<String>(44)
            var index = 0
            var data = ""
            var length = "".length
            var chunk = 2
            var position = -1
            var key = 48
            var secondSegment = false
            // Each pass decodes one chunk and then reads the character after it as the length of
            // the next chunk. When a segment runs out, the loop switches once to the second
            // segment with chunk 7 and key 32, and it stops at the end of that segment.
            while (true) {
                position++
                result[index++] = decode(key, toChars(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (secondSegment) {
                    break
                }
                data = ""
                length = "".length
                chunk = 7
                position = -1
                key = 32
                secondSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character chunk is also XORed with 6 before decode sees it.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decode(
            key: Int,
            chars: CharArray,
        ): String {
            // Each char is XORed with key xor a mask that repeats every seven positions; for key
            // 48 at index 8, 8 % 7 is 1, so the mask is 71, and 48 xor 71 gives 119.
            for (i in chars.indices) {
                val mask =
                    when (i % 7) {
                        0 -> 10
                        1 -> 71
                        2 -> 71
                        3 -> 38
                        4 -> 95
                        5 -> 3
                        else -> 6
                    }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
