package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.UninstallFeedback
import org.tinylog.kotlin.Logger

// Single-character segments get their first character flipped before decoding.
private fun prepareChars(string : String) : CharArray {
  val chars = string.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 6).toChar()
  }
  return chars
}

private fun decodeChars(key : Int, chars : CharArray) : String {
  for (j in chars.indices) {
    chars[j] = (chars[j].code xor (key xor when(j % 7) {
      0 -> 97
      1 -> 19
      2 -> 38
      3 -> 93
      4 -> 102
      5 -> 31
      else -> 6
    })).toChar()
  }
  return String(chars).intern()
}

// Decodes the length-prefixed segments of blob into target from index start; returns the next free index.
private fun decodeSegments(target : Array<String?>, start : Int, blob : String, firstLength : Int, key : Int) : Int {
  var index = start
  var segmentLength = firstLength
  var position = -1
  while (true) {
    position++
    target[index++] = decodeChars(key, prepareChars(blob.substring(position, position + segmentLength)))
    position += segmentLength
    if (position >= blob.length) {
      return index
    }
    segmentLength = blob[position].code
  }
}

/**
 * Handler used to handle uninstall feedbacks. It determines whether there is a non-detected app of given type and if not opens the url of the feedback.
 */
class UninstallFeedbackHandler(
    private val locals: LocalApplications,
    private val openUrl: (RemoteFeedItem, UninstallFeedback) -> Unit
) : ApplicationHandler() {

  companion object {
    @Suppress("UNCHECKED_CAST")
    private val decodedStrings : Array<String> = arrayOfNulls<String>(6).also {
      val next = decodeSegments(it, 0, "", 7, 103)
      decodeSegments(it, next, "", 45, 48)
    } as Array<String>
  }

  override val name: String
      get() = decodedStrings[1]

  /**
   * Checks if there is any other app of item's type installed which was not detected; if there is none, opens the feedback url.
   */
  override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    val feedback = item.feedItem.uninstall?.feedback ?: return

    val noOtherInstalled = locals.localItems.value.none { it.applicationType == item.applicationType && it.channelId != item.channelId && !it.isDetected }

    if(noOtherInstalled) {
      Logger.info("${decodedStrings[5]}${item.applicationType}${decodedStrings[3]}")
      openUrl(item.feedItem, feedback)
    } else {
      Logger.info("${decodedStrings[4]}${item.applicationType}")
    }
  }
}
