/*
 * Keeps a JSON installation history file and works out two builds from it: the active build and a
 * rollback build. Callers use these builds to pick items from the lists they pass in. The
 * constructor reads the file once and sets both builds. addHistoryEntry appends an entry,
 * recomputes both builds and rewrites the file. If the file cannot be read, it is replaced by an
 * empty history on disk, and failed writes are only logged.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.InstallationHistory
import com.jetbrains.toolbox.datamodel.InstallationHistoryEntry
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.common.datetime.toISOString
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class LocalApplicationsHistoryImpl(private val myHistoryFilePath: File) : ApplicationHistory {
  companion object {
    private val strings: Array<String>

    // Messages are stored XOR-encoded and decoded once when the class is loaded
    init {
      val result = Array(10) { "" }
      var count = 0
      var packed = ""
      var end = packed.length
      var segmentLength = '\u0011'.code
      var offset = -1
      while (true) {
        offset++
        result[count++] = decode(92, toChars(packed.substring(offset, offset + segmentLength)))
        offset += segmentLength
        if (offset >= end) break
        segmentLength = packed[offset].code
      }
      packed = ""
      end = packed.length
      segmentLength = '\u0006'.code
      offset = -1
      while (true) {
        offset++
        result[count++] = decode(99, toChars(packed.substring(offset, offset + segmentLength)))
        offset += segmentLength
        if (offset >= end) break
        segmentLength = packed[offset].code
      }
      strings = result
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x76).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with the key combined with a mask chosen by its position modulo 7, and
     * the resulting string is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 43
          1 -> 115
          2 -> 81
          3 -> 85
          4 -> 19
          5 -> 89
          else -> 118
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
  private var myActiveBuild: String?
  private var myPreviousBuild: String?
  init {
    val history = loadHistory(myHistoryFilePath)
    val activeEntry = history.history.lastOrNull()
    myActiveBuild = activeEntry?.item?.build
    val previousEntry: InstallationHistoryEntry? = findPreviousEntry(history.history)
    myPreviousBuild = previousEntry?.item?.build
  }
  override fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant) {
    // An Install starts a new history holding only this entry, so earlier entries are dropped from
    // the file on save; other actions append to what is on disk.
    val history = if (action == HistoryAction.Install) InstallationHistory() else loadHistory(myHistoryFilePath)
    history.history.add(
      InstallationHistoryEntry(
        action,
        item.feedItem,
        timestamp.toISOString()
      )
    )
    myActiveBuild = item.build
    // Recomputed after myActiveBuild changes, because findPreviousEntry both defaults to and
    // compares against it.
    val previousEntry: InstallationHistoryEntry? = findPreviousEntry(history.history)
    myPreviousBuild = previousEntry?.item?.build
    try {
      saveHistory(myHistoryFilePath, history)
    } catch (e: Throwable) {
      Logger.error(strings[6] + myHistoryFilePath + strings[7] + e.message)
    }
  }
  private fun findPreviousEntry(
    history: MutableList<InstallationHistoryEntry>,
    previousEntryBuildNumber: String? = myActiveBuild
  ): InstallationHistoryEntry? {
    // Example: for [Install A, Update B, Update C] with C active, the last Update of C is at index
    // 2, so B at index 1 is returned; if B had expired, the search repeats on [Install A, Update
    // B] looking for B and yields A.
    val lastIndexOfPreviousBuild = history.indexOfLast { entry ->
      entry.action == HistoryAction.Update && entry.item?.build == previousEntryBuildNumber
    }
    // -1 means no matching update, and 0 means no entry precedes it.
    if (lastIndexOfPreviousBuild <= 0) return null
    val previousEntry = history[lastIndexOfPreviousBuild - 1]
    // Skip expired entries and the build that is active right now
    return if (previousEntry.item?.expirationDate?.isAfter(Instant.now()) == false || previousEntry.item?.build == myActiveBuild) {
      findPreviousEntry(
        history.subList(0, lastIndexOfPreviousBuild),
        previousEntry.item?.build
      )
    } else {
      previousEntry
    }
  }
  override fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
    // No rollback is offered unless at least two items are on disk.
    if (feedItemsFromDisk.size < 2) return null
    return feedItemsFromDisk.firstOrNull { item -> item.build == myPreviousBuild }
  }
  override fun getRollbackItem(): RemoteFeedItem? {
    // Reads the file again instead of using cached state, and returns the earliest entry carrying
    // the previous build.
    return loadHistory(myHistoryFilePath).history.firstOrNull { item -> item.item?.build == myPreviousBuild }?.item
  }
  override fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem {
    return feedItemsFromDisk.firstOrNull { item -> item.build == myActiveBuild }
      ?: feedItemsFromDisk.first()
  }
  private fun loadHistory(path: File): InstallationHistory {
    val historyFromDisk = try {
      jsonx.decodeFromString(InstallationHistory.serializer(), path.readText())
    } catch (e: Throwable) {
      val tempHistory = InstallationHistory()
      saveHistory(path, tempHistory)
      Thread.sleep(10)
      tempHistory
    }
    return historyFromDisk
  }
  private fun saveHistory(path: File, history: InstallationHistory) {
    try {
      path.writeText(jsonx.encodeToString(InstallationHistory.serializer(), history))
    } catch (e: Throwable) {
      // Errors are logged and not rethrown, so callers go on with their in-memory state.
      Logger.warn(strings[2] + e.message)
    }
  }
}
