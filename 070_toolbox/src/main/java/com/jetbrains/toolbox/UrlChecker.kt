/*
 * Keeps a private table of five strings, built once when the class loads, and offers two
 * operations: starting an executable that DefaultDirs can locate, and choosing a LauncherInstaller
 * subclass from the current Platform flags. The companion init block builds the table by cutting a
 * packed string into chunks, each prefixed by its length, and passing every chunk through
 * toXorChars and then decodeChars. create reads entry 3 of the table for its error message.
 */
package com.jetbrains.toolbox

import java.io.File

class UrlChecker {
    private companion object {
        /**
         * Assigned exactly once, by the companion init block; any index read from it must stay
         * below its size of five.
         */
        private val strings: Array<String>
        @JvmStatic
        private fun toXorChars(s: String): CharArray {
             val cs = s.toCharArray()
             if (cs.size < 2) cs[0] = (cs[0].code xor 40).toChar()
             return cs
        }
        @JvmStatic
        private fun decodeChars(i: Int, cs: CharArray): String {
             var index = 0
             val length = cs.size
             while (length > index) {
                  val c = cs[index]
                  val mask = when (index % 7) {
                       0 -> 1
                       1 -> 109
                       2 -> 106
                       3 -> 102
                       4 -> 82
                       5 -> 37
                       else -> 40
                  }
                  cs[index] = (c.code xor (i xor mask)).toChar()
                  index++
             }
             return String(cs).intern()
        }
        // Decodes the string table used by this class.
        init {
             // Each decoded chunk advances count by one, so there must be no more chunks than
             // these five slots.
             val decoded = arrayOfNulls<String>(5)
             var count = 0
             var data = ""
             var dataLength = "".length
             var chunkLength = 4
             var position = -1
             // Chunks are decoded alternately with key 61 in the outer loop and key 36 in the
             // inner loop. If the first data runs out after a key-61 chunk, the state switches to
             // a second data string whose first chunk length is 10. Running out after a key-36
             // chunk ends the whole loop.
             outer@ while (true) {
                  var key = 61
                  position++
                  var chunk = data.substring(position, position + chunkLength)
                  var pass = -1
                  while (true) {
                       val value = decodeChars(key, toXorChars(chunk))
                       if (pass == 0) {
                            decoded[count++] = value
                            position += chunkLength
                            if (position >= dataLength) {
                                 break@outer
                            }
                            // The character just after a chunk gives the next chunk's length
                            // through its code; a code of 7 means the next seven characters form
                            // one entry.
                            chunkLength = data[position].code
                       } else {
                            decoded[count++] = value
                            position += chunkLength
                            if (position < dataLength) {
                                 chunkLength = data[position].code
                                 continue@outer
                            }
                            data = ""
                            dataLength = "".length
                            chunkLength = 10
                            position = -1
                       }
                       key = 36
                       position++
                       chunk = data.substring(position, position + chunkLength)
                       pass = 0
                  }
             }
             // The cast relies on every slot having been filled by the loop above.
             @Suppress("UNCHECKED_CAST")
             val result = decoded as Array<String>
             strings = result
        }

    }

    /**
     * Returns false, without starting anything, when DefaultDirs finds no such executable.
     * Otherwise it passes the arguments and the app root dir to ProcessRunner.runAsUser and
     * returns true, whatever that call reports.
     */
    fun runExecutable(executable: String, vararg args : String) : Boolean {
        val exe = DefaultDirs.instance.findExecutable(executable)
        if (exe == null) {
            return false
        }

        ProcessRunner.runAsUser(exe, args.toList(), DefaultDirs.instance.getAppRootDir())
        return true
    }

    /**
     * The first matching flag wins, checked in the order Windows, Linux, macOS; if no flag is set,
     * table entry 3 becomes the IllegalStateException message.
     */
    fun create(commandLine: ChannelConfig, logFile: File): LauncherInstaller {
        return when {
            Platform.isWindowsOs -> WindowsInstaller(commandLine, logFile)
            Platform.isLinuxOs -> ToolboxUpdater(commandLine, logFile)
            Platform.isMacOs -> ToolboxInstaller(commandLine, logFile)
            else ->
                throw IllegalStateException(strings[3])
        }
    }
}
