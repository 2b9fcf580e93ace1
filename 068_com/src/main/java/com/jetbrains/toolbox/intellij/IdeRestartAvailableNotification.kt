/*
 * Asks a running IDE, through postNotificationToIntelliJServer, to restart onto a newer build,
 * then relaunches it after its process ends. doSendNotificationAndWait posts the build and version
 * of the remote feed item. A null response ends the call silently, and an unexpected status ends
 * it with a log line. Otherwise a coroutine on the application manager records a statistics event,
 * waits on the pid from the response and activates the same application type and channel. Log
 * text, path and status come by index from two holders that fill their arrays once, on first
 * access.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * local is the installed IDE that receives the notification and is reactivated; actual supplies
 * the target build and version sent in the body and in the statistics event.
 */
internal class IdeRestartAvailableNotification(
  val applicationManager: ApplicationManager,
  local: LocalFeedItem,
  val actual: RemoteFeedItem,
  val statisticsManager: StatisticsManager
) : IdeNotification(local) {
  /**
   * Returns once the response is checked; the wait and relaunch run in a launched coroutine, so
   * this call never blocks on the IDE exiting.
   */
  override suspend fun doSendNotificationAndWait() {
    val response = postNotificationToIntelliJServer(
      local = local,
      path = NotificationStrings.strings[8],
      body = IntelliJApiUpdateNotification(
        build = actual.build,
        version = actual.version
      )
    ) ?: return

    // Any status other than the expected one means the IDE declined or could not handle it, so no
    // event is recorded and nothing is relaunched.
    if (response.status != NotificationStrings.strings[0]) {
      Logger.info("${NotificationStrings.strings[9]}${local.applicationType} ${local.channelId}${NotificationStrings.strings[5]}")
      return
    }

    (applicationManager as CoroutineScope).launch {
      // The event is recorded before the wait, so it is counted even if the process never exits.
      statisticsManager.event(Counters.IdeIntegration.Notification,
        EventAction.Restart + EventData.Tool(local.applicationType) + EventData.From(local.build) + EventData.To(
          actual.build))

      Logger.info("${RestartStrings.strings[1]}${response.pid}${RestartStrings.strings[0]}${local.applicationType} ${local.channelId}")
      // Activation runs only after waitForPid returns, so the new launch follows the process named
      // by the response's pid.
      Processes.waitForPid(Pid(response.pid), 10_000, false)
      applicationManager.activateApplication(local.applicationType, local.channelId, null)
    }
  }

  /**
   * Combines a fixed prefix with toDebugMessage(local).
   */
  override fun toString(): String = "${NotificationStrings.strings[1]}${toDebugMessage(local)}"

  // Masked strings used by the restart coroutine, decoded on first use.
  private object RestartStrings {
    val strings: Array<String>

    /**
     * Chunks are read in sequence: the first has a fixed length, and each later chunk's length is
     * the code of the character just after the previous chunk, which the next index++ skips.
     */
    init {
      val decoded = arrayOfNulls<String>(3)
      var count = 0
      val encoded = ""
      val length = encoded.length
      var chunkLength = 24
      var index = -1
      while (true) {
        index++
        decoded[count++] = decode(122, unmask(encoded.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= length) {
          break
        }
        chunkLength = encoded[index].code
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    /**
     * Only chunks shorter than two characters get this extra XOR; longer chunks pass through
     * unchanged.
     */
    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7e).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with seed xor a key that repeats every seven positions; the result
     * is interned.
     */
    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 51
          1 -> 83
          2 -> 76
          3 -> 113
          4 -> 109
          5 -> 33
          else -> 126
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }

  companion object {

    // Masked strings of the notification, decoded from two packed sources.
    private object NotificationStrings {
      val strings: Array<String>

      /**
       * Fills indices in order, first from one source and then from a second with its own starting
       * length and seed, so an index's meaning depends on both sources' chunk counts.
       */
      init {
        val decoded = arrayOfNulls<String>(10)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 8
        var index = -1
        while (true) {
          index++
          decoded[count++] = decode(82, unmask(encoded.substring(index, index + chunkLength)))
          index += chunkLength
          if (index >= length) {
            break
          }
          chunkLength = encoded[index].code
        }
        encoded = ""
        length = encoded.length
        chunkLength = 20
        index = -1
        while (true) {
          index++
          decoded[count++] = decode(69, unmask(encoded.substring(index, index + chunkLength)))
          index += chunkLength
          if (index >= length) {
            break
          }
          chunkLength = encoded[index].code
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
      }

      private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
      }

      private fun decode(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
          val key = when (i % 7) {
            0 -> 39
            1 -> 110
            2 -> 7
            3 -> 48
            4 -> 115
            5 -> 114
            else -> 42
          }
          chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
      }
    }
  }
}
