package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

/**
 * Shortcut writer that records executable links for items and removes stale entries
 * whose targets no longer exist.
 *
 * @property subDir subdirectory the shortcuts should live in
 */
class CacheCleaner(private val subDir: String, request: DataStore) : BaseItemHandler(
  request
) {

  companion object {
    private val g: Array<String> = buildStringTable()
    private val settings: FilePathResolver = FilePathResolver()

    /**
     * Builds the string table from its encoded form.
     */
    @Suppress("UNCHECKED_CAST")
    private fun buildStringTable(): Array<String> {
      val table = arrayOfNulls<String>(18)
      var index = 0
      var encoded = ""
      var length = encoded.length
      var chunk = '\u001b'.code
      var pos = -1
      outer@ while (true) {
        var key = 7
        pos++
        var piece = encoded.substring(pos, pos + chunk)
        var stage = -1
        while (true) {
          val decoded = decodeChars(key, prepareChars(piece))
          if (stage == 0) {
            table[index++] = decoded
            pos += chunk
            if (pos >= length) {
              break@outer
            }
            chunk = encoded[pos].code
          } else {
            table[index++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = encoded[pos].code
              continue@outer
            }
            encoded = ""
            length = encoded.length
            chunk = '\b'.code
            pos = -1
          }
          key = 30
          pos++
          piece = encoded.substring(pos, pos + chunk)
          stage = 0
        }
      }
      return table as Array<String>
    }

    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x66).toChar()
      }
      return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 102
          1 -> 122
          2 -> 96
          3 -> 121
          4 -> 24
          5 -> 110
          else -> 102
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  override val name: String
    get() = g[9]

  override fun onPrepare(o: ChannelInfo2) {
    removeMatchingFiles(o)
  }

  override fun onTransfer(o: ChannelInfo2, other: ChannelInfo2) {
    removeMatchingFiles(o)
  }

  override fun onRemove(o: ChannelInfo2) {
  }

  override fun onUpdate(o: ChannelInfo2) {
    if (o.data.platform.value.isEmpty()) {
      return
    }
    logMessage(o, computeValue(o))
  }

  override fun onFinish(o: ChannelInfo2) {
    val v = computeValue(o)
    if (buildPath(o, loadValue(o)) != v) {
      logMessage(o, v)
    }
    removeMatchingFiles(o)
  }

  /**
   * Resolves the final shortcut path using a human-friendly name and optional relative directory.
   *
   * @param item      item the shortcut belongs to
   * @param shortcutDirPath fallback name used when the item has no name of its own
   * @return path of the shortcut file
   */
  override fun buildPath(item: ChannelInfo2, shortcutDirPath: String): String {
    var name = FileUtils.sanitizeName(getItemName(item))
    if (name.isEmpty()) {
      name = shortcutDirPath
      val data = item.data
      if (item.channelId != g[14]) {
        name = name + " " + data.stats.description
      }
    }
    // sub-dir might be empty
    return if (subDir.isEmpty()) name else "$subDir\\$name"
  }

  /**
   * Creates a shortcut at the given path pointing to the item's target (Windows only).
   */
  private fun recordFile(item: ChannelInfo2, recordedPath: String) {
    if (!AppState.CurrentPlatform.isWindows()) {
      return
    }
    val targetPath: String? = CacheCleaner.settings.resolveValue(item)
    val itemName: String = getItemName(item)
    if (targetPath != null) {
      val name: String =
        if (recordedPath.endsWith(g[3])) {
          recordedPath
        } else {
          recordedPath + g[3]
        }
      ShellShortcuts.createShortcut(
        shortcutPath = name,
        name = if (itemName.isEmpty()) {
          item.data.title
        } else {
          itemName
        },
        dest = targetPath
      )
    }
  }

  /**
   * Deletes the shortcut at the given path.
   */
  private fun logMessage(item: ChannelInfo2, recordedPath: String) {
    val firstFile: String
    if (recordedPath.endsWith(g[17])) {
      firstFile = recordedPath
    } else {
      firstFile = recordedPath + g[3]
    }
    ShellShortcuts.deleteShortcut(firstFile)
  }

  /**
   * Creates the item's shortcut and rewrites existing shortcuts whose targets lie in the
   * item's install directory.
   */
  private fun removeMatchingFiles(item: ChannelInfo2) {
    val data = item.data
    if (data.platform.value.isEmpty()) {
      return
    }
    recordFile(item, buildRecordPath(item))
    val installDir: String = item.location.canonicalDirectory
    W9.i.a(g[10] + installDir)
    for (tool: File in listOf(AppDirs.libDir, FileUtils.resolveFile(AppDirs.logDir, g[6]))) {
      if (tool.exists()) {
        for (j: File in tool.listFiles(ExtensionFileFilter) ?: arrayOf<File>()) {
          val shortcut = ShellShortcuts.readShortcut(j)
          if (shortcut != null && shortcut.target.contains(installDir)) {
            W9.i.a(g[11] + j.absolutePath)
            recordFile(item, j.absolutePath)
          }
        }
      }
    }
  }

  /**
   * Scans the application directory and deletes shortcuts that point to missing paths.
   */
  override fun reset() {
    val directory: File
    if (subDir.isNotEmpty()) {
      directory = FileUtils.resolveFile(AppDirs.installDir, subDir)
    } else {
      directory = AppDirs.installDir
    }
    W9.i.b(g[15] + directory)
    for (j: File in directory.listFiles() ?: arrayOf()) {
      val shortcut = ShellShortcuts.readShortcut(j)
      if (shortcut != null && !File(shortcut.target).exists()) {
        W9.i.a(g[0] + j)
        j.delete()
      }
    }
  }
}
