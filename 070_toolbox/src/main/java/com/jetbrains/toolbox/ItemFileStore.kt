/*
 * Keeps one launcher script per item that has an IntelliJ platform, plus a small record file per
 * item that holds the launcher's path so it can be found and removed later. New, updated and
 * cleaned-up items get both files rewritten, and cancelled items lose them, all under one lock.
 * The launcher path joins the active settings token with the name from the grouper, and
 * LaunchCommandBuilder supplies the script body.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.kotlin.Logger

class ItemFileStore(private val settings: SettingsManager, private val fileNameResolver: ItemGrouper) : PipelineHandler() {
   /**
    * Serializes writeItemFile and deleteStaleFile, which read, delete and rewrite the same record
    * and launcher files.
    */
   private final val lock: ReentrantLock = ReentrantLock()

   override val label: String
      get() = strings[11]

   override suspend fun handleItem(appItem: AppItem) {
      this.writeItemFile(appItem)
   }

   override suspend fun handleItemUpdate(newAppItem: AppItem, previousAppItem: AppItem) {
      this.writeItemFile(newAppItem)
   }

   override suspend fun prepareItem(appItem: AppItem) {
   }

   override suspend fun cancelItem(appItem: AppItem) {
      this.deleteStaleFile(appItem)
   }

   override suspend fun cleanupItem(appItem: AppItem) {
      this.writeItemFile(appItem)
   }

   fun writeItemFile(appItem: AppItem) {
      this.lock.lock()

      try {
         if (appItem.item.intellijPlatform == null) {
            return
         }

         // The old launcher named in the record is removed before the new path is computed, so a
         // renamed item leaves no earlier script behind.
         this.readAndDeleteFile(appItem)
         val filePath: String? = this.getFilePath(appItem)
         if (filePath == null) {
            return
         }

         val file: File = Companion.resolveItemFile(appItem)
         val command: String

         try {
            // If this fails, the method returns after the old record and launcher were already
            // deleted, leaving the item with no launcher.
            command = LaunchCommandBuilder.buildCommand(appItem);
         } catch (e: Throwable) {
            Logger.error(e, strings[10]);
            return
         }

         // The record is written before the launcher, so it still names the launcher path if the
         // launcher write then throws.
         file.getParentFile().mkdirs();
         file.writeText(filePath);
         val launcherFile = File(filePath);
         launcherFile.getParentFile().mkdirs();
         launcherFile.writeText(command, PlatformInfo.getCharset());
         // Elsewhere than Windows, the script becomes readable and executable by all users and
         // writable only by its owner.
         if (!PlatformInfo.isWindowsOs()) {
            launcherFile.setReadable(true, false);
            launcherFile.setWritable(true, true);
            launcherFile.setExecutable(true, false);
         }

         Logger.a("${strings[8]}${launcherFile}");
      } finally {
         this.lock.unlock();
      }
   }

   /**
    * Deletes the recorded launcher, the record, and the launcher at the currently computed path
    * when that differs, so both old and new names are cleared.
    */
   fun deleteStaleFile(appItem: AppItem) {
      this.lock.lock()

      try {
         if (appItem.item.intellijPlatform == null) {
            return
         }

         val existingFileContents: String = this.readAndDeleteFile(appItem)
         val filePath: String? = this.getFilePath(appItem)
         if (filePath != null && existingFileContents != filePath) {
             File(filePath).delete();
             Logger.a("${strings[4]}${filePath}");
         }
      } finally {
         this.lock.unlock();
      }
   }

   /**
    * Returns null without an active token, a resolved name or a valid file name. Otherwise it
    * joins them with the platform separator, so d and n give d/n on Unix.
    */
   private fun getFilePath(appItem: AppItem): String? {
      val launchersPath: String? = this.settings.getActiveToken()
      if (launchersPath == null) {
         return null
      } else {
         val baseName: String? = this.fileNameResolver.resolveName(appItem)
         if (baseName == null) {
            Logger.a("${strings[5]}${appItem.describe()}${strings[0]}")
            return null
         } else {
            val fileName: String = baseName
            if (!FileUtils.isValidFileName(fileName)) {
               Logger.a("${strings[3]}${fileName}${strings[7]}")
               return null
            } else {
               return "${launchersPath}${File.separator}${fileName}"
            }
         }
      }
   }

   /**
    * Deletes the launcher named in the record and returns its path. A missing record, or one of
    * 1024 bytes or more, is not read, and the result stays empty. The record itself is always
    * deleted.
    */
   private fun readAndDeleteFile(appItem: AppItem): String {
      var filePath: String = ""
      val itemFile: File = Companion.resolveItemFile(appItem)
      if (itemFile.exists() && itemFile.length() < 1024L) {
         filePath = itemFile.readText()
         File(filePath).delete()
         Logger.a("${strings[2]}${filePath}")
      }

      itemFile.delete()
      return filePath
   }

   @Suppress("UNCHECKED_CAST")
   companion object : ItemFileLocator() {
      private lateinit var strings: Array<String>

      /**
       * Only single-character chunks get an extra XOR with 95.
       */
      private fun scramble(data: String): CharArray {
         val chars: CharArray = data.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 95).toChar()
         }

         return chars
      }

      /**
       * XORs each character with the key combined with one of seven fixed values picked by index
       * modulo 7, so indices 0 and 7 share a value.
       */
      private fun decode(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            val position: Int = index % 7
            chars[index] = (chars[index].code xor (key xor (if (position != 0) (if (position != 1) (if (position != 2) (if (position != 3) (if (position != 4) (if (position != 5) 95 else 27) else 67) else 5) else 9) else 105) else 68))).toChar()
         }

         return String(chars).intern()
      }

      // Builds the string table from two encoded blocks of length-prefixed chunks
      init {
         val decoded = arrayOfNulls<String>(13)
         var count = 0
         var data = ""
         // The first chunk has this fixed length. After each chunk, the character at the next
         // position gives the following chunk's length, and the increment at the loop top skips
         // it. For example, chunk 0 to 23, length at 24, next chunk from 25.
         var chunkLength = 24
         var position = -1
         val key = 124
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

            // The second block is read once, starting with chunk length 13, and the loop ends when
            // it runs out.
            lastBlock = true
            data = ""
            chunkLength = 13
            position = -1
         }

         strings = decoded as Array<String>
      }
   }
}
