/*
 * Builds the list of feed locations to read. Two or three base feed paths (one built from the user
 * id and build version, one added only on Apple-silicon Macs) each get a prefix. With staging on,
 * the prefix is a staging base using JBA authentication. Otherwise it is a production base, and
 * the result goes through LinkUpdater. A preview feed is appended when it applies, and
 * feedsFromResources gives a matching resource list under the same platform switch.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.settings.StorageManager
import java.time.Instant

class FeedLocationProvider(
  private val userId: String,
  private val linkUpdater: LinkUpdater,
  private val accountManager: AccountManager,
  private val settingsManager: SettingsManager,
  private val storageManager: StorageManager,
) {


  companion object {
    /**
     * Decoded once when the companion initialises. Each part is a triple of string, first chunk
     * length and key, and entries are appended in chunk order, which fixes the indices used below.
     */
    private val encodedStrings: Array<String> = run {
      // Each part holds length-prefixed chunks: the first chunk length is given here,
      // every later length is the char that follows the previous chunk.
      val parts = arrayOf(
        "", 15, 22, "", 11, 83
      )
      val temp = mutableListOf<String>()
      var index = 0
      while (index < parts.size) {
        val part = parts[index] as String
        var chunkSize = parts[index + 1] as Int
        val key = parts[index + 2] as Int

        var startIndex = 0
        while (true) {
          temp.add(decodeString(key, part.substring(startIndex, startIndex + chunkSize)))
          startIndex += chunkSize
          if (startIndex >= part.length) break
          // The next chunk's length is the code of the char right after the previous chunk, so a
          // char with code 5 means the next five chars form one entry.
          chunkSize = part[startIndex].code
          startIndex++
        }

        index += 3
      }
      temp.toTypedArray()
    }


    private fun decodeString(keyIndex: Int, encoded: String): String {
      val keys = arrayOf(81, 41, 63, 117, 74, 67, 89)
      val decoded = encoded.toCharArray()

      // Single-char strings carry an extra mask
      if (decoded.size < 2) {
        // A one-char entry is masked here and then again by the rotating key below.
        decoded[0] = (decoded[0].code xor 0x59).toChar()
      }

      for (i in decoded.indices) {
        // With keyIndex 15, position 0 uses 81 xor 15 = 94, and position 7 wraps back to 81.
        val key = keys[i % keys.size] xor keyIndex

        val position = i

        decoded[position] = (decoded[position].toInt() xor key).toChar()
      }

      // Interning makes equal decoded entries share one instance.
      return String(decoded).intern()
    }
  }
  fun feeds(): List<FeedLocation> {
    // The staging flag is read again for each base feed, and the preview list is concatenated
    // after mapping.
    return listOfNotNull(
      encodedStrings[3] + userId + encodedStrings[0] + Build.version,
      if (OS.isMacArm()) encodedStrings[9] else null,
      encodedStrings[1]
    ).map { feed ->
      if (settingsManager.settings.value.internal.useStaging) FeedLocation(encodedStrings[2] + feed, Authenticator.JBA)
      else linkUpdater.updateIfNeeded(FeedLocation(encodedStrings[4] + feed))
    } + previewFeed()
  }

  private fun previewFeed(): List<FeedLocation> {
    val isLoggedIn = accountManager.jba.activeAccount.value != null
    // Equality with skipUpdatePreviewFeedUntil still counts as skipping, so the preview feed
    // returns only once the current time is strictly past it.
    if (!isLoggedIn || storageManager.storage.value.skipUpdatePreviewFeedUntil >= Instant.now().toEpochMilli()) return emptyList()

    return listOf(FeedLocation(encodedStrings[12], Authenticator.JBA, true))
  }

  fun feedsFromResources(): List<String> {
    return listOfNotNull(
      encodedStrings[11],
      if (OS.isMacArm()) encodedStrings[10] else null,
      encodedStrings[7]
    )
  }
}
