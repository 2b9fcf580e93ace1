/*
 * Implements ShellIntegration for Windows: installing, uninstalling, registering for startup and
 * URLs, and opening links. install swaps a fresh copy of the application into a target file under
 * the config directory, then hands the outcome to runInstaller. Startup and URL handling go
 * through BinaryFiles helpers that write shortcuts and HKCU registry entries. uninstall deletes
 * those same kinds of entries. All messages and names come from the strings20 table, which is
 * filled once when the class is initialized.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

class WindowsIntegration(commandLine: CommandLine, logFile: File) : ShellIntegration(commandLine, logFile) {
   override fun install(installTarget: String) {
      var installed: Boolean
      // Any throwable from replaceBinary is logged and counted as a failed install. runInstaller
      // still runs, and it runs before ErrorLogger.fail reports the failure.
      try {
         installed = this.replaceBinary(this.getTargetFile());
      } catch (e: Throwable) {
         val prefix = strings20[39]
         Logger.error(e, prefix + e.message);
         installed = false;
      }

      this.runInstaller(this.getTargetFile(), installed)
      if (!installed) {
         ErrorLogger.fail(strings20[1])
      }
   }

   private fun getTargetFile(): File {
      // This is the same file that install passes to both replaceBinary and runInstaller.
      return FileUtils.resolve(AppPaths.getConfigDir(), strings20[10])
   }

   override fun uninstall() {
      // Removes the startup shortcut and value, one URL scheme and two HKCU keys, one after
      // another, with no error handling between the steps.
      BinaryFiles.deleteStartupShortcut()
      BinaryFiles.removeRegistryValue()
      BinaryFiles.unregisterUrlScheme(strings20[22])
      BinaryFiles.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings20[3])
      BinaryFiles.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings20[42])
   }

   override fun applyRunOnStartup(runOnStartup: Boolean) {
      // With a read-only state store, nothing is written, not even the shortcut or the URL scheme.
      if (this.stateStore.isReadOnly()) {
         return
      }

      // The shortcut and URL scheme are registered on every call. Only the startup registry value
      // depends on runOnStartup.
      BinaryFiles.createStartupShortcut()
      BinaryFiles.registerUrlScheme(strings20[9], Settings.getDataDir())
      this.setStartupEnabled(runOnStartup)
   }

   override fun setStartupEnabled(enabled: Boolean) {
      // true writes the startup registry path, and false removes that value.
      if (enabled) {
         BinaryFiles.updateRegistryPath()
         return
      }

      BinaryFiles.removeRegistryValue()
   }

   override fun setInstalledPath(filename: String) {
      // If the executable is not found, this only logs. Otherwise the canonical form of filename,
      // with relative parts resolved, is revealed in Explorer.
      if (AppPaths.findExecutable(strings20[13]) == null) {
         Logger.b(strings20[25])
      } else {
         val link = File(filename)
         val canonicalPath = link.canonicalPath
         BinaryFiles.revealInExplorer(canonicalPath)
      }
   }

   override fun handleUrl(url: String) {
      // If the executable is found and launched, handling ends here. The URL is placed between the
      // prefix string and a closing double quote. Otherwise the failure is logged and the
      // superclass handles the URL.
      if (ShellIntegration.runExecutable(
            strings20[21], strings20[5], strings20[38] + url + "\""
         )
      ) {
         return
      }

      var sb = StringBuilder()
      Logger.info(sb.append(strings20[17]).append(url).append(strings20[19]).toString())
      super.handleUrl(url)
   }

   override fun getAppName(): String {
      return strings20[40]
   }

   override fun createSettingsPage(channelSettings: ChannelSettings, settingsManager: SettingsManager): Channel {
      return ChannelImpl(strings20[41], channelSettings)
   }

   // Moves the current binary aside, copies the new files next to it and swaps them in,
   // moving the old binary back if the swap fails.
   private fun replaceBinary(bin: File): Boolean {
      val abs = bin.getAbsolutePath()
      val sb: StringBuilder = StringBuilder()
      Logger.info(sb.append(strings20[31]).append(AppPaths.getParentDir()).append(strings20[29]).append(abs).toString())
      // Two sibling paths are built by adding suffixes to the target: a staging copy of the new
      // files and a holding place for the old binary.
      val installerToBeReplaced = File(abs + strings20[8])
      val installerToBeDeleted = File(abs + strings20[11])
      // A leftover holding path from an earlier run is removed first, so the move below has a free
      // destination.
      if (installerToBeDeleted.exists()) {
         Logger.info(strings20[34] + installerToBeDeleted.absolutePath + strings20[14])
         val clearMessage: String = strings20[32]

         try {
            FileUtils.deleteRecursively(installerToBeDeleted);
         } catch (e: Throwable) {
            ErrorLogger.fail(clearMessage + strings20[15] + e.message, e)
         }
      }

      val deleteMessage = strings20[26]

      try {
         // Creating and then recursively deleting leaves the holding path absent, whether or not
         // it existed.
         installerToBeDeleted.mkdirs()
         FileUtils.deleteRecursively(installerToBeDeleted);
      } catch (e: Throwable) {
         ErrorLogger.fail(deleteMessage + strings20[12] + e.message, e)
      }

      if (installerToBeReplaced.exists()) {
         Logger.info(strings20[28] + installerToBeReplaced.absolutePath + strings20[36])
         val staleMessage = strings20[26]

         try {
            FileUtils.deleteRecursively(installerToBeReplaced)
         } catch (e: Throwable) {
            ErrorLogger.fail(staleMessage + strings20[12] + e.message, e)
         }
      }

      val copyMessage = strings20[26]

      try {
         // The whole parent directory tree is copied into the staging path.
         FileUtils.copyTree(AppPaths.getParentDir(), installerToBeReplaced);
      } catch (e: Throwable) {
         ErrorLogger.fail(copyMessage + strings20[12] + e.message, e)
      }

      if (bin.exists()) {
         var attempt: Int = 0
         val maxAttempt: Int = 5
         var moved: Boolean = false

         // The old binary may still be locked for a moment, so the move is retried.
         while (attempt <= maxAttempt) {
            try {
               FileUtils.moveFile(bin, installerToBeDeleted)
               moved = true
               break
            } catch (e: Throwable) {
               Thread.sleep(1L)
               attempt++
            }
         }

         if (!moved) {
            ErrorLogger.fail(strings20[16] + bin.absolutePath + strings20[33] + installerToBeDeleted.absolutePath + strings20[27])
         }
      }

      try {
         // Swaps the staged copy in. If that fails, the old binary is moved back from the holding
         // path before the failure is reported.
         FileUtils.moveFile(installerToBeReplaced, bin)
      } catch (e: Throwable) {
         FileUtils.moveFile(installerToBeDeleted, bin)
         ErrorLogger.fail(strings20[18] + installerToBeReplaced.absolutePath + strings20[33] + bin.absolutePath + strings20[20])
      }

      // Removes the old binary that was moved aside. This method returns true whenever it gets
      // this far, so install counts only a thrown exception as failure.
      FileUtils.deleteRecursively(installerToBeDeleted)
      val summary = StringBuilder()
      Logger.info(summary.append(strings20[6]).append(bin).append(strings20[37]).toString())
      return true
   }

   companion object {
      private val strings20: Array<String>

      // Decodes the string table of this class.
      init {
         // Uses the same decoding scheme as IntegrationFactory, but with its own section keys,
         // first lengths, masks and 43 entries.
         val decoded = arrayOfNulls<String>(43)
         var count = 0
         var encoded = ""
         var length = encoded.length
         var chunk = '\u001c'.code
         var position = -1
         var key = 83
         var secondPart = false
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
            chunk = '\u0011'.code
            position = -1
            key = 107
            secondPart = true
         }
         @Suppress("UNCHECKED_CAST")
         val table = decoded as Array<String>
         strings20 = table
      }

      private fun prepareChars(value: String): CharArray {
         val chars = value.toCharArray()
         // Single-character entries get an extra XOR with 0x4e before the per-index pass.
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4e).toChar()
         }
         return chars
      }

      private fun decodeChars(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            // The 7-step mask is XORed with the section key. For example, index 10 uses the mask
            // for index 3, which is 75.
            val mask = when (index % 7) {
               0 -> 14
               1 -> 58
               2 -> 2
               3 -> 75
               4 -> 6
               5 -> 11
               else -> 78
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
         }
         return String(chars).intern()
      }
   }
}
