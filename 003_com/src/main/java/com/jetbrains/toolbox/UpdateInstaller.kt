/*
 * Manages an install root directory: it finds staged files under it, scans it for installed apps,
 * moves directories, and reacts when the configured install path changes. The root is taken from
 * the settings at construction, and a data subfolder is created under it. update compares that
 * root with the current setting and hands any relocation to an UpdateAction run through Launcher.
 * abort rolls the settings back, shows a message through the Notifier and notifies error
 * listeners.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.io.File

class UpdateInstaller(settings: SettingsStore, internal val store: Notifier) {
  internal var rootDir: File = File(settings.state.installPath).also { dir ->
    W7.i.b(strings[5] + dir + strings[9])
    val dataDir = File(dir, strings[18])
    // mkdirs runs only when the folder is missing, and its result is not checked.
    if (!dataDir.exists()) dataDir.mkdirs()
  }

  internal val stagingDir: File
    get() = File(rootDir, strings[26])

  fun resolveFile(name: String, child: String): File {
    // Same base as stagingDir, with name and child added as nested subpaths.
    return File(rootDir, strings[26]).resolve(name).resolve(child)
  }

  /**
   * Builds root/staging/content.name/name/content.displayName.
   */
  fun resolveEntryFile(name: String, content: EncodedContent): File = File(resolveFile(content.name, name), content.displayName)

  fun listEntries(): List<InstalledApp> {
    return ToolboxAppScanner(rootDir).scan()
  }

  fun installFrom(channel: ChannelInfo, file: File, content: EncodedContent): InstalledApp {
    // A detected channel is routed to throwAggregate before any scanning.
    if (channel.detected) {
      throwAggregate(strings[27])
    }
    val scanner = ToolboxAppScanner(rootDir)
    // The path is made canonical first; the !! throws if resolveApp yields null.
    return scanner.resolveApp(channel, file.canonicalPath, content)!!
  }

  fun update(settings: SettingsStore, manager: ToolboxInstallManager) {
    val target = File(settings.state.installPath)
    // Nothing happens while the setting still points at the current root.
    if (rootDir != target) {
      settings.pathListeners.fire(strings[28] + target)
      Launcher.launch(UpdateAction(this, target, settings, manager))
    }
  }

  internal fun abort(settings: SettingsStore, message: String) {
    W7.i.d(message)
    // Settings are rolled back before the user sees the message and before the error listeners
    // run.
    settings.updateState(SettingsRollback(this))
    store.showMessage(message)
    notifyListeners(settings.errorListeners)
  }

  // Tries a plain move first; if that fails, copies and then deletes the source.
  internal fun moveWithBackup(source: File, target: File): Boolean {
    W7.i.b(strings[24] + source + strings[25] + target)
    // An existing target is refused up front, so neither the move nor the copy writes into it.
    if (target.exists()) {
      W7.i.d(strings[13])
      throwAggregate(strings[12])
    }
    try {
      moveFile(source, target)
    } catch (e1: Throwable) {
      W7.i.d(e1, strings[17] + source + strings[19] + target)
      W7.i.b(strings[15])
      try {
        copyRecursively(source, target)
      } catch (e2: Throwable) {
        W7.i.d(e2, strings[11] + source + strings[20] + target)
        try {
          // Removes the partly copied target; a failure here is only logged, so the copy error is
          // still raised below.
          deleteRecursively(target)
        } catch (e3: Throwable) {
          W7.i.d(e3, strings[1])
        }
        throwAggregate(strings[10] + source + strings[20] + target)
      }
      W7.i.b(strings[0] + target + strings[23] + source)
      try {
        // If deleting the source fails, this is only logged; the data is already at the target, so
        // the method still returns true.
        deleteRecursively(source)
      } catch (e4: Throwable) {
        W7.i.d(e4, strings[29])
      }
      return true
    }
    W7.i.b(strings[16] + target)
    return true
  }

  companion object {
    // Strings are stored XOR-encoded in two blocks, each decoded with its own key.
    private val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(33)
      var count = 0
      var packed = ""
      var length = packed.length
      var chunk = 19
      var offset = -1
      var key = 29
      var secondBlock = false
      while (true) {
        offset++
        decoded[count++] = decode(key, prepare(packed.substring(offset, offset + chunk)))
        offset += chunk
        // Once the current block is used up, the loop switches one time to a second block with a
        // first-chunk length of 9 and key 28; the flag ends the loop after that block.
        if (offset < length) {
          chunk = packed[offset].code
          continue
        }
        if (secondBlock) break
        secondBlock = true
        packed = ""
        length = packed.length
        chunk = 9
        offset = -1
        key = 28
      }
      strings = decoded as Array<String>
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 90
          1 -> 113
          2 -> 11
          3 -> 42
          4 -> 120
          5 -> 46
          else -> 42
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
