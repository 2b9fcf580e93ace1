/*
 * Keeps Windows shortcuts in step with installed feed items. Install, change and refresh events
 * all end in createShortcut, which writes the shortcut at the stored helper path. It then rewrites
 * any matching shortcut file on the desktop or in a roaming-data subfolder whose target lies
 * inside the item's channel directory. Refresh first removes the shortcut at the previously
 * returned path when the current name would give a different one. cleanupOsLinks deletes shortcuts
 * in the applications folder whose targets no longer exist, and all fixed text comes from
 * stringTable, filled once in the companion initializer.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class OSLinksWindows(
  private val pathInfix: String,
  channel_settings: ChannelSettingsManagerBase
) : OSLinks(channel_settings) {

  override val name: String
    get() = stringTable[4]

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    createShortcut(item)
  }

  override suspend fun onApplicationChanged(
    item: LocalFeedItem,
    previous: LocalFeedItem,
    progress: ActionProgress
  ) {
    createShortcut(item)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {}

  override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    // Items without a launch command never get a shortcut in createShortcut, so there is nothing
    // to remove.
    if (item.feedItem.`package`.command.isEmpty()) return
    removeApplicationShortcut(item, retrieveItemHelperPath(item))
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    val path = retrieveItemHelperPath(item)
    val shouldPath = getItemHelperPathImpl(item, getItemLinkName(item))
    // A rename or a new custom name changes the computed path; without this removal the old
    // shortcut would stay beside the new one.
    if (shouldPath != path) {
      removeApplicationShortcut(item, path)
    }
    createShortcut(item)
  }

  /**
   * A sanitized custom name wins; otherwise baseName is used, with the quality name appended
   * unless the channel id equals stringTable[0]. For example, baseName "App" with quality EAP
   * gives pathInfix + "App EAP".
   */
  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    val customName = getCustomName(item).replaceRestrictedCharsAndTruncate()
    val name = if (customName.isEmpty()) {
      if (item.channelId == stringTable[0]) baseName else "$baseName ${item.feedItem.quality.name}"
    } else {
      customName
    }
    return "$pathInfix${name}"
  }

  private fun ensureApplicationShortcut(item: LocalFeedItem, linkName: String) {
    // Returns silently off Windows, so the event handlers can call it on any OS.
    if (!OS.isWindows()) return

    val shortcutPath = resolveShortcutTargetPath(item)
    val entryName = getCustomName(item)
    // A null target (no command, or resolution failed) means no shortcut is written. The display
    // name falls back to presentableFullNameAndVersion, and the suffix is added only if missing.
    if (shortcutPath != null)
      Win32Integration.ensureShortcut(
        linkName.let { if (it.endsWith(stringTable[9])) it else it + stringTable[9] },
        entryName.let { if (it.isEmpty()) item.feedItem.presentableFullNameAndVersion else it },
        shortcutPath)
  }

  private fun removeApplicationShortcut(item: LocalFeedItem, linkName: String) {
    Win32Integration.removeShortcut(linkName.let { if (it.endsWith(stringTable[6])) it else it + stringTable[9] })
  }


  private fun createShortcut(item: LocalFeedItem) {
    if (item.feedItem.`package`.command.isEmpty()) return
    // The stored-path shortcut is written before scanning, so it exists even when no other
    // shortcut matches.
    ensureApplicationShortcut(item, storeItemHelperPath(item))

    val channelDirectory = item.channel.channelDirectory
    Logger.debug("${stringTable[3]}$channelDirectory")
    val shortcutDirs = listOf(
      StandardPaths.desktopLocation,
      StandardPaths.appRoamingDataLocationFile.div(stringTable[18])
    )
    for (shortcutDir in shortcutDirs) {
      if (!shortcutDir.exists()) continue
      for (file in shortcutDir.listFiles { f -> f.isFile && f.extension == stringTable[12] }.orEmpty()) {
        val target = Win32Integration.readShortcutTarget(file) ?: continue
        // The appended separator stops a sibling such as "ch10" from matching channel directory
        // "ch1".
        if (target.target.startsWith(channelDirectory.canonicalPath + File.separator)) {
          Logger.debug("${stringTable[10]}${file.absolutePath}")
          ensureApplicationShortcut(item, file.absolutePath)
        }
      }
    }
  }

  override fun cleanupOsLinks() {
    // An empty infix means the applications folder itself is scanned.
    val path = if (pathInfix.isNotEmpty()) StandardPaths.applicationsLocationFile / pathInfix
    else StandardPaths.applicationsLocationFile
    Logger.info("${stringTable[1]}${path}")
    for (file in path.listFiles().orEmpty()) {
      // Files that cannot be read as shortcuts yield null and are left alone; only shortcuts with
      // a missing target are deleted.
      val shortcut = Win32Integration.readShortcutTarget(file) ?: continue
      val target = File(shortcut.target)
      if (target.exists()) continue
      Logger.debug("${stringTable[8]}${file}")
      file.delete()
    }
  }

  companion object {
    private val stringTable: Array<String>

    init {
      val table = arrayOfNulls<String>(19)
      var count = 0
      // entries are packed one after another, each preceded by its length char;
      // the first entry's length is given here
      var packed = ""
      var entryLength = 4
      var key = 115
      var offset = -1
      var lastPart = false
      while (true) {
        offset++
        table[count++] = decodeString(key, decodeChars(packed.substring(offset, offset + entryLength)))
        offset += entryLength
        if (offset < packed.length) {
          entryLength = packed[offset].code
          continue
        }
        if (lastPart) break
        packed = ""
        entryLength = 2
        key = 86
        offset = -1
        lastPart = true
      }
      @Suppress("UNCHECKED_CAST")
      val decoded = table as Array<String>
      stringTable = decoded
    }

    private fun decodeChars(s: String): CharArray {
      val charArray = s.toCharArray()
      if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 11).toChar()
      }
      return charArray
    }

    private fun decodeString(hash: Int, charArray: CharArray): String {
      for (position in charArray.indices) {
        val mask = when (position % 7) {
          0 -> 0x30
          1 -> 0x44
          2 -> 0x30
          3 -> 0x69
          4 -> 0x2a
          5 -> 0x7e
          else -> 0x0b
        }
        // Each char is XORed with a mask picked by its position mod 7, combined with the key;
        // position 8 uses mask 0x44.
        charArray[position] = (charArray[position].code xor (mask xor hash)).toChar()
      }
      return String(charArray).intern()
    }

    fun resolveShortcutTargetPath(item: LocalFeedItem): String? {
      val launchCommand = item.feedItem.`package`.command
      if (launchCommand.isEmpty()) {
        return null
      }
      return try {
        // Any Throwable is logged and becomes null, so a bad command skips the shortcut instead of
        // failing the install.
        val target = File(item.installDir).getPathUnderRootDirectory(launchCommand)
        target.absolutePath
      } catch (t: Throwable) {
        Logger.error(t)
        null
      }
    }
  }
}
