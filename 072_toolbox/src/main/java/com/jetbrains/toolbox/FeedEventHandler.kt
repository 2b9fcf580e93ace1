/*
 * Reacts to a feed event by snapshotting the feed model and resetting the list view. It then
 * refills entries and projects according to the event type, and finally updates the app registry
 * from the default path. Status text for a user request is built from a string table that is
 * decoded once, when the companion initializes.
 */
package com.jetbrains.toolbox

/**
 * Handle an update event.
 *
 */
internal class FeedEventHandler(private val manager: ToolboxManager) : (FeedEvent) -> Unit {

  override fun invoke(p1: FeedEvent) = onFeedEvent(p1)

  fun onFeedEvent(eventType: FeedEvent) {
    val channels = ChannelInfo.selected()
    val feed = manager.feedModel.snapshot()
    // The reset happens for every event, even types that fall to the empty else branch.
    manager.listView.reset()
    when (eventType) {
      FeedEvent.USER_REQUEST -> {
        val count = feed.updateCount()
        // A positive count picks the update message; otherwise a suffix is appended only if the
        // feed has entries and settings are enabled.
        val status = if (count > 0) {
          "$count${STRINGS[3]}${if (count > 1) "" else ""}${STRINGS[4]}"
        } else {
          "${STRINGS[1]}${if (feed.entries().isNotEmpty() && manager.settings.isEnabled()) STRINGS[0] else ""}"
        }
        manager.notifier.showInfo(status)
        // Entries and projects are listed only when no channel is selected.
        if (channels == null) {
          manager.listView.showEntries(feed.entries())
          manager.listView.showProjects(feed.projects())
        }
      }
      FeedEvent.LOCAL_FEED_UPDATED -> {
        manager.listView.showEntries(feed.entries())
        if (channels == null) {
          manager.listView.showProjects(feed.projects())
        }
      }
      FeedEvent.PROJECTS_DETECTED -> manager.listView.showProjects(feed.projects())
      else -> {
      }
    }
    manager.appRegistry.update(manager.defaultPath)
  }

  private companion object {
    private val STRINGS: Array<String?> = decodeTable()

    // Strings are stored encoded as length-prefixed segments of two blobs.
    private fun decodeTable(): Array<String?> {
      val table = arrayOfNulls<String>(5)
      val count = decodeSegments("", 30, 100, table, 0)
      decodeSegments("", 7, 34, table, count)
      return table
    }

    /**
     * The first segment length is passed in; each later segment is preceded by one char whose code
     * is its length. Returns the next free slot so a second call appends after it.
     */
    private fun decodeSegments(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        table[count++] = decode(key, mask(blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) {
          return count
        }
        length = blob[index].code
        index++
      }
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x40).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 61
          1 -> 49
          2 -> 48
          3 -> 12
          4 -> 112
          5 -> 62
          else -> 64
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
