package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import org.tinylog.a.W7

class ProfileScriptHandler(
  private val subdirectory: String, request: InstallRequest,
) : UpdateHandler(request) {
  /**
   * Returns the display name of this handler.
   */
  override val name: String
    get() = strings[1]

  /**
   * Install hook: creates the shortcuts of the item.
   *
   * @param product the item being installed
   */
  override fun onInstall(product: Checks) {
    removeStaleFiles(product)
  }

  /**
   * Upgrade hook: recreates the shortcuts of the item.
   *
   * @param product the installed item being upgraded
   * @param next    the item describing the new version
   */
  override fun onUpgrade(product: Checks, next: Checks) {
    removeStaleFiles(product)
  }

  /**
   * Repair hook. Nothing to do for shortcuts.
   *
   * @param product the item to repair
   */
  override fun onRepair(product: Checks) {
  }

  /**
   * Uninstall hook: deletes the item's shortcut, unless the item has no shortcut policy.
   *
   * @param product the item being uninstalled
   */
  override fun onUninstall(product: Checks) {
    if (product.metadata.policy.value.isEmpty()) return

    val installedVersion = readState(product)
    writeToLog(product, installedVersion)
  }

  /**
   * Post-update hook: deletes the old shortcut when its path differs from the one
   * built for the new version, then recreates the shortcuts.
   *
   * @param product the item that was updated
   */
  override fun onUpdate(product: Checks) {
    val oldVersion = readState(product)
    val newVersion = getVersion(product)

    if (buildPath(product, newVersion) != oldVersion) {
      writeToLog(product, oldVersion)
    }

    removeStaleFiles(product)
  }

  /**
   * Builds the shortcut path of the item.
   * Uses the sanitized installed name if there is one, otherwise the fallback
   * (with the channel summary appended for other channels). Prefixes the
   * subdirectory if one is configured.
   *
   * @param item the item whose shortcut path is being computed
   * @param fallback the text used when no installed name is found
   * @return the relative shortcut path
   */
  override fun buildPath(item: Checks, fallback: String): String {
    val name = FileUtils.sanitizeName(findInstalledVersion(item))
    val header = this.subdirectory

    val leaf = if (name.isNotEmpty()) {
      name
    } else {
      var tag = fallback
      val handle = item.metadata

      if (item.channelId != strings[11]) {
        tag = "${tag} ${handle.stats.summary}"
      }

      tag
    }

    return if (header.isEmpty()) leaf else "${header}\\${leaf}"
  }

  /**
   * Creates a shortcut for the item on Windows. The shortcut is described by the
   * installed name (or the display title as a fallback). No-op on other platforms
   * or when the item has no shortcut target.
   *
   * @param item         the item to create a shortcut for
   * @param scriptFile   the path of the shortcut file
   */
  private fun writeScript(item: Checks, scriptFile: String) {
    if (!Charsets.instance.isWindows) return

    val args = resolvePath(item)
    val version = findInstalledVersion(item)

    if (args != null) {
      val shortcutName = if (scriptFile.endsWith(strings[6])) scriptFile else scriptFile + strings[6]
      PlatformPaths.instance.createShortcut(
        shortcutName,
        if (version.isEmpty()) item.metadata.displayTitle else version,
        args
      )
    }
  }

  /**
   * Deletes the shortcut at the given path, appending the shortcut extension if needed.
   *
   * @param item         the item whose shortcut is deleted
   * @param scriptFile   the path of the shortcut file
   */
  private fun writeToLog(item: Checks, scriptFile: String) {
    val shortcutName = if (scriptFile.endsWith(strings[8])) scriptFile else scriptFile + strings[6]
    PlatformPaths.instance.deleteShortcut(shortcutName)
  }

  /**
   * Creates the item's shortcut and recreates every existing shortcut in the temp
   * directory and in the config subdirectory whose target points into the item's
   * installation. No-op if the item has no shortcut policy.
   *
   * @param item the item whose shortcuts are created
   */
  private fun removeStaleFiles(item: Checks) {
    if (item.metadata.policy.value.isEmpty()) return

    writeScript(item, resolveShortcutPath(item))
    val installPath = item.installation.path
    W7.i.a("${strings[5]}${installPath}")

    for (dir in listOf(AppPaths.instance.tempDir, FileUtils.resolveFile(AppPaths.instance.configDir, strings[3]))) {
      if (dir.exists()) {
        for (file in dir.listFiles(FileFilter { !it.isHidden }) ?: arrayOf()) {
          val icon = PlatformPaths.instance.readShortcut(file)

          if (icon != null && icon.target.contains(installPath)) {
            W7.i.a("${strings[2]}${file.absolutePath}")
            val path = file.absolutePath
            writeScript(item, path)
          }
        }
      }
    }
  }

  /**
   * Removes shortcut files whose targets no longer exist on disk.
   * Scans the subdirectory of the cache directory (if one is configured)
   * or the cache directory itself.
   */
  override fun reset() {
    val baseDir = if (subdirectory.isNotEmpty())
      FileUtils.resolveFile(AppPaths.instance.cacheDir, subdirectory)
    else
      AppPaths.instance.cacheDir

    W7.i.b("${strings[15]}${baseDir}")

    for (file in baseDir.listFiles() ?: arrayOf()) {
      val icon = PlatformPaths.instance.readShortcut(file)

      if (icon != null) {
        if (!File(icon.target).exists()) {
          W7.i.a("${strings[10]}${file}")
          file.delete()
        }
      }
    }
  }

  companion object {
    private val strings: Array<String>

    init {
      // Decodes the string table: length-prefixed entries in two parts, each with its own seed.
      val table = arrayOfNulls<String>(18)
      var count = 0
      var data = ""
      var end = data.length
      var chunk = 4
      var pos = -1
      var seed = 30
      var lastPart = false
      while (true) {
        pos++
        table[count++] = decode(seed, prepare(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < end) {
          chunk = data[pos].code
          continue
        }
        if (lastPart) break
        data = ""
        end = data.length
        chunk = 8
        pos = -1
        seed = 102
        lastPart = true
      }
      strings = table as Array<String>
    }

    /** Returns the target of the item's shortcuts, or null if there is none. */
    fun resolvePath(item: Checks): String? = item.metadata.launcher?.path

    private fun prepare(part: String): CharArray {
      val chars = part.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7a).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 89
          1 -> 124
          2 -> 10
          3 -> 37
          4 -> 82
          5 -> 126
          else -> 122
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }

}
