/*
 * Removes one installed build of a LocalFeedItem. It reports progress and logs the item, then
 * returns with only a warning if the install directory is already gone. Otherwise it asks
 * ApplicationUninstallAction.checkRunningApplications for the directory to remove and turns any
 * Throwable from that check into an errorResult carrying the build's name and the error message.
 * It then runs callback, deletes the marker file from getFeedItemFile, and deletes the returned
 * directory recursively, in that order. Log and error texts come from two separate message tables,
 * each decoded with its own key and salt constants.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationRemoveBuildAction(
  private val item: LocalFeedItem,
  private val callback: suspend () -> Unit,
  private val progress: ActionProgress
) {
  suspend fun start() {
    progress.update(i18n.tr(strings[0]), false)

    val appDir = File(item.installDir)
    Logger.info(strings[3] + item + strings[10] + appDir + strings[6] + item)
    // When the directory is missing, callback is not run and the marker file is left in place.
    if (!appDir.exists()) {
      Logger.warn(strings[7] + appDir + strings[5])
      return
    }

    // The directory that is deleted later is the File this check returns, which is not necessarily
    // appDir.
    val checkedDir = try {
      ApplicationUninstallAction.checkRunningApplications(appDir, false)
    } catch (e: Throwable) {
      // Catching Throwable turns errors as well as exceptions into this result. A null message is
      // appended as the text "null".
      errorResult(item.feedItem.presentableFullNameAndVersion + e.message, e)
    }

    // callback is suspended and awaited before the marker file or any directory is removed.
    callback()
    removeMarkerFile()
    removeApplicationDir(item.feedItem, checkedDir)
  }

  private fun removeMarkerFile() {
    // The result of delete is ignored, so a marker that cannot be deleted does not stop the
    // directory removal.
    val markerFile = item.getFeedItemFile()
    if (markerFile.exists()) {
      markerFile.delete()
    }
  }

  companion object {
    private fun removeApplicationDir(item: RemoteFeedItem, appDir: File) {
      // The check runs on the directory returned by the running-application check, and a failure
      // names the item's applicationType.
      if (!appDir.exists()) {
        errorResult(companionStrings[1] + item.applicationType + companionStrings[0])
      }

      removeDirectoryRecursive(appDir)
    }

    // Message table of the companion, decoded from one scrambled block
    private val companionStrings: Array<String> = run {
      // The single block fills both entries, so the count that decodeBlock returns is not needed.
      val table = arrayOfNulls<String>(2)
      decodeBlock("", 15, 124, table, 0)
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    /**
     * Walks segments in the same way as the top-level decodeBlock, but feeds them to the
     * companion's own maskSingleChar and unscramble.
     */
    private fun decodeBlock(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        table[count++] = unscramble(key, maskSingleChar(blob.substring(pos, pos + length)))
        pos += length
        if (pos >= blob.length) return count
        length = blob[pos].code
      }
    }

    private fun maskSingleChar(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        // The single-char mask here is 0x6f.
        chars[0] = (chars[0].code xor 0x6f).toChar()
      }
      return chars
    }

    private fun unscramble(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // For example, with key 124 at index 0, the mask is 124 xor 88 = 36.
        val salt = when (i % 7) {
          0 -> 88
          1 -> 60
          2 -> 93
          3 -> 66
          4 -> 95
          5 -> 23
          else -> 111
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}

// Message table, decoded from two scrambled blocks when first used
private val strings: Array<String> = run {
  // Eleven entries: the block with key 91 fills them from index 0, and the block with key 111
  // continues at the returned count.
  val table = arrayOfNulls<String>(11)
  val count = decodeBlock("", 9, 91, table, 0)
  decodeBlock("", 47, 111, table, count)
  @Suppress("UNCHECKED_CAST")
  table as Array<String>
}

// Each block is a sequence of segments; the char after a segment gives the next segment's length
private fun decodeBlock(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
  // Segment layout matches the companion copy: each segment is followed by a char whose code gives
  // the next segment's length.
  var count = start
  var length = firstLength
  var pos = -1
  while (true) {
    pos++
    table[count++] = unscramble(key, maskSingleChar(blob.substring(pos, pos + length)))
    pos += length
    if (pos >= blob.length) return count
    length = blob[pos].code
  }
}

private fun maskSingleChar(segment: String): CharArray {
  val chars = segment.toCharArray()
  // The single-char mask in this table is 0x41.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x41).toChar()
  }
  return chars
}

private fun unscramble(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    // For example, with key 91 at index 0, the mask is 91 xor 7 = 92.
    val salt = when (i % 7) {
      0 -> 7
      1 -> 90
      2 -> 9
      3 -> 118
      4 -> 62
      5 -> 96
      else -> 65
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  // Interned, as in the companion's table, so equal decoded texts share one instance.
  return String(chars).intern()
}
