/*
 * Dispatches a protocol URL: text that fails to parse as a URI, or has the wrong scheme, is logged
 * and dropped. URLs for one specific host are routed by path to the login handler, the download
 * handler's login, or a settings update followed by a user notification. Every other host goes to
 * linkRouter.processAddress. Scheme, host, paths and messages all come from a string table built
 * once in the companion object.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

class ProtocolUrlHandler(
  private val linkRouter: LinkRouter,
  private val loginHandler: LoginHandler,
  private val settingsManager: SettingsManager,
  private val downloadHandler: DownloadHandler,
  private val notifier: Notifier,
) {
  suspend fun handleUrl(protocolUrl : String) {
    // Catching Throwable means a malformed URL ends handling with only a log entry instead of
    // propagating to the caller.
    val protocolUri = try {
      URI(protocolUrl)
    } catch (e: Throwable) {
      Logger.b(strings[23] + e.message)
      return
    }

    if (protocolUri.scheme != strings[22]) {
      Logger.info(strings[20] + protocolUri.scheme)
      return
    }

    if (protocolUri.host == strings[4]) {
      if (protocolUri.path == strings[1]) {
        loginHandler.handleUrl(protocolUrl)
      } else if (protocolUri.path.startsWith(strings[7])) {
        // Download-login failures are shown to the user; an exception without a message falls back
        // to a translated default text.
        try {
          downloadHandler.login(protocolUrl)
        } catch (e: Throwable) {
          notifier.notifyError(e.message ?: i18n.tr(strings[16]))
        }
      } else if (protocolUri.path.startsWith(strings[0])) {
        // Under this prefix only two exact paths act; any other path is ignored without logging.
        if (protocolUri.path == strings[21]) {
          settingsManager.update(item = SettingKeys.updater)
          Logger.info(strings[10])
          notifier.notify(message = i18n.tr(strings[18]))
        } else if (protocolUri.path == strings[15]) {
          settingsManager.update(ConfigKeys.updater)
          Logger.info(strings[3])
          notifier.notify(message = i18n.tr(strings[19]))
        }
      }
    } else {
      linkRouter.processAddress(protocolUrl)
    }
  }

  companion object {
    // String table, decoded once from its packed form.
    private val strings: Array<String> = run {
      val decoded = arrayOfNulls<String>(25)
      var count = 0
      var packed = ""
      var packedLength = "".length
      var chunkLength = '\n'.code
      var index = -1
      var key = 39
      var lastPart = false
      // Each pass decodes one segment, then reads the next segment's length from the char that
      // follows it; when one packed source runs out, the loop switches once to a second source and
      // key, then stops.
      while (true) {
        index++
        decoded[count++] = decode(key, toChars(packed.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < packedLength) {
          chunkLength = packed[index].code
          continue
        }
        if (lastPart) break
        packed = ""
        packedLength = "".length
        chunkLength = '\u001a'.code
        index = -1
        key = 66
        lastPart = true
      }
      @Suppress("UNCHECKED_CAST")
      decoded as Array<String>
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x24).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with the key combined with a mask cycling every seven positions, and the
     * result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        val mask = when (position % 7) {
          0 -> 17
          1 -> 25
          2 -> 77
          3 -> 45
          4 -> 65
          5 -> 85
          else -> 36
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
