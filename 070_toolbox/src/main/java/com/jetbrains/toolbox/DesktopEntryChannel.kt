/*
 * Publishes app items as desktop entry files inside cacheDir. handleItem, handleItemUpdate and
 * cleanupItem all rebuild the entry, cancelItem removes it, and prepareItem does nothing.
 * installDesktopEntry records the target path through cacheDescription, writes the icon, builds a
 * key/value map of entry fields, and hands it to DesktopEntryWriter. cancelItem finds the file
 * through readDescription and, after deleting it, asks the writer to refresh its database.
 */
package com.jetbrains.toolbox

import kotlin.text.StringsKt
import org.tinylog.kotlin.Logger
import java.io.File

class DesktopEntryChannel(private val cacheDir: String, channelSettings: ChannelSettings) : ChannelController(channelSettings) {

  init {
    // mkdir creates only the last directory level. A thrown error is logged and construction
    // continues.
    File(cacheDir).apply {
      if (!exists()) {
        try {
          mkdir()
        } catch (throwable: Throwable) {
          Logger.c(throwable)
        }
      }
    }
  }

  override fun getLabel(): String {
    return strings[4]
  }

  override suspend fun handleItem(item: AppItem) {
    installDesktopEntry(item)
  }

  override suspend fun handleItemUpdate(item: AppItem, previous: AppItem) {
    installDesktopEntry(item)
  }

  override suspend fun prepareItem(item: AppItem) {
    // nothing to do
  }

  override suspend fun cancelItem(item: AppItem) {
    // Items without a launcher never got an entry, so there is nothing to remove.
    if (item.item.packaging.launcherPath.isEmpty()) return
    val desktopEntryPath = readDescription(item)
    val desktopFile = File(desktopEntryPath)
    if (desktopFile.exists()) {
      if (!desktopFile.delete()) {
        ErrorLog.failWithAll("${strings[13]}$desktopEntryPath.")
      }
      // The refresh runs only when the entry file existed.
      companion.refreshDatabase()
    }
  }

  override suspend fun cleanupItem(item: AppItem) {
    installDesktopEntry(item)
  }

  override fun resolvePath(item: AppItem, userFriendlyName: String): String {
    // The postfix is empty for one particular channel path. It is derived from channelPath through
    // StringsKt when the second test holds, and otherwise is channelPath itself.
    val channelPostfix = when {
      item.channelPath == strings[27] -> ""
      StringsKt.a(item.channelPath, strings[2], false, 2, null) ->
          StringsKt.c(item.channelPath, 2)
      else -> item.channelPath
    }
    var startUpWmClass: String? = userFriendlyName
    // When platform info exists, its startupWmClass replaces the friendly name.
    item.item.intellijPlatform?.let {
      startUpWmClass = it.startupWmClass
    }
    // For example, class "app" with postfix "-b" gives "app-b" plus a fixed suffix, resolved under
    // cacheDir as an absolute path.
    val fileName = startUpWmClass + channelPostfix + strings[12]
    return File(cacheDir, fileName).absolutePath
  }

  private fun installDesktopEntry(item: AppItem) {
    val u = item.item
    val launcherPath = u.packaging.launcherPath
    if (launcherPath.isEmpty()) {
      return
    }
    // This must run before writing so that cancelItem can later locate this exact file.
    val desktopEntryPath = cacheDescription(item)
    File(item.installPath, strings[20]).apply { if (exists()) delete() }
    val iconFile = File(item.channel.directory, strings[19])
    // The icon is written only when decodeIcon returns bytes. Otherwise any existing icon file is
    // left as is.
    companion.decodeIcon(u, iconFile)?.let {
      iconFile.writeBytes(it)
    }
    val launcherFile = resolveWithinRoot(File(item.installPath), launcherPath)
    // Precedence is the stored custom name first, then the item name. The version is appended
    // unless channelPath equals one particular value, so "Tool" with version "2.1" becomes "Tool
    // 2.1".
    var customName = findStoredDescription(item)
    if (customName.isEmpty()) {
      customName = item.item.name
      if (item.channelPath != strings[6]) {
        customName += " ${u.requirements.version}"
      }
    }
    val startUpWmClass = u.intellijPlatform?.startupWmClass ?: strings[5]
    // Files are scanned with an ExcludedFileLogger for this path and class before the entry is
    // written.
    createDesktopEntry(desktopEntryPath, startUpWmClass)
    // The exec value is a double quote and the launcher's absolute path, followed by a fixed table
    // string.
    val mapping = mutableMapOf(
        strings[15] to customName,
        strings[7] to iconFile.absolutePath,
        strings[0] to startUpWmClass,
        strings[22] to u.description,
        strings[8] to ("\"${launcherFile.absolutePath}" + strings[3]),
        strings[1] to strings[17],
        strings[9] to strings[14],
        strings[18] to strings[25],
        strings[26] to strings[16]
    )
    val entryExtensions = u.packaging.desktopEntryExtras
    if (entryExtensions != null) {
      // Extras are added after the base keys, so a duplicate key replaces the base value. Values
      // are converted with toString.
      mapping += entryExtensions.asSequence().map { (key, value) ->
        key to value.toString()
      }
    }
    companion.writeDesktopEntry(desktopEntryPath, mapping)
  }

  private fun createDesktopEntry(desktopFilePath: String, startUpWMClass: String) {
    DesktopEntryCleaner.scanner.scanFiles(action = ExcludedFileLogger(desktopFilePath, startUpWMClass))
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    private val companion = DesktopEntryWriter

    // Decodes the string table: each part is a run of length-prefixed chunks sharing one key.
    private fun decodeStrings(): Array<String> {
      val decoded = Array(28) { "" }
      var index = 0
      for ((data, firstLength, key) in listOf(Triple("", 14, 75), Triple("", 8, 122))) {
        var chunkLength = firstLength
        var offset = 0
        while (true) {
          decoded[index++] = decodeChunk(key, prepareChunk(data.substring(offset, offset + chunkLength)))
          offset += chunkLength
          if (offset >= data.length) break
          chunkLength = data[offset].code
          offset++
        }
      }
      return decoded
    }

    private fun prepareChunk(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 1).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with the key combined with a 7-position cycling mask, and the result is
     * interned.
     */
    private fun decodeChunk(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 23
          1 -> 117
          2 -> 91
          3 -> 57
          4 -> 67
          5 -> 93
          else -> 1
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
