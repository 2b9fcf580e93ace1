/*
 * Reacts to account sign-in and sign-out events collected from a flow. A login is logged with the
 * provider's display name and account id, shown as an info notification, and brings the main
 * window forward. A logout is logged and shown as a notification but leaves the window alone. The
 * log and notification text comes from a message table that the companion builds once by
 * XOR-decoding length-prefixed chunks.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AuthEvent
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

class AuthEventCollector(private val notifications: Notifications,
                         private val uiGlobalState: UIGlobalState) : FlowCollector<AuthEvent> {
  override suspend fun emit(event: AuthEvent) {
    // Any other AuthEvent subtype goes to the empty branch and is ignored.
    when (event) {
      is AuthEvent.LoggedIn -> {
        Logger.info(messages[4] + event.provider.displayName + messages[3] + event.account.id)
        notifications.showInfoMessage(messages[1] + event.provider.displayName)
        // Only a login raises the window.
        uiGlobalState.showWindow()
      }
      is AuthEvent.LoggedOut -> {
        Logger.info(messages[0] + event.provider.displayName + messages[6] + event.account.id)
        notifications.showInfoMessage(messages[5] + event.provider.displayName)
      }
      else -> {}
    }
  }

  companion object {
    /**
     * The table has seven slots, and emit reads indices 0, 1 and 3 to 6, so the chunks must
     * produce exactly that many entries.
     */
    private val messages: Array<String> = run {
      val decoded = Array(7) { "" }
      var count = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = 16
      var position = -1
      var key = 80
      var secondPart = false
      // Two encoded segments, each a sequence of length-prefixed chunks
      while (true) {
        // Each chunk starts one character after its length character, so the position is advanced
        // before the slice and again past it, leaving it on the next length character.
        position++
        decoded[count++] = decodeString(key, encoded.substring(position, position + chunkLength).toXorChars())
        position += chunkLength
        if (position < length) {
          chunkLength = encoded[position].code
          continue
        }
        // The end of the first segment switches to the second, which has its own key and a first
        // chunk length of 16; the end of the second segment stops the loop.
        if (secondPart) break
        encoded = ""
        length = encoded.length
        chunkLength = 16
        position = -1
        key = 55
        secondPart = true
      }
      decoded
    }

    private fun String.toXorChars(): CharArray =
      this.toCharArray().apply { if (size < 2) this[0] = (this[0].code xor 67).toChar() }

    private fun decodeString(initialKey: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask is the initial key XORed with a constant chosen by i % 7; for example, key 80
        // at i = 1 gives 80 xor 0x5F = 15.
        chars[i] = (chars[i].code xor (initialKey xor when (i % 7) {
          0 -> 0x25
          1 -> 0x5F
          2 -> 0x0F
          3 -> 0x2E
          4 -> 0x1E
          5 -> 0x48
          else -> 67
        })).toChar()
      }
      // Interning means equal decoded strings share one canonical instance.
      return String(chars).intern()
    }
  }
}
