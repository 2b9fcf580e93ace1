/*
 * Installs and integrates the app on Windows. An install copies the app root directory into a
 * staging folder next to the target under the roaming directory. It then swaps the staging folder
 * in, keeping the old copy aside so a failed swap can be rolled back. Other overrides create or
 * remove the desktop shortcut, registry entries and URL scheme, and open URLs through an external
 * command. Every message and name comes from a string table decoded at class initialisation.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.b.VX

class WindowsStartupInstaller(commandLine: LaunchOptions, logFile: File) : ToolboxInstaller2(commandLine, logFile) {
   companion object {
      /**
       * Filled once from 43 decoded chunks; members read fixed indexes, so entry order matters.
       */
      private val strings23: Array<String>

      init {
         // The string table is stored as two XOR-encoded segments of length-prefixed chunks
         val decoded = arrayOfNulls<String>(43);
         var count = 0;
         var data = "";
         var length: Int = data.length;
         var chunkLength = 9;
         var index = -1;
         var key = 30;
         var lastSegment = false;
         // Same chunk-decoding loop as the factory, with keys 30 then 21 and starting chunk
         // lengths 9 then 8.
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
            chunkLength = 8;
            index = -1;
            key = 21;
            lastSegment = true;
         }
         strings23 = decoded as Array<String>;
      }

      private fun toXorChars(x: String): CharArray {
         val chars: CharArray = x.toCharArray();
         // Single-character chunks get an extra XOR with 77.
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 77).toChar();
         }
         return chars;
      }

      private fun xorTransform(k: Int, x: CharArray): String {
         val i: Int = x.size;

         for (index in 0 until i) {
            val v: Int = x[index].code;
            val o = when (index % 7) {
               0 -> 30
               1 -> 57
               2 -> 40
               3 -> 2
               4 -> 25
               5 -> 118
               else -> 77
            };
            x[index] = (v xor (k xor o)).toChar();
         }

         return String(x).intern();
      }
   }

   /**
    * installTarget is not used; the target always comes from getTargetFile. runInstaller runs
    * whether or not the swap succeeded and is told the outcome; the failure report comes only
    * after it.
    */
   override fun installFromPath(installTarget: String) {
      var success: Boolean
      try {
         this.replaceBinary(this.getTargetFile());
         success = true;
      } catch (e: Throwable) {
         VX.j.d(e, strings23[22] + e.message);
         success = false;
      }

      this.runInstaller(this.getTargetFile(), success);
      if (!success) {
         ErrorReporter.fail(strings23[36]);
      }
   }

   private fun getTargetFile(): File {
      return FileUtils.resolveChild(AppPaths.getRoamingDir(), strings23[24]);
   }

   public override fun uninstall() {
      ExecutableInspector.deleteDesktopShortcut();
      ExecutableInspector.clearRegistryValue();
      ExecutableInspector.unregisterUrlScheme(strings23[0]);
      ExecutableInspector.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings23[10]);
      ExecutableInspector.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings23[32]);
   }

   /**
    * Managed channels skip all of this, including the autostart setting.
    */
   public override fun applyStartupSetting(runOnStartup: Boolean) {
      if (!this.getChannel().isManaged()) {
         ExecutableInspector.createDesktopShortcut();
         ExecutableInspector.setRegistryValue(strings23[5], OperatingSystem.getHomeDirectory());
         this.setAutoStart(runOnStartup);
      }
   }

   /**
    * When enabled, the registry path is updated; the method returns early only if
    * Environment.getName() is non-null. Otherwise it falls through and clears the registry value,
    * which is also the only action when disabled.
    */
   public override fun setAutoStart(enabled: Boolean) {
      val name: String? = Environment.getName();
      if (enabled) {
         ExecutableInspector.updateRegistryPath();
         if (name != null) {
            return;
         }
      }

      ExecutableInspector.clearRegistryValue();
   }

   /**
    * If the helper executable is missing, it only logs; otherwise the canonical form of filename
    * is passed to revealInExplorer.
    */
   public override fun registerPath(filename: String) {
      if (AppPaths.findExecutable(strings23[11]) == null) {
         VX.j.c(strings23[1]);
      } else {
         val pathToRegister: String = File(filename).getCanonicalPath();
         ExecutableInspector.revealInExplorer(pathToRegister);
      }
   }

   /**
    * The URL is wrapped in a closing quote. The fallback to the base implementation runs only when
    * runCommand cannot find its executable.
    */
   public override fun checkUrl(url: String) {
      val opened: Boolean = ToolboxInstaller2.helper.runCommand(
         strings23[18],
         strings23[29],
         strings23[27] + url + '"'
      );
      if (!opened) {
         VX.j.b(strings23[25] + url + strings23[16]);
         super.checkUrl(url);
      }
   }

   public override fun getAppName(): String {
      return strings23[20];
   }

   /**
    * settingsManager is not used.
    */
   public override fun createUpdater(channelSettings: SettingsStore, settingsManager: Downloader): ItemParser {
      return LinkSyncChannel(strings23[23], channelSettings);
   }

   /**
    * Order matters: clear the stale backup (prev), clear the stale staging folder (output), copy
    * the app root into staging, move bin aside to prev, move staging into bin, then delete prev.
    */
   private fun replaceBinary(bin: File): Boolean {
      val name: String? = Environment.getName();
      val path: String = bin.getAbsolutePath();
      VX.j.b(strings23[2] + AppPaths.getAppRootDir() + strings23[38] + path);

      val output: File = File(path + strings23[6]);
      val prev: File = File(path + strings23[40]);
      if (prev.exists()) {
         VX.j.b(strings23[41] + prev.getAbsolutePath() + strings23[9]);
         val message: String = strings23[35];

         try {
            FileUtils.deleteRecursively(prev);
         } catch (e: Throwable) {
            ErrorReporter.fail(message + strings23[30] + e.message, e);
         }
      }

      var message: String = strings23[21];

      try {
         // mkdirs followed by a delete leaves prev's parent directories in place but prev itself
         // absent, so the later move into prev has a parent to land in.
         prev.mkdirs();
         FileUtils.deleteRecursively(prev);
      } catch (e: Throwable) {
         ErrorReporter.fail(message + strings23[12] + e.message, e);
      }

      if (output.exists()) {
         VX.j.b(strings23[39] + output.getAbsolutePath() + strings23[33]);
         message = strings23[21];

         try {
            FileUtils.deleteRecursively(output);
         } catch (e: Throwable) {
            ErrorReporter.fail(message + strings23[12] + e.message, e);
         }
      }

      message = strings23[21];

      try {
         FileUtils.copyTree(AppPaths.getAppRootDir(), output);
      } catch (e: Throwable) {
         ErrorReporter.fail(message + strings23[12] + e.message, e);
      }

      if (bin.exists()) {
         // Move the current binary aside, retrying while it may still be locked
         var moved = false;
         var attempts = 0;
         val maxAttempts = 5;
         // With a non-null name, a failed move sleeps 1 ms and retries: attempts goes from 0 to 6,
         // so at most six tries. With a null name, the first failure breaks out after one try. Any
         // success breaks immediately.
         while (attempts <= maxAttempts) {
            try {
               FileUtils.moveFile(bin, prev);
               moved = true;
            } catch (e: Throwable) {
               Thread.sleep(1L);
               ++attempts;
               if (name != null) {
                  continue;
               }
            }
            break;
         }

         // Reached with bin still in its original place, because no move succeeded.
         if (!moved) {
            ErrorReporter.fail(strings23[8] + bin.getAbsolutePath() + strings23[28] + prev.getAbsolutePath() + strings23[13]);
         }
      }

      try {
         FileUtils.moveFile(output, bin);
      } catch (e: Throwable) {
         // Restore the previous binary before failing
         FileUtils.moveFile(prev, bin);
         ErrorReporter.fail(strings23[31] + output.getAbsolutePath() + strings23[28] + bin.getAbsolutePath() + strings23[37]);
      }

      // The backup is removed only after output has become bin; the method returns true whenever
      // it reaches the end.
      FileUtils.deleteRecursively(prev);
      VX.j.b(strings23[26] + bin + strings23[15]);
      return true;
   }
}
