/*
 * Manages shortcuts for items whose packaging has a label. New, updated and cleaned-up items get
 * their main shortcut recreated. Existing shortcuts in the logs directory and in a roaming-data
 * subdirectory that point into the item's channel file are rewritten for the item too.
 * Cancellation deletes the shortcut at the stored path, and reset deletes shortcuts under the
 * tools directory whose targets no longer exist. resolvePath chooses the shortcut name and
 * prefixes the optional channel directory.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class LinkShortcutHandler(private val channelDir: String, channelSettings: ChannelSettings) : ChannelController(channelSettings) {
   override val label: String
      get() = strings[2]

   override suspend fun handleItem(appItem: AppItem) {
      linkExistingShortcuts(appItem)
   }

   override suspend fun handleItemUpdate(newAppItem: AppItem, previousAppItem: AppItem) {
      linkExistingShortcuts(newAppItem)
   }

   override suspend fun prepareItem(appItem: AppItem) {
   }

   override suspend fun cancelItem(appItem: AppItem) {
      // linkExistingShortcuts also skips items with an empty packaging label, so such items have
      // no shortcut to remove.
      if (appItem.item.packaging.getLabel().isEmpty()) return

      this.removeLink(
         appItem, readDescription(appItem)
      )
   }

   override suspend fun cleanupItem(appItem: AppItem) {
      val getPreviousLabel: String = readDescription(appItem)
      // The old shortcut is deleted only when the path computed now differs from the one read
      // back; otherwise the relink below overwrites it.
      if (resolvePath(appItem, getFallbackName(appItem)) != getPreviousLabel) {
         this.removeLink(appItem, getPreviousLabel)
      }

      linkExistingShortcuts(appItem)
   }

   override fun resolvePath(appItem: AppItem, fallbackName: String): String {
      // A stored description wins. Only when its sanitized form is empty is the fallback name
      // used, with a space and the requirements summary appended for channels whose path differs
      // from strings[1].
      var fallback: String = FileUtils.sanitizeFileName(this.findStoredDescription(appItem))
      if (fallback.isEmpty()) {
         var name: String = fallbackName
         val item: Item = appItem.item
         if (appItem.getChannelPath() != strings[1]) name = name + " " + item.requirements.getSummary()

         fallback = name
      }

      // A non-empty channelDir is joined with a backslash, so Tools and App give Tools\App; an
      // empty one leaves App unchanged.
      return if (this.channelDir.isEmpty()) fallback else "${this.channelDir}\\${fallback}"
   }

   override fun reset() {
      val descriptors: Array<ConfigDescriptor>? = ConfigReader.getDescriptors()
      val toolsDir: File = if (this.channelDir.isNotEmpty()) FileUtils.resolveFile(
         DefaultDirs.Companion.getInstance().getToolsDir(),
         this.channelDir
      ) else DefaultDirs.Companion.getInstance().getToolsDir()
      Logger.info(strings[9] + toolsDir)

      // listFiles returns null for a missing or unreadable directory, which here means nothing is
      // deleted.
      val files: Array<File> = toolsDir.listFiles() ?: emptyArray()

      for (file in files) {
         val shortcut: ShortcutInfo? = PathProviders.readShortcut(file)
         if (shortcut != null && !File(shortcut.getTargetPath()).exists()) {
            Logger.a(strings[15] + file)
            file.delete()
         }

         // When descriptors are available, the scan stops after the first listed file.
         if (descriptors != null) {
            break
         }
      }
   }

   private fun createLink(appItem: AppItem, linkPath: String) {
      if (PlatformInfo.isWindowsOs()) {
         // Nothing is created on other systems or when the item has no target path.
         val relativePath: String? = Companion.resolvePath(appItem)
         val getPreviousLabel: String = this.findStoredDescription(appItem)
         if (relativePath != null) {
            // A path already ending in strings[10] is kept; any other gets strings[6] appended.
            val shortcutPath: String = if (linkPath.endsWith(strings[10])) linkPath else linkPath + strings[6]
            var description: String = getPreviousLabel
            // Without a stored description, the item's name and version become the shortcut
            // description.
            if (getPreviousLabel.isEmpty()) {
               description = appItem.item.getNameAndVersion()
            }

            PathProviders.createShortcut(shortcutPath, description, relativePath)
         }
      }
   }

   private fun removeLink(appItem: AppItem, linkPath: String) {
      val shortcutPath: String
      // Appending the suffix only when it is missing lets callers pass a path with or without it
      // and still delete the same file.
      if (linkPath.endsWith(strings[6])) {
         shortcutPath = linkPath
      } else {
         shortcutPath = linkPath + strings[6]
      }

      PathProviders.deleteShortcut(shortcutPath)
   }

   private fun linkExistingShortcuts(appItem: AppItem) {
      val packagingLabel: String = appItem.item.packaging.getLabel()
      val descriptors: Array<ConfigDescriptor>? = ConfigReader.getDescriptors()
      if (packagingLabel.isEmpty()) {
         return
      }

      // The main shortcut is written to the path from cacheDescription before the other
      // directories are scanned.
      this.createLink(appItem, this.cacheDescription(appItem))
      val channelFile: File = appItem.channel.getFile()
      Logger.a(strings[8] + channelFile)

      for (dir in listOf(
         DefaultDirs.Companion.getInstance().getLogsDir(),
         FileUtils.resolveFile(DefaultDirs.Companion.getInstance().getRoamingDataDir(), strings[13])
      )) {
         if (dir.exists()) {
            val files: Array<File> = dir.listFiles(ExtensionFileFilter.INSTANCE) ?: emptyArray()

            for (existingLink in files) {
               val shortcut: ShortcutInfo? = PathProviders.readShortcut(existingLink)
               // A matching shortcut is recreated at its own path with this item's target and
               // description.
               if (shortcut != null && shortcut.getTargetPath().startsWith(channelFile.getCanonicalPath())) {
                  Logger.a(strings[14] + existingLink.getAbsolutePath())
                  val existingPath: String = existingLink.getAbsolutePath()
                  this.createLink(appItem, existingPath)
               }

               if (descriptors != null) {
                  break
               }
            }
         }

         // With descriptors present, only the first directory in the list is visited, and at most
         // its first file; if that directory is missing, no file is examined.
         if (descriptors != null) {
            break
         }
      }
   }

   @Suppress("UNCHECKED_CAST")
   companion object : ItemFilePathResolver() {
      private lateinit var strings: Array<String>

      /**
       * Only single-character chunks get an extra XOR with 112.
       */
      private fun scramble(data: String): CharArray {
         val chars: CharArray = data.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 112).toChar()
         }

         return chars
      }

      /**
       * Each character is XORed with the key combined with one of seven fixed values chosen by
       * index modulo 7.
       */
      private fun decode(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            val position: Int = index % 7
            chars[index] = (chars[index].code xor (key xor (if (position != 0) (if (position != 1) (if (position != 2) (if (position != 3) (if (position != 4) (if (position != 5) 112 else 68) else 6) else 106) else 45) else 3) else 24))).toChar()
         }

         return String(chars).intern()
      }

      // Builds the string table from two encoded blocks of length-prefixed chunks
      init {
         val decoded = arrayOfNulls<String>(17)
         var count = 0
         var data = ""
         // The first block starts with a chunk length of 24 and uses key 95. Each later length is
         // the character after the previous chunk. The second block starts at 27 and switches the
         // key to 6.
         var chunkLength = 24
         var position = -1
         var key = 95
         var lastBlock = false
         while (true) {
            position++
            decoded[count++] = decode(key, scramble(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < data.length) {
               chunkLength = data[position].code
               continue
            }

            if (lastBlock) {
               break
            }

            lastBlock = true
            data = ""
            chunkLength = 27
            position = -1
            key = 6
         }

         strings = decoded as Array<String>
      }
   }
}
