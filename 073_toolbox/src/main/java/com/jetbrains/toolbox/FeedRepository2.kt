/*
 * Keeps the current feed items and update infos in memory and announces changes through a unit
 * flow. loadFeed fills items from a bundled resource parsed by ResponseParser. refresh fetches
 * remote feeds through FeedRepository, replaces whichever list changed, and notifies once. The log
 * texts, resource name and request URLs come from a string table built once in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedItem
import com.jetbrains.toolbox.serialization.UpdateInfo
import org.tinylog.b.VX

class FeedRepository2(
  private val settings: DebugSettings,
  private val environment: SessionEnvironment,
  private val channel: String,
  jba: AccountService,
  progressManager: ProgressManager,
  private val config: Configuration
) : FeedSource {

  /**
   * Carries no data, so subscribers must reread items and categories after each signal.
   */
  private val updateChannel = MutableFlow<Unit>()
  private val updater = FeedRepository(this.settings, this.environment, jba, this.config, progressManager)
  private var feedItems: List<FeedItem> = emptyList()
  private var updateInfos: List<UpdateInfo> = emptyList()

  /**
   * toList hands callers a snapshot copy, so later replacements of the list do not reach lists
   * they already hold.
   */
  override val items: List<FeedItem>
    get() = this.feedItems.toList()

  override val categories: List<UpdateInfo>
    get() = this.updateInfos.toList()

  override val updateFlow: ReadOnlyFlow<Unit>
    get() = this.updateChannel.asReadOnly()

  /**
   * On a parse failure it logs and returns early, leaving items unchanged and sending no signal.
   * On success only feedItems is replaced, and categories keep their previous value.
   */
  suspend fun loadFeed() {
    val log = VX.j
    log.a(strings[6])

    val builtin = this.javaClass.getResourceAsStream(strings[10]).readAllBytes()
    val info = runCatching { ResponseParser(this.settings, this.environment).parseResponse(strings[10], builtin) }.getOrElse {
      VX.j.d(it, strings[1])
      return
    }

    this.feedItems = info.items
    this.updateChannel.awaitHub()
  }

  override suspend fun refresh(visibleProgress: Boolean): Boolean {
    VX.j.a(strings[11])

    val requests = buildRequests()
    val (feed, updates) = this.updater.fetchFeeds(requests, visibleProgress)
    // Both lists empty counts as a failed fetch and goes to ErrorReporter.fail.
    if (feed.isEmpty() && updates.isEmpty()) {
      VX.j.c(strings[18])
      ErrorReporter.fail(strings[20])
    }

    val patches = strings[19] + feed.size + strings[14] + updates.size + strings[17]
    VX.j.c(patches)

    var updated = false
    // The lists are compared by equals, so the same items in a new list object do not count as a
    // change. Example: feed differs and updates match, so updated becomes true and one signal goes
    // out.
    if (feed != this.feedItems) {
      this.feedItems = feed
      updated = true
    }

    if (updates != this.updateInfos) {
      this.updateInfos = updates
      updated = true
    }

    if (updated) {
      this.updateChannel.awaitHub()
    }

    return updated
  }

  /**
   * Requests keep a fixed order: channel feed, then the second feed, then the optional one, then
   * the last. listOfNotNull drops the optional request on unsupported systems, giving 3 or 4
   * requests.
   */
  private fun buildRequests(): List<FeedRequest> {
    val current = FeedRequest(strings[4] + this.channel + strings[13])
    val logReq = FeedRequest(strings[5])
    val zip = if (!OperatingSystem.current.isSupported()) null else FeedRequest(strings[2])
    val patch = FeedRequest(strings[21])
    return listOfNotNull(current, logReq, zip, patch)
  }

  companion object {
    // Decodes the class's string table from two encoded segments
    private val strings: Array<String> = run {
      // Holds 22 slots. The character after each piece gives the next piece's length. Once the
      // first segment ends, decoding switches to the second segment with key 43 and stops when
      // that segment ends.
      val result = arrayOfNulls<String>(22)
      var index = 0
      var data = ""
      var length = "".length
      var chunk = '\u0003'.code
      var pos = -1
      var key = 28
      var secondPart = false
      while (true) {
        pos++
        val piece = data.substring(pos, pos + chunk)
        result[index++] = decryptString(key, toXorChars(piece))
        pos += chunk
        if (pos < length) {
          chunk = data[pos].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        length = "".length
        chunk = '\u0017'.code
        pos = -1
        key = 43
        secondPart = true
      }
      // The cast assumes every one of the 22 slots was filled.
      @Suppress("UNCHECKED_CAST")
      (result as Array<String>)
    }

    private fun toXorChars(s: String): CharArray {
      val xd = 101.toChar()


      var sChars: CharArray = s.toCharArray()
      if (sChars.size < 2)
        sChars[0] = (sChars[0].code xor xd.code).toChar()
      return sChars
    }

    /**
     * Each character is XORed with n xor a 7-entry cyclic key. For i = 0 and n = 28, k = 28 xor 17
     * = 13.
     */
    private fun decryptString(n: Int, x: CharArray): String {
      val sChars = x
      val len = sChars.size

      for (i in 0 until len) {
        val c = sChars[i]
        val d = when (i % 7) {
          0 -> 17
          1 -> 121
          2 -> 49
          3 -> 106
          4 -> 44
          5 -> 29
          else -> 101
        }

        val k = n xor d
        sChars[i] = c.code.xor(k).toChar()
      }

      return String(sChars).intern()
    }
  }
}
