/*
 * Installs and removes a desktop shell integration by running external programs through
 * ProcessRunner, writing or deleting a startup hook under the user's home directory, and opening
 * files and URLs with commands. Every literal path, argument and log text is an index into the
 * companion's string table, which is filled once when the class loads. install probes the target
 * directory first, and that probe's result decides which later steps run and whether the method
 * finally throws.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ShellIntegration(
  commandLine: SettingsReader,
  logFile: File,
) : BaseInstaller(commandLine, logFile) {
  override val displayName: String
    get() = strings36[43]

  override fun install(installTarget: String) {
    val toolboxDir = InstallPaths.rootDir
    // Only the probe write below clears this flag; the later steps throw or just log instead of
    // changing it.
    var success = true

    val installDir = File(installTarget)
    val script = installDir.asFile(strings36[56])
    try {
      // Writing and then deleting a file tests that the target directory is writable; a failure is
      // logged and skips the success-gated steps instead of aborting.
      script.writeText(strings36[16])
    } catch (e: Throwable) {
      Logger.c(strings36[5] + script)
      success = false
    }
    // Runs whether or not the write succeeded.
    script.delete()

    Logger.a(strings36[1] + toolboxDir + strings36[50] + installTarget)

    if (success) {
      try {
        Logger.info(strings36[27] + installTarget)
        val desktopFilePath = File(strings36[55])
        val arguments = listOf(strings36[53], installTarget)
        ProcessRunner.runWithTimeout(desktopFilePath, arguments)
      } catch (e: Throwable) {
        Logger.c(strings36[54] + installTarget + ' ' + e.message)
        // A failure in either of the first two runs aborts install, while the third run's failure
        // below is only logged.
        throwWithCause("")
      }

      try {
        Logger.info(strings36[28] + toolboxDir.absolutePath + strings36[21] + installTarget)
        val installHook = File(strings36[24])
        val argList = listOf(strings36[57], toolboxDir.absolutePath, installTarget)
        ProcessRunner.runWithTimeout(installHook, argList)
      } catch (e: Throwable) {
        Logger.c(strings36[36] + toolboxDir + strings36[21] + installTarget + e.message)
        throwWithCause("")
      }

      try {
        ProcessRunner.runWithTimeout(File(strings36[40]), listOf(strings36[18], strings36[19], installTarget))
      } catch (e: Throwable) {
        Logger.b(strings36[44] + installTarget + strings36[45] + e.message)
      }
      try {
        // takeIf skips the delete when the file is absent, and any error is logged, not rethrown.
        File(installTarget).asFile(strings36[4]).takeIf { it.exists() }?.delete()
      } catch (ex: Throwable) {
        Logger.a(ex)
      }
    }

    try {
      // Uses a fixed path when findExecutable returns null; this step runs even when the probe
      // failed, and its errors are only logged.
      val pkexecFile = InstallPaths.findExecutable(strings36[20]) ?: File(strings36[6])
      ProcessRunner.runAs(pkexecFile, listOf(installTarget))
    } catch (ex: Throwable) {
      Logger.c(strings36[30] + ex.message)
    }

    val args: MutableList<String> = ArrayList()

    // The first argument differs by probe outcome, followed by the current process id and an
    // optional flag.
    args.add(if (success) strings36[42] else strings36[22])
    args.add(strings36[31])
    args.add(Settings.processId.toString())
    if (settings.useExtraLaunchFlag()) {
      args.add(strings36[51])
    }

    try {
      val installer = installDir.asFile(strings36[25])
      // The program sits two levels below a directory inside the install target; failure to run it
      // aborts install.
      ProcessRunner.runAs(installer.asFile(strings36[38]).asFile(strings36[34]), args)
    } catch (e: Throwable) {
      Logger.c(strings36[48])
      throwWithCause("")
    }

    // The throw comes last, so the final launch still happens when the directory was not writable.
    if (!success) {
      throwWithCause(strings36[29] + installTarget)
    }
  }

  override fun remove() {
    setStartupEnabled(false)
  }

  override fun applyStartup(runOnStartup: Boolean) {
    // A locked startup setting turns this into a no-op, whereas remove disables the hook
    // regardless of the lock.
    if (settings.isStartupLocked()) return

    setStartupEnabled(runOnStartup)
  }

  override fun setStartupEnabled(enabled: Boolean) {
    val userDir = InstallPaths.homeDir
    val hookDir = userDir.asFile(strings36[26]).asFile(strings36[58])
    val hook = hookDir.asFile(strings36[11])
    if (enabled) {
      hookDir.mkdirs()
      Logger.info(strings36[2] + hook)
      // Combines the versions directory and two paths under the data directory with table text,
      // and writeText replaces any existing hook.
      val hookText = strings36[52] + InstallPaths.versionsDir + strings36[59] + DataDirectory.getDataDirectory()
        .asFile(strings36[60]) + strings36[3] + DataDirectory.getDataDirectory()
        .asFile(strings36[14]) + strings36[49]
      hook.writeText(hookText)
    } else {
      Logger.info(strings36[23] + hook)
      // The delete result is ignored, so a missing hook is not an error.
      hook.delete()
    }
  }

  override fun addToPath(filename: String) {
    runScript(strings36[13] + filename + '"')
  }

  override fun openFile(filename: String) {
    BaseInstaller.runCommand(strings36[15], strings36[39], filename)
  }

  override fun openUrl(url: String) {
    // Falls back to the base implementation when tryRunCommand returns false.
    if (!BaseInstaller.tryRunCommand(strings36[46], url)) {
      Logger.info(strings36[61] + url + strings36[12])
      super.openUrl(url)
    }
  }


  override fun createUpdater(channelSettings: SettingsStore, settingsManager: SettingsManager): FileBackedHandler {
    return AppInstaller(
      InstallPaths.homeDir.asFile(strings36[9]).asFile(strings36[0]),
      channelSettings,
      settingsManager
    )
  }

  private fun runScript(script: String) {
    val args = listOf(strings36[47], script)
    ProcessRunner.runAs(File(strings36[35]), args)
  }

  private companion object {
    private val strings36: Array<String>

    // String table, decoded in two parts at class load.
    init {
      // Slots stay empty until a chunk fills them, in table order.
      val table = Array(62) { "" }
      var index = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = '\u0011'.code
      var offset = -1
      var key = 53
      var secondPart = false
      // Decodes the first encoded text with key 53 and initial chunk length 17, then the second
      // with key 78 and length 18, stopping after the second.
      while (true) {
        offset++
        val chunk = encoded.substring(offset, offset + chunkLength)
        table[index++] = decodeChars(key, toXorChars(chunk))
        offset += chunkLength
        if (offset < length) {
          // The char after each chunk gives the next chunk's length, and offset++ at the loop top
          // steps past it.
          chunkLength = encoded[offset].code
          continue
        }
        if (secondPart) break
        encoded = ""
        length = encoded.length
        chunkLength = '\u0012'.code
        offset = -1
        key = 78
        secondPart = true
      }
      strings36 = table
    }

    private fun toXorChars(s: String): CharArray {
      val c = s.toCharArray()
      if (c.size < 2) {
        // Only single-char chunks get this extra XOR with 36.
        c[0] = (c[0].code xor 36).toChar()
      }
      return c
    }

    private fun decodeChars(n: Int, chars: CharArray): String {
      for (j in 0..<chars.size) {
        val c = chars[j]
        // The mask cycles by position mod 7, and each char is XORed with key xor mask; for key 53
        // at position 8, 8 % 7 = 1 picks 68, and 53 xor 68 = 113.
        val mask = when (j % 7) {
          0 -> 6
          1 -> 68
          2 -> 32
          3 -> 82
          4 -> 73
          5 -> 4
          else -> 36
        }
        chars[j] = (c.code xor (n xor mask)).toChar()
      }

      // intern makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
