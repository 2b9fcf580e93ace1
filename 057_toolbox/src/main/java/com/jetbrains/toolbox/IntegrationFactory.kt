/*
 * Picks the platform-specific ShellIntegration for the running OS and can launch an executable
 * found through AppPaths. The companion object fills the private string table once, when the class
 * is initialized, and create reads its error message from that table. create checks Windows, then
 * Linux, then Mac.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.pz

class IntegrationFactory private constructor() {
   /**
    * The first OS check that matches wins. If none match, an IllegalStateException is thrown, so
    * callers always get an integration or an exception, never null.
    */
   fun create(commandLine: CommandLine, logFile: File): ShellIntegration {
      if (Settings.isWindows()) {
         return WindowsIntegration(commandLine, logFile)
      } else if (Settings.isLinux()) {
         return LinuxIntegration(commandLine, logFile)
      } else if (Settings.isMac()) {
         return MacIntegration(commandLine, logFile)
      } else {
         throw IllegalStateException(strings[3])
      }
   }

   /**
    * Returns false without running anything when AppPaths.findExecutable yields null. Otherwise it
    * passes the vararg array and AppPaths.getParentDir() to ProcessRunner.executeAs and returns
    * true once that call returns, without checking what the process did.
    */
   fun runExecutable(executable: String, vararg args: String): Boolean {
      val executableFile: File? = AppPaths.findExecutable(executable);
      if (executableFile != null) {
         ProcessRunner.executeAs(executableFile, pz.j(args), AppPaths.getParentDir())
         return true
      } else {
         return false
      }
   }

   companion object {
      private val strings: Array<String>

      // Decodes the string table of this class.
      init {
         val decoded = arrayOfNulls<String>(5)
         var count = 0
         var encoded = ""
         var length = encoded.length
         // This is the length of the first entry. Each later length is read from the character
         // that follows the previous entry.
         var chunk = '\u000b'.code
         var position = -1
         var key = 49
         var secondPart = false
         // Each pass decodes one entry. When the first section ends, the loop switches to a second
         // section with its own key and first length. It stops at the end of that second section.
         while (true) {
            position++
            decoded[count++] = decodeChars(key, prepareChars(encoded.substring(position, position + chunk)))
            position += chunk
            if (position < length) {
               chunk = encoded[position].code
               continue
            }
            if (secondPart) {
               break
            }
            encoded = ""
            length = encoded.length
            chunk = '\n'.code
            position = -1
            key = 76
            secondPart = true
         }
         @Suppress("UNCHECKED_CAST")
         val table = decoded as Array<String>
         strings = table
      }

      private fun prepareChars(value: String): CharArray {
         val chars = value.toCharArray()
         // Single-character entries get one extra XOR before the common per-index pass.
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4a).toChar()
         }
         return chars
      }

      private fun decodeChars(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            // The mask repeats every 7 characters and is XORed with the section key. For example,
            // index 8 uses the mask for index 1, which is 28.
            val mask = when (index % 7) {
               0 -> 110
               1 -> 28
               2 -> 101
               3 -> 104
               4 -> 62
               5 -> 57
               else -> 74
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
         }
         // Interning makes equal decoded strings share one instance.
         return String(chars).intern()
      }
   }
}
