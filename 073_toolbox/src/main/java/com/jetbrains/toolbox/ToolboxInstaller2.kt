/*
 * Base class for platform-specific installers: subclasses supply install, uninstall, autostart,
 * path registration and updater creation, and this class decides when to call them. handleUpdate
 * picks a route from the channel flags: quiet uninstalls and then opens a URL, verbose installs
 * from the output path, and otherwise it installs to the stored install target. All log text comes
 * from a string table that the companion object builds once, the first time it is used. checkUrl
 * runs launcher commands one after another until one exits with status zero.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlinx.coroutines.runBlocking
import org.tinylog.b.VX

abstract class ToolboxInstaller2(protected val channel: LaunchOptions, private val installDir: File) {
  companion object {
    // Decodes the two packed string blocks: each entry is prefixed by its length as a char
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(32)
      var count = 0
      var blob = ""
      var key = 105
      var chunkLength = 20
      var pos = -1
      var secondBlob = false
      while (true) {
        // Moves past the length char, or from -1 to index 0, before the chunk is read.
        pos++
        result[count++] = decode(key, prepareChars(blob.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < blob.length) {
          chunkLength = blob[pos].code
        } else if (!secondBlob) {
          secondBlob = true
          blob = ""
          key = 98
          chunkLength = 11
          pos = -1
        } else {
          break
        }
      }

      @Suppress("UNCHECKED_CAST")
      (result as Array<String>)
    }

    private fun prepareChars(s: String): CharArray {
      val message = s.toCharArray()
      if (message.size < 2) {
        // Only single-char entries get this extra XOR before the shared decode step.
        message[0] = (message[0].code xor 0x1b).toChar()
      }

      return message
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every 7 positions and is combined with the block key; for example,
        // index 9 gives 9 % 7 = 2, so mask 42.
        val mask = when (index % 7) {
          0 -> 21
          1 -> 56
          2 -> 42
          3 -> 43
          4 -> 99
          5 -> 50
          else -> 27
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }

      // Interning makes equal entries share one instance.
      return String(chars).intern()
    }

    fun isUrlReachable(command: String, url: String): Boolean =
      try {
        // Only exit status 0 counts as success; a command that fails to start gives false.
        ProcessBuilder(command, url).start().waitFor() == 0
      } catch (e: Exception) {
        false
      }
  }

  abstract fun installFromPath(installTarget: String)

  abstract fun uninstall()

  open fun applyStartupSetting(runOnStartup: Boolean) {
    // In silent mode, autostart is left unchanged.
    if(channel.hasSilent()) {
    } else {
      setAutoStart(runOnStartup)
    }
  }

  abstract fun setAutoStart(enabled: Boolean)

  abstract fun registerPath(filename: String)

  open fun openUrl(filename: String) {
    checkUrl(filename)
  }

  open fun checkUrl(url: String) {
    val desktop: String? = DesktopInfo.getSessionName()
      // Commands are tried in order, and the first one that exits with 0 returns before anything
      // is logged.
      for (next in listOf<String>(strings[21], strings[3], strings[17])) {
        if (!ToolboxInstaller2.isUrlReachable(next, url)) {
          // Without a desktop session only the first candidate is tried
          if (desktop == null) {
            break
          }
        } else {
          return
        }
      }

      // Reached only when no command succeeded.
      VX.j.d(strings[10] + url)
  }

  abstract fun getAppName(): String

  abstract fun createUpdater(channelSettings: SettingsStore, settingsManager: SettingsStore2): CachedItemProcessor

  fun writeState(state: String?) {
    // A null or empty state writes nothing; otherwise the file goes into the install directory's
    // parent.
    if (!state.isNullOrEmpty()) {
      try {
        val state2 = File(this.installDir.parent, strings[14])
        state2.writeText(state)
      } catch (e: Throwable) {
        var message = e.message
        if (message == null) {
          message = strings[24]
        }
        VX.j.d(e, message)
      }
    }
  }

  fun registerInstallPath() {
    var message = strings[26]
    try {
      val message1 = this.installDir.absolutePath
      // A registerPath failure is logged here and not rethrown.
      this.registerPath(message1)
    } catch (e: Throwable) {
      var message2 = e.message
      VX.j.d(e, message + message2)
    }
  }

  fun registerResolvedPath(path: String) {
    var e = strings[15]
    try {
      this.registerPath(FileUtils.normalizeSlashes(path))
    } catch (e2: Throwable) {
      var message = e2.message
      VX.j.d(e2, e + message)
    }
  }

  fun handleUpdate(settingsManager: SettingsStore2): Boolean {
    if(this.channel.hasQuiet()) {
      VX.j.b(strings[7])
      this.uninstall()
      this.checkUrl(strings[12])
      return true
    } else if(this.channel.hasVerbose()) {
      // The 5 ms pause happens only on Windows, and only when the timeout is positive.
      if(this.channel.getTimeoutMillis() > 0 && PlatformInfo2.isWindows) {
        VX.j.b(strings[27])
        Thread.sleep(5L)
      }
      val message = this.channel.getOutputPath()
      VX.j.b(strings[25] + message + strings[19])
      try {
        this.installFromPath(message)
      } catch (error: Throwable) {
        VX.j.d(strings[31] + error.message)
        // Blocks the thread until the stored install target is reset, so the method returns only
        // after that.
        runBlocking {
          settingsManager.resetInstallTarget()
        }
      }
      return true
    } else {
      try {
        this.installFromPath(settingsManager.getSettings().getInstallTarget())
      } catch (ex: FailureException) {
        VX.j.b(ex.message)
        return true
      }

      // A dry run returns true after a successful install; otherwise the method falls through to
      // false.
      if (this.channel.hasDryRun()) {
        return true
      }
    }

    return false
  }

  fun applySettings(settingsManager: SettingsStore2) {
    this.registerPath(settingsManager.getSettings().getInstallTarget())
  }

  fun runInstaller(bin: File, isUpdated: Boolean): Boolean {
    val name = PlatformInfo2.getHomeDirectory().getName()
    // The runner is the child of bin named after the home directory's name.
    val file = FileUtils.resolveChild(bin, name)
    VX.j.b(strings[11] + file)
    // The arguments are a fixed entry, this process's id, and one of two entries chosen by
    // isUpdated; force appends one more.
    val args = mutableListOf(strings[13], PlatformInfo2.getProcessId().toString(), if(isUpdated) strings[4] else strings[29])
    if(this.channel.hasForce()) {
      args.add(strings[1])
    }

    val errorPrefix =  strings[23]
    try {
      ProcessHelper.runProcessAs(file, args, bin, runAs = RunAsMode.RunAsUser)
    } catch (e: Throwable) {
      ErrorReporter.fatal(errorPrefix + strings[20] + e.message, e)
    }

    VX.j.b(strings[2] + file)
    return true
  }
}
