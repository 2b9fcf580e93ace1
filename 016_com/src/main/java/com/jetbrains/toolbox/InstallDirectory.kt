/*
 * Keeps the apps installation root taken from the user settings, and on construction ensures a
 * subdirectory inside it exists. Per-app paths are built beneath another subdirectory of that
 * root. Entries are listed and imported by handing the root to a new PluginScanner each time. When
 * the configured location changes, the whole tree is moved in a coroutine, falling back to
 * copy-then-delete. Failures clear the staging directory and are reported through the notifier.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

/**
 * Manages the directory for storing apps installations.
 */
class InstallDirectory(context: SettingsManager, notifier: Notifier) {
  /**
   * Holds the notifier despite its name; only handleFailure uses it, to show errors.
   */
  private val settings = notifier

  /**
   * Read once from settings at construction and reassigned only after a successful move, so every
   * path derives from the current root; the also block creates the subdirectory before any method
   * runs.
   */
  private var installDir: File = File(context.getUserSettings().getLocation()).also {
    W8.b("${strings[20]}$it${strings[0]}")
    val staging = File(it, strings[31])
    if (!staging.exists()) {
      staging.mkdirs()
    }
  }

  fun resolveSubPath(
    appId: String,
    destination: String
  ): File {
    // For example, appId a and destination b give installDir/strings[29]/a/b.
    return File(installDir, strings[29]).resolveChild(appId).resolveChild(
      destination)

  }
  fun resolveEntryFile(product:  String, desc: ProductDescriptor): File {
    // The product descriptor's id picks the app directory, and product picks the subdirectory that
    // holds the displayName file.
    val subPath = resolveSubPath(desc.id, product)
    return File(subPath, desc.displayName)

  }

  fun listEntries(): List<InstalledApp> {
    val pluginsHierarchy = PluginScanner(installDir)
    return pluginsHierarchy.collectPlugins()
  }

  fun importEntry(location: ChannelLocation, file: File, desc: ProductDescriptor): InstalledApp {
    // Detected locations are refused before any scan.
    if (location.isDetected) {
      throwAllWithMessage(strings[27])
    }
    val pluginsHierarchy = PluginScanner(installDir)
    // The non-null assertion turns a null result from resolve into a NullPointerException.
    return pluginsHierarchy.resolve(location, file.canonicalPath, desc)!!
  }

  /**
   * Moves the installation into the location from the user settings, but only if it was changed.
   */
  fun moveInstallation(context: SettingsManager, appManager: AppManager)  {
    val userSettings = context.getUserSettings()
    val newDir = File(userSettings.getLocation())
    // File equality compares pathnames, so the same directory written differently counts as a
    // change.
    if (installDir != newDir) {
      context.getTokensStore().add("${strings[12]}$newDir")
      CoroutineLauncher.launch {
        try {
          // The root changes and listeners are notified only when the move reports success; any
          // throwable goes to handleFailure.
          if (moveDirectory(installDir, newDir)) {
            installDir = newDir
            fireSettingsChanged(context.getSettingsStore())
          }
        } catch (t: Throwable) {
          handleFailure(context, t.message ?: t.toString())
        }
      }
    }
  }

  private val stagingDir: File
    get() = File(installDir, strings[29])

  private fun moveDirectory(fromFile: File, toFile: File): Boolean {
    W8.b("${strings[30]}$fromFile${strings[3]}$toFile")

    // An existing target is refused so nothing already there is overwritten.
    if (toFile.exists()) {
      W8.d(strings[4])
      throwAllWithMessage(strings[11])
    }

    try {
      moveFile(fromFile, toFile)
    } catch (t: Throwable) {
      W8.d(t, "${strings[17]}$fromFile${strings[8]}$toFile")
      W8.b(strings[21])
      try {
        copyTree(fromFile, toFile)
      } catch (t: Throwable) {
        W8.d(t, "${strings[15]}$fromFile${strings[28]}$toFile")

        try {
          // Removes a partial copy so a retry does not fail the existence check above.
          deleteRecursively(toFile)
        } catch (t: Throwable) {
          W8.d(t, strings[13])
        }

        throwAllWithMessage("${strings[2]}$fromFile${strings[28]}$toFile")
      }

      W8.b("${strings[19]}$toFile${strings[24]}$fromFile")
      try {
        // The source is deleted only after a full copy; a failed delete is logged but the move
        // still succeeds.
        deleteRecursively(fromFile)
      } catch (t: Throwable) {
        W8.d(t, strings[22])
      }
      return true
    }

    W8.b("${strings[9]}$toFile")

    return true
  }

  private fun handleFailure(context: SettingsManager, message: String) {
    W8.d(message)
    context.updateState {
      // installDir still points at the old root here, because it is reassigned only on success.
      val staging = stagingDir
      if (staging.exists()) {
        deleteRecursively(staging)
      }
    }
    settings.showError(message)
    fireSettingsChanged(context.getSettingsStore())
  }

  companion object {

    private val strings = decodeStrings()

    /**
     * Decodes the packed string table; each entry is preceded by its length.
     */
    private fun decodeStrings(): Array<String?> {
      val result = arrayOfNulls<String>(33)
      var count = 0
      // Each pair gives packed text and the length of its first entry; the character after each
      // entry gives the next length.
      for ((packed, firstLength) in listOf("" to 34, "" to 4)) {
        var length = firstLength
        var index = -1
        while (true) {
          index++
          result[count++] = decode(25, unmask(packed.substring(index, index + length)))
          index += length
          if (index >= packed.length) {
            break
          }
          length = packed[index].code
        }
      }
      return result
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      // Only single-character entries get this extra XOR.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x26).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask depends on position modulo 7 and is combined with the key by XOR before being
        // applied to each character.
        val mask = when (index % 7) {
          0 -> 30
          1 -> 114
          2 -> 126
          3 -> 124
          4 -> 44
          5 -> 82
          else -> 38
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
