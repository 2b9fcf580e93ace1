/*
 * Picks the installer implementation that matches the running operating system, and launches
 * external executables that can be found by name. Platform checks run in a fixed order: Windows,
 * then Linux, then Mac. The companion object builds a table of XOR-encoded strings once, when the
 * class is initialised. Both methods depend on that table and on the AppPaths helpers.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.o7

class PlatformServiceFactory private constructor() {

   /**
    * Any OS that fails all three checks throws IllegalStateException, with the first table entry
    * as its message.
    */
   public fun createService(commandLine: LaunchOptions, logFile: File): ToolboxInstaller2 {
      val service: ToolboxInstaller2;
      if (OperatingSystem.isWindows()) {
         service = WindowsStartupInstaller(commandLine, logFile);
      } else if (OperatingSystem.isLinux()) {
         service = LauncherInstaller(commandLine, logFile);
      } else {
         if (!OperatingSystem.isMac()) {
            throw IllegalStateException(strings[0]);
         }

         service = DesktopIntegration(commandLine, logFile);
      }

      return service;
   }

   /**
    * Returns false without launching anything when the executable cannot be found; true only means
    * it was found and the launch call returned.
    */
   public fun runCommand(executable: String, vararg args: String): Boolean {
      val desktopFile: File? = AppPaths.findExecutable(executable);
      if (desktopFile != null) {
         ProcessHelper.runProcessAs(
            desktopFile,
            o7.j(args),
            AppPaths.getAppRootDir()
         );
         return true;
      } else {
         return false;
      }
   }

   companion object {
      private val strings: Array<String>

      init {
         // The string table is stored as two XOR-encoded segments of length-prefixed chunks
         val decoded = arrayOfNulls<String>(5);
         var count = 0;
         var data = "";
         var length: Int = data.length;
         var chunkLength = 10;
         var index = -1;
         var key = 59;
         var lastSegment = false;
         // Each pass decodes the chunk after index; the character right after that chunk gives the
         // next chunk's length; once a segment is used up, the loop moves to the second segment
         // (new key, length 10) once, then stops.
         while (true) {
            index++;
            decoded[count++] = xorTransform(key, toXorChars(data.substring(index, index + chunkLength)));
            index += chunkLength;
            if (index < length) {
               chunkLength = data[index].code;
               continue;
            }
            if (lastSegment) {
               break;
            }
            data = "";
            length = data.length;
            chunkLength = 10;
            index = -1;
            key = 45;
            lastSegment = true;
         }
         strings = decoded as Array<String>;
      }

      /**
       * Single-character chunks get an extra XOR with 21 before the shared transform.
       */
      private fun toXorChars(x: String): CharArray {
         val chars: CharArray = x.toCharArray();
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 21).toChar();
         }
         return chars;
      }

      /**
       * Each character is XORed with k combined with one of seven constants, chosen by position
       * modulo 7; for example, index 8 uses the constant for 1.
       */
      private fun xorTransform(k: Int, x: CharArray): String {
         val i: Int = x.size;

         for (index in 0 until i) {
            val v: Int = x[index].code;
            val o = when (index % 7) {
               0 -> 58;
               1 -> 96;
               2 -> 103;
               3 -> 33;
               4 -> 61;
               5 -> 94;
               else -> 21;
            };
            x[index] = (v xor (k xor o)).toChar();
         }

         return String(x).intern();
      }
   }
}
