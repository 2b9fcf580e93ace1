/*
 * Runs one suspendable action for an installed item and then cleans up after it. execute posts a
 * localized message to the progress controller and checks that the install folder exists. It then
 * resolves a folder through ElevationResolver, runs the action, deletes the item's temp file and
 * recursively removes the resolved folder. All log and message texts come from a string table that
 * the companion object decodes once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import java.io.File
import org.tinylog.kotlin.Logger

class ProgressTask(
  private val task: AppItem,
  private val action: suspend () -> Unit,
  private val progress: ProgressController,
) {
  suspend fun execute() {
    val message = Message(
      i18n.tr(strings[6], task.item.name, task.item.strings),
      i18n.tr(strings[0])
    )

    progress.update(message, false)
    val targetFolder = File(task.installPath)
    Logger.info(strings[10] + task + strings[4] + targetFolder + strings[8] + task.name)

    // When the install folder is missing, the run ends early: the action is not called and nothing
    // is deleted.
    if (!targetFolder.exists()) {
      Logger.b(strings[12] + targetFolder + strings[11])
      return
    }

    // removeFolder later deletes the folder resolved here, not the install path itself. If
    // resolving fails, the error goes to ErrorLog.fatal with the item title.
    val folderUniqueId = try {
      ElevationResolver.resolve(targetFolder, false)
    } catch (t: Throwable) {
      ErrorLog.fatal(task.item.title + t.message, t)
    }

    // Cleanup runs only after the action returns, so if the action throws, the temp file and the
    // folder stay in place.
    action()

    deleteTempFile()

    removeFolder(task.item, folderUniqueId)
  }

  private fun deleteTempFile() {
    val tmpFile = task.tempFile()
    if (tmpFile.exists()) {
      tmpFile.delete()
    }
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    private fun removeFolder(item: PluginDescriptor, folder: File) {
      if (folder.exists()) {
        folder.deleteRecursively()
      }
    }

    // strings are kept encoded as length-prefixed chunks in two blobs
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(13)
      var count = 0
      var blob = ""
      var chunkLength = 9
      var key = 110
      var secondBlob = false
      var pos = -1
      // Each pass reads chunkLength chars after pos, and the char that follows the chunk gives the
      // next chunk's length. When the first blob runs out, decoding restarts on the second blob
      // with its own key and first length, and the loop stops once the second blob is used up.
      while (true) {
        pos++
        decoded[count++] = decode(key, prepare(blob.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < blob.length) {
          chunkLength = blob[pos].code
        } else if (!secondBlob) {
          secondBlob = true
          blob = ""
          chunkLength = 14
          key = 91
          pos = -1
        } else {
          break
        }
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 8).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key XOR a mask chosen by index % 7; for index 9 that is case 2, mask
     * 93. Interning lets equal texts share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 6
          1 -> 2
          2 -> 93
          3 -> 59
          4 -> 58
          5 -> 67
          else -> 8
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
